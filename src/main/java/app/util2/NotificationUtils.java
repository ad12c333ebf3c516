/*
 * Reads the text colors and sizes the system applies to a standard notification so custom layouts
 * can match them, and posts simple notifications. getStyle builds and caches one Style by
 * inflating a sample notification and searching its views. isStyleOutdated drops that cache when
 * the system dark mode differs from the mode recorded with it. The cached Style and the mode flag
 * are public static state shared by all callers.
 */
package app.util2;

import com.galnono.android.galnono.fvvideoplayer.R;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.galnono.android.FooApp;
import com.galnono.android.StoragePaths;
import com.galnono.android.theme.nightmode.NightModeHelper;

import app.notify.NotificationWrapper;

public abstract class NotificationUtils {
    /**
     * Defaults used for any field the sample notification does not overwrite.
     */
    public static class Style {
        public int titleColor = Color.BLACK;
        public int titleSize = ViewDimens.dpToPx(16);
        public int contentColor = 0xff666666;
        public int contentSize = ViewDimens.dpToPx(12);
        public int actionHeight = ViewDimens.dpToPx(56);
    }

    public static Style style;
    public static boolean nightMode;

    /**
     * Only clears the cache; the next getStyle call rebuilds it. Returns false when nothing is
     * cached yet.
     */
    public static boolean isStyleOutdated() {
        if (style != null) {
            if (nightMode != NightModeHelper.isSystemDarkMode()) {
                style = null;
                return true;
            }
        }
        return false;
    }


    public static synchronized Style getStyle() {
        if (style == null) {
            style = new Style();
            try {
                // Build a sample notification and read the text style the system applies to it
                Notification notification;
                Notification.Builder builder = new Notification.Builder(FooApp.context);
                builder.setSmallIcon(R.drawable.foo_icon).setContentTitle("title").setContentText("content");
                // Setting the priority and calling build() need Jelly Bean; older releases use
                // getNotification.
                if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.JELLY_BEAN) {
                    builder.setPriority(Notification.PRIORITY_MIN);
                    notification = builder.build();
                } else {
                    notification = builder.getNotification();
                }

                LinearLayout parent = new LinearLayout(FooApp.context);
                // If contentView is null, apply throws and the catch block falls back to a
                // theme-based title color, keeping the other defaults.
                RemoteViews contentView = notification.contentView;
                ViewGroup viewGroup = (ViewGroup) contentView.apply(FooApp.context, parent);
                extractTextStyle(viewGroup);
                // The parent exists only so the layout can be inflated, and its children are
                // discarded once read.
                parent.removeAllViews();

            } catch (Exception e) {
                e.printStackTrace();
                if (NightModeHelper.isSystemDarkMode()) {
                    style.titleColor = ResourceUtil.getColor2(R.color.white);
                } else {
                    style.titleColor = ResourceUtil.getColor2(R.color.black);
                }
            }

            // Recorded even after a failure, so isStyleOutdated compares against the mode this
            // Style was built for.
            nightMode = NightModeHelper.isSystemDarkMode();
        }
        return style;
    }

    /**
     * True below Android O, on MIUI up to Android P, and on Samsung at any version; false
     * otherwise.
     */
    public static boolean isCustomNotificationSupported() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return true;
        }
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && DeviceUtils.isMiui()) {
            return true;
        }

        if (DeviceUtils.isSamsung()) {
            return true;
        }

        return false;
    }

    /**
     * Walks the view tree depth-first and matches the sample texts: "title" exactly and "content"
     * ignoring case. A nested group's result replaces success, and getStyle ignores the return
     * value.
     */
    private static boolean extractTextStyle(ViewGroup viewGroup) {
        int N = viewGroup.getChildCount();
        boolean success = false;
        for (int i = 0; i < N; i++) {
            if (viewGroup.getChildAt(i) instanceof TextView) {
                TextView textView = (TextView) viewGroup.getChildAt(i);
                String txt = textView.getText().toString();
                if ("title".equals(txt)) {
                    style.titleColor = textView.getTextColors().getDefaultColor();
                    style.titleSize = (int) textView.getTextSize();
                    LogUtil.logError("EEE", "title color:" + style.titleColor + ",size:" + style.titleSize);
                } else if ("content".equalsIgnoreCase(txt)) {
                    style.contentColor = textView.getTextColors().getDefaultColor();
                    style.contentSize = (int) textView.getTextSize();
                    LogUtil.logError("EEE", "content color:" + style.contentColor + ",size:" + style.contentSize);
                } else {
                    continue;
                }
                success = true;
            } else if (viewGroup.getChildAt(i) instanceof ViewGroup) {
                success = extractTextStyle((ViewGroup) viewGroup.getChildAt(i));
            }
        }
        return success;
    }

    /**
     * When fromGalnoNo is set, the view's content description becomes StoragePaths.remoteTag,
     * which marks the clickable view.
     */
    public static void setClickAction(RemoteViews rv, int id, PendingIntent pendingIntent, boolean fromGalnoNo) {
        rv.setOnClickPendingIntent(id, pendingIntent);
        if (fromGalnoNo) rv.setContentDescription(id, StoragePaths.remoteTag);
    }

    /**
     * Posting again with the same id replaces the earlier notification. The channel is attached
     * before building. A missing manager or any exception makes the method return silently.
     */
    public static void showNotification(String title, String text, boolean ongoing, int id) {
        try {
            NotificationManager nm = (NotificationManager) FooApp.context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) {
                return;
            }
            Notification.Builder builder = new Notification.Builder(FooApp.context);
            builder.setSmallIcon(R.drawable.foo_icon).setContentTitle(title).setContentText(text);
            builder.setOngoing(ongoing);
            NotificationWrapper.attachChannel(nm, id, NotificationWrapper.taskChannelName, builder);

            nm.notify(id, builder.build());

        } catch (Exception e) {
        }
    }
}

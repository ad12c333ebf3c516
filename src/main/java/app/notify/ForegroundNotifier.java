package app.notify;

import app.util2.AndroidVersion;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.BroadcastIntent;
import com.galnono.android.LocalSocketService;

import app.util2.AndroidUtils;
import app.util2.PathUtils2;
import app.util2.ResourceUtil;
import app.util2.StringResources;

import com.galnono.android.StoragePaths;
import com.galnono.android.galnono.fvvideoplayer.R;

/**
 * Tracks whether LocalSocketService.instance is in the foreground with a wrapper's notification
 * (foregroundStarted). It also tracks whether the service shows its own placeholder notice
 * (pendingRestore).
 */
public abstract class ForegroundNotifier {

    private static Object LOCK = new Object();
    private static boolean foregroundStarted;
    private static boolean iconHidden;
    private static boolean pendingRestore;

    private static int foregroundId = 232345234;

    /**
     * Clears the hidden-icon mark. If the placeholder notice holds the foreground, the foreground
     * is stopped as well.
     */
    public static void clearHiddenIcon() {
        if (iconHidden) {
            iconHidden = false;
            if (pendingRestore) {
                pendingRestore = false;
                AndroidUtils.stopForegroundSafe(LocalSocketService.instance, true);
            }
        }
    }

    /**
     * Returns true only when the service exists and nothing has been promoted yet. A placeholder
     * notice is stopped first so the wrapper's notification replaces it. Any exception gives
     * false, and the caller then posts normally.
     */
    public static boolean promoteToForeground(int id, Notification notification) {
        synchronized (LOCK) {
            try {
                if (LocalSocketService.instance == null || foregroundStarted) {
                    return false;
                }
                if (pendingRestore) {
                    pendingRestore = false;
                    AndroidUtils.stopForegroundSafe(LocalSocketService.instance, true);
                }
                LocalSocketService.instance.startForeground(id, notification);
                foregroundStarted = true;
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    public static void demoteFromForeground() {
        synchronized (LOCK) {
            if (LocalSocketService.instance == null || !foregroundStarted) {
                return;
            }
            AndroidUtils.stopForegroundSafe(LocalSocketService.instance, true);
            foregroundStarted = false;
            // The mark is cleared before the call so that showHiddenIconNotice does not return
            // early and can put the placeholder back.
            if (iconHidden) {
                iconHidden = false;
                showHiddenIconNotice();
            }
        }
    }

    /**
     * Does nothing unless the "hide_icon_no_notify" setting is on. If a wrapper holds the
     * foreground, only the mark is set, and demoteFromForeground shows the notice later. The
     * notice uses channel "501" but its own id, foregroundId. Failures are ignored.
     */
    public static void showHiddenIconNotice() {
        synchronized (LOCK) {
            if (iconHidden) {
                return;
            }
            if (!AppSettings2.getInstance().getBoolean("hide_icon_no_notify", false)) {
                return;
            }
            iconHidden = true;
            if (foregroundStarted) {
                return;
            }
            try {
                Notification.Builder builder = new Notification.Builder(FooApp.context);
                builder.setContentTitle(ResourceUtil.getString(StringResources.service_running));
                builder.setContentText(ResourceUtil.getString(StringResources.action_click) + StoragePaths.separator + ResourceUtil.getString(StringResources.minimum));
                builder.setOngoing(true);
                int flags = 0;
                if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.S) flags |= PendingIntent.FLAG_MUTABLE;
                BroadcastIntent fooIntent = new BroadcastIntent("com.galnono.android.intent.HIDE_MAINUI");
                PendingIntent pendingIntent = PendingIntent.getBroadcast(FooApp.context, 0, fooIntent, flags);
                builder.setContentIntent(pendingIntent);
                builder.setSmallIcon(R.drawable.foo_icon);
                if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.JELLY_BEAN) {
                    builder.setPriority(-2);
                }
                NotificationWrapper.attachChannel((NotificationManager) FooApp.context.getSystemService(Context.NOTIFICATION_SERVICE), 501, null, builder);
                Notification notification = builder.build();
                LocalSocketService.instance.startForeground(foregroundId, notification);
                pendingRestore = true;
            } catch (Exception e) {
            }
        }
    }

}

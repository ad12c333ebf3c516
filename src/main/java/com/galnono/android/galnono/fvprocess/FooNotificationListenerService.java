package com.galnono.android.galnono.fvprocess;

import android.app.Notification;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import callback.StatusCallback;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.galnono.guide.PermissionSettingsActivity;

import app.accessibility.PermissionUtils;
import app.util2.AndroidVersion;
import app.util2.LogUtil;
import app.util2.AndroidUtils;

/**
 * Watches notifications being posted and removed. It keeps a small static stack of clearable
 * notifications, tracks the system IME switcher notification, and snoozes notifications that match
 * the app name, its own keys or the power warning text.
 */
public class FooNotificationListenerService extends NotificationListenerService {
    private static boolean running = false;
    public static boolean imeSwitcherShown = false;
    public static StatusCallback listener = null;

    /**
     * Most recently created instance. While it is null, the static helpers either do nothing or
     * fail silently.
     */
    private static FooNotificationListenerService instance = null;
    private static int instanceHash = 0;

    /**
     * The cache holds at most capacity entries, and slots at count or above are ignored.
     */
    private static int capacity = 10;
    private static int count = 0;
    private static StatusBarNotification[] notificationCache = new StatusBarNotification[capacity];



    public static void cancelAll() {
        if (instance != null) {
            instance.cancelAllNotifications();
        }
    }

    /**
     * Returns the newest cached notification and drops it from the cache, skipping null slots.
     * Returns null once the cache is empty.
     */
    public static Object popNotification() {
        synchronized (notificationCache) {
            StatusBarNotification ret = null;
            while (count > 0) {
                count--;
                ret = notificationCache[count];
                if (ret != null)
                    return ret;
            }
            return ret;
        }
    }

    private boolean isAccessibilityKey(String key) {
        if (key == null) {
            return false;
        }
        return key.contains(getPackageName()) && key.contains("FooAccessibilityService");
    }

    /**
     * True only when the text or title mentions galnoNo and the text or title holds the warning
     * marker. The two matches may come from different fields.
     */
    private boolean hasGalnoNoPowerWarning(Bundle extras) {
        if (extras == null)
            return false;
        String text = extras.getString("android.text");
        String title = extras.getString("android.title");
        boolean hasFv = (text != null && text.contains("galnoNo")) || (title != null && title.contains("galnoNo"));
        boolean hasPowerWarning = (text != null && text.contains("高耗电")) || (title != null && title.contains("高耗电"));
        return hasFv && hasPowerWarning;
    }

    private boolean isAlertWindowKey(String key) {
        if (key == null) {
            return false;
        }
        return key.contains(getPackageName()) && key.contains("AlertWindowNotification");
    }


    public static boolean isRunning() {
        return running;
    }

    /**
     * Identity is tag, id and package together, which is the same triple the pre-21 cancel call
     * uses.
     */
    private boolean isSameNotification(StatusBarNotification n1, StatusBarNotification n2) {
        return AndroidUtils.objectsEqual(n1.getTag(), n2.getTag())
                && n1.getId() == n2.getId()
                && AndroidUtils.objectsEqual(n1.getPackageName(), n2.getPackageName());
    }

    /**
     * Ongoing, no-clear and foreground-service notifications cannot be dismissed by the user, so
     * they never enter the cache.
     */
    private boolean shouldIgnoreFlags(int flags) {
        if ((flags & Notification.FLAG_ONGOING_EVENT) != 0) {
            return true;
        }

        if ((flags & Notification.FLAG_NO_CLEAR) != 0) {
            return true;
        }

        if ((flags & Notification.FLAG_FOREGROUND_SERVICE) != 0) {
            return true;
        }

        return false;
    }

    /**
     * Every failure is swallowed: an argument that is not a StatusBarNotification, a missing
     * content intent, or a canceled PendingIntent.
     */
    public static void sendContentIntent(Object n) {
        try {
            StatusBarNotification sbn = (StatusBarNotification) n;
            sbn.getNotification().contentIntent.send();
        } catch (Throwable e) {
            return;
        }
    }

    /**
     * Key-based cancel needs API 21, and older releases cancel by package, tag and id. Every
     * failure is swallowed, including having no instance yet.
     */
    public static void cancelNotificationObject(Object n) {
        try {
            StatusBarNotification sbn = (StatusBarNotification) n;
            if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.LOLLIPOP) {
                instance.cancelNotification(sbn.getKey());
            } else
                instance.cancelNotification(sbn.getPackageName(), sbn.getTag(), sbn.getId());
        } catch (Throwable e2) {
        }
    }

    public static void snoozeAll() {
        if (instance != null) {
            instance.snoozeMatchingNotifications();
        } else {
            LogUtil.logError("FooNotificationListener", "notification service is not created");
        }
    }

    /**
     * Snoozing needs API 26. The scan runs on the main handler, and any error silently ends the
     * rest of the scan.
     */
    public void snoozeMatchingNotifications() {
        if (AndroidVersion.getSdkInt() < Build.VERSION_CODES.O)
            return;
        FooApp.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    StatusBarNotification[] statusBarNotifications = getActiveNotifications();
                    if (statusBarNotifications == null)
                        return;
                    String appName = getString(R.string.app_name);
                    for (int i = 0; i < statusBarNotifications.length; i++) {
                        Bundle extras = statusBarNotifications[i].getNotification().extras;
                        boolean hasGalnoNo = false;
                        if (extras != null) {
                            // Concatenation turns a missing value into the string "null" and any
                            // CharSequence into a String, so contains never receives null.
                            String text = extras.get("android.text") + "";

                            hasGalnoNo = text.contains(appName);
                        }
                        boolean isGalnoNo = getPackageName().equals(statusBarNotifications[i].getPackageName());
                        // Notifications from other apps that mention the app name are snoozed. The
                        // app's own notifications are snoozed only when their key or warning text
                        // matches.
                        if ((hasGalnoNo && !isGalnoNo)
                                || isAlertWindowKey(statusBarNotifications[i].getKey())
                                || isAccessibilityKey(statusBarNotifications[i].getKey())
                                || hasGalnoNoPowerWarning(extras)) {
                            // 59 * 60 * 1000 = 3,540,000 ms, which is a 59-minute snooze.
                            snoozeNotification(statusBarNotifications[i].getKey(), 59 * 60 * 1000);
                        }
                    }
                } catch (Throwable e) {

                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // With auto-start on, the main service is started whenever the system creates this
        // listener.
        if (AppSettings2.getInstance().isAutoStart() && PermissionUtils.isNotificationListenerSupported()) {
            PermissionSettingsActivity.startGalnoNoService(this, false, false, false, true);
        }

        running = true;
        instance = this;
        // The hash records which instance set the static reference, so destroying an older
        // instance cannot clear a newer one.
        instanceHash = hashCode();
        if (GalnoNoService.getInstance() != null) {
            listener = GalnoNoService.getInstance().keyboardListener;
        }

        // Waits 1000 ms, then sweeps notifications that were already posted.
        if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.O) {
            FooApp.mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    snoozeMatchingNotifications();
                }
            }, 1000);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        running = false;
        imeSwitcherShown = false;
        if (listener != null)
            listener = null;

        // Only the instance recorded in onCreate clears the static reference.
        if (instanceHash == hashCode()) {
            instance = null;
            instanceHash = 0;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks the system to recreate the service after it has been killed.
        return START_STICKY;
    }

    @Override
    public void onNotificationPosted(StatusBarNotification statusBarNotification) {
        String text;
        Notification n = statusBarNotification.getNotification();
        Bundle extras = null;
        // Notification.extras exists from API 19. Below that, extras stays null for the handler
        // and for the matching.
        if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.KITKAT) {
            extras = n.extras;
        }
        String tag = statusBarNotification.getTag();
        String packageName = statusBarNotification.getPackageName();
        if (statusBarNotification.getNotification() != null) {
            int flags = statusBarNotification.getNotification().flags;
            if (!shouldIgnoreFlags(flags))
                synchronized (notificationCache) {
                    // When full at 10, entries 5..9 move to 0..4 and count drops to 5, so the new
                    // entry lands at index 5.
                    if (count >= capacity) {
                        // cache is full: drop the older half
                        for (int i = capacity / 2; i < capacity; i++) {
                            notificationCache[i - capacity / 2] = notificationCache[i];
                        }
                        count -= capacity / 2;
                    }

                    notificationCache[count] = statusBarNotification;
                    count++;
                }
        }

        // onShow fires only on the hidden-to-shown transition of the system IME switcher.
        if ("android".equalsIgnoreCase(packageName) && !AndroidUtils.isEmpty(tag) && tag.toLowerCase().contains("imeswitcher")) {
            if (!imeSwitcherShown) {
                if (listener != null) {
                    listener.onShow(2);
                }
            }
            imeSwitcherShown = true;
        }

        if (GalnoNoService.getInstance() != null) {
            GalnoNoService.getInstance().actionHandler.sendBundle(packageName, tag, extras);
        }

        // Same match as the sweep. The snooze runs 200 ms after posting, and its failures are
        // ignored.
        if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.O) {
            boolean hasGalnoNo = false;
            if (extras != null) {
                text = extras.get("android.text") + "";

                String appName = getString(R.string.app_name);
                hasGalnoNo = text.contains(appName);
            }
            boolean isGalnoNo = getPackageName().equals(statusBarNotification.getPackageName());
            if ((hasGalnoNo && !isGalnoNo)
                    || isAlertWindowKey(statusBarNotification.getKey())
                    || isAccessibilityKey(statusBarNotification.getKey())
                    || hasGalnoNoPowerWarning(extras)) {
                final String key = statusBarNotification.getKey();
                FooApp.mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            snoozeNotification(key, 59 * 60 * 1000);
                        } catch (Throwable e) {

                        }
                    }
                }, 200);
            }
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification statusBarNotification) {
        if (statusBarNotification != null) {
            synchronized (notificationCache) {
                boolean remove = false;
                // Every entry after the match shifts down one slot, and count shrinks only when a
                // match was found.
                for (int index = 0; index < count && index < capacity; index++) {

                    if (remove) {
                        notificationCache[index - 1] = notificationCache[index];
                    } else {
                        if (isSameNotification(statusBarNotification, notificationCache[index])) {
                            remove = true;
                        }
                    }
                }
                if (remove) {
                    count--;
                }
            }

            String tag = statusBarNotification.getTag();
            String packageName = statusBarNotification.getPackageName();
            // onHide fires only if the switcher was marked shown. The flag is reset either way.
            if ("android".equalsIgnoreCase(packageName) && !AndroidUtils.isEmpty(tag) && tag.toLowerCase().contains("imeswitcher")) {
                if (imeSwitcherShown) {
                    if (listener != null) {
                        listener.onHide(2);
                    }
                }
                imeSwitcherShown = false;
            }
        }
    }

}

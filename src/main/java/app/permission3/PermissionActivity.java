/*
 * Runs runtime permission requests from any of the app's processes through a transparent activity.
 * requestPermissions stores the permissions and the callback in static fields, then starts the
 * subclass for the current process. onResume or onNewIntent picks up the pending request and
 * either opens the system notification settings or hands the request to PermissionManager. A
 * result clears the static fields, and the activity finishes once nothing more is waiting. Below
 * Android M the request goes straight to the legacy path without starting the activity.
 */
package app.permission3;

import app.util2.AndroidVersion;
import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.app.NotificationManagerCompat;

import com.galnono.android.FooApp;
import com.galnono.android.LocalSocketService;
import com.galnono.android.StoragePaths;
import com.galnono.android.permission.permissionactivity.FVServicePermissionActivity;
import com.galnono.android.permission.permissionactivity.GuideServicePermissionActivity;
import com.galnono.android.permission.permissionactivity.MainUIServicePermissionActivity;

import app.ocr2.OcrPaths;

import app.permission2.PermissionCallback;
import app.permission2.PermissionManager;

import app.util2.PathUtils2;
import app.util2.ArrayUtils;
import app.util2.LogUtil;

public abstract class PermissionActivity extends BasePermissionActivity {
    public static final String TAG = "b";
    /**
     * Static so that the request stored by requestPermissions is visible to the activity instance
     * started afterwards; cleared once a result arrives.
     */
    protected static String[] pendingPermissions;
    protected static PermissionCallback permissionCallback;
    protected static final boolean debugMode = OcrPaths.debugEnabled;
    /**
     * Static, so it lasts for the whole process; it is set once POST_NOTIFICATIONS has been
     * denied, which lets later requests open the settings screen instead.
     */
    private static boolean notificationRequested = false;
    /**
     * Set when the notification settings screen was opened, so the next onResume reads the outcome
     * instead of starting a new request.
     */
    private boolean waitingForSettings = false;
    /**
     * Set when onNewIntent has already handled the pending request, so the onResume that follows
     * does not handle it a second time.
     */
    private boolean checkedOnNewIntent = false;

    /**
     * Returns true only when all of these hold: notifications are disabled, the device runs
     * TIRAMISU or later, the pending permissions include POST_NOTIFICATIONS, and, when appVersion
     * is 33 or more, a denial has already been recorded. In every other case the normal permission
     * request runs instead.
     */
    private boolean openNotificationSettings() {
        if (!NotificationManagerCompat.from(FooApp.context).areNotificationsEnabled()) {
            if (StoragePaths.appVersion >= 33 && !notificationRequested) {
                return false;
            }
            if (AndroidVersion.getSdkInt() < Build.VERSION_CODES.TIRAMISU) return false;
            if (pendingPermissions == null || !ArrayUtils.contains(pendingPermissions, Manifest.permission.POST_NOTIFICATIONS)) return false;
        } else {
            return false;
        }
        LogUtil.logError(TAG, "checkNotificationPermission ");
        Intent i = new Intent("android.settings.APP_NOTIFICATION_SETTINGS");
        i.putExtra("android.provider.extra.APP_PACKAGE", getApplicationContext()
                .getPackageName());
        // Request code 1 is never read back; the outcome is checked in onResume through
        // waitingForSettings.
        startActivityForResult(i, 1);
        waitingForSettings = true;
        return true;
    }

    /**
     * Picks the activity subclass for the process this code runs in; returns null when none of the
     * three process flags is set.
     */
    private static Class getPermissionActivityClass() {
        if (FooApp.isFvProcess) {
            return FVServicePermissionActivity.class;
        } else if (FooApp.isMainProcess) {
            return MainUIServicePermissionActivity.class;
        } else if (FooApp.isGuideProcess) {
            return GuideServicePermissionActivity.class;
        }
        return null;
    }

    private void checkPendingPermissions() {
        if (pendingPermissions != null || permissionCallback != null) {
            // Finishes at once when neither the settings screen nor a permission dialog was
            // started, so the transparent activity does not stay on screen.
            if (!openNotificationSettings() && !PermissionManager.getInstance().requestPermissions(this, pendingPermissions, permissionCallback)) {
                finish();
            }
        } else {
            finish();
        }
    }

    public static void requestPermissions(String[] permissions, PermissionCallback callback) {
        permissionCallback = callback;
        pendingPermissions = permissions;
        // Before Android M the legacy path handles the request without an activity, so the static
        // fields are cleared straight away.
        if (AndroidVersion.getSdkInt() < Build.VERSION_CODES.M) {
            PermissionManager.getInstance().requestPermissionsLegacy(FooApp.context, permissions,callback);
            permissionCallback = null;
            pendingPermissions = null;
            return;
        }
        Class clz = getPermissionActivityClass();
        // When there is no activity for this process, the request is reported as cancelled.
        if (clz == null) {
            permissionCallback = null;
            pendingPermissions = null;
            if (callback != null) callback.onCancelled();
            return;
        }
        LogUtil.logError(TAG, "#####PermissionActivity " + clz.getSimpleName());
        Intent i = new Intent(FooApp.context, clz);
        // CLEAR_TOP with NEW_TASK lets a running instance receive the request through onNewIntent
        // instead of stacking a second one; NEW_TASK is needed because the app context is not an
        // activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        LocalSocketService localSocketService = LocalSocketService.instance;
        if (localSocketService != null){
            int timeout = localSocketService.getTimeout();
            // The timeout is passed under the "currentStatusBarHeight" key; onCreate reads it
            // back, with -1 when it is absent.
            if (timeout >= 0) {
                i.putExtra("currentStatusBarHeight", timeout);
            }
        }
        FooApp.context.startActivity(i);
    }

    @Override
    protected void onPermissionRequestDone() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int i = getIntent().getIntExtra("currentStatusBarHeight", -1);
        // A value of 0 gives a full-screen window with no title and skips the transparent system
        // bar setup.
        if (i == 0) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            return;
        }
        // Otherwise, on Lollipop and later, the content is laid out behind transparent status and
        // navigation bars.
        if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                    | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

            window.getDecorView()
                    .setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Handles the request here and sets the flag so the onResume that follows skips it.
        checkPendingPermissions();
        checkedOnNewIntent = true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A POST_NOTIFICATIONS denial is recorded before the callback is cleared, so a later
        // request can go to the settings screen.
        if (permissionCallback != null && ArrayUtils.contains(permissions, Manifest.permission.POST_NOTIFICATIONS)) {
            if (permissionCallback.isDenied(Manifest.permission.POST_NOTIFICATIONS)) {
                notificationRequested = true;
            }
        }
        pendingPermissions = null;
        permissionCallback = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (waitingForSettings) {
            boolean enabled = NotificationManagerCompat.from(FooApp.context).areNotificationsEnabled();
            // Reported as 1 when notifications are still off after returning from settings, and 0
            // when they are on.
            int denied = !enabled ? 1 : 0;
            if (permissionCallback != null) {
                permissionCallback.onPermissionResult(Manifest.permission.POST_NOTIFICATIONS, denied);
                pendingPermissions = null;
                permissionCallback = null;
            }
            finish();
            return;
        }
        if (checkedOnNewIntent) {
            checkedOnNewIntent = false;
            return;
        }
        // On the first resume after start, handles whatever requestPermissions stored.
        checkPendingPermissions();
    }
}

package app.accessibility;

import app.util2.AndroidVersion;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import app.permission2.PermissionManager;
import app.util2.AndroidUtils;
import app.util2.PathUtils2;
import app.util2.DeviceUtils;
import app.util2.ResourceUtil;
import app.util2.ScreenUtils;
import app.util2.ToastUtils;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.AuthTransparentActivity;
import com.galnono.android.FooDeviceAdminReceiver;
import com.galnono.android.galnono.LockScreenActivity;
import com.galnono.android.galnono.fvvideoplayer.R;

/**
 * Locks either through device-admin lockNow or through "smart lock". Smart lock sets a 1200 ms
 * screen timeout and brightness 0, then shows LockScreenActivity; restoreScreenSettings undoes
 * this.
 */
public abstract class ScreenLocker {
    /**
     * Set on every smart-lock attempt and cleared by the first restore, so later restores write
     * nothing.
     */
    static boolean restorePending = true;

    /**
     * Returns false below M or if the fingerprint query throws.
     */
    public static boolean hasFingerprint(Context context) {
        if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.M) {
            try {
                FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(context);
                if (fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints())
                    return true;
            } catch (Exception ex) {
                return false;
            }
        }
        return false;
    }

    public static boolean isAdminActive2() {
        DevicePolicyManager policyManager = (DevicePolicyManager) FooApp.context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName adminReceiver = new ComponentName(FooApp.context, FooDeviceAdminReceiver.class);
        return policyManager.isAdminActive(adminReceiver);
    }

    /**
     * Requires M or later, a device not on the exclusion list, a secure lock screen and an
     * enrolled fingerprint.
     */
    public static boolean canSmartLock() {
        if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.M) {
            // devices in the second group are excluded unless they also match the first group
            if (!DeviceUtils.isCyanogenMod()
                    && !DeviceUtils.isMokee()
                    && !DeviceUtils.isLineageOs()
                    && !Build.MODEL.equals("Mi A1")
                    && !DeviceUtils.isAsus()
                    && (DeviceUtils.isMiui() && !DeviceUtils.isMiui10Plus()
                    || DeviceUtils.isSmartisan()
                    || DeviceUtils.isHuawei() && AndroidVersion.getSdkInt() < Build.VERSION_CODES.N)) {
                return false;
            }
            if (ScreenUtils.isDeviceSecure()
                    && hasFingerprint(FooApp.context)) {

                return true;
            }
        }
        return false;
    }

    static long lastLockTime = 0;

    public static void lockScreen() {
        long now = System.currentTimeMillis();
        // Calls within 800 ms of the last lock are ignored. Math.abs also covers the clock moving
        // backwards.
        if (Math.abs(now - lastLockTime) < 800)
            return;
        lastLockTime = System.currentTimeMillis();
        DevicePolicyManager policyManager = (DevicePolicyManager) FooApp.context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (canSmartLock()) {
            if (AppSettings2.getInstance().getBoolean("smart_lock", false))
                enableSmartLock();
            else
                policyManager.lockNow();
        } else
            policyManager.lockNow();
    }

    private static void enableSmartLock() {
        restorePending = true;
        // The runtime WRITE_SETTINGS check applies only when both the device and the target SDK
        // are M or later. Without the grant it asks for it and returns without locking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && FooApp.targetSdkVersion >= Build.VERSION_CODES.M) {   //  permission.WRITE_SETTINGS hasn't granted yet
            if (!Settings.System.canWrite(FooApp.context)) {
                PermissionManager.getInstance().requestPermission(3, ResourceUtil.getString(R.string.smart_lock), FooApp.uiCreator, new PermissionManager.ResultCallback2() {
                    @Override
                    public void onResult(boolean suc) {
                    }
                });
                return;
            }
        }

        ContentResolver resolver = FooApp.context.getContentResolver();
        int offTime = Settings.System.getInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, 30 * 1000);
        int TIME_TO_OFF = 1200;
        // The user's timeout is saved only if it differs from 1200, so a repeat call never saves
        // 1200 as the user value.
        if (TIME_TO_OFF != offTime) {
            AppSettings2.getInstance().setIntPref("user_setted_off_time", offTime);
            Settings.System.putInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, TIME_TO_OFF);
        }

        int screenBrightness = Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 128);
        int TARGET_BRIGHTNESS = 0;
        // Brightness follows the same rule: the user's value is saved only when it is not already
        // 0.
        if (TARGET_BRIGHTNESS != screenBrightness) {
            AppSettings2.getInstance().setIntPref("user_screen_brightness", screenBrightness);
            Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, TARGET_BRIGHTNESS);

        }
        Intent i = new Intent(FooApp.context, LockScreenActivity.class);
        // NEW_TASK is needed because this starts from the application context.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        FooApp.context.startActivity(i);

    }

    public static void removeAdmin() {
        DevicePolicyManager policyManager = (DevicePolicyManager) FooApp.context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName adminReceiver = new ComponentName(FooApp.context, FooDeviceAdminReceiver.class);
        policyManager.removeActiveAdmin(adminReceiver);
    }

    public static void restoreScreenSettings() {
        if (restorePending) {
            restorePending = false;
            ContentResolver resolver = FooApp.context.getContentResolver();
            int TIME_TO_OFF = 1200;
            int offTime = Settings.System.getInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, 0);
            // Restores a value only while it still equals what smart lock set, so a user change
            // made meanwhile is kept. -999 means nothing was saved.
            if (TIME_TO_OFF == offTime) {
                int defaultOffTime = AppSettings2.getInstance().getIntPref("user_setted_off_time", -999);
                if (defaultOffTime != -999)
                    Settings.System.putInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, defaultOffTime);
            }
            int TARGET_BRIGHTNESS = 0;
            int screenBrightness = Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 0);
            if (screenBrightness == TARGET_BRIGHTNESS) {
                int defaultScreenBrightness = AppSettings2.getInstance().getIntPref("user_screen_brightness", -999);
                if (defaultScreenBrightness != -999)
                    Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, defaultScreenBrightness);
            }
        }

    }

    public static void requestAdmin(boolean restoreUI) {
        Intent componentSupport = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        ActivityInfo activityInfo = componentSupport.resolveActivityInfo(FooApp.context.getPackageManager(), 0);
        // Shows a toast and stops if no activity handles ACTION_ADD_DEVICE_ADMIN.
        if (activityInfo == null) {
            ToastUtils.show(R.string.msg_operation_unsupported, Toast.LENGTH_LONG);
            return;
        }
        Intent intent = new Intent(FooApp.context, AuthTransparentActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // AuthTransparentActivity reads request code 20001 and the restore_ui flag.
        intent.putExtra("req", 20001);
        intent.putExtra("restore_ui", restoreUI);
        AndroidUtils.startActivitySafe(FooApp.context, intent);
    }
}

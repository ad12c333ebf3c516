package app.accessibility;

import app.util2.AndroidVersion;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import callback.DismissListener2;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.BroadcastIntent;
import com.galnono.android.ProductUtils;
import com.galnono.android.dialog.MessageDialog;
import com.galnono.android.galnono.fvprocess.FooAccessibilityService;
import com.galnono.android.galnono.fvprocess.FooNotificationListenerService;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.galnono.guide.PermissionRequestActivity;
import com.galnono.android.galnono.guide.PermissionSettingsActivity;

import app.permission2.PermissionManager;

import java.lang.reflect.InvocationTargetException;

import app.util2.LogUtil;
import app.util2.ResourceUtil;
import app.util2.ToastUtils;
import app.util2.PathUtils2;
import app.util2.DeviceUtils;
import app.util2.PackageUtils;
import app.util2.AndroidUtils;

import app.model.TaskContext;

/**
 * Static helpers that check and request overlay, notification-listener and input-method
 * permissions, choosing a settings screen by device and API level.
 */
public abstract class PermissionUtils {
    /**
     * Set to true once a permission screen has been opened from the openMiuiPermEditor paths or
     * the MIUI 10–11 overlay path. Nothing in this class resets it.
     */
    private static boolean requested = false;

    public static boolean hasWriteSecureSettings() {
        // A result of 0 is PackageManager.PERMISSION_GRANTED.
        return FooApp.context.getPackageManager().checkPermission("android.permission.WRITE_SECURE_SETTINGS", FooApp.context.getPackageName()) == 0;
    }

    public static boolean canDrawOverlay(Context context) {
        // From API 23 the platform check decides for every device, so the vendor branches below
        // only run on older releases. Below API 19, non-MIUI devices report true.
        if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(context);
        }
        if (DeviceUtils.isMiui()) {
            return checkLegacyFloatOp(context);
        }
        if (DeviceUtils.isHuawei() && AndroidVersion.getSdkInt() >= Build.VERSION_CODES.KITKAT) {
            return isOpAllowed(context, 24);
        }
        if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.KITKAT) {
            return isOpAllowed(context, 24);
        }
        return true;
    }

    public static boolean needsFloatPermissionSetup() {
        // API 23+, MIUI, and Huawei on API 19+ always need setup. Other devices on API 19–22 need
        // it only if the op is denied now or was found denied before.
        boolean b = AndroidVersion.getSdkInt() >= Build.VERSION_CODES.M ||
                DeviceUtils.isMiui() ||
                (DeviceUtils.isHuawei() && AndroidVersion.getSdkInt() >= Build.VERSION_CODES.KITKAT);
        if (!b && AndroidVersion.getSdkInt() >= Build.VERSION_CODES.KITKAT && AndroidVersion.getSdkInt() <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            boolean required = AppSettings2.getInstance().isForceCheckFwPerms() || !isOpAllowed(FooApp.context, 24);
            if (required) {
                // The flag is sticky: once recorded it stays true, so a later allowed op does not
                // clear the requirement here.
                AppSettings2.getInstance().setForceCheckFwPerms(true);
            }
            return required;
        }
        return b;
    }


    public static boolean isNotificationListenerSupported() {
        return AndroidVersion.getSdkInt() >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }


    public static boolean isNotificationListenerEnabled(Context context) {
        // The setting lists enabled listener components as "package/class" names. A null or empty
        // value means none are enabled.
        String enabledListeners = Settings.Secure.getString(context.getContentResolver(),
                "enabled_notification_listeners");
        if (!TextUtils.isEmpty(enabledListeners)) {
            return enabledListeners.contains(context.getPackageName() + "/" +
                    FooNotificationListenerService.class.getName());
        }
        return false;
    }


    private static boolean isOpAllowed(Context context, int op) {
        // Below API 19 this reports not allowed, so callers guard with their own version checks
        // first.
        if (AndroidVersion.getSdkInt() < Build.VERSION_CODES.KITKAT) {
            return false;
        }
        Object appOpsManager = context.getSystemService("appops");
        try {
            // The int-op overload of checkOp is looked up by reflection. If it cannot be found or
            // invoked, the op counts as not allowed.
            java.lang.reflect.Method checkOpMethod = appOpsManager.getClass().getDeclaredMethod(
                    "checkOp",
                    int.class, int.class, String.class);
            int result = (Integer) checkOpMethod.invoke(
                    appOpsManager,
                    op, Binder.getCallingUid(), context.getPackageName());
            return result == AppOpsManager.MODE_ALLOWED;
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean checkLegacyFloatOp(Context context) {
        if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.KITKAT) {
            return isOpAllowed(context, 24);
        }
        ApplicationInfo applicationInfo = PackageUtils.getApplicationInfo(context.getPackageManager(), context.getPackageName());
        // 0x8000000 equals 134217728, so this only tests whether that single flag bit is set.
        return (applicationInfo.flags & 0x8000000) == 134217728;
    }

    public static void openAppSettings(Context context, String packageName) {
        PackageUtils.openAppDetails(context, packageName);
    }

    /**
     * Reads the MIUI security center's label and description for the
     * "start activity in background" permission, or null if unavailable.
     */
    public static String[] getMiuiBackgroundStartLabels(Context context) {
        try {
            Context securityContext = context.createPackageContext("com.lbe.security.miui", Context.CONTEXT_IGNORE_SECURITY);
            // getIdentifier returns 0 when a name is absent. Both strings must resolve, or null is
            // returned.
            int titleId = securityContext.getResources()
                    .getIdentifier("HIPS_Perm_background_start_activity", "string", "com.lbe.security.miui");
            int descId = securityContext.getResources()
                    .getIdentifier("HIPS_Perm_background_start_activity_Desc", "string", "com.lbe.security.miui");
            if (titleId != 0 && descId != 0) {
                return new String[]{securityContext.getString(titleId), securityContext.getString(descId)};
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static boolean openSmartisanSecurity(Context context) {
        try {
            Intent intent = new Intent();
            intent.setClassName("com.smartisanos.security", "com.smartisanos.security.PackagesOverview");
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static boolean openHuaweiManager(Context context) {
        try {
            // Two screens are tried in order. The first that starts wins, and false means neither
            // could be opened.
            Intent intent = new Intent();
            intent.setClassName("com.huawei.systemmanager", "com.huawei.systemmanager.addviewmonitor.AddViewMonitorActivity");
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
        }

        try {
            Intent intent = new Intent();
            intent.setClassName("com.huawei.systemmanager", "com.huawei.notificationmanager.ui.NotificationManagmentActivity");
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    private static boolean openMeizuSecurity(Context context) {
        try {
            Intent intent = new Intent("com.meizu.safe.security.SHOW_APPSEC");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("packageName", context.getPackageName());
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    private static boolean openMiuiPermEditor(final Context context) {
        String packName = context.getPackageName();
        try {
            // Every path that gets past startActivity marks the permission as requested. False is
            // returned only if opening app settings throws as well.
            if (DeviceUtils.isMiuiV5()) {
                openAppSettings(context, packName);
                requested = true;
            } else {
                try {
                    Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("extra_pkgname", context.getPackageName());
                    context.startActivity(intent);
                    requested = true;
                } catch (Exception e1) {
                    // If the editor intent cannot be started, the app details page is opened
                    // instead.
                    openAppSettings(context, packName);
                    requested = true;
                }
            }
            return true;
        } catch (Exception e) {
        }

        return false;
    }

    private static boolean openColorOsFloatWindow(Context context) {
        try {
            // The candidate screens are tried in order until one starts. False means none exists
            // on this device.
            Intent intent = new Intent("action.coloros.safecenter.FloatWindowListActivity");
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
        }

        try {
            Intent intent = new Intent();
            intent.setClassName("com.coloros.safecenter", "com.coloros.safecenter.sysfloatwindow.FloatWindowListActivity");
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
        }

        try {
            Intent intent = new Intent();
            intent.setClassName("com.coloros.safecenter", "com.coloros.safecenter.permission.floatwindow.FloatWindowListActivity");
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
        }

        try {
            Intent intent = new Intent();
            intent.setClassName("com.color.safecenter", "com.color.safecenter.permission.PermissionManagerActivity");
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
        }

        try {
            Intent intent = new Intent();
            intent.setClassName("com.oppo.safe", "com.oppo.safe.permission.PermissionTopActivity");
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    public static boolean openMiuiPermEditorOnly(Context context) {
        try {
            Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("extra_pkgname", context.getPackageName());
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            // This still returns true when falling back to app settings, so callers cannot tell
            // which screen opened.
            e.printStackTrace();
            openAppSettings(context, context.getPackageName());
            return true;
        }
    }

    public static boolean isRequested() {
        return requested;
    }

    public static void setInputMethodEnabled(boolean enabled) {
        if (hasWriteSecureSettings()) {
            try {
                // Only attempted with WRITE_SECURE_SETTINGS. Any failure, including a null setting
                // value, is swallowed.
                String oldEnabledIds = getEnabledInputMethods(true);
                if (enabled) {
                    if (!oldEnabledIds.contains(AndroidUtils.getImeId())) {
                        String newEnabledIds = oldEnabledIds + ":" + AndroidUtils.getImeId();
                        Settings.Secure.putString(FooApp.context.getContentResolver(), "enabled_input_methods", newEnabledIds);
                    }
                } else {
                    if (oldEnabledIds.contains(AndroidUtils.getImeId())) {
                        // Removing an id leaves a stray separator. For example, removing "b" from
                        // "a:b:c" gives "a::c", which becomes "a:c", and removing "c" from "a:b:c"
                        // gives "a:b:", which is trimmed to "a:b".
                        String newEnabledIds = oldEnabledIds.replace(AndroidUtils.getImeId(), "");
                        if (newEnabledIds.endsWith(":")) {
                            newEnabledIds = newEnabledIds.substring(0, newEnabledIds.length() - 1);
                        }
                        if (newEnabledIds.startsWith(":")) {
                            newEnabledIds = newEnabledIds.substring(1);
                        }
                        if (newEnabledIds.contains("::")) {
                            newEnabledIds = newEnabledIds.replace("::", ":");
                        }
                        Settings.Secure.putString(FooApp.context.getContentResolver(), "enabled_input_methods", newEnabledIds);
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    public static void setDefaultInputMethod(String defaultId) {
        String oldEnabledIds = getEnabledInputMethods(true);
        // The IME has to be in the enabled list before it is made the default, so the list is
        // written first.
        if (!oldEnabledIds.contains(AndroidUtils.getImeId())) {
            String newEnabledIds = oldEnabledIds + ":" + AndroidUtils.getImeId();
            Settings.Secure.putString(FooApp.context.getContentResolver(), "enabled_input_methods", newEnabledIds);
        }
        Settings.Secure.putString(FooApp.context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, defaultId);
    }

    public static String getEnabledInputMethods(boolean enabled) {
        String settingName = enabled ? "enabled_input_methods" : "disabled_system_input_methods";
        return Settings.Secure.getString(FooApp.context.getContentResolver(), settingName);
    }

    public static int getPermissionState() {
        try {
            // Bit flags: 1 overlay, 2 notification listener, 4 lock permission, 8 accessibility. A
            // fully granted state is 15. Features the device does not need or support count as
            // granted. Any exception reports 0.
            int result = 0;
            if (!PermissionUtils.needsFloatPermissionSetup() || PermissionUtils.canDrawOverlay(FooApp.context)) {
                result |= 1;
            }
            if (!isNotificationListenerSupported() || isNotificationListenerEnabled(FooApp.context)) {
                result |= 2;
            }
            if (AccessServiceManager.hasLockPermission(FooApp.context)) {
                result |= 4;
            }
            if (AccessServiceManager.isFooAccessibilityRunning(FooApp.context)) {
                result |= 8;
            }
            return result;
        } catch (Exception e) {
            return 0;
        }
    }

    public static void showAccessibilityPrivacyDialog(Context context, Runnable onGranted, Runnable onDenied, TaskContext taskContext) {
        // Only builds where isPlayStoreBuild is true show the disclosure. Other builds go straight
        // to onGranted.
        if (!ProductUtils.isPlayStoreBuild()) {
            if (onGranted != null) onGranted.run();
            return;
        }

        // This is an array so the anonymous listeners can write to it. It tells a confirm-driven
        // dismiss apart from any other dismiss.
        final boolean[] clicked = {false};

        MessageDialog dialog = new MessageDialog(context, ResourceUtil.getString(R.string.action_hint),
                ResourceUtil.getString(R.string.accessibility_privacy_policy), taskContext);
        dialog.setPositiveButton(R.string.button_confirm, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This must be set before dismiss(), because dismissing fires the dismiss listener
                // and would otherwise also run onDenied.
                clicked[0] = true;
                dialog.dismiss();
                onGranted.run();
            }
        });
        dialog.setDismissListener(new DismissListener2() {
            @Override
            public void onDismiss() {
                if (onDenied != null && !clicked[0]) {
                    onDenied.run();
                }
            }
        });
        dialog.setDefaultNegativeButton();
        dialog.show();

    }

    public static boolean requestFloatPermissionReminder(Context context, String page) {
        long lastReminder = AppSettings2.getInstance().getLongPref("perms_remember_ts", 0L);
        // The interval is 30 days, or 2,592,000,000 ms. The 1000L keeps the product in long, since
        // it exceeds Integer.MAX_VALUE. A missing timestamp defaults to 0, so the first check
        // always passes.
        if (System.currentTimeMillis() - lastReminder > 30 * 24 * 60 * 60 * 1000L) {
            boolean showSafeguardDialog = false;
            if (FooApp.safeguardEnabled) {
                FooAccessibilityService.getInstance();
                if (!AndroidUtils.isAccessibilityServiceEnabled(context)) {
                    showSafeguardDialog = true;
                }
            }
            if (showSafeguardDialog) {
                Intent intent = new Intent(context, PermissionSettingsActivity.class);
                intent.putExtra("show_safeguard_galnono", true);
                intent.putExtra("force_show_safeguard_galnono", true);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                AndroidUtils.startActivitySafe(context, intent);
                ToastUtils.show(R.string.galnono_no_access_perm, Toast.LENGTH_LONG);
            } else {
                PermissionRequestActivity.startPermissionActivity(context, page, Boolean.TRUE, 1028, false);
                ToastUtils.show(R.string.galnono_no_access_perm, Toast.LENGTH_LONG);
            }
            // Returning true means a reminder screen and toast were shown. False means the
            // interval has not yet elapsed.
            return true;
        }
        return false;
    }

    public static boolean startFloatingPermissionActivity(Context context) {
        try {
            String packName = context.getPackageName();
            // Vendor checks come before the generic API 23 branch, so these devices get their own
            // screen even on newer releases.
            if (DeviceUtils.isMeizu()) {
                if (!openMeizuSecurity(context)) {
                    openAppSettings(context, packName);
                }
                return true;
            } else if (DeviceUtils.isMiui()) {
                int miuiVersion = DeviceUtils.getMiuiVersion();
                if (miuiVersion >= 10) {
                    if (miuiVersion >= 12) {
                        // MIUI 12 and later use the standard overlay screen up to API 29 and the
                        // permission editor above that.
                        if (AndroidVersion.getSdkInt() <= Build.VERSION_CODES.Q) {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + packName));
                            context.startActivity(intent);
                            return true;
                        } else {
                            openMiuiPermEditor(context);
                            return true;
                        }
                    } else {

                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + packName));
                        context.startActivity(intent);
                        requested = true;
                        return true;
                    }
                } else {
                    return openMiuiPermEditor(context);
                }
            } else if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.M) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + packName));

                context.startActivity(intent);

                // The auto-click broadcast is scheduled 400 ms later, and only when the permission
                // is still missing and auto-click is enabled.
                if (FooApp.mainHandler != null
                        && !canDrawOverlay(context)
                        && PermissionManager.getInstance().isAutoClickEnabled()) {
                    // ask the auto-click helper to toggle the overlay switch once the settings page is up
                    FooApp.mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            FooApp.context.sendBroadcast(new BroadcastIntent("com.galnono.android.intent.AUTO_CLICK_SWITCH"));
                        }
                    }, 400);
                }

                return true;
            } else if (DeviceUtils.isHuawei()) {
                // On these two branches the helper's result is returned, so false means no screen
                // was opened.
                return openHuaweiManager(context);
            } else if (DeviceUtils.isOppo()) {
                if (!openColorOsFloatWindow(context)) {
                    openAppSettings(context, packName);
                }
                return true;
            } else if (DeviceUtils.isSmartisan()) {
                return openSmartisanSecurity(context);
            } else {
                openAppSettings(context, packName);
                return true;
            }
        } catch (Exception e) {
            // Any failure while starting a screen is logged and reported as false.
            LogUtil.logErrorThrowable("PermissionUtils", "startFloatingPermissionActivity error ", e);
        }
        return false;
    }
}

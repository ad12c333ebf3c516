/*
 * Static helpers that adapt to the device maker as reported by DeviceUtils. They build a readable
 * settings-path hint, decide whether auto-start or background guides apply, and try to open
 * maker-specific settings screens. openVendorSettings walks an ordered list of candidate intents
 * per maker through startIntentSafely, which builds each intent with createIntent and launches it.
 * A failed launch throws; the exception is logged and the next candidate is tried. The int result
 * is 0 when nothing opened, and otherwise 1 or 2 depending on which candidate succeeded.
 * Throughout, the first matching device check wins, so branch order decides the outcome.
 */
package com.galnono.android.galnono.guide;

import app.util2.AndroidVersion;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.galnono.android.FooApp;
import com.galnono.android.BroadcastIntent;
import com.galnono.android.StoragePaths;
import com.galnono.android.galnono.GalnoNoMainUI;
import com.galnono.android.galnono.fvvideoplayer.R;

import app.util2.PathUtils2;
import app.util2.DeviceUtils;
import app.util2.LogUtil;
import app.util2.PackageUtils;
import app.util2.ResourceUtil;

/**
 * 厂商系统特定设置页面启动助手
 */
public abstract class VendorSettingsHelper {

    /**
     * Starts from a BroadcastIntent that has the action or none, and sets an explicit component
     * only when both package and class are non-empty. It returns null when the intent would have
     * neither: for example, (null, "pkg", null) has no action and no component, so the result is
     * null.
     */
    private static Intent createIntent(final String action, final String packageName, final String className) {
        Intent intent;
        boolean hasAction = false;
        if (!TextUtils.isEmpty(action)) {
            intent = new BroadcastIntent(action);
            hasAction = true;
        } else {
            intent = new BroadcastIntent();
        }

        boolean hasClassName = true;
        if (TextUtils.isEmpty(packageName) || TextUtils.isEmpty(className)) {
            hasClassName = false;
        } else {
            intent.setClassName(packageName, className);
        }

        return (hasAction || hasClassName) ? intent : null;
    }

    /**
     * Joins menu labels with " -> " for the first matching device check. It returns an empty
     * string when no check matches; for instance, a device seen only by isMeizu has a launch
     * branch in openVendorSettings but no hint here.
     */
    public static String getSettingsPathHint() {
        StringBuilder sb = new StringBuilder();
        if (DeviceUtils.isHuawei()) {
            // Newer and older versions of this system get different paths.
            if (DeviceUtils.isNewEmui()) {
                sb.append(ResourceUtil.getString(R.string.menu_setting))
                        .append(" -> ")
                        .append(ResourceUtil.getString(R.string.huawei_app_and_services))
                        .append(" -> ")
                        .append(ResourceUtil.getString(R.string.huawei_app_launch_manager));
            } else {
                sb.append(ResourceUtil.getString(R.string.menu_setting))
                        .append(" -> ")
                        .append(ResourceUtil.getString(R.string.battery))
                        .append(" -> ")
                        .append(ResourceUtil.getString(R.string.huawei_launch_manager));
            }
        } else if (DeviceUtils.isOnePlus()) {
            sb.append(ResourceUtil.getString(R.string.menu_setting))
                    .append(" -> ")
                    .append(ResourceUtil.getString(R.string.battery))
                    .append(" -> ")
                    .append(ResourceUtil.getString(R.string.oneplus_battery_saver))
                    .append(" -> ")
                    .append(ResourceUtil.getString(R.string.app_name))
                    .append(" -> ")
                    .append(ResourceUtil.getString(R.string.oneplus_donot_optimize));
        } else if (DeviceUtils.isVivo()) {
            sb.append(ResourceUtil.getString(R.string.menu_setting))
                    .append(" -> ")
                    .append(ResourceUtil.getString(R.string.battery))
                    .append(" -> ")
                    .append(ResourceUtil.getString(R.string.vivo_high_power_consumption));
        } else if (DeviceUtils.isMiui()) {
            if (DeviceUtils.isMiui10Plus()) {
                sb.append(ResourceUtil.getString(R.string.menu_setting))
                        .append(" -> ")
                        .append(ResourceUtil.getString(R.string.xiaomi_installed_app))
                        .append(" -> ")
                        .append(ResourceUtil.getString(R.string.app_name))
                        .append(" -> ")
                        .append(ResourceUtil.getString(R.string.xiaomi_auto_start));
            } else {
                sb.append(ResourceUtil.getString(R.string.xiaomi_security))
                        .append(" -> ")
                        .append(ResourceUtil.getString(R.string.xiaomi_auto_start));
            }
        } else if (DeviceUtils.isSamsung()) {
            // The path depends on whether either smart-manager package is installed.
            if (isSamsungSmartManagerInstalled()) {
                sb.append(ResourceUtil.getString(R.string.sumsung_smart_manager))
                        .append(" -> ")
                        .append(ResourceUtil.getString(R.string.sumsung_auto_run_apps));
            } else {
                // The last segment joins the add label and the app name with
                // StoragePaths.separator instead of an arrow, so they read as one step.
                sb.append(ResourceUtil.getString(R.string.menu_setting))
                        .append(" -> ")
                        .append(ResourceUtil.getString(R.string.battery))
                        .append(" -> ")
                        .append(ResourceUtil.getString(R.string.sumsung_background_usage_limits))
                        .append(" -> ")
                        .append(ResourceUtil.getString(R.string.sumsung_never_sleeping_apps))
                        .append(" -> ")
                        .append(ResourceUtil.getString(R.string.action_add) + StoragePaths.separator + ResourceUtil.getString(R.string.app_name));
            }
        } else if (DeviceUtils.isPixel()) {
            sb.append(ResourceUtil.getString(R.string.menu_setting))
                    .append(" -> ")
                    .append(ResourceUtil.getString(R.string.google_app_and_notifications))
                    .append(" -> ")
                    .append(ResourceUtil.getString(R.string.app_name))
                    .append(" -> ")
                    .append(ResourceUtil.getString(R.string.setting_title_advance))
                    .append(" -> ")
                    .append(ResourceUtil.getString(R.string.battery))
                    .append(" -> ")
                    .append(ResourceUtil.getString(R.string.oneplus_battery_saver))
                    .append(" -> ")
                    .append(ResourceUtil.getString(R.string.all_app))
                    .append(" -> ")
                    .append(ResourceUtil.getString(R.string.app_name))
                    .append(" -> ")
                    .append(ResourceUtil.getString(R.string.oneplus_donot_optimize));
        } else if (DeviceUtils.isOppo()) {
            sb.append(ResourceUtil.getString(R.string.menu_setting))
                    .append(" -> ")
                    .append(ResourceUtil.getString(R.string.oppo_app_management))
                    .append(" -> ")
                    .append(ResourceUtil.getString(R.string.oppo_app_launch_manager))
                    .append(" -> ")
                    .append(ResourceUtil.getString(R.string.app_name))
                    .append(" -> ")
                    .append(ResourceUtil.getString(R.string.button_grant));
        } else if (DeviceUtils.isRealme()) {
            // The last two labels are joined by the escaped character rather than " -> ", listing
            // them as two settings at the same level.
            sb.append(ResourceUtil.getString(R.string.realme_battery_usage))
                    .append(" -> ")
                    .append(ResourceUtil.getString(R.string.realme_allow_background_activity))
                    .append("\uff64")
                    .append(ResourceUtil.getString(R.string.realme_allow_auto_launch));
        }
        return sb.toString();
    }

    /**
     * Checks a fixed list of makers; the first one counts only when a smart-manager package is
     * installed. Pixel and Meizu are not in the list, so openVendorSettings can still open a
     * screen on them while this returns false.
     */
    public static boolean needsAutoStartGuide(Context context) {
        return (DeviceUtils.isSamsung() && isSamsungSmartManagerInstalled())
                || DeviceUtils.isVivo()
                || DeviceUtils.isHuawei()
                || DeviceUtils.isOnePlus()
                || DeviceUtils.isMiui()
                || DeviceUtils.isOppo()
                || DeviceUtils.isRealme();
    }

    /**
     * Unlike needsAutoStartGuide, the first maker counts whether or not the package is installed.
     * Pixel counts only on API 29 (Q) and above, and MIUI is not in the list.
     */
    public static boolean needsBackgroundGuide(Context context) {
        return DeviceUtils.isSamsung()
                || DeviceUtils.isVivo()
                || DeviceUtils.isHuawei()
                || DeviceUtils.isOnePlus()
                || (DeviceUtils.isPixel() && AndroidVersion.getSdkInt() >= Build.VERSION_CODES.Q)
                || DeviceUtils.isOppo()
                || DeviceUtils.isRealme();
    }

    /**
     * Either package counts. Presence is checked through FooApp.context, not through a caller
     * context.
     */
    private static boolean isSamsungSmartManagerInstalled() {
        return PackageUtils.isPackageInstalled(FooApp.context, "com.samsung.android.sm_cn")
                || PackageUtils.isPackageInstalled(FooApp.context, "com.samsung.android.sm");
    }

    /**
     * Never returns false: it returns true or throws. It throws NullPointerException when
     * createIntent gives null, or whatever startActivity throws, such as ActivityNotFoundException
     * when no activity matches. Every caller relies on that exception to fall through to the next
     * candidate.
     */
    private static boolean startIntentSafely(final Context context, final String action,
                                             final String packageName, final String className) {
        final Intent intent = createIntent(action, packageName, className);
        if (intent == null) {
            throw new NullPointerException("intent is null " + action + "---" + packageName + "---" + className);
        }

        // An Activity context launches into its own task. Any other context must add
        // FLAG_ACTIVITY_NEW_TASK, which Android requires when starting an activity from outside an
        // activity.
        if (context instanceof Activity) {
            context.startActivity(intent);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            // The main UI instance is null-checked because it may not exist even when
            // galnoNoStarted is set.
            if (FooApp.galnoNoStarted && GalnoNoMainUI.getInstance() != null) {
                GalnoNoMainUI.getInstance().requestMainUi(true, true);
            }
        }

        return true;
    }

    /**
     * 打开厂商特定的设置页面
     *
     * @param filter 过滤条件：
     *               "lock" - 只打开MIUI的优化管理页面
     *               "auto_launch" - 只打开自启动页面
     *               其他值不打开任何页面
     * @return 0 表示没有打开任何页面
     */
    public static int openVendorSettings(final Context context, final String filter) {
        // Records that an earlier candidate in the current branch launched; branches use it to
        // skip the remaining fallbacks or to pick the return value.
        boolean result = false;

        // "lock" is handled on its own and only on MIUI; on any other device it returns 0 at once.
        if ("lock".equals(filter)) {
            if (!DeviceUtils.isMiui()) {
                return 0;
            }
            try {
                startIntentSafely(context, "miui.intent.action.OPTIMIZE_MANAGE", null, null);
                return 1;
            } catch (Exception e) {
                LogUtil.logErrorThrowable(SafeguardJSInterface.class.getName(), e.getMessage(), e);
            }
            return 0;
        }

        // Any other filter, including null, returns 0 before any device check is made.
        if (!"auto_launch".equals(filter)) {
            return 0;
        }

        // Stops at the first candidate that launches. The first two give 1 and the last two give
        // 2. For example, if the first throws and the second launches, result becomes true and the
        // method returns 1; if both fail and the third launches, it returns 2.
        if (DeviceUtils.isSamsung()) {
            // Samsung方案：四步尝试
            try {
                startIntentSafely(context, "com.samsung.android.sm.ACTION_AUTO_RUN", null, null);
                result = true;
            } catch (Exception e) {
                LogUtil.logErrorThrowable(SafeguardJSInterface.class.getName(), e.getMessage(), e);
            }
            if (!result) {
                try {
                    startIntentSafely(context, null, "com.samsung.android.sm",
                            "com.samsung.android.sm.app.dashboard.SmartManagerDashBoardActivity");
                    result = true;
                } catch (Exception e) {
                    LogUtil.logErrorThrowable(SafeguardJSInterface.class.getName(), e.getMessage(), e);
                }
            }
            if (result) {
                return 1;
            }
            try {
                // This candidate carries ACTION_MAIN together with an explicit component;
                // createIntent sets both.
                startIntentSafely(context, Intent.ACTION_MAIN, "com.samsung.android.sm_cn",
                        "com.samsung.android.sm.ui.cstyleboard.SmartManagerDashBoardActivity");
                return 2;
            } catch (Exception e) {
                LogUtil.logErrorThrowable(SafeguardJSInterface.class.getName(), e.getMessage(), e);
            }
            try {
                startIntentSafely(context, "com.samsung.android.sm.ACTION_BATTERY", null, null);
                return 2;
            } catch (Exception e) {
                LogUtil.logErrorThrowable(SafeguardJSInterface.class.getName(), e.getMessage(), e);
            }
            return 0;
        }

        // The second activity is tried only when the first fails; a launch from either one yields
        // 1.
        if (DeviceUtils.isHuawei()) {
            // Huawei方案：两步尝试
            try {
                startIntentSafely(context, null, "com.huawei.systemmanager",
                        "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity");
                result = true;
            } catch (Exception e) {
                LogUtil.logErrorThrowable(SafeguardJSInterface.class.getName(), e.getMessage(), e);
            }
            if (!result) {
                try {
                    startIntentSafely(context, null, "com.huawei.systemmanager",
                            "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity");
                    return 1;
                } catch (Exception e) {
                    LogUtil.logErrorThrowable(SafeguardJSInterface.class.getName(), e.getMessage(), e);
                }
            }
            return result ? 1 : 0;
        }

        // A single candidate: 1 if it launches, otherwise 0.
        if (DeviceUtils.isMeizu()) {
            try {
                startIntentSafely(context, null, "com.meizu.safe", "com.meizu.safe.permission.SmartBGActivity");
                return 1;
            } catch (Exception e) {
                LogUtil.logErrorThrowable(SafeguardJSInterface.class.getName(), e.getMessage(), e);
            }
            return 0;
        }

        // These candidates are not alternatives: each is tried whether or not an earlier one
        // launched, so up to three screens may start. The first runs only on API 26 (O) and above.
        // The branch returns 1 if the last candidate launches, otherwise 1 if an earlier one did,
        // and 0 otherwise. For example, on API 25, if the second launches and the third throws,
        // the result is 1.
        if (DeviceUtils.isOnePlus()) {
            // OnePlus方案：三步尝试
            if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.O) {
                try {
                    startIntentSafely(context, "com.android.settings.action.BACKGROUND_OPTIMIZE", null, null);
                    result = true;
                } catch (Exception e) {
                    LogUtil.logErrorThrowable(SafeguardJSInterface.class.getName(), e.getMessage(), e);
                }
            }
            try {
                startIntentSafely(context, "com.oneplus.security.action.AUTORUN", null, null);
                result = true;
            } catch (Exception e) {
                LogUtil.logErrorThrowable(SafeguardJSInterface.class.getName(), e.getMessage(), e);
            }
            try {
                startIntentSafely(context, "com.oneplus.security.action.CHAIN_LAUNCH", null, null);
                return 1;
            } catch (Exception e) {
                LogUtil.logErrorThrowable(SafeguardJSInterface.class.getName(), e.getMessage(), e);
            }
            return result ? 1 : 0;
        }

        // The first three candidates give 1 and the fourth gives 2. The first intent carries both
        // an action and a component.
        if (DeviceUtils.isOppo()) {
            // OPPO方案：四步尝试
            try {
                startIntentSafely(context,
                        "com.coloros.safecenter.permission.startup.StartupAppListActivity",
                        "com.coloros.safecenter", "com.coloros.safecenter.startupapp.view.StartupAppListActivity");
                result = true;
            } catch (Exception e) {
                LogUtil.logErrorThrowable(SafeguardJSInterface.class.getName(), e.getMessage(), e);
            }
            if (!result) {
                try {
                    startIntentSafely(context, null, "com.coloros.safecenter",
                            "com.coloros.safecenter.permission.startup.StartupAppListActivity");
                    result = true;
                } catch (Exception e) {
                    LogUtil.logErrorThrowable(SafeguardJSInterface.class.getName(), e.getMessage(), e);
                }
            }
            if (!result) {
                try {
                    startIntentSafely(context, null, "com.oppo.safe",
                            "com.oppo.safe.permission.startup.StartupAppListActivity");
                    result = true;
                } catch (Exception e) {
                    LogUtil.logErrorThrowable(SafeguardJSInterface.class.getName(), e.getMessage(), e);
                }
            }
            if (result) {
                return 1;
            }
            try {
                startIntentSafely(context, "com.oppo.safe.permission.PermissionTopActivity", null, null);
                return 2;
            } catch (Exception e) {
                LogUtil.logErrorThrowable(SafeguardJSInterface.class.getName(), e.getMessage(), e);
            }
            return 0;
        }

        // On MIUI 10 and above, the app-details page opens and the method returns 1. If that
        // throws, or the version is older, it falls through to the auto-start activity.
        if (DeviceUtils.isMiui()) {
            // Xiaomi MIUI方案
            try {
                if (DeviceUtils.isMiui10Plus()) {
                    PackageUtils.openAppDetails(context, FooApp.context.getPackageName());
                    return 1;
                }
            } catch (Exception e) {
                LogUtil.logErrorThrowable(SafeguardJSInterface.class.getName(), e.getMessage(), e);
            }
            try {
                startIntentSafely(context, null, "com.miui.securitycenter",
                        "com.miui.permcenter.autostart.AutoStartManagementActivity");
                return 1;
            } catch (Exception e) {
                LogUtil.logErrorThrowable(SafeguardJSInterface.class.getName(), e.getMessage(), e);
            }
            return 0;
        }

        // The second candidate is tried only when the first fails, and it yields 2 rather than 1.
        if (DeviceUtils.isVivo()) {
            // Vivo方案：两步尝试
            try {
                startIntentSafely(context, null, "com.vivo.abe",
                        "com.vivo.applicationbehaviorengine.ui.ExcessivePowerManagerActivity");
                result = true;
            } catch (Exception e) {
                LogUtil.logErrorThrowable(SafeguardJSInterface.class.getName(), e.getMessage(), e);
            }
            if (!result) {
                try {
                    startIntentSafely(context, null, "com.iqoo.powersaving",
                            "com.iqoo.powersaving.PowerSavingManagerActivity");
                    return 2;
                } catch (Exception e) {
                    LogUtil.logErrorThrowable(SafeguardJSInterface.class.getName(), e.getMessage(), e);
                }
            }
            return result ? 1 : 0;
        }

        // Opens the details page for FooApp.context's own package, not one taken from the caller's
        // context, and reports 2.
        if (DeviceUtils.isPixel()) {
            try {
                PackageUtils.openAppDetails(context, FooApp.context.getPackageName());
                return 2;
            } catch (Exception e) {
                LogUtil.logErrorThrowable(SafeguardJSInterface.class.getName(), e.getMessage(), e);
            }
            return 0;
        }

        // Same handling as the previous branch: the details page, reported as 2.
        if (DeviceUtils.isRealme()) {
            try {
                PackageUtils.openAppDetails(context, FooApp.context.getPackageName());
                return 2;
            } catch (Exception e) {
                LogUtil.logErrorThrowable(SafeguardJSInterface.class.getName(), e.getMessage(), e);
            }
            return 0;
        }

        // A device that matches none of the checks opens nothing and returns 0.
        return 0;
    }
}

package app.accessibility;

import app.util2.AndroidVersion;
import android.Manifest;
import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityManager;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.galnono.fvprocess.FooAccessibilityService;

import java.util.List;
import java.util.Locale;

import app.overlay.GalnoNoServiceBase;
import app.util2.AndroidUtils;
import app.util2.PathUtils2;
import app.util2.LogUtil;
import app.util2.RootShell;

/**
 * Enables and disables entries in the secure ENABLED_ACCESSIBILITY_SERVICES setting, a
 * colon-separated list of "package/class" ids. Every write here needs WRITE_SECURE_SETTINGS.
 */
public abstract class AccessServiceManager {
    private static String select2SpeakService;
    public static long enableTimeMillis = 0;

    /**
     * Entry point for the delayed retry in grantFvAccess.
     */
    static boolean grantAccess(boolean on, boolean isRetry) {
        return grantFvAccess(on, isRetry);
    }

    /*
    *
    * @return true: the select-to-speak service was added to the enabled services
    * */
    public static boolean enableSelect2Speak(Context context) {
        // Acts only when the "wechat_installed" flag and the improve-pick-text option are both
        // set.
        if (!AppSettings2.getInstance().getBoolean("wechat_installed", false) || !AppSettings2.getInstance().isWechatImprovePickTxt()) {
            return false;
        }
        if (!PermissionUtils.hasWriteSecureSettings())
            return false;

        findSelect2SpeakService(context);
        if (select2SpeakService == null)
            return false;

        String services = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);

        boolean alone = AndroidUtils.isEmpty(services);
        // Uses a substring test, so an existing entry is never added twice.
        if (alone || !services.contains(select2SpeakService)) {
            // For example, "a/A" becomes "a/A:pkg/Svc". An empty list takes the id alone, with no
            // leading colon.
            String newServices = alone ? select2SpeakService : services + ':' + select2SpeakService;
            LogUtil.logError("EEE", "ADD SELECT-2-SPEAK service");
            Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, newServices);

            // This flag marks the entry as added by this class. removeSelect2Speak and
            // refreshAccess only remove what it added.
            if (!AppSettings2.getInstance().getBoolean("select2speack_added_by_fv", false)) {
                AppSettings2.getInstance().setBooleanPref("select2speack_added_by_fv", true);
            }
            // removeSelect2Speak resets this timestamp to 0.
            enableTimeMillis = System.currentTimeMillis();
            return true;
        }
        return false;
    }

    /**
     * Looks for an installed accessibility service whose lowercased label contains "select", "to"
     * and "speak", and caches "package/class". A failed search is not cached, so each call
     * rescans.
     */
    public static void findSelect2SpeakService(Context context) {
        if (select2SpeakService != null)
            return;

        PackageManager manager = context.getPackageManager();
        List<ResolveInfo> res = manager.queryIntentServices(new Intent(AccessibilityService.SERVICE_INTERFACE), 0);
        Locale defaultLocale = Locale.getDefault();
        Locale newLocale = new Locale("en-US");
        // The process default locale is replaced during the scan and restored at the end.
        Locale.setDefault(newLocale);
        Configuration config = new Configuration();
        config.locale = newLocale;

        for (ResolveInfo ri : res) {
            try {
                Context ct = context.createPackageContext(ri.serviceInfo.packageName, Context.CONTEXT_IGNORE_SECURITY);
                // Applies the substituted locale to the target package's resources before its
                // label is loaded.
                ct.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
                String name = ri.serviceInfo.loadLabel(manager).toString();
                name = name.toLowerCase();
                if (name.contains("speak") && name.contains("to") && name.contains("select")) {
                    select2SpeakService = ri.serviceInfo.packageName + "/" + ri.serviceInfo.name;
                    break;
                }
            } catch (Exception e) {
                LogUtil.logError("EEE", "exception: " + e.toString());
            }
        }
        Locale.setDefault(defaultLocale);
    }

    /**
     * Returns the enabled list without this app's id, or null/empty unchanged. For example,
     * "pkg/S:a/A" becomes ":a/A" and then "a/A".
     */
    private static String getServicesExcludingFv() {
        String selfPkg = AndroidVersion.getSdkInt() < Build.VERSION_CODES.N ? FooAccessibilityService.class.getName() : GalnoNoServiceBase.class.getName();
        String selfService = FooApp.context.getPackageName() + "/" + selfPkg;

        ContentResolver resolver = FooApp.context.getContentResolver();
        String enabledSvcsString = Settings.Secure.getString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (enabledSvcsString == null || enabledSvcsString.length() <= 0)
            return enabledSvcsString;
        String newsvc = enabledSvcsString.replaceAll(selfService, "");    //remove ourselves
        newsvc = newsvc.replaceAll("::", ":");
        if (newsvc.length() <= 1)
            return newsvc;
        if (newsvc.startsWith(":"))
            newsvc = newsvc.substring(1);
        if (newsvc.length() <= 1)
            return newsvc;
        if (newsvc.endsWith(":"))
            newsvc = newsvc.substring(0, newsvc.length() - 1);

        return newsvc;
    }

    /**
     * Removes the select-to-speak entry that this class added, unless "dont_exit_speak_service" is
     * set. It then re-grants access and re-adds the entry only if removal actually happened.
     * Returns the grant result.
     */
    public static boolean refreshAccess(boolean on) {
        boolean reEnableSpeakService = AppSettings2.getInstance().getBoolean("select2speack_added_by_fv", false);
        boolean dontExitSpeakService = AppSettings2.getInstance().getBoolean("dont_exit_speak_service", false);
        if (reEnableSpeakService && !dontExitSpeakService) {
            // temporarily remove the select-to-speak service while GalnoNo's access is granted
            reEnableSpeakService = removeSelect2Speak(FooApp.context);
        }

        boolean ret = grantFvAccess(on, false);

        if (reEnableSpeakService && !dontExitSpeakService) {
            enableSelect2Speak(FooApp.context);
        }
        return ret;
    }

    /**
     * If the list already matches the requested state, this first call still forces a refresh. It
     * removes this app's id, toggles ACCESSIBILITY_ENABLED, and schedules one retry. Returns true
     * once the writes succeed, even when only the retry is queued, and false on any exception.
     */
    private static boolean grantFvAccess(boolean on, boolean isRetry) {
        try {
            LogUtil.logError("EEE", "GrantFVAccess: " + on);

            // Below N the id uses FooAccessibilityService, and from N on it uses
            // GalnoNoServiceBase. getServicesExcludingFv must pick the same class, or it will not
            // strip the entry.
            String serviceName = AndroidVersion.getSdkInt() < Build.VERSION_CODES.N ? FooAccessibilityService.class.getName() : GalnoNoServiceBase.class.getName();
            String serviceId = FooApp.context.getPackageName() + "/" + serviceName;
            ContentResolver resolver = FooApp.context.getContentResolver();
            String enabledSvcsString = Settings.Secure.getString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);

            String newsvc = enabledSvcsString;
            boolean needupdate = false;
            LogUtil.logError("EEE", "enabled service:" + enabledSvcsString);
            if (enabledSvcsString != null && enabledSvcsString.length() > 0) {
                if (enabledSvcsString.indexOf(serviceId) < 0) {    //not enabled yet
                    newsvc = enabledSvcsString + ":" + serviceId;
                    needupdate = on;
                } else {
                    if (!on) { //disable current service
                        // For example, "a/A:pkg/S:b/B" becomes "a/A::b/B" and then "a/A:b/B".
                        // Removing a last entry leaves "a/A:", whose trailing colon is cut below.
                        newsvc = enabledSvcsString.replace(serviceId, "");
                        newsvc = newsvc.replace("::", ":");
                        if (newsvc.endsWith(":")) {
                            if (newsvc.length() > 1)
                                newsvc = newsvc.substring(0, newsvc.length() - 1);
                            else
                                newsvc = "";
                        }
                        needupdate = true;
                    }
                }
            } else {    //firstly enable
                newsvc = serviceId;
                needupdate = on;
            }

            if (needupdate) {
                Settings.Secure.putString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, newsvc);
            } else {
                if (!isRetry) {    //reset ACCESSIBILITY_SERVICE flag
                    Settings.Secure.putString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, getServicesExcludingFv());
                    // Switching ACCESSIBILITY_ENABLED off and then on makes the rewritten list
                    // take effect.
                    Settings.Secure.putInt(resolver, Settings.Secure.ACCESSIBILITY_ENABLED, 0);
                    Settings.Secure.putInt(resolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1);
                    // The retry runs 2000 ms later with isRetry true, so it cannot schedule
                    // another one. Each call retries at most once.
                    FooApp.mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            grantAccess(on, true);
                        }
                    }, 2000);
                    // The result of the delayed retry is not reported back to the caller.
                    return true;
                }
            }
            Settings.Secure.putInt(resolver, Settings.Secure.ACCESSIBILITY_ENABLED, 0);
            Settings.Secure.putInt(resolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1);

            return true;
        } catch (Exception e) {
            LogUtil.logError("EEE", "start accessibility service exception:" + e.toString());
            e.printStackTrace();
            return false;
        }
    }

    public static boolean hasLockPermission(Context context) {
        if (FooApp.isFvProcess) {
            FooAccessibilityService.getInstance();
        } else {
            if (AndroidUtils.isAccessibilityServiceEnabled(context)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only when ACCESSIBILITY_ENABLED is 1 and some entry equals one of the two ids, ignoring
     * case. A missing setting counts as 0.
     */
    public static boolean isFvAccessibilityEnabled(Context context) {
        String service = context.getPackageName() + "/" + FooAccessibilityService.class.getName();
        String fvService = context.getPackageName() + "/" + GalnoNoServiceBase.class.getName();
        int accessibilityEnabled = 0;
        try {
            accessibilityEnabled = Settings.Secure.getInt(
                    context.getApplicationContext().getContentResolver(),
                    android.provider.Settings.Secure.ACCESSIBILITY_ENABLED);
        } catch (Settings.SettingNotFoundException e) {

        }

        TextUtils.SimpleStringSplitter mStringColonSplitter = new TextUtils.SimpleStringSplitter(':');
        if (accessibilityEnabled == 1) {
            String settingValue = Settings.Secure.getString(
                    context.getApplicationContext().getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);

            if (settingValue == null)
                return false;

            mStringColonSplitter.setString(settingValue);
            while (mStringColonSplitter.hasNext()) {
                String accessibilityService = mStringColonSplitter.next();
                if (accessibilityService.equalsIgnoreCase(service) || accessibilityService.equalsIgnoreCase(fvService))
                    return true;
            }
        }
        return false;
    }

    /**
     * GalnoNo's accessibility service is enabled in settings, but hasLockPermission reports false.
     */
    public static boolean isAccessibilityOnly(Context context) {
        return isFvAccessibilityEnabled(context) && !hasLockPermission(context);
    }

    public static boolean isFooAccessibilityRunning(Context context) {
        if (FooApp.isFvProcess) {
            GalnoNoServiceBase.getInstance();
            return false;
        } else {
            AccessibilityManager accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
            // 获取当前已打开的无障碍服务列表
            List<AccessibilityServiceInfo> serviceInfoList = accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_GENERIC);
            String pkgName = context.getPackageName();
            String svcName = "com.galnono.android.galnono.fvprocess.FooAccessibilityServiceAdv";
            // Service ids use the short class form. For package "com.galnono.android.galnono" the
            // id would be "com.galnono.android.galnono/.fvprocess.FooAccessibilityServiceAdv".
            if ("com.galnono.android.galnono.fvprocess.FooAccessibilityServiceAdv".startsWith(pkgName)) // service ids use the short class form
                svcName = "com.galnono.android.galnono.fvprocess.FooAccessibilityServiceAdv".substring(pkgName.length());
            for (AccessibilityServiceInfo serviceInfo : serviceInfoList) {
                if ((pkgName + "/" + svcName).equals(serviceInfo.getId()))
                    return true;
            }
        }
        return false;
    }

    /**
     * This is a prefix match on "package/class", so pkg must be the service's package name.
     */
    public static boolean isSelect2SpeakPackage(Context context, String pkg) {
        findSelect2SpeakService(context);
        return select2SpeakService != null && select2SpeakService.startsWith(pkg);
    }

    public static boolean isLegacyBlockedL() {
        FooAccessibilityService.getInstance();
        return false;
    }

    public static boolean isLegacyBlockedM() {
        FooAccessibilityService.getInstance();
        return false;
    }

    public static boolean isLegacyBlockedN() {
        FooAccessibilityService.getInstance();
        return false;
    }

    public static boolean isLegacyBlockedO() {
        FooAccessibilityService.getInstance();
        return false;
    }

    public static boolean isLegacyBlockedP() {
        FooAccessibilityService.getInstance();
        return false;
    }

    public static boolean isLegacyBlockedQ() {
        FooAccessibilityService.getInstance();
        return false;
    }

    public static boolean isLegacyBlockedR() {
        FooAccessibilityService.getInstance();
        return false;
    }

    /**
     * Returns true only when an entry was written. If the entry is already absent, the added-by
     * flag is cleared; if permission is missing or the service is not found, the flag is left set.
     */
    public static boolean removeSelect2Speak(Context context) {
        if (!AppSettings2.getInstance().getBoolean("select2speack_added_by_fv", false))//    select2 speak is not enable by FV yet
            return false;

        if (!PermissionUtils.hasWriteSecureSettings())
            return false;

        findSelect2SpeakService(context);
        if (select2SpeakService == null)
            return false;

        String services = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);

        if (!AndroidUtils.isEmpty(services) && services.contains(select2SpeakService)) {
            String newsvc = services;
            newsvc = newsvc.replace(select2SpeakService, "");
            newsvc = newsvc.replace("::", ":");
            if (newsvc.endsWith(":")) {
                if (newsvc.length() > 1)
                    newsvc = newsvc.substring(0, newsvc.length() - 1);
                else
                    newsvc = "";
            }

            LogUtil.logError("EEE", "REMOVE SELECT-2-SPEAK service");
            Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, newsvc);
            AppSettings2.getInstance().setBooleanPref("select2speack_added_by_fv", false);
            enableTimeMillis = 0;
            return true;
        }
        AppSettings2.getInstance().setBooleanPref("select2speack_added_by_fv", false);
        return false;
    }
}

/*
 * Classifies the running device by manufacturer, brand, model prefix and ROM, using
 * android.os.Build fields, system properties and vendor classes reached by reflection. Many checks
 * catch their own exceptions and answer false, so a lookup that fails reads as "not this device".
 * getSystemProperty is the shared lookup: it tries the Java system property first, then the hidden
 * android.os.SystemProperties getter, then the caller's default. The MIUI checks are layered:
 * isMiui gates the version-based checks, which in turn feed the background-start, dev-build and
 * control-centre-name helpers.
 */
package app.util2;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.provider.Settings;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Declared abstract and holding only static methods, so it is used without instances.
 */
public abstract class DeviceUtils {
    /**
     * Only a Samsung manufacturer can match; it then answers true when either the codename is one
     * of the two listed or the model is one of the three listed, and a null field counts as no
     * match for that field.
     */
    public static boolean isGalaxyS5Variant() {
        try {
            String value = Build.DEVICE;
            String value2 = Build.MODEL;
            if (Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
                // Returns false only when both sides fail: DEVICE "s5neolte" with any model fails
                // the first side and gives true, and so does any codename with MODEL "SM-G903F".
                if ((value == null || (!value.equals("s5neolte") && !value.equals("s5neoltecan")))
                        && (value2 == null || (!value2.equals("SM-G903F") && !value2.equals("SM-G903M") && !value2.equals("SM-G903W")))) {
                    return false;
                }
                return true;
            }
        } catch (Exception unused) {
        }
        return false;
    }

    /**
     * Prefix match, so any suffix after the listed model numbers still counts, e.g. "SM-N910F"
     * starts with "SM-N910"; a null model gives false.
     */
    public static boolean isGalaxyNote() {
        String model = Build.MODEL;
        if (model == null) {
            return false;
        }
        return model.startsWith("SM-N916") || model.startsWith("SM-N910") || model.startsWith("SAMSUNG-SM-N910");
    }

    public static boolean isGalaxyS8() {
        String model = Build.MODEL;
        return model.startsWith("SM-G950") || model.startsWith("SM-G955");
    }

    /**
     * Folds the show_touches setting to 1 for any non-zero value and 0 otherwise, and returns -1
     * when the read throws, so callers can tell an unreadable setting from an off one.
     */
    public static int getShowTouches() {
        int ret = 0;
        try {
            ret = Settings.System.getInt(FooApp.context.getContentResolver(), "show_touches", 0);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        return ret != 0 ? 1 : 0;
    }

    public static boolean isVivo() {
        return "vivo".equalsIgnoreCase(Build.BRAND);
    }

    public static boolean isVivoNex() {
        return isVivo() && Build.MODEL.startsWith("vivo NEX");
    }

    /**
     * Needs API level VANILLA_ICE_CREAM or higher, while isVivoSdkAbove35 further down needs a
     * strictly higher level.
     */
    public static boolean isVivoSdkAtLeast35() {
        return isVivo() && AndroidVersion.getSdkInt() >= Build.VERSION_CODES.VANILLA_ICE_CREAM;
    }

    /**
     * Any one of the three MIUI properties being present is enough; getSystemProperty hands back
     * the null default only when a property is found in neither source.
     */
    public static boolean isMiui() {
        try {
            return !(getSystemProperty("ro.miui.ui.version.code", null) == null
                    && getSystemProperty("ro.miui.ui.version.name", null) == null
                    && getSystemProperty("ro.miui.internal.storage", null) == null);
        } catch (Throwable t) {
        }
        return false;
    }

    public static boolean isHuaweiOrNewMiui() {
        return isMiui10Plus() || isHuawei();
    }

    /**
     * Drops the first character of the version name and keeps at most two characters: "V125"
     * becomes "125" and then "12", giving 12, while "V9" gives 9. A missing or unparsable name
     * gives -1.
     */
    public static int getMiuiVersion() {
        try {
            String version = AndroidUtils.getSystemProperty("ro.miui.ui.version.name", null);
            if (version != null) {
                String version2 = version.substring(1);
                if (version2.length() >= 3) {
                    version2 = version2.substring(0, 2);
                }
                return Integer.parseInt(version2);
            }
        } catch (Exception e1) {
        }
        return -1;
    }

    public static boolean isAsus() {
        return Build.BRAND.equalsIgnoreCase("asus");
    }

    public static boolean isSmartisan() {
        try {
            return Build.MANUFACTURER.equalsIgnoreCase("smartisan") || Build.BRAND.equalsIgnoreCase("SMARTISAN");
        } catch (Exception e1) {
        }
        return false;
    }

    /**
     * The answer is cached in AppSettings2 under "isCmOs", so after the first call the hasKey
     * branch returns it without probing again.
     */
    public static boolean isCyanogenMod() {
        if (AppSettings2.getInstance().hasKey("isCmOs")) {
            return AppSettings2.getInstance().getBoolean("isCmOs", false);
        }
        String os = getSystemProperty("os.version", "");
        boolean isCmOs = false;
        BufferedReader mBufferedReader = null;
        try {
            // Probes in order: the os.version string, a CyanogenMod system feature, and only if
            // both miss, the first line of /proc/version.
            if (os.contains("cyanogenmod") || FooApp.context.getPackageManager().hasSystemFeature("com.cyanogenmod.android")) {
                isCmOs = true;
            } else {
                mBufferedReader = new BufferedReader(new FileReader("/proc/version"), 256);

                // Only the first line is read; any exception from opening or reading lands in the
                // ignored catch and leaves isCmOs false.
                if (mBufferedReader.readLine().contains("cyanogenmod"))
                    isCmOs = true;
            }

        } catch (Exception ignored) {
        } finally {
            // Closing in finally releases the reader on both the success and the exception path.
            if (mBufferedReader != null) {
                try {
                    mBufferedReader.close();
                } catch (IOException ignored) {
                }

            }
        }
        // The result is stored whether true or false, so a negative answer is cached too.
        AppSettings2.getInstance().setBooleanPref("isCmOs", isCmOs);
        return isCmOs;
    }

    public static boolean isPixel() {
        return Build.MODEL.contains("Pixel") || Build.MODEL.equalsIgnoreCase("Pixel");
    }

    private static final String[] legacyModels = {
            "SCV33", "hero2lte", "hero2qlt",
            "SC-02H", "404SC", "SCV31",
            "SC-04G", "zerolte", "zenlte"
    };

    /**
     * Declared camera features are checked first; Camera.getNumberOfCameras is consulted only when
     * neither feature is declared.
     */
    public static boolean hasCamera() {
        boolean hasCamera = false;

        PackageManager pm = FooApp.context.getPackageManager();
        if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)
                || pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
            hasCamera = true;
        }

        if (!hasCamera) {
            hasCamera = Camera.getNumberOfCameras() > 0;
        }
        return hasCamera;
    }

    /**
     * Calls the static getOsBrand of a Huawei class by reflection; if the class or method is
     * absent or the brand is null, the throw is caught and the answer is false.
     */
    public static boolean isHarmonyOs() {
        try {
            Class clazz = Class.forName("com.huawei.system.BuildEx");
            Method method = clazz.getMethod("getOsBrand");
            Object osBrand = method.invoke(clazz);
            return "harmony".equalsIgnoreCase(osBrand.toString());
        } catch (Throwable e) {
        }

        return false;
    }

    /**
     * Manufacturer, brand, or an EMUI version property beginning with "EmotionUI" each suffice on
     * their own.
     */
    public static boolean isHuawei() {
        try {
            return Build.MANUFACTURER.equalsIgnoreCase("HUAWEI")
                    || Build.BRAND.equalsIgnoreCase("Huawei")
                    || getSystemProperty("ro.build.version.emui",
                    "").startsWith(
                    "EmotionUI");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * getMiuiVersion yields -1 when it cannot read a version, so an unreadable version fails the
     * >= 10 test rather than throwing.
     */
    public static boolean isMiui10Plus() {
        try {
            if (!isMiui()) {
                return false;
            }

            return getMiuiVersion() >= 10;
        } catch (Exception e) {
        }

        return false;
    }

    public static boolean isMiui12Plus() {
        try {
            if (!isMiui()) {
                return false;
            }

            return getMiuiVersion() >= 12;
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * The kernel version string is checked first, then the build flavour and display id; the
     * latter two default to an empty string, so a missing property simply does not match.
     */
    public static boolean isLineageOs() {
        String os = getSystemProperty("os.version", null);
        if (os != null && os.contains("lineageos"))
            return true;

        String osName = getSystemProperty("ro.build.flavor",
                "");

        String osNext = getSystemProperty("ro.build.display.id",
                "");

        return osName.contains("lineage") || osNext.contains("lineage");
    }

    /**
     * Exact case-insensitive match, so "v5" passes while "V5.1" or "V50" does not.
     */
    public static boolean isMiuiV5() {
        try {
            String ver = AndroidUtils.getSystemProperty("ro.miui.ui.version.name", null);
            if (ver != null && "V5".equalsIgnoreCase(ver)) {
                return true;
            }
        } catch (Exception e) {
        }

        return false;
    }

    public static boolean isMeizu() {
        try {
            if (Build.BRAND.equalsIgnoreCase("Meizu")) {
                return true;
            }
        } catch (Exception e) {
        }

        return false;
    }

    public static boolean isFlyme() {
        // Lower-casing first lets "Flyme 8" and "flyme" match alike.
        if (getBuildDisplayId().toLowerCase().contains("flyme")) {
            return true;
        }
        return false;
    }

    public static String getBuildDisplayId() {
        return getSystemProperty("ro.build.display.id", "");
    }

    /**
     * MIUI 12 and later get the control-centre label; every other device gets the quick-settings
     * label.
     */
    public static String getControlCenterName() {
        if (isMiui12Plus()) {
            return ResourceUtil.getString(StringResources.control_center);
        }
        return ResourceUtil.getString(StringResources.system_quick_settings);
    }

    public static String getSystemProperty(String propName,
                                           String defaultValue) {
        try {
            // A set Java system property wins outright, which is how os.version lookups are
            // answered.
            String value = System.getProperty(propName);
            if (value != null)
                return value;
        } catch (Exception e) {
        }
        String value;
        try {
            // Falls back to the hidden SystemProperties.get(key, default); invoking it with the
            // class as receiver works because the method is static.
            Class localClass = Class.forName("android.os.SystemProperties");
            Method localMethod = localClass.getMethod("get", new Class[]{
                    String.class, String.class});
            value = (String) (localMethod.invoke(localClass, new Object[]{
                    propName, defaultValue}));
            // When AndroidUtils.isEmpty rejects the value, control falls through to return the
            // caller's default.
            if (!AndroidUtils.isEmpty(value))
                return value;
        } catch (ClassNotFoundException e) {
        } catch (NoSuchMethodException e) {
        } catch (IllegalAccessException e) {
        } catch (IllegalArgumentException e) {
        } catch (InvocationTargetException e) {
        }
        value = defaultValue;
        return value;
    }

    public static boolean canStartInBackground(Context context) {
        // Passes true as the default, so below API 23 on MIUI the answer is true.
        return isMiuiBackgroundStartAllowed(context, true);
    }

    /**
     * Non-MIUI devices get true. On API 23 and later the hidden checkOpNoThrow(op, uid, package)
     * is called for this app's uid and package, and only mode 0, AppOpsManager's MODE_ALLOWED,
     * means allowed; any reflection failure is logged and treated as allowed. Below API 23 the
     * caller's default is returned.
     */
    public static boolean isMiuiBackgroundStartAllowed(Context context, boolean defaultValue) {
        if (!isMiui()) {
            return true;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                Method method = appOpsManager.getClass().getMethod("checkOpNoThrow", new Class[]{int.class, int.class, String.class});
                // 10021 is MIUI's private app-op for starting activities from the background
                Object result = method.invoke(appOpsManager, 10021, android.os.Process.myUid(), context.getPackageName());
                int code = (Integer) result;
                return code == 0;
            } catch (Exception e) {
                LogUtil.logErrorForceThrowable("DeviceUtils", "isMiuiCanBackgroundStart() " + e.getMessage(), e);
                return true;
            }
        } else {
            return defaultValue;
        }
    }

    /**
     * Runs only on MIUI 10 or later and reads two static booleans of miui.os.Build by reflection;
     * a dev build is reported only when both IS_STABLE_VERSION and IS_ALPHA_BUILD are false, and a
     * missing class or field gives false.
     */
    public static final boolean isMiuiDevBuild() {
        if (!isMiui10Plus()) {
            return false;
        }
        try {
            Class clazz = Class.forName("miui.os.Build");
            Field field = clazz.getDeclaredField("IS_STABLE_VERSION");
            field.setAccessible(true);
            boolean isStable = field.getBoolean(null);
            if (isStable)
                return false;

            clazz = Class.forName("miui.os.Build");
            field = clazz.getDeclaredField("IS_ALPHA_BUILD");
            field.setAccessible(true);
            boolean isAlpha = field.getBoolean(null);

            if (isAlpha)
                return false;

            if (!isStable && !isAlpha)
                return true;

        } catch (Exception ignored) {
        }

        return false;
    }

    public static boolean isMokee() {
        String os = getSystemProperty("os.version", null);
        if (os != null && os.contains("mokee"))
            return true;

        return false;
    }

    public static boolean isOnePlus() {
        try {
            return Build.BRAND.equalsIgnoreCase("OnePlus");
        } catch (Exception e1) {
        }
        return false;
    }

    public static boolean isOppo() {
        try {
            return Build.BRAND.equalsIgnoreCase("OPPO");
        } catch (Exception e1) {
        }
        return false;
    }

    /**
     * Strictly above VANILLA_ICE_CREAM, unlike isVivoSdkAtLeast35, which also accepts that level
     * itself.
     */
    public static boolean isVivoSdkAbove35() {
        return isVivo() && AndroidVersion.getSdkInt() > Build.VERSION_CODES.VANILLA_ICE_CREAM;
    }

    public static boolean isRealme() {
        try {
            // Either the manufacturer or the brand naming realme is enough.
            return Build.MANUFACTURER.equalsIgnoreCase("realme") || Build.BRAND.equalsIgnoreCase("realme");
        } catch (Exception e1) {
        }
        return false;
    }

    public static boolean isSamsung() {
        try {
            return Build.BRAND.equalsIgnoreCase("samsung");
        } catch (Exception e) {
        }

        return false;
    }

    /** EMUI 8 or later ("EmotionUI_8.x"), or HarmonyOS: auto-launch sits under Apps & services there. */
    public static boolean isNewEmui() {
        String emui = getSystemProperty("ro.build.version.emui", "");
        try {
            if (emui.startsWith("EmotionUI_")) {
                // Trace: "EmotionUI_8.0.0" leaves "8.0.0", the text before the first dot is "8",
                // and 8 >= 8 gives true; "EmotionUI_10" has no dot, so all of "10" is parsed.
                String v = emui.substring("EmotionUI_".length());
                int dot = v.indexOf('.');
                return Integer.parseInt(dot > 0 ? v.substring(0, dot) : v) >= 8;
            }
        } catch (NumberFormatException e) {
        }
        // Reached only when the prefix is missing or the number fails to parse; a parsed version
        // below 8 already returned false above without this check.
        return isHarmonyOs();
    }
}

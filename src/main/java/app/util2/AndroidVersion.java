package app.util2;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.galnono.android.FooApp;

/**
 * Platform version checks. Whether the app runs under scoped storage is worked out once and kept
 * until recheck is called.
 */
public class AndroidVersion {
    private static Boolean scopedStorage;
    /** Set when the app was first installed on Android 10 or later. */
    public static boolean androidQInstalled;

    public static int getSdkInt() {
        return Build.VERSION.SDK_INT;
    }

    public static String device() {
        return Build.DEVICE;
    }

    public static String getVersionInfo() {
        return Build.VERSION.SDK_INT + "#" + Build.DISPLAY;
    }

    public static int getMemoryClass() {
        return ((ActivityManager) FooApp.context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
    }

    public static boolean isQOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public static boolean isAtLeastR() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    /** Android 12 and later, where the system blocks touches that pass through overlay windows. */
    public static boolean isNewVersion() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }

    /** Below the platform level the app is built for (Lollipop). */
    public static boolean isLegacy() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    }

    /** PackageInstaller sessions, used to install APK files, exist from Lollipop on. */
    public static boolean isApiOk() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /** Pinned and quick-access items rely on document-tree access, which exists from Lollipop on. */
    public static boolean isSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isDocumentApiSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isContentUriSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static void ensureInitialized() {
        if (scopedStorage == null) recheck();
    }

    /**
     * Works out again whether shared storage is scoped (Android 10 and later without legacy storage
     * or, from Android 11, all-files access); called again when that access changes.
     */
    public static void recheck() {
        scopedStorage = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Environment.isExternalStorageLegacy()
                && !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Environment.isExternalStorageManager(Environment.getExternalStorageDirectory()));
    }

    public static boolean isScopedStorage() {
        ensureInitialized();
        return scopedStorage;
    }
}

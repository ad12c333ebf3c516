/*
 * Holds the app's storage paths, server addresses and a few device-dependent sizes as static
 * fields that the rest of the program reads directly. The static initializer runs first and fixes
 * the paths that need no caller Context. It picks the update server from the channel and locale
 * before deriving checkUrl and ocrDataDir from it. initPaths later fills the sdcard-based and
 * external-files paths once per process, or again when force is true, while debugMode and
 * appVersion are overwritten on every call. Fields such as pictureDir stay null until that runs.
 */
package com.galnono.android;

import app.util2.AndroidVersion;
import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;

import app.util2.PathUtils2;
import app.util2.DeviceUtils;
import app.util2.LocaleUtils;
import app.util2.LogUtil;
import app.util2.ViewDimens;

public abstract class StoragePaths {
    public static boolean debugMode = true;
    public static int appVersion = 22;

    /**
     * Set by initPaths to /sdcard when that path exists, otherwise to the external storage
     * directory. A forced re-run does not clear it first, so an earlier value is kept.
     */
    public static String sdcardPath = null;

    private static String saveRootDir;
    public static String appDir;
    public static String pictureDir;
    public static String videoDir;
    public static String soundDir;
    public static String settingDir;
    public static String downloadDir;
    public static String logDir;

    public static String externalFilesDir;
    public static String androidDataDir;
    public static String obbDir;
    public static String androidDir;
    public static String tmpDir;
    public static String netdbDir;
    public static String imageShareDir;

    public static int updatePort = 62876;
    public static String hiddenDataDir;
    public static String updateServerUrl = "http://update.app.example:37623";
    public static final String checkUrl;

    public static String internalDataDir;
    public static String filesDirPath;
    public static String cacheDirPath;
    public static String galnoNoDataDir;
    public static String libsDir;
    public static final String pageIconsDataDir;
    public static final String pageIconsCacheDir;
    public static String reservedPath = null;

    public static String externalStorageState = null;

    public static final String ocrDataDir;

    /**
     * Set at the start of the path block, before any path is built. A failure partway through
     * therefore leaves the remaining fields unset, and later non-forced calls skip the block.
     */
    private static boolean initialized = false;
    public static final CharSequence versionTag = "*FV_2_0_1_6*";

    public static final CharSequence remoteTag = "*FV_REMOTE_*";

    public static final CharSequence marker = "T4NM";

    public static String translateUrl = "https://translate.google";
    /**
     * The ternary binds last. The result is false only when devMode is off and the SDK is below
     * JELLY_BEAN_MR2, and true otherwise.
     */
    public static final boolean modernStorage = !FooApp.devMode && AndroidVersion.getSdkInt() < Build.VERSION_CODES.JELLY_BEAN_MR2 ? false : true;
    public static final int[] levelTable = new int[]{0, 0, 0, 1, 1, 1, 2};

    public static final int iconSize = FooApp.devMode ? 15 : ViewDimens.dpToPx(10);

    public static final int maxWidth = FooApp.devMode ? 300 : ViewDimens.dpToPx(200);

    /**
     * The value is 4 in devMode, below Android P, or on MIUI at exactly P, and 10 otherwise. For
     * example, SDK 28 on MIUI gives 4, while SDK 29 gives 10 unless devMode is on.
     */
    public static final int poolSize = FooApp.devMode || Build.VERSION.SDK_INT < Build.VERSION_CODES.P || (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && DeviceUtils.isMiui()) ? 4 : 10;
    private static Runnable pendingTask = null;
    public static String defaultText = "";
    public static String lastQuery = "";

    public static String lastTag = "";
    public static final int dividerSize = FooApp.devMode ? 12 : ViewDimens.dpToPx(8);
    /**
     * Empty only when devMode is off and LocaleUtils reports a language written without spaces; a
     * single space otherwise.
     */
    public static final String separator = FooApp.devMode || !LocaleUtils.isNoSpaceLanguage() ? " " : "";
    public static String[] packageNames = {"com.galnono.android.galnono", "com.galnono.android.galnono.fvfile", "com.galnono.android.galnono.fvvideoplayer"};

    static {
        try {
            // e.g. "/storage/emulated/0" gives "/storage/emulated/0/.galnoNo". If this throws, the
            // fixed path below is used instead.
            hiddenDataDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.galnoNo";
        } catch (Exception e) {
            hiddenDataDir = "/sdcard/.galnoNo";
        }
        try {
            // If channel is null, toLowerCase throws and the catch keeps the default update URL.
            String lowerCase = FooApp.channel.toLowerCase();
            LogUtil.logError("###", "buildFlavor " + lowerCase + ", " + LocaleUtils.isChineseLocale());
            // Switches to the cloud server only when the channel name lacks "google" and the
            // locale is Chinese. Every other combination keeps the default.
            if (!(lowerCase == null || lowerCase.contains("google") || !LocaleUtils.isChineseLocale())) {
                updateServerUrl = "http://cloud.app.example:37625";
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        // Built after the server choice above, so it follows whichever URL was selected;
        // ocrDataDir at the end does the same.
        checkUrl = updateServerUrl + "/check2";
        // devMode points all three at /data/local/tmp, so galnoNoDataDir becomes
        // /data/local/tmp/galnoNo.
        internalDataDir = FooApp.devMode ? "/data/local/tmp" : PathUtils2.toRealPath(FooApp.context.getFilesDir().getAbsolutePath());
        filesDirPath = FooApp.devMode ? "/data/local/tmp" : FooApp.context.getFilesDir().getAbsolutePath();
        cacheDirPath = FooApp.devMode ? "/data/local/tmp" : FooApp.context.getCacheDir().getAbsolutePath();
        // Depends on filesDirPath, so it must stay after that assignment; pageIconsDataDir in turn
        // depends on it.
        galnoNoDataDir = filesDirPath + "/galnoNo";
        libsDir = filesDirPath;
        pageIconsDataDir = galnoNoDataDir + "/data/pageIcons";
        pageIconsCacheDir = cacheDirPath + "/pageIcons";
        ocrDataDir = updateServerUrl + "/ocr/tess4.0.0";
    }

    public static void init(Context context, boolean isDebug, int version) {
        // Calls initPaths without force, so a second init only updates debugMode and appVersion.
        initPaths(context, isDebug, version, false);
    }

    public static void initPaths(Context context, boolean newApp, int version, boolean force) {
        try {
            // These two are assigned before the initialized check, so they change on every call.
            debugMode = newApp;
            appVersion = version;
            if (!initialized || force) {
                initialized = true;
                try {
                    // Uses the passed context here, while the paths further down use
                    // FooApp.context.
                    String absolutePath = context.getFilesDir().getAbsolutePath();
                    filesDirPath = absolutePath;
                    libsDir = absolutePath;
                    File file = new File("/sdcard");
                    if (file.exists()) {
                        sdcardPath = "/sdcard";
                    }
                } catch (Exception e) {
                } finally {
                    // fall back to the external storage directory when /sdcard is unavailable
                    if (sdcardPath == null) {
                        // Runs in finally, so the fallback also applies when the /sdcard check
                        // above threw.
                        sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                    }
                }
                reservedPath = null;
                // e.g. sdcardPath "/sdcard" gives "/sdcard/galnoNoSave" and pictureDir
                // "/sdcard/galnoNoSave/picture".
                saveRootDir = sdcardPath + "/galnoNoSave";
                appDir = saveRootDir + "/app";
                pictureDir = saveRootDir + "/picture";
                soundDir = saveRootDir + "/sound";
                videoDir = saveRootDir + "/video";
                settingDir = saveRootDir + "/setting";
                // downloadDir and logDir end with a slash, unlike the sibling save directories.
                downloadDir = saveRootDir + "/download/";
                logDir = saveRootDir + "/log/";
                // getExternalFilesDir(null) can return null when shared storage is unavailable.
                // getAbsolutePath then throws, and the outer catch leaves this and every later
                // path unset.
                externalFilesDir = FooApp.context.getExternalFilesDir(null).getAbsolutePath();
                tmpDir = externalFilesDir + "/tmp";
                netdbDir = externalFilesDir + "/netdb";
                // Replaces the files-dir value assigned above with a private directory from
                // Context.getDir, which creates the directory when it is missing.
                libsDir = FooApp.context.getDir("libs", 0).getAbsolutePath();
                String externalStorageState = Environment.getExternalStorageState();
                tmpDir = externalFilesDir + "/tmp";
                netdbDir = externalFilesDir + "/netdb";
                imageShareDir = tmpDir + "/imageShare";
                androidDir = sdcardPath + "/Android";
                androidDataDir = androidDir + "/data";
                obbDir = androidDir + "/obb";
                // Recorded last, so it stays null when any earlier step throws.
                StoragePaths.externalStorageState = externalStorageState;
            }
        } catch (Exception e2) {
        }
    }

    public static boolean isStorageUnmounted() {
        // True for every state other than "mounted", including null before initPaths completes.
        return "mounted".equals(externalStorageState) ? false : true;
    }
}

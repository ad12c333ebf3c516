/*
 * Keeps the app's settings behind one lazily built shared instance. Its main store is a Preference
 * picked at construction: a SystemPreference in lite builds, in the process that owns the
 * GalnoNoService socket, or when no server answers, and a LocalSocketPreference otherwise.
 * getInstance can swap a SystemPreference-backed instance for a new one once that server comes up,
 * and reloadPrefs swaps the store in place, so callers should fetch the instance each time rather
 * than keep it. Five display flags are cached in fields by reset and written through by their
 * setters, while other keys are read from the store on every call with a hard-coded default.
 * Netdisk paths, service counters, advertisement times and scroll states live in separate named
 * SystemPreference stores opened per call, whose writers call markModuleUpdated after writing.
 */
package com.galnono.android;

import app.util2.AndroidVersion;
import android.os.Build;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.galnono.android.gesture.OcrLanguages;
import com.galnono.android.voice.speech.baidu.BaiduVoiceRecognizer;
import com.galnono.android.webdav.WebdavConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import app.capture.VideoResolution;
import app.ftp.FtpConfig;
import honor.HonorPrefs;
import app.item.FileItem2;
import app.item.NetdiskFile;
import app.media3.ScreenSize;
import app.ocr.BaiduOcrEngine;
import preference.LocalSocketPreference;
import preference.Preference;
import preference.SystemPreference;
import app.smb.SmbConnection;
import speech.recognizer.LanguageVoiceRecognizer;
import translate.WebTranslateConfig;
import app.util2.AndroidUtils;
import app.util2.PathUtils2;
import app.util2.ArrayUtils;
import app.util2.DeviceUtils;
import app.util2.DisplayUtil;
import app.util2.FileUtils;
import app.util2.LogUtil;
import app.util2.RootShell;
import app.util2.ViewDimens;

public class AppSettings2 {
    /**
     * Computed once when the class loads, from the display height at that moment divided by three,
     * so FooApp.context must be set before first use, and the value does not follow later
     * rotation: a display height of 2400 px gives 800.
     */
    public static final int columnWidth = DisplayUtil.getDisplayHeight(FooApp.context) / 3;
    /**
     * Shared instance, built lazily by getInstance and replaced by getInstance or resetInstance,
     * so a reference kept elsewhere can point at an older instance with an older store.
     */
    private static AppSettings2 instance = null;
    public static String appTag = "foo";
    private static String documentListDbName = "documentExtlistdb";
    /**
     * Names of separate SystemPreference stores, opened fresh on each call by the netdisk,
     * googleService, baiduService, advertisement and scrollingPosition accessors below rather than
     * through prefs.
     */
    private static String netdiskPrefName = "netdisk";
    private static String ocrPrefName = "ocr";
    private static String googlePrefName = "googleService";
    private static String baiduPrefName = "baiduService";
    private static String advertisementPrefName = "advertisement";
    private static String scrollPrefName = "scrollingPosition";

    /**
     * Base float icon size in pixels, which getFloatIconPixelSize scales by the
     * float_icon_real_size percentage.
     */
    public static final int thumbSizePx = ViewDimens.dpToPx(40);
    public static final int marginPx = ViewDimens.dpToPx(10);

    /**
     * Main store for every key this class reads or writes without a named store; reloadPrefs can
     * replace it, so methods read it at call time.
     */
    private Preference prefs = null;
    private String[] rootPathKeys = {appTag, documentListDbName};
    private HashMap serverCache = null;

    /**
     * Cached copies of flags loaded by reset, so reads never touch the store; each setter updates
     * the field and the store together, while showAssociateApp has no setter here and is only set
     * by reset.
     */
    private boolean showHiddenFile = false;
    private boolean showScrollThumb = false;
    private boolean showIgnoreFile = false;
    private boolean showButtonText = false;
    boolean showAssociateApp;

    private AppSettings2() {
        // SystemPreference is used in lite builds, inside the process that owns the
        // "GalnoNoService" socket, or when no such server answers. Only otherwise are settings
        // read through LocalSocketPreference.
        if (FooApp.isFvLite || (LocalSocketService.instance != null && LocalSocketService.instance.getSocketName().equals("GalnoNoService")) || !LocalSocketService.isServerAlive("GalnoNoService")) {
            prefs = new SystemPreference(appTag);
        } else {
            prefs = new LocalSocketPreference(appTag);
        }

        // Loads the cached flags from whichever store was just picked; without this call they
        // would keep their field defaults instead of the stored values.
        reset();
    }

    /**
     * Reads the cached flags from the store. A later change made through another store or process
     * is not seen until this runs again (reloadPrefs) or a new instance is built, and
     * show_button_text can also be re-read with refreshShowButtonText(true).
     */
    public void reset() {
        showHiddenFile = prefs.getBoolean3("show_hidden_file", false);
        showIgnoreFile = prefs.getBoolean3("show_ignore_file", false);
        // show_associate_app is the only cached flag that defaults to true when nothing is stored.
        showAssociateApp = prefs.getBoolean3("show_associate_app", true);
        showScrollThumb = prefs.getBoolean3("show_scroll_thumb", false);
        showButtonText = prefs.getBoolean3("show_button_text", false);
    }

    public boolean supportsFeature() {
        return true;
    }

    /**
     * Builds the instance on the first call. A later call rebuilds it only when the current one
     * uses a SystemPreference in a build that is neither lite nor debug, this process does not own
     * the GalnoNoService socket, and that server is alive, so an instance built before the server
     * started moves to the socket-backed store.
     */
    public static AppSettings2 getInstance() {
        if (instance == null) {
            instance = new AppSettings2();
        } else if (!FooApp.isFvLite && !FooApp.debugEnabled && instance.getPrefs() instanceof SystemPreference) {
            if (LocalSocketService.instance == null || !LocalSocketService.instance.getSocketName().equals("GalnoNoService")) {
                if (LocalSocketService.isServerAlive("GalnoNoService")) {
                    instance = new AppSettings2();
                }
            }
        }

        return instance;
    }

    /**
     * Drops the instance so the next getInstance runs the constructor's store choice again and
     * rereads the cached flags.
     */
    public static AppSettings2 resetInstance() {
        instance = null;
        return AppSettings2.getInstance();
    }

    /**
     * Calls markUpdated on the main store; the setters in this class that write to prefs do not
     * call it themselves, so callers that need the change marked call commit after their writes.
     */
    public void commit() {
        prefs.markUpdated();
    }

    public void reloadPrefs() {
        // The store is swapped only when it is a SystemPreference, this process does not own the
        // socket, and the server answers; the old store is marked updated and reinitialised before
        // it is dropped.
        if (prefs instanceof SystemPreference && (LocalSocketService.instance == null || !LocalSocketService.instance.getSocketName().equals("GalnoNoService")) && LocalSocketService.isServerAlive("GalnoNoService")) {
            prefs.markUpdated();
            prefs.init();
            prefs = new LocalSocketPreference(appTag);
            LogUtil.logDebug("FooPref", "updateAdapter ");
        }
        // Runs whether or not the backend changed, so the cached flags and the other settings
        // holders reload on every call.
        AppSettings2.getInstance().reset();
        HonorPrefs.getInstance().initPrefs();
    }

    /**
     * Any exception the store throws while reading yields defaultInt; getIntValue and
     * getIntPrefDirect do the same read without this guard.
     */
    public int getIntPref(String key, int defaultInt) {
        try {
            return prefs.getInt2(key, defaultInt);
        } catch (Exception e) {
            return defaultInt;
        }
    }

    public void setIntPref(String key, int value) {
        prefs.putInt(key, value);
    }

    public long getLongPref(String key, long defaultInt) {
        try {
            return prefs.getLong2(key, defaultInt);
        } catch (Exception e) {
            return defaultInt;
        }
    }

    public void setLongPref(String key, long value) {
        prefs.putLong(key, value);
    }

    public String getStringPref(String key, String defaultStr) {
        try {
            return prefs.getString2(key, defaultStr);
        } catch (Exception e) {
            return defaultStr;
        }
    }

    public void setStringPref(String key, String value) {
        prefs.putString(key, value);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        try {
            return prefs.getBoolean3(key, defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Unlike getBoolean, exceptions from the store reach the caller, and the default is fixed at
     * false.
     */
    public boolean getBooleanPref(String key) {
        return prefs.getBoolean3(key, false);
    }

    public void setBooleanPref(String key, boolean value) {
        prefs.putBoolean(key, value);
    }

    /**
     * Stores true under the given key; the argument names the key, it is not the value.
     */
    public void setFlag(String value) {
        prefs.putBoolean(value, true);
    }

    /**
     * Copies rootExplorer into the static FooApp.rootExplorer; a later change to the key is not
     * seen there until this runs again.
     */
    public void loadRootExplorer() {
        FooApp.rootExplorer = AppSettings2.getInstance().getBoolean("rootExplorer", false);
    }

    public String getScreenshotFormat() {
        return prefs.getString2("screenshot_format", "JPEG");
    }

    public void setScreenshotFormat(String format) {
        prefs.putString("screenshot_format", format);
    }

    /**
     * Returns {x, y}, with -1 for any coordinate that was never stored, so callers can tell a
     * saved position from none.
     */
    public int[] getPortLayoutPosition() {
        return new int[]{prefs.getInt2("layout_x_port", -1), prefs.getInt2("layout_y_port", -1)};
    }

    public int[] getLandLayoutPosition() {
        return new int[]{prefs.getInt2("layout_x_land", -1), prefs.getInt2("layout_y_land", -1)};
    }

    public void setPortLayoutPosition(int x, int y) {
        prefs.putInt("layout_x_port", x);
        prefs.putInt("layout_y_port", y);
    }

    /**
     * Writes only x and leaves the stored y as it was.
     */
    public void setPortLayoutX(int x) {
        prefs.putInt("layout_x_port", x);
    }

    public void setLandLayoutPosition(int x, int y) {
        prefs.putInt("layout_x_land", x);
        prefs.putInt("layout_y_land", y);
    }

    public void setLandLayoutX(int x) {
        prefs.putInt("layout_x_land", x);
    }

    public void setLockScreenIconShown(boolean shown) {
        AppSettings2.getInstance().setBooleanPref("icon_show_lock_screen", shown);
    }

    public void setAccEnabled(boolean enabled) {
        AppSettings2.getInstance().setBooleanPref("icon_enable_acc_type", enabled);
    }

    public void setMainUiFullMode(boolean vertical, boolean full) {
        // The key is port_mainui_full_mode or land_mainui_full_mode, chosen by vertical.
        AppSettings2.getInstance().setBooleanPref((vertical ? "port_" : "land_") + "mainui_full_mode", full);
    }

    public void setEInkMode(boolean eInk) {
        AppSettings2.getInstance().setBooleanPref("KEY_E_INK", eInk);
    }

    /**
     * When KEY_E_INK was never set, the default follows DisplayUtil.isLowRefreshRate, so the
     * result can differ between devices until the user picks a value; getThemePackage depends on
     * it.
     */
    public boolean isEInkMode() {
        return AppSettings2.getInstance().getBoolean("KEY_E_INK", DisplayUtil.isLowRefreshRate());
    }

    /**
     * FooApp.isFullModeAllowed forces true. Otherwise the orientation key wins; if it is absent,
     * the unprefixed mainui_full_mode key is read, and if that is absent too, lite builds default
     * to full mode and other builds do not.
     */
    public boolean isMainUiFullMode(boolean vertical) {
        if (FooApp.isFullModeAllowed) {
            return true;
        }
        return AppSettings2.getInstance().getBoolean((vertical ? "port_" : "land_") + "mainui_full_mode", AppSettings2.getInstance().getBoolean("mainui_full_mode", FooApp.isFvLite));
    }

    /**
     * From SDK 31 the result is always true, whatever is stored; on SDK 29 and 30 the default is
     * true, and below 29 it is false.
     */
    public boolean isAccEnabled() {
        boolean defVal = AndroidVersion.getSdkInt() >= Build.VERSION_CODES.Q;
        if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.S)
            return true;

        return AppSettings2.getInstance().getBoolean("icon_enable_acc_type", defVal);
    }

    /**
     * Gated on isAccEnabled, so below SDK 29 with icon_enable_acc_type unset this returns false
     * whatever icon_show_lock_screen holds.
     */
    public boolean isLockScreenIconShown() {
        if (!isAccEnabled())
            return false;

        return AppSettings2.getInstance().getBoolean("icon_show_lock_screen", false);
    }

    /**
     * Treats float_icon_real_size as a percentage of thumbSizePx and truncates toward zero: with
     * thumbSizePx at 80 and the default 160, it gives 80 * 160 / 100 = 128 px.
     */
    public int getFloatIconPixelSize() {
        int s = getFloatIconRealSize();
        return (int) (thumbSizePx * s / 100f);
    }

    public int getFloatIconShowPercentage() {
        return getIntPref("float_icon_show_percentage", 80);
    }

    /**
     * Takes float_line_height_2 (default 20) as a percentage of s in integer math, multiplying
     * before dividing: s = 150 gives 150 * 20 / 100 = 30.
     */
    public int getFloatLineHeight(int s) {
        return s * AppSettings2.getInstance().getIntPref("float_line_height_2", 20) / 100;
    }

    public int getFloatLineAlpha() {
        return AppSettings2.getInstance().getIntPref("float_line_alpha", 50);
    }

    public int getFloatIconRealSize() {
        return getIntPref("float_icon_real_size", 160);
    }

    /**
     * On Oreo or later this always returns false; older versions default to true.
     */
    public boolean isShownOnLockScreen() {
        if (AndroidUtils.isOreoOrLater())
            return false;
        return AppSettings2.getInstance().getBoolean("shownonlockscreen", true);
    }

    /**
     * Only below Lollipop (SDK 21) does a false or missing rootCapture fall back to whether the
     * device is rooted; from Lollipop on, only the stored flag counts.
     */
    public boolean isRootCapture() {
        boolean ret = getInstance().getBoolean("rootCapture", false);
        if (!ret && AndroidVersion.getSdkInt() < Build.VERSION_CODES.LOLLIPOP) {
            ret = RootShell.isRooted(false);
        }
        return ret;
    }

    /**
     * Same below-Lollipop root fallback as isRootCapture, for the debugRootScreenRecorder key.
     */
    public boolean isDebugRootScreenRecorder() {
        boolean ret = getInstance().getBoolean("debugRootScreenRecorder", false);
        if (!ret && AndroidVersion.getSdkInt() < Build.VERSION_CODES.LOLLIPOP) {
            ret = RootShell.isRooted(false);
        }
        return ret;
    }

    /**
     * The key is the package name followed by _fv_uuid, so each package keeps its own value;
     * getFvUuid returns null when none is stored.
     */
    public void setFvUuid(String pkgName, String fvUuid) {
        prefs.putString(pkgName + "_" + "fv_uuid", fvUuid);
    }

    public String getFvUuid(String pkgName) {
        return prefs.getString2(pkgName + "_" + "fv_uuid", null);
    }

    /**
     * Starts from the fresh list returned by getNetdiskItems, then appends FTP URLs, WebDAV login
     * paths and SMB home URLs in that order; a source that returns null is skipped.
     */
    public List getAllServerItems() {
        List list = getNetdiskItems();

        List<FtpConfig> ftpConfigs = FtpConfig.loadConfigs();
        if (ftpConfigs != null) {
            for (int i = 0; i < ftpConfigs.size(); i++) {
                list.add(FileItem2.create(ftpConfigs.get(i).getUrl()));
            }
        }

        List<WebdavConfig> webdavConfigs = WebdavConfig.getConfigs();
        if (webdavConfigs != null) {
            for (WebdavConfig f : webdavConfigs) {
                list.add(FileItem2.create(f.getLoginPath()));
            }
        }
        List<SmbConnection> smbConns = SmbConnection.loadConnections();
        if (smbConns != null) {
            for (SmbConnection con : smbConns) {
                list.add(FileItem2.create(con.getHomeUrl()));
            }
        }
        return list;
    }

    public List getNetdiskItems() {
        ArrayList<FileItem2> items = new ArrayList<>();
        // Entries of the netdisk store map an encoded path key to its title. Only cloud drive
        // (netdisk://) paths are listed here; web netdisk home URLs are listed by their plugins.
        // Each call returns a new list, which getAllServerItems appends to.
        Map all = new SystemPreference(netdiskPrefName).getAll2();
        if (!all.isEmpty()) {
            for (Object key : all.keySet()) {
                String path = PathUtils2.decodeKey((String) key);
                if (PathUtils2.isNetdiskPath(path)) {
                    Object title = all.get(key);

                    FileItem2 item = NetdiskFile.fromPath(path);
                    item.setTitle((String) title);
                    items.add(item);
                }
            }
        }

        return items;
    }

    private String getNetdiskPrefName(String path) {
        // Returns null for paths that are neither cloud drive (netdisk://) nor web (http) netdisk
        // locations; addServerPath then stores nothing.
        if (PathUtils2.isNetdiskPath(path) || PathUtils2.isHttpUrl(path)) {
            return netdiskPrefName;
        }
        return null;
    }

    /**
     * Looks the encoded path up as a key in the store named by getNetdiskPrefName, passing that
     * name both to the constructor and as the module argument.
     */
    public boolean isServerPathExists(String path) {
        if (path == null)
            return false;

        String pathName = getNetdiskPrefName(path);
        return new SystemPreference(pathName).containsKey(pathName, PathUtils2.encodeKey(path));
    }

    /**
     * Stores title under the encoded path, so adding a path again overwrites its title rather than
     * making a second entry; the module is marked updated after the write.
     */
    public void addServerPath(String path, String title) {
        if (path == null)
            return;

        String pathName = getNetdiskPrefName(path);
        if (pathName == null)
            return;

        String key = PathUtils2.encodeKey(path);
        SystemPreference p = new SystemPreference(pathName);
        LogUtil.logDebug("FooPref", "#########addServerPath " + path + ", " + title);
        p.writeString(pathName, key, title);
        p.markModuleUpdated(pathName);
    }

    /**
     * Removes the same encoded key addServerPath writes, then marks the module updated.
     */
    public void removeServerPath(String path) {
        if (path == null)
            return;

        String pathName = getNetdiskPrefName(path);
        SystemPreference p = new SystemPreference(pathName);
        p.removeKey(pathName, PathUtils2.encodeKey(path));
        p.markModuleUpdated(pathName);
    }

    /**
     * Returns the stored title, or null when the path is null or not stored.
     */
    public String getServerPathValue(String path) {
        if (path == null) {
            return null;
        }
        String pathName = getNetdiskPrefName(path);
        return new SystemPreference(pathName).getString2(PathUtils2.encodeKey(path), null);
    }

    // Looks through the stored netdisk paths for one matching the host and user
    public String getServerPassword(String host, String user, int type) {
        if (user == null) {
            return null;
        }
        // Only type 4 is looked up; any other type returns null at once.
        if (type != 4) {
            return null;
        }
        String prefName = netdiskPrefName;
        if (prefName == null) {
            return null;
        }
        for (Map.Entry entry : (Set<Map.Entry>) new SystemPreference(prefName).getAll2().entrySet()) {
            String path = PathUtils2.decodeKey((String) entry.getKey());
            String pathHost = PathUtils2.getHost(path);
            String pathUser = PathUtils2.getUser(path);
            // Stored paths without a user part can never match, so they are skipped.
            if (pathUser == null) {
                continue;
            }
            // The user comparison ignores case and the host goes through objectsEqual; the first
            // match met while iterating the stored entries is returned.
            if (user.equalsIgnoreCase(pathUser) && AndroidUtils.objectsEqual(pathHost, host)) {
                return PathUtils2.getPassword(path);
            }
        }
        return null;
    }

    /**
     * The default follows isEInkMode, so an unset theme gives eink when e-ink mode is on and
     * default otherwise.
     */
    public String getThemePackage() {
        return getStringPref("theme_pkg", isEInkMode() ? "eink" : "default");
    }

    /**
     * Stored as width times height. The default is the product for the first entry of
     * ScreenSize.allSizes(), so a 1280 by 720 first entry would give 921600.
     */
    public int getGifResolution() {
        return prefs.getInt2("gif_resolution", ((ScreenSize) ScreenSize.allSizes().get(0)).width * ((ScreenSize) ScreenSize.allSizes().get(0)).height);
    }

    public void setGifResolution(int resolution) {
        prefs.putInt("gif_resolution", resolution);
    }

    public int getVideoToGifFps() {
        return prefs.getInt2("video_to_gif_fps", 5);
    }

    public boolean isHonorNoticeFlag() {
        return prefs.getBoolean3("honor_notice_flag", true);
    }

    public void setHonorNoticeFlag(boolean enable) {
        prefs.putBoolean("honor_notice_flag", enable);
    }

    public boolean isShowButtonText() {
        return showButtonText;
    }

    /**
     * With load true, rereads show_button_text from the store into the cache first; with false, it
     * returns the cached value, same as isShowButtonText.
     */
    public boolean refreshShowButtonText(boolean load) {
        if (load) {
            showButtonText = prefs.getBoolean3("show_button_text", false);
        }
        return showButtonText;
    }

    /**
     * Updates the cached field and the store together so isShowButtonText sees the new value at
     * once; the other flag setters below follow the same pattern.
     */
    public void setShowButtonText(boolean showButtonText) {
        this.showButtonText = showButtonText;
        prefs.putBoolean("show_button_text", showButtonText);
    }

    public boolean isShowHiddenFile() {
        return showHiddenFile;
    }

    public void setShowHiddenFile(boolean showHiddenFile) {
        this.showHiddenFile = showHiddenFile;
        prefs.putBoolean("show_hidden_file", showHiddenFile);
    }

    public boolean isShowIgnoreFile() {
        return showIgnoreFile;
    }

    public void setShowIgnoreFile(boolean show) {
        this.showIgnoreFile = show;
        prefs.putBoolean("show_ignore_file", show);
    }

    public boolean isShowScrollThumb() {
        return showScrollThumb;
    }

    public void setShowScrollThumb(boolean showThumb) {
        this.showScrollThumb = showThumb;
        prefs.putBoolean("show_scroll_thumb", showScrollThumb);
    }

    /**
     * A stored code is used unless it is missing or exactly zh. Otherwise the default locale
     * decides: Chinese with country TW or HK gives zh-TW, any other Chinese country gives zh-CN,
     * and a non-Chinese language such as en is returned as is, even when zh was stored.
     */
    public String getOcrTranslateTo() {
        String ret = prefs.getString2("ocr_translate_to", null);
        if (ret != null && !ret.equals("zh")) return ret;

        ret = Locale.getDefault().getLanguage();
        if (ret.equals("zh")) {
            String country = Locale.getDefault().getCountry();
            if ("tw".equalsIgnoreCase(country) || "hk".equalsIgnoreCase(country))
                ret = "zh-TW";
            else
                ret = "zh-CN";
        }

        return ret;
    }

    public void setOcrTranslateTo(String to) {
        prefs.putString("ocr_translate_to", to);
    }

    /**
     * Returns null when nothing is stored; unlike getOcrTranslateTo, there is no locale fallback.
     */
    public String getOcrTranslateFrom() {
        String ret = prefs.getString2("ocr_translate_from", null);
        return ret;
    }

    public void setOcrTranslateFrom(String from) {
        prefs.putString("ocr_translate_from", from);
    }

    /**
     * The googleService counters and times live in their own store, opened fresh on each call;
     * every setter for them marks that module updated after writing.
     */
    public int getGoogleOcrCount() {
        SystemPreference prefs = new SystemPreference(googlePrefName);
        return prefs.getInt2("g_ocr_count", 0);
    }

    public void setGoogleOcrCount(int googleOcrCount) {
        SystemPreference prefs = new SystemPreference(googlePrefName);
        prefs.putInt("g_ocr_count", googleOcrCount);
        prefs.markModuleUpdated(googlePrefName);
    }

    public long getGoogleOcrTime() {
        SystemPreference prefs = new SystemPreference(googlePrefName);
        return prefs.getLong2("g_ocr_time", 0L);
    }

    public void setGoogleOcrTime(long googleOcrCount) {
        SystemPreference prefs = new SystemPreference(googlePrefName);
        prefs.putLong("g_ocr_time", googleOcrCount);
        prefs.markModuleUpdated(googlePrefName);
    }

    public long getGoogleTranslateErrorTime() {
        SystemPreference prefs = new SystemPreference(googlePrefName);
        return prefs.getLong2("g_translate_error_time", 0L);
    }

    public void setGoogleTranslateErrorTime(long googleTranslateErrorTime) {
        SystemPreference prefs = new SystemPreference(googlePrefName);
        prefs.putLong("g_translate_error_time", googleTranslateErrorTime);
        prefs.markModuleUpdated(googlePrefName);
    }

    public int getGoogleTranslateCount() {
        SystemPreference prefs = new SystemPreference(googlePrefName);
        return prefs.getInt2("g_translate_count", 0);
    }

    public void setGoogleTranslateCount(int googleTranslateCount) {
        SystemPreference prefs = new SystemPreference(googlePrefName);
        prefs.putInt("g_translate_count", googleTranslateCount);
        prefs.markModuleUpdated(googlePrefName);
    }

    public long getGoogleTranslateTime() {
        SystemPreference prefs = new SystemPreference(googlePrefName);
        return prefs.getLong2("g_translate_time", 0L);
    }

    public void setGoogleTranslateTime(long googleTranslateTime) {
        SystemPreference prefs = new SystemPreference(googlePrefName);
        prefs.putLong("g_translate_time", googleTranslateTime);
        prefs.markModuleUpdated(googlePrefName);
    }

    /**
     * When nothing is stored, the default comes from LanguageVoiceRecognizer.getLangCodeByLocal.
     */
    public String getGoogleVoiceLang() {
        SystemPreference prefs = new SystemPreference(googlePrefName);
        return prefs.getString2("g_voice_lang", LanguageVoiceRecognizer.getLangCodeByLocal());
    }

    public void setGoogleVoiceLang(String googleVoiceLang) {
        SystemPreference prefs = new SystemPreference(googlePrefName);
        prefs.putString("g_voice_lang", googleVoiceLang);
        prefs.markModuleUpdated(googlePrefName);
    }

    public boolean isGoogleCountShown() {
        SystemPreference prefs = new SystemPreference(googlePrefName);
        return prefs.getBoolean3("g_count_shown", false);
    }

    public void setGoogleCountShown(boolean shown) {
        SystemPreference prefs = new SystemPreference(googlePrefName);
        prefs.putBoolean("g_count_shown", shown);
        prefs.markModuleUpdated(googlePrefName);
    }

    public boolean isTessOcrLibDataReady() {
        return prefs.getBoolean3("tess_ocr_lib_data_ready", false);
    }

    public void setTessOcrLibDataReady(boolean ready) {
        prefs.putBoolean("tess_ocr_lib_data_ready", ready);
    }

    /**
     * Checks only that some value is stored under tess_ocr_langs, not that it holds any codes.
     */
    public boolean hasOcrLangs() {
        return prefs.getString2("tess_ocr_langs", null) != null;
    }

    /**
     * Codes are joined with ###, so a stored eng###chi_sim gives {eng, chi_sim}; a blank value
     * falls back to the OcrLanguages selection.
     */
    public String[] getTessOcrLangs() {
        String langs = prefs.getString2("tess_ocr_langs", null);
        if (!AndroidUtils.isBlank(langs)) {
            return langs.split("###");
        } else {
            return OcrLanguages.getInstance().getSelectedLanguageCodes();
        }
    }

    /**
     * Joins with ### and no trailing separator: {a, b} becomes a###b, and null or an empty array
     * stores an empty string.
     */
    public void setTessOcrLangs(String[] langs) {
        String ls = "";
        if (langs != null) {
            for (int i = 0; i < langs.length; i++) {
                ls += langs[i];
                if (i < langs.length - 1) ls += "###";
            }
        }
        prefs.putString("tess_ocr_langs", ls);
    }

    /**
     * Only 2 is kept; every other stored value, including 1, reads as 0.
     */
    public int getOcrType() {
        int type = prefs.getInt2("ocr_type", 0);
        if (type != 2) return 0;
        return type;
    }

    public void setOcrType(int type) {
        prefs.putInt("ocr_type", type);
    }

    public void setOcrDownloadNoWifi(boolean noWifi) {
        prefs.putBoolean("ocr_download_no_wifi", noWifi);
    }

    public boolean isOcrDownloadNoWifiPref() {
        return prefs.getBoolean3("ocr_download_no_wifi", false);
    }

    /**
     * Reports only whether ocr_download_no_wifi was ever written, whatever its value;
     * isOcrDownloadNoWifiPref reads the value itself.
     */
    public boolean isOcrDownloadNoWifi() {
        return prefs.hasKey("ocr_download_no_wifi");
    }

    /**
     * Defaults to enabled; isAutoStart returns false whenever this is false.
     */
    public boolean isStartOnBoot() {
        return prefs.getBoolean3("start_on_boot_enabled", true);
    }

    /**
     * A false start_on_boot_enabled overrides everything. Otherwise a true auto_start wins, and
     * failing that, an existing pms.flag file under the app data directory counts as enabled;
     * finding the file writes auto_start back as true.
     */
    public boolean isAutoStart() {
        if (!isStartOnBoot()) return false;

        boolean autoStart = prefs.getBoolean3("auto_start", false);
        if (autoStart) return true;

        File f = new File(PathUtils2.getAppDir() + "/data/pms.flag");
        autoStart = f.exists();
        if (autoStart) {
            setAutoStart(true);
        }
        return autoStart;
    }

    /**
     * Keeps auto_start and the pms.flag file in step: true creates the data directory and the
     * file, false deletes the file. File errors are caught and ignored, so the key is still
     * written when the file can't be.
     */
    public void setAutoStart(boolean enabled) {
        prefs.putBoolean("auto_start", enabled);
        try {
            FileUtils.getOrCreateDirectory(PathUtils2.getAppDir() + "/data");
            File f = new File(PathUtils2.getAppDir() + "/data/pms.flag");
            if (enabled) {
                if (!f.exists()) {
                    f.createNewFile();
                }
            } else {
                if (f.exists()) {
                    f.delete();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Defaults to true when nothing is stored.
     */
    public boolean isCaptureToVideo() {
        return prefs.getBoolean3("capture_to_video", true);
    }

    public void setCaptureToVideo(boolean capturetovideo) {
        prefs.putBoolean("capture_to_video", capturetovideo);
    }

    public String getDownloadLocation() {
        return getStringPref("dl_save_location", PathUtils2.getDownloadDir());
    }

    public String getBackupLocation() {
        return getStringPref("app_backup_location", PathUtils2.getBackupDir());
    }

    public String getSearchEngine(String def) {
        return prefs.getString2("def_search_engine", def);
    }

    public void setSearchEngine(String eng) {
        prefs.putString("def_search_engine", eng);
    }

    public String getImageSearchEngine(String def) {
        return prefs.getString2("def_image_search_engine", def);
    }

    public void setImageSearchEngine(String eng) {
        prefs.putString("def_image_search_engine", eng);
    }

    public String getTranslateEngine(String def) {
        return prefs.getString2("def_translate_engine", def);
    }

    public void setTranslateEngine(String eng) {
        prefs.putString("def_translate_engine", eng);
    }

    public String getRtSearchEngine(String def) {
        return prefs.getString2("def_rt_search_engine", def);
    }

    public void setRtSearchEngine(String eng) {
        prefs.putString("def_rt_search_engine", eng);
    }

    /**
     * Mode 2 (the default) gives a space, mode 3 a newline, and any other value an empty string,
     * so merged pieces are joined directly.
     */
    public String getClipboardMergerSeparator() {
        int mode = getIntPref("clipboard_merger_mode", 2);
        if (mode == 2) return " ";
        if (mode == 3) return "\n";
        return "";
    }

    public boolean isForceCheckFwPerms() {
        return prefs.getBoolean3("force_check_fw_perms", false);
    }

    public void setForceCheckFwPerms(boolean enabled) {
        prefs.putBoolean("force_check_fw_perms", enabled);
    }

    /**
     * Defaults to true, except when the DeviceUtils SDK check called here is true; a stored value
     * overrides either default.
     */
    public boolean isWechatImprovePickTxt() {
        boolean defVal = true;
        if (DeviceUtils.isVivoSdkAbove35()) defVal = false;
        return AppSettings2.getInstance().getBoolean("wechat_improve_picktxt", defVal);
    }

    /**
     * isVertical true reads float_gravity_land and false reads float_gravity; setFloatGravity uses
     * the same mapping, so reads and writes match.
     */
    public int getFloatGravity(boolean isVertical) {
        if (isVertical) return AppSettings2.getInstance().getIntPref("float_gravity_land", 0);
        return AppSettings2.getInstance().getIntPref("float_gravity", 0);
    }

    public void setFloatGravity(boolean isVertical, int gravity) {
        if (isVertical) AppSettings2.getInstance().setIntPref("float_gravity_land", gravity);
        else AppSettings2.getInstance().setIntPref("float_gravity", gravity);
    }

    /**
     * ORs flag into the stored bits without clearing any: stored 0b0101 with flag 0b0010 becomes
     * 0b0111, and a missing key starts from 0.
     */
    public void setFlagBits(String prefKey, int flag) {
        int flags = AppSettings2.getInstance().getIntPref(prefKey, 0);
        flags = flags | flag;
        setIntPref(prefKey, flags);
    }

    /**
     * The default is 1 for pro or lite builds or when the DeviceUtils check is true, and 0
     * otherwise; a stored value overrides it.
     */
    public int getGalnonoMode() {
        int ret = (DeviceUtils.isVivoSdkAtLeast35() || FooApp.isProVersion || FooApp.isFvLite) ? 1 : 0;
        LogUtil.logDebug("FooPref", "####defaultMode " + ret);
        return AppSettings2.getInstance().getIntPref("galnonoMode", ret);
    }

    public int getScreenRecordClickType() {
        return getIntPref("screen_record_button_click_type", 3);
    }

    public void setScreenRecordClickType(int type) {
        setIntPref("screen_record_button_click_type", type);
    }

    public int getScreenRecordDoubleClickType() {
        return getIntPref("screen_record_button_double_click_type", 2);
    }

    public void setScreenRecordDoubleClickType(int type) {
        setIntPref("screen_record_button_double_click_type", type);
    }

    public int getScreenRecordLongClickType() {
        return getIntPref("screen_record_button_long_click_type", 0);
    }

    public void setScreenRecordLongClickType(int type) {
        setIntPref("screen_record_button_long_click_type", type);
    }

    /**
     * Reads the portrait or landscape key by the current orientation. A value such as 120_840
     * gives {120, 840}; a missing value, or one without exactly two parts, returns defaultPos,
     * which may be null. A part that is not an integer throws NumberFormatException to the caller.
     */
    public int[] getScreenRecordPausePosition(int[] defaultPos) {
        String key = DisplayUtil.isPortrait() ? "screen_record_pause_position" : "screen_record_pause_position_lan";
        String posStr = prefs.getString2(key, null);
        int[] ret = null;
        if (posStr != null) {
            String[] posStrs = posStr.split("_");
            if (posStrs != null && posStrs.length == 2) ret = new int[] {Integer.parseInt(posStrs[0]), Integer.parseInt(posStrs[1])};
        }
        if (ret == null && defaultPos != null) ret = defaultPos;
        return ret;
    }

    /**
     * Centres the icon horizontally, 96 dp above the bottom; the nav bar inset is taken from the
     * height in portrait and from the width in landscape. Portrait 1080 by 2400 with inset 126 and
     * 96 dp as 288 px gives {540, 2400 - 126 - 288} = {540, 1986}.
     */
    public int[] getDefaultIconPosition() {
        DisplayUtil.DisplayInfo display = DisplayUtil.getDisplayInfo(FooApp.context);
        boolean isPortrait = DisplayUtil.isPortrait();
        return new int[] {isPortrait ? display.width / 2 : (display.width - display.navBarInset) / 2,
                (isPortrait ? display.height - display.navBarInset : display.height) - ViewDimens.dpToPx(96)};
    }

    /**
     * Stores x_y under the key for the current orientation, the format
     * getScreenRecordPausePosition parses.
     */
    public void setScreenRecordPausePosition(int x, int y) {
        String key = DisplayUtil.isPortrait() ? "screen_record_pause_position" : "screen_record_pause_position_lan";
        prefs.putString(key, x + "_" + y);
    }

    /**
     * Places the button at the left edge, halfway down the usable height: portrait height 2400
     * with inset 126 gives {0, 1137}.
     */
    public int[] getDefaultAiButtonPosition() {
        DisplayUtil.DisplayInfo display = DisplayUtil.getDisplayInfo(FooApp.context);
        boolean isPortrait = DisplayUtil.isPortrait();
        return new int[] {0, (isPortrait ? display.height - display.navBarInset : display.height) / 2};
    }

    public int[] getAiButtonPosition() {
        return getAiButtonPosition(getDefaultAiButtonPosition());
    }

    /**
     * Same x_y parsing, orientation choice and default handling as getScreenRecordPausePosition,
     * under ai_button_pos and ai_button_pos_lan.
     */
    public int[] getAiButtonPosition(int[] defaultPos) {
        String key = DisplayUtil.isPortrait() ? "ai_button_pos" : "ai_button_pos_lan";
        String posStr = prefs.getString2(key, null);
        int[] ret = null;
        if (posStr != null) {
            String[] posStrs = posStr.split("_");
            if (posStrs != null && posStrs.length == 2) ret = new int[] {Integer.parseInt(posStrs[0]), Integer.parseInt(posStrs[1])};
        }
        if (ret == null && defaultPos != null) ret = defaultPos;
        return ret;
    }

    public void setAiButtonPosition(int x, int y) {
        String key = DisplayUtil.isPortrait() ? "ai_button_pos" : "ai_button_pos_lan";
        prefs.putString(key, x + "_" + y);
    }

    /**
     * Joins with colons, so {6, 1} becomes 6:1, the default that getAiButtonTypes returns; null or
     * empty input leaves the stored list unchanged.
     */
    public void setAiButtonTypes(Integer[] types) {
        if (types == null || types.length == 0) return;

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < types.length; i++) {
            sb.append(types[i]);
            if (i < types.length-1) sb.append(":");
        }
        String s = sb.toString();
        if (!TextUtils.isEmpty(s)) {
            prefs.putString("ai_button_types", s);
        }
    }

    /**
     * Splits on colons and parses each part, so a part that is not a number throws
     * NumberFormatException.
     */
    public int[] getAiButtonTypes() {
        String typesStr = prefs.getString2("ai_button_types", "6:1");
        String[] typeStr = typesStr.split(":");
        int[] types = new int[typeStr.length];
        for (int i = 0; i < typeStr.length; i++) {
            types[i] = Integer.parseInt(typeStr[i]);
        }
        return types;
    }

    public void removeKey(String key) {
        prefs.remove(key);
    }

    public boolean hasKey(String key) {
        return prefs.hasKey(key);
    }

    public Preference getPrefs() {
        return prefs;
    }

    /**
     * Stored as min:max, so 5:50 gives {5, 50}. An empty value, a count of parts other than two,
     * or unparsable numbers fall back to {0, 100}.
     */
    public int[] getNumberRegion() {
        String reg = prefs.getString2("number_region", "");
        if (reg == null || reg.length() == 0) return new int[] {0, 100};

        String[] regs = reg.split(":");
        if (regs.length != 2) return new int[] {0, 100};

        try {
            return new int[]{Integer.parseInt(regs[0]), Integer.parseInt(regs[1])};
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new int[] {0, 100};
    }

    public void setNumberRegion(int min, int max) {
        prefs.putString("number_region", min + ":" + max);
    }

    /**
     * Reads without the exception guard that getIntPref has; getIntPrefDirect below does the same.
     */
    public int getIntValue(String key, int defaultVal) {
        return prefs.getInt2(key, defaultVal);
    }

    public void setIntValue(String key, int value) {
        prefs.putInt(key, value);
    }

    public void setIntValueAlt(String key, int value) {
        prefs.putInt(key, value);
    }

    public int getIntPrefDirect(String key, int defaultInt) {
        return prefs.getInt2(key, defaultInt);
    }

    /**
     * Saves the Parcelable as Base64 text in the scrollingPosition store and marks that module
     * updated.
     */
    public void setParcelablePref(String key, Parcelable value) {
        SystemPreference prefs = new SystemPreference(scrollPrefName);
        prefs.putString(key, AndroidUtils.toBase64(value));
        prefs.markModuleUpdated(scrollPrefName);
    }

    /**
     * Unmarshals with LinearLayoutManager.SavedState.CREATOR, so only values saved from that type
     * come back as the right type; a null key or nothing stored returns null.
     */
    public Parcelable getParcelablePref(String key) {
        if (key == null) {
            return null;
        }
        SystemPreference prefs = new SystemPreference(scrollPrefName);
        String v = prefs.getString2(key, null);
        Parcelable p = null;
        if (v != null) {
            p = (Parcelable) AndroidUtils.unmarshallFromBase64(v, LinearLayoutManager.SavedState.CREATOR);
        }
        return p;
    }

    /**
     * Advertisement times are kept in their own store, one long per key; getAdvertisementTime
     * returns 0 for a null or unknown key.
     */
    public void setAdvertisementTime(String key, long value) {
        SystemPreference prefs = new SystemPreference(advertisementPrefName);
        prefs.putLong(key, value);
        prefs.markModuleUpdated(advertisementPrefName);
    }

    public long getAdvertisementTime(String key) {
        if (key == null) {
            return 0L;
        }
        SystemPreference prefs = new SystemPreference(advertisementPrefName);
        return prefs.getLong2(key, 0L);
    }

    /**
     * A null value is stored as an empty string.
     */
    public void setBaiduTranslateWeb(String value) {
        if (value == null) {
            value = "";
        }
        SystemPreference prefs = new SystemPreference(baiduPrefName);
        prefs.putString("b_translate_web", value);
        prefs.markModuleUpdated(baiduPrefName);
    }

    /**
     * Returns null for a blank stored value, otherwise builds a WebTranslateConfig from the stored
     * string.
     */
    public WebTranslateConfig getBaiduTranslateWeb() {
        SystemPreference prefs = new SystemPreference(baiduPrefName);
        String config = prefs.getString2("b_translate_web", "");
        if (!AndroidUtils.isBlank(config)) {
            return new WebTranslateConfig(config);
        }
        return null;
    }

    public void setBaiduTranslateCount(int googleTranslateCount) {
        SystemPreference prefs = new SystemPreference(baiduPrefName);
        prefs.putInt("b_translate_count", googleTranslateCount);
        prefs.markModuleUpdated(baiduPrefName);
    }

    public int getBaiduTranslateCount() {
        SystemPreference prefs = new SystemPreference(baiduPrefName);
        return prefs.getInt2("b_translate_count", 0);
    }

    public void setBaiduTranslateTime(long baiduTranslateTime) {
        SystemPreference prefs = new SystemPreference(baiduPrefName);
        prefs.putLong("b_translate_time", baiduTranslateTime);
        prefs.markModuleUpdated(baiduPrefName);
    }

    public long getBaiduTranslateTime() {
        SystemPreference prefs = new SystemPreference(baiduPrefName);
        return prefs.getLong2("b_translate_time", 0L);
    }

    public String getBaiduVoiceLang() {
        SystemPreference prefs = new SystemPreference(baiduPrefName);
        return prefs.getString2("b_voice_lang", BaiduVoiceRecognizer.getLangCodeByLocal());
    }

    public void setBaiduVoiceLang(String lang) {
        SystemPreference prefs = new SystemPreference(baiduPrefName);
        prefs.putString("b_voice_lang", lang);
        prefs.markModuleUpdated(baiduPrefName);
    }

    /**
     * The stored value goes through ArrayUtils.decodeToken on read, matching encodeToken in the
     * setter; null when nothing is stored.
     */
    public String getBaiduOcrToken() {
        SystemPreference prefs = new SystemPreference(baiduPrefName);
        String token = prefs.getString2("baidu_ocr_token", null);
        if (token == null) {
            return null;
        }
        return ArrayUtils.decodeToken(token);
    }

    /**
     * A null token is ignored, so any existing token is kept.
     */
    public void setBaiduOcrToken(String token) {
        if (token == null) {
            return;
        }
        SystemPreference prefs = new SystemPreference(baiduPrefName);
        prefs.putString("baidu_ocr_token", ArrayUtils.encodeToken(token));
        prefs.markModuleUpdated(baiduPrefName);
    }

    /**
     * The default is the second column of the first row of BaiduOcrEngine.LANGUAGES.
     */
    public String getBaiduOcrLang() {
        SystemPreference prefs = new SystemPreference(baiduPrefName);
        return prefs.getString2("baidu_ocr_lang", BaiduOcrEngine.LANGUAGES[0][1]);
    }

    public void setBaiduOcrLang(String lang) {
        SystemPreference prefs = new SystemPreference(baiduPrefName);
        prefs.putString("baidu_ocr_lang", lang);
        prefs.markModuleUpdated(baiduPrefName);
    }

    public void setBaiduOcrExp(long exp) {
        SystemPreference prefs = new SystemPreference(baiduPrefName);
        prefs.putLong("baidu_ocr_exp", exp);
        prefs.markModuleUpdated(baiduPrefName);
    }

    public long getBaiduOcrExp() {
        SystemPreference prefs = new SystemPreference(baiduPrefName);
        return prefs.getLong2("baidu_ocr_exp", 0L);
    }

    public int getAppRateStar() {
        return prefs.getInt2("app_rate_star", 0);
    }

    public void setAppRateStar(int star) {
        prefs.putInt("app_rate_star", star);
    }

    public boolean isBaiduCountShown() {
        SystemPreference prefs = new SystemPreference(baiduPrefName);
        return prefs.getBoolean3("b_count_shown", false);
    }

    public void setBaiduCountShown(boolean baiduCountShown) {
        SystemPreference prefs = new SystemPreference(baiduPrefName);
        prefs.putBoolean("b_count_shown", baiduCountShown);
        prefs.markModuleUpdated(baiduPrefName);
    }

    /**
     * Stored as width times height, with the default taken from VideoResolution.defaultResolution.
     */
    public int getScreenRecordResolution() {
        return prefs.getInt2("screen_record_resolution", VideoResolution.defaultResolution.width * VideoResolution.defaultResolution.height);
    }

    public void setScreenRecordResolution(int resolution) {
        prefs.putInt("screen_record_resolution", resolution);
    }

    public int getScreenRecordBitrate() {
        return prefs.getInt2("screen_record_bitrate", 0);
    }

    public void setScreenRecordBitrate(int resolution) {
        prefs.putInt("screen_record_bitrate", resolution);
    }


    /**
     * Packages are stored joined by #, and an empty value yields an empty list; split keeps empty
     * middle pieces, so a##b gives a, an empty string and b.
     */
    public ArrayList getLseApps() {
        ArrayList apps = new ArrayList();
        String appPkgsStr = getStringPref("lse_apps", "");
        if (!"".equals(appPkgsStr)) {
            String[] appPkgs = appPkgsStr.split("#");
            for (String pkgName : appPkgs) {
                apps.add(pkgName);
            }
        }
        return apps;
    }

    public boolean isScreenRecordAudio() {
        return prefs.getBoolean3("screen_record_audio", false);
    }

    public void setScreenRecordAudio(boolean audio) {
        prefs.putBoolean("screen_record_audio", audio);
    }

    /** A tap outside the open start drawer closes it. */
    public boolean shouldCloseDrawerOnOutsideTap() {
        return getBoolean("drawer_outside_tap_close", true);
    }

    /**
     * Builds the shared instance now, so the store choice is made at this point rather than on
     * first use.
     */
    public static void init() {
        getInstance();
    }

    // Keywords shown as home plugins, stored as "k1#k2#...".
    public static List<String> getKeywordKeys() {
        String stored = getInstance().getStringPref("keyword_keys", "");
        List<String> keys = new ArrayList<>();
        for (String key : stored.split("#")) {
            // Skips empty pieces, so a stored empty string gives an empty list rather than one
            // empty keyword.
            if (!key.isEmpty()) {
                keys.add(key);
            }
        }
        return keys;
    }

    /**
     * Joins with #, the inverse of getKeywordKeys, so a keyword containing # comes back split into
     * two on the next read.
     */
    private static void saveKeywordKeys(List<String> keys) {
        getInstance().setStringPref("keyword_keys", TextUtils.join("#", keys));
    }

    /**
     * A keyword that is already present is ignored; a new one goes to the end.
     */
    public static void addKeyword(String keyword) {
        List<String> keys = getKeywordKeys();
        if (!keys.contains(keyword)) {
            keys.add(keyword);
            saveKeywordKeys(keys);
        }
    }

    /**
     * Removes the first occurrence and saves only when something was removed.
     */
    public static void removeKeyword(String keyword) {
        List<String> keys = getKeywordKeys();
        if (keys.remove(keyword)) {
            saveKeywordKeys(keys);
        }
    }

    /**
     * Keeps the keyword's position and does nothing when oldKeyword is absent; newKeyword is not
     * checked against the others, so the list can end up with a duplicate.
     */
    public static void renameKeyword(String oldKeyword, String newKeyword) {
        List<String> keys = getKeywordKeys();
        int index = keys.indexOf(oldKeyword);
        if (index >= 0) {
            keys.set(index, newKeyword);
            saveKeywordKeys(keys);
        }
    }

    // Fonts the user added, stored as "name|path#name|path...".
    private static Map<String, String> getCustomFontMap() {
        Map<String, String> fonts = new java.util.LinkedHashMap<>();
        for (String entry : getInstance().getStringPref("custom_fonts", "").split("#")) {
            // Splits at the first |, so a name cannot contain | but a path can; an entry with no |
            // or an empty name is dropped, and the LinkedHashMap keeps the stored order.
            int sep = entry.indexOf('|');
            if (sep > 0) {
                fonts.put(entry.substring(0, sep), entry.substring(sep + 1));
            }
        }
        return fonts;
    }

    /**
     * Rewrites the whole list: an existing name keeps its place with the new path, and a new name
     * goes last. Adding Serif with /f/s.ttf to A|/a.ttf gives A|/a.ttf#Serif|/f/s.ttf.
     */
    public static void addCustomFont(String fontName, String fontPath) {
        Map<String, String> fonts = getCustomFontMap();
        fonts.put(fontName, fontPath);
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : fonts.entrySet()) {
            sb.append(sb.length() > 0 ? "#" : "").append(e.getKey()).append('|').append(e.getValue());
        }
        getInstance().setStringPref("custom_fonts", sb.toString());
    }

    /**
     * Names come back in stored order, as a new list.
     */
    public static List<String> getCustomFonts() {
        return new ArrayList<>(getCustomFontMap().keySet());
    }

    /**
     * Returns null when no font has that name.
     */
    public static String getFontPath(String fontName) {
        return getCustomFontMap().get(fontName);
    }
}

/*
 * Initializes process-wide state when each of the app's processes starts: product flags, storage
 * paths, locale, settings migration, crash reporting, WebView data directories, image loading,
 * shortcuts, ads and analytics. onCreate fills static fields on FooApp in a fixed order. It then
 * tells the processes apart by comparing the current process name with the package name and its
 * :circle, :guide, :fv and :ftpsvr suffixes, and later steps branch on those flags. On custom
 * ROMs, ad and analytics setup is held back until a stored flag records that the policy dialog was
 * shown.
 */
package com.galnono.android.galnono;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.webkit.WebView;

import androidx.multidex.MultiDexApplication;

import task.ProgressHandle;

import com.galnono.AdInfoUtils;
import com.galnono.InnerInfo;
import com.galnono.ad.AdNativeUtils;
import com.galnono.android.AppSettings2;
import com.galnono.android.ConfigMigrator;
import com.galnono.android.FooActionReceiver;
import com.galnono.android.FooApp;
import com.galnono.android.ProductUtils;
import com.galnono.android.StoragePaths;

import app.analytics.BaseAnalytics;
import app.browser.ShortcutManager2;
import app.netdisk2.BaiduHelper;
import app.overlay.GuideCallback;
import app.theme.ThemeResources;
import app.util2.AndroidUtils;
import app.util2.CrashHandler;
import app.util2.DeviceUtils;
import app.util2.FileLogger;
import app.util2.LocaleUtils;
import app.util2.LogUtil;
import app.util2.PackageUtils;
import app.util2.ToastUtils;

import image.ImageLoader;

import galnono.ads.AdConfigManager;

import app.ai.AppInitializer;

public class FooApplication extends MultiDexApplication {

    private void placeholderInit() {
    }

    /**
     * With policyDlgShown false, native ad setup is skipped, but the info object is still built
     * and the netdisk helper still receives two values looked up from it; when AdInfoUtils.sMsg is
     * null, parseInfo is not called before those lookups.
     */
    private void setupAds(boolean policyDlgShown) {
        if (policyDlgShown) {
            AdNativeUtils.initIfLoaded(this);
            AdNativeUtils.setInfoIfLoaded(this, "AdR66hcDB2A+x/a5MrmbJzUKNvmCcafDpOLCdHe82Bd0J9nBz7CciNPaFAhP0+sOPDhAC2R+5rHVyDfwbt2Nywtaom0dPHNXuB6WFNW4pEHKJ+YqYNClkLnOUWDqMxhI5A6j/+afrWAklgajSj1vuEoaf9vZ5dMcBBiUcDqo1ZM=");
        }

        InnerInfo adMgr = new InnerInfo(this);
        if(AdInfoUtils.sMsg != null) {
            adMgr.info = AdInfoUtils.sMsg;
            adMgr.setMode(AdInfoUtils.sType);
            adMgr.parseInfo();
        }
        BaiduHelper.setClientInfo(adMgr.getInfo(BaiduHelper.clientIdKey), adMgr.getInfo(BaiduHelper.clientSecretKey));
    }

    private void applyChannelCode() {
        // Runs before StoragePaths.init in onCreate; products other than these two keep the
        // existing port value.
        if (FooApp.isFvFile) {
            StoragePaths.updatePort = 62877;
        } else if(FooApp.isFvVideoPlayer) {
            StoragePaths.updatePort = 62878;
        }
    }

    // 多进程使用webview时的目录隔离
    private void setWebViewDataSuffix() {
        // On Android P and later, WebView refuses to share one data directory between processes,
        // so each secondary process that may host one gets its own suffix; the main process and
        // any other process keep the default. Runs after onCreate has set the process flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (FooApp.isFvProcess) {
                WebView.setDataDirectorySuffix("fv");
            } else if (FooApp.isGuideProcess) {
                WebView.setDataDirectorySuffix("guide");
            } else if(FooApp.isCircleProcess) {
                WebView.setDataDirectorySuffix("circle");
            }
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    public Resources getResources() {
        // Every resource lookup goes through the theme wrapper, including the configuration read
        // in onCreate.
        return ThemeResources.wrap(super.getResources());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The global configuration is updated before super runs and before the locale refresh.
        FooApp.configuration = newConfig;
        super.onConfigurationChanged(newConfig);
        LocaleUtils.refreshLocale();

        // Only the file product's main process forwards the change to its UI service, and only
        // when that service exists.
        if (FooApp.isFvFile && FooApp.isMainProcess) {
            if (FVMainUIService.getInstance() != null) {
                FVMainUIService.getInstance().onConfigurationChanged(newConfig);
            }
        }
    }

    @Override
    public void onCreate() {
        // Global fields are set first because the steps below read FooApp statics.
        FooApp.context = this;

        FooApp.versionCode = 164;
        FooApp.channel = "fvvideoplayerGooglePlay".toLowerCase();
        FooApp.storeName = "play".toLowerCase();
        FooApp.targetSdkVersion = PackageUtils.getTargetSdkVersion(this);
        FooApp.isFvFile = ProductUtils.isFvFileProduct();
        FooApp.isFvLite = ProductUtils.isFvLiteProduct();
        FooApp.isGalnoNo = ProductUtils.isGalnoNoProduct();
        FooApp.isFvVideoPlayer = ProductUtils.isFvVideoPlayerProduct();

        // Ads are turned off here for these two products.
        if (FooApp.isFvFile || FooApp.isFvLite) {
            FooApp.noAds = true;
            FooApp.adsEnabled = false;
        }

        FooApp.productSuffix = ProductUtils.getProductSuffix();
        FooApp.fileProviderAuthority = "com.galnono.android.galnono.fvvideoplayer.fileprovider";
        FooApp.sysProviderAuthority = FooApp.fileProviderAuthority + ".sysprovider";

        // The main handler is on the main looper, since onCreate runs on the main thread.
        FooApp.mainHandler = new Handler();
        FooApp.configuration = getResources().getConfiguration();
        FooApp.guideCallback = new GuideCallback();

        placeholderInit();
        applyChannelCode();
        // Follows applyChannelCode, so updatePort is already set for the product.
        StoragePaths.init(this, false, FooApp.targetSdkVersion);
        LocaleUtils.refreshLocale();
        // Old settings are migrated before any setting is read below.
        if (ConfigMigrator.getInstance().isMigrationNeeded()) {
            ConfigMigrator.getInstance().migrate();
        }
        // super.onCreate runs only after the globals, storage paths, locale and migration are in
        // place.
        super.onCreate();

        String currProcess = AndroidUtils.getCurrentProcessName(this);
        // When file logging is on, crash handling starts in every process; otherwise only the
        // :circle process installs it, exiting on crash and not saving to file. With logging on,
        // isCircleProcess is not set here.
        if (FileLogger.enabled) {
            CrashHandler.getInstance().init(this);
        } else if ((getPackageName() + ":circle").equals(currProcess)) {
            FooApp.isCircleProcess = true;
            CrashHandler.getInstance().init(this);
            CrashHandler.getInstance().setExitOnCrash(true);
            CrashHandler.getInstance().setSaveToFile(false);
        }

        // At most one of these four flags is set; an unrecognized process name sets none of them
        // and skips the process-specific steps.
        if ((getPackageName() + ":guide").equals(currProcess)) {
            FooApp.isGuideProcess = true;
            if (FooApp.progressHandle == null)
                FooApp.progressHandle = new ProgressHandle.Task();
        } else if (getPackageName().equals(currProcess)) {
            FooApp.isMainProcess = true;
        } else if ((getPackageName() + ":fv").equals(currProcess)) {
            FooApp.isFvProcess = true;
        } else if ((getPackageName() + ":ftpsvr").equals(currProcess)) {
            FooApp.isFtpProcess = true;
        }

        // A device-specific check also installs the crash handler in the main process.
        if (DeviceUtils.isVivo() && FooApp.isMainProcess) {
            CrashHandler.getInstance().init(this);
        }

        // The stored galnonoMode is written only when absent, so later launches keep the saved
        // value. Video player and file products always force galnonoActivity off.
        boolean newGalnonoActivity = DeviceUtils.isVivoSdkAtLeast35();
        int galnonoSetting;
        // The default for galnonoActivityMode comes from the device check above; true maps to 1
        // and false to 0.
        if (AppSettings2.getInstance().getBoolean("galnonoActivityMode", newGalnonoActivity)) {
            galnonoSetting = 1;
        } else {
            galnonoSetting = 0;
        }

        if (!AppSettings2.getInstance().hasKey("galnonoMode")) {
            AppSettings2.getInstance().setIntPref("galnonoMode", galnonoSetting);
        }

        // Any nonzero stored mode turns galnonoActivity on.
        FooApp.galnonoActivity = AppSettings2.getInstance().getGalnonoMode() != 0;
        if (FooApp.isFvVideoPlayer || FooApp.isFvFile)
            FooApp.galnonoActivity = false;

        setWebViewDataSuffix();

        AppInitializer.init();

        ImageLoader.init(this);

        ToastUtils.setContext(this);
        FooActionReceiver.register(this);
        ShortcutManager2.getInstance().initDefaults();

        LogUtil.logError("FooApplication", "@@@@@ "+currProcess);

        // showPolicy is true only on a custom ROM whose policy_dlg_shown flag is still false;
        // every other device goes straight to ad and analytics setup.
        boolean showPolicy = false;
        if (AndroidUtils.isCustomRom()) {
            if (!AppSettings2.getInstance().getBoolean("policy_dlg_shown", false)) {
                // 隐私政策对话框尚未显示过时, 暂不进行初始化
                showPolicy = true;
            }
        }

        if (!showPolicy) {
            // The GalnoNo main process sets up ads and returns early, so it skips AdConfigManager
            // and analytics.
            if (FooApp.isGalnoNo && FooApp.isMainProcess) {
                setupAds(true);
                return;
            }

            AdConfigManager.init(this);
            BaseAnalytics.initWithKey(this, false, "play");
        }
        // Reached either with showPolicy true, where setupAds(false) holds ads back, or after ad
        // config and analytics for all other process and product cases.
        setupAds(!showPolicy);
    }
}

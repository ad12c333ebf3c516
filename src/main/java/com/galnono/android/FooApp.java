package com.galnono.android;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;

import com.galnono.android.galnono.DelayedIntentQueue;
import com.galnono.android.galnono.FVFileActivity;
import com.galnono.android.galnono.FVMainUIService;
import com.galnono.android.plugin.MainInterface;

import app.model.FloatWindowManager;
import app.model.TaskContext;
import app.model.WindowPlugin;
import app.monitor.ActionHandler;
import app.overlay.GuideCallback;
import app.permission3.PermissionChecker;
import app.view.Checker;
import galnono.ads.AdConfigManager;
import galnono.ads.AdGate;
import task.ProgressHandle;
import task.TaskStarter;

/**
 * Process-wide state: the application context, the handlers, the main-UI facade and window
 * manager, the shared dialog owner, and the product, process and mode flags. Set by
 * FooApplication.onCreate, FVMainUIService, GalnoNoService, FtpService and the host activities.
 */
public class FooApp {
    public static Context context;
    /** Main-thread handler, and the worker handler for background work. */
    public static Handler mainHandler, workHandler, rspHandler;
    /** The main UI's facade (GalnoNoMainUI's callback, or a PluginUiStub in other processes). */
    public static MainInterface WebWidgetHelper;
    public static FloatWindowManager floatWindowManager;
    /** Owner of the dialogs and menus shown outside a plugin page. */
    public static TaskContext uiCreator;
    /** Usage statistics: action events and counters, forwarded to the floating-icon process. */
    public static ActionHandler actionHandler;
    public static MainUiListener mainUiListener;
    public static WindowPlugin windowPlugin;
    public static Checker checker;
    public static PermissionChecker permissionChecker;
    public static ProgressHandle progressHandle;
    public static AccessibilityHelper accessibilityHelper;
    public static TaskStarter taskStarter;
    public static GuideCallback guideCallback;
    public static AdGate adGate;
    public static AdConfigManager adConfig;
    public static DelayedIntentQueue intentQueue;
    public static Configuration configuration;
    public static Activity currentActivity;
    public static FVAdActivity adActivity;
    public static FVFileActivity fileActivity;
    /** Set by nothing yet: while null, ScreenCaptureHandler does not relaunch the capture activity after an invalid frame. */
    public static CaptureHelper captureHelper;
    /** Told when the "logcat.on"/"logcat.off" debug command starts and stops the logcat capture. */
    public static LogcatListener logcatListener = new LogcatListener();

    public interface CaptureHelper {
        void prepare();
    }

    /**
     * LogUtil writes only in debug mode, so debug mode is on while logcat is captured, here and
     * (as the "nativeLogOn" command does) in the floating-icon process; stopping restores it here.
     */
    public static class LogcatListener {
        private boolean wasDebug;

        public void onStart() {
            wasDebug = StoragePaths.debugMode;
            StoragePaths.debugMode = true;
            FVMainUIService.getInstance().sendReason("nativeLogOn");
        }

        public void onStop() {
            StoragePaths.debugMode = wasDebug;
        }
    }

    public static String channel, storeName, productSuffix, fileProviderAuthority, sysProviderAuthority, abi, runtimeTag;
    public static int versionCode, targetSdkVersion, wechatVersionCode, streamServerPort, serverState, runMode, counter;

    /** Set when the locale changed while the main UI service ran. */
    public static boolean localeChanged;
    /** Checked once whether Google is reachable, and the result. */
    public static boolean googleChecked, googleReachable;
    public static boolean pluginReloadDisabled, counterSyncDisabled, rootHelperDisabled;
    public static boolean accessibilityOptional, accessibilityOverlayMode, active, adPanelEnabled, adsEnabled;
    public static boolean allowBackground, allowRotation, analyticsOnOpen, appDisabled, appVisible, autoClose;
    public static boolean autoHide, bootEnabled, bootReceiverEnabled, callbacksEnabled, clipboardServiceAllowed;
    public static boolean currentAppAvailable, customHomeLayout, debugEnabled, defaultClickToMainWindow;
    public static boolean defaultPinned, deferredMode, devMode, dialogMode, disabled, disableUrlDb, downloadDisabled;
    public static boolean eInk, embeddedMode, enabled, exitRequested, externalMode, featureEnabled, floatDisabled;
    public static boolean floatingEnabled, floatingMode, floatOnlyMode, floatRestricted, floatWidgetsDisabled;
    public static boolean forceFloatWindow, forceSystemChooser, foregroundUi, fromGuide;
    public static boolean ftpEnabled, galnonoActivity, galnoNoStarted, gestureDisabled, gestureMode;
    public static boolean gestureUnsupported, guideEnabled, guideShown, hideAccessWarning, hideCloseButton;
    public static boolean hideMoreFeatures, hideSearchGuide, honorEnabled, honorUploadEnabled, idleEnabled;
    public static boolean idleSuppressed, imeStateTracked, inActivity, inFloatWindow, initialized, inRootCall;
    public static boolean isAdbProcess, isCircleProcess, isDockMode, isFileActivity, isFloatingWindow, isForeground;
    public static boolean isFreeVersion, isFtpProcess, isFullModeAllowed, isFullScreenLocked, isFvFile, isFvLite;
    public static boolean isFvProcess, isFvVideoPlayer, isGalnoNo, isGooglePlay, isGuideProcess, isInitialized;
    public static boolean isInPanelMode, isLocked, isMainApp, isMainProcess, isMaintenance, isMainWindowHidden;
    public static boolean isProVersion, isSleeping, isStandaloneApp, isTabletMode, isWindowMode, keepScreenOn;
    public static boolean keyguardLocked, keyguardMode, launcherHidden, legacyMode, lockEnabled, lockMode, lockOnIdle;
    public static boolean lockTextObjects, mainActivityStarted, mainEnabled, mainInterfaceEnabled, mainUiEnabled;
    public static boolean mainUiRunning, mainUiVisible, mainViewDisabled, mainWindowBlocked, multiProcess, noAds;
    public static boolean noMainIcon, noteDisabled, noteHidden, notifyLoading, notVivo, openPluginAfterLock;
    public static boolean overlayEnabled, permissionUiActive, pluginFlagL, pluginFlagM, pluginFlagU, pluginMode;
    public static boolean project, quickMode, recentsEnabled, reopenFloat, resetAppInstance, restartSupported;
    public static boolean restricted, rootExplorer, runInActivity, safeguardEnabled, screenLocked, serviceDisabled;
    public static boolean serviceRunning, shadowEnabled, showHonors, showRecommend, showRecommendFirst, simpleMode;
    public static boolean singleWindowMode, skipLibDownload, skipPairUpdates, skipPermissionCheck, skipServiceCheck;
    public static boolean splitEnabled, splitProcess, startBlocked, started, systemOverlayMode, tabletEnabled;
    public static boolean tagsHidden, uiReady, uiStarted, useActivityContext, useDisplaySize, useExternalPlayer;
    public static boolean useFvUnlockScreen, useSystemAlert, useSystemOverlay, useToaster, webUsed, wechatEnabled;
    public static boolean workflowDisabled;
}

/*
 * Keeps one lazily created manager that owns up to four recorders and three floating panels. The
 * recorders are full screen, region, and two GIF recorders chosen by screen width. Each getter
 * builds its object on first use and reuses it until stopAll or a dismiss listener clears the
 * field. A start request is handed to GalnoNoService unless the accessibility_disabled setting is
 * true. Otherwise the manager refuses while another panel is showing, obtains permissions,
 * configures the recorder and calls release on it. Which recorder class is built depends on the
 * SDK level, debug mode and root-capture settings, and shake and power events go to stopAll or
 * pauseAll according to integer preferences.
 */
package com.galnono.android.galnono.screencapture;

import app.util2.AndroidVersion;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import callback.DataCallback;
import callback.DismissListener2;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.StoragePaths;
import com.galnono.android.galnono.fvprocess.FooAccessibilityService;
import com.galnono.android.galnono.fvprocess.GalnoNoService;
import com.galnono.android.galnono.fvvideoplayer.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import app.document.DocumentRWUtil;
import app.media2.LegacyRecorder;
import app.media2.MediaProjectionRecorder;
import app.media2.Recorder;
import app.media2.RecorderBase;
import app.media2.RootScreenRecorder;
import app.media2.ScreenRecorder3;
import app.media3.ScreenSize;
import app.overlay.AccessibilityWindowHelper;
import app.permission2.PermissionCallback;
import app.permission2.PermissionManager;
import app.theme.ThemeLayoutInflater;
import app.util2.AndroidUtils;
import app.util2.PathUtils2;
import app.util2.FileLogger;
import app.util2.LogUtil;
import app.util2.PackageUtils;
import app.util2.ResourceUtil;
import app.util2.ShakeDetector;
import app.util2.ToastUtils;
import app.util2.WatermarkHelper;
import screenrecord.BaseRecorder;
import screenrecord.ImageRecorderAdapter;

/**
 * Each panel this class builds gets the manager as its start click listener, so pressing start
 * re-applies the shake preference through onClick.
 */
public class ScreenRecorderManager implements View.OnClickListener {
    /**
     * Created on the first getInstance call and never cleared.
     */
    private static ScreenRecorderManager instance;
    private RecorderBase regionRecorder = null;
    private RecorderBase screenRecorder = null;
    /**
     * Holds the GIF recorder used when the current screen width is below 720. It may be an
     * ImageRecorderAdapter or a screenrecord.GifRecorder, hence the BaseRecorder type.
     */
    private BaseRecorder smallScreenRecorder = null;
    /**
     * Holds the GIF recorder used when the screen is 720 or more wide.
     */
    private RecorderBase largeScreenRecorder = null;
    /**
     * Each panel field is nulled by that panel's dismiss listener and by stopAll, so the matching
     * getter inflates a new panel next time.
     */
    private ScreenRecordStartPanel screenRecordPanel = null;
    private RegionRecorderPanel regionRecordPanel = null;
    private GifRecorderPanel gifRecordPanel = null;
    private Context context = null;
    private ShakeDetector shakeDetector = null;
    /**
     * Copied from screen_record_shake_type by applyShakeSettings and read by the listener when a
     * shake arrives.
     */
    private int shakeType = 0;

    /**
     * Any shake type other than 0 or 1 does nothing here. For type 2 the detector is also stopped,
     * so this listener is not reached.
     */
    private ShakeDetector.ShakeListener shakeListener = new ShakeDetector.ShakeListener() {
        @Override
        public void onShake() {
            if (shakeType == 0){
                stopAll();
            }else if (shakeType == 1){
                pauseAll();
            }
        }
    };

    public static boolean isLollipopOrLater() {
        return AndroidVersion.getSdkInt() >= Build.VERSION_CODES.LOLLIPOP;
    }

    // shake type: 0 stops recording, 1 pauses it, 2 turns shake detection off
    private void applyShakeSettings(){
        shakeType = AppSettings2.getInstance().getIntPref("screen_record_shake_type",0);
        if (shakeType != 2) {
            shakeDetector.setListener(shakeListener);
            // Sensitivity defaults to 1 when unset and is set before start so the detector begins
            // with it.
            int sensitivity = AppSettings2.getInstance().getIntPref("screen_record_shake_sensitivity", 1);
            shakeDetector.setSensitivity(sensitivity);
            shakeDetector.start();
        } else
            shakeDetector.stop();
    }

    /**
     * Private so the only instance comes from getInstance. The app context stored here inflates
     * the screen panel and is the fallback for the other panels.
     */
    private ScreenRecorderManager() {
        context = FooApp.context;
        shakeDetector = new ShakeDetector();
    }

    /**
     * Returns true when all required permissions are already held, so the caller carries on at
     * once. Otherwise it starts the request and returns false, and the caller must return. The
     * runnable is posted to the main handler later only if everything ends up granted. On denial
     * it opens the app settings page when PermissionManager says so, and shows a toast otherwise.
     */
    private boolean requestPermissions(final Runnable runnable){
        boolean granted = PermissionManager.getInstance().isAllGranted();
        List<String> perms = new ArrayList<>();
        if (!granted){
            perms.addAll(Arrays.asList(PermissionManager.getRequiredPermissions()));
        }
        if (perms.size() > 0) {
            PermissionManager.getInstance().requestPermissions(perms.toArray(new String[perms.size()]), new PermissionCallback() {
                @Override
                public void onResult(HashMap permissions) {
                    if (granted || PermissionManager.getInstance().isAllGranted()) {
                        FooApp.mainHandler.post(runnable);
                    }else{
                        if (!granted && PermissionManager.shouldOpenSettings(PermissionManager.getRequiredPermissions())){
                            FooApp.WebWidgetHelper.launchIntent(FooApp.context, PackageUtils.createAppSettingsIntent(FooApp.context.getPackageName()), true);
                        }else {
                            ToastUtils.show(ResourceUtil.getString(R.string.permission_denied), Toast.LENGTH_LONG);
                        }
                    }
                }
            }, FooApp.context, FooApp.uiCreator, null);
            return false;
        }

        return true;
    }

    /**
     * Every caller shares this one instance and therefore the same recorders and panels.
     */
    public static ScreenRecorderManager getInstance() {
        if (null == instance) {
            instance = new ScreenRecorderManager();
        }
        return instance;
    }

    /**
     * Converts the older boolean screen_record_shake_stop. Only on Lollipop or later with no shake
     * type stored yet does a false value become type 2. In every other case the type stays unset
     * and reads as the default 0.
     */
    public static void initShakeSetting(){
        if (ScreenRecorderManager.isLollipopOrLater() && !AppSettings2.getInstance().hasKey("screen_record_shake_type")){
            if (!AppSettings2.getInstance().getBoolean("screen_record_shake_stop", true)){
                AppSettings2.getInstance().setIntPref("screen_record_shake_type",2);
            }
        }
    }



    /**
     * The isShown checks run on the calling thread, but the work is posted to the main handler.
     * Each runnable therefore checks its field for null again, since stopAll or a dismiss listener
     * may have cleared it meanwhile. The screen panel is hidden, while the region and GIF panels
     * refresh their windows, and each notifies GalnoNoService if it exists.
     */
    public void hideAllPanels() {
        if (screenRecordPanel != null && screenRecordPanel.isShown()) {
            FooApp.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (screenRecordPanel != null) {
                        screenRecordPanel.hideWindow();
                        if (GalnoNoService.getInstance() != null)
                            GalnoNoService.getInstance().onPanelHidden();
                    }

                }
            });
        }
        if (regionRecordPanel != null && regionRecordPanel.isShown()) {
            FooApp.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (regionRecordPanel != null) {
                        regionRecordPanel.refreshWindows();
                        if (GalnoNoService.getInstance() != null)
                            GalnoNoService.getInstance().onPanelHidden();
                    }

                }
            });
        }

        if (gifRecordPanel != null && gifRecordPanel.isShown()) {
            FooApp.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (gifRecordPanel != null) {
                        gifRecordPanel.refreshWindows();
                        if (GalnoNoService.getInstance() != null)
                            GalnoNoService.getInstance().onPanelHidden();
                    }

                }
            });
        }
    }

    /**
     * Calls prepare on every recorder whose state is 4. If any matched, it restarts shake
     * detection unless the stored shake type is 2.
     */
    public void stopFinishedRecorders() {
        boolean hasPaused = false;
        if (screenRecorder != null && screenRecorder.getState() == 4) {
            screenRecorder.prepare();
            hasPaused = true;
        }
        if (regionRecorder != null && regionRecorder.getState() == 4) {
            regionRecorder.prepare();
            hasPaused = true;
        }
        if (smallScreenRecorder != null && smallScreenRecorder.getState() == 4) {
            smallScreenRecorder.prepare();
            hasPaused = true;
        }
        if (largeScreenRecorder != null && largeScreenRecorder.getState() == 4) {
            largeScreenRecorder.prepare();
            hasPaused = true;
        }
        if (hasPaused && AppSettings2.getInstance().getIntPref("screen_record_shake_type",0) != 2){
            shakeDetector.start();
        }
    }

    /**
     * Proceeds only when none of the three panels is showing. It then stores gif_record_region as
     * true, gives the width-chosen GIF recorder a GifRecorder config carrying the rect and
     * callback, and calls release on it. If that recorder is null or already recording, it returns
     * without calling the callback. Only the busy-panel case reports false.
     */
    public void startRegionGifRecord(final DataCallback callback, Rect rect){
        if (screenRecordPanel == null || !screenRecordPanel.isShown()) {
            if (regionRecordPanel == null || !regionRecordPanel.isShown()) {
                if (gifRecordPanel == null || !gifRecordPanel.isShown()) {
                    AppSettings2.getInstance().setBooleanPref("gif_record_region", true);

                    final Recorder recorder = getGifRecorder();
                    if (recorder != null && !recorder.isRecording()) {
                        GifRecorder config = new GifRecorder(recorder, callback);
                        config.setRegion(rect);
                        recorder.setConfig(config);
                        recorder.release();
                    }
                    return;
                }
            }
        }
        LogUtil.logError("ScreenRecorderManager", "startRegionScreenRecorder failed. ScreenRecorder is onging.");
        if (callback != null) {
            callback.onData(false, null);
        }
    }

    /**
     * Passes a null rect, which is handed on to the region config unchanged.
     */
    public void startRecord(DataCallback callback) {
        startRecordWithRect(callback, null);
    }

    public void startRecordWithRect(DataCallback callback, Rect rect){
        startRegionRecorder(callback,rect,true);
    }

    /**
     * With needPermission true, the first call goes through requestPermissions. The retry runnable
     * calls back with false so the request isn't repeated. All three panels must be hidden,
     * otherwise the callback gets false.
     */
    public void startRegionRecorder(final DataCallback callback,final Rect rect, boolean needPermission) {
        FooAccessibilityService.getInstance();
        // While "accessibility_disabled" is false (its default), the request goes to
        // GalnoNoService and nothing starts here.
        if (!AppSettings2.getInstance().getBoolean("accessibility_disabled", false)){
            GalnoNoService.getInstance().performAction(17, null, null, null);
            return;
        }

        if (screenRecordPanel == null || !screenRecordPanel.isShown()) {
            if (gifRecordPanel == null || !gifRecordPanel.isShown()) {
                if (regionRecordPanel == null || !regionRecordPanel.isShown()) {
                    if (needPermission && !requestPermissions(new Runnable() {
                        @Override
                        public void run() {
                            startRegionRecorder(callback,rect, false);
                        }
                    }))
                        return;
                    // Unlike the GIF path, this reports false to the callback when no recorder
                    // could be built or it is already recording.
                    final Recorder recorder = getRegionRecorder();
                    if (recorder != null && !recorder.isRecording()) {
                        RegionRecorder config = new RegionRecorder(recorder, callback);
                        config.setRegion(rect);
                        recorder.setConfig(config);
                        // The output path is reset to the default on every start, not only when
                        // the recorder is built.
                        recorder.setOutputPath(RecorderBase.defaultOutputPath());
                        recorder.release();

                    } else {
                        if (callback != null) {
                            callback.onData(false, null);
                        }
                    }
                    return;
                }
            }
        }
        LogUtil.logError("ScreenRecorderManager", "startRegionScreenRecorder failed. ScreenRecorder is onging.");
        if (callback != null) {
            callback.onData(false, null);
        }
    }

    public interface ScreenRecordListener {

    }

    /**
     * Under scoped storage without full storage access, it asks for sdcard access and returns.
     * StartRetryCallback then retries startScreenRecorder with permission checks, but only if
     * access was granted. Otherwise it goes straight to startScreenRecorder.
     */
    public void startScreenRecordWithPermission(final DataCallback listener){
        if (AndroidVersion.isScopedStorage()) {
            if (!DocumentRWUtil.hasFullStorageAccess()) {
                DocumentRWUtil.checkSdcardAccess(new StartRetryCallback(this, listener));
                return;
            }
        }
        startScreenRecorder(listener, true);
    }

    /**
     * Follows the same gate, panel and permission steps as startRegionRecorder. The callback is
     * handed to getScreenRecorder, so it reaches the recorder's config rather than being set here.
     */
    public void startScreenRecorder(final DataCallback callback, boolean needPermission) {
        FooAccessibilityService.getInstance();
        if (!AppSettings2.getInstance().getBoolean("accessibility_disabled", false)){
            GalnoNoService.getInstance().performAction(17, null, null, null);
            return;
        }

        if (regionRecordPanel == null || !regionRecordPanel.isShown()) {
            if (gifRecordPanel == null || !gifRecordPanel.isShown()) {
                if (screenRecordPanel == null || !screenRecordPanel.isShown()) {

                    if (needPermission && !requestPermissions(new Runnable() {
                        @Override
                        public void run() {
                            startScreenRecorder(callback, false);
                        }
                    }))
                        return;

                    final Recorder recorder = getScreenRecorder(callback);
                    if (recorder != null && !recorder.isRecording()) {
                        recorder.setOutputPath(RecorderBase.defaultOutputPath());
                        recorder.release();

                    } else {
                        if (callback != null) {
                            callback.onData(false, null);
                        }
                        // A null recorder means no branch in getScreenRecorder matched. For
                        // example, below Lollipop with rootCapture off, the user also sees the
                        // system-constraints toast.
                        if (recorder == null) {
                            ToastUtils.show(R.string.ocr_system_constraints, Toast.LENGTH_SHORT);
                        }
                    }
                    return;
                }
            }
        }
        LogUtil.logError("ScreenRecorderManager", "StartScreenRecorder failed.RegionScreenRecorder is onging.");
        if (callback != null) {
            callback.onData(false, null);
        }
    }

    /**
     * Stops the shake detector first, then stops and drops every recorder and dismisses and drops
     * every panel. Later getters therefore build fresh ones, and hasRecorder becomes false.
     */
    public void stopAll() {
        shakeDetector.stop();
        if (screenRecorder != null) {
            FileLogger.log("to stop screen recorder");
            screenRecorder.stop();
            screenRecorder = null;
        }
        if (regionRecorder != null) {
            FileLogger.log("to stop region screen recorder");
            regionRecorder.stop();
            regionRecorder = null;
        }

        if (smallScreenRecorder != null) {
            smallScreenRecorder.stop();
            smallScreenRecorder = null;
        }
        if (largeScreenRecorder != null) {
            largeScreenRecorder.stop();
            largeScreenRecorder = null;
        }

        if (screenRecordPanel != null) {
            screenRecordPanel.dismissPanel(true);
            screenRecordPanel = null;
        }
        if (regionRecordPanel != null) {
            regionRecordPanel.dismiss();
            regionRecordPanel = null;
        }

        if (gifRecordPanel != null) {
            gifRecordPanel.dismiss();
            gifRecordPanel = null;
        }

        AndroidUtils.forceGc();
    }

    /**
     * On Android 12 (API S) and later, the panel is inflated with the accessibility window context
     * when one exists, and with the app context otherwise. It is bound to getGifRecorder, which
     * can return null when no recorder type fits the device.
     */
    public GifRecorderPanel getGifPanel() {
        if (null == gifRecordPanel) {
            Context themeContext = context;
            if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.S) {
                Context tmpContext = AccessibilityWindowHelper.getInstance().getContext();
                if (tmpContext != null)
                    themeContext = tmpContext;
            }
            gifRecordPanel = (GifRecorderPanel) ThemeLayoutInflater.from(themeContext).inflate(R.layout.gif_record_panel, null);
            gifRecordPanel.initialize(getGifRecorder());
            gifRecordPanel.setOnDismissListener(new DismissListener2() {
                @Override
                public void onDismiss() {
                    gifRecordPanel = null;
                }
            });
            gifRecordPanel.setStartOnClickListener(this);

        }
        return gifRecordPanel;
    }

    /**
     * A width below 720 picks the small slot and anything wider picks the large one; a 1080-wide
     * screen, for example, uses the large slot. Each slot is built once and then reused. If no
     * branch matches, the slot stays null and creation is tried again on the next call.
     */
    public Recorder getGifRecorder() {

        if (ScreenSize.currentSize().width < 720) {
            if (smallScreenRecorder != null) {
                return smallScreenRecorder;
            }
            // In this branch the debug override keys on isRootCapture, whereas the large branch
            // uses isDebugRootScreenRecorder.
            boolean debugRootScreenRecorder = StoragePaths.debugMode && AppSettings2.getInstance().isRootCapture();
            if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.LOLLIPOP && !debugRootScreenRecorder) {
                smallScreenRecorder = new ImageRecorderAdapter();
                smallScreenRecorder.setCallback(new ScreenCaptureHooks());
                smallScreenRecorder.setConfig(new GifRecorder(smallScreenRecorder, null));
            } else {
                // This root fallback has no SDK minimum, unlike the JELLY_BEAN_MR2 check in the
                // large branch.
                if (AppSettings2.getInstance().isRootCapture()) {
                    smallScreenRecorder = new screenrecord.GifRecorder();
                    smallScreenRecorder.setConfig(new GifRecorder(smallScreenRecorder, null));
                }
            }
            return smallScreenRecorder;
        } else {
            if (largeScreenRecorder != null) {
                return largeScreenRecorder;
            }
            boolean debugRootScreenRecorder = StoragePaths.debugMode && AppSettings2.getInstance().isDebugRootScreenRecorder();
            if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.LOLLIPOP && !debugRootScreenRecorder) {
                // Held as ScreenRecorder3 so setFrameRate can be called; the assignment shows
                // MediaProjectionRecorder is a ScreenRecorder3.
                ScreenRecorder3 recorder = new MediaProjectionRecorder(RecorderBase.defaultOutputPath());
                largeScreenRecorder = recorder;
                recorder.setFrameRate(AppSettings2.getInstance().getVideoToGifFps());
                largeScreenRecorder.setCallback(new ScreenCaptureHooks());
                largeScreenRecorder.setConfig(new GifRecorder(largeScreenRecorder, null));
            } else {
                if ((AppSettings2.getInstance().isRootCapture() || debugRootScreenRecorder)
                        && AndroidVersion.getSdkInt() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    largeScreenRecorder = new LegacyRecorder(RecorderBase.defaultOutputPath());
                    largeScreenRecorder.setConfig(new GifRecorder(largeScreenRecorder, null));
                }
            }
            return largeScreenRecorder;
        }
    }

    /**
     * Uses the same context choice as getGifPanel. The panel is bound to the shared region
     * recorder, so it and startRegionRecorder drive the same object.
     */
    public RegionRecorderPanel getRegionPanel() {
        if (null == regionRecordPanel) {
            Context themeContext = context;
            if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.S) {
                Context tmpContext = AccessibilityWindowHelper.getInstance().getContext();
                if (tmpContext != null)
                    themeContext = tmpContext;
            }

            regionRecordPanel = (RegionRecorderPanel) ThemeLayoutInflater.from(themeContext).inflate(R.layout.region_screen_record_panel, null);

            regionRecordPanel.initialize(getRegionRecorder());
            regionRecordPanel.setOnDismissListener(new DismissListener2() {
                @Override
                public void onDismiss() {
                    regionRecordPanel = null;
                }
            });

            regionRecordPanel.setStartOnClickListener(this);
        }
        return regionRecordPanel;
    }


    /**
     * The debug override is read only in debug mode. Without Lollipop or root capture at
     * JELLY_BEAN_MR2 or later, the result is null and creation is retried on the next call.
     */
    public Recorder getRegionRecorder() {

        if (regionRecorder != null) {
            return regionRecorder;
        }
        boolean debugRootScreenRecorder = false;
        if (StoragePaths.debugMode) {
            debugRootScreenRecorder = AppSettings2.getInstance().isDebugRootScreenRecorder();
        }
        if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.LOLLIPOP && !debugRootScreenRecorder) {
            regionRecorder = new MediaProjectionRecorder(RecorderBase.defaultOutputPath());
            regionRecorder.setCallback(new ScreenCaptureHooks());
            regionRecorder.setConfig(new RegionRecorder(regionRecorder, null));
        } else {
            if ((AppSettings2.getInstance().isRootCapture() || debugRootScreenRecorder)
                    && AndroidVersion.getSdkInt() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                regionRecorder = new LegacyRecorder(RecorderBase.defaultOutputPath());
                regionRecorder.setConfig(new RegionRecorder(regionRecorder, null));
            }
        }
        return regionRecorder;

    }

    /**
     * Always inflates from the app context. It binds whatever screenRecorder holds at that moment,
     * which is null if getScreenRecorder hasn't run yet.
     */
    public ScreenRecordStartPanel getScreenPanel() {
        if (null == screenRecordPanel) {
            screenRecordPanel = (ScreenRecordStartPanel) ThemeLayoutInflater.from(context).inflate(R.layout.screen_record_panel, null);

            screenRecordPanel.bindRecorder(screenRecorder);
            screenRecordPanel.setOnDismissListener(new DismissListener2() {
                @Override
                public void onDismiss() {
                    screenRecordPanel = null;
                }
            });

            screenRecordPanel.setStartOnClickListener(this);
        }
        return screenRecordPanel;
    }

    /**
     * On Lollipop or later without the debug override, a plain ScreenRecorder3 is built unless the
     * video watermark is on, in which case a MediaProjectionRecorder is built. The root path reads
     * the raw rootCapture preference and builds RootScreenRecorder on KitKat or later and
     * LegacyRecorder on JELLY_BEAN_MR2. Below that, or without root, it returns null.
     */
    public Recorder getScreenRecorder(DataCallback callback) {
        if (screenRecorder != null) {
            ((ScreenRecorderController) screenRecorder.getConfig()).callback = callback;
            return screenRecorder;
        }
        boolean debugRootScreenRecorder = false;
        if (StoragePaths.debugMode) {
            debugRootScreenRecorder = AppSettings2.getInstance().isDebugRootScreenRecorder();
        }
        if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.LOLLIPOP && !debugRootScreenRecorder) {
            if (!WatermarkHelper.isVideoWatermarkOn()) {
                screenRecorder = new ScreenRecorder3(RecorderBase.defaultOutputPath());
            } else
                screenRecorder = new MediaProjectionRecorder(RecorderBase.defaultOutputPath());

            screenRecorder.setCallback(new ScreenCaptureHooks());
            screenRecorder.setConfig(new ScreenRecorderController(screenRecorder, callback));
        } else if (AppSettings2.getInstance().getBoolean("rootCapture", false)
                || debugRootScreenRecorder) {
            if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.KITKAT) {
                screenRecorder = new RootScreenRecorder(RecorderBase.defaultOutputPath());
                screenRecorder.setConfig(new ScreenRecorderController(screenRecorder, callback));
            } else if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                screenRecorder = new LegacyRecorder(RecorderBase.defaultOutputPath());
                screenRecorder.setConfig(new ScreenRecorderController(screenRecorder, callback));
            }
        }
        return screenRecorder;
    }

    /**
     * Each panel's start button lands here. Re-reading the shake preference at that moment starts
     * or stops the detector for the recording that is beginning.
     */
    @Override
    public void onClick(View v) {
        applyShakeSettings();
    }


    /**
     * True only when at least one recorder exists and none of them is recording. After stopAll it
     * is false because every slot is null.
     */
    public boolean hasRecorder() {
        return (screenRecorder != null || regionRecorder != null || smallScreenRecorder != null
                || largeScreenRecorder != null) && !isAnyRecording();
    }

    public boolean isAnyRecording() {
        return (screenRecorder != null && screenRecorder.isRecording())
                || (regionRecorder != null && regionRecorder.isRecording())
                || (smallScreenRecorder != null && smallScreenRecorder.isRecording())
                || (largeScreenRecorder != null && largeScreenRecorder.isRecording());
    }

    /**
     * The screen panel switches through its own window-type method, while the region and GIF
     * panels share the overlay variant.
     */
    public void pausePanels() {
        if (screenRecordPanel != null) {
            screenRecordPanel.useWindowTypePhone();
        }
        if (regionRecordPanel != null) {
            regionRecordPanel.useOverlayWindowType();
        }
        if (gifRecordPanel != null) {
            gifRecordPanel.useOverlayWindowType();
        }
    }

    public void setPanelsVisible(boolean v) {
        if (screenRecordPanel != null) {
            screenRecordPanel.useWindowTypeOverlay(v);
        }
        if (regionRecordPanel != null) {
            regionRecordPanel.useLockScreenWindowType(v);
        }
        if (gifRecordPanel != null) {
            gifRecordPanel.useLockScreenWindowType(v);
        }
    }

    /**
     * Only the screen and region recorders receive the new configuration; the two GIF recorders
     * are not passed it. The float button is updated last.
     */
    public void onConfigChanged(Configuration newConfig) {
        if (screenRecorder != null) {
            screenRecorder.onConfigurationChanged(newConfig);
        }
        if (regionRecorder != null) {
            regionRecorder.onConfigurationChanged(newConfig);
        }
        if (screenRecordPanel != null) {
            screenRecordPanel.onConfigurationChanged(newConfig);
        }
        if (regionRecordPanel != null) {
            regionRecordPanel.onConfigurationChanged(newConfig);
        }
        if (gifRecordPanel != null) {
            gifRecordPanel.onConfigurationChanged(newConfig);
        }

        ScreenRecorderFloatButton.getInstance().onConfigurationChanged3(newConfig);
    }

    /**
     * The preference is read inside the posted runnable, so the value current when it runs is
     * used. Type 0 stops, 1 pauses, and any other value does nothing.
     */
    public void onPowerChanged() {
        FooApp.mainHandler.post(new Runnable() {

            @Override
            public void run() {
                int pType = AppSettings2.getInstance().getIntPref("screen_record_power_type",0);
                if (pType == 0) {
                    stopAll();
                }else if (pType == 1){
                    pauseAll();
                }
            }
        });
    }

    /**
     * Unlike hideAllPanels, this runs directly on the calling thread. The screen panel is
     * dismissed, while the region and GIF panels are only hidden.
     */
    public void hidePanels() {
        if (screenRecordPanel != null && screenRecordPanel.isShown()) {
            screenRecordPanel.dismiss();
        }
        if (regionRecordPanel != null && regionRecordPanel.isShown()) {
            regionRecordPanel.hidePanel();
        }
        if (gifRecordPanel != null && gifRecordPanel.isShown()) {
            gifRecordPanel.hidePanel();
        }
    }

    /**
     * The panels reload their shake type before the manager applies the preference to the
     * detector.
     */
    public void resumePanels() {
        if (screenRecordPanel != null) {
            screenRecordPanel.refreshShakeType();
        }
        if (regionRecordPanel != null) {
            regionRecordPanel.reloadShakeType();
        }
        if (gifRecordPanel != null) {
            gifRecordPanel.reloadShakeType();
        }

        applyShakeSettings();
    }

    /**
     * The screen panel pauses its recorder and the region panel stops recording; the GIF panel is
     * left alone.
     */
    public void onScreenOff() {
        if (screenRecordPanel != null) {
            screenRecordPanel.pauseRecorder();
        }
        if (regionRecordPanel != null) {
            regionRecordPanel.stopRecording();
        }
    }

    /**
     * Does nothing unless something is recording. The detector then stays stopped until
     * applyShakeSettings or stopFinishedRecorders starts it again, and only recorders in state 3
     * are paused.
     */
    public void pauseAll(){
        if (isAnyRecording()){
            shakeDetector.stop();

            Recorder recorder = screenRecorder;
            if (recorder != null && recorder.getState() == 3) {
                recorder.pause();
            }
            recorder = regionRecorder;
            if (recorder != null && recorder.getState() == 3) {
                recorder.pause();
            }
            recorder = smallScreenRecorder;
            if (recorder != null && recorder.getState() == 3) {
                recorder.pause();
            }
            recorder = largeScreenRecorder;
            if (recorder != null && recorder.getState() == 3) {
                recorder.pause();
            }
        }
    }
}

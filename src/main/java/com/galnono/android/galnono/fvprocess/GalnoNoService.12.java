package com.galnono.android.galnono.fvprocess;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.LocalSocket;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import callback.DataCallback;

import com.galnono.android.AppSettings2;
import com.galnono.android.BootReceiverMainui;
import com.galnono.android.FooActionReceiver;
import com.galnono.android.FooApp;
import com.galnono.android.LocalSocketService;
import com.galnono.android.MainUiListener;
import com.galnono.android.PluginUiStub;
import com.galnono.android.ShadowActivity;
import com.galnono.android.adb.GalnoNoAdbClient;
import com.galnono.android.clipboard.ClipboardMonitor;
import com.galnono.android.fooclasses.CircleImageView;
import com.galnono.android.galnono.IconPositionDialog;
import com.galnono.android.galnono.screencapture.MultiCapturePanel;
import com.galnono.android.galnono.screencapture.ScreenRecorderManager;
import com.galnono.android.galnono.syswidget.FVSysWidgetProvider;
import com.galnono.android.gesture.GesturePanel;
import com.galnono.android.gesture.OcrLanguages;
import com.galnono.android.utils.NativeUtils;
import com.galnono.android.utils.OpenCV;

import accessibility.input.ActionSetManager;
import app.ai2.AiButton;
import galnono.ads.Analytics;
import app.capture.CircleOverlayView;
import app.capture.MediaProjectManager;
import app.config.AppHideConfig;
import app.config.AutoSleepApps;
import app.config.GestureConfig;
import app.config.PinStore;
import app.gesture.GestureLib;
import honor.HonorCompletedDialog;
import honor.HonorManager;
import app.overlay.AccessibilityWindowHelper;
import app.overlay.DoodleManager;
import app.overlay.GalnoNoServiceBase;
import app.overlay.ScreenshotHelper;
import app.accessibility.AccessServiceManager;
import app.accessibility.PermissionUtils;
import preference.SocketPreferenceHandler;
import app.search3.SearchEngine;
import app.theme.ThemeLayoutInflater;
import app.translate.TranslateEngine;
import app.util2.AndroidUtils;
import util.AndroidVersion;
import app.util2.AppCache;
import util.DeviceUtils;
import app.util2.DisplayUtil;
import app.util2.IoUtils;
import app.util2.LogUtil;
import app.util2.NotificationUtils;
import app.util2.PluginLibManager;
import app.util2.ScreenUtils;
import app.util2.ViewDimens;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

public class GalnoNoService extends LocalSocketService {
    public class FloatIconState {
        public float alpha2 = 0.5f;
        public int mode = 0;
        public int defaultSize = DisplayUtil.getStatusBarHeight(FooApp.context);
        public int lastX = 0;
        public int lastY = 0;
        public boolean visible = true;
        public boolean enabled = true;
        public int defaultHeight = DisplayUtil.getStatusBarHeight(FooApp.context);

        private int height;
        public int width;
        public int alpha;
        public int offsetY;
        public int startX;
        public int startY;
        public int screenWidth;
        public int screenHeight;
        public int anchorMode;
        public boolean isHidden;
        public boolean isDocked;
        public boolean locked;
        public boolean isAnimating = false;
        public int defaultContentTop;

        /**
         * Heights of 10 or less count as unset. A docked icon then falls back to defaultHeight
         * (the status bar height), and any other icon gets 0.
         */
        public int getEffectiveHeight() {
            if (height > 10) {
                return height;
            }
            if (isDocked) {
                return defaultHeight;
            }
            return 0;
        }

        public int getHeight() {
            return height;
        }

        public void setHeight(int v) {
            height = v;
        }

    }

    private android.content.Context appContext;
    private WindowManager windowManager;
    private WindowManager overlayWindowManager;
    private CircleOverlayView circleController;
    FloatIconView floatIcon;
    private FloatIconView leftIcon;
    private FloatIconView rightIcon;
    private IconPositionDialog mainUi;
    public FloatIconState layoutState = new FloatIconState();
    public final FVMainServiceWrapper actionHandler = new FVMainServiceWrapper(this);
    private CircleImageView avatarView;
    private ImageView iconImage;
    private WindowManager.LayoutParams iconLayoutParams;
    private View floatView;
    private View panelView;
    private WindowManager.LayoutParams panelLayoutParams;
    private WindowManager.LayoutParams backgroundLayoutParams;

    boolean gestureEnabled = false;
    ImageView backgroundImage;

    WindowManager.LayoutParams containerLayoutParams;
    GesturePanel gesturePanel;
    CircleImageView circleImage;

    private static int sLastHeight;
    private static int iconLongPressTime;
    private static int defaultOffset;
    private static int downSwipeShortDistance;
    private static int dragThreshold;
    private static int lastTouchMode;
    public static boolean debugEnabled;

    FooDaemonReceiver daemonReceiver = null;

    @Override
    public int getWallpaperDesiredMinimumWidth() {
        return super.getWallpaperDesiredMinimumWidth();
    }

    boolean fromDock = false;
    int dragCount = 0;
    boolean autoHide = false;

    private ArrayList itemList = null;
    private String currentPackage = null;
    public String currentPackage2 = null;
    public String currentActivity = null;
    public boolean fullscreenMode = false;
    public boolean ggBackEnabled = false;
    private MultiCapturePanel capturePanel = null;
    public boolean isCapturing = false;

    private long downTime = 0;
    private long lastEventTime = 0;
    Handler handler = null;

    protected boolean hiddenByUser = false;
    protected boolean active = false;
    private boolean isDragging = false;

    private int dockOffset = 12;

    private boolean gestureDetected = false;
    private boolean appContainerActive = false;
    private boolean dragging = false;

    private boolean animating = false;

    private int bitmapCount = 0;
    private int touchCount = 0;

    private ContentObserver settingsObserver;

    protected ActionCallback eventListener = new ActionCallback();

    /**
     * Any error while updating the icon side is swallowed, so this post never throws on the
     * handler thread.
     */
    Runnable updateIconRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                setIconSide(GalnoNoService.this, floatIcon.isLeftSide());
            } catch (Throwable th) {
            }
        }
    };

    Runnable closeRunnable = new Runnable() {
        @Override
        public void run() {
            handleOcrResult(false, null, false, null);
        }
    };


    private CircleAppContainer appContainer = null;

    private AppCache.AppItem pendingCallback = null;

    private String pendingPackage = null;

    String lastPackage = null;

    private long lastEventTime2 = 0;

    private AiButton actionMenu = null;
    private boolean guideShown = false;

    private int lastEventIndex = 0;


    long delayStartTime = 0;

    /**
     * Clearing delayStartTime comes before the position and visibility update.
     */
    private Runnable resetRunnable = new Runnable() {
        @Override
        public void run() {
            delayStartTime = 0;
            updateDisplayPosition(GalnoNoService.this, 9, false);
            updateIconVisibilityFor(GalnoNoService.this, 0);
        }
    };

    int guideOffsetY = 0;

    private boolean enabled = true;

    private boolean animating2 = false;

    Runnable delayedRunnable;
    boolean delayedPending;
    Runnable followUpRunnable;
    AtomicInteger adbRequestCount;
    Runnable adbLostRunnable;
    boolean clipMonitorEnabled;
    Runnable adbConnectedRunnable;
    Consumer adbResultConsumer;
    Runnable cleanupRunnable;

    public void updateHideState(boolean autoHideEnabled, boolean animate) {
        // Acts only when the requested state differs from the stored one, which is kept in
        // layoutState.isAnimating. The views are updated on the handler thread, and auto-hide on
        // means the float views become hidden.
        if (autoHideEnabled != layoutState.isAnimating) {
            layoutState.isAnimating = autoHideEnabled;
            handler.post(new Runnable() {

                @Override
                public void run() {
                    applyFloatViewsVisible(GalnoNoService.this, !autoHideEnabled);
                    if (animate) {
                        setIconSide(GalnoNoService.this, floatIcon.isLeftSide());
                    }
                }
            });
        }
    }


    public FloatIconView getCurrentIcon() {
        return floatIcon;
    }

    /**
     * Returns the raw stored height; getPriority applies the fallback of getEffectiveHeight
     * instead.
     */
    @Override
    public int getTimeout() {
        return layoutState.getHeight();
    }

    /**
     * Finds name, skips it plus one separator character, and reads up to the next comma or the
     * end. For example, "a=1,b=22" with name "b" gives "22". Null or empty input gives null, as
     * does a name that does not occur.
     */
    String getParamValue(String param, String name) {
        int start;
        if (AndroidUtils.isEmpty(param)) {
            return null;
        }

        start = param.indexOf(name);
        if (start >= 0) {
            start += name.length() + 1;
            int end = param.indexOf(",", start);
            if (end > 0)
                return param.substring(start, end);
            else
                return param.substring(start);
        }
        return null;
    }

    @Override
    public Bitmap captureBitmap() {
        return actionHandler.getBitmap();
    }

    @Override
    public int getPriority() {
        return layoutState.getEffectiveHeight();
    }

    /**
     * Horizontal needs distX of at least 0.445 × distY (about 24° or more off vertical); vertical
     * needs distX below that. Both need more than half of thumbSizePx. With thumbSizePx 100, a
     * move of dx 60, dy 100 is horizontal (60 ≥ 44.5 and 60 > 50).
     */
    protected int getSwipeDirection(float startX, float startY, float endX, float endY,
                                    boolean isDragGesture) {
        // 1 horizontal; 2 up; 3 down
        int distX = (int) Math.abs(endX - startX);
        int distY = (int) Math.abs(endY - startY);
        if (distX >= distY * 0.445 && distX > AppSettings2.thumbSizePx / 2) {
            // In a drag, a horizontal move counts only when it goes away from the icon's side,
            // rightward from the left side or leftward from the right side. Otherwise the result
            // is 0, not a vertical direction.
            if (!isDragGesture
                    || (floatIcon.isLeftSide() && endX > startX)
                    || (!floatIcon.isLeftSide() && endX < startX)) {
                return 1;
            }
        } else if (distX < distY * 0.445 && distY > AppSettings2.thumbSizePx / 2) {
            if (startY > endY) {
                return 2;
            }
            return 3;
        }
        return 0;
    }

    public void initCircleContainer() {
        // The container is inflated once, on the main thread. An off-thread call re-posts itself
        // and returns, and the posted call does the search.
        if (appContainer == null) {
            if (!AndroidUtils.isMainThread()) {
                FooApp.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        initCircleContainer();
                    }
                });
                return;
            }
            appContainer = (CircleAppContainer) ThemeLayoutInflater.from(appContext)
                    .inflate(com.galnono.android.galnono.fvvideoplayer.R.layout.circle_app_container, null);
            appContainer.initViews(layoutState, actionHandler, circleDataCallback);
            appContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clicks are ignored while editing, while hidden, before an app is picked, or
                    // in picking mode. A miss (-1) closes the container.
                    if (isCircleEditing(GalnoNoService.this) || !getAppContainer(GalnoNoService.this).isShown()
                            || !getAppContainer(GalnoNoService.this).isAppPicked()
                            || getAppContainer(GalnoNoService.this).isPickingMode()) {
                        return;
                    }
                    int idx = getAppContainer(GalnoNoService.this).hitTestCurrentTouch();
                    if (idx == -1) {
                        getAppContainer(GalnoNoService.this).dismiss(getOverlayWindowManager(GalnoNoService.this));
                        return;
                    }
                    openAppAt(GalnoNoService.this, idx);
                }
            });


            appContainer.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    try {
                        // Action 0 is ACTION_DOWN. Returning false lets the touch continue to the
                        // click listener.
                        if (event.getAction() == 0) {
                            if (getAppContainer(GalnoNoService.this).isPickingMode()) {
                                if (!getAppContainer(GalnoNoService.this).isCurrentGesture(event)) {
                                    if (getAppContainer(GalnoNoService.this).findTouchedSlot((int) event.getRawX(), (int) event.getRawY()) == -1) {
                                        getAppContainer(GalnoNoService.this).dismiss(getOverlayWindowManager(GalnoNoService.this));
                                    }
                                }
                            } else if (isCircleEditing(GalnoNoService.this) && !getAppContainer(GalnoNoService.this).isCurrentGesture(event)) {
                                getAppContainer(GalnoNoService.this).dismiss(getOverlayWindowManager(GalnoNoService.this));
                            }
                        }
                    } catch (Exception e) {}
                    return false;
                }
            });
        }
        // Runs on every main-thread call, including when the container already exists, so the app
        // list is refreshed each time.
        appContainer.searchApps("");
    }

    @Override
    public String getSocketName() {
        return "GalnoNoService";
    }

    @Override
    public void handleClient(LocalSocket localSocket) {
        DataInputStream dataInputStream = null;
        try {
            dataInputStream = new DataInputStream(localSocket.getInputStream());
            SocketPreferenceHandler rm = new SocketPreferenceHandler(localSocket.getOutputStream());
            // each message: a tag byte of 1, then a length-prefixed payload
            while (true) {
                if (dataInputStream.readByte() == (byte) 1) {
                    byte[] bArr = readPayload(dataInputStream, dataInputStream.readInt());
                    rm.process(bArr);
                }
            }
        } catch (Exception e2) {
        } finally {
            IoUtils.closeQuietly(dataInputStream);
        }
    }

    /**
     * Reads exactly len bytes or throws. A negative length is rejected, and a short stream raises
     * EOFException instead of returning a partial payload.
     */
    private static byte[] readPayload(DataInputStream in, int len) throws IOException {
        if (len < 0) {
            throw new IOException("Invalid payload length: " + len);
        }
        byte[] buf = new byte[8192];
        // Start capacity is capped at the 8192-byte buffer, so a large declared length does not
        // allocate up front. For example, len 20000 is read as 8192 + 8192 + 3616 bytes.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(len, buf.length));
        int remaining = len;
        while (remaining > 0) {
            int n = in.read(buf, 0, Math.min(remaining, buf.length));
            if (n < 0) {
                throw new EOFException();
            }
            out.write(buf, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // when the screen width changed, switch to the icon of the side remembered for the new orientation
        Point size = new Point();
        windowManager.getDefaultDisplay().getSize(size);
        // Compare against the width stored before this change; screenWidth is overwritten further
        // down, so this check must stay above that assignment.
        boolean bigDis = size.x != layoutState.screenWidth;
        if (bigDis && enabled) {
            // The visible and enabled fields act here as the remembered side per orientation:
            // leaving portrait saves the current side into enabled, leaving landscape saves it
            // into visible, and the icon for the new orientation is picked from the other flag.
            if (size.x > size.y) {
                layoutState.visible = floatIcon.isLeftSide();
                floatIcon = layoutState.enabled ? leftIcon : rightIcon;
            } else {
                layoutState.enabled = floatIcon.isLeftSide();
                floatIcon = layoutState.visible ? leftIcon : rightIcon;
            }
        }

        layoutState.screenHeight = size.y;
        layoutState.screenWidth = size.x;
        Log.e("GalnonoIcon", "fvService onConfigurationChanged(x,y): " + size.x + "x" + size.y);
        loadSavedIconPosition();
        if (actionHandler != null) {
            actionHandler.sendLayout(layoutState.startX, layoutState.startY, layoutState.isHidden);
        }

        // When the both-sides option is off and layoutState.alpha sits near a screen edge, the
        // icon follows that edge instead of the remembered side.
        if (!enabled && FloatIconView.isNearEdge(layoutState.alpha, layoutState.screenWidth, layoutState.width)) {
            floatIcon = layoutState.alpha < FloatIconView.snapDistance ? leftIcon : rightIcon;
        }
        super.onConfigurationChanged(newConfig);
        // move to the nearest side
        final boolean widthChanged = bigDis;
        // Icon moves are posted so they run after super.onConfigurationChanged and the position
        // reload above. The last moveTo argument is true only for an icon that is not currently
        // shown.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (getBackupFloatIcon(GalnoNoService.this).isShown()) {
                    getBackupFloatIcon(GalnoNoService.this).moveTo(getBackupFloatIcon(GalnoNoService.this).getTargetX(widthChanged), layoutState.startY, false);
                } else {
                    getBackupFloatIcon(GalnoNoService.this).moveTo(getBackupFloatIcon(GalnoNoService.this).getTargetX(widthChanged), layoutState.startY, true);
                }
                getBackupFloatIcon(GalnoNoService.this).updateHandleLayout();

                if (getRightIcon(GalnoNoService.this).isShown()) {
                    getRightIcon(GalnoNoService.this).moveTo(getRightIcon(GalnoNoService.this).getTargetX(widthChanged), layoutState.startY, false);
                } else {
                    getRightIcon(GalnoNoService.this).moveTo(getRightIcon(GalnoNoService.this).getTargetX(widthChanged), layoutState.startY, true);
                }
                getRightIcon(GalnoNoService.this).updateHandleLayout();

                handler.post(updateIconRunnable);
                if (getGuideContainer(GalnoNoService.this) != null && getGuideContainer(GalnoNoService.this).isShown()) {
                    int flag = getGuideContainer(GalnoNoService.this).getCurrentViewFlag();
                    clearCurrentView(GalnoNoService.this);
                    showCircleAt(GalnoNoService.this, flag);
                }

                // A second refresh 500 ms later picks up any layout that was still settling after
                // the width change; failures there are only logged.
                if (widthChanged) {
                    // refresh both icons again once the width change has settled
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                getBackupFloatIcon(GalnoNoService.this).refreshIfShown();
                                getBackupFloatIcon(GalnoNoService.this).refreshHandle();
                                getRightIcon(GalnoNoService.this).refreshIfShown();
                                getRightIcon(GalnoNoService.this).refreshHandle();
                            } catch (Exception e) {
                                Log.e("GalnonoIcon", "exception", e);
                            }
                        }
                    }, 500);
                }
            }
        });
        if (circleController != null) {
            circleController.onConfigurationChanged(newConfig);
        }
        if (capturePanel != null) {
            capturePanel.onConfigurationChanged(newConfig);
        }

        if (actionMenu != null) {
            actionMenu.onConfigChanged(newConfig);
        }

        ScreenRecorderManager.getInstance().onConfigChanged(newConfig);

        if (appContainer != null && appContainer.isShown()) {
            appContainer.dismiss(overlayWindowManager);
        }
        Locale l = newConfig.locale;
        if (l != null) {
            // Reset the OCR language list after changing the default locale, so it is rebuilt for
            // the new locale.
            Locale.setDefault(l);
            OcrLanguages.reset();
        }
        if (NotificationUtils.isStyleOutdated()) {
            refreshIconState();
            refreshNotification();
        }
    }

    @Override
    public void onCreate() {
        Log.e("EEE", "galnonoService oncreate");

        // The started flag is set before super.onCreate. An exit request then ends the process
        // right after super.onCreate, before any window is created.
        FooApp.galnoNoStarted = true;
        super.onCreate();
        if (FooApp.exitRequested) {
            System.exit(0);
            return;
        }
        if (FooApp.analyticsOnOpen) {
            Analytics.getInstance().logEvent("app_open", null);
        }

        if (FooApp.bootReceiverEnabled) {
            // Boot receivers stay enabled only while the start-on-boot setting is on and overlay
            // permission is granted.
            boolean enable = AppSettings2.getInstance().getBoolean("start_on_boot_enabled", true) && PermissionUtils.canDrawOverlay(this);
            LogUtil.logError("BBB","inGalnoNoService, bootStartEnabled: "+enable);
            AndroidUtils.setComponentEnabledFor(BootReceiverMainui.class, enable);
            AndroidUtils.setComponentEnabledFor(BootReceiverFV.class, enable);
        }

        // Reset the settings instance before the first write below, so the write goes to a fresh
        // instance.
        AppSettings2.resetInstance();
        AppSettings2.getInstance().setBooleanPref("dont_exit_speak_service", false);

        FooAccessibilityService.setService(eventListener);

        // A Handler created with no arguments binds to this thread's looper. Both the main and the
        // work handler point at it, so work-handler posts run on this same thread.
        handler = new Handler();
        debugEnabled = false;
        FooApp.mainHandler = handler;
        FooApp.workHandler = handler;

        lastEventIndex = AppSettings2.getInstance().getIntPref("keyboard_height", AppSettings2.columnWidth);

        initIconWindows();

        animating = AppSettings2.getInstance().getBoolean("hide_main_icon_swipe_gesture", false);
        layoutState.width = AppSettings2.getInstance().getFloatIconPixelSize();
        layoutState.anchorMode = AppSettings2.getInstance().getFloatIconShowPercentage();
        // Starts hidden only when the keyguard is locked, the icon is set to show on the lock
        // screen, and the SDK is below 26.
        layoutState.isHidden = ScreenUtils.isKeyguardLocked()
                && AppSettings2.getInstance().isShownOnLockScreen()
                && AndroidVersion.getSdkVersion() < 26;
        // Both distances are stored as a percentage of thumbSizePx. With a thumb of 100 px, the
        // defaults 200 and 320 give 200 px and 320 px.
        downSwipeShortDistance = AppSettings2.getInstance().getIntPref("down_swipe_short_distance_2", 200) * AppSettings2.thumbSizePx / 100;
        defaultOffset = AppSettings2.getInstance().getIntPref("side_swipe_short_distance_2", 320) * AppSettings2.thumbSizePx / 100;

        iconLongPressTime = AppSettings2.getInstance().getIntPref("icon_long_press_time", 300);
        dragThreshold = AppSettings2.getInstance().getIntPref("icon_db_click_detect_time", 200);
        sLastHeight = AppSettings2.getInstance().getIntPref("vibration_fb", 0);

        dockOffset = ViewDimens.toPixels(this, 15);

        Point size = new Point();
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        overlayWindowManager = windowManager;
        windowManager.getDefaultDisplay().getSize(size);

        layoutState.screenHeight = size.y;
        layoutState.screenWidth = size.x;

        // The setting holds transparency percent, so icon_alpha 50 gives 0.5 and 30 gives 0.7.
        float alpha = (100 - AppSettings2.getInstance().getIntPref("icon_alpha", 50)) / 100f;
        layoutState.alpha2 = alpha;

        CircleAppContainer.updateRingLayout();
        loadSavedIconPosition();

        animating2 = AppSettings2.getInstance().getBoolean("global_icon_disabled", false);
        gestureEnabled = AppSettings2.getInstance().getBoolean("showGestureTracking", false);

        rebuildViews(this);
        if (AndroidVersion.getSdkVersion() >= 22) {
            AccessibilityWindowHelper.getInstance().clearContext();
            AccessibilityWindowHelper.getInstance().setAccessibilityEnabled(AppSettings2.getInstance().isAccEnabled());
        }

        // A gravity of 0 means left. The side is read separately for landscape and portrait.
        boolean isLeftSide = AppSettings2.getInstance().getFloatGravity(
                layoutState.screenWidth > layoutState.screenHeight) == 0;
        enabled = AppSettings2.getInstance().getBoolean("float_on_both_side", false);
        PinStore.load();

        initContainers();

        UsageStatManager.service = this;
        UsageStatManager.start();

        initFloatViews();
        actionHandler.attachService(this);
        createExtraPanel();

        AndroidUtils.loadHomeActivities();
        addDetectViews();

        // Switch the icon only after the float views and detect views have been added.
        switchActiveIcon(isLeftSide);
        actionHandler.setListener(eventListener);

        scheduleRefreshThumbnail();

        initSettingsListener();

        NativeUtils.checkNative();

        HonorManager.getInstance().setShareListener(
                new HonorCompletedDialog.ShareListener() {

                    @Override
                    public void onShare(String filePath) {
                        actionHandler.sendSharedPath(filePath);
                    }
                });

        FooApp.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                DoodleManager.getInstance().setCallback(getNavAdjustTask(GalnoNoService.this));
                DoodleManager.getInstance().refresh(false);
            }
        });

        GestureConfig.load(true);
        GestureLib.forType(1).reload();
        GestureLib.forType(2).reload();
        AppHideConfig.load();
        AutoSleepApps.load();
        // The tap flag is set only when a gesture config exists and item 7 is present with an
        // action other than 6.
        if (GestureConfig.cfgExists) {
            GestureConfig.GestureItem tapGesture = GestureConfig.findItem(7);
            gestureDetected = tapGesture != null && tapGesture.action != 6;
        }

        dragging = AppSettings2.getInstance().getBoolean("hide_icon_no_notify", false);

        itemList = AppSettings2.getInstance().getLseApps();

        // On SDK 29 and up this option is forced off and saved, so the notification below is
        // always refreshed there.
        if (AndroidVersion.getSdkVersion() >= 29 && dragging) {
            dragging = false;
            AppSettings2.getInstance().setBooleanPref("hide_icon_no_notify", false);
        }

        ActionSetManager.load();

        FooActionReceiver.addListener(2, mediaReceiver);

        ScreenRecorderManager.initShakeSetting();

        if (OpenCV.canDownload()) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        // The downloading flag is set before the request and cleared only when the
                        // callback reports failure. After a successful download it stays set, so
                        // no second download starts in this process.
                        if (OpenCV.currentVersion() < 3 && !OpenCV.downloading) {
                            OpenCV.downloading = true;
                            PluginLibManager.downloadLib("imgLib", true, true, new DataCallback() {

                                @Override
                                public void onData(Object arg0, Object arg1) {
                                    if (!(Boolean) arg1) {
                                        OpenCV.downloading = false;
                                    }
                                }
                            }, null);
                        }
                    } catch (Exception e) {
                    }
                }
            }.start();
        }

        if (DeviceUtils.isMiui()) {
            // The MIUI nav-bar observer is registered only when neither icon-size key has been
            // set. Each change checks again, so it stops acting once a key exists.
            if (!AppSettings2.getInstance().hasKey("float_icon_real_size")
                    && !AppSettings2.getInstance().hasKey("float_icon_show_percentage")) {
                settingsObserver = new ContentObserver(FooApp.mainHandler) {
                    @Override
                    public void onChange(boolean selfChange) {
                        super.onChange(selfChange);
                        try {
                            if (!AppSettings2.getInstance().hasKey("float_icon_real_size")
                                    && !AppSettings2.getInstance().hasKey("float_icon_show_percentage")) {
                                eventListener.onCancel();
                            }
                        } catch (Exception e) {
                        }
                    }
                };
                getContentResolver().registerContentObserver(Settings.Global.getUriFor("force_fsg_nav_bar"), false, settingsObserver);
            }
        }


        FooApp.webWidgetHelper = new PluginUiStub() {

            @Override
            public void startActivityFromIntent(Context context, Intent intent, boolean z) {
                // In secure mode, flags are sent before the activity starts.
                if (z && isVisible()) {
                    sendFlags(true, true);
                }
                AndroidUtils.startActivitySafe(context, intent);
            }

            @Override
            public void sendFlags(boolean enable, boolean docked) {
                actionHandler.sendTwoFlags(docked, enable);
            }

            @Override
            public boolean isRunning() {
                return GalnoNoAdbClient.isConnected();
            }

            @Override
            public String getCurrentPath() {
                // The form is "package,activity"; a null field shows up as "null".
                return currentPackage2 + "," + currentActivity;
            }

            @Override
            public boolean isSearchEnabled() {
                return AccessServiceManager.isFooAccessibilityRunning(GalnoNoService.this);
            }

            @Override
            public int getCount(String rootPath) {
                return actionHandler.getCount(rootPath);
            }

            @Override
            public boolean isVisible() {
                return eventListener.isSecureModeEnabled();
            }
        };
        CircleAppContainer.appSwitcher = actionHandler;
        // The app list is requested 3 s after start. An unparsable reply is ignored, and the
        // previous list stays.
        FooApp.workHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                actionHandler.requestData("", null, new DataCallback() {
                    @Override
                    public void onData(Object arg0, Object arg1) {
                        try {
                            CircleAppContainer.parseAppList((String) arg1);
                        } catch (Exception e1) {
                        }
                    }
                });
            }
        }, 3000);
        FVSysWidgetProvider.updateIcon();
        UsageStatManager.scheduleAccessibilityCheck(3000);

        initInputMethodObserver();

        FooApp.mainUiListener = new MainUiListener() {
            @Override
            public List queryList(String rootPath) {
                return actionHandler.queryList(rootPath);
            }

            @Override
            public void onRefresh() {
                refreshLayout();
            }

            @Override
            public boolean isCaptureAllowed(View v) {
                if (v.getContext() != null) {
                    Context context = v.getContext();
                    FooAccessibilityService.getInstance();
                    if (context != null) {
                        Context viewContext = v.getContext();
                        GalnoNoServiceBase.getInstance();
                        if (viewContext != null) {
                            return false;
                        }
                    }
                    return true;
                }
                return false;
            }

            @Override
            public void takeScreenshot(AccessibilityService.TakeScreenshotCallback callback) {
                FooAccessibilityService.getInstance();
                ScreenshotHelper.takeScreenshot(null, 0, FooApp.context.getMainExecutor(), callback);
            }

            @Override
            public void sendString(String str, SearchEngine engine) {
                actionHandler.sendSearchText(str);
            }

            @Override
            public void onTranslateEngine(String translateEngineId, TranslateEngine translateEngine) {

            }

            @Override
            public void openShadowActivity() {
                try {
                    if (AndroidVersion.getSdkVersion() >= 31) {
                        FooAccessibilityService.getInstance();
                    }
                    // A shadow activity with request 21 is launched only while capturing on SDK 29
                    // and up; otherwise nothing happens.
                    if (isCapturing && AndroidVersion.getSdkVersion() >= 29) {
                        Intent intent = new Intent(FooApp.context, ShadowActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("start_activity_request", 21);
                        ShadowActivity.startShadowActivity(intent, false);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };

        if (!dragging) {
            try {
                refreshNotification();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        MediaProjectManager.getInstance().addErrorListener(() -> updateAdbState());

        ClipboardMonitor.clipEventHook = cleanupRunnable;

        // On SDK 30 and up the clipboard monitor goes through adb. The server starts on its own
        // thread, and 3 s later either an existing connection is pinged or command 1 is run with
        // the saved clip setting. Lower versions check the clipboard monitor directly.
        if (AndroidVersion.getSdkVersion() >= 30) {
            clipMonitorEnabled = false;
            new Thread(() -> {
                LogUtil.logError("FVADB", "start adb server in fv");
                GalnoNoAdbClient.startServer(adbResultConsumer, adbConnectedRunnable, adbLostRunnable);
            }).start();

            FooApp.workHandler.postDelayed(() -> {
                if (GalnoNoAdbClient.isConnected()) {
                    LogUtil.logError("FVADB", "exit prev adb process");
                    GalnoNoAdbClient.sendPing();
                } else {
                    clipMonitorEnabled = AppSettings2.getInstance().getBoolean("clip_adb_monitor_enable", false);
                    LogUtil.logError("FVADB", "start adb process on create");
                    new Thread(() -> runAdbCommand(1)).start();
                }
            }, 3000);
        } else {
            checkClipboardMonitor();
        }

    }
}

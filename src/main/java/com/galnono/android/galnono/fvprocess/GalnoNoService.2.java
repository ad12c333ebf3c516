package com.galnono.android.galnono.fvprocess;

import android.app.PendingIntent;
import android.database.ContentObserver;
import android.graphics.Rect;
import android.os.Handler;
import android.util.SparseArray;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import data.DataCallback;
import com.galnono.android.AppSettings2;
import com.galnono.android.LocalSocketService;
import com.galnono.android.RectText;

import accessibility.input.ActionController;
import accessibility.input.ActionList;
import accessibility.input.ActionSetManager;
import app.capture.CircleOverlayView;
import app.config.AppHideConfig;
import app.config.GestureConfig;
import app.config.PinStore;
import app.overlay.WindowOverlayView;
import utils.AndroidVersion;
import app.util2.LogUtil;
import utils.ThemeResources;
import app.util2.ViewDimens;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

public class GalnoNoService extends LocalSocketService {
    private static int defaultOffset;
    private static int downSwipeShortDistance;
    private static int iconLongPressTime;
    private static int dragThreshold;
    private static int sLastHeight;
    private static final int edgeMargin;
    private static int textIconRes;
    private static int pasteIconRes;
    private static int screenshotIconRes;
    private static int windowPictureIconRes;

    private WindowManager windowManager;

    private ImageView iconImage;

    public WindowOverlayView overlayView;

    private Runnable deferredRunnable;

    private View floatView;

    private WindowManager.LayoutParams panelLayoutParams;

    FloatIconView floatIconView;
    boolean iconAdded = false;

    Handler handler = null;

    private int appState = 0;

    public final ServiceActionHandler actionHandler = new ServiceActionHandler(this);

    public boolean forceHidden = false;

    protected ServiceBinder binder = new ServiceBinder();

    private int lastRotation = -1;

    /**
     * Runs each reload independently; each one that reports a change sends its own key to
     * actionHandler, so several keys can go out in one run.
     */
    Runnable settingsChangeRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Only the gesture file appearing triggers this; when cfgExists is false after
                // loading, dragging is left as it was.
                if (GestureConfig.loadIfFileAppeared()) {
                    if (GestureConfig.cfgExists) {
                        GestureConfig.GestureItem tt = GestureConfig.findItem(7);
                        // Dragging is on only when gesture item 7 exists and its action is not 6;
                        // a missing item turns it off.
                        GalnoNoService.setDragging(GalnoNoService.this, tt != null && tt.action != 6);
                        GalnoNoService.this.actionHandler.notifyConfigChanged("iconGestureSetting");
                    }
                }
                if (AppHideConfig.reloadIfChanged()) {
                    GalnoNoService.this.actionHandler.notifyConfigChanged("global_app_default_hide");
                }
                if (ActionSetManager.hasActionSetFiles()) {
                    GalnoNoService.this.actionHandler.notifyConfigChanged("auto_actions_cfg_chg");
                }
                if (PinStore.reloadIfChanged()) {
                    GalnoNoService.this.actionHandler.notifyConfigChanged("pin_apps");
                }

            } catch (Throwable e) {
                // a failed settings reload is ignored
            }
        }
    };

    PendingIntent pendingIntent = null;

    private FloatTouchListener touchListener = new FloatTouchListener();

    long delayStartTime = 0L;
    /**
     * Clears delayStartTime before repositioning and showing the icon, so code checking it sees no
     * pending delay.
     */
    private Runnable resetRunnable = new Runnable() {

        @Override
        public void run() {
            GalnoNoService service = GalnoNoService.this;
            service.delayStartTime = 0L;
            GalnoNoService.updateDisplayPosition(service, 9, false);
            GalnoNoService.updateIconVisibilityFor(GalnoNoService.this, 0);
        }

    };

    private Runnable helperRunnable = new Runnable() {

        @Override
        public void run() {
            WindowOverlayView wom = GalnoNoService.this.overlayView;
        }
    };

    /**
     * Returns false when the capture is handled here and true otherwise, including when no
     * foreground app is known or the check throws.
     */
    CircleOverlayView.CaptureFilter captureFilter = new CircleOverlayView.CaptureFilter() {
        @Override
        public boolean accept(Rect rect) {
            UsageStatManager.scheduleEvent(9);
            // Needs SDK 31 or later and the setting, which defaults to true when unset; hint 15 is
            // shown and the rect is not checked.
            if (AndroidVersion.getSdkVersion() >= 31 && AppSettings2.getInstance().getBoolean("screen_capture_accessibility", true)) {
                // capture through the accessibility service instead of the overlay
                CaptureHelper.start();
                GalnoNoService.this.showHint(0, 15);
                return false;
            }

            GalnoNoService service = GalnoNoService.this;
            // currentApp stays null until currentAppUpdater finds a foreground package, so capture
            // falls through to true.
            String app = service.currentApp;
            if (app != null) {
                boolean result;
                try {
                    result = service.actionHandler.isInDetectableRect(app, rect.left, rect.top, rect.right, rect.bottom);
                    LogUtil.log("EEE", "in deteable rect:" + result);
                    if (result) {
                        RectText rt = new RectText(rect.left, rect.top, rect.right, rect.bottom, null, -1L, true);
                        GalnoNoService service1 = GalnoNoService.this;
                        service1.actionHandler.sendRectText(service1.currentApp, rt);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return true;
                }
                // A rect inside a detectable area has already been sent as RectText, so false is
                // returned.
                return !result;
            }
            return true;
        }
    };

    String currentApp = null;
    /**
     * A null package clears currentApp without calling onAppChanged, so listeners keep the last
     * app they were told about.
     */
    private Runnable currentAppUpdater = new Runnable() {

        @Override
        public void run() {
            String pkgName = GalnoNoService.this.actionHandler.getForegroundPackage();
            if (pkgName != null) {
                GalnoNoService service = GalnoNoService.this;
                service.currentApp = pkgName;
                service.actionHandler.onAppChanged(pkgName);
                return;
            }
            GalnoNoService.this.currentApp = null;
        }
    };

    int dockEdge = 0;
    int downY = 0;
    int guideOffsetY = 0;
    int lastY = 0;
    ArrayList gesturePoints = new ArrayList<>();
    int frameCount = 0;

    private boolean enabled = true;
    private boolean animating = false;
    private boolean fullScreen = false;

    boolean iconMoving = false;
    boolean iconDragging = false;

    private boolean wasShown = false;

    FloatIconView.IconActiveListener iconActiveListener = new FloatIconView.IconActiveListener() {
        @Override
        public void onIconActive(FloatIconView iv) {
            GalnoNoService.setIconEnabled2(GalnoNoService.this, iv.isLeftSide());
        }
    };

    private Thread looperThread = null;

    public boolean adbConnected = false;

    private int lastAction = -1;
    private long lastShowTime = 0L;

    Runnable clearRunnable;
    Runnable hideRunnable;
    Runnable dismissRunnable;

    private boolean clipMonitorEnabled;
    private boolean inMultiWindow;

    Runnable showIconRunnable;
    private Runnable hideIconRunnable;
    private boolean circleMode;
    Runnable updateRunnable;
    private boolean panelVisible;
    private boolean forceShow;
    private boolean darkMode;
    private boolean isTrailing;
    long lastTouchTime;
    private CircleGuideContainer guideContainer;
    private Runnable guideRunnable;
    boolean guideShown;
    private Runnable checkAdbRunnable;
    private boolean gestureStarted;
    private boolean screenOff;
    private boolean keyguardLocked;
    private View maskView;
    private Runnable maskRunnable;
    private boolean maskShown;
    int maskColor;
    ActionList actionList;
    boolean actionsLoaded;
    List actionItems;
    int pendingCount;
    DataCallback dataCallback;
    Runnable notifyTask;
    DataCallback configCallback;
    ActionController actionController;
    Runnable restoreRunnable;
    ContentObserver settingsObserver;
    public boolean gestureEnabled;
    SparseArray pendingRequests;
    AtomicInteger requestCounter;
    Runnable refreshRunnable;
    boolean captureRunning;
    Runnable pendingTaskRunnable;
    Consumer resultConsumer;
    boolean serviceStarted;
    Runnable finishRunnable;

    static {
        int thumbSize = AppSettings2.thumbSizePx;
        // The int casts truncate: with a 41 px thumb, defaultOffset is 164 and
        // downSwipeShortDistance is 102 (102.5 truncated).
        defaultOffset = (int) (thumbSize * 4.0F);
        downSwipeShortDistance = (int) (thumbSize * 2.5F);
        iconLongPressTime = 300;
        dragThreshold = 200;
        sLastHeight = 0;
        // Converted from 4 dp once, using the density at class load.
        edgeMargin = ViewDimens.dpToPx(4);
        textIconRes = ThemeResources.getDrawableId(com.galnono.android.galnono.fvvideoplayer.R.drawable.foo_text);
        pasteIconRes = ThemeResources.getDrawableId(com.galnono.android.galnono.fvvideoplayer.R.drawable.foo_paste);
        screenshotIconRes = ThemeResources.getDrawableId(com.galnono.android.galnono.fvvideoplayer.R.drawable.foo_screenshot_02);
        windowPictureIconRes = ThemeResources.getDrawableId(com.galnono.android.galnono.fvvideoplayer.R.drawable.window_picture_1);
    }
}

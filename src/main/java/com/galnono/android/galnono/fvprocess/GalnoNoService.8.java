package com.galnono.android.galnono.fvprocess;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import action.ActionSet;
import callback.DataCallback;
import callback.DismissListener2;
import app.capture.CandidateData;
import app.capture.CaptureListener;
import app.capture.CircleOverlayView;
import app.capture.RecoListener;
import app.config.GestureConfig;
import app.overlay.WindowOverlayView;
import recorder.ActionRecorder;
import app.theme.ThemeLayoutInflater;
import app.util2.AndroidUtils;
import utils.AndroidVersion;
import app.util2.AppCache;
import app.util2.DateUtils;
import utils.DeviceUtils;
import app.util2.DisplayUtil;
import app.util2.FileLogger;
import app.util2.LogUtil;
import app.util2.ResourceUtil;
import app.util2.RootShell;
import app.util2.ScreenUtils;
import app.util2.ThemeColorMap;
import app.util2.ToastUtils;
import app.util2.ViewDimens;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.LocalSocketService;
import com.galnono.android.dialog.BaseDialog;
import com.galnono.android.fooclasses.CircleImageView;
import com.galnono.android.galnono.IconPositionDialog;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.galnono.guide.GestureGuideDialog;
import com.galnono.android.galnono.guide.PermissionRequestActivity;
import com.galnono.android.galnono.guide.WhiteListDialog2;
import com.galnono.android.galnono.settings.FloatIconSettings;
import com.galnono.android.gesture.GesturePanel;

import java.util.ArrayList;
import java.util.List;

public class GalnoNoService extends LocalSocketService {
    private static int idleTimeout;
    private WindowManager windowManager;
    private WindowManager overlayWindowManager;
    private int hideOptionFlag;
    private int iconY;
    private CircleOverlayView circleController;
    private FrameLayout circleFrame;
    private ImageView iconImage;
    public WindowManager.LayoutParams dockLayoutParams;
    private IconPositionDialog mainUi;
    public WindowOverlayView actionManager;
    private Runnable clearRunnable;
    private View floatView;
    private WindowManager.LayoutParams iconLayoutParams;
    private View panelView;
    private WindowManager.LayoutParams panelLayoutParams;
    FloatIconView floatIcon;
    private ContentObserver settingsObserver;
    private Context appContext;
    GesturePanel gesturePanel;
    CircleImageView circleImage;

    private FloatIconView leftIcon;
    public FloatIconState layoutState = new FloatIconState();

    boolean fromDock = false;
    int dragCount = 0;
    Handler handler = null;

    private int iconOffsetY = 0;
    private boolean isDragging = false;

    private boolean shownFlag = false;
    private int bitmapCount = 0;
    public final FVMainServiceWrapper actionHandler = new FVMainServiceWrapper(this);
    private ArrayList itemList = null;

    public boolean ggBackEnabled = false;

    private int lastEdge = 0;
    public boolean isCapturing = false;
    private boolean floatVisible = false;

    protected GalnoNoService.ActionCallback eventListener = new GalnoNoService.ActionCallback();
    Runnable updateIconRunnable = new Runnable() {
        @Override
        public void run() {
            // Any Throwable, including one from a null floatIcon, is swallowed so a posted update
            // cannot crash the handler thread.
            try {
                GalnoNoService service = GalnoNoService.this;
                GalnoNoService.setIconEnabled2(service, service.floatIcon.isLeftSide());
            } catch (Throwable e) {
            }
        }
    };

    Runnable delayedCheckRunnable = new Runnable() {
        @Override
        public void run() {
            setInAppSwitch(GalnoNoService.this, true);
            updateIconVisibilityFor(GalnoNoService.this, getDisplayFlag(GalnoNoService.this));
        }
    };

    private CircleAppContainer appContainer = null;
    private AppCache.AppItem pendingCallback = null;
    private String pendingPackage2 = null;
    private boolean inputFocused = false;
    private int dragStartY = 0;
    private ActionPanel actionPanel = null;
    private int actionCount = 0;
    public boolean isInCircleMode = false;
    private boolean guideShown = false;
    int keyboardFlags = 0;
    PendingIntent pendingIntent = null;
    private GalnoNoService.FloatTouchListener touchListener = new GalnoNoService.FloatTouchListener();
    private Runnable resetRunnable = new Runnable() {
        @Override
        public void run() {
            // delayStartTime is cleared before the position and visibility updates run.
            GalnoNoService.this.delayStartTime = 0L;
            GalnoNoService.updateDisplayPosition(GalnoNoService.this, 9, false);
            GalnoNoService.updateIconVisibilityFor(GalnoNoService.this, 0);
        }
    };
    String currentApp = null;
    private Runnable currentAppUpdater = new Runnable() {
        @Override
        public void run() {
            // Only a non-null name is stored and forwarded; null clears currentApp without sending
            // anything.
            String mm = GalnoNoService.this.actionHandler.getStringP1();
            if (mm != null) {
                GalnoNoService.this.currentApp = mm;
                GalnoNoService.this.actionHandler.sendStringV3(mm);
            } else {
                GalnoNoService.this.currentApp = null;
            }

        }
    };
    int dockEdge = 0;
    int guideOffsetY = 0;

    private boolean animating2 = false;
    private long lastShowTime = 0L;
    private CircleGuideContainer guideContainer;
    private Runnable guideShowRunnable;
    private Runnable guideHideRunnable;
    private boolean iconHidden;
    int appPanelMode;
    boolean appPanelPending;
    List pendingList;
    DataCallback appPanelCallback;
    Runnable appPanelRunnable;
    DataCallback nextAppPanelCallback;

    /**
     * Mutable layout snapshot passed by reference to the action panel and guide container, so
     * changes made there are seen here.
     */
    public static class FloatIconState {
        public int x;
        public int y;
        public int width;
        public int height;
        public int screenWidth;
        public int screenHeight;
        private int customStatusBarHeight;
        public boolean statusBarShown;
        public boolean landscape;
        public int navigationBarHeight;
        public int navigationBarWidth;
        public boolean navigationBarShown;
        public int rotation;
        /**
         * Both heights are read when the state object is built, so FooApp.appContext must be set
         * by then.
         */
        public int statusBarHeight = DisplayUtil.getStatusBarHeight(FooApp.appContext);
        public boolean isAnimating = false;
        public float positionRatio = 0.5F;
        public int edgeOffset = 0;
        public int defaultStatusBarHeight = DisplayUtil.getStatusBarHeight(FooApp.appContext);
        public int cutoutLeft = 0;
        public int cutoutRight = 0;
        public boolean dockEnabled = true;
        public boolean snapToEdge = true;

        static int readCustomStatusBarHeight(FloatIconState state) {
            return state.customStatusBarHeight;
        }

        /** 自定义高度大于 10 时优先使用，否则按状态栏是否显示取值 */
        public int getStatusBarOffset() {
            int height = customStatusBarHeight;
            // Values of 10 or less, including the default 0, count as unset.
            if (height > 10) {
                return height;
            }
            if (statusBarShown) {
                return statusBarHeight;
            }
            return 0;
        }

        public int getCustomStatusBarHeight() {
            return customStatusBarHeight;
        }

        public void setCustomStatusBarHeight(int height) {
            customStatusBarHeight = height;
        }
    }

    /**
     * 创建或返回 CircleRecoPanel 实例。
     */
    private CircleOverlayView createExtraPanel() {
        // Created lazily once. The listeners are attached only on that first creation, so later
        // calls return the same wired instance.
        if (this.circleController == null) {
            this.circleController = new CircleOverlayView(this.appContext);
            this.circleController.setCircleRecoListener(new RecoListener() {
                int retryCount = 0;

                @Override
                public void onCancel() {
                    onStop();
                }

                @Override
                public void onConfirm() {
                    if (!AppSettings2.getInstance().getBoolean("screen_capture_keep_icon", false)) {
                        GalnoNoService.this.closeCaptureUi();
                    } else {
                        GalnoNoService.this.showCaptureUi();
                    }
                }

                @Override
                public void onRetry() {
                    if (!GalnoNoService.isKeepInPlace(GalnoNoService.this)) {
                        FileLogger.log("handle Text onNoResult");
                        GalnoNoService.isLongPressing(GalnoNoService.this);
                    }
                }

                @Override
                public void onFailed() {
                    // Work is posted through handler, which starts out null. It must be assigned
                    // before the recognizer reports anything.
                    GalnoNoService.this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            GalnoNoService.this.clearCaptureOverlay();
                            GalnoNoService.this.showCaptureUi();
                        }
                    });
                }

                @Override
                public void onResult(ArrayList results, Bitmap thumbnail, boolean isPartial,
                                     boolean done, boolean timedOut, boolean ocrPending) {
                    GalnoNoService.this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            GalnoNoService.this.floatIcon.cancelRotateAnimation();
                            GalnoNoService.this.showCaptureUi();
                            ArrayList resultList = CandidateData.fromItems(results);
                            if (thumbnail != null) {
                                // The thumbnail entry goes after the text results. Its index is
                                // the bitmap's hashCode, and its bounds come from the controller's
                                // current rect.
                                CandidateData itemData = new CandidateData("", thumbnail, true);
                                itemData.index = thumbnail.hashCode();
                                itemData.bounds = GalnoNoService.getCircleController(GalnoNoService.this).getRect();
                                resultList.add(itemData);
                            }

                            // Puts a sticky, disabled loading entry first while OCR is still
                            // pending and the result is neither partial nor done. When done with a
                            // timeout, the same entry carries the timeout text instead.
                            if (!isPartial && !done && ocrPending) {
                                CandidateData itemData = new CandidateData(GalnoNoService.this.getString(R.string.loading));
                                itemData.sticky = true;
                                itemData.enabled = false;
                                resultList.add(0, itemData);
                            } else if (done && timedOut && ocrPending) {
                                CandidateData itemData = new CandidateData(GalnoNoService.this.getString(R.string.loading));
                                itemData.sticky = true;
                                itemData.enabled = false;
                                itemData.text = GalnoNoService.this.getString(R.string.ocr_timeout);
                                resultList.add(0, itemData);
                            }

                            // In this state the list is always sent, even when empty, and the
                            // flagged send below is skipped. Otherwise an empty list is not sent
                            // at all.
                            if (GalnoNoService.this.actionHandler.checkM1()) {
                                GalnoNoService.this.actionHandler.sendList(resultList);
                                return;
                            }

                            if (resultList.size() > 0) {
                                GalnoNoService.this.actionHandler.sendListFlag(resultList, GalnoNoService.isCircleVisible(GalnoNoService.this));
                            }
                        }
                    });
                }

                @Override
                public void onRectValidChanged(boolean valid) {
                    // The lock follows validity both ways. The layout is marked clean and the icon
                    // refreshed only when the rect becomes valid.
                    GalnoNoService.setLocked(GalnoNoService.this, valid);
                    if (valid) {
                        GalnoNoService.setLayoutDirty(GalnoNoService.this, false);
                        GalnoNoService.this.refreshFloatIcon();
                    }

                    WindowOverlayView mgr = GalnoNoService.this.actionManager;
                }

                @Override
                public void onStart() {
                    WindowOverlayView mgr = GalnoNoService.this.actionManager;
                    GalnoNoService.this.floatIcon.cancelRotateAnimation();
                    GalnoNoService.this.floatIcon.startRotate();
                    GalnoNoService.this.clearCaptureOverlay();
                }

                @Override
                public void onStop() {
                    GalnoNoService.this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            LogUtil.logError("GalnoNoService", "getCircleRecoPanel onStop is called");
                            GalnoNoService.getRefreshRunnable(GalnoNoService.this).run();
                            GalnoNoService.this.clearCaptureOverlay();
                            GalnoNoService.this.floatIcon.cancelRotateAsync();
                            // The capture UI returns only if the touch listener has not already
                            // handled the gesture.
                            if (!GalnoNoService.getTouchState(GalnoNoService.this).isHandled) {
                                GalnoNoService.this.showCaptureUi();
                            }

                        }
                    });
                }
            });
            this.circleController.setOnShowListener(new CircleOverlayView.ShowListener() {
                @Override
                public void onShow() {
                    GalnoNoService.notifyCircleShown(GalnoNoService.this);
                }

                @Override
                public void onHide(boolean hard) {
                    FooApp.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            WindowOverlayView mgr = GalnoNoService.this.actionManager;
                        }
                    });
                }
            });
            this.circleController.setCapturePermissionListener(new CaptureListener() {
                @Override
                public void cancel() {
                    FooAccessibilityService.getInstance();
                }

                // Returns false while ggBackEnabled is set, after sending flags and asking for
                // permission. The toast differs when the keyguard is locked. Otherwise the UI is
                // restored and true is returned.
                @Override
                public boolean isReady() {
                    GalnoNoService.this.clearCaptureOverlay();
                    if (GalnoNoService.this.ggBackEnabled) {
                        GalnoNoService.this.actionHandler.sendTwoFlags(true, true);
                        if (!ScreenUtils.isKeyguardLocked()) {
                            ToastUtils.showToast(R.string.ocr_allow_permission, 1);
                        } else {
                            ToastUtils.showToast(R.string.ocr_unlock_allow_permission, 1);
                        }
                        return false;
                    } else {
                        GalnoNoService.this.floatIcon.cancelRotateAsync();
                        GalnoNoService.this.showCaptureUi();
                        if (ScreenUtils.isKeyguardLocked()) {
                            ToastUtils.showToast(R.string.ocr_unlock_allow_permission, 1);
                        }
                        return true;
                    }
                }

                @Override
                public void setActive(boolean active) {
                    if (active) {
                        GalnoNoService.this.actionHandler.sendFlagQ(true);
                    }
                }
            });
        }
        return this.circleController;
    }

    private void initSettingsListener() {
        // Any earlier schedule is cancelled first. Static icons return with nothing rescheduled.
        this.cancelIconStyleUpdate();
        if (!FloatIconSettings.getInstance().isSlideIcon() && !FloatIconSettings.getInstance().isGifIcon()) {
            return;
        }
        // The broadcast goes to FooDaemonReceiver with the ICON_STYLE action once the delay runs
        // out.
        this.clearRunnable = new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(FooApp.appContext, FooDaemonReceiver.class);
                intent.setAction("com.galnono.android.intent.ICON_STYLE");
                FooApp.appContext.sendBroadcast(intent);
            }
        };
        if (FloatIconSettings.getInstance().isSlideIcon()) {
            // Relies on getCurrentIcon returning a SlideItem whenever isSlideIcon is true; any
            // other type throws ClassCastException here.
            FloatIconSettings.SlideItem currentSlide = (FloatIconSettings.SlideItem) FloatIconSettings.getInstance().getCurrentIcon();
            int intervalMs = currentSlide.intervalMs;
            // Intervals of 86400000 ms (24 hours) or longer are not timed from the last update.
            // They fire once at the end of the current day.
            if (intervalMs >= 86400000) {
                FooApp.mainHandler.postDelayed(this.clearRunnable, DateUtils.getDayEndMillis() - System.currentTimeMillis());
                return;
            }

            // The next refresh is due one interval after the last update. If that time is already
            // past, or more than one interval ahead of now, it restarts from now. This keeps the
            // posted delay between 0 and one interval.
            long nextUpdateTime = currentSlide.updateTime + (long) intervalMs;
            if (nextUpdateTime < System.currentTimeMillis() || nextUpdateTime > System.currentTimeMillis() + currentSlide.intervalMs) {
                nextUpdateTime = System.currentTimeMillis() + (long) currentSlide.intervalMs;
            }

            FooApp.mainHandler.postDelayed(this.clearRunnable, nextUpdateTime - System.currentTimeMillis());
        } else if (FloatIconSettings.getInstance().isGifIcon()) {
            FloatIconSettings.GifItem currentGif = (FloatIconSettings.GifItem) FloatIconSettings.getInstance().getCurrentIcon();
            // A GIF with a zero interval never schedules a refresh.
            if (currentGif.intervalMs != 0) {
                long nextUpdateTime = currentGif.updateTime + currentGif.getCycleMillis();
                if (nextUpdateTime < System.currentTimeMillis() || nextUpdateTime > System.currentTimeMillis() + currentGif.getCycleMillis()) {
                    nextUpdateTime = System.currentTimeMillis() + currentGif.getCycleMillis();
                }

                FooApp.mainHandler.postDelayed(this.clearRunnable, nextUpdateTime - System.currentTimeMillis());
            }
        }
    }

    static FloatTouchListener getTouchState(GalnoNoService service) {
        return service.touchListener;
    }

    static void setMainUi(GalnoNoService service, IconPositionDialog dialog) {
        service.mainUi = dialog;
    }

    static void invokePositionIconAt(GalnoNoService service, Point point) {
        service.positionIconAt(point);
    }

    /**
     * Each view is added only when not shown and removed only when shown. This keeps repeated
     * calls from adding a view to the window manager twice. The panel view is reconciled last,
     * through updateShadowView.
     */
    private void setWindowViewsShown(boolean show) {
        if (show) {
            if (!this.circleFrame.isShown()) {
                AndroidUtils.addWindowView(this.windowManager, this.circleFrame, this.dockLayoutParams);
            }
            if (!this.floatView.isShown()) {
                this.overlayWindowManager.addView(this.floatView, this.iconLayoutParams);
            }
        } else {
            if (this.circleFrame.isShown()) {
                AndroidUtils.removeWindowView(this.windowManager, this.circleFrame);
            }
            if (this.floatView.isShown()) {
                this.overlayWindowManager.removeViewImmediate(this.floatView);
            }
        }
        this.updateShadowView(show);
    }

    static WindowManager getOverlayWindowManager(GalnoNoService service) {
        return service.overlayWindowManager;
    }

    static void setPendingPackage2(GalnoNoService service, String pkg) {
        service.pendingPackage2 = pkg;
    }

    static void invokeResetIconState(GalnoNoService service) {
        service.resetIconState();
    }

    private void scheduleThumbnailRefresh() {
        Intent intent = new Intent(FooApp.appContext, FooDaemonReceiver.class);
        intent.setAction("com.galnono.android.intent.REFRESH_THUMBNAIL");
        // 33554432 即 PendingIntent.FLAG_MUTABLE，Android 12 起必须显式指定
        int flags = AndroidVersion.getSdkInt() >= 31 ? 33554432 : 0;
        PendingIntent refreshIntent = this.pendingIntent = PendingIntent.getBroadcast(FooApp.appContext, 0, intent, flags);
        AndroidUtils.setAlarm(FooApp.appContext, refreshIntent, 3600, false);
    }

    static boolean isIconHidden(GalnoNoService service) {
        return service.iconHidden;
    }

    static void setIconY(GalnoNoService service, int y) {
        service.iconY = y;
    }

    static void invokeMoveIcon(GalnoNoService service, int x, int y) {
        service.moveIcon(x, y);
    }

    /**
     * Maps the action type to a gesture mode and resolves the configured action for that mode. It
     * returns that action's drawable, or 0 when nothing matches. actionCount is reset first, so
     * results without a theme color, such as foo_icon, leave it at 0.
     */
    private int getIconResForAction(int actionType) {
        this.actionCount = 0;
        int mode;
        if (actionType == 2) {
            mode = 4;
        } else if (actionType == 1) {
            mode = 5;
        } else if (actionType == 4) {
            mode = 1;
        } else if (actionType == 10) {
            mode = 3;
        } else if (actionType == 22) {
            mode = 2;
        } else {
            // Type 3 has no gesture mode. It yields an icon only while inputFocused is set, and
            // then uses a fixed color value instead of a theme lookup.
            if (actionType == 3 && this.inputFocused) {
                this.actionCount = -16611119;
                return R.drawable.foo_position;
            }
            return 0;
        }
        // A configured gesture item wins; mapActionCode is the fallback when none is stored for
        // this mode.
        GestureConfig.GestureItem item = GestureConfig.findItem(mode);
        if (item != null) {
            actionType = item.action;
        } else {
            actionType = GestureConfig.mapActionCode(mode);
        }

        if (actionType == 2) {
            this.actionCount = ThemeColorMap.getThemeColor(R.drawable.foo_back);
            return R.drawable.foo_back;
        } else if (actionType == 3) {
            this.actionCount = ThemeColorMap.getThemeColor(R.drawable.foo_home);
            return R.drawable.foo_home;
        } else if (actionType == 5) {
            this.actionCount = ThemeColorMap.getThemeColor(R.drawable.foo_notification_bar);
            return R.drawable.foo_notification_bar;
        } else if (actionType == 4) {
            this.actionCount = ThemeColorMap.getThemeColor(R.drawable.foo_lately);
            return R.drawable.foo_lately;
        } else if (actionType == 8) {
            this.actionCount = ThemeColorMap.getThemeColor(R.drawable.foo_switch);
            return R.drawable.foo_switch;
        } else if (actionType == 9) {
            return R.drawable.foo_icon;
        } else if (actionType == 7) {
            this.actionCount = ThemeColorMap.getThemeColor(R.drawable.foo_preapp);
            return R.drawable.foo_preapp;
        } else if (actionType == 1) {
            this.actionCount = ThemeColorMap.getThemeColor(R.drawable.foo_open_app);
            return R.drawable.foo_open_app;
        }
        return 0;
    }

    private void updateShadowView(boolean show) {
        // The panel stays hidden while animating, when show is false, or in circle mode with bit 4
        // of keyboardFlags set. lastShowTime changes only when the panel is going to be visible.
        boolean needHide = this.layoutState.isAnimating || !show;
        if (!needHide) {
            if (this.isInCircleMode && (this.keyboardFlags & 4) != 0) {
                needHide = true;
            } else {
                this.lastShowTime = System.currentTimeMillis();
            }
        }
        if (needHide) {
            if (this.panelView.isShown()) {
                this.overlayWindowManager.removeViewImmediate(this.panelView);
            }
        } else if (!this.panelView.isShown()) {
            this.overlayWindowManager.addView(this.panelView, this.panelLayoutParams);
        }
    }

    static boolean isAnimating2(GalnoNoService service) {
        return service.animating2;
    }

    static void setHideOptionFlag(GalnoNoService service, int flag) {
        service.hideOptionFlag = flag;
    }

    static void invokeInitAppPanelAsync(GalnoNoService service, boolean flag, DataCallback callback) {
        service.initAppPanelAsync(flag, callback);
    }

    /**
     * Returns null when no service is running. It assumes the shared instance is a GalnoNoService,
     * since the cast throws otherwise.
     */
    public static GalnoNoService getInstance() {
        LocalSocketService instance = LocalSocketService.instance;
        if (instance != null) {
            return (GalnoNoService) instance;
        }
        return null;
    }

    /**
     * The panel is used only when WRITE_SECURE_SETTINGS is granted and the recorder is available;
     * otherwise a permission request is raised with code 1028. The panel is inflated and attached
     * once, but its action set is replaced on every call.
     */
    private void showActionPanel(Runnable runnable, boolean flag, ActionSet actionSet) {
        if (ActionRecorder.isAccessibilityOn(FooApp.appContext)) {
            FooAccessibilityService.getInstance();
        }
        if (RootShell.isPermissionGranted("android.permission.WRITE_SECURE_SETTINGS") && ActionRecorder.isAvailable(true)) {
            if (this.actionPanel == null) {
                this.actionPanel = (ActionPanel) ThemeLayoutInflater.from(this.appContext).inflate(R.layout.actionset_panel, null);
                this.actionPanel.attachTo(this.windowManager, this.actionHandler);
            }
            this.actionPanel.setActionSet(actionSet);
            this.actionPanel.show(this.windowManager, runnable, this.layoutState, flag);
            return;
        }
        PermissionRequestActivity.requestPermission(this, ResourceUtil.getString(R.string.record_action),
                Boolean.FALSE, 1028, false);
    }

    static Runnable getResetRunnable(GalnoNoService service) {
        return service.resetRunnable;
    }

    static void setItemList(GalnoNoService service, ArrayList list) {
        service.itemList = list;
    }

    static int invokeCalculatePosition(GalnoNoService service, long time, int x, int y, int mode) {
        return service.calculatePosition(time, x, y, mode);
    }

    static FloatIconView getLeftIcon(GalnoNoService service) {
        return service.leftIcon;
    }

    static void setIconOffsetY(GalnoNoService service, int offset) {
        service.iconOffsetY = offset;
    }

    static void invokeInitSettingsListener(GalnoNoService service) {
        service.initSettingsListener();
    }

    /**
     * Places the circle hint next to the icon, using a 50dp triangle and a 10dp offset on each
     * axis. It reads circleController, so that controller must already exist.
     */
    private Point computeCirclePoint(int offsetX, int offsetY) {
        int triangleSize = ViewDimens.dpToPx(50);
        int triangleHeight = ViewDimens.dpToPx(50);
        int yPos = offsetY + ViewDimens.dpToPx(10);
        int xPos = ViewDimens.dpToPx(10) + offsetX;
        Point pos = new Point();
        int maxX = this.layoutState.screenWidth - this.layoutState.width - triangleSize - this.circleController.hintMargin;
        if (xPos >= maxX) {
            int halfSize = triangleSize / 2;
            pos.x = this.floatIcon.getTargetX(false) + offsetX - this.dockEdge - halfSize;
            float ratio = this.layoutState.screenWidth - maxX + halfSize;
            // The added term works out to the overshoot xPos - maxX, up to float rounding. For
            // example, with screenWidth 1080, width 150, triangle 150 and hintMargin 30, maxX is
            // 750. An xPos of 800 gives ratio 405, which adds about 50.
            pos.x = pos.x + (int) (ratio * ((xPos - maxX) * 1.0F / ratio));
        } else {
            pos.x = this.floatIcon.getTargetX(false) + offsetX - this.dockEdge - triangleSize / 2;
        }

        // Near the bottom the point mirrors around the screen height, e.g. yPos 1900 on a 2000
        // screen gives 1800. It is capped at the circle's height once that height is known to be
        // positive. Elsewhere the hint sits hintWidth plus the triangle height above yPos.
        if (yPos >= this.layoutState.screenHeight - (this.circleController.hintWidth + triangleHeight)) {
            pos.y = yPos * 2 - this.layoutState.screenHeight;
            if (this.circleController.getHeight() > 0 && pos.y >= this.circleController.getHeight()) {
                pos.y = this.circleController.getHeight();
            }

        } else {
            pos.y = yPos - this.circleController.hintWidth - triangleHeight;
        }
        return pos;
    }

    /**
     * Any previous guide is removed first. Nothing is shown when the icon is missing, hidden or
     * animating.
     */
    private void showCircleGuide(int type) {
        this.removeGuideContainer();
        if (this.floatIcon != null && this.floatIcon.isShown() && !this.layoutState.isAnimating) {
            if (this.guideContainer == null) {
                this.guideContainer = (CircleGuideContainer) ThemeLayoutInflater.from(this).inflate(R.layout.circle_guide_container, null);
                this.guideContainer.setOnDismissListener(new CircleGuideContainer.DismissListener() {
                    @Override
                    public void onDismiss() {
                        GalnoNoService.this.floatIcon.setIconImageStyle(FloatIconView.ImageStyle.DEF);
                        // Clearing the field on dismiss makes the next call inflate a fresh
                        // container.
                        GalnoNoService.setGuideContainer(GalnoNoService.this, null);
                    }
                });
            }

            if (this.floatIcon != null && this.floatIcon.getParent() == null) {
                this.addGuideContainer();
            }

            // Types 3, 4 and 5 make the icon transparent and type 1 focuses it. Other types keep
            // the current style.
            if (type != 3 && type != 4 && type != 5) {
                if (type == 1) {
                    this.floatIcon.setIconImageStyle(FloatIconView.ImageStyle.FOCUS);
                }
            } else {
                this.floatIcon.setIconImageStyle(FloatIconView.ImageStyle.TRANSPARENT);
            }

            this.guideContainer.show(this.windowManager, this.layoutState, this.floatIcon.isLeftSide(), type);
        }
    }

    static int getIconY(GalnoNoService service) {
        return service.iconY;
    }

    static void setCircleController(GalnoNoService service, CircleOverlayView controller) {
        service.circleController = controller;
    }

    static void invokeSetWindowViewsShown(GalnoNoService service, boolean show) {
        service.setWindowViewsShown(show);
    }

    /**
     * getRealSize reports the full display, without subtracting system bars.
     */
    public static Point getRealDisplaySize(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point point = new Point();
        display.getRealSize(point);
        return point;
    }

    /** 显示权限引导对话框。 */
    private void showGuideDialog() {
        AppSettings2.getInstance().setFlagBits("guide_pms_flag", 134217728);
        BaseDialog guideDialog = new GestureGuideDialog(FooApp.appContext, FooApp.tag);
        guideDialog.setForceScreenOrientation(1);
        guideDialog.setDismissListener(new DismissListener2() {
            @Override
            public void onDismiss() {
                // Flags are re-read at dismiss time. The second bit makes the follow-up dialog
                // appear at most once, and only when the device check passes. That dialog cannot
                // be cancelled or dismissed by touching outside.
                int guideFlags = AppSettings2.getInstance().getIntPref("guide_pms_flag", 0);
                if (DeviceUtils.isHuawei() && (guideFlags & 268435456) == 0) {
                    AppSettings2.getInstance().setIntPref("guide_pms_flag", guideFlags | 268435456);
                    BaseDialog whiteDialog = new WhiteListDialog2(FooApp.appContext, FooApp.tag, true);
                    whiteDialog.setEnableOutsideDismiss(false);
                    whiteDialog.setCancelable(false);
                    whiteDialog.show();
                }

            }
        });
        guideDialog.show();
    }

    static int getHideOptionFlag(GalnoNoService service) {
        return service.hideOptionFlag;
    }

    static void setDragging(GalnoNoService service, boolean dragging) {
        service.isDragging = dragging;
    }

    static void invokeUpdateShadowView(GalnoNoService service, boolean show) {
        service.updateShadowView(show);
    }
}

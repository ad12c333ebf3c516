package com.galnono.android.galnono.fvprocess;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.inputmethodservice.InputMethodService;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import accessibility.input.ActionController;
import accessibility.input.ActionList;
import listener.DismissListener2;
import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.LocalSocketService;
import com.galnono.android.dialog.BaseDialog;
import com.galnono.android.dialog.MessageDialog;
import com.galnono.android.fooclasses.CircleImageView;
import com.galnono.android.galnono.DelayedIntentQueue;
import com.galnono.android.galnono.IconPositionDialog;
import com.galnono.android.galnono.guide.PermissionRequestActivity;
import com.galnono.android.galnono.guide.VendorSettingsHelper;
import com.galnono.android.galnono.screencapture.MultiCapturePanel;
import com.galnono.android.galnono.screencapture.ScreenRecorderManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import app.capture.CircleOverlayView;
import app.permission2.PermissionCallback;
import app.permission2.PermissionManager;
import remote.RemoteHandler;
import session.ServiceSession;
import system.SystemUtils;
import app.util2.AndroidUtils;
import utils.AppList;
import utils.DeviceUtils;
import app.util2.DisplayUtil;
import app.util2.LogUtil;
import app.util2.ResourceUtil;
import utils.StateChecker;
import app.util2.ToastUtils;
import app.util2.ViewDimens;

public class GalnoNoService extends LocalSocketService {
    public static boolean bindFailedShown;
    private static int serviceState;
    private WindowManager windowManager;
    private WindowManager overlayWindowManager;
    private int guideOffset;
    private CircleOverlayView extraPanel;
    private int guideIndex;
    private FrameLayout appContainer;
    private ImageView edgeIcon;
    public WindowManager.LayoutParams edgeLayoutParams;
    private IconPositionDialog actionMenu;
    private Runnable pendingRunnable;
    private View detectView;
    private WindowManager.LayoutParams detectParams;
    private View topDetectView;
    private WindowManager.LayoutParams topDetectParams;
    FloatIconView activeFloat;
    String currentIme;
    private FloatIconView leftFloat;
    private FloatIconView rightFloat;
    private CircleImageView actionHintView;
    private WindowManager.LayoutParams actionHintParams;
    public FloatIconState layoutState = new FloatIconState();
    private int topDetectMode = -1;
    boolean iconMoving = false;
    private boolean actionHintShown = false;
    private int actionHintRes = 0;
    Handler handler = null;
    protected boolean touchActive = false;
    private int displayState = 0;
    private boolean layoutLocked = false;
    private boolean edgeExpanded = false;
    private int edgeHiddenWidth = 12;
    private boolean ready = false;
    private boolean suspended = false;
    private int iconIndex = 0;
    public final ActionHandler actionHandler = new ActionHandler(this);
    private ArrayList pendingList = null;
    private MultiCapturePanel capturePanel = null;
    private int captureCount = 0;
    private boolean captureStarted = false;
    protected ActionCallback callback = new ActionCallback();
    private boolean hintEnabled = false;
    /**
     * Marks an app switch as in progress before refreshing the hint, so the hint is not
     * suppressed.
     */
    Runnable showHintRunnable = new Runnable() {
        @Override
        public void run() {
            GalnoNoService.setInAppSwitch(GalnoNoService.this, true);
            GalnoNoService service = GalnoNoService.this;
            GalnoNoService.updateIconVisibility(service, GalnoNoService.getDisplayFlag(service));
        }
    };
    Runnable clearOcrRunnable = new Runnable() {
        @Override
        public void run() {
            GalnoNoService.this.handleOcrResult(false, null, false, null);
        }
    };
    private CircleAppContainer circleAppContainer = null;
    private AppList.Item selectedAppItem = null;
    private String lastPackageName = null;
    private int lastAppIndex = -1;
    private String selectedPackage = null;
    private boolean selectionConfirmed = false;
    String pendingText = null;
    /**
     * Marks the service active, then shows deferred content 100 ms later.
     */
    protected Runnable activateRunnable = new Runnable() {
        @Override
        public void run() {
            GalnoNoService service = GalnoNoService.this;
            service.active = true;
            service.handler.postDelayed(service.deferredShowRunnable, 100L);
        }
    };
    private boolean inAppSwitch = false;
    private long lastSwitchTime = 0L;
    private int pendingCount = 0;
    private ServiceSession session = null;
    private int hintBgColor = 0;
    private FloatTouchListener touchState = new FloatTouchListener();
    long lastEventTime = 0L;
    int eventCount = 0;
    private boolean firstStart = true;
    private boolean serviceStarted = false;
    private boolean serviceStopping = false;
    boolean actMenuShown = false;
    boolean menuPending = false;
    private Thread workerThread = null;
    public boolean stopped = false;
    private boolean iconsHidden;
    private Runnable typeChangedRunnable;
    Runnable typeCheckRunnable;
    private boolean pendingRecreate;
    private boolean keyguardShown;
    private CircleGuideContainer circleGuide;
    private View recordOverlay;
    boolean screenOn;
    ActionController actionController;
    ContentObserver imeObserver;
    public boolean changeKeyboardBySelf;
    SparseArray taskMap;
    AtomicInteger taskCounter;
    Runnable retryRunnable;
    boolean retryPending;
    Runnable finishRunnable;

    public static class FloatIconState {
        public int startX;
        public int startY;
        public int width;
        public int anchorMode;
        public int screenWidth;
        public int screenHeight;
        private int height;
        public boolean isDocked;
        public boolean locked;
        public int defaultContentTop;
        public int offsetY;
        public boolean isHidden;
        public int alpha;
        /**
         * defaultHeight and defaultSize are both taken from the status bar height when the state
         * is constructed.
         */
        public int defaultHeight = DisplayUtil.getStatusBarHeight(FooApp.context);
        public boolean visible = false;
        public float alpha2 = 0.5F;
        public int mode = 0;
        public int defaultSize = DisplayUtil.getStatusBarHeight(FooApp.context);
        public int lastX = 0;
        public int lastY = 0;
        public boolean enabled = true;
        public boolean isAnimating = true;

        static int heightOf(FloatIconState state) {
            return state.height;
        }

        /**
         * Heights of 10 or less count as unset. A docked icon then falls back to defaultHeight,
         * and any other icon reports 0.
         */
        public int getEffectiveHeight() {
            int h = height;
            if (h > 10) {
                return h;
            }
            if (isDocked) {
                return defaultHeight;
            }
            return 0;
        }

        public int getHeight() {
            return height;
        }

        public void setHeight(int h) {
            height = h;
        }
    }

    private void showIconPositionGuide() {
        // Returns early if the dialog is already up, so a second call never stacks a second
        // dialog.
        BaseDialog dialog = this.actionMenu;
        if (dialog != null && dialog.isShown()) {
            return;
        }
        // This flag bit is set when the dialog opens. A different bit, 4194304, is set when it is
        // dismissed.
        AppSettings2.getInstance().setFlagBits("guide_pms_flag", 2097152);

        (this.actionMenu = new IconPositionDialog(getApplicationContext(), new IconPositionDialog.Listener() {
            @Override
            public void onPositionChanged(int i, boolean needWaitChange, int topPixels) {
                // Positions 0 and 1 mean a single side, and that side is saved as the gravity for
                // both orientations. Any other position means icons on both sides.
                if (i != 0 && i != 1) {
                    AppSettings2.getInstance().setBooleanPref("float_on_both_side", true);
                } else {
                    AppSettings2.getInstance().setBooleanPref("float_on_both_side", false);
                    AppSettings2.getInstance().setFloatGravity(true, i);
                    AppSettings2.getInstance().setFloatGravity(false, i);
                }

                if (needWaitChange) {
                    GalnoNoService service = GalnoNoService.this;
                    FloatIconState state = service.layoutState;
                    // The icon is only moved to topPixels in portrait, where height exceeds width.
                    if (state.screenHeight > state.screenWidth) {
                        GalnoNoService.updateIconBounds(service, service.activeFloat.getTargetX(false), topPixels);
                    }
                }

                FloatIconState state = GalnoNoService.this.layoutState;
                // The icons are rebuilt on the left when the current orientation's gravity is 0.
                GalnoNoService.reinitIcons(GalnoNoService.this,
                        AppSettings2.getInstance().getFloatGravity(state.screenWidth > state.screenHeight) == 0);
            }

            @Override
            public void onCustomize() {
            }

        }, false, DisplayUtil.isPortrait(), FooApp.themeRes, false)).setForceScreenOrientation(1);
        this.actionMenu.setDismissListener(new DismissListener2() {
            @Override
            public void onDismiss() {
                // Dismissing clears the pending task, restores the normal drag listener on both
                // icons, and moves on to the next guide step.
                GalnoNoService.setPendingTask(GalnoNoService.this, null);
                GalnoNoService.getBackupFloatIcon(GalnoNoService.this).setOnTouchListener(GalnoNoService.getTouchState(GalnoNoService.this));
                GalnoNoService.getRightIcon(GalnoNoService.this).setOnTouchListener(GalnoNoService.getTouchState(GalnoNoService.this));
                AppSettings2.getInstance().setFlagBits("guide_pms_flag", 4194304);
                GalnoNoService.showGuideDialog(GalnoNoService.this);
            }
        });
        this.actionMenu.setTitle(TextUtils.concat(ResourceUtil.getString(com.galnono.android.galnono.fvvideoplayer.R.string.menu_setting), "-",
                ResourceUtil.getString(com.galnono.android.galnono.fvvideoplayer.R.string.setting_main_icon),
                "-", ResourceUtil.getString(com.galnono.android.galnono.fvvideoplayer.R.string.setting_set_icon_pos)).toString());
        // The dialog is shown before the touch listeners are swapped. The swapped listeners stay
        // in place until the dismiss listener restores the normal ones.
        this.actionMenu.show();
        refreshLayout();

        // While the dialog is open, touching an icon only shows a hint instead of dragging it
        View.OnTouchListener cancelListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ToastUtils.show(com.galnono.android.galnono.fvvideoplayer.R.string.guide_set_position_toast, 1);
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    FloatIconView iconView = GalnoNoService.getBackupFloatIcon(GalnoNoService.this);
                    FloatIconView.ImageStyle style = FloatIconView.ImageStyle.DEF;
                    iconView.setIconImageStyle(style);
                    GalnoNoService.getRightIcon(GalnoNoService.this).setIconImageStyle(style);
                }
                // Every event is consumed, so the icons cannot be dragged while the dialog is
                // open.
                return true;
            }
        };

        this.leftFloat.setOnTouchListener(cancelListener);
        this.rightFloat.setOnTouchListener(cancelListener);
    }

    static ArrayList getPendingList(GalnoNoService service) {
        return service.pendingList;
    }

    static void setCaptureStarted(GalnoNoService service, boolean started) {
        service.captureStarted = started;
    }

    static void postWhenReady(GalnoNoService service, Runnable runnable, boolean z3, ActionList actionList) {
        service.postWhenReady(runnable, z3, actionList);
    }

    private void loadSavedIconPosition() {
        boolean isLandscape = layoutState.screenWidth > layoutState.screenHeight;
        int[] position = isLandscape ? AppSettings2.getInstance().getLandLayoutPosition() : AppSettings2.getInstance().getPortLayoutPosition();

        // Position values of -1 mean nothing has been saved for this orientation yet.
        int savedX = position[0];
        Log.e("BBB", "get savedXY :" + savedX + "," + position[1]);
        if (savedX == -1) {
            if (AppSettings2.getInstance().getFloatGravity(isLandscape) == 0) {
                savedX = 0;
            } else {
                // The right edge is screenWidth - width + lastX. For example, with screenWidth
                // 1080, width 120 and lastX 0 the icon sits at x 960.
                savedX = layoutState.screenWidth - layoutState.width + layoutState.lastX;
            }
        } else if (savedX >= layoutState.screenWidth - layoutState.width + layoutState.lastX) {
            savedX = layoutState.screenWidth - layoutState.width + layoutState.lastX;
        }
        layoutState.startX = savedX;

        int savedY = position[1];
        if (savedY == -1) {
            // The default Y is the status bar height plus half the screen height, or 46.7% of it
            // in landscape. For example, in portrait a height of 2000 with a 60 px status bar
            // gives 60 + 1000 = 1060. In landscape a height of 1080 gives 60 + 504 = 564.
            int offset = (int) (layoutState.screenHeight * (isLandscape ? 0.467F : 0.5F));
            savedY = (layoutState.defaultHeight == 0 ? DisplayUtil.getStatusBarHeight(FooApp.context)
                    : layoutState.defaultHeight) + offset;
        }

        layoutState.startY = savedY;
        // Y is clamped to [0, screenHeight - width]. The icon width is used as the vertical extent
        // here.
        if (savedY < 0) {
            layoutState.startY = 0;
        } else if (savedY > layoutState.screenHeight - layoutState.width) {
            layoutState.startY = layoutState.screenHeight - layoutState.width;
        }

        // The clamped value is kept as defaultContentTop. offsetY is added only after clamping, so
        // the final startY can fall outside the clamped range.
        layoutState.defaultContentTop = layoutState.startY;
        layoutState.alpha = layoutState.startX;
        layoutState.startY = layoutState.defaultContentTop + layoutState.offsetY;
        Log.e("BBB", "\u8bfb\u53d6iconPos\u4f4d\u7f6e:" + layoutState.startX + "," + layoutState.startY);
    }

    static int getDisplayState(GalnoNoService service) {
        return service.displayState;
    }

    static void setPendingRecreate(GalnoNoService service, boolean pending) {
        service.pendingRecreate = pending;
    }

    static void showCircleGuide(GalnoNoService service, int i3) {
        service.showCircleGuide(i3);
    }

    private int[] getTopDetectLocation() {
        int[] location = new int[2];
        topDetectView.getLocationOnScreen(location);
        LogUtil.logError("GalnoNoService", "getTopDetectViewLocation location[1] = " + location[1]);
        int mode = this.topDetectMode;
        // In mode 0 the top is always reported as 0. In mode 1 a measured 0 is replaced by the
        // icon height. Every other mode returns the measured location as is.
        if (mode == 0) {
            location[1] = 0;
            return location;
        }
        if (mode == 1 && location[1] == 0) {
            location[1] = getIconHeight();
        }
        return location;
    }

    private void updateIconVisibility(int action) {
        // Nothing changes while the guide is enabled, including hiding a hint that is already
        // shown.
        if (!isGuideEnabled()) {
            if (actionHintView.getVisibility() != View.VISIBLE) {
                actionHintView.setVisibility(View.VISIBLE);
            }

            // A resource id of 0 means this action has no hint, so the hint is removed.
            int iconRes = getIconResForAction(action);
            boolean show = iconRes != 0;

            // When no touch is active and hints are enabled, the hint is suppressed unless an app
            // switch is in progress. showHintRunnable sets that flag before calling here.
            if (!this.touchActive && show && this.hintEnabled && !this.inAppSwitch) {
                show = false;
            }

            if (show) {
                // actionHintRes caches the drawable that is currently loaded. The drawable and
                // background are only reloaded when the action's resource changes.
                if (actionHintRes != iconRes) {
                    actionHintView.setImageDrawable(ResourceUtil.getDrawable(iconRes));
                    int bgColor = hintBgColor;
                    if (bgColor != 0) {
                        actionHintView.setBgByTheme(true, bgColor);
                    } else {
                        actionHintView.setBgByTheme(false, 0);
                    }
                    actionHintRes = iconRes;
                }

                // A left-side icon shows the hint just past its right edge, offset by the icon
                // width. A right-side icon shows it 24 dp to its left. In both cases it sits 24 dp
                // above the icon.
                actionHintParams.x = activeFloat.isLeftSide()
                        ? activeFloat.getLayoutParamsX() + layoutState.width
                        : activeFloat.getLayoutParamsX() - ViewDimens.toPixels(this, 24);
                actionHintParams.y = activeFloat.getLayoutParamsY() - ViewDimens.toPixels(this, 24);

                // actionHintShown records whether the view is attached to the window. It picks
                // update versus add, and it must be cleared on removal so the next show adds the
                // view again.
                if (actionHintShown) {
                    AndroidUtils.updateViewSafe(windowManager, actionHintView, actionHintParams);
                    return;
                }
                AndroidUtils.addViewToWindow(windowManager, actionHintView, actionHintParams);
                actionHintShown = true;
                return;
            }
            if (actionHintShown) {
                AndroidUtils.removeViewImmediateSafe(windowManager, actionHintView);
                actionHintShown = false;
            }
        }
    }

    static ServiceSession getSession(GalnoNoService service) {
        return service.session;
    }

    static void setLastSwitchTime(GalnoNoService service, long time) {
        service.lastSwitchTime = time;
    }

    static void showGuideDialog(GalnoNoService service) {
        service.showGuideDialog();
    }

    private boolean handleSpecialKey(int keyCode) {
        // Each key code hides the app container and dispatches a fixed action index, which is also
        // stored in iconIndex. Unmatched codes return false so the caller can handle them.
        if (keyCode == 114) {
            circleAppContainer.hide(overlayWindowManager);
            dispatchAction(iconIndex, true);
            return true;
        } else if (keyCode == 116) {
            this.iconIndex = 0;
            hideAppContainer();
            return true;
        } else if (keyCode == 129) {
            circleAppContainer.hide(overlayWindowManager);
            this.iconIndex = 21;
            dispatchAction(21, true);
            return true;
        } else if (keyCode == 119) {
            circleAppContainer.hide(overlayWindowManager);
            this.iconIndex = 16;
            // The selection is copied before dispatching action 16 so that action can read it. The
            // confirmation flag starts false for the new selection.
            this.selectedAppItem = circleAppContainer.selectedItem;
            this.selectedPackage = CircleAppContainer.selectedPackage;
            this.selectionConfirmed = false;
            dispatchAction(16, true);
            return true;
        } else if (keyCode == 122) {
            this.iconIndex = 0;
            activeFloat.setDraggingFlag(false);
            circleAppContainer.hide(overlayWindowManager);
            String msg = ResourceUtil.getString(com.galnono.android.galnono.fvvideoplayer.R.string.action_long_press) + " : "
                    + ResourceUtil.getString(com.galnono.android.galnono.fvvideoplayer.R.string.app_switcher);
            PermissionRequestActivity.request(this, msg, Boolean.FALSE, 4, false);
            return true;
        } else if (keyCode == 133) {
            circleAppContainer.hide(overlayWindowManager);
            this.iconIndex = 37;
            dispatchAction(37, true);
            return true;
        } else if (keyCode == 125) {
            circleAppContainer.hide(overlayWindowManager);
            this.iconIndex = 36;
            dispatchAction(36, true);
            return true;
        } else if (keyCode == 135) {
            circleAppContainer.hide(overlayWindowManager);
            this.iconIndex = 39;
            dispatchAction(39, true);
            return true;
        } else if (keyCode == 136) {
            circleAppContainer.hide(overlayWindowManager);
            this.iconIndex = 40;
            dispatchAction(40, true);
            return true;
        } else if (keyCode == 137) {
            this.iconIndex = 41;
            dispatchAction(41, true);
            return true;
        } else if (keyCode == 139) {
            circleAppContainer.hide(overlayWindowManager);
            this.iconIndex = 43;
            dispatchAction(43, true);
            return true;
        }
        return false;
    }

    static MultiCapturePanel getCapturePanel(GalnoNoService service) {
        return service.capturePanel;
    }

    static void setIconsHidden(GalnoNoService service, boolean hidden) {
        service.iconsHidden = hidden;
    }

    static void updateIconVisibility(GalnoNoService service, int action) {
        service.updateIconVisibility(action);
    }

    private boolean isTopDetectDisabled() {
        return false;
    }

    static CircleOverlayView getExtraPanel(GalnoNoService service) {
        return service.extraPanel;
    }

    static void setSuspended(GalnoNoService service, boolean value) {
        service.suspended = value;
    }

    static void stopAll(GalnoNoService service) {
        service.stopAll();
    }

    static boolean isLayoutLocked(GalnoNoService service) {
        return service.layoutLocked;
    }

    static void setActionHintRes(GalnoNoService service, int res) {
        service.actionHintRes = res;
    }

    static void cancelPendingRunnable(GalnoNoService service) {
        service.cancelPendingRunnable();
    }

    private void dismissCircleGuide() {
        CircleGuideContainer container = circleGuide;
        if (container != null) {
            container.dismiss();
            circleGuide = null;
        }
    }

    public static void startFooService(Context context, Intent intent) {
        if (!FooApp.serviceDisabled) {
            // The callback calls startFooService again only once the permissions are granted, and
            // the whole check runs again then. If they are still missing, app details are opened
            // only when shouldOpenSettings allows it.
            if (!PermissionManager.getInstance().hasPermissions()) {
                // Ask for the missing permissions first and retry once they are granted
                PermissionManager.getInstance().request(PermissionManager.getRequiredPermissions(), new PermissionCallback() {
                    @Override
                    public void onResult(HashMap map) {
                        if (!PermissionManager.getInstance().hasPermissions()) {
                            if (shouldOpenSettings(PermissionManager.getRequiredPermissions())) {
                                Context ctx = context;
                                SystemUtils.openAppDetails(ctx, ctx.getPackageName());
                            }
                            return;
                        }
                        GalnoNoService.startFooService(context, intent);
                    }
                }, true, new Runnable() {
                    @Override
                    public void run() {}
                }, context, FooApp.themeRes, null, false, null);
                return;
            }
            // startService returns null when the service cannot be started. The static
            // bindFailedShown flag keeps this to one dialog at a time, and the flag is reset on
            // dismiss so a later failure can show it again.
            if (context.startService(intent) == null && !bindFailedShown && DeviceUtils.hasAutoLaunchSetting()) {
                bindFailedShown = true;
                MessageDialog dialog = new MessageDialog(context,
                        ResourceUtil.getString(com.galnono.android.galnono.fvvideoplayer.R.string.action_hint),
                        ResourceUtil.getString(com.galnono.android.galnono.fvvideoplayer.R.string.task_fail) + " "
                        + ResourceUtil.getString(com.galnono.android.galnono.fvvideoplayer.R.string.service_bind_failed), null);
                dialog.setDefaultNegativeButton();
                dialog.setPositiveButton(com.galnono.android.galnono.fvvideoplayer.R.string.button_confirm,
                        new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        VendorSettingsHelper.open(context, "auto_launch");
                    }
                });
                dialog.setDismissListener(new DismissListener2() {
                    @Override
                    public void onDismiss() {
                        GalnoNoService.bindFailedShown = false;
                    }
                });
                dialog.show();
            }
        }
    }

    static boolean isCaptureStarted(GalnoNoService service) {
        return service.captureStarted;
    }

    static void setRecordOverlay(GalnoNoService service, View view) {
        service.recordOverlay = view;
    }

    static void switchActiveIcon(GalnoNoService service, boolean z3) {
        service.switchActiveIcon(z3);
    }

    /**
     * Does nothing if the edge is already collapsed.
     */
    private void collapseEdge() {
        if (!edgeExpanded) {
            return;
        }
        WindowManager.LayoutParams params = edgeLayoutParams;
        // A negative x pushes the container edgeHiddenWidth pixels off the left of the screen.
        params.x = -edgeHiddenWidth;
        params.y = layoutState.startY;
        AndroidUtils.updateViewSafe(windowManager, appContainer, params);
        edgeIcon.setVisibility(View.INVISIBLE);
        edgeExpanded = false;
    }

    private void registerImeObserver() {
        // currentIme is meant to hold the last input method that is not our own. It is the target
        // used to switch back.
        String ime = AndroidUtils.getDefaultInputMethod();
        currentIme = ime;
        if (ime == null || ime.contains("galnono")) {
            // Remember the first input method that is not our own
            List<InputMethodInfo> inputMethodList = ((InputMethodManager) FooApp.context.getSystemService("input_method"))
                    .getInputMethodList();
            // If every listed method is our own, currentIme keeps its earlier value, which may be
            // null or our own id.
            for (int i = 0; i < inputMethodList.size(); i++) {
                if (!inputMethodList.get(i).getId().contains("galnono")) {
                    currentIme = inputMethodList.get(i).getId();
                    break;
                }
            }
        }
        // The observer is created only once and is reused by later calls.
        if (imeObserver == null) {
            imeObserver = new ContentObserver(handler) {
                @Override
                public void onChange(boolean selfChange, Uri uri) {
                    String newIme = AndroidUtils.getDefaultInputMethod();
                    LogUtil.logError("EEE",
                            "currentIME:" + GalnoNoService.this.currentIme + ", changeTo:" + newIme + ", changeKeyboardBySelf is:"
                            + GalnoNoService.this.changeKeyboardBySelf);
                    // Empty values are ignored, and currentIme is only replaced by a method that
                    // is not our own.
                    if (!AndroidUtils.isEmpty(newIme)) {
                        boolean isOwnIme = newIme.contains("galnono");
                        String previousIme = GalnoNoService.this.currentIme;
                        boolean wasOwnIme = previousIme != null && previousIme.contains("galnono");
                        if (!isOwnIme) {
                            GalnoNoService.this.currentIme = newIme;
                        }
                        // Switching to our keyboard from outside is not supported: switch back
                        if (!GalnoNoService.this.changeKeyboardBySelf && isOwnIme && !wasOwnIme) {
                            ToastUtils.show(com.galnono.android.galnono.fvvideoplayer.R.string.msg_operation_unsupported, 1);
                            // The running input method service is used to switch back when one
                            // exists. Otherwise the system utility does it.
                            InputMethodService inputService = FooInputMethodService.instance;
                            if (inputService != null) {
                                inputService.switchInputMethod(GalnoNoService.this.currentIme);
                                return;
                            }
                            SystemUtils.switchInputMethod(GalnoNoService.this.currentIme);
                        }
                    }
                }

                @Override
                public void onChange(boolean selfChange) {
                    onChange(selfChange, null);
                }

                @Override
                public boolean deliverSelfNotifications() {
                    return false;
                }
            };
        }
        Uri uri = Uri.withAppendedPath(Settings.Secure.CONTENT_URI, "default_input_method");
        getContentResolver().registerContentObserver(uri, false, imeObserver);
    }

    static boolean isKeyguardShown(GalnoNoService service) {
        return service.keyguardShown;
    }

    static void setGuideIndex(GalnoNoService service, int index) {
        service.guideIndex = index;
    }

    static void reinitIcons(GalnoNoService service, boolean z3) {
        service.reinitIcons(z3);
    }

    private void initRemoteHandlers() {
        FooApp.remoteHandler = new RemoteHandler() {
            @Override
            public int getInt(String key, int id) {
                // Each call is forwarded to ProcessBridge under the same key and id.
                return ProcessBridge.getInt(key, id);
            }

            @Override
            public void cancel(int id) {
                ProcessBridge.cancel(id);
            }

            @Override
            public void putString(String key, String value, int id) {
                ProcessBridge.putString(key, value, id);
            }

            @Override
            public long getLong(String key, int id) {
                return ProcessBridge.getLong(key, id);
            }

            @Override
            public void start(int id) {
                ProcessBridge.start(id);
            }

            @Override
            public void send(int id, Bundle bundle) {
                ProcessBridge.send(id, null);
            }
        };
        FooApp.intentQueue = new DelayedIntentQueue();
        AppSettings2.getInstance().initRemote();
    }

    static boolean isIconsHidden(GalnoNoService service) {
        return service.iconsHidden;
    }

    static void setGuideOffset(GalnoNoService service, int offset) {
        service.guideOffset = offset;
    }

    static void updateNotificationIcons(GalnoNoService service, boolean z3) {
        service.updateNotificationIcons(z3);
    }

    private void stopAll() {
        // Any exception is swallowed and the remaining steps are skipped, so stopAll never throws
        // to its caller.
        try {
            resetCaptureMode();
            // All four delayed callbacks are removed so none of them can re-show icons or hints
            // after the stop.
            handler.removeCallbacks(deferredShowRunnable);
            handler.removeCallbacks(activateRunnable);
            handler.removeCallbacks(showHintRunnable);
            handler.removeCallbacks(clearOcrRunnable);
            updateIconVisibility(0);
            clearTouchState();
        } catch (Exception e) {}
    }

    static boolean isSuspended(GalnoNoService service) {
        return service.suspended;
    }

    static void setTypeChangedRunnable(GalnoNoService service, Runnable runnable) {
        service.typeChangedRunnable = runnable;
    }

    static void updateNotificationRows(GalnoNoService service, boolean z3) {
        service.updateNotificationRows(z3);
    }

    private void cancelPendingRunnable() {
        Runnable runnable = pendingRunnable;
        if (runnable != null) {
            // pendingRunnable is removed from FooApp.handler rather than this service's handler,
            // so it has to be posted there.
            FooApp.handler.removeCallbacks(runnable);
            pendingRunnable = null;
        }
    }

    protected boolean isBusy(boolean includeCallback) {
        if (includeCallback) {
            boolean running = false;
            // A failure while querying the callback counts as not running.
            try {
                running = callback.isRunning();
            } catch (Exception e) {}
            return StateChecker.isBusy() || running;
        }
        return StateChecker.isBusy();
    }

    public void refreshIconPosition() {
        AppSettings2 settings = AppSettings2.getInstance();
        // Gravity 0 means the left side for the current orientation.
        boolean isLeft = settings.getFloatGravity(layoutState.screenWidth > layoutState.screenHeight) == 0;
        switchActiveIcon(isLeft);
    }

    public boolean isMediaActive() {
        return touchState.isTouching();
    }

    public void refreshWindowType() {
        // Returns at once on Oreo and later.
        if (AndroidUtils.isOreoOrLater()) return;

        int type = AndroidUtils.overlayWindowType(2003);
        // The icons are only reconfigured when their window type differs from the wanted one.
        if (activeFloat.getLayoutParams().type != type) {
            // A touch in progress is finished first so it does not carry over into the re-typed
            // windows.
            if (touchState.isTouching()) {
                touchState.finishTouch(0);
            }
            leftFloat.setType(type);
            rightFloat.setType(type);
            layoutState.isHidden = false;
            // The icon is unhidden and laid out again at its current startY with the new type.
            actionHandler.sendLayout(activeFloat.getTargetX(false), layoutState.startY, false);
            actionHintParams.type = type;
            edgeLayoutParams.type = type;
            refreshWindowParams();
            handler.removeCallbacks(typeCheckRunnable);
            // typeChangedRunnable is a one-shot callback. It runs once after a type change and is
            // then cleared.
            Runnable runnable = typeChangedRunnable;
            if (runnable != null) {
                runnable.run();
                typeChangedRunnable = null;
            }
        }

        // The extra panel, the capture panel and the recorder panels are refreshed whether or not
        // the type changed.
        if (CircleOverlayView.isAvailable()) {
            createExtraPanel().applyNormalWindowType();
        }

        MultiCapturePanel panel = capturePanel;
        if (panel != null && panel.isShown()) {
            capturePanel.updateWindowType();
        }
        ScreenRecorderManager.getInstance().pausePanels();
    }
}

package com.galnono.android.galnono.fvprocess;

import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import accessibility.input.ActionController;
import accessibility.input.ActionList;
import accessibility.input.ActionSetManager;
import callback.DataCallback;
import callback.ResultListener;
import candidate.CandidateController;
import com.galnono.android.AppSettings2;
import com.galnono.android.FVWebviewActivity;
import com.galnono.android.FooApp;
import com.galnono.android.FvUnlockScreenActivity;
import com.galnono.android.KeepNetworkActivity;
import com.galnono.android.LocalSocketService;
import com.galnono.android.MainUIShadowActivity;
import com.galnono.android.RectText;
import com.galnono.android.ShadowActivity;
import com.galnono.android.StoragePaths;
import com.galnono.android.UnlockScreenActivity;
import com.galnono.android.adb.GalnoNoAdbClient;
import com.galnono.android.fooclasses.CircleImageView;
import com.galnono.android.galnono.GalnoNoServiceCallback;
import com.galnono.android.galnono.FullScreenActivity;
import com.galnono.android.galnono.guide.WebPageActivity;
import com.galnono.android.galnono.screencapture.ScreenRecorderFloatButton;
import com.galnono.android.galnono.screencapture.ScreenRecorderManager;
import com.galnono.android.galnono.settings.FloatIconSettings;
import com.galnono.android.gesture.GesturePanel;
import app.config.AppHideConfig;
import app.config.GestureConfig;
import honor.HonorManager;
import item.FooItem;
import app.overlay.DoodleManager;
import app.overlay.WindowOverlayView;
import app.ai2.WindowTextGetter;
import app.util2.AndroidUtils;
import app.util2.BinaryBundle;
import app.util2.CrashHandler;
import util.DeviceUtils;
import app.util2.DisplayUtil;
import app.util2.FileLogger;
import app.util2.ImageUtils;
import app.util2.LogUtil;
import app.util2.ScreenUtils;
import app.util2.StoragePermissionUtil;

import java.util.ArrayList;
import java.util.List;

public class GalnoNoService extends LocalSocketService {
    private static int dragThreshold;
    private static int idleTimeout;
    private static int fadeDelay;
    private static int downSwipeShortDistance;
    private WindowManager windowManager;
    private WindowManager panelWindowManager;
    private int lastIconX;
    private int lastIconY;
    private CandidateController candidateController;
    private int lastOrientation;
    private ImageView iconImage;
    private Notification notification;
    public WindowOverlayView actionManager;
    private View floatView;
    private WindowManager.LayoutParams floatLayoutParams;
    private View panelView;
    private WindowManager.LayoutParams panelLayoutParams;
    FloatIconView floatIcon;
    private Context appContext;
    GesturePanel gesturePanel;
    ImageView backgroundImage;
    CircleImageView circleImage;
    TextView labelView;
    WindowManager.LayoutParams iconLayoutParams;
    private CircleImageView avatarView;
    private WindowManager.LayoutParams avatarLayoutParams;
    public FloatIconState layoutState = new FloatIconState();
    boolean iconShown = false;
    int iconState = 0;
    boolean touching = false;
    private boolean isDragging = false;
    private int dragStartY = 0;
    private long lastDownTime = 0L;
    private long lastUpTime = 0L;
    Handler handler = null;
    protected boolean active = false;
    private boolean layoutChanged = false;
    private int dockOffset = 12;
    private boolean screenOff = false;
    private boolean keyguardShown = false;
    private boolean orientationChanged = false;
    private boolean iconHidden = false;
    private int hideCount = 0;
    public final FVMainServiceWrapper actionHandler = new FVMainServiceWrapper(this);
    FooDaemonReceiver daemonReceiver = null;
    private ArrayList itemList = null;
    private String currentPackage = null;
    public String currentPackage2 = null;
    public String currentActivity = null;
    public boolean fullscreenMode = false;
    protected boolean isShowingMenu = false;
    public boolean ggBackEnabled = false;
    public boolean keyboardShown = false;
    protected ActionCallback serviceCallback = new ActionCallback();
    Runnable updateIconRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                GalnoNoService service = GalnoNoService.this;
                GalnoNoService.updateIconSide(service, service.floatIcon.isSideHidden());
            } catch (Throwable e) {}
        }
    };
    private boolean iconUpdating = false;
    Runnable layoutModeRunnable = new Runnable() {
        @Override
        public void run() {
            // The pending flag is set before the mode is applied, so anything that checks it
            // during the apply sees it set.
            GalnoNoService.setLayoutPending(GalnoNoService.this, true);
            GalnoNoService service = GalnoNoService.this;
            GalnoNoService.applyLayoutMode(service, GalnoNoService.getDisplayFlag(service));
        }
    };
    private CircleAppContainer appContainer = null;
    String lastPackage = null;
    protected Runnable delayedShowRunnable = new Runnable() {
        @Override
        public void run() {
            GalnoNoService service = GalnoNoService.this;
            // active is set before the deferred show is posted 100 ms later.
            service.active = true;
            service.handler.postDelayed(service.deferredShowRunnable, 100L);
        }
    };
    Point screenSize = null;
    private int savedHeight = 0;
    private boolean detectHeightChecked = false;
    Runnable heightCheckRunnable = new Runnable() {
        @Override
        public void run() {
            // Skipped while no panel view exists, so the height is only reported for an attached
            // panel.
            if (GalnoNoService.getPanelView(GalnoNoService.this) != null) {
                GalnoNoService service = GalnoNoService.this;
                GalnoNoService.onPanelHeightChanged(service, GalnoNoService.getPanelView(service).getHeight());
            }
        }
    };
    long lastClickTime = 0L;
    private int lastAction = -1;
    private long lastActionTime = 0L;
    Runnable dismissRunnable;
    private boolean iconAttached;
    private boolean panelAttached;
    private boolean serviceStarted;
    long startTime;
    private View guideView;
    private Runnable deferredRunnable;
    boolean flagAdded;
    DataCallback actionCallback;
    ActionController actionController;
    Runnable delayedCheckRunnable;

    public static class FloatIconState {
        public int startX;
        public int startY;
        public int iconWidth;
        public int iconHeight;
        public int screenWidth;
        public int screenHeight;
        private int height;
        public boolean useDefaultHeight;
        public boolean landscape;
        public int lastX;
        public int gravity;
        public boolean touchable;
        public int dockX;
        /**
         * Read once when the state object is built, which happens in the service's field
         * initializers, so FooApp.context must already be set by then.
         */
        public int defaultHeight = DisplayUtil.getStatusBarHeight(FooApp.context);
        public boolean keyguardLocked = false;
        public float alpha = 0.5F;
        public int mode = 0;
        public int statusBarHeight = DisplayUtil.getStatusBarHeight(FooApp.context);
        public int landLayoutX = 0;
        public int portLayoutX = 0;
        public boolean landscapeSideHidden = true;
        public boolean portraitSideHidden = true;

        /**
         * Returns the raw stored height without the "10 or less means unset" rule of
         * getEffectiveHeight.
         */
        static int getHeightOf(FloatIconState floatIconState) {
            return floatIconState.height;
        }

        /**
         * Heights of 10 or less count as unset. Then the status bar height is used only when
         * useDefaultHeight is true, otherwise 0. Example: height 8 with useDefaultHeight gives the
         * status bar height; height 11 always gives 11.
         */
        public int getEffectiveHeight() {
            int h = this.height;
            if (h > 10) {
                return h;
            }
            if (useDefaultHeight) {
                return defaultHeight;
            }
            return 0;
        }

        /**
         * Raw height, same as getHeightOf; callers wanting the fallback must use
         * getEffectiveHeight.
         */
        public int getHeight2() {
            return this.height;
        }

        public void setHeight(int h) {
            this.height = h;
        }
    }

    public class ActionCallback extends GalnoNoServiceCallback.GalnoNoServiceCallbackStub {
        private int listenerMode = 1;
        long lastCheckTime = 0L;
        boolean hidden = false;
        int count = 0;
        Rect bounds = new Rect();
        ArrayList listA = new ArrayList<>();
        ArrayList listB = new ArrayList<>();
        Runnable checkRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    AppHideConfig.isSystemPermissionActivity(currentPackage2, currentActivity);
                    synchronized (ActionCallback.this.checkRunnable) {
                        count++;
                    }
                    FooAccessibilityService.getInstance();
                    FloatIconState state = GalnoNoService.this.layoutState;
                    int width = state.screenWidth;
                    int height = state.screenHeight;
                    Rect checkBounds = bounds;
                    throw null;
                } catch (Exception e) {
                    hidden = false;
                    synchronized (checkRunnable) {
                        count = 0;
                        return;
                    }
                }
            }
        };
        ResultListener micListener = new ResultListener() {};
        ResultListener clipListener = new ResultListener() {};
        boolean listenerAdded = false;
        private ResultListener pendingListener = null;
        long lastUpdateTime = 0L;

        /**
         * Both the accessibility and OP-others settings activities always clear the menu flag. On
         * Realme, settings SubSettings or its AlertDialog set it. Once set, a later SubSettings
         * keeps it, and any other activity clears it.
         */
        private void updateSettingsFlag(String a, String b) {
            if (!"com.android.settings.Settings$AccessibilitySettingsActivity".equals(b)
                    && !"com.android.settings.Settings$OPOthersSettingsActivity".equals(b)) {
                if (DeviceUtils.isRealme() && "com.android.settings".equals(a) && ("com.android.settings.SubSettings".equals(b)
                        || "color.support.v7.app.AlertDialog".equals(b))) {
                    isShowingMenu = true;
                    return;
                }
                if (isShowingMenu && "com.android.settings.SubSettings".equals(b)) {
                    return;
                }
                isShowingMenu = false;
                return;
            }
            isShowingMenu = false;
        }

        /**
         * Compares full class names ignoring case; null never matches.
         */
        private boolean isOwnActivity(String str) {
            if (str == null) {
                return false;
            }
            return ShadowActivity.class.getName().equalsIgnoreCase(str) || MainUIShadowActivity.class.getName().equalsIgnoreCase(str) || WebPageActivity.class.getName().equalsIgnoreCase(str) || FVWebviewActivity.class.getName().equalsIgnoreCase(str) || KeepNetworkActivity.class.getName().equalsIgnoreCase(str) || FullScreenActivity.class.getName().equalsIgnoreCase(str) || UnlockScreenActivity.class.getName().equalsIgnoreCase(str) || FvUnlockScreenActivity.class.getName().equalsIgnoreCase(str);
        }

        @Override
        public boolean isVisible() {
            // True if either the backup or the right icon is shown.
            return GalnoNoService.getBackupFloatIcon(GalnoNoService.this).isShown() || GalnoNoService.getRightIcon(GalnoNoService.this).isShown();
        }

        @Override
        public void setEnabledFlags(boolean requiresFeature, boolean useInput) {
            ggBackEnabled = requiresFeature;
            onHide();
            // listenerMode starts at 1 and drops by one on every call that passes all these
            // checks. The first passing call only moves it to 0. The second sets "gg_long_p", and
            // from then on this whole block is skipped, so the circle is posted at most once.
            if (!useInput && !requiresFeature && !GalnoNoService.isDraggingFromDock(GalnoNoService.this) && GalnoNoService.getPanelState(GalnoNoService.this) <= 0
                    && !ScreenUtils.isKeyguardLocked() && !AppSettings2.getInstance().getBoolean("gg_long_p", false)
                    && AppSettings2.getInstance().getBoolean("gg_back", false) && !HonorManager.getInstance().isPmHonorReached(35)) {
                if (listenerMode < 1) {
                    AppSettings2.getInstance().setBooleanPref("gg_long_p", true);
                    GestureConfig.GestureItem item = GestureConfig.findItem(8);
                    // The circle is shown only when gesture item 8 is absent or still has action
                    // type 8.
                    if (item == null || item.actionType == 8) {
                        FooApp.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    GalnoNoService.showCircleAt(GalnoNoService.this, 5);
                                } catch (Exception e) { }
                            }
                        });
                    }
                }
                listenerMode--;
            }
            // Runs after the block above and only while ggBackEnabled holds and no all-files
            // access is needed.
            if (ggBackEnabled && !StoragePermissionUtil.needsAllFilesAccess()) {
                onShow();
            }
        }

        @Override
        public void setDisplayMode(int mode) {
            LogUtil.logError("EEE", "refresh screen");
            GalnoNoService.this.refreshScreen(mode);
        }

        @Override
        public void refresh() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Runnable afterRefresh = new Runnable() {
                        @Override
                        public void run() {
                            actionHandler.notifyRefreshDone();
                            actionHandler.notifyLayoutDone();
                        }
                    };
                    // Both flags go out before the layout pass, and the done notices are sent only
                    // from the callback after it.
                    actionHandler.sendTwoFlags(true, true);
                    GalnoNoService.runWithLayout(GalnoNoService.this, afterRefresh, false, null);
                }
            });
        }

        @Override
        public void setDragEnabled(boolean allowDrag) {
            // When dragging is turned off, key code 21 is dispatched before the position is
            // updated with the current display flag. When it is turned on, the update is posted
            // with mode 3, and only if the icon is dockable.
            if (!allowDrag) {
                GalnoNoService.dispatchKeyCode(GalnoNoService.this, 21);
                GalnoNoService.updateDisplayPosition(GalnoNoService.this, GalnoNoService.getDisplayFlag(GalnoNoService.this), true);
            } else if (floatIcon.isDockable())
                FooApp.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        GalnoNoService.updateDisplayPosition(GalnoNoService.this, 3, true);
                    }
                });
        }

        @Override
        public void addItem(RectText item, boolean hidden) {
            try {
                FooAccessibilityService.getInstance();
                throw null;
            } catch (Exception e) {
                return;
            }
        }

        @Override
        public void updateItems(List items, List obj, List map, boolean addFlag, int index) {
            try {
                // Text objects are passed only when main-icon paste is on (default true) or
                // addFlag is set; otherwise null goes through with the items and map.
                List textObjects = (AppSettings2.getInstance().getBoolean("enable_main_icon_paste", true) || addFlag) ? obj : null;
                WindowTextGetter.getInstance().setTextObjects(items, textObjects, map);
                WindowOverlayView scl = actionManager;
            } catch (Exception e) {}
        }

        @Override
        public void onResult(int type, String a, String b, String c) {
            GestureConfig.GestureItem item = new GestureConfig.GestureItem();
            item.actionType = type;
            item.title = a;
            item.label = a;
            item.name = a;

            // No callback without b, because every reply is keyed by b.
            DataCallback cb = b == null ? null : new DataCallback() {
                @Override
                public void onData(Object arg1, Object arg2) {
                    try {
                        LogUtil.logError("EEE", "gesture action callback");
                        try {
                            if (arg2 instanceof Bitmap && arg2 != null) {
                                Bitmap jpgBitmap = (Bitmap) arg2;
                                AndroidUtils.ensureDataDir();

                                // The name carries the current time in milliseconds, so two
                                // captures in the same millisecond share a path.
                                String filePath = StoragePaths.tmpDir + "/screenshot_" + System.currentTimeMillis() + ".png";
                                // This b is scoped to the bitmap branch. The sendPair calls below
                                // use the b argument of onResult again.
                                String b = getParamValue(c, "savebmp");

                                // Only an explicit non-true "savebmp" keeps the bitmap in memory.
                                // It is sent with the path it would have had, and no file is
                                // written. An absent or "true" value saves a file.
                                if (!AndroidUtils.isEmpty(b) && !Boolean.parseBoolean(b)) {
                                    LogUtil.logError("EEE", "return bitmap in memory");
                                    actionHandler.sendBitmap(filePath, jpgBitmap);
                                    AndroidUtils.forceGc();
                                } else {
                                    String b2 = getParamValue(c, "savejpg");
                                    Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
                                    // "savejpg" equal to "true", ignoring case, switches both the
                                    // extension and the format to JPEG. Quality 90 is ignored by
                                    // PNG, which is lossless.
                                    if (b2 != null && "true".equalsIgnoreCase(b2)) {
                                        filePath = StoragePaths.tmpDir + "/screenshot_" + System.currentTimeMillis() + ".jpeg";
                                        format = Bitmap.CompressFormat.JPEG;
                                    }
                                    LogUtil.logError("EEE", "return bitmap by file");
                                    ImageUtils.saveBitmap(jpgBitmap, filePath, format, 90);
                                }
                                // From here on the result is the path string in both branches. If
                                // saving throws first, arg2 stays a Bitmap and the reply below
                                // carries null.
                                arg2 = filePath;

                            }
                        } catch (Throwable th) {
                        }
                        // Any result that is not a String, including null, is reported as null.
                        if (!(arg2 instanceof String)) {
                            actionHandler.sendPair(b, null);
                        } else {
                            actionHandler.sendPair(b, (String) arg2);
                        }
                    } catch (Exception ignored) {}
                }
            };
            GalnoNoService.this.performAction(0, item, c, cb);
        }

        @Override
        public void showMessage(String str) {
            // "log.on" and "log.off" must match exactly, while "nativeLogOn" ignores case. Any
            // other string is ignored.
            if ("log.on".equals(str)) {
                FileLogger.enabled = true;
                AppSettings2.getInstance().setBooleanPref("file_log_enable", true);
                CrashHandler.getInstance().init(FooApp.context);
            } else if ("log.off".equals(str)) {
                FileLogger.enabled = false;
                AppSettings2.getInstance().setBooleanPref("file_log_enable", false);
                CrashHandler crashHandler = CrashHandler.getInstance();
                crashHandler.init(FooApp.context);
                crashHandler.setSaveToFile(false);
            } else if ("nativeLogOn".equalsIgnoreCase(str)) {
                StoragePaths.debugMode = true;
            }
        }

        @Override
        public void onFinish() {
            final long current = System.currentTimeMillis();
            // At most one refresh per 300 * 1000 ms = 5 minutes. The time is stored before
            // posting, so calls inside the window are dropped. lastUpdateTime starts at 0, so the
            // first call always runs.
            if (current - lastUpdateTime > 300 * 1000) {
                lastUpdateTime = current;
                FooApp.mainHandler.post(() -> {
                    try {
                        GalnoNoService.this.refreshIconState();
                        GalnoNoService.this.refreshNotification();
                    } catch (Exception f) {
                    }
                });
            }
        }

        /**
         * Repeated calls debounce: the pending check is removed and reposted, so it runs once,
         * 1500 ms after the last call. count is reset under the same lock the check uses.
         */
        private void scheduleStateReset() {
            hidden = true;
            FooAccessibilityService.getInstance();
            synchronized (checkRunnable) {
                count = 0;
            }
            FooApp.workHandler.removeCallbacks(checkRunnable);
            FooApp.workHandler.postDelayed(checkRunnable, 1500L);
        }

        @Override
        public void updateIcon(byte[] data) {
            Bitmap bitmap = null;
            FooItem item = null;
            // Null, empty or unparsable data passes null for the item, the bitmap or both to the
            // container, so the container gets no icon.
            if (data != null && data.length > 0) {
                try {
                    item = FooItem.fromBundle(BinaryBundle.parse(data));
                    bitmap = item.getBitmap();
                } catch (Exception ignored) {
                }
            }
            if (GalnoNoService.getAppContainer(GalnoNoService.this) != null) {
                GalnoNoService.getAppContainer(GalnoNoService.this).setMyIcon(item, bitmap);
            }
        }

        @Override
        public void setTitle(final String k, final String title) {
            // Runs 200 ms later on the work handler, with the title as the only list element.
            FooApp.workHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    List argument = new ArrayList<>();
                    argument.add(title);
                    GalnoNoService.this.runActionList(ActionSetManager.getActionSet(k), argument, null);
                }
            }, 200L);
        }

        @Override
        public void saveState(byte[] data) {
            ActionList actionSet = null;
            // Null or unparsable data passes a null action set to runWithLayout.
            if (data != null) {
                try {
                    actionSet = ActionList.fromData(BinaryBundle.parse(data));
                } catch (Exception ignored) {
                }
            }
            final ActionList finalActionSet1 = actionSet;

            handler.post(new Runnable() {
                @Override
                public void run() {
                    GalnoNoService.runWithLayout(GalnoNoService.this, new Runnable() {
                        @Override
                        public void run() {
                            try {
                                ActionList currentActionSet = GalnoNoService.getActionPanel(GalnoNoService.this).getActionSet();
                                // A missing or empty current action set is answered with null
                                // bytes. If anything in the reply throws, no reply is sent at all.
                                if (currentActionSet != null && currentActionSet.items != null && currentActionSet.items.size() != 0) {
                                    BinaryBundle bundle = new BinaryBundle();
                                    currentActionSet.save(bundle);
                                    actionHandler.sendBytes(bundle.toBytes());
                                } else {
                                    actionHandler.sendBytes(null);
                                }
                            } catch (Exception e) { }
                        }
                    }, true, finalActionSet1);
                }
            });
        }

        @Override
        public boolean isInForeground() {
            return GalnoNoService.getGuideFloat(GalnoNoService.this) != null;
        }

        @Override
        public void notifyChange(final int width, String a) {
            FooAccessibilityService.getInstance();
            // The width is sent as its decimal string, for example 720 as "720".
            actionHandler.sendPair("" + width, null);
        }

        @Override
        public void onTap() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        ScreenRecorderManager.getInstance().stopAll();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @Override
        public void onCleanup() {
            FooApp.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    ScreenRecorderFloatButton.getInstance().update();
                }
            });

        }

        @Override
        public void onReset() {
            FooAccessibilityService.lastActiveTime = System.currentTimeMillis();
        }

        @Override
        public void setContentRect(Rect b) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ScreenRecorderManager.getInstance().startRegionGifRecord(null, b);
                }
            });
        }

        @Override
        public void onPause() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        floatIcon.startRotate();
                    } catch (Exception e) {
                    }
                }
            });

        }

        @Override
        public void onClose() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        floatIcon.cancelRotateAsync();
                    } catch (Exception e) {
                    }
                }
            });
        }

        @Override
        public void setKeepScreenOn(boolean a) {
            // true enables the adb client; false disables it.
            if (a) {
                GalnoNoAdbClient.enable();
                return;
            }
            GalnoNoAdbClient.disable();
        }

        @Override
        public void setAutoHide(final boolean a) {
            // Posts only when the visibility would really change: a true while not visible gives
            // VISIBLE, and a false while visible gives GONE. Nothing is posted while the container
            // is not shown.
            if (GalnoNoService.getAppContainer(GalnoNoService.this) != null && GalnoNoService.getAppContainer(GalnoNoService.this).isShown() && ((a && GalnoNoService.getAppContainer(GalnoNoService.this).getVisibility() != View.VISIBLE) || (!a && GalnoNoService.getAppContainer(GalnoNoService.this).getVisibility() == View.VISIBLE))) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The container is fetched again when the task runs, not captured when it
                        // is posted.
                        AndroidUtils.setVisibilitySafe(GalnoNoService.getAppContainer(GalnoNoService.this), a ? View.VISIBLE : View.GONE);
                    }
                });
            }
        }

        @Override
        public void setViewport(Rect area) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ScreenRecorderManager.getInstance().startRecordWithRect(null, area);
                }
            });
        }

        @Override
        public void setCaptureRect(Rect area) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    GalnoNoService.captureRegion(GalnoNoService.this, null, null, area);
                }
            });
        }

        @Override
        public void setColor(int r, int g, int b) {
            FooAccessibilityService.getInstance();
            actionHandler.sendIntList(b, null);
        }

        @Override
        public int requestTextAction(String text, boolean firstFlag, boolean secondFlag, boolean thirdFlag) {
            // Returns 0 for empty text. Otherwise it shows a toast and returns 3.
            if (AndroidUtils.isEmpty(text)) {
                return 0;
            }
            FooAccessibilityService.getInstance();
            GalnoNoService.this.showToastMessage(0, 12);
            return 3;
        }

        @Override
        public void setAlpha(int alpha) {
            GalnoNoService.this.applyAlpha(alpha);
        }

        @Override
        public void configure(final boolean showAppContainer, final boolean applySettings, final int frontPermission) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Any exception stops the remaining steps, so some fields may already be
                    // changed while later ones are not.
                    try {
                        if (applySettings) {
                            // Icon bounds are updated only in portrait, meaning screen height
                            // greater than width.
                            if (layoutState.screenHeight > layoutState.screenWidth) {
                                GalnoNoService.updateIconBounds(GalnoNoService.this, floatIcon.getTargetX(false), frontPermission);
                            }
                        }
                        GalnoNoService.setFloatBothSides(GalnoNoService.this, AppSettings2.getInstance().getBoolean("float_on_both_side", false));
                        // A docked container uses -1. Otherwise the icon sits at the right edge:
                        // screen width 1080 with icon width 120 gives 960.
                        layoutState.dockX = showAppContainer ? -1 : layoutState.screenWidth - layoutState.iconWidth;
                        layoutState.startX = layoutState.dockX;
                        if (showAppContainer) {
                            AppSettings2.getInstance().setLandLayoutX(-1);
                            AppSettings2.getInstance().setPortLayoutX(-1);
                        } else {
                            // Landscape takes the longer screen side and portrait the shorter, so
                            // 1080x2340 gives 2340 and 1080.
                            AppSettings2.getInstance().setLandLayoutX(Math.max(layoutState.screenHeight, layoutState.screenWidth));
                            AppSettings2.getInstance().setPortLayoutX(Math.min(layoutState.screenHeight, layoutState.screenWidth));
                        }
                        // The current side-hidden state is stored only in the slot for the present
                        // orientation.
                        if (layoutState.screenHeight > layoutState.screenWidth) {
                            layoutState.portraitSideHidden = floatIcon.isSideHidden();
                        } else {
                            layoutState.landscapeSideHidden = floatIcon.isSideHidden();
                        }
                        // Gravity is written only while the service is not running: 1 without the
                        // container, 0 with it.
                        if (!GalnoNoService.isServiceRunning(GalnoNoService.this)) {
                            AppSettings2.getInstance().setFloatGravity(true, !showAppContainer ? 1 : 0);
                            AppSettings2.getInstance().setFloatGravity(false, !showAppContainer ? 1 : 0);
                        }
                        GalnoNoService.setDockFlag(GalnoNoService.this, showAppContainer);
                    } catch (Exception ignored) {
                    }
                }
            });
        }

        @Override
        public void setMenuType(int type) {
            FooAccessibilityService.getInstance();
            actionHandler.dispatchCallback(type, null);
        }

        @Override
        public void setFullScreen(boolean flag) {
            GalnoNoService.this.updateFullScreenState();
        }

        @Override
        public void onStop2() {
            ScreenRecorderManager.getInstance().hideAllPanels();
        }

        @Override
        public void setLocked(boolean locked) {
            // true reloads the doodles; false refreshes them with true.
            if (locked) {
                DoodleManager.getInstance().reload();
                return;
            }
            DoodleManager.getInstance().refresh(true);
        }

        @Override
        public void onHide() {
            handler.post(updateIconRunnable);
        }

        @Override
        public void onShow() {
            GalnoNoService.getInstance().updateAdbState();
        }

        @Override
        public void onExit() {
            // The controller is told of the dismissal at once, while rotating the icon and
            // dismissing the window happen later on the handler.
            if (GalnoNoService.getCandidateController(GalnoNoService.this) != null) {
                GalnoNoService.getCandidateController(GalnoNoService.this).onDialogDismiss();
            }

            AndroidUtils.forceGc();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        LogUtil.logDebug("##", "######onCircleCandidateDialogDismiss");
                        floatIcon.startRotate();
                        GalnoNoService.getCandidateWindow(GalnoNoService.this).dismiss();
                    } catch (Exception e) {
                    }
                }
            });
        }

        @Override
        public void onUpdate() {
            ScreenRecorderManager.getInstance().update();
        }

        @Override
        public void onResume() {
            handler.post(updateIconRunnable);
        }

        @Override
        public void onLoad() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Settings are reloaded before either icon is refreshed. Each icon
                        // releases its loader before it refreshes, and a null icon is skipped.
                        FloatIconSettings.getInstance().reload();
                        if (GalnoNoService.getBackupFloatIcon(GalnoNoService.this) != null) {
                            GalnoNoService.getBackupFloatIcon(GalnoNoService.this).releaseIconLoader();
                            GalnoNoService.getBackupFloatIcon(GalnoNoService.this).refreshIcon();
                        }
                        if (GalnoNoService.getRightIcon(GalnoNoService.this) != null) {
                            GalnoNoService.getRightIcon(GalnoNoService.this).releaseIconLoader();
                            GalnoNoService.getRightIcon(GalnoNoService.this).refreshIcon();
                        }

                        handler.post(GalnoNoService.getRefreshRunnable2(GalnoNoService.this));
                        GalnoNoService.triggerIconRefresh(GalnoNoService.this);
                    } catch (Exception ignored) {
                    }
                }
            });
        }
    }
}

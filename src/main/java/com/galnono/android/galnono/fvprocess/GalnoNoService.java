package com.galnono.android.galnono.fvprocess;

import accessibility.input.ActionController;
import accessibility.input.ActionList;
import accessibility.input.ActionSetManager;
import accessibility.input.BaseAction;
import accessibility.input.DelayAction;
import accessibility.input.GestureAction;
import accessibility.input.GlobalAction;
import accessibility.input.KeyAction;
import accessibility.input.NodeBounds;
import accessibility.input.ScrollClickTask;
import accessibility.input.ScrollInputAction;
import accessibility.input.StartAppAction;
import android.Manifest;
import android.accessibilityservice.AccessibilityService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.gesture.Gesture;
import android.gesture.GesturePoint;
import android.gesture.GestureStroke;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.inputmethodservice.InputMethodService;
import android.media.AudioManager;
import android.net.LocalSocket;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import app.accessibility.AccessServiceManager;
import app.accessibility.PermissionUtils;
import app.accessibility.ScreenLocker;
import app.ai2.AiButton;
import app.ai2.WindowTextGetter;
import app.capture.CandidateData;
import app.capture.CaptureListener;
import app.capture.CircleOverlayView;
import app.capture.MediaProjectManager;
import app.capture.RecoListener;
import app.config.AppHideConfig;
import app.config.AutoSleepApps;
import app.config.GestureConfig;
import app.config.NotifyConfig;
import app.config.PinStore;
import app.config.ShortcutGroupCache;
import app.ftp.FtpConfig;
import app.gesture.GestureLib;
import app.items.Shortcut;
import app.monitor.ActionHandler;
import app.notify.NotificationWrapper;
import app.overlay.AccessibilityWindowHelper;
import app.overlay.DoodleManager;
import app.overlay.GalnoNoServiceBase;
import app.overlay.ScreenshotHelper;
import app.overlay.WindowOverlayView;
import app.permission2.PermissionCallback;
import app.permission2.PermissionManager;
import app.picker.ActionPicker;
import app.search3.SearchEngine;
import app.smb.SmbConnection;
import app.theme.ThemeLayoutInflater;
import app.theme.ThemeManager2;
import app.translate.TranslateEngine;
import app.util2.AndroidUtils;
import app.util2.AppCache;
import app.util2.BinaryBundle;
import app.util2.CrashHandler;
import app.util2.DateUtils;
import app.util2.DeviceUtils;
import app.util2.DisplayUtil;
import app.util2.FileLogger;
import app.util2.ImageUtils;
import app.util2.LogUtil;
import app.util2.NetworkUtil;
import app.util2.NotificationUtils;
import app.util2.PackageUtils;
import app.util2.PathUtils2;
import app.util2.VibrateUtil;
import app.document.DocumentRWUtil;
import app.util2.StreamUtils;
import app.util2.PluginLibManager;
import app.util2.ResourceUtil;
import app.util2.ScreenUtils;
import app.util2.StoragePermissionUtil;
import app.util2.ThemeColorMap;
import app.util2.ToastUtils;
import app.util2.ViewDimens;
import app.widget.SysWidgetWatcher;
import callback.DataCallback;
import callback.DismissListener2;
import callback.ReceiverCallback;
import callback.ResultListener;
import callback.StatusCallback;
import com.galnono.android.AppSettings2;
import com.galnono.android.BootReceiverMainui;
import com.galnono.android.BroadcastIntent;
import com.galnono.android.ClipboardMonitorActivity;
import com.galnono.android.FVWebviewActivity;
import com.galnono.android.FooActionReceiver;
import com.galnono.android.FooApp;
import com.galnono.android.FvUnlockScreenActivity;
import com.galnono.android.KeepNetworkActivity;
import com.galnono.android.LocalSocketService;
import com.galnono.android.MainUIShadowActivity;
import com.galnono.android.MainUiListener;
import com.galnono.android.PluginUiStub;
import com.galnono.android.RectText;
import com.galnono.android.ShadowActivity;
import com.galnono.android.StoragePaths;
import com.galnono.android.UnlockScreenActivity;
import com.galnono.android.adb.AdbConnector;
import com.galnono.android.adb.GalnoNoAdbClient;
import com.galnono.android.clipboard.ClipboardMonitor;
import com.galnono.android.dialog.BaseDialog;
import com.galnono.android.dialog.MessageDialog;
import com.galnono.android.fooclasses.BaseService;
import com.galnono.android.fooclasses.CircleImageView;
import com.galnono.android.galnono.DelayedIntentQueue;
import com.galnono.android.galnono.FullScreenActivity;
import com.galnono.android.galnono.GalnoNoServiceCallback;
import com.galnono.android.galnono.IconPositionDialog;
import com.galnono.android.galnono.QuickMoveIconDialog;
import com.galnono.android.galnono.ShortcutUtils;
import com.galnono.android.galnono.VersionStatusHandler;
import com.galnono.android.galnono.ai.BasePanel;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.galnono.guide.GestureGuideDialog;
import com.galnono.android.galnono.guide.PermissionRequestActivity;
import com.galnono.android.galnono.guide.VendorSettingsHelper;
import com.galnono.android.galnono.guide.WebPageActivity;
import com.galnono.android.galnono.guide.WhiteListDialog2;
import com.galnono.android.galnono.screencapture.MultiCapturePanel;
import com.galnono.android.galnono.screencapture.ScreenRecorderFloatButton;
import com.galnono.android.galnono.screencapture.ScreenRecorderManager;
import com.galnono.android.galnono.screencapture.ScreenShotter;
import com.galnono.android.galnono.settings.FloatIconSettings;
import com.galnono.android.galnono.settings.FooGestureSetting;
import com.galnono.android.galnono.syswidget.FVSysWidgetProvider;
import com.galnono.android.gesture.GesturePanel;
import com.galnono.android.gesture.OcrLanguages;
import com.galnono.android.utils.NativeUtils;
import com.galnono.android.utils.OpenCV;
import com.galnono.android.webdav.WebdavConfig;
import com.galnono.android.widget.FVPrefItem;
import config.ErrorText;
import galnono.ads.Analytics;
import homewidget.SysWidgetPlugin;
import honor.HonorCompletedDialog;
import honor.HonorManager;
import image.FormatIconCache;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import message.ErrorDialog;
import preference.SocketPreferenceHandler;
import app.util2.AndroidVersion;
import app.util2.LocaleUtils;

/**
 * Foreground service that owns the floating icon, the circle-select overlay, the quick app panel
 * and keyboard tracking. Most runnables below read and write its fields, so they are meant to run
 * on the app's main handler.
 */
public class GalnoNoService extends LocalSocketService {
    PendingIntent notificationPendingIntent = null;
    String lastInputMethod = null;
    int appPanelMode = 0;
    int iconState = 0;
    ArrayList gesturePoints = new ArrayList<>();
    private boolean serviceStarted = false;
    private long lastClickTime = 0L;
    Runnable hideRunnable;
    Runnable showRunnable;
    Runnable checkRunnable;
    private boolean circleMode;
    private boolean fullScreen;
    private Runnable updateRunnable;
    private boolean inputShown;
    private boolean expanded;
    boolean gestureDetected;
    private boolean guideShown;
    private Runnable dragEndRunnable;
    int appState;
    DataCallback dataListener;
    public boolean adbConnected;
    AtomicInteger adbRequestId;
    Consumer resultConsumer;
    boolean adbReady;
    Runnable pendingTask;
    /**
     * Geometry of the floating icon and the screen it sits on. The status bar height is private
     * and is read either raw or with a fallback.
     */
    public class FloatIconState {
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
         * Both defaults are read once, when the service creates this state object, so later
         * changes to the status bar height do not reach them.
         */
        public int defaultHeight = DisplayUtil.getStatusBarHeight(FooApp.context);
        public boolean isAnimating = false;
        public float alpha2 = 0.5F;
        public int mode = 0;
        public int defaultSize = DisplayUtil.getStatusBarHeight(FooApp.context);
        public int lastX = 0;
        public int lastY = 0;
        public boolean visible = true;
        public boolean enabled = true;

        /**
         * Returns the raw stored height, with no fallback to defaultHeight.
         */
        static int heightOf(FloatIconState state) {
            return state.height;
        }

        // A stored height of 10 or less counts as unset and falls back to the default
        // when the status bar is shown.
        public int getEffectiveHeight() {
            int height = this.height;
            // For example, a stored 24 is returned as is. A stored 8 gives defaultHeight while the
            // bar is shown and 0 while it is hidden.
            if (height > 10) {
                return height;
            }
            if (isDocked) {
                return defaultHeight;
            }
            return 0;
        }

        /**
         * Raw value, which may be 10 or less. Callers that need the fallback use
         * getEffectiveHeight.
         */
        public int getHeight2() {
            return height;
        }

        public void setHeight(int height) {
            this.height = height;
        }
    }
    public static boolean debugEnabled;
    public static boolean verboseEnabled;
    private static int sScreenWidth;
    private static int sScreenHeight;
    private static int sIconSize;
    private static int sIconMargin;
    private static int sEdgeWidth;
    private static int TOUCH_SLOP;
    private static int sLastX;
    private static int sLastY;
    private static int sDockOffset;
    private static int sDefaultOffset;
    private WindowManager windowManager;
    private WindowManager overlayWindowManager;
    GestureConfig.GestureItem pendingGestureItem;
    private int lastTouchX;
    private int lastTouchY;
    private int touchDownX;
    private CircleOverlayView circleController;
    private int touchDownY;
    private FrameLayout circleFrame;
    private ImageView iconImage;
    public WindowManager.LayoutParams dockLayoutParams;
    private RemoteViews notificationViews;
    private Notification notification;
    private IconPositionDialog mainUi;
    public WindowOverlayView actionManager;
    private Runnable longPressCheckRunnable;
    private View floatView;
    private WindowManager.LayoutParams floatLayoutParams;
    private View panelView;
    private WindowManager.LayoutParams panelLayoutParams;
    FloatIconView floatIcon;
    private ContentObserver settingsObserver;
    private Context appContext;
    GesturePanel gesturePanel;
    ImageView backgroundImage;
    View gesturePanelContainer;
    CircleImageView circleImage;
    TextView tipText;
    String tipMessage;
    WindowManager.LayoutParams tipLayoutParams;
    private FloatIconView leftIcon;
    private FloatIconView rightIcon;
    private CircleImageView avatarView;
    private WindowManager.LayoutParams iconLayoutParams;
    /**
     * Created when the service instance is constructed, so it exists before any runnable below
     * reads it.
     */
    public FloatIconState layoutState;
    private int currentIconId = -1;
    boolean gestureEnabled;
    boolean fromDock;
    int dockEdge = 0;
    boolean panelVisible;
    private boolean animating;
    private int dragCount;
    private long downTime;
    private long lastEventTime;
    Handler handler;
    protected boolean longPressed = false;
    protected boolean active;
    private boolean dragging = false;
    private boolean circleShown = false;
    private int iconTransparency = 12;
    private boolean touchLocked = false;
    private boolean longPressStarted = false;
    private boolean moved = false;
    private boolean doubleTapped = false;
    private int lastAction;
    /**
     * Built during field initialisation, so it gets this before the constructor body and onCreate
     * run. Fields declared after this line are still at their defaults at that point.
     */
    public final FVMainServiceWrapper actionHandler;
    FooDaemonReceiver daemonReceiver = null;
    private ArrayList itemList = null;
    private String currentPackage = null;
    public String currentActivityPackage = null;
    public String currentActivity;
    public boolean fullscreenMode;
    protected boolean captureRequested = false;
    public boolean keepIconOnKeyboard = false;
    public boolean isCapturing = false;
    private ScreenShotter screenCapture = null;
    private MultiCapturePanel capturePanel = null;
    private int lastEdge = 0;
    public boolean isInCircleMode;
    private boolean floatVisible = false;
    protected ActionCallback eventListener;
    /**
     * Only media mount and unmount actions are handled; any other action is ignored. Both handled
     * actions reset the path caches before refreshing them.
     */
    ReceiverCallback mediaReceiver = new ReceiverCallback() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("android.intent.action.MEDIA_MOUNTED")) {
                DocumentRWUtil.loadPersistedEntries();
                DocumentRWUtil.updateStorageVolumes();
                // A mount event that still finds storage reported as unmounted triggers a full
                // path re-initialisation.
                if (StoragePaths.isStorageUnmounted()) {
                    StoragePaths.initPaths(FooApp.context, false, FooApp.targetSdkVersion, true);
                    return;
                }
            } else if (action.equals("android.intent.action.MEDIA_UNMOUNTED")) {
                DocumentRWUtil.loadPersistedEntries();
                DocumentRWUtil.updateStorageVolumes();
            }
        }
    };
    /**
     * Any Throwable is swallowed, including one from a null floatIcon, so this runnable never
     * throws to whoever runs it.
     */
    Runnable updateIconRunnable;
    /**
     * The dock and side icons are null-checked separately, so either one may be absent and the
     * other still resets to the default style.
     */
    private Runnable iconResetRunnable = new Runnable() {
        @Override
        public void run() {
            if (GalnoNoService.getLeftIcon(GalnoNoService.this) != null) {
                GalnoNoService.getLeftIcon(GalnoNoService.this).setIconImageStyle(FloatIconView.ImageStyle.DEF);
                GalnoNoService.getLeftIcon(GalnoNoService.this).invalidate();
            }
            if (GalnoNoService.getRightIcon(GalnoNoService.this) != null) {
                GalnoNoService.getRightIcon(GalnoNoService.this).setIconImageStyle(FloatIconView.ImageStyle.DEF);
                GalnoNoService.getRightIcon(GalnoNoService.this).invalidate();
            }
        }
    };
    private boolean ignoreTouch = false;
    Runnable showGestureRunnable = new Runnable() {
        @Override
        public void run() {
            // The started flag is set before startGesture, so that code already sees the gesture
            // as started.
            GalnoNoService.setGestureStarted(GalnoNoService.this, true);
            GalnoNoService service = GalnoNoService.this;
            GalnoNoService.startGesture(service, GalnoNoService.getGestureMode(service));
        }
    };
    Runnable finishCaptureRunnable = new Runnable() {
        @Override
        public void run() {
            GalnoNoService.this.handleOcrResult(false, null, false, null);
        }
    };
    private CircleAppContainer appContainer;
    private int loadRetryCount = 0;
    /**
     * Parameter a is the loaded key and b is what a retry passes back to refresh. Preloading runs
     * on the calling thread and all panel work is posted to FooApp.mainHandler.
     */
    private DataCallback appLoadCallback = new DataCallback() {
        @Override
        public void onData(Object b, Object a) {
            GalnoNoService service1 = GalnoNoService.this;
            // Skips loading when the circle was triggered without a long press and the container
            // is not picking, because the panel would be dismissed anyway.
            if (!service1.longPressed && GalnoNoService.isCircleTriggered(service1) && !GalnoNoService.getAppContainer(GalnoNoService.this).isPickingMode()) {
                return;
            }
            try {
                GalnoNoService.getAppContainer(GalnoNoService.this);
                CircleAppContainer.preloadApp((String) a);
            } catch (Exception e3) {
                e3.printStackTrace();
            }
            FooApp.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    GalnoNoService service2 = GalnoNoService.this;
                    // The same condition is checked again on the handler thread, because it can
                    // change between the load and the post. If it holds by then, the panel is
                    // dismissed instead of shown.
                    if (!service2.longPressed && GalnoNoService.isCircleTriggered(service2) && !GalnoNoService.getAppContainer(GalnoNoService.this).isPickingMode()) {
                        GalnoNoService.getAppContainer(GalnoNoService.this).dismiss(GalnoNoService.getOverlayWindowManager(GalnoNoService.this));
                        return;
                    }
                    if (AndroidUtils.isBlank((String) a)) {
                        // Retry a few times while the app data is not ready yet.
                        if (GalnoNoService.getLoadRetryCount(GalnoNoService.this) < 3) {
                            // A refresh is scheduled 50 ms later only while the count is below 3.
                            // Counts 0, 1 and 2 give three retries, and a fourth blank result
                            // schedules nothing.
                            FooApp.mainHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    GalnoNoService.getAppContainer(GalnoNoService.this).refresh((String) b);
                                }
                            }, 50L);
                        }
                        // The count keeps growing after retries stop. Only the next non-blank
                        // result resets it.
                        GalnoNoService service3 = GalnoNoService.this;
                        GalnoNoService.setLoadRetryCount(service3, GalnoNoService.getLoadRetryCount(service3) + 1);
                        return;
                    }
                    // A non-blank result clears the count, so the next blank result gets three
                    // fresh retries.
                    GalnoNoService.setLoadRetryCount(GalnoNoService.this, 0);
                    // Each callback only records a pending action code and its arguments. Only
                    // onGestureApp with runNow acts at once and dismisses the panel.
                    GalnoNoService.getAppContainer(GalnoNoService.this).setQuickAppSelectedListener(new CircleAppContainer.QuickAppListener() {
                        @Override
                        public void onGestureApp(GestureConfig.GestureItem item, boolean runNow) {
                            if (runNow) {
                                GalnoNoService.this.performAction(item.id, item, null, null);
                                GalnoNoService.getAppContainer(GalnoNoService.this).dismiss(GalnoNoService.getOverlayWindowManager(GalnoNoService.this));
                                return;
                            }
                            GalnoNoService.setBitmapCount(GalnoNoService.this, 42);
                            GalnoNoService.this.pendingGestureItem = item;
                        }

                        @Override
                        public void onFolderOpen(String target) {
                            GalnoNoService.setBitmapCount(GalnoNoService.this, 31);
                            GalnoNoService.setLinkTarget(GalnoNoService.this, target);
                        }

                        @Override
                        public void onWidgetSelect(int widgetId) {
                            GalnoNoService.setBitmapCount(GalnoNoService.this, 38);
                            GalnoNoService.setSelectedWidget(GalnoNoService.this, widgetId);
                        }

                        @Override
                        public void onActionSelect(int actionId, String name) {
                            GalnoNoService.setBitmapCount(GalnoNoService.this, 35);
                            GalnoNoService.setSelectedActionId(GalnoNoService.this, actionId);
                            GalnoNoService.this.lastPackage = name;
                        }

                        @Override
                        public void onSettings() {
                            GalnoNoService.setBitmapCount(GalnoNoService.this, 40);
                            // Clearing the action id to -1 and the name to null keeps a selection
                            // from an earlier onActionSelect from carrying over.
                            GalnoNoService.setSelectedActionId(GalnoNoService.this, -1);
                            GalnoNoService.this.lastPackage = null;
                        }

                        @Override
                        public void onAppSelect(AppCache.AppItem app, boolean newWindow) {
                            GalnoNoService.setBitmapCount(GalnoNoService.this, 16);
                            GalnoNoService.setSelectedApp(GalnoNoService.this, app);
                            // The rank badge is set only for a rank above 0. For a rank of 0 or
                            // below, any earlier badge is left as it was.
                            if (CircleAppContainer.getAppRank(GalnoNoService.getSelectedApp(GalnoNoService.this)) > 0) {
                                GalnoNoService.setAppBadge(GalnoNoService.this,
                                        "" + CircleAppContainer.getAppRank(GalnoNoService.getSelectedApp(GalnoNoService.this)));
                            }
                            GalnoNoService.setOpenInNewWindow(GalnoNoService.this, newWindow);
                        }

                        @Override
                        public void onDeselect() {
                            GalnoNoService.setBitmapCount(GalnoNoService.this, 44);
                            // Deselect, no-access, pin and keyboard all clear the selected app
                            // together with setting their code.
                            GalnoNoService.setSelectedApp(GalnoNoService.this, null);
                        }

                        @Override
                        public void onPosition() {
                            GalnoNoService.setBitmapCount(GalnoNoService.this, 21);
                        }

                        @Override
                        public void onHide() {
                            GalnoNoService.setBitmapCount(GalnoNoService.this, 37);
                        }

                        @Override
                        public void onFloatToggle() {
                            GalnoNoService.setBitmapCount(GalnoNoService.this, 36);
                            GalnoNoService.setSelectedActionId(GalnoNoService.this, -1);
                            GalnoNoService.this.lastPackage = null;
                        }

                        @Override
                        public AppCache.AppItem getCurrentApp() {
                            return GalnoNoService.getSelectedApp(GalnoNoService.this);
                        }

                        @Override
                        public void onRecommend() {
                            GalnoNoService.setBitmapCount(GalnoNoService.this, 39);
                            GalnoNoService.setSelectedActionId(GalnoNoService.this, -1);
                            GalnoNoService.this.lastPackage = null;
                        }

                        @Override
                        public void onNoAccess() {
                            GalnoNoService.setBitmapCount(GalnoNoService.this, 0);
                            GalnoNoService.setSelectedApp(GalnoNoService.this, null);
                        }

                        @Override
                        public void onPin() {
                            GalnoNoService.setBitmapCount(GalnoNoService.this, 23);
                            GalnoNoService.setSelectedApp(GalnoNoService.this, null);
                        }

                        @Override
                        public void onLinkSelect(String target, String extra, String label) {
                            GalnoNoService.setBitmapCount(GalnoNoService.this, 32);
                            GalnoNoService.setLinkTarget(GalnoNoService.this, target);
                            GalnoNoService.setLinkExtra(GalnoNoService.this, extra);
                            GalnoNoService.setLinkLabel(GalnoNoService.this, label);
                        }

                        @Override
                        public void onKeyboard() {
                            GalnoNoService.setBitmapCount(GalnoNoService.this, 29);
                            GalnoNoService.setSelectedApp(GalnoNoService.this, null);
                        }

                        @Override
                        public void onShortcut(String shortcut) {
                            GalnoNoService.setBitmapCount(GalnoNoService.this, 33);
                            GalnoNoService.setSelectedShortcut(GalnoNoService.this, shortcut);
                        }
                    });
                    // The usage event is scheduled only when the panel is not already showing, so
                    // re-showing an open panel does not record it again.
                    if (!GalnoNoService.getAppContainer(GalnoNoService.this).isShown()) {
                        UsageStatManager.scheduleEvent(49);
                    }
                    // On API 29 and above, floating windows are dismissed before the panel is
                    // shown. The circle select path below does the same.
                    if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.Q) {
                        GalnoNoService.this.dismissFloatingWindows();
                    }
                    CircleAppContainer container1 = GalnoNoService.getAppContainer(GalnoNoService.this);
                    WindowManager manager = GalnoNoService.getOverlayWindowManager(GalnoNoService.this);
                    boolean leftSide = GalnoNoService.this.floatIcon.isLeftSide();
                    GalnoNoService service3 = GalnoNoService.this;
                    container1.showPanel(manager, leftSide, service3.appPanelMode, GalnoNoService.isCircleTriggered(service3));
                    // The icon is restored only when the float icon config is enabled and the icon
                    // view exists.
                    if (GalnoNoService.getFloatIconConfig(GalnoNoService.this).isEnabled()) {
                        FloatIconView icon = GalnoNoService.this.floatIcon;
                        if (icon != null) {
                            icon.restoreIcon();
                        }
                    }
                }
            });
        }
    };
    protected Runnable deferredShowRunnable = new Runnable() {
        @Override
        public void run() {
            GalnoNoService service = GalnoNoService.this;
            // longPressed is set first, so touch code that reads it already treats this press as
            // long. The load callback's dismiss check also reads it.
            service.longPressed = true;
            GalnoNoService.setLongPressCount(service, GalnoNoService.getLongPressCount(service) + 1);
            GalnoNoService.this.gesturePoints.clear();
            GalnoNoService service1 = GalnoNoService.this;
            if (service1.gestureEnabled) {
                GesturePanel panel = service1.gesturePanel;
                if (panel != null) {
                    panel.clear(false);
                    // Visibility 8 is View.GONE. Any gesture drawn before the long press fired is
                    // cleared and hidden.
                    GalnoNoService.this.gesturePanelContainer.setVisibility(View.GONE);
                }
            }
            UsageStatManager.scheduleEvent(35);
            // When gesture item 8 is mapped to action 34, the quick action path is taken instead
            // of the general gesture action.
            GestureConfig.GestureItem item = GestureConfig.findItem(8);
            if (item != null && item.action == 34) {
                GalnoNoService.dispatchAction(GalnoNoService.this, 21, true);
            } else {
                GalnoNoService.this.dispatchKeyCode(8);
            }
            WindowOverlayView overlay = GalnoNoService.this.actionManager;
        }
    };
    /**
     * The long press fires 100 ms after this runs. Cancelling it needs both this runnable and
     * longPressRunnable removed from the handler. The handler field starts null and must be set
     * before this is posted.
     */
    protected Runnable delayedShowRunnable = new Runnable() {
        @Override
        public void run() {
            GalnoNoService service = GalnoNoService.this;
            service.active = true;
            service.handler.postDelayed(service.deferredShowRunnable, 100L);
        }
    };
    Point pendingPosition = null;
    /**
     * Hides the circle overlay and its guide, then moves the icon to pendingPosition when one is
     * set. pendingPosition is not cleared here.
     */
    Runnable circleHideRunnable = new Runnable() {
        @Override
        public void run() {
            GalnoNoService.setCircleSelecting(GalnoNoService.this, false);
            WindowOverlayView overlay = GalnoNoService.this.actionManager;
            GalnoNoService.getCircleOverlay(GalnoNoService.this).removePanel(true);
            if (GalnoNoService.isGuideMode(GalnoNoService.this)) {
                GalnoNoService.getGuideContainer(GalnoNoService.this).showGuide(false);
            }
            GalnoNoService service = GalnoNoService.this;
            Point point = service.pendingPosition;
            if (point != null) {
                GalnoNoService.invokePositionIconAt(service, point);
            }
        }
    };
    private boolean circleSelecting = false;
    private long circleStartTime = 0L;
    /**
     * Opens the circle selection overlay. Gesture state is cleared and selecting is switched off
     * before the overlay is shown, so a stroke in progress cannot run alongside it.
     */
    Runnable circleSelectRunnable = new Runnable() {
        @Override
        public void run() {
            GalnoNoService.this.gesturePoints.clear();
            GalnoNoService service1 = GalnoNoService.this;
            if (service1.gestureEnabled) {
                GesturePanel panel = service1.gesturePanel;
                if (panel != null) {
                    panel.clear(false);
                    GalnoNoService.this.gesturePanelContainer.setVisibility(View.GONE);
                }
            }
            GalnoNoService.setCircleSelecting(GalnoNoService.this, false);
            WindowOverlayView overlay = GalnoNoService.this.actionManager;
            boolean moveIcon = true;
            if (GalnoNoService.getFloatIconConfig(GalnoNoService.this).isEnabled()) {
                FloatIconView icon = GalnoNoService.this.floatIcon;
                if (icon != null) {
                    icon.restoreIcon();
                }
            }
            GalnoNoService.this.actionHandler.prepare();
            CircleOverlayView.CaptureFilter listener = GalnoNoService.this.captureFilter;
            // Counts how often the overlay was shown, to decide on the hint flag passed to show.
            int selectCount = AppSettings2.getInstance().getIntPref("circle_select_count", 0);
            if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.Q) {
                GalnoNoService.this.dismissFloatingWindows();
            }
            CircleOverlayView circleView = GalnoNoService.getCircleOverlay(GalnoNoService.this);
            FloatIconState state = GalnoNoService.this.layoutState;
            // The hint flag is true only for counts 4 and 5. Counts 0 to 3, and 6 or more, show no
            // hint.
            circleView.showPanel(state.defaultHeight, state.getHeight2(), GalnoNoService.this.layoutState.isHidden, listener, selectCount >= 4 && selectCount < 6);
            // The count stops at 6 and is not advanced in guide mode, so guide sessions do not use
            // up the hint showings.
            if (selectCount < 6 && !GalnoNoService.isGuideMode(GalnoNoService.this)) {
                AppSettings2.getInstance().setIntPref("circle_select_count", selectCount + 1);
            }
            if (GalnoNoService.isGuideMode(GalnoNoService.this)) {
                GalnoNoService.getGuideContainer(GalnoNoService.this).showGuide(GalnoNoService.getCircleOverlay(GalnoNoService.this).isShown());
            }
            int accessibilityOff;
            if (!AccessServiceManager.isFvAccessibilityEnabled(FooApp.context) && !AppSettings2.getInstance().getBoolean("accessibility_disabled", false)) {
                accessibilityOff = 0;
            } else {
                accessibilityOff = 1;
            }
            // The value is 1 when the service is already enabled, when the accessibility_disabled
            // setting is set, or when tryEnable just succeeded. tryEnable is attempted only when
            // neither of the first two holds and WRITE_SECURE_SETTINGS is granted.
            int accessibilityReady = accessibilityOff == 0 && PermissionUtils.hasWriteSecureSettings() && AccessServiceManager.refreshAccess(true) ? 1 : accessibilityOff;
            // FooApp.restricted overrides all of the above and always reports not ready.
            GalnoNoService.getCircleOverlay(GalnoNoService.this).setScreenCaptureEnable(!FooApp.restricted && accessibilityReady != 0);
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        int resultType = -1;
                        if (resultType == 0) {
                            GalnoNoService.setQuickMoveIcon(GalnoNoService.this, false);
                            GalnoNoService service3 = GalnoNoService.this;
                            service3.gestureDetected = false;
                            service3.refreshCircleOverlay();
                            GalnoNoService.getCircleOverlay(GalnoNoService.this)
                                    .updateOpHint(GalnoNoService.getTextColor(),
                                    com.galnono.android.galnono.fvvideoplayer.R.drawable.foo_text, null);
                            return;
                        }
                        if (resultType != 1 && resultType != 2) {
                            if (resultType == 3 || resultType == 4) {
                                GalnoNoService.setQuickMoveIcon(GalnoNoService.this, false);
                                GalnoNoService.this.refreshCircleOverlay();
                                GalnoNoService.getCircleOverlay(GalnoNoService.this)
                                        .updateOpHint(GalnoNoService.getPictureColor(),
                                        com.galnono.android.galnono.fvvideoplayer.R.drawable.window_picture_1, null);
                                return;
                            }
                            if (!GalnoNoService.isWaitingForResult(GalnoNoService.this)) {
                                GalnoNoService.getCircleOverlay(GalnoNoService.this)
                                        .updateOpHint(GalnoNoService.getScreenshotColor(),
                                        com.galnono.android.galnono.fvvideoplayer.R.drawable.foo_screenshot_02, null);
                                return;
                            }
                        } else {
                            GalnoNoService.setQuickMoveIcon(GalnoNoService.this, false);
                            GalnoNoService.this.refreshCircleOverlay();
                            GalnoNoService.getCircleOverlay(GalnoNoService.this)
                                    .updateOpHint(GalnoNoService.getPasteColor(),
                                    com.galnono.android.galnono.fvvideoplayer.R.drawable.foo_paste, ((RectText) null).getText());
                            FooApp.mainHandler.removeCallbacks(GalnoNoService.getPasteHideRunnable(GalnoNoService.this));
                            FooApp.mainHandler.postDelayed(GalnoNoService.getPasteHideRunnable(GalnoNoService.this), 1000L);
                        }
                    } catch (Exception ignored) {}
                }
            };
            // Quick move is on by default but is always off in guide mode.
            int quickMove = AppSettings2.getInstance().getBoolean("quickMoveIcon", true) && !GalnoNoService.isGuideMode(GalnoNoService.this) ? 1 : 0;
            FloatIconState state2 = GalnoNoService.this.layoutState;
            boolean nearEdge = FloatIconView.isNearEdge(state2.alpha, state2.screenWidth, state2.width);
            GalnoNoService service2 = GalnoNoService.this;
            // Move the icon only when it sits away from the screen edge it is docked to.
            if (quickMove != 0) {
                FloatIconView icon = service2.floatIcon;
                if (icon != null && nearEdge) {
                    // moveIcon stays true only for an icon within marginPx of its own side:
                    // x below the margin on the left, or x plus width above screenWidth minus the
                    // margin on the right. For example, with screenWidth 1080, width 100 and
                    // margin 20, a right-side icon at x 970 reaches 1070 and moves, while one at x
                    // 950 reaches 1050 and stays.
                    if (!icon.isLeftSide() || GalnoNoService.this.floatIcon.getLayoutParamsX() >= AppSettings2.marginPx) {
                        if (!GalnoNoService.this.floatIcon.isLeftSide()) {
                            int layoutParamsX = GalnoNoService.this.floatIcon.getLayoutParamsX();
                            FloatIconState state3 = GalnoNoService.this.layoutState;
                            if (layoutParamsX + state3.width <= state3.screenWidth - AppSettings2.marginPx) {
                                moveIcon = false;
                            }
                        } else {
                            moveIcon = false;
                        }
                    }
                } else {
                    moveIcon = false;
                }
            } else {
                moveIcon = false;
            }
            GalnoNoService.setQuickMoveIcon(service2, moveIcon);
            // While a result is awaited, a placeholder center icon is shown and the wait start is
            // recorded. The center icon update is then deferred by 1000 ms; otherwise it runs at
            // once.
            if (GalnoNoService.isWaitingForResult(GalnoNoService.this)) {
                GalnoNoService.getCircleOverlay(GalnoNoService.this).updateOpHint(-16611119, 0, null);
                GalnoNoService.this.refreshCircleOverlay();
                GalnoNoService.setResultWaitStart(GalnoNoService.this, System.currentTimeMillis());
                FooApp.mainHandler.postDelayed(runnable, 1000L);
                return;
            }
            runnable.run();
        }
    };
    private int circleFlags = 0;
    /**
     * One try covers both refreshes, so an exception from the dock icon also skips the side icon
     * refresh.
     */
    Runnable iconRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                GalnoNoService.getLeftIcon(GalnoNoService.this).requestRefresh();
                GalnoNoService.getRightIcon(GalnoNoService.this).requestRefresh();
            } catch (Exception ignored) {}
        }
    };
    private ActionPanel actionPanel;
    private int menuState = 0;
    private boolean menuShown = false;
    public boolean inputMethodActive = false;
    private boolean inputPending = false;
    private int inputState = 0;
    int keyboardFlags = 0;
    /**
     * Stores the detect view's current height, and stores nothing while that view is absent.
     */
    Runnable heightAdjuster = new Runnable() {
        @Override
        public void run() {
            if (GalnoNoService.getOverlayView(GalnoNoService.this) != null) {
                GalnoNoService service = GalnoNoService.this;
                GalnoNoService.runTopDetectHeightChanged(service, GalnoNoService.getOverlayView(service).getHeight());
            }
        }
    };
    /**
     * keyboardFlags is a bit mask. Both callbacks post their work to FooApp.mainHandler, so updates
     * are applied in order on that thread. The argument must be a non-null Integer holding the
     * bits to set or clear, and the keyboard detect view must exist when the posted work runs.
     */
    public StatusCallback keyboardListener = new StatusCallback() {
        @Override
        public void onHide(Object a) {
            FooApp.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Bit 2 is also dropped on API 18 and above while the notification listener is
                    // disconnected, and bit 4 is always dropped on hide.
                    GalnoNoService.this.keyboardFlags &= ~((Integer) a).intValue();
                    if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.JELLY_BEAN_MR2 && !FooNotificationListenerService.isRunning()) {
                        GalnoNoService.this.keyboardFlags &= ~2;
                    }
                    GalnoNoService.this.registerImeObserver();
                    GalnoNoService.this.keyboardFlags &= ~4;
                    LogUtil.logDebug("EEE", "keyboard dismiss:" + String.valueOf(a) + ", " + GalnoNoService.this.keyboardFlags);
                    int flags = GalnoNoService.this.keyboardFlags;
                    // The icon comes back when no bit or only bit 1 remains, or when bit 1 itself
                    // was hidden and keepIconOnKeyboard is set. For example, flags 7 hidden with 2
                    // become 5, then 1 after bit 4 is cleared, so the icon is restored.
                    if (flags == 0 || flags == 1 || ((Integer) a).intValue() == 1 && GalnoNoService.this.keepIconOnKeyboard) {
                        GalnoNoService service1 = GalnoNoService.this;
                        // Flags are reset to 0 here even when bit 1 was still set.
                        service1.keyboardFlags = 0;
                        GalnoNoService.checkMove(service1, false, 0);
                        // The icon is made visible again only when the keyboard detect view is not
                        // showing.
                        if (!GalnoNoService.getOverlayView(GalnoNoService.this).isShown()) {
                            GalnoNoService.invokeSetWindowViewsShown(GalnoNoService.this, true);
                        }
                    }
                }
            });
        }

        @Override
        public void onShow(Object a) {
            FooApp.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    GalnoNoService.this.keyboardFlags |= ((Integer) a).intValue();
                    LogUtil.logDebug("EEE", "keyboard show:" + String.valueOf(a) + ", " + GalnoNoService.this.keyboardFlags);
                    if (GalnoNoService.getOverlayView(GalnoNoService.this).isShown()) {
                        if (GalnoNoService.getOverlayView(GalnoNoService.this).isShown()) {
                            GalnoNoService service1 = GalnoNoService.this;
                            // Bit 1 alone never hides the icon, and keepIconOnKeyboard keeps it
                            // shown for any bits.
                            if (service1.keyboardFlags != 1 && !service1.keepIconOnKeyboard) {
                                GalnoNoService.invokeSetWindowViewsShown(service1, false);
                            }
                        }
                        // The tracker is updated only when no input method is marked active.
                        if (!GalnoNoService.this.inputMethodActive) {
                            GalnoNoService.this.registerImeObserver();
                        }
                    }
                }
            });
        }
    };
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

    private Runnable deferredRunnable;
    boolean iconAdded = false;

    public boolean forceHidden;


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
                        GalnoNoService.this.actionHandler.closeDialog("iconGestureSetting");
                    }
                }
                if (AppHideConfig.reloadIfChanged()) {
                    GalnoNoService.this.actionHandler.closeDialog("global_app_default_hide");
                }
                if (ActionSetManager.hasActionSetFiles()) {
                    GalnoNoService.this.actionHandler.closeDialog("auto_actions_cfg_chg");
                }
                if (PinStore.reloadIfChanged()) {
                    GalnoNoService.this.actionHandler.closeDialog("pin_apps");
                }

            } catch (Throwable e) {
                // a failed settings reload is ignored
            }
        }
    };

    PendingIntent pendingIntent = null;

    private FloatTouchListener touchListener = new FloatTouchListener();

    long delayStartTime;
    /**
     * Clears delayStartTime before repositioning and showing the icon, so code checking it sees no
     * pending delay.
     */
    private Runnable resetRunnable;

    private Runnable helperRunnable;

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
            if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.S && AppSettings2.getInstance().getBoolean("screen_capture_accessibility", true)) {
                // capture through the accessibility service instead of the overlay
                FooAccessibilityService.getInstance();
                GalnoNoService.this.showError(0, 15);
                return false;
            }

            GalnoNoService service = GalnoNoService.this;
            // currentApp stays null until currentAppUpdater finds a foreground package, so capture
            // falls through to true.
            String app = service.currentApp;
            if (app != null) {
                boolean result;
                try {
                    result = service.actionHandler.queryEvent(app, rect.left, rect.top, rect.right, rect.bottom);
                    LogUtil.logError("EEE", "in deteable rect:" + result);
                    if (result) {
                        RectText rt = new RectText(rect.left, rect.top, rect.right, rect.bottom, null, -1L, true);
                        GalnoNoService service1 = GalnoNoService.this;
                        service1.actionHandler.setBookmark(service1.currentApp, rt);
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
            String pkgName = GalnoNoService.this.actionHandler.getPath();
            if (pkgName != null) {
                GalnoNoService service = GalnoNoService.this;
                service.currentApp = pkgName;
                service.actionHandler.cancel(pkgName);
                return;
            }
            GalnoNoService.this.currentApp = null;
        }
    };
    int downY = 0;
    int guideOffsetY = 0;
    int lastY = 0;
    int frameCount = 0;

    private boolean enabled = true;

    boolean iconMoving = false;
    boolean iconDragging = false;

    private boolean wasShown;

    FloatIconView.IconActiveListener iconActiveListener = new FloatIconView.IconActiveListener() {
        @Override
        public void onIconActive(FloatIconView iv) {
            GalnoNoService.switchActiveIcon(GalnoNoService.this, iv.isLeftSide());
        }
    };

    private Thread looperThread = null;
    private long lastShowTime = 0L;

    Runnable clearRunnable;
    Runnable dismissRunnable;

    private boolean clipMonitorEnabled;
    private boolean inMultiWindow;

    Runnable showIconRunnable;
    private Runnable hideIconRunnable;
    private boolean forceShow;
    private boolean darkMode;
    private boolean isTrailing;
    long lastTouchTime;
    private CircleGuideContainer guideContainer;
    private Runnable guideRunnable;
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
    SparseArray pendingRequests;
    AtomicInteger requestCounter;
    Runnable refreshRunnable;
    boolean captureRunning;
    Runnable pendingTaskRunnable;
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
        textIconRes = ThemeColorMap.getThemeColor(com.galnono.android.galnono.fvvideoplayer.R.drawable.foo_text);
        pasteIconRes = ThemeColorMap.getThemeColor(com.galnono.android.galnono.fvvideoplayer.R.drawable.foo_paste);
        screenshotIconRes = ThemeColorMap.getThemeColor(com.galnono.android.galnono.fvvideoplayer.R.drawable.foo_screenshot_02);
        windowPictureIconRes = ThemeColorMap.getThemeColor(com.galnono.android.galnono.fvvideoplayer.R.drawable.window_picture_1);
    }
    private static int fadeDelay;
    private int activeIconCount;
    TextView gestureLabelText;
    private int dockOffset;
    private boolean rebuildNeeded;
    private boolean appContainerActive;
    private int bitmapCount;
    public String currentPackage2;
    public boolean ggBackEnabled;
    Runnable delayedCheckRunnable;
    private String pendingPackage3;
    private int pendingFlags;
    String lastPackage;
    private int hideCounter;
    private int dragStartY;

    /**
     * Every field, including those declared below the constructor, gets its starting value here.
     */
    public GalnoNoService() {
        layoutState = new FloatIconState();
        gestureEnabled = false;
        fromDock = false;
        dragCount = 0;
        downTime = 0L;
        lastEventTime = 0L;
        handler = null;
        active = false;
        // The dock offset starts at 12.
        dockOffset = 12;
        rebuildNeeded = false;
        appContainerActive = false;
        animating = false;
        bitmapCount = 0;
        actionHandler = new com.galnono.android.galnono.fvprocess.FVMainServiceWrapper(this);
        currentPackage2 = null;
        currentActivity = null;
        fullscreenMode = false;
        ggBackEnabled = false;
        eventListener = new ActionCallback();
        // Any Throwable from refreshing the icon side is swallowed, so a failed refresh leaves the
        // icon as it was.
        updateIconRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    switchActiveIcon(GalnoNoService.this, floatIcon.isLeftSide());
                } catch (Throwable th) {

                }
            }
        };
        delayedCheckRunnable = new Runnable() {
            @Override
            public void run() {
                setInAppSwitch(GalnoNoService.this, true);
                updateIconVisibility(GalnoNoService.this, getDisplayFlag(GalnoNoService.this));
            }
        };
        appContainer = null;
        pendingPackage3 = null;
        pendingFlags = 0;
        lastPackage = null;
        hideCounter = 0;
        dragStartY = 0;
        actionPanel = null;
        isInCircleMode = false;
        delayStartTime = 0L;
        // Clears delayStartTime before re-laying out, so the delay counts as finished once this
        // runs.
        resetRunnable = new Runnable() {
            @Override
            public void run() {
                delayStartTime = 0L;
                dispatchAction(GalnoNoService.this, 9, false);
                updateIconVisibility(GalnoNoService.this, 0);
            }
        };
        helperRunnable = new Runnable() {
            @Override
            public void run() {
                WindowOverlayView dm = actionManager;
            }
        };
        wasShown = false;
        forceHidden = false;
        lastAction = -1;
        // Acts only while Wi-Fi is connected. It turns on the adb permission pref, clears the
        // restart-on-Wi-Fi flag so this runs once per trigger, and starts the adb command on a new
        // thread rather than the calling one.
        guideRunnable = () -> {
            if (!NetworkUtil.isWifiConnected()) {
                return;
            }
            AppSettings2.getInstance().setBooleanPref("enable_adb_perm", true);
            AppSettings2.getInstance().setBooleanPref("adb_restart_on_wifi", false);
            LogUtil.logError(ADB_TAG, "start adb process on wifi-open");
            new Thread(() -> runAdbCommand(1)).start();
        };
        dismissRunnable = () -> checkLayoutBounds();
        // Does nothing while the screen is off. While the keyguard is locked it re-checks every
        // 1000 ms on the main handler, and once unlocked it posts dismissRunnable 500 ms later on
        // the work handler.
        checkAdbRunnable = () -> {
            if (!ScreenUtils.isScreenOn()) {
                return;
            }

            if (ScreenUtils.isKeyguardLocked()) {
                FooApp.mainHandler.postDelayed(checkAdbRunnable, 1000);
                return;
            }

            FooApp.workHandler.postDelayed(dismissRunnable, 500);
        };
        expanded = false;
        inputShown = false;
        // Acts only when the icon is hidden and the input flag is set. Both flags are cleared
        // before the views are restored, so a second run does nothing.
        layoutChangeTask = new Runnable() {
            @Override
            public void run() {
                if (isIconHidden(GalnoNoService.this)) {
                    if (isInputShown(GalnoNoService.this)) {
                        setLocked2(GalnoNoService.this, false);
                        setInputShown(GalnoNoService.this, false);
                        if (getLeftIcon(GalnoNoService.this) != null) {
                            getLeftIcon(GalnoNoService.this).setVisibility(getGuideOffsetX(GalnoNoService.this));
                            if (getLeftIcon(GalnoNoService.this).getHandleView() != null) {
                                getLeftIcon(GalnoNoService.this)
                                        .getHandleView()
                                        .setVisibility(getIconY(GalnoNoService.this));
                            }
                        }
                        if (getRightIcon(GalnoNoService.this) != null) {
                            getRightIcon(GalnoNoService.this).setVisibility(getLastY(GalnoNoService.this));
                            if (getRightIcon(GalnoNoService.this).getHandleView() != null) {
                                getRightIcon(GalnoNoService.this).getHandleView().setVisibility(getIconCount(GalnoNoService.this));
                            }
                        }
                        if (getGuideFloat(GalnoNoService.this) != null) {
                            getGuideFloat(GalnoNoService.this).setMode(0);
                        }

                        switchActiveIcon(GalnoNoService.this, floatIcon.isLeftSide());
                    }
                }
            }
        };

        updateRunnable = null;
        checkingPermission = false;
        // Polls every second while auto-hide is on, then restores the guide.
        hideCheckRunnable = new Runnable() {
            @Override
            public void run() {
                if (isAutoHideEnabled(true)) {
                    setGuideShown(GalnoNoService.this, false);
                    handler.postDelayed(this, 1000L);
                    return;
                }
                try {
                    refreshWindowType();

                    // The pending update task runs at most once and is then cleared.
                    if (getUpdateRunnable(GalnoNoService.this) != null) {
                        getUpdateRunnable(GalnoNoService.this).run();
                        setAfterLayoutTask(GalnoNoService.this, null);
                    }

                    boolean hidden = isGestureActive(GalnoNoService.this);
                    if (!hidden) {
                        setGuideShown(GalnoNoService.this, true);
                        notifyStateChange(GalnoNoService.this);
                    }
                } catch (Exception error) {
                }
            }
        };
        fullScreen = false;
        forceShow = false;
        gestureDetected = false;
        foregroundStarted = false;
        // Starts at construction time so idle checks have a baseline before the first touch.
        lastTouchTime = System.currentTimeMillis();
        guideContainer = null;
        dismissRunnable2 = new Runnable() {
            @Override
            public void run() {
                if (getTipsManager(GalnoNoService.this) != null && getTipsManager(GalnoNoService.this).isShown()) {
                    actionManager.setMoving(false);
                    // Without a display config the mode stays -1 and the last branch is taken,
                    // which shows the default hint.
                    int mode = -1;
                    if (actionManager.getDisplayConfig() != null) {
                        mode = actionManager.getTouchSlop();
                    }

                    if (mode == 0) {
                        getTipsManager(GalnoNoService.this).updateOpHint(getTextColor(), com.galnono.android.galnono.fvvideoplayer.R.drawable.foo_text, null);
                    } else if (mode == 3 || mode == 4) {
                        getTipsManager(GalnoNoService.this).updateOpHint(getPictureColor(), com.galnono.android.galnono.fvvideoplayer.R.drawable.window_picture_1, null);
                    } else {
                        getTipsManager(GalnoNoService.this).updateOpHint(getScreenshotColor(), com.galnono.android.galnono.fvvideoplayer.R.drawable.foo_screenshot_02, null);
                    }
                }
            }
        };
        panelVisible = false;
        hideRunnable = new Runnable() {
            @Override
            public void run() {
                if (getTipsManager(GalnoNoService.this) != null && getTipsManager(GalnoNoService.this).isShown()) {
                    actionManager.setMoving(false);
                    int mode = -1;
                    if (actionManager.getDisplayConfig() != null) {
                        mode = actionManager.getTouchSlop();
                    }

                    // Only mode 0 shows a hint here, and only that case sets panelVisible; other
                    // modes leave it unchanged.
                    if (mode == 0) {
                        panelVisible = true;
                        getTipsManager(GalnoNoService.this).updateOpHint(0xff0288d1, com.galnono.android.galnono.fvvideoplayer.R.drawable.foo_search, null);
                    }
                }
            }
        };
        circleMode = false;
        inMultiWindow = false;
        isBlockedPanel = false;
        rootView = null;
        // Adds a 1x1 overlay view, then removes it again on the next run 200 ms later.
        deferredRunnable = new Runnable() {
            @Override
            public void run() {
                if (getRootView(GalnoNoService.this) == null) {
                    setGuideView(GalnoNoService.this, new View(FooApp.context));
                    WindowManager.LayoutParams lp = new WindowManager.LayoutParams(1, 1,
                            AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT),
                            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                                    | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR, PixelFormat.TRANSPARENT);
                    lp.gravity = Gravity.LEFT | Gravity.TOP;
                    AndroidUtils.addViewToWindow(getMainWindowManager(GalnoNoService.this), getRootView(GalnoNoService.this), lp);

                    // The next run finds the view set and takes the removal branch, so the overlay
                    // exists for about 200 ms.
                    FooApp.mainHandler.postDelayed(this, 200);
                } else {
                    AndroidUtils.removeViewImmediateSafe(getMainWindowManager(GalnoNoService.this), getRootView(GalnoNoService.this));
                    setGuideView(GalnoNoService.this, null);
                }
            }
        };
        isTrailing = false;
        // -1 means no step has started. runStepRunnable treats it as the permission-check state
        // before moving to step 0.
        appState = -1;
        scriptTask = null;
        isAnimating = false;
        pendingList = null;
        inputIndex = 0;
        actionCallback = null;
        // Step timeout. The first firing sets isAnimating, cancels the current action and re-arms
        // itself for 2000 ms. A firing while isAnimating is already true stops the run and shows
        // the failure toast. Exceptions are swallowed.
        notifyTask = new Runnable() {
            @Override
            public void run() {
                try {
                    if (!isAnimating) {
                        isAnimating = true;
                        LogUtil.logError("EEE", "time out, cancel execute");
                        FooApp.workHandler.postDelayed(this, 2000);
                        scriptTask.actions.get(appState).cancel();
                    } else {
                        setMoveToTop(GalnoNoService.this, false);
                        ToastUtils.show(ResourceUtil.getString(com.galnono.android.galnono.fvvideoplayer.R.string.action)
                                + ": "
                                + scriptTask.name
                                + " "
                                + scriptTask.describeAction(appState)
                                + " "
                                + ResourceUtil.getString(com.galnono.android.galnono.fvvideoplayer.R.string.task_fail), Toast.LENGTH_LONG);
                    }
                } catch (Exception error) {
                }
            }
        };
        // Step result callback. It always cancels the pending timeout first, so a late timeout
        // cannot fire for a step that has already reported.
        dataListener = new DataCallback() {
            @Override
            public void onData(Object data, Object data2) {
                try {
                    FooApp.workHandler.removeCallbacks(notifyTask);
                    // data must be a Boolean; anything else throws and is swallowed, so the run
                    // stalls. A step advances only on true while the run is still active.
                    if ((Boolean) data && isMoveToTop(GalnoNoService.this)) {
                        appState++;
                        LogUtil.logError("EEE", "start next step");
                        FooApp.workHandler.post(runStepRunnable);
                    } else { // 需要目前激活的才显示失败
                        LogUtil.logError("EEE", "step failed");
                        if (isMoveToTop(GalnoNoService.this)) {
                            setMoveToTop(GalnoNoService.this, false);
                            ToastUtils.show(ResourceUtil.getString(com.galnono.android.galnono.fvvideoplayer.R.string.action)
                                    + ": "
                                    + scriptTask.name
                                    + " "
                                    + scriptTask.describeAction(appState)
                                    + " "
                                    + ResourceUtil.getString(com.galnono.android.galnono.fvvideoplayer.R.string.task_fail), Toast.LENGTH_LONG);

                            // The caller hears about a failure only if the run was active; a
                            // result that arrives after the run has stopped is dropped.
                            if (actionCallback != null) {
                                actionCallback.onData(false, null);
                            }
                        }
                    }
                } catch (Exception error2) {
                }
            }
        };

        actionSetHolder = new ActionController() {
            @Override
            public void setTimeout(int delay) {
                FooApp.workHandler.removeCallbacks(notifyTask);
                FooApp.workHandler.postDelayed(notifyTask, delay * 1000);
            }

            @Override
            public boolean isConnected() {
                return isInCircleMode;
            }

            @Override
            public String getCurrentActivity() {
                // The activity name is reported only in full-screen mode; otherwise callers get
                // null.
                if (fullscreenMode) {
                    return currentActivity;
                }
                return null;
            }

            @Override
            public String getCurrentPackage() {
                try {
                    if (getPackageName().equalsIgnoreCase(currentPackage2) && !ggBackEnabled) {
                        Rect r = new Rect();
                        FooAccessibilityService service = FooAccessibilityService.getInstance();
                        FloatIconState state = layoutState;
                        int width = state.screenWidth;
                        int height = state.screenHeight;
                        throw null;
                    }
                    return currentPackage2;
                } catch (Exception ex) {
                    return currentPackage2;
                }
            }

            @Override
            public int startActivity(String componentName, String className) {
                return -1;
            }

            @Override
            public String getAppName() {
                try {
                    FooAccessibilityService.getInstance();
                } catch (Exception e) {
                }
                return null;
            }

            @Override
            public boolean isServiceRunning() {
                return isMoveToTop(GalnoNoService.this);
            }

            @Override
            public void scheduleRetry(int actionIndex) {
                FooApp.workHandler.removeCallbacks(notifyTask);
                FooApp.workHandler.postDelayed(notifyTask, 8000 * 1000);
                if (isMoveToTop(GalnoNoService.this)) {
                    appState = actionIndex;
                    FooApp.workHandler.post(runStepRunnable);
                }
            }

            @Override
            public void takeScreenshot(ResultListener callback) {
                FooAccessibilityService.getInstance();
                throw null;
            }

            @Override
            public void showLaunchingHint() {
                GalnoNoService.this.showActionHint();
            }

            @Override
            public void dispatchGesture(final int[] points, final long delay, final boolean state, final DataCallback cb2) {
                GalnoNoService.this.performGesture(points, delay, state, cb2);
            }

            @Override
            public void collectNodes(ResultListener cb) {
                FooAccessibilityService.getInstance();
                throw null;
            }

            @Override
            public AccessibilityNodeInfo findNode(String componentId, NodeBounds boundsInfo) {
                FooAccessibilityService service = FooAccessibilityService.getInstance();
                if (service == null) return null;
                // The root of the target package's window, searched among the windows first and
                // then in the active window; an empty package takes the active window. Null while
                // the app shows none, so the replayed step polls again.
                if (!AndroidUtils.isEmpty(componentId)) {
                    for (android.view.accessibility.AccessibilityWindowInfo window : service.getWindows()) {
                        AccessibilityNodeInfo root = window.getRoot();
                        if (root != null && componentId.equals(String.valueOf(root.getPackageName()))) return root;
                    }
                }
                AccessibilityNodeInfo root = service.getRootInActiveWindow();
                return root != null && (AndroidUtils.isEmpty(componentId) || componentId.equals(String.valueOf(root.getPackageName()))) ? root : null;
            }

            @Override
            public int getScreenWidth() {
                return layoutState.screenWidth;
            }

            @Override
            public int getScreenHeight() {
                return layoutState.screenHeight;
            }

            @Override
            public boolean performHome() {
                try {
                    FooAccessibilityService.getInstance();
                    throw null;
                } catch (Exception e) {
                    return false;
                }
            }

            @Override
            public boolean performRecents() {
                try {
                    FooAccessibilityService.getInstance();
                    throw null;
                } catch (Exception e) {
                    return false;
                }
            }

            @Override
            public boolean performBack() {
                try {
                    FooAccessibilityService.getInstance();
                    throw null;
                } catch (Exception e) {
                    return false;
                }
            }

            @Override
            public void performGlobalAction(int globalId, final DataCallback cb) {
                GestureConfig.GestureItem gg = new GestureConfig.GestureItem();
                gg.action = globalId;
                GalnoNoService.this.performAction(-1, gg, null, cb);
            }
        };
        // Runs one step of scriptTask at index appState. Each step reports through dataListener,
        // which advances appState and posts this runnable again, so only one step is in flight at
        // a time.
        runStepRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // Steps must run on the work handler; a call from the main thread is re-posted
                    // there and returns, unless the work handler is the main one (onCreate).
                    if (AndroidUtils.isMainThread() && FooApp.workHandler.getLooper() != Looper.getMainLooper()) {
                        FooApp.workHandler.post(this);
                        return;
                    }

                    if (appState == -1) { // 刚开始runStepRunnable
                        if (AccessServiceManager.hasLockPermission(FooApp.context)) {
                            FooAccessibilityService.getInstance();
                        }

                        // The run needs WRITE_SECURE_SETTINGS and working accessibility access. If
                        // either is missing, the permission screen opens, the caller gets false
                        // and no step runs.
                        if (!PermissionUtils.hasWriteSecureSettings() || !AccessServiceManager.refreshAccess(true)) {
                            PermissionRequestActivity.startPermissionActivity(GalnoNoService.this,
                                    ResourceUtil.getString(com.galnono.android.galnono.fvvideoplayer.R.string.record_action),
                                    Boolean.FALSE, 1028, false);
                            if (actionCallback != null) {
                                actionCallback.onData(Boolean.FALSE, null);
                            }
                            return;
                        }
                    }

                    if (appState >= scriptTask.actions.size()) { // 结束
                        setMoveToTop(GalnoNoService.this, false);
                        FooApp.workHandler.removeCallbacks(notifyTask);
                        FooAccessibilityService.getInstance();
                        throw null;
                    }

                    // From here on the run counts as active, which dataListener and scheduleRetry
                    // check before advancing.
                    setMoveToTop(GalnoNoService.this, true);
                    String text = null;
                    if (appState == -1) {
                        appState = 0;
                        FooAccessibilityService.getInstance();
                        throw null;
                    }
                    FooApp.workHandler.removeCallbacks(notifyTask);
                    FooApp.workHandler.postDelayed(notifyTask, 8000); // 8s超时

                    // The cast throws for a non-BaseAction entry, and that lands in the failure
                    // path below.
                    BaseAction action = scriptTask.actions.get(appState);
                    LogUtil.logError("EEE", "execute item: " + appState);
                    boolean fullScreen;

                    // Each branch hands dataListener to the action and returns; the action reports
                    // back later. An entry of unknown type reports success at once, so the run
                    // skips past it.
                    if (action instanceof StartAppAction) { // 启动APP
                        // Full-screen is set only when a StartAppAction directly follows a
                        // ScrollClickTask. At index 0 there is no previous action, so it is false.
                        fullScreen = appState > 0 && scriptTask.actions.get(appState - 1) instanceof ScrollClickTask;
                        ((StartAppAction) action).execute(dataListener, actionSetHolder, fullScreen);
                        return;
                    } else if (action instanceof ScrollClickTask) { // 点击手势
                        // The mirror case: a click task right after an app start runs full-screen.
                        fullScreen = appState > 0 ? scriptTask.actions.get(appState - 1) instanceof StartAppAction : false;
                        // A node text of "?" marks a click that takes its text from pendingList.
                        // Each use consumes one entry, and when the list runs out, text stays
                        // null.
                        if (pendingList != null && inputIndex < pendingList.size() && "?".equals(((ScrollClickTask) action).nodeText)) {
                            text = (String) pendingList.get(inputIndex);
                            inputIndex++;
                        }
                        ((ScrollClickTask) action).start(dataListener, actionSetHolder, fullScreen, text);
                        return;
                    } else if (action instanceof KeyAction) { // KEY
                        ((KeyAction) action).execute(dataListener, actionSetHolder);
                        return;
                    } else if (action instanceof ScrollInputAction) { // 输入
                        // Input actions take the next pendingList entry whenever one is left, with
                        // no placeholder check. Clicks and inputs share the same inputIndex
                        // cursor.
                        if (pendingList != null && inputIndex < pendingList.size()) {
                            text = (String) pendingList.get(inputIndex);
                            inputIndex++;
                        }
                        ((ScrollInputAction) action).start(dataListener, actionSetHolder, text);
                        return;
                    } else if (action instanceof DelayAction) { // 延时
                        ((DelayAction) action).execute(dataListener, actionSetHolder);
                        return;
                    } else if (action instanceof GlobalAction) { // 全局
                        ((GlobalAction) action).execute(dataListener, actionSetHolder);

                    } else if (action instanceof GestureAction) {
                        ((GestureAction) action).execute(dataListener, actionSetHolder);
                    } else {
                        // 错误数据，无须重试
                        dataListener.onData(true, false);
                    }
                } catch (Exception e) {
                    // Any exception ends the run. The timeout is cleared, the caller gets false,
                    // and a toast names the task and the step that failed.
                    setMoveToTop(GalnoNoService.this, false);
                    FooApp.workHandler.removeCallbacks(notifyTask);
                    try {
                        FooAccessibilityService.getInstance();
                        throw null;
                    } catch (Exception enr) {
                        if (actionCallback != null) {
                            actionCallback.onData(false, null);
                        }

                        StringBuilder sb = new StringBuilder();
                        sb.append(ResourceUtil.getString(com.galnono.android.galnono.fvvideoplayer.R.string.action));
                        sb.append(": ");
                        sb.append(scriptTask.name);
                        sb.append(" ");
                        sb.append(scriptTask.describeAction(appState));
                        sb.append(" ");
                        sb.append(ResourceUtil.getString(com.galnono.android.galnono.fvvideoplayer.R.string.task_fail));
                        String text = sb.toString();
                        ToastUtils.show(text, Toast.LENGTH_LONG);
                    }
                }
            }
        };
        adbObserver = null;
        adbConnected = false;
        // Pending adb replies keyed by request id. Access is guarded by synchronizing on this
        // array.
        adbCallbacks = new SparseArray();
        adbRequestId = new AtomicInteger(1073741823);
        // After the adb process is lost, it waits 3000 ms, re-reads the clipboard-monitor setting
        // and restarts the process on a new thread.
        adbLostRunnable = () -> {
            LogUtil.logError(ADB_TAG, "adb process lost");
            FooApp.workHandler.postDelayed(() -> {
                LogUtil.logError(ADB_TAG, "restart adb process");
                clipMonitorEnabled = AppSettings2.getInstance().getBoolean(KEY_CLIP_MONITOR_ADB, false);
                new Thread(() -> runAdbCommand(1)).start();
            }, 3000);
        };
        clipMonitorEnabled = false;
        // On connect, WRITE_SECURE_SETTINGS is requested through adb only if it is not already
        // held. The reply is only logged, so the grant result is not acted on here.
        adbConnectedRunnable = () -> {
            boolean hasPerm = false;
            hasPerm = PermissionUtils.hasWriteSecureSettings();
            LogUtil.logError(ADB_TAG, "adb process connected!, has write-secure perm:" + hasPerm);
            if (!hasPerm) {
                sendAdbRequest(GalnoNoAdbClient.buildPermsRequest(new String[]{FooApp.context.getPackageName()}, new String[]{
                                Manifest.permission.WRITE_SECURE_SETTINGS
                        }),
                        (Consumer<BinaryBundle>) reply -> {
                            LogUtil.logError(ADB_TAG, "Grant WriteSecureSettings " + PermissionUtils.hasWriteSecureSettings());
                        }
                );
            }

            // If the adb clipboard monitor setting is on, the monitor is started; otherwise the
            // local monitor state is checked.
            if (clipMonitorEnabled) {
                GalnoNoAdbClient.sendCancel();
            } else {
                checkClipboardMonitor();
            }
            // Clearing this flag stops the Wi-Fi trigger from starting the adb process again after
            // a successful connect.
            AppSettings2.getInstance().setBooleanPref("adb_restart_on_wifi", false);
        };
        adbResultConsumer = (Consumer<byte[]>) data -> {
            LogUtil.logError(ADB_TAG, "fv get Adb cmd result.");
            // A reply is parsed only if some request is pending. A missing id reads as 0.
            if (adbCallbacks.size() > 0) {
                BinaryBundle repbb = BinaryBundle.parse(data);
                int id = (Integer) repbb.get("id", 0);
                Consumer consumer = null;
                // Lookup and removal happen under one lock, so each reply is delivered to its
                // consumer at most once.
                synchronized (adbCallbacks) {
                    consumer = (Consumer) adbCallbacks.get(id);
                    adbCallbacks.remove(id);
                }
                if (consumer != null) {
                    consumer.accept(repbb);
                    return;
                }
            }

            // No pending request matches the reply: hand it to the main UI service.
            LogUtil.logError(ADB_TAG, "call mainUI Service adbCmd cb.");
            actionHandler.sendBytes(data);
        };
        adbReady = false;
        cleanupRunnable = () -> actionHandler.cleanup();
    }
    Runnable layoutChangeTask;
    private boolean checkingPermission;
    Runnable hideCheckRunnable;
    private boolean foregroundStarted;
    private Runnable dismissRunnable2;
    private boolean isBlockedPanel;
    private View rootView;
    ActionList scriptTask;
    boolean isAnimating;
    List pendingList;
    int inputIndex;
    DataCallback actionCallback;
    ActionController actionSetHolder;
    Runnable runStepRunnable;
    ContentObserver adbObserver;
    SparseArray adbCallbacks;
    Runnable adbLostRunnable;
    private static final String ADB_TAG = "FVADB";
    private static final String KEY_CLIP_MONITOR_ADB = "clip_adb_monitor_enable";
    Runnable adbConnectedRunnable;
    Consumer adbResultConsumer;
    Runnable cleanupRunnable;
    public static boolean bindFailedShown;
    private static int lastHeight;
    private static int iconSpacing;
    private static int iconPadding;
    private static int animDuration;
    private static int idleTimeout;
    private int savedX;
    private int savedY;
    private int lastTouchMode;
    private WindowManager.LayoutParams floatParams;
    private WindowManager.LayoutParams panelParams;
    private int iconY = -1;
    boolean autoHide = false;
    private boolean paused = false;
    public String currentPackageName = null;
    protected boolean isShowingMenu = false;
    private MultiCapturePanel multiCapturePanel = null;
    private boolean started = false;
    private app.util2.AppCache.AppItem pendingCallback = null;
    private String pendingName = null;
    private boolean pendingFlag = false;
    private String pendingPackage = null;
    private String lastLabel = null;
    private String lastTitle = null;
    /**
     * Sets active before scheduling the deferred show, so that runnable sees the service as active
     * when it fires 100 ms later.
     */
    protected Runnable activateRunnable = new Runnable() {
        @Override
        public void run() {
            GalnoNoService service = GalnoNoService.this;
            service.active = true;
            service.handler.postDelayed(service.deferredShowRunnable, 100L);
        }
    };
    private app.ai2.AiButton actionMenu = null;
    private boolean floatOnBothSides = true;
    private boolean hiddenByApp = false;
    boolean showOverride = false;
    private boolean forceHideState = false;
    private long lastActionTime = 0L;
    private boolean pendingShow;
    private Runnable lockRunnable;
    long lastNotificationUpdate;
    private Runnable guideTimeoutRunnable;
    private View attachedView;

    static CircleImageView getAvatarView(GalnoNoService service) {
        return service.avatarView;
    }

    static void setCheckingPermission(GalnoNoService service, boolean checking) {
        service.checkingPermission = checking;
    }

    static int getIdleTimeout() {
        return idleTimeout;
    }

    private boolean isGuideShowing() {
        CircleGuideContainer container = guideContainer;
        // True only while the container exists, is showing, and has view flag 5.
        return container != null && container.isShowing() && guideContainer.getCurrentViewFlag() == 5;
    }

    /**
     * Listeners are redirected before the views go away. The notification listener only exists
     * from SDK 18. removeViewImmediate removes synchronously and throws if a view is not attached
     * to this window manager.
     */
    private void releaseViews() {
        FooAccessibilityService.statusCallback = keyboardListener;
        if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            FooNotificationListenerService.listener = keyboardListener;
        }
        overlayWindowManager.removeViewImmediate(floatView);
        overlayWindowManager.removeViewImmediate(panelView);
    }

    static Runnable getGuideTimeoutRunnable(GalnoNoService service) {
        return service.guideTimeoutRunnable;
    }

    static void setPendingFlags(GalnoNoService service, int flags) {
        service.pendingFlags = flags;
    }

    static int getAnimDuration() {
        return animDuration;
    }

    private boolean isGuideEnabled() {
        return false;
    }

    private void onIdle() {}

    static Runnable getCurrentAppUpdater(GalnoNoService service) {
        return service.currentAppUpdater;
    }

    static void setPendingCallback(GalnoNoService service, app.util2.AppCache.AppItem callback) {
        service.pendingCallback = callback;
    }

    static int getFadeDelay() {
        return fadeDelay;
    }

    /**
     * Euclidean distance, truncated to int and compared strictly. Example: with thumbSizePx 100,
     * dx 30 and dy 40 give 50, which is not below 50, so the result is false.
     */
    private boolean isWithinRadius(int x1, int y1, int x2, int y2) {
        int dx = Math.abs(x2 - x1);
        int dy = Math.abs(y2 - y1);
        return (int) Math.sqrt(dx * dx + dy * dy) < AppSettings2.thumbSizePx / 2;
    }

    /**
     * Nulls the field after cancelling, so a second call does nothing.
     */
    private void cancelPendingIntent() {
        PendingIntent intent = pendingIntent;
        if (intent != null) {
            AndroidUtils.cancelAlarm(FooApp.context, intent);
            pendingIntent = null;
        }
    }

    static View getAttachedView(GalnoNoService service) {
        return service.attachedView;
    }

    static void setPendingName(GalnoNoService service, String name) {
        service.pendingName = name;
    }

    static int getIconPadding() {
        return iconPadding;
    }

    static FloatIconView getRightIcon(GalnoNoService service) {
        return service.rightIcon;
    }

    static void setPendingFlag(GalnoNoService service, boolean flag) {
        service.pendingFlag = flag;
    }

    static int getIconSpacing() {
        return iconSpacing;
    }

    private boolean isIgnoredWindow(String packageName, String className) {
        boolean isSystemUi = "com.android.systemui".equals(packageName);
        boolean ignored = false;
        // Only the system UI and cocktail-bar packages are examined. Any other package, null
        // included, returns false here.
        if (!isSystemUi && !"com.samsung.android.app.cocktailbarservice".equals(packageName)) {
            return false;
        }
        // The match on "statusbar" ignores case.
        if (packageName.equals("com.android.systemui") && className != null
                && className.toLowerCase().contains("statusbar")) {
            ignored = true;
        }
        if (!ignored && className != null && className.equals("android.widget.FrameLayout")) {
            FooAccessibilityService.getInstance();
            FloatIconState state = layoutState;
            if (state == null) {
                DisplayUtil.getStatusBarHeight(FooApp.context);
            } else {
                int defaultHeight = state.defaultHeight;
            }
            FloatIconState state2 = layoutState;
            if (state2 == null) {
                ViewDimens.dpToPx(500);
            } else {
                int screenHeight = state2.screenHeight;
            }
            throw null;
        }
        return ignored;
    }

    /**
     * Picks which side's icon is active and whether it is hidden. Must run on the main thread;
     * calls from other threads are reposted and return at once. Nothing changes while the current
     * icon has focus.
     */
    private void switchActiveIcon(boolean leftSide) {
        if (!AndroidUtils.isMainThread()) {
            boolean side = leftSide;
            FooApp.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    GalnoNoService.switchActiveIcon(GalnoNoService.this, side);
                }
            });
            return;
        }
        try {
            FloatIconView current = floatIcon;
            if (current == null || !current.isFocused()) {
                int hideOption = getHideOptions();
                LogUtil.logError("GalnoNoService", "in switchActiveIcon, currentHideOptions: " + hideOption);
                boolean forced = forceHidden;
                boolean forceHide = true;
                boolean hide;
                // Hide if forced hidden, shown without override, hidden by the app, animating,
                // showing the menu, on a system permission activity, or if the effective hide
                // option is 3.
                if (!forced && (!iconHidden || showOverride) && !hiddenByApp && !layoutState.isAnimating && !isShowingMenu
                        && !app.config.AppHideConfig.isSystemPermissionActivity(currentPackageName, currentActivity)
                        && hideOption != 3) {
                    hide = false;
                } else {
                    hide = true;
                }
                // A recorded last action (0 or more) cancels hiding for this pass.
                if (lastAction >= 0 && hide) {
                    hide = false;
                }
                boolean bothSides = floatOnBothSides;
                FloatIconState state = layoutState;
                // Away from an edge, the side comes from which half of the screen the icon is in,
                // and both-sides mode is off for this pass. Example: screenWidth 1080 and width
                // 120 give 480, so x 480 is left and x 481 is right.
                if (!FloatIconView.isNearEdge(state.alpha, state.screenWidth, state.width)) {
                    FloatIconState state2 = layoutState;
                    if (state2.alpha <= (state2.screenWidth - state2.width) / 2) {
                        leftSide = true;
                    } else {
                        leftSide = false;
                    }
                    bothSides = false;
                }
                // The chosen icon gets focus unless hidden. The opposite icon is shown only in
                // both-sides mode when not hiding; otherwise it is hidden and locked.
                if (leftSide) {
                    FloatIconView previous = floatIcon;
                    boolean wasLeft = previous == null ? false : previous.isLeftSide();
                    leftIcon.setFocused(!hide);
                    rightIcon.setFocused(false);
                    if (hide) {
                        leftIcon.hideAndLock();
                    } else {
                        leftIcon.unlock();
                    }
                    if (bothSides && !hide) {
                        rightIcon.setHiddenState(false);
                    } else {
                        rightIcon.hideAndLock();
                    }
                    FloatIconView view = floatIcon = leftIcon;
                    // Layout is sent only when the side changes. A null previous icon counts as
                    // right here and as left in the other branch, so the first call always sends
                    // it.
                    if (!wasLeft) {
                        FVMainServiceWrapper wrapper = actionHandler;
                        int x = view.getTargetX(false);
                        FloatIconState state3 = layoutState;
                        wrapper.sendLayout(x, state3.startY, state3.isHidden);
                    }
                } else {
                    FloatIconView previous = floatIcon;
                    boolean wasLeft = previous == null ? true : previous.isLeftSide();
                    rightIcon.setFocused(!hide);
                    leftIcon.setFocused(false);
                    if (hide) {
                        rightIcon.hideAndLock();
                    } else {
                        rightIcon.unlock();
                    }
                    if (bothSides && !hide) {
                        leftIcon.setHiddenState(false);
                    } else {
                        leftIcon.hideAndLock();
                    }
                    FloatIconView view = floatIcon = rightIcon;
                    if (wasLeft) {
                        FVMainServiceWrapper wrapper = actionHandler;
                        int x = view.getTargetX(false);
                        FloatIconState state3 = layoutState;
                        wrapper.sendLayout(x, state3.startY, state3.isHidden);
                    }
                }
                // keepHidden repeats the hide test, but uses the global hide option instead of
                // getHideOptions.
                if (hide) {
                    boolean keepHidden;
                    if (!forceHidden && (!iconHidden || showOverride) && !hiddenByApp && !layoutState.isAnimating
                            && !isShowingMenu
                            && !app.config.AppHideConfig.isSystemPermissionActivity(currentPackageName, currentActivity)
                            && app.config.AppHideConfig.getGlobalHideOption() != 3) {
                        keepHidden = false;
                    } else {
                        keepHidden = true;
                    }
                    // Per-app rules are skipped when ggBackEnabled. App option 3 applies outside
                    // fullscreen (height not 0), or always when AppHideConfig.enabled (no separate
                    // fullscreen option). The fullscreen option 3 applies only at height 0 and
                    // only when it is not enabled.
                    if (!keepHidden && !ggBackEnabled) {
                        app.config.AppHideConfig.AppHideEntry option =
                                app.config.AppHideConfig.getEntry(currentPackageName, currentActivity);
                        if (option != null
                                && (option.hide == 3
                                        && (layoutState.getHeight2() != 0 || app.config.AppHideConfig.enabled)
                                        || !app.config.AppHideConfig.enabled
                                                && option.fullscreen == 3 && layoutState.getHeight2() == 0)) {
                            keepHidden = true;
                        }
                    }
                    setWindowViewsShown(!keepHidden);
                    actionMenu.hide();
                } else {
                    setWindowViewsShown(true);
                    // The AI button is shown only when its setting is true; it defaults to hidden.
                    if (AppSettings2.getInstance().getBoolean("ai_button_show", false)) {
                        actionMenu.show();
                    } else {
                        actionMenu.hide();
                    }
                }
                // forceHide uses a narrower test than hide. It ignores hiddenByApp, permission
                // activities and the hide option.
                if (!forceHidden && (!iconHidden || showOverride) && !layoutState.isAnimating && !isShowingMenu) {
                    forceHide = false;
                }
                // The wrapper is called only when the value changes.
                if (forceHide != forceHideState) {
                    forceHideState = forceHide;
                    actionHandler.setEnabled(forceHide);
                }
            }
        } catch (Exception e) {}
    }

    static int getActiveIconCount(GalnoNoService service) {
        return service.activeIconCount;
    }

    static void setLastLabel(GalnoNoService service, String label) {
        service.lastLabel = label;
    }

    static int getDragThreshold() {
        return dragThreshold;
    }

    /**
     * The assignment inside the condition stores the setting in floatOnBothSides before it is
     * tested. In both-sides mode both icons are moved to the shared startY; otherwise only the
     * current one moves. The side is then re-evaluated.
     */
    private void reinitIcons(boolean leftSide) {
        if (floatOnBothSides = AppSettings2.getInstance().getBoolean("float_on_both_side", false)) {
            FloatIconView left = leftIcon;
            left.moveTo(left.getTargetX(true), layoutState.startY, true);
            FloatIconView right = rightIcon;
            right.moveTo(right.getTargetX(true), layoutState.startY, true);
        } else {
            FloatIconView current = floatIcon;
            current.moveTo(current.getTargetX(true), layoutState.startY, true);
        }
        switchActiveIcon(leftSide);
    }

    static int getLastTouchMode(GalnoNoService service) {
        return service.lastTouchMode;
    }

    static void setLastTitle(GalnoNoService service, String title) {
        service.lastTitle = title;
    }

    static int getDownSwipeShortDistance() {
        return downSwipeShortDistance;
    }

    /**
     * A visible panel is dismissed and rebuilt; a hidden one is reused as is. Exceptions are
     * printed and swallowed.
     */
    private void showMultiCapturePanel(DataCallback callback, Bitmap bitmap, Rect rect) {
        try {
            MultiCapturePanel panel = multiCapturePanel;
            if (panel != null && panel.isShown()) {
                multiCapturePanel.dismissCapture();
                multiCapturePanel = null;
            }
            if (multiCapturePanel == null) {
                Context context;
                // From SDK 31 the panel continues only when "accessibility_disabled" is true;
                // otherwise the permission guide is shown and nothing is captured. The
                // accessibility window context is preferred, with the service as fallback.
                if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.S) {
                    FooAccessibilityService.getInstance();
                    if (!AppSettings2.getInstance().getBoolean("accessibility_disabled", false)) {
                        showPermissionGuide(0, 16);
                        return;
                    }
                    context = app.overlay.AccessibilityWindowHelper.getInstance().getContext();
                    if (context == null) {
                        context = this;
                    }
                } else {
                    context = this;
                }
                (multiCapturePanel = (MultiCapturePanel) app.theme.ThemeLayoutInflater.from(context)
                        .inflate(R.layout.multi_capture_panel, null)).initialize(this);
            }
            multiCapturePanel.setOriRect(rect);
            multiCapturePanel.startCapture(callback, bitmap);
            FooAccessibilityService.getInstance();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Renders icons with a detached 36 dp view. Explicit measure and layout are needed because it
     * is never attached. Does nothing until notificationViews
     * exists.
     */
    private void updateNotificationHideIcon(boolean notify) {
        if (notificationViews != null) {
            CircleImageView view = new CircleImageView(this);
            int size = ViewDimens.dpToPx(36);
            view.measure(View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, size, size);
            view.setEnableThemeBitmapBg(false);
            int hideOption = getHideOptions();
            if (hideOption == 3) {
                view.setImageBitmap(ResourceUtil.getBitmapFromResources(AndroidUtils.getResources(true),
                        R.drawable.toolbar_hide_none));
            } else if (hideOption == 2) {
                view.setImageBitmap(ResourceUtil.getBitmapFromResources(AndroidUtils.getResources(true),
                        R.drawable.toolbar_hide_invisible));
            } else if (hideOption == 1) {
                view.setImageBitmap(ResourceUtil.getBitmapFromResources(AndroidUtils.getResources(true),
                        R.drawable.toolbar_hide_line));
            } else {
                view.setImageBitmap(ResourceUtil.getBitmapFromResources(AndroidUtils.getResources(true),
                        R.drawable.toolbar_hide_all));
            }
            // The corner badge is added only when the global hide option is 0.
            if (app.config.AppHideConfig.getGlobalHideOption() == 0) {
                view.setRightCornerImage(ResourceUtil.getBitmapFromResources(AndroidUtils.getResources(true),
                        R.drawable.float_auto));
            }
            view.setBgByTheme(true, -1776412);
            Bitmap.Config config = Bitmap.Config.ARGB_4444;
            Bitmap bitmap = ImageUtils.createViewBitmap(view, config);
            notificationViews.setImageViewBitmap(R.id.iv_icon_1, bitmap);
            // The same view is reused for the settings icon, so the corner image is cleared before
            // drawing it.
            view.setImageBitmap(ResourceUtil.getBitmapFromResources(AndroidUtils.getResources(true),
                    R.drawable.toolbar_setting));
            view.setRightCornerImage(null);
            Bitmap settingBitmap = ImageUtils.createViewBitmap(view, config);
            notificationViews.setImageViewBitmap(R.id.iv_setting, settingBitmap);
            // Posting with the same id replaces the existing notification rather than adding one.
            if (notify && notification != null) {
                ((NotificationManager) getSystemService("notification")).notify(1769237665, notification);
            }
        }
    }

    static Runnable getLockRunnable(GalnoNoService service) {
        return service.lockRunnable;
    }

    static void setPendingPackage(GalnoNoService service, String packageName) {
        service.pendingPackage = packageName;
    }

    static int getLastHeight() {
        return lastHeight;
    }

    /**
     * Fills notification slots from the shortcut list. Up to 4 shortcuts use one row (ids 3 to 6);
     * more use two rows (ids 3 to 12).
     */
    private void updateNotificationShortcuts(boolean notify) {
        if (notificationViews != null) {
            int size = NotifyConfig.items.size();
            int emptyTextVisibility = 0;
            int singleRow;
            if (size <= 4) {
                singleRow = 1;
            } else {
                singleRow = 0;
            }
            lastNotificationUpdate = System.currentTimeMillis();
            List list = new ArrayList<>();
            list.add(Integer.valueOf(R.id.iv_icon_3));
            list.add(Integer.valueOf(R.id.iv_icon_4));
            list.add(Integer.valueOf(R.id.iv_icon_5));
            list.add(Integer.valueOf(R.id.iv_icon_6));
            if (singleRow == 0) {
                list.add(Integer.valueOf(R.id.iv_icon_7));
                list.add(Integer.valueOf(R.id.iv_icon_8));
                list.add(Integer.valueOf(R.id.iv_icon_9));
                list.add(Integer.valueOf(R.id.iv_icon_10));
                list.add(Integer.valueOf(R.id.iv_icon_11));
                list.add(Integer.valueOf(R.id.iv_icon_12));
            }
            CircleImageView view = new CircleImageView(this);
            int iconSize = ViewDimens.dpToPx(36);
            view.measure(View.MeasureSpec.makeMeasureSpec(iconSize, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(iconSize, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, iconSize, iconSize);
            view.setEnableThemeBitmapBg(false);
            // The loop runs to notificationIconCount, not the slot count. Slots past the shortcut
            // list are set INVISIBLE (4), which keeps their space. Example: 2 shortcuts show slots
            // 3 and 4, leave 5 and 6 invisible, and set the empty text GONE (8).
            for (int index = 0; index < list.size(); index++) {
                if (index < NotifyConfig.items.size()) {
                    app.items.Shortcut shortcut = NotifyConfig.items.get(index);
                    int bgColor = shortcut.getSortOrder();
                    // A non-zero shortcut color wins. Otherwise app items get the fixed background
                    // and other shortcuts get none.
                    if (bgColor != 0) {
                        view.setBgByTheme(true, bgColor);
                    } else {
                        view.setBgByTheme(false, 0);
                        if (shortcut instanceof app.items.AppItem) {
                            view.setBgByTheme(true, -1776412);
                        }
                    }
                    view.setImageBitmap(shortcut.getBitmap(true));
                    Bitmap bitmap = ImageUtils.createViewBitmap(view, Bitmap.Config.ARGB_4444);
                    notificationViews.setViewVisibility((Integer) list.get(index), 0);
                    notificationViews.setImageViewBitmap((Integer) list.get(index), bitmap);
                } else if (index < list.size()) {
                    notificationViews.setViewVisibility((Integer) list.get(index), 4);
                }
            }
            if (singleRow != 0) {
                // Only in single-row mode: with no shortcuts the empty text stays VISIBLE (0).
                notificationViews.setViewVisibility(R.id.tv_empty_text,
                        NotifyConfig.items.size() > 0 ? 8 : emptyTextVisibility);
            } else {
                notificationViews.setViewVisibility(R.id.v_container_row_2, 0);
            }
            if (notify && notification != null) {
                ((NotificationManager) getSystemService("notification")).notify(1769237665, notification);
            }
        }
    }

    static boolean isCheckingPermission(GalnoNoService service) {
        return service.checkingPermission;
    }

    static void setFloatOnBothSides(GalnoNoService service, boolean bothSides) {
        service.floatOnBothSides = bothSides;
    }

    static void setDragThreshold(int value) {
        dragThreshold = value;
    }

    static app.util2.AppCache.AppItem getPendingCallback(GalnoNoService service) {
        return service.pendingCallback;
    }

    static void setIconY(GalnoNoService service, int iconY) {
        service.iconY = iconY;
    }

    static void setIconLongPressTime(int value) {
        iconLongPressTime = value;
    }

    /**
     * Toggles hiding through three branches. When the effective option is 0 and appOnly is false:
     * notifyOnly only sends a false hide flag; otherwise the global option becomes the preferred
     * one. When a global option is set, it is reset to 0. Otherwise the per-app option is reset or
     * created.
     */
    private void toggleHideIcon(boolean appOnly, boolean notifyOnly) {
        try {
            if (getHideOptions() == 0 && !appOnly) {
                if (notifyOnly) {
                    actionHandler.setFullscreen(false);
                } else {
                    app.config.AppHideConfig.setModeHideOption(app.config.AppHideConfig.getHideOptionMode(), false);
                    int toastCount = AppSettings2.getInstance().getIntPref("total_toast_count", 0);
                    // The toast counter is shared by both messages, so together they show at most
                    // 6 times.
                    if (toastCount < 6) {
                        toastCount++;
                        ToastUtils.show(ResourceUtil.getString(R.string.game_play_start) + " \""
                                + ResourceUtil.getString(R.string.manual) + "-"
                                + ResourceUtil.getString(R.string.action_hide) + "\"", Toast.LENGTH_SHORT);
                        AppSettings2.getInstance().setIntPref("total_toast_count", toastCount);
                    }
                    actionHandler.closeDialog("curr_global_mode_hide_option");
                }
            } else if (app.config.AppHideConfig.getGlobalHideOption() != 0) {
                app.config.AppHideConfig.setModeHideOption(0, false);
                int toastCount = AppSettings2.getInstance().getIntPref("total_toast_count", 0);
                if (toastCount < 6) {
                    toastCount++;
                    ToastUtils.show(ResourceUtil.getString(R.string.button_exit) + " \""
                            + ResourceUtil.getString(R.string.manual) + "-"
                            + ResourceUtil.getString(R.string.action_hide) + "\"", Toast.LENGTH_SHORT);
                    AppSettings2.getInstance().setIntPref("total_toast_count", toastCount);
                }
                actionHandler.closeDialog("curr_global_mode_hide_option");
            } else {
                app.config.AppHideConfig.AppHideEntry option =
                        app.config.AppHideConfig.getEntry(currentPackageName, fullscreenMode ? currentActivity : null);
                if (option != null) {
                    app.config.AppHideConfig.putEntry(option.pkg, option.activity, option.label, 0, 0);
                } else if (app.config.AppHideConfig.getDefaultHide() != 0) {
                    String label = "";
                    PackageManager packageManager = getPackageManager();
                    // The label falls back from the activity label to the application label, then
                    // to an empty string.
                    try {
                        label = packageManager.getActivityInfo(new ComponentName(currentPackageName, currentActivity), 0)
                                .loadLabel(packageManager).toString();
                    } catch (Exception e) {
                        try {
                            label = packageManager.getApplicationInfo(currentPackageName, 0).loadLabel(packageManager)
                                    .toString();
                        } catch (Exception e2) {}
                    }
                    app.config.AppHideConfig.putEntry(currentPackageName, currentActivity, label, 0, 0);
                }
                actionHandler.closeDialog("global_app_default_hide");
            }
            // The icon update is always posted. The hide-state and notification refresh is skipped
            // while dragging.
            handler.post(updateIconRunnable);
            if (!dragging) {
                FooApp.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        GalnoNoService.this.refreshHideState();
                        GalnoNoService.this.refreshNotification();
                    }
                });
            }
        } catch (Exception e) {
            LogUtil.logErrorThrowable("GalnoNoService", "--> GestureConfig.ACTION_HIDE_ICON " + e.getMessage(), e);
        }
    }
	private static int sLastMode;
	private static int sLastWidth;
	private int iconX;
	public WindowManager.LayoutParams circleFrameParams;
	private boolean dockVisible = false;
	Point screenSize = null;
	private boolean touchActive = false;
	private int lastUpgradeNotifyTime = 0;
	Runnable hideHandlesRunnable = new Runnable() {
		@Override
		public void run() {
			// Failures while hiding handles are ignored, for example when the icons are not
			// created yet.
			try {
				GalnoNoService.getLeftIcon(GalnoNoService.this).hideHandle();
				GalnoNoService.getRightIcon(GalnoNoService.this).hideHandle();
			} catch (Exception unused) {
			}
		}
	};
	private int actionCount = 0;
	private boolean actionVisible = false;
	private boolean panelShowing;

	static boolean isEnabled(GalnoNoService service) {
		return service.enabled;
	}

	static void setWasShown(GalnoNoService service, boolean shown) {
		service.wasShown = shown;
	}

	private void addDetectViews() {
		floatView = new View(this);
		// This view is one pixel tall and full width, and never takes focus or touches. The layout
		// flags let it span the whole screen, so its width follows the real screen width across
		// rotations.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT, 1,
				AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT),
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
				| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
				| WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR,
				PixelFormat.TRANSPARENT);
		iconLayoutParams = params;
		params.verticalMargin = 0.1f;
		params.gravity = Gravity.BOTTOM | Gravity.LEFT;
		overlayWindowManager.addView(floatView, params);
		floatView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			// This array is reused on every layout callback and filled in by getLocationOnScreen.
			int[] lastLocation = new int[2];

			@Override
			public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				onDetectViewLayout(lastLocation);
			}
		});
		panelView = new View(this) {
			@Override
			protected void onSizeChanged(int w, int h, int oldw, int oldh) {
				super.onSizeChanged(w, h, oldw, oldh);
				try {
					LogUtil.logError("GalnoNoService", "topDetectView onSizeChanged");
					onTopDetectHeightChanged(h);
				} catch (Exception e) {
				}
			}
		};
		panelView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
			@Override
			public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
				// WindowInsets.isVisible and WindowInsets.Type need API 30, so older releases skip
				// this listener's work.
				if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.R) {
					boolean statusBarVisible = insets.isVisible(WindowInsets.Type.statusBars());
					LogUtil.logError("GalnoNoService", "onApplyWindowInsetsListener isStatusBarVisible=" + statusBarVisible);
					GalnoNoService.setIconId(GalnoNoService.this, statusBarVisible ? 1 : 0);
					GalnoNoService.this.onTopDetectHeightChanged(GalnoNoService.this.panelView.getHeight());
				}
				return null;
			}
		});
		panelView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
			@Override
			public void onSystemUiVisibilityChange(int visibility) {
				// Bit 2 is SYSTEM_UI_FLAG_HIDE_NAVIGATION and bit 4 is SYSTEM_UI_FLAG_FULLSCREEN.
				// The state is docked while the status bar is not hidden.
				GalnoNoService.this.layoutState.locked = (visibility & 2) == 0;
				boolean docked = (visibility & 4) == 0;
				// Listeners are notified only when docked actually flips, not on every visibility
				// callback.
				if (GalnoNoService.this.layoutState.isDocked != docked) {
					GalnoNoService.this.layoutState.isDocked = docked;
					int defaultHeight = GalnoNoService.this.layoutState.defaultHeight;
					int height2 = GalnoNoService.this.layoutState.getHeight2();
					actionHandler.sendFourParams(defaultHeight, height2, isInCircleMode, GalnoNoService.this.layoutState.getEffectiveHeight());
				}
			}
		});
		// This view is one pixel wide and pinned to the top corner. Its location on screen gives
		// the top detect height. On the Galaxy S8 it starts one pixel tall.
		WindowManager.LayoutParams params2 = new WindowManager.LayoutParams(
				1, DeviceUtils.isGalaxyS8() ? 1 : WindowManager.LayoutParams.MATCH_PARENT,
				AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT),
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
				PixelFormat.TRANSPARENT);
		panelLayoutParams = params2;
		params2.horizontalMargin = 0.1f;
		// In RTL layouts the view is mirrored to the left edge.
		params2.gravity = (LocaleUtils.isRtl ? Gravity.LEFT : Gravity.RIGHT) | Gravity.TOP;
		overlayWindowManager.addView(panelView, params2);
		FooAccessibilityService.statusCallback = keyboardListener;
		if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			FooNotificationListenerService.listener = keyboardListener;
		}
		// On the Galaxy S8, the default height is taken from the view's location after one second.
		// The view is then grown to full height.
		if (DeviceUtils.isGalaxyS8()) {
			FooApp.mainHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					int h = getTopDetectLocation()[1];
					// The same 10px threshold as getEffectiveHeight filters out undetected values.
					if (h > 10) {
						layoutState.defaultHeight = h;
						layoutState.setHeight(0);
						actionHandler.sendFourParams(layoutState.defaultHeight, layoutState.getHeight2(), isInCircleMode, layoutState.getEffectiveHeight());
					}
					GalnoNoService.this.panelLayoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
					GalnoNoService.getMainWindowManager(GalnoNoService.this).addView(panelView, panelLayoutParams);
				}
			}, 1000);
		}
	}

	static boolean hasBeenShown(GalnoNoService service) {
		return service.wasShown;
	}

	static void setLastEdge(GalnoNoService service, int edge) {
		service.lastEdge = edge;
	}

	static void setDefaultOffset(int offset) {
		defaultOffset = offset;
	}

	private void checkLayoutBounds() {
		try {
			new Rect();
			FooAccessibilityService.getInstance();
			FloatIconState state = layoutState;
			int screenWidth = state.screenWidth;
			int screenHeight = state.screenHeight;
			throw null;
		} catch (Throwable unused) {
			return;
		}
	}

	static WindowManager.LayoutParams getPanelLayoutParams(GalnoNoService service) {
		return service.panelLayoutParams;
	}

	static void setHideCounter(GalnoNoService service, int count) {
		service.hideCounter = count;
	}

	static void setLastMode(int mode) {
		sLastMode = mode;
	}

	// Returns false when the keyboard does not cover the icon area.
	private boolean updateKeyboardState(boolean visible, int keyboardHeight) {
		boolean guideWasShown = guideShown;
		FloatIconState state = layoutState;
		int oldY = state.offsetY;
		boolean wasInCircleMode = isInCircleMode;
		guideShown = false;
		if (visible) {
			if (!wasInCircleMode) {
				isInCircleMode = true;
				actionHandler.sendFourParams(state.defaultHeight, state.getHeight2(), isInCircleMode, layoutState.getEffectiveHeight());
			}
			int detectedHeight;
			// Portrait keeps an extra 80dp above the keyboard, and landscape keeps none.
			if (layoutState.screenWidth < layoutState.screenHeight) {
				detectedHeight = ViewDimens.dpToPx(80);
			} else {
				detectedHeight = 0;
			}
			// The icon's bottom edge (startY + width) is compared with the keyboard top minus the
			// reserved gap. For example, 2000 + 60 - 800 - 240 = 1020, so an icon at startY 900
			// and width 120 ends at 1020, fits, and returns false. guideShown has already been
			// reset and circle mode may already be set by then.
			if (layoutState.startY + layoutState.width <= layoutState.screenHeight + FloatIconState.heightOf(layoutState) - keyboardHeight - detectedHeight) {
				return false;
			}
			// The icon is only moved above the keyboard when this hide option equals 4. Otherwise
			// it stays put but guideShown is still set.
			if (AppHideConfig.getDefaultHideOption("###FAKE##KEYBOARD##APP##KEY", null) == 4) {
				layoutState.startY = layoutState.defaultContentTop;
				int keyboardTop = layoutState.screenHeight + FloatIconState.heightOf(layoutState) - keyboardHeight - detectedHeight;
				// This lifts the icon so that startY + offsetY + width equals the keyboard top,
				// leaving its bottom edge exactly on it.
				layoutState.offsetY = keyboardTop - layoutState.width - layoutState.startY;
			}
			guideShown = true;
		} else {
			if (wasInCircleMode) {
				isInCircleMode = false;
				actionHandler.sendFourParams(state.defaultHeight, state.getHeight2(), isInCircleMode, layoutState.getEffectiveHeight());
			}
			// The position is kept while the app container is active, shown and not in picking
			// mode. In every other case the icon returns to the default top.
			if (!appContainerActive || appContainer == null || !appContainer.isShown() || appContainer.isPickingMode()) {
				layoutState.startY = layoutState.defaultContentTop;
				layoutState.offsetY = 0;
			}
		}

		// Icons are only rebuilt when the guide flag, the offset or circle mode actually changed.
		if (guideWasShown != guideShown || oldY != layoutState.offsetY || wasInCircleMode != isInCircleMode) {
			switchActiveIcon(floatIcon.isLeftSide());
		}

		// Unlike the switch above, this is applied on every call that gets this far.
		leftIcon.setUseScreenHeight(visible);
		rightIcon.setUseScreenHeight(visible);
		return true;
	}

	static View getPanelView(GalnoNoService service) {
		return service.panelView;
	}

	static void runAccessibilityQuery(GalnoNoService service) {
		service.queryAccessibilityService();
	}

	static int getHideCounter(GalnoNoService service) {
		return service.hideCounter;
	}

	static void runDetectViewLayout(GalnoNoService service, int[] location) {
		service.onDetectViewLayout(location);
	}

	static WindowManager getMainWindowManager(GalnoNoService service) {
		return service.windowManager;
	}

	static void runTopDetectHeightChanged(GalnoNoService service, int height) {
		service.onTopDetectHeightChanged(height);
	}

	private void queryAccessibilityService() {
		FooAccessibilityService.getInstance();
	}

	static void setActionPanel(GalnoNoService service, ActionPanel panel) {
		service.actionPanel = panel;
	}

	static void runUpgradeCheck(GalnoNoService service) {
		service.checkUpgradeNotify();
	}

	private int getEffectiveKeyboardHeight(int height) {
		// While capturing below API 26 the status-bar key option wins. Otherwise the keyboard key
		// option replaces the height only in circle mode with the guide shown.
		if (isCapturing && AndroidVersion.getSdkInt() < Build.VERSION_CODES.O) {
			return AppHideConfig.getDefaultHideOption("###FAKE##STATUSBAR##APP##KEY", null);
		}
		return isInCircleMode && guideShown ? AppHideConfig.getDefaultHideOption("###FAKE##KEYBOARD##APP##KEY", null) : height;
	}

	static void setPanelShowing(GalnoNoService service, boolean showing) {
		service.panelShowing = showing;
	}


	private void onDetectViewLayout(int[] iArr) {
		int rotation2;
		Point appUsableSize;
		Point screenPoint;
		int width;
		try {
			LogUtil.logError("EEE", "detect view onlayoutchange");
			appUsableSize = getScreenSize(this);
			screenPoint = getRealDisplaySize(this);
			rotation2 = AndroidUtils.getRotation2(windowManager);
			floatView.getLocationOnScreen(iArr);
			layoutState.lastX = iArr[0];
			// lastY holds the detect view's width, not a Y coordinate.
			layoutState.lastY = floatView.getWidth();
			LogUtil.logError("EEE", "appUsableSize.x:" + appUsableSize.x + ", realScreenSizeX:" + screenPoint.x + ", detectView.getWidth()=" + floatView.getWidth() + ", detectViewX:" + iArr[0] + ", rotation:" + rotation2);
			// At a density of 3, 10dp is 30px, so a 1060px detect view on a 1080px display counts
			// as full width and 1080 is stored. Any wider gap stores the view's own width instead.
			if (Math.abs(floatView.getWidth() - screenPoint.x) < ViewDimens.dpToPx(10)) {
				if (layoutState.screenWidth == screenPoint.x) {
					return;
				}
				width = screenPoint.x;
			} else if (layoutState.screenWidth == floatView.getWidth()) {
				return;
			} else {
				width = floatView.getWidth();
			}
			layoutState.screenWidth = width;
			loadSavedIconPosition();
			if (this.leftIcon != null) {
				this.leftIcon.moveTo(this.leftIcon.getTargetX(true), this.layoutState.startY, this.leftIcon.isHandleShowing() || !this.leftIcon.isShown());
				this.leftIcon.updateHandleLayout();
			}
			if (this.rightIcon != null) {
				this.rightIcon.moveTo(this.rightIcon.getTargetX(true), this.layoutState.startY, this.rightIcon.isHandleShowing() || !this.rightIcon.isShown());
				this.rightIcon.updateHandleLayout();
			}
		} catch (Exception unused) {
		} finally {
			// This runs from finally, so the icon-enabled refresh is posted after every layout
			// pass, even on an early return or an exception.
			handler.post(updateIconRunnable);
		}
	}

	static void setAppContainer(GalnoNoService service, CircleAppContainer container) {
		service.appContainer = container;
	}

	static void runRefreshFloatIcon(GalnoNoService service) {
		service.refreshIconState();
	}

	static ActionPanel getActionPanel(GalnoNoService service) {
		return service.actionPanel;
	}

	static void setAppContainerActive(GalnoNoService service, boolean active) {
		service.appContainerActive = active;
	}

	static void runRefreshNotification(GalnoNoService service) {
		service.refreshNotification();
	}

	private void onTopDetectHeightChanged(int h) {
		boolean changed = false;
		// Nothing is updated while the panel view is not on screen.
		if (this.panelView.isShown()) {
			int[] topDetectLocation = getTopDetectLocation();
			this.layoutState.defaultSize = topDetectLocation[1];
			if (this.layoutState.mode != h) {
				changed = true;
			}
			this.layoutState.mode = h;
			LogUtil.logError("GalnoNoService", "checkTopDetectViewHeight:" + h + ", " + topDetectLocation[1] + ", " + this.layoutState.getHeight2());
			// Listeners are notified only when the detected top location differs from the stored
			// height.
			if (this.layoutState.getHeight2() != topDetectLocation[1]) {
				this.layoutState.setHeight(topDetectLocation[1]);
				this.actionHandler.sendFourParams(this.layoutState.defaultHeight, this.layoutState.getHeight2(), isInCircleMode, this.layoutState.getEffectiveHeight());
				changed = true;
			}
			if (changed) {
				switchActiveIcon(this.floatIcon.isLeftSide());
			}
			if (h != this.layoutState.mode && this.floatIcon.isShown()) {
				this.floatIcon.updateWindow();
			}
		}
	}

	// Centers the touch indicator on the given point and shows it.
	private void showTouchPoint(Point point) {
		WindowManager.LayoutParams params = circleFrameParams;
		int x = point.x;
		// dockOffset doubles as the indicator size. With size 12, the point (100, 200) puts the
		// window at (94, 194).
		int size = dockOffset;
		params.x = x - size / 2;
		params.y = point.y - size / 2;
		// When the indicator is already visible it is only moved, and the image visibility is left
		// alone.
		if (dockVisible) {
			AndroidUtils.updateViewSafe(windowManager, circleFrame, params);
			return;
		}
		AndroidUtils.updateViewSafe(windowManager, circleFrame, params);
		iconImage.setVisibility(View.VISIBLE);
		dockVisible = true;
	}

	static boolean isPanelShowing(GalnoNoService service) {
		return service.panelShowing;
	}

	static void setLastRotation(GalnoNoService service, int rotation) {
		service.lastRotation = rotation;
	}


	private void checkUpgradeNotify() {
		// A value of 0 means the stored time has not been loaded yet, so the preference is read
		// once.
		if (lastUpgradeNotifyTime == 0) {
			lastUpgradeNotifyTime = AppSettings2.getInstance().getIntPref("upgradeNotifyTime", 0);
		}
		// The time is in whole seconds since the epoch, and 86400 seconds is one day.
		int now = (int) (System.currentTimeMillis() / 1000L);
		if (now - lastUpgradeNotifyTime > 86400) {
			lastUpgradeNotifyTime = now;
			// The timestamp is saved before the result is inspected, so at most one check runs per
			// day whatever the result.
			AppSettings2.getInstance().setIntPref("upgradeNotifyTime", now);
			final int checkResult = AppSettings2.getInstance().getIntPref("lastVerCheckResult", 0);
			// Results 0 and 12 produce no prompt.
			if (checkResult != 0 && checkResult != 12) {
				// The handler is called on the main thread.
				FooApp.mainHandler.post(new Runnable() {
					@Override
					public void run() {
						VersionStatusHandler.handleStatus(GalnoNoService.this, checkResult);
					}
				});
			}
		}
	}

	static boolean isActionVisible(GalnoNoService service) {
		return service.actionVisible;
	}

	static void setTouchActive(GalnoNoService service, boolean active) {
		service.touchActive = active;
	}

	static Point computeScreenPoint(GalnoNoService service, int x, int y) {
		return service.computeCirclePoint(x, y);
	}

	static CircleAppContainer getAppContainer(GalnoNoService service) {
		return service.appContainer;
	}

	static void setGuideContainer(GalnoNoService service, CircleGuideContainer container) {
		service.guideContainer = container;
	}

	static int[] fetchTopDetectLocation(GalnoNoService service) {
		return service.getTopDetectLocation();
	}

	private void startLooperThread() {
		// Only one looper thread is ever created per service instance.
		if (looperThread == null) {
			looperThread = new Thread() {
				@Override
				public void run() {
					Looper.prepare();
					// workHandler is bound to this thread's looper. Looper.loop blocks for the
					// life of the thread.
					FooApp.workHandler = new Handler();
					Looper.loop();
				}
			};
			looperThread.start();
		}
	}
    WindowManager.LayoutParams containerLayoutParams;
    boolean draggingIcon = false;
    private boolean dockEnabled = false;

    Runnable closeRunnable = new Runnable() {
        @Override
        public void run() {
            GalnoNoService.this.handleOcrResult(false, null, false, null);
        }
    };

    private String pendingPackage2 = null;

    protected Runnable mShowRunnable = new Runnable() {
        @Override
        public void run() {
            GalnoNoService service = GalnoNoService.this;
            service.active = true;
            service.handler.postDelayed(service.delayedShowRunnable, 100L);
        }
    };

    private boolean inputFocused = false;
    private int lastEventIndex = 0;

    private void initContainers() {
        daemonReceiver = new FooDaemonReceiver();
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.intent.action.SCREEN_OFF");
            intentFilter.addAction("android.intent.action.SCREEN_ON");
            intentFilter.addAction("android.intent.action.PHONE_STATE");
            intentFilter.addAction("android.intent.action.CLOSE_SYSTEM_DIALOGS");
            intentFilter.addAction("android.net.wifi.supplicant.STATE_CHANGE");
            intentFilter.addAction("android.net.wifi.STATE_CHANGE");
            intentFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
            intentFilter.addAction("android.net.wifi.NETWORK_IDS_CHANGED");
            intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            intentFilter.addAction("FLOAT_WINDOW_CHANGE_TO_HIDE");
            intentFilter.setPriority(999);
            if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // 2 = Context.RECEIVER_EXPORTED
                registerReceiver(daemonReceiver, intentFilter, 2);
            } else {
                registerReceiver(daemonReceiver, intentFilter);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        ReceiverCallback receiverCallback = new ReceiverCallback() {

            private void refreshIcon() {
                if (FloatIconSettings.getInstance().isSlideIcon()) {
                    FloatIconSettings.getInstance().refreshSlide();
                    GalnoNoService service = GalnoNoService.this;
                    service.handler.post(GalnoNoService.getIconResetRunnable(service));
                    GalnoNoService.triggerIconRefresh(GalnoNoService.this);
                    return;
                }
                if (FloatIconSettings.getInstance().isGifIcon()) {
                    boolean ret = FloatIconSettings.getInstance().tryGifUpdate();
                    LogUtil.logError("EEE", "updateGifLastPlayTime ret : " + ret);
                    if (ret) {
                        if (GalnoNoService.getLeftIcon(GalnoNoService.this) != null) {
                            GalnoNoService.getLeftIcon(GalnoNoService.this).resetIconLoader();
                        }
                        if (GalnoNoService.getRightIcon(GalnoNoService.this) != null) {
                            GalnoNoService.getRightIcon(GalnoNoService.this).resetIconLoader();
                        }
                        GalnoNoService service = GalnoNoService.this;
                        service.handler.post(GalnoNoService.getIconResetRunnable(service));
                    } else if (!FloatIconSettings.getInstance().isGifDue()) {
                        if (GalnoNoService.getLeftIcon(GalnoNoService.this) != null) {
                            GalnoNoService.getLeftIcon(GalnoNoService.this).pauseIconLoader();
                        }
                        if (GalnoNoService.getRightIcon(GalnoNoService.this) != null) {
                            GalnoNoService.getRightIcon(GalnoNoService.this).pauseIconLoader();
                        }
                    }
                    GalnoNoService.triggerIconRefresh(GalnoNoService.this);
                }
            }

            @Override
            public void onReceive(Context context, Intent intent) {
                if (GalnoNoService.this.handler == null) {
                    return;
                }
                // While the action recorder runs, a home or recents key pressed by the user is
                // recorded as a key step and the broadcast goes no further.
                String reason = intent.getStringExtra("reason");
                if (getActionPanel(GalnoNoService.this) != null && getActionPanel(GalnoNoService.this).isShown()
                        && "android.intent.action.CLOSE_SYSTEM_DIALOGS".equals(intent.getAction())
                        && ("homekey".equals(reason) || "recentapps".equals(reason))) {
                    getActionPanel(GalnoNoService.this).setSystemKeyEvent("homekey".equals(reason) ? 0 : 2);
                    return;
                }
                String action = intent.getAction();
                if (action.equals("android.intent.action.USER_PRESENT")) {
                    GalnoNoService.refreshLayout(GalnoNoService.this);
                    if (!GalnoNoService.isGestureActive(GalnoNoService.this)) {
                        GalnoNoService.setGuideShown(GalnoNoService.this, true);
                        GalnoNoService.notifyStateChange(GalnoNoService.this);
                    }
                } else if (action.equals("android.intent.action.SCREEN_OFF")) {
                    LogUtil.logError("GalnoNoService", "###screen off");
                    GalnoNoService.setGuideShown(GalnoNoService.this, false);
                    FooApp.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            AccessibilityWindowHelper.getInstance().setAccessibilityEnabled(AppSettings2.getInstance().isLockScreenIconShown());
                            GalnoNoService.callRemoveGuideContainer(GalnoNoService.this);
                        }
                    });
                    GalnoNoService.finishDrag(GalnoNoService.this);
                    GalnoNoService.this.layoutState.anchorMode = AppSettings2.getInstance().getFloatIconShowPercentage();
                    GalnoNoService.getLeftIcon(GalnoNoService.this).refreshPosition();
                    GalnoNoService.getRightIcon(GalnoNoService.this).refreshPosition();
                    ScreenRecorderManager.getInstance().onPowerChanged();
                    ScreenLocker.restoreScreenSettings();
                    GalnoNoService.cancelPendingRunnable(GalnoNoService.this);
                    FooApp.mainHandler.removeCallbacks(GalnoNoService.this.hideCheckRunnable);
                    GalnoNoService.setAfterLayoutTask(GalnoNoService.this, null);
                    GalnoNoService.setMoveToTop(GalnoNoService.this, false);
                    FooAccessibilityService.getInstance();
                    if (GalnoNoService.getLeftIcon(GalnoNoService.this) != null) {
                        GalnoNoService.getLeftIcon(GalnoNoService.this).resumeIconLoader();
                    }
                    if (GalnoNoService.getRightIcon(GalnoNoService.this) != null) {
                        GalnoNoService.getRightIcon(GalnoNoService.this).resumeIconLoader();
                    }
                } else if (action.equals("android.intent.action.SCREEN_ON")) {
                    LogUtil.logError("GalnoNoService", "###screen on");
                    FooApp.mainHandler.post(GalnoNoService.this.checkAdbRunnable);
                    GalnoNoService.refreshLayout(GalnoNoService.this);
                    ScreenLocker.restoreScreenSettings();
                    refreshIcon();
                    FooApp.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!ScreenUtils.isKeyguardLocked()) {
                                AccessibilityWindowHelper.getInstance().setAccessibilityEnabled(AppSettings2.getInstance().isAccEnabled());
                            }
                        }
                    });
                } else if (action.equals("com.galnono.android.intent.ICON_SETTING")) {
                    AndroidUtils.closeSystemDialogs();
                    if (GalnoNoService.isIconHidden(GalnoNoService.this)) {
                        AppSettings2.getInstance().setBooleanPref("global_icon_disabled", false);
                        GalnoNoService.this.eventListener.setAttribute("global_icon_disabled", null);
                    }
                    GalnoNoService.this.actionHandler.setFullscreen(false);
                } else if (action.equals("com.galnono.android.intent.ICON_CUSTOM_ACTION")) {
                    AndroidUtils.closeSystemDialogs();
                    int index = intent.getIntExtra("index", 0);
                    FooApp.mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            GestureConfig.GestureItem gestureItem = GestureConfig.fromEntry(NotifyConfig.items.get(index));
                            GalnoNoService.this.performAction(gestureItem.id, gestureItem, null, null);
                        }
                    }, 400L);
                } else if (action.equals("com.galnono.android.intent.CUSTOM_NOTIFICATION")) {
                    AndroidUtils.closeSystemDialogs();
                    GalnoNoService.this.actionHandler.setDefaultLevel();
                } else if (action.equals("com.galnono.android.intent.ICON_NOTIFY_CLOSE")) {
                    int notifyID = intent.getIntExtra("notifyId", 0);
                    LogUtil.logError("EEE", "close notify id:" + notifyID);
                    if (notifyID == 0) {
                        GalnoNoService.this.actionHandler.setFullscreen(true);
                    } else {
                        try {
                            GalnoNoService.this.eventListener.setStyle(notifyID);
                        } catch (Exception e) {
                        }
                    }
                } else if (action.equalsIgnoreCase("com.galnono.android.intent.REFRESH_ICON_TYPE")) {
                    boolean curr_global_mode_hide_option = intent.getBooleanExtra("curr_global_mode_hide_option", false);
                    if (intent.getBooleanExtra("readd_icon", false)) {
                        GalnoNoService.this.addFloatIcon();
                    }
                    if (curr_global_mode_hide_option) {
                        AppHideConfig.setModeHideOption(0, false);
                        FooApp.mainHandler.post(GalnoNoService.this.updateIconRunnable);
                        try {
                            GalnoNoService.this.actionHandler.closeDialog("curr_global_mode_hide_option");
                        } catch (Exception e) {
                        }
                    } else {
                        boolean shownonlockscreen = intent.getBooleanExtra("shownonlockscreen", true);
                        boolean screenOn = ScreenUtils.isScreenOn();
                        if (GalnoNoService.this.isAutoHideEnabled(true)) {
                            if (shownonlockscreen) {
                                GalnoNoService.this.setWindowViewsShown(screenOn);
                            } else {
                                GalnoNoService.this.refreshWindowType();
                            }
                        } else {
                            GalnoNoService.this.refreshWindowType();
                        }
                    }
                } else if (action.equals("android.intent.action.PHONE_STATE")) {
                    String phoneState = intent.getExtras().getString("state");
                    if (phoneState.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                        if (!ScreenUtils.isKeyguardLocked()) {
                            GalnoNoService.this.setWindowViewsShown(false);
                        }
                        GalnoNoService.finishDrag(GalnoNoService.this);
                    } else if (!phoneState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)
                            && phoneState.equals(TelephonyManager.EXTRA_STATE_IDLE) && !ScreenUtils.isKeyguardLocked()) {
                        GalnoNoService.this.refreshWindowType();
                    }
                } else if (action.equalsIgnoreCase("com.galnono.android.intent.REFRESH_THUMBNAIL")) {
                    GalnoNoService.refreshLayout(GalnoNoService.this);
                } else if (action.equalsIgnoreCase("com.galnono.android.intent.REFRESH_FV_STATUS")) {
                    UsageStatManager.scheduleAccessibilityCheck(0);
                } else if ("com.galnono.android.intent.ICON_STYLE".equals(action)) {
                    refreshIcon();
                } else if ("com.galnono.android.intent.START_APP_FAIL".equals(action)) {
                    boolean resultFlag = intent.getBooleanExtra("com.galnono.android.intent.START_APP_FAIL", true);
                    GalnoNoService service = GalnoNoService.this;
                    ActionList actionList = service.scriptTask;
                    if (actionList != null) {
                        int index = service.appState;
                        if (index >= 0 && index < actionList.actions.size()) {
                            BaseAction currentAction = service.scriptTask.actions.get(service.appState);
                            if (currentAction instanceof StartAppAction) {
                                ((StartAppAction) currentAction).setLaunchResult(!resultFlag ? -1 : 1);
                            }
                        }
                    }
                } else if ("com.galnono.android.intent.PERMISSION_WINDOW_SHOWN".equals(action)) {
                    GalnoNoService.this.updateHideState(true, true);
                } else if ("com.galnono.android.intent.PERMISSION_WINDOW_HIDDEN".equals(action)) {
                    GalnoNoService.this.updateHideState(false, true);
                } else if ("com.galnono.android.intent.OPEN_RECENT_LIST".equals(action)) {
                    FooAccessibilityService.performGlobal(AccessibilityService.GLOBAL_ACTION_RECENTS);
                } else if ("com.galnono.android.intent.RUN_ACTION_SET".equals(action)) {
                    String actionSetName = intent.getStringExtra("action");
                    if (AndroidUtils.isEmpty(actionSetName)) {
                        ToastUtils.show(com.galnono.android.galnono.fvvideoplayer.R.string.no_action_found_toast, Toast.LENGTH_LONG);
                        return;
                    }
                    ActionList actionSet = ActionSetManager.getActionSet(actionSetName);
                    if (actionSet == null) {
                        ToastUtils.show(actionSetName + " "
                                + ResourceUtil.getString(com.galnono.android.galnono.fvvideoplayer.R.string.no_action_found_toast), Toast.LENGTH_LONG);
                        return;
                    }
                    GalnoNoService.this.startScript(actionSet, null, null);
                } else if ("com.galnono.android.intent.RUN_WORKFLOW".equals(action)) {
                    String name = intent.getStringExtra("action");
                    if (!AndroidUtils.isEmpty(name)) {
                        int notificationId = intent.getIntExtra("notifyId", 0);
                        if (notificationId > 0) {
                            try {
                                GalnoNoService.this.eventListener.setStyle(notificationId);
                            } catch (Exception e) {
                            }
                        }
                        AndroidUtils.closeSystemDialogs();
                        GestureConfig.GestureItem workflowItem = new GestureConfig.GestureItem();
                        workflowItem.action = 32;
                        workflowItem.workflowName = name;
                        GalnoNoService.this.performAction(0, workflowItem, null, null);
                    }
                } else if ("com.galnono.android.intent.SHOW_SHORTCUT_GROUP".equals(action)) {
                    String shortcutData = intent.getStringExtra("action");
                    try {
                        GalnoNoService.this.actionHandler.setString(shortcutData);
                    } catch (Exception e) {
                    }
                } else if ("com.galnono.android.intent.CHG_SETTING".equals(action)) {
                    String paramName = intent.getStringExtra("galnono_chg_key");
                    try {
                        if (paramName.equals("float_gravity")) {
                            boolean leftEnabled = intent.getBooleanExtra("float_gravity", true);
                            boolean leftShow = intent.getBooleanExtra("mainui_float_video_y", false);
                            int real_size = intent.getIntExtra("float_icon_real_size", 0);
                            GalnoNoService.this.eventListener.configure(leftEnabled, leftShow, real_size);
                        } else {
                            GalnoNoService.this.eventListener.setAttribute(paramName, null);
                        }
                    } catch (Exception e) {
                    }
                } else if ("com.galnono.android.intent.WIDGET_SEARCH".equalsIgnoreCase(action)) {
                    GestureConfig.GestureItem searchItem = new GestureConfig.GestureItem();
                    searchItem.action = 49;
                    GalnoNoService.this.performAction(0, searchItem, null, null);
                } else if (("android.net.wifi.WIFI_STATE_CHANGED".equalsIgnoreCase(action)
                        || "android.net.conn.CONNECTIVITY_CHANGE".equalsIgnoreCase(action))
                        && AppSettings2.getInstance().getBoolean("adb_restart_on_wifi", false)) {
                    FooApp.workHandler.removeCallbacks(GalnoNoService.this.guideRunnable);
                    FooApp.workHandler.postDelayed(GalnoNoService.this.guideRunnable, 5000L);
                }
            }
        };
        daemonReceiver.setListener(receiverCallback);
    }

    static boolean isAppContainerActive(GalnoNoService service) {
        return service.appContainerActive;
    }

    static void setDownTime(GalnoNoService service, long time) {
        service.downTime = time;
    }

    static boolean callCheckState(GalnoNoService service, int value) {
        return service.checkState(value);
    }

    private void refreshAll() {
        actionHandler.restart();
        UsageStatManager.flushUsage();
        DoodleManager.getInstance().refresh(false);
        FooApp.workHandler.post(refreshRunnable);
    }

    static boolean isInputFocused(GalnoNoService service) {
        return service.inputFocused;
    }

    static void setLastEventTime(GalnoNoService service, long time) {
        service.lastEventTime = time;
    }

    static boolean callIsReady(GalnoNoService service) {
        return service.isReady();
    }

    static Runnable getIconResetRunnable(GalnoNoService service) {
        return service.iconResetRunnable;
    }

    static void setBitmapCount(GalnoNoService service, int count) {
        service.bitmapCount = count;
    }

    static void callRemoveGuideContainer(GalnoNoService service) {
        service.dismissCircleGuide();
    }

    static CircleGuideContainer getGuideContainer(GalnoNoService service) {
        return service.guideContainer;
    }

    static void setCurrentPackage(GalnoNoService service, String packageName) {
        service.currentPackage = packageName;
    }

    static void callUpdateViews(GalnoNoService service) {
        service.refreshAll();
    }
    public WindowManager.LayoutParams backgroundLayoutParams;
    private WindowManager.LayoutParams circleLayoutParams;
    boolean viewAdded = false;
    boolean panelAdded = false;
    protected boolean hiddenByUser = false;
    private int orientation = 0;
    private boolean inCapture = false;
    /**
     * Any failure while re-showing the icons is swallowed. The task runs 3 s after an icon move.
     */
    Runnable checkIconsTask = new Runnable() {
        @Override
        public void run() {
            try {
                GalnoNoService.getLeftIcon(GalnoNoService.this).requestShowAfterDrag();
                GalnoNoService.getRightIcon(GalnoNoService.this).requestShowAfterDrag();
            } catch (Exception e) {
            }
        }
    };
    int clickCount = 0;
    private boolean isGuideShown;

    private void dispatchAction(int actionType, boolean isValue) {
        // Cleared on every dispatch, so a later detectSwipeGesture fallback returns 0 until
        // something sets it again.
        this.bitmapCount = 0;
        // While inCapture is set, actions 2, 1, 10, 22 and 4 are ignored; 28, 3 and 9 still run.
        if (actionType == 2 && !this.inCapture) {
            UsageStatManager.scheduleEvent(5);
            dispatchKeyCode(4);
        } else if (actionType == 1 && !this.inCapture) {
            LogUtil.logError("EEE", "action back");
            UsageStatManager.scheduleEvent(4);
            // The gg_back preference is only ever switched on here, never off, and only when
            // ggBackEnabled is set.
            if (this.ggBackEnabled && !AppSettings2.getInstance().getBoolean("gg_back", false)) {
                AppSettings2.getInstance().setBooleanPref("gg_back", true);
            }

            dispatchKeyCode(5);
        } else if (actionType == 10 && !this.inCapture) {
            UsageStatManager.scheduleEvent(3);
            dispatchKeyCode(3);
        } else if (actionType == 22 && !this.inCapture) {
            UsageStatManager.scheduleEvent(42);
            dispatchKeyCode(2);
        } else if (actionType == 4 && !this.inCapture) {
            UsageStatManager.scheduleEvent(2);
            dispatchKeyCode(1);
        } else if (actionType == 28) {
            UsageStatManager.scheduleEvent(48);
            dispatchKeyCode(7);
        } else if (actionType == 3) {
            UsageStatManager.scheduleEvent(7);
            // The icon counts as right-side when its x passes the midpoint of the free horizontal
            // range; with screenWidth 1080 and width 120, the threshold is 480, so x 500 is right.
            boolean isRight = this.floatIcon.getLayoutParamsX() > (this.layoutState.screenWidth - this.layoutState.width) / 2;
            int statusBarHeight = 0;
            if (this.layoutState.screenWidth < this.layoutState.screenHeight) {
                statusBarHeight = ViewDimens.dpToPx(80);
            }

            // Resets offsetY only when the icon's bottom (y plus width) still fits above
            // screenHeight plus the stored height, minus lastEventIndex and, in portrait only, an
            // extra 80 dp margin.
            if (this.layoutState.offsetY != 0 && this.floatIcon.getLayoutParamsY() + this.layoutState.width <= this.layoutState.screenHeight + FloatIconState.heightOf(layoutState) - this.lastEventIndex - statusBarHeight) {
                this.layoutState.offsetY = 0;
            }

            // Saving reloads the stored position into layoutState before the layout is sent.
            this.saveIconPosition(this.floatIcon.getLayoutParamsX(), this.floatIcon.getLayoutParamsY());
            Runnable action = new Runnable() {
                @Override
                public void run() {
                    GalnoNoService.getLeftIcon(GalnoNoService.this).setY(GalnoNoService.this.layoutState.startY);
                    GalnoNoService.getRightIcon(GalnoNoService.this).setY(GalnoNoService.this.layoutState.startY);
                    GalnoNoService.this.floatIcon.requestRefresh();
                    GalnoNoService.switchActiveIcon(GalnoNoService.this, !isRight);
                    // The gravity is stored per orientation: the first argument is true in
                    // landscape, and the value is 1 for right and 0 for left.
                    AppSettings2.getInstance().setFloatGravity(
                            GalnoNoService.this.layoutState.screenWidth > GalnoNoService.this.layoutState.screenHeight,
                            isRight ? 1 : 0);
                    GalnoNoService.getLeftIcon(GalnoNoService.this).updateHandleLayout();
                    GalnoNoService.getRightIcon(GalnoNoService.this).updateHandleLayout();
                }
            };
            // View updates must run on the main thread, so the action runs inline there and is
            // posted from any other thread.
            if (AndroidUtils.isMainThread()) {
                action.run();
            } else {
                FooApp.mainHandler.post(action);
            }

        } else if (actionType == 9) {
            try {
                UsageStatManager.scheduleEvent(1);
                dispatchKeyCode(6);
            } catch (Exception e) {
            }
        } else if (actionType != 15 && actionType != 37) {
            // pendingCallback is cleared after use, so a repeated 16 or 43 does nothing until a
            // new callback is stored.
            if (actionType == 16 && isValue) {
                try {
                    if (this.pendingCallback != null) {
                        this.actionHandler.sendFourValues(this.pendingCallback.packageName, this.pendingCallback.activityName, this.pendingPackage3, this.pendingFlag);
                        FooApp.actionHandler.putStringOption(this.pendingCallback.packageName, this.pendingCallback.activityName, 1);
                        this.pendingCallback = null;
                        this.pendingFlag = false;
                    }

                    this.checkUpgradeNotify();
                    ScreenUtils.tryUnlock();
                } catch (Exception e) {
                }
            } else if (actionType == 43 && isValue) {
                try {
                    if (this.pendingCallback != null) {
                        Intent intent = new Intent();
                        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                        intent.setData(Uri.fromParts("package", this.pendingCallback.packageName, null));
                        AndroidUtils.startActivitySafe(getInstance(), intent);
                        this.pendingCallback = null;
                        this.pendingFlag = false;
                    }
                } catch (Exception e) {
                }
            } else if (actionType == 21 && isValue) {
                // The focus request is delayed 50 ms rather than made inline.
                FooApp.mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        GalnoNoService.getLeftIcon(GalnoNoService.this).requestFullFocus();
                        GalnoNoService.getRightIcon(GalnoNoService.this).requestFullFocus();
                    }
                }, 50L);
                // The first three moves only bump icon_move_count (0 to 3). After that, each move
                // schedules the icon check in 3 s, or vibrates for 100 ms if the user hid the
                // icon.
                int count = AppSettings2.getInstance().getIntPref("icon_move_count", 0);
                if (count > 2) {
                    if (!this.hiddenByUser) {
                        FooApp.mainHandler.postDelayed(this.checkIconsTask, 3000L);
                    } else {
                        VibrateUtil.vibrate(this, 100L);
                    }
                } else {
                    AppSettings2.getInstance().setIntPref("icon_move_count", count + 1);
                }
            } else if (actionType == 24) {
                // Returns before the idle-timeout reset at the end of this method.
                this.startScreenShot();
                return;
            } else if (actionType == 25) {
                this.showMultiCapturePanel(null, (Bitmap) null, null);
            } else if (actionType == 26) {
                ScreenRecorderManager.getInstance().startScreenRecordWithPermission(null);
            } else if (actionType == 27) {
                ScreenRecorderManager.getInstance().startRecord(null);
            } else if (actionType == 29) {
                PermissionRequestActivity.startPermissionActivity(
                        this,
                ResourceUtil.getString(R.string.action_long_press) + " : " +
                ResourceUtil.getString(R.string.app_switcher),
                Boolean.valueOf(false), 1028, false);
            } else if (31 == actionType) {
                if (!AndroidUtils.isEmpty(this.pendingPackage)) {
                    this.actionHandler.openFile(this.pendingPackage);
                }
            } else if (32 == actionType) {
                if (!AndroidUtils.isEmpty(this.pendingPackage)) {
                    this.actionHandler.sendThreeStrings(this.pendingPackage, this.lastLabel, this.lastTitle);
                }
            } else if (33 == actionType) {
                if (!AndroidUtils.isEmpty(this.pendingPackage2)) {
                    try {
                        // pendingPackage2 is parsed as an intent URI with flags 0; a malformed
                        // string is swallowed and nothing starts.
                        AndroidUtils.startActivitySafe(this, Intent.parseUri(this.pendingPackage2, 0));
                    } catch (Exception e) {
                    }
                }
            } else if (38 == actionType) {
                // The initial -1 means no rotation has been recorded, so nothing is sent until a
                // positive value is stored.
                if (this.lastRotation > 0) {
                    this.actionHandler.setPosition(this.lastRotation);
                }
            } else if (34 == actionType) {
                if (this.actionHandler.isSupported()) {
                    this.actionHandler.destroy();
                } else {
                    this.actionHandler.setAppList(null);
                }
            } else if (35 == actionType) {
                // All three name fields take the same lastPackage value; pendingFlags picks the
                // action.
                GestureConfig.GestureItem item = new GestureConfig.GestureItem();
                item.action = this.pendingFlags;
                item.workflowName = this.lastPackage;
                item.shortcutGroupName = this.lastPackage;
                item.actionSetName = this.lastPackage;
                this.performAction(0, item, null, null);
            } else if (36 == actionType) {
                this.actionHandler.setIntValue(400);
                ScreenUtils.tryUnlock();
            } else if (39 == actionType) {
                this.actionHandler.collapse();
            } else if (40 == actionType) {
                this.actionHandler.setDefaultLevel();
            } else if (41 == actionType) {
                AppSettings2.getInstance().setBooleanPref("free_form_start_app", !AppSettings2.getInstance().getBoolean("free_form_start_app", false));
                this.appContainer.invalidate();
            } else if (42 == actionType) {
                this.performAction(this.pendingGestureItem.id, this.pendingGestureItem, null, null);
                FooApp.actionHandler.performAction(87);
            } else if (6 == actionType && this.frameCount > 0) {
                this.dispatchKeyCode(this.frameCount);
                this.frameCount = 0;
            }

        } else {
            this.toggleHideIcon(false, actionType == 37);
        }

        // The idle timeout is reset after every action except 41, which resets it only when
        // pendingFlags is also 41. Actions 24 and 25 onward return or fall through as shown; 24
        // returns early and never reaches this reset.
        if (41 != actionType || this.pendingFlags == 41) {
            this.resetIdleTimeout();
        }

    }

    /**
     * These static accessors reach private state from other classes. Each touches the field in its
     * body, which may differ from its name; setLocked, for example, sets expanded.
     */
    static long getLastDownTime(GalnoNoService service) {
        return service.downTime;
    }

    static void setLocked(GalnoNoService service, boolean value) {
        service.expanded = value;
    }

    static boolean isDraggingFromDock(GalnoNoService service) {
        return service.isGuideShowing();
    }

    /**
     * Landscape and portrait positions are stored separately, chosen by comparing screen width
     * with height.
     */
    private void saveIconPosition(int offsetX, int offsetY) {
        if (this.layoutState.screenWidth > this.layoutState.screenHeight) {
            AppSettings2.getInstance().setLandLayoutPosition(offsetX, offsetY);
        } else {
            AppSettings2.getInstance().setPortLayoutPosition(offsetX, offsetY);
        }

        this.loadSavedIconPosition();
        this.actionHandler.sendLayout(offsetX, this.layoutState.startY, this.layoutState.isHidden);
    }

    static long getLastDownTime2(GalnoNoService service) {
        return service.lastEventTime;
    }

    static void setInAppSwitch(GalnoNoService service, boolean value) {
        service.inCapture = value;
    }

    static boolean isOverlayReadyCheck(GalnoNoService service) {
        return service.isGuideEnabled();
    }

    static int getDisplayFlag(GalnoNoService service) {
        return service.bitmapCount;
    }

    static boolean isInsideIcon(GalnoNoService service, int x, int y, int radius, int inset) {
        return service.isWithinRadius(x, y, radius, inset);
    }

    private void startScreenShot() {
        this.startScreenShotWithCallback(false, null);
    }

    static String getCurrentPackage(GalnoNoService service) {
        return service.currentPackage;
    }

    static void setSwiping(GalnoNoService service, boolean value) {
        service.animating = value;
    }

    static boolean isSamePackage(GalnoNoService service, String first, String second) {
        return service.isIgnoredWindow(first, second);
    }

    /**
     * Window type 0 means no input area, so the user gets a toast. Type 1 resets the overlay and
     * captures at once. Any other type captures only after initWithWindow reports back.
     */
    private void showInputAreaPicker() {
        final int windowType = this.actionManager.getWindowType();

        if (windowType == 0) {
            ToastUtils.show(R.string.no_input_area_found, Toast.LENGTH_LONG);
            return;
        }

        Runnable captureAction = new Runnable() {
            @Override
            public void run() {
                final RectText config = GalnoNoService.this.actionManager.getDisplayConfig();

                final String title = GalnoNoService.this.actionManager.getTitle();
                boolean isAnimating = GalnoNoService.this.actionManager.isAnimating();
                final int mode = GalnoNoService.this.actionManager.getTouchSlop();
                final int anchorId = GalnoNoService.this.actionManager.getAnchorId();
                GalnoNoService service = GalnoNoService.this;
                service.actionManager.attachWindow(GalnoNoService.getMainWindowManager(service));

                if (config != null) {
                    // The follow-up runs on the work handler 100 ms after the overlay is
                    // reattached, using values read before reattaching.
                    FooApp.workHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mode == 1) {
                                config.setText(title);
                                FooAccessibilityService.getInstance();
                                throw null;
                            }
                            if (mode == 2) {
                                GalnoNoService.this.actionHandler.sendIntString(anchorId, title);
                            }
                        }
                    }, 100L);
                }
            }
        };

        if (windowType == 1) {
            this.actionManager.reset();
            captureAction.run();
            return;
        }
        this.actionManager.initWithWindow(this.windowManager, new DataCallback() {
            @Override
            public void onData(Object source, Object result) {
                captureAction.run();
            }
        });
    }

    /**
     * On a locked screen without root capture or a media projection, the capture permission
     * activity is started instead and no shot is taken. On SDK 31 and up, while
     * screen_capture_accessibility is on (the default), the capture is handed off and this method
     * returns. An exception in these checks is only logged, and capture goes ahead.
     */
    private void startScreenShotWithCallback(final boolean isFullscreen, final DataCallback callback) {
        LogUtil.logError("EEE", "start screen shot, forceFullscreen: " + isFullscreen);
        boolean needsUnlock = false;

        try {
            if (ScreenUtils.isKeyguardLocked()) {
                needsUnlock = true;
                if (!AppSettings2.getInstance().isRootCapture() && !MediaProjectManager.getInstance().hasProjection()) {
                    MediaProjectManager.getInstance().startCaptureActivity();
                    ToastUtils.show(R.string.ocr_unlock_allow_permission, Toast.LENGTH_LONG);
                    return;
                }
            }

            if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.S && AppSettings2.getInstance().getBoolean("screen_capture_accessibility", true)) {
                FooAccessibilityService.getInstance();
                this.showError(0, 15);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // One ScreenShotter is created lazily and reused. Each call replaces its listener, so only
        // the latest caller receives the bitmap.
        if (this.screenCapture == null) {
            this.screenCapture = new ScreenShotter(this.getApplicationContext(), this);
        }

        // Copied into a local that is assigned once, because needsUnlock is assigned more than
        // once and the anonymous listener can only capture effectively final locals.
        boolean unlockRequired = needsUnlock;
        this.screenCapture.setListener(new ScreenShotter.ScreenShotListener() {
            @Override
            public void onFinished() {
            }

            @Override
            public void onBitmapReady(Bitmap finalBitmap) {
                // A shot taken while locked then asks for unlock: secure devices get a toast,
                // others get the unlock screen.
                if (unlockRequired) {
                    if (ScreenUtils.isDeviceSecure()) {
                        ToastUtils.show(R.string.action_unlock_view, Toast.LENGTH_LONG);
                    } else {
                        ScreenUtils.showUnlockScreen(null);
                    }
                }

                try {
                    // The top rows are cropped unless a full-screen shot was requested or
                    // keep_noti_bar is on. With a 1080x2400 bitmap and a value of 63 from
                    // getTimeout, the result is 1080x2337 starting at row 63. If cropping throws,
                    // the uncropped bitmap is kept.
                    if (finalBitmap != null && !isFullscreen && !AppSettings2.getInstance().getBoolean("screen_capture_keep_noti_bar", false)) {
                        int statusBarHeight = GalnoNoService.this.getTimeout();
                        if (statusBarHeight > 0) {
                            finalBitmap = Bitmap.createBitmap(finalBitmap, 0, statusBarHeight, finalBitmap.getWidth(), finalBitmap.getHeight() - statusBarHeight);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // A caller's callback receives the bitmap even when it is null. Without a
                // callback, a null bitmap yields an empty list and nothing is shown.
                if (callback != null) {
                    LogUtil.logError("EEE", "return screen shot");
                    callback.onData(null, finalBitmap);
                } else {
                    ArrayList candidates = new ArrayList();
                    if (finalBitmap != null) {
                        CandidateData data = new CandidateData(null, finalBitmap, true);
                        data.bounds = new Rect(0, 0, finalBitmap.getWidth(), finalBitmap.getHeight());
                        // The candidate index is the bitmap's hashCode, and its bounds cover the
                        // whole bitmap.
                        data.index = finalBitmap.hashCode();
                        candidates.add(data);
                    }

                    if (candidates.size() > 0) {
                        LogUtil.logError("GalnoNoService", "##########onResult to show candidata dialog");
                        // An open candidate dialog receives the list directly; otherwise the
                        // default path shows it.
                        if (GalnoNoService.this.actionHandler.isLocked()) {
                            GalnoNoService.this.actionHandler.sendList(candidates);
                        } else {
                            LogUtil.logError("GalnoNoService", "##########onResult to show candidata dialog2");
                            GalnoNoService.this.actionHandler.sendListDefault(candidates);
                        }
                    }
                }
            }
        });
        this.screenCapture.startCapture();
    }

    static Runnable getRefreshRunnable(GalnoNoService service) {
        return service.helperRunnable;
    }

    static void setLastDirection(GalnoNoService service, int value) {
        service.lastAction = value;
    }

    static void drawIconBitmap(GalnoNoService service, DataCallback callback, Bitmap bitmap, Rect rect) {
        service.showMultiCapturePanel(callback, bitmap, rect);
    }

    private void resetCaptureMode() {
        try {
            // The app container is dismissed only when it was hidden by the user, is active,
            // exists and is not picking. If the dismiss throws, hiddenByUser stays set.
            if (this.hiddenByUser && this.appContainerActive && this.appContainer != null && !this.appContainer.isPickingMode()) {
                this.appContainer.dismiss(this.overlayWindowManager);
            }

            this.hiddenByUser = false;
        } catch (Exception e) {
        }

    }

    // Maps a gesture on the icon to an action code; gestures slower than 800 ms give 30.
    private int detectSwipeGesture(long startTime, int isHorizontalSwipe, int point1, int point2) {
        int gestureResult = this.bitmapCount;
        if (System.currentTimeMillis() - startTime > 800L) {
            return 30;
        } else {
            int deltaY = point2 - point1;

            // Mode 1 uses the absolute distance: under half of thumbSizePx gives 0, under
            // defaultOffset gives 1, otherwise 2. With thumbSizePx 100, a 40 px move gives 0.
            if (isHorizontalSwipe == 1) {
                int absDeltaY = Math.abs(deltaY);
                if (absDeltaY < AppSettings2.thumbSizePx * 0.5F) {
                    return 0;
                } else if (absDeltaY < defaultOffset) {
                    return 1;
                } else {
                    return 2;
                }
            } else if (isHorizontalSwipe == 3) {
                // Mode 3 uses the signed distance, so any upward move (negative deltaY) is below
                // the threshold and gives 22.
                if (deltaY < downSwipeShortDistance) {
                    return 22;
                } else {
                    return 10;
                }
            } else if (isHorizontalSwipe == 2) {
                return 4;
            } else {
                // Any other mode returns bitmapCount, which dispatchAction resets to 0.
                return gestureResult;
            }
        }
    }

    static boolean isDraggingState(GalnoNoService service) {
        return service.gestureDetected;
    }

    static void setIconEnabled(GalnoNoService service, boolean value) {
        service.circleMode = value;
    }

    static boolean checkMove(GalnoNoService service, boolean value, int position) {
        return service.updateKeyboardState(value, position);
    }

    /**
     * Display.getSize reports the area available to apps, which can be smaller than the physical
     * display.
     */
    public static Point getScreenSize(Context context) {
        WindowManager manager = (WindowManager) context.getSystemService("window");
        Display d = manager.getDefaultDisplay();
        Point p = new Point();
        d.getSize(p);
        return p;
    }

    static boolean isMainIconShown(GalnoNoService service) {
        return service.animating;
    }

    static void setLocked2(GalnoNoService service, boolean value) {
        service.iconHidden = value;
    }

    static void refreshLayout(GalnoNoService service) {
        service.refreshLayout();
    }
    private int hideOptionFlag;

    private int iconOffsetY = 0;
    private boolean isDragging = false;

    private boolean shownFlag = false;
    private Runnable guideShowRunnable;
    private Runnable guideHideRunnable;
    private boolean iconHidden;
    boolean appPanelPending;
    DataCallback appPanelCallback;
    Runnable appPanelRunnable;
    DataCallback nextAppPanelCallback;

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
                        GalnoNoService.this.restoreCaptureIcon();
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
                                itemData.bounds = GalnoNoService.getCircleOverlay(GalnoNoService.this).getRect();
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
                            if (GalnoNoService.this.actionHandler.isLocked()) {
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
                        GalnoNoService.this.refreshIconState();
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
                            if (!GalnoNoService.getTouchState(GalnoNoService.this).slotHandled) {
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
                            ToastUtils.show(R.string.ocr_allow_permission, Toast.LENGTH_LONG);
                        } else {
                            ToastUtils.show(R.string.ocr_unlock_allow_permission, Toast.LENGTH_LONG);
                        }
                        return false;
                    } else {
                        GalnoNoService.this.floatIcon.cancelRotateAsync();
                        GalnoNoService.this.showCaptureUi();
                        if (ScreenUtils.isKeyguardLocked()) {
                            ToastUtils.show(R.string.ocr_unlock_allow_permission, Toast.LENGTH_LONG);
                        }
                        return true;
                    }
                }

                @Override
                public void setActive(boolean active) {
                    if (active) {
                        GalnoNoService.this.actionHandler.setEnabled(true);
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
                Intent intent = new Intent(FooApp.context, FooDaemonReceiver.class);
                intent.setAction("com.galnono.android.intent.ICON_STYLE");
                FooApp.context.sendBroadcast(intent);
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
    public void setWindowViewsShown(boolean show) {
        if (show) {
            if (!this.circleFrame.isShown()) {
                AndroidUtils.addViewToWindow(this.windowManager, this.circleFrame, this.dockLayoutParams);
            }
            if (!this.floatView.isShown()) {
                this.overlayWindowManager.addView(this.floatView, this.iconLayoutParams);
            }
        } else {
            if (this.circleFrame.isShown()) {
                AndroidUtils.removeViewSafe(this.windowManager, this.circleFrame);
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
        service.resetIconLayout();
    }

    private void scheduleThumbnailRefresh() {
        Intent intent = new Intent(FooApp.context, FooDaemonReceiver.class);
        intent.setAction("com.galnono.android.intent.REFRESH_THUMBNAIL");
        // PendingIntent.FLAG_MUTABLE：Android 12 起必须显式指定
        int flags = AndroidVersion.getSdkInt() >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
        PendingIntent refreshIntent = this.pendingIntent = PendingIntent.getBroadcast(FooApp.context, 0, intent, flags);
        AndroidUtils.scheduleAlarm(FooApp.context, refreshIntent, 3600, false);
    }

    static boolean isIconHidden(GalnoNoService service) {
        return service.iconHidden;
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
        // A configured gesture item wins; getDefaultAction is the fallback when none is stored for
        // this mode.
        GestureConfig.GestureItem item = GestureConfig.findItem(mode);
        if (item != null) {
            actionType = item.action;
        } else {
            actionType = GestureConfig.getDefaultAction(mode);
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
        return service.iconHidden;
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
    private void showActionPanel(Runnable runnable, boolean flag, ActionList actionSet) {
        if (AccessServiceManager.isFvAccessibilityEnabled(FooApp.context)) {
            FooAccessibilityService.getInstance();
        }
        if (PermissionUtils.hasWriteSecureSettings() && AccessServiceManager.refreshAccess(true)) {
            if (this.actionPanel == null) {
                this.actionPanel = (ActionPanel) ThemeLayoutInflater.from(this.appContext).inflate(R.layout.actionset_panel, null);
                this.actionPanel.setupViews(this.windowManager, this.actionHandler);
            }
            this.actionPanel.setActionSet(actionSet);
            this.actionPanel.start4(this.windowManager, runnable, this.layoutState, flag);
            return;
        }
        PermissionRequestActivity.startPermissionActivity(this, ResourceUtil.getString(R.string.record_action),
                Boolean.FALSE, 1028, false);
    }

    static Runnable getResetRunnable(GalnoNoService service) {
        return service.resetRunnable;
    }

    static void setItemList(GalnoNoService service, ArrayList list) {
        service.itemList = list;
    }

    static int invokeCalculatePosition(GalnoNoService service, long time, int x, int y, int mode) {
        return service.detectSwipeGesture(time, x, y, mode);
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
        this.dismissCircleGuide();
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
        BaseDialog guideDialog = new GestureGuideDialog(FooApp.context, FooApp.uiCreator);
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
                    BaseDialog whiteDialog = new WhiteListDialog2(FooApp.context, FooApp.uiCreator, true);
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
    private static int serviceState;
    private int guideOffset;
    private CircleOverlayView extraPanel;
    private int guideIndex;
    private ImageView edgeIcon;
    private Runnable pendingRunnable;
    private View detectView;
    private WindowManager.LayoutParams detectParams;
    String currentIme;
    private CircleImageView actionHintView;
    private WindowManager.LayoutParams actionHintParams;
    private int topDetectMode = -1;
    private boolean actionHintShown = false;
    private int actionHintRes = 0;
    private int displayState = 0;
    private boolean layoutLocked = false;
    private boolean edgeExpanded = false;
    private int edgeHiddenWidth = 12;
    private boolean ready = false;
    private boolean suspended = false;
    private int captureCount = 0;
    private boolean captureStarted = false;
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
    private String lastPackageName = null;
    private int lastAppIndex = -1;
    String pendingText = null;
    private boolean inAppSwitch = false;
    private long lastSwitchTime = 0L;
    private int hintBgColor = 0;
    int eventCount = 0;
    private boolean firstStart = true;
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
    private View recordOverlay;
    boolean screenOn;
    ContentObserver imeObserver;
    public boolean changeKeyboardBySelf;
    SparseArray taskMap;
    AtomicInteger taskCounter;
    Runnable retryRunnable;
    boolean retryPending;

    private void showIconPositionGuide() {
        // Returns early if the dialog is already up, so a second call never stacks a second
        // dialog.
        BaseDialog dialog = this.mainUi;
        if (dialog != null && dialog.isShown()) {
            return;
        }
        // This flag bit is set when the dialog opens. A different bit, 4194304, is set when it is
        // dismissed.
        AppSettings2.getInstance().setFlagBits("guide_pms_flag", 2097152);

        (this.mainUi = new IconPositionDialog(getApplicationContext(), new IconPositionDialog.Listener() {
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
                        GalnoNoService.updateIconBounds(service, service.floatIcon.getTargetX(false), topPixels);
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

        }, false, DisplayUtil.isPortrait(), FooApp.uiCreator, false)).setForceScreenOrientation(1);
        this.mainUi.setDismissListener(new DismissListener2() {
            @Override
            public void onDismiss() {
                // Dismissing clears the dialog, restores the normal drag listener on both icons,
                // and moves on to the next guide step.
                GalnoNoService.setMainUi(GalnoNoService.this, null);
                GalnoNoService.getLeftIcon(GalnoNoService.this).setOnTouchListener(GalnoNoService.getTouchState(GalnoNoService.this));
                GalnoNoService.getRightIcon(GalnoNoService.this).setOnTouchListener(GalnoNoService.getTouchState(GalnoNoService.this));
                AppSettings2.getInstance().setFlagBits("guide_pms_flag", 4194304);
                GalnoNoService.showGuideDialog(GalnoNoService.this);
            }
        });
        this.mainUi.setTitle(TextUtils.concat(ResourceUtil.getString(com.galnono.android.galnono.fvvideoplayer.R.string.menu_setting), "-",
                ResourceUtil.getString(com.galnono.android.galnono.fvvideoplayer.R.string.setting_main_icon),
                "-", ResourceUtil.getString(com.galnono.android.galnono.fvvideoplayer.R.string.setting_set_icon_pos)).toString());
        // The dialog is shown before the touch listeners are swapped. The swapped listeners stay
        // in place until the dismiss listener restores the normal ones.
        this.mainUi.show();
        refreshLayout();

        // While the dialog is open, touching an icon only shows a hint instead of dragging it
        View.OnTouchListener cancelListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ToastUtils.show(com.galnono.android.galnono.fvvideoplayer.R.string.guide_set_position_toast, Toast.LENGTH_LONG);
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    FloatIconView iconView = GalnoNoService.getLeftIcon(GalnoNoService.this);
                    FloatIconView.ImageStyle style = FloatIconView.ImageStyle.DEF;
                    iconView.setIconImageStyle(style);
                    GalnoNoService.getRightIcon(GalnoNoService.this).setIconImageStyle(style);
                }
                // Every event is consumed, so the icons cannot be dragged while the dialog is
                // open.
                return true;
            }
        };

        this.leftIcon.setOnTouchListener(cancelListener);
        this.rightIcon.setOnTouchListener(cancelListener);
    }

    static List getPendingList(GalnoNoService service) {
        return service.pendingList;
    }

    static void setCaptureStarted(GalnoNoService service, boolean started) {
        service.captureStarted = started;
    }

    static void postWhenReady(GalnoNoService service, Runnable runnable, boolean z3, ActionList actionList) {
        service.showActionPanel(runnable, z3, actionList);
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

    static void showCircleGuide(GalnoNoService service, int type) {
        service.showCircleGuide(type);
    }

    private int[] getTopDetectLocation() {
        int[] location = new int[2];
        panelView.getLocationOnScreen(location);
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
                actionHintParams.x = floatIcon.isLeftSide()
                        ? floatIcon.getLayoutParamsX() + layoutState.width
                        : floatIcon.getLayoutParamsX() - ViewDimens.toPixels(this, 24);
                actionHintParams.y = floatIcon.getLayoutParamsY() - ViewDimens.toPixels(this, 24);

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


    static void setLastSwitchTime(GalnoNoService service, long time) {
        service.lastSwitchTime = time;
    }

    static void showGuideDialog(GalnoNoService service) {
        service.showGuideDialog();
    }

    private boolean handleSpecialKey(int keyCode) {
        // Each key code hides the app container and dispatches a fixed action index, which is also
        // stored in bitmapCount. Unmatched codes return false so the caller can handle them.
        if (keyCode == 114) {
            appContainer.hide(overlayWindowManager);
            dispatchAction(bitmapCount, true);
            return true;
        } else if (keyCode == 116) {
            this.bitmapCount = 0;
            hideAppContainer();
            return true;
        } else if (keyCode == 129) {
            appContainer.hide(overlayWindowManager);
            this.bitmapCount = 21;
            dispatchAction(21, true);
            return true;
        } else if (keyCode == 119) {
            appContainer.hide(overlayWindowManager);
            this.bitmapCount = 16;
            // The selection is copied before dispatching action 16 so that action can read it. The
            // confirmation flag starts false for the new selection.
            this.pendingCallback = appContainer.selectedItem;
            this.pendingPackage3 = CircleAppContainer.selectedPackage;
            this.pendingFlag = false;
            dispatchAction(16, true);
            return true;
        } else if (keyCode == 122) {
            this.bitmapCount = 0;
            floatIcon.setDraggingFlag(false);
            appContainer.hide(overlayWindowManager);
            String msg = ResourceUtil.getString(com.galnono.android.galnono.fvvideoplayer.R.string.action_long_press) + " : "
                    + ResourceUtil.getString(com.galnono.android.galnono.fvvideoplayer.R.string.app_switcher);
            PermissionRequestActivity.startPermissionActivity(this, msg, Boolean.FALSE, 4, false);
            return true;
        } else if (keyCode == 133) {
            appContainer.hide(overlayWindowManager);
            this.bitmapCount = 37;
            dispatchAction(37, true);
            return true;
        } else if (keyCode == 125) {
            appContainer.hide(overlayWindowManager);
            this.bitmapCount = 36;
            dispatchAction(36, true);
            return true;
        } else if (keyCode == 135) {
            appContainer.hide(overlayWindowManager);
            this.bitmapCount = 39;
            dispatchAction(39, true);
            return true;
        } else if (keyCode == 136) {
            appContainer.hide(overlayWindowManager);
            this.bitmapCount = 40;
            dispatchAction(40, true);
            return true;
        } else if (keyCode == 137) {
            this.bitmapCount = 41;
            dispatchAction(41, true);
            return true;
        } else if (keyCode == 139) {
            appContainer.hide(overlayWindowManager);
            this.bitmapCount = 43;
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
        CircleGuideContainer container = guideContainer;
        if (container != null) {
            container.dismiss();
            guideContainer = null;
        }
    }

    public static void startFooService(Context context, Intent intent) {
        if (!FooApp.serviceDisabled) {
            // The callback calls startFooService again only once the permissions are granted, and
            // the whole check runs again then. If they are still missing, app details are opened
            // only when shouldOpenSettings allows it.
            if (!PermissionManager.getInstance().isAllGranted()) {
                // Ask for the missing permissions first and retry once they are granted
                PermissionManager.getInstance().showRequestDialog(PermissionManager.getRequiredPermissions(), new PermissionCallback() {
                    @Override
                    public void onResult(HashMap map) {
                        if (!PermissionManager.getInstance().isAllGranted()) {
                            if (PermissionManager.shouldOpenSettings(PermissionManager.getRequiredPermissions())) {
                                Context ctx = context;
                                PackageUtils.openAppDetails(ctx, ctx.getPackageName());
                            }
                            return;
                        }
                        GalnoNoService.startFooService(context, intent);
                    }
                }, true, new Runnable() {
                    @Override
                    public void run() {}
                }, context, FooApp.uiCreator, null, false, null);
                return;
            }
            // startService returns null when the service cannot be started. The static
            // bindFailedShown flag keeps this to one dialog at a time, and the flag is reset on
            // dismiss so a later failure can show it again.
            if (context.startService(intent) == null && !bindFailedShown && VendorSettingsHelper.needsAutoStartGuide(context)) {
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
                        VendorSettingsHelper.openVendorSettings(context, "auto_launch");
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

    static void switchActiveIcon(GalnoNoService service, boolean leftSide) {
        service.switchActiveIcon(leftSide);
    }

    /**
     * Does nothing if the edge is already collapsed.
     */
    private void collapseEdge() {
        if (!edgeExpanded) {
            return;
        }
        WindowManager.LayoutParams params = circleFrameParams;
        // A negative x pushes the container edgeHiddenWidth pixels off the left of the screen.
        params.x = -edgeHiddenWidth;
        params.y = layoutState.startY;
        AndroidUtils.updateViewSafe(windowManager, circleFrame, params);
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
                            ToastUtils.show(com.galnono.android.galnono.fvvideoplayer.R.string.msg_operation_unsupported, Toast.LENGTH_LONG);
                            // The running input method service is used to switch back when one
                            // exists. Otherwise the system utility does it.
                            InputMethodService inputService = FooInputMethodService.instance;
                            if (inputService != null) {
                                inputService.switchInputMethod(GalnoNoService.this.currentIme);
                                return;
                            }
                            PermissionUtils.setDefaultInputMethod(GalnoNoService.this.currentIme);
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

    static void reinitIcons(GalnoNoService service, boolean leftSide) {
        service.reinitIcons(leftSide);
    }

    private void initRemoteHandlers() {
        FooApp.actionHandler = new ActionHandler() {
            @Override
            public int getIntOption(String key, int id) {
                // Each call goes to the usage statistics of this process under the same key and id.
                return UsageStatManager.getScore(key, id);
            }

            @Override
            public void runAction(int id) {
                UsageStatManager.scheduleWebEvent(id);
            }

            @Override
            public void putStringOption(String key, String value, int id) {
                UsageStatManager.recordUsage(key, value, id);
            }

            @Override
            public long getLongOption(String key, int id) {
                return UsageStatManager.getLastTime(key, id);
            }

            @Override
            public void performAction(int id) {
                UsageStatManager.scheduleEvent(id);
            }

            @Override
            public void performActionWithArgs(int id, Bundle bundle) {
                UsageStatManager.recordEvent(id, null);
            }
        };
        FooApp.intentQueue = new DelayedIntentQueue();
        AppSettings2.getInstance().reloadPrefs();
    }

    static boolean isIconsHidden(GalnoNoService service) {
        return service.iconsHidden;
    }

    static void setGuideOffset(GalnoNoService service, int offset) {
        service.guideOffset = offset;
    }

    static void updateNotificationIcons(GalnoNoService service, boolean notify) {
        service.updateNotificationHideIcon(notify);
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

    static void updateNotificationRows(GalnoNoService service, boolean notify) {
        service.updateNotificationShortcuts(notify);
    }

    private void cancelPendingRunnable() {
        Runnable runnable = pendingRunnable;
        if (runnable != null) {
            // pendingRunnable is removed from FooApp.mainHandler rather than this service's handler,
            // so it has to be posted there.
            FooApp.mainHandler.removeCallbacks(runnable);
            pendingRunnable = null;
        }
    }

    protected boolean isBusy(boolean includeCallback) {
        if (includeCallback) {
            boolean running = false;
            // A failure while querying the callback counts as not running.
            try {
                running = eventListener.isCapturing();
            } catch (Exception e) {}
            return isTrailing || running;
        }
        return isTrailing;
    }

    public void refreshIconPosition() {
        AppSettings2 settings = AppSettings2.getInstance();
        // Gravity 0 means the left side for the current orientation.
        boolean isLeft = settings.getFloatGravity(layoutState.screenWidth > layoutState.screenHeight) == 0;
        switchActiveIcon(isLeft);
    }

    public boolean isMediaActive() {
        return touchListener.isTouching();
    }

    public void refreshWindowType() {
        // Returns at once on Oreo and later.
        if (AndroidUtils.isOreoOrLater()) return;

        int type = AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        // The icons are only reconfigured when their window type differs from the wanted one.
        if (floatIcon.getLayoutParams().type != type) {
            // A touch in progress is finished first so it does not carry over into the re-typed
            // windows.
            if (touchListener.isTouching()) {
                touchListener.onTouchUp(0);
            }
            leftIcon.setType(type);
            rightIcon.setType(type);
            layoutState.isHidden = false;
            // The icon is unhidden and laid out again at its current startY with the new type.
            actionHandler.sendLayout(floatIcon.getTargetX(false), layoutState.startY, false);
            actionHintParams.type = type;
            circleFrameParams.type = type;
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
            capturePanel.refreshWindowTypes();
        }
        ScreenRecorderManager.getInstance().pausePanels();
    }
    public boolean isCaptureMode = false;
    boolean flagTwo = false;

    /**
     * 切换悬浮窗的显示/隐藏状态
     *
     * @param visible 是否显示悬浮窗
     */
    public void setInputMode(boolean visible) {
        // 非 O 及以上版本时：切换窗口类型
        if (!AndroidUtils.isOreoOrLater()) {
            if (CircleOverlayView.isAvailable()) {
                createExtraPanel().applyOverlayWindowType(visible);
            }
            // 捕获面板
            if (capturePanel != null && capturePanel.isShown()) {
                capturePanel.refreshWindowTypesAccessibility();
            }
            // 录屏按钮
            ScreenRecorderManager.getInstance().setPanelsVisible(visible);

            // 获取期望的窗口类型
            int expectedType = AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
            if (floatIcon.getLayoutParams().type != expectedType) {
                // Finish any touch in progress before the icon windows are rebuilt, so no drag is
                // left half-handled on a removed window.
                if (touchListener.isTouchHandled()) {
                    touchListener.onTouchUp(0);
                }
                leftIcon.setType(expectedType);
                rightIcon.setType(expectedType);
                layoutState.isHidden = true;
                actionHandler.sendLayout(floatIcon.getTargetX(false), layoutState.startY, true);
                backgroundLayoutParams.type = expectedType;
                dockLayoutParams.type = expectedType;
                // Views are removed and added again so the new type set on the layout params takes
                // effect.
                resetViews();
            }
        }

        if (visible) {
            // 显示时，启动定时检查任务
            if (floatIcon.getLayoutParams().type == AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR)) {
                handler.postDelayed(hideCheckRunnable, 1000L);
            } else {
                handler.removeCallbacks(hideCheckRunnable);
            }
        } else {
            // 隐藏时，移除延迟隐藏任务
            handler.removeCallbacks(hideCheckRunnable);
        }
    }

    void runAdbCommand(int count) {
        if (GalnoNoAdbClient.isConnected()) {
            LogUtil.logError("FVADB", "adb process ready!");
            closeWifiDebug();
            return;
        }

        boolean isAdbEnabled = false;
        // The flag is reset only on the first attempt. A retry keeps the value set earlier, so
        // closeWifiDebug still knows this service enabled Wi-Fi debugging.
        if (count == 1) {
            adbReady = false;
        }

        // From the fourth attempt on, give up: clear the ADB preference so later starts skip this
        // path, and turn Wi-Fi debugging back off if this service turned it on. Attempts 1 to 3
        // are the only ones that try to connect.
        if (count >= 4) {
            AppSettings2.getInstance().setBooleanPref("enable_adb_perm", false);
            closeWifiDebug();
            checkClipboardMonitor();
            return;
        }

        if (AppSettings2.getInstance().getBoolean("enable_adb_perm", false)) {
            if (!AppSettings2.getInstance().getBoolean("adb_pair_device", false)) {
                AppSettings2.getInstance().setBooleanPref("enable_adb_perm", false);
                LogUtil.logError("FVADB", "adb device not pair");
                closeWifiDebug();
                return;
            }

            // ADB over Wi-Fi needs a Wi-Fi link. The preference is switched off and
            // adb_restart_on_wifi is recorded instead, with no retry here.
            if (!NetworkUtil.isWifiConnected()) {
                AppSettings2.getInstance().setBooleanPref("enable_adb_perm", false);
                AppSettings2.getInstance().setBooleanPref("adb_restart_on_wifi", true);
                return;
            }

            ContentResolver contentResolver = getContentResolver();
            if (Settings.Global.getInt(contentResolver, "adb_wifi_enabled", 0) == 1) {
                isAdbEnabled = true;
            }
            LogUtil.logError("FVADB", "get adb port, adb wifi enabled: " + isAdbEnabled);

            // Turning Wi-Fi debugging on needs WRITE_SECURE_SETTINGS. Without it the method
            // returns and leaves the preference as it is.
            if (!isAdbEnabled) {
                if (!PermissionUtils.hasWriteSecureSettings()) {
                    LogUtil.logError("FVADB", "adb wifi not open, no write secure perm");
                    return;
                }

                LogUtil.logError("FVADB", "open wifi debug");
                Settings.Global.putInt(contentResolver, "adb_wifi_enabled", 1);
                Settings.Global.putInt(contentResolver, "adb_enabled", 1);
                Settings.Global.putLong(contentResolver, "adb_allowed_connection_time", 0L);
                // adbReady is set true only here, when this service enabled Wi-Fi debugging
                // itself. closeWifiDebug uses it so a setting the user turned on is left alone.
                adbReady = true;
            }

            // Wait longer (5000 ms) when debugging was just switched on, because the port may not
            // be published yet. Wait 3000 ms when it was already on.
            int timeout = isAdbEnabled ? 3000 : 5000;
            final int currentCount = count;
            AdbConnector.waitForAdbPort(timeout, (networkReady, port) -> {
                if (((Boolean) networkReady)) {
                    Integer portNum = (Integer) port;
                    if (portNum > 0) {
                        LogUtil.logError("FVADB", "run shell cmd to start adb process");
                        AdbConnector.startShizukuServer(portNum, (Consumer<Boolean>) success -> {
                            if (!success) {
                                LogUtil.logError("FVADB", "start adb process failed");
                                AppSettings2.getInstance().setBooleanPref("enable_adb_perm", false);
                                closeWifiDebug();
                                return;
                            }

                            // After the server starts, check again in about 3 s on a new thread
                            // with count + 1. The first branch of this method ends the loop once
                            // the client is connected.
                            FooApp.workHandler.postDelayed(() -> {
                                LogUtil.logError("FVADB", "check adb process");
                                new Thread(() -> runAdbCommand(currentCount + 1)).start();
                            }, 3001L);
                        });
                        return;
                    }
                }
                LogUtil.logError("FVADB", "get adb port failed: " + networkReady + ", " + port);
                AppSettings2.getInstance().setBooleanPref("enable_adb_perm", false);
            });
        } else {
            LogUtil.logError("FVADB", "adb process no need start");
            checkClipboardMonitor();
        }
    }

    /**
     * 隐藏所有捕获面板（录屏、截图等）
     */
    public void hideCapturePanels() {
        // 隐藏所有录屏/截图面板
        ScreenRecorderManager.getInstance().hideAllPanels();

        if (appContainer != null) {
            appContainer.initGestures();
        }

        if (capturePanel != null) {
            capturePanel.refreshIfShown();
        }
    }

    public void showAvatarView() {
        // View access is limited to the main thread. Calls from other threads are posted to the
        // handler, and failures are ignored.
        if (AndroidUtils.isMainThread()) {
            try {
                avatarView.setVisibility(View.VISIBLE);
                floatIcon.requestRefresh();
            } catch (Exception ignored) {
            }
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        getAvatarView(GalnoNoService.this).setVisibility(View.VISIBLE);
                        floatIcon.requestRefresh();
                    } catch (Exception ignored) {
                    }
                }
            });
        }
    }

    public void refreshLayout() {
        // Always posted, even from the main thread, so the layout refresh runs after the current
        // message finishes.
        handler.post(new Runnable() {
            @Override
            public void run() {
                refreshLayoutNow();
            }
        });
    }

    public void refreshLayoutNow() {
        try {
            // ensure window type is right
            if (appContainer != null && appContainer.isShown()) {
                // 应用容器显示中，切换窗口类型
                if (!layoutState.isHidden) {
                    leftIcon.setType(AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR));
                    rightIcon.setType(AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR));
                    layoutState.isHidden = true;
                }
            } else if (layoutState.isHidden && (!AppSettings2.getInstance().isShownOnLockScreen()
                    || !ScreenUtils.isKeyguardLocked() && !eventListener.isInForeground())) {
                // 应用容器未显示，恢复窗口类型
                leftIcon.setType(AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT));
                rightIcon.setType(AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT));
                layoutState.isHidden = false;
            }

            leftIcon.setType(AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT));
            rightIcon.setType(AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT));
            // 重新附加窗口
            leftIcon.resetWindows();
            rightIcon.resetWindows();

            // 重新附加子视图
            if (circleFrame.isAttachedToWindow()) {
                AndroidUtils.removeViewImmediateSafe(windowManager, circleFrame);
                AndroidUtils.addViewToWindow(windowManager, circleFrame, dockLayoutParams);
            }

            floatIcon.endDragging(true);

            // 重新附加录屏按钮
            if (ScreenRecorderFloatButton.isRecording()) {
                ScreenRecorderFloatButton.getInstance().reattachView();
            }

            // 重新附加菜单按钮
            if (actionMenu != null && actionMenu.isHidden()) {
                actionMenu.reattach();
            }

        } catch (Exception e) {
        }
    }

    /**
     * The avatar window is re-added only while the circle is shown. The circle frame and both icon
     * windows are always re-added.
     */
    public void resetViews() {
        // 重新附加头像视图
        if (circleShown) {
            AndroidUtils.removeViewImmediateSafe(windowManager, avatarView);
            AndroidUtils.addViewToWindow(windowManager, avatarView, backgroundLayoutParams);
        }

        AndroidUtils.removeViewImmediateSafe(windowManager, circleFrame);
        AndroidUtils.addViewToWindow(windowManager, circleFrame, dockLayoutParams);
        leftIcon.reattach();
        rightIcon.reattach();

    }

    public void updateAdbState() {
        // From API 33 posting notifications needs a runtime permission. Without it, permission is
        // requested and the method returns with fullScreen false, so the next call rebuilds the
        // icon state and notification.
        if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.TIRAMISU) {
            if (!NotificationManagerCompat.from(FooApp.context).areNotificationsEnabled()) {
                // ggBackEnabled is captured at request time, so the later flag is sent only if it
                // was on when the permission was asked for.
                forceShow = ggBackEnabled;
                fullScreen = false;
                FooApp.mainHandler.post(() -> {
                    LogUtil.logError("GalnoNoService", "Should show permission");
                    PermissionManager.getInstance().showRequestDialog(new String[]{"android.permission.POST_NOTIFICATIONS"}, new NotificationPermissionCallback(GalnoNoService.this),
                            true, () -> {
                                if (ggBackEnabled) {
                                    actionHandler.sendTwoFlags(true, true);
                                }
                            }, FooApp.context, FooApp.uiCreator,
                            ResourceUtil.getString(com.galnono.android.galnono.fvvideoplayer.R.string.setting_notification_icon), false, null);
                });
                return;
            }
            // fullScreen makes the rebuild run once until it is reset.
            if (!fullScreen) {
                refreshIconState();
                refreshNotification();
                fullScreen = true;
                if (forceShow) {
                    actionHandler.setEnabled(true);
                }
            }
        } else if (!NotifyConfig.loaded) {
            // Below API 33, the notification config is loaded once and the icon and notification
            // are refreshed after that.
            NotifyConfig.load(false);
            refreshIconState();
            refreshNotification();
        }
    }

    public void refreshIconVisibility() {
        // A focused input always wins over the bitmap count: the flag is 3 whatever bitmapCount
        // holds.
        int flag = inputFocused ? 3 : bitmapCount;
        updateIconVisibility(flag);
    }

    public void scheduleDeferredNow() {
        scheduleDeferred(0);
    }

    /**
     * Only undoes what runAdbCommand switched on; see adbReady.
     */
    void closeWifiDebug() {
        if (adbReady) {
            LogUtil.logError("FVADB", "close wifi debug");
            Settings.Global.putInt(getContentResolver(), "adb_wifi_enabled", 0);
        }
    }

    /**
     * When rootView exists, the delay is always 100 ms and delayMs is ignored. Otherwise 0 posts
     * at once, e.g. scheduleDeferred(250) runs after 250 ms. Any earlier pending run is removed
     * first, so only one stays queued.
     */
    public void scheduleDeferred(int delayMs) {
        // Remove any pending deferred run and post new one
        FooApp.mainHandler.removeCallbacks(deferredRunnable);
        if (rootView != null) {
            FooApp.mainHandler.postDelayed(deferredRunnable, 100L);
        } else if (delayMs == 0) {
            FooApp.mainHandler.post(deferredRunnable);
        } else {
            FooApp.mainHandler.postDelayed(deferredRunnable, delayMs);
        }
    }


    /**
     * Order of precedence: an explicit lastAction of 0 or 1, then the lock-screen rule (3), then
     * the mode-wide config option, then capture mode (1), then per-package options. An exception
     * in the first checks falls through to the config-based result.
     */
    public int getHideOptions() {
        try {
            if (lastAction == 0 || lastAction == 1) {
                return lastAction;
            }

            // 检查是否应该隐藏悬浮球（基于锁屏设置）
            if (!AppSettings2.getInstance().isShownOnLockScreen() && ScreenUtils.isKeyguardLocked() && eventListener.isInForeground()) {
                return 3;
            }
        } catch (Exception e) {

        }


        if (AppHideConfig.getModeHideOption() != 0) return AppHideConfig.getModeHideOption();

        int mode = AppHideConfig.getDefaultHide();
        if (isCaptureMode) {
            return 1;
        } else if (ggBackEnabled) {
            int remotePid = actionHandler.getRemotePid();
            if (remotePid != -1) {
                int keyboardHeight = getEffectiveKeyboardHeight(remotePid);
                // A result of 0 while forceHidden is set is replaced by the configured hide mode.
                // The same rule applies to the final return.
                return keyboardHeight == 0 && forceHidden ? AppHideConfig.getHideOptionMode() : keyboardHeight;
            }
        }

        if (ggBackEnabled) {
            boolean locked = ScreenUtils.isKeyguardLocked();
            if (locked) {
                // On the lock screen, checkX1 chooses between the package's hide option and its
                // default one.
                mode = actionHandler.isEnabledState() ? AppHideConfig.getHideOption(getPackageName(), null)
                        : AppHideConfig.getDefaultHideOption(getPackageName(), null);
            } else if (layoutState.getHeight2() == 0) {
                mode = AppHideConfig.getHideOption(getPackageName(), null);
            } else {
                mode = AppHideConfig.getDefaultHideOption(getPackageName(), null);
            }
        } else {
            if (!AndroidUtils.isEmpty(currentPackage2)) {
                FooAccessibilityService.getInstance();
                currentActivity = currentPackage2 = currentPackage = null;
            }
        }

        int result = getEffectiveKeyboardHeight(mode);
        return result == 0 && forceHidden ? AppHideConfig.getHideOptionMode() : result;
    }

    /**
     * flagTwo stays true for 10 s, matching the ": 10s" shown in the toast. After that the icon
     * position is refreshed.
     */
    public void showHiddenToast() {
        flagTwo = true;
        ToastUtils.show(ResourceUtil.getString(com.galnono.android.galnono.fvvideoplayer.R.string.app_name) + StoragePaths.separator
                + ResourceUtil.getString(com.galnono.android.galnono.fvvideoplayer.R.string.app_hidden) + ": 10s", 1000);
        FooApp.mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                flagTwo = false;
                refreshIconPosition();
            }
        }, 10000L);
    }

    /**
     * Synchronized and guarded by gestureDetected, so the notification is torn down at most once
     * per detection. While dragging, stopping the foreground state removes it. Otherwise it is
     * cancelled by its id. The cached views are cleared so refreshNotification builds them again.
     */
    public synchronized void refreshIconState() {
        if (gestureDetected) {
            gestureDetected = false;
            try {
                if (foregroundStarted) {
                    foregroundStarted = false;
                }
                if (dragging) {
                    AndroidUtils.stopForegroundSafe(this, true);
                } else {
                    NotificationManager manager = (NotificationManager) getSystemService("notification");
                    manager.cancel(1769237665);
                }
                notificationViews = null;
                notification = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void queryWindowInfo(int[] targetBounds, long timeoutMs, boolean fastCheck, DataCallback callback) {
        FooAccessibilityService.getInstance();
    }




    /**
     * Showing is allowed again before the layout task runs, so the task can make the icons
     * visible.
     */
    public void applyLayoutChange() {
        leftIcon.setVisibleAllowed(true);
        rightIcon.setVisibleAllowed(true);
        if (AndroidUtils.isMainThread()) {
            layoutChangeTask.run();
        } else {
            FooApp.mainHandler.post(layoutChangeTask);
        }
        actionHandler.setFlagAsync(true);
    }

    /**
     * The callback is stored under the request id before the data is sent, so a reply can be
     * matched to it by id.
     */
    public void sendAdbRequest(BinaryBundle request, Consumer callback) {
        int reqId = adbRequestId.getAndAdd(1);
        if (reqId < 1073741823) {
            adbRequestId.set(1073741823);
        }

        request.putInt("id", reqId);
        adbCallbacks.put(reqId, callback);
        GalnoNoAdbClient.sendData(request.toBytes());
    }

    /**
     * Scripts need API 19 or higher. A null list or an older platform reports FALSE to the
     * callback at once.
     */
    public void startScript(ActionList actionList, List args, DataCallback callback) {

        if (actionList == null || AndroidVersion.getSdkInt() < Build.VERSION_CODES.KITKAT) {
            if (callback != null) {
                callback.onData(Boolean.FALSE, null);
            }
            return;
        }

        // Only one script runs at a time. While isTrailing is set, the new request is refused with
        // a toast and FALSE.
        if (isTrailing) {
            ToastUtils.show(ResourceUtil.getString(com.galnono.android.galnono.fvvideoplayer.R.string.service_running)
                    + ResourceUtil.getString(com.galnono.android.galnono.fvvideoplayer.R.string.msg_waiting), Toast.LENGTH_LONG);
            if (callback != null) {
                callback.onData(Boolean.FALSE, null);
                return;
            }
            return;
        }

        // All per-run state is reset before the first step is posted to the work thread. A new run
        // therefore never sees the previous run's index, arguments or callback.
        appState = -1;
        scriptTask = actionList;
        isAnimating = false;
        pendingList = args;
        inputIndex = 0;
        actionCallback = callback;
        FooApp.workHandler.post(runStepRunnable);

    }




    protected void performSimpleAction(int action) {
        performAction(action, null, null, null);
    }

    /**
     * On API 28+, the current visibility of both icons and their handles is saved before they are
     * hidden. Showing is then blocked with setVisibleAllowed(false), which applyLayoutChange
     * reverses.
     */
    public void resetIconLayout() {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    if (isIconHidden(GalnoNoService.this)) {
                        return;
                    }
                    setInputShown(GalnoNoService.this, true);
                    setLocked2(GalnoNoService.this, true);
                    if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.P) {
                        setGuideOffsetX(GalnoNoService.this, getLeftIcon(GalnoNoService.this).getVisibility());
                        setIconY(GalnoNoService.this, getLeftIcon(GalnoNoService.this).getHandleView().getVisibility());
                        setLastX(GalnoNoService.this, getRightIcon(GalnoNoService.this).getVisibility());
                        setIconStyle(GalnoNoService.this, getRightIcon(GalnoNoService.this).getHandleView().getVisibility());
                        getLeftIcon(GalnoNoService.this).setVisibility(View.GONE);
                        getLeftIcon(GalnoNoService.this).getHandleView().setVisibility(View.GONE);
                        getRightIcon(GalnoNoService.this).setVisibility(View.GONE);
                        getRightIcon(GalnoNoService.this).getHandleView().setVisibility(View.GONE);
                        getLeftIcon(GalnoNoService.this).setVisibleAllowed(false);
                        getRightIcon(GalnoNoService.this).setVisibleAllowed(false);
                        getGuideFloat(GalnoNoService.this).setVisibility(View.GONE);
                        return;
                    }
                    switchActiveIcon(GalnoNoService.this, floatIcon.isLeftSide());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };


        // View changes must happen on the main thread. Off it, the task is posted instead.
        if (AndroidUtils.isMainThread()) {
            task.run();
        } else {
            FooApp.mainHandler.post(task);
        }

        actionHandler.setFlagAsync(false);
    }
    private WindowManager iconWindowManager;
    private ImageView iconView;
    private WindowManager.LayoutParams overlayParams;
    private WindowManager.LayoutParams maskParams;
    ImageView indicatorView;
    TextView hintText;
    private FloatIconView dockIconView;
    boolean iconAttached = false;
    boolean panelAttached = false;
    private int touchMode = 0;
    Handler uiHandler = null;
    private boolean moving = false;
    private boolean circleFromGesture = false;
    private int currentAction = 0;
    private boolean guideShowing;
    public boolean switchingInputMethod;

    /**
     * Runs the action bound to a gesture and reports the result to the callback.
     */
    public void performAction(int action, GestureConfig.GestureItem actionItem, String callbackObj2, DataCallback callback) {
        // While the guide is enabled nothing runs and the callback is never called.
        if (isGuideEnabled()) {
            return;
        }
        Handler serviceHandler = actionHandler.handler;
        // Runnables go to the wrapper's handler when it has one, otherwise to the app's main
        // handler.
        Handler mainHandler = serviceHandler == null ? FooApp.mainHandler : serviceHandler;
        GestureConfig.GestureItem item;
        // An explicit item takes precedence over the lookup by gesture id. When there is no item
        // at all, the raw code is mapped to an action instead.
        if (actionItem == null) {
            item = GestureConfig.findItem(action);
        } else {
            item = actionItem;
        }
        int realAction;
        if (item != null) {
            realAction = item.action;
        } else {
            realAction = GestureConfig.getDefaultAction(action);
        }

        // This applies only to the raw gesture 6 with no configured item, before the app is
        // initialized and while no guide container exists. The first time, bit 0x4000 of
        // "guide_pms_flag" is set and the icon gesture picker opens instead of any action, without
        // calling the callback. Once the bit is stored, later calls skip this block.
        if (item == null && action == 6 && !FooApp.isInitialized && guideContainer == null) {
            int flag = AppSettings2.getInstance().getIntPref("guide_pms_flag", 0);
            if ((flag & 0x4000) == 0) {
                AppSettings2.getInstance().setIntPref("guide_pms_flag", flag | 0x4000);
                ActionPicker.pickIconGesture(FooApp.uiCreator);
                return;
            }
        }

        // Vibration is only considered while sLastHeight is positive.
        if (sLastHeight > 0) {
            // Vibrate for the basic gestures and for the frame gesture
            boolean vibNeeded = false;
            for (int gesture : GestureConfig.basicIds) {
                if (gesture == action) {
                    // Among the basic gestures, only gesture 6 bound to action 42 stays silent.
                    // The loop stops at the first matching id.
                    if (gesture != 6 || realAction != 42) {
                        vibNeeded = true;
                    }
                    break;
                }
            }
            // A gesture equal to frameCount also vibrates, even when it is not a basic one.
            if (!vibNeeded && action == frameCount) {
                vibNeeded = true;
            }
            if (vibNeeded) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        VibrateUtil.vibrate(GalnoNoService.this, GalnoNoService.getLastHeight());
                    }
                });
            }
        }

        if (realAction == 2) {
            FooApp.actionHandler.performAction(43);
            mainHandler.post(new Runnable() {
                // firstTry lives on this runnable instance. The delayed repost of "this" therefore
                // sees it cleared and does not refresh access a second time; a second failure ends
                // in the toast instead.
                boolean firstTry = true;

                @Override
                public void run() {
                    // The finally block reports on every pass, even after a swallowed exception. A
                    // pass that schedules the retry reports FALSE, and the retry pass reports
                    // again with its own result.
                    Boolean consumed = Boolean.FALSE;
                    try {
                        // A running multi-capture task is cancelled first, and the back gesture is
                        // spent on that alone, reporting FALSE.
                        if (getCapturePanel(GalnoNoService.this) != null
                                && getCapturePanel(GalnoNoService.this).cancelCaptureTask()) {
                            return;
                        }
                        // Likewise, when panel 1 is shown it is only hidden.
                        if (BasePanel.get(1).isShown()) {
                            BasePanel.get(1).hide();
                            return;
                        }
                        // The wrapper takes the key only while no capture is in progress.
                        if (!isCapturing && actionHandler.enableFeature(false)) {
                            actionHandler.lockScreen(false);
                            consumed = Boolean.TRUE;
                            HonorManager.getInstance().addHonorProgress("OPERATE", 1);
                        } else if (ScreenUtils.isKeyguardLocked() && !ScreenUtils.isDeviceSecure()) {
                            ScreenUtils.showUnlockScreen(null);
                            consumed = Boolean.TRUE;
                        } else {
                            LogUtil.logError("EEE", "PerformToGoBack");
                            if (getActionPanel(GalnoNoService.this) != null
                                    && getActionPanel(GalnoNoService.this).isShown()) {
                                getActionPanel(GalnoNoService.this).setSystemKeyEvent(1);
                            }
                            if (FooAccessibilityService.performGlobal(AccessibilityService.GLOBAL_ACTION_BACK)) {
                                consumed = Boolean.TRUE;
                                // Back presses on the home app are not counted. In fullscreen mode
                                // the activity name is joined with the package for that check.
                                if (!AndroidUtils.isHomeApp(AndroidUtils.joinWithComma(currentPackage2,
                                        fullscreenMode ? currentActivity : null))) {
                                    HonorManager.getInstance().addHonorProgress("OPERATE", 1);
                                }
                                runUpgradeCheck(GalnoNoService.this);
                            } else if (firstTry && NativeUtils.hasWriteSecureSettings()) {
                                // With secure-settings write access, access is refreshed and the
                                // whole runnable is re-posted once, one second later.
                                if (AccessServiceManager.refreshAccess(true)) {
                                    firstTry = false;
                                    mainHandler.postDelayed(this, 1000L);
                                } else if (!AppSettings2.getInstance().getBoolean("accessibility_disabled", false)) {
                                    showError(action, realAction);
                                }
                            } else if (!AppSettings2.getInstance().getBoolean("accessibility_disabled", false)) {
                                showError(action, realAction);
                            }
                        }
                    } catch (Exception ignored) {
                    } finally {
                        if (callback != null) {
                            callback.onData(consumed, null);
                        }
                    }
                }
            });
            return;
        }

        if (realAction == 3) {
            FooApp.actionHandler.performAction(44);
            mainHandler.post(new Runnable() {
                boolean firstTry = true;

                @Override
                public void run() {
                    Boolean consumed = Boolean.FALSE;
                    try {
                        // Unlike back, the home key goes to the wrapper even while a capture is in
                        // progress.
                        if (actionHandler.enableFeature(true)) {
                            actionHandler.lockScreen(true);
                            consumed = Boolean.TRUE;
                        } else if (ScreenUtils.isKeyguardLocked()) {
                            if (!ScreenUtils.isDeviceSecure()) {
                                ScreenUtils.showUnlockScreen(null);
                                consumed = Boolean.TRUE;
                            }
                        } else {
                            if (getActionPanel(GalnoNoService.this) != null
                                    && getActionPanel(GalnoNoService.this).isShown()) {
                                getActionPanel(GalnoNoService.this).setSystemKeyEvent(0);
                            }
                            if (FooAccessibilityService.performGlobal(AccessibilityService.GLOBAL_ACTION_HOME)) {
                                consumed = Boolean.TRUE;
                                HonorManager.getInstance().addHonorProgress("OPERATE", 1);
                                runUpgradeCheck(GalnoNoService.this);
                            } else if (firstTry && NativeUtils.hasWriteSecureSettings()) {
                                if (AccessServiceManager.refreshAccess(true)) {
                                    firstTry = false;
                                    mainHandler.postDelayed(this, 1000L);
                                } else if (!AppSettings2.getInstance().getBoolean("accessibility_disabled", false)) {
                                    showError(action, realAction);
                                }
                            } else if (!AppSettings2.getInstance().getBoolean("accessibility_disabled", false)) {
                                showError(action, realAction);
                            }
                        }
                    } catch (Exception ignored) {
                    } finally {
                        if (callback != null) {
                            callback.onData(consumed, null);
                        }
                    }
                }
            });
            return;
        }

        if (realAction == 5) {
            FooApp.actionHandler.performAction(52);
            Runnable lockAction = new Runnable() {
                boolean firstTry = true;

                @Override
                public void run() {
                    Boolean consumed = Boolean.FALSE;
                    try {
                        if (FooAccessibilityService.performGlobal(AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS)) {
                            consumed = Boolean.TRUE;
                        } else if (firstTry && NativeUtils.hasWriteSecureSettings()) {
                            if (AccessServiceManager.refreshAccess(true)) {
                                firstTry = false;
                                mainHandler.postDelayed(this, 1000L);
                            } else if (!AppSettings2.getInstance().getBoolean("accessibility_disabled", false)) {
                                showError(action, realAction);
                            }
                        } else if (!AppSettings2.getInstance().getBoolean("accessibility_disabled", false)) {
                            showError(action, realAction);
                        }
                    } finally {
                        if (callback != null) {
                            callback.onData(consumed, null);
                        }
                    }
                }
            };
            // When unlocked, the runnable runs now. On an insecure keyguard it is kept in
            // updateRunnable and the unlock screen is shown, so the callback only fires when that
            // runnable runs. On a secure keyguard nothing runs and the callback is never called.
            if (!ScreenUtils.isKeyguardLocked()) {
                lockAction.run();
                return;
            }
            if (!ScreenUtils.isDeviceSecure()) {
                updateRunnable = lockAction;
                ScreenUtils.showUnlockScreen(null);
            }
            return;
        } else if (realAction == 4) {
            FooApp.actionHandler.performAction(51);
            Runnable backAction = new Runnable() {
                boolean firstTry = true;

                @Override
                public void run() {
                    Boolean consumed = Boolean.FALSE;
                    try {
                        if (getActionPanel(GalnoNoService.this) != null
                                && getActionPanel(GalnoNoService.this).isShown()) {
                            getActionPanel(GalnoNoService.this).setSystemKeyEvent(2);
                        }
                        // In picking mode the flags are sent before recents is shown.
                        if (ggBackEnabled && actionHandler.isEnabledState()) {
                            actionHandler.sendTwoFlags(true, true);
                        }
                        if (FooAccessibilityService.performGlobal(AccessibilityService.GLOBAL_ACTION_RECENTS)) {
                            consumed = Boolean.TRUE;
                        } else if (firstTry && NativeUtils.hasWriteSecureSettings()) {
                            if (AccessServiceManager.refreshAccess(true)) {
                                firstTry = false;
                                mainHandler.postDelayed(this, 1000L);
                            } else if (!AppSettings2.getInstance().getBoolean("accessibility_disabled", false)) {
                                showError(action, realAction);
                            }
                        } else if (!AppSettings2.getInstance().getBoolean("accessibility_disabled", false)) {
                            showError(action, realAction);
                        }
                    } finally {
                        if (callback != null) {
                            callback.onData(consumed, null);
                        }
                    }
                }
            };
            // Same keyguard handling as for the notification shade above.
            if (!ScreenUtils.isKeyguardLocked()) {
                backAction.run();
                return;
            }
            if (!ScreenUtils.isDeviceSecure()) {
                updateRunnable = backAction;
                ScreenUtils.showUnlockScreen(null);
            }
            return;
        } else if (realAction == 41) {
            // This runs synchronously on the calling thread, unlike back and home.
            Boolean consumed = Boolean.FALSE;
            try {
                if (FooAccessibilityService.performGlobal(AccessibilityService.GLOBAL_ACTION_POWER_DIALOG)) {
                    consumed = Boolean.TRUE;
                } else {
                    // With WRITE_SECURE_SETTINGS held, access is refreshed and the dialog is tried
                    // once more right away. The toast only follows if that also fails.
                    if (PermissionUtils.hasWriteSecureSettings()
                            && AccessServiceManager.refreshAccess(true) && FooAccessibilityService.performGlobal(AccessibilityService.GLOBAL_ACTION_POWER_DIALOG)) {
                        consumed = Boolean.TRUE;
                    }
                    if (!consumed && !AppSettings2.getInstance().getBoolean("accessibility_disabled", false)) {
                        showError(action, realAction);
                    }
                }
            } finally {
                if (callback != null) {
                    callback.onData(consumed, null);
                }
            }
            return;
        } else if (realAction == 40) {
            Boolean consumed = Boolean.FALSE;
            try {
                if (FooAccessibilityService.performGlobal(AccessibilityService.GLOBAL_ACTION_TAKE_SCREENSHOT)) {
                    consumed = Boolean.TRUE;
                } else {
                    if (PermissionUtils.hasWriteSecureSettings()
                            && AccessServiceManager.refreshAccess(true) && FooAccessibilityService.performGlobal(AccessibilityService.GLOBAL_ACTION_TAKE_SCREENSHOT)) {
                        consumed = Boolean.TRUE;
                    }
                    if (!consumed && !AppSettings2.getInstance().getBoolean("accessibility_disabled", false)) {
                        // The toast covers missing accessibility. If accessibility is on and the
                        // screenshot still failed, the operation is reported as unsupported.
                        if (!AccessServiceManager.isFvAccessibilityEnabled(FooApp.context)) {
                            showError(action, realAction);
                        } else {
                            ToastUtils.show(com.galnono.android.galnono.fvvideoplayer.R.string.msg_operation_unsupported, Toast.LENGTH_LONG);
                        }
                    }
                }
            } finally {
                if (callback != null) {
                    callback.onData(consumed, null);
                }
            }
            return;
        } else if (realAction == 1 || realAction == 9) {
            try {
                // Items pointing at another package are forwarded to it. An empty package or this
                // app's own package opens the main panel.
                if (item != null && !AndroidUtils.isEmpty(item.pkg)
                        && !item.pkg.equalsIgnoreCase(FooApp.context.getPackageName())) {
                    // For plugin packages with the "luckyset" activity, luckyType is passed as its
                    // decimal string. Every other item passes null.
                    String value = item.pkg.startsWith("fvpluginpkgname_") && "luckyset".equalsIgnoreCase(item.activity)
                            ? "" + item.luckyType : null;
                    actionHandler.sendFourValues(item.pkg, item.activity, value, false);
                } else {
                    FooApp.actionHandler.performAction(46);
                    try {
                        actionHandler.hideWindow();
                    } catch (Exception ignored) {
                    }
                }
                ScreenUtils.tryUnlock();
            } finally {
                if (callback != null) {
                    // Always reports TRUE, whichever branch ran.
                    callback.onData(Boolean.TRUE, null);
                }
            }
            return;
        } else if (realAction == 7) {
            FooApp.actionHandler.performAction(50);
            try {
                actionHandler.sendFourValues(null, null, currentPackage2, false);
            } finally {
                if (callback != null) {
                    callback.onData(Boolean.TRUE, null);
                }
            }
            return;
        } else if (realAction == 8) {
            // circleFromGesture is true only when the raw gesture is 8, not when another gesture
            // maps to this action. The pending package and flag are cleared before the container
            // is updated or created.
            circleFromGesture = action == 8;
            pendingPackage3 = null;
            pendingFlag = false;
            if (isCircleShown()) {
                updateCircleContainer();
            } else {
                initCircleContainer();
            }
            if (callback != null) {
                callback.onData(Boolean.TRUE, null);
            }
            return;
        } else if (realAction == 10) {
            FooApp.actionHandler.performAction(53);
            Boolean consumed = Boolean.FALSE;
            try {
                // From SDK 28 the screen is never locked here; only the toast is shown and FALSE
                // is reported.
                if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.P) {
                    FooAccessibilityService.getInstance();
                    showError(action, realAction);
                } else if (ScreenLocker.isAdminActive2()) {
                    ScreenLocker.lockScreen();
                    consumed = Boolean.TRUE;
                } else {
                    if (ggBackEnabled) {
                        actionHandler.sendTwoFlags(true, true);
                    }
                    // consumed is still FALSE when handed over, so the callback below reports
                    // FALSE on this path.
                    PermissionRequestActivity.startPermissionActivity(this,
                            ResourceUtil.getString(com.galnono.android.galnono.fvvideoplayer.R.string.lock_screen), consumed, 8,
                            false);
                }
            } finally {
                if (callback != null) {
                    callback.onData(consumed, null);
                }
            }
            return;
        } else if (realAction == 11) {
            if (!AndroidUtils.isEmpty(item.intentUri)) {
                try {
                    AndroidUtils.startActivitySafe(this, Intent.parseUri(item.intentUri, 0));
                } catch (Exception ignored) {
                }
            }
            if (callback != null) {
                callback.onData(Boolean.TRUE, null);
            }
            return;
        } else if (realAction == 12) {
            FooApp.actionHandler.performAction(54);
            try {
                String text = actionHandler.getName();
                if (!AndroidUtils.isEmpty(text)) {
                    boolean keyboardEnabled = AppSettings2.getInstance().getBoolean("fvKeyboardEnable", false);
                    LogUtil.logError("EEE", "fvKeyboardEnabled: " + keyboardEnabled);
                    // The keyboard route needs both the "fvKeyboardEnable" setting and
                    // secure-settings write access. Otherwise the text is handed to
                    // handleOcrResult on the main thread.
                    if (keyboardEnabled && PermissionUtils.hasWriteSecureSettings()) {
                        Object[] imeInfo = AndroidUtils.getCurrentInputMethodInfo();
                        String imeName = ResourceUtil.getString(com.galnono.android.galnono.fvvideoplayer.R.string.galnono_inputmethod);
                        // Index 1 of the input method info is compared with this app's keyboard
                        // name, and index 0 is the id switched back to later. When this app's
                        // keyboard is already current, the text is committed directly.
                        if (FooInputMethodService.instance != null && imeInfo != null && ((String) imeInfo[1]).contains(imeName)) {
                            FooInputMethodService.instance.commitText(text);
                        } else {
                            // Switch to the own keyboard, type the text, then switch back
                            switchingInputMethod = true;
                            PermissionUtils.setDefaultInputMethod(AndroidUtils.getImeId());
                            // After 500 ms the text is committed only if the switch has taken
                            // effect. switchingInputMethod is cleared in either case.
                            FooApp.workHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Object[] currentIme = AndroidUtils.getCurrentInputMethodInfo();
                                    if (FooInputMethodService.instance != null && currentIme != null
                                            && ((String) currentIme[1]).contains(imeName)) {
                                        FooInputMethodService.instance.commitText(text);
                                        FooInputMethodService.instance.switchInputMethod((String) imeInfo[0]);
                                    }
                                    switchingInputMethod = false;
                                }
                            }, 500L);
                        }
                    } else {
                        FooApp.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                handleOcrResult(true, text, false, null);
                            }
                        });
                    }
                }
            } catch (Exception ignored) {
            }
            // Reports TRUE even when the text was empty or an exception was swallowed.
            if (callback != null) {
                callback.onData(Boolean.TRUE, null);
            }
            return;
        } else if (realAction == 14 || realAction == 33) {
            showMainWindow(realAction == 33, false);
            if (callback != null) {
                callback.onData(Boolean.TRUE, null);
            }
            return;
        } else if (realAction == 13) {
            try {
                ScreenUtils.tryUnlock();
                boolean shown = actionHandler.isHidden();
                LogUtil.logError("EEE", "Action clipboard shown: " + shown);
                if (shown) {
                    actionHandler.destroy();
                } else {
                    actionHandler.sendStringFlag("clipboard", false);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (callback != null) {
                callback.onData(Boolean.TRUE, null);
            }
            return;
        } else if (realAction == 39) {
            try {
                actionHandler.expand();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (callback != null) {
                callback.onData(Boolean.TRUE, null);
            }
            return;
        } else if (realAction == 15) {
            FooApp.actionHandler.performAction(56);
            FooApp.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Boolean.parseBoolean yields false for null and for anything other than
                    // "true" in any letter case. A missing parameter therefore means not
                    // fullscreen.
                    String value = getParamValue(callbackObj2, "fullscreen");
                    LogUtil.logError("EEE", "fullscreen val: " + value + ", dataArg: " + callbackObj2);
                    applyCallback(GalnoNoService.this, Boolean.parseBoolean(value), callback);
                }
            });
            return;
        } else if (realAction == 16) {
            FooApp.actionHandler.performAction(57);
            FooApp.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        drawIconBitmap(GalnoNoService.this, callback, null, null);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
            return;
        } else if (realAction == 52) {
            try {
                ScreenUtils.tryUnlock();
                actionHandler.reset();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (callback != null) {
                callback.onData(Boolean.TRUE, null);
            }
            return;
        } else if (realAction == 57) {
            FooApp.actionHandler.performAction(94);
            // The callback is not called for this action.
            actionHandler.removeGroup("");
            return;
        } else if (realAction == 54) {
            FooApp.actionHandler.performAction(92);
            // Posted to uiHandler, which must be assigned by then. Action 44 below makes the same
            // setOption call synchronously.
            uiHandler.post(() -> {
                try {
                    ScreenUtils.tryUnlock();
                    actionHandler.setOption(true);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                if (callback != null) {
                    callback.onData(Boolean.TRUE, null);
                }
            });
            return;
        } else if (realAction == 55) {
            FooApp.actionHandler.performAction(93);
            uiHandler.post(() -> {
                try {
                    ScreenUtils.tryUnlock();
                    BasePanel.get(1).show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                if (callback != null) {
                    callback.onData(Boolean.TRUE, null);
                }
            });
            return;
        } else if (realAction == 44) {
            FooApp.actionHandler.performAction(76);
            try {
                ScreenUtils.tryUnlock();
                actionHandler.setOption(true);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (callback != null) {
                callback.onData(Boolean.TRUE, null);
            }
            return;
        } else if (realAction == 17) {
            FooApp.actionHandler.performAction(58);
            FooApp.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        ScreenUtils.tryUnlock();
                        ScreenRecorderManager.getInstance().startScreenRecordWithPermission(callback);
                    } catch (Exception ex) {
                        LogUtil.logErrorForceThrowable("GalnoNoService", ex.getMessage(), ex);
                    }
                }
            });
            return;
        } else if (realAction == 18) {
            FooApp.actionHandler.performAction(59);
            FooApp.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        ScreenUtils.tryUnlock();
                        ScreenRecorderManager.getInstance().startRecord(callback);
                    } catch (Exception ignored) {
                    }
                }
            });
            return;
        } else if (realAction == 19) {
            FooApp.actionHandler.performAction(60);
            try {
                // Below SDK 18, FALSE is reported and nothing else happens.
                if (AndroidVersion.getSdkInt() < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    if (callback != null) {
                        callback.onData(Boolean.FALSE, null);
                    }
                    return;
                }
                if (PermissionUtils.isNotificationListenerEnabled(FooApp.context)) {
                    // The popped notification's content intent is sent, and the notification is
                    // cancelled on the main thread. TRUE is reported even when there was nothing
                    // to pop.
                    Object notification = FooNotificationListenerService.popNotification();
                    if (notification != null) {
                        FooApp.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                FooNotificationListenerService.sendContentIntent(notification);
                                FooNotificationListenerService.cancelNotificationObject(notification);
                            }
                        });
                    }
                    if (callback != null) {
                        callback.onData(Boolean.TRUE, null);
                    }
                    return;
                }
                Context context = FooApp.context;
                String desc = ResourceUtil.getString(com.galnono.android.galnono.fvvideoplayer.R.string.show_last_notification);
                Boolean consumed = Boolean.FALSE;
                // Without listener access the permission screen opens and FALSE is reported.
                PermissionRequestActivity.startPermissionActivity(context, desc, consumed, 1026, false);
                if (ggBackEnabled) {
                    actionHandler.sendTwoFlags(true, true);
                }
                if (callback != null) {
                    callback.onData(consumed, null);
                }
            } catch (Exception ignored) {
            }
            return;
        } else if (realAction == 20) {
            try {
                ScreenUtils.tryUnlock();
                // Below SDK 18 this returns without calling the callback.
                if (AndroidVersion.getSdkInt() < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    return;
                }
                int delay = 0;
                // When the flags are sent first, the action set starts 500 ms later; otherwise it
                // is posted with no delay. callbackObj2 is the action set's only argument.
                if (ggBackEnabled) {
                    actionHandler.sendTwoFlags(true, true);
                    delay = 500;
                }
                FooApp.workHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        List list = new ArrayList<>();
                        list.add(callbackObj2);
                        startScript(ActionSetManager.getActionSet(item.actionSetName), list, callback);
                    }
                }, delay);
            } catch (Exception ignored) {
            }
            return;
        } else if (realAction == 22) {
            if (!AndroidUtils.isEmpty(item.fileUrl)) {
                actionHandler.openFile(item.fileUrl);
            }
            ScreenUtils.tryUnlock();
            return;
        } else if (realAction == 21) {
            if (!AndroidUtils.isEmpty(item.fileUrl)) {
                actionHandler.openBookmark(item.fileUrl, item.bookmarkTitle, item.bookmarkType);
            }
            return;
        } else if (realAction == 23) {
            if (!AndroidUtils.isEmpty(item.shortcutGroupName)) {
                actionHandler.setString(item.shortcutGroupName);
            }
            ScreenUtils.tryUnlock();
            return;
        } else if (realAction == 24) {
            FooApp.actionHandler.performAction(61);
            actionHandler.clearAll();
            if (callback != null) {
                callback.onData(Boolean.TRUE, null);
            }
            return;
        } else if (realAction == 25) {
            Runnable showQuickPrefs = new Runnable() {
                @Override
                public void run() {
                    Boolean consumed = Boolean.FALSE;
                    try {
                        if (FooAccessibilityService.performGlobal(AccessibilityService.GLOBAL_ACTION_QUICK_SETTINGS)) {
                            consumed = Boolean.TRUE;
                        } else {
                            if (PermissionUtils.hasWriteSecureSettings()
                                    && AccessServiceManager.refreshAccess(true) && FooAccessibilityService.performGlobal(AccessibilityService.GLOBAL_ACTION_QUICK_SETTINGS)) {
                                consumed = Boolean.TRUE;
                            }
                            if (!consumed && !AppSettings2.getInstance().getBoolean("accessibility_disabled", false)) {
                                showError(action, realAction);
                            }
                        }
                    } finally {
                        if (callback != null) {
                            Boolean finalConsumed = consumed;
                            // The copy is needed because consumed is reassigned and so cannot be
                            // captured by the inner class. The result is reported 800 ms later on
                            // the worker handler.
                            FooApp.workHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        callback.onData(finalConsumed, null);
                                    } catch (Exception ignored) {
                                    }
                                }
                            }, 800L);
                        }
                    }
                }
            };
            if (!ScreenUtils.isKeyguardLocked()) {
                showQuickPrefs.run();
                return;
            }
            if (!ScreenUtils.isDeviceSecure()) {
                updateRunnable = showQuickPrefs;
                ScreenUtils.showUnlockScreen(null);
            }
            return;
        } else if (realAction == 26) {
            // The callback fires 500 ms later with TRUE, regardless of the toggle's result.
            AndroidUtils.closeSystemDialogs();
            if (callback != null) {
                FooApp.workHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            callback.onData(Boolean.TRUE, null);
                        } catch (Exception ignored) {
                        }
                    }
                }, 500L);
            }
            return;
        } else if (realAction == 29) {
            // Before SDK 19 the key is sent as two ordered media button broadcasts, down then up,
            // reusing one intent whose key event extra is replaced. From 19 on, AudioManager
            // dispatches the down event now and the up event 300 ms later. The callback at 500 ms
            // comes after both.
            if (AndroidVersion.getSdkInt() < Build.VERSION_CODES.KITKAT) {
                Intent previousIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                synchronized (this) {
                    previousIntent.putExtra(Intent.EXTRA_KEY_EVENT,
                            new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
                    sendOrderedBroadcast(previousIntent, null);
                    previousIntent.putExtra(Intent.EXTRA_KEY_EVENT,
                            new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
                    sendOrderedBroadcast(previousIntent, null);
                }
            } else {
                AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                am.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        am.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
                    }
                }, 300L);
            }
            if (callback != null) {
                FooApp.workHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            callback.onData(Boolean.TRUE, null);
                        } catch (Exception ignored) {
                        }
                    }
                }, 500L);
            }
            return;
        } else if (realAction == 28) {
            // Same down and up pattern as the previous-track key, here for next track.
            if (AndroidVersion.getSdkInt() < Build.VERSION_CODES.KITKAT) {
                Intent nextIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                synchronized (this) {
                    nextIntent.putExtra(Intent.EXTRA_KEY_EVENT,
                            new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
                    sendOrderedBroadcast(nextIntent, null);
                    nextIntent.putExtra(Intent.EXTRA_KEY_EVENT,
                            new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT));
                    sendOrderedBroadcast(nextIntent, null);
                }
            } else {
                AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                am.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        am.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT));
                    }
                }, 300L);
            }
            if (callback != null) {
                FooApp.workHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            callback.onData(Boolean.TRUE, null);
                        } catch (Exception ignored) {
                        }
                    }
                }, 500L);
            }
            return;
        } else if (realAction == 30) {
            // Same down and up pattern, here for play/pause.
            if (AndroidVersion.getSdkInt() < Build.VERSION_CODES.KITKAT) {
                Intent playIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                synchronized (this) {
                    playIntent.putExtra(Intent.EXTRA_KEY_EVENT,
                            new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
                    sendOrderedBroadcast(playIntent, null);
                    playIntent.putExtra(Intent.EXTRA_KEY_EVENT,
                            new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
                    sendOrderedBroadcast(playIntent, null);
                }
            } else {
                AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                am.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        am.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
                    }
                }, 300L);
            }
            if (callback != null) {
                FooApp.workHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            callback.onData(Boolean.TRUE, null);
                        } catch (Exception ignored) {
                        }
                    }
                }, 500L);
            }
            return;
        } else if (realAction == 31) {
            // Same down and up pattern, here for stop.
            if (AndroidVersion.getSdkInt() < Build.VERSION_CODES.KITKAT) {
                Intent stopIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                synchronized (this) {
                    stopIntent.putExtra(Intent.EXTRA_KEY_EVENT,
                            new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP));
                    sendOrderedBroadcast(stopIntent, null);
                    stopIntent.putExtra(Intent.EXTRA_KEY_EVENT,
                            new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_STOP));
                    sendOrderedBroadcast(stopIntent, null);
                }
            } else {
                AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                am.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP));
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        am.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_STOP));
                    }
                }, 300L);
            }
            if (callback != null) {
                FooApp.workHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            callback.onData(Boolean.TRUE, null);
                        } catch (Exception ignored) {
                        }
                    }
                }, 500L);
            }
            return;
        } else if (realAction == 32) {
            actionHandler.showTip(item.workflowName);
            if (callback != null) {
                callback.onData(Boolean.TRUE, null);
            }
            return;
        } else if (realAction == 34) {
            // currentAction is set before the dispatch, so it already reads 21 while the dispatch
            // runs.
            currentAction = 21;
            dispatchAction(21, true);
            if (callback != null) {
                callback.onData(Boolean.TRUE, null);
            }
            return;
        } else if (realAction == 35) {
            if (ggBackEnabled) {
                actionHandler.sendTwoFlags(true, true);
            }
            ShortcutUtils.openWeChatScanner();
            // Poll until the scanner screen of WeChat is in front
            FooApp.mainHandler.postDelayed(new Runnable() {
                boolean launched = false;
                int count = 0;

                @Override
                public void run() {
                    // Polls every 200 ms and gives up with FALSE after 10 passes, about two
                    // seconds.
                    if (++count > 10) {
                        if (callback != null) {
                            callback.onData(Boolean.FALSE, null);
                        }
                        return;
                    }
                    // Another app is still in front, so keep waiting.
                    if (!"com.tencent.mm".equalsIgnoreCase(currentPackage2)) {
                        FooApp.mainHandler.postDelayed(this, 200L);
                        return;
                    }
                    // The scanner screen is in front, so the launch worked.
                    if ("com.tencent.mm.plugin.scanner.ui.BaseScanUI".equalsIgnoreCase(currentActivity)) {
                        if (callback != null) {
                            callback.onData(Boolean.TRUE, null);
                        }
                        return;
                    }
                    if (!"com.tencent.mm.ui.LauncherUI".equalsIgnoreCase(currentActivity)) {
                        if (!AndroidUtils.isEmpty(currentActivity)) {
                            launched = true;
                            FooAccessibilityService.getInstance();
                            throw null;
                        }
                        FooApp.mainHandler.postDelayed(this, 200L);
                        return;
                    }
                    if (launched) {
                        ShortcutUtils.openWeChatScanner();
                    }
                    if (callback != null) {
                        callback.onData(Boolean.TRUE, null);
                    }
                }
            }, 200L);
            if (callback != null) {
                callback.onData(Boolean.TRUE, null);
            }
            return;
        } else if (realAction == 36) {
            if (ggBackEnabled) {
                actionHandler.sendTwoFlags(true, true);
            }
            ShortcutUtils.openAlipayScan();
            if (callback != null) {
                callback.onData(Boolean.TRUE, null);
            }
            return;
        } else if (realAction == 37) {
            if (ggBackEnabled) {
                actionHandler.sendTwoFlags(true, true);
            }
            ShortcutUtils.openAlipayPayment();
            if (callback != null) {
                callback.onData(Boolean.TRUE, null);
            }
            return;
        } else if (realAction == 38) {
            actionHandler.setPosition(item.appWidgetId);
            if (callback != null) {
                callback.onData(Boolean.TRUE, null);
            }
            ScreenUtils.tryUnlock();
            return;
        } else if (realAction == 42) {
            FooAccessibilityService.getInstance();
            if (callback != null) {
                callback.onData(Boolean.FALSE, null);
            }
            return;
        } else if (realAction == 43) {
            Object[] imeInfo = AndroidUtils.getCurrentInputMethodInfo();
            String fvKeyboardName = ResourceUtil.getString(com.galnono.android.galnono.fvvideoplayer.R.string.galnono_inputmethod);
            boolean isFvKeyboard = imeInfo != null && ((String) imeInfo[1]).contains(fvKeyboardName);
            // The action set name holds "label(imeId)"
            int index;
            if (AndroidUtils.isEmpty(item.actionSetName)) {
                index = -1;
            } else {
                index = item.actionSetName.lastIndexOf("(");
            }
            String imeId;
            if (index == -1) {
                imeId = null;
            } else {
                String name = item.actionSetName;
                // The id is the text between the last "(" and the final character, which is
                // assumed to be ")". The label is everything before that "(". For "Keys(pkg/.Ime)"
                // the index is 4, the id is "pkg/.Ime" and the label is "Keys". A name without "("
                // leaves both null.
                imeId = name.substring(index + 1, name.length() - 1);
            }
            String imeLabel;
            if (index == -1) {
                imeLabel = null;
            } else {
                imeLabel = item.actionSetName.substring(0, index);
            }
            if (!AndroidUtils.isEmpty(imeId)) {
                // With this app's keyboard active, switching goes through the input method
                // service. A target naming this app's keyboard is already current and reports
                // TRUE.
                if (isFvKeyboard) {
                    try {
                        if (item.actionSetName.contains("galnoNo") || item.actionSetName.contains(fvKeyboardName)) {
                            if (callback != null) {
                                callback.onData(Boolean.TRUE, null);
                            }
                            return;
                        }
                        InputMethodService ime = FooInputMethodService.instance;
                        if (ime != null) {
                            ime.switchInputMethod(imeId);
                            if (callback != null) {
                                callback.onData(Boolean.TRUE, null);
                            }
                            return;
                        }
                        if (callback != null) {
                            callback.onData(Boolean.FALSE, null);
                        }
                        return;
                    } catch (Exception ex) {
                        if (callback != null) {
                            callback.onData(Boolean.FALSE, null);
                        }
                        return;
                    }
                }
                // After setting the default input method there is no return, so the shadow
                // activity below is still started. Without write access the code goes straight
                // there.
                if (PermissionUtils.hasWriteSecureSettings()) {
                    PermissionUtils.setDefaultInputMethod(imeId);
                    if (callback != null) {
                        callback.onData(Boolean.TRUE, null);
                    }
                }
            }
            if (ggBackEnabled) {
                actionHandler.sendTwoFlags(true, true);
            }
            // The shadow activity is started with request 22. Pending data 23 carries the callback
            // that reports TRUE once it is delivered.
            Intent intent = new Intent(FooApp.context, ShadowActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("start_activity_request", 22);
            if (!AndroidUtils.isEmpty(imeLabel)) {
                intent.putExtra("target", imeLabel);
            }
            FooAccessibilityService.getInstance();
            intent.putExtra("keyboardShown", true);
            String title = imeLabel;
            ShadowActivity.putPendingData(23, new DataCallback() {
                @Override
                public void onData(Object from, Object result) {
                    if (!AndroidUtils.isEmpty(title)) {
                        FooAccessibilityService.getInstance();
                    }
                    if (callback != null) {
                        callback.onData(Boolean.TRUE, null);
                    }
                }
            });
            ShadowActivity.startShadowActivity(intent, false);
            return;
        } else if (realAction == 45) {
            actionHandler.showTip("**galnonoStopAllWfs**");
            if (callback != null) {
                callback.onData(Boolean.TRUE, null);
            }
            return;
        } else if (realAction == 46 || realAction == 47 || realAction == 48) {
            // The three actions map to three broadcasts, and none of them calls the callback.
            Intent it = new BroadcastIntent();
            if (realAction == 46) {
                it.setAction("android.intent.action.CLOSE_ALL_FLOAT_WINDOW");
            } else if (realAction == 47) {
                it.setAction("android.intent.action.HIDE_ALL_FLOAT_WINDOW");
            } else {
                it.setAction("android.intent.action.CLOSE_ALL_WINDOW");
            }
            sendBroadcast(it);
            return;
        } else if (realAction == 49) {
            actionHandler.collapse();
            if (callback != null) {
                callback.onData(Boolean.TRUE, null);
            }
            return;
        } else if (realAction == 51) {
            if (ggBackEnabled) {
                actionHandler.sendTwoFlags(true, true);
            }
            FooAccessibilityService.getInstance();
            if (callback != null) {
                callback.onData(Boolean.TRUE, null);
            }
            return;
        } else if (realAction == 53) {
            try {
                ScreenUtils.tryUnlock();
                actionHandler.pause();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (callback != null) {
                callback.onData(Boolean.TRUE, null);
            }
            return;
        } else if (realAction == 56) {
            try {
                ScreenUtils.tryUnlock();
                actionHandler.initialize();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (callback != null) {
                callback.onData(Boolean.TRUE, null);
            }
            return;
        } else if (realAction == 58) {
            // The callback is not called for this action.
            actionHandler.dismiss();
            return;
        }
    }

    @Override
    public int getWallpaperDesiredMinimumWidth() {
        return super.getWallpaperDesiredMinimumWidth();
    }
    private int touchCount = 0;

    private long lastEventTime2 = 0;

    Runnable delayedRunnable;
    boolean delayedPending;
    Runnable followUpRunnable;
    AtomicInteger adbRequestCount;

    public void updateHideState(boolean autoHideEnabled, boolean animate) {
        // Acts only when the requested state differs from the stored one, which is kept in
        // layoutState.isAnimating. The views are updated on the handler thread, and auto-hide on
        // means the float views become hidden.
        if (autoHideEnabled != layoutState.isAnimating) {
            layoutState.isAnimating = autoHideEnabled;
            handler.post(new Runnable() {

                @Override
                public void run() {
                    invokeSetWindowViewsShown(GalnoNoService.this, !autoHideEnabled);
                    if (animate) {
                        switchActiveIcon(GalnoNoService.this, floatIcon.isLeftSide());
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
        return layoutState.getHeight2();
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
        return actionHandler.getScreenshot();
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
            appContainer.initViews(layoutState, actionHandler, appLoadCallback);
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
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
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
                    byte[] payload = readPayload(dataInputStream, dataInputStream.readInt());
                    rm.process(payload);
                }
            }
        } catch (Exception e2) {
        } finally {
            StreamUtils.closeQuietly(dataInputStream);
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
                if (getLeftIcon(GalnoNoService.this).isShown()) {
                    getLeftIcon(GalnoNoService.this).moveTo(getLeftIcon(GalnoNoService.this).getTargetX(widthChanged), layoutState.startY, false);
                } else {
                    getLeftIcon(GalnoNoService.this).moveTo(getLeftIcon(GalnoNoService.this).getTargetX(widthChanged), layoutState.startY, true);
                }
                getLeftIcon(GalnoNoService.this).updateHandleLayout();

                if (getRightIcon(GalnoNoService.this).isShown()) {
                    getRightIcon(GalnoNoService.this).moveTo(getRightIcon(GalnoNoService.this).getTargetX(widthChanged), layoutState.startY, false);
                } else {
                    getRightIcon(GalnoNoService.this).moveTo(getRightIcon(GalnoNoService.this).getTargetX(widthChanged), layoutState.startY, true);
                }
                getRightIcon(GalnoNoService.this).updateHandleLayout();

                handler.post(updateIconRunnable);
                if (getGuideContainer(GalnoNoService.this) != null && getGuideContainer(GalnoNoService.this).isShown()) {
                    int flag = getGuideContainer(GalnoNoService.this).getCurrentViewFlag();
                    callRemoveGuideContainer(GalnoNoService.this);
                    showCircleGuide(GalnoNoService.this, flag);
                }

                // A second refresh 500 ms later picks up any layout that was still settling after
                // the width change; failures there are only logged.
                if (widthChanged) {
                    // refresh both icons again once the width change has settled
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                getLeftIcon(GalnoNoService.this).refreshIfShown();
                                getLeftIcon(GalnoNoService.this).refreshHandle();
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
            actionMenu.onConfigurationChanged4(newConfig);
        }

        ScreenRecorderManager.getInstance().onConfigChanged(newConfig);

        if (appContainer != null && appContainer.isShown()) {
            appContainer.dismiss(overlayWindowManager);
        }
        Locale locale = newConfig.locale;
        if (locale != null) {
            // Reset the OCR language list after changing the default locale, so it is rebuilt for
            // the new locale.
            Locale.setDefault(locale);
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
            Analytics.getInstance().logEvent2("app_open", null);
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
        uiHandler = handler;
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
                && AndroidVersion.getSdkInt() < Build.VERSION_CODES.O;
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

        iconHidden = AppSettings2.getInstance().getBoolean("global_icon_disabled", false);
        gestureEnabled = AppSettings2.getInstance().getBoolean("showGestureTracking", false);

        rebuildViews(this);
        if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.LOLLIPOP_MR1) {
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

        scheduleThumbnailRefresh();

        initSettingsListener();

        NativeUtils.checkNative();

        HonorManager.getInstance().setShareListener(
                new HonorCompletedDialog.ShareListener() {

                    @Override
                    public void onShare(String filePath) {
                        actionHandler.hideItem(filePath);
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
        if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.Q && dragging) {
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
                                eventListener.onIconSizeChanged();
                            }
                        } catch (Exception e) {
                        }
                    }
                };
                getContentResolver().registerContentObserver(Settings.Global.getUriFor("force_fsg_nav_bar"), false, settingsObserver);
            }
        }


        FooApp.WebWidgetHelper = new PluginUiStub() {

            @Override
            public void launchIntent(Context context, Intent intent, boolean z) {
                // In secure mode, flags are sent before the activity starts.
                if (z && isVisible()) {
                    setWindowFlags(true, true);
                }
                AndroidUtils.startActivitySafe(context, intent);
            }

            @Override
            public void setWindowFlags(boolean enable, boolean docked) {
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
                return actionHandler.findIndex(rootPath);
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
                return actionHandler.getStrings(rootPath);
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
                ScreenshotHelper.takeScreenshot(FooAccessibilityService.getInstance(), 0, FooApp.context.getMainExecutor(), callback);
            }

            @Override
            public void sendString(String text, SearchEngine engine) {
                actionHandler.openPage(text);
            }

            @Override
            public void onTranslateEngine(String translateEngineId, TranslateEngine translateEngine) {

            }

            @Override
            public void openShadowActivity() {
                try {
                    if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.S) {
                        FooAccessibilityService.getInstance();
                    }
                    // A shadow activity with request 21 is launched only while capturing on SDK 29
                    // and up; otherwise nothing happens.
                    if (isCapturing && AndroidVersion.getSdkInt() >= Build.VERSION_CODES.Q) {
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

        ClipboardMonitor.clipEventHook = () -> actionHandler.getName();

        // On SDK 30 and up the clipboard monitor goes through adb. The server starts on its own
        // thread, and 3 s later either an existing connection is pinged or command 1 is run with
        // the saved clip setting. Lower versions check the clipboard monitor directly.
        if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.R) {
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
    private FrameLayout focusLayout;
    private ImageView focusView;
    public WindowManager.LayoutParams focusLayoutParams;
    private WindowManager.LayoutParams floatViewParams;
    private Context windowContext;
    ImageView gestureResultPanel;
    View gestureResultContainer;
    CircleImageView gestureResultIcon;
    TextView gestureResultTitle;
    WindowManager.LayoutParams gestureLayoutParams;
    private CircleImageView backIcon;
    private WindowManager.LayoutParams backIconLayoutParams;
    boolean gesturePanelAdded = false;
    private boolean backIconAdded = false;
    private int focusSize = 12;
    private boolean iconLocked = false;
    public boolean mainUiShown = false;
    /**
     * Any error while updating the icon side is ignored, including the case where floatIcon has
     * not been created yet.
     */
    Runnable iconSideRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                GalnoNoService service = GalnoNoService.this;
                GalnoNoService.switchActiveIcon(service, service.floatIcon.isLeftSide());
            } catch (Throwable e) {
            }
        }
    };
    String pendingAction = null;
    private Runnable delayStartRunnable = new Runnable() {
        @Override
        public void run() {
            GalnoNoService service = GalnoNoService.this;
            // Zero marks that no delayed start is pending any more.
            service.delayStartTime = 0L;
            GalnoNoService.dispatchAction(service, 9, false);
            GalnoNoService.updateIconVisibility(GalnoNoService.this, 0);
        }
    };
    String currentImageKey = null;
    int lastActionId = 0;
    private boolean notificationCreated;
    long notificationTime;
    private CircleGuideContainer circleGuide;
    ContentObserver inputMethodObserver;

    /**
     * Views are released and observers and receivers are dropped before super.onDestroy, so no
     * callback reaches a service being torn down.
     */
    @Override
    public void onDestroy() {
        Log.e("EEE", "galnonoService onDestory called");
        this.leftIcon.destroy();
        this.rightIcon.destroy();
        if (this.actionMenu != null && !this.actionMenu.isHidden()) {
            this.actionMenu.hide();
        }

        this.releaseViews();
        this.cancelPendingIntent();
        this.cancelPendingHide();
        if (this.inputMethodObserver != null) {
            Uri.withAppendedPath(Settings.Secure.CONTENT_URI, "default_input_method");
            this.getContentResolver().unregisterContentObserver(this.inputMethodObserver);
            this.inputMethodObserver = null;
        }

        this.daemonReceiver.setListener(null);
        FooAccessibilityService.setService(null);
        if (this.daemonReceiver != null) {
            try {
                // unregisterReceiver throws if the receiver is not registered. That failure is
                // ignored and the field is then left set.
                this.unregisterReceiver(this.daemonReceiver);
                this.daemonReceiver = null;
            } catch (Exception e) {
            }
        }

        if (this.screenCapture != null) {
            this.screenCapture.release();
        }

        if (this.settingsObserver != null) {
            this.getContentResolver().unregisterContentObserver(this.settingsObserver);
            this.settingsObserver = null;
        }

        this.clearPending();
        FooActionReceiver.removeGlobalListener(this.mediaReceiver);
        super.onDestroy();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    /**
     * Returning 1 (START_STICKY) lets the system restart the service, and a restart can deliver a
     * null intent. That is why everything except the first flag bit depends on intent being
     * non-null.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each path records its own bit in guide_pms_flag: 1<<23 on every call, 1<<24 with an
        // intent, 1<<25 when not started by the system service, and 1<<26 otherwise.
        AppSettings2.getInstance().setFlagBits("guide_pms_flag", 8388608);
        if (intent != null) {
            AppSettings2.getInstance().setFlagBits("guide_pms_flag", 16777216);
            if (intent.getBooleanExtra("update_icon_gravity", false)) {
                // Orientation counts as landscape when width is greater than height. Icons are
                // rebuilt for the side whose saved gravity for that orientation is 0.
                this.reinitIcons(AppSettings2.getInstance().getFloatGravity(this.layoutState.screenWidth > this.layoutState.screenHeight) == 0);
            }

            if (intent.getBooleanExtra("show_guide_how_to", false)) {
                this.showCircleGuide(1);
            } else if (intent.getBooleanExtra("show_guide_back", false)) {
                this.showCircleGuide(4);
            } else if (intent.getBooleanExtra("show_guide_up", false)) {
                this.showCircleGuide(3);
            }

            if (intent.hasExtra("show_plugin")) {
                String id = intent.getStringExtra("show_plugin");
                if (id != null) {
                    // Widget keys carry a numeric widget id. Any other non-null id is treated as a
                    // plugin id.
                    if (SysWidgetPlugin.isWidgetKey(id)) {
                        int wId = SysWidgetPlugin.parseWidgetId(id);
                        this.actionHandler.setPosition(wId);
                    } else {
                        this.actionHandler.sendStringFlag(id, intent.getBooleanExtra("show_from_acitivty", false));
                    }
                }
            }

            if (intent.getBooleanExtra("show_settings", false)) {
                this.actionHandler.setDefaultLevel();
            }

            // On first start the icon position guide is shown instead of the main UI
            boolean positionGuideShown = false;
            if (!intent.getBooleanExtra("by_sys_service", false)) {
                AppSettings2.getInstance().setFlagBits("guide_pms_flag", 33554432);
                // float_gravity is written before the guide is shown, so the guide only appears
                // the first time the key is missing.
                if (!AppSettings2.getInstance().hasKey("float_gravity")) {
                    AppSettings2.getInstance().setIntPref("float_gravity", 0);
                    this.showIconPositionGuide();
                    positionGuideShown = true;
                }
            } else {
                AppSettings2.getInstance().setFlagBits("guide_pms_flag", 67108864);
            }

            if (!positionGuideShown && this.mainUi == null && intent.getBooleanExtra("show_main_ui", false)) {
                // Posted on the handler with a 50 ms delay instead of being shown inline.
                this.handler.postDelayed(() -> this.actionHandler.setFlag(false), 50L);
            }

            if (intent.getBooleanExtra("readd_fv_icon", false)) {
                this.refreshLayout();
            }

            String theme = intent.getStringExtra("theme_package_name");
            if (!TextUtils.isEmpty(theme)) {
                // Theme packages with a version code below 136 are rejected with message 601 and
                // the saved theme stays as it was.
                if (PackageUtils.getVersionCode(FooApp.context.getPackageManager(), theme) < 136) {
                    this.actionHandler.setIntValue(601);
                } else {
                    AppSettings2.getInstance().setStringPref("theme_pkg", theme);
                    this.eventListener.setAttribute("theme_pkg", null);
                    this.actionHandler.closeDialog("theme_pkg");
                }
            }
        }

        return 1;
    }

    /**
     * Returns defaultHeight as soon as it is positive. Because defaultHeight starts at the status
     * bar height, measuring only happens when that value was 0 or less.
     */
    public int getIconHeight() {
        if (this.layoutState.defaultHeight > 0) {
            return this.layoutState.defaultHeight;
        } else {
            if (this.panelView != null) {
                int[] location = this.getTopDetectLocation();
                // A measured top of 10 px or less is not taken as the default height, but it is
                // still stored as the current height below.
                if (location[1] > 10) {
                    this.layoutState.defaultHeight = location[1];
                }

                if (this.layoutState.getHeight2() != location[1] || this.layoutState.defaultHeight > 0) {
                    this.layoutState.setHeight(location[1]);
                    this.actionHandler.sendFourParams(this.layoutState.defaultHeight, this.layoutState.getHeight2(), this.isInCircleMode, this.layoutState.getEffectiveHeight());
                    this.switchActiveIcon(this.floatIcon.isLeftSide());
                }
            }

            return this.layoutState.defaultHeight;
        }
    }

    @Override
    public boolean isReady() {
        return this.mainUiShown;
    }

    /**
     * Synchronized, and guarded by notificationCreated, so the notification is built at most once
     * per service instance even if callers race.
     */
    public synchronized void refreshNotification() {
        if (!this.notificationCreated) {
            this.notificationCreated = true;
            this.notificationTime = System.currentTimeMillis();
            String title = ResourceUtil.getString(R.string.hide_setting) + " (" + (AppHideConfig.getModeHideOption() == 0 ? ResourceUtil.getString(R.string.auto) + ", " + ResourceUtil.getString(R.string.current_window) : ResourceUtil.getString(R.string.manual)) + ")";
            NotificationCompat.Builder builder = (new NotificationCompat.Builder(this, "1769237665")).setContentTitle(title)
                    .setContentText(ResourceUtil.getString(R.string.action_click) + StoragePaths.separator + ResourceUtil.getString(R.string.action_set))
                    .setOngoing(true).setSmallIcon(R.drawable.foo_icon);
            builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
            NotifyConfig.load(false);
            // Up to 4 configured items use the one-row layout, which has a text label and 4 icon
            // slots. More items use the two-row layout with 10 slots. For example, 6 items give
            // the two-row layout with request codes 0 to 9.
            boolean needEmpty = NotifyConfig.items.size() <= 4;
            this.notificationViews = new RemoteViews(this.getPackageName(), needEmpty ? R.layout.fv_custom_notification : R.layout.fv_custom_notification_2row);
            if (needEmpty) {
                this.notificationViews.setTextColor(R.id.tv_empty_text, NotificationUtils.getStyle().titleColor);
                this.notificationViews.setTextViewText(R.id.tv_empty_text, title);
            }

            BroadcastIntent iconSettingIntent = new BroadcastIntent("com.galnono.android.intent.ICON_SETTING");
            // From API 31 a mutability flag is required, so FLAG_MUTABLE is added there.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.S) {
                flags |= PendingIntent.FLAG_MUTABLE;
            }

            PendingIntent iconSettingPendingIntent = PendingIntent.getBroadcast(this, 0, iconSettingIntent, flags);
            NotificationUtils.setClickAction(this.notificationViews, R.id.iv_icon_1, iconSettingPendingIntent, true);
            if (needEmpty) {
                NotificationUtils.setClickAction(this.notificationViews, R.id.tv_empty_text, iconSettingPendingIntent, true);
            }

            this.notificationViews.setOnClickPendingIntent(R.id.v_fv_notification, iconSettingPendingIntent);
            BroadcastIntent customNotificationIntent = new BroadcastIntent("com.galnono.android.intent.CUSTOM_NOTIFICATION");
            // Request code 0 is shared with the icon setting intent, but the actions differ, so
            // the two PendingIntents stay distinct.
            PendingIntent customNotificationPendingIntent = PendingIntent.getBroadcast(this, 0, customNotificationIntent, flags);
            NotificationUtils.setClickAction(this.notificationViews, R.id.iv_setting, customNotificationPendingIntent, true);
            List<Integer> iconIds = new ArrayList<>();
            iconIds.add(R.id.iv_icon_3);
            iconIds.add(R.id.iv_icon_4);
            iconIds.add(R.id.iv_icon_5);
            iconIds.add(R.id.iv_icon_6);
            if (!needEmpty) {
                iconIds.add(R.id.iv_icon_7);
                iconIds.add(R.id.iv_icon_8);
                iconIds.add(R.id.iv_icon_9);
                iconIds.add(R.id.iv_icon_10);
                iconIds.add(R.id.iv_icon_11);
                iconIds.add(R.id.iv_icon_12);
            }

            for (int i = 0; i < iconIds.size(); ++i) {
                BroadcastIntent customActionIntent = new BroadcastIntent("com.galnono.android.intent.ICON_CUSTOM_ACTION");
                customActionIntent.putExtra("index", i);
                // The slot index is the request code. Extras are not part of PendingIntent
                // identity, so a shared code would let FLAG_UPDATE_CURRENT overwrite every slot's
                // index with the last one.
                PendingIntent customActionPendingIntent = PendingIntent.getBroadcast(this, i, customActionIntent, flags);
                NotificationUtils.setClickAction(this.notificationViews, iconIds.get(i), customActionPendingIntent, true);
            }

            this.updateNotificationHideIcon(false);
            this.updateNotificationShortcuts(false);

            // Tapping the notification body does the same as the icon setting button.
            builder.setContentIntent(iconSettingPendingIntent);
            builder.setCustomContentView(this.notificationViews);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                builder.setCustomBigContentView(this.notificationViews);
            }

            NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel id string and the notification id are the same number, so later notify
            // calls replace this notification.
            NotificationWrapper.attachCompatChannel(notificationManager, 1769237665, null, builder);
            if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.JELLY_BEAN) {
                // -1 is PRIORITY_LOW.
                builder.setPriority(-1);
                this.notification = builder.build();
            } else {
                this.notification = builder.getNotification();
            }

            try {
                FooAccessibilityService.getInstance();
                // While a screen recording is running, the notification is only posted and the
                // service is not promoted. foregroundStarted records which of the two happened.
                if (ScreenRecorderManager.getInstance().isAnyRecording()) {
                    LogUtil.logError("BBB", "!!! normal hideIcon Notification");
                    notificationManager.notify(1769237665, this.notification);
                    this.foregroundStarted = false;
                } else {
                    LogUtil.logError("BBB", "start forground");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // The foreground service type argument only exists from API 29.
                        this.startForeground(1769237665, this.notification, 1);
                    } else {
                        this.startForeground(1769237665, this.notification);
                    }

                    this.foregroundStarted = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    public void showMessage(int messageId) {
        this.actionHandler.setIntValue(messageId);
    }

    /**
     * Precedence: a successful open with no error shows the result. Otherwise a non-empty error
     * shows error code 12. Otherwise the stored image is reopened, but only when the main UI is
     * shown or the key is the OCR result key. The callback runs in every case.
     */
    public void handleOcrResult(boolean openResult, String error, boolean fromUser, Runnable callback) {
        FooAccessibilityService.getInstance();
        if (openResult && error == null) {
            this.actionHandler.prepare();
        } else if (!AndroidUtils.isEmpty(error)) {
            this.showError(0, 12);
        } else if ((this.mainUiShown || "ocrResultImgKey".equals(this.currentImageKey)) && !AndroidUtils.isEmpty(this.currentImageKey)) {
            int panelId = this.lastActionId;
            this.actionHandler.sendStringInt(this.currentImageKey, panelId);
        }

        if (callback != null) {
            callback.run();
        }
    }

    /**
     * Window changes must happen on the main thread, so calls from other threads re-post
     * themselves there.
     */
    public void hideAppContainer() {
        if (!AndroidUtils.isMainThread()) {
            FooApp.mainHandler.post(() -> this.hideAppContainer());
            return;
        }

        if (this.isCircleShown()) {
            this.appContainer.dismiss(this.overlayWindowManager);
        }
    }

    public void startClipboardMonitor() {
        if (AppSettings2.getInstance().getBoolean("clip_monitor_enable", false)) {
            // The preference is switched off when monitoring is unavailable, so later calls return
            // early without checking again.
            if (!ClipboardMonitor.isAvailable()) {
                AppSettings2.getInstance().setBooleanPref("clip_monitor_enable", false);
                return;
            }

            FooApp.mainHandler.post(() -> {
                Intent intent = new Intent(FooApp.context, ClipboardMonitorActivity.class);
                // NEW_TASK is needed when starting an activity from a service context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("start_activity_request", 30);
                ShadowActivity.startShadowActivity(intent, false);
            });
        }
    }

    /**
     * Action 0 means no action name prefix. The main UI is hidden only when the dialog reports
     * that it was shown.
     */
    public void showError(int action, int errorCode) {
        if (ErrorDialog.show(FooApp.context, action != 0 ? GestureConfig.getDescription(action) + " : " + ErrorText.getErrorMessage(errorCode) : " " + ErrorText.getErrorMessage(errorCode)) && this.mainUiShown) {
            this.actionHandler.sendTwoFlags(true, true);
        }
    }

    /**
     * Rebuilds every overlay for the given context, or for the service itself when the context is
     * null. Old views are removed first so none stay attached twice.
     */
    public void rebuildViews(Context context) {
        if (context == null) {
            context = this;
        }

        this.windowContext = context;
        boolean hadWindowManager;
        if (this.windowManager == null) {
            this.windowManager = (WindowManager) context.getSystemService("window");
            hadWindowManager = false;
        } else {
            hadWindowManager = true;
        }

        // Views added through the previous window manager are removed through that same manager,
        // before it is re-fetched below.
        if (this.backIconAdded) {
            AndroidUtils.removeViewImmediateSafe(this.windowManager, this.backIcon);
        }

        if (this.focusLayout != null) {
            AndroidUtils.removeViewImmediateSafe(this.windowManager, this.focusLayout);
        }

        if (this.leftIcon != null) {
            this.leftIcon.destroy();
        }

        if (this.rightIcon != null) {
            this.rightIcon.destroy();
        }

        if (this.appContainer != null) {
            this.appContainer.dismiss(this.overlayWindowManager);
            this.appContainer.release();
            this.appContainer = null;
        }

        if (this.actionPanel != null) {
            this.actionPanel.stop(this.windowManager);
            this.actionPanel = null;
        }

        if (this.circleGuide != null) {
            this.circleGuide.dismiss();
            this.circleGuide = null;
        }

        // The gesture overlay is only rebuilt when gestures are enabled. Otherwise any existing
        // panel is left untouched.
        if (this.gestureEnabled) {
            if (this.gesturePanel != null && this.gesturePanelAdded) {
                AndroidUtils.removeViewImmediateSafe(this.windowManager, this.gesturePanel);
                this.gesturePanel = null;
                this.gesturePanelAdded = false;
            }

            this.gesturePanel = (GesturePanel) ThemeLayoutInflater.from(context).inflate(R.layout.floaticon_gesture_track, null);
            // -1 by -1 is MATCH_PARENT in both directions, and -2 is PixelFormat.TRANSLUCENT.
            this.gestureLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, this.layoutState.isHidden ? AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR) : AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT), 66328, -2);
            // x and y are offsets from the top-left corner.
            // The same applies to the other overlays here.
            this.gestureLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            this.gestureResultPanel = (ImageView) this.gesturePanel.findViewById(R.id.gesture_result_panel);
            this.gestureResultContainer = this.gesturePanel.findViewById(R.id.gesture_result_container);
            this.gestureResultIcon = (CircleImageView) this.gesturePanel.findViewById(R.id.gesture_result_icon);
            this.gestureResultTitle = (TextView) this.gesturePanel.findViewById(R.id.gesture_result_title);
        }

        if (this.actionMenu != null) {
            this.actionMenu.hide();
            this.actionMenu = null;
        }

        // The window manager is fetched again from the new context
        if (hadWindowManager) {
            this.windowManager = (WindowManager) context.getSystemService("window");
        }

        BasePanel.createAll(context);
        this.actionMenu = new AiButton(context);
        this.leftIcon = (FloatIconView) ThemeLayoutInflater.from(context).inflate(R.layout.float_icon_view, null);
        // The last argument tells the two icons apart: 0 for the left icon, 1 for the right icon.
        // Both share layoutState.
        this.leftIcon.init(context, this, this.layoutState, 0);
        FloatIconView.ImageStyle style = FloatIconView.ImageStyle.DEF;
        this.leftIcon.setIconImageStyle(style);
        this.leftIcon.setOnTouchListener(this.touchListener);
        this.leftIcon.setIconActiveListener(this.iconActiveListener);
        this.rightIcon = (FloatIconView) ThemeLayoutInflater.from(context).inflate(R.layout.float_icon_view, null);
        this.rightIcon.init(context, this, this.layoutState, 1);
        this.rightIcon.setIconImageStyle(style);
        this.rightIcon.setOnTouchListener(this.touchListener);
        this.rightIcon.setIconActiveListener(this.iconActiveListener);
        this.backIcon = new CircleImageView(context);
        this.backIcon.setImageDrawable(ResourceUtil.getDrawable(R.drawable.foo_back));
        this.backIcon.setBgByTheme(true, ThemeColorMap.getThemeColor(R.drawable.foo_back));
        this.backIcon.setEnableThemeBitmapBg(true);
        this.backIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The back icon is a 24 dp square. It is only created here and added elsewhere, tracked by
        // backIconAdded.
        this.backIconLayoutParams = new WindowManager.LayoutParams(ViewDimens.toPixels(this, 24), ViewDimens.toPixels(this, 24), AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT), 65800, -2);
        this.backIconLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        this.focusView = new ImageView(context);
        this.focusView.setImageResource(R.drawable.circle_focus);
        this.focusLayout = new FrameLayout(context);
        this.focusLayout.addView(this.focusView, new WindowManager.LayoutParams(this.focusSize, this.focusSize));
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(this.focusSize, this.focusSize, AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT), 66312, -2);
        this.focusLayoutParams = params;
        params.gravity = Gravity.TOP | Gravity.LEFT;
        AndroidUtils.addViewToWindow(this.windowManager, this.focusLayout, params);
        // INVISIBLE rather than GONE, so the marker keeps its size while it is hidden.
        this.focusView.setVisibility(View.INVISIBLE);
        this.extraPanel = null;
        this.createExtraPanel();
    }

    public boolean isCircleShown() {
        return this.appContainer != null && this.appContainer.isShown();
    }

    public class ActionCallback extends GalnoNoServiceCallback.GalnoNoServiceCallbackStub {
        // The float icon is redrawn only while input is shown; otherwise this run does nothing.
        Runnable refreshIconRunnable = () -> {
            if (GalnoNoService.isInputShown(GalnoNoService.this)) GalnoNoService.runRefreshFloatIcon(GalnoNoService.this);
        };
        private int listenerMode = 1;
        long checkStartTime = 0L;
        /**
         * While capturing, this re-checks every 600 ms on the background handler until 60 s after
         * checkStartTime, then stops rescheduling.
         */
        Runnable checkRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    GalnoNoService service = GalnoNoService.this;
                    if (service.isCapturing) {
                        if ((GalnoNoService.getAppContainer(service) == null || !GalnoNoService.getAppContainer(GalnoNoService.this).isShown())
                                && (GalnoNoService.getActionPanel(GalnoNoService.this) == null
                                || !GalnoNoService.getActionPanel(GalnoNoService.this).isOverlayVisible()
                                && !GalnoNoService.getActionPanel(GalnoNoService.this).isDialogShowing())) {
                            FooAccessibilityService.getInstance();
                            int height = GalnoNoService.this.layoutState == null ? DisplayUtil.getStatusBarHeight(FooApp.context) : GalnoNoService.this.layoutState.defaultHeight;
                            int screenHeight = GalnoNoService.this.layoutState == null ? ViewDimens.dpToPx(500) : GalnoNoService.this.layoutState.screenHeight;
                            throw null;
                        }

                        if (System.currentTimeMillis() - ActionCallback.this.checkStartTime < 60000L) {
                            FooApp.workHandler.postDelayed(this, 600L);
                            return;
                        }
                    }
                } catch (Exception e) {
                }

            }
        };
        boolean hidden = false;
        int count = 0;
        Rect bounds = new Rect();
        ArrayList recentPackages = new ArrayList<>();
        ArrayList pendingPackages = new ArrayList<>();
        ResultListener onShowListener = new ResultListener() {};
        ResultListener clipListener = new ResultListener() {};
        boolean flagAdded = false;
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
        private boolean isOwnActivity(String className) {
            if (className == null) {
                return false;
            }
            return ShadowActivity.class.getName().equalsIgnoreCase(className) || MainUIShadowActivity.class.getName().equalsIgnoreCase(className) || WebPageActivity.class.getName().equalsIgnoreCase(className) || FVWebviewActivity.class.getName().equalsIgnoreCase(className) || KeepNetworkActivity.class.getName().equalsIgnoreCase(className) || FullScreenActivity.class.getName().equalsIgnoreCase(className) || UnlockScreenActivity.class.getName().equalsIgnoreCase(className) || FvUnlockScreenActivity.class.getName().equalsIgnoreCase(className);
        }

        @Override
        public boolean isVisible() {
            // True if either the backup or the right icon is shown.
            return GalnoNoService.getLeftIcon(GalnoNoService.this).isShown() || GalnoNoService.getRightIcon(GalnoNoService.this).isShown();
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
                    if (item == null || item.action == 8) {
                        FooApp.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    GalnoNoService.showCircleGuide(GalnoNoService.this, 5);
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
                            actionHandler.rebuild();
                            actionHandler.show();
                        }
                    };
                    // Both flags go out before the layout pass, and the done notices are sent only
                    // from the callback after it.
                    actionHandler.sendTwoFlags(true, true);
                    GalnoNoService.postWhenReady(GalnoNoService.this, afterRefresh, false, null);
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
                GalnoNoService.dispatchAction(GalnoNoService.this, GalnoNoService.getDisplayFlag(GalnoNoService.this), true);
            } else if (floatIcon.isDockable())
                FooApp.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        GalnoNoService.dispatchAction(GalnoNoService.this, 3, true);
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
        public void updateItems(List items, List texts, List map, boolean addFlag, int index) {
            try {
                // Text objects are passed only when main-icon paste is on (default true) or
                // addFlag is set; otherwise null goes through with the items and map.
                List textObjects = (AppSettings2.getInstance().getBoolean("enable_main_icon_paste", true) || addFlag) ? texts : null;
                WindowTextGetter.getInstance().setTextObjects(items, textObjects, map);
                WindowOverlayView scl = actionManager;
            } catch (Exception e) {}
        }

        @Override
        public void onResult(int type, String a, String b, String c) {
            GestureConfig.GestureItem item = new GestureConfig.GestureItem();
            item.action = type;
            item.workflowName = a;
            item.shortcutGroupName = a;
            item.actionSetName = a;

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
        public void showMessage(String message) {
            // "log.on" and "log.off" must match exactly, while "nativeLogOn" ignores case. Any
            // other string is ignored.
            if ("log.on".equals(message)) {
                FileLogger.enabled = true;
                AppSettings2.getInstance().setBooleanPref("file_log_enable", true);
                CrashHandler.getInstance().init(FooApp.context);
            } else if ("log.off".equals(message)) {
                FileLogger.enabled = false;
                AppSettings2.getInstance().setBooleanPref("file_log_enable", false);
                CrashHandler crashHandler = CrashHandler.getInstance();
                crashHandler.init(FooApp.context);
                crashHandler.setSaveToFile(false);
            } else if ("nativeLogOn".equalsIgnoreCase(message)) {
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
            Shortcut item = null;
            // Null, empty or unparsable data passes null for the item, the bitmap or both to the
            // container, so the container gets no icon.
            if (data != null && data.length > 0) {
                try {
                    item = Shortcut.create(BinaryBundle.parse(data));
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
                    GalnoNoService.this.startScript(ActionSetManager.getActionSet(k), argument, null);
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
                    GalnoNoService.postWhenReady(GalnoNoService.this, new Runnable() {
                        @Override
                        public void run() {
                            try {
                                ActionList currentActionSet = GalnoNoService.getActionPanel(GalnoNoService.this).getActionSet();
                                // A missing or empty current action set is answered with null
                                // bytes. If anything in the reply throws, no reply is sent at all.
                                if (currentActionSet != null && currentActionSet.actions != null && currentActionSet.actions.size() != 0) {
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
            FooAccessibilityService.lastEventTime = System.currentTimeMillis();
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
            // true starts the adb-side clipboard monitor (command 8); false stops it (command 9).
            if (a) {
                GalnoNoAdbClient.sendCancel();
                return;
            }
            GalnoNoAdbClient.sendReset();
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
                    GalnoNoService.drawIconBitmap(GalnoNoService.this, null, null, area);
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
            GalnoNoService.this.showError(0, 12);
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
                        GalnoNoService.setFloatOnBothSides(GalnoNoService.this, AppSettings2.getInstance().getBoolean("float_on_both_side", false));
                        // A docked container uses -1. Otherwise the icon sits at the right edge:
                        // screen width 1080 with icon width 120 gives 960.
                        layoutState.alpha = showAppContainer ? -1 : layoutState.screenWidth - layoutState.width;
                        layoutState.startX = layoutState.alpha;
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
                            layoutState.visible = floatIcon.isLeftSide();
                        } else {
                            layoutState.enabled = floatIcon.isLeftSide();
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
            actionHandler.sendCallbackData(type, null);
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
                GalnoNoService.getCandidateController(GalnoNoService.this).triggerReco();
            }

            AndroidUtils.forceGc();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        LogUtil.logDebug("##", "######onCircleCandidateDialogDismiss");
                        floatIcon.startRotate();
                        GalnoNoService.getCandidateWindow(GalnoNoService.this).hidePanel();
                    } catch (Exception e) {
                    }
                }
            });
        }

        @Override
        public void onUpdate() {
            ScreenRecorderManager.getInstance().stopFinishedRecorders();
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
                        if (GalnoNoService.getLeftIcon(GalnoNoService.this) != null) {
                            GalnoNoService.getLeftIcon(GalnoNoService.this).releaseIconLoader();
                            GalnoNoService.getLeftIcon(GalnoNoService.this).refreshIcon();
                        }
                        if (GalnoNoService.getRightIcon(GalnoNoService.this) != null) {
                            GalnoNoService.getRightIcon(GalnoNoService.this).releaseIconLoader();
                            GalnoNoService.getRightIcon(GalnoNoService.this).refreshIcon();
                        }

                        handler.post(GalnoNoService.getRefreshRunnable(GalnoNoService.this));
                        GalnoNoService.triggerIconRefresh(GalnoNoService.this);
                    } catch (Exception ignored) {
                    }
                }
            });
        }

        @Override
        public void onCandidateDialogShown() {
            GalnoNoService.this.handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        LogUtil.logDebug("##", "######onCircelCandidateDialogShown");
                        GalnoNoService.this.floatIcon.cancelRotateAsync();
                        // System dialogs are closed only while capturing or on a special ROM.
                        if (GalnoNoService.this.isCapturing || AndroidUtils.isCustomRom()) {
                            AndroidUtils.closeSystemDialogs();
                        }
                    } catch (Exception e) {}
                }
            });
        }

        @Override
        public int getScore(String key, int type) {
            return UsageStatManager.getScore(key, type);
        }

        @Override
        public boolean isCapturing() {
            return GalnoNoService.this.isCapturing;
        }

        @Override
        public void onSwipe() {
            GalnoNoService.this.handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        ScreenRecorderManager.getInstance().onScreenOff();
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                }
            });
        }

        @Override
        public void logEvent(int event) {
            UsageStatManager.scheduleEvent(event);
        }

        @Override
        public void resetAdb() {
            // The callbacks are cleared under their own lock so that concurrent registration
            // cannot interleave with the clear. The client is reset after the lock is released.
            synchronized (GalnoNoService.this.adbCallbacks) {
                GalnoNoService.this.adbCallbacks.clear();
            }
            GalnoNoAdbClient.sendReset();
        }

        @Override
        public void showNotice(String packageName, String activityName, boolean isActivity, CharSequence title, int windowId) {
            LogUtil.logError("EEE", "top app:" + packageName + "," + activityName + ", isActivity:" + isActivity + ", windowId:" + windowId);
            boolean isSelectToSpeak = AccessServiceManager.isSelect2SpeakPackage(GalnoNoService.this, packageName);
            int activityChanged = 1;
            if (isSelectToSpeak) {
                // A select-to-speak window seen within 2000 ms of the accessibility service being
                // enabled only records the flag and the preference, then returns before any window
                // tracking. A later one falls through to the icon refresh checks further down.
                if (AccessServiceManager.enableTimeMillis > 0L && System.currentTimeMillis() - AccessServiceManager.enableTimeMillis < 2000L) {
                    flagAdded = true;
                    AppSettings2.getInstance().setBooleanPref("dont_exit_speak_service", true);
                    return;
                }
            } else {
                FooAccessibilityService.getInstance();
                GalnoNoService service;
                int refreshIcon;
                // Icon and capture state are only touched when the keyguard is unlocked, the main
                // handler exists and the float icon is built. Otherwise refreshIcon stays 0.
                if (!ScreenUtils.isKeyguardLocked() && FooApp.mainHandler != null && (service = GalnoNoService.this).floatIcon != null) {
                    // The same package seen again switches into the capturing state once. While
                    // already capturing, nothing changes and no icon refresh is requested.
                    if (GalnoNoService.isSamePackage(service, packageName, activityName)) {
                        AndroidVersion.getSdkInt();
                        if (GalnoNoService.this.isCapturing) {
                            refreshIcon = 0;
                        } else {
                            LogUtil.logError("EEE", "notification is expand");
                            // From API 31 on, onFinish runs before the capturing flag is set.
                            if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.S) {
                                onFinish();
                            }
                            GalnoNoService.this.isCapturing = true;
                            FooApp.mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    GalnoNoService.this.applyExpandState(false);
                                    if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.N && "com.android.systemui".equals(packageName)
                                            && GalnoNoService.getActionPanel(GalnoNoService.this) != null
                                            && GalnoNoService.getActionPanel(GalnoNoService.this).isShown()) {
                                        GalnoNoService.getActionPanel(GalnoNoService.this).attachAboveApps();
                                    }
                                }
                            });
                            // callbackId stamps the moment capture started, and checkRunnable runs
                            // one second later on the work handler.
                            checkStartTime = System.currentTimeMillis();
                            FooApp.workHandler.postDelayed(checkRunnable, 1000L);
                            // The notification listener calls are only made from API 18, the level
                            // at which that service exists.
                            if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                FooNotificationListenerService.snoozeAll();
                            }
                            GalnoNoService.setAnimating(GalnoNoService.this, true);
                            refreshIcon = 1;
                        }
                    } else if (!GalnoNoService.this.isCapturing || !isActivity && (!StoragePaths.versionTag.equals(title)
                            || GalnoNoService.getActionPanel(GalnoNoService.this).isShown())) {
                        refreshIcon = 0;
                    } else {
                        GalnoNoService.this.isCapturing = false;
                        LogUtil.logError("EEE", "notification is collapse");
                        FooApp.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                GalnoNoService.this.refreshWindowType();
                                // The panel is moved below apps only while it is showing and the
                                // keyguard is not locked. The matching move above apps only checks
                                // that it is showing.
                                if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.N && GalnoNoService.getActionPanel(GalnoNoService.this) != null
                                        && GalnoNoService.getActionPanel(GalnoNoService.this).isShown() && !FooApp.keyguardLocked) {
                                    GalnoNoService.getActionPanel(GalnoNoService.this).attachBelowApps();
                                }
                            }
                        });
                        if (GalnoNoService.this.ggBackEnabled) {
                            FooAccessibilityService.getInstance();
                            throw null;
                        }
                        refreshIcon = 1;
                    }
                    // Each switch to an activity of a different package re-applies the
                    // accessibility window type from the current setting.
                    if (isActivity && !packageName.equalsIgnoreCase(GalnoNoService.this.currentPackage2)) {
                        FooApp.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                LogUtil.logError("GalnoNoService", "####check accessibility window type");
                                AccessibilityWindowHelper.getInstance().setAccessibilityEnabled(AppSettings2.getInstance().isAccEnabled());
                            }
                        });
                    }
                } else {
                    refreshIcon = 0;
                }
                // For a package in itemList, the broadcast is sent every time, and the current app
                // is set only if none is set yet. For any other package, the broadcast is sent
                // only when an existing current app is being cleared.
                if (packageName != null && GalnoNoService.getItemList(GalnoNoService.this) != null
                        && GalnoNoService.getItemList(GalnoNoService.this).size() > 0) {
                    if (GalnoNoService.getItemList(GalnoNoService.this).contains(packageName)) {
                        if (GalnoNoService.getCurrentPackage(GalnoNoService.this) == null) {
                            GalnoNoService.setCurrentApp(GalnoNoService.this, packageName);
                        }
                        Intent intent = new BroadcastIntent("com.galnono.android.intent.REFRESH_WINDOW_TYPE");
                        intent.putExtra("shownonlockscreen", AppSettings2.getInstance().isShownOnLockScreen());
                        GalnoNoService.this.sendBroadcast(intent);
                    } else if (GalnoNoService.getCurrentPackage(GalnoNoService.this) != null) {
                        GalnoNoService.setCurrentApp(GalnoNoService.this, null);
                        Intent intent = new BroadcastIntent("com.galnono.android.intent.REFRESH_WINDOW_TYPE");
                        intent.putExtra("shownonlockscreen", AppSettings2.getInstance().isShownOnLockScreen());
                        GalnoNoService.this.sendBroadcast(intent);
                    }
                }
                // Package and activity are compared case-insensitively with nulls treated as
                // equal. An unchanged window, or an ignored package, only posts the icon refresh,
                // and only when refreshIcon was set above.
                if (AndroidUtils.equalsIgnoreCaseNullable(GalnoNoService.this.currentPackage2, packageName)
                        && AndroidUtils.equalsIgnoreCaseNullable(GalnoNoService.this.currentActivity, activityName)
                        || AndroidUtils.isInputMethodPackage(packageName)) {
                    if (refreshIcon != 0) {
                        GalnoNoService service1 = GalnoNoService.this;
                        service1.handler.post(service1.updateIconRunnable);
                        return;
                    }
                } else {
                    // The guide flag is cleared for every new window. Its previous value is kept
                    // so a browser window can tell whether the guide came up just before it.
                    boolean wasGuideShown = GalnoNoService.isGuideShown(GalnoNoService.this);
                    GalnoNoService.setGuideShown2(GalnoNoService.this, false);
                    boolean isBrowser;
                    if (!"com.android.chrome".equals(packageName) && !"com.microsoft.emmx".equals(packageName)) {
                        isBrowser = false;
                    } else {
                        isBrowser = true;
                    }
                    if ("com.android.systemui".equals(packageName) || "com.samsung.android.app.cocktailbarservice".equals(packageName) || isBrowser) {
                        // On API 24 and later, a dialog from these packages shows the guide only
                        // when windowId is positive. flagOne remembers whether that dialog came
                        // from one of the two browser packages.
                        if ("android.app.Dialog".equals(activityName) && AndroidVersion.getSdkInt() >= Build.VERSION_CODES.N) {
                            GalnoNoService.setGuideShown2(GalnoNoService.this, windowId > 0);
                            GalnoNoService service1 = GalnoNoService.this;
                            service1.flagOne = isBrowser;
                            if (GalnoNoService.isGuideShown(service1)) {
                                GalnoNoService.setRotationState(GalnoNoService.this, windowId);
                                updateFloatWindow();
                            }
                        } else {
                            GalnoNoService service1;
                            // A browser window that follows a guide raised by a browser dialog
                            // clears flagOne and exits, so the guide is not left behind the
                            // browser.
                            if (isBrowser && wasGuideShown && (service1 = GalnoNoService.this).flagOne) {
                                service1.flagOne = false;
                                service1.onExit();
                            } else if (isBrowser && checkNotificationState()) {
                                GalnoNoService service2 = GalnoNoService.this;
                                service2.flagOne = false;
                                service2.onExit();
                            }
                        }
                        // Windows from these packages stop here after posting the icon refresh.
                        // Only activity names containing "flashlight" go on to the package and
                        // activity tracking below.
                        if (AndroidUtils.isEmpty(activityName) || !activityName.toLowerCase().contains("flashlight")) {
                            GalnoNoService service1 = GalnoNoService.this;
                            service1.handler.post(service1.updateIconRunnable);
                            return;
                        }
                    }
                    int packageChanged;
                    // Both change markers are 0 or 1. A null package always counts as changed, and
                    // a null activity name leaves activityChanged at 1.
                    if (packageName != null && packageName.equals(GalnoNoService.this.currentPackage2)) {
                        packageChanged = 0;
                    } else {
                        packageChanged = 1;
                    }
                    if (activityName != null && activityName.equals(GalnoNoService.this.currentActivity)) {
                        activityChanged = 0;
                    }
                    // Windows of this app's own packages are tracked only when they are activities
                    // and not shadow activities. All other packages are always tracked.
                    if (!GalnoNoService.this.getPackageName().equalsIgnoreCase(packageName)
                            && !packageName.startsWith("com.galnono.android.galnono") || isActivity && !isOwnActivity(activityName)) {
                        if (packageChanged != 0) {
                            synchronized (recentPackages) {
                                // recentPackages receives the package being left, not the new one.
                                // It is locked on its own monitor because the worker thread below
                                // reads it.
                                recentPackages.add(GalnoNoService.this.currentPackage2);
                            }
                            GalnoNoService.this.actionHandler.bindAction(packageName, null);
                            new Thread() {
                                @Override
                                public void run() {
                                    try {
                                        // The worker waits 500 ms before reading the recent and
                                        // pending package lists.
                                        AndroidUtils.sleepMillis(500);
                                        synchronized (ActionCallback.this.recentPackages) {
                                            FooAccessibilityService.getInstance();
                                            ActionCallback callback = ActionCallback.this;
                                            ArrayList recent = callback.recentPackages;
                                            ArrayList pending = callback.pendingPackages;
                                            throw null;
                                        }
                                    } catch (Exception e) {
                                        return;
                                    }
                                }
                            }.start();
                        }
                        if (isActivity && activityChanged != 0) {
                            GalnoNoService.this.actionHandler.putValue(packageName, activityName);
                        }
                        GalnoNoService service1 = GalnoNoService.this;
                        service1.currentPackage2 = packageName;
                        if (packageChanged != 0 || isActivity) {
                            service1.currentActivity = activityName;
                            service1.fullscreenMode = isActivity;
                            FooAccessibilityService.getInstance();
                            throw null;
                        }
                        // The float window is refreshed on a package change unless the window is
                        // fullscreen. A system permission activity forces the refresh even in
                        // fullscreen.
                        if (packageChanged != 0 && (!service1.fullscreenMode || AppHideConfig.isSystemPermissionActivity(packageName, service1.currentActivity))) {
                            updateFloatWindow();
                        }
                        ActionHandler monitor = FooApp.actionHandler;
                        if (monitor != null && isActivity) {
                            monitor.putStringOption(packageName, activityName, 0);
                        }
                        if (GalnoNoService.getTipsManager(GalnoNoService.this) != null) {
                            GalnoNoService.getTipsManager(GalnoNoService.this).setStatusText(packageName);
                        }
                        if (GalnoNoService.getActionPanel(GalnoNoService.this) != null
                                && GalnoNoService.getActionPanel(GalnoNoService.this).isShown() && isActivity) {
                            ActionPanel panel = GalnoNoService.getActionPanel(GalnoNoService.this);
                            GalnoNoService service2 = GalnoNoService.this;
                            panel.recordOpenApp(service2.currentPackage2, service2.currentActivity);
                        }
                        // Below API 18, and only while bit 0x20000 of the top-detect flags is set,
                        // the shadow state is turned off for the listed camera activity and the
                        // second listed package, and turned on for everything else. A post is made
                        // only when the overlay's visibility would actually change.
                        if (AndroidVersion.getSdkInt() < Build.VERSION_CODES.JELLY_BEAN_MR2 && (GalnoNoService.getTopDetectParams(GalnoNoService.this).flags & 0x20000) != 0) {
                            if ("com.whatsapp".equals(GalnoNoService.this.currentPackage2)
                                    && "com.whatsapp.camera.CameraActivity".equals(GalnoNoService.this.currentActivity)
                                    || "com.tencent.mtt".equals(GalnoNoService.this.currentPackage2)) {
                                if (GalnoNoService.getOverlayView(GalnoNoService.this).isShown()) {
                                    FooApp.mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            GalnoNoService.invokeUpdateShadowView(GalnoNoService.this, false);
                                        }
                                    });
                                }
                            } else if (!GalnoNoService.getOverlayView(GalnoNoService.this).isShown()) {
                                FooApp.mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        GalnoNoService.invokeUpdateShadowView(GalnoNoService.this, true);
                                    }
                                });
                            }
                        }
                        // On API 26, or when the device check passes, each activity switch also
                        // updates the settings flag for the new package and activity.
                        if ((AndroidVersion.getSdkInt() == Build.VERSION_CODES.O || DeviceUtils.isRealme()) && isActivity) {
                            GalnoNoService service2 = GalnoNoService.this;
                            updateSettingsFlag(service2.currentPackage2, service2.currentActivity);
                        }
                    }
                    // The icon refresh is skipped only when the icon is hidden and the input is
                    // shown at the same time.
                    if (!GalnoNoService.isIconHidden(GalnoNoService.this) || !GalnoNoService.isInputShown(GalnoNoService.this)) {
                        GalnoNoService service1 = GalnoNoService.this;
                        service1.handler.post(service1.updateIconRunnable);
                        return;
                    }
                }
            }
        }

        @Override
        public void setItems(List lines, String text, boolean finish) {
            FooAccessibilityService.getInstance();
        }

        @Override
        public boolean isAdbConnected() {
            return GalnoNoAdbClient.isConnected();
        }

        @Override
        public void startOcr() {
            try {
                FooApp.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        GalnoNoService.this.handleOcrResult(true, null, false, null);
                    }
                });
            } catch (Exception e) {}
        }

        @Override
        public void onWindowList(List list, int type) {
            WindowOverlayView overlay = GalnoNoService.this.actionManager;
            WindowTextGetter.getInstance().setImageObjects(list);
        }

        @Override
        public int getIconHeight() {
            // This is the raw stored height, not getEffectiveHeight, so it may be an unset value
            // of 10 or less.
            return GalnoNoService.this.layoutState.getHeight2();
        }

        @Override
        public void setLabel(String label, boolean isOcrText) {
            // Empty labels are dropped before any usage event is scheduled.
            if (AndroidUtils.isEmpty(label)) {
                return;
            }
            UsageStatManager.scheduleEvent(54);
            // All label handling runs 100 ms later on the main handler.
            FooApp.mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // With the app keyboard enabled and secure settings writable, the label is
                        // typed through the app's own input method rather than passed to
                        // handleOcrResult.
                        if (AppSettings2.getInstance().getBoolean("fvKeyboardEnable", false) && PermissionUtils.hasWriteSecureSettings()) {
                            Object[] defaultInput = AndroidUtils.getCurrentInputMethodInfo();
                            String galnoNoInput = ResourceUtil.getString(com.galnono.android.galnono.fvvideoplayer.R.string.galnono_inputmethod);
                            // Index 1 of the input method info holds the name matched against the
                            // app's input method label. Index 0 is the id used to switch back
                            // later.
                            if (FooInputMethodService.instance != null && defaultInput != null && ((String) defaultInput[1]).contains(galnoNoInput)) {
                                FooInputMethodService.instance.commitText(label);
                                return;
                            }
                            // adbConnected stays true for the whole temporary input method switch
                            // and is set back to false when the delayed task ends, whether or not
                            // the commit happened.
                            GalnoNoService.this.adbConnected = true;
                            PermissionUtils.setDefaultInputMethod(AndroidUtils.getImeId());
                            // 500 ms gives the switch time to take effect. The previous input
                            // method is restored only if the commit went through.
                            FooApp.workHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Object[] currentInput = AndroidUtils.getCurrentInputMethodInfo();
                                    if (FooInputMethodService.instance != null && currentInput != null && ((String) currentInput[1]).contains(galnoNoInput)) {
                                        FooInputMethodService.instance.commitText(label);
                                        FooInputMethodService.instance.switchInputMethod((String) defaultInput[0]);
                                    }
                                    GalnoNoService.this.adbConnected = false;
                                }
                            }, 500L);
                            return;
                        }
                        GalnoNoService.this.handleOcrResult(true, label, isOcrText, null);
                    } catch (Exception e) {}
                }
            }, 100L);
        }

        @Override
        public void setSize(int x, int y) {
            GalnoNoService service = GalnoNoService.this;
            int size = service.layoutState.width;
            // x and y are the icon's center. For example, a width of 120 at x 500 gives a left
            // edge of 440.
            int left = x - size / 2;
            int top = y - size / 2;
            GalnoNoService.setFloatOnBothSides(service, AppSettings2.getInstance().getBoolean("float_on_both_side", false));
            GalnoNoService.this.floatIcon.getLayoutParams().x = left;
            GalnoNoService.this.floatIcon.getLayoutParams().y = top;
            int iconX = GalnoNoService.this.floatIcon.getLayoutParams().x;
            GalnoNoService service1 = GalnoNoService.this;
            FloatIconState state = service1.layoutState;
            // The icon counts as on the left when its left edge is at most half the free
            // horizontal travel. For example, with a screen width of 1080 and an icon width of
            // 120, the threshold is 480.
            boolean leftSide = iconX <= (state.screenWidth - state.width) / 2;
            GalnoNoService.updateIconBounds(service1, service1.floatIcon.getLayoutParams().x, GalnoNoService.this.floatIcon.getLayoutParams().y);
            boolean finalLeftSide = leftSide;
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    GalnoNoService.getLeftIcon(GalnoNoService.this).setY(GalnoNoService.this.layoutState.startY);
                    GalnoNoService.getRightIcon(GalnoNoService.this).setY(GalnoNoService.this.layoutState.startY);
                    GalnoNoService.this.floatIcon.requestRefresh();
                    GalnoNoService.switchActiveIcon(GalnoNoService.this, finalLeftSide);
                    AppSettings2 settings = AppSettings2.getInstance();
                    FloatIconState current = GalnoNoService.this.layoutState;
                    // The first argument is true when the screen is wider than it is tall. The
                    // second is 0 for the left side and 1 for the right side.
                    settings.setFloatGravity(current.screenWidth > current.screenHeight, !finalLeftSide ? 1 : 0);
                    GalnoNoService.getLeftIcon(GalnoNoService.this).updateHandleLayout();
                    GalnoNoService.getRightIcon(GalnoNoService.this).updateHandleLayout();
                }
            };
            // View and layout changes must run on the main thread: they run inline when already
            // there, and are posted otherwise.
            if (AndroidUtils.isMainThread()) {
                runnable.run();
                return;
            }
            FooApp.mainHandler.post(runnable);
        }

        @Override
        public void setDebugEnabled(boolean enabled) {
            GalnoNoService.this.actionHandler.refresh();
            GalnoNoService.debugEnabled = enabled;
        }

        @Override
        public void logAppEvent(String packageName, String activityName, int event) {
            UsageStatManager.recordUsage(packageName, activityName, event);
        }

        @Override
        public void showTip() {
            FooAccessibilityService.getInstance();
            GalnoNoService.this.showError(0, 2);
        }

        boolean checkNotificationState() {
            FooAccessibilityService.getInstance();
            throw null;
        }

        @Override
        public long getLongScore(String key, int type) {
            return UsageStatManager.getLastTime(key, type);
        }

        @Override
        public void onLayoutEvent(int event) {
            FooApp.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    GalnoNoService.handleLayoutEvent(GalnoNoService.this, event);
                }
            });
        }

        public boolean isSecureModeEnabled() {
            return GalnoNoService.this.ggBackEnabled;
        }

        @Override
        public void setCollapsed(boolean collapsed) {
            GalnoNoService.this.isCaptureMode = collapsed;
        }

        @Override
        public void setPosition(int x, int y) {
            FooAccessibilityService.getInstance();
            GalnoNoService.this.actionHandler.sendPair("" + x, null);
        }

        @Override
        public void dispatchText(String text) {
            GalnoNoService.this.handler.post(() -> {
                if (FooInputMethodService.instance != null) FooInputMethodService.instance.commitText(text);
            });
        }

        @Override
        public void ping() {}

        @Override
        public void onIconSizeChanged() {
            FloatIconState state = GalnoNoService.this.layoutState;
            // The near-edge test uses the old width, so it has to run before the width is replaced
            // by the new icon size.
            boolean nearEdge = FloatIconView.isNearEdge(state.alpha, state.screenWidth, state.width);
            GalnoNoService.this.layoutState.width = AppSettings2.getInstance().getFloatIconPixelSize();
            GalnoNoService.this.layoutState.anchorMode = AppSettings2.getInstance().getFloatIconShowPercentage();
            FloatIconState current = GalnoNoService.this.layoutState;
            int startX = current.alpha;
            int width = current.width;
            int right = startX + width + FloatIconView.snapDistance;
            int screenWidth = current.screenWidth;
            // The icon is snapped to the right edge when the new width pushes it, plus
            // SIDE_MARGIN, past the screen, or when it sat at an edge with its center right of the
            // middle. For example, a screen of 1080, startX 1000 and a new width of 120 give
            // startX = offsetX = 960.
            if (right >= screenWidth || nearEdge && startX + width / 2 > screenWidth / 2) {
                // The longer and shorter screen sides are stored whatever the current orientation
                // is.
                int max = Math.max(current.screenHeight, screenWidth);
                FloatIconState latest = GalnoNoService.this.layoutState;
                int min = Math.min(latest.screenHeight, latest.screenWidth);
                AppSettings2.getInstance().setLandLayoutX(max);
                AppSettings2.getInstance().setPortLayoutX(min);
                FloatIconState target = GalnoNoService.this.layoutState;
                target.startX = target.alpha = target.screenWidth - target.width;
            }
            GalnoNoService.this.handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (FloatIconSettings.getInstance().getCurrentLine() != null) {
                            FloatIconSettings.getInstance().getCurrentLine().updateWidth();
                        }
                        // Both icons take the new size first and have their layout refreshed
                        // afterwards.
                        GalnoNoService.getLeftIcon(GalnoNoService.this).updateIconSize();
                        GalnoNoService.getRightIcon(GalnoNoService.this).updateIconSize();
                        GalnoNoService.getLeftIcon(GalnoNoService.this).refreshLayout();
                        GalnoNoService.getRightIcon(GalnoNoService.this).refreshLayout();
                    } catch (Exception e) {}
                }
            });
        }

        @Override
        public void refreshNotifications() {
            if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                FooNotificationListenerService.snoozeAll();
            }
        }

        @Override
        public boolean areIconsIdle() {
            // Idle only when both icons are idle.
            return GalnoNoService.getLeftIcon(GalnoNoService.this).isIdle() && GalnoNoService.getRightIcon(GalnoNoService.this).isIdle();
        }

        @Override
        public void setData(byte[] data) {
            GalnoNoAdbClient.sendData(data);
        }

        @Override
        public void setAnimated(boolean animated) {
            if (animated) {
                SysWidgetWatcher.getInstance().setup(actionSetHolder, new SysWidgetWatcher.Listener() {
                });
            }
            SysWidgetWatcher.getInstance().enableWatch(animated);
        }

        @Override
        public void setStyle(int i) {
            // Cancels the notification whose id is passed in. A null NotificationManager is
            // tolerated.
            NotificationManager notificationManager = (NotificationManager) FooApp.context.getSystemService("notification");
            if (notificationManager != null) {
                notificationManager.cancel(i);
            }
        }

        @Override
        public void onAttach() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        ScreenRecorderManager.getInstance().resumePanels();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @Override
        public void setPriority(int i) {
            // The new direction is stored before the position is refreshed, so the refresh uses
            // it.
            GalnoNoService.setLastDirection(GalnoNoService.this, i);
            GalnoNoService.this.refreshIconPosition();
        }

        @Override
        public void setStatus(int i) {
            FooAccessibilityService.getInstance();
            actionHandler.setItems(i, null);
        }

        @Override
        public void onDetach() {
            // onActivate() runs only when the touch state reports the touch as handled. Its errors
            // are ignored.
            if (GalnoNoService.getTouchState(GalnoNoService.this).isTouchHandled()) {
                try {
                    onActivate();
                } catch (Exception unused) {
                }
            }
        }

        @Override
        public void reportEvent(int notifyId, String title, String content, boolean ongoing, String workflowAction) {
            NotificationManager notificationManager = (NotificationManager) FooApp.context.getSystemService("notification");
            RemoteViews remoteViews = new RemoteViews(GalnoNoService.this.getPackageName(), R.layout.icon_hide_notification);
            NotificationUtils.Style style = NotificationUtils.getStyle();
            remoteViews.setImageViewBitmap(R.id.icon_hide_notification_icon, ResourceUtil.getBitmap(R.drawable.foo_icon));
            remoteViews.setTextColor(R.id.icon_hide_notification_title, style.titleColor);
            remoteViews.setTextViewTextSize(R.id.icon_hide_notification_title, TypedValue.COMPLEX_UNIT_PX, style.titleSize);
            remoteViews.setTextColor(R.id.icon_hide_notification_content, style.contentColor);
            remoteViews.setTextViewTextSize(R.id.icon_hide_notification_content, TypedValue.COMPLEX_UNIT_PX, style.contentSize);
            remoteViews.setTextViewText(R.id.icon_hide_notification_title, title);
            remoteViews.setTextViewText(R.id.icon_hide_notification_content, content);
            Notification.Builder builder = new Notification.Builder(GalnoNoService.this);
            builder.setContent(remoteViews);
            builder.setOngoing(ongoing);
            builder.setSmallIcon(R.drawable.foo_icon);
            // The body only becomes clickable when a workflow action name is given; an empty or
            // null action leaves just the close button wired.
            if (!AndroidUtils.isEmpty(workflowAction)) {
                BroadcastIntent fooIntent = new BroadcastIntent(GalnoNoService.this, FooDaemonReceiver.class);
                fooIntent.setAction("com.galnono.android.intent.RUN_WORKFLOW");
                fooIntent.putExtra("action", workflowAction);
                // Ongoing notifications leave out the id on the workflow intent; only
                // notifications the user can dismiss carry "notifyId" with the action.
                if (!ongoing) {
                    fooIntent.putExtra("notifyId", notifyId);
                }
                // Each notification id is used as the request code, so every id gets its own
                // PendingIntent. With FLAG_UPDATE_CURRENT, re-posting the
                // same id replaces the extras in the existing intent. On API 31 and later
                // FLAG_MUTABLE is added, because that platform level requires the
                // mutability to be stated.
                PendingIntent broadcast = PendingIntent.getBroadcast(GalnoNoService.this, notifyId, fooIntent, PendingIntent.FLAG_UPDATE_CURRENT | (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));
                NotificationUtils.setClickAction(remoteViews, R.id.v_fv_notification, broadcast, true);
            }
            BroadcastIntent closeIntent = new BroadcastIntent(GalnoNoService.this, FooDaemonReceiver.class);
            closeIntent.setAction("com.galnono.android.intent.ICON_NOTIFY_CLOSE");
            closeIntent.putExtra("notifyId", notifyId);
            LogUtil.logError("EEE", "show notify id:" + notifyId);
            // Same request code as the workflow intent above, but the action differs, so the
            // platform treats the two as separate PendingIntents and neither overwrites the other.
            PendingIntent closePendingIntent = PendingIntent.getBroadcast(GalnoNoService.this, notifyId, closeIntent, PendingIntent.FLAG_UPDATE_CURRENT | (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));
            NotificationUtils.setClickAction(remoteViews, R.id.icon_hide_notification_close, closePendingIntent, true);
            // The channel has to be attached to the builder before build() is called further down.
            NotificationWrapper.attachChannel(notificationManager, 505, null, builder);
            Bundle bundle = new Bundle();
            bundle.putString("android.title", title);
            bundle.putString("android.text", content);
            // The custom RemoteViews holds the title and text only inside its layout, so they are
            // also copied into the standard "android.title" and "android.text" extras.
            if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.LOLLIPOP) {
                builder.addExtras(bundle);
            }
            notificationManager.notify(notifyId, builder.build());
            onShow();
        }

        @Override
        public void onRelease() {
            // The preference stores transparency as a percent, so it is inverted into an opacity
            // fraction. The default 50 gives 0.5, and a stored 20 gives (100 - 20) / 100 = 0.8.
            float intPref = (100 - AppSettings2.getInstance().getIntPref("icon_alpha", 50)) / 100.0f;
            FloatIconState floatIconState = layoutState;
            if (floatIconState != null) {
                floatIconState.alpha2 = intPref;
            }
            // The icon views are updated through the posted runnable, not on the thread that
            // delivered this callback. Any failure while restyling is swallowed.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        GalnoNoService.getLeftIcon(GalnoNoService.this).setIconImageStyle(FloatIconView.ImageStyle.DEF);
                        GalnoNoService.getRightIcon(GalnoNoService.this).setIconImageStyle(FloatIconView.ImageStyle.DEF);
                        // getCurrentLine() is read twice, and updateAlpha() runs only when it is
                        // non-null.
                        if (FloatIconSettings.getInstance().getCurrentLine() != null) {
                            FloatIconSettings.getInstance().getCurrentLine().updateAlpha();
                        }
                        GalnoNoService.getLeftIcon(GalnoNoService.this).refreshIcon();
                        GalnoNoService.getRightIcon(GalnoNoService.this).refreshIcon();
                    } catch (Exception unused) {
                    }
                }
            });
        }

        @Override
        public String getVersion() {
            // The activity name is included only while fullscreenMode is set.
            return AndroidUtils.joinWithComma(currentPackage2, fullscreenMode ? currentActivity : null);
        }

        @Override
        public void onSync() {
            // If the app container is missing or hidden, circle panel 1 is hidden instead.
            // Otherwise the container is dismissed from the overlay window manager.
            if (GalnoNoService.getAppContainer(GalnoNoService.this) == null || !GalnoNoService.getAppContainer(GalnoNoService.this).isShown()) {
                final BasePanel circlePanel = BasePanel.get(1);
                if (circlePanel != null && circlePanel.isShown()) {
                    FooApp.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // This is checked again inside the runnable because the panel may
                            // already be gone by the time the main handler runs it.
                            if (circlePanel != null && circlePanel.isShown()) {
                                circlePanel.hide();
                            }
                        }
                    });
                }
            } else {
                FooApp.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        GalnoNoService.getAppContainer(GalnoNoService.this).dismiss(GalnoNoService.getOverlayWindowManager(GalnoNoService.this));
                    }
                });
            }
            // These flags are reset and the state reset is scheduled in both branches, without
            // waiting for the posted hide or dismiss to run.
            isShowingMenu = false;
            GalnoNoService.setGuideShown2(GalnoNoService.this, false);
            flagTwo = false;
            scheduleStateReset();
        }

        @Override
        public void setAttribute(String key, String value) {
            if (key.equalsIgnoreCase("iconGestureSetting")) {
                LogUtil.logError("GalnoNoService", "fv settingChanged KEY_FAKE_ICON_GESTURE_SETTING");
                GestureConfig.load(true);
                GestureLib.forType(1).reload();
                GestureLib.forType(2).reload();
                GestureConfig.GestureItem itemLoop = GestureConfig.findItem(7);
                // Dragging stays enabled unless gesture item 7 is absent or its action is 6.
                GalnoNoService.setDragging(GalnoNoService.this, !(itemLoop == null || itemLoop.action == 6));
            } else {
                if (key.equalsIgnoreCase("ftpCfgs")) {
                    FtpConfig.clearCache();
                } else if (key.equalsIgnoreCase("webdavCfgs")) {
                    WebdavConfig.clearConfigs();
                } else if (key.equalsIgnoreCase("smbCfgs")) {
                    SmbConnection.clearCache();
                } else if (key.equalsIgnoreCase("global_app_default_hide")) {
                    // The mode is captured before load() so a change caused by the reload can be
                    // detected.
                    int mode = AppHideConfig.getModeHideOption();
                    AppHideConfig.load();
                    final boolean changed = AppHideConfig.getModeHideOption() != mode;
                    FooApp.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A refresh happens only when the mode really changed and isDragging
                            // is false; every other case just sets the animating flag. The
                            // icon-enabled update runs either way.
                            if (!GalnoNoService.isDragging(GalnoNoService.this) && changed) {
                                GalnoNoService.this.refreshIconState();
                                GalnoNoService.this.refreshNotification();
                            } else {
                                GalnoNoService.setAnimating(GalnoNoService.this, true);
                            }
                            GalnoNoService galnoNoService = GalnoNoService.this;
                            GalnoNoService.switchActiveIcon(galnoNoService, galnoNoService.floatIcon.isLeftSide());
                        }
                    });
                } else {
                    // This branch returns early and so skips the common tail. When the flag is set
                    // the icon state is refreshed, otherwise the notification is refreshed.
                    if (key.equalsIgnoreCase("hide_icon_no_notify")) {
                        GalnoNoService.setDragging3(GalnoNoService.this, AppSettings2.getInstance().getBoolean("hide_icon_no_notify", false));
                        if (GalnoNoService.isDragging(GalnoNoService.this)) {
                            LogUtil.logError("EEE", "remove hide icon notify");
                            GalnoNoService.this.refreshIconState();
                        } else {
                            LogUtil.logError("EEE", "add hide icon notify");
                            GalnoNoService.this.refreshNotification();
                        }
                        return;
                    } else if (key.equalsIgnoreCase("auto_sleep_apps")) {
                        AutoSleepApps.load();
                    } else if (key.equalsIgnoreCase("lse_apps")) {
                        GalnoNoService.setItemList(GalnoNoService.this, AppSettings2.getInstance().getLseApps());
                    } else if (key.equalsIgnoreCase("hide_main_icon_swipe_gesture")) {
                        GalnoNoService.setSwiping(GalnoNoService.this, AppSettings2.getInstance().getBoolean(key, false));
                    } else if (key.equals("auto_actions_cfg_chg")) {
                        ActionSetManager.load();
                    } else if (key.equals("pin_apps")) {
                        PinStore.load();
                    } else if (key.equals("down_swipe_short_distance_2")) {
                        // Distances are stored as a percent of thumbSizePx. The default 200 with a
                        // thumbSizePx of 48 gives 200 * 48 / 100 = 96. Integer division truncates.
                        GalnoNoService.setDownSwipeShortDistance((AppSettings2.getInstance().getIntPref("down_swipe_short_distance_2", 200) * AppSettings2.thumbSizePx) / 100);
                    } else if (key.equals("side_swipe_short_distance_2")) {
                        GalnoNoService.setDefaultOffset((AppSettings2.getInstance().getIntPref("side_swipe_short_distance_2", 320) * AppSettings2.thumbSizePx) / 100);
                    } else if (key.equals("icon_long_press_time")) {
                        GalnoNoService.setIconLongPressTime(AppSettings2.getInstance().getIntPref(key, 300));
                    } else if (key.equals("icon_db_click_detect_time")) {
                        GalnoNoService.setDragThreshold(AppSettings2.getInstance().getIntPref(key, 200));
                    } else if ("vibration_fb".equals(key)) {
                        GalnoNoService.setVibrationLevel(AppSettings2.getInstance().getIntPref("vibration_fb", 0));
                    } else if ("show_button_text".equals(key)) {
                        AppSettings2.getInstance().refreshShowButtonText(true);
                    } else if ("global_mode_hide_option".equals(key)) {
                        int intPref = AppSettings2.getInstance().getIntPref(key, 1);
                        // The stored option is applied first. The current mode is overwritten, and
                        // peers notified, only when it is non-zero and differs from the new value.
                        // Both paths return.
                        AppHideConfig.setHideOptionMode(intPref, true);
                        if (AppHideConfig.getModeHideOption() != 0 && AppHideConfig.getModeHideOption() != intPref) {
                            AppHideConfig.setModeHideOption(intPref, false);
                            handler.post(updateIconRunnable);
                            GalnoNoService.this.actionHandler.closeDialog("curr_global_mode_hide_option");
                            return;
                        }
                        return;
                    } else if ("curr_global_mode_hide_option".equals(key)) {
                        LogUtil.logError("EEE", "fv global hide:" + AppSettings2.getInstance().getIntPref(key, 0));
                        int mode2 = AppHideConfig.getModeHideOption();
                        AppHideConfig.setModeHideOption(AppSettings2.getInstance().getIntPref(key, 0), true);
                        int hideMode = AppHideConfig.getModeHideOption();
                        handler.post(updateIconRunnable);
                        // A refresh is only needed when the mode crosses between zero and
                        // non-zero. Changing from one non-zero mode to another only reposts the
                        // icon update.
                        if ((mode2 != 0 && hideMode == 0) || (mode2 == 0 && hideMode != 0)) {
                            if (!GalnoNoService.isDragging(GalnoNoService.this)) {
                                FooApp.mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        GalnoNoService.this.refreshIconState();
                                        GalnoNoService.this.refreshNotification();
                                    }
                                });
                            }
                            // Reaching this point with a non-zero old mode means the mode has just
                            // turned zero. The hint toast is shown at most 6 times in total,
                            // counted in "total_toast_count".
                            if (mode2 != 0) {
                                int intPref2 = AppSettings2.getInstance().getIntPref("total_toast_count", 0);
                                if (intPref2 < 6) {
                                    ToastUtils.show(ResourceUtil.getString(R.string.button_exit) + " \"" + ResourceUtil.getString(R.string.manual) + "-" + ResourceUtil.getString(R.string.action_hide) + "\"", Toast.LENGTH_SHORT);
                                    AppSettings2.getInstance().setIntPref("total_toast_count", intPref2 + 1);
                                }
                            }
                        }
                        return;
                    } else if (key.equals("shortcut_group")) {
                        if (ShortcutGroupCache.loaded) {
                            ShortcutGroupCache.loadGroups(value);
                        }
                    } else if (key.equals("shortcut_group_visible")) {
                        // Only the exact value "y" forces the icon hidden; any other value,
                        // including null, clears it.
                        if ("y".equals(value)) {
                            GalnoNoService.this.forceHidden = true;
                        } else {
                            GalnoNoService.this.forceHidden = false;
                        }
                        handler.post(updateIconRunnable);
                    } else if (key.equals("float_icon_real_size") || key.equals("float_icon_show_percentage")) {
                        // Failures in these size, alpha and style refreshes are ignored, so one
                        // bad setting cannot break the handling of the others.
                        try {
                            onIconSizeChanged();
                        } catch (Exception e) {
                        }
                    } else if (key.equals("icon_alpha")) {
                        try {
                            onRelease();
                        } catch (Exception e) {
                        }
                    } else if (key.equals("float_icon_style")) {
                        try {
                            onUpdate();
                        } catch (Exception e) {
                        }
                    } else if (key.equals("global_icon_disabled")) {
                        try {
                            // Input mode is left before the disabled flag changes. The current
                            // hide mode is then resynced from its preference, before onHide() and
                            // the widget and peer updates.
                            if (GalnoNoService.isInputShown(GalnoNoService.this)) {
                                GalnoNoService.this.applyLayoutChange();
                            }
                            GalnoNoService.setLocked2(GalnoNoService.this, AppSettings2.getInstance().getBoolean("global_icon_disabled", false));
                            LogUtil.logError("EEE", "global icon disabled: " + GalnoNoService.isIconHidden(GalnoNoService.this));
                            int mode3 = AppSettings2.getInstance().getIntPref("curr_global_mode_hide_option", 0);
                            if (AppHideConfig.getModeHideOption() != mode3) {
                                AppHideConfig.setModeHideOption(mode3, true);
                            }
                            onHide();
                            FVSysWidgetProvider.updateIcon();
                            GalnoNoService.this.actionHandler.hideAll();
                        } catch (Exception e) {
                        }
                    } else if (key.equals("appSwitcherCircles")) {
                        CircleAppContainer.updateRingLayout();
                        FloatIconState floatIconState = layoutState;
                        int i = floatIconState.startY;
                        int centerSize = CircleAppContainer.centerIconSize;
                        // The icon's startY must leave half the centre icon plus half the icon
                        // width free at the top and bottom. With centerIconSize 100 and width 40,
                        // the valid range is 70 to screenHeight - 70. Outside that range the icon
                        // is moved using mode 3.
                        if (i >= (centerSize / 2) + (floatIconState.width / 2) && i <= (floatIconState.screenHeight - (centerSize / 2)) - (floatIconState.width / 2)) {
                            return;
                        }
                        GalnoNoService.dispatchAction(GalnoNoService.this, 3, false);
                    } else if (key.equals("languageChange")) {
                        FooAccessibilityService.getInstance();
                        CircleAppContainer.clearItemCache();
                        // Gesture descriptions are rebuilt 1500 ms later on the main handler, not
                        // at once.
                        FooApp.mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                GestureConfig.initDescriptions();
                            }
                        }, 1500L);
                    } else if ("theme_pkg".equals(key)) {
                        // After a theme change every cached visual is dropped: the container, its
                        // item cache, format icons, the last icon id and the action panel. The
                        // tips icon is refreshed in place.
                        ThemeManager2.getInstance().reloadTheme();
                        if (GalnoNoService.getAppContainer(GalnoNoService.this) != null) {
                            if (GalnoNoService.getAppContainer(GalnoNoService.this).isShown()) {
                                GalnoNoService.getAppContainer(GalnoNoService.this).dismiss(GalnoNoService.getOverlayWindowManager(GalnoNoService.this));
                            }
                            GalnoNoService.setAppContainer(GalnoNoService.this, null);
                        }
                        CircleAppContainer.clearItemCache();
                        FormatIconCache.getInstance().clearCache();
                        GalnoNoService.setLastIconResId(GalnoNoService.this, -1);
                        if (GalnoNoService.getTipsManager(GalnoNoService.this) != null) {
                            GalnoNoService.getTipsManager(GalnoNoService.this).updateOpIcon();
                        }
                        if (GalnoNoService.getActionPanel(GalnoNoService.this) != null) {
                            GalnoNoService.setActionPanel(GalnoNoService.this, null);
                        }
                    } else if ("rootExplorer".equals(key)) {
                        FooApp.rootExplorer = AppSettings2.getInstance().getBoolean("rootExplorer", false);
                    } else if ("icon_enable_acc_type".equals(key)) {
                        FooApp.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                AccessibilityWindowHelper.getInstance().setAccessibilityEnabled(AppSettings2.getInstance().isAccEnabled());
                            }
                        });
                    } else if ("notification_list_changed".equals(key)) {
                        // Only the layout bucket is compared across the reload: more than 4 items
                        // is bucket 2, otherwise bucket 1. Going from 4 to 5 items changes the
                        // bucket and triggers a full refresh; a change inside a bucket only sets
                        // the hidden-by-user flag.
                        int rowsBefore = NotifyConfig.items.size() > 4 ? 2 : 1;
                        NotifyConfig.load(true);
                        if (rowsBefore == (NotifyConfig.items.size() > 4 ? 2 : 1)) {
                            GalnoNoService.setHiddenByUser(GalnoNoService.this, true);
                        } else {
                            GalnoNoService.this.refreshIconState();
                            GalnoNoService.this.refreshNotification();
                        }
                    } else if ("showGestureTracking".equals(key)) {
                        GalnoNoService.this.gestureEnabled = AppSettings2.getInstance().getBoolean("showGestureTracking", false);
                    } else {
                        return;
                    }
                }
            }
        }
        @Override
        public void setIndex(int index) {
            UsageStatManager.scheduleEvent(index);
        }

        @Override
        public int[] getOffsets() {
            // Two-element array holding the icon's target x and the stored start y.
            return new int[]{floatIcon.getTargetX(false),
                    layoutState.startY};
        }

        @Override
        public String getTitle() {
            // The integer additions bind before the string concatenation, giving the icon centre
            // as "x,y". With x=100, y=200 and width=60 this yields "130,230". Width is used for
            // both axes.
            return floatIcon.getLayoutParamsX()
                    + layoutState.width / 2 + ","
                    + (floatIcon.getLayoutParamsY() + layoutState.width / 2);
        }

        @Override
        public void onActivate() {
            refreshLayout();
            if (GalnoNoService.getCapturePanel(GalnoNoService.this) != null && GalnoNoService.getCapturePanel(GalnoNoService.this).isShown()) {
                GalnoNoService.getCapturePanel(GalnoNoService.this).refreshIfShown();
            }
        }

        /** The keyguard is up and the icon is not to show on the lock screen: the icon windows take the normal type. */
        @Override
        public void onScreenLocked() {
            handler.post(GalnoNoService.this::refreshWindowType);
        }

        /** The main process's OCR zoom view is up: the icon window is put back above it. */
        @Override
        public void onZoomViewShown() {
            handler.post(GalnoNoService.this::onZoomViewShown);
        }

        /** Clears every notification through this process's notification listener. */
        @Override
        public void clearNotifications() {
            FooNotificationListenerService.cancelAll();
        }

        final GalnoNoService outerServiceInstance() {
            return GalnoNoService.this;
        }

        @Override
        public void sendBundle(int mode, List args, byte[] data) {
            ActionList actionList = null;
            BinaryBundle actionBundle = null;
            BinaryBundle screenOpBundle = null;
            // Any parse failure is swallowed and leaves both bundles null, so the request falls
            // through to the args check.
            if (data != null) {
                try {
                    BinaryBundle dataBundle = BinaryBundle.parse(data);
                    actionBundle = (BinaryBundle) dataBundle.get("actionSet", null);
                    if (actionBundle != null) {
                        actionList = ActionList.fromData(actionBundle);
                    }
                    screenOpBundle = (BinaryBundle) dataBundle.get("screenOp", null);
                } catch (Exception e) {
                }
            }

            // Precedence is actionSet, then screenOp, then the first argument. Only the first
            // branch to match replies.
            if (actionList != null) {
                final ActionList finalActions = actionList;
                // Actions run on the process thread. The reply with a null value is sent only when
                // runActions reports data.
                FooApp.workHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        startScript(finalActions, args, new DataCallback() {

                            @Override
                            public void onData(Object o, Object o1) {
                                actionHandler.sendPair(mode + "", null);
                            }
                        });
                    }
                });

            } else if (screenOpBundle != null) {
                FooAccessibilityService.getInstance();
                // The reply key is the mode as a string, and the value is "true".
                actionHandler.sendPair(mode + "", Boolean.TRUE.toString());

            } else if ((String) args.get(0) != null) {
                FooAccessibilityService.getInstance();
                actionHandler.sendPair(mode + "", Boolean.TRUE.toString());
            }

        }
    }
    private WindowManager panelWindowManager;
    private int lastIconX;
    private int lastIconY;
    private int lastOrientation;
    TextView labelView;
    private WindowManager.LayoutParams avatarLayoutParams;
    boolean iconShown = false;
    boolean touching = false;
    private long lastDownTime = 0L;
    private long lastUpTime = 0L;
    private boolean layoutChanged = false;
    private boolean orientationChanged = false;
    private int hideCount = 0;
    public boolean keyboardShown = false;
    private boolean iconUpdating = false;
    Runnable layoutModeRunnable = new Runnable() {
        @Override
        public void run() {
            // The pending flag is set before the mode is applied, so anything that checks it
            // during the apply sees it set.
            GalnoNoService.setLayoutPending(GalnoNoService.this, true);
            GalnoNoService service = GalnoNoService.this;
            GalnoNoService.updateIconVisibility(service, GalnoNoService.getDisplayFlag(service));
        }
    };
    private int savedHeight = 0;
    private boolean detectHeightChecked = false;
    Runnable heightCheckRunnable = new Runnable() {
        @Override
        public void run() {
            // Skipped while no panel view exists, so the height is only reported for an attached
            // panel.
            if (GalnoNoService.getPanelView(GalnoNoService.this) != null) {
                GalnoNoService service = GalnoNoService.this;
                GalnoNoService.runTopDetectHeightChanged(service, GalnoNoService.getPanelView(service).getHeight());
            }
        }
    };
    long startTime;
    private View guideView;
    boolean flagAdded;
    private int extraOffset;
    private Runnable delayedTask;
    private int lastIconResId = 0;
    private boolean resetPending = false;
    int noticeCount = 0;
    boolean flagOne = false;
    private boolean stateChanged;
    boolean layoutPending;
    private static int NOTIFICATION_ID;
    private long gestureTime = 0;

    class FloatTouchListener implements View.OnTouchListener {

        public boolean isTouchHandled() {
            return slotHandled;
        }

        public void onTouchUp(int mode) {
            slotHandled = false;
            touchStarted = false;
            // A lifted finger cancels every pending show, long-press check and close, including
            // both stages of the delayed show.
            handler.removeCallbacks(deferredShowRunnable);
            handler.removeCallbacks(delayedShowRunnable);
            handler.removeCallbacks(delayedCheckRunnable);
            handler.removeCallbacks(closeRunnable);
            updateIconVisibility(GalnoNoService.this, 0);
            WindowOverlayView om = actionManager;
            // Read into a local so the action posted below gets the hidden state as it was at
            // touch-up.
            boolean wasHidden = GalnoNoService.this.hiddenByUser;
            GalnoNoService.resetTouchState(GalnoNoService.this);
            // Taps are dispatched only while the circle overlay is absent or not on screen.
            if (getCircleOverlay(GalnoNoService.this) == null || !getCircleOverlay(GalnoNoService.this).isShown()) {
                // A quick tap (mode 9) either starts a pending double click or completes one
                if (mode == 9 && isDoubleClickEnabled(GalnoNoService.this) && GalnoNoService.getLastDownTime2(GalnoNoService.this) - GalnoNoService.getLastDownTime(GalnoNoService.this)
                        < 150) {
                    GalnoNoService.setTapCount(GalnoNoService.this, 0);
                    // A zero delayStartTime means no first tap is pending. The single-click
                    // runnable fires after the double-click window unless a second quick tap
                    // arrives first and dispatches action 28 instead.
                    if (GalnoNoService.this.delayStartTime == 0) {
                        handler.postDelayed(getSingleClickRunnable(GalnoNoService.this), getDragThreshold());
                        LogUtil.logDebug("EEE", "db click time :" + getDragThreshold());
                        GalnoNoService.this.onFirstTap();
                        GalnoNoService.this.delayStartTime = System.currentTimeMillis();
                    } else {
                        GalnoNoService.this.delayStartTime = 0;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                GalnoNoService.dispatchAction(GalnoNoService.this, 28, false);
                            }
                        });
                    }
                } else {
                    // Non-quick releases act only while the float icon is not INVISIBLE. Clearing
                    // delayStartTime inside the runnable makes the next quick tap start a fresh
                    // pair.
                    if (GalnoNoService.this.floatIcon.getVisibility() != View.INVISIBLE)
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                GalnoNoService.this.delayStartTime = 0;
                                GalnoNoService.dispatchAction(GalnoNoService.this, mode, wasHidden);
                            }
                        });
                }
            }
            // After 1500 ms with no new touch, the idle runnable runs.
            handler.postDelayed(GalnoNoService.getIdleRunnable(GalnoNoService.this), 1500);
            handler.removeCallbacks(circleSelectRunnable);
            handler.removeCallbacks(GalnoNoService.this.dragEndRunnable);
            GalnoNoService.finishTouch(GalnoNoService.this);
            GalnoNoService.setTouchTime(GalnoNoService.this, 0);

            // The current app name is sent on every touch-up once one is known.
            if (currentApp != null) {
                actionHandler.cancel(currentApp);
            }

            if (isCircleShown()) {
                GalnoNoService.getAppContainer(GalnoNoService.this).setTouchable(true);
            }
        }
        int slotDownX;
        int slotDownY;
        int touchOffsetX = 0;
        int touchOffsetY = 0;
        int swipeMode = 0;
        int firstSwipeMode = 0;
        int hoverX = 0;
        int hoverY = 0;
        boolean circlePending = false;
        boolean capturePending = false;
        int circleX = 0;
        int circleY = 0;
        boolean isDoubleTap = false;
        int lastTrackX = 0;
        int lastTrackY = 0;
        /**
         * Index of the tracked second pointer; 0 means none, since only pointers with a nonzero
         * action index are tracked.
         */
        int secondPointerIndex = 0;
        long secondDownTime = 0L;
        boolean ignoreUntilDown = false;
        boolean needDownDispatch = false;
        boolean slotHandled = false;
        boolean touchStarted = false;

        boolean isTouching() {
            return touchStarted;
        }
        long lastMaintenanceTime = 0L;
        long slotTouchTime = 0L;
        boolean startAtEdge = true;
        boolean circleAllowed = true;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            int action = event.getAction();
            int rawX = (int) event.getRawX();
            int rawY = (int) event.getRawY();
            // Once a slot tap has been handed to the app container, every event up to the next
            // ACTION_DOWN is swallowed here. The rest of that touch then never moves the icon,
            // reaches the capture overlay or fires an up action.
            if (ignoreUntilDown && event.getAction() != MotionEvent.ACTION_DOWN) {
                return true;
            }
            ignoreUntilDown = false;
            int actionIndex = event.getActionIndex();
            if (actionIndex != 0) {
                // 5 and 6 are ACTION_POINTER_DOWN and ACTION_POINTER_UP. Only the first extra
                // pointer is tracked, since 0 marks none. It abandons the gesture stroke and hides
                // the preview, because a two-finger touch is never recognized as a drawn gesture.
                if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN && secondPointerIndex == 0) {
                    secondPointerIndex = actionIndex;
                    secondDownTime = System.currentTimeMillis();
                    gesturePoints.clear();
                    if (gestureEnabled) {
                        GesturePanel panel = gesturePanel;
                        if (panel != null) {
                            panel.clear(false);
                            gesturePanelContainer.setVisibility(View.GONE);
                        }
                    }
                } else if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP && actionIndex == secondPointerIndex
                        && GalnoNoService.getCircleOverlay(GalnoNoService.this).isValidRect(GalnoNoService.getCircleOverlay(GalnoNoService.this).getRect())) {
                    // a quick tap of the second finger ends the circle selection
                    if (System.currentTimeMillis() - secondDownTime < 500L) {
                        if (GalnoNoService.getCircleOverlay(GalnoNoService.this) != null
                                && GalnoNoService.getCircleOverlay(GalnoNoService.this).isValidRect(GalnoNoService.getCircleOverlay(GalnoNoService.this).getRect())
                                && !GalnoNoService.getCircleOverlay(GalnoNoService.this)
                                .isValidRect(GalnoNoService.getCircleOverlay(GalnoNoService.this).getRect())) {
                            WindowOverlayView overlay = actionManager;
                        }
                        handler.removeCallbacks(circleSelectRunnable);
                        circlePending = false;
                        dragEndRunnable.run();
                        WindowOverlayView overlay = actionManager;
                        isDoubleTap = true;
                        GalnoNoService.setCircleActive(GalnoNoService.this, false);
                        GalnoNoService.this.onTwoFingerTap();
                    }
                    // Reset on any pointer-up of the tracked pointer, quick or not, so the next
                    // extra finger is tracked again.
                    secondPointerIndex = 0;
                }
                if (hiddenByUser && GalnoNoService.isAppContainerActive(GalnoNoService.this)) {
                    if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
                        // getX(index) is relative to the view. Adding rawX - getX(), the view's
                        // screen offset taken from the primary pointer, turns it into screen
                        // coordinates. Example: rawX 120 with getX 20 puts the view at 100, so a
                        // second pointer at getX 50 maps to 150.
                        slotDownX = (int) event.getX(actionIndex) + rawX - (int) event.getX();
                        slotDownY = (int) event.getY(actionIndex) + rawY - (int) event.getY();
                        slotTouchTime = System.currentTimeMillis();
                        GalnoNoService.getAppContainer(GalnoNoService.this).simulateTouch(slotDownX, slotDownY, 0);
                    } else if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
                        int pointerX = (int) event.getX(actionIndex) + rawX - (int) event.getX();
                        int pointerY = (int) event.getY(actionIndex) + rawY - (int) event.getY();
                        // Counts as a tap only if lifted within 500 ms and within touch slop of
                        // its own down point on both axes. Anything else is passed through as a
                        // plain up.
                        if (System.currentTimeMillis() - slotTouchTime < 500L
                                && Math.abs(pointerX - slotDownX) < ViewDimens.getTouchSlop()
                                && Math.abs(pointerY - slotDownY) < ViewDimens.getTouchSlop()) {
                            int slot = GalnoNoService.getAppContainer(GalnoNoService.this).findTouchedSlot(slotDownX, slotDownY);
                            if (GalnoNoService.callCheckState(GalnoNoService.this, slot) && slot != 137) {
                                slotHandled = true;
                                GalnoNoService.onFloatIconReady(GalnoNoService.this);
                                ignoreUntilDown = true;
                                floatIcon.endDragging(true);
                            }
                            // The search lock is held only around the simulated up, then released.
                            GalnoNoService.getAppContainer(GalnoNoService.this).setSearchLocked(true);
                            GalnoNoService.getAppContainer(GalnoNoService.this).simulateTouch(pointerX, pointerY, 1);
                            GalnoNoService.getAppContainer(GalnoNoService.this).setSearchLocked(false);
                        } else {
                            GalnoNoService.getAppContainer(GalnoNoService.this).simulateTouch(pointerX, pointerY, 1);
                        }
                    }
                }
            }
            touchHandled:
            {
                // action is getAction() with the pointer index bits kept, so pointer-down and
                // pointer-up events never equal 0 to 3. They skip both the move and the up
                // handling through the break below and only reach the capture overlay.
                if (action != 0) {
                    if (action != 1) {
                        if (action == 2) {
                            // A focused icon follows the finger directly. This branch returns
                            // before lastRawX/Y are updated below, and ACTION_DOWN sets them to
                            // the down position. The x passed is therefore the finger less the
                            // grab point: finger at 300, grabbed 20 px in, offsetX 0 gives 280.
                            if (floatIcon.isFocused() && !slotHandled) {
                                floatIcon.moveTo(lastRawX + rawX - downRawX - touchOffsetX - layoutState.lastX,
                                        lastRawY + rawY - downRawY - touchOffsetY, false);
                                gesturePoints.clear();
                                if (gestureEnabled && gesturePanel != null && GestureLib.forType(1).getUserCount() > 0) {
                                    gesturePanel.clear(false);
                                    gesturePanelContainer.setVisibility(View.GONE);
                                }
                                return true;
                            }
                            if (event.getPointerCount() > 1) {
                                if (hiddenByUser && GalnoNoService.isAppContainerActive(GalnoNoService.this)) {
                                    int pointerX = (int) event.getX(1) + rawX - (int) event.getX();
                                    int pointerY = (int) event.getY(1) + rawY - (int) event.getY();
                                    if (GalnoNoService.getAppContainer(GalnoNoService.this) != null) {
                                        GalnoNoService.getAppContainer(GalnoNoService.this).simulateTouch(pointerX, pointerY, 2);
                                    }
                                }
                            }
                            // Tracking, swipe detection and circle selection run only when no slot
                            // tap was taken and the app is not in front. Otherwise the move is
                            // consumed at the return below and never reaches the capture overlay.
                            if (!slotHandled && !GalnoNoService.isAppInForeground(GalnoNoService.this)) {
                                int moveX = rawX - touchOffsetX;
                                int moveY = rawY - touchOffsetY;
                                int stepX = Math.abs(rawX - lastRawX);
                                int stepY = Math.abs(rawY - lastRawY);
                                // An empty list means this touch's stroke was abandoned, by a
                                // second finger or a focused drag, so no points are collected
                                // again until the next down.
                                if (!gesturePoints.isEmpty()) {
                                    float pointX;
                                    float pointY;
                                    gesturePoints.add(new GesturePoint(pointX = rawX, pointY = rawY,
                                            System.currentTimeMillis()));
                                    if (gestureEnabled && gesturePanel != null && GestureLib.forType(1).getUserCount() > 0) {
                                        MotionEvent moveEvent = MotionEvent.obtain(event.getDownTime(),
                                                event.getDownTime(), event.getAction(), pointX, pointY, 0);
                                        gesturePanel.dispatchTouchEvent(moveEvent);
                                        moveEvent.recycle();
                                        Gesture gesture = new Gesture();
                                        gesture.addStroke(new GestureStroke(gesturePoints));
                                        GestureLib gestureLib = GestureLib.forType(1);
                                        int gestureId = gestureLib.recognizeId(gesture, true);
                                        if (gestureId > 0) {
                                            gesturePanelContainer.setVisibility(View.VISIBLE);
                                            // dragCount holds the id currently previewed, so the
                                            // preview bitmap is rendered only when the match
                                            // changes. -65536 is opaque red as an ARGB int.
                                            if (gestureId != dragCount) {
                                                Bitmap bitmap = GestureLib.renderGesture(gestureLib.getGestureById(gestureId),
                                                        backgroundImage.getWidth(), backgroundImage.getHeight(),
                                                        ViewDimens.dpToPx(10), -65536, true);
                                                backgroundImage.setImageBitmap(bitmap);
                                                dragCount = gestureId;
                                                FVPrefItem item = new FVPrefItem(GalnoNoService.this);
                                                item.setViews(gestureLabelText, circleImage);
                                                int actionId = gestureLib.normalizeId(gestureId);
                                                FooGestureSetting.bindGestureItem(item, actionId, GestureConfig.findItem(actionId), null);
                                            }
                                        } else {
                                            // With no match, the preview is cleared once and the
                                            // default item shown. The container stays visible only
                                            // when fromDock.
                                            if (dragCount != 0) {
                                                backgroundImage.setImageBitmap(null);
                                                FVPrefItem item = new FVPrefItem(GalnoNoService.this);
                                                item.setViews(gestureLabelText, circleImage);
                                                FooGestureSetting.bindGestureItem(item, 0, GestureConfig.defaultItem, null);
                                                dragCount = 0;
                                                gesturePanelContainer.setVisibility(fromDock ? View.VISIBLE : View.GONE);
                                            }
                                        }
                                    }
                                }
                                // The swipe direction is detected at most once per touch and kept
                                // until the next down. When found, the pending show callbacks are
                                // cancelled and closeRunnable fires 300 ms later.
                                if (swipeMode == 0) {
                                    if ((swipeMode = GalnoNoService.this.getSwipeDirection(downRawX, downRawY, rawX, rawY, startAtEdge)) != 0) {
                                        if (!hiddenByUser) {
                                            handler.removeCallbacks(deferredShowRunnable);
                                            handler.removeCallbacks(delayedShowRunnable);
                                            handler.postDelayed(closeRunnable, 300L);
                                        }
                                    } else {
                                        // While the finger stays over the icon, each move of 3 px
                                        // or more from the last hover point restarts the 100 ms
                                        // deferred show, so it fires only after the finger rests.
                                        // hoverX/Y of 0,0 means unset; both are reset on every
                                        // down.
                                        if (!hiddenByUser && active) {
                                            if (GalnoNoService.isInsideIcon(GalnoNoService.this, downRawX, downRawY, rawX, rawY)) {
                                                if (hoverX == 0 && hoverY == 0) {
                                                    hoverX = rawX;
                                                    hoverY = rawY;
                                                }
                                                int dx = Math.abs(rawX - hoverX);
                                                int dy = Math.abs(rawY - hoverY);
                                                if (dx >= 3 || dy >= 3) {
                                                    handler.removeCallbacks(deferredShowRunnable);
                                                    handler.postDelayed(deferredShowRunnable, 100L);
                                                    hoverX = rawX;
                                                    hoverY = rawY;
                                                }
                                            } else {
                                                handler.removeCallbacks(deferredShowRunnable);
                                            }
                                        }
                                    }
                                }
                                // Latches the first nonzero direction for the rest of the touch;
                                // circle selection below needs it.
                                if (firstSwipeMode == 0) {
                                    firstSwipeMode = swipeMode;
                                }
                                // Only mode 1 uses the X axis; every other mode, including 0, uses
                                // Y.
                                boolean horizontal = swipeMode == 1;
                                if (hiddenByUser) {
                                    if (GalnoNoService.isAppContainerActive(GalnoNoService.this)) {
                                        GalnoNoService.getAppContainer(GalnoNoService.this).hoverAt(rawX, rawY);
                                    }
                                } else {
                                    long downTime = GalnoNoService.getLastDownTime(GalnoNoService.this);
                                    int mode = swipeMode;
                                    int start;
                                    int offset;
                                    if (horizontal) {
                                        start = downRawX;
                                        offset = touchOffsetX;
                                    } else {
                                        start = downRawY;
                                        offset = touchOffsetY;
                                    }
                                    // The start is the icon's edge at down rather than the finger.
                                    // Example: downRawY 500 grabbed 30 px in gives 470, compared
                                    // against moveY = rawY - 30.
                                    GalnoNoService.setBitmapCount(GalnoNoService.this,
                                            GalnoNoService.invokeCalculatePosition(GalnoNoService.this, downTime, mode,
                                                    start - offset, horizontal ? moveX : moveY));
                                }
                                FloatIconView icon = floatIcon;
                                int targetX = icon.getTargetX(false) + rawX;
                                icon.moveTo(targetX - downRawX, layoutState.startY + rawY - downRawY, false);
                                if (GalnoNoService.isGuideViewReady(GalnoNoService.this)) {
                                    GalnoNoService.getGuideView(GalnoNoService.this)
                                            .updateHighlight(GalnoNoService.getCircleOverlay(GalnoNoService.this) != null
                                            ? GalnoNoService.getCircleOverlay(GalnoNoService.this).isValidRect(GalnoNoService.getCircleOverlay(GalnoNoService.this).getRect()) : false);
                                }
                                if (!hiddenByUser && firstSwipeMode != 0 && circleAllowed && CircleOverlayView.isAvailable()) {
                                    GalnoNoService.setCircleController(GalnoNoService.this,
                                            GalnoNoService.getMainIconHelper(GalnoNoService.this));
                                    if (!GalnoNoService.getCircleOverlay(GalnoNoService.this).isValidRect(GalnoNoService.getCircleOverlay(GalnoNoService.this).getRect())) {
                                        // Dwell detection: steps under 40 px between events count
                                        // as slow. Moving more than 3 dp from the last anchor
                                        // restarts refreshCircleRunnable, 400 ms normally or 1000
                                        // ms right after a two-finger tap. A faster step cancels a
                                        // pending one.
                                        if (stepX < 40 && stepY < 40) {
                                            if (Math.abs(circleX - rawX) > ViewDimens.dpToPx(3) || Math.abs(circleY - rawY) > ViewDimens.dpToPx(3)) {
                                                handler.removeCallbacks(circleSelectRunnable);
                                                handler.postDelayed(circleSelectRunnable, isDoubleTap ? 1000L : 400L);
                                                circleX = rawX;
                                                circleY = rawY;
                                                isDoubleTap = false;
                                                circlePending = true;
                                            }
                                        } else if (circlePending) {
                                            handler.removeCallbacks(circleSelectRunnable);
                                            circlePending = false;
                                        }
                                        Point point = GalnoNoService.computeScreenPoint(GalnoNoService.this, rawX, rawY);
                                        GalnoNoService.getCircleOverlay(GalnoNoService.this).setPointPosition(point.x, point.y);
                                        GalnoNoService.invokePositionIconAt(GalnoNoService.this, point);
                                        WindowOverlayView overlay = actionManager;
                                        lastTrackX = rawX;
                                        lastTrackY = rawY;
                                    } else {
                                        // With a selection wider or taller than 20 px, small moves
                                        // re-arm dragEndRunnable 300 ms out with the current
                                        // point. A small move is over 1 px since the last event
                                        // but within 15 px of the last tracked point; a larger
                                        // jump cancels it.
                                        Rect maxRect = GalnoNoService.getCircleOverlay(GalnoNoService.this).getMaxRect();
                                        if (maxRect.width() > 20 || maxRect.height() > 20) {
                                            if (Math.abs(rawX - lastTrackX) < 15 && Math.abs(rawY - lastTrackY) < 15) {
                                                if (Math.abs(rawX - lastRawX) > 1 || Math.abs(rawY - lastRawY) > 1) {
                                                    capturePoint = GalnoNoService.computeScreenPoint(GalnoNoService.this, rawX, rawY);
                                                    handler.removeCallbacks(dragEndRunnable);
                                                    handler.postDelayed(dragEndRunnable, 300L);
                                                    capturePending = true;
                                                }
                                            } else if (capturePending) {
                                                handler.removeCallbacks(dragEndRunnable);
                                                capturePending = false;
                                            }
                                        }
                                    }
                                }
                                lastRawX = rawX;
                                lastRawY = rawY;
                                break touchHandled;
                            }
                            return true;
                        }
                        if (action != 3) {
                            break touchHandled;
                        }
                    }
                    // Shared by ACTION_UP and ACTION_CANCEL.
                    floatIcon.exitFullScreen();
                    if (gestureEnabled && gesturePanel != null && GestureLib.forType(1).getUserCount() > 0) {
                        MotionEvent upEvent = MotionEvent.obtain(event.getDownTime(), event.getDownTime(),
                                event.getAction(), rawX, rawY, 0);
                        gesturePanel.dispatchTouchEvent(upEvent);
                        upEvent.recycle();
                        gesturePanel.clear(false);
                        gesturePanelContainer.setVisibility(View.GONE);
                        // The gesture panel is taken out of the window on every up while attached;
                        // autoHide false marks it detached.
                        AndroidUtils.removeViewSafe(GalnoNoService.getMainWindowManager(GalnoNoService.this), gesturePanel);
                        autoHide = false;
                    }
                    isDoubleTap = false;
                    secondPointerIndex = 0;
                    WindowOverlayView overlay = actionManager;
                    // A temporary vertical offset is undone 100 ms after release, restoring savedY
                    // and collapsing both side icons, except in circle mode.
                    if (layoutState.offsetY != 0 && !isInCircleMode) {
                        FooApp.mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                GalnoNoService service = GalnoNoService.this;
                                FloatIconState state = service.layoutState;
                                state.startY = state.defaultContentTop;
                                state.offsetY = 0;
                                GalnoNoService.switchActiveIcon(service, service.floatIcon.isLeftSide());
                                GalnoNoService.getLeftIcon(GalnoNoService.this).setExpanded(false);
                                GalnoNoService.getRightIcon(GalnoNoService.this).setExpanded(false);
                            }
                        }, 100L);
                    }
                    // Ends a focused drag by committing the position, unless a slot tap already
                    // handled the touch. No up action is dispatched in either case.
                    if (floatIcon.isFocused()) {
                        if (slotHandled) {
                            return true;
                        }
                        GalnoNoService.dispatchAction(GalnoNoService.this, 3, true);
                        return true;
                    }
                    // Runs at most once per 5 minutes (300000 ms), measured between down times.
                    // lastMaintenanceTime starts at 0, so the first up runs it. The idle
                    // maintenance itself waits 2 s on the work thread.
                    if (GalnoNoService.getLastDownTime(GalnoNoService.this) - lastMaintenanceTime > 300000L) {
                        lastMaintenanceTime = GalnoNoService.getLastDownTime(GalnoNoService.this);
                        GalnoNoService.refreshLayout(GalnoNoService.this);
                        FooApp.workHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                AndroidUtils.forceGc();
                            }
                        }, 2000L);
                    }
                    // Actions 23 and 44 are consumed here and cleared, so they never reach
                    // onAction. The tap check below can still replace the 0.
                    if (GalnoNoService.getDisplayFlag(GalnoNoService.this) == 23) {
                        GalnoNoService.setBitmapCount(GalnoNoService.this, 0);
                        GalnoNoService.refreshGesturePanel(GalnoNoService.this);
                    }
                    if (GalnoNoService.getDisplayFlag(GalnoNoService.this) == 44) {
                        GalnoNoService.setBitmapCount(GalnoNoService.this, 0);
                        GalnoNoService.getAppContainer(GalnoNoService.this).collapse();
                    }
                    GalnoNoService.setLastEventTime(GalnoNoService.this, System.currentTimeMillis());
                    // The tap slop is widened to the edge swipe threshold when the icon sits at
                    // its edge and either a hide option is set or the finger moved toward the
                    // icon's own side. A short push into the edge then still counts as a tap.
                    int tapSlop = ViewDimens.getTouchSlop();
                    FloatIconState state = layoutState;
                    boolean atEdge = FloatIconView.isNearEdge(state.alpha, state.screenWidth, state.width);
                    if (GalnoNoService.isEdgeSwipeEnabled(GalnoNoService.this) && atEdge
                            && (AppHideConfig.isValidHideOption(GalnoNoService.this.getHideOptions())
                            || floatIcon.isLeftSide() && rawX <= downRawX
                            || !floatIcon.isLeftSide() && rawX >= downRawX)) {
                        tapSlop = GalnoNoService.getEdgeSwipeThreshold();
                    }
                    // Tap: not cancelled, pending action not 20, under 500 ms and within slop on
                    // both axes. It becomes 9, or 0 while hiddenByUser.
                    if (action != 3 && GalnoNoService.getDisplayFlag(GalnoNoService.this) != 20
                            && GalnoNoService.getLastDownTime2(GalnoNoService.this) - GalnoNoService.getLastDownTime(GalnoNoService.this) < 500L
                            && Math.abs(rawX - downRawX) < tapSlop
                            && Math.abs(rawY - downRawY) < tapSlop) {
                        GalnoNoService.setBitmapCount(GalnoNoService.this, !hiddenByUser ? 9 : 0);
                    } else if (GalnoNoService.isEdgeSwipeEnabled(GalnoNoService.this)
                            && GalnoNoService.getDisplayFlag(GalnoNoService.this) == 0
                            && GalnoNoService.getLastDownTime2(GalnoNoService.this) - GalnoNoService.getLastDownTime(GalnoNoService.this) < 500L) {
                        // a quick swipe away from the docked edge
                        float distanceX = Math.abs(rawX - downRawX);
                        // Needs horizontal travel of at least 0.445 times the vertical and beyond
                        // the threshold; dy 100 needs dx 44.5 or more. A swipe toward the icon's
                        // own edge always gives 15; any other direction needs a valid hide option.
                        if (distanceX >= (float) Math.abs(rawY - downRawY) * 0.445
                                && distanceX > GalnoNoService.getEdgeSwipeThreshold() && atEdge) {
                            int hideOptions = GalnoNoService.this.getHideOptions();
                            if (rawX <= downRawX || floatIcon.isLeftSide()) {
                                if (rawX < downRawX && floatIcon.isLeftSide() || AppHideConfig.isValidHideOption(hideOptions)) {
                                    GalnoNoService.setBitmapCount(GalnoNoService.this, 15);
                                }
                            } else {
                                GalnoNoService.setBitmapCount(GalnoNoService.this, 15);
                            }
                        }
                    }
                    // A cancelled touch always dispatches 0.
                    int upAction;
                    if (action != 3) {
                        upAction = GalnoNoService.getDisplayFlag(GalnoNoService.this);
                    } else {
                        upAction = 0;
                    }
                    // The up point closes the stroke. Recognition runs only for pending actions 1,
                    // 2, 4, 10 and 22, or 30 when gestures are allowed; any other action discards
                    // the stroke. A match replaces the action with 6 and stores the id. A negative
                    // result drops it to 0 except for 30, and a result of 0 leaves the action as
                    // it was.
                    if (!gesturePoints.isEmpty()) {
                        gesturePoints.add(new GesturePoint(rawX, rawY, System.currentTimeMillis()));
                        if (upAction == 30) {
                            WindowOverlayView overlayRef = actionManager;
                        }
                        if (upAction != 1 && upAction != 2 && upAction != 4 && upAction != 10 && upAction != 22
                                && (upAction != 30 || !gestureEnabled)) {
                            gesturePoints.clear();
                            if (gestureEnabled) {
                                gesturePanelContainer.setVisibility(View.GONE);
                            }
                        } else {
                            Gesture gesture = new Gesture();
                            gesture.addStroke(new GestureStroke(gesturePoints));
                            int gestureId = GestureLib.forType(1).recognize(gesture);
                            if (gestureId > 0) {
                                recognizedGesture = gestureId;
                                upAction = 6;
                            } else if (gestureId < 0 && upAction != 30) {
                                recognizedGesture = 0;
                                upAction = 0;
                            }
                        }
                    }
                    // Dispatches the up action once per up or cancel.
                    GalnoNoService.getTouchState(GalnoNoService.this).onTouchUp(upAction);
                } else {
                    // Remembers where inside the view the finger landed; moves subtract it so the
                    // icon keeps that grab point.
                    touchOffsetX = (int) event.getX();
                    touchOffsetY = (int) event.getY();
                    gesturePoints.clear();
                    if (gestureEnabled && gesturePanel != null && GestureLib.forType(1).getUserCount() > 0) {
                        gesturePanel.clear(false);
                        gesturePanelContainer.setVisibility(fromDock ? View.VISIBLE : View.GONE);
                        backgroundImage.setImageBitmap(null);
                        FVPrefItem item = new FVPrefItem(GalnoNoService.this);
                        item.setViews(gestureLabelText, circleImage);
                        FooGestureSetting.bindGestureItem(item, 0, GestureConfig.defaultItem, null);
                        // autoHide is true while the panel is still attached from an earlier
                        // touch. Removing it first keeps it from being added twice.
                        if (autoHide) {
                            AndroidUtils.removeViewSafe(GalnoNoService.getMainWindowManager(GalnoNoService.this), gesturePanel);
                        }
                        WindowManager manager = GalnoNoService.getMainWindowManager(GalnoNoService.this);
                        AndroidUtils.addViewToWindow(manager, gesturePanel, containerLayoutParams);
                        autoHide = true;
                        MotionEvent downEvent = MotionEvent.obtain(event.getDownTime(), event.getDownTime(),
                                event.getAction(), rawX, rawY, 0);
                        gesturePanel.dispatchTouchEvent(downEvent);
                        downEvent.recycle();
                    }
                    downRawX = rawX;
                    downRawY = rawY;
                    lastRawX = rawX;
                    lastRawY = rawY;
                    circleX = 0;
                    hoverX = 0;
                    circleY = 0;
                    hoverY = 0;
                    GalnoNoService.setDownTime(GalnoNoService.this, System.currentTimeMillis());
                    // The stroke starts at the down point with the same timestamp as the touch.
                    gesturePoints.add(new GesturePoint(rawX, rawY, GalnoNoService.getLastDownTime(GalnoNoService.this)));
                    swipeMode = 0;
                    firstSwipeMode = 0;
                    hiddenByUser = false;
                    active = false;
                    GalnoNoService.setBitmapCount(GalnoNoService.this, 0);
                    slotHandled = false;
                    touchStarted = true;
                    GalnoNoService.setSelectionLocked(GalnoNoService.this, false);
                    GalnoNoService.setCaptureStarted(GalnoNoService.this, false);
                    GalnoNoService.setQuickMoveHandled(GalnoNoService.this, false);
                    GalnoNoService.setCircleActive(GalnoNoService.this, false);
                    handler.removeCallbacks(GalnoNoService.getHideRunnable(GalnoNoService.this));
                    // Decided once per touch: circle selection stays off for the whole touch if
                    // the keyguard is locked.
                    circleAllowed = !ScreenUtils.isKeyguardLocked();
                    // A focused icon only stops checkIconsTask. Timers, the capture reset and the
                    // overlay dispatch below are all skipped for this down.
                    if (floatIcon.isFocused()) {
                        FooApp.mainHandler.removeCallbacks(checkIconsTask);
                        return true;
                    }
                    FloatIconView icon = floatIcon;
                    icon.moveTo(icon.getTargetX(false), layoutState.startY, false);
                    // needDownDispatch makes the first event that reaches a shown capture overlay
                    // arrive there as a synthetic down. If the overlay is not shown yet, the flag
                    // waits for a later event.
                    if (CircleOverlayView.isAvailable()) {
                        needDownDispatch = true;
                        handler.removeCallbacks(circleSelectRunnable);
                        handler.removeCallbacks(dragEndRunnable);
                        capturePoint = null;
                        dragEndRunnable.run();
                    }
                    GalnoNoService.setInAppSwitch(GalnoNoService.this, false);
                    handler.postDelayed(delayedCheckRunnable, 800L);
                    // delayedShowRunnable waits 100 ms more before deferredShowRunnable, so the
                    // total equals getLongPressDelay(). With 500 ms that is 400 + 100.
                    handler.postDelayed(delayedShowRunnable, GalnoNoService.getLongPressDelay() - 100);
                    actionHandler.clearAll();
                    if (!GalnoNoService.isGuideViewReady(GalnoNoService.this)) {
                        GalnoNoService.callRemoveGuideContainer(GalnoNoService.this);
                    }
                    // Cancels any queued refresh and runs it synchronously instead.
                    handler.removeCallbacks(GalnoNoService.getRefreshRunnable(GalnoNoService.this));
                    GalnoNoService.getRefreshRunnable(GalnoNoService.this).run();
                    currentApp = null;
                    if (ggBackEnabled || actionHandler.isRunning()) {
                        FooApp.workHandler.post(GalnoNoService.getCurrentAppUpdater(GalnoNoService.this));
                    }
                    FloatIconState state = layoutState;
                    // Edge state is taken at down and passed to detectSwipe for the whole touch.
                    startAtEdge = FloatIconView.isNearEdge(state.alpha, state.screenWidth, state.width);
                }
            }
            // Every event that did not return above reaches here, including pointer events.
            // Coordinates are converted with getScreenPoint before dispatch.
            if (GalnoNoService.getCircleOverlay(GalnoNoService.this) != null
                    && GalnoNoService.getCircleOverlay(GalnoNoService.this).isShown()) {
                Point point = GalnoNoService.computeScreenPoint(GalnoNoService.this, rawX, rawY);
                if (needDownDispatch) {
                    MotionEvent downEvent = MotionEvent.obtain(event.getDownTime(), event.getDownTime(), 0, point.x,
                            point.y, 0);
                    GalnoNoService.getCircleOverlay(GalnoNoService.this).dispatchTouchEvent(downEvent);
                    needDownDispatch = false;
                    downEvent.recycle();
                }
                WindowOverlayView overlay = actionManager;
                boolean skipCapture;
                // Only up or cancel can skip capture. Even then, with keep-in-place on and no
                // quick move, it is not skipped. Otherwise it is skipped exactly when a quick move
                // is in progress.
                if (action != 1 && action != 3
                        || !GalnoNoService.isQuickMoving(GalnoNoService.this) && GalnoNoService.isKeepInPlace(GalnoNoService.this)) {
                    skipCapture = false;
                } else {
                    FileLogger.log("handle Text " + action);
                    skipCapture = GalnoNoService.isQuickMoving(GalnoNoService.this);
                    if (skipCapture) {
                        GalnoNoService.setQuickMoveHandled(GalnoNoService.this, true);
                    }
                }
                MotionEvent overlayEvent = MotionEvent.obtain(event.getDownTime(), event.getDownTime(), event.getAction(),
                        point.x, point.y, 0);
                // On release, an unconfirmed rectangle resets CaptureTracker and skips capture for
                // this dispatch.
                if (overlayEvent.getAction() == MotionEvent.ACTION_UP || overlayEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    if (!skipCapture && GalnoNoService.isGuideViewReady(GalnoNoService.this)) {
                        GalnoNoService.getGuideView(GalnoNoService.this).onTouchEnd();
                    }
                    if (!GalnoNoService.getCircleOverlay(GalnoNoService.this)
                            .isValidRect(GalnoNoService.getCircleOverlay(GalnoNoService.this).getRect())) {
                        FooAccessibilityService.getInstance();
                        skipCapture = true;
                    }
                }
                // Capture is disabled only around this one dispatch and turned back on after it.
                if (skipCapture) {
                    GalnoNoService.getCircleOverlay(GalnoNoService.this).setScreenCaptureEnable(false);
                }
                GalnoNoService.getCircleOverlay(GalnoNoService.this).dispatchTouchEvent(overlayEvent);
                overlayEvent.recycle();
                if (skipCapture) {
                    GalnoNoService.getCircleOverlay(GalnoNoService.this).setScreenCaptureEnable(true);
                    if (GalnoNoService.isQuickMoving(GalnoNoService.this)) {
                        // iconY is read before the dialog opens, so confirming restores that
                        // height. Confirm applies it only when quickMoveIcon is on; otherwise it
                        // opens that setting.
                        if (AppSettings2.getInstance().getBoolean("quickMoveHintDlg", true)) {
                            floatIcon.getLayoutParamsX();
                            int iconY = floatIcon.getLayoutParamsY();
                            GalnoNoService.this.dismissDragHint();
                            QuickMoveIconDialog dialog = new QuickMoveIconDialog(GalnoNoService.this, null);
                            dialog.setDefaultNegativeButton();
                            dialog.setPositiveButton(com.galnono.android.galnono.fvvideoplayer.R.string.button_confirm,
                                    new View.OnClickListener() {
                                @Override
                                public void onClick(View clickedView) {
                                    dialog.dismiss();
                                    if (AppSettings2.getInstance().getBoolean("quickMoveIcon", true)) {
                                        floatIcon.getLayoutParams().y = iconY;
                                        GalnoNoService.dispatchAction(GalnoNoService.this, 3, false);
                                        return;
                                    }
                                    actionHandler.closeDialog("quickMoveIcon");
                                }
                            });
                            dialog.show();
                        } else {
                            GalnoNoService.dispatchAction(GalnoNoService.this, 3, false);
                        }
                        GalnoNoService.setCircleActive(GalnoNoService.this, false);
                        GalnoNoService.updateIconVisibility(GalnoNoService.this, 0);
                    } else {
                        GalnoNoService.this.dismissDragHint();
                    }
                }
            } else if ((action == 1 || action == 3) && GalnoNoService.isGuideViewReady(GalnoNoService.this)) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        GalnoNoService.getGuideView(GalnoNoService.this).refresh();
                    }
                });
            }
            // Every event is consumed.
            return true;
        }
    }
    public static boolean sServiceStarted;
    private static int sLongPressDelay;
    private static int sEdgeSwipeDistance;
    private int iconSizeLevel;
    Point capturePoint = null;
    private int iconMargin = 0;
    int downRawX = 0;
    int downRawY = 0;
    int lastRawX = 0;
    int lastRawY = 0;
    int recognizedGesture = 0;
    boolean isMoved;
    private boolean inActiveScreen;
    int swipeDirection;

    // Set while the service waits to be stopped and started again once the main UI disconnects.
    // Members that the merged pieces call but none of them declared; bodies follow their callers.

    /** The service is the context of the overlay views until the accessibility service offers its own (rebuildViews). */
    private void initIconWindows() {
        appContext = this;
        windowContext = this;
    }

    /** Builds the small overlays beside the icon: the touch-point marker (circleFrame, iconImage), the avatar view and the action hint. They are added to windows when used. */
    private void initFloatViews() {
        int type = AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        int flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        iconImage = new ImageView(this);
        iconImage.setImageResource(R.drawable.circle_focus);
        iconImage.setVisibility(View.INVISIBLE);
        circleFrame = new FrameLayout(this);
        circleFrame.addView(iconImage, new FrameLayout.LayoutParams(dockOffset, dockOffset));
        circleFrameParams = dockLayoutParams = new WindowManager.LayoutParams(dockOffset, dockOffset, type, flags, PixelFormat.TRANSLUCENT);
        dockLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        avatarView = new CircleImageView(this);
        avatarView.setVisibility(View.GONE);
        backgroundLayoutParams = new WindowManager.LayoutParams(layoutState.width, layoutState.width, type, flags, PixelFormat.TRANSLUCENT);
        backgroundLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        actionHintView = new CircleImageView(this);
        int hintSize = ViewDimens.toPixels(this, 24);
        actionHintParams = new WindowManager.LayoutParams(hintSize, hintSize, type, flags, PixelFormat.TRANSLUCENT);
        actionHintParams.gravity = Gravity.TOP | Gravity.LEFT;
    }

    private void initInputMethodObserver() {
        registerImeObserver();
    }

    /** REFRESH_ICON_TYPE with readd_icon: both icon windows are added again and the side is re-applied. */
    void addFloatIcon() {
        leftIcon.updateWindow();
        rightIcon.updateWindow();
        switchActiveIcon(floatIcon.isLeftSide());
    }

    /** The guide is drawn around the icon, so a detached icon window is added first. */
    private void addGuideContainer() {
        floatIcon.updateWindow();
    }

    /** icon_alpha is a transparency percent: 30 gives alpha 0.7, applied through the default style. */
    private void applyAlpha(int alpha) {
        layoutState.alpha2 = (100 - alpha) / 100f;
        handler.post(iconResetRunnable);
    }

    static void applyCallback(GalnoNoService s, boolean fullscreen, DataCallback callback) {
        s.startScreenShotWithCallback(fullscreen, callback);
    }

    private void applyExpandState(boolean expanded) {
        leftIcon.setExpanded(expanded);
        rightIcon.setExpanded(expanded);
    }

    private void cancelIconStyleUpdate() {
        if (clearRunnable != null) FooApp.mainHandler.removeCallbacks(clearRunnable);
    }

    private void cancelPendingHide() {
        if (handler != null) {
            handler.removeCallbacks(hideRunnable);
            handler.removeCallbacks(hideCheckRunnable);
        }
        cancelIconStyleUpdate();
    }

    private void clearPending() {
        if (handler != null) handler.removeCallbacksAndMessages(null);
    }

    private void clearTouchState() {
        longPressed = false;
        longPressStarted = false;
        dragging = false;
    }

    /** Without adb the clipboard is watched through ClipboardMonitorActivity. */
    void checkClipboardMonitor() {
        startClipboardMonitor();
    }

    /** A quick-app ring slot that a second finger tapped; -1 is no slot. */
    private boolean checkState(int slot) {
        return slot >= 0;
    }

    /** A second-finger tap on the ring was handled, so the pending long press of the icon is dropped. */
    static void onFloatIconReady(GalnoNoService s) {
        s.handler.removeCallbacks(s.delayedShowRunnable);
        s.handler.removeCallbacks(s.deferredShowRunnable);
    }

    static void openAppAt(GalnoNoService s, int index) {
        s.appContainer.openSlot(index);
    }

    private void clearCaptureOverlay() {
        if (circleController != null) circleController.hidePanel();
    }

    /** The capture stays ready for another selection (screen_capture_keep_icon): the icon only stops rotating. */
    private void showCaptureUi() {
        floatIcon.restoreIcon();
        floatIcon.requestRefresh();
    }

    /** Ends the capture UI: overlay removed, icon restored and shown. */
    public void restoreCaptureIcon() {
        clearCaptureOverlay();
        floatIcon.restoreIcon();
        setWindowViewsShown(true);
    }

    public void onCaptureFinished() {
        isCapturing = false;
        restoreCaptureIcon();
    }

    /** Neither root capture nor a MediaProjection grant is available. */
    public boolean needsCapturePermission() {
        return !AppSettings2.getInstance().isRootCapture() && !MediaProjectManager.getInstance().hasProjection();
    }

    private void refreshCircleOverlay() {
        createExtraPanel().rebuildController();
    }

    private void dismissDragHint() {
        if (actionHintShown) {
            AndroidUtils.removeViewSafe(windowManager, actionHintView);
            actionHintShown = false;
        }
    }

    /** From API 29 the float windows of the main process are hidden before a panel covers the screen. */
    private void dismissFloatingWindows() {
        sendBroadcast(new BroadcastIntent("android.intent.action.HIDE_ALL_FLOAT_WINDOW"));
    }

    /** While the screen is locked the icon follows the show-on-lock-screen rule. */
    private boolean isAutoHideEnabled(boolean whileLocked) {
        return whileLocked && ScreenUtils.isKeyguardLocked();
    }

    private void moveIcon(int x, int y) {
        floatIcon.moveTo(x, y, true);
    }

    /** Moves the icon to the point picked in the icon position dialog and stores it. */
    private void positionIconAt(Point point) {
        layoutState.startX = point.x;
        layoutState.startY = point.y;
        saveIconPosition(point.x, point.y);
        reinitIcons(point.x <= (layoutState.screenWidth - layoutState.width) / 2);
    }

    /** The app ring is built asynchronously; the callback hears when it is ready. */
    private void initAppPanelAsync(boolean show, DataCallback callback) {
        appPanelCallback = callback;
        appPanelRunnable = () -> {
            if (show) initCircleContainer();
            if (appPanelCallback != null) appPanelCallback.onData(Boolean.TRUE, null);
        };
        handler.post(appPanelRunnable);
    }

    static CircleOverlayView getMainIconHelper(GalnoNoService s) {
        return s.createExtraPanel();
    }

    /** DoodleManager redraws the icon image after a doodle change. */
    static Runnable getNavAdjustTask(GalnoNoService s) {
        return s.iconResetRunnable;
    }

    static void handleLayoutEvent(GalnoNoService s, int event) {
        s.refreshLayoutNow();
    }

    /** The display changed (main process): screen size is read again and the icon placed for it. */
    private void refreshScreen(int mode) {
        Point size = getScreenSize(this);
        layoutState.screenWidth = size.x;
        layoutState.screenHeight = size.y;
        refreshIconPosition();
    }

    /** Pushes the changed window types of the hint and marker windows. */
    private void refreshWindowParams() {
        if (actionHintShown) AndroidUtils.updateViewSafe(windowManager, actionHintView, actionHintParams);
        if (circleFrame.isAttachedToWindow()) AndroidUtils.updateViewSafe(windowManager, circleFrame, circleFrameParams);
    }

    private void refreshHideState() {
        switchActiveIcon(floatIcon.isLeftSide());
    }

    public void resetIdleTimeout() {
        lastTouchTime = System.currentTimeMillis();
    }

    private void showActionHint() {
        updateIconVisibility(lastActionId);
    }

    /** Opens the permission page for the given display flags (16 capture, 17 region recording through accessibility). */
    public void showPermissionGuide(int descRes, int displayFlag) {
        if (ggBackEnabled) actionHandler.sendTwoFlags(true, true);
        PermissionRequestActivity.startPermissionActivity(this, descRes == 0 ? null : ResourceUtil.getString(descRes), Boolean.FALSE, displayFlag, false);
    }

    /** Action 14/33: the main window is shown (33 from a shortcut, which opens it directly). */
    private void showMainWindow(boolean direct, boolean animate) {
        actionHandler.setFlag(direct);
    }

    /** Starts drawing a gesture on the gesture panel once the long press has begun. */
    static void startGesture(GalnoNoService s, int mode) {
        if (s.gesturePanel != null && !s.gesturePanelAdded) {
            AndroidUtils.addViewToWindow(s.windowManager, s.gesturePanel, s.gestureLayoutParams);
            s.gesturePanelAdded = true;
        }
    }

    void updateCircleContainer() {
        if (appContainer != null) appContainer.refresh(null);
    }

    private void updateFullScreenState() {
        refreshIconState();
    }

    private void updateFloatWindow() {
        floatIcon.updateWindow();
    }

    /** Performs a recorded gesture through the accessibility service: points are x, y pairs. */
    public void performGesture(int[] points, long duration, boolean twice, DataCallback callback) {
        FooAccessibilityService service = FooAccessibilityService.getInstance();
        if (service == null || points == null || points.length < 2) {
            if (callback != null) callback.onData(Boolean.FALSE, null);
            return;
        }
        android.graphics.Path path = new android.graphics.Path();
        path.moveTo(points[0], points[1]);
        for (int i = 2; i + 1 < points.length; i += 2) path.lineTo(points[i], points[i + 1]);
        android.accessibilityservice.GestureDescription.Builder builder = new android.accessibilityservice.GestureDescription.Builder();
        builder.addStroke(new android.accessibilityservice.GestureDescription.StrokeDescription(path, 0, Math.max(1L, duration)));
        if (twice) builder.addStroke(new android.accessibilityservice.GestureDescription.StrokeDescription(path, Math.max(1L, duration) + 100L, Math.max(1L, duration)));
        boolean sent = service.dispatchGesture(builder.build(), new AccessibilityService.GestureResultCallback() {
            @Override
            public void onCompleted(android.accessibilityservice.GestureDescription gesture) {
                if (callback != null) callback.onData(Boolean.TRUE, null);
            }

            @Override
            public void onCancelled(android.accessibilityservice.GestureDescription gesture) {
                if (callback != null) callback.onData(Boolean.FALSE, null);
            }
        }, null);
        if (!sent && callback != null) callback.onData(Boolean.FALSE, null);
    }

    void onExit() {
        dismissCircleGuide();
    }

    /** A first quick tap starts the double-tap window; the hint for the single tap is shown meanwhile. */
    private void onFirstTap() {
        updateIconVisibility(6);
    }

    private void onTwoFingerTap() {
        dispatchKeyCode(9);
    }

    // Called from other classes.

    public void onMainUiConnected() {
        actionHandler.sendLayout(floatIcon.getTargetX(false), layoutState.startY, layoutState.isHidden);
        actionHandler.sendFourParams(layoutState.defaultHeight, layoutState.getHeight2(), isInCircleMode, layoutState.getEffectiveHeight());
    }

    /** A newly attached icon window: a screenshot guide follows it. */
    public void onIconAttached() {
        if (guideContainer != null) guideContainer.onLayoutChanged();
    }

    /** The zoom view of the capture panel is up; the icon window is put back above it. */
    public void onZoomViewShown() {
        floatIcon.reattach();
    }

    public void onScreenShotGuideShown() {
        handler.post(() -> {
            if (guideContainer != null) guideContainer.positionScreenShot(true);
        });
    }

    public void onPanelHidden() {
        setWindowViewsShown(true);
    }

    public void showSettingPage(int page) {
        actionHandler.setIntValue(page);
    }

    public void updateState() {
        refreshIconState();
    }

    static void setFullScreenMode(GalnoNoService s, boolean value) {
        s.fullScreen = value;
    }

    static boolean isOverlayReady(GalnoNoService s) {
        return s.forceShow;
    }

    static void setDownSwipeShortDistance(int value) {
        downSwipeShortDistance = value;
    }

    static void setVibrationLevel(int value) {
        sLastHeight = value;
    }

    public static boolean restartPending;
    // Static accessors that the runnables, listeners and inner classes above go through.
    static CircleOverlayView getCircleOverlay(GalnoNoService s) { return s.circleController; }
    static View getOverlayView(GalnoNoService s) { return s.panelView; }
    static WindowManager.LayoutParams getTopDetectParams(GalnoNoService s) { return s.panelLayoutParams; }
    static void dispatchAction(GalnoNoService s, int action, boolean flag) { s.dispatchAction(action, flag); }
    static void dispatchKeyCode(GalnoNoService s, int id) { s.dispatchKeyCode(id); }

    // Runs the action bound to gesture item id (7 drag, 8 long press, ...); an unbound id does nothing.
    public void dispatchKeyCode(int id) {
        GestureConfig.GestureItem item = GestureConfig.findItem(id);
        if (item != null) {
            performAction(item.action, item, null, null);
        }
    }
    static CircleOverlayView getCandidateController(GalnoNoService s) { return s.circleController; }
    static CircleOverlayView getCandidateWindow(GalnoNoService s) { return s.circleController; }
    static FloatIconView getFloatIconConfig(GalnoNoService s) { return s.floatIcon; }
    static int getGestureMode(GalnoNoService s) { return s.dragCount; }
    static FloatIconView getGuideFloat(GalnoNoService s) { return s.floatIcon; }
    static CircleGuideContainer getGuideView(GalnoNoService s) { return s.guideContainer; }
    static boolean isGuideViewReady(GalnoNoService s) { return s.guideContainer != null && s.guideContainer.isShown(); }
    static Runnable getHideRunnable(GalnoNoService s) { return s.hideRunnable; }
    static Runnable getIdleRunnable(GalnoNoService s) { return s.clearRunnable; }
    static Runnable getSingleClickRunnable(GalnoNoService s) { return s.resetRunnable; }
    static Runnable getPasteHideRunnable(GalnoNoService s) { return s.dismissRunnable; }
    static Runnable getUpdateRunnable(GalnoNoService s) { return s.updateRunnable; }
    static void setAfterLayoutTask(GalnoNoService s, Runnable task) { s.updateRunnable = task; }
    static void setPendingTask(GalnoNoService s, Runnable task) { s.pendingTask = task; }
    static View getRootView(GalnoNoService s) { return s.rootView; }
    static void setGuideView(GalnoNoService s, View view) { s.rootView = view; }
    static ArrayList getItemList(GalnoNoService s) { return s.itemList; }
    static int getLoadRetryCount(GalnoNoService s) { return s.loadRetryCount; }
    static void setLoadRetryCount(GalnoNoService s, int count) { s.loadRetryCount = count; }
    static int getLongPressCount(GalnoNoService s) { return s.clickCount; }
    static void setTapCount(GalnoNoService s, int count) { s.clickCount = count; }
    static void setLongPressCount(GalnoNoService s, int count) { s.clickCount = count; }
    static int getPanelState(GalnoNoService s) { return s.menuState; }
    static AppCache.AppItem getSelectedApp(GalnoNoService s) { return s.pendingCallback; }
    static void setSelectedApp(GalnoNoService s, AppCache.AppItem app) { s.pendingCallback = app; }
    static void setSelectedActionId(GalnoNoService s, int id) { s.pendingFlags = id; }
    static void setSelectedShortcut(GalnoNoService s, String shortcut) { s.pendingPackage2 = shortcut; }
    static void setSelectedWidget(GalnoNoService s, int id) { s.lastRotation = id; }
    static void setOpenInNewWindow(GalnoNoService s, boolean newWindow) { s.pendingFlag = newWindow; }
    static void setAppBadge(GalnoNoService s, String badge) { s.pendingPackage3 = badge; }
    static void setLinkTarget(GalnoNoService s, String target) { s.pendingPackage = target; }
    static void setLinkExtra(GalnoNoService s, String extra) { s.lastLabel = extra; }
    static void setLinkLabel(GalnoNoService s, String label) { s.lastTitle = label; }
    static CircleOverlayView getTipsManager(GalnoNoService s) { return s.circleController; }
    static boolean isDragging(GalnoNoService s) { return s.isDragging; }
    static void setDragging3(GalnoNoService s, boolean value) { s.hiddenByApp = value; }
    static boolean isGuideShown(GalnoNoService s) { return s.isGuideShown; }
    static void setGuideShown2(GalnoNoService s, boolean shown) { s.isGuideShown = shown; }
    static void setGuideShown(GalnoNoService s, boolean shown) { s.guideShown = shown; }
    static boolean isGestureActive(GalnoNoService s) { return s.gestureStarted; }
    static void setGestureStarted(GalnoNoService s, boolean started) { s.gestureStarted = started; }
    static boolean isInputShown(GalnoNoService s) { return s.inputShown; }
    static void setInputShown(GalnoNoService s, boolean shown) { s.inputShown = shown; }
    static boolean isLongPressing(GalnoNoService s) { return s.longPressed; }
    static boolean isMoveToTop(GalnoNoService s) { return s.captureRunning; }
    static void setMoveToTop(GalnoNoService s, boolean running) { s.captureRunning = running; }
    static boolean isServiceRunning(GalnoNoService s) { return s.serviceStarted; }
    static boolean isQuickMoving(GalnoNoService s) { return s.iconMoving; }
    static void setQuickMoveIcon(GalnoNoService s, boolean move) { s.iconMoving = move; }
    static boolean isKeepInPlace(GalnoNoService s) { return s.isMoved; }
    static void setQuickMoveHandled(GalnoNoService s, boolean handled) { s.isMoved = handled; }
    static boolean isCircleTriggered(GalnoNoService s) { return s.circleFromGesture; }
    static boolean isCircleVisible(GalnoNoService s) { return s.circleShown; }
    static void setCircleActive(GalnoNoService s, boolean active) { s.circleShown = active; }
    static void setCircleSelecting(GalnoNoService s, boolean selecting) { s.circleSelecting = selecting; }
    static boolean isCircleEditing(GalnoNoService s) { return s.circleSelecting; }
    static boolean isGuideMode(GalnoNoService s) { return s.isGuideShowing(); }
    static boolean isWaitingForResult(GalnoNoService s) { return s.isCapturing; }
    static void setResultWaitStart(GalnoNoService s, long time) { if (s.eventListener != null) s.eventListener.checkStartTime = time; }
    static boolean isAppInForeground(GalnoNoService s) { return s.inActiveScreen; }
    static boolean isDoubleClickEnabled(GalnoNoService s) { return s.isDragging; }
    static boolean isEdgeSwipeEnabled(GalnoNoService s) { return s.dockEnabled; }
    static void setDockFlag(GalnoNoService s, boolean flag) { s.dockEnabled = flag; }
    static void setAnimating(GalnoNoService s, boolean value) { s.animating = value; }
    static void setCurrentApp(GalnoNoService s, String app) { s.currentApp = app; }
    static void setHiddenByUser(GalnoNoService s, boolean hidden) { s.hiddenByUser = hidden; }
    static void setIconId(GalnoNoService s, int id) { s.topDetectMode = id; }
    static void setLastIconResId(GalnoNoService s, int id) { s.actionHintRes = id; }
    static void setLayoutDirty(GalnoNoService s, boolean dirty) { s.layoutChanged = dirty; }
    static void setLayoutPending(GalnoNoService s, boolean pending) { s.layoutPending = pending; }
    static void setRotationState(GalnoNoService s, int state) { s.lastRotation = state; }
    static void setSelectionLocked(GalnoNoService s, boolean locked) { s.touchLocked = locked; }
    static void setTouchTime(GalnoNoService s, int time) { s.lastTouchMode = time; }
    static int getGuideOffsetX(GalnoNoService s) { return s.savedX; }
    static void setGuideOffsetX(GalnoNoService s, int visibility) { s.savedX = visibility; }
    static int getLastY(GalnoNoService s) { return s.savedY; }
    static void setLastX(GalnoNoService s, int visibility) { s.savedY = visibility; }
    static int getIconCount(GalnoNoService s) { return s.iconX; }
    static void setIconStyle(GalnoNoService s, int visibility) { s.iconX = visibility; }
    static void updateIconBounds(GalnoNoService s, int x, int y) { s.saveIconPosition(x, y); }
    static void triggerIconRefresh(GalnoNoService s) { s.refreshIconState(); }
    static void notifyCircleShown(GalnoNoService s) { s.circleShown = true; }
    static void notifyStateChange(GalnoNoService s) { s.refreshIconVisibility(); }
    static void finishDrag(GalnoNoService s) { s.dragging = false; }
    static void finishTouch(GalnoNoService s) { s.dragging = false; }
    static void resetTouchState(GalnoNoService s) { s.longPressed = false; s.longPressStarted = false; }
    static void refreshGesturePanel(GalnoNoService s) { if (s.gesturePanel != null) s.gesturePanel.clear(false); }
    static int getTextColor() { return textIconRes; }
    static int getPasteColor() { return pasteIconRes; }
    static int getScreenshotColor() { return screenshotIconRes; }
    static int getPictureColor() { return windowPictureIconRes; }
    static int getLongPressDelay() { return sLongPressDelay; }
    static int getEdgeSwipeThreshold() { return sEdgeSwipeDistance; }
}

/*
 * Hosts the app's main overlay window inside a long-lived service and bridges it to the separate
 * floating-icon side, reached through remoteService. Showing and hiding go through
 * performSwitchToMain and performSwitchToIcon. Each one animates the view, sets isSwitching while
 * it runs, and after a hide either arms the stop alarm or starts the terminal check that can end
 * in exitTask. Requests that expect an answer get an id from actionIdCounter or consumerIdCounter,
 * and their callbacks wait in actionCallbacks or consumerMap; canExit refuses to end the process
 * while either map holds an entry. Window geometry is saved per orientation under land_ or port_
 * keys, read back by loadWindowRect and copied into windowParams by applyWindowRect. initService,
 * called once from onCreate, creates the window, the float window manager, the worker looper and
 * the clipboard listener, and most other methods depend on it having run.
 */
package com.galnono.android.galnono;

import app.ai.AiChatTask;
import app.ai.AppInitializer;
import app.action.ActionParser;
import app.agent.JsExecutor;
import app.notify.ForegroundNotifier;
import task.ProgressHandle;
import android.accessibilityservice.AccessibilityService;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.LocalSocket;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.TextView;

import com.galnono.android.BootReceiverMainui;
import com.galnono.android.FooActionReceiver;
import com.galnono.android.FvVersionAnimView;
import com.galnono.android.KeepNetworkActivity;
import com.galnono.android.clipboard.FVClipboardItem;
import com.galnono.android.fooclasses.FolderImageView;
import com.galnono.android.galnono.ai.history.ChatHistorySession;
import com.galnono.android.galnono.fvprocess.BootReceiverFV;
import com.galnono.android.galnono.fvprocess.FooInputMethodService;
import com.galnono.android.galnono.screencapture.ScreenRecoderCamera;
import com.galnono.android.galnono.screencapture.ScreenRecoderEditPanel;
import com.galnono.android.galnono.settings.FooSetting;
import com.galnono.android.galnono.settings.FooSettingClipboard;
import com.galnono.android.galnono.ui.ClipboardFloatUI;
import com.galnono.android.galnono.ui.FooFloatWndUI;
import com.galnono.android.galnono.ui.FooMainWndUI;
import com.galnono.android.galnono.window.WindowActivity;
import com.galnono.android.keywords.KeywordList;



import com.galnono.android.AppSettings2;
import com.galnono.android.BroadcastIntent;
import com.galnono.android.FooApp;
import com.galnono.android.LocalSocketService;
import com.galnono.android.MainUiListener;
import com.galnono.android.dialog.BaseDialog;
import com.galnono.android.dialog.MessageDialog;
import com.galnono.android.galnono.window.WindowItem;
import com.galnono.android.theme.nightmode.NightModeHelper;
import com.galnono.android.RectText;
import com.galnono.android.gesture.OcrLanguages;
import com.galnono.android.simpleorm.OrmDatabase;
import com.galnono.android.galnono.ai.BasePanel;
import com.galnono.android.galnono.screencapture.ScreenRecordResultWindow;
import com.galnono.android.galnono.ocr.ocrresult.OcrResultCallback;
import com.galnono.android.clipboard.ClipboardMgr;
import com.galnono.android.StoragePaths;
import app.accessibility.AccessServiceManager;
import app.accessibility.PermissionUtils;
import app.analytics.AnalyticsManager;
import app.backup.FileActions;
import app.capture.ImageCandidate;
import app.document.DocumentRWUtil;
import app.file.ui.HomeFilePlugin;
import app.filetype.HistoryCache;
import app.gif.GifCreatorManager;
import app.gif.GifResultDialog;
import app.history.BookmarkDatabase;
import app.item.FileItem2;
import app.media.ScanHelper;
import app.permission3.PermissionResultListener;
import app.util2.FreeFormUtils;
import app.util2.ImageUtils;
import app.util2.NetworkUtil;
import app.util2.PackageUtils;
import app.util2.RootShell;
import app.util2.WatermarkHelper;
import app.videoedit.MusicEditorManager;
import app.videoedit.VideoPanelManager;
import app.workflow3.Event;
import callback.StatusCallback;
import com.galnono.android.adb.AdbStreamServer;
import honor.HonorManager;
import usb.DeviceManager;
import workflow.WorkflowManager;
import workflow.WorkflowManager2;
import workflow3.Text;
import app.config.GestureConfig;
import app.config.FixedAppStore;
import app.config.QuickAccessManager;
import app.config.NotifyConfig;
import app.picker.ActionPicker;
import app.ai2.AiSession;
import app.ai2.ChatListener;
import app.search2.WeChatSearchHelper;
import app.util2.PathUtils2;
import app.search3.SearchEngineItem;
import app.permission2.PermissionManager;
import android.view.WindowInsets;
import android.widget.EditText;
import android.widget.Toast;

import accessibility.input.ActionList;
import app.capture.CandidateData;
import app.config.AppHideConfig;
import app.drag.PluginMenu;
import app.model.FloatWindow;
import app.model.FloatWindowManager;
import app.model.InputWindow;
import app.model.TaskContext;
import app.model.WindowContent;
import app.model.WindowPlugin;
import app.monitor.ActionHandler;
import app.search3.LoadCallback;
import app.search3.SearchEngine;
import app.search3.SearchManager;
import app.theme.ThemeLayoutInflater;
import app.theme.ThemeManager2;
import app.translate.TranslateEngine;
import app.util2.AndroidUtils;
import app.util2.AndroidVersion;
import app.util2.AppCache;
import app.util2.NotificationUtils;
import app.util2.DeviceUtils;
import app.util2.ScreenUtils;
import com.galnono.android.galnono.settings.FloatIconSettings;
import app.util2.StoragePermissionUtil;
import app.httpserver.FileStreamServer;
import app.netdisk.dialog.EditListDialog;
import app.playlist.ui.MusicPlugin;
import app.util2.BinaryBundle;
import app.util2.LogUtil;
import app.util2.ResourceUtil;
import app.util2.StreamUtils;
import app.util2.ToastUtils;
import app.util2.TypedMap;
import app.util2.ViewDimens;
import app.view.ExitListener;
import app.items.AppItem;
import app.items.BookmarkItem;
import app.items.LinkShortcut;
import app.items.PathItem;
import app.items.Shortcut;
import app.items.ShortcutItem;
import app.items.WidgetShortcut;
import app.config.ShortcutGroupCache;
import app.file.ui.FilePlugin;
import app.util2.ArrayUtils;
import app.util2.CharSet;
import app.util2.DisplayUtil;
import app.util2.FileUtils;
import app.web.WebPlugin;
import app.widget.SysWidgetManager;
import com.galnono.android.galnono.ui.ClipboardPlugin;
import com.galnono.android.modules.note.NotePlugin;
import com.galnono.android.plugin.PluginBase;
import com.galnono.android.plugin.PluginManager;
import app.ocr3.PlatformOcrEngine;
import com.galnono.android.galnono.ocr.ocrresult.OcrResultPanel;
import resultpanel.BaseResultPanel;
import com.galnono.android.galnono.ocr.ocrresult.TextResultDialog;
import callback.DataCallback;
import callback.DismissListener2;
import callback.ReceiverCallback;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;



import app.util2.TypedMap;


/**
 * Service behind the main floating window. It owns the WindowManager window (mainWindow with
 * windowParams) and keeps the content view in mainView. Most work goes to the remote side through
 * remoteService, and nearly every remote call swallows its exception, so those calls do nothing
 * while remoteService is null. The running instance is read back through getInstance from LocalSocketService.instance.
 */
public class FVMainUIService extends LocalSocketService {
    static final String TAG;
    /**
     * Written by updateIconPosition: true when the main icon's x lies left of the screen's
     * horizontal middle. performSwitchToIcon uses it to pick the slide direction: one view width
     * to the right when set, one width to the left otherwise.
     */
    public static boolean isLeftSide;
    /**
     * Set only by startInProcess. While it is true, addMainWindow attaches nothing, so a service
     * created that way shows its window only through performSwitchToMain.
     */
    protected static boolean inProcess;
    /**
     * Opacity factor for the float windows, taken from the float_window_alpha percentage. The
     * default 20 gives (100 - 20) / 100 = 0.8, 0 gives 1.0 and 100 gives 0. It is 1.0 until
     * initService or updateWindowAlpha reads the setting.
     */
    public static float windowAlpha;
    /**
     * Work to run once the main view is up, set by searchContent, both openUrl forms and
     * translateWithEngine. runPendingTask posts and clears it only when the view is already in the
     * foreground. Otherwise the runnable stays here while a switch to the main view is requested.
     */
    Runnable pendingRunnable;
    /**
     * Read when the configuration changes and by restoreWindowType and setOverlayType, which hide
     * its preview or pass the polling state to it. Each use is guarded by a null check.
     */
    ScreenRecordResultWindow floatPanel;
    GifResultDialog overlayPanel;
    VideoToGifTask dragHelper;
    /**
     * Created by initClipboardFloatView for clipboardWindow. The FloatWindowManager override of
     * removeWindow nulls it together with that window, so the next showClipboardFloat builds both
     * again.
     */
    ClipboardFloatUI clipboardFloatView;
    private ClipboardFloatUI.ClipboardActionListener clipboardListener;
    /**
     * Created lazily by showClipboardFloat with FLAG_NOT_FOCUSABLE added to its parameters.
     */
    FooFloatWndUI clipboardWindow;
    /**
     * Root overlay window inflated in initService. isMaximized reads its isRefreshable state, and
     * addMainWindow or performSwitchToMain attach it to windowManager.
     */
    public FooMainWndUI mainWindow;
    /**
     * Content view found inside mainWindow. recreateMainView inflates a new one and assigns it
     * here only after the new view is fully set up.
     */
    public GalnoNoMainUI mainView;
    /**
     * The same LayoutParams object as mainWindow.wndParams, not a copy, so every change to x, y,
     * size, flags or type made here is what the next layout or re-add of mainWindow uses.
     */
    WindowManager.LayoutParams windowParams;
    private WindowManager windowManager;
    /**
     * Returned from onBind. openShortcutItem and mainUiListener also call it directly inside this
     * process.
     */
    private IMainUIService.Stub binder = new MainUiStub(this);
    /**
     * Status bar height read in the constructor. updateTopPadding uses it as the blank top padding
     * for a maximized window that is not full screen.
     */
    public int defaultPadding;
    public int paddingTop;
    public int paddingBottom;
    public boolean pendingStart;
    /**
     * True only after AndroidUtils.addViewToWindow reported success. isReady and
     * updateWindowLayout both require it, and performSwitchToMain retries the add while it is
     * false.
     */
    public boolean windowAdded;
    /**
     * Last engine picker opened by selectAiEngine, selectTranslateEngine or selectSearchEngine.
     * onBackPressed closes it before any panel.
     */
    private BaseDialog currentDialog;
    private TextView clipboardTimerText;
    /**
     * Seconds left before the clipboard float closes itself. showClipboardFloat reloads it from
     * clipboard_hide_time on every show, and the countdown task lowers it by one each second.
     */
    private int clipboardCountdown;
    private Runnable clipboardCountdownTask;
    /**
     * Display size from the default display. initService reads it first and onConfigurationChanged
     * updates it. Orientation is decided by comparing the two values, so a square display counts
     * as portrait.
     */
    public int screenWidth;
    public int screenHeight;
    /**
     * Handler on the looper of the thread that runs initService. It is null until then, so tasks
     * built in the constructor only reach it when they run.
     */
    Handler mainHandler;
    /**
     * Holds the main icon position reported by remoteService.getOffsets(). Plugin float icons are
     * placed from it.
     */
    Point mainIconPosition;
    public boolean inputPaused;
    /**
     * unregisterRemote removes the current remoteService from this list before clearing the field.
     */
    RemoteCallbackList remoteCallbacks;
    /**
     * Link to the floating-icon side. While it is null, each call through it throws inside its own
     * try block and is ignored, and reads fall back to 0, false or null.
     */
    GalnoNoServiceCallback remoteService;
    ClipboardManager clipboardManager;

    /**
     * Built in initService. registerClipboardListener attaches it to the system clipboard except
     * in the standalone app.
     */
    public ClipboardManager.OnPrimaryClipChangedListener clipChangeListener;
    /**
     * A temporary float window. onConfigurationChanged dismisses it and clears
     * ActionPicker.dialogShowing with it.
     */
    FooFloatWndUI tempFloatWindow;
    private ReceiverCallback receiverCallback;
    OcrResultPanel searchPanel;
    /**
     * The single open text result panel. showTextResult and translateTextWith confirm it closed
     * before replacing it.
     */
    private TextResultDialog ocrResultPanel;
    BasePanel chatPanel;
    PlatformOcrEngine pendingCallback;
    public Runnable exitTask;
    /**
     * Self-reposting exit check; each failed check forces a garbage collection and tries again 30
     * s later. scheduleTerminalCheck removes any queued copy before posting, so only one chain
     * runs at a time.
     */
    Runnable terminalCheckTask;
    /**
     * Pending broadcast for the STOP_MAINUI alarm. It is non-null only between scheduleStop and
     * cancelStopIntent.
     */
    PendingIntent stopIntent;
    /**
     * True while a switch animation runs. The home-key and recents handlers ignore events while it
     * is set, and the draw filter draws nothing during that time.
     */
    boolean isSwitching;
    /**
     * Set once by initService and cleared by the next performSwitchToMain, where it can force a
     * relayout of a window that is already attached.
     */
    boolean needsRelayout;
    /**
     * Locale at initService time. onConfigurationChanged compares incoming locales with it and
     * replaces it when the language changes. applyLocale(null) restores it.
     */
    Locale savedLocale;
    /**
     * Records whether the main view was in the foreground when a permission request began, so
     * onDismiss of the permission listener knows whether to show it again.
     */
    boolean isForeground;
    /** A ROM whose system dialogs (the shade) stay over a launched app: ScreenCaptureRunnable closes them. */
    private boolean specialRom;
    /** Full storage access as last seen; a change rebuilds the UI on the next show. */
    private boolean storageGranted;

    /**
     * Same refresh as onMediaUnmounted without a path: storage entries and volumes are reloaded,
     * then plugins and devices unless FooApp.pluginReloadDisabled is set.
     */
    Runnable usbUpdateTask;
    /**
     * One shared instance. Each USB event overwrites its packageNames, and removeCallbacks on it
     * cancels an install that was deferred by 2 s.
     */
    PluginInstallTask pluginInstallTask;
    /**
     * Added to DeviceManager in initService unless FooApp.pluginReloadDisabled is set, and removed
     * in onDestroy.
     */
    private DeviceManager.DeviceListener usbListener;
    private boolean clipboardFloatViewShown;
    /**
     * Passed to mainView.onHide when the view collapses. It also decides what follows the hide:
     * false schedules the exit check after 5 s, true only arms the stop alarm. A show that comes
     * with new arguments resets it to false.
     */
    boolean keepContext;
    /** Set while the main view is hidden because a call is ringing; the idle state shows it again. */
    boolean hiddenByCall;
    /** The permission check runs on the first switch to the main view only. */
    boolean permissionsChecked;
    /**
     * Recomputed on every performSwitchToMain. exitTask uses it to reload the plugins with the
     * kept context before shutting down.
     */
    private boolean openFromAction;
    private boolean pendingRestart;
    /** Set just before a result panel starts an activity: the close-system-dialogs broadcast of that launch is not taken as the home or recents key. */
    boolean launchingApp;
    /** Set while a result panel re-runs OCR on its image (ResultActionListener.refresh). */
    public boolean isOcrRefreshing;
    Runnable pollTask;
    /**
     * Created once in startScreenWatcher with its listener; later calls only register it again.
     * onDestroy unregisters it.
     */
    private HomeKeyMonitor screenStateWatcher;
    /**
     * Created in initService after the main view is set up. getNightModeColor dereferences it, so
     * night-mode reads must come after initService.
     */
    public NightModeHelper nightModeManager;
    /**
     * StatusCallback listeners without duplicates. addListener and removeListener both hold the
     * list's own lock.
     */
    LinkedList listeners;
    private final LinkedList<String> shareHistory = new LinkedList<>();
    Runnable delayedTask;
    /**
     * Tells the remote side whether a shortcut group panel is open, as "y" when shortcutGroupPanel
     * is set and "n" otherwise. A missing remote is ignored.
     */
    Runnable shortcutGroupTask;
    /**
     * The open shortcut group panel, if any. showShortcutGroup returns early when a group with the
     * same name is already shown.
     */
    ShortcutGroupPanel shortcutGroupPanel;
    /**
     * Callbacks waiting for a remote answer, keyed by the id from actionIdCounter. Every method
     * that adds to it holds this map's lock, and canExit blocks the exit while it is not empty.
     */
    SparseArray actionCallbacks;
    /**
     * Starts at 1, so every id sent is positive. Unlike consumerIdCounter, it is never reset in
     * this class.
     */
    AtomicInteger actionIdCounter;
    /**
     * Callback stored by startRecording.
     */
    DataCallback lastCallback;
    /**
     * Float window showing the version label. It is non-null while shown and cleared by its
     * content's onDestroy, so showVersion keeps only one on screen.
     */
    FloatWindow versionWindow;
    /**
     * Runnable stored by requestExit just before the remote side is asked to exit.
     */
    Runnable afterExitTask;
    /**
     * Consumers waiting for answers to sendRequest, keyed by request id. clearRequests empties it,
     * and canExit refuses to exit while it has entries.
     */
    SparseArray consumerMap;
    /**
     * Wraps back to 1 in sendRequest once it hands out 1073741823 (2^30 - 1), so request ids stay
     * positive ints.
     */
    AtomicInteger consumerIdCounter;

    static {
        TAG = "FVMainUIService";
        // Full opacity until initService reads float_window_alpha.
        windowAlpha = 1.0F;
    }

    /**
     * Sets fields only. The window, handlers and managers come later in initService, so the tasks
     * built here reach mainHandler, mainView and remoteService only when they run.
     */
    public FVMainUIService() {
        // All three paddings start from the same value. getTimeout and getPriority expose
        // paddingTop and paddingBottom.
        int padding = DisplayUtil.getStatusBarHeight(FooApp.context);
        defaultPadding = padding;
        paddingTop = padding;
        paddingBottom = padding;
        pendingStart = false;
        windowAdded = false;
        currentDialog = null;
        clipboardTimerText = null;
        // Same value as the clipboard_hide_time default that showClipboardFloat reads.
        clipboardCountdown = 5;
        clipboardCountdownTask = null;
        screenWidth = 0;
        screenHeight = 0;
        mainHandler = null;
        // Starts at (0, 0) until updateIconPosition gets real offsets from the remote side.
        mainIconPosition = new Point();
        inputPaused = false;
        remoteCallbacks = new RemoteCallbackList<>();
        remoteService = null;
        clipboardManager = null;
        clipChangeListener = null;
        tempFloatWindow = null;
        receiverCallback = null;
        searchPanel = null;
        ocrResultPanel = null;
        chatPanel = null;
        pendingCallback = null;
        // Final teardown: it closes data stores, drops the remote link and kills the process with
        // System.exit(0). Plugin and WorkflowManager teardown failures are swallowed so the exit still
        // happens.
        exitTask = new Runnable() {
            @Override
            public void run() {
                // Usage counts and the keyword database are saved and closed before the remote
                // link is dropped and the plugins are released.
                SearchManager.getInstance().saveUsageCounts();
                KeywordList.closeDb();
                unregisterRemote();
                if (openFromAction) {
                    mainView.reloadPlugins(keepContext);
                }
                try {
                    PluginManager.release();
                    WorkflowManager.getInstance().shutdown();
                } catch (Exception e) {
                }
                BookmarkDatabase.release();
                ScanHelper.release();
                OrmDatabase.closeAll();
                AppCache.release();
                // Window state is saved last, after the databases and the app cache have been
                // released.
                if (getMainView().contentManager != null) {
                    getMainView().contentManager.saveWindowsState();
                }
                Log.e("EEE", "@@@@ MainUIService Process Exit");
                // Ends the whole process, including the worker looper thread and anything still
                // queued on either handler.
                System.exit(0);
            }
        };
        terminalCheckTask = new Runnable() {
            @Override
            public void run() {
                // Passing false means unfinished progress tasks also block the exit, unlike
                // canExit(true).
                if (canExit(false)) {
                    exitTask.run();
                    return;
                }
                AndroidUtils.forceGc();
                // Example: started with a 5000 ms delay after a collapse, the first check runs at
                // 5 s, and while something keeps the process busy it runs again at 35 s, 65 s and
                // so on.
                FooApp.mainHandler.postDelayed(terminalCheckTask, 30000L);
            }
        };
        stopIntent = null;
        isSwitching = false;
        needsRelayout = false;
        savedLocale = null;
        isForeground = false;
        // Default until initService replaces it with AndroidUtils.isCustomRom().
        specialRom = true;
        usbUpdateTask = new Runnable() {
            @Override
            public void run() {
                DocumentRWUtil.loadPersistedEntries();
                DocumentRWUtil.updateStorageVolumes();
                if (!FooApp.pluginReloadDisabled) {
                    reloadPlugins(true);
                    DeviceManager.getInstance().refresh();
                    // Any install deferred by the USB listener is cancelled, because the plugin
                    // reload just above has already run.
                    mainHandler.removeCallbacks(pluginInstallTask);
                }
            }
        };
        pluginInstallTask = new PluginInstallTask();
        usbListener = new DeviceManager.DeviceListener() {
            @Override
            public void onDevicesChanged(ArrayList paths) {
                // A newer event cancels the deferred install from an earlier one, so only the
                // latest path list is installed.
                mainHandler.removeCallbacks(pluginInstallTask);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The rest of the handler is posted to mainHandler, so container reloads
                        // and plugin changes all run on that handler's thread.
                        LogUtil.logDebug(TAG, "############onUsbUpdate " + String.valueOf(paths));
                        try {
                            // A null or empty list, as for a removed device, refreshes the volumes
                            // and plugins first. The container loop below then reloads every media
                            // container.
                            if (paths == null || paths.size() == 0) {
                                DocumentRWUtil.updateStorageVolumes();
                                reloadPlugins(true);
                            }
                            // Refreshes file containers whose path PathUtils2.isMediaPath accepts. With paths
                            // given, a container is refreshed only if its path starts with every
                            // entry, which for a single mount point is a prefix test. With no
                            // paths, every such container is refreshed.
                            nextContainer:
                            for (ContentContainerUI container : (List<ContentContainerUI>) mainView.contentManager.listContainers()) {
                                PluginBase currPlugin = container.getCurrPlugin();
                                if (currPlugin != null && currPlugin instanceof FilePlugin) {
                                    String path = ((FilePlugin) currPlugin).getCurrentPath();
                                    if (PathUtils2.isMediaPath(path)) {
                                        if (paths != null && paths.size() != 0) {
                                            for (String mountPoint : (ArrayList<String>) paths) {
                                                if (!path.startsWith(mountPoint)) {
                                                    continue nextContainer;
                                                }
                                            }
                                            mainView.contentManager.reloadContainer(container);
                                            continue;
                                        }
                                        mainView.contentManager.reloadContainer(container);
                                    }
                                }
                            }
                            // Read once, before the install decision below.
                            boolean pluginsReady = PluginManager.isLoaded();
                            // Plugins for the new paths are installed after 2 s, unless they are
                            // all USB paths or the plugins are loaded, in which case the task runs
                            // at once.
                            if (paths != null && paths.size() > 0) {
                                // The shared task keeps this list until the next event replaces
                                // it.
                                pluginInstallTask.packageNames = paths;
                                if (!PathUtils2.isUsbPaths(paths) && !pluginsReady) {
                                    mainHandler.postDelayed(pluginInstallTask, 2000L);
                                } else {
                                    // Run synchronously when the paths are USB paths or the
                                    // plugins are already loaded, so the home page reload just
                                    // below already shows the new entries.
                                    pluginInstallTask.run();
                                }
                            }
                            // Runs on every event, whether or not any container or plugin changed.
                            getMainView().reloadHome();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        };
        clipboardFloatViewShown = false;
        keepContext = false;
        openFromAction = false;
        pendingRestart = false;
        // Polls once a second while FooApp.WebWidgetHelper.tryEnable(true) holds. The first false result restores the
        // normal window type, which also removes this task.
        pollTask = new Runnable() {
            @Override
            public void run() {
                if (FooApp.WebWidgetHelper.tryEnable(true)) {
                    mainHandler.postDelayed(this, 1000L);
                    return;
                }
                restoreWindowType();
            }
        };
        screenStateWatcher = null;
        nightModeManager = null;
        listeners = new LinkedList<>();
        delayedTask = null;
        shortcutGroupTask = new Runnable() {
            @Override
            public void run() {
                try {
                    // Any failure, including a null remoteService, is ignored.
                    remoteService.setAttribute("shortcut_group_visible", shortcutGroupPanel != null ? "y" : "n");
                } catch (Exception e) {
                }
            }
        };
        shortcutGroupPanel = null;
        actionCallbacks = new SparseArray<>();
        actionIdCounter = new AtomicInteger(1);
        lastCallback = null;
        versionWindow = null;
        afterExitTask = null;
        consumerMap = new SparseArray<>();
        consumerIdCounter = new AtomicInteger(1);
    }

    /**
     * Clears the link even when it was already null. From then on every remote call in this class
     * fails inside its own try block and is skipped.
     */
    private void unregisterRemote() {
        GalnoNoServiceCallback remote = remoteService;
        if (remote != null) {
            remoteCallbacks.unregister(remote);
        }
        remoteService = null;
    }

    /**
     * The HomeKeyMonitor and its listener are created only on the first call; later calls just
     * register the same monitor again.
     */
    private void startScreenWatcher(Context context) {
        if (screenStateWatcher == null) {
            (screenStateWatcher = new HomeKeyMonitor()).setListener(new HomeKeyMonitor.HomeKeyListener() {
                @Override
                public void onHomeKey() {
                    // The flag absorbs exactly one home or recents event after a result panel
                    // starts an activity, then clears itself.
                    if (launchingApp) {
                        launchingApp = false;
                        return;
                    }
                    // Ignored during a switch and when FooApp.galnonoActivity is set. Otherwise a maximized
                    // foreground main view collapses to the icon unless mainView.isUiActive() holds.
                    if (!isSwitching && !FooApp.galnonoActivity) {
                        if (LocalSocketService.isInstanceReady() && isMaximized() && !mainView.isUiActive()) {
                            performSwitchToIcon(true, false, true);
                        }
                        // Float window state is saved and the remote side is notified even when
                        // the view was not collapsed.
                        FooApp.floatWindowManager.saveAll();
                        try {
                            remoteService.onSwipe();
                        } catch (Exception e) {
                        }
                    }
                }

                @Override
                public void onRecentApps() {
                    if (launchingApp) {
                        launchingApp = false;
                        return;
                    }
                    if (isSwitching) {
                        return;
                    }
                    minimizeToIcon();
                }
            });
        }
        screenStateWatcher.register();
    }

    /**
     * Runs the service without the system: the given context is attached and onCreate is called
     * directly. Because inProcess stays true, addMainWindow attaches nothing at startup.
     */
    public static void startInProcess(Context context) {
        inProcess = true;
        FVMainUIService service = new FVMainUIService();
        service.attachBaseContext(context);
        service.onCreate();
    }

    /**
     * The TextResultDialog is created in onStart, so onPartial and onResult reach it only after
     * the stream has started. onResult shows the error as a long toast and then closes the panel
     * if one exists.
     */
    private void translateAndShow(String text, TranslateEngine engine) {
        engine.translateStream(text, null, new TranslateEngine.TranslateCallback() {
            TextResultDialog panel;

            @Override
            public void onResult(String error) {
                ToastUtils.show(error, Toast.LENGTH_LONG);
                TextResultDialog current = panel;
                if (current != null) {
                    current.onConfirm(true);
                }
            }

            @Override
            public void onPartial(String translation, boolean inProgress) {
                // Each partial result replaces the whole text rather than appending. The title
                // reads "loading" while inProgress is true and the translate label once the stream
                // ends.
                panel.setText(translation);
                panel.setTitle(ResourceUtil.getString(inProgress ? com.galnono.android.galnono.fvvideoplayer.R.string.loading
                        : com.galnono.android.galnono.fvvideoplayer.R.string.action_translate));
                panel.showProgress(false);
            }

            @Override
            public void onStart() {
                (panel = new TextResultDialog(FVMainUIService.this, null, null)).setForceAiChat(false);
                panel.setAiButtonsVisible(false);
                panel.setLanguageMenuEnabled(true);
                panel.showWithProgress("", null, null, true);
                panel.setTitle(ResourceUtil.getString(com.galnono.android.galnono.fvvideoplayer.R.string.loading));
            }
        });
    }

    /**
     * The USB-specific refresh runs only for a USB mount point and only when FooApp.pluginReloadDisabled is unset.
     * Plugin reload and cancelling a queued install happen for every mount.
     */
    void onMediaMounted(String path) {
        LogUtil.logDebug(TAG, "onMediaMounted called " + path);
        // Persisted document entries and storage volumes are refreshed before the plugins, so the
        // plugin reload sees the new volume.
        DocumentRWUtil.loadPersistedEntries();
        DocumentRWUtil.updateStorageVolumes();
        if (!FooApp.pluginReloadDisabled && PathUtils2.isExternalSdPath(path)) {
            LogUtil.logDebug(TAG, "###########onMediaMounted is usb mount point");
            DeviceManager.getInstance().refresh();
        }
        reloadPlugins(true);
        mainHandler.removeCallbacks(pluginInstallTask);
        // Storage paths recorded as unmounted are rebuilt now that a volume is back.
        if (StoragePaths.isStorageUnmounted()) {
            StoragePaths.initPaths(FooApp.context, false, FooApp.targetSdkVersion, true);
        }
    }

    /**
     * Unlike onMediaMounted, the plugin reload and device refresh are skipped entirely when
     * FooApp.pluginReloadDisabled is set, and path is only logged.
     */
    void onMediaUnmounted(String path) {
        LogUtil.logDebug(TAG, "onMediaUnmounted called " + path);
        DocumentRWUtil.loadPersistedEntries();
        DocumentRWUtil.updateStorageVolumes();
        if (!FooApp.pluginReloadDisabled) {
            reloadPlugins(true);
            DeviceManager.getInstance().refresh();
            mainHandler.removeCallbacks(pluginInstallTask);
        }
    }

    /**
     * Hides the countdown label and stops the countdown, so the clipboard float then stays until
     * it is closed some other way. It needs initClipboardFloatView to have set clipboardTimerText.
     */
    private void hideClipboardTimer() {
        clipboardTimerText.setVisibility(View.INVISIBLE);
        Runnable task = clipboardCountdownTask;
        if (task != null) {
            mainHandler.removeCallbacks(task);
        }
    }

    /**
     * Leaves the monitor in screenStateWatcher, so startScreenWatcher can register the same
     * instance again.
     */
    private void stopScreenWatcher(Context context) {
        HomeKeyMonitor watcher = screenStateWatcher;
        if (watcher != null) {
            watcher.unregister();
        }
    }

    /**
     * Needs AndroidVersion.getSdkInt() of at least 21. Below that the user gets an unsupported-operation toast.
     */
    void startScreenRecord() {
        if (AndroidVersion.getSdkInt() < Build.VERSION_CODES.LOLLIPOP) {
            ToastUtils.show(com.galnono.android.galnono.fvvideoplayer.R.string.msg_operation_unsupported, Toast.LENGTH_LONG);
            return;
        }
        // The camera panel appears before the remote side is notified. A null remote skips the
        // notice, and a RemoteException is printed rather than thrown.
        ScreenRecoderCamera.getInstance().show();
        GalnoNoServiceCallback remote = remoteService;
        if (remote != null) {
            try {
                remote.onActivate();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Applies only once the window is attached and none of FooApp.isFvFile, FooApp.isFvVideoPlayer or FooApp.galnonoActivity is set. AndroidUtils.addViewToWindow is
     * the same call addMainWindow uses to attach the window. It runs after AndroidUtils.removeViewSafe with the
     * current windowParams, and then the remote side is told the layout changed.
     */
    static void updateWindowStatic(FVMainUIService s) {
        s.updateWindowLayout();
    }

    /**
     * Used by setOverlayType and restoreWindowType after they change windowParams.type. The view
     * is removed and added again with the same LayoutParams object.
     */
    private void updateWindowLayout() {
        if (!FooApp.isFvFile && !FooApp.isFvVideoPlayer && !FooApp.galnonoActivity && windowAdded) {
            AndroidUtils.removeViewSafe(windowManager, mainWindow);
            AndroidUtils.addViewToWindow(windowManager, mainWindow, windowParams);
            notifyLayoutChanged();
        }
    }

    /**
     * Requests an animated switch with no show arguments. Null arguments also make
     * performSwitchToMain set openFromAction.
     */
    void showMainView(boolean forceShow) {
        switchToMain(forceShow, false, null);
    }

    private void registerActionReceiver() {
        // The handler is kept in receiverCallback so that onDestroy can remove the same instance.
        FooActionReceiver.addGlobalListener(receiverCallback = new BroadcastHandler(this));
    }

    /**
     * Registered only when AndroidVersion.getSdkInt() is 30 or more, and callbacks arrive on the main executor.
     */
    private void registerStorageCallback() {
        if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.R) {
            getSystemService(StorageManager.class)
                    .registerStorageVolumeCallback(getMainExecutor(), new StorageManager.StorageVolumeCallback() {
                @Override
                public void onStateChanged(StorageVolume volume) {
                    LogUtil.logDebug(TAG, "###onStateChanged " + volume + ", " + volume.getState());
                    String state = volume.getState();
                    // The strings are the volume states from android.os.Environment. Other states,
                    // such as "checking", are ignored.
                    switch (state) {
                        case "unmounted":
                        case "removed":
                            {
                                // An unmounted or removed volume may have no directory, so the
                                // path passed on can be null.
                                String path = volume != null && volume.getDirectory() != null
                                        ? volume.getDirectory().getAbsolutePath() : null;
                                onMediaUnmounted(path);
                                return;
                            }
                        case "mounted":
                            // A mounted volume's directory path is passed on, and onMediaMounted
                            // checks it with PathUtils2.isExternalSdPath.
                            onMediaMounted(volume.getDirectory().getAbsolutePath());
                            return;
                        default:
                            return;
                    }
                }
            });
        }
    }

    /**
     * Starts a background thread only if at least one of five root settings is on. Settings that
     * are off stay off even when root works.
     */
    private void startRootHelper() {
        boolean exploreEnabled = AppSettings2.getInstance().getBoolean("rootExplorer", false);
        boolean captureEnabled = AppSettings2.getInstance().getBoolean("rootCapture", false);
        boolean installEnabled = AppSettings2.getInstance().getBoolean("rootInstall", false);
        boolean keyboardEnabled = AppSettings2.getInstance().getBoolean("fvKeyboardEnable", false);
        boolean recorderEnabled = AppSettings2.getInstance().getBoolean("debugRootScreenRecorder", false);
        // With all five off nothing starts, and FooApp.rootExplorer keeps its current value.
        if (!exploreEnabled && !captureEnabled && !installEnabled && !keyboardEnabled && !recorderEnabled) {
            return;
        }
        new Thread() {
            @Override
            public void run() {
                try {
                    // Paired with notifyTaskEnd in the finally block, so the helper counts as
                    // running for as long as it keeps trying.
                    AndroidUtils.notifyTaskStart();
                    // up to three attempts, 30 seconds apart
                    for (int attempt = 0; attempt < 3; attempt++) {
                        // On success, FooApp.rootExplorer follows rootExplorer, and only the keyboard and
                        // installer components are enabled as requested.
                        if (RootShell.testShell()) {
                            LogUtil.logDebug("EEE", "start root helper succ");
                            FooApp.rootExplorer = exploreEnabled;
                            // Without WRITE_SECURE_SETTINGS, the permission is requested through
                            // the root shell once root has been confirmed.
                            if (!PermissionUtils.hasWriteSecureSettings()) {
                                RootShell.setSecureSettings(true);
                            }
                            if (keyboardEnabled) {
                                LogUtil.logDebug("EEE", "enable fooInputMethodService");
                                AndroidUtils.setComponentEnabled(true, FooInputMethodService.class.getName());
                                PermissionUtils.setInputMethodEnabled(true);
                            }
                            if (installEnabled) {
                                AndroidUtils.setComponentEnabled(true, FVRootInstaller.class.getName());
                            }
                            return;
                        }
                        try {
                            Thread.sleep(30000L);
                        } catch (Exception e) {
                        }
                    }
                    // Reached only after three failed shell tests, each followed by a 30 s sleep,
                    // so a device without root gives up after about 90 s. All five settings and
                    // both components are then turned off, and the rootExplorer setting is
                    // forwarded.
                    LogUtil.logDebug("EEE", "start root helper failed");
                    AppSettings2.getInstance().setBooleanPref("rootExplorer", false);
                    AppSettings2.getInstance().setBooleanPref("rootCapture", false);
                    AppSettings2.getInstance().setBooleanPref("rootInstall", false);
                    AppSettings2.getInstance().setBooleanPref("fvKeyboardEnable", false);
                    AppSettings2.getInstance().setBooleanPref("debugRootScreenRecorder", false);
                    AndroidUtils.setComponentEnabled(false, FVRootInstaller.class.getName());
                    AndroidUtils.setComponentEnabled(false, FooInputMethodService.class.getName());
                    FooApp.rootExplorer = false;
                    openSetting("rootExplorer", null);
                } catch (Exception e) {
                } finally {
                    // Balances AndroidUtils.notifyTaskStart at the top of the thread on every path.
                    AndroidUtils.notifyTaskEnd();
                }
            }
        }.start();
    }

    /**
     * Replaces any earlier stop alarm. 33554432 is PendingIntent.FLAG_MUTABLE, passed when
     * AndroidVersion.getSdkInt() is 31 or more.
     */
    private void scheduleStop() {
        // Cancels any earlier alarm first. The new one uses the same action and request code 0, so
        // it stands alone.
        cancelStopIntent();
        Intent intent = new Intent(this, FooActionReceiver.class);
        intent.setAction("com.galnono.android.intent.STOP_MAINUI");
        AndroidUtils.scheduleAlarm(this, stopIntent = PendingIntent.getBroadcast(this, 0, intent, AndroidVersion.getSdkInt() >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0), 900, false);
    }

    /**
     * Builds the plugin pseudo package that launchApp recognises by its fvpluginpkgname_ prefix.
     * Any failure in the chain, such as having no current plugin, returns null, and with
     * onlyWhenShown a hidden view also returns null.
     */
    String getCurrentPluginPkgName(boolean onlyWhenShown) {
        try {
            if (onlyWhenShown && !isReady()) {
                return null;
            }
            return "fvpluginpkgname_" + getMainView().contentManager.getCurrentPlugin().getItemInfo().id;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reloads the plugin list; with refreshUI the main view's home page is rebuilt afterwards.
     */
    private void reloadPlugins(boolean refreshUI) {
        PluginManager.loadPlugins();
        if (refreshUI) {
            getMainView().reloadHome();
        }
    }

    /**
     * Null until an instance has been created through LocalSocketService.onCreate.
     */
    public static FVMainUIService getInstance() {
        LocalSocketService instance = LocalSocketService.instance;
        if (instance != null) {
            return (FVMainUIService) instance;
        }
        return null;
    }

    /**
     * Example: on a 1080 wide screen an icon at x 400 sets isLeftSide, while x 540 does not, since
     * 540 is not below 1080 / 2. A failed read, or fewer than two offsets, leaves the previous
     * position and side.
     */
    void updateIconPosition() {
        try {
            int[] pos = remoteService.getOffsets();
            mainIconPosition.x = pos[0];
            mainIconPosition.y = pos[1];
            isLeftSide = mainIconPosition.x < screenWidth / 2;
        } catch (Exception e) {
        }
    }

    /**
     * Reads the saved main window geometry for the current orientation, using land_ or port_ keys.
     * Maximized gives -1 (MATCH_PARENT) for width and height at 0,0. The floating landscape
     * default is half the width by the height minus getTimeout(). The portrait default is the
     * width minus twice ViewDimens.dpToPx(10) by three quarters of the height, e.g. 1755 on a 2340 high
     * screen.
     */
    private Rect loadWindowRect() {
        String prefix = getOrientationPrefix();
        AppSettings2 settings = AppSettings2.getInstance();
        int top = 0;
        // The portrait flag is screenHeight >= screenWidth, so a square screen counts as portrait,
        // matching getOrientationPrefix.
        boolean maximized = settings.isMainUiFullMode(screenHeight >= screenWidth);
        int height = WindowManager.LayoutParams.MATCH_PARENT;
        int width;
        if (maximized) {
            width = WindowManager.LayoutParams.MATCH_PARENT;
        } else {
            width = AppSettings2.getInstance().getIntPref(prefix + "mainui_w", prefix.equals("land_") ? screenWidth / 2 : screenWidth - ViewDimens.dpToPx(10) * 2);
        }
        if (!maximized) {
            // Example for the landscape default: a 2340 x 1080 display with a 63 px status bar
            // gives a window of 1170 x 1017 at x 0, since getTimeout returns paddingTop.
            height = AppSettings2.getInstance().getIntPref(prefix + "mainui_h", prefix.equals("land_") ? screenHeight - getTimeout() : screenHeight * 3 / 4);
        }
        int x;
        if (maximized) {
            x = 0;
        } else {
            x = AppSettings2.getInstance().getIntPref(prefix + "mainui_x", prefix.equals("land_") ? 0 : ViewDimens.dpToPx(10));
        }
        int y;
        if (maximized) {
            y = 0;
        } else {
            y = AppSettings2.getInstance().getIntPref(prefix + "mainui_y", 0);
        }
        // Saved geometry that has moved off screen is replaced by the orientation defaults, and y
        // becomes 0 because top keeps its initial value.
        if (!maximized && isOutOfScreen(x, y, width, height)) {
            width = prefix.equals("land_") ? screenWidth / 2 : screenWidth - ViewDimens.dpToPx(10) * 2;
            height = prefix.equals("land_") ? screenHeight - getTimeout() : screenHeight * 3 / 4;
            if (prefix.equals("land_")) {
                x = 0;
            } else {
                x = ViewDimens.dpToPx(10);
            }
        } else {
            top = y;
        }
        // The Rect is used as (x, y, width, height), not as edges: right holds the width and
        // bottom the height. Every caller in this class reads it that way.
        return new Rect(x, top, width, height);
    }

    /**
     * Top blank padding applies only to a maximized, non-full-screen window, and FooApp.isFvFile, FooApp.galnonoActivity or
     * noPadding also remove it. It is written only when it differs from the current value.
     */
    private void updateTopPadding(boolean noPadding) {
        boolean hidePadding = FooApp.isFvFile ? true : noPadding;
        int padding = defaultPadding;
        if (hidePadding || !isMaximized() || isFullScreen() || FooApp.galnonoActivity) {
            padding = 0;
        }
        if (mainView.getTopPaddingBlank() != padding) {
            mainView.setTopPaddingBlank(padding);
        }
    }

    /**
     * Maximized windows get square corners, and floating ones use the round_window_corner_radius
     * dimension.
     */
    private void updateCornerRadius() {
        if (isMaximized()) {
            mainWindow.setRoundCornerRadius(0.0F);
            return;
        }
        mainWindow.setRoundCornerRadius(ResourceUtil.getDimension2(com.galnono.android.galnono.fvvideoplayer.R.dimen.round_window_corner_radius));
    }

    /**
     * When LocalSocketService.isInstanceReady() holds, pendingRunnable is posted and cleared. Otherwise it is left in place and
     * the main view is requested without animation instead.
     */
    private void runPendingTask() {
        if (LocalSocketService.isInstanceReady()) {
            mainHandler.post(pendingRunnable);
            pendingRunnable = null;
            return;
        }
        // When the view is not in the foreground, the switch is requested with skipAnim true.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                switchToMain(false, true, null);
            }
        });
    }

    static void hideSearchPanel(FVMainUIService s) {
        s.dismissSearchPanel();
    }

    /**
     * Hides the panel but keeps searchPanel for reuse. Only openSearchPanel's dismiss listener or
     * recreateMainView clear the field.
     */
    private void dismissSearchPanel() {
        BaseResultPanel panel = searchPanel;
        if (panel != null && panel.isShown()) {
            searchPanel.dismissPanel(true, false);
        }
    }

    /**
     * Builds the clipboard float view once per clipboard window, along with the listener for its
     * actions. Most actions close the float window and call remoteService.onClose() then
     * setCollapsed(false) before acting.
     */
    private void initClipboardFloatView(FooFloatWndUI floatWnd) {
        (clipboardFloatView = (ClipboardFloatUI) ThemeLayoutInflater.from(this)
                .inflate(com.galnono.android.galnono.fvvideoplayer.R.layout.clipboard_float, null))
                .setTag(StoragePaths.marker);
        // Later read by hideClipboardTimer and showClipboardFloat, so this view must exist before
        // either of them runs.
        clipboardTimerText = (TextView) clipboardFloatView.findViewById(com.galnono.android.galnono.fvvideoplayer.R.id.candidate_ocr_timer);
        clipboardListener = new ClipboardFloatUI.ClipboardActionListener() {
            @Override
            public void onShare(CandidateData item, boolean flag) {
                ActionHandler stat = FooApp.actionHandler;
                if (stat != null) {
                    stat.performAction(30);
                }
                floatWnd.dismiss();
                try {
                    remoteService.onClose();
                    remoteService.setCollapsed(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Runs only after the float window has closed and the remote side has been told,
                // even when those remote calls failed.
                item.search(flag);
            }

            @Override
            public void onSearch(CandidateData item) {
                SearchEngine engine = SearchManager.getInstance().getDefaultEngine();
                // After more than ten plain searches without the long-press picker ever being
                // used, a hint dialog interrupts. Counting from 0, taps one to eleven store 1 to
                // 11, and the twelfth tap shows the dialog. Once the picker has been used, the
                // hint never shows again.
                boolean longClicked = AppSettings2.getInstance().getBoolean("search_long_clicked", false);
                int clickTimes = AppSettings2.getInstance().getIntPref("search_click_times", 0);
                Context context = FVMainUIService.this;
                if (!longClicked && clickTimes > 10) {
                    MessageDialog dialog = new MessageDialog(context,
                            context.getString(com.galnono.android.galnono.fvvideoplayer.R.string.action_hint),
                            context.getString(com.galnono.android.galnono.fvvideoplayer.R.string.search_long_click_hint),
                            floatWnd.getUICreator());
                    dialog.setCancelable(false);
                    dialog.setEnableOutsideDismiss(false);
                    dialog.setPositiveButton(context.getString(com.galnono.android.galnono.fvvideoplayer.R.string.button_continue),
                            new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                            if (!longClicked) {
                                // Continuing resets the count to 1, so the hint comes back after
                                // another ten or so plain searches unless the picker gets used.
                                AppSettings2.getInstance().setIntPref("search_click_times", 1);
                            }
                            // Here the default engine is passed explicitly, while the plain path
                            // below passes null and lets searchContent choose.
                            searchContent(item, engine);
                            floatWnd.dismiss();
                        }
                    });
                    dialog.setNegativeButton(context.getString(com.galnono.android.galnono.fvvideoplayer.R.string.button_try_hint_function),
                            new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                            FVMainUIService.getInstance().selectSearchEngine(item, true, null, floatWnd);
                            AppSettings2.getInstance().setBooleanPref("search_long_clicked", true);
                        }
                    });
                    dialog.show();
                    return;
                }
                if (!longClicked) {
                    AppSettings2 settings = AppSettings2.getInstance();
                    clickTimes++;
                    settings.setIntPref("search_click_times", clickTimes);
                }
                searchContent(item, null);
                floatWnd.dismiss();
            }

            @Override
            public boolean onInterceptTouch(MotionEvent event) {
                // A touch-down (action 0) anywhere on the float stops the auto-close countdown.
                // Returning false lets the touch continue to the views.
                if (event.getAction() == 0) {
                    hideClipboardTimer();
                }
                return false;
            }

            @Override
            public void onSearchLongClick(CandidateData item) {
                // Items with visible set go to the AI engine picker, all others to the search
                // engine picker. Either way the long-press hint is then switched off for good.
                if (item.visible) {
                    selectAiEngine(item, true, null, floatWnd, FooApp.uiCreator);
                } else {
                    selectSearchEngine(item, true, null, floatWnd);
                }
                if (!AppSettings2.getInstance().getBoolean("search_long_clicked", false)) {
                    AppSettings2.getInstance().setBooleanPref("search_long_clicked", true);
                }
            }

            @Override
            public void onOpenSettings(int index) {
                floatWnd.dismiss();
                // The main view is brought up without animation first when it is not in the
                // foreground, so the settings page has a window to show in.
                if (!LocalSocketService.isInstanceReady()) {
                    switchToMain(false, true, null);
                }
                FooSettingClipboard clipboard = (FooSettingClipboard) ThemeLayoutInflater.from(getBaseContext())
                        .inflate(com.galnono.android.galnono.fvvideoplayer.R.layout.foo_setting_clipboard, null);
                clipboard.initViews();
                mainWindow.showInternalUI(clipboard);
            }

            @Override
            public void onSearchTel(CandidateData item) {
                ActionHandler stat = FooApp.actionHandler;
                if (stat != null) {
                    stat.performAction(32);
                }
                floatWnd.dismiss();
                try {
                    remoteService.onClose();
                    remoteService.setCollapsed(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // All whitespace is removed before the text becomes a search URL; for example "12
                // 34 56" becomes "123456".
                String url = item.text.replaceAll("\\s*", "");
                String searchUrl = SearchManager.getInstance().formatSearchUrl(url);
                openUrl(searchUrl, url, null);
            }

            @Override
            public void onOpenIntent(CandidateData item, Intent intent) {
                floatWnd.dismiss();
                try {
                    remoteService.onClose();
                    remoteService.setCollapsed(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (intent != null && intent.getData() != null) {
                    String scheme = intent.getData().getScheme();
                    // http and https intents open in the built-in browser through openUrl, and the
                    // view stays up. Any other intent collapses the view and starts externally.
                    if (scheme != null && (scheme.equals("http") || scheme.equals("https"))) {
                        openUrl(intent.getDataString(), null, null);
                        return;
                    }
                }
                switchToIcon(true);
                // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a
                // service context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                AndroidUtils.startActivitySafe(FVMainUIService.this, intent);
            }

            @Override
            public void onTranslateLongClick(CandidateData item) {
                selectTranslateEngine(item, true, null, floatWnd);
            }

            @Override
            public void onCall(CandidateData item) {
                ActionHandler stat = FooApp.actionHandler;
                if (stat != null) {
                    stat.performAction(33);
                }
                floatWnd.dismiss();
                try {
                    remoteService.onClose();
                    remoteService.setCollapsed(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                switchToIcon(true);
                // ACTION_DIAL only opens the dialer with the number filled in; it does not place a
                // call.
                Intent intent = new Intent("android.intent.action.DIAL", Uri.parse("tel:" + item.text));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                AndroidUtils.startActivitySafe(FVMainUIService.this, intent);
            }

            @Override
            public void onTranslate(CandidateData item) {
                ActionHandler stat = FooApp.actionHandler;
                if (stat != null) {
                    stat.performAction(31);
                }
                try {
                    remoteService.onClose();
                    remoteService.setCollapsed(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A null item ends with a network error toast and leaves the float window open.
                // Otherwise the window closes after the translation has started.
                if (item == null) {
                    LogUtil.logError(TAG, "getSearchUrl error");
                    ToastUtils.show(com.galnono.android.galnono.fvvideoplayer.R.string.network_error, Toast.LENGTH_LONG);
                    return;
                }
                translateText(item.text);
                floatWnd.dismiss();
            }

            @Override
            public void onPaste(CandidateData item, boolean flag) {
                floatWnd.dismiss();
                // Paste goes out through getInstance rather than this instance.
                FVMainUIService.getInstance().pasteText(item.text, flag);
            }

            @Override
            public void onAllClick() {
                try {
                    floatWnd.dismiss();
                    // Posted, so showClipboard runs on a later turn of the main loop, after the
                    // dismiss has been handled.
                    FooApp.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showClipboard();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onTextClick(CandidateData item) {
                // Edits are written back only when the item is backed by a saved clipboard record
                // (item.clipboardItem). Otherwise the panel gets no modify listener.
                TextResultDialog.DismissCallback modifyListener = item.clipboardItem != null
                        ? new TextResultDialog.DismissCallback() {
                    @Override
                    public void onDismiss(String textOrUri) {
                        try {
                            // Only a changed, non-null text is saved. The record is updated first,
                            // then the item and the float view, so the float shows the edited
                            // text.
                            if (textOrUri != null && !textOrUri.equals(item.text)) {
                                FVClipboardItem clipItem = item.clipboardItem;
                                clipItem.textOrUri = textOrUri;
                                clipItem.update();
                                item.text = textOrUri;
                                clipboardFloatView.setText(item);
                            }
                        } catch (Exception e) {
                            LogUtil.logErrorThrowable("FVMainUIService",
                                    "onDataClick()->onTextModified text=" + textOrUri + " " + e.getMessage(), e);
                        }
                    }
                } : null;
                floatWnd.dismiss();
                FVMainUIService.getInstance().showTextResult(item.text, null, null, modifyListener, null, null);
            }
        };
    }

    /**
     * Skipped when AndroidVersion.getSdkInt() is 29 or more. Confirm stores hide_icon_no_notify locally and tells
     * the remote side.
     */
    void showHideIconHint() {
        if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.Q) {
            return;
        }
        CloseHideNotifyDialog dialog = new CloseHideNotifyDialog(FooApp.context, FooApp.uiCreator);
        dialog.setDefaultNegativeButton();
        dialog.setPositiveButton(com.galnono.android.galnono.fvvideoplayer.R.string.button_confirm,
                new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Stored locally before the remote side is told, so the choice persists even when
                // remoteService is null.
                AppSettings2.getInstance().setBooleanPref("hide_icon_no_notify", true);
                try {
                    remoteService.setAttribute("hide_icon_no_notify", null);
                } catch (Exception e) {
                }
            }
        });
        dialog.setSmallBottomBtnStyle();
        dialog.show();
    }

    /**
     * Installs process-wide hooks in FooApp. FooApp.actionHandler forwards stats to remoteService, and its reads
     * return 0 on failure. FooApp.progressHandle and FooApp.intentQueue are the counters canExit checks.
     */
    private void initGlobalCallbacks() {
        FooApp.actionHandler = new ActionHandler() {
            @Override
            public int getIntOption(String key, int defValue) {
                // A failed read returns 0, not defValue; for example a missing remote with default
                // 5 still gives 0.
                try {
                    return remoteService.getScore(key, defValue);
                } catch (Exception e) {
                    return 0;
                }
            }

            @Override
            public void runAction(int event) {
                // Posted to the FooApp.workHandler background handler so the caller never waits on a binder
                // call.
                FooApp.workHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            remoteService.logEvent(event);
                        } catch (Exception e) {
                        }
                    }
                });
            }

            // Sent synchronously on the caller's thread, unlike runAction and
            // performActionWithArgs, which go through FooApp.workHandler.
            @Override
            public void putStringOption(String key, String value, int count) {
                try {
                    remoteService.logAppEvent(key, value, count);
                } catch (Exception e) {
                }
            }

            @Override
            public long getLongOption(String key, int defValue) {
                try {
                    return remoteService.getLongScore(key, defValue);
                } catch (Exception e) {
                    return 0L;
                }
            }

            @Override
            public void performAction(int event) {
                performActionWithArgs(event, null);
            }

            @Override
            public void performActionWithArgs(int event, Bundle bundle) {
                // With FooApp.isFvVideoPlayer or FooApp.isFvFile set, the event is handled locally by its name from ActionHandler.a
                // instead of going to remoteService.
                if (!FooApp.isFvVideoPlayer && !FooApp.isFvFile) {
                    FooApp.workHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                remoteService.setIndex(event);
                            } catch (Exception e) {
                            }
                        }
                    });
                    return;
                }
                AnalyticsManager.getInstance().logEvent((String) ActionHandler.actionNames.get(event), null);
            }
        };
        FooApp.progressHandle = new ProgressHandle.Task();
        // canExit requires this queue to be empty before the process may end.
        FooApp.intentQueue = new DelayedIntentQueue();
        AppSettings2.getInstance().loadRootExplorer();
    }

    private void initModules() {
        // Runs before mainHandler is created in initService, so module setup must not post to it.
        AppInitializer.init();
        ActionParser.setFallback(new AiChatTask());
    }

    private boolean isGlobalIconDisabled() {
        // When true, initService attaches no main window at startup. performSwitchToMain still
        // attaches it when the view is first shown.
        return AppSettings2.getInstance().getBoolean("global_icon_disabled", false);
    }

    private void cancelStopIntent() {
        PendingIntent intent = stopIntent;
        if (intent != null) {
            // The field is cleared only when there was an alarm to cancel.
            AndroidUtils.cancelAlarm(this, intent);
            stopIntent = null;
        }
    }

    /**
     * True when less than margin (three times ViewDimens.getTouchSlop()) of the window stays on screen on some side.
     * For example, with margin 30 on a 1080 wide display, both x 1050 and x + width 30 count. A
     * width or height of -1 (MATCH_PARENT) always counts, so performSwitchToMain reloads maximized
     * params.
     */
    private boolean isOutOfScreen(int x, int y, int width, int height) {
        Point point = new Point();
        windowManager.getDefaultDisplay().getSize(point);
        // Example: a touch slop of 10 gives a 30 px margin.
        int margin = ViewDimens.getTouchSlop() * 3;
        return width + x <= margin || x >= point.x - margin || height + y <= margin || y >= point.y - margin;
    }

    void checkVersionResult() {

        int result = AppSettings2.getInstance().getIntPref("lastVerCheckResult", 0);
        // Results 0 and 12 show nothing. Any other stored result is passed to VersionStatusHandler.handleStatus.
        if (result != 0 && result != 12) {
            VersionStatusHandler.handleStatus(this, result);
        }
    }

    /**
     * The window is attached hidden (GONE, 8) so it can be shown later without a new add. FooApp.floatWindowManager
     * tracks it only if the add succeeded.
     */
    private void addMainWindow() {
        if (!inProcess) {
            mainWindow.setVisibility(View.GONE);
            windowAdded = AndroidUtils.addViewToWindow(windowManager, mainWindow, windowParams);
            // The view is prepared with no arguments even when the add failed.
            mainView.handleShowArgs(null);
            if (windowAdded) {
                // The manager tracks only a window that is actually attached.
                FooApp.floatWindowManager.addWindow(mainWindow);
            }
        }
    }

    public void reloadUI(boolean openSetting, boolean openLeftNavi, boolean openThemeList) {
        // Rebuilds without forcing the view into the foreground.
        reloadUIAndNotify(openSetting, openLeftNavi, openThemeList, false);
    }

    public void sendRegionToRemote(Rect rect) {
        try {
            // This wrapper and the similar one-call wrappers below drop every failure, so nothing
            // tells the caller whether the remote side got the value.
            remoteService.setContentRect(rect);
        } catch (Exception e) {
        }
    }

    public void sendFileList(List list, String path, boolean flag) {
        try {
            remoteService.setItems(list, path, flag);
        } catch (Exception e) {
        }
    }

    /**
     * The ThemeManager2.reloadTheme() refresh runs before the view is rebuilt, and the UI host is told afterwards.
     */
    public void reloadUIAndNotify(boolean openSetting, boolean openLeftNavi, boolean openThemeList, boolean forceShow) {
        ThemeManager2.getInstance().reloadTheme();
        recreateMainView(openSetting, openLeftNavi, openThemeList, forceShow);
        WindowPlugin uiHost = FooApp.windowPlugin;
        if (uiHost != null) {
            uiHost.onDetached();
        }
    }

    public void onIconMoved(int x, int y) {
    }

    /**
     * Starts the local file stream server; once it is up FooApp.streamServerPort holds its port.
     * Returns whether it runs.
     */
    static boolean shouldCloseSystemDialogs(FVMainUIService s) {
        // Returns specialRom, which is true from construction until initService sets it from
        // AndroidUtils.isCustomRom().
        return s.specialRom;
    }

    /**
     * initService calls it only when server items exist and FooApp.counterSyncDisabled is unset.
     */
    public boolean startServer() {
        return FileStreamServer.startServer();
    }

    /**
     * A null bitmap is ignored. onPause is sent before the search, and onClose plus setCollapsed(false) after it,
     * including on failure.
     */
    public void searchImage(Bitmap bitmap, SearchEngine engine) {
        if (bitmap == null) {
            return;
        }
        try {
            remoteService.onPause();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Both callbacks close the remote side's state; only onResult goes on to open the URL.
        SearchManager.getInstance().saveIcon(engine, bitmap, new LoadCallback() {
            @Override
            public void onComplete() {
                try {
                    remoteService.onClose();
                    remoteService.setCollapsed(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onResult(String url) {
                try {
                    remoteService.onClose();
                    remoteService.setCollapsed(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (url == null) {
                    LogUtil.logError(TAG, "getSearchUrl error");
                    ToastUtils.show(com.galnono.android.galnono.fvvideoplayer.R.string.network_error, Toast.LENGTH_LONG);
                    return;
                }
                // The standalone app hands the URL to another app through openWith; otherwise it
                // opens in the built-in browser with the engine's raw name.
                if (FooApp.isStandaloneApp) {
                    FooApp.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            PackageUtils.openWith(FooApp.context, url, true);
                        }
                    });
                } else {
                    openUrl(url, null, engine.getRawName());
                }
            }
        });
    }

    public void onIconHidden() {
    }

    /**
     * Image content (visible, with a bitmap) goes to image search, using getResizedBitmap() when WatermarkHelper.isImageSearchEnabled() holds.
     * Text content runs inside pendingRunnable, so it executes once the main view is up. wasShown
     * is read before any switch.
     */
    public void searchContent(CandidateData content, SearchEngine engine) {
        if (content.visible && content.bitmap != null) {
            ActionHandler stat = FooApp.actionHandler;
            if (stat != null) {
                stat.performAction(47);
            }
            Bitmap bitmap = content.bitmap;
            // The resized bitmap is used only for an ImageCandidate whose resized bitmap exists;
            // otherwise the original bitmap is searched.
            if (WatermarkHelper.isImageSearchEnabled() && content instanceof ImageCandidate) {
                ImageCandidate imageContent = (ImageCandidate) content;
                if (imageContent.getResizedBitmap() != null) {
                    bitmap = imageContent.getResizedBitmap();
                }
            }
            searchImage(bitmap, engine);
            return;
        }
        ActionHandler stat = FooApp.actionHandler;
        if (stat != null) {
            stat.performAction(28);
        }
        boolean wasShown = isReady();
        pendingRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // Two engine keys bypass the normal result view. The first hands the text to
                    // WeChatSearchHelper, and the second opens a streaming result panel after collapsing to
                    // the icon.
                    if (engine != null && engine.getRawName().equals("wechat")) {
                        WeChatSearchHelper.getInstance().openSearch(content.text);
                        return;
                    }
                    if (engine == null || !engine.getRawName().equals("chatgpt")) {
                        String query = ArrayUtils.cleanText(content.text, false);
                        mainView.openSearch(query, engine, wasShown, false);
                        mainWindow.setFocusBorder(true);
                        return;
                    }
                    // The view collapses with its context kept and without animation before the
                    // streaming panel opens over the current screen.
                    FVMainUIService.getInstance().switchToIconMode(true, true);
                    AiSession chat = new AiSession();
                    chat.setListener(new ChatListener() {
                        TextResultDialog panel;

                        @Override
                        public void onError(String error) {
                            ToastUtils.show(error, Toast.LENGTH_LONG);
                            TextResultDialog current = this.panel;
                            if (current != null) {
                                current.onConfirm(true);
                            }
                        }

                        @Override
                        public void onFinished(String answer, String extra, boolean loading) {
                            // The title reads "loading" while the answer streams and becomes the
                            // question text when it ends. A null answer changes only the title.
                            this.panel.setTitle(loading ? ResourceUtil.getString(com.galnono.android.galnono.fvvideoplayer.R.string.loading) : content.text);
                            if (answer == null) {
                                return;
                            }
                            this.panel.setText(answer);
                            this.panel.showProgress(false);
                        }

                        @Override
                        public void onStart() {
                            (this.panel = new TextResultDialog(FVMainUIService.this, null,
                                    null)).setOnStopListener(() -> chat.cancel());
                            this.panel.showWithProgress("", null, null, true);
                            this.panel.setTitle(ResourceUtil.getString(com.galnono.android.galnono.fvvideoplayer.R.string.loading));
                        }

                        @Override
                        public void onStop() {
                        }
                    });
                    // A false result means the request never started; a long toast reports it.
                    if (!chat.ask(content.text)) {
                        ToastUtils.show(com.galnono.android.galnono.fvvideoplayer.R.string.task, Toast.LENGTH_LONG);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        runPendingTask();
    }

    public void sendExcludeRegion(Rect rect) {
        try {
            remoteService.setViewport(rect);
        } catch (Exception e) {
        }
    }

    public void searchText(String text, SearchEngine engine) {
        // Null or empty text is ignored before any stat is counted or panel dismissed.
        if (TextUtils.isEmpty(text)) {
            return;
        }
        ActionHandler stat = FooApp.actionHandler;
        if (stat != null) {
            stat.performAction(47);
        }
        dismissSearchPanel();
        try {
            remoteService.onPause();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A null engine falls back to the default. searchEngine is an effectively final copy
        // because the anonymous callback cannot capture the reassigned parameter.
        if (engine == null) {
            engine = SearchManager.getInstance().getDefaultEngine();
        }
        SearchEngine searchEngine = engine;
        SearchManager.getInstance().downloadIcon(engine, text, new LoadCallback() {
            @Override
            public void onComplete() {
            }

            @Override
            public void onResult(String url) {
                try {
                    remoteService.onClose();
                    remoteService.setCollapsed(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (url == null) {
                    LogUtil.logError(TAG, "getSearchUrl error");
                    ToastUtils.show(com.galnono.android.galnono.fvvideoplayer.R.string.network_error, Toast.LENGTH_LONG);
                    return;
                }
                openUrl(url, null, searchEngine.getRawName());
            }
        });
    }

    public void setLaunchingApp(boolean launching) {
        launchingApp = launching;
    }

    public void setRemoteSwitch(boolean on) {
        try {
            remoteService.setKeepScreenOn(on);
        } catch (Exception e) {
        }
    }

    /**
     * Dispatches on the shortcut type, and every type except LinkShortcut returns inside the first try.
     * A LinkShortcut item with an empty URI stops there. Otherwise its URI is parsed into an intent and
     * launched, with failures ignored.
     */
    public void openShortcutItem(Shortcut item) {
        try {
            if (item instanceof WidgetShortcut) {
                SysWidgetManager.getInstance().activate(((WidgetShortcut) item).widgetId);
                return;
            }
            if (!(item instanceof LinkShortcut)) {
                if (item instanceof AppItem) {
                    // The marker package stands for "the last app" and goes to the remote side as
                    // action 7 instead of a launch.
                    if ("###FAKE##LAST##APP##PKG###".equals(((AppItem) item).pkg)) {
                        remoteService.onResult(7, null, null, null);
                        return;
                    }
                    // Only the luckyset activity carries luckyType, sent as a decimal string; for
                    // example luckyType 3 becomes "3". Every other activity sends null.
                    String luckyType = ((AppItem) item).activity.equals("luckyset") ? "" + ((AppItem) item).luckyType : null;
                    binder.addShortcut(((AppItem) item).pkg, ((AppItem) item).activity, luckyType, false);
                    return;
                }
                if (item instanceof PathItem) {
                    binder.deleteItem(((PathItem) item).url);
                    return;
                }
                if (item instanceof BookmarkItem) {
                    binder.addItem(((BookmarkItem) item).path, ((BookmarkItem) item).title, ((BookmarkItem) item).bookmarkType);
                    return;
                }
                if (item instanceof ShortcutItem) {
                    // Any other Shortcut type reaches the return below without doing anything.
                    remoteService.onResult(((ShortcutItem) item).action, ((ShortcutItem) item).arg1, null, null);
                }
                return;
            }
            if (AndroidUtils.isEmpty(((LinkShortcut) item).uri)) {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        try {
            // Both a parse failure and a failed launch are silently dropped.
            Intent intent = Intent.parseUri(((LinkShortcut) item).uri, 0);
            AndroidUtils.startActivitySafe(FooApp.context, intent);
        } catch (Exception e) {
        }
    }

    public void setRemoteMode(boolean on) {
        try {
            remoteService.setLocked(on);
        } catch (Exception e) {
        }
    }

    /**
     * Does nothing when FooApp.isFvFile, FooApp.isFvVideoPlayer or FooApp.galnonoActivity is set. The main view collapses only when maximized
     * and in the foreground, but FooApp.floatWindowManager.saveAll() runs either way.
     */
    public void minimizeToIcon() {
        if (!FooApp.isFvFile && !FooApp.isFvVideoPlayer && !FooApp.galnonoActivity) {
            if (getInstance().isMaximized() && LocalSocketService.isInstanceReady()) {
                getInstance().performSwitchToIcon(true, false, true);
            }
            FooApp.floatWindowManager.saveAll();
        }
    }

    /**
     * Under FooApp.isFvFile, FooApp.isFvVideoPlayer or FooApp.galnonoActivity, the UI host handles full screen if one exists, and without one
     * the window path below runs. That path acts only while FLAG_FULLSCREEN (0x400) is clear.
     */
    public void enterFullScreen() {
        if (FooApp.isFvFile || FooApp.isFvVideoPlayer || FooApp.galnonoActivity) {
            WindowPlugin uiHost = FooApp.windowPlugin;
            if (uiHost != null) {
                uiHost.onAttached(mainWindow);
                return;
            }
        }
        WindowManager.LayoutParams params = windowParams;
        int flags = params.flags;
        if ((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0) {
            params.y = 0;
            params.x = 0;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            // isFullScreen reads FLAG_FULLSCREEN back.
            params.flags = flags | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
            mainWindow.updateWindowLayout(true);
            Intent intent = new Intent();
            intent.setClassName(getPackageName(), FullScreenActivity.class.getName());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            if (ScreenUtils.isKeyguardLocked()) {
                syncRemote();
            }
            updateTopPadding(true);
        }
    }

    public void pasteClipboardItem(FVClipboardItem item, boolean flag) {
        // Type 0 is plain text and goes to the remote side as a paste. File items are handed over
        // as a one-element selection, and every other type does nothing.
        if (item.type == 0) {
            pasteText(item.textOrUri, flag);
            return;
        }
        if (item.isFile()) {
            List list = new ArrayList<>();
            list.add(item.textOrUri);
            FooApp.WebWidgetHelper.setSelectedList(list);
        }
    }

    public void updateWindowMode(boolean maximize, boolean fullScreen) {
        // Example: maximizing with fullScreen defers the relayout to enterFullScreen, and leaving
        // maximize while in full screen defers it to exitFullScreen. In every other case
        // applyWindowRect lays the window out at once.
        boolean enterFull = maximize && fullScreen;
        boolean exitFull = !maximize && isFullScreen();
        updateTopPadding(false);
        applyWindowRect(!enterFull && !exitFull);
        if (enterFull) {
            enterFullScreen();
        } else if (exitFull) {
            exitFullScreen();
        }
        // The main view gets the final size after any full-screen change has been applied.
        getMainView().onWindowSizeChanged(windowParams.width, windowParams.height);
        updateGestureState();
        updateCornerRadius();
    }

    public void openInRemote(String first, String second) {
        try {
            // The collapse is posted to the main handler while setTitle is sent at once, so the
            // remote call does not wait for the switch.
            FooApp.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (LocalSocketService.isInstanceReady()) {
                        switchToIcon(true);
                    }
                }
            });
            remoteService.setTitle(first, second);
        } catch (Exception e) {
        }
    }

    public void pasteText(String text, boolean flag) {
        try {
            remoteService.setLabel(text, flag);
        } catch (Exception e) {
        }
    }

    public void switchToIcon(boolean keepCtx) {
        // An animated collapse that is not the minimum-window animation.
        switchToIconMode(keepCtx, false);
    }

    /**
     * The callback is registered under a fresh id, and the id goes out as a decimal string.
     * Without a callback, idx is null and nothing is registered. Here a failed send does not
     * invoke the callback.
     */
    public void executeActionItem(int action, String condition, String tag, DataCallback callback) {
        synchronized (actionCallbacks) {
            String idx;
            if (callback != null) {
                int id = actionIdCounter.getAndAdd(1);
                actionCallbacks.put(id, callback);
                idx = "" + id;
            } else {
                idx = null;
            }
            LogUtil.logDebug("EEE", "executeActionItem idx: " + idx);
            try {
                remoteService.onResult(action, condition, idx, tag);
            } catch (Exception e) {
            }
        }
    }

    public void switchToIconMode(boolean keepCtx, boolean skipAnim) {
        performSwitchToIcon(keepCtx, skipAnim, false);
    }

    /**
     * Sends only when there is something to run: an action set with actions, a non-empty list, or
     * a screenOp. For example, an action set with no actions, a null list and no screenOp answers
     * the callback with (null, null) at once and uses no id.
     */
    public void executeScreenOp(BinaryBundle screenOp, ActionList actionSet, List list, DataCallback callback) {
        synchronized (actionCallbacks) {
            if (actionSet != null && actionSet.actions != null && actionSet.actions.size() != 0 || (list != null && list.size() != 0 || screenOp != null)) {
                int id = actionIdCounter.getAndAdd(1);
                LogUtil.logDebug("EEE", "executeScreenOp idx: " + id);
                if (callback != null) {
                    actionCallbacks.put(id, callback);
                }
                try {
                    // With only a list, no payload is sent. Otherwise actionSet and screenOp are
                    // packed into one BinaryBundle under their keys.
                    if (actionSet == null && screenOp == null) {
                        remoteService.sendBundle(id, list, null);
                    } else {
                        BinaryBundle data = new BinaryBundle();
                        if (actionSet != null) {
                            BinaryBundle actionData = new BinaryBundle();
                            actionSet.save(actionData);
                            data.putObject("actionSet", actionData);
                        }
                        if (screenOp != null) {
                            data.putObject("screenOp", screenOp);
                        }
                        remoteService.sendBundle(id, list, data.toBytes());
                    }
                } catch (Exception e) {
                    // When the send fails, the callback is answered with (null, null).
                    if (callback != null) {
                        callback.onData(null, null);
                    }
                }
                return;
            }
            if (callback != null) {
                callback.onData(null, null);
            }
        }
    }

    public void setRemoteState(boolean on) {
        try {
            remoteService.setDragEnabled(on);
        } catch (Exception e) {
        }
    }

    /**
     * Collapses the main view to the icon, and does nothing under FooApp.isFvFile or FooApp.isFvVideoPlayer. In the
     * foreground it animates out and then runs endTask. Otherwise it only tells the remote side.
     */
    public void performSwitchToIcon(boolean keepCtx, boolean skipAnim, boolean minimumWindow) {
        Log.e("EEE", "start switch to icon keepCtx=" + keepCtx + " skipAnim:" + skipAnim + " minimumWindow:" + minimumWindow);
        if (!FooApp.isFvFile && !FooApp.isFvVideoPlayer) {
            ActionHandler stat = FooApp.actionHandler;
            if (stat != null) {
                stat.performAction(91);
            }
            // The keyboard is hidden first, whether or not the view is in the foreground.
            mainWindow.hideInputMethod();
            FooApp.floatWindowManager.onMainWindowHidden(skipAnim);
            if (LocalSocketService.isInstanceReady()) {
                WindowActivity.moveAllToBack();
                InputWindow.dismissCurrent();
                mainView.notifySwitchOut();
                KeepNetworkActivity.finishKeepAlive();
                // isSwitching stays set until endTask runs, so the draw filter and the home-key
                // handler stay quiet during the slide-out.
                isSwitching = true;
                keepContext = keepCtx;
                Runnable endTask = new Runnable() {
                    // done guards endTask because it is both posted as a 550 ms fallback and
                    // reposted from onAnimationEnd; whichever runs first does the work and the
                    // other returns.
                    boolean done = false;

                    @Override
                    public void run() {
                        if (this.done) {
                            return;
                        }
                        Log.e("EEE", "end switch to icon");
                        this.done = true;
                        FooApp.mainUiVisible = false;
                        try {
                            mainView.onHide(keepContext);
                        } catch (Exception e) {
                        }
                        isSwitching = false;
                        mainWindow.setVisibility(View.GONE);
                        mainView.clearAnimation();
                        ForegroundNotifier.clearHiddenIcon();
                        try {
                            remoteService.setEnabledFlags(false, false);
                        } catch (Exception e) {
                        }
                        if (FooApp.galnonoActivity) {
                            GalnoNoActivity.moveToBack();
                        }
                        // Without kept context, the exit check runs after 5 s. With it, the
                        // process stays and only the stop alarm is armed.
                        if (!keepContext) {
                            scheduleTerminalCheck(5000);
                        } else {
                            System.gc();
                            scheduleStop();
                        }
                        FooApp.floatWindowManager.removeWindow(mainWindow, false);
                    }
                };
                if (skipAnim) {
                    endTask.run();
                    return;
                }
                Animation animation;
                if (minimumWindow) {
                    // The minimum-window collapse slides the view up by its own height. Otherwise
                    // it slides sideways by its own width, right when isLeftSide is set and left
                    // otherwise.
                    animation = new TranslateAnimation(0, 0.0F, 0, 0.0F, 1, 0.0F, 1, -1.0F);
                } else {
                    animation = new TranslateAnimation(1, 0.0F, 1, isLeftSide ? 1.0F : -1.0F, 0, 0.0F, 0, 0.0F);
                }
                Animation.AnimationListener listener = new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation anim) {
                        // The pending fallback is removed, and endTask is posted again so it runs
                        // after this animation callback returns, then the UI host is shown.
                        mainHandler.removeCallbacks(endTask);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                endTask.run();
                                WindowPlugin uiHost = FooApp.windowPlugin;
                                if (uiHost != null) {
                                    uiHost.onShow();
                                }
                            }
                        });
                        mainView.requestLayout();
                    }

                    @Override
                    public void onAnimationStart(Animation anim) {
                        WindowPlugin uiHost = FooApp.windowPlugin;
                        if (uiHost != null) {
                            uiHost.onHide();
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation anim) {
                    }
                };
                animation.setDuration(350L);
                animation.setInterpolator(new DecelerateInterpolator());
                animation.setAnimationListener(listener);
                mainView.startAnimation(animation);
                // The 550 ms fallback outlasts the 350 ms animation, so the collapse completes
                // even if the animation never reports its end.
                mainHandler.postDelayed(endTask, 550L);
            } else {
                try {
                    // In the background only the remote flags are cleared; the view, isSwitching
                    // and the exit scheduling are left untouched.
                    remoteService.setEnabledFlags(false, false);
                } catch (Exception e) {
                }
            }
            updateGestureState();
        }
    }

    public void executeScreenOpSet(ActionList actionSet, List list, DataCallback callback) {
        executeScreenOp(null, actionSet, list, callback);
    }

    public void requestRemoteSync() {
        try {
            remoteService.onSync();
        } catch (Exception e) {
        }
    }

    public void clearRequests() {
        try {
            // Pending consumers are dropped without being called, so canExit no longer waits on
            // them.
            synchronized (consumerMap) {
                consumerMap.clear();
            }
            remoteService.resetAdb();
        } catch (Exception e) {
        }
    }

    public void applyWindowRect(boolean showContent) {
        Rect rect = loadWindowRect();
        WindowManager.LayoutParams params = windowParams;
        params.x = rect.left;
        params.y = rect.top;
        params.width = rect.right;
        params.height = rect.bottom;
        if (isMaximized()) {
            // Maximized: no outside-touch watching, laid out in screen and kept within it.
            // Floating: the reverse, so the window may lie partly off screen.
            windowParams.flags = (windowParams.flags & ~WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN) & ~WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        } else {
            windowParams.flags = (windowParams.flags | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH) & ~WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        }
        updateTopPadding(false);
        // Callers pass false when they lay the window out themselves afterwards.
        if (showContent) {
            mainWindow.updateWindowLayout(true);
        }
    }

    public void switchToMain(boolean forceShow, boolean skipAnim, TypedMap params) {
        // Passing layoutParamsUpdated true lets performSwitchToMain set auto-dismiss on an
        // attached window that is not showing on top.
        performSwitchToMain(forceShow, skipAnim, true, params);
    }

    public void shutdown(boolean flag) {
        try {
            SearchManager.getInstance().saveUsageCounts();
            remoteService.setDebugEnabled(flag);
        } catch (Exception e) {
        }
    }

    /**
     * Order matters here. FooApp.isFvVideoPlayer and a needed StoragePermissionUtil.needsAllFilesAccess() prompt return early, and a storage permission
     * change rebuilds the UI first. Both the terminal check and the stop alarm are cancelled
     * before anything is shown.
     */
    public void performSwitchToMain(boolean forceShow, boolean skipAnim, boolean layoutParamsUpdated, TypedMap params) {
        LogUtil.logDebug("EEE", "start switch to main view");
        if (FooApp.isFvVideoPlayer) {
            return;
        }
        if (StoragePermissionUtil.needsAllFilesAccess()) {
            StoragePermissionUtil.promptAllFilesAccess(FooApp.uiCreator, null, null);
            return;
        }
        AndroidVersion.recheck();
        // Flipping the field records the new access state, so the rebuild below happens once per
        // change.
        if (DocumentRWUtil.hasFullStorageAccess() != storageGranted) {
            storageGranted = !storageGranted;
            LogUtil.logDebug(TAG, "isStorageManagerPermissionChanged restart process");
            QuickAccessManager.load(true);
            reloadUIAndNotify(false, false, false, true);
        }
        ActionHandler stat = FooApp.actionHandler;
        if (stat != null) {
            stat.performAction(81);
        }
        if (FooApp.galnonoActivity) {
            GalnoNoActivity.moveToFront();
        }
        // Example: null params give true, as does action 2, pluginAction 2 or any pluginKey.
        // Params with only other keys give false.
        openFromAction = params == null || params.getIntOr("action", 0) == 2 || params.getIntOr("pluginAction", 0) == 2 || params.getStringOr("pluginKey", null) != null;
        FooApp.floatWindowManager.onMainWindowShown(skipAnim);
        mainView.notifySwitchIn();
        FooApp.mainHandler.removeCallbacks(terminalCheckTask);
        cancelStopIntent();
        if (!isReady()) {
            mainView.setNightModeColor(getNightModeColor(true));
            FooApp.mainUiVisible = true;
            if (params != null) {
                // New show arguments discard the kept context, so mainView.prepareShow starts
                // fresh.
                keepContext = false;
            }
            mainView.prepareShow(params, keepContext);
            boolean relayout;
            if (!windowAdded) {
                if (windowAdded = AndroidUtils.addViewToWindow(windowManager, mainWindow, windowParams)) {
                    FooApp.floatWindowManager.addWindow(mainWindow);
                }
                relayout = true;
            } else {
                // An attached window is laid out again only when forced, or when needsRelayout is
                // set and the type is the overlayWindowType(TYPE_SYSTEM_ERROR) type.
                relayout = (needsRelayout || forceShow) && (forceShow || windowParams.type == AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR));
                if (layoutParamsUpdated && !FooApp.floatWindowManager.isWindowShowing(mainWindow)) {
                    mainWindow.setAutoDismiss(true);
                }
            }
            needsRelayout = false;
            if (mainWindow.getVisibility() == View.GONE) {
                mainWindow.setVisibility(View.VISIBLE);
            }
            mainWindow.setAlpha(1.0F);
            // Geometry that has drifted off screen, or a maximized size of -1, is reloaded from
            // the saved settings before the view appears.
            if (isOutOfScreen(windowParams.x, windowParams.y, windowParams.width, windowParams.height)) {
                Rect rect = loadWindowRect();
                windowParams.x = rect.left;
                windowParams.y = rect.top;
                windowParams.width = rect.right;
                windowParams.height = rect.bottom;
                mainWindow.updateWindowLayout(false);
            }
            if (FooApp.isStandaloneApp && !(FloatWindowManager.getWindowOf(mainWindow).getLastInternalUI() instanceof FooSetting)) {
                getMainView().showSettingsWindow(false, true);
            }
            PluginManager.loadEntries(null);
            // Cleared again by SwitchMainViewTask or the next hide, not here.
            isSwitching = true;
            Runnable showTask = new SwitchMainViewTask(this, params, relayout, layoutParamsUpdated);
            if (skipAnim) {
                showTask.run();
                return;
            }
            // The view slides in from one view height below its place.
            Animation animation = new TranslateAnimation(0, 0.0F, 0, 0.0F, 1, 1.0F, 1, 0.0F);
            animation.setDuration(350L);
            animation.setInterpolator(new DecelerateInterpolator());
            animation.setAnimationListener(new Animation.AnimationListener() {
                boolean layerBuilt = false;

                @Override
                public void onAnimationEnd(Animation anim) {
                    mainHandler.removeCallbacks(showTask);
                    // When the animation ends, the 950 ms fallback is removed and the show task is
                    // reposted to run 60 ms later.
                    mainHandler.postDelayed(showTask, 60L);
                }

                @Override
                public void onAnimationStart(Animation anim) {
                    if (layerBuilt) {
                        return;
                    }
                    layerBuilt = true;
                    mainView.buildLayer();
                }

                @Override
                public void onAnimationRepeat(Animation anim) {
                }
            });
            mainView.startAnimation(animation);
            // Fallback so the show task still runs if the animation never reports its end.
            mainHandler.postDelayed(showTask, 950L);
        } else {
            // Already visible: the arguments are applied in place, with no animation and no window
            // change.
            mainView.prepareShow(params, keepContext);
            mainView.handleShowArgs(params);
            mainView.onShow(params);
        }
        updateGestureState();
    }

    public void exitFullScreen() {
        // Mirror of enterFullScreen. The window path acts only while FLAG_FULLSCREEN is set,
        // restores the saved geometry and broadcasts STOP_FULLSCREEN.
        if (FooApp.isFvFile || FooApp.isFvVideoPlayer || FooApp.galnonoActivity) {
            WindowPlugin uiHost = FooApp.windowPlugin;
            if (uiHost != null) {
                uiHost.onOwnerChanged(mainWindow);
                return;
            }
        }
        WindowManager.LayoutParams params = windowParams;
        int flags = params.flags;
        if ((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0) {
            params.flags = flags & ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            applyWindowRect(false);
            mainWindow.updateWindowLayout(true);
            sendBroadcast(new BroadcastIntent("com.galnono.android.intent.STOP_FULLSCREEN"));
            if (ScreenUtils.isKeyguardLocked()) {
                syncRemote();
            }
        }
    }

    /**
     * A delay of 0 or less posts the check at once; onConfigurationChanged does so after a locale
     * change when exit is already possible.
     */
    public void scheduleTerminalCheck(int delay) {
        FooApp.mainHandler.removeCallbacks(terminalCheckTask);
        if (delay > 0) {
            LogUtil.logDebug("EEE", "terminal check after: " + delay);
            FooApp.mainHandler.postDelayed(terminalCheckTask, delay);
            return;
        }
        FooApp.mainHandler.post(terminalCheckTask);
    }

    /**
     * Unlike executeActionItem, the id is always used, and a failed send answers the callback with
     * (null, null).
     */
    public void executeCommand(String command, DataCallback callback) {
        synchronized (actionCallbacks) {
            int id = actionIdCounter.getAndAdd(1);
            LogUtil.logDebug("EEE", "executeActionItem idx: " + id);
            if (callback != null) {
                actionCallbacks.put(id, callback);
            }
            try {
                remoteService.notifyChange(id, command);
            } catch (Exception e) {
                if (callback != null) {
                    callback.onData(null, null);
                }
            }
        }
    }

    /**
     * Rebuilds the main view from the layout. Open plugin keys are saved and the old view is
     * destroyed first. Music playing outside the fvmusicplayer plugin is captured and stopped
     * here. After content restore it is reopened in a container and moved into a window, after 4 s
     * when PluginManager.isBuiltinWebKey reports the plugin and 1.5 s otherwise.
     */
    public void recreateMainView(boolean openSetting, boolean openLeftNavi, boolean openThemeList, boolean forceShow) {
        synchronized (mainView) {
            // Returns the keys of the open plugins, which decide below whether the playing music
            // is captured.
            List pluginKeys = mainView.reloadPlugins(true);
            mainView.onHide(false);
            boolean hasMusicPlayer = pluginKeys != null && pluginKeys.contains("fvmusicplayer");
            MusicPlugin player = MusicPlugin.instance;
            Bundle bundle;
            String playingUrl;
            if (player != null) {
                // When fvmusicplayer is among the open keys nothing is captured; the music stops
                // either way.
                playingUrl = hasMusicPlayer ? null : player.getCurrentPath();
                bundle = hasMusicPlayer ? null : MusicPlugin.instance.getExtras();
                MusicPlugin.stopMusic();
            } else {
                bundle = null;
                playingUrl = null;
            }
            NotificationUtils.style = null;
            FolderImageView.clearCache();
            mainWindow.removeAllViews();
            mainWindow.recycle();
            // Cached images from the old view are dropped along with its views before the new
            // layout is inflated.
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().clearMemoryCache();
            GalnoNoMainUI ui = (GalnoNoMainUI) ThemeLayoutInflater.from(this)
                    .inflate(com.galnono.android.galnono.fvvideoplayer.R.layout.main, null)
                    .findViewById(com.galnono.android.galnono.fvvideoplayer.R.id.main_ui);
            // The inflated main_ui view is detached from its temporary parent so it can join
            // mainWindow.
            AndroidUtils.removeFromParent(ui);
            mainWindow.addView(ui, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mainWindow.findViews();
            mainWindow.setAdjustSizeIconVisibility(true);
            Rect rect = loadWindowRect();
            // rect.right and rect.bottom are the width and height from loadWindowRect.
            ui.init(rect.right, rect.bottom, screenWidth, screenHeight);
            ui.processShowArgs(null, true);
            String url = playingUrl;
            Bundle contentState = bundle;
            ui.contentManager.restoreState(new Runnable() {
                @Override
                public void run() {
                    if (!AndroidUtils.isEmpty(url)) {
                        ContentContainerUI container = getMainView().contentManager.createContainer(false, true);
                        TypedMap pluginParams = new TypedMap();
                        pluginParams.putValue("url", url);
                        if (contentState != null) {
                            pluginParams.putValue("contentState", contentState);
                        }
                        getMainView().contentManager.openPlugin(container, "fvmusicplayer", pluginParams, null);
                        int delay = PluginManager.isBuiltinWebKey("fvmusicplayer") ? 4000 : 1500;
                        FooApp.mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                WindowActivity.showInRecents(new WindowItem(container));
                            }
                        }, delay);
                    }
                }
            });
            if (openLeftNavi) {
                ui.refreshLeftNav();
            } else if (openThemeList) {
                // showSettingsType with 600 runs before the switch and with 601 after it.
                ui.showSettingsType(false, false, 600);
                if (!isReady()) {
                    switchToMain(true, true, null);
                }
                ui.showSettingsType(false, false, 601);
            } else if (openSetting) {
                ui.showSettingsType(false, false, 100);
                if (!isReady()) {
                    switchToMain(true, true, null);
                }
            } else if ((FooApp.isStandaloneApp || forceShow) && !isReady()) {
                switchToMain(true, true, null);
            }
            // The new view replaces mainView only after the settings page and any switch above
            // have been requested.
            mainView = ui;
            updateTopPadding(false);
            // Panels tied to the old view are closed: the search panel always drops its reference,
            // while the chat panel drops it only if it was showing.
            BaseResultPanel panel = searchPanel;
            if (panel != null) {
                if (panel.isShown()) {
                    searchPanel.dismissPanel(true, false);
                }
                searchPanel = null;
            }
            BasePanel chat = chatPanel;
            if (chat != null && chat.isShown()) {
                chatPanel.hide();
                chatPanel = null;
            }
            // Every float window and editor panel is closed, and workflow and shortcut group icon
            // caches are rebuilt for the new theme.
            FooApp.floatWindowManager.dismissAll();
            if (VideoPanelManager.hasInstance()) {
                VideoPanelManager.getInstance().releaseEditorPanel();
            }
            if (MusicEditorManager.hasInstance()) {
                MusicEditorManager.getInstance().destroyPanel();
            }
            if (GifCreatorManager.hasInstance()) {
                GifCreatorManager.getInstance().destroyPanel();
            }
            WorkflowManager2.clearIconCache();
            WorkflowManager2.ensureLoaded();

            ShortcutGroupCache.deleteAllIcons();
        }
    }

    public void sendFlags(int flags) {
        try {
            remoteService.setDisplayMode(flags);
        } catch (Exception e) {
        }
    }

    public void removeListener(StatusCallback listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public void resumeRemote() {
        try {
            remoteService.onLoad();
        } catch (Exception e) {
        }
    }

    public void sendPath(String path) {
        try {
            remoteService.dispatchText(path);
        } catch (Exception e) {
        }
    }

    public void sendKeyEvent(int keycode) {
        try {
            remoteService.onLayoutEvent(keycode);
        } catch (Exception e) {
        }
    }

    public void updateSearchPanel(List list) {
        BaseResultPanel panel = searchPanel;
        if (panel != null && panel.isShown()) {
            searchPanel.updateResultList(list);
        }
    }

    /**
     * With refresh, night mode is evaluated again first. The returned color is
     * nightModeManager.getOrder().
     */
    public int getNightModeColor(boolean refresh) {
        if (refresh) {
            nightModeManager.updateNightMode(false, false);
        }
        return nightModeManager.getOrder();
    }

    public void registerClipboardListener() {
        try {
            // The standalone app never listens to the system clipboard, and a failed registration
            // is ignored.
            if (!FooApp.isStandaloneApp) {
                clipboardManager.addPrimaryClipChangedListener(clipChangeListener);
            }
        } catch (Exception e) {
        }
    }

    public void restoreContent() {
        if (getMainView() != null) {
            // No completion callback is passed, unlike recreateMainView.
            getMainView().contentManager.restoreState(null);
        }
    }

    public String getOrientationPrefix() {
        // Square screens count as portrait.
        if (screenHeight < screenWidth) {
            return "land_";
        }
        return "port_";
    }

    public void sendRequest(BinaryBundle request, Consumer consumer) {
        synchronized (consumerMap) {
            int id = consumerIdCounter.getAndAdd(1);
            // Example: the call that receives 1073741823 resets the counter, so the next id is 1
            // and ids stay positive.
            if (id >= 1073741823) {
                consumerIdCounter.set(1);
            }
            // The id goes into the request itself, which ties the answer to the consumer stored in
            // consumerMap. The send happens outside the lock.
            request.putInt("id", id);
            consumerMap.put(id, consumer);
        }
        try {
            remoteService.setData(request.toBytes());
        } catch (Exception e) {
        }
    }

    public void refreshRemote() {
        try {
            remoteService.onIconSizeChanged();
        } catch (Exception e) {
        }
    }

    /** Foreground apps reported by the floating-icon side, as "package,activity", latest last. */
    public LinkedList<String> getShareHistory() {
        return shareHistory;
    }

    public int getCounter() {
        // Returns the stream server's port.
        return FooApp.streamServerPort;
    }

    public void releaseContent() {
        if (getMainView() != null) {
            // Pauses every content container while keeping them.
            getMainView().contentManager.pauseAll();
        }
    }

    public void startCapture(boolean silent, boolean auto, int keep) {
        try {
            remoteService.configure(silent, auto, keep);
        } catch (Exception e) {
        }
    }

    public Point getIconPosition() {
        try {
            // The remote side returns "x,y"; for example "40,900" gives Point(40, 900). A missing
            // remote, a bad number or fewer than two parts returns null.
            String[] parts = remoteService.getTitle().split(",");
            Point point = new Point();
            point.x = Integer.parseInt(parts[0]);
            point.y = Integer.parseInt(parts[1]);
            return point;
        } catch (Exception e) {
            return null;
        }
    }

    public void performRemoteAction(int action, String first, String second, boolean flag, String extra) {
        try {
            remoteService.reportEvent(action, first, second, flag, extra);
        } catch (Exception e) {
        }
    }

    public void pauseRemote() {
        try {
            remoteService.onRelease();
        } catch (Exception e) {
        }
    }

    public void sendSize(int width, int height) {
        try {
            remoteService.setSize(width, height);
        } catch (Exception e) {
        }
    }

    public void updateRemoteIcon() {
        try {
            remoteService.onResume();
        } catch (Exception e) {
        }
    }

    public GalnoNoServiceCallback getRemoteService() {
        return remoteService;
    }

    public void registerRemoteCallback(RectText callback) {
        try {
            remoteService.addItem(callback, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateWindowAlpha() {
        // Example: the default 20 gives 0.8. Every float window is then refreshed.
        windowAlpha = (100 - AppSettings2.getInstance().getIntPref("float_window_alpha", 20)) / 100.0F;
        FooApp.floatWindowManager.refreshAll();
    }

    public GalnoNoMainUI getMainView() {
        return mainView;
    }

    public void applyLocale(Locale locale) {
        // null restores the locale saved at init. The process default locale is changed as well.
        getBaseContext().getResources().getConfiguration().locale = locale == null ? savedLocale : locale;
        Locale.setDefault(getBaseContext().getResources().getConfiguration().locale);
        getBaseContext().getResources()
                .updateConfiguration(getBaseContext().getResources().getConfiguration(),
                getBaseContext().getResources().getDisplayMetrics());
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    public void setPluginFeature(int feature, String value) {
        try {
            ((WebPlugin) getMainView().contentManager.getCurrentPlugin()).setWebSetting(feature, value);
        } catch (Exception e) {
        }
    }

    public Rect getWindowRect() {
        // Before initService assigns windowParams, the rectangle is computed from the saved
        // settings. Both paths return the same (x, y, width, height) shape.
        if (windowParams == null) {
            return loadWindowRect();
        }
        return new Rect(windowParams.x, windowParams.y, windowParams.width, windowParams.height);
    }

    public void openSetting(String key, String value) {
        // No extra parameters are passed, so a theme_pkg key reloads the UI without opening any
        // page.
        notifySettingChanged(key, value, null);
    }

    public void queryPosition(int x, int y, DataCallback callback) {
        // A failed send answers the callback with (null, null).
        synchronized (actionCallbacks) {
            int id = actionIdCounter.getAndAdd(1);
            if (callback != null) {
                actionCallbacks.put(id, callback);
            }
            try {
                remoteService.setColor(x, y, id);
            } catch (Exception e) {
                if (callback != null) {
                    callback.onData(null, null);
                }
            }
        }
    }

    public void notifySettingChanged(String key, String value, TypedMap params) {
        try {
            if (!TextUtils.isEmpty(key)) {
                // Only this key is matched ignoring case. The gesture configuration is reloaded
                // before the key is forwarded.
                if (key.equalsIgnoreCase("iconGestureSetting")) {
                    GestureConfig.load(true);
                }
                // The theme reload happens before the remote side hears the key, and params choose
                // which page opens after the rebuild.
                if ("theme_pkg".equals(key)) {
                    reloadUI(params != null && params.getBooleanOr("open_setting_page", false),
                            params != null && params.getBooleanOr("open_left_navi_page", false),
                            params != null && params.getBooleanOr("open_theme_list_page", false));
                }
                GalnoNoServiceCallback remote = remoteService;
                if (remote != null) {
                    remote.setAttribute(key, value);
                }
                if ("shortcut_group".equals(key)) {
                    // Posted to the main thread. A non-empty value selects the named shortcut
                    // group, and an empty one clears it.
                    FooApp.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!TextUtils.isEmpty(value)) {
                                TypedMap groupParams = new TypedMap();
                                groupParams.putValue("shortcut_group_name", value);
                                FooApp.WebWidgetHelper.setItemData(1101, groupParams);
                                return;
                            }
                            FooApp.WebWidgetHelper.setItemData(1101, null);
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void resetRemote() {
        try {
            remoteService.onReset();
        } catch (Exception e) {
        }
    }

    public void queryScreenInfo(DataCallback callback) {
        // Same pattern as queryPosition: a failed send answers the callback with (null, null).
        synchronized (actionCallbacks) {
            int id = actionIdCounter.getAndAdd(1);
            if (callback != null) {
                actionCallbacks.put(id, callback);
            }
            try {
                remoteService.setMenuType(id);
            } catch (Exception e) {
                if (callback != null) {
                    callback.onData(null, null);
                }
            }
        }
    }

    /**
     * Builds the hide settings dialog for one app or for all apps. The target is app when given,
     * and this package when in the foreground. There is no target when AccessServiceManager.isFvAccessibilityEnabled fails
     * (noCurrentApp). Otherwise it is the package reported by remoteService.getVersion(). No target means
     * the global form.
     */
    public void showAppHideSettingsDialog(boolean forAllApps, AppCache.AppItem app, AppHideConfig.AppHideEntry hideInfo, boolean showOptions, Runnable onConfirmed) {
        String activity = null;
        try {
            AppCache.AppItem target;
            boolean noCurrentApp;
            if (!forAllApps) {
                if (app == null) {
                    if (LocalSocketService.isInstanceReady()) {
                        target = AppCache.findItemByKeyPrefix(getPackageName());
                        noCurrentApp = false;
                    } else if (!AccessServiceManager.isFvAccessibilityEnabled(FooApp.context)) {
                        target = null;
                        noCurrentApp = true;
                    } else {
                        // Used only when the main view is not in the foreground and accessibility
                        // is on.
                        String pkg = remoteService.getVersion();
                        if (!AndroidUtils.isEmpty(pkg)) {
                            // the remote value is "package" or "package,activity"
                            int indexOf = pkg.indexOf(",");
                            if (indexOf > 0) {
                                String pkgName = pkg.substring(0, indexOf);
                                activity = pkg.substring(indexOf + 1);
                                pkg = pkgName;
                            }
                            AppCache.AppItem cached = AppCache.findItemByKeyPrefix(pkg);
                            AppCache.AppItem info;
                            if (cached == null) {
                                try {
                                    PackageManager packageManager = getPackageManager();
                                    // When the package is missing from the cache, its label comes
                                    // from PackageManager. If that fails, the package name itself
                                    // is used as the label.
                                    PackageItemInfo applicationInfo = packageManager.getApplicationInfo(pkg, 0);
                                    if (applicationInfo != null) {
                                        String label = applicationInfo.loadLabel(packageManager).toString();
                                        info = new AppCache.AppItem();
                                        info.packageName = pkg;
                                        info.activityName = activity;
                                        info.label = label;
                                    } else {
                                        info = new AppCache.AppItem();
                                        info.packageName = pkg;
                                        info.activityName = activity;
                                        info.label = pkg;
                                    }
                                } catch (Exception e) {
                                    info = new AppCache.AppItem();
                                    info.packageName = pkg;
                                    info.activityName = activity;
                                    info.label = pkg;
                                }
                            } else {
                                // The cached entry is cloned so that setting activityName does not
                                // change the cache.
                                info = cached.clone();
                                info.activityName = activity;
                            }
                            target = info;
                        } else {
                            target = null;
                        }
                        noCurrentApp = false;
                    }
                } else {
                    target = app;
                    noCurrentApp = false;
                }
            } else {
                target = null;
                noCurrentApp = false;
            }
            boolean global = target == null || forAllApps;
            AppHideSettingDialog dialog = new AppHideSettingDialog(FooApp.context,
                    AndroidUtils.getActiveController());
            if (global) {
                dialog.showDefaultSetting(noCurrentApp);
            } else {
                dialog.showApp(target, hideInfo, false);
            }
            dialog.setGlobalRowVisible(showOptions);
            dialog.setDefaultNegativeButton();
            AppCache.AppItem selected = target;
            dialog.setPositiveButton(com.galnono.android.galnono.fvvideoplayer.R.string.button_confirm,
                    new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        remoteService.onActivate();
                    } catch (Exception e) {
                    }
                    // The remote side is notified and onConfirmed runs only when a setting was
                    // written.
                    boolean applied = false;
                    try {
                        int hideType = dialog.getAppMode();
                        int hideMode = dialog.getMode();
                        if (global) {
                            AppHideConfig.setDefaultHide(hideType);
                            AppHideConfig.setDefaultFullscreen(hideMode);
                            applied = true;
                        } else if (dialog.isGlobalChecked()) {
                            AppHideConfig.setModeHideOption(hideType, false);
                            applied = true;
                        } else if (selected != null) {
                            if (hideInfo != null) {
                                // An existing entry keeps its own package, activity and label, and
                                // only type and mode change.
                                AppHideConfig.putEntry(hideInfo.pkg, hideInfo.activity, hideInfo.label, hideType, hideMode);
                            } else {
                                // The activity is stored only when its box is checked. The label
                                // is the dialog's text when the activity is checked and the text
                                // is not empty, otherwise the app label.
                                AppHideConfig.putEntry(selected.packageName, dialog.isActivityChecked() ? selected.activityName : null,
                                        dialog.isActivityChecked() && !TextUtils.isEmpty(dialog.getLabel()) ? dialog.getLabel() : selected.label, hideType, hideMode);
                            }
                            applied = true;
                        }
                    } catch (Exception e) {
                    } catch (Throwable t) {
                        dialog.dismiss();
                        throw t;
                    }
                    if (applied) {
                        try {
                            remoteService.setAttribute("global_app_default_hide", null);
                        } catch (Exception e) {
                        }
                        if (onConfirmed != null) {
                            onConfirmed.run();
                        }
                    }
                    dialog.dismiss();
                }
            });
            dialog.setSmallBottomBtnStyle();
            dialog.show();
        } catch (Exception e) {
            LogUtil.logErrorThrowable("FVMainUIService", "showAppHideSettingsDialog() " + e.getMessage(), e);
        }
    }

    /** The floating-icon side stops every screen recording. */
    public void remoteStopAll() {
        try {
            remoteService.onTap();
        } catch (Exception e) {
        }
    }

    public void restartRemote() {
        try {
            remoteService.onUpdate();
        } catch (Exception e) {
        }
    }

    /**
     * Keeps callback in lastCallback, and an empty or missing action set sends null data. AndroidUtils.notifyTaskEnd
     * runs here only when the send fails.
     */
    public void startRecording(ActionList actionSet, DataCallback callback) {
        this.lastCallback = callback;
        try {
            AndroidUtils.notifyTaskStart();
            ArrayList actions;
            byte[] data;
            if (actionSet != null && (actions = actionSet.actions) != null && actions.size() > 0) {
                BinaryBundle actionData = new BinaryBundle();
                actionSet.save(actionData);
                data = actionData.toBytes();
            } else {
                data = null;
            }
            remoteService.saveState(data);
        } catch (Exception e) {
            AndroidUtils.notifyTaskEnd();
        }
    }

    public void showSearchPanel(List list, Runnable runnable, DismissListener2 dismissCallback, boolean autoStart) {
        // Opens the panel without collapse mode.
        openSearchPanel(list, runnable, dismissCallback, autoStart, false);
    }

    public void sendReason(String reason) {
        try {
            remoteService.showMessage(reason);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void queryClipboard(DataCallback callback) {
        synchronized (actionCallbacks) {
            int id = actionIdCounter.getAndAdd(1);
            if (callback != null) {
                actionCallbacks.put(id, callback);
            }
            try {
                remoteService.setStatus(id);
            } catch (Exception e) {
                if (callback != null) {
                    callback.onData(null, null);
                }
            }
        }
    }

    /**
     * The search panel is created once and reused, and onDismiss drops it only when isContentViewMissing() holds.
     * Auto start is forced off when FooApp.isStandaloneApp is set.
     */
    public void openSearchPanel(List list, Runnable runnable, DismissListener2 dismissCallback, boolean autoStart, boolean flag) {
        // The remote side is told before the panel appears, and a failure is only printed.
        try {
            remoteService.onCandidateDialogShown();
        } catch (Exception e) {
            e.printStackTrace();
        }
        getNightModeColor(true);
        if (searchPanel == null) {
            (searchPanel = new OcrResultPanel(this)).setDismissListener(new DismissListener2() {
                @Override
                public void onDismiss() {
                    if (searchPanel.isContentViewMissing()) {
                        searchPanel = null;
                    }
                }
            });
        }
        // Example: autoStart true in the standalone app still gives a panel that is not expanded.
        searchPanel.setExpanded(!FooApp.isStandaloneApp && autoStart);
        searchPanel.setCollapseMode(flag);
        searchPanel.showResult(list, runnable, dismissCallback);
    }

    /**
     * Nothing happens until the FooApp.workHandler handler exists. The refresh then runs 20 ms later on that
     * thread.
     */
    public void postRemoteRefresh() {
        Handler handler = FooApp.workHandler;
        if (handler != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        remoteService.onFinish();
                    } catch (Exception e) {
                    }
                }
            }, 20L);
        }
    }

    /**
     * A float window already hosting ClipboardPlugin, which the getTopWindow override finds, is
     * reused: left alone when shown and made visible otherwise. Only when none exists is the
     * clipboard plugin opened in a new float window.
     */
    public void showClipboard() {
        getNightModeColor(true);
        FloatWindow window = FooApp.floatWindowManager.getTopWindow();
        if (window != null) {
            if (window.isShown()) {
                return;
            }
            window.setWindowVisible(true);
            return;
        }
        TypedMap params = new TypedMap();
        params.putValue("open_in_new_float_window", Boolean.TRUE);
        GalnoNoMainUI.getInstance().openPlugin("clipboard", params);
    }

    /**
     * Skipped under FooApp.isFvFile. The window and float view are built lazily, and rebuilt after FooApp.floatWindowManager.D
     * clears them on close.
     */
    public void showClipboardFloat(CandidateData item) {
        if (FooApp.isFvFile) {
            return;
        }
        getNightModeColor(true);
        if (clipboardWindow == null) {
            (clipboardWindow = (FooFloatWndUI) FooApp.floatWindowManager.createWindow(this)).getMenuContainer()
                    .setMenuListHeightAlwaysWrapContent(true);
            initClipboardFloatView(clipboardWindow);
            // FLAG_NOT_FOCUSABLE: the float window does not take key focus from the
            // app below.
            clipboardWindow.getWndParams().flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        }
        // When the float is already up only its text changes; listeners are set only when it is
        // shown anew.
        if (clipboardWindow.isShown()) {
            clipboardFloatView.setText(item);
        } else {
            clipboardWindow.setContentView(clipboardFloatView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            clipboardWindow.showWindow(16);
            clipboardFloatView.setText(item);
            clipboardFloatView.setOnItemClickListener(clipboardListener);
            clipboardFloatView.setOnExitListener(new ExitListener() {
                @Override
                public void onExit() {
                    FooFloatWndUI window = clipboardWindow;
                    if (window != null) {
                        window.dismiss();
                    }
                }
            });
        }
        clipboardTimerText.setVisibility(View.VISIBLE);
        // Example: a hide time of 5 shows "5", then 4, 3, 2, 1 once a second, and when it reaches
        // 0 the window closes, about 5 s after showing. A value of 0 or less hides the label and
        // the float stays up.
        if ((clipboardCountdown = AppSettings2.getInstance().getIntPref("clipboard_hide_time", 5)) > 0) {
            clipboardTimerText.setText("" + clipboardCountdown);
            Runnable oldTask = clipboardCountdownTask;
            // The previous countdown is cancelled so that two countdowns never run together.
            if (oldTask != null) {
                mainHandler.removeCallbacks(oldTask);
            }
            clipboardCountdownTask = new Runnable() {
                @Override
                public void run() {
                    if (clipboardFloatView != null) {
                        int remaining = clipboardCountdown - 1;
                        clipboardCountdown = remaining;
                        // The countdown stops early, without dismissing, when the float is no
                        // longer shown.
                        if (remaining > 0 && clipboardFloatView.isShown()) {
                            clipboardTimerText.setText("" + clipboardCountdown);
                            mainHandler.postDelayed(this, 1000L);
                            return;
                        }
                        if (clipboardFloatView.isShown()) {
                            FooFloatWndUI window = clipboardWindow;
                            if (window != null) {
                                window.dismiss();
                            }
                        }
                    }
                }
            };
            mainHandler.postDelayed(clipboardCountdownTask, 1000L);
            return;
        }
        clipboardTimerText.setVisibility(View.INVISIBLE);
    }

    @Override
    public int getTimeout() {
        // Returns paddingTop, the status bar height from the constructor.
        return paddingTop;
    }

    /**
     * One-time setup called from onCreate. FooApp.floatWindowManager is replaced before modules start, and mainHandler
     * is bound to the calling thread's looper. The thread started below becomes the looper behind
     * FooApp.workHandler, which stays null until that thread reaches new Handler().
     */
    public void initService() {
        Log.e("EEE", "mainUIService init");
        // Recorded before anything else, so onConfigurationChanged has a baseline to compare
        // against.
        savedLocale = getBaseContext().getResources().getConfiguration().locale;
        specialRom = AndroidUtils.isCustomRom();
        windowManager = (WindowManager) getSystemService("window");
        // Baseline for the storage check in performSwitchToMain.
        storageGranted = DocumentRWUtil.hasFullStorageAccess();
        AdbStreamServer.getInstance().start();
        FooApp.floatWindowManager = new FloatWindowManager() {
            // moves a candidate icon position until it no longer overlaps any saved icon
            private void placeIcon(List list, int spacing, int iconSize, int[] upPos, int[] downPos) {
                // Saved icons above the main icon (y below mainIconPosition.y) are tested against upPos,
                // and the rest against downPos. Each move restarts the scan, so the search ends
                // only when the candidate overlaps none.
                for (int[] iconPos : (List<int[]>) list) {
                    // Example with icon size 100 and the main icon at (500, 800): the above
                    // candidate starts at (0, 700). A saved icon at (0, 650) overlaps it, so the
                    // candidate moves to y 550 and the scan starts again.
                    if (iconPos[1] < mainIconPosition.y) {
                        if (isOverlapping(upPos, iconPos, iconSize)) {
                            // When moving up would leave less than one icon size at the top, the
                            // candidate moves one column right and starts again just above the
                            // main icon.
                            if ((upPos[1] = iconPos[1] - iconSize) < iconSize) {
                                upPos[0] += iconSize;
                                upPos[1] = mainIconPosition.y - iconSize;
                            }
                            placeIcon(list, spacing, iconSize, upPos, downPos);
                            return;
                        }
                    } else {
                        if (isOverlapping(downPos, iconPos, iconSize)) {
                            int newY = downPos[1] = iconPos[1] + iconSize;
                            // Past one icon size short of two from the bottom, the below candidate
                            // moves one column right. It restarts at the main icon's y, plus
                            // spacing when the above candidate's column lies between the main
                            // icon's x and x plus spacing.
                            if (newY > screenHeight - iconSize * 2) {
                                downPos[0] += iconSize;
                                Point mainIcon = mainIconPosition;
                                int mainX = mainIcon.x;
                                int upX = upPos[0];
                                if (mainX <= upX && mainX + spacing >= upX) {
                                    downPos[1] = mainIcon.y + spacing;
                                } else {
                                    downPos[1] = mainIcon.y;
                                }
                            }
                            placeIcon(list, spacing, iconSize, upPos, downPos);
                            return;
                        }
                    }
                }
            }

            private boolean isOverlapping(int[] pos1, int[] pos2, int range) {
                // Two positions overlap when both x and y differ by less than range, so icons
                // exactly one size apart do not count as overlapping.
                return Math.abs(pos1[0] - pos2[0]) < range && Math.abs(pos1[1] - pos2[1]) < range;
            }

            @Override
            public void removeWindow(FloatWindow window, boolean flag) {
                // Removing the clipboard window also drops its float view, so showClipboardFloat
                // builds both again.
                super.removeWindow(window, flag);
                FooFloatWndUI clipWindow = clipboardWindow;
                if (clipWindow != null && window == clipWindow) {
                    clipboardFloatView = null;
                    clipboardWindow = null;
                }
            }

            @Override
            public void openWindow(int event, TypedMap params, boolean skipMinimized) {
                for (FloatWindow window : (LinkedList<FloatWindow>) windows) {
                    if (skipMinimized && window.isMinimized()) {
                        continue;
                    }
                    // Every window gets the page unless skipMinimized skips the minimized ones.
                    window.showPage(event, params);
                }
            }

            @Override
            public void refreshAll() {
                super.refreshAll();
                mainWindow.refresh();
            }

            @Override
            public void hideOthers(FloatWindow window, boolean focused) {
                super.hideOthers(window, focused);
                if (focused) {
                    // Focusing another window removes the main window's focus border, except when
                    // the main window is maximized or not showing.
                    if (window != mainWindow && !isMaximized() && isReady()) {
                        mainWindow.setFocusBorder(false);
                    }
                }
            }

            @Override
            public void setMode(int value) {
                Iterator iterator = stack.iterator();
                while (iterator.hasNext()) {
                    PluginBase currentWindowPlugin = ((FloatWindow) iterator.next())
                            .getCurrentWindowPlugin();
                    if (currentWindowPlugin != null && currentWindowPlugin.getActionHandler() != null) {
                        // The value goes to each window's current plugin that has an action
                        // handler; other windows are skipped.
                        currentWindowPlugin.getActionHandler().setOrientation(value);
                    }
                }
            }

            @Override
            public void setDialogMode(boolean show) {
                for (FloatWindow window : (LinkedList<FloatWindow>) stack) {
                    if (show) {
                        ((FooFloatWndUI) window).restoreHiddenWindow();
                        continue;
                    }
                    ((FooFloatWndUI) window).hideWindowTemporarily();
                }
            }

            @Override
            public void setFullMode(boolean hide) {
                Iterator iterator = stack.iterator();
                while (iterator.hasNext()) {
                    FooFloatWndUI window = (FooFloatWndUI) (FloatWindow) iterator.next();
                    // Only minimized windows are hidden or shown again.
                    if (window.isMinimized()) {
                        window.setWindowVisible(!hide);
                    }
                }
            }

            public void notifyWindowChange(FloatWindow window) {
                try {
                    // Only AndroidUtils.isOreoOrLater() or a TYPE_SYSTEM_ERROR window triggers the remote layout notice. A
                    // window that is not a FooFloatWndUI is ignored through the catch.
                    if (AndroidUtils.isOreoOrLater() || ((FooFloatWndUI) window).wndParams.type == WindowManager.LayoutParams.TYPE_SYSTEM_ERROR) {
                        notifyLayoutChanged();
                    }
                } catch (Throwable e) {
                }
            }

            // Picks a spot for a new plugin float icon beside the main icon (mainIconPosition). Both
            // candidates start in column 0. Above starts at main y minus the icon size. Below
            // starts at main y, or main y plus spacing when the main icon x is at most one icon
            // size.
            @Override
            public int[] getPositions() {
                int spacing = AppSettings2.getInstance().getFloatIconPixelSize();
                List list = new ArrayList<>();
                Iterator iterator = stack.iterator();
                while (iterator.hasNext()) {
                    int[] savedIconPosInfo = ((FooFloatWndUI) (FloatWindow) iterator.next()).getSavedIconPosInfo();
                    if (savedIconPosInfo != null) {
                        list.add(savedIconPosInfo);
                    }
                }
                int iconSize = (int) ResourceUtil.getDimension2(com.galnono.android.galnono.fvvideoplayer.R.dimen.plugin_float_icon_size);
                Point mainIcon = mainIconPosition;
                int[] belowPos;
                int[] abovePos;
                // Both branches put the above candidate one icon size above the main icon. The
                // below candidate adds spacing only when the main icon sits within one icon size
                // of the left edge.
                if (mainIcon.x > iconSize) {
                    abovePos = new int[2];
                    abovePos[0] = 0;
                    int iconY = mainIcon.y;
                    abovePos[1] = iconY - iconSize;
                    belowPos = new int[]{0, iconY};
                } else {
                    abovePos = new int[2];
                    abovePos[0] = 0;
                    int iconY = mainIcon.y;
                    abovePos[1] = iconY - iconSize;
                    belowPos = new int[]{0, iconY + spacing};
                }
                if (list.size() == 0) {
                    // Example with no saved icons, spacing 120 and a 2340 high screen: a main icon
                    // at y 800 gives 860 < 1170, so the icon goes below; at y 1500 it goes above.
                    if (mainIconPosition.y + spacing / 2 < screenHeight / 2) {
                        return belowPos;
                    }
                } else {
                    placeIcon(list, spacing, iconSize, abovePos, belowPos);
                    int aboveX = abovePos[0];
                    int belowX = belowPos[0];
                    // In the same column, the candidate whose centre is nearer the vertical middle
                    // wins, and ties go below. In different columns, the candidate that moved
                    // fewer columns right wins.
                    if (aboveX == belowX) {
                        int aboveY = abovePos[1];
                        int half = iconSize / 2;
                        if (Math.abs(aboveY + half - screenHeight / 2)
                                >= Math.abs(belowPos[1] + half - screenHeight / 2)) {
                            return belowPos;
                        }
                    } else if (aboveX >= belowX) {
                        return belowPos;
                    }
                }
                return abovePos;
            }

            @Override
            public FloatWindow getTopWindow() {
                for (FloatWindow window : (LinkedList<FloatWindow>) stack) {
                    PluginBase currentWindowPlugin = window.getCurrentWindowPlugin();
                    // Finds the first stacked window whose current plugin is the clipboard plugin;
                    // showClipboard relies on this.
                    if (currentWindowPlugin != null && currentWindowPlugin instanceof ClipboardPlugin) {
                        return window;
                    }
                }
                return null;
            }

            @Override
            public FloatWindow getBottomWindow() {
                for (FloatWindow window : (LinkedList<FloatWindow>) stack) {
                    PluginBase currentWindowPlugin = window.getCurrentWindowPlugin();
                    if (currentWindowPlugin != null
                            && currentWindowPlugin instanceof NotePlugin) {
                        return window;
                    }
                }
                return null;
            }

            @Override
            public FloatWindow findWindowByTag(String pluginKey) {
                for (FloatWindow window : (LinkedList<FloatWindow>) stack) {
                    PluginBase currentWindowPlugin = window.getCurrentWindowPlugin();
                    // Plugin ids are matched ignoring case.
                    if (currentWindowPlugin != null && pluginKey.equalsIgnoreCase(currentWindowPlugin.getItemInfo().id)) {
                        return window;
                    }
                }
                return null;
            }

            @Override
            public List getWindowInfos(FloatWindow window) {
                List list = super.getWindowInfos(window);
                if (list != null && mainWindow.isShown()) {
                    // The main window is listed first, but only while it is shown.
                    list.add(0, new PluginMenu(mainWindow));
                }
                return list;
            }

            @Override
            public boolean isWindowValid(FloatWindow window) {
                // True when window comes after mainWindow in the list. If mainWindow is not in the
                // list, its index of -1 makes every listed window valid.
                return windows.indexOf(mainWindow) < windows.indexOf(window);
            }

            @Override
            public boolean hasWindows() {
                // True only when the main view is up, maximized, laid out in screen and has no
                // blank top padding.
                return isReady() && isMaximized()
                        && (windowParams.flags & WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN) > 0
                        && mainView.getTopPaddingBlank() <= 0;
            }

            @Override
            public boolean isViewWindow(View view) {
                return view != null && mainWindow != null
                        && view.getRootView() == mainWindow;
            }

            @Override
            public boolean isWindowShowing(FloatWindow window) {
                // A window counts as showing if it is last in the list, or if no later window is
                // shown, not minimized and refreshable. A list with fewer than two windows always
                // gives true.
                int size = windows.size();
                if (size >= 2) {
                    int indexOf = windows.indexOf(window);
                    if (indexOf == size - 1) {
                        return true;
                    }
                    for (int index = indexOf + 1; index < size; index++) {
                        if (((FloatWindow) windows.get(index)).isShown() && !((FloatWindow) windows.get(index)).isMinimized() && ((FloatWindow) windows.get(index)).isRefreshable()) {
                            return false;
                        }
                    }
                }
                return true;
            }

            @Override
            public boolean reorderWindows(FloatWindow window, boolean flag) {
                boolean result = super.reorderWindows(window, flag);
                // Notifies only when the reorder happened or flag was set.
                if (!flag && !result) {
                    return result;
                }
                notifyWindowChange(window);
                return result;
            }
        };
        initModules();
        // Both the service and FooApp share this handler, bound to the looper of the thread that
        // runs initService.
        FooApp.mainHandler = mainHandler = new Handler();
        new Thread() {
            @Override
            public void run() {
                // Store cleanup runs before the looper starts, so FooApp.workHandler is still null while it
                // runs. It is skipped under FooApp.isFvFile, and Throwables are swallowed so the looper
                // still starts.
                if (!FooApp.isFvFile) {
                    try {
                        GestureConfig.ensureLoaded();
                        AppHideConfig.load();
                        FixedAppStore.load();
                        ChatHistorySession.clearExpiredSessions();
                    } catch (Throwable e) {
                    }
                }
                Looper.prepare();
                // FooApp.workHandler becomes usable only here; posts made to it earlier by callers
                // fail.
                FooApp.workHandler = new Handler();
                Looper.loop();
            }
        }.start();
        initGlobalCallbacks();
        if (!FooApp.pluginReloadDisabled) {
            reloadPlugins(false);
        }
        // The display size is read before any window geometry, because loadWindowRect depends on
        // it.
        Point point = new Point();
        windowManager.getDefaultDisplay().getSize(point);
        screenHeight = point.y;
        screenWidth = point.x;
        try {
            LogUtil.logDebug("EEE", "create root view");
            windowAlpha = (100 - AppSettings2.getInstance().getIntPref("float_window_alpha", 20)) / 100.0F;
            (mainWindow = (FooMainWndUI) ThemeLayoutInflater.from(this)
                    .inflate(com.galnono.android.galnono.fvvideoplayer.R.layout.main, null))
                    .setRoundCornerRadius(ResourceUtil.getDimension2(com.galnono.android.galnono.fvvideoplayer.R.dimen.round_window_corner_radius));
            mainWindow.setUsedInMainUi(true);
            mainWindow.setBackClickListener(new FloatWindow.BackClickListener() {
                @Override
                public boolean onBackPressed() {
                    // Back presses on the main window go to the main view first.
                    return mainView.handleBack();
                }
            });
            mainWindow.setFlags(2);
            mainWindow.addWndListener(new FloatWindow.WndListener() {
                @Override
                public void onRectChanged(int x, int y, int width, int height) {
                    // Keeps the window flags in step with the new size. The maximized state is
                    // saved per orientation, and position and size are saved only for a floating
                    // window.
                    boolean maximized = isMaximized();
                    if (maximized) {
                        windowParams.flags &= ~WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
                        windowParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
                    } else {
                        windowParams.flags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
                        windowParams.flags &= ~WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
                    }
                    updateTopPadding(false);
                    AppSettings2 settings = AppSettings2.getInstance();
                    settings.setMainUiFullMode(screenHeight >= screenWidth, maximized);
                    if (!maximized) {
                        String prefix = getOrientationPrefix();
                        AppSettings2.getInstance().setIntPref(prefix + "mainui_w", windowParams.width);
                        AppSettings2.getInstance().setIntPref(prefix + "mainui_h", windowParams.height);
                        AppSettings2.getInstance().setIntPref(prefix + "mainui_x", windowParams.x);
                        AppSettings2.getInstance().setIntPref(prefix + "mainui_y", windowParams.y);
                    }
                    // A floating window leaves full screen, and a maximized one enters it when
                    // getMainView().isUiActive() holds.
                    if (!maximized && isFullScreen()) {
                        exitFullScreen();
                    } else if (maximized && getMainView().isUiActive()) {
                        enterFullScreen();
                    }
                    getMainView().onWindowSizeChanged(windowParams.width, windowParams.height);
                }

                @Override
                public void onPositionChanged(int x, int y, boolean changed) {
                    // Only real moves are saved, under the current orientation prefix.
                    if (changed) {
                        String prefix = getOrientationPrefix();
                        AppSettings2.getInstance().setIntPref(prefix + "mainui_x", x);
                        AppSettings2.getInstance().setIntPref(prefix + "mainui_y", y);
                    }
                }

                @Override
                public void onGravityChanged(int orientation) {
                }

                @Override
                public void onVisibilityChanged(boolean needFocus) {
                    // KeepNetworkActivity starts only when focus is needed and the view is ready,
                    // and any loss of focus moves it to the background.
                    if (needFocus && isReady()) {
                        KeepNetworkActivity.tryStart();
                    } else if (!needFocus) {
                        KeepNetworkActivity.moveToBackground();
                    }
                    mainView.postInvalidate();
                }
            });
            mainWindow.setDrawFilter(new FloatWindow.DrawFilter() {
                @Override
                public boolean shouldDraw() {
                    // Drawing is suppressed during a switch and while maximized.
                    return !isSwitching && !FVMainUIService.getInstance().isMaximized();
                }
            });
            if (FooApp.galnonoActivity) {
                GalnoNoActivity.attachMainWnd(mainWindow);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // If building the window fails, the process waits 500 ms and exits, so the service
            // never runs without a main window.
            try {
                Thread.sleep(500L);
            } catch (Exception ignored) {
            }
            System.exit(0);
            return;
        }
        LogUtil.logDebug("EEE", "init main view");
        mainWindow.setContentDescription(StoragePaths.versionTag);
        // The main view is the main_ui child inside the inflated window.
        this.mainView = (GalnoNoMainUI) mainWindow.findViewById(com.galnono.android.galnono.fvvideoplayer.R.id.main_ui);
        Rect rect = loadWindowRect();
        // rect.right and rect.bottom are width and height.
        this.mainView.init(rect.right, rect.bottom, screenWidth, screenHeight);
        QuickAccessManager.upgradeConfig();
        QuickAccessManager.load(false);
        NotifyConfig.load(false);
        nightModeManager = new NightModeHelper();
        LogUtil.logDebug("EEE", "after create root view");
        // needsRelayout is consumed by the next performSwitchToMain. The gravity set next is
        // TOP | LEFT, so x and y are offsets from the top-left corner, as loadWindowRect stores
        // them.
        needsRelayout = true;
        (windowParams = mainWindow.wndParams).gravity = Gravity.TOP | Gravity.LEFT;
        // Geometry and flags are set before the window is attached, so the first add already uses
        // them.
        applyWindowRect(false);
        if (!isMaximized()) {
            windowParams.flags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        }
        updateCornerRadius();
        // The home-key and recents watcher is started once the window exists.
        startScreenWatcher(this);
        clipboardManager = (ClipboardManager) getSystemService("clipboard");
        clipChangeListener = new ClipboardManager.OnPrimaryClipChangedListener() {
            @Override
            public void onPrimaryClipChanged() {
                try {
                    // Only the first item of the clip is read. Its HTML text is used when there is
                    // no plain text.
                    ClipData primaryClip = clipboardManager.getPrimaryClip();
                    if (primaryClip != null) {
                        ClipData.Item itemAt = primaryClip.getItemAt(0);
                        CharSequence text = itemAt.getText();
                        if (text == null) {
                            text = itemAt.getHtmlText();
                        }
                        // A clip that ClipboardMgr.isLastCopiedText matches stops here, before any
                        // event or record is made.
                        if (text != null && ClipboardMgr.isLastCopiedText(text.toString())) {
                            LogUtil.logDebug(TAG, "clipboard filter out " + text);
                            return;
                        }
                        // Blank text is not recorded, and neither is a single character for which
                        // CharSet.contains holds.
                        if (text != null && text.length() != 0 && text.toString().trim().length() != 0
                                && (text.length() != 1 || !CharSet.contains(text.charAt(0)))) {
                            if (!FooApp.workflowDisabled) {
                                Event event = new Event(16, new Text(text.toString()));
                                WorkflowManager.getInstance().dispatchEvent(event);
                            }
                            if (ClipboardMgr.isStoreEnabled()) {
                                FVClipboardItem item = ClipboardMgr.addTextClipAndGet(text.toString());
                                // The float offer appears only when storing is on and
                                // showclipboarddialog is on (the default).
                                if (AppSettings2.getInstance().getBoolean("showclipboarddialog", true)) {
                                    CandidateData content = new CandidateData(text.toString());
                                    content.fromHistory = true;
                                    content.clipboardItem = item;
                                    showClipboardFloat(content);
                                }
                            }
                            // The keyboard is hidden after every accepted text clip, whether or
                            // not it was stored.
                            FVMainUIService.getInstance().mainWindow.hideInputMethod();
                            return;
                        }
                        // Non-text clips that carry a URI are still stored through
                        // ClipboardMgr.addClipItem.
                        LogUtil.logError(TAG, "fail to get the text from clipboard");
                        if (itemAt.getUri() != null) {
                            ClipboardMgr.addClipItem(itemAt, primaryClip.getDescription());
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        };
        registerClipboardListener();
        registerActionReceiver();
        // The window is attached at startup only in the full app, not in the file or video player
        // modes.
        if (!FooApp.pluginReloadDisabled && !FooApp.isFvFile && !FooApp.isFvVideoPlayer) {
            KeywordList.init(this);
            if (!isGlobalIconDisabled()) {
                addMainWindow();
            }
        }
        // Registered when either StoragePaths.appVersion or AndroidVersion.getSdkInt() is 23 or more. It remembers whether the main
        // view was in the foreground and collapses it without animation. On dismiss it shows the
        // view again only if it was in the foreground.
        if (StoragePaths.appVersion >= 23 || AndroidVersion.getSdkInt() >= Build.VERSION_CODES.M) {
            PermissionManager.getInstance().setResultListener(new PermissionResultListener() {
                @Override
                public void onPermissionGranted() {
                    isForeground = LocalSocketService.isInstanceReady();
                    switchToIconMode(true, true);
                }

                @Override
                public void onDismiss() {
                    if (isForeground) {
                        showMainView(false);
                    }
                }
            });
        }
        if (StoragePaths.debugMode) {
            ToastUtils.show("Debug: MainUI Service Started", Toast.LENGTH_LONG);
        }
        if (!FooApp.rootHelperDisabled) {
            startRootHelper();
        }
        if (!FooApp.pluginReloadDisabled) {
            // USB changes are followed only while plugin reloads are allowed.
            DeviceManager.getInstance().addListener(usbListener);
        }
        if (!FooApp.counterSyncDisabled && AppSettings2.getInstance().getAllServerItems().size() > 0) {
            startServer();
        }
        // Component states are 0 default, 1 enabled and 2 disabled, and flag 1 is DONT_KILL_APP.
        // FooWorkflowStarter is enabled only while workflows are registered, and is always
        // disabled under FooApp.workflowDisabled.
        Runnable componentTask = new Runnable() {
            @Override
            public void run() {
                try {
                    ComponentName name = new ComponentName(FooApp.context.getPackageName(),
                            FooWorkflowStarter.class.getName());
                    PackageManager packageManager = getPackageManager();
                    if (FooApp.workflowDisabled) {
                        packageManager.setComponentEnabledSetting(name, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                    } else {
                        int componentEnabledSetting = packageManager.getComponentEnabledSetting(name);
                        LogUtil.logDebug("EEE", "starter state: " + componentEnabledSetting);
                        boolean hasWorkflow = WorkflowManager2.hasUsableWorkflow();
                        LogUtil.logDebug("EEE", "has registerd wf:" + hasWorkflow);
                        // Example: a disabled starter with a usable workflow is enabled. A default
                        // or enabled starter with none is disabled, and every other combination
                        // stays as it is.
                        if (componentEnabledSetting == PackageManager.COMPONENT_ENABLED_STATE_DISABLED && hasWorkflow) {
                            packageManager.setComponentEnabledSetting(name, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                        } else if ((componentEnabledSetting == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT || componentEnabledSetting == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) && !hasWorkflow) {
                            packageManager.setComponentEnabledSetting(name, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                        }
                    }
                    if (FooApp.isFvFile) {
                        ComponentName processTextName = new ComponentName(getPackageName(),
                                ProcessTextActivity.class.getName());
                        int componentEnabledSetting = packageManager.getComponentEnabledSetting(processTextName);
                        boolean mainAppInstalled = PackageUtils.isPackageInstalled(FooApp.context, "com.galnono.android.galnono");
                        // ProcessTextActivity is disabled while the package checked through
                        // PackageUtils.isPackageInstalled is installed, and enabled again when it is not.
                        if (mainAppInstalled && (componentEnabledSetting == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT || componentEnabledSetting == PackageManager.COMPONENT_ENABLED_STATE_ENABLED)) {
                            packageManager.setComponentEnabledSetting(processTextName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                        } else if (!mainAppInstalled && componentEnabledSetting == 2) {
                            packageManager.setComponentEnabledSetting(processTextName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                        }
                    }
                    if (FooApp.isGalnoNo) {
                        boolean bootStartEnabled;
                        // Boot receivers are only ever enabled here, and only when boot start is
                        // on and overlays may be drawn.
                        if (AppSettings2.getInstance().getBoolean("start_on_boot_enabled", true) && PermissionUtils.canDrawOverlay(FVMainUIService.this)) {
                            bootStartEnabled = true;
                        } else {
                            bootStartEnabled = false;
                        }
                        if (bootStartEnabled) {
                            LogUtil.logDebug("BBB", "inGalnoNoService, bootStartEnabled: " + bootStartEnabled);
                            AndroidUtils.setComponentEnabledFor(BootReceiverMainui.class, bootStartEnabled);
                            AndroidUtils.setComponentEnabledFor(BootReceiverFV.class, bootStartEnabled);
                        }
                    }
                    // FooPlayerProxy is re-enabled when found disabled and AndroidUtils.isCustomRom() is false.
                    if (packageManager.getComponentEnabledSetting(new ComponentName(FooApp.context.getPackageName(),
                            FooPlayerProxy.class.getName())) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED && !AndroidUtils.isCustomRom()) {
                        AndroidUtils.setComponentEnabledFor(FooPlayerProxy.class, true);
                    }
                } catch (Exception e) {
                    LogUtil.logErrorThrowable("EEE", "exception", e);
                }
                if (!FooApp.workflowDisabled) {
                    WorkflowManager.getInstance();
                }
            }
        };
        new Thread(componentTask).start();
        // The watermark gets the foreground package from the remote side only while the main view
        // is not up; otherwise it gets null.
        WatermarkHelper.getInstance().setWatermarkSource(new WatermarkHelper.WatermarkSource() {
            @Override
            public String getSource() {
                try {
                    if (!LocalSocketService.isInstanceReady() && remoteService != null) {
                        return remoteService.getVersion();
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                return null;
            }
        });
        // The default user agent is captured once from a WebView and stored. Only on that first
        // run is the exit check started here, 30 s later.
        if (AndroidUtils.isEmpty(AppSettings2.getInstance().getStringPref("defaultWebUA", null))) {
            Context appContext = FooApp.context;
            // Like any WebView, it is created on the thread running initService.
            String userAgentString = new WebView(appContext).getSettings().getUserAgentString();
            String userAgent = AndroidUtils.isEmpty(userAgentString)
                    ? "Mozilla/5.0 (Linux; Android 7.0; PLUS Build/NRD90M) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/61.0.3163.98 Mobile Safari/537.36"
                    : userAgentString;
            AppSettings2.getInstance().setStringPref("defaultWebUA", userAgent);
            scheduleTerminalCheck(30000);
        }
        // Applies the stored night color to the view at startup.
        if (AppSettings2.getInstance().getBoolean("night_m", false)) {
            int color = nightModeManager.getOrder();
            GalnoNoMainUI ui = this.mainView;
            if (ui != null) {
                ui.setNightModeColor(color);
            }
        }
        boolean isVivo = FooApp.storeName.equalsIgnoreCase("vivo");
        // For the matched store, the recommendation hint is only marked as shown.
        if (isVivo && !AppSettings2.getInstance().getBoolean("recomm_hint_shown", false)) {
            AppSettings2.getInstance().setBooleanPref("recomm_hint_shown", true);
        }
        // Skipped for monkey test runs and for the device brand matched just above. Otherwise
        // NetworkUtil.checkInternetConnection() is stored in FooApp.googleReachable from the main thread.
        if (FooApp.isStandaloneApp && !ActivityManager.isUserAMonkey() && !isVivo) {
            LogUtil.logDebug(TAG, "#######checkGoogleReachable");
            FooApp.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // googleChecked is set before the connection check runs.
                    FooApp.googleChecked = true;
                    FooApp.googleReachable = NetworkUtil.checkInternetConnection();
                }
            });
        }
        FooApp.mainUiListener = new MainUiListener() {
            @Override
            public List queryList(String key) {
                try {
                    // Calls the binder directly within this process rather than through IPC.
                    return binder.getStrings(key);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            public void onRefresh() {
                try {
                    remoteService.onActivate();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public boolean isCaptureAllowed(View view) {
                // Always refuses the capture.
                return false;
            }

            @Override
            public void sendString(String text, SearchEngine engine) {
                // Without an engine, the text goes to binder.openPage instead of a search.
                if (engine != null) {
                    FooApp.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // For a SearchEngineItem engine with search_open_with 0 and its app installed,
                            // the text is formatted into uriFormat and opened in that app.
                            // Otherwise the text is searched in place.
                            if (engine instanceof SearchEngineItem) {
                                String appPackage = ((SearchEngineItem) engine).key;
                                String uriFormat = ((SearchEngineItem) engine).suggestionUrl;
                                if (AppSettings2.getInstance().getIntPref("search_open_with", 0) == 0 && appPackage != null && uriFormat != null && AppCache.hasPackage(appPackage)) {
                                    Uri uri = Uri.parse(String.format(uriFormat, text));
                                    Intent intent = new Intent("android.intent.action.VIEW", uri);
                                    intent.setPackage(appPackage);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    AndroidUtils.startActivitySafe(FVMainUIService.this, intent);
                                    if (isReady()) {
                                        switchToIcon(true);
                                    }
                                    return;
                                }
                            }
                            searchContent(new CandidateData(text), engine);
                        }
                    });
                    return;
                }
                try {
                    binder.openPage(text);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onTranslateEngine(String text, TranslateEngine engine) {
                translateTextWith(text, engine);
            }

            @Override
            public void takeScreenshot(AccessibilityService.TakeScreenshotCallback callback) {
                // The accessibility service runs in the floating-icon process, not in this one.
                callback.onFailure(AccessibilityService.ERROR_TAKE_SCREENSHOT_NO_ACCESSIBILITY_ACCESS);
            }

            @Override
            public void openShadowActivity() {
                // Screen capture runs in the floating-icon process; nothing is captured here.
            }

        };
        if (FooApp.isFvFile) {
            restoreContent();
        }
        registerStorageCallback();
        // The lock hint is shown once. The dismiss listener records that it was shown, whichever
        // button closed it.
        if (FooApp.isGalnoNo && FooApp.galnonoActivity && AccessServiceManager.isFvAccessibilityEnabled(FooApp.context)
                && !AppSettings2.getInstance().getBoolean("activity_mode_hint_shown", false)) {
            Context appContext = FooApp.context;
            String title = ResourceUtil.getFormattedString(com.galnono.android.galnono.fvvideoplayer.R.string.permission_lock,
                    ResourceUtil.getString(com.galnono.android.galnono.fvvideoplayer.R.string.app_name));
            String message = ResourceUtil.getString(com.galnono.android.galnono.fvvideoplayer.R.string.normal_mode_lock_hint);
            MessageDialog dialog = new MessageDialog(appContext, title, message, null);
            dialog.setPositiveButton(com.galnono.android.galnono.fvvideoplayer.R.string.action_lock, view -> {
                dialog.dismiss();
                // The broadcast is sent only if the floating-icon service is alive and
                // accessibility is still on.
                if (LocalSocketService.isServerAlive("GalnoNoService") && AccessServiceManager.isFvAccessibilityEnabled(FooApp.context)) {
                    FooApp.context.sendBroadcast(new BroadcastIntent("com.galnono.android.intent.OPEN_RECENT_LIST"));
                }
            });
            dialog.setNegativeButton(com.galnono.android.galnono.fvvideoplayer.R.string.action_skip, view -> dialog.dismiss());
            dialog.setDismissListener(() -> AppSettings2.getInstance().setBooleanPref("activity_mode_hint_shown", true));
            dialog.setEnableOutsideDismiss(false);
            dialog.show();
        }
    }

    /**
     * Type 0 opens as text, images open in the search panel, and other types open as files. With
     * updateItem, the record's time moves to now on open. If another record with the same content
     * exists (ClipboardMgr.findSameItem), this one is deleted and the other takes the new time, so no
     * duplicate remains.
     */
    public void openClipboardItem(FVClipboardItem item, Runnable onOpened, boolean updateItem) {
        if (item.type == 0) {
            // The open hook runs when the panel shows, and the record's time is then refreshed on
            // the worker thread.
            getInstance().showTextResult(item.textOrUri, new Runnable() {
                @Override
                public void run() {
                    if (onOpened != null) {
                        onOpened.run();
                    }
                    if (updateItem) {
                        FooApp.workHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                item.createTime = System.currentTimeMillis();
                                FVClipboardItem existing = ClipboardMgr.findSameItem(item);
                                if (existing != null && existing.getId() != item.getId()) {
                                    item.delete();
                                    existing.createTime = item.createTime;
                                    existing.update();
                                    return;
                                }
                                item.update();
                            }
                        });
                    }
                }
            }, null, new TextResultDialog.DismissCallback() {
                @Override
                public void onDismiss(String text) {
                    if (updateItem) {
                        FooApp.workHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Example: a record "foo" edited to "bar" while another record
                                // already holds "bar" is deleted, and the other record takes the
                                // new time. An edit that empties the text deletes the record.
                                if (!item.textOrUri.equals(text)) {
                                    if (AndroidUtils.isEmpty(text)) {
                                        item.delete();
                                        return;
                                    }
                                    item.textOrUri = text;
                                    item.createTime = System.currentTimeMillis();
                                    FVClipboardItem existing = ClipboardMgr.findSameItem(item);
                                    if (existing != null && existing.getId() != item.getId()) {
                                        item.delete();
                                        existing.createTime = item.createTime;
                                        existing.update();
                                        return;
                                    }
                                    item.update();
                                }
                            }
                        });
                    }
                }
            }, onOpened, null);
            return;
        }
        if (item.isImage()) {
            // A missing image file ends with a toast, and onOpened is not called.
            if (!FileUtils.fileExists(item.textOrUri)) {
                ToastUtils.show(ResourceUtil.getString(com.galnono.android.galnono.fvvideoplayer.R.string.file_no_exist), Toast.LENGTH_LONG);
                return;
            }
            ArrayList list = new ArrayList<>();
            Bitmap bitmap = ImageUtils.decodeBitmap(item.textOrUri, 1000, true);
            list.add(new ImageCandidate(bitmap, item.textOrUri));
            getInstance().showSearchPanel(list, new Runnable() {
                @Override
                public void run() {
                    if (onOpened != null) {
                        onOpened.run();
                    }
                    if (updateItem) {
                        FooApp.workHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                item.createTime = System.currentTimeMillis();
                                FVClipboardItem existing = ClipboardMgr.findSameItem(item);
                                if (existing != null && existing.getId() != item.getId()) {
                                    // Unlike the text path, the existing record is updated before
                                    // this one is deleted.
                                    existing.createTime = item.createTime;
                                    existing.update();
                                    item.delete();
                                    return;
                                }
                                item.update();
                            }
                        });
                    }
                }
            }, null, false);
            return;
        }
        if (!FileUtils.fileExists(item.textOrUri)) {
            ToastUtils.show(ResourceUtil.getString(com.galnono.android.galnono.fvvideoplayer.R.string.file_no_exist), Toast.LENGTH_LONG);
            return;
        }
        // onOpened runs before the file opens, and only when the file exists.
        if (onOpened != null) {
            onOpened.run();
        }
        FileActions.openFile(item.textOrUri);
    }

    @Override
    public Bitmap captureBitmap() {
        // ARGB_4444 uses 2 bytes per pixel instead of 4; a 1080 x 2340 window takes about 5 MB
        // rather than 10 MB.
        return ImageUtils.createViewBitmap(mainWindow, Bitmap.Config.ARGB_4444);
    }

    public void showNotificationSettings() {
        try {
            EditListDialog dialog = new EditListDialog(FooApp.context, true, FooApp.uiCreator);
            dialog.setDismissListener(new DismissListener2() {
                @Override
                public void onDismiss() {
                    // The remote side hears of changes only when the list was changed or edited.
                    if (dialog.isChanged() || dialog.isEdited()) {
                        try {
                            remoteService.setAttribute("notification_list_changed", null);
                        } catch (Exception e) {
                        }
                    }
                }
            });
            dialog.setSpanCount(6);
            dialog.show();
            try {
                // The remote notifications are refreshed after the dialog is shown, and a failure
                // is ignored.
                remoteService.refreshNotifications();
            } catch (RemoteException e) {
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getPriority() {
        // Returns paddingBottom, the status bar height from the constructor.
        return paddingBottom;
    }

    public void selectAiEngine(CandidateData content, boolean dismissAfter, Runnable runnable, FooFloatWndUI window, TaskContext uiCreator) {
        // Kept in currentDialog so onBackPressed closes the picker first.
        currentDialog = SearchManager.getInstance().pickDefaultEngine(this, new EngineSelectHandler(this, dismissAfter, window, runnable, content), uiCreator);
    }

    @Override
    public String getSocketName() {
        // Same text as TAG.
        return "FVMainUIService";
    }

    public boolean isSearchPanelShown() {
        BaseResultPanel panel = searchPanel;
        return panel != null && panel.isShown();
    }

    public void sendTouchRegion(Rect rect) {
        try {
            remoteService.setCaptureRect(rect);
        } catch (Exception e) {
        }
    }

    /**
     * Each client is served between AndroidUtils.notifyTaskStart and AndroidUtils.notifyTaskEnd. Reading stops at command 1, or when the
     * stream ends and the exception leaves the loop.
     */
    @Override
    public void handleClient(LocalSocket socket) {
        DataInputStream in = null;
        try {
            AndroidUtils.notifyTaskStart();
            in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            // command protocol: 1 = end, 2 = UI command followed by a sub command
            while (true) {
                // End of stream throws from readByte, which leaves the loop through the empty
                // catch.
                byte command = in.readByte();
                if (command == 1) {
                    break;
                }
                if (command == 2) {
                    byte subCommand = in.readByte();
                    if (subCommand == 1) {
                        // Each flag byte is true only when it equals 1. For example, the bytes 2,
                        // 1, 1, 0, 0 collapse the view with kept context, with animation and
                        // without the minimum-window slide.
                        boolean keepCtx = in.readByte() == 1;
                        boolean skipAnim = in.readByte() == 1;
                        boolean minimumWindow = in.readByte() == 1;
                        // Posted so the switch runs on mainHandler's thread rather than the thread
                        // reading the socket.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                performSwitchToIcon(keepCtx, skipAnim, minimumWindow);
                            }
                        });
                        continue;
                    }
                    if (subCommand == 2) {
                        boolean skipAnim = in.readByte() == 1;
                        boolean layoutUpdated = in.readByte() == 1;
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                performSwitchToMain(false, skipAnim, layoutUpdated, null);
                            }
                        });
                        continue;
                    }
                    // Sub command 3 answers with one byte, 1 when FooApp.mainUiVisible is set. DataOutputStream
                    // adds no buffering, so the byte is written at once. Unknown commands and sub
                    // commands read nothing more, and the next byte is taken as a new command.
                    if (subCommand == 3) {
                        out.writeByte(FooApp.mainUiVisible ? 1 : 0);
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            // Only the input stream is closed here.
            StreamUtils.closeQuietly(in);
            AndroidUtils.notifyTaskEnd();
        }
    }

    public void syncRemote() {
        try {
            // The same call as requestRemoteSync.
            remoteService.onSync();
        } catch (Exception e) {
        }
    }

    public boolean isRemoteActive() {
        try {
            // A missing remote or a failed call reads as not connected.
            return remoteService.isAdbConnected();
        } catch (Exception e) {
            return false;
        }
    }

    public void showShortcutGroup(ShortcutGroupCache.Group group) {
        ShortcutGroupPanel panel = shortcutGroupPanel;
        // Does nothing when a group with the same name is already shown. Otherwise the panel is
        // built in a task posted to the main handler.
        if (panel != null && panel.groupData != null && shortcutGroupPanel.groupData.name.equals(group.name)) {
            return;
        }
        FooApp.mainHandler.post(new ShowShortcutGroupTask(this, group));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        Point point = new Point();
        windowManager.getDefaultDisplay().getSize(point);
        int newHeight = point.y;
        int newWidth = point.x;
        // Example: going from 1080 x 2340 to 2340 x 1080 counts as a rotation. A square size on
        // either side never does.
        boolean rotated = newHeight > newWidth && screenHeight < screenWidth || newHeight < newWidth && screenHeight > screenWidth;
        screenHeight = newHeight;
        screenWidth = newWidth;
        // The icon's side is recomputed against the new width.
        updateIconPosition();
        super.onConfigurationChanged(configuration);
        mainView.handleConfigurationChange(configuration);
        Locale locale = savedLocale;
        if (locale != null && configuration.locale != null) {
            // A different language counts as a locale change, and so does a different country for
            // zh. Caches are then rebuilt. The app list is reloaded (AppCache.release), or the process exits at once
            // when canExit(false) holds.
            if (!locale.getLanguage().equalsIgnoreCase(configuration.locale.getLanguage()) || savedLocale.getLanguage()
                    .equalsIgnoreCase("zh") && !savedLocale.getCountry().equalsIgnoreCase(configuration.locale.getCountry())) {
                try {
                    // The remote side is told first, then local caches keyed on language are
                    // rebuilt.
                    remoteService.setAttribute("languageChange", null);
                } catch (Exception e) {
                }
                FooApp.localeChanged = true;
                savedLocale = configuration.locale;
                FloatIconSettings.reset();
                WatermarkHelper.resetInstance();
                GestureConfig.initDescriptions();
                QuickAccessManager.refresh();
                if (!canExit(false)) {
                    // When the process cannot exit yet, the app list cache is released on the main
                    // handler. Otherwise the exit check runs at once.
                    FooApp.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            AppCache.release();
                        }
                    });
                } else {
                    scheduleTerminalCheck(0);
                }
            }
            // The default locale follows the configuration on every change that carries a locale,
            // not only on language changes.
            Locale.setDefault(configuration.locale);
            OcrLanguages.reset();
        }
        OcrResultPanel panel = searchPanel;
        if (panel != null) {
            panel.onConfigurationChanged(configuration);
        }
        TextResultDialog resultPanel = ocrResultPanel;
        if (resultPanel != null) {
            resultPanel.onConfigChanged(configuration);
        }
        BasePanel chat = chatPanel;
        if (chat != null) {
            chat.onConfigurationChanged(configuration);
        }
        ScreenRecordResultWindow panelWindow = floatPanel;
        if (panelWindow != null) {
            panelWindow.onPreviewConfigChanged(configuration);
        }
        FooFloatWndUI window = tempFloatWindow;
        // A temporary float window does not survive a configuration change, so it is closed and
        // ActionPicker.dialogShowing is cleared.
        if (window != null) {
            window.dismiss();
            ActionPicker.dialogShowing = false;
            tempFloatWindow = null;
        }
        if (ScreenRecoderEditPanel.isVisible()) {
            ScreenRecoderEditPanel.getInstance().onConfigurationChanged(configuration);
        }
        if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.LOLLIPOP && ScreenRecoderCamera.isShowing()) {
            ScreenRecoderCamera.getInstance().onConfigurationChanged(configuration);
        }
        // After a rotation the geometry is reloaded under the new orientation prefix and the view
        // is resized.
        if (rotated) {
            applyWindowRect(true);
            getMainView().onWindowSizeChanged(windowParams.width, windowParams.height);
        }
        // Float windows get the configuration last, after the main view and panels.
        FooApp.floatWindowManager.dispatchConfigChanged(configuration);
        LogUtil.logDebug("EEE", "main ui onconfigchanged");
    }

    /**
     * FooApp.mainUiRunning is set before super.onCreate and initService run.
     */
    @Override
    public void onCreate() {
        Log.e("EEE", "mainUIService oncreate");
        FooApp.mainUiRunning = true;
        super.onCreate();
        initService();
    }

    @Override
    public void onDestroy() {
        Log.e("EEE", "mainUIService onDestory called");
        // Runs only while the main view is in the foreground.
        if (LocalSocketService.isInstanceReady()) {
            mainView.requestMainUi(false, false);
        }
        ReceiverCallback callback = receiverCallback;
        // Reverses the registrations made by initService for the action receiver, the screen
        // watcher, the USB listener and the adb stream server, and pauses every content container.
        if (callback != null) {
            FooActionReceiver.removeGlobalListener(callback);
        }
        stopScreenWatcher(this);
        DeviceManager.getInstance().removeListener(usbListener);
        getMainView().contentManager.pauseAll();
        AdbStreamServer.getInstance().stop();
        super.onDestroy();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
        LogUtil.logDebug(TAG, "onTaskRemoved " + intent.getAction());
    }

    public void requestExit(Runnable runnable) {
        try {
            // The runnable is stored before the remote side is asked, so it is already set when
            // the remote reacts.
            afterExitTask = runnable;
            remoteService.onExit();
        } catch (Exception e) {
        }
    }

    public boolean isFullScreen() {
        // Set by enterFullScreen and cleared by exitFullScreen.
        return (windowParams.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    public void showText(String text, Runnable runnable, RectText callback) {
        // No modify listener and no dismiss hooks are passed.
        showTextResult(text, runnable, callback, null, null, null);
    }

    /**
     * Under FooApp.galnonoActivity the window counts as ready when shown. Otherwise it must be attached and
     * VISIBLE.
     */
    @Override
    public boolean isReady() {
        if (FooApp.galnonoActivity) {
            return this.mainWindow.isShown();
        }
        if (windowAdded) {
            View window = this.mainWindow;
            if (window != null && window.getVisibility() == View.VISIBLE) {
                return true;
            }
        }
        return false;
    }

    public boolean isRemoteReady() {
        try {
            // A missing remote or a failed call reads as false.
            return remoteService.isVisible();
        } catch (Exception e) {
            return false;
        }
    }

    public void showTextResult(String text, Runnable runnable, RectText callback,
            TextResultDialog.DismissCallback modifyListener, Runnable onDismiss, DismissListener2 dismissListener) {
        // Only one text panel at a time: the previous one is confirmed closed before a new one
        // replaces ocrResultPanel.
        TextResultDialog panel = ocrResultPanel;
        if (panel != null) {
            panel.onConfirm(true);
        }
        getNightModeColor(true);
        (ocrResultPanel = new TextResultDialog(this, null, null)).showWithCallbacks(text, runnable, callback, modifyListener, onDismiss);
    }

    public void addListener(StatusCallback listener) {
        synchronized (listeners) {
            // Adding the same listener twice keeps one entry.
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public boolean isKeepContext() {
        return keepContext;
    }

    public void translateText(String text) {
        translateTextWith(text, null);
    }

    public void executeAction(int type, DataCallback callback) {
        // Same pattern as queryScreenInfo: a failed send answers the callback with (null, null).
        synchronized (actionCallbacks) {
            int id = actionIdCounter.getAndAdd(1);
            LogUtil.logDebug("EEE", "executeActionItem idx: " + id);
            if (callback != null) {
                actionCallbacks.put(id, callback);
            }
            try {
                remoteService.setPosition(id, type);
            } catch (Exception e) {
                if (callback != null) {
                    callback.onData(null, null);
                }
            }
        }
    }

    public boolean isLandscape() {
        // A square screen is not landscape.
        return screenWidth > screenHeight;
    }

    /** Whether the soft keyboard shows over the main window (read from its insets; API 30+). */
    public boolean isImeShown() {
        WindowInsets insets = mainWindow == null ? null : mainWindow.getRootWindowInsets();
        return AndroidVersion.getSdkInt() >= Build.VERSION_CODES.R && insets != null && insets.isVisible(WindowInsets.Type.ime());
    }

    /** Whether a text field inside the main window holds the focus. */
    public boolean hasFocusedInput() {
        return mainWindow != null && mainWindow.findFocus() instanceof EditText;
    }


    /**
     * Closes open result and search panels first. Engines whose app is installed handle the text
     * themselves, and the view collapses. Streaming engines stream into a panel. Others go through
     * translateWithEngine, which counts the stat itself, hence the early return.
     */
    public void translateTextWith(String text, TranslateEngine engine) {
        // A null engine falls back to the default translate engine before the panels are closed.
        if (engine == null) {
            engine = SearchManager.getInstance().getDefaultTranslateEngine();
        }
        TextResultDialog resultPanel = ocrResultPanel;
        if (resultPanel != null) {
            resultPanel.onConfirm(true);
        }
        OcrResultPanel panel = searchPanel;
        if (panel != null) {
            panel.dismissPanel(true, false);
        }
        if (engine.isAppInstalled()) {
            engine.openInApp(text, null);
            if (isReady()) {
                switchToIcon(true);
            }
            ActionHandler stat = FooApp.actionHandler;
            if (stat != null) {
                stat.performAction(31);
            }
        } else {
            if (!engine.isStreaming()) {
                translateWithEngine(text, null, engine);
                return;
            }
            translateAndShow(text, engine);
            ActionHandler stat = FooApp.actionHandler;
            if (stat != null) {
                stat.performAction(31);
            }
        }
    }

    /**
     * Exit is allowed only when nothing needs the process. That means: FooApp.mainUiVisible is unset and no
     * plugin or media is busy. No search or chat panel is shown, and FooApp.floatWindowManager holds at most one
     * window. FooApp.progressHandle has no task left (unless ignorePending) and FooApp.intentQueue is empty. No stream is
     * being served, WorkflowManager is idle with its activeCount at zero, and no screen recorder panel or camera is
     * up. Any entry left in consumerMap or actionCallbacks also blocks exit.
     */
    public boolean canExit(boolean ignorePending) {
        boolean mediaBusy;
        // Any unfinished plugin task or cast playback counts as busy, and so does a music widget
        // that is playing or paused.
        if (!PluginManager.hasUnfinishedTask() && !JsExecutor.isFree() && !MusicPlugin.castPlaying) {
            MusicPlugin player = MusicPlugin.instance;
            mediaBusy = player != null && (player.musicWidget.isPlaying() || MusicPlugin.instance.isPaused2());
        } else {
            mediaBusy = true;
        }
        boolean panelShown = isSearchPanelShown() || isChatPanelShown();
        // saveAllProcesses runs on every check, even when another condition already blocks the
        // exit.
        boolean idle = WorkflowManager.getInstance().saveAllProcesses();
        if (!FooApp.mainUiVisible && !mediaBusy && !panelShown && FooApp.floatWindowManager.getStackSize() <= 1
                && (ignorePending || FooApp.progressHandle.shouldExit()) && FooApp.intentQueue.size() <= 0
                && FileStreamServer.getActiveCount() <= 0 && idle) {
            WorkflowManager.getInstance();
            // The checks on the workflow count, the recorder, the camera and both callback maps
            // run only after the cheaper checks above have passed.
            if (WorkflowManager.activeCount.get() == 0 && !ScreenRecoderEditPanel.isVisible() && !ScreenRecoderCamera.isShowing() && consumerMap.size() == 0
                    && actionCallbacks.size() == 0) {
                return true;
            }
        }
        return false;
    }

    public boolean isChatPanelShown() {
        BasePanel chat = chatPanel;
        return chat != null && chat.isShown();
    }

    /**
     * A missing engine falls back to the default. Engines whose app is installed handle the text and the view
     * collapses, and streaming engines stream into a panel. Others return a URL that opens in the main
     * view once it is up.
     */
    public void translateWithEngine(String text, String pkgName, TranslateEngine engine) {
        ActionHandler stat = FooApp.actionHandler;
        if (stat != null) {
            stat.performAction(31);
        }
        if (engine == null) {
            engine = SearchManager.getInstance().getDefaultTranslateEngine();
        }
        if (engine.isAppInstalled()) {
            engine.openInApp(text, null);
            if (isReady()) {
                switchToIcon(true);
            }
            return;
        }
        if (engine.isStreaming()) {
            translateAndShow(text, engine);
            return;
        }
        String engineName = engine.getRawName();
        engine.requestTranslation(text, pkgName, new LoadCallback() {
            @Override
            public void onComplete() {
            }

            @Override
            public void onResult(String url) {
                // wasShown is captured when the URL arrives, not when translation starts.
                boolean wasShown = isReady();
                pendingRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (isReady()) {
                            getMainView().translate(url, wasShown, engineName);
                            return;
                        }
                        switchToMain(false, true, null);
                    }
                };
                runPendingTask();
            }
        });
    }

    public boolean isMaximized() {
        // Maximized is the window's refreshable state.
        return mainWindow.isRefreshable();
    }

    public void selectTranslateEngine(CandidateData content, boolean dismissAfter, OcrResultCallback selectListener, FooFloatWndUI window) {
        // window must not be null, since its UI creator is requested. When dismissAfter is set and
        // the window is not the main window, selectListener takes precedence over dismissing it.
        currentDialog = SearchManager.getInstance().showEngineSelector(this, getString(com.galnono.android.galnono.fvvideoplayer.R.string.msg_tranlate_by),
                new SearchManager.EngineSelectListener() {
            @Override
            public void onEngineSelected(SearchEngine engine) {
                TranslateEngine translateEngine = (TranslateEngine) engine;
                translateWithEngine(content.text, null, translateEngine);
                if (dismissAfter) {
                    if (window != mainWindow) {
                        if (selectListener != null) {
                            selectListener.onResult(translateEngine);
                            return;
                        }
                        window.dismiss();
                    }
                }
            }
        }, window.getUICreator());
    }

    public void onBackPressed() {
        // Back closes the engine picker first, then the chat panel, then lets the search panel
        // handle it.
        BaseDialog dialog = currentDialog;
        if (dialog != null && dialog.isShown()) {
            currentDialog.dismiss();
            currentDialog = null;
            return;
        }
        BasePanel chat = chatPanel;
        if (chat != null && chat.isShown()) {
            chatPanel.hide();
            return;
        }
        BaseResultPanel panel = searchPanel;
        if (panel != null && panel.isShown()) {
            searchPanel.handleBack();
            return;
        }
        dismissSearchPanel();
    }

    public void selectSearchEngine(CandidateData content, boolean dismissAfter, Runnable onSelected, FloatWindow window) {
        // A null window gives the picker no UI creator, and dismissAfter then calls dismiss on
        // that null window.
        TaskContext uiCreator = window != null ? window.getUICreator() : null;
        currentDialog = SearchManager.getInstance().pickDefaultEngineList(this, new SearchManager.EngineSelectListener() {
            @Override
            public void onEngineSelected(SearchEngine engine) {
                searchContent(content, engine);
                if (dismissAfter) {
                    if (window != mainWindow) {
                        if (onSelected != null) {
                            onSelected.run();
                            return;
                        }
                        window.dismiss();
                    }
                }
            }
        }, uiCreator);
    }

    public void autoClear() {
        long lastClearTime = AppSettings2.getInstance().getLongPref("auto_clear_time", 0L);
        long currentTimeMillis = System.currentTimeMillis();
        // Runs only when at least 259200000 ms (72 hours) have passed and today is Sunday
        // (DAY_OF_WEEK is 1). Example: after a Sunday clear, the next Wednesday is three days
        // later but not Sunday, so the next clear is the following Sunday.
        if (currentTimeMillis - lastClearTime >= 259200000L) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(currentTimeMillis);
            if (calendar.get(7) == 1) {
                // The time is saved before the work starts, so a failed clear waits for the next
                // window rather than retrying at once.
                AppSettings2.getInstance().setLongPref("auto_clear_time", currentTimeMillis);
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            AndroidUtils.notifyTaskStart();
                            if (AppSettings2.getInstance().getBoolean("auto_clear_histroy", false)) {
                                HistoryCache.getInstance().clear();
                            }
                            if (AppSettings2.getInstance().getBoolean("auto_clear_cache", false)) {
                                com.nostra13.universalimageloader.core.ImageLoader.getInstance().clearDiskCache();
                            }
                        } catch (Exception e) {
                        } finally {
                            AndroidUtils.notifyTaskEnd();
                        }
                    }
                }.start();
            }
        }
    }

    public void notifyLayoutChanged() {
        try {
            // Uses onActivate, the same call that startScreenRecord and mainUiListener.onRefresh
            // make.
            remoteService.onActivate();
        } catch (Exception e) {
        }
    }

    public void showVersion() {
        FooApp.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Only one version window at a time; the window's content clears versionWindow
                // when it is destroyed.
                if (versionWindow != null) {
                    return;
                }
                FvVersionAnimView anim = (FvVersionAnimView) ThemeLayoutInflater.from(FooApp.context)
                        .inflate(com.galnono.android.galnono.fvvideoplayer.R.layout.show_version, null);
                ((TextView) anim.findViewById(com.galnono.android.galnono.fvvideoplayer.R.id.version)).setText("V1.6.4");
                WindowContent content = new WindowContent() {
                    @Override
                    public View getView() {
                        return anim;
                    }

                    @Override
                    public void onConfigurationChanged2(Configuration configuration, boolean isCurrent) {
                    }

                    @Override
                    public void onDestroy() {
                        anim.stop();
                        versionWindow = null;
                    }

                    @Override
                    public boolean handleBack() {
                        return false;
                    }
                };
                FloatWindow window = FooApp.floatWindowManager.createWindow(FooApp.context);
                window.setContentView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                window.disableAspectRatio();
                WindowManager.LayoutParams wndParams = window.getWndParams();
                window.show();
                // The full-screen flags are added after show, so updateLayout applies them.
                wndParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
                window.updateLayout();
                window.setFlags(1);
                versionWindow = window;
            }
        });
    }

    /**
     * Does nothing when AndroidUtils.isOreoOrLater() holds. Otherwise it reverts to the overlayWindowType(TYPE_PHONE) type, reattaches
     * through updateWindowLayout and stops the poll.
     */
    public void restoreWindowType() {
        if (!AndroidUtils.isOreoOrLater()) {
            if (windowParams.type != AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_PHONE)) {
                windowParams.type = AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_PHONE);
                updateWindowLayout();
                mainHandler.removeCallbacks(pollTask);
            }
            FooApp.floatWindowManager.refreshAll();
            ScreenRecordResultWindow panel = floatPanel;
            if (panel != null) {
                panel.hidePreview();
            }
        }
    }

    /** As openUrl(url, keyword, engineName) without a keyword; newWindow opens it in a new float window. */
    public void openUrl(String url, boolean newWindow) {
        boolean wasShown = isReady();
        pendingRunnable = new Runnable() {
            @Override
            public void run() {
                // At run time the URL opens in the main view only if it is ready. Otherwise a
                // switch without animation is requested.
                if (isReady()) {
                    mainView.openUrl(url, null, null, wasShown, null, newWindow);
                    return;
                }
                switchToMain(false, true, null);
            }
        };
        runPendingTask();
    }

    /** An app picker window is up: the action picker stays closed meanwhile (its one-menu flag). */
    public void setDialogShowing(boolean showing) {
        ActionPicker.dialogShowing = showing;
    }

    public void openUrl(String url, String keyword, String engineName) {
        // A null URL is logged and ignored.
        if (url == null) {
            LogUtil.logError(TAG, "getSearchUrl error");
            return;
        }
        boolean wasShown = isReady();
        pendingRunnable = new Runnable() {
            @Override
            public void run() {
                if (isReady()) {
                    // No new float window is opened, unlike openUrl(url, newWindow).
                    mainView.openUrl(url, keyword, null, wasShown, engineName, false);
                    return;
                }
                switchToMain(false, true, null);
            }
        };
        runPendingTask();
    }

    /**
     * Gestures are on while the main view is in the foreground and PluginManager.hasWidgetPlugin() holds, or while
     * SysWidgetManager.hasBoundWidgets() holds. The remote side gets the same state.
     */
    public void updateGestureState() {
        try {
            AppSettings2 settings = AppSettings2.getInstance();
            boolean enabled = false;
            settings.isMainUiFullMode(screenHeight >= screenWidth);
            if (LocalSocketService.isInstanceReady() && PluginManager.hasWidgetPlugin() || SysWidgetManager.hasBoundWidgets()) {
                enabled = true;
            }
            GalnoNoServiceCallback remote = remoteService;
            if (remote != null) {
                remote.setAnimated(enabled);
            }
            if (enabled) {
                SysWidgetManager.getInstance().startListening();
                return;
            }
            SysWidgetManager.getInstance().stopListening();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves the window to the overlayWindowType(TYPE_SYSTEM_ERROR) type unless AndroidUtils.isOreoOrLater() holds. A shown window is hidden while
     * it is reattached, then shown again. With lose, pollTask checks every second and restores the
     * normal type once FooApp.WebWidgetHelper.tryEnable(true) is false. Without lose, polling stops.
     */
    public void setOverlayType(boolean lose) {
        if (!AndroidUtils.isOreoOrLater()) {
            if (windowParams.type != AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR)) {
                boolean wasShown;
                if (isReady()) {
                    mainWindow.setVisibility(View.GONE);
                    wasShown = true;
                } else {
                    wasShown = false;
                }
                windowParams.type = AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
                updateWindowLayout();
                if (wasShown) {
                    mainWindow.setVisibility(View.VISIBLE);
                }
                FooApp.floatWindowManager.hideAll();
            }
            if (lose) {
                if (windowParams.type == AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR)) {
                    mainHandler.removeCallbacks(pollTask);
                    mainHandler.postDelayed(pollTask, 1000L);
                }
            } else {
                mainHandler.removeCallbacks(pollTask);
            }
            ScreenRecordResultWindow panel = floatPanel;
            if (panel != null) {
                panel.setPreviewState(lose);
            }
        }
    }

    public void hideRemote() {
        try {
            remoteService.onHide();
        } catch (Exception e) {
        }
    }

    public void setRemoteIconShown(boolean show) {
        try {
            remoteService.setFullScreen(show);
        } catch (Exception e) {
        }
    }

    public void launchApp(AppCache.AppItem app, String keyword, boolean useShortcut) {
        // The usage is recorded before any launch.
        AppCache.recordUsage(app.packageName, app.activityName, 0);
        if (app.packageName.startsWith("fvpluginpkgname_")) {
            // The guide pseudo-plugin starts MainActivity with FORCE_GUIDE and collapses the view.
            if ("guide".equalsIgnoreCase(app.activityName)) {
                Intent intent = new Intent(FooApp.context, MainActivity.class);
                intent.putExtra("FORCE_GUIDE", true);
                AndroidUtils.startActivitySafe(FooApp.context, intent);
                switchToIcon(true);
                minimizeToIcon();
            } else {
                TypedMap params = new TypedMap();
                params.putValue("pluginKey", app.activityName);
                // startByActivity is true when the main view is not in the foreground.
                params.putValue("startByActivity", !LocalSocketService.isInstanceReady());
                if (!AndroidUtils.isEmpty(keyword)) {
                    if (app.activityName.equalsIgnoreCase("app")) {
                        params.putValue("pluginAction", 2);
                        params.putValue("keyword", keyword);
                    } else if ("luckyset".equalsIgnoreCase(app.activityName)) {
                        int luckyType = 0;
                        try {
                            // Example: the keyword "7" sets luckyType 7, while "abc" fails to
                            // parse and leaves it unset.
                            luckyType = Integer.parseInt(keyword);
                        } catch (Exception e) {
                        }
                        if (luckyType != 0) {
                            params.putValue("luckyType", luckyType);
                        }
                    }
                }
                switchToMain(false, true, params);
            }
        } else {
            minimizeToIcon();
            // A free-form launch needs Android N or later and useShortcut; otherwise the activity
            // is started directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && useShortcut) {
                FreeFormUtils.startItem(FooApp.context, app, false);
            } else {
                AndroidUtils.launchActivity(FooApp.context, app.packageName, app.activityName);
            }
        }
        ActionHandler stat = FooApp.actionHandler;
        if (stat != null) {
            stat.performAction(6);
        }
        HonorManager.getInstance().addHonorProgress("APP", 1);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY: the system does not recreate the service by itself after killing it.
        return START_NOT_STICKY;
    }

    /**
     * Installs plugins from packageNames that PluginManager does not already know. packageNames stays null
     * until the USB listener defers a run, and a null or empty list does nothing.
     */
    class PluginInstallTask implements Runnable {
        public ArrayList packageNames;

        @Override
        public void run() {
            ArrayList names = packageNames;
            if (names != null && names.size() > 0) {
                // Every new item goes to the same index just after the file plugin, so later paths
                // end up before earlier ones; for example A then B leaves B at that index and A
                // after it.
                int index = PluginManager.indexOfFilePlugin() + 1;
                for (String path : (ArrayList<String>) packageNames) {
                    FileItem2 pluginInfo = FileItem2.create(path);
                    // A path whose identifier PluginManager already knows is skipped.
                    if (PluginManager.findItem(pluginInfo.getIdentifier()) == null) {
                        PluginManager.addItem(index, HomeFilePlugin.buildPluginInfo(pluginInfo));
                    }

                }
                getMainView().reloadHome();
            }
        }

        /**
         * Only this class creates the task, once, as pluginInstallTask.
         */
        private PluginInstallTask() {
        }
    }
}

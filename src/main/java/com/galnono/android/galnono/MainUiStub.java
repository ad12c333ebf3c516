/*
 * Implements the main UI binder interface by forwarding each remote call to the FVMainUIService it
 * wraps. Most calls post a task to mainService.mainHandler or FooApp.mainHandler and return at
 * once. getTitleText, setRunning and recognizeText instead wait on a ConditionVariable for a
 * posted task to finish. Pending results are matched by id through the service's actionCallbacks
 * and consumerMap; each entry is read and removed under that map's lock, so a repeated delivery
 * for the same id finds nothing. OCR runs on a HandlerThread that resume creates lazily, and
 * recognizeText needs the engine that resume installs. The key "ocrResultImgKey" routes several
 * calls to the search panel's zoom view instead of the current plugin.
 */
package com.galnono.android.galnono;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.galnono.android.AppSettings2;
import app.task.CopyTask;
import com.galnono.android.FooApp;
import com.galnono.android.LabeledRectText;
import com.galnono.android.LocalSocketService;
import com.galnono.android.RectText;
import com.galnono.android.UiNode;
import com.galnono.android.adb.AdbConnector;
import com.galnono.android.clipboard.ClipboardMonitor;
import com.galnono.android.clipboard.FVClipboardItem;
import com.galnono.android.galnono.ai.chat.ChatPanel;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.plugin.PluginBase;
import com.galnono.android.plugin.PluginManager;
import com.galnono.android.widget.PositionPicker;

import accessibility.input.ActionSetManager;
import adfilter.AdFilterManager;
import app.config.AppHideConfig;
import app.config.GestureConfig;
import app.config.PinStore;
import app.config.ShortcutGroupCache;
import app.item.FileItem2;
import app.model.FloatWindow;
import app.ocr3.PlatformOcrEngine;
import app.task.MoveTask;
import app.util2.AndroidUtils;
import app.util2.AppCache;
import app.util2.BinaryBundle;
import app.util2.DateUtils;
import app.util2.ImageUtils;
import app.util2.LogUtil;
import app.util2.PathUtils2;
import app.util2.ScreenUtils;
import app.util2.ToastUtils;
import app.util2.TypedMap;
import app.web.WebPlugin;
import app.widget.SysWidgetManager;
import app.widget.WidgetWatcher;
import app.workflow3.Event;
import callback.DataCallback;
import ocr.zoom.OCRImageZoomView;
import workflow.TaskUtils;
import workflow.WorkflowManager;
import workflow.WorkflowManager2;
import workflow2.WfData;
import workflow2.Workflow;
import workflow3.AppItem;
import workflow3.FileCondition;
import workflow3.ListValue;
import workflow3.MapValue;
import workflow3.NotifyValue;
import workflow3.Screen;
import workflow3.ScreenText;
import workflow3.Text;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Binder stub for the main UI service. Incoming calls arrive on binder threads, so most methods
 * post their UI work to mainHandler or FooApp.mainHandler and return at once. Only the few that block
 * or read state directly answer synchronously.
 */
class MainUiStub extends IMainUIService.Stub {
    /**
     * The service whose fields and handlers every method here reads or changes. Many fields are
     * written from binder threads, not the main thread.
     */
    final FVMainUIService mainService;
    /**
     * One shared runnable instance, posted by setBounds whenever pendingStart flips, instead of a
     * new object per call.
     */
    Runnable refreshRunnable = new PositionCheckRunnable(this);
    FloatWindow mainWindow = null;
    /**
     * Bitmaps stored by updateIcon under a string key. A later call with the same key replaces the
     * earlier bitmap, and nothing in this class removes entries.
     */
    HashMap bitmapCache = new HashMap();
    /**
     * Handler bound to ocrThread. Both are created together by resume the first time it needs
     * them, and recognizeText posts OCR jobs to this handler.
     */
    Handler ocrHandler;
    HandlerThread ocrThread;
    /**
     * initialize starts a screenshot picker only while this is null.
     */
    PositionPicker positionPicker = null;
    int mode = 0;

    MainUiStub(FVMainUIService fVMainUIService) {
        this.mainService = fVMainUIService;
    }

    /**
     * Hands the position to ShowMainUiTask on the service's own main handler and returns before
     * that task runs.
     */
    @Override // com.galnono.android.galnono.IMainUIService
    public void setStatus(int position) {
        this.mainService.mainHandler.post(new ShowMainUiTask(this, position));
    }

    @Override // com.galnono.android.galnono.IMainUIService
    public void hideAll() {
        this.mainService.mainHandler.post(new GlobalIconRunnable(this));
    }

    /**
     * The list and flag go unchanged to ProcessListRunnable, which runs later on the service's
     * main handler.
     */
    @Override // com.galnono.android.galnono.IMainUIService
    public void showItems(List items, boolean z) {
        this.mainService.mainHandler.post(new ProcessListRunnable(this, items, z));
    }

    /**
     * Only the url reaches StartScreenRecorderRunnable. The long argument is not used.
     */
    @Override // com.galnono.android.galnono.IMainUIService
    public void setTimeout(String url, long j) {
        FooApp.mainHandler.post(new StartScreenRecorderRunnable(this, url));
    }

    /**
     * Closes the current plugin only when pluginId matches its item id. The zoom view key is
     * ignored. A missing main view, a null plugin or a null pluginId throws, and the catch turns
     * that into a no-op.
     */
    @Override // com.galnono.android.galnono.IMainUIService
    public void removeItem(String pluginId) {
        try {
            if (!pluginId.equals("ocrResultImgKey")) {
                PluginBase currentPluginInstance = this.mainService.getMainView().contentManager.getCurrentPlugin();
                if (currentPluginInstance != null && pluginId.equals(currentPluginInstance.getItemInfo().id)) {
                    currentPluginInstance.close();
                }
            }
        } catch (Exception unused) {
        }
    }

    /**
     * Both a non-null bitmap and a non-empty key are required; otherwise the call does nothing. A
     * forced GC follows each store.
     */
    @Override // com.galnono.android.galnono.IMainUIService
    public void updateIcon(String key, Bitmap bitmap) {
        if (bitmap != null && !AndroidUtils.isEmpty(key)) {
            this.bitmapCache.put(key, bitmap);
            AndroidUtils.forceGc();
        }
    }

    @Override // com.galnono.android.galnono.IMainUIService
    public void hideItem(String text) {
        FooApp.mainHandler.post(new LoadIconRunnable(this, text));
    }

    /**
     * Reports whether the current plugin is a WebPlugin. Any exception while reaching the plugin
     * gives false.
     */
    @Override // com.galnono.android.galnono.IMainUIService
    public boolean isRunning() {
        try {
            if (this.mainService.getMainView().contentManager.getCurrentPlugin() instanceof WebPlugin) {
                return true;
            }
            return false;
        } catch (Exception unused) {
            return false;
        }
    }

    /**
     * Returns a two-element array: the workflow's autoStart flag first, then whether TaskUtils
     * reports it enabled. For an unknown name the result is null, not an empty array.
     */
    @Override // com.galnono.android.galnono.IMainUIService
    public boolean[] getFlags(String workflowName) {
        Workflow workflow = WorkflowManager2.findWorkflow(workflowName);
        if (workflow != null) {
            return new boolean[]{workflow.autoStart, TaskUtils.isTaskEnabled(workflow)};
        }
        return null;
    }

    /**
     * Answers a pending request once. The callback is taken out of actionCallbacks and removed in
     * the same locked block, so a second write with the same id finds no callback. Null data
     * passes null to the callback; otherwise the bytes are parsed into a UiNode. Parse errors are
     * swallowed, but the entry has already been removed by then.
     */
    @Override // com.galnono.android.galnono.IMainUIService
    public void writeData(int callbackId, byte[] data) {
        try {
            synchronized (this.mainService.actionCallbacks) {
                DataCallback dataCallback = (DataCallback) this.mainService.actionCallbacks.get(callbackId);
                this.mainService.actionCallbacks.remove(callbackId);
                if (dataCallback != null) {
                    dataCallback.onData(null, data == null ? null : UiNode.fromBundle(BinaryBundle.parse(data)));
                }
            }
        } catch (Exception unused) {
        }
    }

    /**
     * With the zoom view key, the touch test goes to the search panel's zoom view, or gives false
     * when no zoom view exists. Any other id is checked against the current plugin without
     * comparing ids. A null plugin or panel throws, and the catch returns false.
     */
    @Override // com.galnono.android.galnono.IMainUIService
    public boolean isInArea(String pluginId, int x, int y, int w, int h) {
        try {
            if (!pluginId.equals("ocrResultImgKey")) {
                return this.mainService.getMainView().contentManager.getCurrentPlugin().isInArea(x, y, w, h);
            }
            OCRImageZoomView zoomView = this.mainService.searchPanel.getPopupPanel();
            if (zoomView != null) {
                return zoomView.dispatchTouch(x, y, w, h);
            }
            return false;
        } catch (Exception unused) {
            return false;
        }
    }

    @Override // com.galnono.android.galnono.IMainUIService
    public void sendEvent(String query, String packageName, String className) {
        FooApp.mainHandler.post(new ShowFloatWndTask(this, query, packageName, className));
    }

    /**
     * Returns the plugin's background color from PluginManager, or a fixed fallback int when the
     * lookup throws.
     */
    @Override // com.galnono.android.galnono.IMainUIService
    public int getPriority(String str) {
        try {
            return PluginManager.getBgColor(str);
        } catch (Exception unused) {
            return -16611119;
        }
    }

    /**
     * Converts each RectText into a ScreenText by copying its four edges and its text, then
     * delivers the ListValue on the work thread, not the binder thread. A null or empty list still
     * delivers an empty ListValue. The callback entry is removed before delivery, so each id is
     * answered at most once.
     */
    @Override // com.galnono.android.galnono.IMainUIService
    public void setItems(int callbackId, List list) {
        try {
            synchronized (this.mainService.actionCallbacks) {
                DataCallback dataCallback = (DataCallback) this.mainService.actionCallbacks.get(callbackId);
                this.mainService.actionCallbacks.remove(callbackId);
                if (dataCallback != null) {
                    ListValue listValue = new ListValue();
                    if (list != null && list.size() > 0) {
                        for (int i2 = 0; i2 < list.size(); i2++) {
                            ScreenText screenText = new ScreenText();
                            screenText.left = ((RectText) list.get(i2)).left;
                            screenText.right = ((RectText) list.get(i2)).right;
                            screenText.top = ((RectText) list.get(i2)).top;
                            screenText.bottom = ((RectText) list.get(i2)).bottom;
                            screenText.text = ((RectText) list.get(i2)).getText();
                            listValue.addItem(screenText);
                        }
                    }
                    // The task runs after the lock is released. Only the removal of the entry
                    // happens under it.
                    FooApp.workHandler.post(new DeliverDataOnceTask(this, dataCallback, listValue));
                }
            }
        } catch (Exception unused) {
        }
    }

    /**
     * Passes the flag unchanged to SetFloatStateTask on the main thread.
     */
    @Override // com.galnono.android.galnono.IMainUIService
    public void setEnabled(boolean visible) {
        FooApp.mainHandler.post(new SetFloatStateTask(this, visible));
    }

    /**
     * Moves sourcePath into the parent directory of targetPath through a MoveTask that starts at
     * once. TaskErrorListener receives targetPath and the task for its status changes.
     */
    @Override // com.galnono.android.galnono.IMainUIService
    public void setAlias(final String sourcePath, String targetPath) {
        try {
            // The move target is the parent directory of targetPath. Failures to build or start the task
            // show a toast instead of propagating to the caller.
            MoveTask moveTask = new MoveTask(FileItem2.create(sourcePath), FileItem2.create(PathUtils2.getParentPath(targetPath)), FooApp.uiCreator);
            moveTask.addTaskStatusChangeListener(new TaskErrorListener(this, targetPath, moveTask));
            moveTask.start(true, false);
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.show(FooApp.context.getString(R.string.task_fail), Toast.LENGTH_LONG);
        }
    }

    @Override // com.galnono.android.galnono.IMainUIService
    public void setSize(int i, int i2) {
    }

    /**
     * Posts ShowWidgetTask on the main thread. No state is reset directly here.
     */
    @Override // com.galnono.android.galnono.IMainUIService
    public void reset() {
        FooApp.mainHandler.post(new ShowWidgetTask(this));
    }

    /**
     * Returns the result of AdbConnector.pairDevice for the port and password, synchronously on
     * the binder thread.
     */
    @Override // com.galnono.android.galnono.IMainUIService
    public boolean checkPermission(int port, String password) {
        return AdbConnector.pairDevice(port, password);
    }

    /**
     * The daily check, ad filter update check and autoClear run on every call. The plugin data
     * load is skipped only between midnight and 06:59: with hour 6 it is skipped, with hour 7 or
     * 23 it runs.
     */
    @Override // com.galnono.android.galnono.IMainUIService
    public void restart() {
        DailyCheck.runDailyCheck(false);
        int currentHour = DateUtils.getCurrentHour();
        if (currentHour >= 7 && currentHour < 24) {
            PluginManager.loadDataFor(null, new FloatingWindowCallback(this), false);
        }
        AdFilterManager.checkAutoUpdate();
        this.mainService.autoClear();
    }

    @Override // com.galnono.android.galnono.IMainUIService
    public void destroy() {
        FooApp.mainHandler.post(new DismissDialogRunnable(this));
    }

    /**
     * Chooses an app to open and posts ScreenCaptureRunnable with it. A non-empty package or
     * activity is taken directly; three package keys start other actions instead: version, chat
     * panel, or action item 54. When both names are empty, the first recent app is used that is
     * not a fixed excluded package, not hidden in PinStore and not an input method. If that app is
     * already the current plugin's package, only RefreshRunnable runs.
     */
    @Override // com.galnono.android.galnono.IMainUIService
    public void addShortcut(String packageName, String activityName, String str3, boolean z) {
        AppCache.AppItem appItem;
        // Whenever the float panel exists, ClickButtonRunnable is queued first, before any of the
        // early returns below.
        if (this.mainService.floatPanel != null) {
            this.mainService.mainHandler.post(new ClickButtonRunnable(this));
        }
        AppCache.AppItem targetApp = new AppCache.AppItem();
        if (!AndroidUtils.isEmpty(packageName) || !AndroidUtils.isEmpty(activityName)) {
            if (packageName.equalsIgnoreCase("fvpluginpkgname_showversion")) {
                pause();
                return;
            } else if (packageName.equalsIgnoreCase("fvpluginpkgname_AI_CHAT")) {
                removeGroup("");
                return;
            } else if (packageName.equalsIgnoreCase("fvpluginpkgname_AI_VOICE")) {
                this.mainService.executeActionItem(54, null, null, null);
                return;
            } else {
                targetApp.packageName = packageName;
                // With no activity given, the package's activity class comes from AppCache. If
                // none is found there, nothing is opened.
                if (AndroidUtils.isEmpty(activityName)) {
                    targetApp.activityName = AppCache.getActivityClass(targetApp.packageName);
                } else {
                    targetApp.activityName = activityName;
                }
                if (AndroidUtils.isEmpty(targetApp.activityName)) {
                    return;
                }
            }
        } else if (!AppCache.isLoaded()) {
            this.mainService.mainHandler.postDelayed(new LoadUrlRunnable(this, str3, z), 200L);
            return;
        } else {
            List recentApps = AppCache.buildAppList(null, str3, this.mainService.getCurrentPluginPkgName(true));
            if (recentApps == null) {
                LogUtil.logError("EEE", "get null recent app list");
                return;
            }
            int i = 0;
            // Linear scan for the first acceptable entry. appItem stays null if every entry is
            // excluded or the list is empty, which leads to the "no last app found" return.
            while (true) {
                if (i >= recentApps.size()) {
                    appItem = null;
                    break;
                }
                appItem = (AppCache.AppItem) recentApps.get(i);
                if (!"com.zhuoyi.security.service".equalsIgnoreCase(appItem.packageName) && !PinStore.isAppHidden(appItem.packageName, appItem.activityName, 0) && !AndroidUtils.isInputMethodPackage(appItem.packageName)) {
                    break;
                }
                i++;
            }
            if (appItem != null) {
                targetApp.packageName = appItem.packageName;
                targetApp.activityName = appItem.activityName;
                // Compares against getCurrentPluginPkgName(false), while the list above was built
                // with true.
                if (targetApp.packageName.equals(this.mainService.getCurrentPluginPkgName(false))) {
                    FooApp.mainHandler.post(new RefreshRunnable(this));
                    return;
                }
            } else {
                LogUtil.logError("EEE", "no last app found");
                return;
            }
        }
        this.mainService.mainHandler.post(new ScreenCaptureRunnable(this, targetApp, str3, z));
    }

    /**
     * str2 is looked up first, and its event of type 2 is dispatched at once. str's item is posted
     * to the work thread 200 ms later through PostBoundEventTask. Items that belong to this
     * service's own package are skipped in both cases, as are keys AppCache does not know.
     */
    @Override // com.galnono.android.galnono.IMainUIService
    public void bindAction(String str, String str2) {
        AppCache.AppItem findItemByKeyPrefix = AppCache.findItemByKeyPrefix(str);
        AppCache.AppItem findItemByKeyPrefix2 = AppCache.findItemByKeyPrefix(str2);
        if (findItemByKeyPrefix2 != null && !findItemByKeyPrefix2.packageName.equals(this.mainService.getPackageName())) {
            Event event = new Event(2, new AppItem(findItemByKeyPrefix2.packageName, findItemByKeyPrefix2.label));
            WorkflowManager.getInstance().dispatchEvent(event);
        }
        if (findItemByKeyPrefix != null && !findItemByKeyPrefix.packageName.equals(this.mainService.getPackageName())) {
            FooApp.workHandler.postDelayed(new PostBoundEventTask(this, findItemByKeyPrefix), 200L);
        }
    }

    /**
     * Stores the icon position and input flag directly from the binder thread. The side flag uses
     * integer half the screen width: with width 1080, x 539 is the left side and x 540 is not. The
     * panel refresh is queued only while a float panel exists.
     */
    @Override // com.galnono.android.galnono.IMainUIService
    public void setAnchor(int x, int y, boolean inputPaused) {
        FVMainUIService fVMainUIService = this.mainService;
        fVMainUIService.mainIconPosition.x = x;
        fVMainUIService.mainIconPosition.y = y;
        fVMainUIService.inputPaused = inputPaused;
        FVMainUIService.isLeftSide = fVMainUIService.mainIconPosition.x < this.mainService.screenWidth / 2;
        if (this.mainService.floatPanel != null) {
            FooApp.mainHandler.post(new RefreshItemRunnable(this));
        }
    }

    /**
     * Only the list size is logged; its contents are not read. ReloadRunnable is posted for any
     * list, including null.
     */
    @Override // com.galnono.android.galnono.IMainUIService
    public void setAppList(List list) {
        LogUtil.logError("EEE", "mainUI get EditText, number:" + (list == null ? 0 : list.size()));
        FooApp.mainHandler.post(new ReloadRunnable(this));
    }

    @Override // com.galnono.android.galnono.IMainUIService
    public void refresh() {
        FooApp.mainHandler.post(new RefreshLayoutTask(this));
    }

    /**
     * True only while the search panel exists and isShown reports true.
     */
    @Override // com.galnono.android.galnono.IMainUIService
    public boolean isLocked() {
        if (this.mainService.searchPanel == null || !this.mainService.searchPanel.isShown()) {
            return false;
        }
        return true;
    }

    /**
     * Always returns true, before DismissOrCloseTask has run.
     */
    @Override // com.galnono.android.galnono.IMainUIService
    public boolean lockScreen(boolean collapse) {
        this.mainService.mainHandler.post(new DismissOrCloseTask(this, collapse));
        return true;
    }

    @Override // com.galnono.android.galnono.IMainUIService
    public void dismiss() {
        FooApp.mainHandler.post(new NotificationPermissionDialog(this));
    }

    /**
     * Same one-shot delivery as setItems, but each LabeledRectText becomes a Screen, and its label
     * is carried as screenId. Delivery goes through DeliverDataTask instead of
     * DeliverDataOnceTask.
     */
    @Override // com.galnono.android.galnono.IMainUIService
    public void updateList(int callbackId, List list) {
        try {
            synchronized (this.mainService.actionCallbacks) {
                DataCallback dataCallback = (DataCallback) this.mainService.actionCallbacks.get(callbackId);
                this.mainService.actionCallbacks.remove(callbackId);
                if (dataCallback != null) {
                    ListValue listValue = new ListValue();
                    if (list != null && list.size() > 0) {
                        for (int i2 = 0; i2 < list.size(); i2++) {
                            Screen screen = new Screen();
                            screen.left = ((LabeledRectText) list.get(i2)).left;
                            screen.right = ((LabeledRectText) list.get(i2)).right;
                            screen.top = ((LabeledRectText) list.get(i2)).top;
                            screen.bottom = ((LabeledRectText) list.get(i2)).bottom;
                            screen.text = ((LabeledRectText) list.get(i2)).getText();
                            screen.screenId = ((LabeledRectText) list.get(i2)).label;
                            listValue.addItem(screen);
                        }
                    }
                    FooApp.workHandler.post(new DeliverDataTask(this, dataCallback, listValue));
                }
            }
        } catch (Exception unused) {
        }
    }

    @Override // com.galnono.android.galnono.IMainUIService
    public void collapse() {
        FooApp.mainHandler.post(new OpenActionTask(this));
    }

    @Override // com.galnono.android.galnono.IMainUIService
    public void setFloating(boolean z) {
        FooApp.mainHandler.post(new ShowToolbarTask(this));
    }

    @Override // com.galnono.android.galnono.IMainUIService
    public void expand() {
        FooApp.mainHandler.post(new DisableFloatTask(this));
    }

    /**
     * With the zoom view key, the rectangle becomes the zoom view's selection. Otherwise it goes
     * to the current plugin's onInsetsChanged, but only if that plugin is touchable. The plugin id
     * is not compared here. Errors are printed and not passed on.
     */
    @Override // com.galnono.android.galnono.IMainUIService
    public void setBookmark(String pluginId, RectText rectText) {
        try {
            if (pluginId.equals("ocrResultImgKey")) {
                OCRImageZoomView zoomView = this.mainService.searchPanel.getPopupPanel();
                if (zoomView != null) {
                    Rect rect = new Rect();
                    rect.set(rectText.left, rectText.top, rectText.right, rectText.bottom);
                    zoomView.showSelection(rect);
                }
            } else {
                PluginBase plugin = this.mainService.getMainView().contentManager.getCurrentPlugin();
                if (plugin.isTouchable()) {
                    Rect rect2 = new Rect();
                    rect2.set(rectText.left, rectText.top, rectText.right, rectText.bottom);
                    plugin.onInsetsChanged(rect2);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override // com.galnono.android.galnono.IMainUIService
    public void openPage(String url) {
        FooApp.mainHandler.post(new OpenWebUrlTask(this, url));
    }

    /**
     * With the zoom view key and no zoom view, the request is answered at once with null through
     * the remote service. With a plugin id, the callback is attached only when the id matches the
     * current plugin. Otherwise no result is ever sent for requestId.
     */
    @Override // com.galnono.android.galnono.IMainUIService
    public void setSortOrder(String pluginId, int requestId) {
        try {
            // The request id travels with the callback so the result can be matched later.
            RectListCallback bitmapResultCallback = new RectListCallback(this, requestId);
            if (pluginId.equals("ocrResultImgKey")) {
                OCRImageZoomView zoomView = this.mainService.searchPanel.getPopupPanel();
                if (zoomView != null) {
                    zoomView.recognizeText(bitmapResultCallback);
                    return;
                }
                this.mainService.getRemoteService().notifyChange(requestId, null);
                return;
            }
            PluginBase plugin = this.mainService.getMainView().contentManager.getCurrentPlugin();
            if (plugin != null && pluginId.equals(plugin.getItemInfo().id)) {
                plugin.setDataCallback(bitmapResultCallback);
            }
        } catch (Exception unused) {
        }
    }

    @Override // com.galnono.android.galnono.IMainUIService
    public void setFlag(boolean z) {
        this.mainService.mainHandler.post(new RefreshFlagRunnable(this, z));
    }

    @Override // com.galnono.android.galnono.IMainUIService
    public void clearCache() {
        FooApp.mainHandler.post(new StopRecordingTask(this));
    }

    /**
     * Removes the given callback from remoteCallbacks and clears remoteService, whether or not the
     * given callback is the current one.
     */
    @Override // com.galnono.android.galnono.IMainUIService
    public void registerCallback(GalnoNoServiceCallback galnoNoServiceCallback) {
        this.mainService.remoteCallbacks.unregister(galnoNoServiceCallback);
        this.mainService.remoteService = null;
    }

    @Override // com.galnono.android.galnono.IMainUIService
    public void setTitle(int action, String param) {
        FooApp.mainHandler.post(new HandleActionRunnable(this, action, param));
    }

    /**
     * Passes the raw bytes to the service's lastCallback without parsing and leaves that callback
     * in place for later calls. notifyTaskEnd runs in finally, so it also runs when there is no
     * callback or the callback throws.
     */
    @Override // com.galnono.android.galnono.IMainUIService
    public void applyConfig(byte[] data) {
        try {
            DataCallback dataCallback = this.mainService.lastCallback;
            if (dataCallback != null) {
                dataCallback.onData(null, data);
            }
        } finally {
            AndroidUtils.notifyTaskEnd();
        }
    }

    @Override // com.galnono.android.galnono.IMainUIService
    public String getValue(String query, String str2) {
        long currentTimeMillis = System.currentTimeMillis();
        long now = currentTimeMillis;
        // Waits at most five sleeps for AppCache to load. now moves ahead by a fixed 300 per pass
        // instead of rereading the clock, so the loop stops after 0, 300, 600, 900 and 1200.
        while (!AppCache.isLoaded() && now - currentTimeMillis < 1500) {
            AndroidUtils.sleepMillis(300);
            now += 300;
        }
        int[] countSlot = {0};
        StringBuilder sb = new StringBuilder();
        List suggestions = AppCache.getSuggestions(query, AndroidUtils.isEmpty(query) ? null : countSlot, 0);
        ArrayList<AppCache.AppItem> pinnedApps = new ArrayList<>();
        for (int i = 0; i < suggestions.size(); i++) {
            AppCache.AppItem appItem = (AppCache.AppItem) suggestions.get(i);
            if (i > 0) {
                sb.append("###");
            }
            sb.append(appItem.packageName);
            sb.append("###");
            sb.append(appItem.activityName);
            sb.append("###");
            sb.append(appItem.label);
            try {
                // Pinned suggestions are collected here and passed below. A PinStore failure skips
                // only that item's pin check.
                if (PinStore.findAppPinId(appItem.packageName, appItem.activityName, 0) != -1) {
                    pinnedApps.add(appItem);
                }
            } catch (Exception unused) {
            }
        }
        sb.append("@@@");
        List limitedList = AppCache.buildLimitedList(pinnedApps, str2, this.mainService.getCurrentPluginPkgName(true));
        for (int i2 = 0; i2 < limitedList.size(); i2++) {
            if (i2 > 0) {
                sb.append("###");
            }
            sb.append(((AppCache.AppItem) limitedList.get(i2)).packageName);
            sb.append("###");
            sb.append(((AppCache.AppItem) limitedList.get(i2)).activityName);
            sb.append("###");
            sb.append(((AppCache.AppItem) limitedList.get(i2)).label);
        }
        sb.append("@@@");
        sb.append(countSlot[0]);
        return sb.toString();
    }

    /**
     * Records the foreground app and, when AppCache knows the package, queues an event of type 19
     * on the work thread and tells WidgetWatcher right away. Unknown packages still update the
     * history but trigger neither.
     */
    @Override // com.galnono.android.galnono.IMainUIService
    public void putValue(String packageName, String activityName) {
        try {
            // Only the latest foreground app is kept (MainUiCallback.getCurrentPath reads it).
            LinkedList<String> history = this.mainService.getShareHistory();
            synchronized (history) {
                history.add(packageName + "," + activityName);
                // After the add, the history holds at most one entry.
                if (history.size() > 1) {
                    history.removeFirst();
                }
            }
            AppCache.AppItem cachedItem = AppCache.findItemByKeyPrefix(packageName);
            if (cachedItem != null) {
                // The event carries packageName itself, not the cached item's package name. It is posted
                // to the work thread, while the widget watcher is told synchronously.
                AppItem appItem = new AppItem(packageName, cachedItem.label);
                appItem.activity = activityName;
                Event event = new Event(19, appItem);
                FooApp.workHandler.post(new PostEventTask(this, event));
                WidgetWatcher.getInstance().onPackageStart(packageName);
            }
        } catch (Exception unused) {
        }
    }

    /**
     * Pauses the current plugin only when pluginId matches its item id. The zoom view key and all
     * exceptions make this a no-op.
     */
    @Override // com.galnono.android.galnono.IMainUIService
    public void cancel(String pluginId) {
        try {
            if (!pluginId.equals("ocrResultImgKey")) {
                PluginBase plugin = this.mainService.getMainView().contentManager.getCurrentPlugin();
                if (plugin != null) {
                    if (pluginId.equals(plugin.getItemInfo().id)) {
                        plugin.onPause();
                    }
                }
            }
        } catch (Exception unused) {
        }
    }

    @Override // com.galnono.android.galnono.IMainUIService
    public void clearAll() {
        Handler handler = FooApp.mainHandler;
        if (handler != null) {
            // Removing the pending check first keeps only one scheduled at a time. Each call
            // pushes it back to 30 s from now. Nothing happens when FooApp.mainHandler is null.
            handler.removeCallbacks(this.mainService.terminalCheckTask);
            this.mainService.scheduleTerminalCheck(30000);
        }
    }

    @Override // com.galnono.android.galnono.IMainUIService
    public boolean isMuted() {
        return this.mainService.isSearchPanelShown();
    }

    /**
     * Replaces the registered client: the current remote service is unregistered, and the given
     * callback is registered and stored as remoteService. When the keyguard is locked and the app
     * is set not to show on the lock screen, the new client is told the screen is locked right
     * away, and a failure there is ignored.
     */
    @Override // com.galnono.android.galnono.IMainUIService
    public void unregisterCallback(GalnoNoServiceCallback galnoNoServiceCallback) {
        if (this.mainService.getRemoteService() != null) {
            this.mainService.remoteCallbacks.unregister(this.mainService.getRemoteService());
        }
        this.mainService.remoteCallbacks.register(galnoNoServiceCallback);
        this.mainService.remoteService = galnoNoServiceCallback;
        this.mainService.getCounter();
        if (ScreenUtils.isKeyguardLocked() && !AppSettings2.getInstance().isShownOnLockScreen()) {
            try {
                this.mainService.getRemoteService().onScreenLocked();
            } catch (Exception unused) {
            }
        }
        try {
            // Pulls the icon position from the new client. If the call fails, the earlier
            // mainIconPosition and iconOnLeft are kept.
            int[] position = this.mainService.getRemoteService().getOffsets();
            FVMainUIService fVMainUIService = this.mainService;
            fVMainUIService.mainIconPosition.x = position[0];
            fVMainUIService.mainIconPosition.y = position[1];
            FVMainUIService.isLeftSide = fVMainUIService.mainIconPosition.x < this.mainService.screenWidth / 2;
        } catch (Exception unused2) {
        }
    }

    /**
     * Blocks the calling binder thread with no timeout until ChooseDialogTask opens the condition
     * on the main thread, then returns what it wrote into result[0]. Calling it on the main thread
     * would block that thread on a task that needs it.
     */
    @Override // com.galnono.android.galnono.IMainUIService
    public String getTitleText(boolean bookmark) {
        String[] result = {null};
        ConditionVariable conditionVariable = new ConditionVariable();
        // close() makes sure block() waits for the posted task instead of passing straight
        // through.
        conditionVariable.close();
        FooApp.mainHandler.post(new ChooseDialogTask(this, bookmark, result, conditionVariable));
        conditionVariable.block();
        return result[0];
    }

    @Override // com.galnono.android.galnono.IMainUIService
    public void rebuild() {
        FooApp.mainHandler.post(new ToggleStateTask(this));
    }

    /**
     * True when the main UI is ready and not minimized, when the content manager can handle back,
     * or when another float dialog is shown. The boolean argument is not used. Any exception, such
     * as a missing mainView, gives false.
     */
    @Override // com.galnono.android.galnono.IMainUIService
    public boolean enableFeature(boolean z) {
        try {
            boolean canGoBack = false;
            boolean mainUiShown = this.mainService.isReady() && isEnabledState();
            boolean canHandleBack = this.mainService.mainView.contentManager.canHandleBack();
            boolean otherWndShown = FooApp.floatWindowManager.hasDialogShown();
            Log.e("EEE", "can handle back -- mainuiShown:" + mainUiShown + " otherFooWndShown:" + otherWndShown);
            if (mainUiShown || canHandleBack || otherWndShown) {
                canGoBack = true;
            }
            return canGoBack;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override // com.galnono.android.galnono.IMainUIService
    public void setList(List items) {
        this.mainService.mainHandler.post(new HandleListRunnable(this, items));
    }

    /**
     * Returns the version code of a fixed package name and also stores it in
     * FooApp.wechatVersionCode. The result is 0 when AppCache is not loaded or does not contain
     * the package; the stored field is left unchanged in that case.
     */
    @Override // com.galnono.android.galnono.IMainUIService
    public int getHeight() {
        AppCache.AppItem wechatItem;
        if (AppCache.isLoaded() && (wechatItem = AppCache.findItemByKeyPrefix("com.tencent.mm")) != null) {
            FooApp.wechatVersionCode = wechatItem.versionCode;
            return FooApp.wechatVersionCode;
        }
        return 0;
    }

    @Override // com.galnono.android.galnono.IMainUIService
    public void show() {
        this.mainService.mainHandler.post(new RestartCheckRunnable(this));
    }

    /**
     * Forwards both strings to WidgetWatcher synchronously on the binder thread.
     */
    @Override // com.galnono.android.galnono.IMainUIService
    public void setPreference(String str, String str2) {
        WidgetWatcher.getInstance().onPackageUpdate(str, str2);
    }

    /**
     * Stores usage data in AppCache right away, on the calling thread.
     */
    @Override // com.galnono.android.galnono.IMainUIService
    public void scheduleTask(String key, long time, int rank, int usageMode) {
        AppCache.setUsage(key, time, rank, usageMode);
    }

    /**
     * The argument is not used. The only effect is hiding the chat panel on the service's main
     * handler.
     */
    @Override // com.galnono.android.galnono.IMainUIService
    public void removeGroup(String str) {
        this.mainService.mainHandler.post(() -> ChatPanel.show(false));
    }

    /**
     * The two flags are passed to ApplyFlagsTask in swapped order: animated first, then immediate.
     */
    @Override // com.galnono.android.galnono.IMainUIService
    public void setWindow(boolean immediate, boolean animated) {
        this.mainService.mainHandler.post(new ApplyFlagsTask(this, animated, immediate));
    }

    @Override // com.galnono.android.galnono.IMainUIService
    public void hideWindow() {
        this.mainService.mainHandler.post(new ShowMainLayerTask(this));
    }

    /**
     * Renders the main window into a new bitmap on the binder thread. ARGB_4444 uses 2 bytes per
     * pixel, so a 1080 by 2400 view needs about 5.2 MB.
     */
    @Override // com.galnono.android.galnono.IMainUIService
    public Bitmap getScreenshot() {
        return ImageUtils.createViewBitmap(this.mainService.mainWindow, Bitmap.Config.ARGB_4444);
    }

    @Override // com.galnono.android.galnono.IMainUIService
    public void removeTask(String url) {
        FooApp.mainHandler.post(new StartVideoPlayerRunnable(this, url));
    }

    /**
     * Requests a full-screen screenshot with savebmp false and hands the result to
     * ScreenshotPickerCallback. While positionPicker is set, repeated calls do nothing.
     */
    @Override // com.galnono.android.galnono.IMainUIService
    public void initialize() {
        if (this.positionPicker == null) {
            LogUtil.logError("PICKER", "call screenshot");
            FooApp.WebWidgetHelper.showError(15, null, "fullscreen:true,savebmp:false", new ScreenshotPickerCallback(this));
        }
    }

    @Override // com.galnono.android.galnono.IMainUIService
    public void pause() {
        this.mainService.showVersion();
    }

    @Override // com.galnono.android.galnono.IMainUIService
    public void setItem(String url, RectText rectText) {
        FooApp.mainHandler.post(new OpenUrlWithCallbackTask(this, url, rectText));
    }

    /**
     * Reads the main window directly. A null mainWindow throws to the caller here, since there is
     * no catch.
     */
    @Override // com.galnono.android.galnono.IMainUIService
    public boolean isEnabledState() {
        return !this.mainService.mainWindow.isMinimized();
    }

    /**
     * Refreshes the clipboard monitor first so the latest item is current. A refresh failure is
     * printed, and the last known item is still returned, or null when there is none.
     */
    @Override // com.galnono.android.galnono.IMainUIService
    public String getName() {
        try {
            ClipboardMonitor.getInstance().refresh();
        } catch (Exception e) {
            e.printStackTrace();
        }
        FVClipboardItem latestClipboardItem = AndroidUtils.getLatestClipboardItem();
        if (latestClipboardItem != null) {
            return latestClipboardItem.textOrUri;
        }
        return null;
    }

    @Override // com.galnono.android.galnono.IMainUIService
    public List getStrings(String name) {
        return AppCache.findPackagesByName(name);
    }

    @Override // com.galnono.android.galnono.IMainUIService
    public void addItem(String type, String url, String title) {
        FooApp.mainHandler.post(new AddTaskRunnable(this, title, url, type));
    }

    @Override // com.galnono.android.galnono.IMainUIService
    public void deleteItem(String url) {
        FooApp.mainHandler.post(new OpenUrlRunnable(this, url));
    }

    /**
     * The fixed name stops all workflows through terminateProcess(-1). Any other known workflow is
     * toggled: it is cancelled if running, otherwise started with no input. Unknown names are
     * ignored.
     */
    @Override // com.galnono.android.galnono.IMainUIService
    public void showTip(String workflowName) {
        if ("**galnonoStopAllWfs**".equals(workflowName)) {
            WorkflowManager.getInstance().terminateProcess(-1);
            return;
        }
        Workflow workflow = WorkflowManager2.findWorkflow(workflowName);
        if (workflow != null) {
            if (WorkflowManager.getInstance().isWorkflowRunning(workflow)) {
                WorkflowManager.getInstance().cancelByWorkflowInfo(workflow);
            } else {
                WorkflowManager.getInstance().startWorkflow(workflow, null);
            }
        }
    }

    /**
     * Queues the service's back handling and always returns true, before that handling runs.
     */
    @Override // com.galnono.android.galnono.IMainUIService
    public boolean isActive() {
        FooApp.mainHandler.post(this.mainService::onBackPressed);
        return true;
    }

    @Override // com.galnono.android.galnono.IMainUIService
    public boolean isShown() {
        return LocalSocketService.isInstanceReady();
    }

    /**
     * Waits at most 500 ms for SetOverlayAndOpenTask to open the condition. After the timeout it
     * returns anyway while the task may still be pending.
     */
    @Override // com.galnono.android.galnono.IMainUIService
    public void setRunning(boolean floating) {
        ConditionVariable conditionVariable = new ConditionVariable();
        FooApp.mainHandler.post(new SetOverlayAndOpenTask(this, floating, conditionVariable));
        conditionVariable.block(500);
    }

    /**
     * Stops every copy task through CopyTask.stopAll, synchronously.
     */
    @Override // com.galnono.android.galnono.IMainUIService
    public void finish() {
        CopyTask.stopAll();
    }

    @Override // com.galnono.android.galnono.IMainUIService
    public void clearName(String url) {
        FooApp.mainHandler.post(new StartGifConversionRunnable(this, url));
    }

    @Override // com.galnono.android.galnono.IMainUIService
    public boolean isSearching() {
        return SysWidgetManager.hasAnyWidgets();
    }

    @Override // com.galnono.android.galnono.IMainUIService
    public void cancelAll() {
        ClipboardMonitor.getInstance().clear();
    }

    /**
     * True when at least one float window is open. getMode returns the same count itself.
     */
    @Override // com.galnono.android.galnono.IMainUIService
    public boolean isSupported() {
        return FooApp.floatWindowManager.getWindowCount() > 0;
    }

    @Override // com.galnono.android.galnono.IMainUIService
    public void setOption(String pluginKey, boolean startByActivity) {
        this.mainService.mainHandler.post(new OpenPluginTask(this, pluginKey, startByActivity));
    }

    /**
     * Returns the current plugin's item id, or null when there is no plugin or reaching it throws.
     */
    @Override // com.galnono.android.galnono.IMainUIService
    public String getTag() {
        try {
            PluginBase plugin = this.mainService.getMainView().contentManager.getCurrentPlugin();
            if (plugin != null) {
                return plugin.getItemInfo().id;
            }
            return null;
        } catch (Exception unused) {
            return null;
        }
    }

    @Override // com.galnono.android.galnono.IMainUIService
    public void setPosition(int widgetId) {
        FooApp.mainHandler.post(new DismissNotificationRunnable(this, widgetId));
    }

    @Override // com.galnono.android.galnono.IMainUIService
    public int getMode() {
        return FooApp.floatWindowManager.getWindowCount();
    }

    /**
     * While the home UI is visible or the search panel is shown, the default hide option for this
     * service's package applies. Otherwise the current plugin's own option is used. The result is
     * -1 when there is no plugin or anything throws, including Errors, since the catch takes any
     * Throwable.
     */
    @Override // com.galnono.android.galnono.IMainUIService
    public int getIndex() {
        try {
            if (this.mainService.getMainView().mainHomeUI.getVisibility() == View.VISIBLE || isLocked()) {
                return AppHideConfig.getDefaultHideOption(this.mainService.getPackageName(), null);
            }
            PluginBase plugin = this.mainService.getMainView().contentManager.getCurrentPlugin();
            return plugin != null ? plugin.getIconHideOption() : -1;
        } catch (Throwable unused) {
            return -1;
        }
    }

    /**
     * The zoom view key wins while both the search panel and its zoom view are showing. Otherwise
     * the id of a touchable current plugin is returned, else null. Unlike getTag, a missing main
     * view throws here.
     */
    @Override // com.galnono.android.galnono.IMainUIService
    public String getPath() {
        if (this.mainService.searchPanel != null && this.mainService.searchPanel.isShown()) {
            OCRImageZoomView zoomView = this.mainService.searchPanel.getPopupPanel();
            if (zoomView != null && zoomView.isShowing()) {
                return "ocrResultImgKey";
            }
        }
        PluginBase plugin = this.mainService.getMainView().contentManager.getCurrentPlugin();
        if (plugin != null && plugin.isTouchable()) {
            return plugin.getItemInfo().getId();
        }
        return null;
    }

    /**
     * Reloads the setting named by key. The first two keys match case-insensitively, the others
     * exactly, and unknown keys do nothing. For "adb_pair_device" the stored afterExitTask runs on
     * this binder thread and is then cleared, so it runs at most once.
     */
    @Override // com.galnono.android.galnono.IMainUIService
    public void closeDialog(String key) {
        if (key.equalsIgnoreCase("pin_apps")) {
            PinStore.load();
        } else if (key.equalsIgnoreCase("global_app_default_hide")) {
            AppHideConfig.load();
        } else if (key.equals("auto_actions_cfg_chg")) {
            ActionSetManager.load();
        } else if (key.equals("iconGestureSetting")) {
            GestureConfig.load(true);
        } else if (key.equals("curr_global_mode_hide_option")) {
            AppHideConfig.setModeHideOption(AppSettings2.getInstance().getIntPref("curr_global_mode_hide_option", 0), true);
        } else if (key.equals("quickMoveIcon")) {
            TypedMap typedMap = new TypedMap();
            typedMap.putValue("settingKey", "quickMoveIcon");
            typedMap.putValue("settingChgByProcess", "fv_proc");
            FooApp.mainHandler.post(new NotifyMessageRunnable(this, typedMap));
        } else if ("theme_pkg".equals(key)) {
            FooApp.mainHandler.post(new ResetMainUiTask(this));
        } else if ("adb_pair_device".equals(key)) {
            Runnable runnable = this.mainService.afterExitTask;
            if (runnable != null) {
                runnable.run();
                this.mainService.afterExitTask = null;
            }
        }
    }

    @Override // com.galnono.android.galnono.IMainUIService
    public String getLabel(String pluginId) {
        PluginBase.PluginItem item = PluginManager.findItem(pluginId);
        if (item != null) {
            return item.label;
        }
        return null;
    }

    /**
     * An unknown group shows a toast directly on the calling thread. A known group is applied on
     * the main thread.
     */
    @Override // com.galnono.android.galnono.IMainUIService
    public void showMessage(String groupName) {
        ShortcutGroupCache.Group group = ShortcutGroupCache.findGroup(groupName);
        if (group == null) {
            ToastUtils.show(R.string.no_app_found, Toast.LENGTH_LONG);
        } else {
            FooApp.mainHandler.post(new ApplyItemRunnable(this, group));
        }
    }

    /**
     * Until resume has installed an OCR engine, the call starts that setup and returns null. Later
     * calls run recognition on the OCR thread while this thread waits. An exception in the engine
     * leaves objArr[0] null, and the finally block still opens the condition, so the caller gets
     * null instead of waiting forever.
     */
    @Override // com.galnono.android.galnono.IMainUIService
    public List recognizeText(Bitmap bitmap) {
        if (this.mainService.pendingCallback == null) {
            resume();
            return null;
        }
        Object[] objArr = {null};
        ConditionVariable conditionVariable = new ConditionVariable();
        // OCR runs on the dedicated thread; the caller waits for the result
        this.ocrHandler.post(() -> {
            try {
                objArr[0] = this.mainService.pendingCallback.recognize(bitmap);
            } catch (Exception e) {
                return;
            } finally {
                conditionVariable.open();
            }
        });
        try {
            conditionVariable.block();
        } catch (Exception unused) {
            return null;
        }
        return (List) objArr[0];
    }

    @Override // com.galnono.android.galnono.IMainUIService
    public void restore() {
        FooApp.mainHandler.post(new CameraPermissionTask(this));
    }

    @Override // com.galnono.android.galnono.IMainUIService
    public String getDisplayName(String url) {
        return AndroidUtils.getUrlTag(url);
    }

    /**
     * Only packages known to AppCache get an event. The bytes become the event's extras only if
     * they parse to a MapValue. Bad or null data still dispatches the type 15 event, just without
     * extras.
     */
    @Override // com.galnono.android.galnono.IMainUIService
    public void saveData(String packageName, String str2, byte[] data) {
        if (AppCache.findItemByKeyPrefix(packageName) == null) {
            return;
        }
        WfData wfData = null;
        if (data != null) {
            try {
                wfData = WfData.createFromData(BinaryBundle.parse(data));
            } catch (Exception unused) {
            }
        }
        NotifyValue notifyValue = new NotifyValue();
        notifyValue.packageName = packageName;
        if (wfData != null && (wfData instanceof MapValue)) {
            notifyValue.extras = (MapValue) wfData;
        }
        Event event = new Event(15, notifyValue);
        WorkflowManager.getInstance().dispatchEvent(event);
    }

    /**
     * The consumer id comes from the bundle's "id" entry, which defaults to 0. The consumer is
     * taken out and removed under the map's lock but called outside it, so a slow consumer does
     * not hold the lock. Parse errors and consumer exceptions are both swallowed.
     */
    @Override // com.galnono.android.galnono.IMainUIService
    public void handleData(byte[] data) {
        Consumer consumer;
        try {
            BinaryBundle bundle = BinaryBundle.parse(data);
            int id = ((Integer) bundle.get("id", 0)).intValue();
            synchronized (this.mainService.consumerMap) {
                consumer = (Consumer) this.mainService.consumerMap.get(id);
                this.mainService.consumerMap.remove(id);
            }
            if (consumer != null) {
                consumer.accept(bundle);
            }
        } catch (Exception unused) {
        }
    }

    /**
     * Works only when the current plugin is a WebPlugin. For any other plugin the cast throws, the
     * catch swallows it, and ListResultCallback is never called for requestCode.
     */
    @Override // com.galnono.android.galnono.IMainUIService
    public void setDimming(boolean z, int requestCode) {
        try {
            ((WebPlugin) this.mainService.getMainView().contentManager.getCurrentPlugin()).captureContent(new ListResultCallback(this, z, requestCode), z);
        } catch (Exception unused) {
        }
    }

    /**
     * Checked on the binder thread. RunPendingRunnable runs later, so pendingRunnable may have
     * changed by then.
     */
    @Override // com.galnono.android.galnono.IMainUIService
    public void prepare() {
        if (this.mainService.pendingRunnable != null) {
            FooApp.mainHandler.post(new RunPendingRunnable(this));
        }
    }

    /**
     * Passes the flag unchanged to GlobalModeTask on the main thread.
     */
    @Override // com.galnono.android.galnono.IMainUIService
    public void setFullscreen(boolean hintOnly) {
        FooApp.mainHandler.post(new GlobalModeTask(this, hintOnly));
    }

    /**
     * The three paddings are always stored. Invalidation and the refresh post happen only when
     * pendingStart actually changes, so repeating the same value costs nothing. When it changes to
     * false on a ready service, the window is invalidated from this thread through postInvalidate.
     */
    @Override // com.galnono.android.galnono.IMainUIService
    public void setBounds(int defaultPadding, int paddingTop, boolean pendingStart, int paddingBottom) {
        FVMainUIService fVMainUIService = this.mainService;
        fVMainUIService.defaultPadding = defaultPadding;
        fVMainUIService.paddingTop = paddingTop;
        fVMainUIService.paddingBottom = paddingBottom;
        if (fVMainUIService.pendingStart != pendingStart) {
            fVMainUIService.pendingStart = pendingStart;
            if (!pendingStart && fVMainUIService.isReady()) {
                this.mainService.mainWindow.postInvalidate();
            }
            FooApp.mainHandler.post(this.refreshRunnable);
        }
    }

    /**
     * Returns the plugin's icon resource, or -1 when the lookup throws.
     */
    @Override // com.galnono.android.galnono.IMainUIService
    public int findIndex(String str) {
        try {
            return PluginManager.getIconRes(str);

        } catch (Exception unused) {
            return -1;
        }
    }

    /**
     * True when a top float window exists and is shown.
     */
    @Override // com.galnono.android.galnono.IMainUIService
    public boolean isHidden() {
        FloatWindow topWindow = FooApp.floatWindowManager.getTopWindow();
        return topWindow != null && topWindow.isShown();
    }

    /**
     * Ends the whole process at once with status 0. Nothing after this call runs.
     */
    @Override // com.galnono.android.galnono.IMainUIService
    public void cleanup() {
        System.exit(0);
    }

    /**
     * Synchronized so two callers cannot each create an OCR thread. The engine is set up on that
     * thread, and the check inside the posted job stops a second queued job from replacing an
     * engine set by the first. Until that job has run, pendingCallback stays null and
     * recognizeText keeps returning null.
     */
    @Override // com.galnono.android.galnono.IMainUIService
    public synchronized void resume() {
        if (this.mainService.pendingCallback == null) {
            if (this.ocrThread == null) {
                this.ocrThread = new HandlerThread("OCR Thread");
                this.ocrThread.start();
                this.ocrHandler = new Handler(this.ocrThread.getLooper());
            }
            Handler handler = this.ocrHandler;
            handler.post(() -> {
                if (this.mainService.pendingCallback != null) {
                    return;
                }
                this.mainService.pendingCallback = PlatformOcrEngine.selectEngine();
                this.mainService.pendingCallback.init();
            });
        }
    }

    /**
     * Answers a pending request with a string result. A result starting with "/" becomes a
     * FileCondition, any other string a Text, and null stays null. For example, id "12" with
     * "/sdcard/a.txt" sends a FileCondition to callback 12. A non-numeric id throws before the
     * lookup, so the entry stays in the map.
     */
    @Override // com.galnono.android.galnono.IMainUIService
    public void putPair(String id, String result) {
        try {
            synchronized (this.mainService.actionCallbacks) {
                int callbackId = Integer.parseInt(id);
                LogUtil.logError("EEE", "call cb idx: " + callbackId + ", resultData:" + result);
                DataCallback dataCallback = (DataCallback) this.mainService.actionCallbacks.get(callbackId);
                this.mainService.actionCallbacks.remove(callbackId);
                WfData text = result != null ? result.startsWith("/") ? new FileCondition(result) : new Text(result) : null;
                if (dataCallback != null) {
                    dataCallback.onData(null, text);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

/*
 * Adapts the plugin-facing MainInterface to the host UI. Each call either acts on the owning
 * GalnoNoMainUI (pages, listeners, home UI, events), forwards to the FVMainUIService singleton, or
 * builds a dialog or task whose outcome reaches the caller through a DataCallback. Many calls wrap
 * their arguments in a helper runnable that takes this instance and post it to FooApp.mainHandler,
 * so that work runs on the main thread after the call has returned. Shared state is small.
 * startShare will not open a second app chooser while currentWindow is set, and the two Point
 * fields are reused return values, so callers must copy them before the next call. Copy, move,
 * delete, rename and backup run as tasks whose status listeners deliver the result, and archive
 * work first passes through ensureZipLib.
 */
package com.galnono.android.galnono;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import app.accessibility.AccessServiceManager;
import app.accessibility.PermissionUtils;
import app.accessibility.ScreenLocker;
import app.config.AppHideConfig;
import app.ftp.FtpConfig;
import app.netdisk.dialog.ServerTypeDialog;
import accessibility.input.ActionList;
import app.dialogs.AppListWindow;
import app.dialogs.BookmarkChooserDialog;
import app.dialogs.CheckboxInputDialog;
import app.dialogs.FileChooserDialog;
import app.dialogs.FilePreviewDialog;
import app.dialogs.MediaViewPage;
import app.dialogs.PathPickerDialog;
import app.dialogs.PathPickerDialog2;
import app.backup.FileActions;
import app.task.CopyTask;
import app.task.DeleteTask;
import app.task.FileCopyTask;
import app.task.MoveTask;
import file.filter.FileFilter;
import app.model.WindowContent;
import app.model.DialogHost;
import app.model.FloatWindow;
import app.model.FloatWindowManager;
import app.model.ListPopup;
import app.model.TaskContext;
import app.model.WindowPlugin;
import app.gif.GifCreatorManager;
import app.filetype.HistoryCache;
import app.httpserver.FileStreamServer;
import keyword.dialog.KeywordPlugin;
import app.videoeditor.adapter.MusicCreateTask;
import app.videoedit.MusicEditorManager;
import app.videoedit.VideoPanelManager;
import app.netdisk.NetdiskPlugin;
import app.qrcode.QrCodeHelper;
import app.search3.SearchEngine;
import app.items.Shortcut;
import app.config.ShortcutGroupCache;
import homewidget.SysWidgetPlugin;
import app.theme.ThemeLayoutInflater;
import app.util2.AndroidUtils;
import app.util2.AppCache;
import app.util2.BinaryBundle;
import app.util2.DisplayUtil;
import app.util2.DisplayItem;
import app.util2.FileTypes;
import app.util2.FileUtils;
import app.util2.ImageUtils;
import app.util2.NotificationUtils;
import app.util2.PathUtils2;
import app.util2.PluginLibManager;
import app.util2.ResourceUtil;
import app.util2.ScreenUtils;
import app.util2.ToastUtils;
import app.util2.TypedMap;
import app.util2.ViewDimens;
import app.util2.WeChatShare;
import app.item.FileItem2;
import app.view.ToggleState;
import app.view.ViewSwitchListener;
import app.ai.CompactVoicePanel;
import app.web.WebNetdiskPlugin;
import workflow2.Workflow;
import workflow.WorkflowManager2;
import app.workflow.WorkflowFileChooser;
import app.workflow.WorkflowListDialog;
import app.workflow.WorkflowPlugin;

import callback.ChoicesChangeListener;
import callback.DataCallback;
import callback.DismissListener2;
import callback.PluginView;
import callback.ResultCallback2;
import callback.StatusCallback;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.FooInternalUI;
import com.galnono.android.StoragePaths;
import com.galnono.android.dialog.ChoiceDialog;
import com.galnono.android.dialog.EditTextDialog;
import com.galnono.android.dialog.MessageDialog;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.galnono.guide.SafeguardJSInterface;
import com.galnono.android.galnono.recommend.RecommendUI;
import com.galnono.android.galnono.settings.FloatIconSettings;
import com.galnono.android.galnono.settings.FooSettingBackup;
import com.galnono.android.galnono.settings.FooSettingShortcutGroup;
import com.galnono.android.galnono.ui.AppPickerLauncher;
import com.galnono.android.galnono.ui.FooFloatWndUI;
import com.galnono.android.galnono.ui.FooMenuContainer;
import com.galnono.android.galnono.ui.FooMenuPresenter;
import com.galnono.android.galnono.ui.FooPluginWndUI;
import com.galnono.android.galnono.window.PasteWindowListBuilder;
import com.galnono.android.galnono.window.WindowItem;
import com.galnono.android.galnono.window.WindowListPanel;
import com.galnono.android.galnono.workflow.WorkflowUI;
import com.galnono.android.keywords.KeywordResultItem;
import com.galnono.android.modules.note.NoteContentUtils;
import com.galnono.android.plugin.MainInterface;
import com.galnono.android.plugin.PluginBase;
import com.galnono.android.plugin.PluginManager;
import com.galnono.android.task.BaseTask;
import com.galnono.android.utils.NativeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

/**
 * Implements MainInterface by delegating to the owning GalnoNoMainUI and the FVMainUIService
 * instance. Most methods assume that instance exists. currentWindow is non-null while a share
 * chooser is open. The two Point fields are reused return values.
 */
class MainUiCallback implements MainInterface {
    /**
     * The host UI. Its context, content manager, listener list, handler and home UI are reached
     * partly through static accessors on GalnoNoMainUI, such as contextOf, homeUIOf and
     * listenersOf.
     */
    final GalnoNoMainUI owner;

    /**
     * startShare stores its launcher here and returns at once while this is non-null. Nothing in
     * this class sets it back to null. The DismissClearListener and AppResolveCallback built in
     * startShare receive this instance.
     */
    AppPickerLauncher currentWindow = null;
    /**
     * getDefaultIconPosition overwrites and returns this same object on every call, so a caller
     * that keeps the point must copy it.
     */
    Point cachedPoint = new Point();
    /**
     * getPosition overwrites and returns this same object on every call, so a held reference
     * changes on the next call.
     */
    Point tempPoint = new Point();
    CompactVoicePanel pendingTask = null;
    /** Last state asked through setTouchable (the floating icon made touchable for a position editor). */
    boolean iconTouchable = false;

    /**
     * Only stores the owner. All other state starts at its field defaults.
     */
    MainUiCallback(GalnoNoMainUI galnoNoMainUI) {
        this.owner = galnoNoMainUI;
    }

    /**
     * A native library version of 0 or below means the compression library is not available. It is
     * downloaded, and DownloadLibCallback is left to notify dataCallback. Otherwise dataCallback,
     * if given, receives TRUE at once. Without fvutils (the archiver's JNI side) it receives FALSE.
     */
    private void ensureZipLib(DataCallback dataCallback) {
        // Checked first, so the library version is queried only when the native side is loaded.
        if (!NativeUtils.isLoaded()) {
            if (dataCallback != null) dataCallback.onData(Boolean.FALSE, null);
        } else if (NativeUtils.getCompressLibVersion() <= 0) {
            // The wrapper keeps dataCallback so the caller's continuation can run after the
            // download finishes. In this branch ensureZipLib itself sends nothing to dataCallback.
            ZipLibLoadCallback downloadLibCallback = new ZipLibLoadCallback(this, dataCallback);
            // The active controller is passed as the task context for the download.
            PluginLibManager.downloadLib("zipLib", false, true, downloadLibCallback, AndroidUtils.getActiveController());
        } else if (dataCallback != null) {
            dataCallback.onData(Boolean.TRUE, null);
        }
    }

    /**
     * Copies path into StoragePaths.tmpDir under its own file name, then opens the local copy once
     * the copy task reports status. For example, path "/x/y/report.pdf" gives localPath tmpDir +
     * "/report.pdf". TaskOpenWithListener also gets the original path and forceChooser.
     */
    void extractArchive(String path, String mimeType, boolean forceChooser) {
        String localPath = StoragePaths.tmpDir + "/" + PathUtils2.getName(path);
        File file = new File(localPath);
        // Any earlier file with the same name in tmpDir is deleted before the copy starts.
        if (file.exists()) {
            file.delete();
        }
        // Runs before the copy because the copy targets a directory under the app's storage paths.
        AndroidUtils.ensureDataDir();
        FileItem2 source = FileItem2.create(path);
        FileItem2 tmpDirItem = FileItem2.create(StoragePaths.tmpDir);
        CopyTask copyTask = new CopyTask(source, tmpDirItem, null, GalnoNoMainUI.menuHelperOf(owner));
        // Media scanning is turned off for this temporary copy.
        copyTask.setScanEnabled(false);
        // The listener receives localPath, mimeType, the original path and forceChooser, so the
        // open step can use either path.
        copyTask.addTaskStatusChangeListener(new TaskOpenWithListener(this, localPath, mimeType, path, forceChooser));
        copyTask.start();
    }

    /**
     * Turns a list of path strings into FileItem2 objects in the same order. Only an entry whose
     * cast or create call throws is skipped, so the result can be shorter than the input but is
     * never null.
     */
    private List toFileObjects(List list) {
        List arrayList = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            try {
                arrayList.add(FileItem2.create((String) list.get(i)));
            } catch (Throwable th) {
            }
        }
        return arrayList;
    }

    /**
     * Asks which kind of viewer should open path. OpenWithChoiceListener receives the dialog and
     * the path and handles the pick. An empty path shows nothing.
     */
    void showPluginTypeDialog(String path) {

        if (!AndroidUtils.isEmpty(path)) {
            ChoiceDialog choiceDialog = new ChoiceDialog(owner.getContext(), GalnoNoMainUI.menuHelperOf(owner));
            // Radio markers are hidden, and the -1 passed below leaves no item preselected.
            choiceDialog.setShowRadio(false);
            ArrayList arrayList = new ArrayList();
            // Labels are added in a fixed order: picture, music, video, document, other. The
            // listener works from the picked index, so reordering this list changes which choice
            // means what.
            arrayList.add(ResourceUtil.getString(R.string.picture_plugin_name));
            arrayList.add(ResourceUtil.getString(R.string.music_plugin_name));
            arrayList.add(ResourceUtil.getString(R.string.video_plugin_name));
            arrayList.add(ResourceUtil.getString(R.string.document_plugin_name));
            arrayList.add(ResourceUtil.getString(R.string.permission_other));
            OpenWithChoiceListener selectImportType = new OpenWithChoiceListener(this, choiceDialog, path);
            choiceDialog.setSingleChoiceItems(arrayList, -1, selectImportType);
            choiceDialog.show();
        }
    }

    @Override
    public void showPreviewDialog(String buttonText, FileItem2 fileItem2, TaskContext taskContext, DataCallback dataCallback) {
        // Built on the application context rather than the owner's context, with taskContext
        // passed through.
        FilePreviewDialog filePreviewDialog = new FilePreviewDialog(FooApp.context, ResourceUtil.getString(R.string.show_preview), fileItem2, taskContext);
        filePreviewDialog.setDefaultNegativeButton();
        // Only the positive button reports. It dismisses first, then passes the unchanged
        // fileItem2 as the second argument with a null key. The default negative button sends
        // nothing to dataCallback.
        filePreviewDialog.setPositiveButton(buttonText, view -> {
            filePreviewDialog.dismiss();
            dataCallback.onData(null, fileItem2);
        });
        filePreviewDialog.show();
    }

    @Override
    public void addBookmark(String filePath, String destDir, String password, String charset, DataCallback dataCallback) {
        // The archive work waits for ensureZipLib. FileOpenCallback carries filePath, password,
        // charset and destDir and acts once the library check or download reports its result.
        FileOpenCallback unzipSubTaskLoadLibCallback = new FileOpenCallback(this, dataCallback, filePath, password, charset, destDir);
        ensureZipLib(unzipSubTaskLoadLibCallback);
    }

    @Override
    public void addFileEntry(String str, int i, int i2, int i3, boolean z, DataCallback dataCallback) {
        // Builds a single screen-op command. For str "name", i 10, i2 20, i3 3 and z true, the
        // command is "findAndInput_name(3,1,10,20)". An empty str gives
        // "findAndInput_(3,1,10,20)". Inside the parentheses i3 comes first, then z as 1 or 0,
        // then i and i2.
        List arrayList = new ArrayList();
        StringBuilder sb = new StringBuilder();
        sb.append("findAndInput_");
        if (!AndroidUtils.isEmpty(str)) {
            sb.append(str);
        }
        sb.append("(" + i3 + "," + (z ? 1 : 0) + "," + i + "," + i2 + ")");
        arrayList.add(sb.toString());
        // A null action list is passed, so only the command string in the list drives the service.
        FVMainUIService.getInstance().executeScreenOpSet(null, arrayList, dataCallback);
    }

    @Override
    public void addItems(List list) {
        // Every element must be a FileItem2, because the cast below throws ClassCastException for
        // any other type. Each element is wrapped in a DisplayItem in list order before the video
        // editor panel opens.
        List arrayList = new ArrayList();
        Iterator it = list.iterator();
        while (it.hasNext()) {
            arrayList.add(new DisplayItem((FileItem2) it.next()));
        }
        VideoPanelManager.getInstance().getEditorPanel().showEditor(arrayList);
    }

    @Override
    public void addSelectedItems(List list) {
        // Same wrapping as addItems, but the items open in the music editor panel.
        List arrayList = new ArrayList();
        Iterator it = list.iterator();
        while (it.hasNext()) {
            arrayList.add(new DisplayItem((FileItem2) it.next()));
        }
        MusicEditorManager.getInstance().getPanel().open(arrayList);
    }

    @Override
    public void addTask(Shortcut shortcut) {
        FVMainUIService.getInstance().openShortcutItem(shortcut);
    }

    @Override
    public void addTaskAt(Shortcut shortcut, TaskContext taskContext, int type, DataCallback dataCallback) {
        // LoadDataTask receives type, taskContext and dataCallback and runs later on the main
        // thread, so this method returns before any data is loaded.
        LoadDataTask loadDataTask = new LoadDataTask(this, type, taskContext, dataCallback);
        FooApp.mainHandler.post(loadDataTask);
    }

    @Override
    public void addWidget(StatusCallback statusCallback) {
        FVMainUIService.getInstance().addListener(statusCallback);
    }

    @Override
    public void applyTheme(boolean z, boolean z2, boolean z3, boolean z4, TaskContext taskContext) {
        // With no home UI, no popup is shown and nothing is reported.
        if (GalnoNoMainUI.homeUIOf(owner) != null) {
            GalnoNoMainUI.homeUIOf(owner).showPopupMenu(z, z2, z3, z4, taskContext);
        }
    }

    @Override
    public void attachView(View view) {
        // The view is handled later on the main thread by ViewDelayRunnable, not during this call.
        ViewDelayRunnable runnable = new ViewDelayRunnable(this, view);
        FooApp.mainHandler.post(runnable);
    }

    @Override
    public void bindService(PluginBase pluginBase, ToggleState toggleState, boolean z) {
        // The bottom block follows toggleState only when z forces it or the plugin is the one
        // currently shown.
        if (z || owner.isPluginShown(pluginBase)) {
            owner.setBottomBlockVisibility(toggleState);
        }
    }

    @Override
    public void backupSettings(String backupDir, DataCallback dataCallback) {
        // The constructor gets null. The backup directory must be set before start, and the
        // listener is added before start so it receives every status change.
        FooSettingBackup.BackupTask backupTask = new FooSettingBackup.BackupTask(null);
        backupTask.addTaskStatusChangeListener(new ExtraTaskResultCallback(this, dataCallback));
        backupTask.setBackupDir(backupDir);
        backupTask.start();
    }

    @Override
    public void clearCache() {
        FVMainUIService.getInstance().switchToIcon(true);
    }

    @Override
    public void closeDrawer() {
        FVMainUIService.getInstance().syncRemote();
    }

    @Override
    public void copyText(String text) {
        if (!AndroidUtils.isEmpty(text)) {
            // The text becomes a QR bitmap here, on the calling thread. OcrPanelTask then handles
            // the bitmap on the main thread. Empty text does nothing.
            QrCodeHelper qrCodeHelper = new QrCodeHelper();
            Bitmap qrCode = qrCodeHelper.generateQrCode(text);
            OcrPanelTask bitmapRunnable = new OcrPanelTask(this, qrCode);
            FooApp.mainHandler.post(bitmapRunnable);
        }
    }

    @Override
    public DialogHost createBrowser(DataCallback dataCallback, boolean z, boolean z2, TaskContext taskContext) {
        CheckboxInputDialog checkboxInputDialog = new CheckboxInputDialog(FooApp.context, "pic://", z, taskContext);
        checkboxInputDialog.setTitle(ResourceUtil.getString(R.string.choose_picture));
        checkboxInputDialog.setPositiveButton(ResourceUtil.getString(R.string.button_confirm), new CheckboxConfirmListener(this, checkboxInputDialog, dataCallback));
        checkboxInputDialog.setDismissListener(new DismissNotifier(this, dataCallback));
        // Select mode is on when z2 is false, and z is passed to the dialog itself.
        checkboxInputDialog.setSelectMode(!z2);
        return checkboxInputDialog;
    }

    @Override
    public DialogHost createMediaChooser(boolean z, boolean z2, DataCallback dataCallback, TaskContext taskContext) {
        // z picks video over music for both the dialog and its title. As with createBrowser, the
        // dialog is returned unshown, and select mode is the inverse of z2.
        MediaViewPage mediaChooserDialog = new MediaViewPage(FooApp.context, taskContext, z);
        mediaChooserDialog.setTitle(z ? ResourceUtil.getString(R.string.choose_video) : ResourceUtil.getString(R.string.choose_music));
        mediaChooserDialog.setSelectMode(!z2);
        mediaChooserDialog.setPositiveButton(ResourceUtil.getString(R.string.button_confirm), new ConfirmListClickListener(this, mediaChooserDialog, dataCallback));
        mediaChooserDialog.setDismissListener(new DismissNotifier(this, dataCallback));
        return mediaChooserDialog;
    }

    @Override
    public PluginView createViewHolder(PluginBase pluginBase) {
        // A new ToolbarActions is built on every call from the plugin's own action handler, so no
        // holder is cached.
        return new ToolbarActions(GalnoNoMainUI.contextOf(owner), pluginBase.getActionHandler(), pluginBase);
    }

    @Override
    public FooInternalUI createInternalUi(FloatWindow floatWindow, String str, DataCallback dataCallback) {
        // floatWindow must be a FooFloatWndUI, because any other FloatWindow fails the cast.
        return new PasteWindowListBuilder().createPasteWindowList((FooFloatWndUI) floatWindow, str, dataCallback);
    }

    @Override
    public ContentContainerUI createPageView(String pluginName, TypedMap typedMap) {
        ContentContainerUI contentContainerUI = new ContentContainerUI(GalnoNoMainUI.contextOf(owner));
        // With true, the service's bar height (getPriority) is taken off the real display height,
        // so the page fills the area below the bar.
        Point screenSize = getScreenSize(true);
        // The new container is measured and laid out at
        // screen size, minus the bar, before openPlugin. That way the plugin sees real dimensions
        // even though the view is not attached to a window yet.
        contentContainerUI.measure(View.MeasureSpec.makeMeasureSpec(screenSize.x, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(screenSize.y, View.MeasureSpec.EXACTLY));
        contentContainerUI.layout(0, 0, screenSize.x, screenSize.y);
        // The marker tag is set before openPlugin, so code that checks the tag already sees it
        // while the plugin opens.
        contentContainerUI.setTag(StoragePaths.marker);
        contentContainerUI.openPlugin(pluginName, typedMap);
        return contentContainerUI;
    }

    @Override
    public void createShortcut(String url, String fileName, boolean useDefaultDl, String category, String extra, String referer) {
        // Argument order changes here: the task gets useDefaultDl before fileName, and referer
        // before extra. The work runs later on the main thread.
        SaveUrlTask createShortcutRunnable = new SaveUrlTask(this, url, useDefaultDl, fileName, category, referer, extra);
        FooApp.mainHandler.post(createShortcutRunnable);
    }

    @Override
    public void deleteItem(String libName) {
        PluginLibManager.deleteLibFiles(libName);
    }

    @Override
    public void executeCommand(ActionList actionList, List list, DataCallback dataCallback) {
        FVMainUIService.getInstance().executeScreenOpSet(actionList, list, dataCallback);
    }

    @Override
    public void exportItems(List list, String targetPath, boolean move, boolean z2, DataCallback dataCallback) {
        CopyTask copyTask;
        // List entries must be path strings. Entries that fail conversion are dropped, so only
        // convertible files are exported.
        List files = toFileObjects(list);
        // An empty file list or a target that cannot be resolved reports FALSE immediately, and no
        // task is started. With move set, the files are moved, not copied.
        if (files == null || files.size() == 0) {
            dataCallback.onData(Boolean.FALSE, null);
            return;
        }
        FileItem2 target = FileItem2.create(targetPath);
        if (target == null) {
            dataCallback.onData(Boolean.FALSE, null);
            return;
        }
        if (move) {
            // MoveTask is used when move is true and CopyTask otherwise. Both get the active
            // controller and the same listener and start calls.
            copyTask = new MoveTask(files, target, AndroidUtils.getActiveController());
        } else {
            copyTask = new CopyTask(files, target, AndroidUtils.getActiveController());
        }
        // When z2 is false, the copy engine is reset before the task starts.
        if (!z2) {
            copyTask.resetCopyEngine();
        }
        // The listener is attached before start so the final status reaches dataCallback.
        TaskResultCallback exportResultCallback = new TaskResultCallback(this, dataCallback);
        copyTask.addTaskStatusChangeListener(exportResultCallback);
        copyTask.start(true, false);
    }

    @Override
    public Object getTag() {
        // A fresh SafeguardJSInterface is built on every call with the owner's context.
        return new SafeguardJSInterface(GalnoNoMainUI.contextOf(owner));
    }

    @Override
    public void finish() {
        // A delay of zero is passed, so the check is scheduled at once.
        FVMainUIService.getInstance().scheduleTerminalCheck(0);
    }

    @Override
    public List getHistory() {
        try {
            // Walks the window stack from index 0 to getWindowCount minus one. For each window
            // whose container holds a current plugin, that plugin's current path is added, so the
            // result is in stack order and can be shorter than the stack. Any exception makes the
            // method return null instead of a partial list.
            WindowListPanel windowStack = owner.contentManager.getWindowStack();
            int windowCount = windowStack.getWindowCount();
            ArrayList arrayList = new ArrayList();
            for (int i = 0; i < windowCount; i++) {
                WindowItem window = windowStack.getWindow(i);
                ContentContainerUI contentContainerUI = window.container;
                if (!(contentContainerUI == null || contentContainerUI.getCurrPlugin() == null)) {
                    arrayList.add(window.container.getCurrPlugin().getCurrentPath());
                }
            }
            return arrayList;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public ListPopup getPopupMenu(View view) {
        // The view must be a FooMenuContainer, or the cast throws.
        return new FooMenuPresenter((FooMenuContainer) view);
    }

    @Override
    public Point getPosition() {
        // With no service instance, or with FooApp.useDisplaySize set, the display size from
        // DisplayUtil is returned.
        if (FVMainUIService.getInstance() == null || FooApp.useDisplaySize) {
            DisplayUtil.DisplayInfo displayInfo = DisplayUtil.getDisplayInfo(FooApp.context);
            tempPoint.x = displayInfo.width;
            tempPoint.y = displayInfo.height;
            return tempPoint;
        }
        // Otherwise the window rect's right and bottom edges are used. A negative edge falls back
        // to the service screen width, or to the screen height minus getPriority. For example,
        // right -1 and bottom 1500 give (screenWidth, 1500).
        Rect windowRect = FVMainUIService.getInstance().getWindowRect();
        if (windowRect.right < 0) {
            tempPoint.x = FVMainUIService.getInstance().screenWidth;
        } else {
            tempPoint.x = windowRect.right;
        }
        if (windowRect.bottom < 0) {
            tempPoint.y = FVMainUIService.getInstance().screenHeight - FVMainUIService.getInstance().getPriority();
        } else {
            tempPoint.y = windowRect.bottom;
        }
        return tempPoint;
    }

    @Override
    public Point getDefaultIconPosition() {
        // x sits 32 dp in from the right screen edge, and y is the second element of the stored
        // default icon position. At a density of 3, screenWidth 1080 gives x 1080 - 96 = 984.
        cachedPoint.set(FVMainUIService.getInstance().screenWidth - ViewDimens.dpToPx(32), AppSettings2.getInstance().getDefaultIconPosition()[1]);
        return cachedPoint;
    }

    @Override
    public Point getScreenSize(boolean excludeBar) {
        // Asks for the "window" system service, the same name as Context.WINDOW_SERVICE.
        // getRealSize includes the system bars.
        Display defaultDisplay = ((WindowManager) FooApp.context.getSystemService("window")).getDefaultDisplay();
        // A new Point is returned on every call, unlike getPosition and getDefaultIconPosition, so
        // callers may keep it.
        Point point = new Point();
        defaultDisplay.getRealSize(point);
        if (excludeBar) {
            // For example, a real size of 1080x2400 with getPriority 80 gives 1080x2320.
            // excludeBar needs the service instance.
            point.y -= FVMainUIService.getInstance().getPriority();
        }
        return point;
    }

    @Override
    public Point getOffset() {
        return FVMainUIService.getInstance().getIconPosition();
    }

    @Override
    public int getNavBarHeight(boolean z) {
        // z selects the service's getPriority value, and otherwise its defaultPadding.
        return z ? FVMainUIService.getInstance().getPriority() : FVMainUIService.getInstance().defaultPadding;
    }

    @Override
    public boolean tryEnable(boolean z) {
        // A true result means the screen counts as locked. With z, either the keyguard is locked
        // or, when the service exists, FooApp.screenLocked is set. Without z, only the keyguard
        // counts.
        if (z) {
            if (ScreenUtils.isKeyguardLocked() || (FVMainUIService.getInstance() != null && FooApp.screenLocked)) {
                return true;
            }
        } else if (ScreenUtils.isKeyguardLocked()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean hasSelection() {
        // Any exception, including a missing service instance, is reported as true.
        try {
            return FVMainUIService.getInstance().isFullScreen();
        } catch (Exception e) {
            return true;
        }
    }

    @Override
    public int getViewPosition(View view) {
        // Returns -1 when the owner has no content manager yet, and otherwise the manager's index
        // for the view.
        ContainerPagerManager containerPagerManager = owner.contentManager;
        if (containerPagerManager == null) {
            return -1;
        }
        return containerPagerManager.indexOfView(view);
    }

    @Override
    public boolean isViewAttached(View view) {
        // Walks up the parent chain until it reaches a ContentContainerUI. A parent that is not a
        // View fails the cast and yields false, and so does reaching the top without a container.
        View parent = view;
        while (parent != null && !(parent instanceof ContentContainerUI)) {
            try {
                parent = (View) parent.getParent();
            } catch (Exception unused) {
                return false;
            }
        }
        if (parent == null) {
            return false;
        }
        // The result is true only when that container's current plugin is the same object as the
        // current plugin of the float window that holds the view. If no window is found, the
        // result is false.
        FloatWindow windowOf = FloatWindowManager.getWindowOf(view);
        if (windowOf != null) {
            return ((ContentContainerUI) parent).getCurrPlugin() == windowOf.getCurrentWindowPlugin();
        }
        return false;
    }

    @Override
    public PluginBase.PluginItem findInfoByName(String name) {
        return PluginManager.findItem(name);
    }

    @Override
    public void handleCommand(ActionList actionList, DataCallback dataCallback) {
        FVMainUIService.getInstance().startRecording(actionList, dataCallback);
    }

    @Override
    public void handleShareIntent(Intent intent, AppCache.PreferEntry preferEntry, ArrayList arrayList, boolean z, Bitmap bitmap) {
        // Index 0 is always passed, so usage from this path is recorded with index 0.
        startIntentForPlugin(intent, preferEntry, arrayList, z, bitmap, 0);
    }

    @Override
    public void hideToolbar() {
        FVMainUIService.getInstance().hideRemote();
    }

    @Override
    public boolean isLocked() {
        return owner.isDrawerVisible();
    }

    @Override
    public boolean isRunning() {
        return FVMainUIService.getInstance().isRemoteActive();
    }

    @Override
    public boolean isShowing() {
        return FVMainUIService.getInstance().isReady();
    }

    @Override
    public boolean isVisible() {
        return FooApp.mainUiVisible;
    }

    @Override
    public int getDisplayMode() {
        // The window plugin's priority takes precedence. Without a window plugin, the owner's top
        // padding is returned.
        WindowPlugin windowPlugin = FooApp.windowPlugin;
        if (windowPlugin != null) {
            return windowPlugin.getPriority();
        }
        return owner.getTopPaddingBlank();
    }

    @Override
    public List getSelectedItems(boolean z, boolean z2) {
        return PluginManager.listItems(z, z2);
    }

    @Override
    public int getCurrentTab() {
        return AndroidUtils.getOrientation();
    }

    @Override
    public String getCurrentPath() {
        try {
            // Returns the last entry of the service's share history. Any exception, such as a
            // missing service or an empty history that throws, yields null.
            return FVMainUIService.getInstance().getShareHistory().getLast();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public int getColumnCount(boolean z) {
        return FVMainUIService.getInstance().getNightModeColor(z);
    }

    @Override
    public int getCount(String name) {
        // Returns the registered item's iconRes, or 0 when no item has that name.
        PluginBase.PluginItem pluginItem = findInfoByName(name);
        if (pluginItem != null) {
            return pluginItem.iconRes;
        }
        return 0;
    }

    @Override
    public int getScrollPosition() {
        return FVMainUIService.getInstance().getPriority();
    }

    @Override
    public boolean isSearchEnabled() {
        return AccessServiceManager.isFooAccessibilityRunning(FooApp.context);
    }

    @Override
    public void showNotification(String str, int x, int y, int i3, String str2, boolean longPress, DataCallback dataCallback) {
        List arrayList = new ArrayList();
        StringBuilder sb = new StringBuilder();
        // str follows "findAndClick_" directly, so an empty str leaves only the prefix before any
        // separator.
        sb.append("findAndClick_");
        if (!AndroidUtils.isEmpty(str)) {
            sb.append(str);
        }
        // The ":::" separator appears only with a non-empty str2. With an empty str and a
        // non-empty str2, the text starts "findAndClick_:::".
        if (!AndroidUtils.isEmpty(str2)) {
            sb.append(":::");
            sb.append(str2);
        }
        // If either coordinate is negative, only i3 goes into the parentheses. For str "OK", str2
        // "Send", x 100, y 200, i3 1 and longPress true, the command is
        // "findAndClick_OK:::Send(100,200,1)longPress". The suffix always comes after the
        // parentheses.
        if (x < 0 || y < 0) {
            sb.append("(" + i3 + ")");
        } else {
            sb.append("(" + x + "," + y + "," + i3 + ")");
        }
        if (longPress) {
            sb.append("longPress");
        }
        arrayList.add(sb.toString());
        FVMainUIService.getInstance().executeScreenOpSet(null, arrayList, dataCallback);
    }

    @Override
    public void showPopup(boolean z, TaskContext taskContext, DataCallback dataCallback) {
        // The dialog is created with mode 1 and shown immediately. A confirmed pick goes through
        // WorkflowPickListener and a dismiss through DismissNotifier, both to dataCallback.
        WorkflowListDialog workflowListDialog = new WorkflowListDialog(z, FooApp.context, taskContext, 1);
        workflowListDialog.setPositiveButton(R.string.button_confirm, new WorkflowPickListener(this, workflowListDialog, dataCallback));
        workflowListDialog.setDismissListener(new DismissNotifier(this, dataCallback));
        workflowListDialog.show();
    }

    @Override
    public void onBack() {
    }

    @Override
    public void onCreate() {
        owner.contentManager.refreshPages();
    }

    @Override
    public void onDestroy() {
        // Requires that owner sits inside a float window, because the window found for it is used
        // without a null check.
        FloatWindowManager.getWindowOf(owner).onPause();
    }

    @Override
    public void onItemClick(DataCallback dataCallback) {
        FVMainUIService.getInstance().queryScreenInfo(dataCallback);
    }

    @Override
    public void onItemLongClick(DataCallback dataCallback) {
        // SearchPanelTask runs later on the main thread and is the part that uses dataCallback.
        SearchPanelTask callbackRunnable = new SearchPanelTask(this, dataCallback);
        FooApp.mainHandler.post(callbackRunnable);
    }

    @Override
    public void onItemRefresh(DataCallback dataCallback) {
        FVMainUIService.getInstance().queryClipboard(dataCallback);
    }

    @Override
    public void onPause() {
        // Device admin is removed only while it is active, so repeated pauses do nothing.
        if (ScreenLocker.isAdminActive2()) {
            ScreenLocker.removeAdmin();
        }
    }

    @Override
    public void onPrimaryClipChanged() {
        FVMainUIService.getInstance().clipChangeListener.onPrimaryClipChanged();
    }

    @Override
    public void onResume() {
        // Marks the UI inactive and clears keep-screen-on on the main window. setKeepScreenOn
        // undoes both.
        GalnoNoMainUI.setUiActive(owner, false);
        FVMainUIService.getInstance().mainWindow.setKeepScreenOn(false);
    }

    @Override
    public void onStop() {
        owner.refreshLeftNav();
    }

    @Override
    public void openDialog(Context context, TaskContext taskContext, int i, int i2, String str, DataCallback dataCallback) {
        // Uses the caller's context rather than the application context.
        WatermarkSettingDialog watermarkSettingDialog = new WatermarkSettingDialog(context, taskContext, i, i2, str);
        watermarkSettingDialog.setDefaultNegativeButton();
        // The positive button reports the key "ret" with the dialog's scale and then dismisses.
        // The default negative button reports nothing.
        watermarkSettingDialog.setPositiveButton(R.string.button_confirm, view -> {
            dataCallback.onData("ret", watermarkSettingDialog.getScale());
            watermarkSettingDialog.dismiss();
        });
        watermarkSettingDialog.show();
    }

    @Override
    public void openFolder(String command, DataCallback dataCallback) {
        FVMainUIService.getInstance().executeCommand(command, dataCallback);
    }

    /**
     * GIFs go to the GIF chooser. Other images become the custom float icon, loaded through
     * ImageUtils.decodeBitmap with 800. Any failure is ignored and leaves the icon update undone.
     */
    @Override
    public void openInPage(String path, TaskContext taskContext) {
        try {
            // The branch is chosen from the file name alone. GIFs go to the chooser with
            // SettingsChangeListener and return early, so the remote icon is not refreshed here.
            if (FileTypes.isGifFile(PathUtils2.getName(path))) {
                FloatIconSettings.getInstance().showGifChooser(FooApp.context, new SettingsChangeListener(this), path, taskContext);
                return;
            }
            Bitmap bitmap = ImageUtils.decodeBitmap(path, 800, false);
            FloatIconSettings.getInstance().setCustomPic(bitmap, true);
            // The remote icon is refreshed only after the new picture has been set.
            FVMainUIService.getInstance().refreshRemote();
        } catch (Exception e) {
        }
    }

    public void openIntentWithCallback(Intent intent, boolean z, String str, Bitmap bitmap, ResultCallback2 resultCallback2) {
        // Goes through startShare with no path list and z2 false, so the currentWindow guard
        // applies here too.
        startShare(intent, z, str, null, false, bitmap, resultCallback2);
    }

    @Override
    public void openItem(SearchEngine searchEngine, String keyword, boolean z) {
        // true is always passed as the third argument, and z is passed through last.
        owner.openSearch(keyword, searchEngine, true, z);
    }

    @Override
    public void openLink(String groupName, TaskContext taskContext) {
        // The group is looked up by name and opened in the shortcut edit dialog with a completion
        // task that does nothing further.
        NoOpTask openLinkCallback = new NoOpTask(this);
        FooSettingShortcutGroup.showShortcutEditDialog(ShortcutGroupCache.findGroup(groupName), 4, 5, openLinkCallback, taskContext);
    }

    @Override
    public void openWith(String path, AppCache.PreferEntry preferEntry) {
        Intent intent = new Intent();
        String mimeType = FileTypes.getMimeType(path);
        AppCache.PreferEntry entry;
        Uri uri;
        // Remote images, audio and video keep their URI as given and are sent to FooPlayerProxy in
        // this package with the VIEW action, so preferEntry is ignored for them.
        if (PathUtils2.isRemotePath(path)) {
            if (FileTypes.isImageFile(path) || FileTypes.isAudioOrVideoFile(path)) {
                uri = Uri.parse(path);
                entry = new AppCache.PreferEntry("Y", GalnoNoMainUI.contextOf(owner).getPackageName(), FooPlayerProxy.class.getName(), "android.intent.action.VIEW", null);
            } else {
                // Other remote files are streamed through the local FileStreamServer. The server
                // is started when the port is 0, and the port is read again afterwards.
                if (FooApp.streamServerPort == 0) {
                    FVMainUIService.getInstance().startServer();
                }
                // When the port is still 0, no stream URL is built and uri stays null, so the raw
                // path is parsed below.
                if (FooApp.streamServerPort
 != 0) {
                    path = FileStreamServer.buildUrl(path, FooApp.streamServerPort
, true);
                    uri = Uri.parse(path);
                } else {
                    uri = null;
                }
                entry = preferEntry;
            }
        } else {
            // Local paths keep preferEntry and get their URI below.
            uri = null;
            entry = preferEntry;
        }
        intent.setDataAndType(uri == null ? (path.startsWith("/") ? Uri.fromFile(new File(path)) : Uri.parse(path)) : uri, mimeType);
        // Goes through handleShareIntent, which records usage with index 0 and does not show a
        // chooser.
        handleShareIntent(intent, entry, null, false, null);
    }

    @Override
    public void launchIntent(Context context, Intent intent, boolean z) {
        // When z is set and the main UI is visible, the UI first switches to icon form through
        // setAnimated(true, true), then the activity starts.
        if (z && isVisible()) {
            setAnimated(true, true);
        }
        AndroidUtils.startActivitySafe(context, intent);
    }

    @Override
    public void refresh() {
        try {
            // Any failure, including a missing service, is ignored.
            FVMainUIService.getInstance().postRemoteRefresh();
        } catch (Exception unused) {
        }
    }

    @Override
    public void refreshAll() {
        // When called off the main thread, this method posts itself to the main handler and
        // returns, so the work always happens there.
        if (AndroidUtils.isMainThread()) {
            // A service that is not ready is switched to the main window instead of having its
            // window refreshed.
            if (!FVMainUIService.getInstance().isReady()) {
                FVMainUIService.getInstance().switchToMain(false, true, null);
            } else {
                FVMainUIService.getInstance().mainWindow.refresh();
            }
        } else {
            FooApp.mainHandler.post(this::refreshAll);
        }
    }

    @Override
    public void registerHandler(ViewSwitchListener viewSwitchListener) {
        // null and duplicate listeners are ignored, so each listener is registered at most once.
        if (viewSwitchListener != null && !GalnoNoMainUI.listenersOf(owner).contains(viewSwitchListener)) {
            GalnoNoMainUI.listenersOf(owner).add(viewSwitchListener);
        }
    }

    @Override
    public void reloadPlugins() {
        owner.contentManager.reload();
    }

    @Override
    public void removeFromHistory(String text) {
        FVMainUIService.getInstance().translateText(text);
    }

    @Override
    public void removeItem(PluginBase.PluginItem pluginItem) {
        // Removal is by the item's id, so any registered item with that id is removed.
        PluginManager.removeItem(pluginItem.id);
    }

    @Override
    public void removeWidget(StatusCallback statusCallback) {
        FVMainUIService.getInstance().removeListener(statusCallback);
    }

    @Override
    public void renameFile(String path, String newName, DataCallback dataCallback) {
        FileItem2 item = FileItem2.create(path);
        // An unresolvable source reports FALSE without starting the task. The new name is passed
        // to FileCopyTask as newName.
        if (item == null) {
            dataCallback.onData(Boolean.FALSE, null);
            return;
        }
        // FileCopyTask gets the source, the new name and the active controller. TaskResultNotifier
        // is attached before start so the final status reaches dataCallback.
        BaseTask fileCopyTask = new FileCopyTask(item, newName, AndroidUtils.getActiveController());
        TaskResultNotifier taskResultNotifier = new TaskResultNotifier(this, dataCallback);
        fileCopyTask.addTaskStatusChangeListener(taskResultNotifier);
        fileCopyTask.start(true, false);
    }

    @Override
    public void renameItem(String path, String title, DataCallback dataCallback, TaskContext taskContext) {
        // A folder chooser that opens at path. The title is replaced only when a non-empty one is
        // given. The chosen path goes through PathInputCallback and a dismiss through
        // DismissNotifier.
        WorkflowFileChooser workflowFileChooser = new WorkflowFileChooser(FooApp.context, path, taskContext);
        if (!AndroidUtils.isEmpty(title)) {
            workflowFileChooser.setTitle(title);
        }
        workflowFileChooser.setListener(new PathInputCallback(this, dataCallback, workflowFileChooser));
        workflowFileChooser.setDismissListener(new DismissNotifier(this, dataCallback));
        workflowFileChooser.show();
    }

    @Override
    public void chooseFile(String path, boolean z, boolean filtered, String title, FileFilter fileFilter, DataCallback dataCallback, TaskContext taskContext) {
        // The meaning of z differs by branch. With filtered set, it turns select mode off for the
        // filtered picker. Otherwise it turns on hidden files in PathPickerDialog2. Each branch
        // shows its own dialog with its own select listener.
        if (filtered) {
            PathPickerDialog filteredFileChooserDialog = new PathPickerDialog(FooApp.context, path, fileFilter, taskContext);
            filteredFileChooserDialog.setSelectMode(!z);
            if (!AndroidUtils.isEmpty(title)) {
                filteredFileChooserDialog.setTitle(title);
            }
            filteredFileChooserDialog.setSelectListener(new PathValidatorListener(this, dataCallback, filteredFileChooserDialog));
            filteredFileChooserDialog.setDismissListener(new DismissNotifier(this, dataCallback));
            filteredFileChooserDialog.show();
            return;
        }
        PathPickerDialog2 fileChooserDialog = new PathPickerDialog2(FooApp.context, path, taskContext);
        fileChooserDialog.setShowHidden(z);
        if (!AndroidUtils.isEmpty(title)) {
            fileChooserDialog.setTitle(title);
        }
        fileChooserDialog.setListener(new PathChosenListener(this, dataCallback, fileChooserDialog));
        fileChooserDialog.setDismissListener(new DismissNotifier(this, dataCallback));
        fileChooserDialog.show();
    }

    @Override
    public void chooseApp(String title, int i, List list, Intent intent, DataCallback dataCallback, TaskContext taskContext) {
        // A null last argument is passed. The confirm button reports through
        // SelectionConfirmListener and a dismiss through DismissNotifier, both to dataCallback.
        AppListWindow appListWindow = new AppListWindow(FooApp.context, taskContext, i, list, intent, null);
        if (!AndroidUtils.isEmpty(title)) {
            appListWindow.setTitle(title);
        }
        appListWindow.setPositiveButton(ResourceUtil.getString(R.string.button_confirm), new SelectionConfirmListener(this, appListWindow, dataCallback));
        appListWindow.setDismissListener(new DismissNotifier(this, dataCallback));
        appListWindow.show();
    }

    @Override
    public void runAsync(List items, Runnable runnable, DismissListener2 dismissListener2, boolean keepPanel) {
        // InvokeListTask runs later on the main thread with the items, runnable, dismiss listener
        // and keepPanel.
        InvokeListTask invokeListTask = new InvokeListTask(this, items, runnable, dismissListener2, keepPanel);
        FooApp.mainHandler.post(invokeListTask);
    }

    @Override
    public void runScript(String libName, DataCallback dataCallback, TaskContext taskContext) {
        // Differs from sendMessage only in the third downloadLib argument, true here and false
        // there.
        PluginLibManager.downloadLib(libName, false, true, dataCallback, taskContext);
    }

    @Override
    public void saveSetting(String str, String str2, String str3) {
        // The three strings go to the history cache in the same order.
        HistoryCache.getInstance().addVisit(str, str2, str3);
    }

    @Override
    public void selectItems(List list, String str, boolean z) {
        FVMainUIService.getInstance().sendFileList(list, str, z);
    }

    @Override
    public void selectTab(int direction, DataCallback dataCallback) {
        // Builds a screen-op bundle with action 1 and the scroll direction, then executes it with
        // no other inputs and reports through dataCallback.
        BinaryBundle binaryBundle = new BinaryBundle();
        binaryBundle.putInt("screenOpAction", 1);
        binaryBundle.putInt("scrollDirection", direction);
        FVMainUIService.getInstance().executeScreenOp(binaryBundle, null, null, dataCallback);
    }

    @Override
    public void sendIntent(Intent intent, boolean z, String str, Bitmap bitmap) {
        // Passes no result callback, so the share runs without reporting back.
        openIntentWithCallback(intent, z, str, bitmap, null);
    }

    @Override
    public void sendMessage(String libName, DataCallback dataCallback, TaskContext taskContext) {
        PluginLibManager.downloadLib(libName, false, false, dataCallback, taskContext);
    }

    @Override
    public void setAdjustSizeIconVisibility(boolean visible) {
        // The icon exists only on a FloatWindow root, so a call on any other root does nothing.
        if (owner.getRootView() instanceof FloatWindow) {
            ((FloatWindow) owner.getRootView()).setAdjustSizeIconVisibility(visible);
        }
    }

    @Override
    public boolean isAdjustSizeIconVisible() {
        View root = owner.getRootView();
        // True only for a FooFloatWndUI root that has either of the two flags tested here. Any
        // other root type gives false.
        return root instanceof FooFloatWndUI && (((FooFloatWndUI) root).hasFlag(2) || ((FooFloatWndUI) root).hasFlag(4));
    }

    @Override
    public void resetAdjustSize() {
        // Resetting means turning adjust-size back on.
        setAdjustSizeEnabled(true);
    }

    @Override
    public boolean isAdjustSizeEnabled() {
        // False for any root that is not a FooFloatWndUI.
        return owner.getRootView() instanceof FooFloatWndUI && ((FooFloatWndUI) owner.getRootView()).isAdjustSizeEnabled();
    }

    @Override
    public void setAdjustSizeEnabled(boolean enabled) {
        if (owner.getRootView() instanceof FooFloatWndUI) {
            ((FooFloatWndUI) owner.getRootView()).setAdjustSizeEnabled(enabled);
        }
    }

    @Override
    public void setAnimated(boolean keepCtx, boolean skipAnim) {
        // minimumWindow is always false on this overload.
        setAnimated(keepCtx, skipAnim, false);
    }

    @Override
    public void setCurrentInfo(PluginBase.PluginItem pluginItem) {
        // The item is registered first, then the home UI, if present, redraws its plugin list.
        PluginManager.addItem(pluginItem);
        if (GalnoNoMainUI.homeUIOf(owner) != null) {
            GalnoNoMainUI.homeUIOf(owner).refreshPlugins(true, null);
        }
    }

    @Override
    public void setCurrentItem(PluginBase.PluginItem pluginItem) {
        // Stored settings are removed according to the item's kind: a keyword entry, a web netdisk
        // server path, or a netdisk config. The first matching kind wins.
        if (KeywordPlugin.isKeywordPlugin(pluginItem.id)) {
            AppSettings2.removeKeyword(pluginItem.label);
        } else if (pluginItem instanceof WebNetdiskPlugin.NetdiskPluginItem) {
            AppSettings2.getInstance().removeServerPath(((WebNetdiskPlugin.NetdiskPluginItem) pluginItem).getUrl());
        } else if (PathUtils2.isNetdiskPath(pluginItem.id)) {
            FileItem2 item = FileItem2.create(pluginItem.id);
            NetdiskPlugin.deleteConfig(item, pluginItem);
        }
        // State is reset and the item removed for every kind, including items that matched none of
        // the checks above.
        pluginItem.resetState();
        PluginManager.removeItem(pluginItem.id);
        if (GalnoNoMainUI.homeUIOf(owner) != null) {
            GalnoNoMainUI.homeUIOf(owner).refreshPlugins(true, null);
        }
        // Workflow items also send event 800 to owner.onEvent, with the id under the key
        // "Workflow".
        if (WorkflowPlugin.isWorkflowKey(pluginItem.id)) {
            TypedMap typedMap = new TypedMap();
            typedMap.putValue("Workflow", pluginItem.id);
            setItemData(800, typedMap);
        }
    }

    @Override
    public void setAnimated(boolean keepCtx, boolean skipAnim, boolean minimumWindow) {
        // On the main thread the switch happens at once. Otherwise ServiceLayoutRunnable performs
        // the same call later with the same three flags.
        if (AndroidUtils.isMainThread()) {
            FVMainUIService.getInstance().performSwitchToIcon(keepCtx, skipAnim, minimumWindow);
            return;
        }
        FooApp.mainHandler.post(new ServiceLayoutRunnable(this, keepCtx, skipAnim, minimumWindow));
    }

    @Override
    public void setDarkMode(boolean fullMode) {
        try {
            // The full-mode choice is stored for the current orientation only, then applied
            // together with the UI's active state. Any exception is ignored.
            AppSettings2.getInstance().setMainUiFullMode(DisplayUtil.isPortrait(), fullMode);
            FVMainUIService.getInstance().updateWindowMode(fullMode, GalnoNoMainUI.isUiActiveOf(owner));
        } catch (Exception unused) {
        }
    }

    @Override
    public void setDisplayList(ArrayList paths) {
        // paths must hold at least one entry, because get(0) throws IndexOutOfBoundsException on
        // an empty list. Only the first path sets the data and the "url" extra, while the whole
        // list is handed to startShare.
        Intent intent = new Intent("android.intent.action.VIEW");
        String path = (String) paths.get(0);
        intent.putExtra("url", path);
        String mimeType = FileTypes.getMimeType(path);
        intent.setDataAndType(path.startsWith("/") ? Uri.fromFile(new File(path)) : Uri.parse(path), mimeType);
        startShare(intent, true, GalnoNoMainUI.contextOf(owner).getString(R.string.menu_open_with), paths, false, null, null);
    }

    @Override
    public void setEntry(FloatWindow floatWindow) {
        // Only FooPluginWndUI windows are activated, and other window types are ignored.
        if (floatWindow instanceof FooPluginWndUI) {
            ((FooPluginWndUI) floatWindow).activate();
        }
    }

    @Override
    public void setFavorites(List list) {
        // SendListTask runs later on the main thread with the list.
        SendListTask sendListTask = new SendListTask(this, list);
        FooApp.mainHandler.post(sendListTask);
    }

    @Override
    public void setFullScreen(boolean z) {
        // The main window is brought up first when the UI is hidden, so the recommend view has a
        // window to show in.
        if (!isVisible()) {
            FVMainUIService.getInstance().switchToMain(true, true, null);
        }
        // The recommend view is inflated with the theme inflater and no parent, then shown as an
        // internal UI of the main window.
        RecommendUI recommendUI = (RecommendUI) ThemeLayoutInflater.from(GalnoNoMainUI.contextOf(owner)).inflate(R.layout.recommend, null);
        recommendUI.setShowHint(z);
        FVMainUIService.getInstance().mainWindow.showInternalUI(recommendUI);
        // The hint is marked as shown whatever z was.
        AppSettings2.getInstance().setBooleanPref("recomm_hint_shown", true);
        FVMainUIService.getInstance().mainView.refresh();
    }

    @Override
    public void setHidden(String path, boolean chooseType) {
        boolean openAsText;
        String mimeType = FileTypes.getMimeType(path);
        // chooseType forces the type choice dialog. Otherwise a stored preference of type "y" marks the
        // file as openable as text.
        if (chooseType) {
            openAsText = false;
        } else {
            AppCache.PreferEntry pref = AppCache.getPref(GalnoNoMainUI.contextOf(owner), AppCache.getPreferKey(null, path));
            openAsText = pref != null && pref.type.equalsIgnoreCase("y");
        }
        if (chooseType || (!openAsText && mimeType.equalsIgnoreCase("*/*"))) {
            showPluginTypeDialog(path);
            return;
        }
        Intent viewIntent = AndroidUtils.createViewIntent(path, openAsText && mimeType.equalsIgnoreCase("*/*") ? "text/*" : mimeType);
        // The open-with chooser goes through startShare, so it is subject to the currentWindow
        // guard.
        startShare(viewIntent, true, GalnoNoMainUI.contextOf(owner).getString(R.string.menu_open_with), null, false, null, null);
    }

    @Override
    public void setItemData(int event, TypedMap typedMap) {
        owner.onEvent(event, typedMap);
    }

    @Override
    public void setItems(TaskContext taskContext, List list) {
        // Every element must be a FileItem2. The task gets a generated output name, and its
        // progress value is set to 200 before start.
        List arrayList = new ArrayList();
        Iterator it = list.iterator();
        while (it.hasNext()) {
            arrayList.add(new DisplayItem((FileItem2) it.next()));
        }
        MusicCreateTask musicCreateTask = new MusicCreateTask(taskContext, arrayList, MusicCreateTask.buildOutputName());
        musicCreateTask.setProgressValue(200);
        musicCreateTask.start();
    }

    @Override
    public void setKeepScreenOn(boolean z) {
        // The UI is marked active every time, but keep-screen-on is set only when z is true or the
        // service is in full screen.
        GalnoNoMainUI.setUiActive(owner, true);
        if (z || FVMainUIService.getInstance().isFullScreen()) {
            FVMainUIService.getInstance().mainWindow.setKeepScreenOn(true);

        }
    }

    @Override
    public void setLoading(boolean skipAnim) {
        // Always passes true as the second flag, so the switch to the main window is told its
        // layout parameters are updated.
        setWindowFlags(skipAnim, true);
    }

    @Override
    public void setLocale(Locale locale) {
        FVMainUIService.getInstance().applyLocale(locale);
    }

    @Override
    public void setMode(int i) {
        // Opens the system widget plugin for i, always in a new float window.
        TypedMap typedMap = new TypedMap();
        typedMap.putValue("open_in_new_float_window", Boolean.TRUE);
        FooApp.WebWidgetHelper.openPlugin(SysWidgetPlugin.toWidgetKey(i), typedMap);
    }

    @Override
    public void setNavigation(boolean z, boolean z2) {
        owner.setScrollLocked(z, z2);
    }

    @Override
    public void setPosition(int x, int y) {
        FVMainUIService.getInstance().onIconMoved(x, y);
    }

    @Override
    public void setProperty(String key, String str2) {
        // Opens the service's setting page for key. str2 is not passed on.
        FVMainUIService.getInstance().openSetting(key, null);
    }

    @Override
    public void setPageIndex(int i) {
        FVMainUIService.getInstance().sendFlags(i);
    }

    @Override
    public void setSearchMode(String text, boolean z) {
        // Switches to icon mode before pasting, and z goes to pasteText.
        FVMainUIService.getInstance().switchToIconMode(true, true);
        FVMainUIService.getInstance().pasteText(text, z);
    }

    @Override
    public void setSearchText(TaskContext taskContext, String message) {
        // Only a dismiss button is added, and nothing is reported back.
        MessageDialog dialog = new MessageDialog(FooApp.context, message, taskContext);
        dialog.setDefaultNegativeButton();
        dialog.show();
    }

    @Override
    public void setSelectable(boolean z, boolean z2) {
        // A refresh of the home UI happens only with z, and a layout request only with z2. Both
        // can happen in one call.
        if (z && GalnoNoMainUI.homeUIOf(owner) != null) {
            GalnoNoMainUI.homeUIOf(owner).refreshPlugins(true, null);
        }
        if (z2) {
            owner.requestLayout();
        }
    }

    @Override
    public void setSelectedList(List paths) {
        // A null or empty list does nothing. The checks run in order, so a single missing file
        // only shows a toast, and a missing lock permission only shows the float-permission
        // reminder.
        if (paths != null && !paths.isEmpty()) {
            if (paths.size() == 1 && !FileUtils.fileExists((String) paths.get(0))) {
                ToastUtils.show(R.string.file_no_exist, Toast.LENGTH_LONG);
            } else if (!AccessServiceManager.hasLockPermission(FooApp.context)) {
                PermissionUtils.requestFloatPermissionReminder(FooApp.context, ResourceUtil.getString(R.string.action_mode_paste));
            } else {
                String currentPath = getCurrentPath();
                if (!TextUtils.isEmpty(currentPath)) {
                    // The target package is the first comma-separated field of the last
                    // share-history entry. For example, "pkg.name,Activity" gives "pkg.name". An
                    // empty entry stops the method with no feedback.
                    String pkg = currentPath.split(",")[0];
                    // Only a single image sent to the package compared here takes the delayed
                    // route. Every other case builds a share intent limited to pkg and sends it
                    // through the chooser.
                    if (paths.size() != 1 || !FileTypes.isImageFile((String) paths.get(0)) || !"com.tencent.mm".equals(pkg)) {
                        Intent shareIntent = FileActions.createShareIntent(paths, true);
                        if (shareIntent != null) {
                            shareIntent.setPackage(pkg);
                            FooApp.WebWidgetHelper.startShare(shareIntent, false, ResourceUtil.getString(R.string.action_share_via), null, false, null, null);
                        }
                    } else {
                        FVMainUIService.getInstance().switchToIconMode(true, true);
                        // After the switch to icon mode, OpenPathTask runs on the work handler 100
                        // ms later.
                        FooApp.workHandler.postDelayed(new OpenPathTask(this, paths, pkg), 100);
                    }
                }
            }
        }
    }

    @Override
    public void setSize(int width, int height) {
        try {
            // Any failure, including a missing service, is ignored.
            FVMainUIService.getInstance().sendSize(width, height);
        } catch (Exception unused) {
        }
    }

    @Override
    public void setTheme(int i) {
        // Requires that owner sits inside a float window, whose gravity is set to i.
        FloatWindowManager.getWindowOf(owner).setWindowGravity(i);
    }

    @Override
    public void setViewIndex(View view, int index) {
        // ViewPositionRunnable applies the index later on the main thread.
        ViewPositionRunnable viewPositionRunnable = new ViewPositionRunnable(this, view, index);
        FooApp.mainHandler.post(viewPositionRunnable);
    }

    @Override
    public void setViewText(String path, View view, boolean newWindow) {
        // The path always goes in under "url". The container view is added only when non-null, and
        // the new-window flag only when true.
        TypedMap typedMap = new TypedMap();
        typedMap.putValue("url", path);
        if (view != null) {
            typedMap.putValue("open_in_container", view);
        }
        if (newWindow) {
            typedMap.putValue("open_in_new_float_window", Boolean.valueOf(newWindow));
        }
        // Netdisk paths open the plugin named by the path itself, and everything else opens the
        // "file" plugin.
        if (PathUtils2.isNetdiskPath(path)) {
            owner.openPlugin(path, typedMap);
        } else {
            owner.openPlugin("file", typedMap);
        }
    }

    @Override
    public void setWindowFlags(boolean skipAnim, boolean layoutParamsUpdated) {
        // Same main-thread pattern as setAnimated, but it switches to the main window with false
        // as the first flag.
        if (AndroidUtils.isMainThread()) {
            FVMainUIService.getInstance().performSwitchToMain(false, skipAnim, layoutParamsUpdated, null);
            return;
        }
        FooApp.mainHandler.post(() -> FVMainUIService.getInstance().performSwitchToMain(false, skipAnim, layoutParamsUpdated, null));
    }

    @Override
    public void shareFiles(String path, String title, boolean z, List list, DataCallback dataCallback, TaskContext taskContext) {
        if (path == null) {
            path = "bookmark://";
        }
        // The title is replaced only when a non-empty one is given. The choice goes through
        // PathSelectCallback and a dismiss through DismissNotifier.
        BookmarkChooserDialog bookmarkChooserDialog = new BookmarkChooserDialog(FooApp.context, path, z, list, taskContext);
        if (!AndroidUtils.isEmpty(title)) {
            bookmarkChooserDialog.setTitle(title);
        }
        bookmarkChooserDialog.setListener(new PathSelectCallback(this, dataCallback, bookmarkChooserDialog));
        bookmarkChooserDialog.setDismissListener(new DismissNotifier(this, dataCallback));
        bookmarkChooserDialog.show();
    }

    @Override
    public void startShare(Intent intent, boolean z, String title, ArrayList paths, boolean z2, Bitmap bitmap, ResultCallback2 resultCallback2) {
        // While a chooser from an earlier call is still recorded, the request is dropped and no
        // callback runs.
        if (currentWindow != null) {
            return;
        }
        String dataString = intent.getDataString();
        boolean hasUrlExtra;
        // A "url" extra overrides the intent's data string as the path to inspect. hasUrlExtra
        // records this so the extra can be rewritten later.
        if (intent.hasExtra("url")) {
            dataString = intent.getStringExtra("url");
            hasUrlExtra = true;
        } else {
            hasUrlExtra = false;
        }
        ArrayList shareList;
        if (PathUtils2.isRemotePath(dataString)) {
            if (FileTypes.isImageFile(dataString) || FileTypes.isAudioOrVideoFile(dataString)) {
                // Remote images, audio and video skip the chooser and go to FooPlayerProxy through
                // handleShareIntent. Their path list is passed unchanged.
                handleShareIntent(intent,
                        new AppCache.PreferEntry("Y", GalnoNoMainUI.contextOf(owner).getPackageName(), FooPlayerProxy.class.getName(),
                        "android.intent.action.VIEW", null), paths, false, null);
                return;
            }
            if (FooApp.streamServerPort == 0) {
                FVMainUIService.getInstance().startServer();
            }
            // Files the stream server cannot serve (PathUtils2.isRemotePath, as for streaming) are
            // first copied to local storage by extractArchive, which opens them from there, and
            // the chooser is not shown here.
            if (!PathUtils2.isRemotePath(dataString)) {
                extractArchive(dataString, FileTypes.getMimeType(dataString), z2);
                return;
            }
            // The port is read once after the optional start, and both the main URL and the path
            // list are built on that value.
            int port = FooApp.streamServerPort
;
            if (port != 0) {
                String streamUrl = FileStreamServer.buildUrl(dataString, FooApp.streamServerPort
, true);
                String type = intent.getType();
                intent.setDataAndType(Uri.parse(streamUrl), type);
                // Each entry of paths is turned into a stream URL on the same port. The new list
                // goes to the chooser, and the caller's list is left as it was.
                if (paths != null) {
                    shareList = new ArrayList<>();
                    for (String path : (ArrayList<String>) paths) {
                        shareList.add(FileStreamServer.buildUrl(path, port, true));
                    }
                } else {
                    shareList = paths;
                }
                // The "url" extra is rewritten only when it was present, so it keeps matching the
                // intent's new data.
                if (hasUrlExtra) {
                    intent.putExtra("url", streamUrl);
                }
            } else {
                // With no server port, the intent and the paths stay as they were.
                shareList = paths;
            }
        } else {
            shareList = paths;
        }
        // Share mode is detected only by comparing title with the share-via string.
        boolean isShareVia = ResourceUtil.getString(R.string.action_share_via).equals(title);
        AppPickerLauncher launcher = new AppPickerLauncher(FVMainUIService.getInstance());
        // The launcher is recorded before it is shown, so calls made while it is showing hit the
        // guard at the top.
        currentWindow = launcher;
        // The service's screen height sizes the picker. AppResolveCallback gets everything needed
        // to act on the picked app, including the launcher and the caller's result callback.
        launcher.showApkPicker(intent, z, title, z2, FVMainUIService.getInstance().screenHeight,
                new AppResolveCallback(this, z2, dataString, isShareVia, intent, shareList, bitmap, launcher, resultCallback2),
                new AlwaysAcceptFilter(this), new DismissClearListener(this));
    }

    public void startIntentForPlugin(Intent intent, AppCache.PreferEntry preferEntry, ArrayList arrayList, boolean z, Bitmap bitmap, int index) {
        // With z set and preferEntry.pkg equal to the package compared here, the dedicated share
        // helper is tried first. If it returns true, the UI only switches to icon form. Otherwise,
        // and for every other case, the intent is launched below.
        if (!z || !preferEntry.pkg.equals("com.tencent.mm") || !WeChatShare.shareFromIntent(intent, FooApp.mainUiVisible, bitmap, preferEntry.cls, preferEntry.checked)) {
            // A missing action is filled from preferEntry.extra, or VIEW when extra is empty. An
            // action already on the intent is kept.
            if (AndroidUtils.isEmpty(intent.getAction())) {
                if (AndroidUtils.isEmpty(preferEntry.extra)) {
                    intent.setAction("android.intent.action.VIEW");
                } else {
                    intent.setAction(preferEntry.extra);
                }
            }
            // Usage is recorded with this index before launching; handleShareIntent always passes 0.
            AppCache.recordUsage(preferEntry.pkg, preferEntry.cls, index);
            // The intent is pinned to the chosen component, so no system chooser appears.
            intent.setClassName(preferEntry.pkg, preferEntry.cls);
            // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from
            // a non-Activity context. Targets in this package start directly without hiding the
            // UI, and a failure is only printed.
            if (preferEntry.pkg.equalsIgnoreCase(GalnoNoMainUI.contextOf(owner).getPackageName())) {
                try {
                    intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
                    GalnoNoMainUI.contextOf(owner).startActivity(intent);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            } else {
                // For other packages the UI switches to icon form first, then the intent starts
                // with arrayList attached.
                FVMainUIService.getInstance().switchToIcon(true);
                AndroidUtils.startIntent(GalnoNoMainUI.contextOf(owner), intent, arrayList, false);
                return;
            }
        } else {
            FVMainUIService.getInstance().switchToIcon(true);
        }
    }

    @Override
    public void showCategory(String archivePath, List files, String destDir, DataCallback dataCallback) {
        // Archive creation waits for ensureZipLib. ArchiveTaskCallback carries the archive path,
        // files and destDir to run once the library result arrives.
        ArchiveTaskCallback archiveTaskCallback = new ArchiveTaskCallback(this, dataCallback, archivePath, files, destDir);
        ensureZipLib(archiveTaskCallback);
    }

    @Override
    public void showDialogFor(int i, DismissListener2 dismissListener2, FloatWindow floatWindow) {
        // OpenItemTask runs later on the main thread with i, the dismiss listener and the window.
        OpenItemTask openItemTask = new OpenItemTask(this, i, dismissListener2, floatWindow);
        FooApp.mainHandler.post(openItemTask);
    }

    @Override
    public void showError(int i, String str, String str2, DataCallback dataCallback) {
        FVMainUIService.getInstance().executeActionItem(i, str, str2, dataCallback);
    }

    @Override
    public void showHint(String workflowName) {
        // Reloads the workflow's icon onto its item. A missing item or a failing load throws, and
        // the exception is ignored.
        try {
            WorkflowPlugin.getWorkflowItem(workflowName).icon = WorkflowManager2.loadIcon(workflowName);
        } catch (Exception unused) {
        }
    }

    @Override
    public void showItems(List list, DataCallback dataCallback) {
        // Deletes the listed paths. An empty or unconvertible list reports FALSE at once and no
        // task starts. Otherwise the task result reaches dataCallback through TaskResultCallback.
        List files = toFileObjects(list);
        if (files == null || files.size() == 0) {
            dataCallback.onData(Boolean.FALSE, null);
            return;
        }
        BaseTask deleteTask = new DeleteTask(files, null, false, AndroidUtils.getActiveController());
        TaskResultCallback taskResultCallback = new TaskResultCallback(this, dataCallback);
        deleteTask.addTaskStatusChangeListener(taskResultCallback);
        deleteTask.start(true, false);
    }

    @Override
    public void showMenuFor(Workflow workflow, boolean noAnim, List items, ChoicesChangeListener resultListener, FloatWindow floatWindow) {
        // A null window means the main window. Either window must be a FooFloatWndUI, or the cast
        // throws.
        FloatWindow targetWindow = floatWindow == null ? FVMainUIService.getInstance().mainWindow : floatWindow;
        FooInternalUI lastInternalUI = ((FooFloatWndUI) targetWindow).getLastInternalUI();
        // When the last internal UI is not a WorkflowUI for this workflow (names compared ignoring
        // case), the workflow is opened in the internal UI container's window. ShowMenuTask
        // retries on the owner's handler 200 ms later so the new UI can appear first.
        if (!(lastInternalUI instanceof WorkflowUI) || !((WorkflowUI) lastInternalUI).workflow.name.equalsIgnoreCase(workflow.name)) {
            updateTitle(workflow.name, FloatWindowManager.getWindowOf(owner.internalUiContainer));
            GalnoNoMainUI.handlerOf(owner).postDelayed(new ShowMenuTask(this, workflow, noAnim, items, targetWindow, resultListener), 200);
            return;
        }
        // The visibility before this call is kept so ForwardChoiceListener can tell whether
        // setLoading brought the UI up.
        boolean isVisible = isVisible();
        if (!isVisible) {
            setLoading(false);
        }
        ((WorkflowUI) lastInternalUI).highlightAvailable(noAnim, items, new ForwardChoiceListener(this, isVisible, resultListener));
    }

    @Override
    public void showMessage(int i, DataCallback dataCallback) {
        FVMainUIService.getInstance().executeAction(i, dataCallback);
    }

    @Override
    public void showMessageText(String path) {
        // Restores settings from the backup at path. RestoreStatusListener is attached before
        // start, and the constructor gets null.
        FileItem2 backupFile = FileItem2.create(path);
        BaseTask restoreTask = new FooSettingBackup.RestoreTask(null, backupFile);
        RestoreStatusListener restoreFinishListener = new RestoreStatusListener(this);
        restoreTask.addTaskStatusChangeListener(restoreFinishListener);
        restoreTask.start();
    }

    @Override
    public void showToast(String text) {
        // Saves text as a note and reports either success or task failure with a long toast.
        if (NoteContentUtils.saveTextNote(text)) {
            ToastUtils.show(ResourceUtil.getFormattedString(R.string.file_create_success, ResourceUtil.getString(R.string.note)), Toast.LENGTH_LONG);
        } else {
            ToastUtils.show(ResourceUtil.getString(R.string.task_fail), Toast.LENGTH_LONG);
        }
    }

    @Override
    public void swapItems(PluginBase.PluginItem pluginItem, PluginBase.PluginItem pluginItem2) {
        // The registered item found by the first item's id takes every listed field from the
        // second item, including its id, so afterwards it is found under the new id. If nothing is
        // found, nothing changes and no refresh happens.
        PluginBase.PluginItem existing = PluginManager.findItem(pluginItem.id);
        if (existing != null) {
            existing.id = pluginItem2.id;
            existing.iconRes = pluginItem2.iconRes;
            existing.label = pluginItem2.label;
            existing.hidden = pluginItem2.hidden;
            existing.toggleState = pluginItem2.toggleState;
            existing.extra = pluginItem2.extra;
            existing.entry = pluginItem2.entry;
            if (GalnoNoMainUI.homeUIOf(owner) != null) {
                GalnoNoMainUI.homeUIOf(owner).refreshPlugins(true, null);
            }
        }
    }

    @Override
    public void unregisterHandler(ViewSwitchListener viewSwitchListener) {
        GalnoNoMainUI.listenersOf(owner).remove(viewSwitchListener);
    }

    @Override
    public void updateList(List list) {
        // Every element must be a FileItem2. The wrapped list opens in the GIF creator panel in
        // the same order.
        List arrayList = new ArrayList();
        Iterator it = list.iterator();
        while (it.hasNext()) {
            arrayList.add(new DisplayItem((FileItem2) it.next()));
        }
        GifCreatorManager.getInstance().getPanel().showImages(arrayList);
    }

    @Override
    public void updateTitle(String workflowName, FloatWindow floatWindow) {
        // Always posted to the owner's handler, so the workflow opens after this call returns.
        GalnoNoMainUI.handlerOf(owner).post(new OpenWorkflowTask(this, workflowName, floatWindow));
    }

    @Override
    public TaskContext getTaskContext() {
        return FloatWindowManager.getUICreatorOf(owner);
    }

    @Override
    public void observe(BinaryBundle binaryBundle, Consumer consumer) {
        FVMainUIService.getInstance().sendRequest(binaryBundle, consumer);
    }

    @Override
    public void openPath(SearchEngine searchEngine, String str) {
        openItem(searchEngine, str, false);
    }

    @Override
    public void putPreference(String url, String mime) {
        // ShareTask gets mime before url and runs later on the main thread.
        ShareTask preferenceRunnable = new ShareTask(this, mime, url);
        FooApp.mainHandler.post(preferenceRunnable);
    }

    @Override
    public void putInformation(KeywordResultItem keywordResultItem) {
        owner.editKeyword(keywordResultItem);
    }

    @Override
    public void saveContent(byte[] data) {
        // Asks for a name in a dialog. SaveBytesClickListener gets the dialog and the bytes when
        // confirm is pressed. The text is selected and the keyboard shown so the user can type
        // over it at once.
        EditTextDialog editTextDialog = new EditTextDialog(FooApp.context, ResourceUtil.getString(R.string.action_save), null);
        editTextDialog.setDefaultNegativeButton();
        editTextDialog.setPositiveButton(R.string.button_confirm, new SaveBytesClickListener(this, editTextDialog, data));
        editTextDialog.selectAll();
        editTextDialog.show();
        editTextDialog.showKeyboard();
    }

    @Override
    public void startPlugin(String str, boolean z) {
        // The plugin's data is loaded with a null second argument and z passed through.
        PluginManager.loadDataFor(str, null, z);
    }

    @Override
    public void openPluginWithCallback(String pluginName, TypedMap typedMap, DataCallback dataCallback) {
        // LoadPluginTask opens the plugin later on the main thread and reports through
        // dataCallback.
        FooApp.mainHandler.post(new LoadPluginTask(this, pluginName, typedMap, dataCallback));
    }

    @Override
    public void openPlugin(String pluginName, TypedMap typedMap) {
        // Opening is always posted, even when already on the main thread.
        FooApp.mainHandler.post(new OpenPluginInUiTask(this, typedMap, pluginName));
    }

    @Override
    public void performFileAction(String str, String str2, List list, TaskContext taskContext) {
        // Shows the copy/move dialog for list with str2 as the target item.
        FileActions.showCopyMoveDialog(FooApp.context, list, str, FileItem2.create(str2), taskContext, null);
    }

    @Override
    public void startAction(int i, String str, String str2, boolean z, String str3) {
        FVMainUIService.getInstance().performRemoteAction(i, str, str2, z, str3);
    }

    @Override
    public void runScreenAction(int i, int i2, DataCallback dataCallback) {
        FVMainUIService.getInstance().queryPosition(i, i2, dataCallback);
    }

    @Override
    public void playMedia(String path, TaskContext taskContext) {
        // Nothing is played when there is no home UI. The first matching kind wins and opens in
        // its player plugin.
        if (GalnoNoMainUI.homeUIOf(owner) != null) {
            if (PathUtils2.isMusicPath(path)) {
                openMedia("fvmusicplayer", path);
                return;
            }
            if (PathUtils2.isVideoPath(path)) {
                openMedia("fvvideoplayer", path);
                return;
            }
            if (PathUtils2.isPicturePath(path)) {
                openMedia("pictureviewer", path);
            }
        }
    }

    private void openMedia(String key, String path) {
        // The path goes in under "url", the key the player plugins receive through openPlugin.
        TypedMap typedMap = new TypedMap();
        typedMap.putValue("url", path);
        openPlugin(key, typedMap);
    }

    @Override
    public String getPluginLabel(String pluginId) {
        // The plugin must be registered, because a null result from findItem would throw when
        // label is read.
        return PluginManager.findItem(pluginId).label;
    }

    /**
     * Counts page containers and float windows whose current plugin path matches path through
     * findSubPath. A float window counts only when its content view is a ContentContainerUI.
     */
    @Override
    public int countWindowsShowing(FloatWindow floatWindow, String path) {
        int count = 0;
        // Uses the GalnoNoMainUI singleton's content manager, not owner, so the count covers that
        // instance's pages.
        for (ContentContainerUI ui : (List<ContentContainerUI>) GalnoNoMainUI.getInstance().contentManager.listContainers()) {
            PluginBase currPlugin = ui.getCurrPlugin();
            if (currPlugin != null && PathUtils2.resolvePath(path, currPlugin.getCurrentPath()) != null) {
                count++;
            }
        }
        for (FloatWindow window : (List<FloatWindow>) FooApp.floatWindowManager.getWindows()) {
            PluginBase currentWindowPlugin = window.getCurrentWindowPlugin();
            if (currentWindowPlugin != null && PathUtils2.resolvePath(path, currentWindowPlugin.getCurrentPath()) != null) {
                // Every window from the manager is cast to FooFloatWndUI once its path matches.
                WindowContent contentView = ((FooFloatWndUI) window).getContentView();

                if ((contentView != null ? contentView.getView() : null) instanceof ContentContainerUI) {
                    count++;
                }
            }
        }
        return count;
    }

    @Override
    public void applyWindowAlpha() {
        FVMainUIService.getInstance().updateWindowAlpha();
    }

    /** Closes the current page of the main window. */
    @Override
    public void closePinnedWindow() {
        owner.contentManager.removeCurrent();
    }

    /**
     * Main window twin of FloatWindow.setWindowAnimation(force, true): full screen when forced or
     * when the window is maximized.
     */
    @Override
    public void restoreMainUI(boolean z) {
        if (z || FVMainUIService.getInstance().isMaximized()) {
            FVMainUIService.getInstance().enterFullScreen();
        }
    }

    @Override
    public void setVideoSize(int width, int height) {
        // Requires that owner sits inside a float window, which is resized to width by height.
        FloatWindowManager.getWindowOf(owner).setSize(width, height);
    }

    @Override
    public boolean isLandscape() {
        return FVMainUIService.getInstance().isLandscape();
    }

    @Override
    public void showBackGuide() {
        owner.showBackGuideIfNeeded();
    }

    /** Shows the default page menu (ToolbarActions) of the plugin in the anchor's window. */
    @Override
    public void showMenu(View view) {
        PluginBase plugin = FloatWindowManager.getWindowOf(view).getCurrentWindowPlugin();
        // Nothing is shown when the window has no current plugin.
        if (plugin != null) {
            createViewHolder(plugin).onMenuClick(view);
        }
    }

    @Override
    public void addShortcut(String workflowName) {
        // The shortcut uses the workflow's loaded icon.
        ShortcutUtils.createWorkflowShortcut(workflowName, WorkflowManager2.loadIcon(workflowName));
    }

    /** Game mode is the mode-wide hide option of the floating icon. */
    @Override
    public boolean isGameMode() {
        return AppHideConfig.getModeHideOption() != 0;
    }

    @Override
    public void setGameMode(boolean enabled) {
        // Turning it on stores the value from getHideOptionMode, and turning it off stores 0. The
        // service then opens the matching setting.
        AppHideConfig.setModeHideOption(enabled ? AppHideConfig.getHideOptionMode() : 0, false);
        FVMainUIService.getInstance().openSetting("curr_global_mode_hide_option", null);
    }

    @Override
    public boolean isTouchable() {
        return iconTouchable;
    }

    @Override
    public void setTouchable(boolean touchable) {
        // The local state is stored before the service is told, so isTouchable reflects the
        // request even if the service call throws.
        iconTouchable = touchable;
        FVMainUIService.getInstance().setRemoteState(touchable);
    }

    @Override
    public boolean isFloatingEnabled() {
        return FVMainUIService.getInstance().isRemoteReady();
    }

    @Override
    public void runWithDelay(int delayMs, DataCallback dataCallback) {
        // After delayMs on the main thread, dataCallback receives null for both arguments.
        FooApp.mainHandler.postDelayed(() -> dataCallback.onData(null, null), delayMs);
    }

    @Override
    public void showNotification(int id, String title, String text, boolean ongoing, String tag) {
        // The same id is used later to cancel the notification. tag is not passed on.
        NotificationUtils.showNotification(title, text, ongoing, id);
    }

    @Override
    public void cancelNotification(int id) {
        ((NotificationManager) FooApp.context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
    }

    /** Clears the status bar through the notification listener, which runs in the fv process. */
    @Override
    public void clearNotifications() {
        try {
            // Any failure reaching the remote service is ignored.
            FVMainUIService.getInstance().getRemoteService().clearNotifications();
        } catch (Exception e) {
        }
    }

    @Override
    public void stopPlayerService(String pluginName, TypedMap typedMap) {
        // Only the music player plugin is stopped, and other names do nothing.
        if ("fvmusicplayer".equals(pluginName)) {
            app.playlist.ui.MusicPlugin.stopMusic();
        }
    }

    /** Reports the picked folder, or the picked file, as a path. */
    @Override
    public void inputText(boolean pickFolder, TaskContext taskContext, DataCallback dataCallback) {
        if (pickFolder) {
            renameItem(StoragePaths.sdcardPath, null, dataCallback, taskContext);
        } else {
            // The file chooser runs filtered with no filter. The picked FileItem2 is passed on as
            // its identifier, and null stays null.
            chooseFile(StoragePaths.sdcardPath, false, true, null, null, (key, item) -> dataCallback.onData(key, item == null ? null : ((FileItem2) item).getIdentifier()), taskContext);
        }
    }

    /** Edits a stored server in the setup dialog of its kind. */
    @Override
    public void openEditor(String path, TaskContext taskContext) {
        // Only SMB, WebDAV and FTP paths open a dialog, and any other path does nothing. For FTP
        // the protocol type comes from the stored config, or 0 when none matches.
        if (PathUtils2.isSmbPath(path)) {
            ServerTypeDialog.showSmbDialog(path, null, null, taskContext, null);
        } else if (PathUtils2.isWebdavPath(path)) {
            ServerTypeDialog.showWebdavDialog(path, false, null, taskContext, null);
        } else if (PathUtils2.isFtpPath(path)) {
            FtpConfig config = FtpConfig.findByName(path);
            ServerTypeDialog.showFtpDialog(config != null ? config.protocolType : 0, path, taskContext, null);
        }
    }

    @Override
    public void changeResolution(TaskContext taskContext, String path) {
        ImageResizer.showResizeDialog(taskContext, path);
    }

    @Override
    public void beforePermissionRequest() {
        // Called before a permission request so the service knows an app is being launched.
        FVMainUIService.getInstance().setLaunchingApp(true);
    }

    @Override
    public void dismissForPermissionRequest() {
        FVMainUIService.getInstance().minimizeToIcon();
    }

}

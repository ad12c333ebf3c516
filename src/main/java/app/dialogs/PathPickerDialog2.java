/*
 * Lets the user pick a directory: the list is filtered to directories only, and confirm reports
 * the path currently open. The static openDialog optionally loads the start item first, reloading
 * remote items on a background thread, and then runs a DialogLauncher. The launcher builds the
 * dialog and attaches a PickerCallback. The callback dismisses the dialog and, if requested,
 * ignores a choice equal to the start path. For a system path it first checks write access by
 * creating a probe file with CreateFileTask. TaskResultListener deletes the probe and posts a
 * CallbackRunner that delivers the path, or shows a permission-denied toast. The toolbar menu
 * offers refresh, jump-to, sort and visibility toggles.
 */
package app.dialogs;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.StoragePaths;
import com.galnono.android.plugin.CheckablePluginItem;
import com.galnono.android.plugin.PluginMenuItem;
import com.galnono.android.task.BaseTask;
import com.galnono.android.task.TaskStatusListener;

import app.talretro.StringIds;
import app.item.FileItem2;
import app.model.ListPopup;
import app.model.TaskContext;
import app.model.ViewFactory;
import app.sort.ViewSortUtil;
import app.task.CreateFileTask;
import app.util2.DisplayUtil;
import app.util2.PathUtils2;
import app.util2.ResourceUtil;
import app.util2.ToastUtils;
import app.util2.ViewDimens;
import file.filter.FileFilter;

import java.util.ArrayList;
import java.util.List;
import com.galnono.android.galnono.fvvideoplayer.R;

public class PathPickerDialog2 extends FileChooserDialog {

    public interface OnPathChosenListener {
        void onPathChosen(String path);
    }

    /**
     * May be null; confirm then only dismisses the dialog.
     */
    OnPathChosenListener listener;
    private boolean createEnabled = true;
    /**
     * Returns the flag from setCreateEnabled, which is true until changed.
     */
    protected boolean shouldShowCreateButton() {
        return createEnabled;
    }

    /** Whether the new-folder button shows; read when the dialog is shown. */
    public void setCreateEnabled(boolean enabled) {
        createEnabled = enabled;
    }

    public PathPickerDialog2(Context context, TaskContext taskContext) {
        // With no path given, the picker starts at the sdcard path.
        this(context, StoragePaths.sdcardPath, taskContext);
    }

    public PathPickerDialog2(Context context, String path, TaskContext taskContext) {
        super(context, path, taskContext);
        // Confirm reports the folder currently open, not a selected item, and dismisses whether or
        // not a listener is set.
        setPositiveButton(StringIds.button_confirm, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onPathChosen(fileView.getCurrentPath2());
                }
                dismiss();
            }
        });
    }

    public static void openDialog(String title, String path, PathResultCallback resultCallback, boolean menuVisible, TaskContext taskContext){
        // loadItem defaults to true here, and the next overload defaults skipSamePath to true.
        openDialog(title, path, resultCallback, menuVisible, taskContext, true);
    }
    public static void openDialog(String title, String path, PathResultCallback resultCallback, boolean menuVisible, TaskContext taskContext, boolean loadItem){
        openDialog(title, path, resultCallback, menuVisible, taskContext, loadItem, true);
    }

    public static void openDialog(String title, String path, PathResultCallback resultCallback, boolean menuVisible, TaskContext taskContext, boolean loadItem, boolean skipSamePath){
        // One launcher is built up front so that every branch below runs the same dialog setup.
        DialogLauncher launcher = new DialogLauncher(path, taskContext,menuVisible, title, skipSamePath, resultCallback);
        if (loadItem) {
            try {
                // A failure to create or reload the item is swallowed by the outer catch, and the
                // launcher still runs.
                final FileItem2 item = FileItem2.create(path);
                // On a cache hit nothing is reloaded and the dialog opens at once.
                if (!item.loadFromCache()) {
                    if (PathUtils2.isRemotePath(path)) {
                        // Remote items are loaded off the main thread before the dialog opens
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    item.reload();
                                    // The launcher is posted once reload returns. If reload
                                    // throws, it is still posted, as for local paths.
                                    FooApp.mainHandler.post(launcher);
                                } catch (Exception e) {
                                    FooApp.mainHandler.post(launcher);
                                }
                            }
                        }).start();
                        // Returns early so the launcher is not also run here; the background
                        // thread posts it instead.
                        return;
                    }
                    // Local items are reloaded on the calling thread before the dialog opens.
                    item.reload();
                }
            } catch (Exception e) {
            }
            // Reached after a cache hit, a local reload or a caught exception.
            launcher.run();
        }else {
            launcher.run();
        }
    }

    @Override
    protected void onMenuItemClicked(String path, String pathMenuItem) {
        // These two locations count as a choice in themselves: they are reported straight away
        // instead of being opened.
        if ("note://".equals(path) || "clipboard://".equals(path)) {
            if(listener != null) {
                listener.onPathChosen(path);
            }
            dismiss();
        }else {
            super.onMenuItemClicked(path, pathMenuItem);
        }
    }

    public void setShowHidden(boolean show) {
        fileView.setMultiSelect(show);
    }

    public void setListener(OnPathChosenListener listener) {
        this.listener = listener;
    }

    @Override
    protected void setupFileView(String curPath) {
        super.setupFileView(curPath);
        // Only directories are listed, so the confirmed current path is always the folder the user
        // navigated into.
        fileView.applyFilter(FileFilter.DIRECTORIES_ONLY);
    }

    public interface PathResultCallback {
        void onResult(String path);
    }

    @Override
    protected void onCreateClicked(View createBtn) {
        showCreateDialog("", true, uiCreator);
    }

    @Override
    public void show(FrameLayout.LayoutParams layoutParams, boolean clipped, boolean showAnimation) {
        super.show(layoutParams, clipped, showAnimation);
        // The popup menu may not exist; when it does, its last-copy and opened-windows entries are
        // turned on after the base show.
        if (popupMenu != null) {
            popupMenu.setShowLastCopy(true);
            popupMenu.setShowOpenedWindows(true);
        }
    }

    @Override
    protected void showMenu(ViewFactory uiCreator) {
        // Without a view factory no popup can be built, so the menu button does nothing.
        if (uiCreator == null) return;

        List<PluginMenuItem> menus = new ArrayList<>();
        PluginMenuItem item =  new PluginMenuItem(ResourceUtil.getString(StringIds.action_refresh), ResourceUtil.getDrawable(R.drawable.toolbar_refresh),new PluginMenuItem.ActionCallback() {
            @Override
            public void onAction(View v, String id) {
                try {
                    // A failed refresh is ignored and the old list stays.
                    fileView.refreshList(true);
                } catch (Exception e) {

                }
            }
        }).setPinned(true);
        menus.add(item);
        menus.add(createJumpToItem());
        menus.add(new PluginMenuItem(ResourceUtil.getString(StringIds.menu_sort), ResourceUtil.getDrawable(R.drawable.toolbar_sort), new PluginMenuItem.ActionCallback() {
            @Override
            public void onAction(View v, String id) {
                // The sort entry opens the sort chooser, which refreshContent builds.
                refreshContent();
            }
        }).setPinned(true));
        menus.add(new CheckablePluginItem(ResourceUtil.getString(StringIds.setting_hidden_file_title), AppSettings2.getInstance().isShowHiddenFile(), new PluginMenuItem.ActionCallback() {
            @Override
            public void onAction(View v, String id) {
                // Flips the global hidden-file setting, notifies the app-wide helper and reloads
                // the list so the change shows at once.
                boolean newValue = !AppSettings2.getInstance().isShowHiddenFile();
                AppSettings2.getInstance().setShowHiddenFile(newValue);
                FooApp.WebWidgetHelper.setItemData(121, null);
                fileView.refreshList(true);
            }
        }));
        // The ignore-file toggle is added only while the current folder is a system path.
        if (PathUtils2.isSystemPath(fileView.getCurrentPath2())) {
            menus.add(new CheckablePluginItem(ResourceUtil.getString(StringIds.setting_ignore_file_title), AppSettings2.getInstance().isShowIgnoreFile(), new PluginMenuItem.ActionCallback() {
                @Override
                public void onAction(View v, String id) {
                    boolean newValue = !AppSettings2.getInstance().isShowIgnoreFile();
                    AppSettings2.getInstance().setShowIgnoreFile(newValue);
                    FooApp.WebWidgetHelper.setItemData(122, null);
                    fileView.refreshList(true);
                }
            }));
        }
        ListPopup popup = uiCreator.create(mContext);
        popup.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewDimens.dpToPx(140), ViewGroup.LayoutParams.WRAP_CONTENT);
        // The popup is limited to four fifths of the display width; for example, a 1080 px display
        // gives 864 px.
        int width = DisplayUtil.getDisplayWidth(mContext) * 4 / 5;
        popup.setMaxWidth(width);
        popup.setItems(menus);
        popup.showAt(menuButton, rootView);
    }


    @Override
    protected void refreshContent() {
        // The chosen code is saved under "VIEW_SORT_FILE", and the comparator is rebuilt from that
        // stored key.
        SortChoiceDialog sortChoiceDialog = new SortChoiceDialog(mContext, "VIEW_SORT_FILE", new SortChoiceDialog.OnSortSelectedListener() {
            @Override
            public void onSortSelected(int sortCode) {
                ViewSortUtil.setIntSetting("VIEW_SORT_FILE", sortCode);
                fileView.setComparator(ViewSortUtil.createSortByKey("VIEW_SORT_FILE"), true);
            }
        },uiCreator,true,true,true,true,false,false,false);
        sortChoiceDialog.show();
    }

    /**
     * Carries the openDialog arguments until the dialog is created. In the remote case it runs on
     * the main handler; otherwise it runs on the thread that called openDialog.
     */
    static class DialogLauncher implements Runnable {
        final String path;
        final TaskContext taskContext;
        final boolean menuVisible;
        final String title;
        final boolean skipSamePath;
        final PathResultCallback resultCallback;

        DialogLauncher(String path, TaskContext taskContext, boolean menuVisible, String title, boolean skipSamePath, PathResultCallback resultCallback) {
            this.path = path;
            this.taskContext = taskContext;
            this.menuVisible = menuVisible;
            this.title = title;
            this.skipSamePath = skipSamePath;
            this.resultCallback = resultCallback;
        }

        @Override
        public void run() {
            // The dialog is built with the application context and the original start path.
            PathPickerDialog2 dialog = new PathPickerDialog2(FooApp.context, path, taskContext);
            dialog.setMenuVisible(menuVisible);
            dialog.setTitle(title);
            // This listener takes the place of a caller-set one, so choices go through the
            // same-path and write checks.
            dialog.setListener(new PickerCallback(this, dialog));
            dialog.show();
        }
    }

    static class PickerCallback implements PathPickerDialog2.OnPathChosenListener {
        private final DialogLauncher launcher;
        private final PathPickerDialog2 dialog;

        PickerCallback(DialogLauncher launcher, PathPickerDialog2 dialog) {
            this.launcher = launcher;
            this.dialog = dialog;
        }

        @Override
        public void onPathChosen(final String path) {
            // The dialog is dismissed before any checks, so it closes even when the choice is
            // skipped or the write check fails.
            dialog.dismiss();

            DialogLauncher l = launcher;
            // The comparison ignores case: with a start path of "/sdcard/DCIM", choosing
            // "/SDCARD/dcim" returns without calling back.
            if (l.skipSamePath && l.path.equalsIgnoreCase(path)) return;

            if (PathUtils2.isSystemPath(path)) {
                // Verify write access by creating a probe file that is deleted afterwards
                final String fileName = "writecheck_" + System.currentTimeMillis();
                BaseTask task = new app.task.CreateFileTask(path, fileName, false, l.taskContext);
                TaskStatusListener listener = new TaskResultListener(this, path, fileName);
                task.addTaskStatusChangeListener(listener);
                task.start();
            } else {
                // Paths that are not system paths are reported at once on the current thread, with
                // no write check.
                l.resultCallback.onResult(path);
            }
        }
    }

    /**
     * Holds the chosen directory and the probe file name f, so the probe can be deleted and the
     * directory reported.
     */
    static class TaskResultListener implements TaskStatusListener {
        final PickerCallback pickerCallback;
        final String parentDir;
        final String f;
        TaskResultListener(PickerCallback pickerCallback, String parentDir, String f) {
            this.pickerCallback = pickerCallback;
            this.parentDir = parentDir;
            this.f = f;
        }

        @Override
        public void onTaskStatusChanged(BaseTask task, int oldStatus, int newStatus) {
            // Statuses other than finish are ignored, so a failed check produces neither a
            // callback nor this listener's toast.
            if (newStatus != BaseTask.TASK_STATUS_FINISH) return;

            // A result code of 0 counts as a successful write.
            if (task.getTaskResult().code == 0) {
                try {
                    // For example, parent "/data" and probe "writecheck_123" give
                    // "/data/writecheck_123". Errors while deleting are ignored.
                    final FileItem2 fileItem = FileItem2.create(PathUtils2.withTrailingSlash(parentDir) + f);
                    fileItem.deleteQuietly();
                } catch (Exception e) {

                }
                // The result is posted to the main handler, so onResult runs on the main thread.
                FooApp.mainHandler.post(new CallbackRunner(this));
            } else {
                // A failed probe shows a permission-denied toast and does not report the path.
                ToastUtils.show(ResourceUtil.getString(StringIds.task_fail) + ":" + ResourceUtil.getString(StringIds.permission_denied), Toast.LENGTH_LONG);
            }
        }
    }

    static class CallbackRunner implements Runnable {
        final TaskResultListener taskListener;

        CallbackRunner(TaskResultListener taskListener) {
            this.taskListener = taskListener;
        }

        @Override
        public void run() {
            // Reports the directory that was checked, which is the path the user chose.
            taskListener.pickerCallback.launcher.resultCallback.onResult(taskListener.parentDir);
        }
    }
}

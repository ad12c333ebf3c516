/*
 * Shows the workflow list as a plugin in a floating window: folders and workflows under
 * WorkflowManager2.WORKFLOW_DIR appear in one RecyclerView, and at the root a share entry is added
 * as the first row. currentPath holds the open folder. The click handlers, the back and access
 * handlers and the inner WorkflowAdapter all read or change it, and each change is followed by
 * adapter.refresh(), which reloads folders and tasks from WorkflowManager2. Creating, renaming and
 * deleting folders run as background file tasks. Their status listeners update WorkflowManager2's
 * folder records and refresh the list only after success. initView must run before the adapter or
 * title bar are used. applyArgs registers for workflow status changes and can start a
 * WorkflowImporter for a passed url.
 */
package com.galnono.android.modules.autotask;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.workflow2.JavaScriptAction;
import callback.DataCallback;
import callback.PluginView;
import workflow2.Workflow;
import workflow2.WorkflowActivity;
import app.dialogs.SortChoiceDialog;
import app.talretro.ActionBarPresenter;
import app.talretro.TalreTroViewHelper;
import app.talretro.StringIds;
import app.model.FloatWindowManager;
import app.model.ListPopup;
import app.model.TaskContext;
import app.view.ExitListener;
import app.view.PageView;
import app.workflow.WorkflowPlugin;
import app.sort.ViewSortUtil;
import app.source.LocalFile;
import app.task.CreateFileTask;
import app.task.DeleteTask;
import app.task.FileCopyTask;
import app.theme.ThemeLayoutInflater;
import app.theme.ThemeManager2;
import app.util2.AndroidUtils;
import app.util2.ArrayUtils;
import app.util2.FileUtils;
import app.util2.PathUtils2;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import app.util2.ThemeColorMap;
import app.util2.ToastUtils;
import app.util2.TypedMap;
import app.util2.ViewDimens;
import workflow3.Text;
import workflow.TaskUtils;
import workflow.WorkflowManager;
import workflow.WorkflowManager2;

import com.galnono.android.FooApp;
import com.galnono.android.StoragePaths;
import com.galnono.android.dialog.ChoiceDialog;
import com.galnono.android.dialog.EditTextDialog;
import com.galnono.android.dialog.MessageDialog;
import com.galnono.android.plugin.PluginBase;
import com.galnono.android.plugin.PluginContent;
import com.galnono.android.plugin.PluginMenuItem;
import com.galnono.android.task.BaseTask;
import com.galnono.android.task.TaskStatusListener;
import com.galnono.android.ui.itemdecoration.DividerItemDecoration;
import com.galnono.android.widget.FVActionBarWidget;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollerBar;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollerHelper;
import com.simplecityapps.recyclerview_fastscroll.views.RecyclerViewFastScrollerHelper;

import sort.ModifiedTimeComparator;
import sort.NaturalComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import com.galnono.android.galnono.fvvideoplayer.R;

public class FooWorkflowPlugin extends PluginBase {

    Context context;
    ExitListener pluginCallback;
    /**
     * Stays null until initView inflates the layout, and initView uses this to skip later calls,
     * so the views are built only once per plugin instance.
     */
    FrameLayout rootView = null;
    FVActionBarWidget titleBar;
    ImageView homeBackground;
    ActionBarPresenter titleBarHelper;
    RecyclerView recyclerView;
    /**
     * Created in initView, so the listeners and handlers that call adapter.refresh() assume
     * initView has already run.
     */
    WorkflowAdapter adapter;
    /**
     * Assigned as a side effect of the WorkflowAdapter constructor, not here, so it is null until
     * initView creates the adapter.
     */
    WorkflowItemAdapter itemHelper;
    /**
     * Set to true by applyArgs and back to false by onStart, onDestroy and the final branch of
     * isViewerActive; none of the code shown reads it.
     */
    boolean loading = false;
    /**
     * Folder being shown, relative to WorkflowManager2.WORKFLOW_DIR; null or empty means the root,
     * which is also the only level where the share row is added.
     */
    String currentPath = null;

    /**
     * Click handler for every list row; it reads the WfItemViewHolder that onBindViewHolder stored
     * as the row's tag to decide whether the row is the share entry, a folder or a workflow.
     */
    View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            WfItemViewHolder tag = (WfItemViewHolder) view.getTag();
            final Workflow w = tag.itemInfo;
            // A holder with no workflow and an empty label is the share row bound at position 0 of
            // the root. refreshList is posted so that it runs after showInternalUI has attached
            // the share view.
            if (w == null && AndroidUtils.isEmpty(tag.label)) {
                WorkflowShareUI shareUI = (WorkflowShareUI) ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.wf_share_ui, null);
                FloatWindowManager.getWindowOf(view).showInternalUI(shareUI);
                FooApp.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        shareUI.refreshList();
                    }
                });
                return;
            }

            // A non-empty label marks a folder row: opening it replaces currentPath with the
            // folder's full path, reloads the list and switches the access button to a back
            // button.
            if (!AndroidUtils.isEmpty(tag.label)) {
                currentPath = tag.label;
                adapter.refresh();
                titleBar.setAccessIconAndText(R.drawable.toolbar_back, ResourceUtil.getString(StringIds.action_back));
                titleBar.setCenterText(PathUtils2.getName(currentPath));
                return;
            }

            // Only a workflow row reaches this line; its name is passed to
            // WebWidgetHelper.updateTitle together with the window that holds the list.
            FooApp.WebWidgetHelper.updateTitle(w.name, FloatWindowManager.getWindowOf(recyclerView));

        }
    };

    /**
     * Long-press handler with the same three row cases as itemClickListener; the share row still
     * opens the share UI, while folders and workflows get a 160dp popup menu.
     */
    View.OnClickListener itemLongClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            WfItemViewHolder tag = (WfItemViewHolder) view.getTag();
            final Workflow w = tag.itemInfo;
            if (w == null && AndroidUtils.isEmpty(tag.label)) {
                WorkflowShareUI shareUI = (WorkflowShareUI) ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.wf_share_ui, null);
                FloatWindowManager.getWindowOf(view).showInternalUI(shareUI);
                FooApp.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        shareUI.refreshList();
                    }
                });
                return;
            }

            // Folder rows get only rename and delete; both pass the folder's full path and the
            // window's UI creator, which is used as the TaskContext of the dialog and task.
            if (!AndroidUtils.isEmpty(tag.label)) {
                ListPopup menu = FloatWindowManager.getUICreatorOf(view).create(FooApp.context);
                List<PluginMenuItem> items = new ArrayList<>();
                items.add(new PluginMenuItem(ResourceUtil.getString(StringResources.action_rename), new PluginMenuItem.ActionCallback() {
                    @Override
                    public void onAction(View view, String id) {
                        showRename(tag.label, FloatWindowManager.getUICreatorOf(view));
                    }
                }));

                items.add(new PluginMenuItem(ResourceUtil.getString(StringResources.action_delete), new PluginMenuItem.ActionCallback() {
                    @Override
                    public void onAction(View view, String id) {
                        confirmDelete(tag.label, FloatWindowManager.getUICreatorOf(view));
                    }
                }));

                menu.setItems(items);
                menu.setPreferredWidthDp(160);
                menu.showAt(view, null);
                return;
            }


            // Workflow rows take their menu entries from WorkflowItemAdapter.getMenuItems with
            // false as the second argument.
            ListPopup menu = FloatWindowManager.getUICreatorOf(view).create(FooApp.context);
            menu.setItems(itemHelper.getMenuItems(w, false));
            menu.setPreferredWidthDp(160);
            menu.showAt(view, null);
        }
    };

    /**
     * Registered with WorkflowManager in applyArgs; any status change except key 3 reloads the
     * list.
     */
    private DataCallback dataListener = new DataCallback() {
        @Override
        public void onData(Object key, Object value) {
            try {
                // A non-Integer key fails the cast, and the empty catch below swallows that, so
                // such callbacks are simply ignored.
                if (((Integer) key).intValue() == 3) {
                    return;
                }
                // Status callbacks can come from any thread, and the adapter may only be changed
                // on the main thread, so off-main calls are posted to the main handler.
                if (AndroidUtils.isMainThread()) {
                    adapter.refresh();
                } else {
                    FooApp.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            adapter.refresh();
                        }
                    });
                }
            } catch (Exception e) {
            }
        }
    };

    public FooWorkflowPlugin(Context context) {
        this.context = context;
    }


    /**
     * Shows a name dialog and creates a workflow in the folder currentPath. When jsTask is true,
     * the workflow's root activity is a JavaScriptAction with an empty script. listener runs after
     * the workflow is saved.
     */
    public static void createTask(TaskContext taskContext, String currentPath, boolean jsTask, Runnable listener) {
        EditTextDialog dialog = new EditTextDialog(FooApp.context, ResourceUtil.getString(StringIds.action_new) + " " + ResourceUtil.getString(StringIds.task), taskContext);
        dialog.setDefaultNegativeButton();
        dialog.setHint(ResourceUtil.getString(StringIds.name));
        dialog.setPositiveButton(StringIds.button_confirm, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String name = dialog.getText();
                // Checks run in order: empty name, then a workflow of that name already known to
                // WorkflowManager2, then a name that is not a valid file name. Each failure shows
                // a toast and keeps the dialog open so the user can correct the text.
                if (AndroidUtils.isEmpty(name)) {
                    ToastUtils.show(StringIds.can_not_be_null, Toast.LENGTH_LONG);
                    return;
                }
                Workflow existWf = WorkflowManager2.findWorkflow(name);
                if (existWf != null) {
                    ToastUtils.show(StringIds.already_exists, Toast.LENGTH_LONG);
                    return;
                }
                if (!FileUtils.isValidFileName(name)) {
                    ToastUtils.show(StringIds.include_special_charact, Toast.LENGTH_LONG);
                    return;
                }
                // The dialog is dismissed only once every check has passed.
                dialog.dismiss();
                Workflow workflow = WorkflowManager2.createWorkflow(name);
                // The folder the user is in is stored in the workflow's description field; the
                // value is null when created at the root.
                workflow.description = currentPath;
                if (jsTask) {
                    JavaScriptAction javaScriptAction = (JavaScriptAction) WorkflowActivity.create(26, 1, 0);
                    javaScriptAction.setArg(0, new Text(""));
                    workflow.rootActivity = javaScriptAction;
                }
                // Saved before setCurrentInfo so that WorkflowPlugin.getWorkflowItem(name) can
                // look up the new workflow under its name.
                WorkflowManager2.saveWorkflows(name);
                FooApp.WebWidgetHelper.setCurrentInfo(WorkflowPlugin.getWorkflowItem(name));

                listener.run();
            }
        });
        dialog.show();
    }

    /**
     * Validates a folder name and starts a background CreateFileTask. A return of true means only
     * that the task was started; the folder is recorded in WorkflowManager2 later, in the status
     * listener, and only if the task succeeds.
     */
    public static boolean createFolder(String path, String name, TaskContext taskContext, final Runnable listener) {
        if (TextUtils.isEmpty(name.trim())) {
            ToastUtils.show(StringIds.can_not_be_null, Toast.LENGTH_LONG);
            return false;
        }

        // The validity and reserved-name checks use the name as typed; trimming happens only
        // afterwards, in destNewName.
        if (!FileUtils.isValidFileName(name)) {
            ToastUtils.show(StringIds.include_special_charact, Toast.LENGTH_LONG);
            return false;
        }


        // these names are reserved at the root
        if (AndroidUtils.isEmpty(path)
                && ("icons".equalsIgnoreCase(name)
                || "process".equalsIgnoreCase(name))) {
            ToastUtils.show(StringIds.already_exists, Toast.LENGTH_LONG);
            return false;
        }

        // Example: path "/a" and name " x " give destNewName "x", dir WORKFLOW_DIR + "/a" and a
        // registered path of "/a/x".
        final String destNewName = name.trim();
        String dir = WorkflowManager2.WORKFLOW_DIR;
        if (!AndroidUtils.isEmpty(path)) {
            dir += path;
        }

        // A null or empty path at the root becomes "", so "x" becomes "/x"; a path that already
        // ends in "/" is joined without adding another separator.
        if (AndroidUtils.isEmpty(path)) {
            path = "";
        }

        if (path.endsWith("/")) {
            path += destNewName;
        } else {
            path += "/" + destNewName;
        }

        // Checks WorkflowManager2's folder records rather than the disk before any file task is
        // started.
        if (WorkflowManager2.hasFolder(path)) {
            ToastUtils.show(StringIds.already_exists, Toast.LENGTH_LONG);
            return false;
        }

        final CreateFileTask t = new CreateFileTask(dir, destNewName, true, taskContext);
        final String createdPath = path;
        t.addTaskStatusChangeListener(new TaskStatusListener() {
            @Override
            public void onTaskStatusChanged(BaseTask task, int oldStatus, int newStatus) {
                // The result is examined only when the status changes to 4. A result code of 1 is
                // reported with the cancel message, and any other failure with the task's failure
                // title plus an error text if one exists.
                if (newStatus == 4) {
                    if (task.isSucceed()) {
                        ToastUtils.show(ResourceUtil.getFormattedString(StringIds.file_create_success, destNewName), Toast.LENGTH_LONG);
                        // The folder is recorded under its relative path only after the directory
                        // exists on disk, so a failed task leaves WorkflowManager2 unchanged.
                        WorkflowManager2.addFolder(createdPath);
                        if (listener != null) {
                            listener.run();
                        }
                        FooApp.WebWidgetHelper.setItemData(802, null);
                    } else if (task.getTaskResult().code == 1) {
                        ToastUtils.show(ResourceUtil.getString(StringIds.task_cancel), Toast.LENGTH_LONG);
                    } else {
                        String err = BaseTask.getErrorMessage(task.getTaskResult());
                        if (!TextUtils.isEmpty(err)) {
                            ToastUtils.show(task.getFailedTitle() + " : " + err, Toast.LENGTH_LONG);
                        } else {
                            ToastUtils.show(task.getFailedTitle(), Toast.LENGTH_LONG);
                        }
                    }
                }
            }
        });
        t.start(true, true);
        return true;
    }

    private void clearLoading() {
        loading = false;
    }

    /**
     * Uses the theme's background bitmap when there is one and clears the list's own background so
     * the image shows through. Otherwise it hides the image view and gives the list its default
     * drawable.
     */
    private void updateHomeBackground() {
        BitmapDrawable bg = ThemeManager2.getInstance().getBackgroundDrawable();
        if (bg != null) {
            homeBackground.setImageDrawable(bg);
            homeBackground.setVisibility(View.VISIBLE);
            recyclerView.setBackground(null);
        } else {
            homeBackground.setImageDrawable(null);
            homeBackground.setVisibility(View.INVISIBLE);
            recyclerView.setBackground(ResourceUtil.getDrawable(R.drawable.cb_home_plugin_content_bg));
        }
    }

    /**
     * Asks for confirmation, then deletes the folder WORKFLOW_DIR + path in a DeleteTask. After
     * success it drops the folder from WorkflowManager2 and removes every workflow it contained
     * from WebWidgetHelper.
     */
    private void confirmDelete(final String path, TaskContext taskContext) {
        MessageDialog msgDialog = new MessageDialog(FooApp.context, ResourceUtil.getString(StringIds.action_delete), ResourceUtil.getString(StringIds.delete_confirm), taskContext);
        msgDialog.setPositiveButton(StringIds.button_confirm, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                List fs = new ArrayList<>();
                fs.add(LocalFile.fromPath(WorkflowManager2.WORKFLOW_DIR + path));
                final DeleteTask t = new DeleteTask(fs, null, true, taskContext);
                t.addTaskStatusChangeListener(new TaskStatusListener() {
                    @Override
                    public void onTaskStatusChanged(BaseTask task, int oldStatus, int newStatus) {
                        if (newStatus == 4) {
                            if (task.isSucceed()) {
                                ToastUtils.show(t.getSuccessTitle(), Toast.LENGTH_LONG);
                                // removeFolder returns the workflows that were in the folder; the
                                // list can be null, which the posted runnable checks.
                                List<Workflow> removedWorkflows = WorkflowManager2.removeFolder(path);
                                // Removing widget items and refreshing the adapter touch the UI,
                                // so they are posted to the main handler instead of running in the
                                // task listener.
                                FooApp.mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (removedWorkflows != null) {
                                            for (int i = 0; i < removedWorkflows.size(); i++) {
                                                // Each removal has its own try, so one workflow that
                                                // fails still lets the rest be removed and the list
                                                // be refreshed.
                                                try {
                                                    FooApp.WebWidgetHelper.removeItem(WorkflowPlugin.getWorkflowItem(removedWorkflows.get(i).name));
                                                } catch (Exception e) {
                                                }
                                            }
                                        }
                                        adapter.refresh();
                                    }
                                });
                            } else if (task.getTaskResult().code == 1) {
                                ToastUtils.show(ResourceUtil.getString(StringIds.task_cancel), Toast.LENGTH_LONG);
                            } else {
                                String err = BaseTask.getErrorMessage(task.getTaskResult());
                                if (!TextUtils.isEmpty(err)) {
                                    ToastUtils.show(t.getFailedTitle() + " : " + err, Toast.LENGTH_LONG);
                                } else {
                                    ToastUtils.show(t.getFailedTitle(), Toast.LENGTH_LONG);
                                }
                            }
                        }

                    }
                });
                // The task is started before the dialog closes; the dialog is not needed after the
                // confirm click.
                t.start();
                msgDialog.dismiss();
            }
        });
        msgDialog.setDefaultNegativeButton();
        msgDialog.show();
    }

    /**
     * Renames a folder with a FileCopyTask that is given the new name, then moves the folder
     * record in WorkflowManager2 to the new path once the task succeeds.
     */
    private void showRename(final String path, TaskContext taskContext) {
        final String oldName = PathUtils2.getName(path);
        EditTextDialog dialog = new EditTextDialog(FooApp.context, ResourceUtil.getString(StringIds.action_rename), oldName, taskContext);
        dialog.setPositiveButton(StringIds.button_confirm, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String newName = dialog.getText();

                if (AndroidUtils.isEmpty(newName)) {
                    ToastUtils.show(StringIds.can_not_be_null, Toast.LENGTH_LONG);
                    return;
                }

                // Case is ignored here, so renaming "Jobs" to "jobs" just closes the dialog and
                // nothing is renamed.
                if (AndroidUtils.equalsIgnoreCaseNullable(oldName, newName)) {
                    dialog.dismiss();
                    return;
                }

                // The parent path and the new name are joined with no separator added, and the
                // result is checked against the folder records so that an existing sibling name is
                // refused.
                final String newPath = PathUtils2.getParentPath(path) + newName;
                if (WorkflowManager2.hasFolder(newPath)) {
                    ToastUtils.show(StringIds.already_exists, Toast.LENGTH_LONG);
                    return;
                }

                final FileCopyTask t = new FileCopyTask(LocalFile.fromPath(WorkflowManager2.WORKFLOW_DIR + path), newName, taskContext);
                t.addTaskStatusChangeListener(new TaskStatusListener() {
                    @Override
                    public void onTaskStatusChanged(BaseTask task, int oldStatus, int newStatus) {
                        if (newStatus == 4) {
                            if (task.isSucceed()) {
                                ToastUtils.show(t.getSuccessTitle(), Toast.LENGTH_LONG);
                                // The record is moved only after the file operation succeeds, so
                                // WorkflowManager2 stays in line with the disk when the task fails
                                // or is cancelled.
                                WorkflowManager2.renameFolder(path, newPath);
                                FooApp.mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        adapter.refresh();
                                    }
                                });
                            } else if (task.getTaskResult().code == 1) {
                                ToastUtils.show(ResourceUtil.getString(StringIds.task_cancel), Toast.LENGTH_LONG);
                            } else {
                                String taskErr = BaseTask.getErrorMessage(task.getTaskResult());
                                if (!TextUtils.isEmpty(taskErr)) {
                                    ToastUtils.show(t.getFailedTitle() + " : " + taskErr, Toast.LENGTH_LONG);
                                } else {
                                    ToastUtils.show(t.getFailedTitle(), Toast.LENGTH_LONG);
                                }
                            }
                        }

                    }
                });
                t.start();
                dialog.dismiss();
            }
        });
        dialog.setDefaultNegativeButton();
        dialog.selectAll();
        dialog.show();
    }

    /**
     * Built once per process by getPluginInfo and shared by every instance.
     */
    private static PluginBase.PluginItem pluginInfoCache = null;

    /**
     * Creates the cached entry on first use with id "Workflow", hidden set and the task icon and
     * color. The label is looked up again on every call, so it follows the current string
     * resources.
     */
    public static PluginBase.PluginItem getPluginInfo(Context context) {
        if (pluginInfoCache == null) {
            pluginInfoCache = new PluginBase.PluginItem(3);
            pluginInfoCache.hidden = true;
            pluginInfoCache.iconRes = R.drawable.home_assignment;
            pluginInfoCache.bgColor = ThemeColorMap.getThemeColor(pluginInfoCache.iconRes);
            pluginInfoCache.id = "Workflow";
        }
        pluginInfoCache.label = ResourceUtil.getString(StringIds.custom_task);
        return pluginInfoCache;
    }

    /**
     * Handles back in three steps: first it leaves search input mode, then it moves up one folder,
     * and only at the root does it unregister the status listener and return false.
     */
    @Override
    public boolean isViewerActive() {
        if (titleBar.isInputMode()) {
            titleBar.switchInputMode(false);
            titleBar.setInputTextAndFocus(null, false);
            return true;
        }

        // Example: at "/a/b", if the parent comes back with a trailing slash, that slash is
        // stripped, giving "/a". A parent of "/" becomes null, which is the root, where the
        // sidebar icon and the main title are restored.
        if (!AndroidUtils.isEmpty(currentPath)) {
            currentPath = PathUtils2.getParentPath(currentPath);
            if ("/".equalsIgnoreCase(currentPath)) {
                currentPath = null;
            } else if (currentPath.endsWith("/")) {
                currentPath = currentPath.substring(0, currentPath.length() - 1);
            }
            adapter.refresh();

            if (AndroidUtils.isEmpty(currentPath)) {
                titleBar.setAccessIconAndText(R.drawable.toolbar_access, ResourceUtil.getString(StringIds.sidebar));
                titleBar.setCenterText(ResourceUtil.getString(StringIds.custom_task));
            } else {
                titleBar.setCenterText(PathUtils2.getName(currentPath));
            }
            return true;
        }
        clearLoading();
        WorkflowManager.getInstance().removeStatusListener(dataListener);
        return false;
    }

    @Override
    public void onStart() {
        clearLoading();
    }

    /**
     * Every event goes through the base class first. The UI reaction is posted to the main handler
     * because events can come from other threads.
     */
    @Override
    public void onEvent(final int event, TypedMap params) {
        super.onEvent(event, params);
        FooApp.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // 600 refreshes the background, the others reload the list
                if (event == 600) {
                    updateHomeBackground();
                } else if (event == 800
                        || event == 801) {
                    adapter.refresh();
                } else if (event == 802) {
                    adapter.refresh();
                }

            }
        });

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Registers for workflow status changes and marks the plugin as loading. If the args hold a
     * non-empty "url", a WorkflowImporter reads that workflow file on the work handler.
     */
    @Override
    public void applyArgs(TypedMap params) {
        super.applyArgs(params);
        // The listener is removed before it is added so that repeated applyArgs calls do not
        // register it twice.
        WorkflowManager.getInstance().removeStatusListener(dataListener);
        WorkflowManager.getInstance().addStatusListener(dataListener);
        loading = true;
        final String url = params == null ? null : params.getStringOr("url", null);
        if (!AndroidUtils.isEmpty(url)) {
            FooApp.workHandler.post(new WorkflowImporter(this, params, url));
        }
    }

    /**
     * Drops the status listener so that later workflow changes no longer try to refresh this
     * plugin's adapter.
     */
    @Override
    public void onDestroy() {
        clearLoading();
        WorkflowManager.getInstance().removeStatusListener(dataListener);
    }

    @Override
    public void setExitListener(ExitListener exitListener) {
        this.pluginCallback = exitListener;
    }

    /**
     * Builds the views and always returns 0; the argument map is not read here.
     */
    @Override
    public int openWithArgs(TypedMap map) {
        initView();
        return 0;
    }

    /**
     * Inflates the layout and wires the title bar, the list, its adapter, the fast scroller and
     * the background image; later calls return at once.
     */
    public void initView() {
        if (this.rootView != null) {
            return;
        }

        this.rootView = (FrameLayout) ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.foo_workflow, null);
        this.titleBar = (FVActionBarWidget) this.rootView.findViewById(R.id.title_bar);
        this.titleBarHelper = new ActionBarPresenter(FooApp.context, this.titleBar);
        this.titleBar.setMenuBtnVisibility(true);
        this.titleBar.setCenterText(ResourceUtil.getString(StringIds.custom_task));

        // Title bar callbacks that this plugin does not handle itself are passed on to this holder
        // from WebWidgetHelper.
        final PluginView pluginView = FooApp.WebWidgetHelper.createViewHolder(this);
        this.titleBar.setTitleBarCallback(new PluginView() {
            @Override
            public boolean hasSearchOptions() {
                return false;
            }

            @Override
            public void onSearchNext(boolean forward) {
                pluginView.onSearchNext(forward);
            }

            // Offers three choices: index 0 is a new task, 1 a new folder and 2 a new JavaScript
            // task. Everything is created inside currentPath.
            @Override
            public void onAddClick() {
                ChoiceDialog dlg = new ChoiceDialog(FooApp.context, FloatWindowManager.getUICreatorOf(titleBar));
                List<String> items = new ArrayList<>();
                items.add(ResourceUtil.getString(StringIds.action_new) + StoragePaths.separator + ResourceUtil.getString(StringIds.custom_task));
                items.add(ResourceUtil.getString(StringIds.action_new) + StoragePaths.separator + ResourceUtil.getString(StringIds.folder));
                items.add(ResourceUtil.getString(StringIds.action_new) + StoragePaths.separator + "JavaScript" + StoragePaths.separator + ResourceUtil.getString(StringIds.task));
                dlg.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dlg.dismiss();
                        String path;
                        // Indices 0 and 2 both go through createTask; only index 2 asks for the
                        // JavaScript root activity.
                        if (which == 0 || which == 2) {
                            path = currentPath;

                            TaskContext taskContext = FloatWindowManager.getUICreatorOf(recyclerView);
                            createTask(taskContext, path, which == 2, new Runnable() {
                                @Override
                                public void run() {
                                    adapter.refresh();
                                }
                            });

                        } else if (which == 1) {
                            String title = context.getString(StringIds.action_new) + StoragePaths.separator + context.getString(StringIds.folder);
                            EditTextDialog dialog = new EditTextDialog(FooApp.context, title, FloatWindowManager.getUICreatorOf(titleBar));
                            dialog.setHint(ResourceUtil.getString(StringIds.name));
                            dialog.setPositiveButton(StringIds.button_confirm, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    String name = dialog.getText();
                                    // The folder dialog closes only when createFolder accepts the
                                    // name and starts the task, so a rejected name can be
                                    // corrected in place.
                                    if (createFolder(currentPath, name, FloatWindowManager.getUICreatorOf(titleBar), null)) {
                                        dialog.dismiss();
                                    }
                                }
                            });
                            dialog.setDefaultNegativeButton();
                            dialog.show();
                        }

                    }
                });
                dlg.setShowRadio(false);
                dlg.show();
            }

            // Starting a search opens the title bar's text input, which filters this list; ending
            // a search is passed on to the shared holder.
            @Override
            public void onSearchClick(boolean start) {
                if (start) {
                    titleBar.setInputMode(true, true);
                } else {
                    pluginView.onSearchClick(start);
                }
            }

            @Override
            public void onWindowSizeLongClick(View anchor) {
                pluginView.onWindowSizeLongClick(anchor);
            }

            @Override
            public void onSearchLongClick(View anchor) {
                pluginView.onSearchLongClick(anchor);
            }

            // Filtering is done locally in the adapter on each keystroke, without force, so a
            // keyword the adapter already holds does not reload the list.
            @Override
            public void onInputTextChanged(String keyword) {
                adapter.filter(keyword, false);
            }

            @Override
            public void onMenuClick(View anchor) {
                pluginView.onMenuClick(anchor);
            }

            // Leaving input mode clears the filter with a null keyword, which makes the adapter
            // reload the full folder and task lists.
            @Override
            public void onInputModeChanged(boolean start, String text) {
                pluginView.onInputModeChanged(start, text);
                if (start && !AndroidUtils.isEmpty(text)) {
                    adapter.filter(text, false);
                } else if (!start) {
                    adapter.filter(null, false);
                }
            }

            @Override
            public void onInputAction(View anchor) {
                pluginView.onInputAction(anchor);
            }

            @Override
            public void onAccessLongClick() {
                pluginView.onAccessLongClick();
            }

            @Override
            public void onWindowSizeClick() {
                pluginView.onWindowSizeClick();
            }

            @Override
            public boolean isWindowLocked() {
                return true;
            }

            // Uses the same move-up-one-folder rule as isViewerActive; at the root the click goes
            // to the shared holder instead.
            @Override
            public void onAccessClick() {
                if (AndroidUtils.isEmpty(currentPath)) {
                    pluginView.onAccessClick();
                    return;
                }

                currentPath = PathUtils2.getParentPath(currentPath);
                if ("/".equalsIgnoreCase(currentPath)) {
                    currentPath = null;
                } else if (currentPath.endsWith("/")) {
                    currentPath = currentPath.substring(0, currentPath.length() - 1);
                }
                adapter.refresh();

                if (AndroidUtils.isEmpty(currentPath)) {
                    titleBar.setAccessIconAndText(R.drawable.toolbar_access, ResourceUtil.getString(StringIds.sidebar));
                    titleBar.setCenterText(ResourceUtil.getString(StringIds.custom_task));
                } else {
                    titleBar.setCenterText(PathUtils2.getName(currentPath));
                }
            }
        });

        this.titleBar.setAddBtnVisible(true);
        this.titleBar.setSearchVisible(false, true);
        this.recyclerView = (RecyclerView) rootView.findViewById(R.id.workflow_container);
        LinearLayoutManager layoutManager = new LinearLayoutManager(FooApp.context);
        this.recyclerView.setLayoutManager(layoutManager);
        this.recyclerView.setHasFixedSize(true);
        this.recyclerView.addItemDecoration(new DividerItemDecoration(1, ViewDimens.dpToPx(8), ResourceUtil.getColor2(R.color.transparent)).setIncludeEdge(true));
        // The sort mode saved under "VIEW_SORT_WORKFLOW" decides the first ordering; the sort menu
        // writes the same key.
        this.adapter = new WorkflowAdapter(ViewSortUtil.getSortCode("VIEW_SORT_WORKFLOW"));
        // Stable ids come from getItemId, which hashes folder paths and workflow names and uses 0
        // for the share row.
        this.adapter.setHasStableIds(true);
        this.recyclerView.setAdapter(this.adapter);

        FastScrollerBar fastScrollerView = (FastScrollerBar) rootView.findViewById(R.id.fast_scroll_view);
        RecyclerViewFastScrollerHelper scroller = new RecyclerViewFastScrollerHelper(this.recyclerView, fastScrollerView);
        fastScrollerView.setFastScrollerHelper(scroller);
        scroller.setScrollMode(FastScrollerHelper.ScrollMode.FLING);

        this.homeBackground = (ImageView) this.rootView.findViewById(R.id.iv_home_bg);
        updateHomeBackground();
    }

    @Override
    public PluginContent createPluginView(ViewGroup viewGroup) {
        TalreTroViewHelper helper = new TalreTroViewHelper(FooApp.context, viewGroup, null, "Workflow");
        helper.setPluginType(41);
        return helper.getPluginView();
    }

    @Override
    public ExitListener getExitListener() {
        return this.pluginCallback;
    }

    @Override
    public PageView getActionHandler() {
        return this.titleBarHelper;
    }

    @Override
    public PluginBase.PluginItem getItemInfo() {
        return getPluginInfo(null);
    }

    /**
     * Adds three icon-only actions: refresh, sort, and a pinned close that calls the exit listener
     * when one is set.
     */
    @Override
    public List getExtraList() {
        List<PluginMenuItem> items = new ArrayList<>();
        items.add(new PluginMenuItem(ResourceUtil.getString(StringIds.action_refresh), ResourceUtil.getDrawable(R.drawable.toolbar_refresh), new PluginMenuItem.ActionCallback() {
            @Override
            public void onAction(View v, String itemId) {
                try {
                    adapter.refresh();
                } catch (Exception e) {

                }
            }
        }).setIconOnly(true));

        items.add(new PluginMenuItem(ResourceUtil.getString(StringIds.menu_sort), ResourceUtil.getDrawable(R.drawable.toolbar_sort), new PluginMenuItem.ActionCallback() {
            @Override
            public void onAction(View v, String itemId) {
                new SortChoiceDialog(FooApp.context, "VIEW_SORT_WORKFLOW", new SortChoiceDialog.OnSortSelectedListener() {
                    @Override
                    public void onSortSelected(int sortMode) {
                        // The chosen mode is saved before it is applied, so a newly created
                        // adapter starts with the same order.
                        ViewSortUtil.setIntSetting("VIEW_SORT_WORKFLOW", sortMode);
                        adapter.setSortMode(sortMode);
                    }
                }, FloatWindowManager.getUICreatorOf(titleBar), true, false, true, true, false, false, false).show();

            }
        }).setIconOnly(true));

        items.add(new PluginMenuItem(ResourceUtil.getString(StringIds.action_close),
                ResourceUtil.getDrawable(R.drawable.toolbar_close),
                new PluginMenuItem.ActionCallback() {
                    @Override
                    public void onAction(View anchor, String id) {
                        if (pluginCallback != null) {
                            pluginCallback.onExit();
                        }
                    }
                }
        ).setIconOnly(true).setPinned(true));

        return items;
    }

    /**
     * Only view type 0 is served, with the inflated root and no layout params; any other type
     * returns null.
     */
    @Override
    public PluginBase.ViewInfo getViewInfo(int type) {
        initView();
        if (type == 0) {
            this.viewInfo.viewType = type;
            this.viewInfo.view = this.rootView;
            this.viewInfo.layoutParams = null;
            return this.viewInfo;
        }
        return null;
    }


    /**
     * Keeps the folder list and the task list for currentPath and shows them as one list. At the
     * root it adds a share row before the folders; the folders come next and the tasks last.
     */
    public class WorkflowAdapter extends RecyclerView.Adapter {
        /**
         * Color used by bindTitleCount to mark the search keyword in row titles.
         */
        protected int textColor = ResourceUtil.getColor2(R.color.text_keyword_selected);
        private List<Workflow> tasks = new ArrayList<>();
        private List<String> folders = new ArrayList<>();
        private String filterKeyword = null;
        private int sortMode;

        NaturalComparator nameSorter = new NaturalComparator(true);
        NaturalComparator nameSorterDesc = new NaturalComparator(false);
        ModifiedTimeComparator timeSorter = new ModifiedTimeComparator(true);
        ModifiedTimeComparator timeSorterDesc = new ModifiedTimeComparator(false);
        /**
         * Orders folder paths by sort mode. Mode 41 uses the modified-time comparator built with
         * false and mode 40 the one built with true, and both fall back to natural name order when
         * either LocalFile is null. Mode 11 uses natural order built with false; any other mode
         * uses natural order built with true.
         */
        Comparator sortComparator = new Comparator<String>() {
            public int compareNames(String p1, String p2) {
                if (41 == sortMode) {
                    String root = WorkflowManager2.WORKFLOW_DIR;
                    LocalFile f1 = LocalFile.fromPath(root + p1);
                    LocalFile f2 = LocalFile.fromPath(root + p2);
                    if (f1 != null && f2 != null) {
                        return timeSorterDesc.compareByKey(f1, f2);
                    } else {
                        return nameSorterDesc.compareNatural(p1, p2);
                    }
                } else if (40 == sortMode) {
                    String root = WorkflowManager2.WORKFLOW_DIR;
                    LocalFile f1 = LocalFile.fromPath(root + p1);
                    LocalFile f2 = LocalFile.fromPath(root + p2);

                    if (f1 != null && f2 != null) {
                        return timeSorter.compareByKey(f1, f2);
                    } else {
                        return nameSorter.compareNatural(p1, p2);
                    }
                } else if (11 == sortMode) {
                    return nameSorterDesc.compareNatural(p1, p2);
                }
                return nameSorter.compareNatural(p1, p2);
            }

            @Override
            public int compare(String p1, String p2) {
                return compareNames(p1, p2);
            }
        };

        /**
         * Also creates the outer itemHelper, so binding works only for rows bound after this
         * constructor has run.
         */
        WorkflowAdapter(int s) {
            itemHelper = new WorkflowItemAdapter();
            this.tasks.clear();
            // filterKeyword is still null here, so the flag passed is false, as in an unfiltered
            // refresh.
            this.tasks.addAll(WorkflowManager2.listWorkflowsIn(currentPath, !AndroidUtils.isEmpty(this.filterKeyword)));
            sortMode = s;
            TaskUtils.sortTasks(this.tasks, s);
            this.folders.clear();
            this.folders.addAll(WorkflowManager2.listSubFolders(currentPath));
            Collections.sort(folders, sortComparator);
        }

        /**
         * Without force, an empty key reloads the full lists for currentPath, and a key equal to
         * the current one, ignoring case, leaves the list as it is. Any other key, or force, lists
         * workflows with true as the second argument, keeps those whose name matches the key and
         * hides every folder.
         */
        public void filter(String key, boolean force) {
            if (!force && (AndroidUtils.equalsIgnoreCaseNullable(this.filterKeyword, key) || AndroidUtils.isEmpty(key))) {
                if (AndroidUtils.isEmpty(key)) {
                    List<Workflow> list = WorkflowManager2.listWorkflowsIn(currentPath, false);
                    this.tasks.clear();
                    this.tasks.addAll(list);
                    TaskUtils.sortTasks(this.tasks, this.sortMode);
                    this.folders.clear();
                    this.folders.addAll(WorkflowManager2.listSubFolders(currentPath));
                    Collections.sort(folders, sortComparator);
                    notifyDataSetChanged();
                }
            } else {
                this.tasks.clear();
                List<Workflow> list = WorkflowManager2.listWorkflowsIn(currentPath, true);
                for (Workflow f : list) {
                    if (ArrayUtils.contains(f.name, key, false)) {
                        this.tasks.add(f);
                    }
                }
                TaskUtils.sortTasks(this.tasks, this.sortMode);
                this.folders.clear();
                notifyDataSetChanged();
            }

            // The keyword is stored last, so the comparison above still sees the previous one.
            this.filterKeyword = key;
        }

        /**
         * Re-sorts the current lists in place without reloading them from WorkflowManager2.
         */
        void setSortMode(int s) {
            this.sortMode = s;
            TaskUtils.sortTasks(tasks, s);
            Collections.sort(folders, sortComparator);
            notifyDataSetChanged();
        }

        /**
         * While a keyword is set, it re-runs the filter with force so that new or removed
         * workflows show up; otherwise it reloads the folders and tasks of currentPath.
         */
        public void refresh() {
            if (!AndroidUtils.isBlank(this.filterKeyword)) {
                filter(this.filterKeyword, true);
                return;
            }

            tasks.clear();
            tasks.addAll(WorkflowManager2.listWorkflowsIn(currentPath, false));
            TaskUtils.sortTasks(tasks, sortMode);
            folders.clear();
            folders.addAll(WorkflowManager2.listSubFolders(currentPath));
            Collections.sort(folders, sortComparator);

            notifyDataSetChanged();
        }


        /**
         * Example: at the root with 2 folders and 3 tasks the count is 6. Position 0 is the share
         * row, positions 1 and 2 are folders 0 and 1, and positions 3 to 5 are tasks 0 to 2.
         */
        @Override
        public int getItemCount() {
            return this.folders.size() + (this.tasks == null ? 0 : this.tasks.size()) + (AndroidUtils.isEmpty(currentPath) ? 1 : 0);
        }

        @Override
        public long getItemId(int pos) {
            boolean addShareBtn = AndroidUtils.isEmpty(currentPath);
            if (addShareBtn && pos == 0) {
                return 0;
            } else if (pos < this.folders.size() || (addShareBtn && pos == this.folders.size())) {
                return this.folders.get(pos - (addShareBtn ? 1 : 0)).hashCode();
            } else {
                return this.tasks.get((pos - (addShareBtn ? 1 : 0)) - this.folders.size()).name.hashCode();
            }
        }

        /**
         * Works out the row type with the same index rule as getItemId, so the share row is bound
         * with no workflow and no folder path.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            Workflow w = null;
            String p = null;
            boolean addShareBtn = AndroidUtils.isEmpty(currentPath);
            if (addShareBtn && position == 0) {
                // the first row at the root is the share entry
            } else if (position < this.folders.size() || (addShareBtn && position == this.folders.size())) {
                p = this.folders.get(position - (addShareBtn ? 1 : 0));
            } else {
                w = this.tasks.get((position - (addShareBtn ? 1 : 0)) - this.folders.size());
            }

            itemHelper.bindViewHolder(viewHolder, w, p, itemClickListener, itemLongClickListener);
            if (!AndroidUtils.isBlank(this.filterKeyword)) {
                itemHelper.bindTitleCount(viewHolder, this.textColor, this.filterKeyword);
            }
            // The holder is stored as the row's tag because both click listeners read it back from
            // the clicked view.
            viewHolder.itemView.setTag(viewHolder);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return itemHelper.createViewHolder(viewGroup);
        }
    }

}

/*
 * Builds and binds the rows of the workflow list and supplies each row's actions: start and stop
 * toggles, and a menu of edit, rename, move, shortcut, home page, delete, share, upload and
 * properties. Each row's views carry its WfItemViewHolder as tag, which is how the click listeners
 * find the bound workflow. Rename, move and upload change the Workflow object in place, then
 * notify the web widget helper with item or property events. An upload runs from
 * showPropertyDialog through UploadConfirmListener and UploadResultCallback and back to
 * uploadTask. The progress and task notice stay open until uploadTask's result reaches the main
 * thread.
 */
package com.galnono.android.modules.autotask;

import android.content.Intent;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.galnono.android.FooApp;
import com.galnono.android.StoragePaths;
import com.galnono.android.dialog.EditTextDialog;
import com.galnono.android.plugin.PluginBase;
import com.galnono.android.plugin.PluginMenuItem;
import com.galnono.android.widget.FVHomeViewWidget;

import account.AccountHelper;

import app.backup.FileActions;

import callback.DataCallback;

import app.config.GestureConfig;
import app.config.PinStore;
import app.config.QuickAccessManager;
import app.config.ShortcutGroupCache;

import app.talretro.StringIds;

import app.model.FloatWindowManager;
import app.model.TaskContext;

import app.source.LocalFile;

import app.task.MoveTask;

import app.theme.ThemeLayoutInflater;

import app.util2.AndroidUtils;
import app.util2.ArrayUtils;
import app.util2.BinaryBundle;
import app.util2.FileUtils;
import app.util2.PathUtils2;
import app.util2.ResourceUtil;
import app.util2.ShareUtils;
import app.util2.StringResources;
import app.util2.ThemeColorMap;
import app.util2.ToastUtils;
import app.util2.TypedMap;
import app.util2.ViewDimens;

import app.workflow.WorkflowPlugin;

import java.util.ArrayList;
import java.util.List;

import workflow.PropertyEditDialog;
import workflow.TaskUtils;
import workflow.WorkflowManager;
import workflow.WorkflowManager2;
import workflow.WorkflowProperty;
import workflow.WorkflowRepository;

import workflow2.Workflow;
import com.galnono.android.galnono.fvvideoplayer.R;

public class WorkflowItemAdapter {
    /**
     * One listener is shared by every row. The clicked view's tag is the holder set in
     * bindViewHolder, so the row must have been bound as a workflow row. An enabled workflow is
     * cancelled and gets the start icon. Otherwise it starts only if it has a root activity. The
     * button image is then set disabled in both branches.
     */
    View.OnClickListener toggleStateListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            WfItemViewHolder holder = (WfItemViewHolder) view.getTag();
            Workflow workflow = holder.itemInfo;
            if (TaskUtils.isTaskEnabled(workflow)) {
                WorkflowManager.getInstance().cancelByWorkflowInfo(workflow);
                holder.toggleButton.setImageResource(R.drawable.task_start);
            } else {
                if (workflow.rootActivity != null) {
                    WorkflowManager.getInstance().startWorkflow(workflow, null);
                    holder.toggleButton.setImageResource(R.drawable.task_stop);
                }
            }
            AndroidUtils.setImageEnabled(holder.toggleButton, false);
        }
    };
    /**
     * Stopping unchecks the box before cancelling. Starting waits until
     * TaskUtils.ensurePowerWhitelist runs the callback. Only that callback checks the box and
     * starts the workflow.
     */
    View.OnClickListener toggleRunListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            WfItemViewHolder holder = (WfItemViewHolder) view.getTag();
            Workflow workflow = holder.itemInfo;
            if (TaskUtils.isTaskEnabled(workflow)) {
                holder.setCheckedState(false);
                WorkflowManager.getInstance().cancelByWorkflowInfo(workflow);
            } else {
                TaskUtils.ensurePowerWhitelist(workflow, FloatWindowManager.getUICreatorOf(holder.widget), new Runnable() {
                    @Override
                    public void run() {
                        holder.setCheckedState(true);
                        WorkflowManager.getInstance().startWorkflow(workflow, null);
                    }
                });
            }
        }
    };

    /**
     * Runs on the main handler and asks for a target folder through the web widget helper's rename
     * prompt. It then moves the workflow's folder on disk with a MoveTask. A null path from the
     * prompt means nothing is moved.
     */
    public static void moveTask(final Workflow workflow, final TaskContext taskCreator) {
        FooApp.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                String rootUrl = "workflow://" + (AndroidUtils.isBlank(workflow.description) ? "/" : workflow.description);
                FooApp.WebWidgetHelper.renameItem(rootUrl, ResourceUtil.getString(StringIds.action_move_to), new DataCallback<Object>() {
                    @Override
                    public void onData(Object oldValue, Object newPath) {
                        if (newPath == null) {
                            return;
                        }

                        // drop the "workflow://" prefix of the chosen path
                        String dirPath = ((String) newPath).substring(11);
                        if (AndroidUtils.isEmpty(dirPath) || dirPath.equals("/")) {
                            dirPath = "";
                        }

                        // The source is the workflow's own folder. For description tools and name
                        // daily it is WORKFLOW_DIR + tools/daily. The destination is only the
                        // chosen folder, without the name.
                        String srcPath = WorkflowManager2.WORKFLOW_DIR + (AndroidUtils.isEmpty(workflow.description) ? "" : workflow.description) + "/" + workflow.name;
                        String dstPath = WorkflowManager2.WORKFLOW_DIR + dirPath;
                        com.galnono.android.task.BaseTask moveTask = new MoveTask(LocalFile.fromPath(srcPath), LocalFile.fromPath(dstPath), taskCreator);
                        final String newDescription = dirPath;
                        moveTask.addTaskStatusChangeListener(new com.galnono.android.task.TaskStatusListener() {
                            @Override
                            public void onTaskStatusChanged(com.galnono.android.task.BaseTask task, int oldStatus, int newStatus) {
                                // The new folder is recorded only after the move succeeds, so the
                                // in-memory description keeps matching the path on disk; event 802
                                // is sent only in that case. Statuses before the finish are ignored.
                                if (newStatus != com.galnono.android.task.BaseTask.TASK_STATUS_FINISH) return;
                                if (task.isSucceed()) {
                                    workflow.description = newDescription;
                                    FooApp.WebWidgetHelper.setItemData(802, null);
                                } else {
                                    ToastUtils.show(StringIds.task_fail, Toast.LENGTH_LONG);
                                }
                            }
                        });
                        moveTask.start();
                    }
                }, taskCreator);
            }
        });

    }

    /**
     * Refuses while the workflow is running. In the dialog, an empty, taken or invalid name shows
     * a toast and leaves the dialog open, because each check returns before dismiss.
     */
    public static void renameTask(Workflow workflow, TaskContext taskCreator) {
        if (WorkflowManager.getInstance().isWorkflowRunning(workflow)) {
            ToastUtils.show(StringResources.can_not_modify_running_process, Toast.LENGTH_LONG);
            return;
        }

        final EditTextDialog dialog = new EditTextDialog(FooApp.context, ResourceUtil.getString(StringResources.action_rename), workflow.name, taskCreator);
        dialog.setHint(ResourceUtil.getString(StringResources.name));
        dialog.selectAll();
        dialog.setDefaultNegativeButton();
        dialog.setPositiveButton(ResourceUtil.getString(StringResources.action_rename), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String newName = dialog.getText();
                if (AndroidUtils.isEmpty(newName)) {
                    ToastUtils.show(StringResources.can_not_be_null, Toast.LENGTH_LONG);
                    return;
                } else if (WorkflowManager2.findWorkflow(newName) != null) {
                    ToastUtils.show(StringResources.already_exists, Toast.LENGTH_LONG);
                    return;
                } else if (!FileUtils.isValidFileName(newName)) {
                    ToastUtils.show(StringIds.include_special_charact, Toast.LENGTH_LONG);
                    return;
                }

                dialog.dismiss();

                // The old name is kept for the stores below that take the old and new names:
                // gestures, pins, quick access, shortcut groups, files and the plugin entry.
                String oldName = workflow.name;
                workflow.name = newName;
                workflow.activityAttached = true;

                // The remap runs after the name change, so the root activity sees the new name.
                SparseIntArray argsMap = new SparseIntArray();
                if (workflow.rootActivity != null) {
                    workflow.rootActivity.remapArgs(workflow, argsMap);
                }

                // Each store gets the same third argument, 32. A property event is sent only when
                // the call returns true, and shortcut groups are saved before their event.
                if (GestureConfig.renameBinding(oldName, newName, 32)) {
                    FooApp.WebWidgetHelper.setProperty("iconGestureSetting", null);
                }

                if (PinStore.setActionArg(oldName, newName, 32)) {
                    FooApp.WebWidgetHelper.setProperty("pin_apps", null);
                }

                QuickAccessManager.renameWorkflow(oldName, newName);

                if (ShortcutGroupCache.updateShortcutTarget(oldName, newName, 32)) {
                    ShortcutGroupCache.saveGroups(null);
                    FooApp.WebWidgetHelper.setProperty("shortcut_group", null);
                }

                // Order matters here. The files are deleted under the old folder and name, then
                // saved under the new name that workflow.name already holds.
                WorkflowManager2.deleteWorkflowFiles(workflow.description, oldName);
                WorkflowManager2.saveWorkflows(workflow.name);
                WorkflowManager2.addExample(oldName);

                WorkflowPlugin.renameWorkflow(oldName, newName);

                // Event 801 carries the old and new names under the keys from and to.
                TypedMap data = new TypedMap();
                data.putValue("from", oldName);
                data.putValue("to", newName);
                FooApp.WebWidgetHelper.setItemData(801, data);
            }
        });
        dialog.show();
    }

    /**
     * Runs on the work handler, posted from the share menu, because it writes the exported package
     * to disk. Only the share sheet is posted back to the main handler. A workflow without a root
     * activity is refused with a toast.
     */
    public static void shareTask(Workflow workflow) {
        if (workflow.rootActivity == null) {
            ToastUtils.show(ResourceUtil.getString(StringIds.custom_task) + " " + ResourceUtil.getString(StringIds.can_not_be_null)
                    , Toast.LENGTH_LONG);
            return;
        }

        BinaryBundle bundle = workflow.exportPackage();
        // For example, a workflow named daily is written to tmpDir/daily.fvt, and that one path is
        // shared.
        String filePath = StoragePaths.tmpDir + "/" + workflow.name + ".fvt";
        AndroidUtils.ensureDataDir();
        FileUtils.writeBytesToPath(filePath, bundle.toBytes());

        List<String> paths = new ArrayList<>();
        paths.add(filePath);
        Intent intent = FileActions.createShareIntent(paths, false);
        FooApp.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ShareUtils.shareIntentVia(intent, true, ResourceUtil.getString(StringIds.action_share_via), false, null);
            }
        });

    }

    /**
     * With showSubmit true, the dialog is the property view, whose confirm button only closes it.
     * With showSubmit false, it is the upload view, whose button starts the upload. The property
     * values are saved before the dialog can edit them, so cancel can put them back.
     */
    public static void showPropertyDialog(Workflow workflow, TaskContext taskCreator, boolean showSubmit) {
        PropertyEditDialog dialog = new PropertyEditDialog(FooApp.context, ResourceUtil.getString(showSubmit ? StringIds.property : StringIds.action_upload),
                taskCreator, workflow, showSubmit);
        boolean wasEmpty = workflow.properties == null;
        int oldReviewState = workflow.properties != null ? workflow.properties.reviewState : 0;
        String oldDescription = workflow.properties != null && workflow.properties.description != null ? workflow.properties.description.trim() : null;
        String oldKeywords = workflow.properties != null ? workflow.properties.getKeywords() : "";

        dialog.setNegativeButton(StringIds.button_cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                workflow.activityAttached = false;
                // When there were no properties before, cancel drops any object the dialog
                // created, so the restore below is skipped. Otherwise, description, keywords and
                // review state return to their saved values.
                if (wasEmpty) {
                    workflow.properties = null;
                }

                if (workflow.properties != null) {
                    workflow.properties.description = oldDescription;
                    workflow.properties.setKeywords(oldKeywords);
                    workflow.properties.reviewState = oldReviewState;
                }
                dialog.dismiss();
            }
        });
        dialog.setPositiveButton(showSubmit ? StringIds.button_confirm : StringIds.action_upload, new UploadConfirmListener(showSubmit, dialog, workflow));
        // In the property view, a workflow that is not available gets the dialog without its edit
        // buttons.
        if (showSubmit && !workflow.isAvailable()) {
            dialog.setEditButtonsVisible(false);
        }
        dialog.show();

    }

    /**
     * A result above zero is the new property id, -2 means the upload limit was reached, and any
     * other value is a failure. For example, 57 sets propertyId to 57 and marks the workflow
     * attached, unless the id was already 57. The model is changed on the callback's thread. The
     * dialog and toasts go through the main handler, which also ends the progress and the notice
     * from UploadConfirmListener. Only success dismisses the dialog, so the user can retry after a
     * failure.
     */
    static void uploadTask(final Workflow workflow, int accountID, String nickname, String origin, String keywords, final PropertyEditDialog dialog) {
        WorkflowRepository.uploadWorkflow(accountID, nickname, workflow.name, origin, keywords, AndroidUtils.getDeviceModel(), workflow, new DataCallback<Object>() {
            @Override
            public void onData(Object srcPath, final Object data) {
                final boolean success = (Integer) data > 0;
                final boolean reachLimit = (Integer) data == -2;

                if (success) {
                    if (workflow.properties == null)
                        workflow.properties = new WorkflowProperty();
                    if (workflow.properties.propertyId != (Integer) data) {
                        workflow.properties.propertyId = (Integer) data;
                        workflow.activityAttached = true;
                    }
                }
                FooApp.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        dialog.showProgress(false);
                        AndroidUtils.notifyTaskEnd();
                        if (success) {
                            dialog.dismiss();
                            ToastUtils.show(StringIds.task_success, Toast.LENGTH_LONG);
                        } else if (reachLimit) {
                            ToastUtils.show(ResourceUtil.getString(StringIds.capture_reach_limit), Toast.LENGTH_LONG);
                        } else {
                            ToastUtils.show(StringIds.task_fail, Toast.LENGTH_LONG);

                        }
                    }
                });
            }
        });
    }

    /**
     * Builds a new list on each call. Edit, rename, move, delete, share and properties are always
     * present. Shortcut needs a workflow without MIME types, add to home page needs a list that is
     * not history, and upload needs an available workflow for which hasPredefLang is false.
     */
    public List getMenuItems(Workflow workflow, boolean isHistory) {
        List<PluginMenuItem> menuItems = new ArrayList<>();

        menuItems.add(new PluginMenuItem(ResourceUtil.getString(StringResources.action_edit), new PluginMenuItem.ActionCallback() {
            @Override
            public void onAction(View infoView, String infoId) {
                // Opens the workflow's plugin entry, passing the item and the clicked view's
                // window under the keys plugin_info and open_in_window.
                PluginBase.PluginItem pluginItem = WorkflowPlugin.getWorkflowItem(workflow.name);
                TypedMap data = new TypedMap();
                data.putValue("plugin_info", pluginItem);
                data.putValue("open_in_window", FloatWindowManager.getWindowOf(infoView));
                FooApp.WebWidgetHelper.openPlugin(pluginItem.getId(), data);
            }
        }));

        menuItems.add(new PluginMenuItem(ResourceUtil.getString(StringResources.action_rename), new PluginMenuItem.ActionCallback() {
            @Override
            public void onAction(View infoView, String infoId) {
                renameTask(workflow, FloatWindowManager.getUICreatorOf(infoView));
            }
        }));
        menuItems.add(new PluginMenuItem(ResourceUtil.getString(StringResources.action_move_to), new PluginMenuItem.ActionCallback() {
            @Override
            public void onAction(View infoView, String infoId) {
                moveTask(workflow, FloatWindowManager.getUICreatorOf(infoView));
            }
        }));

        if (!workflow.hasMimeTypes()) {
            menuItems.add(new PluginMenuItem(ResourceUtil.getString(StringResources.shortcut), new PluginMenuItem.ActionCallback() {
                @Override
                public void onAction(View infoView, String infoId) {
                    FooApp.WebWidgetHelper.addShortcut(workflow.name);
                }
            }));
        }

        if (!isHistory) {
            menuItems.add(new PluginMenuItem(ResourceUtil.getString(StringResources.add_to_homepage), new PluginMenuItem.ActionCallback() {
                @Override
                public void onAction(View infoView, String infoId) {
                    PluginBase.PluginItem pluginItem = WorkflowPlugin.getWorkflowItem(workflow.name);
                    // Enables the plugin item, then sends event 201 and reports success.
                    pluginItem.setEnabled(true);
                    FooApp.WebWidgetHelper.setItemData(201, null);
                    ToastUtils.show(StringIds.task_success, Toast.LENGTH_LONG);
                }
            }));
        }

        menuItems.add(new PluginMenuItem(ResourceUtil.getString(StringResources.action_delete), new PluginMenuItem.ActionCallback() {
            @Override
            public void onAction(View infoView, String infoId) {
                // Removal happens only after the user confirms. The item is then looked up again
                // by name and set as the current item.
                PluginBase.showDeleteConfirm(FloatWindowManager.getUICreatorOf(infoView), workflow.name, new Runnable() {
                    @Override
                    public void run() {
                        WorkflowManager2.removeWorkflow(workflow.name);
                        FooApp.WebWidgetHelper.setCurrentItem(WorkflowPlugin.getWorkflowItem(workflow.name));
                        ToastUtils.show(ResourceUtil.getString(StringIds.action_delete) + "-" + ResourceUtil.getString(StringIds.task_success), Toast.LENGTH_LONG);
                    }
                });
            }
        }));

        menuItems.add(new PluginMenuItem(ResourceUtil.getString(StringIds.action_share), new PluginMenuItem.ActionCallback() {
            @Override
            public void onAction(View infoView, String infoId) {
                // Sharing writes a file, so it is posted to the work handler instead of running on
                // the UI thread.
                FooApp.workHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        shareTask(workflow);
                    }
                });
            }
        }));


        if (workflow.isAvailable() && !workflow.hasPredefLang()) {
            menuItems.add(new PluginMenuItem(ResourceUtil.getString(StringIds.action_upload), new PluginMenuItem.ActionCallback() {
                @Override
                public void onAction(View infoView, String infoId) {
                    // The checks run in order: a root activity, then a saved account (with the
                    // login dialog when there is none), then the nickname rule. Only after all
                    // three does the upload dialog open, with showSubmit false.
                    if (workflow.rootActivity == null) {
                        ToastUtils.show(StringIds.can_not_be_null, Toast.LENGTH_LONG);
                        return;
                    }
                    AccountHelper.AccountInfo accountInfo = AccountHelper.loadAccount(false);
                    if (accountInfo == null) {
                        AccountHelper.showLoginDialog(FloatWindowManager.getUICreatorOf(infoView), null);
                        return;
                    }

                    // nicknames containing the app name are reserved for the listed accounts
                    if (!accountInfo.nickname.toLowerCase().contains("exampleapp") || accountInfo.account.equals("uploader@mail.example") || accountInfo.account.equals("reviewer@mail.example")) {
                        showPropertyDialog(workflow, FloatWindowManager.getUICreatorOf(infoView), false);
                    } else {
                        ToastUtils.show(StringIds.netdisk_auth_failed, Toast.LENGTH_LONG);
                    }

                }
            }));
        }

        menuItems.add(new PluginMenuItem(ResourceUtil.getString(StringIds.property), new PluginMenuItem.ActionCallback() {
            @Override
            public void onAction(View infoView, String infoId) {
                showPropertyDialog(workflow, FloatWindowManager.getUICreatorOf(infoView), true);
            }
        }));

        return menuItems;
    }

    /**
     * Every holder gets this adapter's two toggle listeners.
     */
    public WfItemViewHolder createViewHolder(ViewGroup viewGroup) {
        View v = ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.general_home_view, viewGroup, false);
        return new WfItemViewHolder(v, toggleStateListener, toggleRunListener);
    }

    /**
     * Appends the count, by way of ArrayUtils.appendCount with the path, to the title the row
     * already shows.
     */
    public void bindTitleCount(RecyclerView.ViewHolder holder, int count, String path) {
        FVHomeViewWidget itemView = ((WfItemViewHolder) holder).widget;
        itemView.setTitle(ArrayUtils.appendCount(itemView.getTitle(), path, count));
    }

    /**
     * Picks one of three layouts. No workflow and no label gives the share platform entry. A
     * non-empty label gives a folder row, even when a workflow is given. Otherwise it is a
     * workflow row, where workflow must not be null. Only workflow rows show the checkbox and
     * toggle and give them the holder as tag, which the toggle listeners read.
     */
    public void bindViewHolder(RecyclerView.ViewHolder holder, Workflow workflow, String label, View.OnClickListener clickListener, View.OnClickListener menuListener) {
        WfItemViewHolder wfItemViewHolder = (WfItemViewHolder) holder;
        FVHomeViewWidget itemView = wfItemViewHolder.widget;
        if (workflow == null && AndroidUtils.isEmpty(label)) {
            itemView.setTitle(ResourceUtil.getString(StringIds.task_share_platform) + ResourceUtil.getString(StringIds.parentheses_left)
                    + ResourceUtil.getString(StringIds.experimental) + ResourceUtil.getString(StringIds.parentheses_right));
            itemView.setTitleColor(ResourceUtil.getColor2(R.color.text_link));
            itemView.setIcon(null);
            itemView.setColor(0);
            itemView.setIcon(R.drawable.task_platform);
            itemView.setIconPadding(0);
            AndroidUtils.setVisibilitySafe(wfItemViewHolder.checkBox, View.GONE);
            AndroidUtils.setVisibilitySafe(wfItemViewHolder.toggleButton, View.GONE);
            wfItemViewHolder.menuIcon.setImageResource(R.drawable.key_icon_right);
        } else if (!AndroidUtils.isEmpty(label)) {
            itemView.setTitle(PathUtils2.getName(label));
            itemView.setTitleColor(ResourceUtil.getColor2(R.color.plugin_text_color));
            itemView.setColor(0);
            itemView.setIcon(R.drawable.file_format_folder);
            itemView.setIconPadding(0);
            AndroidUtils.setVisibilitySafe(wfItemViewHolder.checkBox, View.GONE);
            AndroidUtils.setVisibilitySafe(wfItemViewHolder.toggleButton, View.GONE);
            wfItemViewHolder.menuIcon.setImageResource(R.drawable.toolbar_menu);
        } else {
            itemView.setTitle(workflow.name);
            itemView.setTitleColor(ResourceUtil.getColor2(R.color.plugin_text_color));
            itemView.setIcon(AndroidUtils.drawableToBitmap(ResourceUtil.getDrawable(R.drawable.home_assignment)));
            itemView.setColor(ThemeColorMap.getThemeColor(R.drawable.home_assignment));
            itemView.setIconPadding(ViewDimens.dpToPx(4));
            AndroidUtils.setVisibilitySafe(wfItemViewHolder.checkBox, View.VISIBLE);
            AndroidUtils.setVisibilitySafe(wfItemViewHolder.toggleButton, View.VISIBLE);
            wfItemViewHolder.checkBox.setTag(wfItemViewHolder);
            wfItemViewHolder.toggleButton.setTag(wfItemViewHolder);
            wfItemViewHolder.bind(workflow);
            wfItemViewHolder.menuIcon.setImageResource(R.drawable.toolbar_menu);
            wfItemViewHolder.compact = workflow.autoStart;
        }

        // This runs for every kind of row. itemInfo and label are stored even when null, so
        // listeners that read the tag see this binding's values and not those of an earlier one.
        wfItemViewHolder.menuIcon.setTag(wfItemViewHolder);
        wfItemViewHolder.menuIcon.setOnClickListener(menuListener);

        wfItemViewHolder.itemInfo = workflow;
        wfItemViewHolder.label = label;
        itemView.setOnClickListener(clickListener);
    }
}

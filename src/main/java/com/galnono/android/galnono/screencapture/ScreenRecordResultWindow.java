/*
 * Shows the result of a finished screen recording in a floating window. A thumbnail opens either
 * an external player or an in-window preview, and a toolbar offers open-folder, copy, move, share,
 * delete, rename and a pop-up menu of further actions. The recording's path is held in filePath,
 * set through setFilePath; handlers read it when clicked, and rename and move write the new
 * location back so later actions follow the file. The window closes through onConfirm, which a
 * pinned window ignores when passed false, so most actions leave a pinned window open while
 * delete, edit, the exit button and back (with no preview showing) close it.
 */
package com.galnono.android.galnono.screencapture;

import app.model.FloatWindowManager;
import app.util2.AndroidVersion;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.StoragePaths;
import com.galnono.android.dialog.ChoiceDialog;
import com.galnono.android.dialog.EditTextDialog;
import com.galnono.android.fooclasses.MenuImageView;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.galnono.ui.FooFloatWndUI;
import com.galnono.android.plugin.PluginMenuItem;
import com.galnono.android.task.BaseTask;
import com.galnono.android.task.TaskStatusListener;
import com.galnono.android.widget.FVBaseActionBarWidget;

import app.backup.FileActions;
import app.dialogs.FilePropertyDialog;
import app.dialogs.GifConfigDialog;
import app.dialogs.PathPickerDialog2;
import app.dialogs.VideoToGifDialog;
import image.ImageLoader;
import app.item.FileItem2;
import app.item.RemoteException2;
import app.model.ListPopup;
import app.model.TaskContext;
import resultpanel.BaseResultPanel;
import app.task.FileCopyTask;
import app.theme.ThemeLayoutInflater;
import app.util2.AndroidUtils;
import app.util2.PathUtils2;
import app.util2.DisplayItem;
import app.util2.FileUtils;
import app.util2.ResourceUtil;
import app.util2.ShareUtils;
import app.util2.ToastUtils;
import app.util2.TypedMap;
import app.videoeditor.adapter.MusicCreateTask;
import app.view.ExitListener;
import workflow.WorkflowManager;
import workflow.WorkflowManager2;
import workflow2.Workflow;
import workflow3.FileCondition;

import java.util.ArrayList;
import java.util.List;

/**
 * Assigns or reads context, floatWnd, contentView, actionBar, containerView, pinned and uiCreator,
 * none of which are declared here, so they come from BaseResultPanel.
 */
public class ScreenRecordResultWindow extends BaseResultPanel {
    private ImageView thumbnail = null;
    /**
     * Path of the recording the actions work on. It is null until setFilePath is called, and most
     * handlers skip their work while it is null; a finished rename or move replaces it with the
     * file's new location.
     */
    private String filePath = null;
    private ScreenRecorderResultPreview preview = null;
    /**
     * Path the current preview was built for. The thumbnail handler compares it with filePath to
     * decide whether to rebuild the preview.
     */
    private String previewPath = null;
    /**
     * Field initializers run after super(c) returns, so this lookup depends on contentView already
     * having been assigned by then.
     */
    private View videoLayout = contentView.findViewById(R.id.candidate_video_layout);
    private ImageView pinToggle;
    private FVBaseActionBarWidget titleBar;
    /**
     * Only gates the export-audio entry in the more menu; set from outside through
     * setAudioEnabled.
     */
    private boolean audioEnabled;

    @Override
    protected View[] createViews() {
        // The float window must be created before anything else, because isShown, onConfirm and
        // the menus all go through floatWnd.
        floatWnd = (FooFloatWndUI)FooApp.floatWindowManager.createWindow(context);
        contentView = (FrameLayout)ThemeLayoutInflater.from(context).inflate(R.layout.screen_recorder_result, null);
        actionBar = (FVBaseActionBarWidget) contentView.findViewById(R.id.ret_titlebar);
        containerView = (LinearLayout)contentView.findViewById(R.id.content_panel);
        containerView.setTag(StoragePaths.marker);

        titleBar = (FVBaseActionBarWidget)contentView.findViewById(R.id.v_title_bar);
        pinToggle = (ImageView)contentView.findViewById(R.id.v_toggle_mode);
        pinToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Writes the negated pinned state to the preference and then posts show() to the
                // main thread, so the title-bar drag and the pin icon are redrawn from pinned on a
                // later pass rather than inside this click.
                AppSettings2.getInstance().setBooleanPref("select_ret_window_pinned", !pinned);
                AndroidUtils.postToMain(new Runnable() {
                    @Override
                    public void run() { show(); }
                });
            }
        });
        titleBar.setMenuFlag(4, false);
        titleBar.setOnExitListener(new ExitListener() {
            @Override
            public void onExit() {
                // Passes true, so the exit button closes the window even when it is pinned.
                onConfirm(true);
            }
        });
        return new View[]{contentView, actionBar, containerView};
    }

    @Override
    public void onConfirm(boolean confirm) {
        // Passing true always closes a shown window. Passing false closes it only when not pinned:
        // for example, share on a pinned window leaves it open, and the same click on an unpinned
        // one closes it.
        if (!isShown() || (!confirm && pinned)) {
            return;
        }

        // Closes an open preview together with the window, so it is not left behind on its own.
        if (preview != null && preview.isShown()) {
            preview.dismiss();
        }
        floatWnd.dismiss();
    }

    @Override
    public void onDestroy() {

    }

    @Override
    protected boolean isExpanded() {
        // Expanded state is read back from the video area's visibility, which updateExpandState
        // keeps in step.
        return videoLayout.getVisibility() == View.VISIBLE;
    }

    @Override
    public boolean isShown() {
        // floatWnd stays null until createViews runs, so this also answers false before then.
        return floatWnd != null && floatWnd.isShown();
    }

    @Override
    public boolean handleBack() {
        // Back always reports the event as handled. The first press closes an open preview, and a
        // later press closes the window, pinned or not.
        if (preview != null && preview.isShown()) {
            preview.dismiss();
        } else {
            onConfirm(true);
        }

        return true;
    }

    public ScreenRecordResultWindow(Context c) {
        super(c);
        thumbnail = (ImageView) contentView.findViewById(R.id.screen_recorder_thumbnail);
        thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With an external player the path goes to the video player plugin, and no preview
                // is ever built.
                if (FooApp.useExternalPlayer) {
                    TypedMap m = new TypedMap();
                    m.putValue("url", filePath);
                    FooApp.WebWidgetHelper.openPlugin("fvvideoplayer", m);
                } else {
                    // The preview is inflated and bound to the current filePath, and inflated again
                    // when filePath has changed since it was bound.
                    if (preview == null || !TextUtils.equals(previewPath, filePath)) {
                        preview = (ScreenRecorderResultPreview) ThemeLayoutInflater.from(c).inflate(R.layout.screen_record_result_preview, null);
                        preview.init(c, filePath);
                        previewPath = filePath;
                    }
                    preview.show();
                }
            }
        });

        ImageView open = (ImageView) contentView.findViewById(R.id.openFolder);
        open.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the window unless pinned, then opens the file plugin on the directory
                // that holds the recording.
                if (filePath != null) {
                    onConfirm(false);
                    TypedMap m = new TypedMap();
                    m.putValue("url", PathUtils2.getParentPath(filePath));
                    FooApp.WebWidgetHelper.openPlugin("file", m);
                }
            }
        });
        // The open-folder button is not offered in external-player mode.
        if (FooApp.useExternalPlayer) {
            open.setVisibility(View.GONE);
        }
        MenuImageView copyTo = (MenuImageView) contentView.findViewById(R.id.image_icon1);
        copyTo.setDrawText(ResourceUtil.getString(R.string.action_copy_to));
        copyTo.setImageResource(R.drawable.toolbar_copyto);
        copyTo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (filePath != null) {
                    showCopyMoveDialog(filePath, false);
                }
            }

        });
        MenuImageView menu2 = (MenuImageView) contentView.findViewById(R.id.image_icon2);
        menu2.setDrawText(ResourceUtil.getString(R.string.action_move_to));
        menu2.setImageResource(R.drawable.toolbar_moveto);
        menu2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (filePath != null) {
                    showCopyMoveDialog(filePath, true);
                }
            }

        });
        MenuImageView share = (MenuImageView) contentView.findViewById(R.id.image_icon3);
        share.setDrawText(ResourceUtil.getString(R.string.action_share));
        share.setImageResource(R.drawable.toolbar_share);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the window (unless pinned) before the null check, so the click closes the
                // window even when there is nothing to share.
                onConfirm(false);
                if (filePath != null) {
                    ShareUtils.shareText(filePath);
                }
            }

        });
        MenuImageView delete = (MenuImageView) contentView.findViewById(R.id.image_icon4);
        delete.setDrawText(ResourceUtil.getString(R.string.action_delete));
        delete.setImageResource(R.drawable.toolbar_delete);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the window even when pinned, before deleting. A false result shows the
                // failure toast; an exception is only printed, and no toast appears.
                onConfirm(true);
                if (filePath != null) {
                    try {
                        if (FileItem2.create(filePath).deleteQuietly()) {
                            ToastUtils.show(ResourceUtil.getString(R.string.action_delete) + "-" + ResourceUtil.getString(R.string.task_success), Toast.LENGTH_LONG);
                        } else {
                            ToastUtils.show(ResourceUtil.getString(R.string.action_delete) + "-" + ResourceUtil.getString(R.string.task_fail), Toast.LENGTH_LONG);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        });
        MenuImageView rename = (MenuImageView)contentView.findViewById(R.id.image_icon5);
        rename.setDrawText(ResourceUtil.getString(R.string.action_rename));
        rename.setImageResource(R.drawable.toolbar_rename);
        rename.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                if (filePath != null) {
                    // The name is split so only the part before the extension is edited. For
                    // example, "rec.mp4" gives baseName "rec" and ext "mp4", and the extension is
                    // added back on confirm.
                    final String oldName = PathUtils2.getName(filePath);
                    final String baseName = PathUtils2.getNameWithoutExt(oldName);
                    final String ext = PathUtils2.getExtension(oldName);
                    final EditTextDialog dialog = new EditTextDialog(context, ResourceUtil.getString(R.string.action_rename),
                            baseName, FloatWindowManager.getUICreatorOf(view));
                    // The selection runs from 0 to the length of getNameWithoutExt applied to
                    // baseName, which is already stripped of its extension.
                    dialog.getEditText().setSelection(0, PathUtils2.getNameWithoutExt(baseName).length());
                    dialog.setMaxLength(100);
                    dialog.setPositiveButton(R.string.button_confirm, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final String newName = dialog.getText();
                            // Entering "demo" for "rec.mp4" gives "demo.mp4". The task receives
                            // this name, not a full path.
                            final String newNameExt = newName + "." + ext;
                            // An unchanged name starts no task, but the dialog is still dismissed
                            // below.
                            if (!newName.equals(baseName)) {
                                // Built by appending the new name directly to getParentPath's
                                // result. This is the value filePath takes once the task succeeds.
                                final String tartgetPath = PathUtils2.getParentPath(filePath) + newName + "." + ext;
                                FileCopyTask t = new FileCopyTask(FileItem2.create(filePath), newNameExt, FloatWindowManager.getUICreatorOf(v));
                                t.addTaskStatusChangeListener(new TaskStatusListener() {
                                    @Override
                                    public void onTaskStatusChanged(BaseTask task, int oldStatus, int newStatus) {
                                        // The result is examined only when the task reports status
                                        // 4; other status changes are ignored.
                                        if (newStatus == 4) {
                                            if (task.isSucceed()) {
                                                // filePath moves to the renamed file only on
                                                // success, so later copy, share or delete act on the
                                                // new name.
                                                filePath = tartgetPath;
                                                ToastUtils.show(FooApp.context.getString(R.string.file_create_success, tartgetPath), Toast.LENGTH_LONG);
                                            } else if (task.getTaskResult().code == 1) {
                                                ToastUtils.show(R.string.task_cancel, Toast.LENGTH_LONG);
                                            } else {
                                                String msg = BaseTask.getErrorMessage(task.getTaskResult());
                                                if (!TextUtils.isEmpty(msg)) {
                                                    ToastUtils.show(t.getFailedTitle() + " : " + msg, Toast.LENGTH_LONG);
                                                } else {
                                                    ToastUtils.show(t.getFailedTitle(), Toast.LENGTH_LONG);
                                                }
                                            }
                                        }
                                    }
                                });
                                t.start();
                            }
                            dialog.dismiss();
                        }
                    });
                    dialog.setDefaultNegativeButton();
                    dialog.show();
                }
            }
        });
        MenuImageView more = (MenuImageView)contentView.findViewById(R.id.image_icon6);
        more.setDrawText(ResourceUtil.getString(R.string.more));
        more.setImageResource(R.drawable.toolbar_menu);
        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pop-up menu is rebuilt on each click, so it reflects the current audio,
                // API-level and external-player state.
                buildMoreMenu(more);
            }
        });
    }

    @Override
    protected void updateExpandState(boolean expanded) {
        super.updateExpandState(expanded);
        // Keeps videoLayout's visibility in line with the state passed in, which isExpanded later
        // reads back.
        videoLayout.setVisibility(expanded ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void show() {
        super.show();
        // Title-bar dragging is enabled only while pinned, and the toggle icon shows the action
        // that the next click will take.
        titleBar.setEnableTitleDragMove(pinned);
        pinToggle.setImageResource(pinned ? R.drawable.toolbar_unpin : R.drawable.toolbar_pin);
    }

    private void buildMoreMenu(View v) {
        // The pop-up is created through the float window's UI creator, so it belongs to this
        // window.
        ListPopup popMenu = floatWnd.getUICreator().create(context);
        List<PluginMenuItem> menuItems = new ArrayList<>();
        // Edit is offered only from API 18 (JELLY_BEAN_MR2). It closes the window even when
        // pinned, then hands the file to WebWidgetHelper.addItems.
        if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            menuItems.add(new PluginMenuItem(ResourceUtil.getString(R.string.action_edit), new PluginMenuItem.ActionCallback() {
                @Override
                public void onAction(View v, String m) {
                    onConfirm(true);
                    if (filePath != null && filePath != null) {
                        List<FileItem2> fileList = new ArrayList<>();
                        fileList.add(FileItem2.create(filePath));
                        FooApp.WebWidgetHelper.addItems(fileList);
                    }

                }
            }));
        }
        menuItems.add(new PluginMenuItem(ResourceUtil.getString(R.string.property), new PluginMenuItem.ActionCallback() {
            @Override
            public void onAction(View v, String m) {
                if (filePath != null) {
                    List<FileItem2> fileList = new ArrayList<>();
                    fileList.add(FileItem2.create(filePath));
                    // Shows the property dialog for a one-element list, without closing the
                    // window.
                    new FilePropertyDialog(context, fileList, FooApp.uiCreator).show();
                }
            }
        }));

        menuItems.add(new PluginMenuItem(ResourceUtil.getString(R.string.image_gif), new PluginMenuItem.ActionCallback() {
            @Override
            public void onAction(View v, String m) {
                if (filePath != null) {
                    // Closes the window unless pinned, then starts the GIF flow, which picks a
                    // dialog by API level and duration.
                    onConfirm(false);
                    createGif(filePath, FooApp.uiCreator);
                }
            }
        }));

        if (audioEnabled) {
            menuItems.add(new PluginMenuItem(ResourceUtil.getString(R.string.export_audio), new PluginMenuItem.ActionCallback() {
                @Override
                public void onAction(View v, String m) {
                    if (filePath != null) {
                        onConfirm(false);
                        List<DisplayItem> fileItems = new ArrayList<>();
                        fileItems.add(new DisplayItem(FileItem2.create(filePath)));
                        // Exports the recording's audio as a task over a one-item list, with an
                        // output name from MusicCreateTask.buildOutputName.
                        MusicCreateTask t = new MusicCreateTask(uiCreator, fileItems, MusicCreateTask.buildOutputName());
                        t.setProgressValue(200);
                        t.start();
                    }
                }
            }));
        }

        // Settings and workflow entries appear only when the built-in player is used.
        if (!FooApp.useExternalPlayer) {
            menuItems.add(new PluginMenuItem(ResourceUtil.getString(R.string.menu_setting), new PluginMenuItem.ActionCallback() {
                @Override
                public void onAction(View v, String m) {
                    onConfirm(false);
                    if (!FooApp.WebWidgetHelper.isVisible()) {
                        // Sets the widget's window flags first if it is not visible, then shows
                        // dialog 200.
                        FooApp.WebWidgetHelper.setWindowFlags(true, true);
                    }
                    FooApp.WebWidgetHelper.showDialogFor(200, null, null);
                }
            }));

            List<Workflow> workflowList = WorkflowManager2.listMatchingWorkflows("video/*");
            if (workflowList != null && workflowList.size() > 0) {
                // The last item at this point is settings, so the divider separates it from the
                // workflow entries.
                menuItems.get(menuItems.size() - 1).setDivider(true);
                for (int i = 0; i < workflowList.size(); i++) {
                    Workflow w = workflowList.get(i);
                    menuItems.add(new PluginMenuItem(w.name,
                            new PluginMenuItem.ActionCallback() {
                                @Override
                                public void onAction(View v, String m) {
                                    // The workflow is looked up again from the string handed to
                                    // onAction. Nothing happens if it is not found, if filePath is
                                    // empty, or if that workflow is already running.
                                    Workflow workflow = WorkflowManager2.findWorkflow(m);
                                    if (workflow == null || AndroidUtils.isEmpty(filePath)) {
                                        return;
                                    }
                                    if (!WorkflowManager.getInstance().isWorkflowRunning(workflow))
                                        WorkflowManager.getInstance().startWorkflow(workflow, new FileCondition(filePath));
                                }
                            }));
                }
            }
        }


        // The items keep the order in which they were added: edit, property, GIF, export audio,
        // settings, then workflows.
        popMenu.setItems(menuItems);
        popMenu.setPreferredWidthDp(120);
        popMenu.showAt(v, null);
    }

    private void createGif(final String path, final TaskContext taskContext) {
        // Below API 18 the configuration dialog is the only option, and the duration is never
        // read.
        if (AndroidVersion.getSdkInt() < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            new GifConfigDialog(path, taskContext).show();
            return;
        }

        long duration = FileUtils.getMediaDuration(path);
        // A short clip goes straight to VideoToGifDialog: a duration of 15000 opens it directly,
        // while 30000 first shows the choice below.
        if (duration < 20000) {
            new VideoToGifDialog(path, taskContext).show();
            return;
        }

        final ChoiceDialog dialog = new ChoiceDialog(context, taskContext);
        dialog.setShowRadio(false);
        List<String> optionList = new ArrayList<>();
        optionList.add(ResourceUtil.getString(R.string.gif_create_all_frames));
        optionList.add(ResourceUtil.getString(R.string.gif_create_key_frames));
        // Choice 0 (all frames) opens VideoToGifDialog, and any other choice (key frames) opens
        // GifConfigDialog. The choice dialog is dismissed before either opens.
        dialog.setSingleChoiceItems(optionList, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialog.dismiss();
                if (i == 0) {
                    new VideoToGifDialog(path, taskContext).show();
                } else {
                    new GifConfigDialog(path, taskContext).show();
                }
            }
        });
        dialog.show();
    }

    private void showCopyMoveDialog(final String src, final boolean move) {
        // The shared start directory is seeded once from the "last_copy2_dir" preference, falling
        // back to sdcardPath. After that the static value is reused across windows.
        if (StoragePaths.reservedPath == null) {
            StoragePaths.reservedPath = AppSettings2.getInstance().getStringPref("last_copy2_dir", StoragePaths.sdcardPath);
        }
        String path = StoragePaths.reservedPath;

        final PathPickerDialog2 dialog = new PathPickerDialog2(context, path, floatWnd.getUICreator());
        dialog.setTitle(context.getString(move ? R.string.action_move : R.string.action_copy_to));
        dialog.setCreateEnabled(false);
        dialog.setListener(new PathPickerDialog2.OnPathChosenListener() {
            @Override
            public void onPathChosen(final String path) {
                // The chosen directory becomes the start point for the next copy or move, both in
                // memory and in the preference.
                StoragePaths.reservedPath = path;
                AppSettings2.getInstance().setStringPref("last_copy2_dir", path);
                List<FileItem2> fileList = new ArrayList<>();
                fileList.add(FileItem2.create(src));
                FileActions.runCopyMoveTask(fileList, FileItem2.create(path), move, floatWnd.getUICreator(), new Runnable() {
                    @Override
                    public void run() {
                        if (move) {
                            // After a move, filePath follows the file. For example,
                            // "/sdcard/rec/a.mp4" moved to "/sdcard/Movies" becomes
                            // "/sdcard/Movies/a.mp4"; a copy leaves filePath on the original.
                            filePath = path + "/" + PathUtils2.getName(filePath);
                        }
                    }
                }, null);
            }
        });
        dialog.show();
    }

    /**
     * False until the thumbnail has built a preview at least once.
     */
    public boolean isPreviewShowing() {
        return preview != null && preview.isShown();
    }

    /**
     * Moves the preview to its phone window. Like the two methods below, it does nothing before a
     * preview exists.
     */
    public void hidePreview() {
        if (preview != null) {
            preview.switchToPhoneWindow();
        }
    }

    /**
     * Moves the preview back to its overlay window, full screen or not as requested.
     */
    public void setPreviewState(boolean fullscreen) {
        if (preview != null) {
            preview.switchToOverlayWindow(fullscreen);
        }
    }

    /**
     * Forwards a configuration change to the preview so it can adapt.
     */
    public void onPreviewConfigChanged(Configuration newConfig) {
        if (preview != null) {
            preview.onConfigChanged(newConfig);
        }
    }

    /**
     * Shows a placeholder icon first, then lets ImageLoader fill in the real thumbnail. A null
     * path clears filePath but leaves the old thumbnail image in place.
     */
    public void setFilePath(String file) {
        filePath = file;
        if (filePath != null) {
            thumbnail.setImageResource(R.drawable.file_format_pic);
            ImageLoader.displayImage(filePath, thumbnail);
        }
    }

    public void notifyFileCreated() {
        if (filePath != null) {
            // Runs 200 ms later on the main handler and reads filePath at that time, so a path set
            // in the meantime is the one reported before the window is shown.
            FooApp.mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ToastUtils.show(FooApp.context.getString(R.string.file_create_success, filePath), Toast.LENGTH_LONG);
                    show();
                }
            }, 200L);
        }
    }

    /**
     * Must be called before the more button is pressed to affect the menu, since the menu reads
     * the flag only when it is built.
     */
    public void setAudioEnabled(boolean audioEnabled) {
        this.audioEnabled = audioEnabled;
    }
}

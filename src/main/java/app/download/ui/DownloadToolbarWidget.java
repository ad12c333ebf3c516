/*
 * Provides the action toolbar for selected download rows. Six actions are built once in the
 * constructor, and buildMenuItems returns them whatever list it is given. Each action decides from
 * the current selection whether it is available, and each click reads the selection from the
 * inherited menuModel. Play/pause/restart is a single action: its icon, text and click all follow
 * three shared flags that updateState recomputes, so a click acts on the flags left by the last
 * availability, icon or text query. Delete works on a background thread and posts its toast and
 * list refresh back to the main handler.
 */
package app.download.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Toast;

import app.backup.FileActions;
import app.dialogs.FilePropertyDialog;
import app.talretro.StringIds;
import app.item.FileItem2;
import app.model.FloatWindowManager;
import app.model.TaskContext;
import app.task.DownloadTask;
import app.task.MultiRangeDownloadTask;
import app.util2.AndroidUtils;
import app.util2.FileUtils;
import app.util2.PathUtils2;
import app.util2.ResourceUtil;
import app.util2.ShareUtils;
import app.util2.ToastUtils;
import app.util2.TypedMap;

import com.galnono.android.FooApp;
import com.galnono.android.dialog.CheckboxDialog;
import com.galnono.android.dialog.ChoiceDialog;
import com.galnono.android.modules.downloadmgr.DownloadItem;
import com.galnono.android.modules.fs.ui.FilePropertyView;
import com.galnono.android.modules.fs.ui.widget.AbsMultiMenuWidget;
import com.galnono.android.task.BaseTask;

import java.util.ArrayList;
import java.util.List;
import com.galnono.android.galnono.fvvideoplayer.R;

public class DownloadToolbarWidget extends AbsMultiMenuWidget {
    /**
     * Filled in constructor order: play/pause, share, delete, rename, open folder, properties.
     */
    private List toolbarItems = new ArrayList();

    /**
     * Written only by updateState and read both by PlayPauseAction and by its click listener.
     */
    boolean playable = false;
    boolean pausable = false;
    boolean restartable = false;

    @Override
    public List buildMenuItems(List list) {
        return toolbarItems;
    }

    class PlayPauseAction extends MenuItem2 {

        PlayPauseAction(int icon, String title, View.OnClickListener l) {
            super(icon, title, l);
        }

        // status 3 is a finished download, status 1 a running one
        void updateState(List list) {
            // A null or empty list leaves the flags as they were. All three start true and items
            // can only clear them, so a flag survives only if every item allows it.
            if (list != null && list.size() > 0) {
                playable = true;
                pausable = true;
                restartable = true;
                for (DownloadItem item : (List<DownloadItem>) list) {
                    // Example: a status-1 item leaves only pausable true; a status-3 item whose
                    // file is on disk then clears it, and the loop returns early with nothing set.
                    // Two status-3 items with no file on disk leave only restartable. Any
                    // non-empty list ends with at most one flag true.
                    if (item.status == 3) {
                        playable = false;
                        pausable = false;
                        if (item.isFileExist())
                            restartable = false;
                    } else {
                        restartable = false;
                        if (item.status != 1)
                            pausable = false;
                        if (item.status == 1)
                            playable = false;
                    }

                    // Stops scanning as soon as every flag is false, since items can only clear
                    // them.
                    if (!restartable && !playable && !pausable)
                        return;
                }
            }
        }

        @Override
        public boolean isAvailable(List item) {
            // Guarded here because updateState would keep stale flags for an empty list.
            if (item == null || item.size() <= 0) {
                return false;

            }
            updateState(item);
            return playable || pausable || restartable;
        }

        @Override
        public int getIconRes(List item) {
            if (item == null || item.size() <= 0)
                return R.drawable.toolbar_pause;

            updateState(item);
            // Checked in the order play, pause, restart; a mixed selection with no flag set falls
            // back to the pause icon, while isAvailable hides the action.
            if (playable)
                return R.drawable.toolbar_play;
            if (pausable)
                return R.drawable.toolbar_pause;
            if (restartable)
                return R.drawable.toolbar_restart;

            return R.drawable.toolbar_pause;
        }

        @Override
        public String getText(List item) {
            // Mirrors getIconRes, so the label always matches the icon.
            if (item == null || item.size() <= 0)
                return ResourceUtil.getString(StringIds.action_pause);
            updateState(item);
            if (playable)
                return ResourceUtil.getString(StringIds.game_play_start);
            if (pausable)
                return ResourceUtil.getString(StringIds.action_pause);
            if (restartable)
                return ResourceUtil.getString(StringIds.re_download);

            return ResourceUtil.getString(StringIds.action_pause);
        }
    }

    class ShareAction extends MenuItem2 {

        ShareAction(int icon, String title, View.OnClickListener l) {
            super(icon, title, l);
        }

        @Override
        public boolean isAvailable(List item) {
            // Needs exactly one item; shareItems also does nothing for larger selections.
            return item != null && item.size() == 1;
        }
    }

    class RenameAction extends MenuItem2 {

        RenameAction(int icon, String title, View.OnClickListener l) {
            super(icon, title, l);
        }

        @Override
        public boolean isAvailable(List item) {
            // Needs exactly one item whose file is still on disk; the cast assumes the selection
            // holds DownloadItems.
            return item != null && item.size() == 1 && ((DownloadItem) item.get(0)).isFileExist();
        }
    }

    class DeleteAction extends MenuItem2 {

        DeleteAction(int icon, String title, View.OnClickListener l) {
            super(icon, title, l);
        }

        @Override
        public boolean isAvailable(List item) {
            // Any non-empty selection can be deleted.
            return item != null && item.size() > 0;
        }
    }

    class PropertyAction extends MenuItem2 {

        PropertyAction(int icon, String title, View.OnClickListener l) {
            super(icon, title, l);
        }

        @Override
        public boolean isAvailable(List item) {
            return item != null && item.size() == 1;
        }
    }

    class OpenFolderAction extends MenuItem2 {

        OpenFolderAction(int icon, String title, View.OnClickListener l) {
            super(icon, title, l);
        }

        @Override
        public boolean isAvailable(List item) {
            return item != null && item.size() == 1 && ((DownloadItem) item.get(0)).isFileExist();
        }
    }

    public DownloadToolbarWidget(Context context) {

        toolbarItems.add(new PlayPauseAction(R.drawable.toolbar_pause, ResourceUtil.getString(StringIds.action_pause), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs over every selected item using the flags from the last updateState:
                // pausable stops each task found by source URL without its cancel toast, otherwise
                // play or restart starts the download, and with no flag set nothing happens. The
                // selection is cleared afterwards in every case.
                List list = menuModel.getSelectedItems();
                for (int i = 0; i < list.size(); i++) {
                    DownloadItem item = (DownloadItem) list.get(i);
                    if (pausable) {
                        BaseTask task = DownloadTask.findByUrl(item.sourceUrl);
                        if (task != null) {
                            task.putTaskResultParams("no_cancel_toast", true);
                            task.stop();
                        }

                    } else if (playable || restartable) {
                        DownloadHelper.startDownload(item, FloatWindowManager.getUICreatorOf(v), false);
                    }
                }

                menuModel.clearSelection();
            }
        }));

        // share
        toolbarItems.add(new ShareAction(R.drawable.toolbar_share, ResourceUtil.getString(StringIds.action_share), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareItems(FloatWindowManager.getUICreatorOf(v));
            }
        }));

        // delete
        toolbarItems.add(new DeleteAction(R.drawable.toolbar_delete, ResourceUtil.getString(StringIds.action_delete), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckboxDialog dialog = new CheckboxDialog(context, ResourceUtil.getString(StringIds.action_delete),
                        ResourceUtil.getString(StringIds.delete_confirm), false, FloatWindowManager.getUICreatorOf(v));
                dialog.setCheckboxText(ResourceUtil.getString(StringIds.delete_downloaded_file));
                dialog.setPositiveButton(StringIds.button_confirm, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // The selection is read before clearSelection runs and is then handed to
                        // the thread.
                        final List list = menuModel.getSelectedItems();
                        menuModel.clearSelection();
                        new Thread(new Runnable() {
                            public void run() {
                                for (DownloadItem item : (List<DownloadItem>) list) {
                                    DownloadTask task = DownloadTask.findByUrl(item.sourceUrl);
                                    if (task != null) {
                                        task.putTaskResultParams("no_cancel_toast", true);
                                        // A live task is removed with the checkbox value passed
                                        // along and without its cancel toast.
                                        task.removeItem(dialog.isChecked());
                                    }

                                    // The destination file is deleted only when the box is ticked;
                                    // the temporary file is deleted here only when no task was
                                    // found.
                                    if (dialog.isChecked()) {
                                        // delete the downloaded files
                                        if (task != null)
                                            item.deleteDestFile();
                                        else {
                                            item.deleteTempFile();
                                            item.deleteDestFile();
                                        }

                                        // Gathers up to two entries, the destination file and the
                                        // multi-range local path built from source URL and
                                        // destination, each added only when FileItem2.create
                                        // returns one. setItemData(101) is called only if at least
                                        // one was found.
                                        List paths = new ArrayList();
                                        FileItem2 fi = FileItem2.create(item.destFile);
                                        if (fi != null)
                                            paths.add(fi);
                                        fi = FileItem2.create(MultiRangeDownloadTask.buildLocalPath(item.sourceUrl, item.destFile));
                                        if (fi != null)
                                            paths.add(fi);

                                        if (paths.size() > 0) {
                                            TypedMap params = new TypedMap();
                                            params.putValue("parent_path", PathUtils2.getParentPath(item.destFile));
                                            params.putValue("files", paths);
                                            params.putValue("ignore_wrapper_obj", menuHolder);
                                            FooApp.WebWidgetHelper.setItemData(101, params);
                                        }
                                    }
                                    // The stored record is deleted for every item, whether or not
                                    // the box was ticked.
                                    item.delete();
                                }

                                // UI work goes through the main handler because this runs on the
                                // background thread; the success toast is shown whatever happened
                                // to each item.
                                FooApp.mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ToastUtils.show(ResourceUtil.getString(StringIds.action_delete) + "-" + ResourceUtil.getString(StringIds.task_success),
                                                Toast.LENGTH_LONG);
                                        menuModel.refresh(true);
                                    }
                                });


                            }
                        }).start();


                    }
                });
                dialog.setDefaultNegativeButton();
                dialog.show();
            }
        }));

        // rename
        toolbarItems.add(new RenameAction(R.drawable.toolbar_rename, ResourceUtil.getString(StringIds.action_rename), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List items = menuModel.getSelectedItems();
                // Acts only on a single selection; anything else is ignored.
                if (items.size() == 1) {
                    final DownloadItem item = (DownloadItem) items.get(0);
                    final FileItem2 f = FileItem2.create(item.destFile);

                    // The first callback only clears the selection. The second renames the stored
                    // item from f's new title, tells menuHolder the row changed, and sends the
                    // file through setItemData(103).
                    FileActions.showRenameDialog(FooApp.context, f, FloatWindowManager.getUICreatorOf(v), new Runnable() {
                        @Override
                        public void run() {
                            menuModel.clearSelection();
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            item.onDestFileRenamed(f.getTitle2());

                            menuHolder.onItemUpdated(menuModel.getCurrentPath(), f);
                            TypedMap params = new TypedMap();
                            // Read after onDestFileRenamed, so the parent path comes from whatever
                            // destFile holds after that update.
                            params.putValue("parent_path", PathUtils2.getParentPath(item.destFile));
                            List paths = new ArrayList();
                            paths.add(f);
                            params.putValue("files", paths);
                            params.putValue("ignore_wrapper_obj", menuHolder);
                            FooApp.WebWidgetHelper.setItemData(103, params);
                        }
                    });
                }

            }
        }));

        // open folder
        toolbarItems.add(new OpenFolderAction(R.drawable.toolbar_openfolder, ResourceUtil.getString(StringIds.action_open_folder), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List items = menuModel.getSelectedItems();
                if (items.size() == 1) {
                    DownloadItem item = (DownloadItem) items.get(0);
                    TypedMap params = new TypedMap();
                    // Opens the "file" plugin at the download's parent folder, with the downloaded
                    // file passed as url_pos_file.
                    params.putValue("url", PathUtils2.getParentPath(item.destFile));
                    params.putValue("url_pos_file", item.destFile);
                    FooApp.WebWidgetHelper.openPlugin("file", params);
                }
            }
        }));


        // property
        toolbarItems.add(new PropertyAction(R.drawable.toolbar_property, ResourceUtil.getString(StringIds.property), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List items = menuModel.getSelectedItems();
                if (items.size() == 1) {
                    showProperties(context, (DownloadItem) items.get(0), FloatWindowManager.getUICreatorOf(v));
                }
            }
        }));

    }

    private void shareItems(TaskContext taskContext) {
        List list = menuModel.getSelectedItems();
        // Only a single selection is shared; with more items nothing happens.
        if (list.size() == 1) {
            final DownloadItem item = (DownloadItem) list.get(0);
            // When the file exists the user chooses: index 0 shares the file, index 1 shares the
            // source URL. Without the file the URL is shared at once with no dialog.
            if (FileUtils.fileExists(item.destFile)) {
                ChoiceDialog dialog = new ChoiceDialog(FooApp.context, taskContext);
                List options = new ArrayList();
                options.add(ResourceUtil.getString(StringIds.action_share) + " - " + ResourceUtil.getString(StringIds.file));
                options.add(ResourceUtil.getString(StringIds.action_share) + " - " + ResourceUtil.getString(StringIds.url));
                dialog.setSingleChoiceItems(options, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        if (which == 0) {
                            ShareUtils.shareFileVia(item.destFile, true, ResourceUtil.getString(StringIds.action_share_via), false, modelListener);
                        } else if (which == 1) {
                            ShareUtils.shareTextContent(AndroidUtils.buildShareUrl(item.sourceUrl, null), null, true, false, modelListener);
                        }
                        dialog.dismiss();
                    }
                });
                dialog.setShowRadio(false);
                dialog.show();
            } else
                ShareUtils.shareTextContent(AndroidUtils.buildShareUrl(item.sourceUrl, null), null, true, false, modelListener);
        }
    }

    protected void showProperties(Context context, DownloadItem item, TaskContext taskContext) {
        List paths = new ArrayList();
        FileItem2 fi = FileItem2.create(item.destFile);
        // Returns without a dialog when create yields nothing for the destination path.
        if (fi == null)
            return;
        // The DownloadItem rides along under "download_item" on the file entry passed to the
        // property dialog.
        fi.putExtra("download_item", item);
        paths.add(fi);
        FilePropertyDialog dialog = new FilePropertyDialog(context, paths, taskContext);
        dialog.setCallback(new FilePropertyView.PropertyViewCallback() {

            @Override
            public void onEdit(FileItem2 item) {

            }

            @Override
            public void onTagsChanged(FileItem2 item) {

            }

            @Override
            public void onSourceUrlClick(String url) {
                // Both navigation callbacks close the dialog and clear the selection before
                // opening another plugin.
                dialog.dismiss();
                DownloadToolbarWidget.this.menuModel.clearSelection();

                TypedMap params = new TypedMap();
                params.putValue("url", url);
                FooApp.WebWidgetHelper.openPlugin("web", params);

            }

            @Override
            public void onOpenPath(String url, String posFile) {
                dialog.dismiss();
                DownloadToolbarWidget.this.menuModel.clearSelection();
                TypedMap values = new TypedMap();
                values.putValue("url", url);
                if (posFile != null)
                    values.putValue("url_pos_file", posFile);
                // url_pos_file is set only when a position file was given.
                FooApp.WebWidgetHelper.openPlugin("file", values);
            }

            @Override
            public boolean canEdit(FileItem2 item) {
                // Editing is always refused, while every link is reported as linkable.
                return false;
            }

            @Override
            public boolean isLinkable(String link) {
                return true;
            }
        });
        dialog.show();

    }


}

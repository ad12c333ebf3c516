/*
 * Supplies the action toolbar and the overflow popup shown while files are selected, and turns
 * each choice into a dialog, a background task or a request to a plugin through
 * FooApp.WebWidgetHelper. Every action reads the selection and current path from the inherited
 * menuModel, and after a change it calls menuModel.refresh and, where the listing must update,
 * menuHolder callbacks plus WebWidgetHelper.setItemData with a numeric code and a TypedMap of
 * parent_path, files and ignore_wrapper_obj. Archive actions fetch the zipLib plugin through
 * PluginLibManager when the native compression library reports no positive version, or when
 * opening an archive fails with code -5. Task outcomes are reported by toasts from a
 * TaskStatusListener once the status reaches TASK_STATUS_FINISH, and the final listing refresh is
 * posted to the main handler.
 */
package app.backup;

import app.util2.AndroidVersion;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;

import callback.DataCallback;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.StoragePaths;
import com.galnono.android.adb.GalnoNoAdbClient;
import com.galnono.android.clipboard.FVClipboardItem;
import com.galnono.android.dialog.ChoiceDialog;
import com.galnono.android.dialog.EditTextDialog;
import com.galnono.android.file.fv.playlist.Playlist;
import com.galnono.android.file.fv.playlist.PlaylistItem;
import com.galnono.android.fooclasses.MenuImageView;
import com.galnono.android.modules.fs.ui.FilePropertyView;
import com.galnono.android.modules.fs.ui.widget.AbsMultiMenuWidget;
import com.galnono.android.modules.note.FVNoteItem;
import com.galnono.android.modules.note.NoteContentUtils;
import com.galnono.android.simpleorm.OrmEntity;
import com.galnono.android.task.BaseTask;
import com.galnono.android.task.TaskStatusListener;
import com.galnono.android.utils.NativeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import app.archive2.ZipCompressDialog;
import app.archive2.ZipExtractDialog;
import app.dialogs.VideoToGifDialog;
import app.dialogs.DeleteConfirmDialog;
import app.dialogs.FileChooserDialog;
import app.dialogs.FilePropertyDialog;
import app.dialogs.GifConfigDialog;
import app.dialogs.PathPickerDialog2;
import app.httpserver.FileStreamServer;
import app.item.FileItem2;
import app.item.MusicFile;
import app.item.ZipEntry2;
import app.media.MediaStoreFile;
import app.model.ItemCallback;
import app.model.ListPopup;
import app.model.PathMenu;
import app.model.FloatWindowManager;
import app.model.TaskContext;
import app.cast.CastManager2;
import app.talretro.StringIds;
import app.playlist.ui.MusicPlugin;
import app.playlist.ui.PlaylistDialog;
import app.playlist.ui.RingtoneUtils;
import app.source.LocalFile;
import app.task.CopyTask;
import app.task.DeleteTask;
import app.util2.AndroidUtils;
import app.util2.PathUtils2;
import app.util2.BinaryBundle;
import app.util2.DeviceUtils;
import app.util2.DisplayUtil;
import app.util2.FileTypes;
import app.util2.FileUtils;
import app.util2.LocaleUtils;
import app.util2.LogUtil;
import app.util2.PluginLibManager;
import app.util2.ResourceUtil;
import app.util2.RootShell;
import app.util2.ShareUtils;
import android.graphics.Bitmap;
import android.widget.Toast;
import app.util2.ToastUtils;
import app.util2.TypedMap;
import app.util2.ViewDimens;
import bookmark.BookmarkManager;
import file.filter.IgnoreList;
import task.archive.CompressTask;
import task.archive.DecompressTask;
import task.archive.MultiDecompressTask;
import com.galnono.android.galnono.fvvideoplayer.R;

/**
 * Toolbar items are built once and cached; the menu never rebuilds them per selection and instead
 * relies on each item's isAvailable. The context given to the constructor is used for dialogs that
 * take this.context, while several other dialogs are created with FooApp.context.
 */
public class FileActionMenu extends AbsMultiMenuWidget {
    protected Context context;
    /**
     * Cached MenuItem2 list, null until buildMenuItems first calls initToolbarItems; after that
     * the same list object is returned for every selection.
     */
    protected List toolbarItems;

    public FileActionMenu(Context context) {
        this.context = context;
    }

    /**
     * Opens the compression dialog for the current selection. With exactly one item the suggested
     * archive name is that item's name without extension, for example photos.tar gives photos;
     * with several items null is passed as the default name.
     */
    private void compressFiles(TaskContext uiCtx) {
        List<FileItem2> list = (List<FileItem2>) this.menuModel.getSelectedItems();
        // An empty or null selection stops here with a toast, so the list.get(0) below only runs
        // when the list has at least one element.
        if (list == null || list.size() == 0) {
            ToastUtils.show(StringIds.no_file_selected, Toast.LENGTH_LONG);
            return;
        }
        String defaultName = null;
        if (list.size() <= 1) {
            defaultName = PathUtils2.getName(list.get(0).getPath2());
        }
        if (defaultName != null) {
            defaultName = PathUtils2.stripExtension(defaultName);
        }

        // The dialog starts in the folder currently shown by the listing and gets the caller's UI
        // context.
        final ZipCompressDialog compressDialog = new ZipCompressDialog(FooApp.context, ResourceUtil.getString(StringIds.compress), this.menuModel.getCurrentPath(), defaultName, uiCtx);
        compressDialog.setPositiveButton(StringIds.compress, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String zipPath = compressDialog.getTargetPath();
                File f = new File(zipPath);
                // If a file already exists at the chosen target path the click returns without
                // dismissing the dialog or starting a task, so the user stays in the dialog and
                // can pick another name.
                if (f.exists()) {
                    return;
                }

                String password = compressDialog.getPassword();
                List<String> paths = new ArrayList();
                // Paths are collected in list order as strings and handed to CompressTask together
                // with the password read from the dialog.
                if (list != null && list.size() != 0) {
                    for (int i = 0; i < list.size(); i++) {
                        paths.add(list.get(i).getPath2());
                    }
                    // The task is bound to the UI context of the window holding the clicked
                    // button, looked up from the view, not to the uiCtx the dialog was built with.
                    final TaskContext viewContext = FloatWindowManager.getUICreatorOf(view);
                    final CompressTask task = new CompressTask(zipPath, paths, password, viewContext);
                    // The dialog is dismissed and the listing refreshed before the task runs; the
                    // finish listener refreshes again with refresh(true) once the task ends.
                    compressDialog.dismiss();
                    FileActionMenu.this.menuModel.refresh();
                    task.addTaskStatusChangeListener(new TaskStatusListener() {
                        @Override
                        public void onTaskStatusChanged(BaseTask bt, int oldStatus, int status) {
                            // Only the finished status produces feedback: success shows the task's
                            // success title, a result code of 1 shows task_cancel, and any other
                            // failure shows the task's failed title.
                            if (status == BaseTask.TASK_STATUS_FINISH) {
                                if (bt.isSucceed()) {
                                    ToastUtils.show(bt.getSuccessTitle(), Toast.LENGTH_LONG);
                                } else if (bt.getTaskResult().code == 1) {
                                    ToastUtils.show(ResourceUtil.getString(StringIds.task_cancel), Toast.LENGTH_LONG);
                                } else {
                                    ToastUtils.show(bt.getFailedTitle(), Toast.LENGTH_LONG);
                                }
                                // The refresh is posted to mainHandler so it runs on that
                                // handler's thread whatever thread reports the status change.
                                FooApp.mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        FileActionMenu.this.menuModel.refresh(true);
                                    }
                                });
                            }
                        }
                    });
                    // The library check and the start run on workHandler, so task.start is called
                    // either from that thread or later from the download callback.
                    FooApp.workHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // As in decompressFiles, a library version of 0 or below triggers
                            // the download. The task is built first and started only
                            // once the library reports a positive version. Without fvutils
                            // (its JNI side) it is asked for as when absent.
                            if (!NativeUtils.isLoaded() || NativeUtils.getCompressLibVersion() <= 0) {
                                PluginLibManager.downloadLib("zipLib", false, false, new DataCallback() {
                                    @Override
                                    public void onData(Object result, Object extra) {
                                        // When extra is false the callback does nothing, so the
                                        // task built above is never started and no toast is shown.
                                        if (((Boolean) extra).booleanValue()) {
                                            int libVersion = NativeUtils.getCompressLibVersion();
                                            // A positive version is stored in the zipLibVersion
                                            // preference before the waiting task starts; otherwise
                                            // -1 is stored and the downloaded library files are
                                            // deleted.
                                            if (libVersion > 0) {
                                                AppSettings2.getInstance().setIntPref("zipLibVersion", libVersion);
                                                task.start();
                                            } else {
                                                AppSettings2.getInstance().setIntPref("zipLibVersion", -1);
                                                PluginLibManager.deleteLibFiles("zipLib");
                                                // After a load that still reports no positive
                                                // version, a result that is Boolean true triggers
                                                // one more download with the third argument set to
                                                // true, passing this same callback, so its outcome
                                                // is handled again by these branches; any other
                                                // result shows load_error.
                                                if (!(result instanceof Boolean) || !((Boolean) result).booleanValue()) {
                                                    ToastUtils.show(StringIds.load_error, Toast.LENGTH_LONG);
                                                } else {
                                                    PluginLibManager.downloadLib("zipLib", false, true, this, AndroidUtils.getActiveController());
                                                }
                                            }
                                        }
                                    }
                                }, viewContext);
                                return;
                            }
                            task.start();
                        }
                    });
                    return;
                }
                // Reached only when the captured list is empty at click time; the user gets
                // no_file_selected and the dialog closes.
                ToastUtils.show(StringIds.no_file_selected, Toast.LENGTH_LONG);
                compressDialog.dismiss();
            }
        });
        compressDialog.setNegativeButton(StringIds.button_cancel, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                compressDialog.dismiss();
            }
        });
        compressDialog.show();
    }

    /**
     * Extracts several archives into one folder chosen in the dialog. If the native library is not
     * loaded or reports version 0 or below, ensureZipLibThen fetches zipLib and this method is
     * called again from the main handler, so the dialog only opens once a positive version is
     * reported. The list must hold at least one item, because the dialog's default target is the
     * parent folder of the first archive.
     */
    private void decompressFiles(final List<FileItem2> list, final TaskContext uiCtx) {
        if (!NativeUtils.isLoaded() || NativeUtils.getCompressLibVersion() <= 0) {
            ensureZipLibThen(new Runnable() {
                @Override
                public void run() {
                    decompressFiles(list, uiCtx);
                }
            }, uiCtx);
            return;
        }
        final ZipExtractDialog extractDialog = new ZipExtractDialog(FooApp.context, ResourceUtil.getString(StringIds.decompress), PathUtils2.getParentPath(list.get(0).getPath2()), uiCtx);
        extractDialog.setPositiveButton(StringIds.button_confirm, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                extractDialog.dismiss();
                String unzipPath = extractDialog.getSelectedTargetPath();
                String charset = extractDialog.getCharset();
                // One MultiDecompressTask handles every archive in the list with the same target
                // folder and the charset chosen in the dialog.
                MultiDecompressTask task = new MultiDecompressTask(list, unzipPath, charset, uiCtx);
                task.addTaskStatusChangeListener(new TaskStatusListener() {
                    @Override
                    public void onTaskStatusChanged(BaseTask bt, int oldStatus, int status) {
                        if (status == BaseTask.TASK_STATUS_FINISH) {
                            if (bt.isSucceed()) {
                                ToastUtils.show(bt.getSuccessTitle(), Toast.LENGTH_LONG);
                            } else if (bt.getTaskResult().code == 1) {
                                ToastUtils.show(ResourceUtil.getString(StringIds.task_cancel), Toast.LENGTH_LONG);
                            } else {
                                ToastUtils.show(bt.getFailedTitle(), Toast.LENGTH_LONG);
                            }
                            FooApp.mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    FileActionMenu.this.menuModel.refresh(true);
                                }
                            });
                        }
                    }
                });
                // The listing is refreshed once before the task starts and again with
                // refresh(true) from the finish listener.
                FileActionMenu.this.menuModel.refresh();
                task.start();
            }
        });
        extractDialog.setNegativeButton(StringIds.button_cancel, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                extractDialog.dismiss();
            }
        });
        extractDialog.show();
    }

    /**
     * Opens a single archive and, if that works, shows the extract dialog with the charset the
     * opened entry reports. A failed open is classified by an integer parsed from the exception
     * message: -5 fetches zipLib and retries, -2 or -3 ask for a password and retry with it, and
     * any other code ends with a toast.
     */
    final void extractArchive(final FileItem2 file, final String password, final TaskContext uiCtx) {
        String path = null;
        final ZipEntry2 zipEntry;
        try {
            // The path is turned into an archive URI and opened with the given password; the first
            // call from the menu passes null as the password.
            zipEntry = ZipEntry2.open(ZipEntry2.toZipUri(file.getPath2()), password, null);
        } catch (Exception e) {
            // The exception message is parsed as a decimal integer; a message that is not a number
            // makes parseInt throw NumberFormatException out of this method.
            int zipCode = Integer.parseInt(e.getMessage());
            if (zipCode == -5) {
                // The retry runs the whole method again from the main handler after the library
                // reports a positive version, with the same file and password.
                ensureZipLibThen(new Runnable() {
                    @Override
                    public void run() {
                        extractArchive(file, password, uiCtx);
                    }
                }, uiCtx);
                return;
            } else if (zipCode == -2 || zipCode == -3) {
                // The password prompt reuses the caller's UI context, so it appears in the same
                // window as the menu.
                final EditTextDialog input = new EditTextDialog(FooApp.context, ResourceUtil.getString(StringIds.password), uiCtx);
                if (!DeviceUtils.isMiui10Plus()) {
                    // setInputType takes Android InputType flags; on MIUI 10 and later this call
                    // is skipped and the field keeps its default input type.
                    input.getEditText().setInputType(129);
                }
                input.setPositiveButton(StringIds.button_confirm, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final String enteredPassword = input.getText();
                        // An empty entry shows wrong_password and leaves the prompt open for
                        // another try.
                        if (AndroidUtils.isEmpty(enteredPassword)) {
                            ToastUtils.show(StringIds.wrong_password, Toast.LENGTH_LONG);
                        } else {
                            // A non-empty entry schedules a fresh extractArchive call with that
                            // password on the main handler; if the archive rejects it again, the
                            // same codes lead back to this prompt.
                            FooApp.mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    FileActionMenu.this.extractArchive(file, enteredPassword, uiCtx);
                                }
                            });
                            input.dismiss();
                        }
                    }
                });
                input.setNegativeButton(StringIds.button_cancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        input.dismiss();
                    }
                });
                input.show();
                return;
            } else {
                if (file != null) {
                    path = file.getPath2();
                }
                // For any other code the message depends on the path: on Android 11 (API R) and
                // newer, a path containing /Android/data/ gets permission_denied, everything else
                // gets can_not_open_file. For example /storage/emulated/0/Android/data/x/a.zip
                // gives permission_denied on API 30 and can_not_open_file on API 29; a null path
                // also gives can_not_open_file.
                if (path == null || AndroidVersion.getSdkInt() < Build.VERSION_CODES.R || !path.contains("/Android/data/")) {
                    ToastUtils.show(StringIds.can_not_open_file, Toast.LENGTH_LONG);
                    return;
                } else {
                    ToastUtils.show(StringIds.permission_denied, Toast.LENGTH_LONG);
                    return;
                }
            }
        }
        // Unlike decompressFiles, this dialog gets the archive path itself and the charset
        // detected by the opened entry as its starting values.
        final ZipExtractDialog extractDialog = new ZipExtractDialog(FooApp.context, ResourceUtil.getString(StringIds.decompress), file.getPath2(), zipEntry.getCharset(), uiCtx);
        extractDialog.setPositiveButton(StringIds.button_confirm, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                extractDialog.dismiss();
                String unzipPath = extractDialog.getSelectedTargetPath();
                String charset = extractDialog.getCharset();
                // The charset is set on the entry, and the task gets null. The task reads through
                // the entry's file descriptor.
                zipEntry.setCharset(charset);
                DecompressTask task = new DecompressTask(zipEntry.getFd(), unzipPath, null, uiCtx);
                task.addTaskStatusChangeListener(new TaskStatusListener() {
                    @Override
                    public void onTaskStatusChanged(BaseTask bt, int oldStatus, int status) {
                        if (status == BaseTask.TASK_STATUS_FINISH) {
                            // The entry is closed when the task finishes, whatever the outcome,
                            // and also when the dialog is cancelled; while the task runs it stays
                            // open because the task reads through its file descriptor.
                            zipEntry.close();
                            if (bt.isSucceed()) {
                                ToastUtils.show(bt.getSuccessTitle(), Toast.LENGTH_LONG);
                            } else if (bt.getTaskResult().code == 1) {
                                ToastUtils.show(ResourceUtil.getString(StringIds.task_cancel), Toast.LENGTH_LONG);
                            } else {
                                ToastUtils.show(bt.getFailedTitle(), Toast.LENGTH_LONG);
                            }
                            FooApp.mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    FileActionMenu.this.menuModel.refresh(true);
                                }
                            });
                        }
                    }
                });
                FileActionMenu.this.menuModel.refresh();
                task.start();
            }
        });
        extractDialog.setNegativeButton(StringIds.button_cancel, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                extractDialog.dismiss();
                zipEntry.close();
            }
        });
        extractDialog.show();
    }

    /**
     * Confirms and deletes the current selection. The current path and selection are captured
     * before the dialog opens, and that same captured list is given to the dialog, the DeleteTask
     * and the listeners that update the listing, so later navigation does not change which folder
     * is updated.
     */
    private void deleteFiles(final TaskContext uiCtx) {
        final String backupCurPath = this.menuModel.getCurrentPath();
        final List<FileItem2> backupList = (List<FileItem2>) this.menuModel.getSelectedItems();
        DeleteConfirmDialog dialog = new DeleteConfirmDialog(this.context, ResourceUtil.getString(StringIds.action_delete), uiCtx);
        dialog.setFiles(backupList);
        dialog.setPositiveButton(StringIds.button_confirm, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listing is refreshed as soon as the user confirms, before the task starts;
                // task.start is called before the dialog is dismissed.
                FileActionMenu.this.menuModel.refresh();
                final DeleteTask task = new DeleteTask(backupList, null, true, uiCtx);
                task.addTaskStatusChangeListener(new TaskStatusListener() {
                    @Override
                    public void onTaskStatusChanged(BaseTask bt, int oldStatus, int status) {
                        if (status == BaseTask.TASK_STATUS_FINISH) {
                            // On success the removed files are reported to menuHolder under the
                            // captured parent path and broadcast with code 101; the return skips
                            // the folder reload that failures get below.
                            if (bt.isSucceed()) {
                                ToastUtils.show(task.getSuccessTitle(), Toast.LENGTH_LONG);
                                AndroidUtils.postToMain(new Runnable() {
                                    @Override
                                    public void run() {
                                        FileActionMenu.this.menuHolder.onFilesRemoved(backupCurPath, (List) backupList);
                                    }
                                });
                                TypedMap params = new TypedMap();
                                params.putValue("parent_path", backupCurPath);
                                params.putValue("files", backupList);
                                params.putValue("ignore_wrapper_obj", FileActionMenu.this.menuHolder);
                                FooApp.WebWidgetHelper.setItemData(101, params);
                                return;
                            }
                            // A result code of 1 shows task_cancel; other failures show the task's
                            // failed title, followed by a space, colon, space and the error
                            // message when BaseTask.getErrorMessage returns non-empty text.
                            if (bt.getTaskResult().code == 1) {
                                ToastUtils.show(ResourceUtil.getString(StringIds.task_cancel), Toast.LENGTH_LONG);
                            } else {
                                String errMsg = BaseTask.getErrorMessage(bt.getTaskResult());
                                if (!TextUtils.isEmpty(errMsg)) {
                                    ToastUtils.show(task.getFailedTitle() + " : " + errMsg, Toast.LENGTH_LONG);
                                } else {
                                    ToastUtils.show(task.getFailedTitle(), Toast.LENGTH_LONG);
                                }
                            }
                            // After a cancel or failure the captured folder is reloaded through
                            // onPathChanged instead of removing items one by one.
                            AndroidUtils.postToMain(new Runnable() {
                                @Override
                                public void run() {
                                    FileActionMenu.this.menuHolder.onPathChanged(backupCurPath);
                                }
                            });
                        }
                    }
                });
                task.start();
                dialog.dismiss();
            }
        });
        dialog.setDefaultNegativeButton();
        dialog.show();
    }

    /**
     * Opens the file plugin at the parent folder of the item, for example /sdcard/Music for
     * /sdcard/Music/a.mp3.
     */
    private void openFolder(FileItem2 file) {
        TypedMap params = new TypedMap();
        params.putValue("url", PathUtils2.getParentPath(file.getPath2()));
        FooApp.WebWidgetHelper.openPlugin("file", params);
    }

    /**
     * Renames one item through FileActions.showRenameDialog or several through showRenameMenu; an
     * empty list does nothing. In both cases the first callback refreshes the menu model and the
     * second publishes the change with code 103 under the path captured at the start of the call.
     */
    private void renameFiles(final TaskContext uiCtx, final List<FileItem2> list, final FilePropertyDialog propertyDlg) {
        final String currentPath = this.menuModel.getCurrentPath();
        if (list.size() == 1) {
            final FileItem2 f = list.get(0);
            FileActions.showRenameDialog(this.context, f, uiCtx, new Runnable() {
                @Override
                public void run() {
                    FileActionMenu.this.menuModel.refresh();
                }
            }, new Runnable() {
                @Override
                public void run() {
                    // Only the single-item route tells menuHolder about the updated item before
                    // broadcasting.
                    FileActionMenu.this.menuHolder.onItemUpdated(currentPath, f);
                    // When called from the properties dialog and that dialog is still showing, it
                    // is given a new one-item list holding the same FileItem2 object so it shows
                    // the renamed item.
                    if (propertyDlg != null && propertyDlg.isShowing()) {
                        List<FileItem2> fs = new ArrayList();
                        fs.add(f);
                        propertyDlg.setFiles(fs);
                    }
                    TypedMap params = new TypedMap();
                    params.putValue("parent_path", currentPath);
                    List<FileItem2> fsNew = new ArrayList();
                    fsNew.add(f);
                    params.putValue("files", fsNew);
                    params.putValue("ignore_wrapper_obj", FileActionMenu.this.menuHolder);
                    FooApp.WebWidgetHelper.setItemData(103, params);
                }
            });
        } else if (list.size() > 1) {
            FileActions.showRenameMenu(this.context, list, currentPath, uiCtx, new Runnable() {
                @Override
                public void run() {
                    FileActionMenu.this.menuModel.refresh();
                }
            }, new Runnable() {
                @Override
                public void run() {
                    // The multi-item route sends no ignore_wrapper_obj and calls no menuHolder
                    // method, unlike the single-item route above.
                    TypedMap params = new TypedMap();
                    params.putValue("parent_path", currentPath);
                    params.putValue("files", list);
                    FooApp.WebWidgetHelper.setItemData(103, params);
                }
            });
        }
    }

    /**
     * Returns true only when every item is a LocalFile, and true for an empty list; canCompress
     * uses it so compression is offered only when this holds.
     */
    private boolean allFromArchive(List<FileItem2> list) {
        for (FileItem2 file : list) {
            if (!(file instanceof LocalFile)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Applies one type test to every item: flag 0 tests for APK files, flag 393217 for archive
     * files, and any other flag makes the result false for a non-empty list. An empty list returns
     * true for every flag, and the loop keeps running after the first false without changing the
     * result.
     */
    private boolean allHaveFlag(List<FileItem2> list, int flag) {
        boolean ret = true;
        for (FileItem2 file : list) {
            if (flag == 0) {
                ret = ret && FileTypes.isApkFile(file.getPath2());
            } else if (flag == 393217) {
                ret = ret && FileTypes.isArchiveFile(file.getPath2());
            } else {
                ret = false;
            }
        }
        return ret;
    }

    /**
     * Gathers plain files below root into result, depth first, and stops each level's loop once
     * result holds 100 entries. The size is checked before each child, so calls that start below
     * 100 leave at most 100 entries. An exception while listing or checking a child ends only that
     * level's walk and keeps entries already added.
     */
    final void collectFiles(List<FileItem2> result, FileItem2 root) {
        try {
            List<FileItem2> children = root.listAll();
            for (int i = 0; children != null && i < children.size() && result.size() < 100; i++) {
                if (children.get(i).isDirectory2()) {
                    collectFiles(result, children.get(i));
                } else {
                    result.add(children.get(i));
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Downloads zipLib and, once the native side reports a positive compression version, stores it
     * in zipLibVersion and posts onReady to the main handler. A non-positive version stores -1 and
     * deletes the library files; then a Boolean true result starts one more download with this
     * same callback, and anything else shows load_error. When extra is false nothing runs, so
     * onReady is not called.
     */
    private void ensureZipLibThen(final Runnable onReady, final TaskContext uiCtx) {
        PluginLibManager.downloadLib("zipLib", false, false, new DataCallback() {
            @Override
            public void onData(Object result, Object extra) {
                if (((Boolean) extra).booleanValue()) {
                    int libVersion = NativeUtils.getCompressLibVersion();
                    if (libVersion > 0) {
                        AppSettings2.getInstance().setIntPref("zipLibVersion", libVersion);
                        FooApp.mainHandler.post(onReady);
                        return;
                    }
                    AppSettings2.getInstance().setIntPref("zipLibVersion", -1);
                    PluginLibManager.deleteLibFiles("zipLib");
                    if (!(result instanceof Boolean) || !((Boolean) result).booleanValue()) {
                        ToastUtils.show(StringIds.load_error, Toast.LENGTH_LONG);
                        return;
                    }
                    PluginLibManager.downloadLib("zipLib", false, true, this, uiCtx);
                }
            }
        }, uiCtx);
    }

    /**
     * Shares the selection through the system share sheet, passing fromLongClick on to
     * ShareUtils.shareIntentVia. A remote first item means the selection is first copied into
     * StoragePaths.tmpDir and the copy of the first item is shared; otherwise folders are expanded
     * on workHandler and a share intent is built from the collected files. A null or empty
     * selection does nothing.
     */
    private void shareFiles(View view, boolean fromLongClick) {
        List<FileItem2> list = (List<FileItem2>) this.menuModel.getSelectedItems();
        if (list != null && list.size() != 0) {
            if (PathUtils2.isRemotePath(list.get(0).getPath2())) {
                // For a remote selection the share button is only available with one item that is
                // not a folder, so the first item is the whole selection copied here.
                final CopyTask withTask = new CopyTask(list, FileItem2.create(StoragePaths.tmpDir), FloatWindowManager.getUICreatorOf(view));
                withTask.resetCopyEngine();
                withTask.addTaskStatusChangeListener(new TaskStatusListener() {
                    @Override
                    public void onTaskStatusChanged(BaseTask bt, int oldStatus, int status) {
                        if (status == BaseTask.TASK_STATUS_FINISH) {
                            // Only result code 0 leads to sharing; the shared path is tmpDir, a
                            // slash and the item's name, so a remote file named a.pdf is shared
                            // from tmpDir/a.pdf. A null intent from buildSendIntent ends without a
                            // message.
                            if (bt.getTaskResult().code == 0) {
                                String shareFile = StoragePaths.tmpDir + "/" + PathUtils2.getName(list.get(0).getPath2());
                                final Intent it = AndroidUtils.buildSendIntent(FooApp.context, shareFile);
                                if (it != null) {
                                    FooApp.mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            ShareUtils.shareIntentVia(it, true, ResourceUtil.getString(StringIds.action_share_via), fromLongClick, FileActionMenu.this.modelListener);
                                        }
                                    });
                                    return;
                                }
                                return;
                            }
                            // Any other finished result shows the action_download and task_fail
                            // texts joined by a hyphen.
                            ToastUtils.show(ResourceUtil.getString(StringIds.action_download) + "-" + ResourceUtil.getString(StringIds.task_fail), Toast.LENGTH_LONG);
                        }
                    }
                });
                withTask.start();
                return;
            }
            // Folder expansion runs on workHandler, and only the share sheet itself is posted back
            // to the main handler.
            FooApp.workHandler.post(new Runnable() {
                @Override
                public void run() {
                    List<FileItem2> files = new ArrayList();
                    for (int i = 0; i < list.size(); i++) {
                        if (list.get(i).isDirectory2()) {
                            FileActionMenu.this.collectFiles(files, list.get(i));
                        } else {
                            files.add(list.get(i));
                        }
                    }
                    // More than 100 files shows share_too_many_files and none shows
                    // no_file_selected. For example 120 selected plain files are refused, while
                    // one selected folder holding 300 files yields 100 entries from collectFiles
                    // and is shared.
                    if (files.size() > 100) {
                        ToastUtils.show(StringIds.share_too_many_files, Toast.LENGTH_LONG);
                    } else if (files.size() == 0) {
                        ToastUtils.show(StringIds.no_file_selected, Toast.LENGTH_LONG);
                    } else {
                        final Intent it = AndroidUtils.buildShareIntent(files);
                        if (it != null) {
                            FooApp.mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    ShareUtils.shareIntentVia(it, true, ResourceUtil.getString(StringIds.action_share_via), fromLongClick, FileActionMenu.this.modelListener);
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    /**
     * Picks a destination with PathPickerDialog2 and copies or moves the selection there, or turns
     * it into a note or clipboard entries. The picker's starting folder depends on the current
     * listing, and its extra menu is enabled only for a copy, not a move, of a selection without
     * folders taken from a local or media listing.
     */
    protected void copyOrMoveTo(final boolean isMove, final TaskContext uiCtx) {
        final String currentPath = this.menuModel.getCurrentPath();
        final List<FileItem2> selection = (List<FileItem2>) this.menuModel.getSelectedItems();
        // sdcardPath is the start for any listing not matched below, such as a remote one.
        String initialPath = StoragePaths.sdcardPath;
        boolean enableMenu = false;
        if (PathUtils2.isLocalPath(currentPath)) {
            initialPath = StoragePaths.reservedPath;
            if (initialPath == null) {
                initialPath = currentPath;
            }
            if (initialPath != null && initialPath.startsWith("localsearchall://")) {
                initialPath = StoragePaths.sdcardPath;
            }
            enableMenu = !isMove && containsNoFolders(selection);
        } else if ("app://backed".equals(currentPath)) {
            initialPath = AppSettings2.getInstance().getBackupLocation();
        } else if ("pic://".equals(currentPath) || "music://".equals(currentPath) || "video://".equals(currentPath) || "book://".equals(currentPath) || "apk://".equals(currentPath) || "album://".equals(currentPath)) {
            initialPath = StoragePaths.reservedPath;
            if (initialPath == null) {
                initialPath = StoragePaths.sdcardPath;
            }
            if (initialPath != null && initialPath.startsWith("localsearchall://")) {
                initialPath = StoragePaths.sdcardPath;
            }
            enableMenu = !isMove && containsNoFolders(selection);
        }
        final String mediaOriginalPath = initialPath;
        PathPickerDialog2 dialog = new PathPickerDialog2(this.context, mediaOriginalPath, uiCtx);
        dialog.setTitle(this.context.getString(isMove ? StringIds.action_move_to : StringIds.action_copy_to));
        dialog.setMenuEnabled(enableMenu);
        // Cloud folders are expanded in the picker's popup menu when the dialog provides one.
        PathMenu it = dialog.getPopupMenu();
        if (it != null) {
            it.setExpandCloudFolders(true);
        }
        dialog.setListener(new PathPickerDialog2.OnPathChosenListener() {
            @Override
            public void onPathChosen(final String pathDst) {
                final boolean isMediaDir;
                try {
                    // The listing refreshes as soon as a destination is chosen, before any copy
                    // work starts.
                    FileActionMenu.this.menuModel.refresh();
                    if ("note://".equals(pathDst)) {
                        new BaseTask(uiCtx) {
                            @Override
                            protected boolean task() {
                                List segments = NoteContentUtils.buildSegments(selection);
                                FVNoteItem note = new FVNoteItem();
                                note.setContent(NoteContentUtils.toPlainText(segments));
                                note.createTime = System.currentTimeMillis();
                                note.save();
                                ToastUtils.show(ResourceUtil.getFormattedString(StringIds.file_create_success, ResourceUtil.getString(StringIds.note)), Toast.LENGTH_LONG);
                                return true;
                            }
                        }.start();
                    } else if ("clipboard://".equals(pathDst)) {
                        for (FileItem2 file : selection) {
                            FVClipboardItem item = new FVClipboardItem();
                            item.textOrUri = file.getPath2();
                            item.type = 2;
                            item.createTime = System.currentTimeMillis();
                            item.save();
                        }
                        ToastUtils.show(ResourceUtil.getFormattedString(StringIds.file_create_success, ResourceUtil.getString(StringIds.clipboard)), Toast.LENGTH_LONG);
                    } else {
                        // A real destination is stored in StoragePaths.reservedPath, which the
                        // next picker starts from for local and media listings, and in the
                        // last_copy2_dir preference.
                        StoragePaths.reservedPath = pathDst;
                        AppSettings2.getInstance().setStringPref("last_copy2_dir", pathDst);
                        // isMediaDir is true when the current listing is a music, video, picture,
                        // book, APK or album path; it decides which of the two callbacks below
                        // reloads the listing.
                        isMediaDir = PathUtils2.isMusicPath(currentPath) || PathUtils2.isVideoPath(currentPath) || PathUtils2.isPicturePath(currentPath) || PathUtils2.isBookPath(currentPath) || PathUtils2.isApkPath(currentPath) || PathUtils2.isAlbumPath(currentPath);
                        // In the first callback a move from a non-media listing reloads the
                        // current folder; both callbacks broadcast code 104 for the destination,
                        // the second after a 200 ms delay and, for media listings, after reloading
                        // the current path.
                        FileActions.runCopyMoveTask(selection, FileItem2.create(pathDst), isMove, uiCtx, new Runnable() {
                            @Override
                            public void run() {
                                if (!isMediaDir) {
                                    if (isMove) {
                                        FileActionMenu.this.menuHolder.onPathChanged(currentPath);
                                    }
                                }
                                TypedMap params = new TypedMap();
                                params.putValue("parent_path", pathDst);
                                params.putValue("files", selection);
                                params.putValue("ignore_wrapper_obj", FileActionMenu.this.menuHolder);
                                FooApp.WebWidgetHelper.setItemData(104, params);
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                final TypedMap params = new TypedMap();
                                params.putValue("parent_path", pathDst);
                                params.putValue("files", selection);
                                params.putValue("ignore_wrapper_obj", FileActionMenu.this.menuHolder);
                                FooApp.mainHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (isMediaDir) {
                                            FileActionMenu.this.menuHolder.onPathChanged(currentPath);
                                        }
                                        FooApp.WebWidgetHelper.setItemData(104, params);
                                    }
                                }, 200);
                            }
                        });
                    }
                } catch (Exception e) {
                    // Any exception while handling the choice is printed, logged under the
                    // FileMultiMenuProvider tag and reported with task_fail.
                    e.printStackTrace();
                    LogUtil.logErrorThrowable("FileMultiMenuProvider", "showCopyToDialog->onFolderSelected() " + e.getMessage(), e);
                    ToastUtils.show(FileActionMenu.this.context.getString(StringIds.task_fail), Toast.LENGTH_LONG);
                }
            }
        });
        // An item created inside the picker is added to the open listing when menuHolder is set,
        // and is always broadcast with code 102 under its parent path.
        dialog.setFileCreatedListener(new FileChooserDialog.OnFileCreatedListener() {
            @Override
            public void onFileCreated(String parentPath, FileItem2 file) {
                if (FileActionMenu.this.menuHolder != null) {
                    List<FileItem2> files = new ArrayList();
                    files.add(file);
                    FileActionMenu.this.menuHolder.onFilesAdded(parentPath, (List) files);
                }
                TypedMap params = new TypedMap();
                params.putValue("parent_path", parentPath);
                List<FileItem2> added = new ArrayList();
                added.add(file);
                params.putValue("files", added);
                params.putValue("ignore_wrapper_obj", FileActionMenu.this.menuHolder);
                FooApp.WebWidgetHelper.setItemData(102, params);
            }
        });
        dialog.setShowHidden(true);
        dialog.show();
    }

    /**
     * Chooses how a GIF is made from a video. Below Android 4.3 (JELLY_BEAN_MR2) GifConfigDialog
     * opens directly. Otherwise a video shorter than 20000 ms opens VideoToGifDialog at once, and
     * a longer one gets a two-option list where option 0 opens VideoToGifDialog and option 1
     * GifConfigDialog; a 12 s clip skips the choice, a 45 s clip shows it.
     */
    protected void createGif(final String path, final TaskContext uiCtx) {
        if (AndroidVersion.getSdkInt() < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            new GifConfigDialog(path, uiCtx).show();
            return;
        }
        // short videos always use every frame
        if (FileUtils.getMediaDuration(path) < 20000L) {
            new VideoToGifDialog(path, uiCtx).show();
            return;
        }
        final ChoiceDialog dialog = new ChoiceDialog(this.context, uiCtx);
        dialog.setShowRadio(false);
        List<String> options = new ArrayList();
        options.add(ResourceUtil.getString(StringIds.gif_create_all_frames));
        options.add(ResourceUtil.getString(StringIds.gif_create_key_frames));
        dialog.setSingleChoiceItems(options, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int option) {
                dialog.dismiss();
                if (option == 0) {
                    new VideoToGifDialog(path, uiCtx).show();
                    return;
                }
                new GifConfigDialog(path, uiCtx).show();
            }
        });
        dialog.show();
    }

    /**
     * Builds the overflow list by testing each action's condition in a fixed order, shows it as a
     * ListPopup anchored at the button, and dispatches the tapped entry by comparing its text with
     * the labels built here. Because matching is by text, the labels must differ from one another
     * for each entry to reach its own branch.
     */
    public void showMoreMenu(final View view) {
        List<String> items = new ArrayList();
        final String propertyText = ResourceUtil.getString(StringIds.property);
        int top = StringIds.top;
        ResourceUtil.getString(top);
        ResourceUtil.getString(StringIds.button_cancel);
        boolean debugMode = StoragePaths.debugMode;
        ResourceUtil.getString(top);
        final String openFolderText = ResourceUtil.getString(StringIds.action_open_folder);
        final String openAsText = ResourceUtil.getString(StringIds.open_as);
        final String favoriteText = ResourceUtil.getString(StringIds.favorite);
        final String installText = ResourceUtil.getString(StringIds.menu_install);
        final String compressText = ResourceUtil.getString(StringIds.compress);
        final String decompressText = ResourceUtil.getString(StringIds.decompress);
        final String newGifText = ResourceUtil.getString(StringIds.new_gif);
        final String resolutionText = ResourceUtil.getString(StringIds.picture_resolution);
        final String slideText = ResourceUtil.getString(StringIds.action_slide);
        int addTo = StringIds.add_to;
        final String ignoreListText = ResourceUtil.getFormattedString(addTo, ResourceUtil.getString(StringIds.ignore_list));
        final String playlistText = ResourceUtil.getFormattedString(addTo, ResourceUtil.getString(StringIds.playlist));
        final String playText = ResourceUtil.getString(StringIds.action_play);
        final String ringtoneText = ResourceUtil.getString(StringIds.set_as_ringtone);
        // In a Chinese locale the two words are joined without a space, elsewhere with one.
        final String shortcutText = ResourceUtil.getString(StringIds.action_add) + (LocaleUtils.isChineseLocale() ? "" : " ") + ResourceUtil.getString(StringIds.shortcut);
        final String editText = ResourceUtil.getString(StringIds.action_edit);
        final String exportAudioText = ResourceUtil.getString(StringIds.export_audio);
        final String castText = ResourceUtil.getString(StringIds.cast_title);
        // The popup is created from the UI context of the window holding the button, so it appears
        // in that window.
        final ListPopup popup = FloatWindowManager.getUICreatorOf(view).create(this.context);
        final List<FileItem2> selected = (List<FileItem2>) this.menuModel.getSelectedItems();
        // An empty selection returns before anything is shown; every later check may therefore
        // read the first item.
        if (selected.size() <= 0) {
            return;
        }
        items.add(propertyText);
        // When FooApp.restricted is set the open-folder, favorite and open-as entries are left
        // out.
        if (selected.size() == 1 && !FooApp.restricted) {
            items.add(openFolderText);
        }
        if (selected.size() > 0 && !FooApp.restricted) {
            items.add(favoriteText);
        }
        if (selected.size() == 1 && !FooApp.restricted && !selected.get(0).isDirectory2()) {
            items.add(openAsText);
        }
        // Install appears only when every selected item passes the APK test of allHaveFlag with
        // flag 0.
        if (allHaveFlag(selected, 0)) {
            items.add(installText);
        }
        // Compress and decompress have separate rules: a single archive gets only decompress,
        // while several archives can get both.
        if (canCompress(selected)) {
            items.add(compressText);
        }
        if (canDecompress(selected)) {
            items.add(decompressText);
        }
        // A selection of only local images offers a new GIF, and with two or more images also a
        // slideshow.
        if (FileTypes.allLocalImages(selected, false)) {
            items.add(newGifText);
            if (selected.size() >= 2) {
                items.add(slideText);
            }
        }
        // Resolution is offered for one local image, video or GIF, judged by its title.
        if (selected.size() == 1 && PathUtils2.isLocalPath(selected.get(0).getPath2())
                && (FileTypes.isImageFile(selected.get(0).getTitle2()) || FileTypes.isVideoFile(selected.get(0).getTitle2()) || FileTypes.isGifFile(selected.get(0).getTitle2()))) {
            items.add(resolutionText);
        }
        // The ignore-list entry depends only on whether the first item is local.
        if (PathUtils2.isLocalPath(selected.get(0).getPath2())) {
            items.add(ignoreListText);
        }
        boolean noFolders = containsNoFolders(selected);
        // && binds tighter than ||, so playlist and play appear when the first item is local and
        // the selection holds a folder, or when every item is local audio, local video or local
        // images.
        if (PathUtils2.isLocalPath(selected.get(0).getPath2()) && !noFolders || FileTypes.allLocalAudio(selected) || FileTypes.allLocalVideo(selected) || FileTypes.allLocalImages(selected, false)) {
            items.add(playlistText);
            items.add(playText);
        }
        // Cast appears for all audio, all video or all images, and only if CastManager2
        // initializes.
        if ((FileTypes.allAudio(selected) || FileTypes.allVideo(selected) || FileTypes.allImages(selected, false)) && CastManager2.getInstance().initialize()) {
            items.add(castText);
        }
        // One item always gets the shortcut entry; local audio also gets ringtone and a video gets
        // new GIF.
        if (selected.size() == 1) {
            String path = selected.get(0).getPath2();
            if (FileTypes.isAudioFile(path) && PathUtils2.isLocalPath(path)) {
                items.add(ringtoneText);
            }
            items.add(shortcutText);
            if (FileTypes.isVideoFile(path)) {
                items.add(newGifText);
            }
        }
        // Video edit and audio export need API 18 or higher.
        if (FileTypes.allLocalVideo(selected) && AndroidVersion.getSdkInt() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            items.add(editText);
            items.add(exportAudioText);
        }
        if (FileTypes.allLocalAudio(selected) && AndroidVersion.getSdkInt() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            items.add(editText);
        }
        // A single image gets edit unless it is a GIF.
        if (selected.size() == 1 && FileTypes.isImageFile(selected.get(0).getPath2()) && !FileTypes.isGifFile(selected.get(0).getPath2())) {
            items.add(editText);
        }
        ItemCallback callback = new ItemCallback() {
            @Override
            public void onSelect(int position, String text) {
                // Property is tested with its own if; the else chain below then finds no other
                // label equal to it, so only the property dialog opens.
                if (text.equals(propertyText)) {
                    FileActionMenu.this.showProperties(selected, FloatWindowManager.getUICreatorOf(view));
                }
                if (text.equals(openFolderText)) {
                    FileActionMenu.this.openFolder(selected.get(0));
                } else if (text.equals(favoriteText)) {
                    BookmarkManager.getInstance().addItems(FloatWindowManager.getUICreatorOf(view), selected);
                    FileActionMenu.this.menuModel.refresh();
                } else if (text.equals(installText)) {
                    try {
                        // Install tries three routes in order: root install of every path when
                        // rootInstall is set, the ADB client when adbInstall (default true) is set
                        // and connected, and otherwise WebWidgetHelper, with one path going to
                        // setHidden and several to setDisplayList. Any exception here is
                        // swallowed.
                        if (AppSettings2.getInstance().getBoolean("rootInstall", false)) {
                            FooApp.workHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    int count = selected.size();
                                    String[] paths = new String[count];
                                    for (int i = 0; i < count; i++) {
                                        paths[i] = selected.get(i).getPath2();
                                    }
                                    // The root install runs on workHandler and reports one toast
                                    // for the whole batch.
                                    ToastUtils.show(RootShell.installApks(paths, null) ? StringIds.task_success : StringIds.task_fail, Toast.LENGTH_LONG);
                                }
                            });
                        } else if (AppSettings2.getInstance().getBoolean("adbInstall", true) && GalnoNoAdbClient.isConnected()) {
                            List<String> apkList = new ArrayList();
                            ArrayList<String> splitApkList = new ArrayList();
                            for (int i = 0; i < selected.size(); i++) {
                                String path = selected.get(i).getPath2();
                                // Paths ending in apks are kept apart: the others go to one ADB
                                // install request, while these go to the same setHidden or
                                // setDisplayList route as the fallback.
                                if (path.endsWith("apks")) {
                                    splitApkList.add(path);
                                } else {
                                    apkList.add(path);
                                }
                            }
                            if (apkList.size() > 0) {
                                BinaryBundle command = GalnoNoAdbClient.buildInstallRequest(apkList.toArray(new String[0]));
                                // Success is counted as result lines containing succ in any letter
                                // case; one matching line is enough for task_success, so lines
                                // Success and Failure for two APKs still show task_success.
                                FooApp.WebWidgetHelper.observe(command, (Consumer<BinaryBundle>) result -> {
                                    String[] lines = (String[]) result.get("result", null);
                                    int successCount = 0;
                                    if (lines != null) {
                                        for (String line : lines) {
                                            if (line.toLowerCase().contains("succ")) {
                                                successCount++;
                                            }
                                        }
                                    }
                                    ToastUtils.show(ResourceUtil.getString(successCount == 0 ? StringIds.task_fail : StringIds.task_success), Toast.LENGTH_LONG);
                                });
                            }
                            if (splitApkList.size() > 0) {
                                if (splitApkList.size() == 1) {
                                    FooApp.WebWidgetHelper.setHidden(splitApkList.get(0), false);
                                    return;
                                }
                                FooApp.WebWidgetHelper.setDisplayList(splitApkList);
                            }
                        } else {
                            if (selected.size() == 1) {
                                FooApp.WebWidgetHelper.setHidden(selected.get(0).getPath2(), false);
                                return;
                            }
                            ArrayList<String> paths = new ArrayList();
                            for (int i = 0; i < selected.size(); i++) {
                                paths.add(selected.get(i).getPath2());
                            }
                            FooApp.WebWidgetHelper.setDisplayList(paths);
                        }
                    } catch (Exception e) {
                    }
                } else if (text.equals(compressText)) {
                    FileActionMenu.this.compressFiles(FloatWindowManager.getUICreatorOf(view));
                } else if (text.equals(decompressText)) {
                    // One archive goes through extractArchive with no password, several through
                    // decompressFiles.
                    if (selected.size() == 1) {
                        FileActionMenu.this.extractArchive(selected.get(0), null, FloatWindowManager.getUICreatorOf(view));
                    } else {
                        FileActionMenu.this.decompressFiles(selected, FloatWindowManager.getUICreatorOf(view));
                    }
                } else if (text.equals(openAsText)) {
                    FooApp.WebWidgetHelper.setHidden(selected.get(0).getPath2(), true);
                } else if (text.equals(newGifText)) {
                    // Local images go to WebWidgetHelper.updateList; otherwise the entry came from
                    // the single-video rule and createGif uses the first path.
                    FileActionMenu.this.menuModel.refresh();
                    if (FileTypes.allLocalImages(selected, false)) {
                        FooApp.WebWidgetHelper.updateList(selected);
                    } else {
                        FileActionMenu.this.createGif(selected.get(0).getPath2(), FloatWindowManager.getUICreatorOf(view));
                    }
                } else if (text.equals(slideText)) {
                    FileActionMenu.this.slideShow(selected, view);
                } else if (text.equals(shortcutText)) {
                    ShortcutIntents.createFileShortcut(FooApp.context, selected.get(0));
                    FileActionMenu.this.menuModel.refresh();
                } else if (text.equals(editText)) {
                    // Edit routes local video to addItems, local audio to addSelectedItems and a
                    // single image to the picture viewer with edit set to true.
                    if (FileTypes.allLocalVideo(selected)) {
                        FooApp.WebWidgetHelper.addItems(selected);
                    } else if (FileTypes.allLocalAudio(selected)) {
                        FooApp.WebWidgetHelper.addSelectedItems(selected);
                    } else if (FileTypes.isImageFile(selected.get(0).getPath2())) {
                        TypedMap params = new TypedMap();
                        params.putValue("url", selected.get(0).getPath2());
                        params.putValue("edit", Boolean.TRUE);
                        FooApp.WebWidgetHelper.openPlugin("pictureviewer", params);
                    }
                } else if (text.equals(exportAudioText)) {
                    FooApp.WebWidgetHelper.setItems(FloatWindowManager.getUICreatorOf(view), selected);
                } else if (text.equals(ignoreListText)) {
                    // Every selected path is added to the ignore list with its folder flag; when
                    // ignored files are hidden, code 122 is sent with null params.
                    for (FileItem2 file : selected) {
                        IgnoreList.getInstance().addPath(file.getPath2(), file.isDirectory2());
                    }
                    ToastUtils.show(StringIds.task_success, Toast.LENGTH_LONG);
                    FileActionMenu.this.menuModel.refresh();
                    if (!AppSettings2.getInstance().isShowIgnoreFile()) {
                        FooApp.WebWidgetHelper.setItemData(122, null);
                    }
                } else if (!text.equals(playlistText) && !text.equals(playText)) {
                    if (text.equals(castText)) {
                        FileActionMenu.this.dispatchToPlayers(selected, view, false, true);
                    } else if (text.equals(ringtoneText)) {
                        RingtoneUtils.showSetRingtoneDialog(FileActionMenu.this.context, selected.get(0).getPath2(), FloatWindowManager.getUICreatorOf(view));
                    } else if (text.equals(resolutionText)) {
                        FooApp.WebWidgetHelper.changeResolution(FloatWindowManager.getUICreatorOf(view), selected.get(0).getPath2());
                    }
                } else {
                    FileActionMenu.this.dispatchToPlayers(selected, view, text.equals(playlistText), false);
                }
                popup.dismiss();
            }

            @Override
            public void onLongSelect(int position, String text) {
            }
        };
        popup.setItemsWithCallback(items, callback);
        popup.setLayout(-2, ViewDimens.dpToPx(120), -1);
        // The popup is at most four fifths of the display width, for example 864 px on a screen
        // 1080 px wide.
        popup.setMaxWidth(DisplayUtil.getDisplayWidth(FooApp.context) * 4 / 5);
        popup.showAt(view);
    }

    /** Icon of the app preferred for sharing these paths, or null when none is set. */
    private Bitmap getCornerBitmap(List paths) {
        return ShareUtils.getAppIcon(FileActions.createShareIntent(paths, false));
    }

    /**
     * Shows FilePropertyDialog for the list with a callback that allows linking and editing for
     * every name and file. Editing renames the files the dialog currently holds and passes the
     * dialog so renameFiles can update it; opening a path closes the dialog and opens the file
     * plugin, adding url_pos_file when a position file is given.
     */
    protected void showProperties(List<FileItem2> list, final TaskContext uiCtx) {
        final String currentPath = this.menuModel.getCurrentPath();
        final FilePropertyDialog propertyDialog = new FilePropertyDialog(this.context, list, uiCtx);
        propertyDialog.setCallback(new FilePropertyView.PropertyViewCallbackAdapter() {
            @Override
            public boolean isLinkable(String name) {
                return true;
            }

            @Override
            public boolean canEdit(FileItem2 file) {
                return true;
            }

            @Override
            public void onEdit(FileItem2 file) {
                FileActionMenu.this.renameFiles(uiCtx, propertyDialog.getFiles(), propertyDialog);
            }

            @Override
            public void onOpenPath(String url, String posUrl) {
                propertyDialog.dismiss();
                FileActionMenu.this.menuModel.refresh();
                TypedMap params = new TypedMap();
                params.putValue("url", url);
                if (posUrl != null) {
                    params.putValue("url_pos_file", posUrl);
                }
                FooApp.WebWidgetHelper.openPlugin("file", params);
            }

            @Override
            public void onTagsChanged(FileItem2 file) {
                List files = new ArrayList();
                files.add(file);
                // A tag change is reported through onFilesAdded for the current path, and the same
                // one-item list is broadcast with code 104.
                FileActionMenu.this.menuHolder.onFilesAdded(currentPath, files);
                TypedMap params = new TypedMap();
                params.putValue("parent_path", currentPath);
                params.putValue("files", files);
                params.putValue("ignore_wrapper_obj", FileActionMenu.this.menuHolder);
                FooApp.WebWidgetHelper.setItemData(104, params);
            }
        });
        propertyDialog.show();
    }

    /**
     * Lets the user pick a slide interval of 1, 3, 5, 10 or 15 seconds, preselecting index 1 (3
     * seconds), then opens the picture viewer at the first item with all selected paths; choosing
     * 10 gives slide_interval_time 10000 milliseconds.
     */
    protected void slideShow(final List<FileItem2> list, View view) {
        TaskContext uiCtx = FloatWindowManager.getUICreatorOf(view);
        final ChoiceDialog dialog = new ChoiceDialog(FooApp.context, ResourceUtil.getString(StringIds.action_slide), uiCtx);
        final List<Integer> itemSeconds = new ArrayList();
        itemSeconds.add(1);
        itemSeconds.add(3);
        itemSeconds.add(5);
        itemSeconds.add(10);
        itemSeconds.add(15);
        List<String> labels = new ArrayList();
        for (Integer seconds : itemSeconds) {
            labels.add(ResourceUtil.getFormattedString(StringIds.time_seconds, seconds));
        }
        // No click listener is set on the choices; the selected index is read only when the start
        // button is pressed.
        dialog.setSingleChoiceItems(labels, 1, null);
        dialog.show();
        dialog.setDefaultNegativeButton();
        dialog.setPositiveButton(StringIds.game_play_start, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int which = dialog.getCurrentChoice();
                dialog.dismiss();
                FileActionMenu.this.menuModel.refresh();
                TypedMap params = new TypedMap();
                params.putValue("url", list.get(0).getPath2());
                params.putValue("slide", Boolean.valueOf(true));
                params.putValue("slide_interval_time", Integer.valueOf(itemSeconds.get(which).intValue() * 1000));
                List<String> strList = new ArrayList();
                for (FileItem2 file : list) {
                    strList.add(file.getPath2());
                }
                params.putValue("urls", strList);
                FooApp.WebWidgetHelper.openPlugin("pictureviewer", params);
            }
        });
    }

    /**
     * The selection is not used here: the first call builds the list and every call returns the
     * same list, leaving per-selection filtering to each item's isAvailable.
     */
    @Override
    public List buildMenuItems(List selectedItems) {
        if (this.toolbarItems == null) {
            initToolbarItems();
        }
        return this.toolbarItems;
    }

    /**
     * Sends files to a player, or to a playlist when addList is true. When the selection holds a
     * folder, folders are expanded one level and the files split into music and video; if both are
     * present a chooser shows each with its count, such as music (4) and video (2), and option 0
     * picks music. Without folders the list passes on unchanged, so mixed plain files reach
     * openMedia as one list.
     */
    protected void dispatchToPlayers(final List<FileItem2> files, final View view, final boolean addList, final boolean forCast) {
        List<FileItem2> musicFiles;
        List<FileItem2> videoFiles;
        if (!containsNoFolders(files)) {
            musicFiles = new ArrayList();
            videoFiles = new ArrayList();
            splitByMediaType(files, musicFiles, videoFiles);
            if (musicFiles.size() > 0 && videoFiles.size() > 0) {
                final ChoiceDialog dialog = new ChoiceDialog(FooApp.context, FloatWindowManager.getUICreatorOf(view));
                dialog.setShowRadio(false);
                final List<FileItem2> mList = musicFiles;
                final List<FileItem2> vList = videoFiles;
                List<String> strList = new ArrayList();
                strList.add(ResourceUtil.getString(StringIds.music_plugin_name) + " (" + mList.size() + ")");
                strList.add(ResourceUtil.getString(StringIds.video_plugin_name) + " (" + vList.size() + ")");
                dialog.setSingleChoiceItems(strList, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int option) {
                        dialog.dismiss();
                        FileActionMenu.this.menuModel.refresh();
                        if (option == 0) {
                            if (addList) {
                                FileActionMenu.this.addToPlaylist(mList, FloatWindowManager.getUICreatorOf(view));
                                return;
                            }
                            FileActionMenu.this.openMedia(mList, forCast);
                            FileActionMenu.this.menuModel.refresh();
                            return;
                        }
                        if (addList) {
                            FileActionMenu.this.addToPlaylist(vList, FloatWindowManager.getUICreatorOf(view));
                            return;
                        }
                        FileActionMenu.this.openMedia(vList, forCast);
                        FileActionMenu.this.menuModel.refresh();
                    }
                });
                dialog.show();
            } else if (musicFiles.size() > 0) {
                if (addList) {
                    addToPlaylist(musicFiles, FloatWindowManager.getUICreatorOf(view));
                    return;
                }
                openMedia(musicFiles, forCast);
                this.menuModel.refresh();
            } else if (videoFiles.size() > 0) {
                if (addList) {
                    addToPlaylist(videoFiles, FloatWindowManager.getUICreatorOf(view));
                    return;
                }
                openMedia(videoFiles, forCast);
                this.menuModel.refresh();
            } else {
                // Neither kind found: the toast joins not_found and the music plugin name, with a
                // space except in a Chinese locale.
                ToastUtils.show(ResourceUtil.getString(StringIds.not_found) + (LocaleUtils.isChineseLocale() ? "" : " ") + ResourceUtil.getString(StringIds.music_plugin_name), Toast.LENGTH_LONG);
            }
        } else if (addList) {
            addToPlaylist(files, FloatWindowManager.getUICreatorOf(view));
        } else {
            openMedia(files, forCast);
            this.menuModel.refresh();
        }
    }

    /**
     * Returns true when no item is a directory, including for an empty list.
     */
    protected boolean containsNoFolders(List<FileItem2> list) {
        for (FileItem2 file : list) {
            if (file.isDirectory2()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only one level is expanded: files directly inside a selected folder are sorted and
     * subfolders are skipped. Items that are neither audio nor video are dropped, with audio
     * tested first. Any exception ends the whole split silently and keeps what was already added.
     */
    protected void splitByMediaType(List<FileItem2> selected, List<FileItem2> music, List<FileItem2> video) {
        try {
            for (FileItem2 file : selected) {
                int t;
                if (file.isDirectory2()) {
                    for (FileItem2 child : (List<FileItem2>) file.listAll()) {
                        if (!child.isDirectory2()) {
                            t = FileTypes.getTypeCode(child.getPath2());
                            if (FileTypes.isAudio(t)) {
                                music.add(child);
                            } else if (FileTypes.isVideo(t)) {
                                video.add(child);
                            }
                        }
                    }
                } else {
                    t = FileTypes.getTypeCode(file.getPath2());
                    if (FileTypes.isAudio(t)) {
                        music.add(file);
                    } else if (FileTypes.isVideo(t)) {
                        video.add(file);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * The delete button is available for any non-empty selection and opens the confirm dialog in
     * the clicked button's window.
     */
    protected MenuItem2 createDeleteButton() {
        return new MenuItem2(R.drawable.toolbar_delete, ResourceUtil.getString(StringIds.action_delete), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FileActionMenu.this.deleteFiles(FloatWindowManager.getUICreatorOf(view));
            }
        }) {
            @Override
            public boolean isAvailable(List list) {
                return list != null && list.size() > 0;
            }
        };
    }

    /**
     * Rename is available for one or more items and is called without a properties dialog.
     */
    protected MenuItem2 createRenameButton() {
        return new MenuItem2(R.drawable.toolbar_rename, ResourceUtil.getString(StringIds.action_rename), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FileActionMenu.this.renameFiles(FloatWindowManager.getUICreatorOf(view), FileActionMenu.this.menuModel.getSelectedItems(), null);
            }
        }) {
            @Override
            public boolean isAvailable(List list) {
                return list != null && list.size() >= 1;
            }
        };
    }

    /**
     * Tap and long press both share, and the long-press flag reaches shareIntentVia. The button is
     * unavailable for a remote first item unless the selection is one item that is not a folder,
     * and its corner shows the icon returned by getCornerBitmap for the list
     * AndroidUtils.toPackageNames builds from the selection.
     */
    protected MenuItem2 createShareButton() {
        return new MenuItem2(R.drawable.toolbar_share, ResourceUtil.getString(StringIds.action_share), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FileActionMenu.this.shareFiles(view, false);
            }
        }, new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                FileActionMenu.this.shareFiles(view, true);
                return true;
            }
        }) {
            @Override
            public boolean isAvailable(List list) {
                boolean available = true;
                if (list == null || list.size() <= 0) {
                    return false;
                }
                if (PathUtils2.isRemotePath(((FileItem2) list.get(0)).getPath2()) && (list.size() > 1 || !FileActionMenu.this.containsNoFolders(list))) {
                    available = false;
                }
                return available;
            }

            @Override
            public void bindView(MenuImageView view, List selectedItems) {
                view.setCornerBitmap(FileActionMenu.this.getCornerBitmap(AndroidUtils.toPackageNames(selectedItems)));
            }
        };
    }

    /**
     * Builds the toolbar in a fixed order: copy to, move to, share, delete, rename and the more
     * button, which marks itself with isMoreButton and opens the overflow list.
     */
    protected void initToolbarItems() {
        this.toolbarItems = new ArrayList();
        this.toolbarItems.add(new MenuItem2(R.drawable.toolbar_copyto, ResourceUtil.getString(StringIds.action_copy_to), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FileActionMenu.this.copyOrMoveTo(false, FloatWindowManager.getUICreatorOf(view));
            }
        }) {
            @Override
            public boolean isAvailable(List list) {
                return list != null && list.size() > 0;
            }
        });
        this.toolbarItems.add(new MenuItem2(R.drawable.toolbar_moveto, ResourceUtil.getString(StringIds.action_move_to), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FileActionMenu.this.copyOrMoveTo(true, FloatWindowManager.getUICreatorOf(view));
            }
        }) {
            @Override
            public boolean isAvailable(List list) {
                return list != null && list.size() > 0;
            }
        });
        this.toolbarItems.add(createShareButton());
        this.toolbarItems.add(createDeleteButton());
        this.toolbarItems.add(createRenameButton());
        this.toolbarItems.add(new MenuItem2(R.drawable.toolbar_menu, ResourceUtil.getString(StringIds.more), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Object tag = view.getTag(1);
                if (tag == null || !((Boolean) tag).booleanValue()) {
                    FileActionMenu.this.showMoreMenu(view);
                } else {
                    FileActionMenu.this.showMoreMenu(view);
                }
            }
        }) {
            @Override
            public boolean isMoreButton() {
                return true;
            }

            @Override
            public boolean isAvailable(List list) {
                return list != null && list.size() > 0;
            }
        });
    }

    /**
     * Compression is offered for a non-empty list of LocalFile items unless it is exactly one
     * archive. Tracing a single .zip: allHaveFlag is true and the size is 1, so compressible stays
     * false; two archives or one image make it true.
     */
    protected boolean canCompress(List<FileItem2> list) {
        boolean compressible = false;
        if (list.size() <= 0) {
            return false;
        }
        if (!allHaveFlag(list, 393217) || list.size() > 1) {
            compressible = true;
        }
        return compressible && allFromArchive(list);
    }

    /**
     * Decompression needs at least one item, all of them archives.
     */
    protected boolean canDecompress(List<FileItem2> list) {
        return list.size() >= 1 && allHaveFlag(list, 393217);
    }

    /**
     * Picks the plugin from the files: all audio opens fvmusicplayer, all images pictureviewer,
     * and anything else, mixed lists included, fvvideoplayer. An empty list does nothing.
     */
    protected void openMedia(List<FileItem2> files, boolean forCast) {
        if (files.size() > 0) {
            String viewerName;
            if (FileTypes.allAudio(files)) {
                viewerName = "fvmusicplayer";
            } else if (FileTypes.allImages(files, false)) {
                viewerName = "pictureviewer";
            } else {
                viewerName = "fvvideoplayer";
            }

            TypedMap params = new TypedMap();
            List<String> strList = new ArrayList();
            for (FileItem2 file : files) {
                String path = file.getPath2();
                // Only for the video player, remote paths are rewritten into FileStreamServer URLs
                // on FooApp.streamServerPort.
                if (viewerName.equalsIgnoreCase("fvvideoplayer") && PathUtils2.isRemotePath(path)) {
                    path = FileStreamServer.buildUrl(path, FooApp.streamServerPort, true);
                }
                strList.add(path);
            }
            // cast_play is added only when forCast is true; always_onshow is true and parent_path
            // is the current listing path for every call.
            if (forCast) {
                params.putValue("cast_play", Boolean.valueOf(forCast));
            }
            params.putValue("urls", strList);
            params.putValue("always_onshow", true);
            params.putValue("parent_path", this.menuModel.getCurrentPath());
            FooApp.WebWidgetHelper.openPlugin(viewerName, params);
        }
    }

    /**
     * Type 1 is used for all local audio and 2 for anything else; the temporary-list choice is
     * shown only for type 1 while MusicPlugin.instance exists.
     */
    protected void addToPlaylist(final List<FileItem2> items, TaskContext uiCtx) {
        final int type;
        if (FileTypes.allLocalAudio(items)) {
            type = 1;
        } else {
            type = 2;
        }

        boolean showTempList = type == 1 && MusicPlugin.instance != null;
        final PlaylistDialog dlg = new PlaylistDialog(this.context, false, type, showTempList, uiCtx);
        dlg.setPositiveButton(StringIds.button_confirm, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Playlist list = dlg.getSelectedPlaylist();
                // With no playlist selected the click does nothing and the dialog stays open.
                if (list != null) {
                    if (!list.isTempList()) {
                        // For a stored playlist the rows are written on a new thread. The lookup
                        // filters on data alone, so a path stored in any playlist counts; if the
                        // lookup throws, the item is added anyway.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                for (FileItem2 it : items) {
                                    try {
                                        List<PlaylistItem> result = OrmEntity.query(PlaylistItem.class, false, "data=?", new String[]{it.getPath2()}, null, null, null, null, null);
                                        // already in a playlist
                                        if (result != null && result.size() > 0) {
                                            continue;
                                        }
                                    } catch (Exception e) {
                                    }
                                    PlaylistItem item = new PlaylistItem();
                                    item.data = it.getPath2();
                                    item.createTime = System.currentTimeMillis();
                                    item.type = type;
                                    // For audio a MusicFile supplies title, album and artist
                                    // directly; other files take their title without extension,
                                    // replaced by the metadata title when non-empty, with album
                                    // and artist from metadata. Non-audio items keep their title
                                    // as is.
                                    if (type == 1) {
                                        if (it instanceof MusicFile) {
                                            MusicFile mf = (MusicFile) it;
                                            item.title = mf.songTitle;
                                            item.album = mf.album;
                                            item.artist = mf.artist;
                                        } else {
                                            item.title = PathUtils2.stripExtension(it.getTitle2());
                                            try {
                                                MediaStoreFile.MediaMetadata2 meta = MediaStoreFile.readMetadata(it.getPath2());
                                                if (meta != null) {
                                                    if (!TextUtils.isEmpty(meta.title)) {
                                                        item.title = meta.title;
                                                    }
                                                    item.album = meta.album;
                                                    item.artist = meta.artist;
                                                }
                                            } catch (Exception e2) {
                                            }
                                        }
                                    } else {
                                        item.title = it.getTitle2();
                                    }
                                    // Each row records both the playlist's id and its name.
                                    item.playListId = list.getId();
                                    item.playListName = list.name;
                                    item.save();
                                }
                                // One success toast is shown after the whole list is processed,
                                // including items skipped as duplicates.
                                ToastUtils.show(StringIds.task_success, Toast.LENGTH_LONG);

                            }
                        }).start();
                    } else if (MusicPlugin.instance != null) {
                        // The temporary list receives plain paths through
                        // MusicPlugin.instance.addItems, without duplicate checks or metadata.
                        List<String> pathList = new ArrayList();
                        for (FileItem2 it : items) {
                            pathList.add(it.getPath2());
                        }
                        MusicPlugin.instance.addItems(pathList);
                        ToastUtils.show(StringIds.task_success, Toast.LENGTH_LONG);
                    }
                    // The dialog is dismissed and the listing refreshed right away, before the
                    // background thread has finished writing rows.
                    dlg.dismiss();
                    FileActionMenu.this.menuModel.refresh();
                }
            }
        });
        dlg.setDefaultNegativeButton();
        dlg.show();
    }
}

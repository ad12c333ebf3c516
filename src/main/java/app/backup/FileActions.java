/*
 * Static helpers behind the file list's actions: they open files, folders, apps, web pages and
 * bookmark groups, and run rename, batch rename, copy and move as background tasks. Each task
 * helper builds a task, attaches a status listener that shows a toast when the finish status is
 * reached, then starts the task and posts completion callbacks to the main handler. The toast
 * reports success, cancellation for result code 1, or the failed title with any error text. The
 * dialog helpers collect the user's choice and call these task helpers, or reparent bookmarks
 * directly in the database when the target is a bookmark. The rename menu hands off to
 * RenameMenuListener, whose sub-dialog handlers come back to runBatchTask and
 * splitNameAndExtension.
 */
package app.backup;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.Toast;

import app.dialogs.MoveConfirmDialog;
import app.history.BookmarkDao;
import app.talretro.StringIds;
import app.item.AppEntry;
import app.item.BookmarkItem;
import app.item.ContentItem;
import app.item.FileItem2;
import app.item.HistoryFile;
import app.item.RemoteException2;
import app.model.TaskContext;
import app.task.CopyTask;
import app.task.FileCopyTask;
import app.task.MoveTask;
import app.task.RenameTask;
import app.util2.AndroidUtils;
import app.util2.AppCache;
import app.util2.FileTypes;
import app.util2.FileUtils;
import app.util2.PackageUtils;
import app.util2.PathUtils2;
import app.util2.ResourceUtil;
import app.util2.RootShell;
import app.util2.ToastUtils;
import app.util2.TypedMap;

import callback.DismissListener2;

import com.galnono.android.StoragePaths;
import com.galnono.android.FooApp;
import com.galnono.android.dialog.ChoiceDialog;
import com.galnono.android.dialog.EditTextDialog;
import com.galnono.android.task.BaseTask;
import com.galnono.android.task.TaskStatusListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import com.galnono.android.galnono.fvvideoplayer.R;

public abstract class FileActions {
    /**
     * Splits a title at its last dot into base name and extension, keeping the dot on the
     * extension: "a.tar.gz" gives "a.tar" and ".gz", ".nomedia" gives "" and ".nomedia", and
     * "README" gives "README" and "". Directories are never split, so a folder named "v1.2" keeps
     * its whole title as the base name.
     */
    public static String[] splitNameAndExtension(FileItem2 file) {
        if (file.isDirectory2()) {
            return new String[]{file.getTitle2(), ""};
        }
        String name = file.getTitle2();
        int pos = name.lastIndexOf(".");
        if (pos >= 0) {
            return new String[]{name.substring(0, pos), name.substring(pos)};
        } else {
            return new String[]{file.getTitle2(), ""};
        }
    }

    /**
     * Starts one rename task that pairs files and names by position; a null or empty name list
     * starts nothing and shows the cancel message. When the task finishes, a toast reports
     * success, cancellation (result code 1) or the failed title with any error text. In every
     * outcome onDone is posted on the main handler 200 ms later.
     */
    static void runBatchTask(List files, List names, TaskContext taskContext, Runnable onDone) {
        if (names != null && names.size() > 0) {
            RenameTask task = new RenameTask(files, names, taskContext);
            task.addTaskStatusChangeListener(new TaskStatusListener() {
                @Override
                public void onTaskStatusChanged(BaseTask t, int fromStatus, int toStatus) {
                    if (toStatus == BaseTask.TASK_STATUS_FINISH) {
                        if (t.isSucceed()) {
                            ToastUtils.show(StringIds.task_success, Toast.LENGTH_LONG);
                        } else {
                            if (t.getTaskResult().code == 1) {
                                ToastUtils.show(StringIds.task_cancel, Toast.LENGTH_LONG);
                            } else {
                                String error = BaseTask.getErrorMessage(t.getTaskResult());
                                if (!TextUtils.isEmpty(error)) {
                                    // The error text is appended after " : " only when it is not
                                    // empty; otherwise the failed title is shown alone.
                                    ToastUtils.show(task.getFailedTitle() + " : " + error, Toast.LENGTH_LONG);
                                } else {
                                    ToastUtils.show(task.getFailedTitle(), Toast.LENGTH_LONG);
                                }
                            }
                        }
                        if (onDone != null) {
                            FooApp.mainHandler.postDelayed(onDone, 200);
                        }
                    }
                }
            });
            task.start();
        } else {
            ToastUtils.show(StringIds.task_cancel, Toast.LENGTH_LONG);
        }
    }

    /**
     * Copies or moves files into dest as a background task, with isMove choosing MoveTask, which
     * is held through the CopyTask type. onDone is posted from onPostExecute, after the task's own
     * post-execute work, whether or not the task succeeded. onTaskStart is posted only when the
     * finished task reports success, after the success toast.
     */
    public static void runCopyMoveTask(final List files, final FileItem2 dest, boolean isMove, TaskContext taskContext, final Runnable onTaskStart, final Runnable onDone) {
        CopyTask task;
        if (isMove) {
            task = new MoveTask(files, dest, taskContext) {
                @Override
                protected void onPostExecute() {
                    super.onPostExecute();
                    if (onDone != null) {
                        FooApp.mainHandler.post(onDone);
                    }
                }
            };
        } else {
            task = new CopyTask(files, dest, taskContext) {
                @Override
                protected void onPostExecute() {
                    super.onPostExecute();
                    if (onDone != null) {
                        FooApp.mainHandler.post(onDone);
                    }
                }
            };
        }

        // A final copy, so the anonymous listener can read the task's success and failed titles.
        final CopyTask startedTask = task;
        task.addTaskStatusChangeListener(new TaskStatusListener() {
            @Override
            public void onTaskStatusChanged(BaseTask t, int fromStatus, int toStatus) {
                if (toStatus == BaseTask.TASK_STATUS_FINISH) {
                    if (t.isSucceed()) {
                        ToastUtils.show(startedTask.getSuccessTitle(), Toast.LENGTH_LONG);
                        if (onTaskStart != null) {
                            AndroidUtils.postToMain(onTaskStart);
                        }
                    } else {
                        // Result code 1 gets the cancel message; any other failure shows the
                        // failed title, followed by " : " and the error text when there is one.
                        if (t.getTaskResult().code == 1) {
                            ToastUtils.show(ResourceUtil.getString(StringIds.task_cancel), Toast.LENGTH_LONG);
                        } else {
                            String error = BaseTask.getErrorMessage(t.getTaskResult());
                            if (!TextUtils.isEmpty(error)) {
                                ToastUtils.show(startedTask.getFailedTitle() + " : " + error, Toast.LENGTH_LONG);
                            } else {
                                ToastUtils.show(startedTask.getFailedTitle(), Toast.LENGTH_LONG);
                            }

                        }
                    }

                }
            }
        });

        task.start();

    }

    /**
     * Builds the delete confirmation: the confirm text, a blank line, then the contains label with
     * the item count. Everything after the confirm text, from the two line breaks to the end, is
     * drawn grey at 0.875 of normal size. For a confirm text of length 20, both spans cover index
     * 20 to the end.
     */
    public static SpannableString buildDeleteConfirmText(int size) {
        String confirmContent = ResourceUtil.getString(StringIds.delete_confirm);
        String content = confirmContent + "\n\n" + ResourceUtil.getString(StringIds.contains) + ": " + ResourceUtil.getFormattedString(StringIds.detail_items, size);
        SpannableString spanString = new SpannableString(content);
        int len = confirmContent.length();
        int len2 = spanString.length();
        int textColor = ResourceUtil.getColor2(R.color.text_ff888888);
        ForegroundColorSpan span = new ForegroundColorSpan(textColor);
        RelativeSizeSpan relativeSizeSpan = new RelativeSizeSpan(0.875f);
        spanString.setSpan(span, len, len2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanString.setSpan(relativeSizeSpan, len, len2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spanString;
    }

    /**
     * Returns name unchanged when nothing is cached at that path; otherwise it returns the first
     * free "base(n).ext" candidate, counting n from 1. Blank input gives null. For example, if
     * "a.txt" and "a(1).txt" both exist, the loop tries "a(1).txt" and then returns "a(2).txt";
     * "notes" becomes "notes(1)".
     */
    public static String getNonDuplicateName(String name) {
        if (AndroidUtils.isBlank(name)) {
            return null;
        }

        String newName = name;
        try {
            if (FileItem2.create(name).loadFromCache()) {
                int i = 1;
                String varName;
                if (newName.lastIndexOf('.') >= 0) {
                    // Literal percent signs are doubled so String.format substitutes only the
                    // (%1$d) placeholder, and the number goes before the last dot.
                    varName = newName.substring(0, newName.lastIndexOf('.')).replace("%", "%%") + "(%1$d)" + newName.substring(newName.lastIndexOf('.')).replace("%", "%%");
                } else {
                    varName = newName.replace("%", "%%") + "(%1$d)";
                }

                do {
                    newName = String.format(varName, i);
                    i++;
                } while (FileItem2.create(newName).loadFromCache());

                return newName;
            } else {
                return name;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return newName;
        }
    }

    /**
     * Joins titles with " , " and stops after max titles with a trailing "...". With titles a, b,
     * c, d and max 2 the result is "a , b , ...". With exactly max items no ellipsis is added,
     * because the last item skips the separator step, and an empty list gives "".
     */
    public static String joinNamesPreview(List files, int max) {
        StringBuilder stringBuilder = new StringBuilder();
        int size = files.size();
        int index = 0;
        for (Iterator iterator = files.iterator(); iterator.hasNext(); ++index) {
            FileItem2 item2 = (FileItem2) iterator.next();
            stringBuilder.append(item2.getTitle2());
            if (index + 1 == size) continue;
            stringBuilder.append(" , ");
            if (index >= max - 1) {
                stringBuilder.append("...");
                break;
            }
        }

        return stringBuilder.toString();
    }

    public static Intent createShareIntent(List files, boolean supportText) {
        return AndroidUtils.buildSendMultipleIntent(files, supportText);
    }
    
    /**
     * True only when the stored preference names this app's own package and the FooPlayerProxy
     * component.
     */
    private static boolean isFooPlayerProxy(AppCache.PreferEntry preferEntry) {
        return FooApp.context.getPackageName().equals(preferEntry.pkg) && "com.galnono.android.galnono.FooPlayerProxy".equals(preferEntry.cls);
    }

    /**
     * Launches an app entry and records its use. On a rooted device, a disabled app is enabled on
     * the work handler and launched 2 s after enabling succeeds; if enabling fails, a failure
     * toast is shown. Without root, the app's settings page is opened instead and nothing is
     * launched. An enabled app is launched at once on the calling thread.
     */
    public static void openHistoryItem(final AppEntry item) {
        final AppCache.AppItem appItem = item.getAppInfo();

        final Runnable launch = new Runnable() {
            @Override
            public void run() {
                AndroidUtils.launchActivity(FooApp.context, appItem.packageName, appItem.activityName);
                if (FooApp.floatingMode) {
                    FooApp.WebWidgetHelper.setAnimated(true, false);
                }
                AppCache.recordUsage(appItem.packageName, appItem.activityName, 0);
                if (FooApp.actionHandler != null) {
                    FooApp.actionHandler.performAction(10);
                }
            }
        };

        if (appItem.disabled) {
            if (RootShell.isRooted(false)) {
                FooApp.workHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The state is read again when the posted job runs; if the app is no
                        // longer disabled by then, this call neither enables nor launches it.
                        if (!appItem.disabled) {
                            return;
                        }
                        List<AppCache.AppItem> list = new ArrayList<AppCache.AppItem>();
                        list.add(appItem);
                        if (!RootShell.enableApps(list, null)) {
                            ToastUtils.show(StringIds.task_fail, Toast.LENGTH_LONG);
                        } else {
                            FooApp.mainHandler.postDelayed(launch, 2000);
                        }
                    }
                });
            } else {
                FooApp.WebWidgetHelper.launchIntent(FooApp.context, PackageUtils.createAppSettingsIntent(appItem.packageName), true);
            }
        } else {
            launch.run();
        }
    }

    public static void openDbItem(BookmarkItem item) {
        openDbItemWith(item, false, false);
    }

    /**
     * Opens the item by its stored type and location, then counts the use by raising lastUsed and
     * saving the bookmark. The save still happens when opening fails, because openByType swallows
     * its exceptions.
     */
    public static void openDbItemWith(BookmarkItem item, boolean newWin, boolean byActivity) {
        openByType(item.getType(), item.getLocation(), newWin, byActivity);
        item.lastUsed += 1;
        BookmarkDao.getInstance().updateBookmark(item);
    }

    public static void openWithType(String type, String path) {
        openByType(type, path, false, false);
    }

    public static void openWithTypeAndFlag(String type, String path, boolean newWin) {
        openByType(type, path, newWin, false);
    }

    /**
     * Routes a location to its opener by type, and a bookmark path always opens as a bookmark
     * group whatever type was passed. For "app", the first six characters of the path are dropped
     * and the rest is split on a comma into package and activity names. "workflow" and unknown
     * types do nothing, and any exception, such as one from a malformed app path, is swallowed.
     */
    public static void openByType(String type, String path, boolean newWin, boolean byActivity) {
        try {
            if (PathUtils2.isBookmarkPath(path)) {
                type = "bookmarkgrp";
            }

            if ("web".equals(type)) {
                TypedMap params = new TypedMap();
                params.putValue("url", path);
                params.putValue("startByActivity", byActivity);
                // The new-window flag is put into the params only when it is set.
                if (newWin) {
                    params.putValue("open_in_new_float_window", newWin);
                }
                FooApp.WebWidgetHelper.openPlugin("web", params);
            } else if ("folder".equals(type)) {
                openFolder(path, newWin);
            } else if ("file".equals(type)) {
                openFile(path);
            } else if ("app".equals(type)) {
                String component = path.substring(6);
                String[] split = component.split(",");
                AndroidUtils.launchActivity(FooApp.context, split[0], split[1]);

                if (FooApp.floatingMode) {
                    FooApp.WebWidgetHelper.setAnimated(true, false);
                }
                AppCache.recordUsage(split[0], split[1], 0);
                if (FooApp.actionHandler != null) {
                    FooApp.actionHandler.performAction(10);
                }
            } else if ("bookmarkgrp".equals(type)) {
                TypedMap params = new TypedMap();
                params.putValue("url", path);
                params.putValue("startByActivity", byActivity);
                FooApp.WebWidgetHelper.openPlugin("BOOKMARK", params);
            } else if ("workflow".equals(type)) {
                // workflow entries are not opened here
            }
        } catch (Exception ignored) {
        }
    }

    public static void openFile(String path) {
        openFileWithParent(path, null);
    }

    public static void openFileWithParent(String path, String parentPath) {
        openFileInternal(path, parentPath, null);
    }

    public static void openFileInternal(String path, String parentPath, List urls) {
        try {
            FileItem2 file = FileItem2.create(path);
            if (file == null && path.startsWith("content://")) {
                file = ContentItem.fromUri(Uri.parse(path));
            }

            if (!file.loadFromCache() || file.isDirectory2()) {
                ToastUtils.show(StringIds.file_no_exist, Toast.LENGTH_LONG);
                return;
            }

            String contentType = FileTypes.getMimeType(path);
            if (!"*/*".equalsIgnoreCase(contentType)) {
                AppCache.PreferEntry preferEntry = AppCache.getPref(FooApp.context, AppCache.getPreferKey(null, path));
                if (preferEntry != null && "y".equals(preferEntry.type) && isFooPlayerProxy(preferEntry)) {
                    if (FileTypes.isImageFile(path)) {
                        TypedMap params = new TypedMap();
                        params.putValue("url", path);
                        params.putValue("parent_path", parentPath);
                        params.putValue("urls", urls);
                        FooApp.WebWidgetHelper.openPlugin("pictureviewer", params);
                        return;
                    } else if (FileTypes.isVideoFile(path)) {
                        TypedMap params = new TypedMap();
                        params.putValue("url", path);
                        params.putValue("parent_path", parentPath);
                        FooApp.WebWidgetHelper.openPlugin("fvvideoplayer", params);
                        return;
                    }
                }
            }
            Intent intent = new Intent();
            intent.putExtra("url", path);
            if (parentPath == null || "*/*".equalsIgnoreCase(contentType)) {
                FooApp.WebWidgetHelper.setHidden(path, false);
            } else {
                Intent viewIntent = AndroidUtils.createViewIntent(path, contentType);
                if (parentPath != null) {
                    viewIntent.putExtra("parent_path", parentPath);
                }
                FooApp.WebWidgetHelper.startShare(viewIntent, true, ResourceUtil.getString(StringIds.menu_open_with), null, false, null, null);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the folder through setViewText only when it exists as a directory; otherwise a toast
     * is shown. Any Throwable is printed and dropped.
     */
    public static void openFolder(String path, boolean newWin) {
        try {
            FileItem2 file = FileItem2.create(path);
            if (file == null || !file.loadFromCache() || !file.isDirectory2()) {
                ToastUtils.show(StringIds.folder_no_exist, Toast.LENGTH_LONG);
                return;
            }

            FooApp.WebWidgetHelper.setViewText(path, null, newWin);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void openBookmarkItem(HistoryFile item) {
        openBookmarkWith(item, false);
    }

    public static void openBookmarkWith(HistoryFile item, boolean newWin) {
        openWithTypeAndFlag(item.getType(), item.getLocation(), newWin);
    }

    /**
     * Renames one file through a FileCopyTask. Unlike runBatchTask, onDone is posted 200 ms later
     * only on success.
     */
    private static void runRenameTask(FileItem2 file, String newName, TaskContext taskContext, Runnable onDone) {
        final FileCopyTask task = new FileCopyTask(file, newName, taskContext);
        task.addTaskStatusChangeListener(new TaskStatusListener() {
            @Override
            public void onTaskStatusChanged(BaseTask t, int oldStatus, int newStatus) {
                if (newStatus == BaseTask.TASK_STATUS_FINISH) {
                    if (t.isSucceed()) {
                        ToastUtils.show(StringIds.task_success, Toast.LENGTH_LONG);
                        if (onDone != null) {
                            FooApp.mainHandler.postDelayed(onDone, 200);
                        }
                    } else {
                        if (t.getTaskResult().code == 1) {
                            ToastUtils.show(StringIds.task_cancel, Toast.LENGTH_LONG);
                        } else {
                            String error = BaseTask.getErrorMessage(t.getTaskResult());
                            if (!TextUtils.isEmpty(error)) {
                                ToastUtils.show(task.getFailedTitle() + " : " + error, Toast.LENGTH_LONG);
                            } else {
                                ToastUtils.show(task.getFailedTitle(), Toast.LENGTH_LONG);
                            }
                        }
                    }

                }
            }
        });
        task.start();
    }

    /**
     * Builds and shows the five-entry batch-rename menu. RenameMenuListener picks the action by
     * comparing the tapped label's text against the labels built here, so the five strings must
     * stay distinct. Radio buttons are hidden, and the item listener reacts to the tap itself.
     */
    public static void showRenameMenu(Context context, final List selectedFiles, String parentPath, final TaskContext taskContext, final Runnable onDismiss, final Runnable onDone) {
        final ChoiceDialog choiceDialog = new ChoiceDialog(context, taskContext);
        final List menuItems = new ArrayList<>();
        String newName = ResourceUtil.getString(StringIds.action_new) + StoragePaths.separator + ResourceUtil.getString(StringIds.name);
        String renameCase = ResourceUtil.getString(StringIds.rename_convert_case);
        String removeCharacter = ResourceUtil.getFormattedString(StringIds.rename_remove, ResourceUtil.getString(StringIds.character));
        // The replace label joins the action word and the separator to a %s pattern, which is then
        // filled with the character word.
        String replaceCharacter = String.format(ResourceUtil.getString(StringIds.action_replace) + StoragePaths.separator + "%s", ResourceUtil.getString(StringIds.character));
        String insertCharacters = ResourceUtil.getFormattedString(StringIds.rename_insert, ResourceUtil.getString(StringIds.character));
        menuItems.add(newName);
        menuItems.add(renameCase);
        menuItems.add(removeCharacter);
        menuItems.add(replaceCharacter);
        menuItems.add(insertCharacters);

        choiceDialog.setSingleChoiceItems(menuItems, 0, new RenameMenuListener(newName, menuItems, context, selectedFiles, taskContext, onDone, onDismiss, removeCharacter, replaceCharacter, insertCharacters, choiceDialog));
        choiceDialog.setShowRadio(false);
        choiceDialog.show();
    }

    /**
     * Asks whether to copy or move files to targetFile and does the work after the dialog closes.
     * The one-element choice array lets the button handlers record 1 for copy and 2 for move;
     * closing the dialog any other way leaves 0 and does nothing. For a bookmark target, only the
     * bookmark entries among the files are reparented, in one database transaction. Otherwise a
     * copy or move task runs and, on success, posts refresh events.
     */
    public static void showCopyMoveDialog(final Context context, final List files, final String parentPath, final FileItem2 targetFile, final TaskContext taskContext, final Runnable dismissRun) {
        final int[] choice = {0};
        MoveConfirmDialog dialog = new MoveConfirmDialog(context, ResourceUtil.getString(StringIds.action_copy) + "/" + ResourceUtil.getString(StringIds.action_move), taskContext);
        dialog.setFiles(files);
        dialog.setPaths(parentPath, targetFile.getLocation());
        dialog.setDefaultNegativeButton();
        dialog.getMiddleButton().setTextColor(ResourceUtil.getColor2(R.color.text_dlg_confirm));
        dialog.setMiddleButton(StringIds.action_copy, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choice[0] = 1;
                dialog.dismiss();
            }
        });
        dialog.setPositiveButton(StringIds.action_move, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choice[0] = 2;
                dialog.dismiss();
            }
        });

        // All the work is in the dismiss listener, so it runs after the dialog has closed, for
        // either button.
        dialog.setDismissListener(new DismissListener2() {
            @Override
            public void onDismiss() {
                if (choice[0] != 2 && choice[0] != 1) {
                    return;
                }
                // dismissRun runs on the main thread before the copy, move or reparent starts, not
                // after it ends.
                if (dismissRun != null) {
                    if (AndroidUtils.isMainThread()) {
                        dismissRun.run();
                    } else {
                        AndroidUtils.postToMain(dismissRun);
                    }
                }

                if (targetFile instanceof BookmarkItem) {
                    SQLiteDatabase db = BookmarkDao.getInstance().beginTransaction();
                    for (int i = 0; i < files.size(); i++) {
                        if (files.get(i) instanceof BookmarkItem) {
                            BookmarkItem item = (BookmarkItem) files.get(i);
                            item.parentId = ((BookmarkItem) targetFile).bookmarkId;
                            BookmarkDao.getInstance().updateBookmarkInDb(db, item);
                        }
                    }
                    BookmarkDao.getInstance().endTransaction(true, db);
                    FooApp.WebWidgetHelper.setItemData(301, null);
                } else {
                    runCopyMoveTask(files, targetFile, choice[0] == 2, taskContext, new Runnable() {
                        @Override
                        public void run() {
                            TypedMap params = new TypedMap();
                            params.putValue("parent_path", parentPath);
                            params.putValue("copy_move_dest", targetFile);
                            params.putValue("copy_move_src", files);
                            // Event 106 for a move or 105 for a copy carries the original parent,
                            // the destination and the source files. The two 104 events that follow
                            // name the source parent and then the destination.
                            FooApp.WebWidgetHelper.setItemData(choice[0] == 2 ? 106 : 105, params);

                            params = new TypedMap();
                            params.putValue("parent_path", parentPath);
                            FooApp.WebWidgetHelper.setItemData(104, params);

                            params = new TypedMap();
                            params.putValue("parent_path", targetFile.getLocation());
                            FooApp.WebWidgetHelper.setItemData(104, params);
                        }
                    }, null);
                }
            }
        });
        dialog.show();
    }

    /**
     * Single-action variant: the confirm button copies or moves according to isMove, with the same
     * bookmark reparenting branch. onFinished runs when confirm is pressed, before the work
     * starts. After a successful task, only the source and destination parents get a 104 refresh.
     */
    public static void showCopyToDialog(final Context context, final List files, final String parentPath, final FileItem2 targetFile, final boolean isMove, final TaskContext taskContext, final Runnable onFinished) {
        final MoveConfirmDialog dialog = new MoveConfirmDialog(context, ResourceUtil.getString(isMove ? StringIds.action_move_to : StringIds.action_copy_to), taskContext);
        dialog.setFiles(files);
        dialog.setPaths(parentPath, targetFile.getLocation());
        dialog.setDefaultNegativeButton();
        dialog.setPositiveButton(StringIds.button_confirm, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (onFinished != null) {
                    if (AndroidUtils.isMainThread()) {
                        onFinished.run();
                    } else {
                        AndroidUtils.postToMain(onFinished);
                    }
                }

                if (targetFile instanceof BookmarkItem) {
                    SQLiteDatabase db = BookmarkDao.getInstance().beginTransaction();
                    for (int i = 0; i < files.size(); i++) {
                        if (files.get(i) instanceof BookmarkItem) {
                            BookmarkItem item = (BookmarkItem) files.get(i);
                            item.parentId = ((BookmarkItem) targetFile).bookmarkId;
                            BookmarkDao.getInstance().updateBookmarkInDb(db, item);
                        }
                    }
                    BookmarkDao.getInstance().endTransaction(true, db);
                    FooApp.WebWidgetHelper.setItemData(301, null);
                } else {
                    runCopyMoveTask(files, targetFile, isMove, taskContext, new Runnable() {
                        @Override
                        public void run() {
                            TypedMap params = new TypedMap();
                            params.putValue("parent_path", parentPath);
                            FooApp.WebWidgetHelper.setItemData(104, params);

                            params = new TypedMap();
                            params.putValue("parent_path", targetFile.getLocation());
                            FooApp.WebWidgetHelper.setItemData(104, params);
                        }
                    }, null);
                }
            }
        });
        dialog.show();
    }

    /**
     * Renames one file from an edit dialog. The initial selection covers the whole title for a
     * directory but only the part before the extension for a file, so typing replaces the base
     * name and keeps the extension.
     */
    public static void showRenameDialog(Context context, final FileItem2 file, final TaskContext taskContext, final Runnable onStart, final Runnable onFinished) {
        final EditTextDialog dialog = new EditTextDialog(context, ResourceUtil.getString(StringIds.action_rename), file.getTitle2(), taskContext);
        if (file.isDirectory2()) {
            dialog.selectAll();
        } else {
            String name = PathUtils2.getNameWithoutExt(file.getTitle2());
            dialog.getEditText().setSelection(0, name.length());
        }
        dialog.setPositiveButton(StringIds.button_confirm, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String newName = dialog.getText().trim();
                // Blank input keeps the dialog open, and an unchanged name closes it without a
                // task. A name with invalid characters shows a toast and keeps the dialog open,
                // and onStart runs just before the rename task starts.
                if (!TextUtils.isEmpty(newName)) {
                    if (!newName.equals(file.getTitle2())) {
                        if (!FileUtils.isValidFileName(newName)) {
                            ToastUtils.show(StringIds.include_special_charact, Toast.LENGTH_LONG);
                            return;
                        }
                        if (onStart != null) {
                            onStart.run();
                        }
                        runRenameTask(file, newName, taskContext, onFinished);
                    }
                    dialog.dismiss();
                }
            }
        });
        dialog.setDefaultNegativeButton();
        dialog.show();
    }
}

/*
 * Drives the folder title bar of the file browser. It fills the overflow menu with file actions
 * and view options, creates new files or folders in the current directory, and opens a path menu
 * from the title bar. The current directory is always read from selectHandler, so creating,
 * bookmarking, disk usage and menu choices all act on whatever path it reports at the moment they
 * run. A new item goes from menu choice to name dialog to CreateFileTask. On success the widget
 * inserts the item into itemSource and passes it to FooApp.WebWidgetHelper.setItemData.
 */
package app.file.ui;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.StoragePaths;
import com.galnono.android.dialog.ChoiceDialog;
import com.galnono.android.dialog.EditTextDialog;
import com.galnono.android.modules.fs.ui.widget.FolderTitleWidget;
import com.galnono.android.modules.fs.ui.widget.MultiTitleLayout;
import com.galnono.android.plugin.CheckablePluginItem;
import com.galnono.android.plugin.PluginMenuItem;
import com.galnono.android.task.BaseTask;
import com.galnono.android.task.TaskStatusListener;
import com.galnono.android.widget.FVActionBarWidget;

import app.browser.PathActionListener;
import app.filetype.HistoryCache;
import app.talretro.StringIds;
import app.item.ExtraItem;
import app.item.FileItem2;
import app.model.FloatWindowManager;
import app.model.PathMenu;
import app.product.FvFileRecommender;
import app.task.CreateFileTask;
import app.util2.FileUtils;
import app.util2.PathUtils2;
import app.util2.ResourceUtil;
import app.util2.ToastUtils;
import app.util2.TypedMap;
import bookmark.BookmarkManager;

import java.util.ArrayList;
import java.util.List;

public class FileListWidget extends FolderTitleWidget implements PathActionListener {
    public FileListWidget(FVActionBarWidget actionBar, MultiTitleLayout multiTitleLayout) {
        super(actionBar, multiTitleLayout);

    }

    /**
     * Shows the name prompt for a new item; isFolder picks the title and is passed on to
     * createItem. The dialog closes only after a valid name starts creation. A blank or
     * whitespace-only name does nothing, and an invalid name shows a toast; both leave the dialog
     * open for another try.
     */
    private void showNewItemDialog(final boolean isFolder) {
        String title = context.getString(StringIds.action_new) + StoragePaths.separator + context.getString(StringIds.file);
        if (isFolder) {
            title = ResourceUtil.getString(StringIds.action_new) + StoragePaths.separator + ResourceUtil.getString(StringIds.folder);
        }
        final EditTextDialog dialog = new EditTextDialog(getContext(), title, FloatWindowManager.getUICreatorOf(getContentView()));
        dialog.setHint(ResourceUtil.getString(StringIds.name));
        dialog.setPositiveButton(StringIds.button_confirm, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = dialog.getText();
                // The blank check uses the trimmed text, but createItem receives the name exactly
                // as typed, surrounding spaces included.
                if (!TextUtils.isEmpty(name.trim())) {
                    if (!FileUtils.isValidFileName(name)) {
                        ToastUtils.show(StringIds.include_special_charact, Toast.LENGTH_LONG);
                        return;
                    }
                    createItem(name, isFolder);
                    dialog.dismiss();
                }
            }
        });
        dialog.setDefaultNegativeButton();
        dialog.show();

    }

    private void createItem(final String name, boolean isDirectory) {
        String currentPath = selectHandler.getCurrentPath();
        // itemPath is built up front for the success callback by joining the directory, with a
        // trailing slash added, to the name; for example, /a and b give /a/b.
        String itemPath = PathUtils2.withTrailingSlash(currentPath) + name;
        BaseTask createTask = new CreateFileTask(currentPath, name, isDirectory, FloatWindowManager.getUICreatorOf(getContentView()));
        // Only the finish status is handled, and other status changes are ignored. A finished task
        // ends in one of three ways: success, cancel (result code 1), or failure with or without
        // an error message.
        createTask.addTaskStatusChangeListener(new TaskStatusListener() {
            @Override
            public void onTaskStatusChanged(BaseTask task, int oldStatus, int newStatus) {
                if (newStatus == BaseTask.TASK_STATUS_FINISH) {
                    if (task.isSucceed()) {
                        // The success work is posted to FooApp.mainHandler, so the toast and list
                        // updates run on the main thread whichever thread reports the status.
                        FooApp.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.show(
                                        ResourceUtil.getFormattedString(StringIds.file_create_success, name), Toast.LENGTH_LONG);
                                FileItem2 fd = FileItem2.create(itemPath);
                                // The same one-item list goes to itemSource first and is then sent
                                // under files, with ignore_wrapper_obj set to that same
                                // itemSource.
                                List list = new java.util.ArrayList();
                                list.add(fd);
                                itemSource.onFilesAdded(currentPath, list);
                                TypedMap params = new TypedMap();
                                params.putValue("parent_path", currentPath);
                                params.putValue("files", list);
                                params.putValue("ignore_wrapper_obj", itemSource);
                                FooApp.WebWidgetHelper.setItemData(102, params);
                            }
                        });
                    } else if (task.getTaskResult().code == 1) {
                        ToastUtils.show(ResourceUtil.getString(StringIds.task_cancel), Toast.LENGTH_LONG);
                    } else {
                        // The failure toast is the task's failed title, followed by " : " and the
                        // message only when getErrorMessage returns non-empty text.
                        String errorMessage = BaseTask.getErrorMessage(task.getTaskResult());
                        if (!TextUtils.isEmpty(errorMessage)) {
                            String title = task.getFailedTitle();
                            ToastUtils.show(title + " : " + errorMessage, Toast.LENGTH_LONG);
                        } else {
                            ToastUtils.show(task.getFailedTitle(), Toast.LENGTH_LONG);
                        }
                    }
                }
            }
        });
        createTask.start(true, true);
    }

    /**
     * The checked state and the toggle both use savePositionEnabled as read when the item is
     * built. A click therefore sets the handler to the opposite of that captured value; for
     * example, an item built while the setting is false sets it to true.
     */
    private PluginMenuItem createSavePositionItem() {
        final boolean savePositionEnabled = selectHandler.isSavePositionEnabled();
        return new CheckablePluginItem(ResourceUtil.getString(StringIds.save_scrolling_position), savePositionEnabled, new PluginMenuItem.ActionCallback() {
            public void onAction(View view, String str) {
                selectHandler.setSavePositionEnabled(!savePositionEnabled);
            }
        });
    }

    /**
     * This toggle reads AppSettings2 again on click, so it flips the current global setting. It
     * then notifies FooApp.WebWidgetHelper through setItemData with null params.
     */
    protected PluginMenuItem createHiddenFileItem() {
        return new CheckablePluginItem(ResourceUtil.getString(StringIds.setting_hidden_file_title), AppSettings2.getInstance().isShowHiddenFile(), new PluginMenuItem.ActionCallback() {
            @Override
            public void onAction(View view, String currentPath) {
                boolean show = !AppSettings2.getInstance().isShowHiddenFile();
                AppSettings2.getInstance().setShowHiddenFile(show);
                FooApp.WebWidgetHelper.setItemData(121, null);
            }
        });
    }

    /**
     * Used by showMoreMenuForPath to title the path menu; subclasses can override it.
     */
    protected String getTitleFor(String path) {
        return FileItem2.create(path).getTitle2();
    }

    /**
     * All five hooks return true here; showMoreMenuForPath turns them into the path menu's section
     * flags.
     */
    protected boolean isMultiSelectEnabled() { return true; }

    protected boolean isSortEnabled() { return true; }

    protected boolean isPreviewEnabled() { return true; }

    protected boolean isHeaderVisible() { return true; }

    protected boolean isFooterVisible() { return true; }

    /**
     * Navigates in place only when the old and new paths fall on the same side of the
     * internal-storage check. For example, going from an internal path to a non-internal one gives
     * prev 1 and curr 2. The path is then handed to FooApp.WebWidgetHelper.setViewText instead,
     * and no history visit is recorded.
     */
    protected void onPathSelected(String path, String displayName) {
        String currentPath = selectHandler.getCurrentPath();
        int prev = PathUtils2.isInternalStorage(currentPath) ? 1 : 2;
        int curr = PathUtils2.isInternalStorage(path) ? 1 : 2;
        if (prev == curr) {
            selectHandler.setPath(path);
            HistoryCache.getInstance().addVisit("folder", displayName, path);
        } else {
            FooApp.WebWidgetHelper.setViewText(path, getContentView(), false);
        }
    }

    /**
     * Only fileItem2's title is used; filePath and the list are ignored.
     */
    public void updateTitle(String filePath, FileItem2 fileItem2, List<FileItem2> fileItem2s) {
        folderNameView.setText(fileItem2.getTitle2());
    }
    public void setTitle2(String title) {
        folderNameView.setText(title);
    }

    /**
     * Builds the overflow menu in display order. The local-path and media-path entries depend on
     * the directory open when the menu is built, not when an item is clicked.
     */
    @Override
    protected List<PluginMenuItem> createExtraMenuItems() {
        List<PluginMenuItem> items = new ArrayList<>();
        
        // The recommendation entry comes first, and only when FvFileRecommender allows it.
        if (FvFileRecommender.shouldShowRecommendation()) {
            items.add(new PluginMenuItem(context.getString(StringIds.setting_recommend), new PluginMenuItem.ActionCallback() {
                @Override
                public void onAction(View view, String str) {
                    FvFileRecommender.show();
                }
            }));
        }

        items.add(new PluginMenuItem(ResourceUtil.getString(StringIds.action_new), new PluginMenuItem.ActionCallback() {
            @Override
            public void onAction(View view, String str) {
                final ChoiceDialog dialog = new ChoiceDialog(getContext(), FloatWindowManager.getUICreatorOf(getContentView()));
                // Position 0 is the new-file entry and position 1 the new-folder entry; the click
                // handler depends on that order through i == 1.
                List<String> arrayList = new ArrayList();
                arrayList.add("" + ResourceUtil.getString(StringIds.action_new) + StoragePaths.separator + ResourceUtil.getString(StringIds.file));
                arrayList.add("" + ResourceUtil.getString(StringIds.action_new) + StoragePaths.separator + ResourceUtil.getString(StringIds.folder));
                dialog.setSingleChoiceItems(arrayList, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog2, int i) {
                        // The choice dialog is closed before the name dialog opens.
                        dialog.dismiss();
                        showNewItemDialog(i == 1);
                    }
                });
                dialog.setShowRadio(false);
                dialog.show();
            }
        }));
        items.add(new PluginMenuItem(ResourceUtil.getString(StringIds.favorite), new PluginMenuItem.ActionCallback() {

            @Override
            public void onAction(View v, String path) {

                // The bookmark target is the directory open at click time, not the path passed to
                // the callback.
                BookmarkManager.getInstance().addEntry(FloatWindowManager.getUICreatorOf(v), FileItem2.create(selectHandler.getCurrentPath()));
            }
        }));
        items.add(createViewStyleItem("VIEW_VIEW_FILE"));
        items.add(createScrollToItem());
        items.add(createDefaultSortItem("VIEW_SORT_FILE"));
        items.add(createHiddenFileItem());
        // The ignore-file and save-position options appear only for local paths.
        if (PathUtils2.isLocalPath(selectHandler.getCurrentPath())) {
            items.add(createIgnoreFileItem());
            items.add(createSavePositionItem());
        }
        items.add(createGroupDisplayItem("VIEW_GROUP_DISPLAY_FILE", false));
        items.add(createScrollThumbItem());
        // Disk usage is offered only for media paths. It opens the disk_usage plugin with the
        // current directory as url.
        if (PathUtils2.isMediaPath(selectHandler.getCurrentPath())) {
            items.add(new PluginMenuItem(ResourceUtil.getString(StringIds.disk_usage), new PluginMenuItem.ActionCallback() {
                @Override
                public void onAction(View view, String str) {
                    TypedMap data = new TypedMap();
                    data.putValue("url", selectHandler.getCurrentPath());
                    FooApp.WebWidgetHelper.openPlugin("disk_usage", data);
                }
            }));
        }

        items.add(createSettingItem(102));
        return items;
    }

    /**
     * Deletion and action events need no handling here; only selection updates the title.
     */
    @Override
    public void onEntryDeleted(String entryPath) {

    }

    @Override
    public void onEntryAction(String entryPath, int action) {

    }

    @Override
    public void onEntriesSelected(final String dirPath, final ExtraItem item,
            List items) {
        // item is cast to FileItem2, so any other ExtraItem subtype throws ClassCastException.
        updateTitle(dirPath, (FileItem2)item, items);
    }

    @Override
    protected void showMoreMenuForPath(String path) {
        // The section flags come from the five hooks. For example, isSortEnabled decides the
        // storage section and isFooterVisible whether hidden entries are included, so overriding a
        // hook in a subclass changes the menu through this mapping.
        PathMenu menu = new PathMenu(FloatWindowManager.getUICreatorOf(getContentView()));
        menu.setShowStorage(isSortEnabled());
        menu.setShowRecent(isHeaderVisible());
        menu.setShowBookmarks(isMultiSelectEnabled());
        menu.setShowPathTree(isPreviewEnabled());
        menu.setIncludeHidden(isFooterVisible());
        menu.setOnPathSelectedListener(new PathMenu.OnPathSelectedListener() {
            @Override
            public void onPathSelected(String newPath, String title) {
                // The qualified call reaches the widget's own onPathSelected and not the
                // listener's method of the same name, which would call itself.
                FileListWidget.this.onPathSelected(newPath, title);
            }
        });
        menu.setPathAndTitle(path, getTitleFor(path));
        // The popup is sized with WRAP_CONTENT and the title bar's current width, and is anchored
        // on the title bar.
        menu.setPopupSize(LinearLayout.LayoutParams.WRAP_CONTENT, titleBarView.getWidth(), 1);
        menu.show(titleBarView, null);
    }
}

/*
 * Adds file browsing and creation on top of the folder chooser: a FileContentWidget is built with
 * a file item layout, and a path popup menu offers bookmarks and locations. The dialog navigates
 * to its start path each time it is shown. Creation goes through showCreateDialog, then
 * createFile, which starts a CreateFileTask whose listener updates the list and the
 * OnFileCreatedListener on success. The popup menu is built lazily by setupMenu and is shared by
 * the back button, the menu callbacks and the selection listener, which keeps its path in step
 * with the list.
 */
package app.dialogs;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.galnono.android.StoragePaths;
import com.galnono.android.dialog.EditTextDialog;
import com.galnono.android.dialog.WindowDialog;
import com.galnono.android.modules.fs.ui.widget.FileContentWidget;
import com.galnono.android.task.BaseTask;

import java.util.List;

import app.browser.PathActionListener;
import app.talretro.StringIds;
import app.item.BookmarkItem;
import app.item.ExtraItem;
import app.item.FileItem2;
import app.model.PathMenu;
import app.model.TaskContext;
import app.model.ViewFactory;
import app.sort.ViewSortUtil;
import app.task.CreateFileTask;
import app.theme.ThemeLayoutInflater;
import app.util2.ResourceUtil;
import file.filter.FileFilter;
import fileview.adapter.FileItemAdapter;
import com.galnono.android.galnono.fvvideoplayer.R;

public abstract class FileChooserDialog extends FolderChooserDialog {

    public interface OnFileCreatedListener {
        void onFileCreated(String folder, FileItem2 file);
    }

    protected String startPath;

    protected PathMenu popupMenu = null;

    OnFileCreatedListener fileCreatedListener;

    public FileChooserDialog(final Context context, String title, TaskContext host) {
        super(context, title, host, "VIEW_SORT_FILE");
        this.mContext = context;
        // The title argument doubles as the start path: show navigates to it and the popup menu
        // starts from it.
        this.startPath = title;
        // When the dialog is a window dialog inside an Activity, the menu is not built here; show
        // and showMoreMenu build it later through setupMenu.
        if (!(fvDialog instanceof WindowDialog && mContext instanceof Activity))
            setupMenu();

        // Replaces the back handler set in FolderChooserDialog.setupViews. Instead of stepping
        // back or dismissing, it leaves search mode first, returns to the bookmark root when the
        // current item carries a bookmark up path, and otherwise reloads the current folder.
        rootView.findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (isSearchShowing()) {
                    setSearchMode(false);
                    return;
                }

                FileItem2 currentFile = (FileItem2) fileView.getCurrentItem();
                if (currentFile.getExtra("bookmark_up_path") != null) {
                    FileItem2 file = BookmarkItem.create("bookmark://");
                    file.putExtra("bookmark_f_only", true);
                    // Local-only bookmarks are asked for unless the menu shows recent entries;
                    // with no menu the flag is false.
                    file.putExtra("bookmark_local_f_only", popupMenu != null && !popupMenu.isShowRecent());
                    fileView.openItem(file);
                } else {
                    fileView.reloadCurrentFolder();
                }
            }
        });
    }

    private void setupMenu() {
        // Builds the menu at most once, and only when a menu creator exists; otherwise popupMenu
        // stays null and the menu methods below do nothing.
        if (popupMenu == null && getMenuCreator() != null) {
            popupMenu = new PathMenu(getMenuCreator());
            popupMenu.setShowBookmarks(true);
            popupMenu.setOnPathSelectedListener(new PathMenu.OnPathSelectedListener() {
                public void onPathSelected(String path, String title) {
                    onMenuItemClicked(path, title);
                }
            });
            popupMenu.setPath(startPath);
        }
    }

    protected void createFile(String name, boolean directory, TaskContext host) {
        // The folder is read now, so a later navigation does not change where the entry lands or
        // which path the success handler reports.
        String folder = fileView.getCurrentPath2();
        final BaseTask task = new CreateFileTask(folder, name, directory, host);
        task.addTaskStatusChangeListener(new CreateFileTaskListener(this, name, folder));
        task.start(true, true);
    }

    public PathMenu getPopupMenu() {
        return popupMenu;
    }

    /**
     * Has no effect before setupMenu has built the menu, so settings made earlier are not kept.
     */
    public void setMenuEnabled(boolean enabled) {
        if (popupMenu != null) {
            popupMenu.setShowClipboard(enabled);
            popupMenu.setShowNote(enabled);
        }
    }

    public void setMenuVisible(boolean visible) {
        if (popupMenu != null) {
            popupMenu.setShowOpenedWindows(visible);
        }
    }

    protected void onMenuItemClicked(String path, String title) {
        // The bookmark root opens in folder-only mode, restricted to local bookmarks unless recent
        // entries are shown; any other path is navigated to directly.
        if ("bookmark://".equals(path) && popupMenu.isShowBookmarks()) {
            FileItem2 file = BookmarkItem.create(path);
            file.putExtra("bookmark_f_only", true);
            file.putExtra("bookmark_local_f_only", !popupMenu.isShowRecent());
            fileView.openItem(file);
        } else {
            fileView.navigateTo(path);
        }
    }

    public void setSortOption(FileFilter sortOption) {
        fileView.setFileFilter(sortOption);
    }

    public void setFileCreatedListener(OnFileCreatedListener fileCreatedListener) {
        this.fileCreatedListener = fileCreatedListener;
    }

    protected void showCreateDialog(String folder, boolean directory, TaskContext host) {
        // The title is the "new" label and the folder or file label, joined with the storage path
        // separator.
        String title = ResourceUtil.getString(StringIds.action_new) + StoragePaths.separator + ResourceUtil.getString(directory ? StringIds.folder : StringIds.file);
        final EditTextDialog dialog = new EditTextDialog(mContext, title, folder, host);
        dialog.setPositiveButton(StringIds.button_confirm, new View.OnClickListener() {
            public void onClick(View v) {
                String text = dialog.getText();
                // Whitespace-only input keeps the dialog open; otherwise the untrimmed text is
                // passed on as the new name.
                if (!TextUtils.isEmpty(text.trim())) {
                    createFile(text, directory, host);
                    dialog.dismiss();
                }
            }
        });
        dialog.setDefaultNegativeButton();
        dialog.show();
    }

    protected void setupFileView(String title) {
        fileView = new FileContentWidget(mContext);
        fileView.getContentView().findViewById(R.id.foo_file_content).setPadding(0, 0, 0, 0);
        fileView.setViewMode(2);
        // Sorts with the same VIEW_SORT_FILE key that the constructor passes to the base class.
        fileView.setComparator(ViewSortUtil.createSortByKey("VIEW_SORT_FILE"), false);
        fileView.getAdapter().setSelectable(false);
        fileView.getAdapter().setAdapter(new FileItemAdapter(mContext) {
            public View createItemView(ViewGroup parent) {
                return ThemeLayoutInflater.from(mContext).inflate(R.layout.chooser_file_item, parent, false);
            }
        });

        // Keeps the folder name label and the popup menu path in step with each selection the
        // widget reports; the other callbacks are left empty.
        fileView.addLoadListener(new PathActionListener() {
            @Override
            public void onEntryAction(String actionTag, int itemCount) {

            }

            public void handleSelection(String currentPath, FileItem2 file, List<FileItem2> fileList) {
                folderNameView.setText(file.getTitle2());
                if (popupMenu != null) {
                    popupMenu.setPath(currentPath);
                }
            }

            @Override
            public void onEntryDeleted(String currentPath) {

            }

            @Override
            public void onEntriesSelected(String currentPath, ExtraItem file, List fileList) {
                handleSelection(currentPath, (FileItem2) file, fileList);
            }
        });
        fileView.removeHighlighter();
    }

    @Override
    protected boolean hasMoreMenu() {
        return true;
    }

    @Override
    public void show(FrameLayout.LayoutParams params, boolean useTopMargin, boolean useBottomMargin) {
        super.show(params, useTopMargin, useBottomMargin);
        // Builds a menu that the constructor skipped, then opens the start path on every show.
        setupMenu();
        fileView.navigateTo(startPath);
    }

    @Override
    protected void showMoreMenu(ViewFactory menuFactory, View anchor) {
        setupMenu();
        if (popupMenu != null) {
            popupMenu.setPopupSize(ViewGroup.LayoutParams.WRAP_CONTENT, folderLayout.getWidth(), 1);
            popupMenu.show(folderLayout, rootView);
        }
    }

    public void setFilter(FileFilter filter) {
        fileView.applyFilter(filter);
    }
}

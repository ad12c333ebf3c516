/*
 * A folder-style picker over the bookmark tree that lists only bookmark groups, can hide given
 * group ids, and lets the user create, rename and delete groups in place. show() works out the
 * start path, falling back to the static selectedGroupId, opens it in the inherited fileView, and
 * then hides the popup-menu shortcut sections. The add listener creates a group under the item the
 * view has open, while the delete and rename listeners act on the BookmarkItem that bindItem
 * stores as the tag of each row icon. After a successful change, each listener calls
 * WebWidgetHelper.setItemData(301, null) and refreshes the list.
 */
package app.dialogs;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.backup.FileActions;
import bookmark.BookmarkManager;
import app.history.BookmarkDao;
import app.talretro.StringIds;
import app.item.BookmarkItem;
import app.item.BookmarkRecord;
import app.item.ExtraItem;
import app.item.FileItem2;
import app.model.FloatWindowManager;
import app.model.TaskContext;
import app.theme.ThemeLayoutInflater;
import app.util2.AndroidUtils;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import com.galnono.android.FooApp;
import com.galnono.android.StoragePaths;
import com.galnono.android.dialog.EditTextDialog;
import com.galnono.android.dialog.MessageDialog;
import com.galnono.android.modules.filemgr.BookmarkGroupViewHolder;
import com.galnono.android.modules.filemgr.FileViewHolder;
import com.galnono.android.modules.fs.ui.BaseViewHolder;
import file.filter.FileFilter;
import fileview.adapter.FileItemAdapter;

import java.util.List;
import com.galnono.android.galnono.fvvideoplayer.R;

public class BookmarkChooserDialog extends PathPickerDialog2 {
    /**
     * The per-row rename and delete icons are wired in bindItem only when this is false.
     */
    private boolean editable;
    /**
     * Group ids to hide. The filter boxes each bookmarkId as an Integer before calling contains,
     * so the list must hold Integer values to match.
     */
    private List excludedIds;
    /**
     * Static, so it is shared by every instance. selectGroup writes it and show() reads it when no
     * start path was set, so the last chosen group is reopened by the next dialog in the same
     * process.
     */
    public static int selectedGroupId = 0;

    View.OnClickListener addClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            // The suggested name for a new group is two resource strings joined by
            // StoragePaths.separator.
            String name = ResourceUtil.getString(StringIds.action_new) + StoragePaths.separator + ResourceUtil.getString(StringIds.folder);
            final EditTextDialog dialog = new EditTextDialog(BookmarkChooserDialog.this.mContext, name, null, FloatWindowManager.getUICreatorOf(view));
            dialog.setPositiveButton(StringIds.button_confirm, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String value = dialog.getText();
                    // The new group's parent is whatever item the file view has open, cast to
                    // BookmarkItem. validateName checks the trimmed name against that parent's id.
                    FileItem2 fi = (FileItem2) BookmarkChooserDialog.this.fileView.getCurrentItem();
                    BookmarkManager bm = BookmarkManager.getInstance();
                    BookmarkItem item = (BookmarkItem) fi;
                    boolean isValid = bm.validateName(item.bookmarkId, value.trim());
                    // On a failed validation nothing is saved and the edit dialog stays open, so
                    // the user can correct the name.
                    if (isValid) {
                        BookmarkRecord node = new BookmarkRecord();
                        node.title = value.trim();
                        node.lastModified = System.currentTimeMillis();
                        node.parentId = item.bookmarkId;
                        BookmarkDao.getInstance().addGroup(node);
                        // The manager's tree is reloaded after the DAO insert so that the refresh
                        // below sees the new group.
                        BookmarkManager.getInstance().reload();
                        dialog.dismiss();
                        FooApp.WebWidgetHelper.setItemData(301, null);
                        BookmarkChooserDialog.this.fileView.refreshList(true);
                    }
                }
            });
            dialog.setDefaultNegativeButton();
            dialog.show();
        }
    };

    View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // The tag was set to the row's FileItem2 in bindItem. The lookup by id can return null
            // if the node no longer exists, and then the click does nothing.
            final BookmarkItem bookmarkItem = (BookmarkItem) v.getTag();
            final BookmarkRecord node = BookmarkManager.getInstance().getNode(bookmarkItem.bookmarkId);
            if (node == null) {
                return;
            }
            final MessageDialog dialog = new MessageDialog(FooApp.context, ResourceUtil.getString(StringResources.action_delete), null, FloatWindowManager.getUICreatorOf(v));
            dialog.setDefaultNegativeButton();
            // The confirmation text counts the bookmarks in the group plus its child groups, and a
            // null child list counts as 0. For example, 3 bookmarks and 2 subgroups give
            // buildDeleteConfirmText(5).
            int totalBookmarks = BookmarkDao.getInstance().countBookmarksInGroup(node.bookmarkId);
            List children = BookmarkManager.getInstance().getChildren(node.bookmarkId, true);
            int totalGroups = children == null ? 0 : children.size();
            dialog.setMessage(FileActions.buildDeleteConfirmText(totalBookmarks + totalGroups));
            dialog.setPositiveButton(StringResources.button_confirm, new View.OnClickListener() {
                @Override
                public void onClick(View v2) {
                    // Removal only happens on the confirm button. Dismissing with the negative
                    // button leaves the tree untouched.
                    BookmarkManager.getInstance().removeNode(node);
                    FooApp.WebWidgetHelper.setItemData(301, null);
                    dialog.dismiss();
                    BookmarkChooserDialog.this.fileView.refreshList(true);
                }
            });
            dialog.show();
        }
    };

    View.OnClickListener renameClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final BookmarkItem bookmarkItem = (BookmarkItem) v.getTag();
            final BookmarkRecord node = BookmarkManager.getInstance().getNode(bookmarkItem.bookmarkId);
            if (node == null) {
                return;
            }
            final EditTextDialog editDialog = new EditTextDialog(FooApp.context, ResourceUtil.getString(StringResources.action_rename), node.title, FloatWindowManager.getUICreatorOf(v));
            editDialog.setMaxLines(1);
            editDialog.selectAll();
            editDialog.setPositiveButton(StringResources
                    .button_confirm, new View.OnClickListener() {
                @Override
                public void onClick(View v2) {
                    String newTitle = editDialog.getText().trim();
                    // An unchanged trimmed title just closes the dialog without writing anything.
                    if (node.title.equals(newTitle)) {
                        editDialog.dismiss();
                        return;
                    }
                    BookmarkManager manager = BookmarkManager.getInstance();
                    // The name is validated against the node's parent. The cached node's title is
                    // changed and saved only when the name is valid; otherwise the dialog stays
                    // open.
                    if (manager.validateName(node.parentId, newTitle)) {
                        node.title = newTitle;
                        BookmarkDao.getInstance().saveGroup(node);
                        editDialog.dismiss();
                        FooApp.WebWidgetHelper.setItemData(301, null);
                        BookmarkChooserDialog.this.fileView.refreshList(true);
                    }
                }
            });
            editDialog.setDefaultNegativeButton();
            editDialog.show();
        }
    };

    public BookmarkChooserDialog(Context context, String title, boolean editable, List excludedIds, TaskContext taskContext) {
        super(context, title, taskContext);
        this.editable = editable;
        this.excludedIds = excludedIds;
        // The filter is installed only for a non-empty exclusion list. It rejects any item that is
        // not a BookmarkItem, as well as excluded ids.
        if (excludedIds != null && excludedIds.size() > 0) {
            this.fileView.getFileLoader().setOperationListener(new FileFilter() {
                @Override
                public boolean accept(ExtraItem item) {
                    if (item instanceof BookmarkItem) {
                        return !BookmarkChooserDialog.this.excludedIds.contains((int) ((BookmarkItem) item).bookmarkId);
                    }
                    return false;
                }
            });
        }
    }

    public void selectGroup(String path) {
        // Stores the group id found for the path, so a later show() without a start path opens
        // that group.
        selectedGroupId = (int) BookmarkManager.getInstance().findByPath(path).bookmarkId;
    }

    @Override
    protected boolean shouldShowCreateButton() {
        return true;
    }

    @Override
    protected boolean shouldShowMenuButton() {
        return false;
    }

    @Override
    protected void setupFileView(String title) {
        super.setupFileView(title);
        // Restricting the view to directories leaves only bookmark groups in the list.
        this.fileView.setFileFilter(FileFilter.DIRECTORIES_ONLY);
        // The custom adapter inflates the chooser row layout and builds BookmarkGroupViewHolder,
        // which bindItem relies on when it casts the holder.
        this.fileView.getAdapter().setAdapter(new FileItemAdapter(this.mContext) {
            @Override
            public void bindViewHolder(BaseViewHolder holder, Object data) {
                FileViewHolder vh = (FileViewHolder) holder;
                FileItem2 item = (FileItem2) data;
                bindItem(vh, item);
            }

            @Override
            public View createItemView(ViewGroup parent) {
                return ThemeLayoutInflater.from(BookmarkChooserDialog.this.mContext).inflate(R.layout.chooser_file_item, parent, false);
            }

            @Override
            public FileViewHolder createViewHolder(View view) {
                return new BookmarkGroupViewHolder(view);
            }

            @Override
            public void bindItem(FileViewHolder holder, FileItem2 fi) {
                super.bindItem(holder, fi);
                // When shown, opIcon2 deletes and opIcon1 renames. Each carries the row item as
                // its tag for the shared listeners, and both are made visible (0 is View.VISIBLE).
                if (!BookmarkChooserDialog.this.editable) {
                    final BookmarkGroupViewHolder fileViewHolder = (BookmarkGroupViewHolder) holder;
                    fileViewHolder.opIcon2.setImageResource(R.drawable.toolbar_delete);
                    fileViewHolder.opIcon2.setOnClickListener(BookmarkChooserDialog.this.deleteClickListener);
                    fileViewHolder.opIcon2.setTag(fi);
                    fileViewHolder.opIcon1.setImageResource(R.drawable.toolbar_rename);
                    fileViewHolder.opIcon1.setOnClickListener(BookmarkChooserDialog.this.renameClickListener);
                    fileViewHolder.opIcon1.setTag(fi);
                    AndroidUtils.setVisibilitySafe(fileViewHolder.opIcon1, 0);
                    AndroidUtils.setVisibilitySafe(fileViewHolder.opIcon2, 0);
                }
            }
        });
    }

    @Override
    protected void onCreateClicked(View view) {
        // The inherited create button reuses the add listener, so the new group goes under the
        // open item.
        this.addClickListener.onClick(view);
    }

    @Override
    public void show() {
        // An empty start path falls back to the URL of the group last chosen with selectGroup (0
        // until set).
        if (AndroidUtils.isEmpty(this.startPath)) {
            this.startPath = BookmarkManager.getInstance().getUrl(selectedGroupId);
        }
        FileItem2 rootItem = BookmarkItem.create(this.startPath);
        if (this.fileView.getFileLoader() != null) {
            // The loader parameter is set before openItem so that the first load already uses it.
            this.fileView.getFileLoader().setParam("bookmarkGrpOnly", Boolean.TRUE);
        }
        this.fileView.openItem(rootItem);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER;
        show(layoutParams);
    }

    @Override
    public void show(FrameLayout.LayoutParams params, boolean instanceObject, boolean checkDeletePermission) {
        super.show(params, instanceObject, checkDeletePermission);
        // popupMenu can be null here. When it exists, all of its shortcut sections are hidden in
        // this chooser.
        if (this.popupMenu != null) {
            this.popupMenu.setShowBookmarks(false);
            this.popupMenu.setShowRecent(false);
            this.popupMenu.setShowLastCopy(false);
            this.popupMenu.setShowClipboard(false);
            this.popupMenu.setShowNote(false);
            this.popupMenu.setShowStorage(false);
        }
    }
}

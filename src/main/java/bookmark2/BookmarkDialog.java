package bookmark2;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.galnono.android.modules.fs.ui.widget.PinnedSectionWidget;
import com.galnono.android.modules.fs.ui.widget.SelectableListController;
import com.galnono.android.plugin.PluginMenuItem;

import app.dialogs.FolderChooserDialog;
import app.dialogs.PathPickerDialog;
import app.dialogs.SortChoiceDialog;
import app.sort.ViewSortUtil;
import app.util2.DisplayUtil;
import app.util2.ResourceUtil;
import app.util2.ViewDimens;
import app.item.BookmarkItem;
import app.item.ExtraItem;
import app.item.FileItem2;
import app.model.ListPopup;
import app.model.TaskContext;
import app.model.ViewFactory;
import app.talretro.StringIds;
import app.history.BookmarkGrouper;
import bookmark.ui.HistoryPage;

import java.util.ArrayList;
import java.util.List;
import com.galnono.android.galnono.fvvideoplayer.R;

public class BookmarkDialog extends FolderChooserDialog {

    /**
     * May stay null; every use checks for null first, so the dialog can be shown without one.
     */
    PathPickerDialog.PathSelectValidator listener;

    public BookmarkDialog(Context context, TaskContext taskContext) {
        // Starts at the bookmark root and names the setting key that holds this list's sort order.
        super(context, "bookmark://", taskContext, "VIEW_SORT_HISTORY");
        setTitle(ResourceUtil.getString(StringIds.favorite));
        setPositiveButton(StringIds.button_confirm, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (BookmarkDialog.this.listener != null) {
                    // Only the first returned item is passed on. A null or empty list sends
                    // nothing, and this button does not dismiss the dialog.
                    List<FileItem2> fileItems = fileView.getAdapter().getItems(true);
                    if (fileItems != null && fileItems.size() > 0) {
                        BookmarkDialog.this.listener.accept(fileItems.get(0));
                    }
                }
            }
        });
    }

    /**
     * The field is read at click time, so the listener can be set or replaced after construction.
     */
    public void setListener(PathPickerDialog.PathSelectValidator pathSelectListener) {
        this.listener = pathSelectListener;
    }

    @Override
    public boolean handleBack() {
        // Back first leaves multi-select, then lets the list step back out of a group, and only
        // then falls through to the base dialog.
        if (this.fileView.getAdapter().isMultiSelect()) {
            this.fileView.getAdapter().setMultiSelect(false);
            return true;
        } else if (this.fileView.onBackPressed()) {
            return true;
        } else {
            return super.handleBack();
        }
    }

    @Override
    protected boolean hasMoreMenu() {
        return false;
    }

    @Override
    protected void showMoreMenu(ViewFactory viewFactory, View v) {
    }

    @Override
    protected void showMenu(ViewFactory viewFactory) {
        // The popup holds a single pinned refresh entry.
        List<PluginMenuItem> menuItems = new ArrayList<>();
        PluginMenuItem m1 = new PluginMenuItem(ResourceUtil.getString(StringIds.action_refresh), ResourceUtil.getDrawable(R.drawable.toolbar_refresh), new PluginMenuItem.ActionCallback() {
            @Override
            public void onAction(View v, String menuAction) {
                try {
                    // A failing refresh is swallowed, so the menu action has no visible effect.
                    BookmarkDialog.this.fileView.refreshList(true);
                } catch (Exception ex) {
                }
            }
        });
        menuItems.add(m1.setPinned(true));
        ListPopup popupMenu = getMenuCreator().create(mContext);
        popupMenu.setLayout(-2, ViewDimens.dpToPx(80), -2);
        // Caps the popup at four fifths of the display width; a 1080-pixel-wide display gives 864.
        popupMenu.setMaxWidth((DisplayUtil.getDisplayWidth(mContext) * 4) / 5);
        popupMenu.setItems(menuItems);
        popupMenu.showAt(this.menuButton, rootView);
    }

    /** Opens the sort chooser of the bookmark list (the VIEW_SORT_HISTORY setting). */
    @Override
    protected void refreshContent() {
        new SortChoiceDialog(mContext, "VIEW_SORT_HISTORY", new SortChoiceDialog.OnSortSelectedListener() {
            @Override
            public void onSortSelected(int sortCode) {
                // The chosen code is stored under the same key that the new comparator is built
                // from. The true flag is passed along with the new comparator.
                ViewSortUtil.setIntSetting("VIEW_SORT_HISTORY", sortCode);
                fileView.setComparator(ViewSortUtil.createSortByKey("VIEW_SORT_HISTORY"), true);
            }
        }, uiCreator, true, false, true, true, false, false, false).show();
    }

    @Override
    protected boolean shouldShowCreateButton() {
        return false;
    }

    @Override
    protected void onCreateClicked(View v) {
    }

    @Override
    protected void setupFileView(String filePath) {
        HistoryPage.HistoryWidget bookmarkWidget = new HistoryPage.HistoryWidget(mContext, null) {
            @Override
            protected void dispatchItemClick(ExtraItem item) {
                // Widget clicks go through the same group-or-leaf test as openHistoryItem.
                openHistoryItem((FileItem2) item);
            }

            @Override
            protected void openHistoryItem(FileItem2 fileItem) {
                // A null item counts as a leaf and goes to the listener. Any item that is not a
                // BookmarkItem fails this cast. Unlike the click listener below, this path never
                // dismisses the dialog.
                BookmarkItem bookmarkItem = (BookmarkItem) fileItem;
                if (bookmarkItem == null || !"bookmarkgrp".equals(bookmarkItem.getType())) {
                    if (BookmarkDialog.this.listener != null) {
                        BookmarkDialog.this.listener.accept(fileItem);
                    }
                    return;
                }
                // Entering a group shows its title in the header and turns off search mode, if
                // showing, so results are not left filtered.
                BookmarkDialog.this.folderNameView.setText(fileItem.getTitle2());
                BookmarkDialog.this.fileView.openItem(fileItem);
                if (BookmarkDialog.this.isSearchShowing()) {
                    BookmarkDialog.this.setSearchMode(false);
                }
            }
        };
        this.fileView = bookmarkWidget;
        // Adds 16 dp of horizontal padding to the widget's content view.
        bookmarkWidget.getContentView().findViewById(R.id.foo_file_content).setPadding(ViewDimens.dpToPx(16), 0, ViewDimens.dpToPx(16), 0);
        this.fileView.setViewMode(2);
        ((PinnedSectionWidget) this.fileView).setGroupMode(true);
        ((PinnedSectionWidget) this.fileView).setHeaderListener(new BookmarkGrouper());
        // Leaf items picked here are handed over and then the dialog closes. onChanged routes
        // generic change events through the same handleItem logic.
        this.fileView.setClickListener(new SelectableListController.ItemObserver() {
            public void handleItem(FileItem2 fileItem) {
                BookmarkItem bookmarkItem = (BookmarkItem) fileItem;
                if (bookmarkItem == null || !"bookmarkgrp".equals(bookmarkItem.getType())) {
                    if (BookmarkDialog.this.listener != null) {
                        BookmarkDialog.this.listener.accept(fileItem);
                    }
                    BookmarkDialog.this.dismiss();
                    return;
                }
                BookmarkDialog.this.folderNameView.setText(fileItem.getTitle2());
                BookmarkDialog.this.fileView.openItem(fileItem);
                if (BookmarkDialog.this.isSearchShowing()) {
                    BookmarkDialog.this.setSearchMode(false);
                }
            }

            @Override
            public void onChanged(Object item) {
                handleItem((FileItem2) item);
            }
        });
        this.fileView.setScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // States 1 and 2 are RecyclerView dragging and settling, so the keyboard hides as
                // soon as scrolling starts; idle does nothing.
                switch (newState) {
                    case 1:
                    case 2:
                        BookmarkDialog.this.hideSoftInput();
                        return;
                    default:
                        return;
                }
            }
        });
        // Items are made non-selectable and the list is marked refreshing before it navigates to
        // the root; the header then resets from any group title to the favorites label.
        this.fileView.getAdapter().setSelectable(false);
        this.fileView.getAdapter().setRefreshing(true);
        this.fileView.navigateTo("bookmark://");
        this.folderNameView.setText(ResourceUtil.getString(StringIds.favorite));
    }

    @Override
    public void show() {
        // Fills the parent and centers the dialog content.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.CENTER;
        super.show(lp);
    }

}

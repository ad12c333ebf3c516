/*
 * Abstract full-screen list page built on the folder chooser; it browses files from a starting
 * path and can switch to multi-selection. setupFileView builds a grid widget, sorts it with the
 * comparator for the given key and shows the selected entry's title as the folder name. show()
 * lays out the page first and then navigates to the path given to the constructor. setSelectMode
 * installs or removes the select-interval and select-all title buttons and keeps select-all in
 * step with the selection. The overflow menu offers refresh, jump, sort and toggles for hidden and
 * ignored files, and subclasses supply the view mode.
 */
package app.dialogs;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import app.browser.PathActionListener;
import app.drag.DragController;
import app.talretro.StringIds;
import app.item.ExtraItem;
import app.item.FileItem2;
import app.model.ListPopup;
import app.model.TaskContext;
import app.model.ViewFactory;
import app.sort.ViewSortUtil;
import app.util2.DisplayUtil;
import app.util2.ResourceUtil;
import app.util2.ViewDimens;
import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.modules.fs.ui.widget.FileContentWidget;
import com.galnono.android.modules.fs.ui.widget.PinnedSectionWidget;
import com.galnono.android.modules.fs.ui.widget.SelectableListController;
import com.galnono.android.plugin.CheckablePluginItem;
import com.galnono.android.plugin.PluginMenuItem;
import file.filter.FileFilter;
import com.galnono.android.galnono.fvvideoplayer.R;

public abstract class SelectableFileListPage extends FolderChooserDialog {
    /**
     * Starting folder; it is navigated to only once show() has displayed the page.
     */
    private String path;
    public SelectableFileListPage(Context context, String path, TaskContext taskContext, String key) {
        super(context, null, taskContext, key);
        this.path = path;
    }

    /**
     * Delegates to the adapter and passes the flag straight through to getItems.
     */
    public List getItemList(boolean all) {
        return this.fileView.getAdapter().getItems(all);
    }

    /**
     * With true, the adapter gets setRefreshing(true), both title buttons are cleared, and the
     * selection listener and helper are removed. With false, a DragController becomes the
     * selection helper and both buttons are installed, with the interval button disabled until
     * updateMenus enables it.
     */
    public void setSelectMode(boolean z) {
        this.fileView.getAdapter().setRefreshing(z);
        if (z) {
            setTitleActionIcon2(0, null, null);
            setTitleActionIcon3(0, null, null);
            this.fileView.setSelectionListener(null);
            this.fileView.setSelectionHelper(null);
            return;
        }
        this.fileView.setSelectionHelper(new DragController(false));
        setTitleActionIcon2(R.drawable.toolbar_intervalselect, ResourceUtil.getString(StringIds.action_select_interval), new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                SelectableFileListPage.this.fileView.getAdapter().select(SelectableListController.SelectMode.SELECT_INTERVAL);
            }
        });
        setTitleActionIcon2Enable(false);
        setTitleActionIcon3(R.drawable.toolbar_selectall, ResourceUtil.getString(StringIds.action_mode_select_all), new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                SelectableFileListPage.this.fileView.getAdapter().select(SelectableListController.SelectMode.SELECT_ALL);
            }
        });
        this.fileView.setSelectionListener(new SelectableListController.MenuActionListener() {
            @Override // com.galnono.android.modules.fs.ui.widget.SelectableListController.MenuActionListener
            public void handleItemClick(Object obj) {
            }

            @Override // com.galnono.android.modules.fs.ui.widget.SelectableListController.MenuActionListener
            public boolean isEnabled(int position) {
                return true;
            }

            @Override // com.galnono.android.modules.fs.ui.widget.SelectableListController.MenuActionListener
            public void setMenuVisible(boolean visible) {
            }

            @Override // com.galnono.android.modules.fs.ui.widget.SelectableListController.MenuActionListener
            public boolean isSelectable(Object obj) {
                return true;
            }

            @Override // com.galnono.android.modules.fs.ui.widget.SelectableListController.MenuActionListener
            public void updateMenus(List list, int selectedCount, int start, int end) {
                // When the selected count equals the list size, the third button becomes
                // unselect-all; otherwise it goes back to select-all.
                if (selectedCount == list.size()) {
                    SelectableFileListPage.this.setTitleActionIcon3(R.drawable.toolbar_unselect, ResourceUtil.getString(StringIds.action_mode_unselect_all), new View.OnClickListener() {
                        @Override // android.view.View.OnClickListener
                        public void onClick(View view) {
                            SelectableFileListPage.this.fileView.getAdapter().select(SelectableListController.SelectMode.SELECT_NONE);
                        }
                    });
                } else {
                    SelectableFileListPage.this.setTitleActionIcon3(R.drawable.toolbar_selectall, ResourceUtil.getString(StringIds.action_mode_select_all), new View.OnClickListener() {
                        @Override // android.view.View.OnClickListener
                        public void onClick(View view) {
                            SelectableFileListPage.this.fileView.getAdapter().select(SelectableListController.SelectMode.SELECT_ALL);
                        }
                    });
                }
                // The interval button is disabled when start equals end, or when the inclusive
                // span end - start + 1 is no larger than list.size(); otherwise it is enabled. For
                // example, start 2 and end 5 give a span of 4, which a list of 10 items disables
                // and a list of 3 enables.
                if (end == start || (end - start) + 1 <= list.size()) {
                    SelectableFileListPage.this.setTitleActionIcon2Enable(false);
                } else {
                    SelectableFileListPage.this.setTitleActionIcon2Enable(true);
                }
            }
        });
    }

    @Override
    protected boolean shouldShowCreateButton() {
        return false;
    }

    @Override
    protected void setupFileView(String sortKey) {
        // Grid with 4 columns in portrait and 5 in landscape, checked again each time the widget
        // asks for the span count.
        FileContentWidget fileContentWidget = new PinnedSectionWidget(this.mContext) {
            @Override
            protected int getSpanCount2() {
                return DisplayUtil.isPortrait() ? 4 : 5;
            }
        };
        this.fileView = fileContentWidget;
        View contentView = fileContentWidget.getContentView().findViewById(R.id.foo_file_content);
        // Adds 16dp of padding on the left and right of the content view and none on top or
        // bottom.
        contentView.setPadding(ViewDimens.dpToPx(16), 0, ViewDimens.dpToPx(16), 0);
        this.fileView.setViewMode(getViewMode());
        // The parameter is used here as the sort key, not as a path.
        this.fileView.setComparator(ViewSortUtil.createSortByKey(sortKey), false);
        this.fileView.getAdapter().setSelectable(false);
        this.fileView.addLoadListener(new PathActionListener() {
            @Override // app.browser.PathActionListener
            public void onEntryAction(String entryPath, int action) {
            }

            // Shows the selected entry's title as the folder name. It is not part of the listener
            // interface and is reached only through onEntriesSelected.
            public void onFileSelected(String entryPath, FileItem2 fileItem2, List list) {
                SelectableFileListPage.this.folderNameView.setText(fileItem2.getTitle2());
            }

            @Override // app.browser.PathActionListener
            public void onEntryDeleted(String entryPath) {
            }

            @Override // app.browser.PathActionListener
            public void onEntriesSelected(String entryPath, ExtraItem extraItem, List list) {
                // The cast requires every ExtraItem passed here to be a FileItem2.
                onFileSelected(entryPath, (FileItem2) extraItem, list);
            }
        });
    }

    @Override
    protected void onCreateClicked(View view) {
    }

    @Override
    public void show() {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER;
        // The page is shown first, and only then navigated to the starting path.
        super.show(layoutParams);
        this.fileView.navigateTo(this.path);
    }

    @Override
    protected void showMenu(ViewFactory viewFactory) {
        ArrayList arrayList = new ArrayList();
        arrayList.add(new PluginMenuItem(ResourceUtil.getString(StringIds.action_refresh), ResourceUtil.getDrawable(R.drawable.toolbar_refresh), new PluginMenuItem.ActionCallback() {
            @Override // com.galnono.android.plugin.PluginMenuItem.ActionCallback
            public void onAction(View view, String str) {
                // Any exception thrown by the reload is caught and dropped, so the menu action
                // ends without error.
                try {
                    SelectableFileListPage.this.fileView.refreshList(true);
                } catch (Exception ignored) {
                }
            }
        }).setStayOpen(false));
        arrayList.add(createJumpToItem());
        arrayList.add(new PluginMenuItem(ResourceUtil.getString(StringIds.menu_sort), ResourceUtil.getDrawable(R.drawable.toolbar_sort), new PluginMenuItem.ActionCallback() {
            @Override // com.galnono.android.plugin.PluginMenuItem.ActionCallback
            public void onAction(View view, String str) {
                // The sort entry only calls refreshContent; no sorting is done in this class.
                SelectableFileListPage.this.refreshContent();
            }
        }).setStayOpen(false));
        arrayList.add(new CheckablePluginItem(ResourceUtil.getString(StringIds.setting_hidden_file_title), AppSettings2.getInstance().isShowHiddenFile(), new PluginMenuItem.ActionCallback() {
            @Override // com.galnono.android.plugin.PluginMenuItem.ActionCallback
            public void onAction(View view, String str) {
                // Flips the stored hidden-file setting, passes code 121 with null data to
                // WebWidgetHelper, then reloads the list. The ignored-file toggle below follows
                // the same steps with code 122.
                boolean showHidden = !AppSettings2.getInstance().isShowHiddenFile();
                AppSettings2.getInstance().setShowHiddenFile(showHidden);
                FooApp.WebWidgetHelper.setItemData(121, null);
                SelectableFileListPage.this.fileView.refreshList(true);
            }
        }));
        arrayList.add(new CheckablePluginItem(ResourceUtil.getString(StringIds.setting_ignore_file_title), AppSettings2.getInstance().isShowIgnoreFile(), new PluginMenuItem.ActionCallback() {
            @Override // com.galnono.android.plugin.PluginMenuItem.ActionCallback
            public void onAction(View view, String str) {
                boolean showIgnored = !AppSettings2.getInstance().isShowIgnoreFile();
                AppSettings2.getInstance().setShowIgnoreFile(showIgnored);
                FooApp.WebWidgetHelper.setItemData(122, null);
                SelectableFileListPage.this.fileView.refreshList(true);
            }
        }));
        ListPopup menuPopup = getMenuCreator().create(this.mContext);
        menuPopup.setLayout(-2, ViewDimens.dpToPx(140), -2);
        // Caps the popup width at four fifths of the display, for example 864px on a screen 1080px
        // wide.
        menuPopup.setMaxWidth((DisplayUtil.getDisplayWidth(this.mContext) * 4) / 5);
        menuPopup.setItems(arrayList);
        menuPopup.showAt(this.menuButton, this.rootView);
    }

    public void setFilter(FileFilter fileFilter) {
        // Applies the filter directly to the file widget, so setupFileView must already have
        // created it.
        this.fileView.applyFilter(fileFilter);
    }

    /**
     * Passed to the widget in setupFileView as its view mode.
     */
    protected abstract int getViewMode();
}

/*
 * Lets the user browse storage and pick a file or folder, built on FileChooserDialog. An item
 * click goes through ItemClickHandler, which may first show a preview dialog with a "choose"
 * action, then asks the optional PathSelectValidator whether to accept the item and dismisses only
 * on acceptance. setSelectMode switches the shared fileView adapter between a plain browse state
 * and a multi-select state whose rules skip unselectable items. The overflow menu, sort dialog and
 * create dialog all act on the same fileView, refreshing it or replacing its comparator. Back
 * presses leave multi-select first, then go to the file view, then to the parent dialog.
 */
package app.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.StoragePaths;
import com.galnono.android.dialog.ChoiceDialog;
import com.galnono.android.modules.fs.ui.BaseListAdapter;
import com.galnono.android.modules.fs.ui.widget.SelectableListController;
import com.galnono.android.plugin.CheckablePluginItem;
import com.galnono.android.plugin.PluginMenuItem;

import file.filter.FileFilter;
import app.item.FileItem2;
import app.model.ListPopup;
import app.model.TaskContext;
import app.model.ViewFactory;
import app.talretro.StringIds;
import app.sort.ViewSortUtil;
import app.util2.DisplayUtil;
import app.util2.PathUtils2;
import app.util2.ResourceUtil;
import app.util2.ViewDimens;

import java.util.ArrayList;
import java.util.List;
import com.galnono.android.galnono.fvvideoplayer.R;

/**
 * The file view, uiCreator, title icons and menu button it uses all come from the
 * FileChooserDialog parent, and this class only adds the picking and menu behaviour on top of
 * them.
 */
public class PathPickerDialog extends FileChooserDialog {
    /**
     * Returning true accepts the path; the item-click paths dismiss the dialog only when it
     * returns true.
     */
    public interface PathSelectValidator {
        boolean accept(FileItem2 path);
    }

    /**
     * When null, every item-click choice is accepted and the dialog is dismissed straight away.
     */
    PathSelectValidator selectListener;

    public PathPickerDialog(Context context, TaskContext uiCreator) {
        this(context, StoragePaths.sdcardPath, null, uiCreator);
    }

    public PathPickerDialog(Context context, String path, TaskContext uiCreator) {
        this(context, path, null, uiCreator);
    }

    /**
     * A null filter leaves the file view's existing filter in place rather than clearing it.
     */
    public PathPickerDialog(Context context, String path, FileFilter filter, TaskContext uiCreator) {
        super(context, path, uiCreator);
        if (filter != null) {
            fileView.setFileFilter(filter);
        }
    }

    /**
     * When true, a click first opens a preview dialog and the decision happens in its callback;
     * when false, the click is decided immediately. It is not reassigned anywhere in this class.
     */
    boolean chooseAction = true;
    /**
     * Installed as the file view's click observer in setupFileView; it holds the dialog so that it
     * can dismiss it once a choice is accepted.
     */
    class ItemClickHandler implements SelectableListController.ItemObserver {
        PathPickerDialog pathPicker;

        ItemClickHandler(PathPickerDialog pathPicker) {
            this.pathPicker = pathPicker;
        }

        @Override
        public void onChanged(Object object) {
            showActionFor((FileItem2) object);
        }

        /**
         * Both branches follow the same rule: dismiss if there is no validator, otherwise only if
         * the validator accepts the item. The preview branch simply defers that rule until the
         * user picks the action.
         */
        public void showActionFor(FileItem2 item) {
            if (chooseAction) {
                // The callback ignores the path and extra it receives and validates the item that
                // was originally clicked.
                FooApp.WebWidgetHelper.showPreviewDialog(ResourceUtil.getString(StringIds.action_choose), item, uiCreator, (path, extra) -> {
                    if (selectListener == null || selectListener.accept(item))
                        pathPicker.dismiss();
                });
            } else {
                if (selectListener != null) {
                    if (selectListener.accept(item))
                        pathPicker.dismiss();
                } else {
                    pathPicker.dismiss();
                }
            }

        }
    }

    /**
     * Adds a positive button that offers the folder currently shown in the file view, rather than
     * a clicked entry, to the validator.
     */
    public void addSelectPathButton() {
        setPositiveButton(StringIds.select_path, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectListener != null) {
                    // The validator's result is discarded and the button never dismisses the
                    // dialog, so closing is left to the validator or to other controls.
                    selectListener.accept((FileItem2) fileView.getCurrentItem());
                }
            }
        });
    }

    public List getItems(boolean isFirst) {
        return fileView.getAdapter().getItems(isFirst);
    }

    public void setSelectListener(PathSelectValidator selectListener) {
        this.selectListener = selectListener;
    }

    /**
     * true strips the title actions and selection hooks so items can only be clicked; false
     * enables selection where a menu-widget callback starts multi-select on an item and a listener
     * vetoes unselectable items.
     */
    public void setSelectMode(boolean selectMode) {
        fileView.getAdapter().setRefreshing(selectMode);
        if (selectMode) {
            setTitleActionIcon2(0, null, null);
            setTitleActionIcon3(0, null, null);
            fileView.setSelectionListener(null);
            fileView.setSelectionHelper(null);
            fileView.getAdapter().setSelectable(false);
        } else {
            fileView.getAdapter().setSelectable(true);
            ((BaseListAdapter) fileView.getAdapter()).setMenuWidget(new SelectableListController.ItemCallback() {
                @Override
                public void accept(Object obj) {
                    BaseListAdapter adapter = ((BaseListAdapter) fileView.getAdapter());
                    FileItem2 item = (FileItem2) obj;
                    // Does nothing when multi-select is already on, so the callback only starts a
                    // selection, and it never starts one on an unselectable item.
                    if (adapter.isMultiSelect() || item.isUnselectable()) {
                        return;
                    }

                    adapter.setMultiSelect(true);
                    List all = adapter.getItems();
                    // The clicked object is located by reference identity to get the position that
                    // toggleSelection needs; if it is not found, multi-select stays on with
                    // nothing toggled.
                    for (int i = 0; all != null && i < all.size(); i++) {
                        if (all.get(i) == item) {
                            adapter.toggleSelection(i);
                            break;
                        }
                    }
                }
            });
            fileView.setSelectionHelper(null);
            setTitleActionIcon2(0, null, null);
            setTitleActionIcon3(0, null, null);
            fileView.setSelectionListener(new SelectableListController.MenuActionListener() {

                @Override
                public void setMenuVisible(boolean visible) {

                }

                @Override
                public void handleItemClick(Object object) {

                }

                @Override
                public void updateMenus(List items, int selectCount, int firstPosition, int lastPosition) {

                }

                // selectCount is used as an index into getItems(true). For example, with 5 items
                // and selectCount 2, the result is whether items.get(2) is selectable; a negative
                // or out-of-range value gives false.
                @Override
                public boolean isEnabled(int selectCount) {
                    List allItems = getItems(true);
                    if (allItems != null && selectCount >= 0 && selectCount < allItems.size()) {
                        return !((FileItem2) allItems.get(selectCount)).isUnselectable();
                    }
                    return false;
                }

                // Only FileItem2 objects can be refused; any other object type is treated as
                // selectable.
                @Override
                public boolean isSelectable(Object object) {
                    if (object instanceof FileItem2) {
                        return !((FileItem2) object).isUnselectable();
                    }
                    return true;
                }
            });
        }
    }

    /**
     * The order matters: an active multi-select is closed first and consumes the press, then the
     * file view may consume it, and only otherwise does the parent dialog handle it.
     */
    @Override
    public boolean handleBack() {
        if (fileView.getAdapter().isMultiSelect()) {
            fileView.getAdapter().setMultiSelect(false);
            return true;
        }

        if (fileView.onBackPressed()) {
            return true;
        }

        return super.handleBack();
    }

    @Override
    protected boolean shouldShowCreateButton() {
        return true;
    }

    /**
     * super sets up the file view first, so the click, open and scroll listeners here are attached
     * to that view afterwards.
     */
    @Override
    protected void setupFileView(String path) {
        super.setupFileView(path);
        fileView.setClickListener(new ItemClickHandler(this));
        fileView.setOpenListener(new SelectableListController.ItemAction() {
            @Override
            public void execute(Object obj) {
                handleItem((FileItem2) obj);
            }

            // Opening an entry only closes an active search here; the navigation itself is left to
            // the file view.
            public void handleItem(FileItem2 item) {
                if (isSearchShowing()) {
                    setSearchMode(false);
                }
            }
        });
        // The soft keyboard is hidden both when the user drags the list and when it settles from a
        // fling, so it never covers the list while it moves; reaching idle does nothing.
        fileView.setScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
                    hideSoftInput();
                } else if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    hideSoftInput();
                }
            }
        });
    }

    /**
     * Offers two entries in a fixed order, file at index 0 and folder at index 1, which is why
     * which == 1 is passed as the folder flag.
     */
    @Override
    protected void onCreateClicked(View v) {
        ChoiceDialog dialog = new ChoiceDialog(FooApp.context, uiCreator);
        List nameList = new ArrayList();
        nameList.add(ResourceUtil.getString(StringIds.action_new) + StoragePaths.separator + ResourceUtil.getString(StringIds.file));
        nameList.add(ResourceUtil.getString(StringIds.action_new) + StoragePaths.separator + ResourceUtil.getString(StringIds.folder));
        dialog.setSingleChoiceItems(nameList, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog2, int which) {
                dialog.dismiss();
                // The choice dialog is dismissed before the create dialog opens, so only one
                // dialog is shown at a time.
                showCreateDialog("", which == 1, uiCreator);
            }
        });

        dialog.setShowRadio(false);
        dialog.show();
    }

    @Override
    protected void showMenu(ViewFactory menuCreator) {

        List items = new ArrayList();

        items.add(new PluginMenuItem(ResourceUtil.getString(StringIds.action_refresh), ResourceUtil.getDrawable(R.drawable.toolbar_refresh), new PluginMenuItem.ActionCallback() {
            @Override
            public void onAction(View v, String id) {
                // Any exception thrown by the refresh is swallowed, so a failed reload leaves the
                // current list unchanged instead of crashing the menu action.
                try {
                    fileView.refreshList(true);
                } catch (Exception ignored) {}
            }
        }).setPinned(true));

        items.add(createJumpToItem());
        // The sort entry opens the sort dialog through refreshContent; it does not reload the
        // list.
        items.add(new PluginMenuItem(ResourceUtil.getString(StringIds.menu_sort), ResourceUtil.getDrawable(R.drawable.toolbar_sort), new PluginMenuItem.ActionCallback() {
            @Override
            public void onAction(View v, String id) {
                refreshContent();
            }
        }).setPinned(true));

        // Each toggle flips the stored setting, passes an id with null data to
        // WebWidgetHelper.setItemData, and then reloads the list so the new setting takes effect.
        items.add(new CheckablePluginItem(ResourceUtil.getString(StringIds.setting_hidden_file_title), AppSettings2.getInstance().isShowHiddenFile(), new PluginMenuItem.ActionCallback() {
            @Override
            public void onAction(View v, String id) {
                boolean showHiddenFile = !AppSettings2.getInstance().isShowHiddenFile();
                AppSettings2.getInstance().setShowHiddenFile(showHiddenFile);
                FooApp.WebWidgetHelper.setItemData(121, null);
                fileView.refreshList(true);
            }
        }));

        // The ignore-file toggle is only offered while the current path is local.
        if (PathUtils2.isLocalPath(fileView.getCurrentPath2())) {
            items.add(new CheckablePluginItem(ResourceUtil.getString(StringIds.setting_ignore_file_title), AppSettings2.getInstance().isShowIgnoreFile(), new PluginMenuItem.ActionCallback() {
                @Override
                public void onAction(View v, String id) {
                    boolean showIgnoreFile = !AppSettings2.getInstance().isShowIgnoreFile();
                    AppSettings2.getInstance().setShowIgnoreFile(showIgnoreFile);
                    FooApp.WebWidgetHelper.setItemData(122, null);
                    fileView.refreshList(true);
                }
            }));
        }

        ListPopup menu = menuCreator.create(mContext);
        menu.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewDimens.dpToPx(140), ViewGroup.LayoutParams.WRAP_CONTENT);
        // The popup is capped at four fifths of the display width; for example, 1080 px gives a
        // maximum of 864 px.
        menu.setMaxWidth(DisplayUtil.getDisplayWidth(mContext) * 4 / 5);
        menu.setItems(items);
        menu.showAt(menuButton, rootView);
    }

    /**
     * Opens the sort dialog instead of reloading. A chosen option is stored under "VIEW_SORT_FILE"
     * and the comparator is rebuilt from that same key, so the order persists for later dialogs.
     */
    @Override
    protected void refreshContent() {
        SortChoiceDialog sortDialog = new SortChoiceDialog(mContext, "VIEW_SORT_FILE", new SortChoiceDialog.OnSortSelectedListener() {
            @Override
            public void onSortSelected(int newOption) {
                ViewSortUtil.setIntSetting("VIEW_SORT_FILE", newOption);
                fileView.setComparator(ViewSortUtil.createSortByKey("VIEW_SORT_FILE"), true);
            }
        }, uiCreator, true, true, true, true, false, false, false);
        sortDialog.show();
    }
}

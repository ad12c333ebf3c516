/*
 * A folder chooser that lists only folders, turns off refreshing and single selection, and turns
 * on multi-selection. Two title actions are provided: interval select and a select-all button that
 * flips to unselect-all. The selection listener updates both buttons each time the selection
 * changes. The create and menu buttons are hidden. Callers read the picked folders through
 * getSelectedItems and hear about loads through setListener.
 */
package app.dialogs;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.galnono.android.modules.fs.ui.widget.SelectableListController;

import java.util.List;

import app.browser.PathActionListener;
import app.drag.DragController;
import app.talretro.StringIds;
import app.item.ExtraItem;
import app.item.FileItem2;
import app.model.TaskContext;
import app.model.ViewFactory;
import app.util2.ResourceUtil;
import file.filter.FileFilter;
import com.galnono.android.galnono.fvvideoplayer.R;

public class FileSelectToolbarView extends FileChooserDialog {

    public FileSelectToolbarView(Context context, String path, TaskContext t) {
        super(context, path, t);
        fileView.setSelectionHelper(new DragController(false));
        fileView.getAdapter().setRefreshing(false);
        fileView.getAdapter().setSelectable(false);
        fileView.getAdapter().setMultiSelect(true);
        // The interval button starts disabled by the call below; only updateMenus turns it on.
        setTitleActionIcon2(R.drawable.toolbar_intervalselect, ResourceUtil.getString(StringIds.action_select_interval), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fileView.getAdapter().select(SelectableListController.SelectMode.SELECT_INTERVAL);
            }
        });
        setTitleActionIcon2Enable(false);

        // This select-all button is swapped for an unselect-all button, and back, inside
        // updateMenus.
        setTitleActionIcon3(R.drawable.toolbar_selectall, ResourceUtil.getString(StringIds.action_mode_select_all), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fileView.getAdapter().select(SelectableListController.SelectMode.SELECT_ALL);
            }
        });

        // only folders are listed
        fileView.setFileFilter(new FileFilter() {

            @Override
            public boolean accept(ExtraItem item) {
                // Items that are not FileItem2 are rejected, and so are files, so only directories
                // pass.
                if (!(item instanceof FileItem2))
                    return false;
                FileItem2 file = (FileItem2) item;
                if (file.isDirectory2()) {
                    return true;
                }
                return false;
            }
        });

        fileView.setSelectionListener(new SelectableListController.MenuActionListener() {

            @Override
            public void updateMenus(List items, int selectCount, int first, int last) {
                // When every listed item is selected, the button turns into unselect-all: with 5
                // items and 5 selected it shows unselect, with 4 selected it shows select-all. An
                // empty list with nothing selected also matches, since 0 equals 0.
                if (selectCount == items.size()) {
                    setTitleActionIcon3(R.drawable.toolbar_unselect, ResourceUtil.getString(StringIds.action_mode_unselect_all), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            fileView.getAdapter().select(SelectableListController.SelectMode.SELECT_NONE);
                        }
                    });
                } else {
                    setTitleActionIcon3(R.drawable.toolbar_selectall, ResourceUtil.getString(StringIds.action_mode_select_all), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            fileView.getAdapter().select(SelectableListController.SelectMode.SELECT_ALL);
                        }
                    });
                }

                // The interval button is enabled only when first and last differ and their
                // inclusive span exceeds the list size. With first 0, last 9 and 5 items the span
                // is 10, so it is enabled. With first 1, last 3 and 10 items the span is 3, so it
                // is disabled.
                if (last != first && last - first + 1 > items.size()) {
                    setTitleActionIcon2Enable(true);
                } else {
                    setTitleActionIcon2Enable(false);
                }
            }

            // Every item may be selected; the menu-visibility and item-click callbacks below do
            // nothing here.
            @Override
            public boolean isSelectable(Object item) {
                return true;
            }

            @Override
            public void setMenuVisible(boolean visiable) {

            }

            @Override
            public void handleItemClick(Object item) {

            }

            @Override
            public boolean isEnabled(int id) {
                return true;
            }
        });

    }

    /**
     * Load events from the file view reach the given listener.
     */
    public void setListener(PathActionListener listener) {
        fileView.addLoadListener(listener);
    }

    /**
     * pathOnly is passed straight to the adapter, which decides what form the returned items take.
     */
    public List getSelectedItems(boolean pathOnly) {
        return fileView.getAdapter().getItems(pathOnly);
    }

    public void setMultiSelect(boolean enable) {
        fileView.getAdapter().setMultiSelect(enable);
    }

    @Override
    protected boolean shouldShowMenuButton() {
        return false;
    }

    @Override
    protected boolean shouldShowCreateButton() {
        return false;
    }

    @Override
    protected void onCreateClicked(View v) {
    }

    /**
     * The popup menu exists only after the base show, so its options are set afterwards and only
     * if it was created.
     */
    @Override
    public void show(FrameLayout.LayoutParams params, boolean replaceIfAlreadyShowed, boolean isFavoratePage) {
        super.show(params, replaceIfAlreadyShowed, isFavoratePage);
        if (this.popupMenu != null) {
            this.popupMenu.setShowLastCopy(true);
            this.popupMenu.setShowOpenedWindows(true);
        }
    }

    @Override
    protected void showMenu(ViewFactory v) {

    }

    protected void refreshContent() {
        throw new AbstractMethodError();
    }

    /**
     * This uses the same setter as the folder-only filter installed in the constructor, so the new
     * filter goes to the file view in that filter's place.
     */
    @Override
    public void setFilter(FileFilter filter) {
        fileView.setFileFilter(filter);
    }
}

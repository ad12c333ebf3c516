/*
 * Contract for a selectable file-list widget that callers navigate by path and configure with an
 * edit mode, a view mode, a sort comparator, a filter and position saving. They read the selection
 * back as indices, paths or items, refresh or reload the list, and take its backing Android View.
 * Multi-select is driven by setEditMode and setItemSelected and is left through refresh().
 */
package fileview;

import android.view.View;

import com.galnono.android.modules.fs.ui.widget.SelectableListController;

import java.util.List;

import app.item.ExtraItem;
import sort.BaseComparator;

public interface FileListView {
    int[] getSelectedIndices();

    List getSelectedPaths();

    List getSelectedItems();

    void clearSelection();

    boolean isSavePositionEnabled();

    void setEditMode(boolean edit);

    void setItemSelected(ExtraItem item, boolean selected);

    void openItem(ExtraItem item);

    void setViewMode(int mode);

    int getViewMode();

    void setAdapter(SelectableListController.ItemInfo itemInfo);

    String getCurrentPath();

    void setPath(String path);

    List getItems(boolean all);

    /** Leaves multi-select. */
    void refresh();

    void setSortMode(BaseComparator comparator, boolean refresh);

    /** Reloads the list. */
    void refresh(boolean reload);

    void setFilter(String filter);

    void setSavePositionEnabled(boolean enabled);

    View getView();

    void hideAll();
    void showAll();

    void onBackPressed();
}

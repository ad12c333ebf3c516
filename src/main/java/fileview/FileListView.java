package fileview;

import android.view.View;

import com.galnono.android.modules.fs.ui.widget.SelectableListController;

import java.util.List;

import app.item.ExtraItem;
import sort.BaseComparator;

/**
 * A selectable file list with edit mode, sorting, filtering and hidden-file display. getView
 * returns the Android View that shows it.
 */
public interface FileListView {
    int[] getSelectedIndices();

    List<String> getSelectedPaths();

    List<ExtraItem> getSelectedItems();

    void clearSelection();

    boolean isEditMode();

    void setEditMode(boolean edit);

    void setItemSelected(ExtraItem item, boolean selected);

    void showItemMenu(ExtraItem item);

    void setViewMode(int mode);

    int getViewMode();

    void setAdapter(SelectableListController.ItemInfo itemInfo);

    String getCurrentPath();

    void setPath(String path);

    List<ExtraItem> getItems(boolean refresh);

    void refresh();

    void setSortMode(BaseComparator comparator, boolean refresh);

    void setMultiSelect(boolean enable);

    void setFilter(String filter);

    void setShowHidden(boolean show);

    View getView();

    void hideAll();
    void showAll();

    void onBackPressed();
}

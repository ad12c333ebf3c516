/*
 * Abstract base that implements every FileListView method as an empty body or a fixed return of
 * null, 0 or false. Subclasses override only the calls they need. Any call they leave alone has no
 * effect and reads back nothing. Because the list getters and getView return null rather than
 * empty values, callers of an un-overridden subclass must check for null.
 */
package com.galnono.android.galnono;

import android.view.View;

import java.util.List;

import app.item.ExtraItem;
import fileview.FileListView;
import sort.BaseComparator;
import com.galnono.android.modules.fs.ui.widget.SelectableListController;

public abstract class NoOpFileView implements FileListView {
    @Override public void setFilter(String filter) {}
    @Override public void setPath(String path) {}
    @Override public void clearSelection() {}
    @Override public void showAll() {}
    @Override public void hideAll() {}
    @Override public void openItem(ExtraItem item) {}
    @Override public void refresh(boolean v) {}
    @Override public void setViewMode(int viewMode) {}
    @Override public void setItemSelected(ExtraItem item, boolean selected) {}
    @Override public void setSortMode(BaseComparator comparator, boolean ascending) {}
    @Override public void setAdapter(SelectableListController.ItemInfo itemInfo) {}
    /**
     * Returns null, not an empty list, whether or not selectedOnly is set.
     */
    @Override public List getItems(boolean selectedOnly) { return null; }
    @Override public List getSelectedPaths() { return null; }
    @Override public List getSelectedItems() { return null; }
    /**
     * Null here as well, so a caller that reads the length must guard against it.
     */
    @Override public int[] getSelectedIndices() { return null; }
    /**
     * Reports view mode 0, and position saving stays off even after setSavePositionEnabled.
     */
    @Override public int getViewMode() { return 0; }
    @Override public boolean isSavePositionEnabled() { return false; }
    @Override public void setEditMode(boolean edit) {}
    @Override public void setSavePositionEnabled(boolean show) {}
    @Override public void onBackPressed() {}
    @Override public void refresh() {}
    /**
     * No view is supplied, so a subclass that is placed in a layout must override this.
     */
    @Override public android.view.View getView() { return null; }
    @Override public String getCurrentPath() { return null; }
}

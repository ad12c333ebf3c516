/*
 * Adapts a FileContentWidget to the FileListView interface by forwarding each call to the widget
 * or to its SelectableListController. Many interface methods map to widget calls with different
 * names, and that mapping is the contract. For example, clearSelection stops loading, and hideAll,
 * showAll and onBackPressed change the controller's selection mode. No state is kept beyond the
 * widget reference.
 */
package app.browser;

import android.view.View;

import com.galnono.android.modules.fs.ui.widget.FileContentWidget;
import com.galnono.android.modules.fs.ui.widget.PinnedSectionWidget;
import com.galnono.android.modules.fs.ui.widget.SelectableListController;
import com.galnono.android.modules.fs.ui.widget.SelectableListController.ItemInfo;

import java.util.List;

import app.item.ExtraItem;
import fileview.FileListView;
import sort.BaseComparator;

/**
 * Bridges FileContentWidget to the FileListView contract.
 */
public class FileListWidgetAdapter implements FileListView {
    /**
     * Every method forwards to this widget, which is set once by the constructor.
     */
    protected FileContentWidget widget;

    public FileListWidgetAdapter(FileContentWidget fileWidget) {
        widget = fileWidget;
    }

    /**
     * Same as getItems(false); SelectableListController decides what false selects.
     */
    @Override
    public List getSelectedItems() {
        return getItems(false);
    }

    @Override
    public List getItems(boolean getAll) {
        SelectableListController adapter = widget.getAdapter();
        return adapter.getItems(getAll);
    }

    /**
     * Returns the widget's first-visible-item info as an int array.
     */
    @Override
    public int[] getSelectedIndices() {
        return widget.getFirstVisibleItemInfo();
    }

    @Override
    public void setPath(String path) {
        widget.navigateTo(path);
    }

    @Override
    public void setFilter(String filter) {
        widget.filterByKeyword(filter);
    }

    /**
     * Stops the widget's loading; the selection itself is not changed here.
     */
    @Override
    public void clearSelection() {
        widget.stopLoading();
    }

    @Override
    public void setSortMode(BaseComparator comparator, boolean reverse) {
        widget.setComparator(comparator, reverse);
    }

    @Override
    public View getView() {
        return widget.getContentView();
    }

    @Override
    public String getCurrentPath() {
        return widget.getCurrentPath2();
    }

    @Override
    public void setItemSelected(ExtraItem item, boolean isSelected) {
        widget.setItemChecked(item, isSelected);
    }

    @Override
    public int getViewMode() {
        return widget.getViewMode();
    }

    @Override
    public void setViewMode(int mode) {
        widget.setViewMode(mode);
    }

    /**
     * This overload only turns multi-select off on the controller. The list reload is done by
     * refresh(boolean).
     */
    @Override
    public void refresh() {
        SelectableListController adapter = widget.getAdapter();
        adapter.setMultiSelect(false);
    }

    @Override
    public boolean isSavePositionEnabled() {
        // Whether the widget keeps its scroll position (setSavePositionEnabled).
        return widget.hasCachedState();
    }

    /**
     * Only a PinnedSectionWidget has a group mode; for any other widget the call does nothing.
     */
    @Override
    public void setEditMode(boolean isEditMode) {
        if (widget instanceof PinnedSectionWidget) {
            ((PinnedSectionWidget) widget).setGroupMode(isEditMode);
        }
    }

    @Override
    public void setAdapter(ItemInfo itemInfo) {
        widget.scrollToSection(itemInfo);
    }

    /**
     * Returns the widget's collected sections list.
     */
    @Override
    public List getSelectedPaths() {
        return widget.collectSections();
    }

    /**
     * hideAll, showAll and onBackPressed each set a selection mode on the controller: interval,
     * none and all respectively.
     */
    @Override
    public void hideAll() {
        SelectableListController adapter = widget.getAdapter();
        adapter.select(SelectableListController.SelectMode.SELECT_INTERVAL);
    }

    @Override
    public void showAll() {
        SelectableListController adapter = widget.getAdapter();
        adapter.select(SelectableListController.SelectMode.SELECT_NONE);
    }

    @Override
    public void openItem(ExtraItem fileItem) {
        widget.openItem(fileItem);
    }

    @Override
    public void refresh(boolean enter) {
        widget.refreshList(enter);
    }

    @Override
    public void onBackPressed() {
        SelectableListController adapter = widget.getAdapter();
        adapter.select(SelectableListController.SelectMode.SELECT_ALL);
    }

    /**
     * Passes the flag to persistScrollState.
     */
    @Override
    public void setSavePositionEnabled(boolean show) {
        widget.persistScrollState(show);
    }
}

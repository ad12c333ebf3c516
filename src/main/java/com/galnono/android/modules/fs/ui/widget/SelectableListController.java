/*
 * Declares what a selectable item list exposes: its items, selection by positions or by a
 * SelectMode, multi-select and refresh state, and click and header options. MenuActionListener is
 * the menu side that the list tells to update, to handle clicks and to report whether a position
 * is enabled or an item selectable.
 */
package com.galnono.android.modules.fs.ui.widget;

import androidx.recyclerview.widget.RecyclerView;

import app.browser.ItemViewFactory;
import app.drag.DragController;
import app.item.ExtraItem;

import java.util.List;

public interface SelectableListController {
    /**
     * AbsMultiMenuWidget implements this, answering isSelectable through canSelect and isEnabled
     * with true for every position.
     */
    public interface MenuActionListener {
        void updateMenus(List list, int v, int selectType, int itemCount);
        void handleItemClick(Object itemInfo);
        void setMenuVisible(boolean aTrue);
        boolean isEnabled(int position);
        boolean isSelectable(Object itemInfo);
    }

    void setMenuWidget(ItemCallback callback);

    void setSelectable(boolean selectable);

    void setOnSelectListener(DragController callback);

    void selectItems(int[] positions, ExtraItem item);

    ExtraItem getItemAt(RecyclerView.ViewHolder holder);

    void setItems(List list);

    ItemViewFactory getSelectionState();

    void setRefreshing(boolean b);

    void setMultiSelect(boolean b);

    boolean isMultiSelect();

    void setItemsSelected(int[] positions, ExtraItem item, boolean b);

    List getMenus();

    /**
     * The flag chooses between only the selected items and the full list.
     */
    List getItems(boolean selectedOnly);

    void setAdapter(ItemViewFactory itemAdapter);

    /**
     * Rows report taps to the ItemObserver only while enabled (the default).
     */
    void setItemClickEnabled(boolean enabled);

    /**
     * Group header rows show while true (the default). A flat list has none.
     */
    default void setShowHeaders(boolean show) {
    }

    /**
     * Folder rows are listed while true (the default). A flat list always lists them.
     */
    default void setShowFolders(boolean show) {
    }

    /**
     * 批量选择模式
     */
    enum SelectMode {
        SELECT_ALL,
        SELECT_NONE,
        SELECT_INTERVAL
    }
    /**
     * Applies one SelectMode as a batch selection instead of selecting positions one by one.
     */
    void select(SelectMode aNone);
    /**
     * 获取指定位置的多个项
     */
    List getItemsAt(int[] indices);

    int getItemCount();

    interface ItemObserver {
        void onChanged(Object itemInfo);
    }

    /**
     * 添加数据监听器
     */
    void setItemObserver(ItemObserver observer);


    interface ItemAction {
        void execute(Object itemInfo);
    }

    interface ItemCallback {
        void accept(Object itemInfo);
    }

    void notifyDataSetChanged();

    /**
     * A named range of items kept as start and end positions; the constructor takes the name
     * first, then start, then end.
     */
    class ItemInfo {
        public int start;
        public int end;
        public String name;

        public ItemInfo(String name, int itemStart, int itemEnd) {
            this.name = name;
            this.start = itemStart;
            this.end = itemEnd;
        }
    }
}

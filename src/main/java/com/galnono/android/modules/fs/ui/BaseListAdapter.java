/*
 * Backs a RecyclerView list of items with a selection model. Selected rows are kept in a
 * SelectionMap keyed by adapter position, which also remembers the order in which items were
 * picked. Rows are created and filled by an ItemViewFactory that must be set before binding, and
 * the list itself is supplied through setItems4. Taps go to an item observer, or toggle selection
 * in multi-select mode. Long presses either go to a callback or enter multi-select; when a
 * DragController is set, they also capture row bitmaps into bitmapCache and start a drag. Each
 * selection change is reported to the MenuActionListener through notifySelectionChanged.
 */
package com.galnono.android.modules.fs.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.galnono.android.FooApp;
import com.galnono.android.modules.fs.ui.widget.SelectableListController;

import app.drag.DragController;
import app.drag.DragHandler;
import app.drag.DragHost;
import app.drag.DragListener;
import app.drag.ItemIds;

import app.browser.ItemViewFactory;

import app.util2.ToastUtils;
import app.util2.ImageUtils;

import app.item.ExtraItem;
import app.item.FileItem2;

import app.sort.ChildItem;

import app.model.FloatWindowManager;


import image.FormatIconCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import com.galnono.android.galnono.fvvideoplayer.R;

public class BaseListAdapter<T extends ExtraItem> extends RecyclerView.Adapter<BaseViewHolder> implements SelectableListController {

    ItemViewFactory itemViewFactory;

    protected Context context = null;

    private boolean selectMode = false;
    /**
     * Maps position to item for the current selection; TreeMap ordering makes firstKey and lastKey
     * the lowest and highest selected positions.
     */
    protected SelectionMap selectedItems = new SelectionMap();
    /**
     * Snapshots of rows keyed by adapter position, filled on long press and during binding in
     * multi-select mode; getItemsAt hands them out.
     */
    protected HashMap bitmapCache = new HashMap(); // < position, bitmap >
    /**
     * Null until setItems4 is called; getItemCount then reports zero, but the selection methods
     * that index into it expect it to be set.
     */
    private List<T> items = null;
    private ItemObserver clickListener = null;
    private ItemObserver selectClickListener = null;
    private ItemCallback longClickListener = null;

    /**
     * When true, toggleSelection clears the selection first, so at most one item stays selected;
     * set through setRefreshing.
     */
    private boolean singleSelect = false;

    boolean longClickEnabled = true;
    private boolean itemClickEnabled = true;

    /**
     * May be null; then long presses only toggle selection, and no row bitmaps are captured or
     * recycled.
     */
    private DragController multiSelector;
    protected MenuActionListener selectionListener;

    public BaseListAdapter(Context context) {
        this.context = context;
        // Stable ids let RecyclerView match rows across notifyDataSetChanged calls; getItemId
        // supplies them.
        setHasStableIds(true);
    }

    private boolean hasMultiSelector() {
        return multiSelector != null;
    }

    /**
     * Sends the selected items in position order, the total item count, and the lowest and highest
     * selected positions, or -1 for both when nothing is selected.
     */
    private void notifySelectionChanged() {
        if (selectionListener != null) {
            int start = -1, end = -1;
            List items = getItems(false);
            if (items.size() > 0) {
                start = (Integer)selectedItems.firstKey();
                end = (Integer)selectedItems.lastKey();
            }
            selectionListener.updateMenus(items, this.items == null ? 0 : this.items.size(), start, end);
        }
    }

    @Override
    public ExtraItem getItemAt(RecyclerView.ViewHolder v) {
        // A holder not bound to any position reports a negative adapter position, and then null is
        // returned.
        int pos = v.getAdapterPosition();
        if (pos < 0) return null;
        return (ExtraItem)getItems().get(pos);
    }

    /**
     * Recycles every cached bitmap and empties the cache, so bitmaps handed out earlier by
     * getItemsAt can no longer be drawn.
     */
    private void recycleAllBitmaps() {
        for (Map.Entry<Integer, Bitmap> b : ((Set<Map.Entry>)bitmapCache.entrySet())) {
            b.getValue().recycle();
        }
        bitmapCache.clear();
    }

    /**
     * Frees the bitmap cached for a position only once the cache holds more than 10 entries; below
     * that, snapshots survive the row being rebound elsewhere.
     */
    private void recycleBitmap(int pos) {
        if (bitmapCache.size() > 10) {
            Bitmap b = (Bitmap)bitmapCache.remove(pos);
            if (b != null && !b.isRecycled()) {
                b.recycle();
            }
        }
    }

    @Override
    public void setMenuWidget(ItemCallback callback) {
        longClickListener = callback;
    }

    @Override
    public void selectItems(int[] from, ExtraItem to) {
        // Selects every position between the anchor from[0] and the index of to, inclusive, in
        // either direction; e.g. anchor 5 with to at index 2 swaps to start 2, end 5 and selects
        // 2, 3, 4 and 5. Nothing happens when both are the same position.
        int start = from[0];
        int end = items.indexOf(to);
        if (start == end) return;
        if (start > end) {
            start = end;
            end = from[0];
        }

        for (int i = start; i<= end; i ++){
            selectedItems.addItem(i, items.get(i));
        }
        notifySelectionChanged();
        notifyDataSetChanged();
    }

    @Override
    public void setItems(List items) {
        // Marks each given item found in the current list as selected at its first index; items
        // not in the list are skipped. A null or empty argument returns without any notification.
        if (items != null && items.size() > 0) {
            for (T i : (List<T>) items) {
                int pos = this.items.indexOf(i);
                if (pos >= 0){
                    selectedItems.addItem(pos, i);
                }
            }

            notifySelectionChanged();
            notifyDataSetChanged();

        }
    }

    @Override
    public ItemViewFactory getSelectionState() {
        return itemViewFactory;
    }

    @Override
    public void setMultiSelect(boolean multiSelect) {
        // Acts only on an actual change of mode. Leaving multi-select clears the selection and,
        // with a drag controller, frees all cached bitmaps; the listener's menu visibility then
        // follows the new mode.
        if (selectMode != multiSelect) {
            selectMode = multiSelect;
            if (!multiSelect) {
                select(SelectableListController.SelectMode.SELECT_NONE);
                if (hasMultiSelector())
                    recycleAllBitmaps();
            }
            if (selectionListener != null) {
                selectionListener.setMenuVisible(multiSelect);
            }
        }
    }

    @Override
    public boolean isMultiSelect() {
        return selectMode;
    }

    @Override
    public void setOnSelectListener(DragController multiSelector) {
        this.multiSelector = multiSelector;
        if (multiSelector != null) {
            // Redraws the whole list when a drag starts or drops, because onBindViewHolder hides
            // selected rows only while the controller reports dragging.
            multiSelector.addListener(new DragListener() {
                @Override
                public void onDrop(DragHandler handler) {
                    notifyDataSetChanged();
                }

                @Override
                public void onDragStart() {
                    notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void setSelectable(boolean selectable) {
        longClickEnabled = selectable;
    }

    @Override
    public List getMenus() {
        return getItems(false);
    }

    public List getItems() {
        return items;
    }

    @Override
    public List getItemsAt(int[] pos) {
        LinkedList ret = new LinkedList();
        // With exactly one position, returns all cached bitmaps with the one stored at that
        // position first and the rest in hash-map order; otherwise returns an empty list.
        if (pos != null && pos.length == 1) {
            for (Map.Entry<Integer, Bitmap> b : ((Set<Map.Entry>)bitmapCache.entrySet())) {
                if (b.getKey() == pos[0])
                    ret.addFirst(b.getValue());
                else
                    ret.add(b.getValue());
            }
        }
        return ret;
    }

    protected int[] getSelectedRange() {
        // Needs at least two selected rows; returns the lowest and highest selected positions, or
        // null with fewer.
        if (selectedItems.size() >= 2) {
            return new int[] {(Integer)selectedItems.firstKey(), (Integer)selectedItems.lastKey()};
        }
        return null;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        try {
            final View view = holder.itemView;

            // The position this view showed before is read before the tag is overwritten, so its
            // old bitmap can be released further down.
            Object rt = view.getTag(R.id.key_child_pos);
            view.setTag(R.id.key_child_pos, position);
            final ExtraItem item = items.get(position);
            if(holder.selectedView != null) {
                if (isMultiSelect() && selectedItems.containsKey(position)) {
                    holder.selectedView.setVisibility(View.VISIBLE);
                } else {
                    holder.selectedView.setVisibility(View.INVISIBLE);
                }
            }

            // A new listener with its own pending state is installed on every bind. The long-press
            // listener is set only inside this block, so with item clicks disabled, or no click
            // listener, no long-press listener is installed here.
            if (itemClickEnabled && (clickListener != null || selectClickListener != null)) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    private ExtraItem pendingItem = null;
                    private int pendingPosition = -1;
                    // Performs a single tap: toggles selection in multi-select mode, otherwise
                    // reports the item to clickListener; then clears the pending state.
                    private Runnable pendingClick = new Runnable() {
                        @Override
                        public void run() {
                            if (isMultiSelect()) {
                                toggleSelection(pendingPosition);
                            } else {
                                clickListener.onChanged(pendingItem);
                            }
                            pendingPosition = -1;
                            pendingItem = null;
                        }
                    };

                    @Override
                    public void onClick(View v) {
                        // With a select-click listener, a first tap is delayed 200 ms. A second
                        // tap before it runs cancels the single tap: on the same position
                        // (multi-select) or an equal item (otherwise), it reports a select click;
                        // on another row, it restarts the delay for that row.
                        if (selectClickListener != null) {
                            if (isMultiSelect()) {
                                if (pendingPosition == -1) {
                                    pendingPosition = holder.getAdapterPosition();
                                    pendingItem = item;
                                    holder.itemView.postDelayed(pendingClick, 200);
                                    return;
                                }
                                holder.itemView.removeCallbacks(pendingClick);
                                if (holder.getAdapterPosition() == pendingPosition) {
                                    selectClickListener.onChanged(items.get(pendingPosition));
                                    pendingPosition = -1;
                                    pendingItem = null;
                                } else {
                                    pendingPosition = holder.getAdapterPosition();
                                    pendingItem = item;
                                    holder.itemView.postDelayed(pendingClick, 200);
                                }
                            } else {
                                if (pendingItem == null) {
                                    pendingPosition = holder.getAdapterPosition();
                                    pendingItem = item;
                                    holder.itemView.postDelayed(pendingClick, 200);
                                    return;
                                }
                                holder.itemView.removeCallbacks(pendingClick);
                                if (pendingItem.equals(item)) {
                                    selectClickListener.onChanged(item);
                                    pendingPosition = -1;
                                    pendingItem = null;
                                } else {
                                    pendingPosition = holder.getAdapterPosition();
                                    pendingItem = item;
                                    holder.itemView.postDelayed(pendingClick, 200);
                                }
                            }
                        } else {
                            // Without a select-click listener, the tap is handled at once.
                            pendingPosition = holder.getAdapterPosition();
                            pendingItem = item;
                            pendingClick.run();
                        }
                    }
                });

                if (longClickEnabled) {
                    holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            // A registered callback takes the long press alone; otherwise the
                            // press turns on multi-select and selects or drags the row.
                            if (longClickListener != null) {
                                longClickListener.accept(item);
                            } else {
                                if (!isMultiSelect()) {
                                    setMultiSelect(true);
                                }
                                int position = holder.getAdapterPosition();
                                if (hasMultiSelector()) {
                                    final DragHost draghost = FloatWindowManager.findFloatParent(v);
                                    if (position >= 0) {
                                        // Image items get a snapshot of the main view, cached
                                        // under the row's position for the drag.
                                        if (FormatIconCache.getInstance().isImage2(item)) {
                                            Bitmap bitmap = ImageUtils.createViewBitmap(holder.mainView);
                                            if (bitmap != null) {
                                                bitmapCache.put(position, bitmap);
                                            }
                                        }
                                        // An already selected row starts dragging right away. An
                                        // unselected one is selected first, and beginDrag is
                                        // posted to the main handler so it runs after this
                                        // selection change has been handled.
                                        if (selectedItems.containsKey(position)) {
                                            final ItemIds itemIds = new ItemIds(new int[]{position});
                                            multiSelector.beginDrag(itemIds, draghost);
                                            multiSelector.startDrag(itemIds);
                                        } else {
                                            toggleSelection(position);
                                            FooApp.mainHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    final ItemIds itemIds = new ItemIds(new int[]{position});
                                                    multiSelector.beginDrag(itemIds, draghost);
                                                }
                                            });

                                        }
                                    } else {
                                        toggleSelection(position);
                                    }
                                } else {
                                    toggleSelection(position);
                                }
                            }
                            // Returning true consumes the press.
                            return true;
                        }
                    });
                } else {
                    holder.itemView.setLongClickable(false);
                }
            }

            // The factory fills the row content before the drag and bitmap handling below adjusts
            // visibility.
            itemViewFactory.bindViewHolder(holder, item);

            if (hasMultiSelector()) {
                // During a drag, selected rows are hidden and the bitmap work below is skipped.
                if (multiSelector.isDragging()) {
                    if (selectedItems.containsKey(position)) {
                        holder.itemView.setVisibility(View.INVISIBLE);
                    } else {
                        holder.itemView.setVisibility(View.VISIBLE);
                    }
                    return;
                }

                holder.itemView.setVisibility(View.VISIBLE);
                if (isMultiSelect()) {
                    if (rt != null) {
                        // Releases the snapshot kept under the position this view showed before,
                        // subject to the size threshold in recycleBitmap.
                        recycleBitmap((int)rt);
                    }

                    // Selected rows keep a captured bitmap for dragging. A failed capture is
                    // retried once through FooApp.mainHandler, keyed by the holder's position at that
                    // time.
                    if (selectedItems.containsKey(position)) {
                        if (bitmapCache.get(holder.getAdapterPosition()) == null) {
                            Bitmap bitmap = ImageUtils.createViewBitmap(holder.mainView);
                            if (bitmap != null) {
                                bitmapCache.put(holder.getAdapterPosition(), bitmap);
                            } else {
                                FooApp.mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Bitmap bitmap = ImageUtils.createViewBitmap(holder.mainView);
                                        if (bitmap != null) {
                                            bitmapCache.put(holder.getAdapterPosition(), bitmap);
                                        }
                                    }
                                });
                            }
                        }
                    } else {
                        // Unselected rows drop and recycle any snapshot stored for their position.
                        Bitmap bitmap = (Bitmap) bitmapCache.remove(position);
                        if (bitmap != null && !bitmap.isRecycled()) {
                            bitmap.recycle();
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception during binding is shown as a long toast instead of propagating.
            ToastUtils.show(e.toString(), Toast.LENGTH_LONG);
        }
    }


    @Override
    public List getItems(boolean selectOrder) {
        // true lists items in the order they were first selected; false lists them by ascending
        // position. Both return a new list.
        if (selectOrder) {
            return new ArrayList(selectedItems.getOrder());
        }
        return new ArrayList(selectedItems.values());
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every view type uses the same factory-created view and holder.
        final View v = itemViewFactory.createItemView(parent);
        return itemViewFactory.createViewHolder(v);
    }

    @Override
    public void setItemClickEnabled(boolean enabled) {
        itemClickEnabled = enabled;
    }

    @Override
    public void setAdapter(ItemViewFactory factory) {
        itemViewFactory = factory;
    }

    public void clearBitmapCache() {
        recycleAllBitmaps();
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        // ChildItem ids come from the item. A FileItem2 hashes its identifier joined with its
        // directory flag, so the same identifier as a file and as a directory hashes different
        // strings. Other items fall back to their position.
        ExtraItem item = items.get(position);
        if (item instanceof ChildItem)
            return ((ChildItem)item).getChildId();

        if (item instanceof FileItem2) {
            FileItem2 f = (FileItem2)item;
            return (f.getIdentifier() + f.isDirectory2()).hashCode();
        }

        return position;
    }

    @Override
    public void select(SelectMode mode) {
        // SELECT_ALL adds every item under its index and SELECT_NONE clears. SELECT_INTERVAL fills
        // from the lowest to the highest selected position, e.g. with 3 and 7 selected it adds 3
        // through 7; with fewer than two selected it adds nothing. Each mode ends with a full
        // redraw.
        if (mode == SelectMode.SELECT_ALL) {
            int i = 0;
            for (T item : items) {
                selectedItems.addItem(i, item);
                i++;
            }
        } else if (mode == SelectMode.SELECT_NONE) {
            selectedItems.clear();

        } else if (mode == SelectMode.SELECT_INTERVAL) {
            int[] range = getSelectedRange();
            if (range != null) {
                for (int i = range[0]; i <= range[1]; i++) {
                    selectedItems.addItem(i, items.get(i));
                }
            }
        }

        notifySelectionChanged();
        notifyDataSetChanged();
    }

    public void toggleSelection(int pos) {
        // In single-select mode the old selection is cleared, so a selected row tapped again is
        // added back rather than removed.
        if (singleSelect) {
            selectedItems.clear();
        }

        // Counted after the single-select clear, so in that mode each pick goes from 0 to 1 and
        // redraws the whole list.
        int selectCount = selectedItems.size();

        if (pos >= 0) {
            if (!selectedItems.containsKey(pos)) {
                // Adding asks the listener's isSelectable first and returns with no notification
                // when refused; removing passes the removed item to handleItemClick. A negative
                // position changes nothing but still notifies.
                if (selectionListener != null && !selectionListener.isSelectable(items.get(pos)))
                    return;
                selectedItems.addItem(pos, items.get(pos));
            } else {
                T item = selectedItems.remove(pos);
                if (item != null && selectionListener != null) {
                    selectionListener.handleItemClick(item);
                }
            }
        }

        notifySelectionChanged();

        // The first selected item redraws every row; later changes redraw only the touched row.
        if (selectCount == 0 && selectedItems.size() == 1) {
            notifyDataSetChanged();
        } else {
            notifyItemChanged(pos);
        }
    }

    /**
     * Replaces the list and drops the selection without telling the adapter about the new data, so
     * the caller has to notify it.
     */
    public void setItems4(List<T> data) {
        selectedItems.clear();
        items = data;

        if (isMultiSelect()) {
            notifySelectionChanged();
        }
    }

    public void setSelectionListener(MenuActionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    @Override
    public void setItemObserver(ItemObserver clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void setItemsSelected(int[] from, ExtraItem to, boolean init) {
        // Deselects every position between the anchor from[0] and the index of to, inclusive;
        // unless init is true, the anchor itself stays selected. E.g. anchor 4, to at index 1 and
        // init false removes 1, 2 and 3.
        int start = from[0];
        int end = items.indexOf(to);
        if (start == end) return;
        if (start > end) {
            start = end;
            end = from[0];
        }

        for (int i = start; i<= end; i ++){
            if (!init && i == from[0]) continue;
            selectedItems.remove(i);

        }

        notifySelectionChanged();
        notifyDataSetChanged();
    }

    @Override
    public void setRefreshing(boolean b) {
        // Sets the single-select flag used by toggleSelection.
        singleSelect = b;
    }

    /**
     * TreeMap of position to item, plus a set of items in first-insertion order. put is routed
     * through addItem, and remove and clear also update the order set; equal items share one entry
     * in that set.
     */
    class SelectionMap extends TreeMap {
        LinkedHashSet order = new LinkedHashSet();

        public LinkedHashSet getOrder() {
            return order;
        }

        public T addItem(Integer i, T item) {
            order.add(item);
            return (T)super.put(i, item);
        }

        @Override
        public T remove(Object i) {
            T item = (T)super.remove(i);
            order.remove(item);
            return item;
        }

        @Override
        public void clear() {
            super.clear();
            order.clear();
        }

        @Override
        public Object put(Object k, Object v) {
            return addItem((Integer) k, (T) v);
        }
    }

}

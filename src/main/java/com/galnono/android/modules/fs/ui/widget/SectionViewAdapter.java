/*
 * Backs an expandable RecyclerView that shows a list split by a Grouper into header rows and child
 * rows, with tap, long-press, multi-select and drag behavior. setData groups the list and rebuilds
 * three parallel structures indexed by group position: groups, one bitmap map per group in
 * bitmapCache, and one sorted selection map per group in SelectionState; flatItems holds every
 * item in group order. Every selection change goes through SelectionState, then
 * notifySelectionChanged reports the selection to stateListener and notifyDataSetChanged rebinds.
 * When a DragController is set, long-press and binding capture view snapshots of selected rows
 * into bitmapCache, which getItemsAt hands out, and the snapshots are recycled as rows leave the
 * selection or multi-select ends.
 */
package com.galnono.android.modules.fs.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.galnono.android.FooApp;
import com.galnono.android.modules.fs.ui.BaseViewHolder;
import com.galnono.android.modules.fs.ui.GroupViewHolder;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import app.browser.ItemViewFactory;
import app.drag.DragController;
import app.drag.DragHandler;
import app.drag.DragHost;
import app.drag.DragListener;
import app.drag.ItemIds;
import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager;
import app.grouping.Grouper;
import app.grouping.Grouper.Group;
import app.item.ExtraItem;
import app.item.FileItem2;
import app.model.FloatWindowManager;
import app.sort.ChildItem;
import app.theme.ThemeLayoutInflater;
import app.util2.ImageUtils;
import app.util2.LocaleUtils;
import image.FormatIconCache;
import com.galnono.android.galnono.fvvideoplayer.R;

public class SectionViewAdapter<T extends ExtraItem> extends AbstractExpandableItemAdapter<GroupViewHolder, BaseViewHolder> implements SelectableListController {
    /**
     * Gets updateMenus after each selection change, setMenuVisible when multi-select turns on or
     * off, and isEnabled to decide whether an unselected item in a group may be selected.
     */
    protected SelectableListController.MenuActionListener stateListener;
    private boolean compactMode;
    GroupCallback groupCallback;
    /**
     * Holds one HashMap per group, in group order, mapping a child position to a snapshot Bitmap
     * of that row; setData adds exactly one map per group so it can be indexed like groups.
     */
    protected List bitmapCache;
    /**
     * When null, no snapshots are taken and a long press only toggles selection; when set, long
     * press and bind feed bitmapCache and may start a drag.
     */
    private DragController bitmapCacheManager;
    private ItemViewFactory holderFactory;
    /**
     * Used only by the group header listeners to expand or collapse groups and to bound the
     * clicked group position by its group count.
     */
    private RecyclerViewExpandableItemManager selectionHelper;
    boolean longClickEnabled;
    /**
     * Set through setRefreshing; while true, toggleChildSelection clears the whole selection
     * before toggling, so at most one item stays selected.
     */
    private boolean singleSelect;
    private Context context;
    /**
     * Every item of every group, concatenated in group order; indexRange looks items up here to
     * report flat positions.
     */
    private List flatItems;
    private List groups;
    private boolean groupClickable;
    private SelectableListController.ItemObserver itemClickListener;
    private SelectableListController.ItemObserver itemLongClickListener;
    /**
     * When set, a long press on a row only hands the item to this callback and skips all selection
     * and drag handling.
     */
    private SelectableListController.ItemCallback longClickHandler;
    private boolean selectMode;
    private SelectionState selection;
    private boolean itemClickEnabled = true;
    private boolean showHeaders = true;
    private boolean showFolders = true;

    /**
     * Holds the item and its group and child position as they were at bind time; the positions are
     * used as bitmap cache keys and drag ids.
     */
    class ItemLongClickListener implements OnLongClickListener {
        final BaseViewHolder holder;
        final ExtraItem item;

        final int childPos;

        final int groupPos;

        ItemLongClickListener(
                ExtraItem extraItem, BaseViewHolder baseViewHolder, int groupPosition, int childPosition) {
            this.item = extraItem;
            this.holder = baseViewHolder;
            this.groupPos = groupPosition;
            this.childPos = childPosition;
        }

        @Override
        public boolean onLongClick(View view) {
            // Without a long-press callback, a long press enters multi-select if needed and then
            // either toggles the item or starts a drag.
            if (SectionViewAdapter.this.longClickHandler != null) {
                SectionViewAdapter.this.longClickHandler.accept(this.item);
            } else {
                if (!SectionViewAdapter.this.isMultiSelect()) {
                    SectionViewAdapter.this.setMultiSelect(true);
                }
                if (SectionViewAdapter.this.hasCacheManager()) {
                    DragHost findFloatParent = FloatWindowManager.findFloatParent(view);
                    // Image items get a snapshot cached at the moment of the press, under the
                    // positions captured at bind time.
                    if (FormatIconCache.getInstance().isImage2(this.item)) {
                        Bitmap captureView = ImageUtils.createViewBitmap(this.holder.mainView);
                        if (captureView != null) {
                            ((HashMap) SectionViewAdapter.this.bitmapCache.get(this.groupPos)).put(this.childPos, captureView);
                        }
                    }
                    // An already selected item starts dragging at once; an unselected one is
                    // selected first and beginDrag is posted to the main handler so it runs after
                    // this callback returns, once the toggle has taken effect. The posted path
                    // calls only beginDrag, not startDrag.
                    if (SectionViewAdapter.this.isChildSelected(this.item)) {
                        ItemIds itemIds = new ItemIds(new int[]{this.groupPos, this.childPos});
                        SectionViewAdapter.this.bitmapCacheManager.beginDrag(itemIds, findFloatParent);
                        SectionViewAdapter.this.bitmapCacheManager.startDrag(itemIds);
                    } else {
                        SectionViewAdapter.this.toggleChildSelection(this.item);
                        FooApp.mainHandler.post(new PostLongClickRunnable(findFloatParent));
                    }
                } else {
                    SectionViewAdapter.this.toggleChildSelection(this.item);
                }
            }
            // Every branch returns true, so the long press is always consumed.
            return true;
        }

        class PostLongClickRunnable implements Runnable {
            final DragHost dragHost;

            PostLongClickRunnable(DragHost dragHost) {
                this.dragHost = dragHost;
            }

            @Override
            public void run() {
                SectionViewAdapter.this.bitmapCacheManager.beginDrag(new ItemIds(new int[]{ItemLongClickListener.this.groupPos, ItemLongClickListener.this.childPos}), this.dragHost);
            }
        }
    }

    /**
     * isGroupExpandable decides whether a header's menu view is shown; onGroupActionClick receives
     * the header's current group position read from its tag.
     */
    public interface GroupCallback {
        boolean isGroupExpandable(int i);

        void onGroupActionClick(View view, int i);
    }

    /**
     * Keeps the same selection two ways: selectedItems in the order items were selected, and
     * selectedPerGroup as one TreeMap per group keyed by child position. Every method updates both
     * so they hold the same items.
     */
    class SelectionState {
        LinkedHashSet selectedItems;

        ArrayList selectedPerGroup;

        SelectionState() {
            this.selectedItems = new LinkedHashSet();
            this.selectedPerGroup = new ArrayList();
        }

        public void clear() {
            this.selectedPerGroup.clear();
            this.selectedItems.clear();
        }

        /**
         * groupPosition must be below the group count given to the last reset, or the list lookup
         * throws.
         */
        public boolean isSelected(int groupPosition, int childPosition) {
            return ((SortedMap) this.selectedPerGroup.get(groupPosition)).containsKey(Integer.valueOf(childPosition));
        }

        /**
         * True gives selection order; false walks the groups in order and each TreeMap by
         * ascending child position. Selecting (1,0) and then (0,2) gives [(1,0),(0,2)] for true
         * and [(0,2),(1,0)] for false.
         */
        public List getSelected(boolean inSelectionOrder) {
            if (inSelectionOrder) {
                return new ArrayList(this.selectedItems);
            }
            List arrayList = new ArrayList();
            Iterator it = this.selectedPerGroup.iterator();
            while (it.hasNext()) {
                arrayList.addAll(((SortedMap) it.next()).values());
            }
            return arrayList;
        }

        /**
         * Leaves exactly one empty map per group, so selectedPerGroup indexes like groups.
         */
        void reset(int groupCount) {
            clear();
            for (int i = 0; i < groupCount; i++) {
                this.selectedPerGroup.add(new TreeMap());
            }
        }

        public void select(int groupPosition, int childPosition, ExtraItem extraItem) {
            ((SortedMap) this.selectedPerGroup.get(groupPosition)).put(Integer.valueOf(childPosition), extraItem);
            this.selectedItems.add(extraItem);
        }

        /**
         * Removing an unselected position gets null from the map, so selectedItems is left as it
         * was.
         */
        public void deselect(int groupPosition, int childPosition) {
            ExtraItem extraItem = (ExtraItem) ((SortedMap) this.selectedPerGroup.get(groupPosition)).remove(Integer.valueOf(childPosition));
            this.selectedItems.remove(extraItem);
        }

        /**
         * Replaces each group's map with all of its children; relies on selectedPerGroup having an
         * entry for every group.
         */
        public void selectAll() {
            for (int i = 0; i < SectionViewAdapter.this.groups.size(); i++) {
                Group group = (Group) SectionViewAdapter.this.groups.get(i);
                SortedMap sortedMap = (SortedMap) this.selectedPerGroup.get(i);
                sortedMap.clear();
                for (int j = 0; j < group.items.size(); j++) {
                    ExtraItem extraItem = (ExtraItem) group.items.get(j);
                    sortedMap.put(Integer.valueOf(j), extraItem);
                    this.selectedItems.add(extraItem);
                }
            }
        }

        /**
         * Fills the gap between the first and last selected items in position order and needs at
         * least one selected item. With (0,2) and (1,1) selected, it selects the rest of group 0
         * from child 2 and children 0 and 1 of group 1.
         */
        public void selectInterval() {
            List selected = getSelected(false);
            selectRange(SectionViewAdapter.this.findPosition((ExtraItem) selected.get(0)), SectionViewAdapter.this.findPosition((ExtraItem) selected.get(selected.size() - 1)));
        }

        /**
         * Both ends are inclusive and start must not come after end. With start {0,2}, end {2,1}
         * and groups of 4, 3 and 5 items, it selects children 2–3 of group 0, 0–2 of group 1 and
         * 0–1 of group 2.
         */
        public void selectRange(int[] start, int[] end) {
            int child;
            int groupIndex = start[0];
            while (groupIndex <= end[0]) {
                Group group = (Group) SectionViewAdapter.this.groups.get(groupIndex);
                SortedMap sortedMap = (SortedMap) this.selectedPerGroup.get(groupIndex);
                if (groupIndex == start[0]) {
                    child = start[1];
                } else {
                    child = 0;
                }
                // size is the last child index to take: end[1] in the end group, otherwise the
                // group's final index.
                int size = groupIndex == end[0] ? end[1] : group.items.size() - 1;
                while (child <= size) {
                    ExtraItem extraItem = (ExtraItem) group.items.get(child);
                    sortedMap.put(Integer.valueOf(child), extraItem);
                    this.selectedItems.add(extraItem);
                    child++;
                }
                groupIndex++;
            }
        }

        /**
         * Walks the same inclusive range as selectRange but removes each position, skipping the
         * one matching keep.
         */
        public void deselectRange(int[] start, int[] end, int[] keep) {
            int child;
            int groupIndex = start[0];
            while (groupIndex <= end[0]) {
                Group group = (Group) SectionViewAdapter.this.groups.get(groupIndex);
                SortedMap sortedMap = (SortedMap) this.selectedPerGroup.get(groupIndex);
                if (groupIndex == start[0]) {
                    child = start[1];
                } else {
                    child = 0;
                }
                int size = groupIndex == end[0] ? end[1] : group.items.size() - 1;
                while (child <= size) {
                    // keep, when given, is a position that stays selected
                    if (keep == null || keep[0] != groupIndex || keep[1] != child) {
                        ExtraItem extraItem = (ExtraItem) group.items.get(child);
                        sortedMap.remove(Integer.valueOf(child));
                        this.selectedItems.remove(extraItem);
                    }
                    child++;
                }
                groupIndex++;
            }
        }

        /**
         * Empties the maps but keeps them, so the per-group structure stays aligned with groups.
         */
        public void deselectAll() {
            for (int i = 0; i < this.selectedPerGroup.size(); i++) {
                ((SortedMap) this.selectedPerGroup.get(i)).clear();
            }
            this.selectedItems.clear();
        }
    }

    /**
     * Total snapshot count across all groups; recycleBitmap evicts only when this is above 10.
     */
    private int countCachedBitmaps() {
        int count = 0;
        for (HashMap map : (List<HashMap>) this.bitmapCache) {
            count = map.size() + count;
        }
        return count;
    }

    /**
     * Returns the flat indices of the list's first and last items, or {-1,-1} for an empty list.
     * Given the position-ordered selection, these are the first and last selected rows.
     */
    private int[] indexRange(List list) {
        int[] range = new int[2];
        if (list.size() > 0) {
            range[0] = this.flatItems.indexOf(list.get(0));
            range[1] = this.flatItems.indexOf(list.get(list.size() - 1));
        } else {
            range[0] = -1;
            range[1] = -1;
        }
        return range;
    }

    public static String formatGroupTitle(Group group) {
        return group.label + " (" + LocaleUtils.formatNumber(group.items.size()) + ")";
    }

    /**
     * Unlike getChildItem, the group position is used as given, without falling back to group 0.
     */
    private ExtraItem getChildData(int groupPosition, int childPosition) {
        return (ExtraItem) ((Group) this.groups.get(groupPosition)).items.get(childPosition);
    }

    final boolean hasCacheManager() {
        return this.bitmapCacheManager != null;
    }

    /**
     * Items not found in any group count as unselected.
     */
    final boolean isChildSelected(ExtraItem extraItem) {
        int[] findPosition = findPosition(extraItem);
        if (findPosition != null) {
            return this.selection.isSelected(findPosition[0], findPosition[1]);
        }
        return false;
    }

    /**
     * Reports the position-ordered selection, the total item count and the flat index range of the
     * selection; does nothing without a listener.
     */
    private void notifySelectionChanged() {
        if (this.stateListener != null) {
            List menus = getItems(false);
            int[] indexRange = indexRange(menus);
            this.stateListener.updateMenus(menus, this.flatItems.size(), indexRange[0], indexRange[1]);
        }
    }

    /**
     * Recycles every cached snapshot and empties each map, keeping one map per group.
     */
    private void recycleAllBitmaps() {
        for (HashMap hashMap : (List<HashMap>) this.bitmapCache) {
            for (Map.Entry value : (Set<Map.Entry>) hashMap.entrySet()) {
                ((Bitmap) value.getValue()).recycle();
            }
            hashMap.clear();
        }
    }

    /**
     * Evicts only while more than 10 snapshots are cached in total: with 11 cached, the one at the
     * given position is removed and recycled; with 10 it stays. Any exception from the lookup or
     * recycle is swallowed.
     */
    private void recycleBitmap(int groupPosition, int childPosition) {
        if (countCachedBitmaps() > 10) {
            try {
                Bitmap bitmap = (Bitmap) ((HashMap) this.bitmapCache.get(groupPosition)).remove(Integer.valueOf(childPosition));
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            } catch (Exception unused) {
            }
        }
    }

    /**
     * Order matters: the cache is emptied, directories optionally dropped, the list grouped, then
     * flatItems and one cache map per group rebuilt before the selection is reset to the new group
     * count. Any previous selection is discarded. A null list clears everything and returns null;
     * otherwise it returns the adapter's own flatItems list. The method does not call
     * notifyDataSetChanged.
     */
    public List setData(List list, Grouper grouper) {
        this.bitmapCache.clear();
        if (list == null) {
            if (this.groups != null) {
                this.groups.clear();
            }
            this.flatItems.clear();
            this.selection.reset(0);
            if (isMultiSelect()) {
                notifySelectionChanged();
            }
            return null;
        }
        // Only FileItem2 entries that report isDirectory2 are dropped; every other item is kept.
        if (!this.showFolders) {
            List files = new ArrayList();
            for (Object item : list) {
                if (!(item instanceof FileItem2) || !((FileItem2) item).isDirectory2()) files.add(item);
            }
            list = files;
        }
        this.groups = grouper.group(list);
        this.flatItems.clear();
        for (Group group : (List<Group>) this.groups) {
            this.flatItems.addAll(group.items);
            this.bitmapCache.add(new HashMap());
        }
        this.selection.reset(this.groups.size());
        if (isMultiSelect()) {
            notifySelectionChanged();
        }
        return this.flatItems;
    }

    public void setGroupClickable(boolean clickable) {
        this.groupClickable = clickable;
        notifyDataSetChanged();
    }

    @Override
    public void setMenuWidget(ItemCallback itemCallback) {
        this.longClickHandler = itemCallback;
    }

    public void setGroupCallback(GroupCallback groupCallback) {
        this.groupCallback = groupCallback;
    }

    public void setStateListener(MenuActionListener menuActionListener) {
        this.stateListener = menuActionListener;
    }

    /**
     * Orders the two positions so selectRange always gets the earlier one first: with iArr {2,0}
     * and the item at {1,3}, it runs selectRange({1,3},{2,0}). The item must be in the current
     * groups.
     */
    @Override
    public void selectItems(int[] iArr, ExtraItem extraItem) {
        int[] findPosition = findPosition(extraItem);
        if (iArr[0] > findPosition[0] || (iArr[0] == findPosition[0] && iArr[1] > findPosition[1])) {
            this.selection.selectRange(findPosition, iArr);
        } else {
            this.selection.selectRange(iArr, findPosition);
        }
        notifySelectionChanged();
        notifyDataSetChanged();
    }

    public void setSelectionHelper(RecyclerViewExpandableItemManager expandableController) {
        this.selectionHelper = expandableController;
    }

    @Override
    public ExtraItem getItemAt(RecyclerView.ViewHolder viewHolder) {
        if (viewHolder instanceof BaseViewHolder) {
            Object tag = viewHolder.itemView.getTag(R.id.key_group_pos);
            Object tag2 = viewHolder.itemView.getTag(R.id.key_child_pos);
            if (tag != null && tag2 != null) {
                return getChildItem(((Integer) tag).intValue(), ((Integer) tag2).intValue());
            }
        }
        return null;
    }

    /**
     * Stable ids are on, so getGroupId and getChildId give the ids the RecyclerView matches rows
     * by across updates.
     */
    public SectionViewAdapter(Context context) {
        this.selectMode = false;
        this.groupClickable = true;
        this.itemClickListener = null;
        this.itemLongClickListener = null;
        this.longClickHandler = null;
        this.longClickEnabled = true;
        this.singleSelect = false;
        this.compactMode = false;
        this.selection = new SelectionState();
        this.flatItems = new ArrayList();
        this.bitmapCache = new ArrayList();
        this.context = context;
        setHasStableIds(true);
    }

    @Override
    public void setItemClickEnabled(boolean enabled) {
        this.itemClickEnabled = enabled;
    }

    /**
     * Takes effect at the next bind.
     */
    @Override
    public void setShowHeaders(boolean show) {
        this.showHeaders = show;
    }

    /**
     * Takes effect at the next setData, which drops directories while false.
     */
    @Override
    public void setShowFolders(boolean show) {
        this.showFolders = show;
    }

    public void setCompactMode(boolean compact) {
        this.compactMode = compact;
    }

    /**
     * Adds each listed item found in the groups to the current selection without clearing it, and
     * skips items not found; a null or empty list does nothing, not even a notify. Multi-select
     * mode is not switched on here.
     */
    @Override
    public void setItems(List list) {
        if (list != null && list.size() > 0) {
            Iterator it = list.iterator();
            while (it.hasNext()) {
                ExtraItem extraItem = (ExtraItem) it.next();
                int[] findPosition = findPosition(extraItem);
                if (findPosition != null) {
                    Group group = (Group) this.groups.get(findPosition[0]);
                    this.selection.select(findPosition[0], findPosition[1], (ExtraItem) group.items.get(findPosition[1]));
                }
            }
            notifySelectionChanged();
            notifyDataSetChanged();
        }
    }

    /**
     * An out-of-range group index falls back to group 0.
     */
    @Override
    public int getChildCount(int i) {
        if (i < 0 || i >= this.groups.size()) {
            i = 0;
        }
        return ((Group) this.groups.get(i)).items.size();
    }

    /**
     * Returns the view factory set through setAdapter.
     */
    @Override
    public ItemViewFactory getSelectionState() {
        return this.holderFactory;
    }

    /**
     * Does nothing when the mode is unchanged. Leaving multi-select clears the selection and, with
     * a drag controller, recycles all snapshots.
     */
    @Override
    public void setMultiSelect(boolean multiSelect) {
        if (this.selectMode != multiSelect) {
            this.selectMode = multiSelect;
            if (!multiSelect) {
                select(SelectMode.SELECT_NONE);
                if (hasCacheManager()) {
                    recycleAllBitmaps();
                }
            }
            if (this.stateListener != null) {
                this.stateListener.setMenuVisible(multiSelect);
            }
        }
    }

    @Override
    public boolean isMultiSelect() {
        return this.selectMode;
    }

    /**
     * Also registers a listener that rebinds on drag start and drop, so bind can hide selected
     * rows while dragging and show them again afterwards. Each call with a non-null controller
     * adds another listener.
     */
    @Override
    public void setOnSelectListener(DragController bitmapCacheManager) {
        this.bitmapCacheManager = bitmapCacheManager;
        if (bitmapCacheManager != null) {
            this.bitmapCacheManager.addListener(new DragListener() {
                @Override
                public void onDragStart() {
                    SectionViewAdapter.this.notifyDataSetChanged();
                }

                @Override
                public void onDrop(DragHandler dragHandler) {
                    SectionViewAdapter.this.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Read at bind: when false, rows get no long-press handler and are marked not long-clickable.
     */
    @Override
    public void setSelectable(boolean selectable) {
        this.longClickEnabled = selectable;
    }

    @Override
    public List getMenus() {
        return getItems(false);
    }

    /**
     * Returns every cached snapshot, with the one at the given group and child position first. The
     * rest follow group order and, within a group, HashMap iteration order. A null or wrongly
     * sized array gives an empty list.
     */
    @Override
    public List getItemsAt(int[] iArr) {
        LinkedList linkedList = new LinkedList();
        if (iArr != null && iArr.length == 2) {
            int i = 0;
            for (HashMap entrySet : (List<HashMap>) this.bitmapCache) {
                for (Map.Entry entry : (Set<Map.Entry>) entrySet.entrySet()) {
                    // the bitmap at the given position goes first
                    if (i == iArr[0] && ((Integer) entry.getKey()).intValue() == iArr[1]) {
                        linkedList.addFirst((Bitmap) entry.getValue());
                    } else {
                        linkedList.add((Bitmap) entry.getValue());
                    }
                }
                i++;
            }
        }
        return linkedList;
    }

    /**
     * Linear search by equals across groups in order; the first match wins for duplicates. Returns
     * null if setData has not run or the item is in no group.
     */
    public int[] findPosition(ExtraItem extraItem) {
        if (this.groups == null) {
            return null;
        }
        for (int i = 0; i < this.groups.size(); i++) {
            int indexOf = ((Group) this.groups.get(i)).items.indexOf(extraItem);
            if (indexOf >= 0) {
                return new int[]{i, indexOf};
            }
        }
        return null;
    }

    @Override
    public List getItems(boolean inSelectionOrder) {
        return this.selection.getSelected(inSelectionOrder);
    }

    /**
     * One entry per group with its formatted title, its group index and 0.
     */
    public List buildGroupIndex() {
        List arrayList = new ArrayList();
        List<Group> list = this.groups;
        if (list != null) {
            int i = 0;
            for (Group group : list) {
                arrayList.add(new ItemInfo(formatGroupTitle(group), i, 0));
                i++;
            }
        }
        return arrayList;
    }

    @Override
    public void setAdapter(ItemViewFactory itemViewFactory) {
        this.holderFactory = itemViewFactory;
    }

    /**
     * SELECT_INTERVAL needs at least one item already selected. Any mode, including one not
     * handled here, still notifies the listener and rebinds.
     */
    @Override
    public void select(SelectMode selectMode) {
        if (selectMode == SelectMode.SELECT_ALL) {
            this.selection.selectAll();
        } else if (selectMode == SelectMode.SELECT_NONE) {
            this.selection.deselectAll();
        } else if (selectMode == SelectMode.SELECT_INTERVAL) {
            this.selection.selectInterval();
        }
        notifySelectionChanged();
        notifyDataSetChanged();
    }

    /**
     * Sets single-select mode, not a refresh state.
     */
    @Override
    public void setRefreshing(boolean refreshing) {
        this.singleSelect = refreshing;
    }

    @Override
    public int getGroupCount() {
        return this.groups != null ? this.groups.size() : 0;
    }

    /**
     * An out-of-range group position falls back to group 0; the child position is used as given.
     */
    ExtraItem getChildItem(int groupPosition, int childPosition) {
        int groupIndex = 0;
        if (groupPosition >= 0 && groupPosition < this.groups.size()) {
            groupIndex = groupPosition;
        }
        return (ExtraItem) ((Group) this.groups.get(groupIndex)).items.get(childPosition);
    }

    @Override
    public int getGroupItemViewType(int i) {
        return 0;
    }

    /**
     * The group's hashKey is reduced with the same modulus getChildId uses; a negative hashKey
     * gives a negative id, per Java's remainder.
     */
    @Override
    public long getGroupId(int groupPosition) {
        int groupIndex = 0;
        if (groupPosition >= 0 && groupPosition < this.groups.size()) {
            groupIndex = groupPosition;
        }
        Group group = (Group) this.groups.get(groupIndex);
        return group.hashKey() % 134217727L;
    }

    public String getGroupNameAt(int position) {
        // each group takes one header row followed by its children
        int groupStart = 0;
        for (Group group : (List<Group>) this.groups) {
            // Rows groupStart through groupStart + size belong to this group. With groups of 3
            // and 2 children, rows 0–3 give the first label and rows 4–6 the second. A row past
            // the end gives "".
            if (position >= groupStart && position <= group.items.size() + groupStart) {
                return group.label;
            }
            groupStart += group.items.size() + 1;
        }
        // Reached when position is past every group's rows or groups is empty.
        return "";
    }

    public boolean isGroupClickable() {
        return this.groupClickable;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
    }

    /**
     * Returning false stops the manager from expanding or collapsing on a header tap, so this
     * happens only through the header listeners set in onBindGroupViewHolder.
     */
    @Override
    public boolean onCheckCanExpandOrCollapseGroup(GroupViewHolder groupViewHolder, int i, int i2, int i3, boolean z) {
        return false;
    }

    @Override
    public int getChildItemViewType(int i, int i2) {
        return 0;
    }

    public boolean isCompactMode() {
        return this.compactMode;
    }

    @Override
    public void setItemObserver(ItemObserver itemObserver) {
        this.itemClickListener = itemObserver;
    }

    /**
     * The holder's previous position tags are read before being overwritten, so the snapshot of
     * the row it showed before can be evicted below.
     */
    @Override
    public void onBindChildViewHolder(final BaseViewHolder baseViewHolder, final int groupPosition, final int childPosition, int viewType) {
        boolean selected;
        Object tag = baseViewHolder.itemView.getTag(R.id.key_group_pos);
        Object tag2 = baseViewHolder.itemView.getTag(R.id.key_child_pos);
        baseViewHolder.itemView.setTag(R.id.key_group_pos, Integer.valueOf(groupPosition));
        baseViewHolder.itemView.setTag(R.id.key_child_pos, Integer.valueOf(childPosition));
        this.holderFactory.bindViewHolder(baseViewHolder, getChildData(groupPosition, childPosition));
        final ExtraItem childItem = getChildItem(groupPosition, childPosition);
        // A row shows as selected only in multi-select mode; a stored selection is not shown
        // otherwise.
        if (!isMultiSelect() || !this.selection.isSelected(groupPosition, childPosition)) {
            selected = false;
        } else {
            selected = true;
        }
        if (baseViewHolder.selectedView != null) {
            if (selected) {
                baseViewHolder.selectedView.setVisibility(View.VISIBLE);
            } else {
                baseViewHolder.selectedView.setVisibility(View.INVISIBLE);
            }
        }
        // Click and long-press handlers are attached only when clicks are enabled and an observer
        // is set; otherwise both are removed. In multi-select a tap toggles selection, otherwise
        // it goes to the observer.
        if (this.itemClickEnabled && this.itemClickListener != null) {
            baseViewHolder.itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (SectionViewAdapter.this.isMultiSelect()) {
                        SectionViewAdapter.this.toggleChildSelection(childItem);
                    } else {
                        SectionViewAdapter.this.itemClickListener.onChanged(childItem);
                    }
                }
            });
            if (this.longClickEnabled) {
                baseViewHolder.itemView.setOnLongClickListener(new ItemLongClickListener(childItem, baseViewHolder, groupPosition, childPosition));
            } else {
                baseViewHolder.itemView.setLongClickable(false);
            }
        } else {
            baseViewHolder.itemView.setOnClickListener(null);
            baseViewHolder.itemView.setOnLongClickListener(null);
        }
        // The rest handles visibility and snapshots, and runs only with a drag controller.
        if (!hasCacheManager()) {
            return;
        }
        // While a drag runs, selected rows are hidden and unselected rows shown, and the snapshot
        // cache is left untouched.
        if (this.bitmapCacheManager.isDragging()) {
            if (selected) {
                baseViewHolder.itemView.setVisibility(View.INVISIBLE);
            } else {
                baseViewHolder.itemView.setVisibility(View.VISIBLE);
            }
            return;
        }
        baseViewHolder.itemView.setVisibility(View.VISIBLE);
        if (isMultiSelect()) {
            // Passes the position this holder showed before, which is evicted only when more than
            // 10 snapshots are cached.
            if (!(tag == null || tag2 == null)) {
                recycleBitmap(((Integer) tag).intValue(), ((Integer) tag2).intValue());
            }
            if (selected) {
                // cache a snapshot of the selected item's view
                Bitmap bitmap = (Bitmap) ((HashMap) this.bitmapCache.get(groupPosition)).get(childPosition);
                // A snapshot is taken once per selected position; when capture returns null, a
                // retry is posted to the main handler.
                if (bitmap == null) {
                    View view = baseViewHolder.mainView;
                    Bitmap captureView = ImageUtils.createViewBitmap(view);
                    if (captureView != null) {
                        ((HashMap) this.bitmapCache.get(groupPosition)).put(childPosition, captureView);
                    } else {
                        FooApp.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The retry is skipped if the cache now has fewer groups or the
                                // holder has since been rebound to a different position.
                                if (groupPosition >= SectionViewAdapter.this.bitmapCache.size()
                                        || !Integer.valueOf(groupPosition).equals(baseViewHolder.itemView.getTag(R.id.key_group_pos))
                                        || !Integer.valueOf(childPosition).equals(baseViewHolder.itemView.getTag(R.id.key_child_pos))) {
                                    return;
                                }
                                Bitmap captureView = ImageUtils.createViewBitmap(baseViewHolder.mainView);
                                if (captureView != null) {
                                    ((HashMap) SectionViewAdapter.this.bitmapCache.get(groupPosition)).put(childPosition, captureView);
                                }
                            }
                        });
                    }
                }
            } else {
                // An unselected row always drops and recycles its snapshot, whatever the cache
                // size.
                Bitmap bitmap = (Bitmap) ((HashMap) this.bitmapCache.get(groupPosition)).remove(Integer.valueOf(childPosition));
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
        }
    }

    /**
     * Clears the range between anchor and the item's position, ordered forward as in selectItems.
     * When clearAnchor is false, anchor itself stays selected; when true, it is cleared too.
     */
    @Override
    public void setItemsSelected(int[] anchor, ExtraItem extraItem, boolean clearAnchor) {
        int[] findPosition = findPosition(extraItem);
        if (anchor[0] > findPosition[0] || (anchor[0] == findPosition[0] && anchor[1] > findPosition[1])) {
            SelectionState selectionState = this.selection;
            int[] keep = null;
            if (!clearAnchor) {
                keep = anchor;
            }
            selectionState.deselectRange(findPosition, anchor, keep);
        } else {
            SelectionState selectionState2 = this.selection;
            int[] keep = null;
            if (!clearAnchor) {
                keep = anchor;
            }
            selectionState2.deselectRange(anchor, findPosition, keep);
        }
        notifySelectionChanged();
        notifyDataSetChanged();
    }

    /**
     * Position, id and child count are stored as tags; the listeners below read the position from
     * the tag when clicked, so they follow the holder's current group, not the group bound at this
     * time.
     */
    @Override
    public void onBindGroupViewHolder(final GroupViewHolder groupViewHolder, int groupPosition, int viewType) {
        groupViewHolder.itemView.setTag(R.id.key_group_pos, Integer.valueOf(groupPosition));
        groupViewHolder.itemView.setTag(R.id.key_group_id, Long.valueOf(getGroupId(groupPosition)));
        Group group = (Group) this.groups.get(groupPosition);
        groupViewHolder.itemView.setTag(R.id.key_child_count, Integer.valueOf(group.items.size()));
        groupViewHolder.titleView.setText(formatGroupTitle(group));
        // With headers turned off the header is still bound but takes no space.
        groupViewHolder.itemView.setVisibility(this.showHeaders ? View.VISIBLE : View.GONE);
        if (this.groupClickable) {
            groupViewHolder.itemView.setClickable(true);
            groupViewHolder.itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (SectionViewAdapter.this.selectionHelper != null && SectionViewAdapter.this.groupClickable) {
                        int intValue = ((Integer) groupViewHolder.itemView.getTag(R.id.key_group_pos)).intValue();
                        if (intValue < SectionViewAdapter.this.selectionHelper.getGroupCount()) {
                            if (SectionViewAdapter.this.selectionHelper.isGroupExpanded(intValue)) {
                                SectionViewAdapter.this.selectionHelper.collapseGroup(intValue);
                            } else {
                                SectionViewAdapter.this.selectionHelper.expandGroup(intValue);
                            }
                        }
                    }
                }
            });
            groupViewHolder.indicator.setVisibility(View.VISIBLE);
        } else {
            groupViewHolder.itemView.setClickable(false);
            groupViewHolder.itemView.setOnClickListener(null);
            groupViewHolder.indicator.setVisibility(View.INVISIBLE);
        }
        // Expand state is applied to the indicator only when the Integer.MIN_VALUE bit is set; bit
        // 8 is read as stateChanged and bit 4 as expanded.
        int h = groupViewHolder.getExpandStateFlags();
        if ((Integer.MIN_VALUE & h) != 0) {
            boolean stateChanged;
            if ((h & 8) != 0) {
                stateChanged = true;
            } else {
                stateChanged = false;
            }
            boolean expanded;
            if ((h & 4) != 0) {
                expanded = true;
            } else {
                expanded = false;
            }
            groupViewHolder.indicator.setExpanded(expanded, stateChanged);
        }
        // A long press on a header collapses all groups if this one is expanded, otherwise expands
        // all.
        if (this.groupClickable) {
            groupViewHolder.itemView.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (SectionViewAdapter.this.selectionHelper != null && SectionViewAdapter.this.groupClickable) {
                        int intValue = ((Integer) groupViewHolder.itemView.getTag(R.id.key_group_pos)).intValue();
                        if (intValue < SectionViewAdapter.this.selectionHelper.getGroupCount()) {
                            if (SectionViewAdapter.this.selectionHelper.isGroupExpanded(intValue)) {
                                SectionViewAdapter.this.selectionHelper.collapseAll();
                            } else {
                                SectionViewAdapter.this.selectionHelper.expandAll();
                            }
                        }
                    }
                    return true;
                }
            });
        } else {
            groupViewHolder.itemView.setOnLongClickListener(null);
        }
        this.holderFactory.bindGroupViewHolder(groupViewHolder, group, groupPosition);
        // Without a groupCallback the menu view's visibility is left as it is; its click handler
        // needs selectionHelper to be set.
        if (this.groupCallback != null) {
            if (this.groupCallback.isGroupExpandable(groupPosition)) {
                groupViewHolder.menuView.setVisibility(View.VISIBLE);
                groupViewHolder.menuView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int intValue = ((Integer) groupViewHolder.itemView.getTag(R.id.key_group_pos)).intValue();
                        if (intValue < SectionViewAdapter.this.selectionHelper.getGroupCount()) {
                            SectionViewAdapter.this.groupCallback.onGroupActionClick(view, intValue);
                        }
                    }
                });
                return;
            }
            groupViewHolder.menuView.setVisibility(View.GONE);
        }
    }

    @Override
    public BaseViewHolder onCreateChildViewHolder(ViewGroup viewGroup, int i) {
        // The factory both inflates the row view and wraps it in a holder.
        return this.holderFactory.createViewHolder(this.holderFactory.createItemView(viewGroup));
    }

    /**
     * Ids come from ChildItem's own id, from a FileItem2's identifier joined with its directory
     * flag, so a file and a directory with the same identifier differ, or from the position: group
     * 2, child 7 gives 200007. All are reduced by the same modulus as group ids.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        long hashCode;
        ExtraItem childItem = getChildItem(groupPosition, childPosition);
        int groupIndex = groupPosition;
        if (childItem instanceof ChildItem) {
            hashCode = ((ChildItem) childItem).getChildId();
        } else {
            if (childItem instanceof FileItem2) {
                FileItem2 fileItem = (FileItem2) childItem;
                hashCode = (fileItem.getIdentifier() + fileItem.isDirectory2()).hashCode();
            } else {
                hashCode = (long) ((groupIndex * 100000) + childPosition);
            }
        }
        return hashCode % 134217727L;
    }

    /**
     * Compact mode is read only here, so changing it affects only headers created afterwards.
     */
    @Override
    public GroupViewHolder onCreateGroupViewHolder(ViewGroup viewGroup, int i) {
        GroupViewHolder groupViewHolder = new GroupViewHolder(ThemeLayoutInflater.from(this.context).inflate(R.layout.foo_group_item, viewGroup, false));
        if (this.compactMode) {
            groupViewHolder.titleView.setPadding(0, 0, 0, 0);
            groupViewHolder.indicator.setPadding(0, 0, 0, 0);
        }
        // Starts with flag 4, the bit onBindGroupViewHolder reads as expanded.
        groupViewHolder.setExpandStateFlags(4);
        return groupViewHolder;
    }

    public void clearBitmapCache() {
        recycleAllBitmaps();
    }

    /**
     * In single-select mode the selection is cleared first, so tapping the only selected item
     * clears it and then selects it again. An item already selected can always be deselected;
     * selecting a new one needs no listener or an enabled group.
     */
    public void toggleChildSelection(ExtraItem extraItem) {
        if (this.singleSelect) {
            this.selection.deselectAll();
        }
        int[] findPosition = findPosition(extraItem);
        if (findPosition != null && (this.stateListener == null || isChildSelected(extraItem) || this.stateListener.isEnabled(findPosition[0]))) {
            Group group = (Group) this.groups.get(findPosition[0]);
            if (!this.selection.isSelected(findPosition[0], findPosition[1])) {
                this.selection.select(findPosition[0], findPosition[1], (ExtraItem) group.items.get(findPosition[1]));
            } else {
                this.selection.deselect(findPosition[0], findPosition[1]);
            }
            notifySelectionChanged();
            notifyDataSetChanged();
        }
    }
}

/*
 * Feeds a GroupListSource to the expandable item manager. Source items become groups, and their
 * entries become children. Group binding writes position, id and child-count tags that the
 * controller's pinned header compares against. Child binding fills the title and description,
 * highlights a keyword when the source has one, dims and strikes through items whose linked file
 * is missing, and shows a selection mark taken from the source. Selection mode starts only when
 * the listener's onSelectGroupMode accepts, usually from a long press. It limits toggles to the
 * one group in selectedGroupPos, and each toggle writes to the source and refreshes the whole
 * list.
 */
package com.galnono.android.ui.expandable;

import android.graphics.Paint;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnono.android.clipboard.FVClipboardItem;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemViewHolder;

import app.client.base.GroupListSource;
import app.item.ExtraItem;
import app.sort.ChildItem;
import app.sort.GroupItem;
import app.theme.ThemeLayoutInflater;
import app.util2.ArrayUtils;
import app.util2.ResourceUtil;

import java.util.List;

import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager;
import com.galnono.android.galnono.fvvideoplayer.R;

public abstract class MyAddRemoveExpandableItemAdapter
        extends AbstractExpandableItemAdapter<MyAddRemoveExpandableItemAdapter.MyGroupViewHolder, MyAddRemoveExpandableItemAdapter.MyChildViewHolder> {

    /**
     * onSelectGroupMode returns whether the adapter may switch mode. Returning false, or having no
     * listener, keeps the adapter out of selection mode.
     */
    public interface ItemActionListener {
        void onItemClick(ChildItem item);
        void onItemLongClick(ChildItem item);
        boolean onSelectGroupMode(boolean enable, int groupPosition);
        void onSelectionChanged(int groupPosition);
    }
    public static abstract class MyBaseViewHolder extends AbstractExpandableItemViewHolder {
        public TextView titleView;


        public MyBaseViewHolder(View v) {
            super(v);
            titleView = (TextView) v.findViewById(R.id.item_title);
        }
    }

    /**
     * selected mirrors dataSource.contains for the bound item. It is flipped locally on toggle and
     * written back to the source.
     */
    public static class MyChildViewHolder extends MyBaseViewHolder {
        private boolean selected = false;
        public TextView descView;
        public ImageView imageView;
        public ImageView searchMoreIcon;
        public View mainView;
        private View selectedView;

        public MyChildViewHolder(View v) {
            super(v);
            mainView = itemView.findViewById(R.id.v_item_main);
            imageView = (ImageView) v.findViewById(R.id.item_img);
            descView = (TextView) v.findViewById(R.id.item_desc);
            searchMoreIcon = (ImageView) v.findViewById(R.id.iv_search_more);
            selectedView = v.findViewById(R.id.v_selected);
        }

    }

    public static class MyGroupViewHolder extends MyBaseViewHolder {
        public ExpandableItemIndicator indicator;
        public ImageView fullscreenIcon;
        public ImageView searchAllIcon;

        public MyGroupViewHolder(View v) {
            super(v);
            indicator = (ExpandableItemIndicator) v.findViewById(R.id.indicator);
            fullscreenIcon = (ImageView) v.findViewById(R.id.iv_fullscreen);
            searchAllIcon = (ImageView) v.findViewById(R.id.iv_search_all);
        }
    }

    protected RecyclerViewExpandableItemManager expandableManager;
    protected GroupListSource dataSource;
    protected ItemActionListener listener;

    private boolean selectionMode = false;
    /**
     * -1 means no group holds the current selection.
     */
    protected int selectedGroupPos = -1;
    int selectedTextColor = ResourceUtil.getColor2(R.color.text_keyword_selected);

    public MyAddRemoveExpandableItemAdapter(RecyclerViewExpandableItemManager expandableManager,
                                            GroupListSource dataSource) {
        this.expandableManager = expandableManager;
        this.dataSource = dataSource;
        // Stable ids come from getGroupId and getChildId below, so those values must not change while an item stays
        // in place.
        setHasStableIds(true);
    }



    @Override
    public int getGroupCount() {
        return dataSource.getItemCount();
    }

    @Override
    public int getChildCount(int groupPosition) {
        // The source's item type value serves as the child count. The pinned header compares it
        // against the key_child_count tag.
        return dataSource.getItemType(groupPosition);
    }

    /**
     * When false, tapping a child in another group during selection mode restarts selection in
     * that group.
     */
    abstract protected boolean isSelectionEnabled();

    public boolean isSelectionMode() {
        return this.selectionMode;
    }

    public List getDataList() {
        return dataSource.getItems();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // This method need to return unique value within all group items.
        return dataSource.getItemAt(groupPosition).getGroupId() % (Integer.MAX_VALUE / 16);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return dataSource.getItem(groupPosition, childPosition).getChildId() % (Integer.MAX_VALUE / 16);
    }

    @Override
    public int getGroupItemViewType(int groupPosition) {
        return 0;
    }

    @Override
    public int getChildItemViewType(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public MyGroupViewHolder onCreateGroupViewHolder(ViewGroup parent, int viewType) {
        View v = ThemeLayoutInflater.from(parent.getContext()).inflate(R.layout.epd_list_group_item, parent, false);
        MyGroupViewHolder vh = new MyGroupViewHolder(v);
        // New holders start with bit 4 set, which onBindGroupViewHolder reads as expanded. The
        // updated bit is not set, so the indicator is left alone until the manager supplies real
        // flags.
        vh.setExpandStateFlags(4);
        return vh;
    }

    @Override
    public MyChildViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
        View v = ThemeLayoutInflater.from(parent.getContext()).inflate(R.layout.epd_list_item, parent, false);

        return new MyChildViewHolder(v);
    }

    protected abstract void onBindChildViewHolderImage(ImageView imageView, ImageView searchMoreIcon, ChildItem childItem);

    @Override
    public void onBindGroupViewHolder(MyGroupViewHolder holder, int groupPosition, int viewType) {
        // Position and id tags let the pinned header detect when its copy is out of date.
        holder.itemView.setTag(R.id.key_group_pos, groupPosition);
        holder.itemView.setTag(R.id.key_group_id, getGroupId(groupPosition));
        GroupItem item = dataSource.getItemAt(groupPosition);

        // The value from getItemType is used here as the child count. getChildCount returns the same call,
        // which the pinned header uses when comparing this tag.
        int childCount = dataSource.getItemType(groupPosition);
        holder.itemView.setTag(R.id.key_child_count, childCount);
        // The label is built from the same count that is stored in the tag.
        holder.titleView.setText(item.getLabel(childCount));
        holder.itemView.setClickable(true);

        final int expandState = holder.getExpandStateFlags();

        // only refresh the indicator when the expand state flags were updated
        if ((expandState & 0x80000000) != 0) {
            boolean isExpanded;
            boolean animateIndicator = ((expandState & 8) != 0);

            isExpanded = (expandState & 4) != 0;

            holder.indicator.setExpanded(isExpanded, animateIndicator);
        }
    }

    @Override
    public boolean onCheckCanExpandOrCollapseGroup(MyGroupViewHolder holder, int groupPosition, int x, int y, boolean expand) {
        // binding sets clickable to true, so only a disabled row blocks expanding or collapsing.
        return holder.itemView.isEnabled() && holder.itemView.isClickable();
    }


    @Override
    public void onBindChildViewHolder(MyChildViewHolder holder, int groupPosition, int childPosition, int viewType) {
        // Both tags are read by the pinned header updater. The child-position tag marks the row as
        // a non-header.
        holder.itemView.setTag(R.id.key_group_pos, groupPosition);
        holder.itemView.setTag(R.id.key_child_pos, childPosition);
        final ChildItem item = dataSource.getItem(groupPosition, childPosition);
        // A non-empty source title is treated as the search keyword to highlight.
        boolean hasKeyword = !TextUtils.isEmpty(dataSource.getTitle());
        final boolean isKeywordEmpty = dataSource.isEmpty();
        if (TextUtils.isEmpty(item.getTitle())) {
            holder.titleView.setVisibility(View.GONE);
        }else {
            holder.titleView.setVisibility(View.VISIBLE);
            if (!hasKeyword) {
                holder.titleView.setText(item.getTitle());
            }else {
                // The text is cut to 100 characters before highlighting.
                holder.titleView.setText(ArrayUtils.highlight(ArrayUtils.truncate(item.getTitle(), 100, ""), dataSource.getTitle(), selectedTextColor, true, isKeywordEmpty));
            }
        }

        // Every branch sets both alpha and strike-through, so a recycled holder never keeps the
        // previous item's look.
        if (item instanceof ExtraItem.LinkChecker) {
            ExtraItem.LinkChecker linkChecker = (ExtraItem.LinkChecker) item;
            if (!linkChecker.isLinkedFileExists()) {
                holder.mainView.setAlpha(0.5f);
                holder.titleView.getPaint().setFlags(holder.titleView.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }else {
                holder.mainView.setAlpha(1);
                holder.titleView.getPaint().setFlags(holder.titleView.getPaint().getFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
            }
        }else {
            holder.mainView.setAlpha(1);
            holder.titleView.getPaint().setFlags(holder.titleView.getPaint().getFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
        }

        onBindChildViewHolderImage(holder.imageView, holder.searchMoreIcon, item);
        if (!(item instanceof FVClipboardItem) && !TextUtils.isEmpty(item.getText()) && !item.getText().startsWith("app://")) {
            holder.titleView.setSingleLine(true);
            holder.titleView.setMaxLines(1);
            holder.descView.setVisibility(View.VISIBLE);
            if (!hasKeyword) {
                holder.descView.setText(item.getText());
            }else {

                holder.descView.setText(ArrayUtils.highlight(ArrayUtils.truncate(item.getText(), 100, ""), dataSource.getTitle(), selectedTextColor, true, isKeywordEmpty));
            }
        }else {
            holder.titleView.setSingleLine(false);
            holder.titleView.setMaxLines(2);
            holder.descView.setVisibility(View.GONE);
        }

        // The selection mark comes from the source, so a refresh after any toggle redraws every
        // row correctly.
        holder.selected = dataSource.contains(item);
        if (holder.selected) {
            holder.selectedView.setVisibility(View.VISIBLE);
        }else {
            holder.selectedView.setVisibility(View.GONE);
        }

        // In selection mode, a tap within selectedGroupPos toggles the child. A tap in another
        // group, when isSelectionEnabled is false, clears the source and asks to re-enter
        // selection mode for that group. If the listener refuses, selectedGroupPos is unchanged. A
        // tap in another group while isSelectionEnabled is true changes nothing. Outside selection
        // mode the tap goes to onItemClick.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isSelectionMode()) {
                    if (groupPosition == selectedGroupPos) {
                        toggleChildSelection(holder, groupPosition, childPosition, item);
                    }else if (!isSelectionEnabled()){
                        dataSource.reset();
                        if (selectGroupMode(true, groupPosition)) {
                            selectedGroupPos = groupPosition;
                            toggleChildSelection(holder, selectedGroupPos, childPosition, item);
                        }

                        notifyDataSetChanged();
                    }
                }else {
                    if (listener != null)
                        listener.onItemClick(item);
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return onChildLongClick(holder, groupPosition, childPosition, item, v);
            }
        });
    }

    /**
     * Always consumes the long press. Outside selection mode, selectedGroupPos is set first, so an
     * accepted mode switch can toggle this child; a refused one falls back to onItemLongClick.
     * Inside selection mode, a long press on an unselected child runs the tap handler, and one on
     * a selected child does nothing.
     */
    protected boolean onChildLongClick(MyChildViewHolder holder, int groupPosition, int childPosition, ChildItem item, View v) {
        if (!isSelectionMode()) {
            selectedGroupPos = groupPosition;
            if (selectGroupMode(true, selectedGroupPos)) {
                toggleChildSelection(holder, groupPosition, childPosition, item);
            }else {
                if (listener != null)
                    listener.onItemLongClick(item);
            }
        }else  {
            if (!holder.selected) {
                v.callOnClick();
            }
        }

        return true;
    }

    public void setItemActionListener(ItemActionListener l) {
        this.listener = l;
    }

    /**
     * Returns true only when a listener exists and accepts. An exception from the listener is
     * printed and treated as a refusal. The finally block refreshes the list in every case, and
     * selectionMode changes only on acceptance.
     */
    public boolean selectGroupMode(boolean enable, int groupPosition) {
        try {
            if (listener == null || !listener.onSelectGroupMode(enable, groupPosition))
                return false;
            selectionMode = enable;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }finally {
            notifyDataSetChanged();
        }
        return true;
    }

    /**
     * The first toggle with no selected group adopts this group. A toggle in any other group
     * returns with nothing changed. For example, with selectedGroupPos 2, a toggle in group 3 is
     * ignored.
     */
    protected void toggleChildSelection(MyChildViewHolder holder, int groupPosition, int childPosition, ChildItem item) {
        if (selectedGroupPos < 0)
            selectedGroupPos = groupPosition;
        else if (selectedGroupPos != groupPosition)
            return;

        holder.selected = !holder.selected;
        if (holder.selected) {
            dataSource.setSelected(true, groupPosition, childPosition);
        } else {
            dataSource.setSelected(false, groupPosition, childPosition);
        }
        // A full refresh redraws every row's mark before the listener hears of the change.
        notifyDataSetChanged();
        if (listener != null)
            listener.onSelectionChanged(groupPosition);
    }
}

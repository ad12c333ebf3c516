/*
 * Builds a dialog that shows titled groups, each followed by a grid of child items, on top of the
 * advrecyclerview expandable item manager. initRecyclerView wires the inner adapter through the
 * manager's wrapped adapter and a five-column grid in which group rows span the full width.
 * setData stores the groups list and the children map, keyed by group object, and triggers a
 * refresh. The adapter reads that shared state on every count and bind, then calls the outer bind
 * hooks so subclasses can restyle rows. Expand and collapse go through the title-layout listeners,
 * which report through onSelectionChanged and then schedule a relayout.
 */
package com.galnono.android.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galnono.android.FooApp;
import com.galnono.android.ui.expandable.ExpandableItemIndicator;
import com.galnono.android.ui.itemdecoration.SpaceItemDecoration;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemViewHolder;

import java.util.HashMap;
import java.util.List;

import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager;
import app.model.TaskContext;
import app.sort.ChildItem;
import app.theme.ThemeLayoutInflater;
import app.util2.ViewDimens;
import com.galnono.android.galnono.fvvideoplayer.R;

/**
 * Subclasses supply the scroll rule and the selection callback and may override the two bind
 * hooks.
 */
public abstract class GroupExpandableListDialog extends GridListDialog {

    protected ExpandableListAdapter adapter;
    protected RecyclerView recyclerView;
    protected OnGroupItemClickListener itemClickListener2;
    protected RecyclerViewExpandableItemManager selectionTracker;

    protected List groups;
    /**
     * Maps each group object to the List of ChildItem shown under it; every group in groups needs
     * an entry once this is non-null.
     */
    private HashMap children;

    public GroupExpandableListDialog(Context context, TaskContext taskContext) {
        super(context, taskContext);
    }

    @Override
    protected void initRecyclerView() {
        adapter = new ExpandableListAdapter(mContext);
        recyclerView = (RecyclerView) dialogView.findViewById(R.id.id_recyclerview);
        recyclerView.setHasFixedSize(true);

        // A null saved state means no earlier expansion state is restored, so the default set on
        // the next line decides how groups start.
        selectionTracker = new RecyclerViewExpandableItemManager(null) {

        };
        selectionTracker.setDefaultGroupsExpandedState(true);
        recyclerView.addItemDecoration(new SpaceItemDecoration(ViewDimens.dpToPx(2)));

        // Only the wrapped adapter may be set on the RecyclerView; it converts the flat positions
        // the RecyclerView uses into group and child positions for the inner adapter.
        RecyclerView.Adapter wrapperAdapter = selectionTracker.createWrappedAdapter(adapter);
        selectionTracker.attachRecyclerView(recyclerView);

        // setup expandable list view
        final GridLayoutManager manager = new GridLayoutManager(mContext, 5) {
            @Override
            public boolean canScrollVertically() {
                return super.canScrollVertically() && isVerticalScrollEnabled();
            }
        };
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

            @Override
            public int getSpanSize(int position) {
                // The flat adapter position is unpacked into a group/child pair; a child index of
                // -1 marks a group header row. With five spans, a group holding 7 children lays
                // out as one full-width header, then a row of 5 children and a row of 2.
                final long expandablePosition = selectionTracker.getExpandablePosition(position);
                final int childPos = RecyclerViewExpandableItemManager.getPackedPositionChild(expandablePosition);
                // group rows take the whole line
                if (childPos == -1)
                    return manager.getSpanCount();
                else
                    return 1;
            }
        });
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(wrapperAdapter);


    }

    protected abstract boolean isVerticalScrollEnabled();


    /**
     * Looks up the group object, then its list in the children map; returns 0 for every group
     * while no children map has been set.
     */
    public int getChildCount(int groupPosition) {
        return children != null ? ((List) children.get(groups.get(groupPosition))).size() : 0;
    }

    public int getGroupCount() {
        return groups != null ? groups.size() : 0;
    }

    /**
     * Hook run after the adapter's own child binding, so text or listeners set here replace the
     * defaults; empty by default.
     */
    public void onBindChildViewHolder(ItemViewHolder holder, int groupPosition, int position, int viewType) {
    }

    /**
     * Hook run after the adapter's own group binding; empty by default.
     */
    public void onBindGroupViewHolder(GroupViewHolder holder, int groupPosition, int viewType) {
    }

    protected void refreshAll() {
        adapter.notifyDataSetChanged();
        // The relayout is posted rather than run at once so the dialog view measures again after
        // the adapter change has been applied.
        requestLayoutDelayed();
    }

    @Override
    public void show() {
        // Full width, height that follows the content, centred in its parent.
        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        param.gravity = Gravity.CENTER;
        super.show(param);
    }


    protected void requestLayoutDelayed() {
        // Waits 5 ms on the app's main handler before asking the dialog view for a new layout,
        // which lets a wrap-content dialog grow or shrink after groups expand or collapse.
        FooApp.mainHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                dialogView.requestLayout();
            }
        }, 5);

    }

    public void setData(List groups, HashMap children, OnGroupItemClickListener
            itemClickListener2) {
        // A null groups list is ignored and the previous data and listener stay in place; a null
        // children map is accepted and makes every group empty.
        if (groups == null) return;
        this.groups = groups;
        this.children = children;
        this.itemClickListener2 = itemClickListener2;
        refreshAll();
    }

    public abstract void onSelectionChanged(boolean selectMode, int position);


    /**
     * Holds the views of one group header row, looked up once from the dialog_group_item layout.
     */
    public class GroupViewHolder extends AbstractExpandableItemViewHolder {
        public TextView titleView;
        public View titleLayout;
        public ExpandableItemIndicator indicator;
        public ImageView moreButton;
        public View lineView;

        public GroupViewHolder(View itemView) {
            super(itemView);
            indicator = (ExpandableItemIndicator) itemView.findViewById(R.id.indicator);
            titleView = (TextView) itemView.findViewById(R.id.item_title);
            lineView = itemView.findViewById(R.id.v_line);
            titleLayout = itemView.findViewById(R.id.v_title);
            moreButton = (ImageView) itemView.findViewById(R.id.v_more);
        }
    }

    public interface OnGroupItemClickListener {
        void onItemClick(int groupPosition, int childPosition, View v);
    }

    /**
     * Every count and every bind reads groups and children from the enclosing dialog, so they must
     * be updated through setData followed by a refresh.
     */
    protected class ExpandableListAdapter extends AbstractExpandableItemAdapter<GroupViewHolder, ItemViewHolder> {

        private Context context;

        public ExpandableListAdapter(Context context) {

            this.context = context;
            setHasStableIds(true);
        }

        @Override
        public int getGroupCount() {
            return GroupExpandableListDialog.this.getGroupCount();
        }

        @Override
        public int getChildCount(int groupPosition) {
            return GroupExpandableListDialog.this.getChildCount(groupPosition);
        }

        @Override
        public GroupViewHolder onCreateGroupViewHolder(ViewGroup parent, int viewType) {
            return new GroupViewHolder(ThemeLayoutInflater.from(context).inflate(R.layout.dialog_group_item, parent, false));
        }

        @Override
        public void onBindGroupViewHolder(GroupViewHolder holder, final int groupPosition, int viewType) {
            holder.titleView.setText((CharSequence) groups.get(groupPosition));

            // Flags come from the expandable item manager and are only meaningful for rows it
            // manages.
            final int expandState = holder.getExpandStateFlags();

            // bit 31: state updated, bit 2: expanded, bit 3: expanded state changed
            if ((expandState & 0x80000000) != 0) {
                boolean isExpanded;
                boolean animateIndicator;

                isExpanded = (expandState & 4) != 0;
                animateIndicator = (expandState & 8) != 0;

                holder.indicator.setExpanded(isExpanded, animateIndicator);
            }

            // groupPosition is captured when the row is bound; a click toggles that group and
            // reports the new state with the group index.
            holder.titleLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectionTracker.isGroupExpanded(groupPosition)) {
                        selectionTracker.collapseGroup(groupPosition);
                        onSelectionChanged(false, groupPosition);
                    } else {
                        selectionTracker.expandGroup(groupPosition);
                        onSelectionChanged(true, groupPosition);
                    }
                    requestLayoutDelayed();
                }
            });

            // A long press on an expanded group collapses every group, otherwise it expands every
            // group; -1 is passed to onSelectionChanged to mean all groups.
            holder.titleLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (selectionTracker.isGroupExpanded(groupPosition)) {
                        selectionTracker.collapseAll();
                        onSelectionChanged(false, -1);
                    } else {
                        selectionTracker.expandAll();
                        onSelectionChanged(true, -1);
                    }
                    requestLayoutDelayed();
                    return true;
                }
            });


            // Runs last so a subclass can replace the title text and listeners set above.
            GroupExpandableListDialog.this.onBindGroupViewHolder(holder, groupPosition, viewType);
        }

        @Override
        public ItemViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
            return onCreateItemViewHolder(parent, viewType);
        }

        @Override
        public void onBindChildViewHolder(ItemViewHolder holder,
                      final int groupPosition, final int childPosition, int viewType) {
            // Each child entry must be a ChildItem; its title fills the row and clicks go to
            // itemClickListener2 when one is set.
            String item = ((ChildItem) ((List) children.get(groups.get(groupPosition))).get(childPosition)).getTitle();
            holder.titleView.setText(item);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener2 != null)
                        itemClickListener2.onItemClick(groupPosition, childPosition, v);
                }
            });
            GroupExpandableListDialog.this.onBindChildViewHolder(holder, groupPosition, childPosition, viewType);
        }

        @Override
        public boolean onCheckCanExpandOrCollapseGroup(GroupViewHolder holder,
                         int groupPosition, int x, int y, boolean expand) {
            // Returning false stops the item manager from toggling a group on a header tap,
            // leaving the title-layout listeners as the only click path.
            return false;
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Stable ids are enabled in the constructor, so a group's id is simply its position.
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            ChildItem item = (ChildItem) ((List) children.get(groups.get(groupPosition))).get(childPosition);
            // The child id mixes the item's hashCode with the group index and is reduced modulo
            // 134217727; for hashCode 100 in group 2 the id is (100 + 2) % 134217727 = 102. Java's
            // % keeps the dividend's sign, so a negative hashCode gives a negative id.
            return (item.hashCode() + groupPosition) % 134217727L;
        }

    }
}

/*
 * Binds grouped search results on the add/remove expandable adapter and adds icons. A child gets a
 * "more" icon when it is the last shown row of a group that has more results; a tap raises that
 * group's limit by 33 and rebinds every row. Headers get select and filter icons from the
 * category's flags, and their click and long-click listeners drive the manager directly.
 * Subclasses must supply onGroupAction and may override onGroupMore and onContentChanged.
 */
package com.galnono.android.galnono;

import android.view.View;

import app.client.base.GroupListSource;
import app.search2.BaseCategory;

import com.galnono.android.ui.expandable.MyAddRemoveExpandableItemAdapter;

import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager;

/**
 * Adapter for grouped search results. Shown and total counts per group come from source. The
 * manager's own header touch handling is off; the header's click listeners expand and collapse.
 */
public abstract class SearchResultListAdapter extends MyAddRemoveExpandableItemAdapter {

    public SearchResultListAdapter(RecyclerViewExpandableItemManager expandableManager, GroupListSource source) {
        super(expandableManager, source);
        // The source passed in must also be an EndDrawerController.ResultDataListener, or this cast throws.
        this.source = (EndDrawerController.ResultDataListener) source;
    }

    @Override
    public void onBindChildViewHolder(final MyChildViewHolder childVH, final int groupPosition,
            final int childPosition, int layoutType) {
        // Reset before binding so a recycled holder shows the icon only when a case below turns it
        // on again.
        childVH.searchMoreIcon.setVisibility(View.INVISIBLE);
        super.onBindChildViewHolder(childVH, groupPosition, childPosition, layoutType);

        int shownCount = source.getResultLimit(groupPosition);
        // Example: with a limit of 10 and 25 results, child 9 gets the icon and a tap sets the
        // limit to 43; with exactly 10 results, child 9 is the last result and gets no icon.
        if (childPosition == shownCount - 1 && childPosition < source.getResultCount(groupPosition) - 1) {
            childVH.searchMoreIcon.setVisibility(View.VISIBLE);
            childVH.searchMoreIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    source.setResultLimit(groupPosition, shownCount + 33);
                    // Rebinding every row moves the icon to the new last shown child; the subclass
                    // hook runs afterwards.
                    notifyDataSetChanged();
                    onContentChanged();
                }
            });
        } else if (childPosition == 99) {
            BaseCategory category = source.getResultItem(groupPosition);
            if (category.isSelectable()) {
                childVH.searchMoreIcon.setVisibility(View.VISIBLE);
                childVH.searchMoreIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onGroupAction(category);
                    }
                });
            } else {
                childVH.searchMoreIcon.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onBindGroupViewHolder(MyGroupViewHolder groupVH, final int groupPosition, int layoutType) {
        super.onBindGroupViewHolder(groupVH, groupPosition, layoutType);

        final BaseCategory category = source.getResultItem(groupPosition);
        if (category.isSelectable()) {
            groupVH.fullscreenIcon.setVisibility(View.VISIBLE);
            groupVH.fullscreenIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onGroupAction(category);
                }
            });
        } else {
            // GONE, unlike INVISIBLE, lets the header reclaim the icon's space.
            groupVH.fullscreenIcon.setVisibility(View.GONE);
        }
        if (category.isFilterable()) {
            groupVH.searchAllIcon.setVisibility(View.VISIBLE);
            groupVH.searchAllIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onGroupMore(category);
                }
            });
        } else {
            groupVH.searchAllIcon.setVisibility(View.GONE);
        }

        // A tap expands or collapses this group.
        groupVH.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (expandableManager.isGroupExpanded(groupPosition)) {
                    expandableManager.collapseGroup(groupPosition);
                } else {
                    expandableManager.expandGroup(groupPosition);
                }
            }
        });

        // A long press expands all groups, or collapses all if this group is already expanded,
        // and always consumes the event.
        groupVH.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (expandableManager.isGroupExpanded(groupPosition)) {
                    expandableManager.collapseAll();
                } else {
                    expandableManager.expandAll();
                }
                return true;
            }
        });

        // The label is built from the total result count, not the shown limit.
        groupVH.titleView.setText(category.getLabel(source.getResultCount(groupPosition)));
    }

    /**
     * Runs after a more-tap has raised a group's limit; it is empty by default.
     */
    protected void onContentChanged() {

    }

    /**
     * Called from the header's fullscreen icon and from the position-99 child icon, for selectable
     * categories only.
     */
    abstract void onGroupAction(BaseCategory category);

    /**
     * Called from the search-all icon on filterable headers; it does nothing unless overridden.
     */
    void onGroupMore(BaseCategory category) {
    }

    /**
     * Holds the constructor's source cast to the listener type; limits, counts and categories are
     * all read through it.
     */
    EndDrawerController.ResultDataListener source;

    @Override
    public boolean onCheckCanExpandOrCollapseGroup(MyGroupViewHolder holder, int groupPosition, int x, int y,
            boolean expand) {
        return false;
    }
}

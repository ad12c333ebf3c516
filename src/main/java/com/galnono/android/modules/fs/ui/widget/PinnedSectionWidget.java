/*
 * Adds a grouped display to a file list: when groupMode is on, the data list is split into
 * expandable groups by a Grouper and shown through a SectionViewAdapter wrapped by an expandable
 * item manager, while a separate pinned header view above the list mirrors the header of the group
 * at the top. Nearly every override checks groupMode and either handles the grouped case or defers
 * to the superclass. setGroupMode(true) runs attachGroupAdapter, which builds the wrapped adapter,
 * animator, layout manager and pinned header and registers the scroll listener. The pinnedUpdater
 * runnable runs on every scroll and after item animations, and it rebinds and moves the pinned
 * header. Scroll requests turn group and child indices into flat adapter positions by counting one
 * row per group plus the children of each expanded group.
 */
package com.galnono.android.modules.fs.ui.widget;

import android.content.Context;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.modules.fs.ui.FvGridLayoutManager;
import com.galnono.android.modules.fs.ui.FvLinearLayoutManager;
import com.galnono.android.modules.fs.ui.GroupViewHolder;
import com.h6ah4i.android.widget.advrecyclerview.animator.BaseItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.animator.GeneralItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.animator.RefactoredDefaultItemAnimator;

import java.util.ArrayList;
import java.util.List;

import app.browser.OffsetScrollTarget;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;
import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager;
import app.grouping.Grouper;
import app.item.ExtraItem;
import sort.BaseComparator;
import app.util2.ResourceUtil;
import com.galnono.android.galnono.fvvideoplayer.R;

public abstract class PinnedSectionWidget extends FileContentWidget {
    protected SectionViewAdapter sectionAdapter = null;
    /**
     * Height of one group header row; pinnedUpdater uses it to decide when the next group header
     * starts pushing the pinned header up.
     */
    int groupHeaderHeight = (int) ResourceUtil.getDimension2(R.dimen.group_header_height);
    /**
     * Null until the first attachGroupAdapter call looks it up in contentRoot; it is then kept
     * across mode changes and only hidden.
     */
    private View pinnedHeader;
    private GroupViewHolder pinnedHolder;
    /**
     * A new manager is created on each attachGroupAdapter call; leaving group mode releases it and
     * sets it to null.
     */
    protected RecyclerViewExpandableItemManager selectionController;
    /**
     * Splits the data into groups; setComparator replaces it whenever the comparator object
     * changes.
     */
    private Grouper headerListener = null;
    boolean groupMode = false;
    /**
     * The list returned by sectionAdapter.setData; getAdapterList returns it instead of the
     * superclass list while in group mode.
     */
    private List groupedItems = null;

    public PinnedSectionWidget(Context context) {
        super(context);
    }

    /**
     * Records whether a keyword filter was active at the previous submitList, so the first submit
     * after the filter is cleared still expands all groups and scrolls to the top.
     */
    private boolean wasEmpty = false;

    /**
     * Regroups the given list with the current grouper and redraws the whole adapter instead of
     * sending item-level change events.
     */
    private void updateGroups(List dataList) {
        groupedItems = sectionAdapter.setData(dataList, headerListener);
        sectionAdapter.notifyDataSetChanged();
    }

    /**
     * Aligns the pinned header with the list's side padding and splits the spacing between top and
     * bottom; with spacing 8 the top is the list's top padding plus 4 and the bottom is 4, and
     * with spacing 5 integer division gives 2 for each.
     */
    private void setPinnedHeaderPadding(int spacing) {
        pinnedHeader.setPadding(
                recyclerView.getPaddingLeft(), recyclerView.getPaddingTop() + spacing / 2,
                recyclerView.getPaddingRight(), spacing / 2);
    }

    /**
     * Reuses the adapter's own group binding so the pinned copy looks like a real header; a group
     * position that no longer exists, because groups shrank, is ignored silently.
     */
    private void bindPinnedHeader(GroupViewHolder holder, int groupPosition) {
        if (groupPosition >= sectionAdapter.getGroupCount()) return;
        sectionAdapter.onBindGroupViewHolder(holder, groupPosition, sectionAdapter.getGroupItemViewType(groupPosition));
        // A clickable pinned header toggles the expanded state of its group through the item
        // manager, the same action as tapping the real header.
        if (sectionAdapter.isGroupClickable()) {
            holder.itemView.setBackgroundResource(R.drawable.click_bg);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectionController.isGroupExpanded(groupPosition)) selectionController.collapseGroup(groupPosition);
                    else selectionController.expandGroup(groupPosition);
                }
            });
        } else {
            holder.itemView.setBackgroundResource(R.drawable.blank);
            holder.itemView.setOnClickListener(null);
        }

        // The indicator is always drawn expanded because pinnedUpdater hides the pinned header
        // whenever its group is collapsed.
        holder.indicator.setExpanded(true, false);
    }

    @Override
    public void applySpacing(int spacing) {
        super.applySpacing(spacing);
        if (pinnedHeader != null) {
            setPinnedHeaderPadding(spacing);
        }
    }

    @Override
    public List getAdapterList() {
        if (groupMode) return groupedItems;
        return super.getAdapterList();
    }

    @Override
    public List collectSections() {
        if (groupMode)
            return getSectionAdapter().buildGroupIndex();
        return super.collectSections();
    }

    @Override
    public SelectableListController getAdapter() {
        if (groupMode) return sectionAdapter;
        return super.getAdapter();
    }


    @Override
    public void applyViewMode(int viewMode, boolean force) {
        // viewMode is stored before attachGroupAdapter so that updateLayoutManager picks the new
        // mode; the old layout manager's scroll state is saved first and restored into the new
        // one, so the list keeps its position across the switch.
        if (this.viewMode != viewMode || force) {
            if (!groupMode) {
                super.applyViewMode(viewMode, force);
                return;
            }
            this.viewMode = viewMode;
            Parcelable state = recyclerView != null && recyclerView.getLayoutManager() != null ?
                    recyclerView.getLayoutManager().onSaveInstanceState() : null;

            attachGroupAdapter();
            if (state != null) {
                recyclerView.getLayoutManager().onRestoreInstanceState(state);
            }
        }
    }

    /**
     * Returns information about the first visible item in the list.
     *
     * @return int[0] group position of the first visible item, int[1] always 0;
     * {-1, -1} when no item is visible
     */
    @Override
    public int[] getFirstVisibleItemInfo() {
        // GridLayoutManager extends LinearLayoutManager, so this cast covers both layouts that
        // updateLayoutManager creates in group mode.
        if (groupMode) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            if (layoutManager == null) return new int[]{-1, -1};
            int p = layoutManager.findFirstVisibleItemPosition();
            View v = layoutManager.findViewByPosition(p);
            if (p < 0 || v == null) {
                return new int[]{-1, -1};
            }
            // The group position comes from a tag on the row view, so it is correct for header
            // rows and child rows alike; the second value is always 0 here.
            return new int[]{(int) v.getTag(R.id.key_group_pos), 0};
        }
        return super.getFirstVisibleItemInfo();
    }


    /**
     * Created once on the first grouped initItemAnimator call and reused afterwards; only its
     * listener is set again each time.
     */
    private GeneralItemAnimator itemAnimator;

    @Override
    protected void initItemAnimator() {
        if (groupMode) {
            if (itemAnimator == null) {
                (itemAnimator = new RefactoredDefaultItemAnimator() {
                    // The e-ink flag is read once, when the animator is built, and a set flag
                    // makes the add, move and remove durations zero.
                    boolean einkMode = AppSettings2.getInstance().isEInkMode();

                    @Override
                    public long getAddDuration() {
                        if (einkMode) return 0;
                        return super.getAddDuration();
                    }

                    @Override
                    public long getMoveDuration() {
                        if (einkMode) return 0;
                        return super.getMoveDuration();
                    }

                    @Override
                    public long getRemoveDuration() {
                        if (einkMode) return 0;
                        return super.getRemoveDuration();
                    }
                }).setSupportsChangeAnimations(false);
            }
            // Each finished add, move or change animation schedules pinnedUpdater after 10 ms;
            // removing the pending callback first merges a burst of finished animations into one
            // update.
            itemAnimator.setListener(new BaseItemAnimator.ItemAnimatorListener() {
                @Override
                public void onRemoveFinished(RecyclerView.ViewHolder item) {
                }

                @Override
                public void onAddFinished(RecyclerView.ViewHolder item) {
                    FooApp.mainHandler.removeCallbacks(pinnedUpdater);
                    FooApp.mainHandler.postDelayed(pinnedUpdater, 10);
                }

                @Override
                public void onMoveFinished(RecyclerView.ViewHolder item) {
                    FooApp.mainHandler.removeCallbacks(pinnedUpdater);
                    FooApp.mainHandler.postDelayed(pinnedUpdater, 10);
                }

                @Override
                public void onChangeFinished(RecyclerView.ViewHolder item) {
                    FooApp.mainHandler.removeCallbacks(pinnedUpdater);
                    FooApp.mainHandler.postDelayed(pinnedUpdater, 10);
                }
            });
            recyclerView.setItemAnimator(itemAnimator);
        } else {
            // Outside group mode the grouped animator is detached before the superclass sets up
            // its own.
            recyclerView.setItemAnimator(null);
            super.initItemAnimator();
        }
    }

    @Override
    public String getSectionTitle(int position, boolean headChar) {
        if (groupMode) return sectionAdapter.getGroupNameAt(position);
        return super.getSectionTitle(position, headChar);
    }


    @Override
    protected void updateLayoutManager(RecyclerView.Adapter adapter) {
        if (groupMode) {
            // Only the grid branch uses the span count.
            int spanCount = getSpanCount2();
            // View modes 1 and 3 get a grid; any other mode gets a single-column linear layout.
            if (viewMode != 1 && viewMode != 3) {
                recyclerView.setLayoutManager(new FvLinearLayoutManager(context));
                return;
            }

            FvGridLayoutManager gridLayoutManager = new FvGridLayoutManager(context, spanCount);
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {

                    // adapter is the wrapped adapter, so position is a flat row index; any row
                    // whose type differs from the child type (group headers) spans the full width,
                    // and each child takes one cell.
                    int type = adapter.getItemViewType(position);
                    if (type != sectionAdapter.getChildItemViewType(0, 0)) {
                        return gridLayoutManager.getSpanCount();
                    }
                    return 1;
                }
            });
            recyclerView.setLayoutManager(gridLayoutManager);

        } else
            super.updateLayoutManager(adapter);
    }

    @Override
    protected void showLoadingState() {
        super.showLoadingState();
        if (groupMode && itemAnimator != null) {
            // The list is emptied with the remove duration set to zero so old rows disappear at
            // once; the old duration is restored 10 ms after it would have elapsed, for example
            // after 130 ms when old is 120.
            long old = itemAnimator.getRemoveDuration();
            itemAnimator.setRemoveDuration(0);
            setDataList(new ArrayList());

            FooApp.mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    itemAnimator.setRemoveDuration(old);
                }
            }, old + 10);
        }
    }

    @Override
    public void onFilesLoaded(String path, List files) {
        if (groupMode) {
            // Events for any path other than the current one are ignored, and so is a null path.
            if (path == null || !path.equals(getCurrentPath2())) return;

            // The given files are taken out of both dataList and groupedItems, and groupedItems is
            // then regrouped through updateGroups.
            dataList.removeAll(files);
            groupedItems.removeAll(files);
            updateGroups(groupedItems);
        } else
            super.onFilesLoaded(path, files);
    }

    @Override
    public void onPathChanged(String path) {
        if (groupMode) {
            if (path == null || !path.equals(getCurrentPath2())) return;
            // In group mode a path change refreshes the whole list.
            refreshList(true);
        } else
            super.onPathChanged(path);
    }

    @Override
    public void onItemUpdated(String path, ExtraItem item) {
        if (groupMode) {
            if (path == null || !path.equals(getCurrentPath2())) return;
            // The whole dataList is sorted again and resubmitted, which rebuilds the groups
            // instead of redrawing one row.
            sortList(this.dataList, sortComparator);
            setDataList(this.dataList);
        } else
            super.onItemUpdated(path, item);
    }

    @Override
    public void onFilesAdded(String path, List files) {
        if (groupMode) {
            if (path == null || !path.equals(getCurrentPath2())) return;

            // A file not listed yet (a created one) is added and the list sorted and regrouped;
            // listed ones are only redrawn.
            boolean added = false;
            // List.add returns true, so added ends true once any file is new; files that are
            // already present do not reset it.
            for (Object file : files) if (!dataList.contains(file)) added = dataList.add(file);
            if (added) {
                sortList(dataList, sortComparator);
                setDataList(dataList);
            } else
                getAdapter().notifyDataSetChanged();
        } else
            super.onFilesAdded(path, files);
    }

    @Override
    public void onFilesRemoved(String path, List files) {
        if (groupMode) {
            if (path == null || !path.equals(getCurrentPath2())) return;

            // After removal the list is sorted and regrouped so that empty groups and group
            // contents are rebuilt.
            dataList.removeAll(files);
            sortList(dataList, sortComparator);
            setDataList(dataList);
        } else
            super.onFilesRemoved(path, files);
    }

    @Override
    public void onDestroyView() {
        // After the superclass teardown, any pending pinnedUpdater is dropped so it cannot run
        // against a destroyed view, and the item manager and adapter wrappers are released.
        super.onDestroyView();
        if (sectionAdapter != null)
            sectionAdapter.clearBitmapCache();
        FooApp.mainHandler.removeCallbacks(pinnedUpdater);
        if (selectionController != null) {
            selectionController.release();
        }
        if (sectionAdapter != null) {
            WrapperAdapterUtils.releaseAll(sectionAdapter);
        }
    }

    /**
     * Creates the adapter lazily and keeps it; its group binding is extended so that rebinding the
     * real header of the pinned group, or of the group just after it, also rebinds the pinned
     * copy.
     */
    protected SectionViewAdapter getSectionAdapter() {
        if (sectionAdapter == null) {
            sectionAdapter = new SectionViewAdapter(context) {
                @Override
                public void onBindGroupViewHolder(GroupViewHolder holder, final int groupPosition, int pos) {
                    super.onBindGroupViewHolder(holder, groupPosition, pos);

                    // Skipping the pinned holder prevents endless recursion, because
                    // bindPinnedHeader itself calls onBindGroupViewHolder with pinnedHolder.
                    if (holder != pinnedHolder) {
                        Object tag = pinnedHolder.itemView.getTag(R.id.key_group_pos);
                        if (tag != null && (groupPosition == (int) tag ||
                                groupPosition - 1 == (int) tag)) {
                            bindPinnedHeader(pinnedHolder, (int) tag);
                        }
                    }
                }
            };
        }
        return sectionAdapter;
    }

    /**
     * Runs pinnedUpdater synchronously on every scroll step so the pinned header follows the list
     * frame by frame.
     */
    private RecyclerView.OnScrollListener scrollListener2 = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            pinnedUpdater.run();
        }
    };

    // Keeps the pinned header in sync with the first visible group and pushes it up when the next group header reaches it.
    private Runnable pinnedUpdater = new Runnable() {
        @Override
        public void run() {
            if (!groupMode) return;
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            if (layoutManager == null) return;

            // With no groups there is nothing to pin, so the header is hidden.
            if (groupedItems == null || groupedItems.size() <= 0) {
                pinnedHeader.setVisibility(View.INVISIBLE);
                return;
            }

            int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
            View firstVisibleView = layoutManager.findViewByPosition(firstVisibleItemPosition);
            if (firstVisibleItemPosition < 0 || firstVisibleView == null) {
                pinnedHeader.setVisibility(View.INVISIBLE);
                return;
            }

            // Group of the first visible row, read from the tag the row carries; child rows carry
            // their group as well.
            int groupViewPos = (Integer) firstVisibleView.getTag(R.id.key_group_pos);

            // A collapsed group shows only its own header row, so no pinned copy is shown.
            if (!selectionController.isGroupExpanded(groupViewPos)) {
                pinnedHeader.setVisibility(View.INVISIBLE);
                return;
            }

            // Rows with no child-position tag are group headers.
            boolean isGroupItem = firstVisibleView.getTag(R.id.key_child_pos) == null;

            // When the first row is a header that is fully on screen, the real header is visible
            // and the pinned copy would only cover it.
            if (isGroupItem && firstVisibleItemPosition == layoutManager.findFirstCompletelyVisibleItemPosition()) {
                pinnedHeader.setVisibility(View.INVISIBLE);
                return;
            }

            pinnedHeader.setVisibility(View.VISIBLE);

            Object tag = pinnedHolder.itemView.getTag(R.id.key_group_pos);
            // The pinned view's tags hold the group position, id and child count it was last bound
            // with, so it is rebound only when one of these changes and not on every scroll frame.
            if (tag == null || groupViewPos != (int) tag
                    || sectionAdapter.getGroupId(groupViewPos) != (long) pinnedHolder.itemView.getTag(R.id.key_group_id)
                    || sectionAdapter.getChildCount(groupViewPos) != (int) pinnedHolder.itemView.getTag(R.id.key_child_count)) {
                bindPinnedHeader(pinnedHolder, groupViewPos);
            }

            // In a linear layout, the row directly under the first visible one.
            int nextPosition = firstVisibleItemPosition + 1;

            // In a grid, the next row is one span further if this group still has children past
            // the current grid row; otherwise it is the next group header. With spanCount 3 and
            // child index 3: (3/3+1)*3 = 6, so 8 children give first+3 and 5 children give
            // first+2.
            if (!isGroupItem && layoutManager instanceof GridLayoutManager) {
                int spanCount = ((GridLayoutManager) layoutManager).getSpanCount();
                int pos = (int) firstVisibleView.getTag(R.id.key_child_pos);
                int childCount = sectionAdapter.getChildCount(groupViewPos);
                if (childCount > ((pos / spanCount + 1) * spanCount)) {
                    nextPosition = firstVisibleItemPosition + spanCount;
                } else {
                    nextPosition = firstVisibleItemPosition + (childCount - pos);
                }
            }

            // If the next row exists but is not laid out, the pinned header is hidden instead of
            // being placed without a reference point.
            if (layoutManager.getItemCount() > nextPosition) {
                View nextChildView = layoutManager.findViewByPosition(nextPosition);
                if (nextChildView == null) {
                    pinnedHeader.setVisibility(View.INVISIBLE);
                    return;
                }
                boolean nextIsGroupItem = nextChildView.getTag(R.id.key_child_pos) == null;

                // The parent's top padding is the resting Y position of the pinned header.
                int paddingTop = ((View) pinnedHeader.getParent()).getPaddingTop();
                if (nextIsGroupItem) {
                    // Once the next header rises into the pinned header's area, the pinned header
                    // moves up so its bottom meets it; with a height of 40, a padding top of 4, a
                    // parent padding of 0 and the next header at y 30, the pinned header goes to y
                    // -14.
                    if (nextChildView.getY() < groupHeaderHeight + pinnedHeader.getPaddingTop()) {
                        pinnedHeader.setY(nextChildView.getY() - groupHeaderHeight - pinnedHeader.getPaddingTop() + paddingTop);
                    } else {
                        pinnedHeader.setY(paddingTop);
                    }
                } else {
                    pinnedHeader.setY(paddingTop);
                }
            }

        }
    };

    /**
     * Finds the item's {group, child} pair and turns it into a flat row: one row per group up to
     * the target, all children of earlier expanded groups, and the child index if the target group
     * is expanded. Group 0 expanded with 5 children, group 1 collapsed and child 3 of group 2 give
     * 6, then 7, then 8+3 = 11.
     */
    public void scrollToItem(ExtraItem child, boolean smooth) {
        if (groupMode) {
            int[] pos = getSectionAdapter().findPosition(child);
            if (pos != null) {
                int position = 0;
                for (int i = 0; i <= pos[0]; i++) {
                    position++;
                    if (i == pos[0]) {
                        if (selectionController.isGroupExpanded(i)) {
                            position += pos[1];
                        }
                    } else {
                        if (selectionController.isGroupExpanded(i)) {
                            position += sectionAdapter.getChildCount(i);
                        }
                    }
                }
                int first = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();

                // Targets further down than one row below the first visible item use the plain
                // superclass scroll; targets nearer the top are checked against the pinned header,
                // which may cover them.
                if (first + (recyclerView.getLayoutManager() instanceof GridLayoutManager
                        ? (((GridLayoutManager) recyclerView.getLayoutManager()).getSpanCount()) : 1) < position) {
                    super.scrollToPosition(position, smooth);
                    return;
                }
                // If the target view is not laid out, loc stays {0, 0}, so it counts as covered
                // whenever the pinned header's bottom is below 0.
                int[] loc = new int[2];
                View targetView = recyclerView.getLayoutManager().findViewByPosition(position);
                if (targetView != null) {
                    targetView.getLocationOnScreen(loc);
                }
                int bottom = 0;
                if (pinnedHeader != null) {
                    int[] ploc = new int[2];
                    pinnedHeader.getLocationOnScreen(ploc);
                    bottom = ploc[1] + pinnedHeader.getHeight();
                }
                // A covered target is placed one group header height below the top, which keeps it
                // clear of the pinned header.
                if (loc[1] < bottom)
                    ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(position, (int) ResourceUtil.getDimension2(R.dimen.group_header_height));
                else
                    super.scrollToPosition(position, smooth);
                return;
            }
            // An item that is in no group is not scrolled to.
            return;
        } else {
            super.scrollToPosition(getAdapterList().indexOf(child), smooth);
        }
    }

    /**
     * Hook run when group mode starts and on list resets; by default every group is expanded.
     */
    protected void resetSelection(RecyclerViewExpandableItemManager selectionController) {
        selectionController.expandAll();
    }

    /**
     * When groups stop being clickable, every group is expanded, since no header could toggle a
     * collapsed one open again; the pinned header is then rebound to pick up the new background
     * and click handling.
     */
    protected void applyCollapse(boolean showCollapse) {

        getSectionAdapter().setGroupClickable(showCollapse);
        if (!showCollapse) {
            selectionController.expandAll();
        }
        if (pinnedHolder != null) {
            Object tag = pinnedHolder.itemView.getTag(R.id.key_group_pos);
            if (tag != null) {
                bindPinnedHeader(pinnedHolder, (int) tag);
            }
        }
    }

    public void setHeaderListener(Grouper headerListener) {
        this.headerListener = headerListener;
    }

    /**
     * Compact mode removes the padding from the pinned holder's title and indicator; turning
     * compact off does not touch that padding.
     */
    public void setGroupPadding(boolean compact) {
        getSectionAdapter().setCompactMode(compact);
        if (pinnedHolder != null && compact) {
            pinnedHolder.titleView.setPadding(0, 0, 0, 0);
            pinnedHolder.indicator.setPadding(0, 0, 0, 0);
        }
    }

    public void setGroupMode(boolean enabled) {
        // Does nothing when the mode is unchanged; the fast scroller is active only outside group
        // mode.
        if (groupMode == enabled) return;
        groupMode = enabled;
        fastScroller.setActive(!enabled);
        if (enabled) {
            attachGroupAdapter();
            resetSelection(selectionController);
        } else {

            // Leaving group mode detaches the grouped scroll listener, points the empty observer
            // back at the plain adapter, releases the manager and hides the pinned header.
            recyclerView.removeOnScrollListener(scrollListener2);
            setupEmptyObserver(adapter);
            if (selectionController != null) {
                selectionController.release();
                selectionController = null;
            }

            if (pinnedHeader != null) {
                pinnedHeader.setVisibility(View.INVISIBLE);
            }

            int mode = viewMode;
            // Setting viewMode to -1 makes the stored mode differ from mode when setViewMode runs,
            // so the plain layout is rebuilt even though the mode number itself did not change.
            viewMode = -1;
            // reset
            initItemAnimator();
            setViewMode(mode);
        }
        // The selection listener is attached to whichever adapter getAdapter now returns for the
        // new mode.
        getAdapter().setOnSelectListener(selectHelper);
    }

    /**
     * The order matters: the wrapped adapter is built before updateLayoutManager because the grid
     * span lookup queries it, setAdapter runs before submitList so the data reaches the attached
     * adapter, and the pinned header is looked up only once.
     */
    protected void attachGroupAdapter() {
        sectionAdapter = getSectionAdapter();
        sectionAdapter.setItemObserver(this);
        sectionAdapter.setStateListener(this);
        setupEmptyObserver(sectionAdapter);

        selectionController = new RecyclerViewExpandableItemManager(null);
        // Groups start expanded, which matches the expanded indicator that bindPinnedHeader always
        // draws.
        selectionController.setDefaultGroupsExpandedState(true);
        RecyclerView.Adapter selectionAdapter = selectionController.createWrappedAdapter(sectionAdapter);
        selectionController.attachRecyclerView(recyclerView);

        initItemAnimator();
        updateLayoutManager(selectionAdapter);
        resetSpacing();

        configureAdapter(sectionAdapter);
        sectionAdapter.setSelectionHelper(selectionController);
        recyclerView.setAdapter(selectionAdapter);

        submitList(dataList);

        if (pinnedHeader == null) {
            pinnedHeader = contentRoot.findViewById(R.id.v_pinned_header);
            setPinnedHeaderPadding(spaceDecoration.getSpacing());
            pinnedHolder = new GroupViewHolder(pinnedHeader.findViewById(R.id.v_pinned_header_view));
            setGroupPadding(sectionAdapter.isCompactMode());
        }

        // The pinned header starts hidden until pinnedUpdater decides otherwise; removing the
        // scroll listener before adding it keeps it from being registered twice on repeated calls.
        pinnedHeader.setVisibility(View.INVISIBLE);
        recyclerView.removeOnScrollListener(scrollListener2);
        recyclerView.addOnScrollListener(scrollListener2);
    }

    @Override
    public void scrollToPosition(int position, boolean smooth) {
        if (groupMode) {
            // Position 0 is scrolled to directly; other positions index groupedItems and go
            // through scrollToItem, and an index out of range is ignored.
            if (position == 0) {
                super.scrollToPosition(position, smooth);
            } else {
                if (getAdapterList() != null && getAdapterList().size() > position) {
                    scrollToItem((ExtraItem) getAdapterList().get(position), smooth);
                }
            }
        } else
            super.scrollToPosition(position, smooth);
    }

    @Override
    public void scrollToSection(SelectableListController.ItemInfo item) {
        // item.start is a group index; its header's flat row is one row for each earlier group
        // plus the children of the expanded ones, so group 0 expanded with 4 children and group 1
        // collapsed give 1+4+1 = 6 for start 2. An offset of 0 puts that header at the top.
        if (item.start != -1) {
            int position = 0;
            for (int i = 0; i < item.start; i++) {
                position++;
                if (selectionController.isGroupExpanded(i)) {
                    position += sectionAdapter.getChildCount(i);
                }
            }
            if (recyclerView.getLayoutManager() instanceof OffsetScrollTarget) {
                ((OffsetScrollTarget) recyclerView.getLayoutManager()).scrollToPositionWithOffset(position, 0);
            } else
                super.scrollToPosition(position, false);
        } else
            super.scrollToSection(item);
    }


    @Override
    protected void submitList(List dataList) {
        if (groupMode) {
            // The filter state is read before regrouping, since wasEmpty must hold this submit's
            // value for the next one.
            boolean hasFilter = !TextUtils.isEmpty(keywordFilter.getKeyword());
            updateGroups(dataList);
            // With groups present and no saved state for the current path, or with a filter active
            // now or at the previous submit, all groups are expanded and the list scrolls to the
            // top.
            if (groupedItems != null &&
                    groupedItems.size() > 0 &&
                    restoreState(getCurrentPath2()) == null) {
                if (selectionController != null) {
                    resetSelection(selectionController);
                }
                recyclerView.scrollToPosition(0);
            } else if (hasFilter || wasEmpty) {
                if (selectionController != null) {
                    resetSelection(selectionController);
                }
                recyclerView.scrollToPosition(0);
            }
            wasEmpty = hasFilter;
        } else
            super.submitList(dataList);
    }

    @Override
    public void setComparator(BaseComparator comparator, boolean changed) {
        // A grouper is built only when a different comparator object is set; the ascending flag is
        // still copied on every call so an existing grouper sorts its groups the same way as the
        // items.
        if (sortComparator != comparator) {
            setHeaderListener(comparator != null ? comparator.createGrouper() : null);
        }
        if (headerListener != null && headerListener.isAscending() != comparator.isAscending())
            headerListener.setAscending(comparator.isAscending());
        super.setComparator(comparator, changed);
    }

}

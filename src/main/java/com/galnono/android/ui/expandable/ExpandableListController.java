/*
 * Builds a list screen from an inflated layout holding a RecyclerView of expandable groups, a fast
 * scroller, an empty-message view and a pinned group header. Construction runs initViews. It asks
 * the subclass for its data source and adapter, wraps the adapter in an expandable item manager,
 * and installs the animator and layout manager before attaching the manager. One runnable keeps
 * the pinned header in step with the list. It runs on every scroll and is posted shortly after
 * item animations finish. It reads the group and child position tags that the adapter writes on
 * each bound item view. In selection mode, scrollBlocked locks vertical scrolling until the
 * current touch lifts or cancels.
 */
package com.galnono.android.ui.expandable;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.ui.itemdecoration.SpaceItemDecoration;
import com.h6ah4i.android.widget.advrecyclerview.animator.BaseItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.animator.GeneralItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.animator.RefactoredDefaultItemAnimator;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollerBar;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollerHelper;
import com.simplecityapps.recyclerview_fastscroll.views.RecyclerViewFastScrollerHelper;

import app.client.base.GroupListSource;
import app.theme.ThemeLayoutInflater;
import app.util2.ResourceUtil;
import app.util2.ViewDimens;

import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager;
import com.galnono.android.galnono.fvvideoplayer.R;

public abstract class ExpandableListController implements RecyclerViewExpandableItemManager.OnGroupExpandListener, RecyclerViewExpandableItemManager.OnGroupCollapseListener {
    View rootView;
    private RecyclerView recyclerView;
    private TextView emptyText;
    private View pinnedHeader;
    private GeneralItemAnimator itemAnimator;
    private MyAddRemoveExpandableItemAdapter.MyGroupViewHolder pinnedHolder;
    protected RecyclerViewExpandableItemManager expandableManager;
    protected GroupListSource dataSource;
    protected MyAddRemoveExpandableItemAdapter adapter;
    protected RecyclerView.Adapter wrappedAdapter;
    protected View progressView;
    protected boolean scrollBlocked = false;
    private Context context;
    /**
     * Height of a group header, read once from resources. The updater uses it to decide when the
     * next group header starts pushing the pinned copy upward.
     */
    int headerHeight = (int) ResourceUtil.getDimension2(R.dimen.group_header_height);
    public abstract GroupListSource createDataSource();
    protected abstract MyAddRemoveExpandableItemAdapter createAdapter();

    /**
     * Re-runs the pinned header updater synchronously on every scroll step, so the pinned copy
     * follows the list frame by frame.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            pinnedHeaderUpdater.run();
        }
    };

    /**
     * Main-thread runnable that decides whether the pinned header shows, which group it shows and
     * at what Y offset. It runs from the scroll listener and from delayed posts after animations.
     */
    private Runnable pinnedHeaderUpdater = new Runnable() {
        // group header view hidden while the pinned header stands in for it
        private View stashedView = null;

        // Keeps at most one real group header hidden. Passing true makes any hidden header visible
        // again. Passing false first restores the previous one, then hides mainView and remembers
        // it, so mainView may be null only when the flag is true.
        private void updateStashed(View mainView, boolean showIfStashedAfter) {
            if (showIfStashedAfter) {
                if (stashedView != null) {
                    stashedView.setVisibility(View.VISIBLE);
                    stashedView = null;
                }
            } else {
                if (stashedView != null) {
                    stashedView.setVisibility(View.VISIBLE);
                    stashedView = null;
                }
                mainView.setVisibility(View.INVISIBLE);
                stashedView = mainView;
            }
        }

        @Override
        public void run() {
            // The cast holds because initViews installs a LinearLayoutManager subclass. A null
            // manager means the list is not laid out yet, so nothing is changed.
            LinearLayoutManager llm = (LinearLayoutManager) recyclerView.getLayoutManager();
            if (llm == null) {
                return;
            }
            if (adapter == null || adapter.getGroupCount() <= 0) {
                pinnedHeader.setVisibility(View.INVISIBLE);
                return;
            }

            // findFirstVisibleItemPosition gives -1 when nothing is visible, and the view can be
            // null while a layout is pending; either case hides the header.
            int firstVisiblePosition = llm.findFirstVisibleItemPosition();
            View firstVisibleItem = llm.findViewByPosition(firstVisiblePosition);
            if (firstVisiblePosition < 0 || firstVisibleItem == null) {
                pinnedHeader.setVisibility(View.INVISIBLE);
                return;
            }
            // Every bound group and child view carries this tag. The cast unboxes it, so a view
            // bound by anything else would throw here.
            int groupPosition = (Integer) firstVisibleItem.getTag(R.id.key_group_pos);
            // The pinned copy is only for expanded groups. A collapsed group shows its own header
            // row, so any hidden real header is restored.
            if (!expandableManager.isGroupExpanded(groupPosition)) { // close group
                pinnedHeader.setVisibility(View.INVISIBLE);
                updateStashed(null, true);
                return;
            }
            // Only child rows get a child-position tag, so a null tag marks a group header row.
            boolean firstVisiblePositionIsHeader = firstVisibleItem.getTag(R.id.key_child_pos) == null;
            // A header that is fully on screen needs no pinned copy.
            if (firstVisiblePositionIsHeader && firstVisiblePosition == llm.findFirstCompletelyVisibleItemPosition()) {
                pinnedHeader.setVisibility(View.INVISIBLE);
                updateStashed(null, true);
                return;
            }

            pinnedHeader.setVisibility(View.VISIBLE);
            View headerView = null;
            // A header that has partly scrolled off is hidden and the pinned copy drawn over it.
            // When the first row is a child, any previously hidden header is restored.
            if (firstVisiblePositionIsHeader)
                headerView = firstVisibleItem;
            if (headerView != null) {
                updateStashed(headerView, false);
            } else {
                updateStashed(null, true);
            }
            Object groupPositionTag = pinnedHolder.itemView.getTag(R.id.key_group_pos);
            Long groupIdTag = (Long) pinnedHolder.itemView.getTag(R.id.key_group_id);
            Integer childCountTag = (Integer) pinnedHolder.itemView.getTag(R.id.key_child_count);
            // Rebinds only when the group shown, its id or its child count differ from the tags
            // left by the last bind. For example, when pinned group 2 scrolls off and group 3's
            // child becomes the first row, the position differs and the holder is rebound. A null
            // position tag means the holder has never been bound.
            if (groupPositionTag == null || groupPosition != (int)groupPositionTag || adapter.getGroupId(groupPosition) != groupIdTag || adapter.getChildCount(groupPosition) != childCountTag) {
                adapter.onBindGroupViewHolder(pinnedHolder, groupPosition, adapter.getGroupItemViewType(groupPosition));
                // Tapping the pinned copy collapses the group it stands for. The collapsed group
                // then fails the expanded check on the next run and the copy hides.
                pinnedHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        expandableManager.collapseGroup(groupPosition);
                    }
                });
                // Set directly to expanded because the copy only appears for an expanded group.
                pinnedHolder.indicator.setExpanded(true, false);
            }

            // Only the row directly after the first visible one is checked for a following header.
            // When the first row is the last item, the header keeps its current Y.
            int nextGroupHeaderPosition = -1;
            if (firstVisiblePosition+1 < llm.getItemCount())
                nextGroupHeaderPosition = firstVisiblePosition + 1;
            if (nextGroupHeaderPosition < 0) {
                return;
            }

            View nextGroupHeader = llm.findViewByPosition(nextGroupHeaderPosition);
            if (nextGroupHeader == null) {
                pinnedHeader.setVisibility(View.INVISIBLE);
                updateStashed(null, true);
                return;
            }
            // A header here means the current group ends on this row.
            boolean nextVisibleiewIsHeader = nextGroupHeader.getTag(R.id.key_child_pos) == null;
            // Offset of the pinned header's container, applied so the copy sits inside the
            // container's top padding.
            int paddingTop = ((View)pinnedHeader.getParent()).getPaddingTop();

            // push the pinned header up while the next group header scrolls into its place
            if (nextVisibleiewIsHeader && nextGroupHeader.getY() < headerHeight+pinnedHeader.getPaddingTop()) {
                // Worked case: headerHeight 48 and both paddings 0. The next header at y=30 moves
                // the copy to 30-48 = -18, so its bottom edge meets the incoming header.
                pinnedHeader.setY(nextGroupHeader.getY() - headerHeight - pinnedHeader.getPaddingTop() + paddingTop);
            } else {
                pinnedHeader.setY(paddingTop);
            }
        }
    };



    /**
     * All views are built in the constructor, which also calls the subclass factory methods.
     */
    public ExpandableListController(Context context) {
        this.context = context;
        initViews();
    }

    private void initViews() {
        // Inflated with no parent, so the root view's layout_ attributes take effect only once a
        // caller adds it to a container.
        rootView = ThemeLayoutInflater.from(context).inflate(R.layout.expandable_recycler_view,null);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.id_recyclerview);
        // Never intercepts touches. It only watches for the end of a gesture so that scrollBlocked
        // clears on lift or cancel.
        recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL)
                    scrollBlocked = false;
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {

            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

            }
        });
        progressView = rootView.findViewById(R.id.pb_progress);
        emptyText = (TextView)rootView.findViewById(R.id.tv_text);
        FastScrollerBar fastScrollerBar = (FastScrollerBar)rootView.findViewById(R.id.fast_scroll_view);
        // The fast scroller is wired but starts inactive, in fling mode.
        RecyclerViewFastScrollerHelper fastScrollerHelper = new RecyclerViewFastScrollerHelper(recyclerView, fastScrollerBar);
        fastScrollerBar.setFastScrollerHelper(fastScrollerHelper);
        fastScrollerHelper.setActive(false);
        fastScrollerHelper.setScrollMode(FastScrollerHelper.ScrollMode.FLING);
        // Adds 2dp of spacing between rows.
        recyclerView.addItemDecoration(new SpaceItemDecoration(ViewDimens.dpToPx(2)));

        // Built with no saved state, so no expanded groups are restored. The controller receives
        // expand and collapse callbacks.
        expandableManager =  new RecyclerViewExpandableItemManager(null);
        expandableManager.setOnGroupExpandListener(this);
        expandableManager.setOnGroupCollapseListener(this);
        // Called from the constructor, before a subclass's own field initializers run, so subclass
        // implementations of these factories cannot rely on their fields.
        dataSource = createDataSource();
        adapter = createAdapter();

        // Maps flat list positions to group and child positions. The RecyclerView must receive
        // this wrapped adapter, not the raw one.
        wrappedAdapter = expandableManager.createWrappedAdapter(adapter);

        // In e-ink mode, add, move and remove durations are zero. The setting is read on each
        // call, so a change applies without rebuilding the animator.
        itemAnimator = new RefactoredDefaultItemAnimator() {
            @Override
            public long getAddDuration() {
                if (AppSettings2.getInstance().isEInkMode())
                    return 0;
                return super.getAddDuration();
            }

            @Override
            public long getMoveDuration() {
                if (AppSettings2.getInstance().isEInkMode())
                    return 0;
                return super.getMoveDuration();
            }

            @Override
            public long getRemoveDuration() {
                if (AppSettings2.getInstance().isEInkMode())
                    return 0;
                return super.getRemoveDuration();
            }
        };
        // Change animations are turned off, so rebinding a row updates it in place.
        itemAnimator.setSupportsChangeAnimations(false);

        // Consulted on every scroll attempt. In selection mode scrolling is allowed only while
        // scrollBlocked is false; otherwise the default applies.
        recyclerView.setLayoutManager(new LinearLayoutManager(context) {
            @Override
            public boolean canScrollVertically() {
                if (adapter.isSelectionMode()) {
                    return !scrollBlocked;
                }
                return super.canScrollVertically();
            }
        });
        recyclerView.setAdapter(wrappedAdapter);  // requires *wrapped* adapter
        recyclerView.setItemAnimator(itemAnimator);
        recyclerView.setHasFixedSize(true);
        // Attached after the adapter, animator and layout manager are set on the RecyclerView.
        expandableManager.attachRecyclerView(recyclerView);
        // Runs last because it needs both recyclerView and itemAnimator.
        initPinnedHeader();
    }

    /**
     * The null check and the remove-before-add keep repeated calls from stacking scroll or
     * animator listeners.
     */
    private void initPinnedHeader() {
        if (pinnedHeader == null) {
            pinnedHeader = rootView.findViewById(R.id.v_pinned_header);
            // This holder wraps a view outside the RecyclerView, so only the updater binds it.
            pinnedHolder = new MyAddRemoveExpandableItemAdapter.MyGroupViewHolder(pinnedHeader.findViewById(R.id.v_pinned_header_view));
            pinnedHeader.setVisibility(View.INVISIBLE);
            recyclerView.removeOnScrollListener(scrollListener);
            recyclerView.addOnScrollListener(scrollListener);

            if (itemAnimator != null) {
                // Add, move and change animations shift rows without a scroll event. Each one
                // re-schedules the updater 5 ms later, and removeCallbacks collapses a burst of
                // finishes into one run.
                itemAnimator.setListener(new BaseItemAnimator.ItemAnimatorListener() {

                    @Override
                    public void onRemoveFinished(RecyclerView.ViewHolder itemHolder) {

                    }

                    @Override
                    public void onAddFinished(RecyclerView.ViewHolder itemHolder) {
                        FooApp.mainHandler.removeCallbacks(pinnedHeaderUpdater);
                        FooApp.mainHandler.postDelayed(pinnedHeaderUpdater, 5);
                    }

                    @Override
                    public void onMoveFinished(RecyclerView.ViewHolder itemHolder) {
                        FooApp.mainHandler.removeCallbacks(pinnedHeaderUpdater);
                        FooApp.mainHandler.postDelayed(pinnedHeaderUpdater, 5);
                    }

                    @Override
                    public void onChangeFinished(RecyclerView.ViewHolder itemHolder) {
                        FooApp.mainHandler.removeCallbacks(pinnedHeaderUpdater);
                        FooApp.mainHandler.postDelayed(pinnedHeaderUpdater, 5);
                    }
                });
            }
        }
    }

    /**
     * Required by the listener interface; it does nothing here, and subclasses may override it.
     */
    @Override
    public void onGroupExpand(int groupPosition, boolean fromRestore, Object extra) {

    }

    @Override
    public void onGroupCollapse(int groupPosition, boolean fromRestore, Object extra) {

    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public View getRootView() {
        return rootView;
    }

    /**
     * Switches between the list and the message view. INVISIBLE keeps the hidden view's space in
     * layout, and msg is only applied when there is no content.
     */
    public void setContentState(boolean hasContent, String msg) {
        if (hasContent) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.INVISIBLE);
        }else {
            recyclerView.setVisibility(View.INVISIBLE);
            emptyText.setVisibility(View.VISIBLE);
            emptyText.setText(msg);
        }
    }

    /**
     * Forwards to the adapter created during construction, so it can be called right after the
     * constructor returns.
     */
    public void setItemListener(MyAddRemoveExpandableItemAdapter.ItemActionListener listener) {
        adapter.setItemActionListener(listener);
    }


}

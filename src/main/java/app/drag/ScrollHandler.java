/*
 * Drop target over a RecyclerView. It highlights the child under the finger, auto-scrolls when the
 * finger dwells near the top or bottom edge, and reports drops on children to a ScrollListener.
 * ScrollCallback keeps the shared state: the last touch, the edge state and the selected child. It
 * runs two Runnables on the RecyclerView's queue: delayedStart fires after a 400ms dwell, and
 * autoScrollTask reposts itself each animation frame while scrolling is possible. Hover changes,
 * release and forwarded drops cancel both. Incoming coordinates are treated as window coordinates
 * and converted with getLocationInWindow.
 */
package app.drag;

import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.util2.ViewDimens;

public class ScrollHandler extends DragHandler {
    private RecyclerView recyclerView;
    /**
     * When true, a release reports onItemDropped even if acceptsDrop would refuse the child.
     */
    boolean autoScroll = false;
    private ScrollListener scrollListener;

    public interface ScrollListener {
        void onDropped(ItemIds items, View targetView);
        void onItemDropped(View targetView);
        boolean isScrollable();
        boolean acceptsDrop(View targetView);
        void setItemSelected(View view, boolean selected);
    }

    public ScrollHandler(View rootView, RecyclerView recyclerView) {
        super(rootView, null);
        this.recyclerView = recyclerView;
        // Replaces the null callback that was passed to the base constructor.
        setListener(new ScrollCallback());
    }

    /**
     * Without a listener reporting scrollable, no scroll tasks are posted or cancelled.
     */
    private boolean canScroll() {
        return scrollListener != null && scrollListener.isScrollable();
    }

    public void setAutoScroll(boolean auto) {
        autoScroll = auto;
    }

    /**
     * Called by the controller when a second finger lifts over this handler.
     */
    public void forwardDrag(DragHandler prev, ItemIds items, int mouseX, int mouseY) {
        if (listener != null) {
            ((ScrollCallback) listener).forwardDrag(prev, items, this, mouseX, mouseY);
        }
    }

    public void setScrollListener(ScrollListener listener) {
        this.scrollListener = listener;
    }

    private class ScrollCallback implements DragHandlerCallback {
        private View selectedView;
        private int[] location = new int[2];
        int edgeSize = ViewDimens.dpToPx(60);
        int scrollState = 0; // 0=none 1=up 2=down
        int touchX;
        int touchY;
        /**
         * Set by computeEdge and read by scrollStep, so the scroll speed changes only when
         * computeEdge runs again.
         */
        int relativeY;
        int viewHeight;
        final Runnable autoScrollTask = new Runnable() {
            int maxStep = ViewDimens.dpToPx(7);
            int minStep = ViewDimens.dpToPx(3);
            boolean scrollStep() {
                if (scrollState == 1 && getOuter().recyclerView.canScrollVertically(-1)) {
                    // Speed grows toward the edge. With edgeSize 60, maxStep 7 and minStep 3 (at
                    // 1x density), relativeY 15 gives step -0.75 and scrollBy -6; relativeY 0
                    // gives -7, and relativeY 60 gives -3.
                    float step = (edgeSize - relativeY) * -1.0F / edgeSize;
                    getOuter().recyclerView.scrollBy(0, (int)((maxStep - minStep) * step) - minStep);
                    return true;
                } else if (scrollState == 2 && getOuter().recyclerView.canScrollVertically(1)) {
                    // Mirror of the upward case: with height 500, relativeY 485 gives
                    // (60-500+485)/60 = 0.75, so it scrolls by 3+3 = 6.
                    float step = (edgeSize - viewHeight + relativeY) * 1.0F / edgeSize;
                    getOuter().recyclerView.scrollBy(0, (int)((maxStep - minStep) * step) + minStep);
                    return true;
                }
                return false;
            }

            @Override
            public void run() {
                if (scrollStep()) {
                    // Removing the task first keeps only one copy queued. It stops reposting once
                    // the list cannot scroll further.
                    recyclerView.removeCallbacks(autoScrollTask);
                    ViewCompat.postOnAnimation(recyclerView, this);
                    // Scrolling moves the children under a still finger, so the selection is
                    // recomputed.
                    View v = findViewAt(touchX, touchY);
                    updateSelection(v);
                }
            }};

        boolean scrollPosted = false;
        /**
         * Recomputes the edge from the last touch when it fires, so a finger that has left the
         * edge by then starts nothing.
         */
        Runnable delayedStart = new Runnable() {
            @Override
            public void run() {
                // start scrolling
                scrollState = computeEdge();
                autoScrollTask.run();
                scrollPosted = false;
            }
        };

        /**
         * Returns 1 for the top band, 2 for the bottom band and 0 otherwise, including outside the
         * view. With height 500 and edge 60: relativeY 30 gives 1, 470 gives 2, and 200 gives 0.
         */
        private int computeEdge() {
            recyclerView.getLocationInWindow(location);
            relativeY = touchY - location[1];
            viewHeight = recyclerView.getHeight();
            if (relativeY > 0 && relativeY < viewHeight) {
                if (relativeY < edgeSize) {
                    return 1;
                } else if (relativeY > viewHeight - edgeSize) {
                    return 2;
                }
            }
            return 0;
        }

        /**
         * The listener styles the selection when one is set; otherwise the view's own selected
         * state is used.
         */
        private void setItemSelected(View v, boolean selected) {
            if (scrollListener != null) {
                scrollListener.setItemSelected(v, selected);
            } else {
                v.setSelected(selected);
            }
        }

        /**
         * The previous child is deselected, and a new child is selected only if accepted.
         * selectedView still records an unaccepted child, so it is not revisited on the next move.
         */
        private void updateSelection(View v) {
            if (v == null) {
                if (selectedView != null) {
                    setItemSelected(selectedView, false);
                }
            } else if (selectedView != v) {
                if (selectedView != null) {
                    setItemSelected(selectedView, false);
                }
                if (scrollListener == null || scrollListener.acceptsDrop(v)) {
                    setItemSelected(v, true);
                }
            }
            selectedView = v;
        }

        @Override
        public void onHover(ItemIds items, DragHandler handler, DragSource source, boolean mode, int mouseX, int mouseY, DragHandler currentDrop) {
            touchX = mouseX;
            touchY = mouseY;
            if (mode) {
                View v = findViewAt(mouseX, mouseY);
                updateSelection(v);
            } else {
                updateSelection(null);
                scrollState = 0;
            }
            if (canScroll()) {
                recyclerView.removeCallbacks(autoScrollTask);
                recyclerView.removeCallbacks(delayedStart);
                scrollPosted = false;
            }
        }

        @Override
        public void onPress(ItemIds items, DragHandler handler, int mouseX, int mouseY) {
            touchX = mouseX;
            touchY = mouseY;
            View v = findViewAt(mouseX, mouseY);
            updateSelection(v);
            if (canScroll()) {
                recyclerView.removeCallbacks(autoScrollTask);
                int oldState = scrollState;
                int pos = computeEdge();
                if (pos > 0) {
                    if (oldState > 0) {
                        // already started scrolling, update state
                        scrollState = pos;
                        autoScrollTask.run();
                    } else if (!scrollPosted) {
                        // delay start scrolling
                        scrollPosted = true;
                        recyclerView.postDelayed(delayedStart, 400);
                    }
                } else {
                    // pointer left the edge zone, stop scrolling
                    scrollState = 0;
                }
            }
        }

        @Override
        public void onRelease(ItemIds items, DragHandler handler, DragSource source, int mouseX, int mouseY) {
            scrollState = 0;
            if (canScroll()) {
                recyclerView.removeCallbacks(autoScrollTask);
                recyclerView.removeCallbacks(delayedStart);
                scrollPosted = false;
            }
            View v = findViewAt(mouseX, mouseY);
            if (v != null) {
                setItemSelected(v, false);
                if (v == selectedView) selectedView = null;
                if (scrollListener != null) {
                    if (autoScroll || scrollListener.acceptsDrop(v)) {
                        scrollListener.onItemDropped(v);
                    }
                } else {
                    v.performClick();
                }
            }
        }

        /**
         * Converts window coordinates to RecyclerView-local ones; a child that is not VISIBLE
         * counts as no hit.
         */
        public View findViewAt(int x, int y) {
            recyclerView.getLocationInWindow(location);
            View v = recyclerView.findChildViewUnder(x - location[0], y - location[1]);
            if (v != null && v.getVisibility() == View.VISIBLE) {
                return v;
            }
            return null;
        }

        public void forwardDrag(DragHandler prev, ItemIds items, DragHandler handler, int mouseX, int mouseY) {
            // Acts only when this handler is the current hover target or there is none.
            if (prev != null && prev != ScrollHandler.this) return;
            if (canScroll()) {
                recyclerView.removeCallbacks(autoScrollTask);
                recyclerView.removeCallbacks(delayedStart);
                scrollPosted = false;
            }
            if (scrollListener != null) {
                View view = findViewAt(mouseX, mouseY);
                if (view != null) {
                    scrollListener.onDropped(items, view);
                }
            }
        }

        /**
         * Lets the anonymous Runnable reach the outer RecyclerView.
         */
        ScrollHandler getOuter() {
            return ScrollHandler.this;
        }
    }
}

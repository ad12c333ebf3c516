/*
 * Drop target over a fixed list of views. It highlights the view under the finger, reports
 * selection changes to a ViewListListener, and treats a release over a view as a click. Views are
 * hit-tested by window position in list order.
 */
package app.drag;

import android.view.View;

import java.util.List;

import app.util2.AndroidUtils;

public class ViewListHandler extends DragHandler {
    public interface ViewListListener {
        void onViewSelected(View v);
        void onViewDeselected(View v, DragHandler currentDrop);
        void onViewClicked(View v);
    }

    private List views;
    private ViewListListener viewListListener;

    public ViewListHandler(View rootView, List views) {
        super(rootView, null);
        this.views = views;
        setListener(new ViewListCallback());
    }

    public void setViewListListener(ViewListListener listener) {
        viewListListener = listener;
    }

    private class ViewListCallback implements DragHandlerCallback {
        View selectedView = null;


        /**
         * onViewSelected fires on every call that has a view, not just on a change: each move over
         * the same view reports it again. onViewDeselected fires only when the highlighted view
         * changes or is lost.
         */
        private void updateSelection(View v, DragHandler currentDrop) {
            if (v == null) {
                if (selectedView != null) {
                    selectedView.setSelected(false);
                    viewListListener.onViewDeselected(selectedView, currentDrop);
                }
            } else if (selectedView != v) {
                if (selectedView != null) {
                    selectedView.setSelected(false);
                    viewListListener.onViewDeselected(selectedView, currentDrop);
                }
                v.setSelected(true);
            }
            selectedView = v;
            if (v != null && viewListListener != null) viewListListener.onViewSelected(v);
        }

        @Override
        public void onHover(ItemIds items, DragHandler handler, DragSource source, boolean mode, int mouseX, int mouseY, DragHandler currentDrop) {
            // On leave, currentDrop is the handler now under the finger, which tells the listener
            // where the drag went.
            if (mode) {
                View v = findViewAt(mouseX, mouseY);
                updateSelection(v, currentDrop);
            } else {
                updateSelection(null, currentDrop);
            }
        }

        @Override
        public void onPress(ItemIds items, DragHandler handler, int mouseX, int mouseY) {
            View v = findViewAt(mouseX, mouseY);
            updateSelection(v, null);
        }

        @Override
        public void onRelease(ItemIds items, DragHandler handler, DragSource source, int mouseX, int mouseY) {
            // Only the view under the release point is cleared and reported, even if a different
            // view was highlighted last.
            View v = findViewAt(mouseX, mouseY);
            if (v != null) {
                v.setSelected(false);
                if (v == selectedView) selectedView = null;
                if (viewListListener != null) {
                    viewListListener.onViewClicked(v);
                }
            }
        }

        /**
         * Returns the first visible view containing the point. If that view is disabled, the
         * search stops and returns null, so a disabled view hides any later views that overlap it.
         */
        public View findViewAt(int x, int y) {
            for (View v : (List<View>) views) {
                if (v.getVisibility() == View.VISIBLE) {
                    if (AndroidUtils.isPointInWindow(v, x, y)) {
                        if (v.isEnabled()) {
                            return v;
                        }
                        break;
                    }
                }
            }
            return null;
        }

    }
}

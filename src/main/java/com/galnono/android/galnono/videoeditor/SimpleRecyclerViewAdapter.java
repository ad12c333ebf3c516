/*
 * Delegates row creation and binding to a ClipListAdapterCallback while keeping the item list
 * itself, and informs that callback of additions, removals and refreshes. setItems stores the
 * reference it is given rather than copying it, so several adapters can share one list. A nested
 * ItemTouchHelper callback reorders that list live during a long-press drag. When the drag ends it
 * reports a single net move to the callback's onMove.
 */
package com.galnono.android.galnono.videoeditor;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.galnono.android.galnono.gif.image.MediaItemAdapter;
import com.galnono.android.FooApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.util2.LogUtil;
import app.util2.DisplayItem;

public class SimpleRecyclerViewAdapter<T> extends RecyclerView.Adapter<SimpleRecyclerViewAdapter.SimpleViewHolder> {

    private Context context = null;

    protected List items = null;

    /**
     * Must be set before the RecyclerView creates rows, because onCreateViewHolder has nothing
     * else to build them from.
     */
    protected ClipListAdapterCallback callback;

    ItemTouchHelper.Callback touchCallback = new SimpleItemTouchHelperCallback();

    public SimpleRecyclerViewAdapter(Context context) {
        this.context = context;
    }

    /**
     * Creates a list on the first add, appends at the end and notifies that last position. The
     * callback then receives onItemClick for the new item.
     */
    public void addItem(Object o) {
        if (items == null) {
            items = new ArrayList<Object>();
        }
        items.add(o);
        notifyItemInserted(items.size() - 1);
        if (callback != null) {
            callback.onItemClick(o);
        }
    }

    public List getItems() {
        return items;
    }

    public ItemTouchHelper.Callback getTouchCallback() {
        return touchCallback;
    }

    /**
     * Returns null when the list is missing or empty.
     */
    public Object getLastItem() {
        if (items == null || items.size() == 0) {
            return null;
        }
        return items.get(items.size() - 1);
    }

    @Override
    public void onBindViewHolder(@NonNull final SimpleViewHolder viewHolder, int i) {
        if (callback != null) {
            callback.onBindViewHolder(viewHolder, items.get(i));
        }
    }

    @NonNull
    @Override
    public SimpleViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        if (callback != null) {
            return callback.createViewHolder();
        }
        return null;
    }

    /**
     * Returns the removed index, or -1 if the item was not present. The callback's onItemLongClick
     * runs in both cases.
     */
    public int removeItem(DisplayItem item) {
        int index = items.indexOf(item);
        if (index >= 0 && index <= items.size()) {
            items.remove(index);
            notifyItemRemoved(index);
        }
        if (callback != null) {
            callback.onItemLongClick(item);
        }
        return index;
    }

    /**
     * Does nothing without a callback. Otherwise the callback first sees the item through
     * onItemSelected, and the row is redrawn only when the item is in the list.
     */
    public void refreshItem(DisplayItem item) {
        if (callback != null) {
            callback.onItemSelected(item);
            int index = items.indexOf(item);
            if (index < 0 || index > items.size()) {
                return;
            }
            notifyItemChanged(index);
        }
    }

    /**
     * A null list drops the current one without notifying the view or the callback.
     */
    public void setItems(List items) {
        if (items == null) {
            this.items = null;
            return;
        }
        this.items = items;
        notifyDataSetChanged();
        if (callback != null) {
            callback.setItems(this.items);
        }
    }

    public void setCallback(ClipListAdapterCallback callback) {
        this.callback = callback;
    }

    @Override
    public int getItemCount() {
        if (items == null) return 0;
        return items.size();
    }

    /**
     * A long press starts a drag in any of four directions. Swipe flags are declared, but swiping
     * is switched off.
     */
    public class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback {

        /**
         * Start and latest positions of the current drag. Both are set when a drag starts, and
         * onMoved updates toPosition on every step.
         */
        private int fromPosition, toPosition;

        /**
         * Reports the net drag from start to final position, so a drag from 0 through 1 to 2
         * yields one onMove(0, 2).
         */
        private Runnable moveRunnable = new Runnable() {
            @Override
            public void run() {
                LogUtil.logError("SimpleRecyclerViewAdapt", "mMoveRunnable " + fromPosition + ", " + toPosition);
                callback.onMove(fromPosition, toPosition);
            }
        };

        @Override
        public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN|ItemTouchHelper.LEFT|ItemTouchHelper.RIGHT; //flag想要滑动方向
            int swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
            return makeMovementFlags(dragFlags, swipeFlags);
        }

        @Override
        public boolean isLongPressDragEnabled() {
            // 长按拖动
            return true;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            // 控制item能否支持滑动，根据需求改变  false关闭滑动
            return false;
        }

        @Override
        public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }

        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, RecyclerView.ViewHolder srcHolder, RecyclerView.ViewHolder targetHolder) {
            // The add-item row of a MediaItemAdapter cannot be dragged.
            if (srcHolder instanceof MediaItemAdapter.ViewHolder) {
                if (((MediaItemAdapter.ViewHolder) srcHolder).isAddItem) {
                    return false;
                }
            }
            int fromPosition = srcHolder.getAdapterPosition();
            int toPosition = targetHolder.getAdapterPosition();
            if (toPosition == items.size()) {
                return false;
            }
            // 移动过程中一直交换数据位置
            if (fromPosition < toPosition) {
                // Swaps adjacent pairs so the dragged item lands at the target and the items
                // between shift by one. Moving 1 to 3 in [A, B, C, D] gives [A, C, B, D], then [A,
                // C, D, B].
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(items, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(items, i, i - 1);
                }
            }
            notifyItemMoved(fromPosition, toPosition);
            return true;
        }

        @Override
        public void onMoved(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder source, int fromPos, @NonNull RecyclerView.ViewHolder target, int toPos, int x, int y) {
            super.onMoved(recyclerView, source, fromPos, target, toPos, x, y);

            LogUtil.logError("SimpleRecyclerViewAdapt", "onMoved " + fromPos + ", " + toPos);
            // Keeps the latest target and cancels any pending report while the drag is still
            // moving.
            this.toPosition = toPos;
            FooApp.mainHandler.removeCallbacks(moveRunnable);
        }

        @Override
        public void onSelectedChanged(@Nullable RecyclerView.ViewHolder viewHolder, int actionState) {
            super.onSelectedChanged(viewHolder, actionState);

            LogUtil.logError("SimpleRecyclerViewAdapt", "onSelectedChanged " + actionState);
            if (viewHolder != null && actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                // Drag start records the start position and resets the end to it, so dropping an
                // item in place sends no report.
                fromPosition = toPosition = viewHolder.getAdapterPosition();
            }
            if (viewHolder == null && actionState == ItemTouchHelper.ACTION_STATE_IDLE && fromPosition != toPosition) {
                FooApp.mainHandler.removeCallbacks(moveRunnable);
                // On release with a changed position, the report runs 50 ms later on the main
                // handler and replaces any pending one.
                FooApp.mainHandler.postDelayed(moveRunnable, 50);
            }
        }

        @Override
        public void onSwiped(final RecyclerView.ViewHolder viewHolder, int i) {
            LogUtil.logError("SimpleRecyclerViewAdapt", "onSwiped " + i);
        }
    }

    /**
     * Plain holder exposing the row's root view for the callback to bind.
     */
    public static class SimpleViewHolder extends RecyclerView.ViewHolder {
        public View view;

        public SimpleViewHolder(View view) {
            super(view);
            this.view = view;
        }
    }
}

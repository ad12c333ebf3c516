/*
 * Shows a full-screen dialog that lays string items out in a five-column grid. setItems supplies
 * the list and a click listener and redraws the grid, and each tap reports the row's position.
 * Subclasses change the rows through onCreateItemViewHolder and onBindItem.
 */
package com.galnono.android.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.model.TaskContext;
import app.theme.ThemeLayoutInflater;
import com.galnono.android.fooclasses.CircleImageView;

import java.util.List;
import com.galnono.android.galnono.fvvideoplayer.R;

public abstract class GridListDialog extends StandardDialog {

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public CircleImageView iconView;
        public TextView titleView;
        public TextView charView;
        public View deleteView;
        public View selectView;
        public View deleteIconView;

        public ItemViewHolder(View itemView) {
            super(itemView);
            iconView = (CircleImageView) itemView.findViewById(R.id.item_icon);
            iconView.setEnableThemeBitmapBg(true);
            titleView = (TextView) itemView.findViewById(R.id.item_text);
            charView = (TextView) itemView.findViewById(R.id.iv_icon_char);
            deleteView = itemView.findViewById(R.id.v_delete);
            selectView = itemView.findViewById(R.id.v_select);
            deleteIconView = itemView.findViewById(R.id.iv_delete);
        }
    }

    /**
     * Reads the outer items list directly, so changes to it appear after the next notify.
     */
    private class GridAdapter extends RecyclerView.Adapter {
        public void bindItemView(final ItemViewHolder holder, final int position) {
            // Items must be Strings, or this cast throws.
            String title = (String) items.get(position);
            holder.titleView.setText(title);
            holder.itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (null != itemClickListener) {
                        // Reports the position captured at bind time, which stays correct because
                        // the grid is only refreshed as a whole.
                        itemClickListener.onItemClick(position);
                    }
                }
            });

            // Subclass hook runs after the title and click handler are set, so it can override
            // them.
            onBindItem(holder, position);
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            return onCreateItemViewHolder(parent, viewType);
        }

        @Override
        public int getItemCount() {
            // The grid is empty until setItems supplies a list.
            return items != null ? items.size() : 0;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItemView((ItemViewHolder) holder, position);
        }
    }

    protected List items;
    protected RecyclerView recyclerView;
    private GridAdapter gridAdapter;
    private OnItemClickListener itemClickListener;

    public GridListDialog(Context context, TaskContext tc) {
        super(context, null, tc);
        setFullScreen(true);
        // The body view must be set before initRecyclerView, which looks up id_recyclerview inside
        // dialogView.
        setBodyView(ThemeLayoutInflater.from(mContext).inflate(R.layout.group_grid_dialog, null));
        initRecyclerView();
    }

    public ItemViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = ThemeLayoutInflater.from(mContext);
        View v = inflater.inflate(R.layout.dialog_group_child_item, parent, false);
        return new ItemViewHolder(v);
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    protected void initRecyclerView() {
        gridAdapter = new GridAdapter();

        recyclerView = (RecyclerView) dialogView.findViewById(R.id.id_recyclerview);
        recyclerView.setHasFixedSize(true);
        // Lays out five items per row.
        GridLayoutManager manager = new GridLayoutManager(mContext, 5);
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(gridAdapter);
    }

    public void onBindItem(ItemViewHolder itemViewHolder, int position) {

    }

    public void setItems(List items, OnItemClickListener clickListener) {
        // A null list is ignored, keeping the previous items and listener.
        if (items == null)
            return;

        this.items = items;
        this.itemClickListener = clickListener;

        gridAdapter.notifyDataSetChanged();
    }


}

/*
 * Shows a vertical list of text rows, each with an optional icon and optional edit and delete
 * buttons. setData stores parallel lists of labels and drawables and refreshes the adapter, which
 * binds each row from them by position. Edit and delete buttons appear only once a listener is
 * registered, and their clicks report the row position stored in the button's tag to that
 * listener.
 */
package com.galnono.android.dialog;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.model.TaskContext;
import app.theme.ThemeLayoutInflater;
import app.util2.ResourceUtil;

import com.galnono.android.fooclasses.CircleImageView;
import com.galnono.android.ui.itemdecoration.DividerItemDecoration;

import java.util.List;

import callback.DataCallback;
import com.galnono.android.galnono.fvvideoplayer.R;

public class ListDialog extends StandardDialog {
    protected RecyclerView recyclerView;
    private ListAdapter adapter;
    protected List items;
    protected List icons;

    public ListDialog(Context context, String title, TaskContext taskContext) {
        super(context, title, taskContext);
        // The group_grid_dialog layout is reused as the body; initRecycler must run after
        // setBodyView because it finds the list and the operations container inside dialogView.
        View v = ThemeLayoutInflater.from(mContext).inflate(R.layout.group_grid_dialog, null);
        setBodyView(v);

        initRecycler();
    }

    int deleteMode = 0;
    int editMode = 0;

    protected void initRecycler() {
        adapter = new ListAdapter();
        recyclerView = (RecyclerView) dialogView.findViewById(R.id.id_recyclerview);
        recyclerView.setHasFixedSize(true);

        // One-pixel-thick vertical dividers using the item_divider colour, with no margins.
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(LinearLayoutManager.VERTICAL, 1, ResourceUtil.getColor2(R.color.item_divider)).setMargins(0, 0, 0, 0);
        recyclerView.addItemDecoration(dividerItemDecoration);

        // The operations area of the shared layout is hidden, leaving only the list visible.
        dialogView.findViewById(R.id.op_container).setVisibility(View.GONE);

        final LinearLayoutManager manager = new LinearLayoutManager(mContext, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(adapter);

    }

    DataCallback deleteListener;
    DataCallback editListener;

    /**
     * The listener's presence decides whether delete buttons show, so it should be set before
     * setData; rows bound earlier keep their old visibility until rebound.
     */
    public void setDeleteListener(int deleteMode, DataCallback listener) {
        this.deleteMode = deleteMode;
        deleteListener = listener;
    }

    public void setEditListener(int editMode, DataCallback listener) {
        this.editMode = editMode;
        editListener = listener;
    }

    /**
     * Shared by all rows: the row position comes from the tag written in bindItem, and onData
     * receives null data plus that position.
     */
    View.OnClickListener deleteClickListener = view -> {
        final int pos = (Integer) view.getTag();
        if (deleteListener != null) {
            deleteListener.onData(null, pos);
        }
    };
    View.OnClickListener editClickListener = view -> {
        final int pos = (Integer) view.getTag();
        if (editListener != null) {
            editListener.onData(null, pos);
        }
    };


    /**
     * items must hold Strings and icons Drawables, matched by index; icons may be null or shorter
     * than items.
     */
    public void setData(List icons, List items) {
        this.icons = icons;
        this.items = items;
        adapter.notifyDataSetChanged();
    }

    private class ListAdapter extends RecyclerView.Adapter {

        /**
         * Tags are rewritten on every bind, so a recycled row always reports the position it
         * currently shows.
         */
        public void bindItem(ItemViewHolder holder, int position) {
            String item = (String) items.get(position);
            holder.nameView.setText(item);
            holder.editButton.setOnClickListener(editClickListener);
            holder.editButton.setTag(position);
            holder.deleteButton.setTag(position);
            holder.deleteButton.setOnClickListener(deleteClickListener);

            // A row gets an icon only when icons has an entry at its index; with 3 icons and 5
            // items, rows 3 and 4 hide the icon.
            if (icons != null && position >= 0 && position < icons.size()) {
                holder.iconView.setVisibility(View.VISIBLE);
                holder.iconView.setImageDrawable((Drawable) icons.get(position));
            } else {
                holder.iconView.setVisibility(View.GONE);
            }
            holder.editButton.setVisibility(editListener != null ? View.VISIBLE : View.GONE);
            holder.deleteButton.setVisibility(deleteListener != null ? View.VISIBLE : View.GONE);
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ItemViewHolder(ThemeLayoutInflater.from(mContext).inflate(R.layout.action_setting_item, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((ItemViewHolder) holder, position);
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }

    }

    /**
     * Every optional view starts hidden; bindItem later shows the icon, edit and delete buttons,
     * and nothing in this code makes the menu button visible.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        public View deleteButton;
        public View editButton;
        public com.galnono.android.fooclasses.CircleImageView iconView;
        public View menuButton;

        public ItemViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.action_setting_item_name);
            deleteButton = (ImageView) itemView.findViewById(R.id.action_setting_item_delete);
            editButton = (ImageView) itemView.findViewById(R.id.action_setting_item_edit);
            iconView = itemView.findViewById(R.id.action_setting_item_icon);
            iconView.setEnableThemeBitmapBg(true);
            menuButton = (ImageView) itemView.findViewById(R.id.action_setting_item_menu);

            iconView.setVisibility(View.GONE);
            menuButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            editButton.setVisibility(View.GONE);
        }
    }
}

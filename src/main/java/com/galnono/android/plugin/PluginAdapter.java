/*
 * Backs the home grid of plugins in a RecyclerView, with long-press dragging to reorder. Items
 * come from PluginManager's ordered list. Each distinct plugin id gets its own view type, and
 * onCreateViewHolder uses the item stored for that type to ask the plugin for a custom view,
 * falling back to a generic icon-and-title layout. Two counters, pluginVersion and layoutVersion,
 * let callers make every holder refresh its data or release its content on its next bind without
 * building new holders. Every drag step is saved back through PluginManager.
 */
package com.galnono.android.plugin;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.galnono.android.fooclasses.CircleImageView;
import com.galnono.android.galnono.fvvideoplayer.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.theme.ThemeLayoutInflater;
import app.util2.ResourceUtil;
import keyword.dialog.KeywordPlugin;

public class PluginAdapter extends RecyclerView.Adapter<PluginAdapter.PluginViewHolder> {
    private View.OnClickListener clickListener;
    private Context context = null;
    /**
     * Filled with the background color of each generic row, keyed by its label.
     */
    private Map colorByLabel = new HashMap();
    /**
     * Maps plugin id to view type; together with itemByType it lets onCreateViewHolder, which only
     * receives a type, find an item for that plugin.
     */
    private HashMap typeIdByPlugin = new HashMap();
    private HashMap itemByType = new HashMap();
    /**
     * Plugin ids whose plugin view must call updateData on its next bind; kept free of duplicates
     * and empty strings.
     */
    private List pendingLabels = new ArrayList<>();
    /**
     * Each bump makes every plugin view refresh once, because holders compare it with their own
     * pluginVersionSeen.
     */
    private int pluginVersion = 1;
    private int layoutVersion = 1;
    private List items;
    /**
     * Drag directions 3 mean up and down (1 and 2), and swipe directions 0 turn swiping off. Moves
     * are applied to items at once and the order is saved on every step, not only when the drag
     * ends.
     */
    ItemTouchHelper.Callback dragCallback = new ItemTouchHelper.SimpleCallback(3, 0) {

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
            int moveToPostion = from.getAdapterPosition();
            int moveFromPostion = to.getAdapterPosition();
            // The dragged item is removed at its old position and reinserted at the target; moving
            // from 1 to 3 in [a, b, c, d] gives [a, c, d, b].
            PluginBase.PluginItem t = (PluginBase.PluginItem) items.remove(moveToPostion);
            items.add(moveFromPostion, t);
            notifyItemMoved(moveToPostion, moveFromPostion);
            PluginManager.saveOrder(items);
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return false;
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return true;
        }
    };

    public PluginAdapter(Context context, RecyclerView recyclerView) {
        // Stable ids come from getItemId, so RecyclerView can match rows across
        // notifyDataSetChanged calls.
        setHasStableIds(true);
        this.context = context;
        this.items = new ArrayList();
        ItemTouchHelper mItemTouchHelper = new ItemTouchHelper(this.dragCallback);
        mItemTouchHelper.attachToRecyclerView(recyclerView);
    }

    private void reloadItems() {
        // Refills the existing list in place, so the list the drag callback edits stays the same
        // object.
        this.items.clear();
        this.items.addAll(PluginManager.getOrderedPlugins(true));
    }

    public void addPendingLabel(String label) {
        if (!TextUtils.isEmpty(label) && !this.pendingLabels.contains(label)) {
            this.pendingLabels.add(label);
        }
    }

    public void addPendingLabels(List labels) {
        for (String s : (List<String>) labels) {
            addPendingLabel(s);
        }
    }

    @Override
    public void onBindViewHolder(PluginViewHolder holder, int position) {
        PluginBase.PluginItem item = (PluginBase.PluginItem) getItem(position);
        // The holder goes on the view's tag so a click listener, which only receives the view, can
        // reach the item and position.
        holder.itemView.setTag(holder);
        holder.item = item;
        holder.position = position;
        int color = item.bgColor;
        if (holder.isPluginView) {
            if (KeywordPlugin.isKeywordPlugin(item.id)) {
                Bitmap bitmap = ResourceUtil.getBitmap(R.drawable.home_icon_bg_gray);
                holder.content.setIconBackground(bitmap);
            } else {
                holder.content.setColor(color);
            }
            holder.content.setIcon(item.icon);
            // Holders start with pluginVersionSeen equal to the current version, so a fresh holder
            // refreshes only when its id is pending. After bumpPluginVersion each holder refreshes
            // once on its next bind and drops any pending entry for its id.
            if (holder.pluginVersionSeen != this.pluginVersion) {
                holder.pluginVersionSeen = this.pluginVersion;
                holder.content.updateData(null);
                if (this.pendingLabels.contains(item.id)) {
                    this.pendingLabels.remove(item.id);
                }
            } else if (this.pendingLabels.contains(item.id)) {
                holder.content.updateData(null);
                this.pendingLabels.remove(item.id);
            }
            // Holders start one layout version behind, so release runs on a holder's first bind
            // and again once after each bumpLayoutVersion.
            if (holder.layoutVersionSeen != this.layoutVersion) {
                holder.layoutVersionSeen = this.layoutVersion;
                holder.content.release();
            }
        } else {
            this.colorByLabel.put(item.label, color);
            holder.itemView.setBackgroundColor(color);
            holder.titleView.setText(item.label);
            holder.bgColor = color;
            holder.entry = item.entry;
            if (holder.iconView != null) {
                // An entry bitmap, when present, replaces the icon resource and is drawn with
                // FIT_CENTER; the resource uses CENTER_INSIDE.
                if (holder.entry == null || holder.entry.icon == null) {
                    holder.iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    holder.iconView.setImageResource(item.iconRes);
                } else {
                    holder.iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    holder.iconView.setImageBitmap(item.entry.icon);
                }
            }
        }
        // clickListener is read at click time, so a later setClickListener also applies to rows
        // that are already bound.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PluginAdapter.this.clickListener != null) {
                    PluginAdapter.this.clickListener.onClick(v);
                }
            }
        });
    }

    @Override
    public PluginViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        PluginViewHolder pluginViewHolder = null;
        // The item is already stored for this type because RecyclerView asks getItemViewType
        // before it creates a holder.
        PluginBase.PluginItem item = (PluginBase.PluginItem) this.itemByType.get(viewType);
        PluginBase plugin = PluginManager.createPlugin(item.getId(), item);
        PluginContent content;
        // When the plugin cannot be created or gives no view, the generic home layout below is
        // used.
        if (plugin != null && (content = plugin.createPluginView(parent)) != null) {
            content.setInfo(item);
            pluginViewHolder = new PluginViewHolder(content, true);
        }
        if (pluginViewHolder == null) {
            pluginViewHolder = new PluginViewHolder(ThemeLayoutInflater.from(this.context).inflate(R.layout.general_home_view, parent, false));
        }
        return pluginViewHolder;
    }

    public void bumpLayoutVersion(boolean z) {
        this.layoutVersion++;
        super.notifyDataSetChanged();
    }

    public void refreshItems() {
        reloadItems();
        super.notifyDataSetChanged();
    }

    public void bumpPluginVersion() {
        this.pluginVersion++;
        super.notifyDataSetChanged();
    }

    public void setClickListener(View.OnClickListener clickListener2) {
        this.clickListener = clickListener2;
    }

    public Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public long getItemId(int position) {
        return (long) getItem(position).hashCode();
    }

    @Override
    public int getItemViewType(int position) {
        // Types are handed out in first-seen order from 1: ids a, b, a give 1, 2, 1. The first
        // item seen for an id is the one kept for onCreateViewHolder.
        PluginBase.PluginItem item = (PluginBase.PluginItem) getItem(position);
        Integer viewType = (Integer) this.typeIdByPlugin.get(item.id);
        if (viewType == null) {
            viewType = Integer.valueOf(this.typeIdByPlugin.size() + 1);
            this.typeIdByPlugin.put(item.id, viewType);
            this.itemByType.put(viewType.intValue(), item);
        }
        return viewType.intValue();
    }

    public class PluginViewHolder extends RecyclerView.ViewHolder {
        public PluginBase.PluginItem item;
        public int layoutVersionSeen;
        public int position;
        public int pluginVersionSeen;
        int bgColor;
        PluginBase.PluginEntry entry;
        PluginContent content;
        boolean isPluginView;
        protected CircleImageView iconView;
        protected TextView titleView;

        public PluginViewHolder(View itemView) {
            super(itemView);
            this.pluginVersionSeen = PluginAdapter.this.pluginVersion;
            // One behind the adapter's layout version, so the first bind of a plugin view always
            // calls release.
            this.layoutVersionSeen = PluginAdapter.this.layoutVersion - 1;
            this.isPluginView = false;
            this.iconView = (CircleImageView) itemView.findViewById(R.id.plugin_home_view_icon);
            if (this.iconView != null) {
                this.iconView.setEnableThemeBitmapBg(true);
            }
            this.titleView = (TextView) itemView.findViewById(R.id.plugin_home_view_title);
        }

        public PluginViewHolder(PluginContent pluginView, boolean isPluginView2) {
            super(pluginView.getContentView());
            this.pluginVersionSeen = PluginAdapter.this.pluginVersion;
            this.layoutVersionSeen = PluginAdapter.this.layoutVersion - 1;
            this.content = pluginView;
            this.isPluginView = true;
        }
    }
}

/*
 * Feeds a RecyclerView with window entries drawn from two lists. The top items fill the first
 * positions; when bottom items exist, one title row follows them and then the bottom items.
 * setItems replaces only the top list and rebinds everything. Binding fills each row's title and
 * icon from the window's current plugin, then either shows the cached thumbnail or starts a thread
 * that refreshes it and posts back to the row's view, binding only if the row still shows the same
 * position.
 */
package com.galnono.android.galnono.window;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galnono.android.FooApp;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.plugin.PluginBase;

import app.theme.ThemeLayoutInflater;
import app.util2.PathUtils2;
import app.util2.ResourceUtil;
import app.util2.AndroidUtils;
import app.web.WebPlugin;
import app.window.events.WindowListener;

import java.util.ArrayList;
import java.util.List;

public class PasteWindowListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View type codes: getItemViewType returns them and onCreateViewHolder picks a layout by them.
     */
    final int viewTypeTitle = 1;
    final int viewTypeItem = 2;
    /**
     * Top items come first; bottom items come after the title row, so positions of bottom items
     * are shifted by one.
     */
    private List<WindowItem> topItems = new ArrayList<>();
    private List<WindowItem> bottomItems = new ArrayList<>();
    private RecyclerView recyclerView;
    private WindowListener listener = null;
    /**
     * When true, binding hides the image area and never starts a thumbnail thread.
     */
    private boolean hideAll = false;

    /**
     * Out-of-range positions fall back to 0. Positions below topItems.size() index topItems; later
     * ones skip the title row, e.g. with 3 top items position 5 gives bottomItems index 1.
     */
    public WindowItem getItemAt(int pos) {
        if (pos < 0 || pos >= getItemCount())
            pos = 0;

        if (pos < topItems.size())
            return topItems.get(pos);
        else
            // bottom items follow the title row
            return bottomItems.get(pos - topItems.size() - 1);
    }

    public PasteWindowListAdapter(Context context, RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    /**
     * Copies the given items into topItems and leaves bottomItems untouched; notifyDataSetChanged
     * rebinds every visible row.
     */
    public void setItems(List<WindowItem> items) {
        topItems.clear();
        topItems.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id changes whenever it moves.
        return position;
    }

    @Override
    public int getItemCount() {
        // With 3 top and 2 bottom items this is 3 + 2 + 1 = 6, counting the title row; with no
        // bottom items there is no title row and the count is 3.
        return topItems.size() + (bottomItems.size() > 0 ? bottomItems.size() + 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // The title row sits right after the top items; with no bottom items that index equals the
        // count and is never asked for.
        if (position == topItems.size())
            return viewTypeTitle;
        return viewTypeItem;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewholder, int index) {
        WindowListAdapter.ViewHolder holder = (WindowListAdapter.ViewHolder) viewholder;
        // Snapshot of hideAll so the whole bind uses one value.
        final boolean hideAllWindow = hideAll;
        final WindowItem item = getItemAt(index);
        final boolean isBottom = index >= topItems.size();
        holder.window = item;
        // The tag records the position this bind was for; PostBindCheck compares it later to
        // detect recycling.
        holder.itemView.setTag(index);
        // With no current plugin the title and icon are not touched and keep what an earlier bind
        // set.
        PluginBase plugin = item.container.getCurrPlugin();
        if (plugin != null) {
            PluginBase.PluginItem pluginItem = plugin.getItemInfo();
            if (pluginItem != null) {
                holder.titleText.setText(pluginItem.label);
                holder.iconView.setBgByTheme(true, pluginItem.bgColor);
                // Icon precedence: the plugin's bitmap, then its resource id, else cleared so a
                // recycled row does not show an old icon.
                if (pluginItem.icon == null) {
                    if (pluginItem.iconRes != 0) {
                        holder.iconView.setImageBitmap(AndroidUtils.drawableToBitmap(ResourceUtil.getDrawable(pluginItem.iconRes)));
                    } else {
                        holder.iconView.setImageBitmap(null);
                    }
                } else {
                    holder.iconView.setImageBitmap(pluginItem.icon);
                }
            }

            // Web plugins prefer the plugin name and fall back to the current path only when there
            // is no label.
            if (plugin instanceof WebPlugin) {
                String pluginName = plugin.getPluginName();
                if (!TextUtils.isEmpty(pluginName)) {
                    holder.titleText.setText(pluginName);
                } else if (pluginItem == null || TextUtils.isEmpty(pluginItem.label)) {
                    holder.titleText.setText(plugin.getCurrentPath());
                }
            }

            // A current path with a scheme overrides any title chosen above.
            if (PathUtils2.hasScheme(plugin.getCurrentPath()) || PathUtils2.hasScheme(plugin.getCurrentPath())) {
                holder.titleText.setText(plugin.getCurrentPath());
            }
        }

        if (hideAllWindow) {
            // Hidden mode removes the image area and cancels any running animation on it before
            // binding.
            holder.imageLayout.setVisibility(View.GONE);
            holder.imageLayout.clearAnimation();
            item.bindToHolder(holder, false);
        } else {

            holder.imageLayout.setVisibility(View.VISIBLE);
            if (item.thumbnail != null) {
                item.bindToHolder(holder, false);
            } else {
                // Clears the image so a recycled row does not show another window's thumbnail
                // while loading; each such bind starts its own thread.
                holder.windowImage.setImageBitmap(null);
                Thread t = new Thread(new ThumbnailLoader(this, item, holder));
                t.start();
            }

        }

        // Item rows in this list never show the close, separate or hide actions.
        holder.closeButton.setVisibility(View.GONE);
        holder.separateButton.setVisibility(View.GONE);
        holder.hideButton.setVisibility(View.GONE);
    }

    /**
     * Calls updateThumbnail off the main thread, then uses itemView.post to get back to the UI
     * thread for binding.
     */
    class ThumbnailLoader implements Runnable {
        final WindowListAdapter.ViewHolder holder;
        final WindowItem item;
        final PasteWindowListAdapter adapter;

        ThumbnailLoader(PasteWindowListAdapter adapter, WindowItem item, WindowListAdapter.ViewHolder holder) {
            this.adapter = adapter;
            this.item = item;
            this.holder = holder;
        }

        @Override
        public void run() {
            item.updateThumbnail();
            holder.itemView.post(new PostBindCheck(this));
        }

        class PostBindCheck implements Runnable {
            final ThumbnailLoader loader;

            PostBindCheck(ThumbnailLoader loader) {
                this.loader = loader;
            }

            // only bind if the holder was not recycled for another position meanwhile
            public void run() {
                // getAdapterPosition is -1 for an unbound holder and differs from the tag once the
                // holder is rebound, so a stale load is dropped.
                if ((Integer)loader.holder.itemView.getTag() == loader.holder.getAdapterPosition()) {
                    loader.item.bindToHolder(loader.holder, true);
                }
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // Item rows reuse WindowListAdapter.ViewHolder; any other view type gets the title layout.
        if (viewType == viewTypeItem) {
            View view = ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.window_item_layout, parent, false);
            return new WindowListAdapter.ViewHolder(view, null);
        }

        View view = ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.window_title_layout, parent, false);
        return new ViewHolderTitle(view);
    }

    /**
     * Holds the title text and three action icons, all tinted with the same filter color.
     */
    public class ViewHolderTitle extends RecyclerView.ViewHolder {
        TextView titleView;
        ImageView hideButton;
        ImageView separateButton;
        ImageView closeButton;

        public ViewHolderTitle(View view) {
            super(view);
            titleView = view.findViewById(R.id.tv_title);
            hideButton = view.findViewById(R.id.iv_window_hide);
            separateButton = view.findViewById(R.id.iv_window_separate);
            closeButton = view.findViewById(R.id.iv_window_close);
            hideButton.setColorFilter(ResourceUtil.getColor2(R.color.filter_icon_window_list_action));
            separateButton.setColorFilter(ResourceUtil.getColor2(R.color.filter_icon_window_list_action));
            closeButton.setColorFilter(ResourceUtil.getColor2(R.color.filter_icon_window_list_action));
        }
    }
}

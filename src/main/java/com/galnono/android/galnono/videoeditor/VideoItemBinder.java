/*
 * Binds DisplayItem entries into the rows of a SimpleRecyclerViewAdapter. It inflates each row,
 * optionally at a fixed size, loads a thumbnail and shows a duration text. The selected item is
 * marked either with a delete icon or with a selection background, and clicks are routed to a
 * TrackEditListener. The selection is one item held by reference, and refreshSelection asks the
 * adapter to rebind that item's position. Clicking the already selected item while delete icons
 * are enabled reports a removal instead of a click.
 */
package com.galnono.android.galnono.videoeditor;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.videoeditor.adapter.TrackEditListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import app.theme.ThemeLayoutInflater;
import app.util2.DisplayItem;

import com.galnono.android.FooApp;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.galnono.videoeditor.SimpleRecyclerViewAdapter.SimpleViewHolder;

import image.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import loader.ImageLoadRequest;

import java.util.ArrayList;
import java.util.List;

public class VideoItemBinder implements ClipListAdapterCallback {
    /**
     * Used only to find the selected item's position for notifyItemChanged, so it needs the same
     * order as the adapter's rows.
     */
    private List items = new ArrayList();
    private TrackEditListener listener = null;
    private boolean clickable = true;
    private DisplayItem selectedItem = null;
    private int itemWidth;
    private int itemHeight;
    private SimpleRecyclerViewAdapter adapter = null;
    private boolean deleteVisible = true;
    private boolean durationVisible = true;
    private ScaleType scaleType = null;

    public VideoItemBinder(List items, SimpleRecyclerViewAdapter adapter) {
        // A null list keeps the empty default; setItems has no such guard and stores null as
        // given.
        if (items != null)
            this.items = items;
        this.adapter = adapter;
    }

    public void setListener(TrackEditListener l) {
        listener = l;
    }

    @Override
    public void setItems(List items) {
        this.items = items;
    }

    @Override
    public SimpleViewHolder createViewHolder() {
        View v = ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.music_item, null);
        // If either size is positive, both are applied: setItemSize(120, 0) gives rows 120 wide
        // with a height of 0.
        if (itemWidth > 0 || itemHeight > 0)
            v.setLayoutParams(new LinearLayout.LayoutParams(itemWidth, itemHeight));
        return new SimpleViewHolder(v);
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public void setDeleteVisible(boolean v) {
        deleteVisible = v;
    }

    public void setDurationVisible(boolean v) {
        durationVisible = v;
    }

    @Override
    public void onBindViewHolder(SimpleViewHolder holder, Object o) {
        DisplayItem item = (DisplayItem) o;
        bindItem(holder, item);
    }


    public void onItemLongClicked(DisplayItem item) {
    }


    private void refreshSelection() {
        if (selectedItem != null) {
            // indexOf compares with equals; an item not in the list triggers no rebind.
            int i = items.indexOf(selectedItem);
            if (i >= 0) {
                adapter.notifyItemChanged(i);
            }
        }
    }

    @Override
    public void onItemClick(Object o) {
        selectItem((DisplayItem) o);
    }

    @Override
    public void onItemLongClick(Object o) {
        onItemLongClicked((DisplayItem) o);
    }

    @Override
    public void onItemSelected(Object o) {
        selectIfClickable((DisplayItem) o);
    }

    @Override
    public void onMove(int fromPosition, int toPosition) {
        if (listener != null) {
            listener.onMove(fromPosition, toPosition);
        }
    }

    /**
     * Rebinds the old row, then the new one: moving the selection from position 2 to 5 notifies 2
     * and then 5, so both redraw.
     */
    public void selectItem(DisplayItem selecteditem2) {
        refreshSelection();
        selectedItem = selecteditem2;
        refreshSelection();
    }

    public void selectIfClickable(DisplayItem selecteditem2) {
        // Does nothing when not clickable or when the item is already selected. Only the old row
        // is notified, so the new row shows as selected on its next bind.
        if (clickable && selectedItem != selecteditem2) {
            refreshSelection();
            selectedItem = selecteditem2;
        }
    }

    public void bindItem(SimpleViewHolder holder, final DisplayItem item) {
        ImageView img = holder.view.findViewById(R.id.foo_picture_item_img);
        if (scaleType != null)
            img.setScaleType(scaleType);
        // Thumbnails are keyed by the file identifier and cached in memory and on disk. A
        // placeholder is shown while loading, and RGB_565 halves memory per pixel compared with
        // ARGB_8888.
        ImageLoader.loadImageWithOptions(item.file.getIdentifier(), new ImageLoadRequest(img, ImageLoader.thumbWidth, ImageLoader.thumbHeight), new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
                .considerExifParams(true)
                .showImageOnLoading(R.drawable.file_format_music)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.RGB_565).build());

        ImageView delImg = holder.view.findViewById(R.id.delete);
        TextView txt = (TextView) holder.view.findViewById(R.id.foo_picture_item_txt);
        if (durationVisible) {
            txt.setVisibility(View.VISIBLE);
            // The difference of the two long timestamps is narrowed to int before formatting.
            int duration = (int) (item.createTime - item.modifyTime); // in milliseconds
            txt.setText(formatTime(duration));
        } else
            txt.setVisibility(View.GONE);

        // Selection is matched by reference, so an equal but distinct item object is drawn as
        // unselected.
        if (selectedItem != null && selectedItem == item) {
            if (deleteVisible)
                delImg.setVisibility(View.VISIBLE);
            else
                img.setBackgroundResource(R.drawable.gif_select_bg);
        } else {
            if (deleteVisible)
                delImg.setVisibility(View.GONE);
            else {
                // Unselected rows without delete icons get the plain frame only in CENTER_INSIDE
                // mode; otherwise the background is removed.
                if (scaleType == ScaleType.CENTER_INSIDE) {
                    img.setBackgroundResource(R.drawable.gif_bg);
                } else
                    img.setBackground(null);
            }
        }

        if (clickable) {
            holder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // A tap on the selected item reports a removal only while delete icons are
                        // enabled.
                        if (selectedItem == item && deleteVisible)
                            listener.onItemRemoved(item);
                        else
                            listener.onItemClick(item);
                    }
                }
            });
        }
    }

    private String formatTime(int duration) {
        // Example: 3725000 ms gives hours 1, then 125 seconds from the remainder, formatted as
        // 01:02:05. Hours are not capped, so 100 hours prints as 100.
        int hours = duration / 3600000;
        int seconds = (duration % 3600000) / 1000;
        return String.format("%02d:%02d:%02d", hours, seconds / 60, seconds % 60);
    }

    public void setItemSize(int w, int h) {
        itemWidth = w;
        itemHeight = h;
    }

    public void setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
    }
}

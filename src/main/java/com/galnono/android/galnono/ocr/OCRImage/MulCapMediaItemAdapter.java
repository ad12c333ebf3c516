/*
 * Binds each item of the multi-capture list to a clip view and keeps one selected item whose clip
 * can be edited. Clicking another image moves the selection and rebinds the whole list. Clip edits
 * are stored as extras on the DisplayItem, so they survive rebinding. Removals and clip edits are
 * both reported through dataListener.
 */
package com.galnono.android.galnono.ocr.OCRImage;

import android.content.Context;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.galnono.gif.image.MediaItemAdapter;
import com.galnono.android.regionclip.ClipImageView;

import app.theme.ThemeLayoutInflater;

import java.util.List;

import app.util2.DisplayItem;
import app.util2.LogUtil;

/**
 * Shows each DisplayItem's bitmap in a ClipImageView with an editable clip rectangle. The selected
 * item also gets a delete button.
 */
public class MulCapMediaItemAdapter extends MediaItemAdapter {

    public MulCapMediaItemAdapter(Context context, RecyclerView recyclerView) {
        super(context, recyclerView, false);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ClipImageView img = (ClipImageView) holder.itemView.findViewById(R.id.foo_picture_item_img);
        ImageView delete = (ImageView) holder.itemView.findViewById(R.id.delete);
        holder.isAddItem = false;
        img.setScaleType(ImageView.ScaleType.FIT_CENTER);
        DisplayItem item = (DisplayItem) items.get(position);

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is looked up at click time rather than captured at bind time,
                // because earlier removals shift the indices.
                int index = items.indexOf(item);
                items.remove(item);
                notifyItemRemoved(index);
                if (dataListener != null)
                    dataListener.onDataChanged();
            }
        });

        boolean isSelected = item.equals(selectedItem);
        if (item.bitmap != null) {
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This is a reference comparison, so clicking the already selected image does
                    // nothing; otherwise the full rebind makes the old selection non-clippable and
                    // hides its delete button.
                    if (selectedItem != item) {
                        selectedItem = item;
                        notifyDataSetChanged();
                        if (itemListener != null)
                            itemListener.onItemClick(items.indexOf(item), item);
                    }
                }
            });

            img.setOnDisplayRectChangedListener(new ClipImageView.ClipChangeListener() {
                @Override
                public void onClipTouch(boolean touchIn) {
                    // Drag is turned off while onClipTouch reports true and turned back on when it
                    // reports false.
                    setDragEnabled(!touchIn);
                }

                @Override
                public void onRectChanged(RectF disp) {
                    // The rect is saved under the same key that is read back below, so a later
                    // rebind restores the clip instead of resetting it.
                    item.putExtra("ClipImageView_rect", disp);
                    if (dataListener != null)
                        dataListener.onDataChanged();
                }
            });

            Object rect = item.getExtra("ClipImageView_rect");
            if (rect != null)
                img.setDisplayRect((RectF) rect);
            img.setImageBitmap(item.bitmap);
            // The clip type is applied only when the extra exists; otherwise the view keeps
            // whatever type it already had, which may come from a recycled holder.
            if (item.hasExtra("ClipImageView_clip_type")) {
                img.setClipeType((int) item.getExtra("ClipImageView_clip_type"));
            }
            if (isSelected) {
                img.setClippable(true);
            } else {
                img.setClippable(false);
            }
            LogUtil.logError("test", "##########onBindViewHolder");
        }

        // Only the selected item shows delete, and only while the list holds two or more items, so
        // the button can never remove the last image.
        if (isSelected) {
            if (items.size() > 1) {
                delete.setVisibility(View.VISIBLE);
            } else {
                delete.setVisibility(View.GONE);
            }
        } else {
            delete.setVisibility(View.GONE);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        FrameLayout layout = (FrameLayout) ThemeLayoutInflater.from(context).inflate(R.layout.mul_capture_item, null);
        return new ViewHolder(layout, null);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public void setItems(List list) {
        super.setItems(list);

        // The first item becomes selected by default; a null or empty list leaves selectedItem
        // unchanged.
        if (list != null && list.size() > 0) {
            selectedItem = (DisplayItem) list.get(0);
        }
    }
}

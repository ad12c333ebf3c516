/*
 * A RecyclerView adapter that shows one round icon button per shape id in a plain list of Integer
 * ids. onBindViewHolder looks up each icon through ShapePaths and stores the shape id in the
 * holder, so a click passes that id, not the adapter position, to ItemSelectListener. An optional
 * text label is drawn only on the last item.
 */
package com.galnono.android.regionclip;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.galnono.android.fooclasses.MenuImageView;

import java.util.ArrayList;
import java.util.List;

import app.util2.ResourceUtil;
import app.util2.ViewDimens;

import app.clip.ShapePaths;
import com.galnono.android.galnono.fvvideoplayer.R;

public class ClipShapeAdapter extends RecyclerView.Adapter<ClipShapeAdapter.ViewHolder> {
    /**
     * Raw list that is expected to hold Integer shape ids; the casts in onBindViewHolder depend on
     * this.
     */
    protected ArrayList items = null;
    protected Context context;
    protected ItemSelectListener itemSelectListener = null;
    protected String drawText;

    public ClipShapeAdapter(Context context) {
        this.context = context;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public MenuImageView imageView;
        /**
         * Holds the bound shape id rather than the adapter position; the click listener reads it
         * at click time.
         */
        public int position;

        public ViewHolder(final MenuImageView iv) {
            super(iv);
            imageView = iv;
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemSelectListener != null)
                        itemSelectListener.onItemSelected(position);
                }
            });
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        int shapeId = (Integer)items.get(position);
        holder.imageView.setImageResource(ShapePaths.getShapeIcon(shapeId));
        holder.position = shapeId;

        // The label goes only on the last row. Every other row gets an empty text so that recycled
        // views do not keep an old label.
        if (position == (getItemCount() - 1) && !TextUtils.isEmpty(drawText)) {
            holder.imageView.setDrawText(drawText);
        } else {
            holder.imageView.setDrawText("");
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        MenuImageView v = new MenuImageView(context);
        v.setBackgroundResource(R.drawable.oval_bg_black_40dp);
        v.setScaleType(ImageView.ScaleType.FIT_CENTER);
        v.setDrawTextColor(ResourceUtil.getColor2(R.color.white));
        int padding = ViewDimens.dpToPx(8);
        v.setPadding(padding, padding, padding, padding);
        return new ViewHolder(v);
    }

    /**
     * Copies the given list so that later changes to the caller's list do not affect the adapter,
     * then refreshes everything.
     */
    public void setItems(List items) {
        this.items = new ArrayList();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Does not notify the adapter, so the label appears on the next bind, for example after
     * setItems.
     */
    public void setDrawText(String s) {
        drawText = s;
    }

    public void setItemSelectListener(ItemSelectListener l) {
        itemSelectListener = l;
    }

    @Override
    public int getItemCount() {
        if (items == null) return 0;
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // Uses the position itself as the item id.
        return position;
    }

    public interface ItemSelectListener {
        void onItemSelected(int shapeType);
    }
}

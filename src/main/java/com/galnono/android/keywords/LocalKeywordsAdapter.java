/*
 * Shows keywords as tag-styled TextViews in a RecyclerView, with one selected position drawn with
 * a different background. Each bound view stores its position as its tag. A click reads the tag
 * back, makes that position the selection, rebinds every row to move the highlight, and passes the
 * position and the keyword to the callback. setItems replaces the list with a copy and sets the
 * selection in the same call.
 */
package com.galnono.android.keywords;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import callback.DataCallback;

import java.util.ArrayList;
import java.util.List;

import app.util2.ResourceUtil;
import app.util2.ViewDimens;
import com.galnono.android.galnono.fvvideoplayer.R;

public class LocalKeywordsAdapter extends RecyclerView.Adapter<LocalKeywordsAdapter.ViewHolder> {

    /**
     * The adapter's own list; setItems copies into it, so later changes to the caller's list are
     * not seen.
     */
    List<LocalKeywords> items = new ArrayList<>();

    DataCallback itemClickListener = null;
    /**
     * Starts at 0, so the first row is highlighted; a value outside the list highlights none.
     */
    int selectedPosition = 0;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (int) v.getTag();
            // Skips clicks whose tag is outside the current list, which can happen if a view is
            // clicked after the list shrank.
            if (position >= 0 && position < items.size()) {
                selectedPosition=position;
                // Rebinding all rows both clears the old highlight and draws the new one.
                notifyDataSetChanged();
                if (itemClickListener != null) {
                    // The first argument is the boxed position from the tag.
                    itemClickListener.onData(v.getTag(), items.get(position));
                }
            }
        }
    };

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = createTagView(parent.getContext(), "", 12);
        return new ViewHolder(view);
    }

    /**
     * height is passed to setTextSize, so it sets the text size; padding is in pixels, and width
     * is capped at 80dp.
     */
    public static View createTagView(Context ctx, String text, int height) {
        TextView tv = new TextView(ctx);
        tv.setText(text);
        tv.setTextColor(ResourceUtil.getColor2(R.color.text_clipboard_item));
        tv.setTextSize(height);
        tv.setSingleLine(true);
        tv.setPadding(8, 4, 8, 4);
        tv.setMaxWidth(ViewDimens.dpToPx(80));
        tv.setIncludeFontPadding(false);
        tv.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        tv.setBackground(ResourceUtil.getDrawable(R.drawable.card_bg));
        tv.setWillNotDraw(false);
        return tv;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        TextView tv = (TextView) holder.itemView;
        tv.setText(items.get(position).keyword);
        // The position stored here is what the click listener reads back.
        tv.setTag(position);
        if (position == selectedPosition) {
            tv.setBackground(ResourceUtil.getDrawable(R.drawable.image_select_bg));
        } else {
            tv.setBackground(ResourceUtil.getDrawable(R.drawable.card_bg));
        }
        tv.setOnClickListener(clickListener);
    }

    /**
     * Elements must be LocalKeywords, because onBindViewHolder reads their keyword field.
     */
    public void setItems(List items, int selectedPosition) {
        this.items.clear();
        this.items.addAll(items);
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }


    public void setItemClickListener(DataCallback itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

}

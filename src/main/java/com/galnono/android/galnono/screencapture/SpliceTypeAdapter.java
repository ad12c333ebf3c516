/*
 * Lists the two splice directions, vertical (0) and horizontal (1), as icons in a
 * ClipShapeAdapter. orderTypes builds the item order with the last clicked type moved to the end,
 * and onBindViewHolder draws the label text only on that final row.
 */
package com.galnono.android.galnono.screencapture;

import android.content.Context;
import android.text.TextUtils;

import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.regionclip.ClipShapeAdapter;

import java.util.ArrayList;

public class SpliceTypeAdapter extends ClipShapeAdapter {
    public static int verticalType = 0;
    public static int horizontalType = 1;

    /**
     * remove receives an Integer, so it removes by value rather than by index. orderTypes(0) gives
     * [1, 0], a negative argument keeps [0, 1], and an unknown 5 gives [0, 1, 5].
     */
    public static ArrayList orderTypes(int lastClickType) {
        ArrayList list = new ArrayList();
        list.add(verticalType);
        list.add(horizontalType);
        if (lastClickType >= 0) {
            list.remove(new Integer(lastClickType));
            list.add(lastClickType);
        }
        return list;
    }

    public SpliceTypeAdapter(Context context) {
        super(context);
    }

    @Override
    public void onBindViewHolder(ClipShapeAdapter.ViewHolder holder, int position) {
        Integer type = (Integer) items.get(position);
        holder.position = type;
        int hint;
        // Any type other than horizontal, including an unknown one, gets the vertical icon.
        if (type == horizontalType) {
            hint = R.drawable.screenshot_horizontal;
        } else {
            hint = R.drawable.screenshot_vertical;
        }
        holder.imageView.setImageResource(hint);
        if (position == getItemCount() - 1 && !TextUtils.isEmpty(drawText)) {
            holder.imageView.setDrawText(drawText);
        } else {
            holder.imageView.setDrawText("");
        }
    }
}

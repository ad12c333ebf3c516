/*
 * Holds the views of one list row, each looked up once by id from the row view. A view absent from
 * the layout stays null, which is why the adapter checks selectedView before using it.
 */
package com.galnono.android.modules.fs.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemViewHolder;
import com.galnono.android.galnono.fvvideoplayer.R;


public class BaseViewHolder extends AbstractExpandableItemViewHolder {

    public View selectedView;
    public View selectedPreviewView;
    public ImageView imageView;
    public TextView textView, suffixView;
    public View mainView;

    public BaseViewHolder(View v) {
        super(v);
        mainView = v.findViewById(R.id.v_item_main);
        imageView = v.findViewById(R.id.item_img);
        textView = v.findViewById(R.id.item_txt);
        suffixView = v.findViewById(R.id.tv_suffix);
        selectedView = v.findViewById(R.id.v_selected);
        selectedPreviewView = v.findViewById(R.id.v_selected_preview);
    }
}

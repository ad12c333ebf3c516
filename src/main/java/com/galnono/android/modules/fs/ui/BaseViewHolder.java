package com.galnono.android.modules.fs.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemViewHolder;

import app.talretro.IdRes;

/**
 * Optional child views are looked up once. Any of them is null when the item layout lacks that id,
 * which is why callers check selectedView.
 */
public class BaseViewHolder extends AbstractExpandableItemViewHolder {

    public View selectedView;
    public View selectedPreviewView;
    public ImageView imageView;
    public TextView textView, suffixView;
    public View mainView;

    public BaseViewHolder(View v) {
        super(v);
        mainView = v.findViewById(IdRes.v_item_main);
        imageView = v.findViewById(IdRes.item_img);
        textView = v.findViewById(IdRes.item_txt);
        suffixView = v.findViewById(IdRes.tv_suffix);
        selectedView = v.findViewById(IdRes.v_selected);
        selectedPreviewView = v.findViewById(IdRes.v_selected_preview);
    }
}

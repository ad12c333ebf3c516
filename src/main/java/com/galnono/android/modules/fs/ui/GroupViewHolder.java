/*
 * Holds the views of a group header row in an expandable list: the expand indicator, the title, a
 * divider line and a menu button. The menu button is hidden as soon as each holder is created, so
 * group rows never show it unless a caller makes it visible again.
 */
package com.galnono.android.modules.fs.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnono.android.ui.expandable.ExpandableItemIndicator;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemViewHolder;
import com.galnono.android.galnono.fvvideoplayer.R;


public class GroupViewHolder extends AbstractExpandableItemViewHolder{
    public ExpandableItemIndicator indicator;
    public TextView titleView;
    public View lineView;
    public ImageView menuView;

    public GroupViewHolder(View v) {
        super(v);
        indicator = v.findViewById(R.id.indicator);
        titleView = v.findViewById(R.id.item_title);
        lineView = v.findViewById(R.id.v_line);
        menuView = v.findViewById(R.id.v_group_menu);
        menuView.setVisibility(View.GONE);
    }
}

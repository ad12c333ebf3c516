/*
 * Holds the views of a detailed app row and hands its badge-drawing item view to the base holder
 * through getBadgeView.
 */
package com.galnono.android.modules.app;

import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import app.util2.LocaleUtils;
import com.galnono.android.galnono.fvvideoplayer.R;


public class AppDetailViewHolder extends AppViewHolder {
    private AppItemUI itemUI;
    public TextView sizeView;
    public TextView timeView;
    public TextView tagView;
    public View secondLine;

    public AppDetailViewHolder(View v) {
        super(v);
        this.itemUI = (AppItemUI) v.findViewById(R.id.v_app_item_ui);
        this.sizeView = (TextView) v.findViewById(R.id.foo_file_item_size);
        this.timeView = (TextView) v.findViewById(R.id.foo_file_item_time);
        this.tagView = (TextView) v.findViewById(R.id.tv_tag_text);
        this.secondLine = v.findViewById(R.id.foo_file_item_line2);

        // Size and time sit at opposite ends of the row, so their gravities swap under a
        // right-to-left locale: size aligns right and time left.
        this.sizeView.setGravity(LocaleUtils.isRtl ? Gravity.RIGHT : Gravity.LEFT);
        this.timeView.setGravity(LocaleUtils.isRtl ? Gravity.LEFT : Gravity.RIGHT);
    }

    @Override
    public AppItemUI getBadgeView() {
        return this.itemUI;
    }
}

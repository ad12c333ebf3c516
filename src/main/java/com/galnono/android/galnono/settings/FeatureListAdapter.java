/*
 * Binds the lock-screen feature list. labels, keys and enabled are parallel arrays indexed by row,
 * and enabled is the same array that FeatureItemClickListener flips. Rows are plain TextViews
 * built in code and are drawn at the screen's dimAlpha when their flag is off.
 */
package com.galnono.android.galnono.settings;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galnono.android.galnono.fvvideoplayer.R;

import app.util2.LocaleUtils;
import app.util2.ResourceUtil;
import app.util2.ViewDimens;

class FeatureListAdapter extends RecyclerView.Adapter {

    final boolean[] enabled;
    final FooDisableFeaturesOnLockScreenUI outer;

    final String[] labels;
    final String[] keys;

    FeatureListAdapter(FooDisableFeaturesOnLockScreenUI ui, String[] labelArray, boolean[] enabledArray, String[] keyArray) {
        outer = ui;
        labels = labelArray;
        enabled = enabledArray;
        keys = keyArray;
    }

    @Override
    public int getItemCount() {
        // The row count comes from labels, so keys and enabled must be at least as long.
        return labels.length;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FooDisableFeaturesOnLockScreenUI.FeatureViewHolder vh = (FooDisableFeaturesOnLockScreenUI.FeatureViewHolder) holder;

        vh.label.setText(labels[position]);
        // A new listener is attached on every bind. It keeps the holder, not the position, and
        // reads the position only when clicked.
        vh.itemView.setOnClickListener(new FeatureItemClickListener(this, holder));

        if (!enabled[position]) {
            vh.itemView.setAlpha(outer.dimAlpha);
        } else {
            vh.itemView.setAlpha(1.0f);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each row is 16dp text with 16dp side padding, at most two lines, and the
        // setting_list_item_height dimension as its height. It is right-aligned in right-to-left
        // locales.
        TextView item = new TextView(FooDisableFeaturesOnLockScreenUI.contextOf(outer));
        item.setTextColor(ResourceUtil.getColor2(R.color.text_setting_item_title));
        item.setBackgroundResource(R.drawable.click_bg);
        item.setTextSize(android.util.TypedValue.COMPLEX_UNIT_DIP, 16.0f);

        item.setMaxLines(2);
        int pad = ViewDimens.dpToPx(16);
        item.setPadding(pad, 0, pad, 0);
        if (LocaleUtils.isRtl)
            item.setGravity(Gravity.CENTER_VERTICAL|Gravity.RIGHT);
        else
            item.setGravity(Gravity.CENTER_VERTICAL);
        item.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)ResourceUtil.getDimension2(R.dimen.setting_list_item_height)));
        // FeatureViewHolder is an inner class, so it is created through the outer screen instance.
        return outer.new FeatureViewHolder(item);
    }
}

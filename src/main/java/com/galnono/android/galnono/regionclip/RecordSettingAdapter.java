/*
 * Maps each adapter item, an Integer code, to a menu icon: 0 shows a mic or muted-mic icon
 * depending on whether the settings recorder has audio enabled, 1 shows the setting icon, and any
 * other value shows the more icon. The last row also draws the drawText label when it is
 * non-empty.
 */
package com.galnono.android.galnono.regionclip;

import android.text.TextUtils;

import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.regionclip.ClipShapeAdapter;

import app.media2.RecorderBase;

public class RecordSettingAdapter extends ClipShapeAdapter {
    private RecorderBase settings;

    protected RecordSettingAdapter() {
        super(null);
    }

    @Override
    public void onBindViewHolder(ClipShapeAdapter.ViewHolder holder, int position) {
        Integer regionType = (Integer) items.get(position);
        holder.imageView.setImageResource(
                regionType == 0 ? (settings != null && settings.isAudioEnabled() ? R.drawable.screenrecorder_mic : R.drawable.screenrecorder_mic_none)
                        : (regionType == 1 ? R.drawable.screenrecorder_setting : R.drawable.screenshot_more));
        holder.position = regionType;
        if (position == getItemCount() - 1 && !TextUtils.isEmpty(drawText))
            holder.imageView.setDrawText(drawText);
    }
}

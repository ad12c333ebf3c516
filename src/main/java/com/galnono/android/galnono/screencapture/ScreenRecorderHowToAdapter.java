/*
 * Pager adapter for the how-to pages on shake actions, one page per action type, each with an icon
 * and a hint string. The page order is fixed when the adapter is built: stop, pause and none on
 * Lollipop or later, and only stop and none before it. getPositionForType and getTypeAt convert
 * between pager positions and type codes.
 */
package com.galnono.android.galnono.screencapture;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.FooApp;

import app.theme.ThemeLayoutInflater;
import app.util2.LogUtil;
import app.util2.ResourceUtil;

class ScreenRecorderHowToAdapter extends PagerAdapter {
    // page types: 0 = stop, 1 = pause, 2 = none
    private int[] pageTypes = null;

    public ScreenRecorderHowToAdapter() {
        if (ScreenRecorderManager.isLollipopOrLater()) {
            pageTypes = new int[]{
                    0,
                    1,
                    2,
            };
        } else {
            pageTypes = new int[]{
                    0,
                    2,
            };
        }
    }

    /**
     * Linear search that returns -1 and logs an error when the type has no page, for example type
     * 1 (pause) before Lollipop.
     */
    public int getPositionForType(int type) {
        for (int i = 0; i < pageTypes.length; i++) {
            if (pageTypes[i] == type)
                return i;
        }
        LogUtil.logErrorForce("ScreenRecorderHowToPage", "Fail to get the postion of type " + type);
        return -1;
    }

    public int getTypeAt(int position) {
        // position must be from 0 to getCount() - 1.
        return pageTypes[position];
    }

    @Override
    public int getCount() {
        return pageTypes.length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Clamps the position into the page range, so -1 shows the first page and 5 shows the
        // last.
        int pos = position;
        if (pos < 0)
            pos = 0;
        if (pos >= pageTypes.length)
            pos = pageTypes.length - 1;

        View v = ThemeLayoutInflater.from(FooApp.context).inflate(
                R.layout.screen_record_howto_pager_content, null);

        ImageView iv = v.findViewById(R.id.shake_type);
        TextView tv = v.findViewById(R.id.shake_hint);

        if (pageTypes[pos] == 2) {
            iv.setImageResource(R.drawable.screenrecorder_none);
            tv.setText(ResourceUtil.getString(R.string.action_none));
        } else if (pageTypes[pos] == 1) {
            iv.setImageResource(R.drawable.screenrecorder_pause);
            tv.setText(ResourceUtil.getFormattedString(R.string.setting_screen_record_shake_to,
                    ResourceUtil.getString(R.string.action_pause)));
        } else if (pageTypes[pos] == 0) {
            iv.setImageResource(R.drawable.screenrecorder_stop);
            tv.setText(
                    ResourceUtil.getFormattedString(R.string.setting_screen_record_shake_to,
                            ResourceUtil.getString(R.string.action_stop)));
        }

        // The view itself is the page key, which isViewFromObject checks by identity and
        // destroyItem removes.
        container.addView(v);
        return v;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}

/*
 * A window size limit that is twice the toolbar height tall and keeps the video's aspect ratio in
 * width. For example, a 1920x1080 video with a 56-pixel toolbar gives a limit of 199 wide by 112
 * high.
 */
package com.galnono.android.widget;

import app.util2.ResourceUtil;
import app.model.FloatWindow;
import com.galnono.android.galnono.fvvideoplayer.R;

class VideoWndSizeLimiter implements FloatWindow.WndSizeLimiter {
    final SizeLimitRunnable runnable;

    VideoWndSizeLimiter(SizeLimitRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public int[] getSizeLimit() {
        int[] limits = new int[2];
        int realHeight = (int) (ResourceUtil.getDimension2(R.dimen.toolbar_top_height) * 2);
        limits[0] = (this.runnable.width * realHeight) / this.runnable.height;
        limits[1] = realHeight;
        return limits;
    }

    @Override
    public float getMaxFloatRatio() {
        return 0.0f;
    }
}

/*
 * Receives video size changes: it stores the size on the widget and re-fits the texture at once.
 * It then posts a SizeLimitRunnable the first time a positive size arrives with limiting enabled,
 * and an OrientationRunnable on every change while auto orientation is on.
 */
package com.galnono.android.widget;

import android.media.MediaPlayer;

import com.galnono.android.FooApp;

import app.util2.LogUtil;

class VideoSizeListener implements MediaPlayer.OnVideoSizeChangedListener {
    final FVVideoWidget widget;

    VideoSizeListener(FVVideoWidget widget) {
        this.widget = widget;
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mediaplayer, int width, int height) {
        LogUtil.logError("FVVideoWidget", "set VideoSize to " + width + " x " + height + " in videoSizeChangedListener");
        this.widget.videoWidth = width;
        this.widget.videoHeight = height;
        this.widget.updateSurfaceRunnable.run();

        if (this.widget.videoWidth > 0 && this.widget.videoHeight > 0 && this.widget.sizeLimitEnabled && !this.widget.sizeLimitApplied) {
            // The flag is set before posting, so later size callbacks for the same video do not
            // add another limiter; setVideo and stopVideo clear it.
            this.widget.sizeLimitApplied = true;
            FooApp.mainHandler.post(new SizeLimitRunnable(this, width, height));
        }
        if (this.widget.autoOrientation) {
            FooApp.mainHandler.post(new OrientationRunnable(this));
        }
    }
}

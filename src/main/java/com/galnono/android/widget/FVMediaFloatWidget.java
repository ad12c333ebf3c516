/*
 * Floating media bar that shows the cover, title, play or pause icon and wave animation for the
 * MediaInfo2 passed to bind. A touch listener feeds every event to a gesture detector, and
 * horizontal flings broadcast a next-track intent when leftward and a previous-track intent when
 * rightward. Child views are looked up in onFinishInflate, so bind and the getters need an
 * inflated layout. The pause, close and wave views are exposed so callers can attach their own
 * handlers.
 */
package com.galnono.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galnono.android.FooApp;
import com.galnono.android.BroadcastIntent;

import app.item.FileItem2;
import app.util2.ViewDimens;
import image.ImageLoader;
import com.galnono.android.galnono.fvvideoplayer.R;

public class FVMediaFloatWidget extends FrameLayout {

    ImageView coverView;
    TextView titleView;
    ImageView pauseView;
    ImageView closeView;
    MusicWaveView waveView;
    /**
     * Type of the last bound item, as passed to MediaInfo2.
     */
    int mediaType;

    public FVMediaFloatWidget(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        coverView = findViewById(R.id.music_widget_notify_cover);
        titleView = findViewById(R.id.music_widget_notify_title);
        pauseView = findViewById(R.id.music_widget_notify_pause);
        closeView = findViewById(R.id.music_widget_notify_close);
        waveView = findViewById(R.id.iv_playlist_status);
        final GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Asks the parents not to intercept, so the rest of the gesture reaches this view.
                requestDisallowInterceptTouchEvent(true);
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {

            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {

            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A fling counts only when it is mostly horizontal and moved more than 60dp.
                // Example: a 100dp leftward swipe with velocityX -2000 and velocityY 300 sends
                // MUSIC_NEXT.
                if (Math.abs(velocityX) > Math.abs(velocityY) && Math.abs(e2.getX() - e1.getX()) > ViewDimens.dpToPx(60)) {
                    if (velocityX < 0) {
                        FooApp.context.sendBroadcast(new BroadcastIntent("com.galnono.android.intent.MUSIC_NEXT"));
                    } else {
                        FooApp.context.sendBroadcast(new BroadcastIntent("com.galnono.android.intent.MUSIC_PREVIOUS"));
                    }
                }
                // Every fling is reported as handled, including those that send nothing.
                return true;
            }
        });
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The detector's result decides whether the view's own touch handling still runs.
                return gestureDetector.onTouchEvent(event);
            }
        });
    }

    /**
     * A null item is ignored. The default icon is set first, and the image loader draws over it
     * only when the path resolves to a FileItem2.
     */
    public void bind(MediaInfo2 mediaInfo2){
        if (mediaInfo2 == null) {
            return;
        }

        mediaType = mediaInfo2.type;
        titleView.setText(mediaInfo2.title);
        pauseView.setImageResource(mediaInfo2.playing ? R.drawable.toolbar_pause : R.drawable.toolbar_play);
        coverView.setImageResource(mediaInfo2.iconRes);
        if (mediaInfo2.path != null) {
            FileItem2 it = FileItem2.create(mediaInfo2.path);
            if (it != null) {
                ImageLoader.displayImage(it.getPathOrDefault(mediaInfo2.path), coverView);
            }
        }
        if (mediaInfo2.playing){
            waveView.startAnimation();
        } else {
            waveView.stopAnimation();
        }
    }

    public int getMediaType() {
        return mediaType;
    }

    public View getPauseView() {
        return pauseView;
    }

    public View getCloseView() {
        return closeView;
    }

    public View getWaveView() {
        return waveView;
    }

    /**
     * iconRes follows type: 0 and 2 each have their own icon, and any other value keeps the
     * default.
     */
    public static class MediaInfo2 {
        public MediaInfo2(int type, String path, String title, boolean playing) {
            this.type = type;
            this.path = path;
            this.title = title;
            this.playing = playing;
            this.iconRes = R.drawable.file_format_music;
            if (type == 0) {
                this.iconRes = R.drawable.file_format_video;
            } else if (type == 2) {
                this.iconRes = R.drawable.file_folder_pic;
            }
        }

        public int type;
        public String title;
        public boolean playing;
        public String path;
        public int iconRes;

    }

    /**
     * INVISIBLE keeps the space the lines take up, so toggling them does not change the bar's
     * height.
     */
    public void setLineVisible(boolean visible){
        findViewById(R.id.v_line_top).setVisibility(visible ? VISIBLE : INVISIBLE);
        findViewById(R.id.v_line_bottom).setVisibility(visible ? VISIBLE : INVISIBLE);
    }
}

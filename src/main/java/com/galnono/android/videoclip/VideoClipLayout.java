/*
 * Lets the user pick a time range of a video by dragging the edges of a rectangle laid over a
 * strip, while a player previews the range. Strip positions map linearly to milliseconds as
 * duration × x ÷ strip width, so clipRect's left and right edges become startTime and endTime in
 * refreshClipUi, which every drag path calls. init must run once after inflation. It wires the
 * child views, starts playback and posts clipLayoutTask, which sizes the first selection once the
 * strip has a width. Seeks and thumbnail work are debounced through the shared main handler, and
 * release removes every posted task.
 */
package com.galnono.android.videoclip;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galnono.android.FooApp;
import com.galnono.android.widget.FVVideoWidget;

import java.io.IOException;

import app.util2.FileUtils;
import app.util2.LogUtil;
import app.util2.ViewDimens;
import com.galnono.android.galnono.fvvideoplayer.R;

public class VideoClipLayout extends FrameLayout {
    private MediaMetadataRetriever retriever;
    /**
     * Smallest allowed selection width in pixels, set to 10 dp in init. Both handles reject moves
     * below it, and clipLayoutTask clamps the first selection up to it.
     */
    private int minClipWidth = 0;

    private Context context ;

    private FVVideoWidget videoWidget;
    private String videoPath;
    private View leftLine;
    private View rightLine;
    private RectRegionClipView clipView;
    private LayoutParams leftLineParams;
    private LayoutParams rightLineParams;
    /**
     * Selection in clipView pixel coordinates, whose left and right drive startTime and endTime.
     * clipLayoutTask never sets left, so the first selection begins at the video start.
     */
    private Rect clipRect = new Rect();
    private long videoDuration;
    private TextView startTimeView;
    private TextView endTimeView;

    private int startTime;
    /**
     * Start time last written to the label. refreshClipUi compares against it so the seek runs
     * only when the start moves; both begin at 0, so the first selection at left 0 triggers no
     * seek.
     */
    private int lastStartTime;
    private int endTime;
    private View currentLine;

    // Moves the current-position line while playing and jumps back to the clip start at the clip end.
    private Runnable playProgressTask = new Runnable() {
        @Override
        public void run() {
            int time = (int) videoWidget.getCurrentPosition();
            if (videoWidget.getDuration() > 0) {
                // At the clip end the player rewinds to the start and pauses. Returning here stops
                // the 50 ms polling until the status listener posts the task again.
                if (time >= endTime) {
                    videoWidget.seekTo(startTime);
                    videoWidget.pause();
                    setCurrentLinePosition(startTime);
                    return;
                } else {
                    setCurrentLinePosition(time);
                }
            }

            // Reposts itself only while playing, so the line moves about 20 times a second.
            if (videoWidget.isPlaying()) {
                FooApp.mainHandler.postDelayed(this, 50);
            }
        }
    };

    private Runnable clipLayoutTask = new Runnable() {
        @Override
        public void run() {
            int w = clipView.getWidth();

            // The strip has no width until laid out, and the time mapping divides by it, so the
            // task retries every 200 ms until it does.
            if (w == 0) {
                FooApp.mainHandler.postDelayed(clipLayoutTask, 200);
                return;
            }

            videoDuration = FileUtils.getMediaDuration(videoPath);
            clipRect.bottom = clipView.getHeight();

            // Short videos get the whole strip; longer ones get a width covering 20000 ms.
            // Example: w 1000 and duration 100000 give right = 1000 × 20000 ÷ 100000 = 200, raised
            // to minClipWidth if smaller.
            if (videoDuration < 20000) {
                clipRect.right = w;
            } else {
                clipRect.right = (int) (w * 20000 / videoDuration);
                if (clipRect.right < minClipWidth) {
                    clipRect.right = minClipWidth;
                }
            }

            clipView.setRect(clipRect);
            refreshClipUi();
        }
    };

    private Runnable pauseSeekTask = new Runnable() {
        @Override
        public void run() {
            // Skipped while the player is not started or is mid-seek. It is not retried, so the
            // preview stays put until the start moves again.
            if (!videoWidget.isStarted() || videoWidget.isSeeking())
                return;

            videoWidget.seekTo(startTime);
            if (videoWidget.isPlaying())
                videoWidget.pause();

            // The frame at the new start is set as the thumbnail, so the paused preview shows the
            // selection start.
            Bitmap bm = extractFrame(startTime);
            if (bm != null)
                videoWidget.setThumbnail(bm);

            setCurrentLinePosition(startTime);

            LogUtil.logError("VideoClipLayout", "#######pause seek to time " + startTime + " curr " + videoWidget.getCurrentPosition());
        }
    };

    private Runnable endSeekTask = new Runnable() {
        @Override
        public void run() {
            // Shows the frame at the new end without calling seekTo, so the player's position is
            // left unchanged.
            if (videoWidget.isPlaying())
                videoWidget.pause();
            Bitmap bm = extractFrame(endTime);
            if (bm != null)
                videoWidget.setThumbnail(bm);

        }
    };


    private void refreshClipUi() {
        // Each line is shifted half a stroke width inward from its edge.
        leftLine.setX(clipRect.left + RectRegionClipView.DEFAULT_STROKE_WIDTH / 2);
        rightLine.setX(clipRect.right - RectRegionClipView.DEFAULT_STROKE_WIDTH / 2);
        startTime = getStartTimeByRect();
        if (lastStartTime != startTime) {
            startTimeView.setText(formatTime(startTime));
            lastStartTime = startTime;
            // Removing before posting debounces the seek, so during a drag only the last start
            // that holds for 100 ms is sought.
            FooApp.mainHandler.removeCallbacks(pauseSeekTask);
            FooApp.mainHandler.postDelayed(pauseSeekTask, 100);
        }
        endTime = getEndTimeByRect();
        endTimeView.setText(formatTime(endTime));
        clipView.invalidate();
        invalidate();
    }

    public VideoClipLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }


    private int getStartTimeByRect() {
        // Example: duration 100000, left 250 and width 1000 give 25000.
        return (int) (videoDuration * clipRect.left / clipView.getWidth());
    }

    private String formatTime(int time) {
        // Example: 3725000 gives h 1, remainder 125000, 125 seconds, s 5 and m 2, so "01:02:05".
        int h = time / 3600000;
        time %= 3600000;
        int m = time / 1000;
        int s = m % 60;
        m = m / 60;

        return String.format("%02d:%02d:%02d", h, m, s);
    }

    private void initLineListeners() {
        leftLine = findViewById(R.id.line_left);
        leftLineParams = (LayoutParams) leftLine.getLayoutParams();
        leftLine.setOnTouchListener(new OnTouchListener() {
            // Raw screen X from the previous event. It is updated on every event, including the
            // down, so each move measures only the step since the last one.
            int lastRawX = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                int act = event.getAction();
                switch (act) {
                    case MotionEvent.ACTION_MOVE:
                        int rawX = (int) event.getRawX();
                        int mx = rawX - lastRawX;
                        if (mx == 0)
                            break;

                        // A move that would cross the strip start or shrink the selection below
                        // minClipWidth is dropped whole, not clamped, while lastRawX still
                        // advances.
                        if (clipRect.left + mx < 0)
                            break;
                        if (clipRect.right - (clipRect.left + mx) < minClipWidth)
                            break;

                        clipRect.left += mx;
                        refreshClipUi();
                        break;
                }

                lastRawX = (int) event.getRawX();

                // Returning true for every event, the down included, keeps the rest of the gesture
                // on this line.
                return true;
            }

        });

        rightLine = findViewById(R.id.line_right);
        rightLineParams = (LayoutParams) rightLine.getLayoutParams();
        rightLine.setOnTouchListener(new OnTouchListener() {
            int lastRawX = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int act = event.getAction();
                switch (act) {
                    case MotionEvent.ACTION_MOVE:
                        int rawX = (int) event.getRawX();
                        int mx = rawX - lastRawX;
                        if (mx == 0)
                            break;

                        // Same rules on the right edge, bounded by the strip width. Each accepted
                        // move also reschedules endSeekTask, so the end frame shows 100 ms after
                        // the last accepted move.
                        if (clipRect.right + mx > clipView.getWidth())
                            break;
                        if (clipRect.right + mx - clipRect.left < minClipWidth)
                            break;

                        clipRect.right += mx;
                        refreshClipUi();

                        FooApp.mainHandler.removeCallbacks(endSeekTask);
                        FooApp.mainHandler.postDelayed(endSeekTask, 100);
                        break;
                }

                lastRawX = (int) event.getRawX();
                return true;
            }
        });

    }

    private void initClipView() {
        clipView = findViewById(R.id.clip_layout);
        clipView.setOnMoveListener(new RectRegionClipView.MoveListener() {
            @Override
            public void onClick() {
            }

            @Override
            public void onPress() {
            }


            @Override
            public void onRelease() {
            }

            @Override
            public void onMove(Rect rect) {
                // The clip view's own drag replaces the whole rect, so both start and end are
                // recomputed from its value.
                clipRect = rect;
                refreshClipUi();
            }
        });
        clipView.setShadowVisible(false);
        // Posted rather than run now because the strip is not measured yet; the task retries until
        // it is.
        FooApp.mainHandler.postDelayed(clipLayoutTask, 100);
    }

    private void initTimeViews() {
        startTimeView = findViewById(R.id.start_time);
        endTimeView = findViewById(R.id.end_time);
    }

    private void initVideoWidget() {
        videoWidget = findViewById(R.id.video_widget);
        videoWidget.initViews();

        videoWidget.setPreviewAnim(false);
        videoWidget.play(videoPath, true);
        videoWidget.hideController();
        videoWidget.setClickToPause(true);
        videoWidget.setVideoClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        videoWidget.setOnStatusChangedListener(new FVVideoWidget.StatusChangedListener() {
            @Override
            public void onStatusChanged(int oldStatus, int newStatus) {
                // Status 2 starts the 50 ms progress polling, and every other status cancels it.
                if (newStatus == 2) {
                    FooApp.mainHandler.postDelayed(playProgressTask, 50);
                } else {
                    FooApp.mainHandler.removeCallbacks(playProgressTask);
                }
            }
        });
    }

    private void setCurrentLinePosition(long time) {

        // Maps a time back to strip pixels, the inverse of getStartTimeByRect, using the player's
        // duration. Example: width 1000, time 25000 and duration 100000 give x 250.
        int x = (int) (clipView.getWidth() * time / videoWidget.getDuration());
        currentLine.setX(x);

    }

    public int getEndTime() {
        return endTime;
    }

    public int getEndTimeByRect() {
        // Same mapping as the start, applied to the right edge.
        return (int) (videoDuration * clipRect.right / clipView.getWidth());
    }

    public int getStartTime() {
        return startTime;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }


    public void release() {
        // Every posted task is removed first, so none runs against the released player or
        // retriever.
        FooApp.mainHandler.removeCallbacks(playProgressTask);
        FooApp.mainHandler.removeCallbacks(pauseSeekTask);
        FooApp.mainHandler.removeCallbacks(endSeekTask);
        FooApp.mainHandler.removeCallbacks(clipLayoutTask);
        videoWidget.release();
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        retriever = null;
    }

    public void setCurrentLineVisible(boolean visible) {
        currentLine.setVisibility(visible ? VISIBLE : GONE);
    }

    public Bitmap extractFrame(long time) {
        if (retriever != null) {
            // getFrameAtTime takes microseconds, hence the factor 1000. OPTION_CLOSEST_SYNC picks
            // the nearest sync frame, which can differ from the exact time, and a failed call is
            // tried once more with the same arguments.
            Bitmap bm = retriever.getFrameAtTime(1000 * time, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);

            if (bm == null) {
                bm = retriever.getFrameAtTime(1000 * time, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            }

            if (bm == null) {
                LogUtil.logError("VideoClipLayout", "getFrame fail " + time);
                return null;
            } else {
                return bm;
            }
        }

        return null;
    }

    public void init(Context context, String videoPath) {
        // Every field read by the tasks and listeners is set here, so this must run before any of
        // them fire.
        minClipWidth = ViewDimens.dpToPx(10);
        this.videoPath = videoPath;
        this.context = context;
        currentLine = findViewById(R.id.line_current);
        initVideoWidget();
        initTimeViews();
        initLineListeners();
        initClipView();
        initRetriever();
    }

    public void initRetriever() {
        // Creates the retriever only once. Any exception from creating it or setting the source is
        // printed and not rethrown.
        if (retriever == null) {
            try {
                retriever = new MediaMetadataRetriever();
                retriever.setDataSource(videoPath);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}

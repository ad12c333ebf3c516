/*
 * Shows a list of video items as one preview sequence on a TextureView, with a cover image, play
 * icon, seek bar and time labels drawn over it. Each call to setVideoList or its wrappers builds a
 * new MultiVideoPreviewPlayer, copies the widget's stored settings into it, and prepares it once
 * the surface has a size. After that, the player's prepared, end and error callbacks drive
 * playStatus and the views. Views are updated through a Handler or the app's main handler, while
 * seek preview frames are grabbed on the app's work handler. release() ends a cycle, and a later
 * setVideoList starts a fresh one.
 */
package com.galnono.android.galnono.videoeditor;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galnono.android.FooApp;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.widget.Destroyable;
import com.galnono.android.widget.FVVideoWidget;
import com.galnono.android.widget.FVVideoWidgetVideoContainer;

import java.util.List;

import app.capture.VideoResolution;
import app.gl.filter.BaseFilter;
import app.item.FileItem2;
import app.media2.TextureRenderer;
import app.util2.AndroidUtils;
import app.util2.DisplayItem;
import app.util2.FileLogger;
import app.util2.LogUtil;
import app.util2.ResourceUtil;
import app.util2.ScreenUtils;
import app.util2.ToastUtils;
import app.videoedit.FrameGrabber;
import image.ImageLoader;
import loader.ImageLoadRequest;

/**
 * initViews() must run before any method that touches the child views, because the views are only
 * found there. A player exists only between setVideoList and completion or release, so most
 * methods check player for null first.
 */
public class MultiVideoPreviewWidget extends FrameLayout implements Destroyable {
    private Context context;
    private List videoList;
    /**
     * Replaced on every setVideoList and set to null on completion or release, so a stored
     * reference to an old player goes stale.
     */
    private MultiVideoPreviewPlayer player;
    private VideoEditorCanvas videoEditor;
    /**
     * Created in the constructor with no Looper argument, so it posts to the thread that built the
     * widget, which is normally the main thread.
     */
    private Handler handler = null;

    private TextureView textureView;
    private ImageView playButton;
    private ImageView playIcon;
    private ImageView thumbnailView;
    private TextView timeText;
    private TextView lengthText;
    private SeekBar progressBar;
    private FVVideoWidgetVideoContainer contentContainer;
    private View controllerView;
    private ProgressBar loadingBar = null;
    private FVVideoWidget.VideoCompleteListener completionListener = null;
    private FVVideoWidget.StatusChangedListener statusListener = null;

    private android.view.View.OnClickListener clickListener = null;

    /**
     * Set once a SurfaceTexture is available or resized, and cleared when it is destroyed or the
     * player is released.
     */
    private boolean surfaceReady = false;
    private boolean viewInitialized = false;
    private boolean clickToPause = false;
    /**
     * Read by the posted prepared callback to decide between starting playback at once and showing
     * the cover with status 2.
     */
    private boolean startOnReady = false;
    /**
     * Set by onConfigChanged and consumed by the next onSizeChanged, which rebuilds the player for
     * the new layout.
     */
    private boolean configChanged = false;
    // 0 idle, 1 initialized, 2 prepared, 3 playing, 4 paused, 5 completed, 6 error
    private int playStatus = 0;
    private int lastPosition = 0;
    private boolean showHours = false;
    private boolean wasPlaying = false;
    private boolean videoEnabled = true;
    private boolean forceShowController = false;
    private boolean rangeAsDuration = false;
    private boolean showCover = true;
    /**
     * Clip shape and rect are kept here as well as pushed to the live player, so initPlayer can
     * apply them to every later player.
     */
    private Path clipPath;
    private RectF clipRect;
    private VideoResolution destResolution = null;
    private DisplayItem backgroundMusic;
    /**
     * A seek asked for before the player knew its duration. onPrepared replays it, and seekTo
     * clears it to 0 once the seek goes through.
     */
    private int seekTarget;
    private TextureRenderer filterTexture = null;
    private MultiVideoPreviewPlayer.OnSourceChangeListener mediaStartListener = null;
    /**
     * Set on the first player error and cleared when a player prepares. While it is set, a second
     * error is treated as final instead of triggering another reload. Volatile because the player
     * callbacks read it off the main thread.
     */
    private volatile boolean fallbackPending = false;
    private boolean audioEnabled;
    /**
     * Volatile because it is checked when a posted reload runs. A pending reload is dropped once
     * release() has run.
     */
    private volatile boolean released = false;
    /**
     * A positive surfaceWidth shows the surface has had a size at least once. setVideoList uses it
     * to decide whether it can prepare right away or must wait for onSurfaceTextureAvailable.
     */
    private int surfaceHeight;
    private int surfaceWidth;
    
    
    /**
     * While the user drags the seek bar, the hide is put off by another 3 seconds each time, so
     * the controller stays visible through a drag.
     */
    Runnable hideControllerTask = new Runnable() {
        @Override
        public void run() {
            if (seeking) {
                FooApp.mainHandler.postDelayed(this, 3000L);
            } else {
                hideController();
            }
        }
    };
    /**
     * Cached total length in ms; 0 means not yet known. onPrepared resets it so each new player's
     * length is read again.
     */
    int durationMs = 0;
    /**
     * Runs only while playStatus is 3, and stops itself by not reposting once the status changes.
     * Until the player reports a positive duration it retries every second without touching the
     * views. After that it updates the labels and the bar once a second. The bar value is a
     * percentage: at 45000 ms of 90000 ms, 45000 * 100 / 90000 gives 50.
     */
    Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            if (player != null && playStatus == 3) {
                if (durationMs == 0) {
                    durationMs = player.getDuration();
                    if (durationMs <= 0) {
                        handler.postDelayed(this, 1000L);
                        return;
                    }
                }
                // Skipped while a seek is still being applied, so the bar does not jump back to
                // the old position under the user's drag.
                if (!player.isCurrentSeekPending()) {
                    int progress = player.getCurrentPosition();
                    LogUtil.logDebug("MultiVideoPreviewWidget", "Progress " + progress);
                    if (playIcon.getVisibility() == VISIBLE) {
                        playIcon.setVisibility(GONE);
                    }
                    updateTimeLabels(progress, durationMs);
                    progressBar.setProgress(progress * 100 / durationMs);
                }
                handler.postDelayed(this, 1000);
            }
        }
    };
    /**
     * The surface may become available before or after a player exists. Whichever comes second
     * does the prepare: here if a player is waiting, or in setVideoList if the surface already has
     * a size.
     */
    TextureView.SurfaceTextureListener surfaceListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            LogUtil.logDebug("EEE", "mVideoList onSurfaceTextureAvailable " + surface);
            surfaceWidth = width;
            surfaceHeight = height;
            if (player != null && surface != null) {
                surfaceReady = true;
                LogUtil.logDebug("EEE", "mVideoList onSurfaceTextureAvailable setDisplaySurface width " + getWidth() + ", height " + getHeight());
                // Passes the widget's own size rather than the texture size reported in the
                // callback.
                player.setDisplaySurface(surface, getWidth(), getHeight());

                if (!player.isPrepared()) {
                    player.prepare();
                }
            }

        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            LogUtil.logDebug("EEE", "mVideoList onSurfaceTextureDestroyed");

            if (player != null) {
                surfaceReady = false;
            }

            // Returning false tells TextureView not to release the SurfaceTexture itself.
            return false;
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            LogUtil.logDebug("EEE", "mVideoList onSurfaceTextureSizeChanged width " + width + ", height " + height + ", surface " + surface);

            // Zero-sized updates are ignored, so the last real size stays in surfaceWidth and
            // surfaceHeight.
            if (width > 0 && height > 0) {
                surfaceWidth = width;
                surfaceHeight = height;

                if (player == null || surface == null) return;
                surfaceReady = true;
                player.setDisplaySurface(surface, width, height);
            }
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            LogUtil.logDebug("EEE", "mVideoList onSurfaceTextureUpdated");
        }
    };

    private boolean seeking = false;
    private long pendingSeek = 0;
    /**
     * Runs on the work handler. It grabs the frame at pendingSeek, applies the display filter, and
     * posts the bitmap to the UI handler for the cover view. A target of 0 is ignored, so no
     * preview is shown for the very start.
     */
    private Runnable seekTask = new Runnable() {
        @Override
        public void run() {
            if (pendingSeek > 0) {
                final Bitmap b = applyFilter(player.getFrameBitmap(pendingSeek));
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        thumbnailView.setImageBitmap(b);
                    }
                });
            }
        }
    };

    private Runnable hideLoadingTask = new Runnable() {
        @Override
        public void run() {
            loadingBar.setVisibility(GONE);
        }
    };
    private Runnable showLoadingTask = new Runnable() {
        @Override
        public void run() {
            loadingBar.setVisibility(VISIBLE);
        }
    };

    /**
     * Handles every invocation as a failure. The first one schedules a single reload of the same
     * list on the main thread. Because fallbackPending stays set until a player prepares, a second
     * failure before then shows the unsupported-format toast and sets status 6 instead of
     * reloading again.
     */
    MultiVideoPreviewPlayer.OnPrepareListener errorListener = new MultiVideoPreviewPlayer.OnPrepareListener() {
        @Override
        public boolean onPrepare(MultiVideoPreviewPlayer mp) {
            LogUtil.logDebug("EEE", "mVideoList error: " + fallbackPending);
            if (fallbackPending) {
                ToastUtils.show(com.galnono.android.galnono.fvvideoplayer.R.string.unsupported_format, Toast.LENGTH_LONG);
                setPlayStatus(6);
            } else {
                fallbackPending = true;
                FooApp.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (released) return;
                        try {
                            // reloadVideos(false) rebuilds the player from the stored videoList
                            // without autostart and with the cover shown.
                            reloadVideos(false);
                        } catch (Exception e) {
                            FileLogger.logException(e);
                            ToastUtils.show(com.galnono.android.galnono.fvvideoplayer.R.string.unsupported_format, Toast.LENGTH_LONG);
                            setPlayStatus(6);
                        }
                    }
                });
            }
            ScreenUtils.releaseWakeLock();
            return true;
        }
    };

    /**
     * Playback end moves to status 5 and releases the player at once, so a later play click
     * (status 5) has to build a new player through setVideoList. The view changes are posted to
     * the main thread because this callback may arrive on another thread.
     */
    MultiVideoPreviewPlayer.OnEndListener playerCompleteListener = new MultiVideoPreviewPlayer.OnEndListener() {
        @Override
        public void onEnd(MultiVideoPreviewPlayer mp) {
            setPlayStatus(5);
            if (player != null) {
                try {
                    player.release();
                } catch (Exception e) {

                }
                player = null;
            }
            ScreenUtils.releaseWakeLock();
            FooApp.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (videoEnabled) {
                        playIcon.setVisibility(View.VISIBLE);
                    }
                    // In range mode the bar and labels are forced to the full length, since the
                    // last progress tick can fall short of the end.
                    if (rangeAsDuration) {
                        progressBar.setProgress(100);
                        updateTimeLabels(durationMs, durationMs);
                    }
                    playButton.setImageResource(com.galnono.android.galnono.fvvideoplayer.R.drawable.toolbar_play);
                    if (completionListener != null) {
                        completionListener.onComplete();
                    }
                }
            });
        }
    };

    /**
     * Runs the same end path by hand on the current player. It does nothing if no player exists.
     */
    public void notifyComplete() {
        if (player != null) {
            playerCompleteListener.onEnd(player);
        }
    }

    /**
     * Posted to the main thread by release(). The prepare listener is removed before release so a
     * failure during teardown cannot schedule a reload. Exceptions are swallowed so the wake lock
     * is still released and status returns to 0.
     */
    Runnable releaseTask = new Runnable() {
        @Override
        public void run() {
            try {
                clickListener = null;
                if (player != null) {
                    player.stopProcessors();
                    if (surfaceReady) {
                        surfaceReady = false;
                    }
                    player.setOnPrepareListener(null);
                    player.release();
                    player = null;

                }
                setPlayStatus(0);

            } catch (Exception e) {
            }
            ScreenUtils.releaseWakeLock();
        }
    };

    public MultiVideoPreviewWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        handler = new Handler();
    }

    /**
     * The value is stored so the posted prepared callback can apply it to each new player. The
     * player is given the inverse flag through setCopyBuffers.
     */
    public void setAudioEnabled(boolean enable){
        this.audioEnabled = enable;
        if(player != null){
            player.setCopyBuffers(!enable);
        }
    }

    /**
     * Shuts the player down immediately, but the full release runs on the main thread. An earlier
     * queued release is removed first, so only one releaseTask runs per post. Setting released
     * stops any reload still pending.
     */
    public void release() {
        playIcon.setVisibility(GONE);
        filterTexture = null;
        try {
            if (player != null) {
                player.stopProcessors();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        released = true;
        FooApp.mainHandler.removeCallbacks(releaseTask);
        FooApp.mainHandler.post(releaseTask);
        FooApp.WebWidgetHelper.onDestroy();
    }

    @Override
    public void onDestroy() {
        release();
    }

    /**
     * Does nothing when the controller is forced visible. Otherwise it cancels any pending timed
     * hide, and the visibility change is posted so it may be called from any thread.
     */
    public void hideController() {
        if (forceShowController) return;
        FooApp.mainHandler.removeCallbacks(hideControllerTask);
        AndroidUtils.postToMain(new Runnable() {
            @Override
            public void run() {
                controllerView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Guarded by viewInitialized, so only the first call binds views and listeners.
     */
    public void initViews() {
        if (viewInitialized) return;

        viewInitialized = true;
        textureView = (TextureView) findViewById(R.id.foo_widget_video_texture_view);
        textureView.setSurfaceTextureListener(this.surfaceListener);

        textureView.setOpaque(false);
        playIcon = (ImageView) findViewById(R.id.foo_widget_video_icon);
        playIcon.setColorFilter(Color.WHITE);

        thumbnailView = (ImageView) findViewById(R.id.iv_video_thumbnail);

        contentContainer = (FVVideoWidgetVideoContainer) findViewById(R.id.foo_widget_video_content_container);
        loadingBar = (ProgressBar) findViewById(R.id.load_progress);
        controllerView = findViewById(R.id.foo_widget_video_controller_container);
        playButton = (ImageView) findViewById(R.id.foo_widget_video_controller);
        playButton.setColorFilter(ResourceUtil.getColor2(R.color.filter_video_ctrl_icon));
        timeText = (TextView) findViewById(R.id.foo_widget_video_time);
        lengthText = (TextView) findViewById(R.id.foo_widget_video_length);
        progressBar = (SeekBar) findViewById(R.id.foo_widget_video_progress);

        // Maps the current status to an action: 2 starts, 4 resumes, 3 pauses, and 5 rebuilds the
        // player from the same list with autostart. Statuses 0, 1 and 6 are ignored.
        final OnClickListener playClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playStatus == 2 || playStatus == 4) {
                    if (playStatus == 4) {
                        resumePlayback();
                    } else {
                        startPlayback();
                    }
                } else if (playStatus == 3) {
                    pausePlayback();
                } else if (playStatus == 5) {
                    setVideoList(videoList, true);
                }
            }
        };
        // A tap first toggles playback if the play icon is showing or clickToPause is set. Then it
        // either hands the tap to the external click listener or, if none is set, toggles the
        // controller.
        contentContainer.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                LogUtil.logDebug("EEE", "mContainer onClicked");
                if (playIcon.getVisibility() == VISIBLE || clickToPause) {
                    playClickListener.onClick(playIcon);
                }


                if (clickListener != null) {
                    clickListener.onClick(arg0);

                } else {
                    if (isControllerVisible()) {
                        hideController();
                    } else {
                        showController();
                    }
                }
            }

        });

        playButton.setOnClickListener(playClickListener);

        controllerView.setClickable(true);

        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags move the preview frame. The label uses the cached durationMs,
                // for example 25 * 80000 / 100 = 20000 ms, shown as 00:20.
                if (fromUser) {
                    seekByPercent(progress);
                    updateTimeLabels(progress * durationMs / 100, durationMs);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Remembers whether playback was running so onStopTrackingTouch can resume it.
                // Then it pauses and shows the current frame on the cover view so the drag has
                // something to show.
                seeking = true;
                wasPlaying = isPlaying();
                if (wasPlaying) {
                    pausePlayback();
                }
                thumbnailView.setVisibility(View.VISIBLE);

                int pos = player != null ? player.getCurrentPosition() : 0;
                if (pos > 0) {
                    final Bitmap b = applyFilter(player.getFrameBitmap(pos));
                    thumbnailView.setImageBitmap(b);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Cancels a preview grab that has not run yet, then applies the final bar
                // percentage to the real player.
                FooApp.workHandler.removeCallbacks(seekTask);
                seeking = false;
                if (player != null) {
                    int p = seekBar.getProgress();

                    try {
                        int lengthInMs = player.getDuration();
                        // Returning here also skips the resume, so playback stays paused if the
                        // length is still unknown.
                        if (lengthInMs <= 0) return;
                        int target = (p * lengthInMs / 100);
                        player.seekTo(target);
                    } catch (Exception e) {
                        e.printStackTrace();
                        FileLogger.logException(e);
                    }
                    if (wasPlaying) {
                        resumePlayback();
                    }
                }

                // The cover stays visible after a drag unless there is no player or it has no
                // current source.
                if (player == null || player.getCurrentSource() == null) {
                    thumbnailView.setVisibility(View.GONE);
                }
            }
        });
    }

    public boolean isEnded(){
        return playStatus == 5;
    }

    public boolean isControllerVisible() {
        return controllerView.getVisibility() == View.VISIBLE;
    }

    public boolean isPaused() {
        return playStatus == 4;
    }

    public boolean isPlaying() {
        return playStatus == 3;
    }

    public boolean isPreparing() {
        return playStatus == 2;
    }

    public boolean isStarted() {
        return playStatus >= 0;
    }

    public void detachPlayer() {
        if (player != null) {
            player.resetGlRenderer();
        }
    }

    /**
     * Only marks the change. The rebuild happens in onSizeChanged once the new layout size is
     * known.
     */
    public void onConfigChanged(Configuration newConfig) {
        configChanged = true;
    }

    /**
     * Stops the player's processing without changing playStatus or releasing the player.
     */
    public void stopPlayer() {
        if (player != null) {
            player.stopProcessors();
        }
    }

    /**
     * Only acts in status 3. It shows the play icon and queues a filtered preview of the paused
     * frame as the cover, so the paused picture stays visible. The progress ticks are cancelled in
     * every case.
     */
    public void pausePlayback() {
        if (player == null) return;
        if (playStatus == 3) {
            if (player != null) {
                player.pausePlayback();
            }

            ScreenUtils.releaseWakeLock();
            if (videoEnabled) {
                playIcon.setVisibility(View.VISIBLE);
                if (player != null && player.getCurrentSource() != null) {
                    scheduleSeek(player.getCurrentPosition());
                    setCoverVisible(true);
                }
            }

            playButton.setImageResource(com.galnono.android.galnono.fvvideoplayer.R.drawable.toolbar_play);
            setPlayStatus(4);
        }
        handler.removeCallbacks(progressTask);
    }

    public Path getClipPath() {
        return clipPath;
    }

    public RectF getClipRect() {
        return clipRect;
    }

    /**
     * Returns 0 in every state except playing, even if the player holds a nonzero position.
     */
    public long getCurrentPosition() {
        return isPlaying() ? player.getCurrentPosition() : 0;
    }

    public int getDisplayHeight() {
        return player != null ? player.getDisplayHeight() : 0;
    }

    public int getDisplayWidth() {
        return player != null ? player.getDisplayWidth() : 0;
    }

    /**
     * Reads the length from the player on first use and caches it; a 0 result is asked for again
     * on the next call.
     */
    public long getDuration() {
        if (durationMs == 0 && player != null) {
            durationMs = player.getDuration();
        }
        return durationMs;
    }

    public List<Integer> getListOrgDuration() {
        return player != null ? player.getOriginalDurations() : null;
    }

    public int getVideoBitrate() {
        return player != null ? player.getDestBitrate() : 0;
    }

    public int getVideoHeight() {
        return player != null ? player.getDestHeight() : 0;
    }

    public int getVideoWidth() {
        return player != null ? player.getDestWidth() : 0;
    }

    /**
     * Copies every stored setting (video flag, filter, clip, range mode, resolution, listeners,
     * background music) into the new player. If the TextureView is not available yet,
     * getSurfaceTexture gives null, and onSurfaceTextureAvailable supplies the surface later.
     */
    private void initPlayer(List list) {
        LogUtil.logDebug("EEE", "initPlayer, status:" + playStatus + ", width " + getWidth() + ", height " + getHeight() + ", listSize " + list.size());
        player = new MultiVideoPreviewPlayer(list);
        if (!videoEnabled) {
            player.setVideoEnabled(false);
        }
        player.setDisplayFilter(filterTexture);
        player.setClip(clipRect, clipPath);
        if (rangeAsDuration) {
            player.setRangeMode(true);
        }
        if (destResolution != null) {
            player.setDestResolution(destResolution);
        }
        player.setOnPrepareListener(errorListener);
        player.setOnEndListener(playerCompleteListener);
        player.setOnStateListener(new MultiVideoPreviewPlayer.OnStateListener() {

        });
        player.setOnSourceChangeListener(mediaStartListener);

        player.setDisplaySurface(textureView.getSurfaceTexture(), getWidth(), getHeight());

        // This callback may fire off the main thread, so only the flag reset and the deferred seek
        // run here. The view work is posted to the main thread.
        player.setOnPreparedListener(new MultiVideoPreviewPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MultiVideoPreviewPlayer mp) {
                fallbackPending = false;
                if (seekTarget > 0) {
                    seekTo(seekTarget);
                }
                FooApp.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Settings that may have changed since initPlayer are applied again to
                        // this player.
                        setVideoEditor(videoEditor);
                        setAudioEnabled(audioEnabled);
                        playButton.setImageResource(com.galnono.android.galnono.fvvideoplayer.R.drawable.toolbar_play);
                        try {
                            if (startOnReady) {
                                setPlayStatus(2);
                                startPlayback();
                            } else if (videoList != null) {
                                if (showCover) {
                                    loadCover();
                                }
                                if (videoEnabled) {
                                    thumbnailView.setVisibility(View.VISIBLE);
                                    playIcon.setVisibility(VISIBLE);
                                }
                                setPlayStatus(2);
                                adjustSurfaceSize();
                            }
                            // Clearing the cache first makes getDuration read the new player's
                            // length for the label.
                            durationMs = 0;
                            updateTimeLabels(0, (int)getDuration());
                        } catch (Exception e) {
                            e.printStackTrace();
                            FileLogger.logException(e);
                        }
                    }
                });
            }
        });

        if (backgroundMusic != null) {
            player.setVideoSource(backgroundMusic);

        }
        progressBar.setMax(100);
        progressBar.setProgress(0);
        hideController();
    }

    /**
     * With a live player, the clip is applied at once and a fresh preview of the current frame is
     * queued. The values are stored either way for players built later.
     */
    public void setClip(RectF rect, Path clipP) {
        if (player != null) {
            player.setClip(rect, clipP);

            playIcon.callOnClick();
            scheduleSeek(player.getCurrentPosition());
        }
        this.clipPath = clipP;
        this.clipRect = rect;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        LogUtil.logDebug("EEE", "mVideoList widget onSizeChange: " + w + "x" + h);
        super.onSizeChanged(w, h, oldw, oldh);
        // Rebuilds the player without autostart after a configuration change, using the list
        // already held.
        if (configChanged) {
            setVideo(videoList);
            configChanged = false;
        }
    }

    /**
     * The old player's listeners are removed before it is released, so its late callbacks cannot
     * change this widget's state for the new player. startOnReady is set after initPlayer, which
     * still works because the prepared callback reads it from a posted runnable.
     */
    public void setVideoList(List list, boolean startNow) {
        if (player != null) {
            player.setOnEndListener(null);
            player.setOnPreparedListener(null);
            player.setOnPrepareListener(null);
            player.release();
        }
        videoList = list;
        initPlayer(list);
        setPlayStatus(1);
        startOnReady = startNow;
        // Prepares now only if the surface already has a size or no video is drawn. Otherwise
        // onSurfaceTextureAvailable prepares once the surface exists.
        if (surfaceWidth > 0 || !videoEnabled) {
            LogUtil.logDebug("MultiVideoPreviewWidget", "setVideo to prepare player mSurfaceWidth " + surfaceWidth);
            ensurePlaying();
        }
        // Cleared so reloads scheduled by the failure handler run again after an earlier release.
        released = false;
    }

    private void ensurePlaying(){
        if(player == null){
            return;
        }

        if(!player.isPrepared()){
            player.prepare();
        }

    }

    public void setBackgroundMusic(DisplayItem file) {
        backgroundMusic = file;
    }

    public void setClickToPause(boolean clickToPause) {
        this.clickToPause = clickToPause;
    }

    public void setControllerBackgroundResource(int resid) {
        controllerView.setBackgroundResource(resid);
        // The content background replaces the tinted icon and light time text with the music time
        // colour.
        if (resid == R.drawable.cb_content_bg) {
            playButton.clearColorFilter();
            timeText.setTextColor(ResourceUtil.getColor2(R.color.text_music_time));
            lengthText.setTextColor(ResourceUtil.getColor2(R.color.text_music_time));
        }
    }

    /**
     * The filter runs on the calling thread. Only the setImageBitmap is posted to the UI handler.
     * A null bitmap is ignored.
     */
    public void setCoverBitmap(final Bitmap bm) {
        if (bm == null) return;
        final Bitmap b = applyFilter(bm);
        handler.post(new Runnable() {
            @Override
            public void run() {
                thumbnailView.setImageBitmap(b);
            }
        });
    }

    public void setCoverVisible(boolean visible) {
        thumbnailView.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setDestResolution(VideoResolution destResolution) {
        this.destResolution = destResolution;
    }

    public void setFilterTexture(TextureRenderer filterTexture) {
        this.filterTexture = filterTexture;
    }

    public void setForceShowController(boolean forceShow) {
        this.forceShowController = forceShow;
    }

    public void setOnMediaItemStartPlayListener(MultiVideoPreviewPlayer.OnSourceChangeListener l) {
        mediaStartListener = l;
    }

    public void setOnStatusChangedListener(FVVideoWidget.StatusChangedListener l) {
        this.statusListener = l;
    }

    /**
     * Only acts in status 4. It restarts progress ticks at once, where startPlayback waits 200 ms,
     * and hides the cover.
     */
    public void resumePlayback() {
        if (playStatus == 4) {
            player.resumePlayback();
            ScreenUtils.acquireWakeLock();
            lastPosition = player.getCurrentPosition();
            handler.post(progressTask);
            playIcon.setVisibility(GONE);
            setCoverVisible(false);
            playButton.setImageResource(R.drawable.toolbar_pause);
            setPlayStatus(3);
        }
    }

    public void setRangeAsDuration(boolean rangeAsDuration) {
        this.rangeAsDuration = rangeAsDuration;
    }

    public void setVideo(List<DisplayItem> list) {
        setVideoList(list, false);
    }

    public void setVideoClickListener(android.view.View.OnClickListener onClickListener) {
        this.clickListener = onClickListener;
    }

    public void setVideoEditor(VideoEditorCanvas videoEditor) {
        this.videoEditor = videoEditor;
        if (player != null) {
            player.setCanvas(videoEditor);
        }
    }

    /**
     * Disabling hides the video, icon and cover views. Enabling again leaves their visibility
     * unchanged, and the flag only affects views shown later.
     */
    public void setVideoEnabled(boolean videoEnabled) {
        this.videoEnabled = videoEnabled;
        if (!videoEnabled) {
            textureView.setVisibility(GONE);
            playIcon.setVisibility(GONE);
            thumbnailView.setVisibility(GONE);
        }
    }

    /**
     * Each call restarts the 3 second auto-hide timer unless the controller is forced visible.
     */
    public void showController() {
        controllerView.setVisibility(View.VISIBLE);
        if (forceShowController) return;
        FooApp.mainHandler.removeCallbacks(hideControllerTask);
        FooApp.mainHandler.postDelayed(hideControllerTask, 3000L);
    }

    /**
     * Starts the player's processing and the first progress tick after 200 ms. Unlike
     * resumePlayback it does not check the current status.
     */
    public void startPlayback() {
        if (player == null) return;
        playIcon.setVisibility(View.GONE);
        thumbnailView.setVisibility(GONE);
        player.startProcessThread();
        setPlayStatus(3);
        ScreenUtils.acquireWakeLock();
        lastPosition = player.getCurrentPosition();
        handler.postDelayed(progressTask, 200L);
        playButton.setImageResource(R.drawable.toolbar_pause);
    }

    /**
     * Notifies the listener on every call, including when the status stays the same.
     */
    private void setPlayStatus(int status) {
        int oldStatus = playStatus;
        playStatus = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(oldStatus, playStatus);
        }
    }

    /**
     * Converts a bar percentage to ms, for example 40 of 50000 ms gives 20000. It only queues a
     * preview frame and does not move the player.
     */
    private void seekByPercent(int progress) {
        if (player == null) return;
        int lengthInMs = player.getDuration();
        if (lengthInMs <= 0) return;
        scheduleSeek(progress * lengthInMs / 100);
    }

    /**
     * Debounces drag updates. Each call replaces the target and restarts a 20 ms timer, so only
     * the last position of a fast drag is grabbed.
     */
    private void scheduleSeek(long milis) {
        pendingSeek = milis;
        FooApp.workHandler.removeCallbacks(seekTask);
        FooApp.workHandler.postDelayed(seekTask, 20);
    }

    /**
     * The request is stored first, so if the player's length is not yet known it is replayed by
     * onPrepared. Targets past the end are clamped, for example 95000 becomes 90000 for a 90000 ms
     * list.
     */
    public boolean seekTo(int msec) {
        seekTarget = msec;
        if (!isStarted()) {
            return false;
        }
        if (player == null) {
            return false;
        }
        int lengthInMs = player.getDuration();
        if (lengthInMs <= 0) {
            return false;
        }

        if (msec > lengthInMs) {
            msec = lengthInMs;
        }
        player.seekTo(msec);
        seekTarget = 0;
        return true;
    }

    public void reloadVideos(boolean startNow) {
        loadVideos(startNow, true);
    }

    public void loadVideos(boolean startNow, boolean showCover) {
        this.showCover = showCover;
        setVideoList(videoList, startNow);
    }

    /**
     * With hours, 3725000 ms gives 1 h, remainder 125000 giving 2 min and 5 s, so "01:02:05".
     * Without hours, minutes are not wrapped, so the same value gives "62:05".
     */
    private String formatTime(int milis) {
        String timeS;
        if (showHours) {
            int h = milis / (60 * 60 * 1000);
            int temp = milis % (60 * 60 * 1000);
            int m = temp / (60 * 1000);
            int s = (temp % (60 * 1000)) / 1000;
            timeS = String.format("%02d:%02d:%02d", h, m, s);
        } else {
            int m = milis / (60 * 1000);
            int s = (milis % (60 * 1000)) / 1000;
            timeS = String.format("%02d:%02d", m, s);
        }
        return timeS;
    }

    /**
     * A negative value shows "--:--" in place of a time.
     */
    private void updateTimeLabels(int pos, int durationMsVal) {
        String progressText = pos >= 0 ? formatTime(pos) : "--:--";
        String durationText = durationMsVal >= 0 ? formatTime(durationMsVal) : "--:--";
        setTimeTexts(progressText, durationText);
    }

    private void setTimeTexts(String position, String duration) {
        if (position != null) {
            timeText.setText(position);
        }
        if (duration != null) {
            lengthText.setText(duration);
        }
    }

    /**
     * filterTexture must be a BaseFilter for the cast. A new filter of the same type is built for
     * each call and used to render the bitmap off screen, so the display filter object itself is
     * not reused here.
     */
    private Bitmap applyFilter(Bitmap bitmap) {
        if (filterTexture == null) {
            return bitmap;
        }
        TextureRenderer dojsFilter = BaseFilter.create(((BaseFilter) filterTexture).getType());
        FrameGrabber fg = new FrameGrabber(bitmap, dojsFilter);
        Bitmap b = fg.capture();


        return b;
    }

    /**
     * Uses only the first item of the list. The item's file path, if present, is preferred over
     * its identifier. Without a filter, the image loads into the cover at thumbnail size. With a
     * filter, it is loaded synchronously on the calling thread so it can be filtered first.
     * Exceptions are printed and ignored.
     */
    public void loadCover() {
        try {
            if (!videoList.isEmpty()) {
                String path = ((DisplayItem) videoList.get(0)).file.getIdentifier();
                FileItem2 file = ((DisplayItem) videoList.get(0)).file;
                if (file != null && file.getPathOrDefault(null) != null) {
                    path = file.getPathOrDefault(null);
                }

                if (filterTexture == null) {
                    ImageLoader.loadImage(path, new ImageLoadRequest(thumbnailView, ImageLoader.thumbWidth, ImageLoader.thumbHeight));
                } else {
                    Bitmap bkIcon = ImageLoader.loadBitmapSync(path, null);
                    if (bkIcon != null) {
                        Bitmap b = applyFilter(bkIcon);
                        thumbnailView.setImageBitmap(b);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sizes the video and cover views to the player's display size so the cover lines up exactly
     * with the video. It needs a non-null player.
     */
    public void adjustSurfaceSize() {
        // textureview
        ViewGroup.LayoutParams lp = textureView.getLayoutParams();
        int w = player.getDisplayWidth();
        int h = player.getDisplayHeight();
        lp.width = w;
        lp.height = h;

        textureView.invalidate();
        textureView.requestLayout();

        // thumbnailview
        lp = thumbnailView.getLayoutParams();
        lp.width = w;
        lp.height = h;
        thumbnailView.invalidate();
        thumbnailView.requestLayout();
    }
}

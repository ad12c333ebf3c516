/*
 * A video player view that runs an AbstractPlayer behind a TextureView. It adds a controller bar,
 * a seconds-based seek bar, swipe gestures for seek, volume and brightness, subtitles, speed
 * selection and an ongoing notification. After initViews binds the child views, setVideo or play
 * records the path and either shows a thumbnail or posts prepareRunnable. That runnable marks
 * PREPARING and calls prepareVideo on a new thread; PreparedListener then marks INITIALIZED, and
 * startPlayback attaches the surface, starts the player and schedules progressUpdater. The status
 * field changes only through setStatus, which updates button labels, the status listener and the
 * notification, and most handlers check status before touching the player. stopVideo either posts
 * releaseRunnable to tear everything down or, while casting, keeps this widget in sCurrentWidget
 * with a broadcast receiver and notification so playback can go on.
 */
package com.galnono.android.widget;

import app.util2.AndroidVersion;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galnono.android.AppSettings2;
import com.galnono.android.BroadcastIntent;
import com.galnono.android.FooActionReceiver;
import com.galnono.android.FooApp;
import com.galnono.android.adb.GalnoNoAdbClient;
import com.galnono.android.dialog.ChoiceDialog;
import com.galnono.android.fooclasses.MenuImageView;
import com.galnono.android.subtitle.SubtitleLoader;
import com.galnono.android.subtitle.SubtitleView;

import callback.ActionListener;
import callback.ReceiverCallback;
import app.cast.CastDeviceInfo;
import app.cast.CastManager2;
import app.cast.CastMediaPlayer;
import app.cast.CastStateListener;
import app.document.DocumentRWUtil;
import app.httpserver.FileStreamServer;
import image.ImageLoader;
import app.item.FileItem2;
import loader.ImageLoadRequest;
import app.notify.ForegroundNotifier;
import app.notify.NotificationWrapper;
import player.AbstractPlayer;
import player.SystemMediaPlayer;
import config.SubtitleConfig;
import app.util2.AndroidUtils;
import app.util2.PathUtils2;
import app.util2.LogUtil;
import app.util2.NotificationUtils;
import app.util2.LocalVideoPreview;
import app.util2.ResourceUtil;
import app.util2.ScreenUtils;
import app.util2.StringResources;
import app.util2.TypedMap;
import app.model.FloatWindow;
import app.model.FloatWindowManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import com.galnono.android.galnono.fvvideoplayer.R;

public class FVVideoWidget extends FrameLayout implements MediaItem {
    private static final String TAG = "FVVideoWidget";
    /**
     * This value is also the milliseconds-per-second divisor. The seek bar counts whole seconds
     * and formatTime divides by it, so changing it changes the bar's units and the time text as
     * well as the refresh rate.
     */
    private static final int UPDATE_PROGRESS_INTERVAL = 1000;
    /**
     * This faster tick is used right after a start or resume, until the player's position moves
     * past pausePosition.
     */
    private static final int UPDATE_PROGRESS_INTERVAL_M = 200;
    /**
     * One fixed id is shared by showNotification, updateNotification and cancelNotification, so
     * each call targets the same notification entry.
     */
    private static final int NOTIFICATION_ID = 134473435;
    /**
     * The status codes are not in lifecycle order: PREPARING is 6, so isStarted has to exclude it
     * explicitly instead of relying on a single >= test.
     */
    public static final int VIDEO_STATUS_ERROR = 5;
    public static final int VIDEO_STATUS_COMPLETE = 4;
    public static final int VIDEO_STATUS_IDLE = 0;
    public static final int VIDEO_STATUS_INITIALIZED = 1;
    public static final int VIDEO_STATUS_PAUSED = 3;
    public static final int VIDEO_STATUS_PLAYING = 2;
    public static final int VIDEO_STATUS_PREPARING = 6;
    MenuImageView playPauseButton;
    LinearLayout controllerContainer;
    LinearLayout actionsContainer;
    ImageView lockButton;
    ImageView centerIcon;
    /**
     * When set, a single tap on the video goes to this listener instead of toggling the
     * controller; releaseRunnable clears it.
     */
    View.OnClickListener videoClickListener = null;
    ImageView thumbnail;
    ImageView thumbnailBlur;
    private TextView castText;
    TextureView textureView;
    SeekBar seekBar;
    TextView timeText;
    TextView lengthText;
    TextView speedText;

    View settingLayout;
    ImageView settingIcon;
    TextView settingValue;

    /**
     * This container receives taps and swipe gestures, and updateSurfaceRunnable sizes the texture
     * inside it.
     */
    FVVideoWidgetVideoContainer videoContainer;
    ProgressBar loadingProgress = null;

    /**
     * A new preview controller is built on every setVideo call while previewAnimEnabled is true;
     * otherwise the last instance is kept and reused.
     */
    private LocalVideoPreview previewController = null;
    AudioManager audioManager = null;
    /**
     * Stays at -1 until initSettingViews reads the music-stream maximum; the volume percentage
     * shown during a right swipe divides by it.
     */
    int maxVolume = -1;
    /**
     * These hold the video and container sizes that updateSurfaceRunnable last laid out; it skips
     * the relayout when all four match. setVideo zeroes the video pair so the next video always
     * gets laid out.
     */
    int lastWidth;
    int lastHeight;
    int lastViewWidth;
    int lastViewHeight;
    /**
     * True means no frame needs grabbing. PreparedListener sets it from the disk cache for local
     * paths in the main app, and progressUpdater grabs one frame at second 3 while it is false.
     */
    private boolean thumbnailSaved = true;
    String videoPath;
    private String parentPath = null;

    ImageView previousButton;
    ImageView nextButton;
    private VideoPreNextListener videoPreNextListener;
    VideoCompleteListener completeListener = null;
    /**
     * This is a position in ms to seek to once after preparing; PreparedListener applies it after
     * starting and then sets it back to 0.
     */
    private int startPos = 0;
    /**
     * Set in onPrepared when the duration is one hour or more, which switches formatTime to three
     * fields.
     */
    private boolean longVideo = false;
    /**
     * Toggled by the lock button. While it is true, showController shows only the lock button, and
     * the horizontal, right and left swipes do nothing.
     */
    boolean locked = false;
    /**
     * Tells whether the current Surface has been handed to the player. startPlayback and
     * progressUpdater attach it lazily while this is false; stopping, completion and surface loss
     * clear it.
     */
    boolean surfaceAttached = false;
    boolean viewInitialized = false;
    AbstractPlayer player;
    private SurfaceTexture surfaceTexture;
    Surface surface;
    /**
     * The Handler is created in the constructor, so it posts to the looper of the thread that
     * built the view.
     */
    Handler handler = null;
    /**
     * While the user drags the seek bar, this runnable re-arms itself every 3 seconds instead of
     * hiding the controller under the finger.
     */
    Runnable hideControllerRunnable = new Runnable() {
        public void run() {
            if (seeking) {
                FooApp.mainHandler.postDelayed(this, 3000);
            } else {
                hideController();
            }
        }
    };
    Context context;
    int videoWidth;
    int videoHeight;
    int duration = 0;
    /**
     * A self-rescheduling loop that ends as soon as the player is gone or status leaves PLAYING;
     * startPlayback, resume and the play button start it again.
     */
    Runnable progressUpdater = new Runnable() {
        public void run() {
            if (player == null || status != VIDEO_STATUS_PLAYING) {
                return;
            }
            // Until the player reports a positive duration, the loop retries every second; the
            // seek bar maximum below is derived from this value.
            if (duration <= 0) {
                duration = player.getDuration();
                if (duration <= 0) {
                    handler.postDelayed(this, UPDATE_PROGRESS_INTERVAL);
                    return;
                }
            }

            // The surface is attached here if nothing has attached it yet. The flag is set before
            // the call and failures are ignored, so only one attempt is made per detach.
            if (!surfaceAttached) {
                surfaceAttached = true;
                try {
                    player.setSurface(surface);
                } catch (Exception e) {
                }
            }
            int currentPos = player.getCurrentPosition();
            if (centerIcon.getVisibility() == VISIBLE) {
                centerIcon.setVisibility(GONE);
            }
            // The bar's unit is whole seconds: a 95,400 ms video gives a maximum of 95.
            seekBar.setMax(duration / UPDATE_PROGRESS_INTERVAL);
            if (!seeking) {
                // The second is rounded up, so 2,001 ms shows as second 3; seekTo uses the same
                // rounding.
                int sec = currentPos / UPDATE_PROGRESS_INTERVAL;
                if (currentPos % UPDATE_PROGRESS_INTERVAL > 0) {
                    sec++;
                }
                // At second 3 the rendered frame is cached as this path's thumbnail, and the flag
                // then stops any further grabs for this video.
                if (!thumbnailSaved && sec == 3) {
                    try {
                        Bitmap bm = textureView.getBitmap();
                        if (bm != null) {
                            ImageLoader.cacheBitmap(videoPath, bm);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    thumbnailSaved = true;
                }

                seekBar.setProgress(sec);
            }
            // Until the position passes the value captured at start or resume, the loop ticks
            // every 200 ms so the first movement shows quickly; after that it ticks once a second.
            if (currentPos <= pausePosition) {
                handler.postDelayed(this, UPDATE_PROGRESS_INTERVAL_M);
            } else {
                handler.postDelayed(this, UPDATE_PROGRESS_INTERVAL);
            }
        }
    };
    TextureView.SurfaceTextureListener surfaceListener = new TextureView.SurfaceTextureListener() {
        public void onSurfaceTextureAvailable(SurfaceTexture s, int width, int height) {
            LogUtil.logError(TAG, "mVideoList onSurfaceTextureAvailable " + s);
            // A new texture replaces the old Surface and texture, and both are released first. If
            // the same texture is delivered again, it is not released.
            if (surface != null)
                surface.release();
            if (surfaceTexture != null && surfaceTexture != s)
                surfaceTexture.release();
            surface = new Surface(s);
            surfaceTexture = s;
            // If preparation finished while there was no surface, playback starts now. Otherwise
            // the new surface is handed to any existing player.
            if (status == VIDEO_STATUS_INITIALIZED) {
                startPlayback();
                return;
            }
            if (player != null) {
                surfaceAttached = true;
                player.setSurface(surface);
            }

        }

        // Returning false tells TextureView not to release the texture itself; this widget
        // releases it later in releaseRunnable or in the next available callback.
        public boolean onSurfaceTextureDestroyed(SurfaceTexture s) {
            LogUtil.logError(TAG, "video surface destroyed");
            if (player != null) {
                surfaceAttached = false;
                // While casting, the texture is kept and the display is not detached from the
                // player.
                if (castingMode) surfaceTexture = s;
                else
                    player.setDisplay(null);
            }
            return false;
        }

        public void onSurfaceTextureSizeChanged(SurfaceTexture s, int w, int h) {
            LogUtil.logError(TAG, "mVideoList onSurfaceTextureSizeChanged width " + w + ", height " + h + ", surface " + s);
            LogUtil.logError(TAG, "video surface w:" + w + ",h:" + h);
            if (player != null) {
                surfaceAttached = true;
                player.setSurface(surface);
            }

        }

        public void onSurfaceTextureUpdated(SurfaceTexture s) {
        }
    };
    private boolean seeking = false;
    /**
     * When set, the first positive video size posts a SizeLimitRunnable. sizeLimitApplied limits
     * this to once per video until setVideo or stopVideo clears it.
     */
    boolean sizeLimitEnabled = false;

    /**
     * Stays 0 until SizeLimitRunnable sets 1 or 2 from the host's orientation; setVideo and
     * stopVideo reset it.
     */
    int sizeLimitMode = 0;
    boolean sizeLimitApplied = false;
    private Runnable hideBufferingRunnable = new Runnable() {
        public void run() {
            AndroidUtils.setVisibilitySafe(loadingProgress, View.GONE);
        }
    };
    private Runnable showBufferingRunnable = new Runnable() {
        public void run() {
            AndroidUtils.setVisibilitySafe(loadingProgress, View.VISIBLE);
        }
    };
    /**
     * Cast players are left as they are on error, while local ones are reset so prepareVideo can
     * reuse them. Returning true marks the error as handled by this listener.
     */
    MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        public boolean onError(MediaPlayer mp, int what, int extra) {
            setStatus(VIDEO_STATUS_ERROR);
            LogUtil.logError(TAG, "video error:" + what + "," + extra);
            if (!castingMode && player != null) {
                try {
                    player.reset();
                } catch (Exception e1) {
                }
            }
            scheduleAutoHide();
            return true;
        }
    };

    /**
     * When true, VideoSizeListener and setAutoOrientation set the float window gravity from the
     * video's shape.
     */
    boolean autoOrientation = false;
    MediaPlayer.OnInfoListener infoListener = new MediaPlayer.OnInfoListener() {

        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            return true;
        }
    };
    /**
     * This shared listener writes videoWidth and videoHeight into this widget and re-fits the
     * texture.
     */
    MediaPlayer.OnVideoSizeChangedListener videoSizeListener = new VideoSizeListener(this);
    MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer mp) {
            // The player is reset and surfaceAttached is cleared, so a replay through setVideo
            // prepares from scratch. Any subtitle is released, and the wake-lock release timer is
            // armed.
            setStatus(VIDEO_STATUS_COMPLETE);
            cancelNotification();
            if (player != null) {
                try {
                    player.reset();
                } catch (Exception e) {
                }
            }

            if (subtitlePath != null) {
                subtitleView.release();
            }
            surfaceAttached = false;
            scheduleAutoHide();
            // The UI updates are posted to the main handler: the bar is pinned to its maximum and
            // the time to the full duration. Exceptions thrown here, including any from
            // completeListener, are swallowed.
            FooApp.mainHandler.post(new Runnable() {
                public void run() {
                    try {
                        seekBar.setProgress(seekBar.getMax());
                        timeText.setText(formatTime(duration));
                        playPauseButton.setImageResource(R.drawable.toolbar_play);
                        centerIcon.setVisibility(VISIBLE);
                        if (completeListener != null) {
                            completeListener.onComplete();
                        }
                    } catch (Exception e) {
                    }
                }
            });
        }
    };
    /**
     * If a preparation is still running, this runnable re-posts itself every 100 ms on the work
     * handler. Otherwise it marks PREPARING and runs prepareVideo on a fresh thread for the
     * current videoPath.
     */
    Runnable prepareRunnable = new Runnable() {
        public void run() {
            if (status == VIDEO_STATUS_PREPARING) {
                FooApp.workHandler.postDelayed(this, 100);
            } else
                try {
                    setStatus(VIDEO_STATUS_PREPARING);
                    new Thread() {
                        public void run() {
                            prepareVideo(videoPath);
                        }
                    }.start();
                } catch (Exception e) {
                }
        }
    };

    /**
     * Teardown runs in this order: cast state, notification, receiver, views, player, texture, and
     * finally the IDLE status. Any exception ends the teardown early, but the wake-lock timer is
     * still armed.
     */
    Runnable releaseRunnable = new Runnable() {
        public void run() {
            try {
                if (castingMode) {
                    sCurrentWidget = null;
                    castingMode = false;
                    FooApp.WebWidgetHelper.setItemData(501, null);
                }
                cancelNotification();
                releaseReceiver();

                textureView.setVisibility(GONE);
                videoClickListener = null;
                // While a preparation is running, the release is re-posted every 100 ms, so the
                // player is not stopped in the middle of prepareVideo.
                if (player != null && status == VIDEO_STATUS_PREPARING) {
                    FooApp.mainHandler.postDelayed(releaseRunnable, 100);
                    return;
                }
                if (player != null) {
                    player.stop();
                    surfaceAttached = false;
                    player.setDisplay(null);
                    player.release();
                    // setPlayer(null) drops the reference and also switches the casting UI off
                    // through setCasting(false).
                    setPlayer(null);
                    if (subtitlePath != null) {
                        subtitleView.release();
                        subtitleView.stop();
                    }
                }

                if (surfaceTexture != null) {
                    surfaceTexture.release();
                    surfaceTexture = null;
                }

                setStatus(VIDEO_STATUS_IDLE);
                cancelNotification();
            } catch (Exception e) {
            }
            scheduleAutoHide();
        }
    };
    /**
     * Fits the video inside the container while keeping its aspect ratio. For example, 1920x1080
     * in a 1000x1000 container gives scales 1.92 and 1.08; the larger one, 1.92, wins, so the
     * texture becomes 1000x563. Nothing happens until both sizes are known and one of them has
     * changed.
     */
    Runnable updateSurfaceRunnable = new Runnable() {
        public void run() {
            int viewWidth = videoContainer.getWidth();
            int viewHeight = videoContainer.getHeight();
            if (videoWidth != 0 && videoHeight != 0) {
                if (viewWidth != 0 && viewHeight != 0 && (lastWidth != videoWidth || lastHeight != videoHeight || lastViewHeight != viewHeight || lastViewWidth != viewWidth)) {
                    float scale1 = (float) videoWidth / (float) viewWidth;
                    float scale2 = (float) videoHeight / (float) viewHeight;
                    float scale = scale1 > scale2 ? scale1 : scale2;
                    int w = (int) Math.ceil(videoWidth / scale);
                    int h = (int) Math.ceil(videoHeight / scale);
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) textureView.getLayoutParams();
                    params.width = w;
                    params.height = h;
                    LogUtil.logError(TAG, "update surface view:" + w + "x" + h);
                    // The layout update is posted to handler, so it is applied there even when
                    // this runs directly from VideoSizeListener.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (videoContainer != null)
                                videoContainer.updateViewLayout(textureView, params);
                        }
                    });
                    lastWidth = videoWidth;
                    lastHeight = videoHeight;
                    lastViewWidth = viewWidth;
                    lastViewHeight = viewHeight;

                    // A non-refreshable float window with no controller showing puts the container
                    // into window move mode; any other case turns that mode off.
                    FloatWindow wnd = FloatWindowManager.getWindowOf(FVVideoWidget.this);
                    if (wnd != null && !wnd.isRefreshable() && !isControllerShown()) {
                        videoContainer.setWindowMoveMode(true);
                    } else
                        videoContainer.setWindowMoveMode(false);
                }
            }
        }
    };
    private String subtitlePath;
    private boolean subtitleEnabled;
    private SubtitleView subtitleView;
    private SubtitleConfig.Listener subtitleListener;
    private int ctrlBottomMargin = 0;
    /**
     * This no-op is the default. onSizeChanged invokes whatever listener is set here and passes it
     * the view's size, not the video's size.
     */
    private MediaPlayer.OnVideoSizeChangedListener sizeChangedListener = new MediaPlayer.OnVideoSizeChangedListener() {
        public void onVideoSizeChanged(MediaPlayer mediaplayer, int width, int height) {

        }
    };
    private boolean previewAnimEnabled = true;
    /**
     * When true, any single tap toggles playback, not just a tap while the center icon shows.
     */
    private boolean clickToPause = false;
    int status = VIDEO_STATUS_IDLE;
    /**
     * The position captured when playback starts or resumes; progressUpdater ticks quickly until
     * the player moves past it.
     */
    int pausePosition = 0;
    /**
     * Releases the wake lock. scheduleAutoHide runs it after 10 seconds, and stopKeepScreen
     * cancels it while acquiring the lock.
     */
    private Runnable wakeRunnable = new Runnable() {
        public void run() {
            ScreenUtils.releaseWakeLock();
        }
    };
    /**
     * Given to a CastMediaPlayer so that when that player is released, this widget is
     * force-stopped too.
     */
    private CastMediaPlayer.ReleaseCallback castListener = new CastMediaPlayer.ReleaseCallback() {
        @Override
        public void onRelease() {
            stopVideo(true);
        }
    };
    /**
     * This listener is static, so any widget can add or remove the same instance. On disconnect it
     * force-stops sCurrentWidget if that widget is playing through a cast player.
     */
    private static CastStateListener sPlaybackListener = new CastStateListener() {
        @Override
        public void onConnecting() {

        }

        @Override
        public void onConnected() {

        }

        @Override
        public void onDisconnected() {
            try {
                if (sCurrentWidget != null && sCurrentWidget.isCastPlayer())
                    sCurrentWidget.stopVideo(true);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };
    /**
     * These are built lazily by showNotification and dropped by cancelNotification.
     * updateNotification edits the views in place and posts the stored notification again.
     */
    RemoteViews notifyViews = null;
    Notification notification = null;
    boolean notificationShown = false;
    Bitmap notifyCover = null;
    /**
     * The last chosen speed label. It is reapplied to each newly prepared player that supports
     * speed, and again when a speed gesture ends.
     */
    private String playbackSpeed = "1.0X";
    /**
     * The widget kept playing after stopVideo while casting. The receiver's STOP action and the
     * cast disconnect use it, and releaseRunnable or STOP clears it.
     */
    public static FVVideoWidget sCurrentWidget;
    /**
     * A single static broadcast callback; registerActionReceiver returns early while one exists,
     * so the first widget to register handles the actions until releaseReceiver runs.
     */
    private static ReceiverCallback sReceiver;

    private boolean castingMode = false;

    public FVVideoWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        handler = new Handler();
    }

    /**
     * With longVideo set, 3,725,000 ms gives h=1, a remainder of 125,000 ms, 125 s, m=2 and s=5,
     * shown as 01:02:05. Otherwise 125,000 ms shows as 02:05. Minutes are not wrapped in the short
     * form, so 6,000 s shows as 100:00.
     */
    private String formatTime(int ms) {
        if (longVideo) {
            int h = ms / 3600000;
            ms = ms % 3600000;
            int m = ms / UPDATE_PROGRESS_INTERVAL;
            int s = m % 60;
            m /= 60;
            return String.format("%02d:%02d:%02d", h, m, s);
        }
        int s = ms / UPDATE_PROGRESS_INTERVAL;
        int m = s / 60;
        s %= 60;
        return String.format("%02d:%02d", m, s);
    }

    /**
     * isCasting reads castText's visibility, so the connect listener is added only while castText
     * is still hidden, before it is shown. While casting, the speed and float buttons are disabled
     * and the cast player gets the release callback.
     */
    private void setCasting(boolean casting) {
        if (casting) {
            if (!isCasting())
                CastManager2.getInstance().addConnectListener(sPlaybackListener);
            castText.setVisibility(VISIBLE);
            AndroidUtils.setViewEnabled(speedText, false);
            AndroidUtils.setViewEnabled(floatButton, false);
            if (player instanceof CastMediaPlayer) {
                ((CastMediaPlayer) player).setReleaseCallback(castListener);
            }
            updateCastText();
            castingMode = true;
        } else {
            castText.setVisibility(GONE);
            AndroidUtils.setViewEnabled(speedText, true);
            AndroidUtils.setViewEnabled(floatButton, true);
            CastManager2.getInstance().removeConnectListener(sPlaybackListener);
            if (player instanceof CastMediaPlayer) {
                ((CastMediaPlayer) player).setReleaseCallback(null);
            }
        }
    }

    /**
     * The spinner appears only if buffering lasts 2 seconds. Ending buffering cancels the pending
     * show and posts the hide, so short seeks never flash it.
     */
    private void setBuffering(boolean b) {
        if (b) {
            handler.postDelayed(showBufferingRunnable, 2000);
        } else {
            handler.removeCallbacks(showBufferingRunnable);
            handler.post(hideBufferingRunnable);
        }
    }

    /**
     * Needs both a player and a surface; when the surface is missing, onSurfaceTextureAvailable
     * calls this method again once status is INITIALIZED. If the player rejects the surface, the
     * start is abandoned.
     */
    private void startPlayback() {
        if (player == null || surface == null)
            return;
        if (!surfaceAttached) {
            surfaceAttached = true;
            try {
                player.setSurface(surface);
            } catch (IllegalArgumentException e) {
                return;
            }
        }
        final int totalTime = player.getDuration();
        playPauseButton.setImageResource(R.drawable.toolbar_pause);
        timeText.setText(formatTime(0));// 0:00
        lengthText.setText(formatTime(totalTime));
        // The texture is re-fitted before starting so the first frames use the current video and
        // container sizes.
        updateSurfaceRunnable.run();
        player.start();
        setStatus(VIDEO_STATUS_PLAYING);
        // Cancels any pending wake-lock release and acquires the lock for the length of playback.
        stopKeepScreen();
        // This sets the baseline that progressUpdater's fast 200 ms ticks compare against.
        pausePosition = player.getCurrentPosition();
        handler.postDelayed(progressUpdater, UPDATE_PROGRESS_INTERVAL_M);

        if (subtitleEnabled && subtitlePath != null) {
            subtitleView.start();
        }
    }

    /**
     * Removes the shared callback from FooActionReceiver and clears it, so the next
     * registerActionReceiver call installs a new one.
     */
    private static void releaseReceiver() {
        if (sReceiver == null) return;
        FooActionReceiver.removeListener(1, sReceiver);
        sReceiver = null;
    }

    /**
     * A new instance is set by each prepareVideo call. Player state is updated on the calling
     * thread, while the UI work is posted to handler.
     */
    class PreparedListener implements MediaPlayer.OnPreparedListener {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // Any pending buffering spinner is cancelled first, before the status moves on.
            setBuffering(false);
            if (player != null) {
                setStatus(VIDEO_STATUS_INITIALIZED);
                final int totalTime = player.getDuration();
                // 3600 * 1000 ms is one hour; reaching it switches formatTime to three fields for
                // both the length text and the seek text.
                longVideo = totalTime >= 3600 * UPDATE_PROGRESS_INTERVAL;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            playPauseButton.setImageResource(R.drawable.toolbar_pause);
                            timeText.setText(formatTime(0));// 0:00
                            lengthText.setText(formatTime(totalTime));
                            // The surface is set again before startPlayback, in case the listener
                            // ran before this prepare and attached it to a reset player.
                            try {
                                if (surface != null)
                                    player.setSurface(surface);
                            } catch (Exception e) {
                            }
                            startPlayback();
                            // The speed label is shown only for players that report speed support,
                            // and the last chosen speed is applied to the new player.
                            if (player.supportsPlaybackSpeed()) {
                                speedText.setVisibility(VISIBLE);
                                setSpeedText(playbackSpeed);
                                player.setSpeedText(playbackSpeed);
                            }

                            // The seek runs after startPlayback, and clearing startPos afterwards
                            // makes a later prepare in this widget start from zero.
                            if (startPos > 0) {
                                player.seekTo(startPos);
                                setStartPos(0);
                            }
                        } catch (Exception e) {
                        }
                    }
                });
                if (subtitlePath != null)
                    subtitleView.setMediaPlayer(player);

                // Only local videos in the main app take thumbnailSaved from the disk cache; in
                // every other case the flag keeps its last value.
                if (FooApp.isMainApp) {
                    if (PathUtils2.isLocalPath(videoPath))
                        thumbnailSaved = ImageLoader.isDiskCached(videoPath);
                }
            }
        }
    }

    public void play(String path, boolean autoPlay) {
        setVideo(path, autoPlay, false);

    }

    /**
     * auto=true clears the video size and posts prepareRunnable so the video plays at once.
     * auto=false shows the thumbnail, starts its preview and loads a cover image, then waits for a
     * tap. animating=true shows the controller for 4 seconds and skips the final hideController. A
     * null path only shows the center icon and the play button.
     */
    public void setVideo(final String path, final boolean auto, final boolean animating) {
        cancelNotification();
        // A prepare still queued for the previous path is dropped.
        FooApp.mainHandler.removeCallbacks(prepareRunnable);
        sizeLimitApplied = false;
        sizeLimitMode = 0;
        if (auto) {
            videoHeight = 0;
            videoWidth = 0;
        }
        if (path != null && auto) {
            thumbnail.setVisibility(INVISIBLE);
            if (previewController != null)
                previewController.stop();
            centerIcon.setVisibility(GONE);
        }
        if (previewAnimEnabled)
            previewController = new LocalVideoPreview(path, thumbnail, thumbnailBlur);
        if (path != null) {
            videoPath = path;
            // A release queued by an earlier stopVideo is cancelled, so it cannot tear down the
            // new video.
            FooApp.mainHandler.removeCallbacks(releaseRunnable);
            if (auto)
                FooApp.mainHandler.post(prepareRunnable);
            else {
                thumbnail.setVisibility(VISIBLE);
                if (previewController != null)
                    previewController.start();
                // The cover image is loaded from the item's own path when FileItem2 resolves one;
                // otherwise the given path is used.
                String p = path;
                try {
                    FileItem2 vi = FileItem2.create(path);
                    if (vi != null) {
                        String itemPath = vi.getPathOrDefault(path);
                        if (itemPath != null) {
                            p = itemPath;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                ImageLoader.loadImage(p, new ImageLoadRequest(thumbnail, ImageLoader.thumbWidth, ImageLoader.thumbHeight));
            }

            if (!auto) {
                centerIcon.setVisibility(VISIBLE);
            } else {
                centerIcon.setVisibility(GONE);
                if (animating) {
                    FooApp.mainHandler.removeCallbacks(hideControllerRunnable);
                    showController();
                    FooApp.mainHandler.postDelayed(hideControllerRunnable, 4000);
                }
            }
            playPauseButton.setVisibility(VISIBLE);
        } else {
            centerIcon.setVisibility(VISIBLE);
            playPauseButton.setVisibility(VISIBLE);
        }
        // These resets make progressUpdater read the duration again and updateSurfaceRunnable lay
        // the texture out again.
        duration = 0;
        lastHeight = 0;
        lastWidth = 0;

        textureView.setVisibility(VISIBLE);

        videoContainer.setBackgroundColor(Color.BLACK);
        timeText.setText("--:--");
        lengthText.setText("--:--");
        seekBar.setMax(100);
        seekBar.setProgress(0);
        if (!animating)
            hideController();
    }

    /**
     * The bottom margin from setCtrlBottomMargin is applied only when it differs from the current
     * one. While the widget is locked, only the lock button appears. Window move mode is always
     * switched off here.
     */
    public void showController() {
        if (!locked) {
            FrameLayout.LayoutParams params1 = (FrameLayout.LayoutParams) controllerContainer.getLayoutParams();
            if (params1.bottomMargin != ctrlBottomMargin) {
                params1.bottomMargin = ctrlBottomMargin;
                updateViewLayout(controllerContainer, params1);
            }
            controllerContainer.setVisibility(VISIBLE);
        }
        AndroidUtils.setVisibilitySafe(lockButton, View.VISIBLE);
        videoContainer.setWindowMoveMode(false);
    }

    /**
     * Synchronized with cancelNotification, and returns at once while a notification object
     * exists, so repeated stopVideo calls do not rebuild it. When casting, the device name is
     * shown under the title.
     */
    public synchronized void showNotification() {
        if (notification != null)
            return;
        if (notifyViews == null) {
            notifyViews = new RemoteViews(context.getPackageName(), R.layout.video_notification);
        }
        updateNotifyCover();
        notifyViews.setTextViewText(R.id.video_widget_notify_title, getTitle() != null ? getTitle() : "");
        notifyViews.setTextColor(R.id.video_widget_notify_title, NotificationUtils.getStyle().titleColor);

        if (isCasting()) {
            CastDeviceInfo mediaStatus = CastManager2.getInstance().getMediaStatus();
            if (mediaStatus != null)
                notifyViews.setTextViewText(R.id.video_widget_notify_title_desc,
                        ResourceUtil.getString(StringResources.cast_to) + ":" + mediaStatus.getName());
        } else {
            notifyViews.setViewVisibility(R.id.video_widget_notify_title_desc, View.GONE);
        }
        notifyViews.setImageViewResource(R.id.video_widget_notify_pause, R.drawable.toolbar_pause);
        notifyViews.setImageViewResource(R.id.video_widget_notify_close, R.drawable.toolbar_close);
        // FLAG_MUTABLE is added from Android 12 (S), which requires each PendingIntent to state
        // its mutability. Each broadcast uses request code 0, and the intents stay distinct
        // because their actions differ.
        int flags = (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0) | PendingIntent.FLAG_UPDATE_CURRENT;
        BroadcastIntent broadcast = new BroadcastIntent("com.galnono.android.intent.TOGGLE_VIDEO");
        PendingIntent toggleIntent = PendingIntent.getBroadcast(context, 0, broadcast, flags);
        NotificationUtils.setClickAction(notifyViews, R.id.video_widget_notify_pause, toggleIntent, true);
        broadcast = new BroadcastIntent("com.galnono.android.intent.STOP_VIDEO");
        PendingIntent clickIntent = PendingIntent.getBroadcast(context, 0, broadcast, flags);
        NotificationUtils.setClickAction(notifyViews, R.id.video_widget_notify_close, clickIntent, true);


        Notification.Builder ut = new Notification.Builder(context);
        ut.setContent(notifyViews);
        ut.setOngoing(true);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationWrapper.attachChannel(notificationManager, NOTIFICATION_ID, null, ut);

        // the open action does not update an existing pending intent
        flags &= (~PendingIntent.FLAG_UPDATE_CURRENT);
        broadcast = new BroadcastIntent("com.galnono.android.intent.OPEN_VIDEO");
        clickIntent = PendingIntent.getBroadcast(context, 0, broadcast, flags);

        NotificationUtils.setClickAction(notifyViews, R.id.v_fv_notification, clickIntent, true);

        ut.setSmallIcon(R.drawable.foo_icon);
        ut.setPriority(Notification.PRIORITY_MIN);
        notification = ut.build();

        // When the notifier can attach the notification to a foreground service, notify is
        // skipped. notificationShown then tells cancelNotification to demote instead of cancel.
        notificationShown = ForegroundNotifier.promoteToForeground(NOTIFICATION_ID, notification);
        if (notificationShown) return;

        LogUtil.logError("EEE", "show video notification");
        try {
            notificationManager.notify(NOTIFICATION_ID, notification);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Refreshes the existing RemoteViews in place and posts the stored Notification again under
     * the same id; when no views have been built, only the item data is updated.
     */
    public void updateNotification() {
        if (notifyViews != null) {
            notifyViews.setImageViewResource(R.id.video_widget_notify_pause, isPaused() ? R.drawable.toolbar_play : R.drawable.toolbar_pause);
            updateNotifyCover();
            notifyViews.setTextViewText(R.id.video_widget_notify_title, getTitle() != null ? getTitle() : "");
            if (isCasting()) {
                CastDeviceInfo mediaStatus = CastManager2.getInstance().getMediaStatus();
                if (mediaStatus != null)
                    notifyViews.setTextViewText(R.id.video_widget_notify_title_desc,
                            ResourceUtil.getString(StringResources.cast_to) + ":" + mediaStatus.getName());
            } else {
                notifyViews.setViewVisibility(R.id.video_widget_notify_title_desc, View.GONE);
            }
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            try {
                notificationManager.notify(NOTIFICATION_ID, notification);
            } catch (Exception e) {

            }
        }
        FooApp.WebWidgetHelper.setItemData(502, null);
    }

    /**
     * The first cover loaded successfully is cached in notifyCover and reused on later calls. A
     * failed or null load falls back to the app icon, and the load is retried on the next call.
     */
    private void updateNotifyCover() {
        if (notifyViews != null) {
            Bitmap b = notifyCover;
            if (b == null) {
                try {
                    FileItem2 info;
                    info = FileItem2.create(getCurrentPath());
                    b = notifyCover = com.nostra13.universalimageloader.core.ImageLoader.getInstance().loadImageSync(info.getPathOrDefault(info.getIdentifier()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (b == null) {
                b = ResourceUtil.getBitmap(R.drawable.foo_icon);
            }
            notifyViews.setImageViewBitmap(R.id.video_widget_notify_cover, b);
        }
    }

    /**
     * Clearing notifyViews and notification lets the next showNotification build everything
     * afresh; each call logs the cancellation.
     */
    public synchronized void cancelNotification() {
        if (notificationShown) {
            notificationShown = false;
            ForegroundNotifier.demoteFromForeground();
        } else {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            try {
                notificationManager.cancel(NOTIFICATION_ID);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        notifyViews = null;
        notification = null;
        LogUtil.logError("EEE", "cancel video notification");
    }

    /**
     * Restarts a 10-second timer (10 * 1000 ms) that releases the wake lock. It is called on
     * pause, error, completion and the end of a release.
     */
    private void scheduleAutoHide() {
        FooApp.mainHandler.removeCallbacks(wakeRunnable);
        FooApp.mainHandler.postDelayed(wakeRunnable, 10 * UPDATE_PROGRESS_INTERVAL);
    }

    public boolean isControllerShown() {
        return controllerContainer.getVisibility() == VISIBLE;
    }

    public void setThumbnail(Bitmap bmp) {
        thumbnail.setImageBitmap(bmp);
        thumbnail.setVisibility(VISIBLE);
    }

    public void setCastMode(boolean castMode) {
        castingMode = castMode;
    }

    public void setSizeLimitEnabled(boolean enabled) {
        sizeLimitEnabled = enabled;
    }

    public void setNextEnabled(boolean enable) {
        AndroidUtils.setImageEnabled(nextButton, enable);
    }

    public void setPrevEnabled(boolean enable) {
        AndroidUtils.setImageEnabled(previousButton, enable);
    }

    /**
     * Only enabling has an effect: gesture handlers installed by initSettingViews are not removed
     * by passing false.
     */
    public void enableSettings(boolean enable) {
        if (enable) {
            initSettingViews();
        }
    }

    public void release() {
        stopVideo(false);
    }

    /**
     * Release is posted when force is set, when the cast player was taken over by another one, or when not in casting
     * mode and the player is not a playing cast player. Otherwise playback continues, with the
     * receiver and notification registered. Brightness saved before the first swipe is restored in
     * both cases.
     */
    public void stopVideo(boolean force) {
        centerIcon.setVisibility(GONE);
        FooApp.mainHandler.removeCallbacks(prepareRunnable);
        FooApp.mainHandler.removeCallbacks(releaseRunnable);

        // keeps playing in the background only while casting
        if (!castingMode && (!isCastPlayer() || !isPlaying()) || isCastBusy() || force) {
            // The release is posted instead of run inline, so a resume or a new setVideo can still
            // cancel it through removeCallbacks.
            FooApp.mainHandler.post(releaseRunnable);
        } else {
            // Registering the receiver and showing the notification let the notification's buttons
            // pause, resume or stop this widget.
            sCurrentWidget = this;
            registerActionReceiver();
            showNotification();
            FooApp.WebWidgetHelper.setItemData(501, null);
        }
        // The float window content is cleared in both branches, and the size-limit state is reset
        // so the next video's first size can apply a limiter again.
        FloatWindow wnd = FloatWindowManager.getWindowOf(this);
        if (wnd != null)
            wnd.clearContent();
        sizeLimitApplied = false;
        sizeLimitMode = 0;

        if (this.brightnessChanged) {
            setBrightness(savedBrightness);
            brightnessChanged = false;
        }
    }

    private void setSpeedText(String space) {
        speedText.setText(space);
    }

    /**
     * With auto on, the float window gravity follows the current video shape once both sizes are
     * known: 2 when wider than tall, otherwise 1. VideoSizeListener repeats this for later size
     * changes. Turning auto off with force clears the window content.
     */
    public void setAutoOrientation(boolean auto, boolean force) {
        autoOrientation = auto;
        if (auto) {
            FooApp.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    final FloatWindow wnd = FloatWindowManager.getWindowOf(FVVideoWidget.this);
                    if (wnd != null) {
                        if (videoWidth > 0 && videoHeight > 0) {
                            wnd.setWindowGravity(videoWidth > videoHeight ? 2 : 1);
                        }

                    }
                }
            });
        } else if (force) {
            FooApp.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    final FloatWindow wnd = FloatWindowManager.getWindowOf(FVVideoWidget.this);
                    if (wnd != null) {
                        wnd.clearContent();
                    }
                }
            });
        }
    }

    /**
     * While casting, the controller is never hidden. Otherwise, a non-refreshable float window is
     * switched into window move mode.
     */
    public void hideController() {
        if (isCasting()) {
            return;
        }

        AndroidUtils.setVisibilitySafe(controllerContainer, View.GONE);
        AndroidUtils.setVisibilitySafe(lockButton, View.GONE);
        FloatWindow wnd = FloatWindowManager.getWindowOf(this);
        if (wnd != null && !wnd.isRefreshable()) {
            videoContainer.setWindowMoveMode(true);
        }
    }

    public void hideVideoView() {
        AndroidUtils.setVisibilitySafe(textureView, View.GONE);
    }

    /**
     * viewInitialized makes repeated calls return at once. This method has to run before setVideo,
     * play or any control is used, since those read the views it finds.
     */
    public void initViews() {
        if (viewInitialized)
            return;
        viewInitialized = true;
        textureView = findViewById(R.id.foo_widget_video_view);
        textureView.setSurfaceTextureListener(surfaceListener);
        textureView.setOpaque(false);
        centerIcon = findViewById(R.id.foo_widget_video_icon);
        thumbnail = findViewById(R.id.iv_video_thumbnail);
        thumbnailBlur = findViewById(R.id.iv_video_thumbnail_bc);
        lockButton = findViewById(R.id.foo_widget_video_lock);
        lockButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                locked = !locked;
                lockButton.setImageResource(locked ? R.drawable.video_lock : R.drawable.video_unlock);
            }
        });

        controllerContainer = findViewById(R.id.foo_widget_video_controller_container);
        actionsContainer = findViewById(R.id.foo_widget_video_controller_actions_container);
        playPauseButton = findViewById(R.id.foo_widget_video_controller);
        playPauseButton.setColorFilter(ResourceUtil.getColor2(R.color.filter_video_ctrl_icon));

        videoContainer = findViewById(R.id.foo_widget_video_content_container);
        seekBar = findViewById(R.id.foo_widget_video_progress);
        timeText = findViewById(R.id.foo_widget_video_time);
        lengthText = findViewById(R.id.foo_widget_video_length);

        loadingProgress = findViewById(R.id.load_progress);
        // Play/pause by status: INITIALIZED or PAUSED starts, PLAYING pauses, and COMPLETE
        // prepares the same path again. Without a player, only IDLE prepares, on a new thread.
        // Taps in PREPARING or ERROR do nothing.
        final OnClickListener playClickListener = new OnClickListener() {
            public void onClick(View v) {
                if (player != null) {
                    if (status == VIDEO_STATUS_INITIALIZED || status == VIDEO_STATUS_PAUSED) {
                        setStatus(VIDEO_STATUS_PLAYING);
                        if (textureView.getVisibility() != VISIBLE)
                            textureView.setVisibility(VISIBLE);
                        player.start();
                        stopKeepScreen();
                        playPauseButton.setImageResource(R.drawable.toolbar_pause);
                        centerIcon.setVisibility(GONE);
                        handler.post(progressUpdater);
                    } else if (status == VIDEO_STATUS_PLAYING) {
                        setStatus(VIDEO_STATUS_PAUSED);
                        player.pause();
                        scheduleAutoHide();
                        playPauseButton.setImageResource(R.drawable.toolbar_play);
                        centerIcon.setVisibility(VISIBLE);
                    } else if (status == VIDEO_STATUS_COMPLETE) {
                        setVideo(videoPath, true, false);
                        centerIcon.setVisibility(VISIBLE);
                    }
                } else if (status == VIDEO_STATUS_IDLE) {
                    thumbnail.setVisibility(INVISIBLE);
                    if (previewController != null)
                        previewController.stop();
                    centerIcon.setVisibility(GONE);
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                setStatus(VIDEO_STATUS_PREPARING);
                                prepareVideo(videoPath);
                            } catch (Exception e) {

                            }
                        }
                    }.start();
                }
            }
        };

        playPauseButton.setOnClickListener(playClickListener);

        videoContainer.setOnClickListener(new ActionListener() {
            @Override
            public void onDoubleClick() {
                // A double tap always toggles playback, whatever the center icon shows.
                playClickListener.onClick(centerIcon);
            }

            @Override
            public void onSingleClick(View v) {
                LogUtil.logError(TAG, "container onClicked");
                // A visible center icon, which shows when the video is paused, completed or not
                // started, or clickToPause makes a single tap toggle playback as well.
                if (centerIcon.getVisibility() == VISIBLE || clickToPause) {
                    playClickListener.onClick(centerIcon);
                }
                if (videoClickListener != null) {
                    videoClickListener.onClick(videoContainer);
                } else {
                    // Without a custom listener, a tap toggles the controller; showing it arms a
                    // 3-second auto-hide, and hiding it cancels that timer.
                    if (controllerContainer.getVisibility() == VISIBLE) {
                        hideController();
                        FooApp.mainHandler.removeCallbacks(hideControllerRunnable);
                    } else {
                        FooApp.mainHandler.removeCallbacks(hideControllerRunnable);
                        showController();
                        FooApp.mainHandler.postDelayed(hideControllerRunnable, 3000);
                    }
                }
            }

        });
        controllerContainer.setClickable(true);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                // Progress is in seconds and is multiplied back to ms for display, so 75 shows as
                // 01:15.
                if (sb.getMax() > 0) {
                    int currentProgress = progress * UPDATE_PROGRESS_INTERVAL;
                    timeText.setText(formatTime(currentProgress));
                }
            }

            public void onStartTrackingTouch(SeekBar sb) {
                // While seeking is set, progressUpdater leaves the bar alone and
                // hideControllerRunnable keeps waiting.
                seeking = true;
            }

            public void onStopTrackingTouch(SeekBar sb) {
                seeking = false;
                if (player != null) {
                    // After completion the player has been reset, so the thumb snaps back to the
                    // end instead of seeking.
                    if (status == VIDEO_STATUS_COMPLETE) {
                        seekBar.setProgress(seekBar.getMax());
                        return;
                    }
                    int p = sb.getProgress();
                    try {
                        if (player.getDuration() > 0) {
                            // The spinner appears only if the seek takes 2 seconds; the
                            // seek-complete listener from prepareVideo hides it.
                            setBuffering(true);
                            player.seekTo(p * UPDATE_PROGRESS_INTERVAL);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        initSubtitle();
        initSpeedButton();
        initFloatButton();
        initPrevNext();
        findCastTextView();
    }

    private void findCastTextView() {
        castText = findViewById(R.id.cast_text);
    }

    public List<AbstractPlayer.TrackInfo> getAudioTrackInfo() {
        // Returns an empty list, never null, when there is no player or the player fails to report
        // tracks.
        List<AbstractPlayer.TrackInfo> trackList = new ArrayList<>();
        AbstractPlayer.TrackInfo[] info = getTrackInfo();
        if (info != null)
            for (AbstractPlayer.TrackInfo track : info) {
                // 2 is the audio track type
                if (track.trackType == 2) {
                    trackList.add(track);
                }
            }
        return trackList;
    }


    @Override
    public String getCurrentPath() {
        return videoPath;
    }

    public int getCurrentPlayingStatus() {
        return status;
    }

    public long getCurrentPosition() {
        // Returns 0 unless the widget is playing or paused, so the player is never queried while
        // it is being prepared or after a reset.
        if (!(isPlaying() || isPaused())) return 0;
        return player.getCurrentPosition();
    }

    /**
     * While playing, this fills the cached duration if it is still 0; otherwise it returns the
     * cached value, which setVideo resets to 0.
     */
    public long getDuration() {
        if (duration == 0 && isPlaying()) {
            duration = player.getDuration();
        }
        return duration;
    }

    public String getParentPath() {
        return parentPath;
    }

    @Override
    public String getTitle() {
        return PathUtils2.getName(videoPath);
    }


    /**
     * Every transition updates the play button's label, passes the old and new values to
     * statusListener and refreshes the notification. Entering PLAYING hides the thumbnail and,
     * unless casting, broadcasts an intent to pause music.
     */
    private void setStatus(int newStatus) {
        int prev = status;
        status = newStatus;
        if (newStatus == VIDEO_STATUS_PLAYING) {
            thumbnail.setVisibility(INVISIBLE);
            if (!isCasting())
                FooApp.context.sendBroadcast(new BroadcastIntent("com.galnono.android.intent.PAUSE_MUSIC"));
            playPauseButton.setDrawText(ResourceUtil.getString(StringResources.action_pause));
        } else {
            playPauseButton.setDrawText(ResourceUtil.getString(StringResources.action_play));
        }

        if (statusListener != null) {
            statusListener.onStatusChanged(prev, newStatus);
        }
        FooApp.WebWidgetHelper.setItemData(502, null);
        updateNotification();
    }

    /**
     * This is derived from castText's visibility, which setCasting toggles, not from castingMode.
     */
    private boolean isCasting() {
        return castText.getVisibility() == VISIBLE;
    }

    @Override
    public int getType() {
        return 0;
    }

    public String getVideo() {
        return videoPath;
    }

    public boolean isCastPlayer() {
        return player != null && player instanceof CastMediaPlayer;
    }

    /**
     * True when the cast player reports that it was released; stopVideo then releases this widget
     * even in casting mode.
     */
    public boolean isCastBusy() {
        return isCastPlayer() && ((CastMediaPlayer) player).isReleased();
    }

    @Override
    public boolean isPlaying() {
        return status == VIDEO_STATUS_PLAYING;
    }

    public boolean isLocked() {
        return locked;
    }

    /** While locked, showController brings up only the lock button, so the host keeps its bars hidden too. */
    public boolean isImmersiveMode() {
        return locked;
    }

    public boolean isPaused() {
        return status == VIDEO_STATUS_PAUSED;
    }

    public boolean isPreparing() {
        return status == VIDEO_STATUS_PREPARING;
    }

    /**
     * True for INITIALIZED, PLAYING, PAUSED, COMPLETE and ERROR; only IDLE and PREPARING return
     * false.
     */
    public boolean isStarted() {
        return status >= VIDEO_STATUS_INITIALIZED && status != VIDEO_STATUS_PREPARING;
    }

    public boolean isSeeking() {
        return seeking;
    }

    @Override
    public void onDestroy() {
        // The subtitle listener added in initSubtitle is unregistered before the non-forced stop.
        if (previewController != null)
            previewController.reset();
        SubtitleConfig.getInstance().removeListener(subtitleListener);
        release();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        LogUtil.logError(TAG, "video widget onSizeChange: " + w + "x" + h);
        super.onSizeChanged(w, h, oldw, oldh);

        MediaPlayer mediaPlayer = null;
        if (player instanceof SystemMediaPlayer)
            mediaPlayer = ((SystemMediaPlayer) player).getMediaPlayer();
        if (sizeChangedListener != null) {
            sizeChangedListener.onVideoSizeChanged(mediaPlayer, w, h);
        }
        FooApp.mainHandler.post(updateSurfaceRunnable);
    }

    /**
     * View.isShown is true only when the lock button and every ancestor are visible and the view
     * is attached.
     */
    public boolean isViewShown() {
        return lockButton.isShown();
    }


    /**
     * Debounces layout: only the last configuration change within 200 ms triggers a relayout.
     */
    public void onConfigChange(Configuration newConfig) {
        FooApp.mainHandler.removeCallbacks(updateSurfaceRunnable);
        FooApp.mainHandler.postDelayed(updateSurfaceRunnable, 200);
    }

    public void pause() {
        // Does nothing unless the widget is playing; it pauses any subtitle and arms the wake-lock
        // release timer.
        if (player == null || status != VIDEO_STATUS_PLAYING) {
            return;
        }
        if (player != null)
            player.pause();
        scheduleAutoHide();
        playPauseButton.setImageResource(R.drawable.toolbar_play);
        centerIcon.setVisibility(VISIBLE);
        setStatus(VIDEO_STATUS_PAUSED);
        if (subtitlePath != null)
            subtitleView.pause();
    }

    public void setClickToPause(boolean v) {
        clickToPause = v;
    }

    public void setCtrlBottomMargin(int margin) {
        ctrlBottomMargin = margin;
    }

    public void setOnSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener l) {
        sizeChangedListener = l;
    }

    public interface StatusChangedListener {
        void onStatusChanged(int prev, int status);
    }

    private StatusChangedListener statusListener = null;

    public void setOnStatusChangedListener(StatusChangedListener l) {
        statusListener = l;
    }

    public void setOnVideoPreNextListener(VideoPreNextListener listener) {
        videoPreNextListener = listener;
    }

    public void setParentPath(String path) {
        parentPath = path;
    }

    public void setPlayActionbarVisible(boolean showPlay) {
        actionsContainer.setVisibility(showPlay ? View.VISIBLE : View.GONE);
    }

    /**
     * The old player is reset before it is replaced, and the new player's class decides whether
     * the casting UI is on.
     */
    public void setPlayer(AbstractPlayer newPlayer) {
        try {
            if (player != null)
                player.reset();
        } catch (Exception e) {
            e.printStackTrace();
        }
        player = newPlayer;
        setCasting(newPlayer != null && newPlayer instanceof CastMediaPlayer);
    }

    public void setPreviewAnim(boolean b) {
        previewAnimEnabled = b;
    }

    public void setStartPos(int pos) {
        startPos = pos;
    }

    public void setVideoClickListener(View.OnClickListener listener) {
        videoClickListener = listener;
    }

    public void setVideoCompleteListener(VideoCompleteListener l) {
        completeListener = l;
    }

    public boolean isPlayerNull() {
        return player == null;
    }

    /**
     * Queues prepareRunnable for the current videoPath, as setVideo does when auto is true.
     */
    public void postPrepare() {
        FooApp.mainHandler.post(prepareRunnable);
    }

    /**
     * If the texture was hidden, it is shown first and the resume waits 200 ms; otherwise it runs
     * at once. The resume is dropped if status has left PAUSED by then.
     */
    public void resume() {
        Runnable rs = new Runnable() {
            public void run() {
                if (status != VIDEO_STATUS_PAUSED)
                    return;
                if (player != null) {
                    // The position read before start is sought to again after start, and a failing
                    // seek is ignored.
                    long pos = player.getCurrentPosition();
                    player.start();
                    try {
                        player.seekTo((int) pos);
                    } catch (Exception e) {
                    }
                }

                stopKeepScreen();

                pausePosition = player.getCurrentPosition();
                handler.post(progressUpdater);
                playPauseButton.setImageResource(R.drawable.toolbar_pause);
                centerIcon.setVisibility(GONE);
                setStatus(VIDEO_STATUS_PLAYING);
                if (subtitlePath != null)
                    subtitleView.resume();
            }
        };
        if (textureView.getVisibility() != VISIBLE) {
            textureView.setVisibility(VISIBLE);
            FooApp.mainHandler.postDelayed(rs, 200);
        } else {
            rs.run();
        }
    }

    /**
     * Clamps pos to the duration and moves the bar with progressUpdater's round-up, so 61,500 ms
     * lands on second 62. Returns false when the player is not started, there is no player, or the
     * duration is unknown.
     */
    public boolean seekTo(int pos) {
        if (isStarted()) {
            if (player != null) {
                int total = player.getDuration();
                if (total <= 0)
                    return false;
                if (pos > total)
                    pos = total;
                player.seekTo(pos);
                if (seekBar != null)
                    seekBar.setProgress(pos / UPDATE_PROGRESS_INTERVAL + (pos % UPDATE_PROGRESS_INTERVAL > 0 ? 1 : 0));
                return true;
            }
        }
        return false;
    }

    /**
     * The value goes to the player's selectTrack, and nothing happens without a player.
     */
    public void setVolumeLevel(int volume) {
        if (player == null) return;

        player.selectTrack(volume);
    }

    /**
     * Reads the subtitle enable flag, color and size from settings, then listens for live changes.
     * A selected subtitle is applied only while subtitles are enabled and its path differs from
     * the current one; the view is then bound to the current player and started.
     */
    private void initSubtitle() {
        subtitleView = findViewById(R.id.subtitle);
        subtitleEnabled = AppSettings2.getInstance().getBoolean("subtitle_enable", true);
        if (subtitleEnabled) {
            subtitleView.setVisibility(subtitleEnabled ? View.VISIBLE : View.GONE);
            subtitleView.setTextColor(AppSettings2.getInstance().getIntPref("subtitle_color", Color.WHITE));
            subtitleView.setTextSize(AppSettings2.getInstance().getIntPref("subtitle_size", 18));
        }
        SubtitleConfig.getInstance().addListener(subtitleListener = new SubtitleConfig.Listener() {
            @Override
            public void onEnableChanged(boolean enable) {
                subtitleEnabled = enable;
                subtitleView.setVisibility(enable ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onSubtitleSelected(String id) {
                if (subtitleEnabled && (subtitlePath == null || !subtitlePath.equals(id))) {
                    subtitlePath = id;
                    subtitleView.setSubtitlePath(subtitlePath);
                    subtitleView.setMediaPlayer(player);
                    subtitleView.start();
                    SubtitleConfig.getInstance().setPath(subtitlePath);
                }
            }

            @Override
            public void onTextSizeChanged(int fontSize) {
                subtitleView.setTextSize(fontSize);
            }

            @Override
            public void onTextColorChanged(int color) {
                subtitleView.setTextColor(color);
            }
        });
    }

    MenuImageView floatButton;

    /**
     * A tap first asks for permission when the checker reports it unavailable; otherwise it
     * resumes the float window and refreshes the icon.
     */
    private void initFloatButton() {
        floatButton = findViewById(R.id.foo_widget_video_float);
        floatButton.setColorFilter(Color.WHITE);
        floatButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FloatWindow wnd = FloatWindowManager.getWindowOf(FVVideoWidget.this);
                if (FooApp.permissionChecker != null && !FooApp.permissionChecker.checkAvailable(getContext())) {
                    FooApp.permissionChecker.checkPermission(getContext());
                } else if (wnd != null) {
                    wnd.notifyResumed();
                    updateFloatButton();
                }
            }
        });
        // The button is made visible only in the main app; elsewhere it keeps its layout
        // visibility.
        if (FooApp.isMainApp) AndroidUtils.setVisibilitySafe(floatButton, View.VISIBLE);
        updateFloatButton();
    }

    /**
     * The label stays hidden until a prepared player reports speed support. A tap lists the
     * player's speed options with the current label checked, and a pick updates the player, the
     * label and playbackSpeed.
     */
    private void initSpeedButton() {
        speedText = findViewById(R.id.foo_widget_video_speed);
        speedText.setVisibility(GONE);
        speedText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (player == null) return;
                final ChoiceDialog dialog = new ChoiceDialog(context, FloatWindowManager.getUICreatorOf(v));
                final List<String> speeds = (List<String>) player.getSpeedOptions();
                dialog.setSingleChoiceItems(speeds, speeds.indexOf(player.getSpeedText()), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog2, int which) {
                        dialog.dismiss();
                        playbackSpeed = speeds.get(which);
                        player.setSpeedText(playbackSpeed);
                        setSpeedText(playbackSpeed);
                    }
                });
                dialog.show();
            }
        });
    }

    /**
     * Both buttons forward to videoPreNextListener, so setOnVideoPreNextListener must be called
     * before they can be tapped.
     */
    private void initPrevNext() {
        previousButton = findViewById(R.id.iv_play_previous);
        previousButton.setColorFilter(Color.WHITE);
        if (previousButton != null)
            previousButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    videoPreNextListener.onPrevious();

                }
            });

        nextButton = findViewById(R.id.iv_play_next);
        nextButton.setColorFilter(Color.WHITE);
        if (nextButton != null)
            nextButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    videoPreNextListener.onNext();
                }
            });
    }

    /**
     * The icon and label follow the video_fullscreen setting, which defaults to true.
     */
    private void updateFloatButton() {
        if (AppSettings2.getInstance().getBoolean("video_fullscreen", true)) {
            floatButton.setImageResource(R.drawable.toolbar_float_window);
            floatButton.setDrawText(ResourceUtil.getString(StringResources.freeform));
        } else {
            floatButton.setImageResource(R.drawable.toolbar_fullscreen);
            floatButton.setDrawText(ResourceUtil.getString(StringResources.menu_fullscreen));
        }
    }

    public interface VideoPreNextListener {
        void onNext();

        void onPrevious();
    }

    public interface VideoCompleteListener {
        void onComplete();
    }

    private void updateCastText() {
        CastDeviceInfo mediaStatus = CastManager2.getInstance().getMediaStatus();
        if (mediaStatus != null)
            castText.setText(ResourceUtil.getString(StringResources.cast_to) + ": " + mediaStatus.getName());
    }

    public AbstractPlayer.TrackInfo[] getTrackInfo() {
        try {
            if (player == null)
                return null;
            return player.getTrackInfo();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Holds the brightness from before the first left swipe; stopVideo restores it while
     * brightnessChanged is set.
     */
    float savedBrightness = -1f;
    boolean brightnessChanged = false;
    /**
     * The accumulated swipe seek position in ms; -1 means no seek gesture is in progress.
     */
    int seekTarget = -1;

    /**
     * Installs the container's gesture handlers: a horizontal swipe moves a seek target, a right
     * swipe changes the music volume, a left swipe changes brightness and a long press steps the
     * speed. At gesture end the overlay is hidden and the seek is applied.
     */
    private void initSettingViews() {
        try {
            settingLayout = findViewById(R.id.foo_widget_video_setting_layout);
            settingIcon = findViewById(R.id.foo_widget_video_setting_image);
            settingValue = findViewById(R.id.foo_widget_video_setting_value);

            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            brightnessChanged = false;

            videoContainer.setOnVideoSettingListener(new FVVideoWidgetVideoContainer.OnVideoSettingListener() {
                @Override
                public void onHorizontalSwipe(boolean direction) {
                    try {
                        if (!locked && (status == VIDEO_STATUS_INITIALIZED || status == VIDEO_STATUS_PLAYING || status == VIDEO_STATUS_PAUSED)) {
                            settingLayout.setVisibility(View.VISIBLE);
                            settingIcon.setImageResource(direction ? R.drawable.video_forward : R.drawable.video_backward);

                            // The first step starts from the playback position, and later steps
                            // build on the target, so the player seeks only once, at gesture end.
                            if (seekTarget < 0) {
                                seekTarget = player.getCurrentPosition();
                            }
                            int target = seekTarget;

                            int total = player.getDuration();
                            if (total > 0) {
                                int offset;
                                // The step size depends on length: 500 ms under 20 s, 1 s under 60
                                // s, otherwise 3 s. For example, going back from 2,000 ms in a 90
                                // s video gives -1,000, which clamps to 0.
                                if (total < 20000)
                                    offset = 500;
                                else if (total < 60000)
                                    offset = 1000;
                                else offset = 3000;
                                if (direction) {
                                    target += offset;
                                    if (target >= total) target = total;
                                } else {
                                    target -= offset;
                                    if (target < 0) target = 0;

                                }
                                seekTarget = target;
                                settingValue.setText(formatTime(seekTarget));
                                LogUtil.logError(TAG, "onSeekSetting " + seekTarget);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onRightSwipe(boolean direction) {
                    try {
                        if (!locked) {
                            settingLayout.setVisibility(View.VISIBLE);
                            settingIcon.setImageResource(R.drawable.video_volume);
                            // Each callback moves the volume one step, within 0..maxVolume; for
                            // example, 7 of 15 shows 46%.
                            int cur = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                            if (direction) {
                                if (cur < maxVolume)
                                    cur++;
                            } else {
                                if (cur > 0)
                                    cur--;
                            }
                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, cur, 0);
                            settingValue.setText((cur * 100 / maxVolume) + "%");
                            LogUtil.logError(TAG, "onVolumnSetting " + cur);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                }

                @Override
                public void onGestureEnd(int type) {
                    settingLayout.setVisibility(View.GONE);
                    // The seek runs only if a horizontal swipe set a target and the status allows
                    // seeking; the target is cleared either way.
                    if (seekTarget >= 0 && (status == VIDEO_STATUS_PLAYING || status == VIDEO_STATUS_PAUSED || status == VIDEO_STATUS_INITIALIZED)) {
                        seekTo(seekTarget);
                    }

                    seekTarget = -1;

                    // 3 ends a speed gesture
                    if (type == 3) {
                        setSpeedText(playbackSpeed);
                        player.setSpeedText(playbackSpeed);
                    }
                }

                @Override
                public void onLongPress() {
                    // Each long press advances to the player's next speed and shows it in the
                    // overlay; onGestureEnd with type 3 puts playbackSpeed back, so this speed
                    // lasts only until that call.
                    if (!(player != null && player.supportsPlaybackSpeed())) return;

                    if (status != VIDEO_STATUS_INITIALIZED && status != VIDEO_STATUS_PLAYING && status != VIDEO_STATUS_PAUSED)
                        return;
                    settingLayout.setVisibility(View.VISIBLE);
                    settingIcon.setImageResource(R.drawable.video_forward);
                    String speed = player.nextSpeed();
                    settingValue.setText(speed);

                    setSpeedText(speed);
                    player.setSpeedText(speed);
                }

                @Override
                public void onLeftSwipe(boolean direction) {
                    try {
                        if (!locked) {
                            // A zero or unreadable brightness starts from 0.5. Each step is 0.03,
                            // kept within 0.01..1, so 0.5 raised once gives 0.53.
                            float cur = getBrightness();
                            // Only the value from before the first change is saved, so many swipes
                            // still restore the original brightness.
                            if (!brightnessChanged) {
                                savedBrightness = cur;
                            }
                            settingLayout.setVisibility(View.VISIBLE);
                            settingIcon.setImageResource(R.drawable.video_light);
                            if (cur <= 0)
                                cur = 0.5f;
                            if (cur < 0.01f) cur = 0.01f;
                            if (direction) {
                                cur += 0.03;
                                if (cur >= 1) cur = 1;
                            } else {
                                cur -= 0.03;
                                if (cur < 0) cur = 0.01f;
                            }
                            setBrightness(cur);
                            settingValue.setText((int) (cur * 100) + "%");
                            brightnessChanged = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the system setting when ScreenUtils says so, otherwise the float window's own
     * brightness.
     */
    private float getBrightness() {

        if (ScreenUtils.useSystemBrightness()) {
            return getSystemBrightness();
        }

        return FloatWindowManager.getWindowOf(this).getWindowBrightness();
    }

    /**
     * Maps the 0..255 system value to 0..1, so 128 gives about 0.5. It returns 0 when the setting
     * cannot be read, and onLeftSwipe treats that as 0.5.
     */
    private float getSystemBrightness() {
        int curBrightness = 0;
        try {
            curBrightness = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
        return curBrightness / 255f;
    }

    private void stopKeepScreen() {
        FooApp.mainHandler.removeCallbacks(wakeRunnable);
        ScreenUtils.acquireWakeLock();
    }

    private void setBrightness(float brightness) {
        if (ScreenUtils.useSystemBrightness()) {
            setSystemBrightness(brightness);
            return;
        }
        FloatWindow wnd = FloatWindowManager.getWindowOf(this);
        wnd.setWindowBrightness(brightness);
    }

    /**
     * Scales 0..1 back to 0..255 and truncates, so 0.53 gives 135. Failures such as a missing
     * settings-write permission are only printed.
     */
    private void setSystemBrightness(float brightness) {

        float feedback = brightness * 255;
        try {
            Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, (int) feedback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both callers run this on a new thread. The player is reused after a reset or created, then
     * every listener is rewired, with a fresh PreparedListener each time, and the data source is
     * set and prepared. Any exception marks ERROR and posts a player reset to the main handler.
     */
    private void prepareVideo(String videoPath1) {
        LogUtil.logError(TAG, "prepareVideo, status:" + status + ", path " + videoPath1);
        if (player != null) {
            try {
                player.reset();
            } catch (Exception e) {
            }
        } else {
            setPlayer(AbstractPlayer.createPlayer());
        }
        player.setTextureView(textureView);
        player.setOnErrorListener(errorListener);
        player.setOnPreparedListener(new PreparedListener());
        player.setOnCompletionListener(completionListener);
        player.setOnInfoListener(infoListener);
        player.setOnVideoSizeChangedListener(videoSizeListener);
        player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                setBuffering(false);
            }
        });

        try {
            videoWidth = 0;
            videoHeight = 0;
            String path = videoPath1;
            // Remote paths and allowed adb paths are turned into a URL on the local stream
            // server's port before they reach the player.
            if (PathUtils2.isRemotePath(path) || GalnoNoAdbClient.isAdbFileAllowed(path)) {
                path = FileStreamServer.buildUrl(path, FooApp.streamServerPort, true);
            }

            if (PathUtils2.isContentUri(path))
                player.setDataSourceUri(FooApp.context, Uri.parse(path));
            else if (PathUtils2.isDocumentPath(path) && !(new File(path).canRead()))
                player.setDataSourceAsset(DocumentRWUtil.openAssetFileDescriptor(path));
            else
                player.setDataSourcePath(path);
            setBuffering(true);
            if (subtitleEnabled) {
                try {
                    // Each video looks up its own subtitle; with none found, the view drops the
                    // one an earlier video loaded.
                    subtitlePath = SubtitleLoader.findSubtitlePath(path);

                    SubtitleConfig.getInstance().setPath(subtitlePath);
                    subtitleView.setSubtitlePath(subtitlePath);
                    if (subtitlePath != null) {
                        LogUtil.logError(TAG, "find video subtitle " + subtitlePath);
                    }
                } catch (Exception e) {
                }
            }
            // While casting, no local surface is given to the player.
            if (castingMode) player.setSurface(null);
            player.prepare();
        } catch (Exception e) {
            LogUtil.logErrorForce(TAG, "exception:" + e.toString());
            e.printStackTrace();

            setBuffering(false);

            setStatus(VIDEO_STATUS_ERROR);
            FooApp.mainHandler.post(new Runnable() {
                public void run() {
                    if (player != null) {
                        try {
                            player.reset();
                        } catch (Exception e1) {
                        }
                    }
                }
            });
        }
    }

    /**
     * OPEN reopens the player plugin with a flag. TOGGLE pauses, resumes or replays the current
     * path. STOP force-stops sCurrentWidget, or pauses this widget when there is none. PAUSE
     * pauses. The first three match the notification's pending intents.
     */
    private void registerActionReceiver() {
        if (sReceiver != null) return;
        sReceiver = new ReceiverCallback() {
            @Override
            public void onReceive(Context context1, Intent intent) {
                if (intent.getAction().equals("com.galnono.android.intent.OPEN_VIDEO")) {
                    if (FooApp.WebWidgetHelper != null) {
                        TypedMap param = new TypedMap();
                        param.put("resorevideo", Boolean.TRUE);
                        FooApp.WebWidgetHelper.openPlugin("fvvideoplayer", param);
                    }
                } else if (intent.getAction().equals("com.galnono.android.intent.TOGGLE_VIDEO")) {
                    if (isPlaying()) {
                        pause();
                    } else if (isPaused()) {
                        resume();
                    } else {
                        play(videoPath, true);
                    }
                } else if (intent.getAction().equals("com.galnono.android.intent.STOP_VIDEO")) {
                    cancelNotification();
                    if (sCurrentWidget != null) {
                        sCurrentWidget.stopVideo(true);
                        sCurrentWidget = null;
                        FooApp.WebWidgetHelper.setItemData(501, null);
                    } else
                        pause();
                } else if (intent.getAction().equals("com.galnono.android.intent.PAUSE_VIDEO")) {
                    pause();
                }
            }
        };
        FooActionReceiver.addListener(1, sReceiver);
    }

}

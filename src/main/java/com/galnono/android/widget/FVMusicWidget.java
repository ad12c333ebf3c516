/*
 * Runs a music player view on top of an AbstractPlayer, which is either a SystemMediaPlayer made
 * on demand or a player passed in through setPlayer, such as a cast player. The view shows the
 * cover, progress and controls, and mirrors its state into an ongoing notification. play() stores
 * the path and resets the status. A background thread then loads the cover and calls prepare().
 * The prepared listener starts playback on the handler thread and starts the once-a-second
 * progress updater. Every status change goes through setPlayingStatus, which owns the shared
 * integer status and switches keep-awake, media-button registration, disk rotation and the
 * notification to match. release() sets status 6, which the later prepare, prepared and error
 * callbacks check so that a player finishing late is released instead of started. initViews must
 * run after inflation and before play(), because play() and every listener use the views it looks
 * up.
 */
package com.galnono.android.widget;

import app.util2.AndroidVersion;
import android.animation.ObjectAnimator;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooActionReceiver;
import com.galnono.android.FooApp;
import com.galnono.android.BroadcastIntent;
import com.galnono.android.dialog.ChoiceDialog;
import com.galnono.android.fooclasses.MenuImageView;
import com.galnono.android.fooclasses.RoundedBitmapDrawable;

import app.cast.CastDeviceInfo;
import app.cast.CastManager2;
import app.cast.CastMediaPlayer;
import app.document.DocumentRWUtil;
import app.httpserver.FileStreamServer;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import app.media.MediaStoreFile;
import app.model.FloatWindowManager;
import app.notify.ForegroundNotifier;
import app.notify.NotificationWrapper;
import app.util2.PathUtils2;
import app.util2.ImageUtils;
import app.util2.KeepAwakeManager;
import app.util2.LogUtil;
import app.util2.NotificationUtils;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import app.util2.AndroidUtils;
import app.util2.ViewDimens;
import com.nostra13.universalimageloader.core.ImageLoader;
import player.AbstractPlayer;
import player.SystemMediaPlayer;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import com.galnono.android.galnono.fvvideoplayer.R;

/**
 * Implements MediaItem, so a host can ask for the current path, title, playing state and type, and
 * can tear the player down through onDestroy.
 */
public class FVMusicWidget extends FrameLayout implements MediaItem {
    /**
     * Shown on Android M and later, or once a prepared player reports that it supports playback
     * speed.
     */
    TextView speedView;
    private TextView castText;
    /**
     * Filled on a background thread by setSongCover and read again by updateNotificationCover, so
     * the notification shows the same art as the view.
     */
    Bitmap currentCover;
    /**
     * Created the first time the status becomes playing, then paused and resumed instead of
     * recreated, so the disk keeps its angle between pauses.
     */
    ObjectAnimator rotateAnimator;
    FrameLayout coverContainer;
    View diskView;
    MenuImageView controllerButton;
    SeekBar seekBar;
    TextView timeText;
    TextView lengthText;
    ImageView coverView;
    View whiteCoverView = null;

    LinearLayout controllerContainer;
    MenuImageView playModeButton;
    ImageView prevButton;
    ImageView nextButton;
    ImageView musicLibButton;
    boolean initialized = false;
    Context context;
    /**
     * Bound to the looper of the thread that builds the view. Background threads and player
     * callbacks post their view updates here.
     */
    Handler handler = null;
    String currentPath;
    /**
     * Start offset in milliseconds taken from the four-argument play(). Only a value above 0 is
     * applied, so -1 and 0 both mean play from the start.
     */
    int seekPosition = -1;
    /**
     * True while the user drags the seek bar, so progressUpdater does not move the thumb under the
     * finger.
     */
    boolean seeking = false;
    String title;
    /**
     * Created once by showNotification and set back to null by cancelNotification.
     * updateNotification does nothing while it is null.
     */
    RemoteViews notificationViews = null;
    Notification notification = null;
    /**
     * Records whether the notification went through foreground promotion, so cancelNotification
     * undoes it the same way it was shown.
     */
    boolean notificationShown = false;
    PlayerListener playerListener;
    View.OnClickListener musicClickListener = null;
    ProgressBar loadingView = null;

    /**
     * Receives button presses and player events. onStatusChanged can arrive on background threads,
     * because prepare() and play() call setPlayingStatus from whatever thread runs them.
     */
    public interface PlayerListener {
        void playPrevious();
        void playNext();
        void openMusicLib();
        void onCompletion2();
        void onStatusChanged(int oldStatus, int newStatus);

        void onPlayError();
        void onPlayModeChanged(int mode);
    }

    /**
     * Mode 1 is single-track repeat (the loop label plus "(1)"), mode 2 is loop, and any other
     * value is shuffle, matching playModeIcon.
     */
    private String playModeText(int mode) {
        if (mode == 1)
            return ResourceUtil.getString(StringResources.music_loop) + "(1)";
        else if (mode == 2)
            return ResourceUtil.getString(StringResources.music_loop);
        else
            return ResourceUtil.getString(StringResources.music_shuffle);
    }

    public FVMusicWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Must be created here on the constructing thread, because every later view update is
        // posted through this handler.
        handler = new Handler();
    }

    private void initCastText() {
        castText = findViewById(R.id.cast_text);
    }

    /**
     * Looks up the optional speed label and opens a choice dialog of the player's speed options
     * when it is tapped.
     */
    private void initSpeedView() {
        speedView = findViewById(R.id.foo_widget_video_speed);
        if (speedView == null)
            return;
        speedView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player != null) {
                    final ChoiceDialog dialog = new ChoiceDialog(context, FloatWindowManager.getUICreatorOf(v));
                    final List<String> items = player.getSpeedOptions();
                    // indexOf returns -1 when the current speed text is not one of the offered
                    // options.
                    dialog.setSingleChoiceItems(items, items.indexOf(player.getSpeedText()), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog2, int which) {
                            dialog.dismiss();
                            // Kept in playbackSpeed so that preparedListener applies the same
                            // speed to every later track.
                            playbackSpeed = items.get(which);
                            player.setSpeedText(playbackSpeed);
                            setSpeedText(playbackSpeed);
                        }
                    });
                    dialog.show();
                }
            }
        });

        // On M and later the speed label takes the place of the music library button. This needs
        // musicLibButton to be looked up already, which is why initViews calls this method last.
        if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.M) {
            speedView.setVisibility(View.VISIBLE);
            musicLibButton.setVisibility(View.GONE);
        } else {
            speedView.setVisibility(View.GONE);
            musicLibButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Finds the child views and wires every click and seek handler. Callers must run it once after
     * inflation and before play().
     */
    public void initViews() {
        if (initialized)
            return;

        initialized = false;
        diskView = findViewById(R.id.foo_widget_music_cover_disk);
        coverView = diskView.findViewById(R.id.foo_widget_music_cover);
        whiteCoverView = findViewById(R.id.foo_widget_music_white_cover);
        controllerContainer = findViewById(R.id.foo_widget_music_controller_container);
        controllerButton = findViewById(R.id.foo_widget_music_controller);
        coverContainer = findViewById(R.id.foo_widget_music_cover_container);
        seekBar = findViewById(R.id.foo_widget_music_progress);
        timeText = findViewById(R.id.foo_widget_music_time);
        lengthText = findViewById(R.id.foo_widget_music_length);
        loadingView = findViewById(R.id.load_progress);

        // Forwards cover taps to musicClickListener with a null view, so that listener must not
        // depend on its argument.
        coverContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (musicClickListener != null)
                    musicClickListener.onClick(null);
            }

        });

        // Shared by the disk and the play/pause button. With a player, statuses 1 and 3 start
        // playback, 2 pauses, and 4 replays the current path. Without a player, the stored path is
        // prepared again.
        View.OnClickListener controllerClickListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (player != null) {
                    if (playingStatus == 1 || playingStatus == 3) {
                        try {
                            // The status is set to playing before start(). If start() throws
                            // IllegalStateException, the catch puts it back to prepared (1).
                            setPlayingStatus(2);
                            player.start();
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    controllerButton.setImageResource(R.drawable.toolbar_pause);
                                    controllerButton.setDrawText(ResourceUtil.getString(StringResources.action_pause));
                                }
                            });
                            // Removing before posting keeps one progressUpdater chain. Two chains
                            // would update the bar twice a second.
                            handler.removeCallbacks(progressUpdater);
                            handler.post(progressUpdater);
                        } catch (IllegalStateException e) {
                            setPlayingStatus(1);
                        }
                    } else if (playingStatus == 2) {
                        pause(true);
                    } else if (playingStatus == 4) {
                        // A completed track is loaded and prepared again from the beginning
                        // through play().
                        play(currentPath, false);
                    }
                } else if (currentPath != null) {
                    // Reached after release() has cleared the player. prepare() runs off the UI
                    // thread and creates a new SystemMediaPlayer.
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                prepare(currentPath);
                            } catch (Exception e) {
                            }
                        }
                    }.start();
                }
            }
        };

        diskView.setOnClickListener(controllerClickListener);
        // Consumes long presses on the disk so they trigger nothing.
        diskView.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        controllerButton.setOnClickListener(controllerClickListener);

        // The empty listener makes the root clickable, so taps on empty areas stop here instead of
        // reaching views behind the widget.
        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                // The bar's progress counts seconds, so it is turned back into milliseconds for
                // formatTime. The max-above-zero check skips the 100-step placeholder bar until a
                // real duration is known.
                if (sb.getMax() > 0) {
                    timeText.setText(formatTime(progress * 1000));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar sb) {
                seeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar sb) {
                seeking = false;
                if (player != null) {
                    // The seek target is the bar value in seconds times 1000. The delayed spinner
                    // is cleared by the seek-complete listener set in prepare(), or here if seekTo
                    // throws.
                    int progress = sb.getProgress();
                    try {
                        if (player.getDuration() > 0) {
                            showLoading(true);
                            player.seekTo(progress * 1000);
                        }
                    } catch (Exception e) {
                        showLoading(false);
                    }
                }
            }
        });

        playModeButton = findViewById(R.id.foo_widget_play_mode);
        if (playModeButton != null) {
            // Reads the stored mode, 2 (loop) when none is stored, so the button matches what the
            // listener will use.
            playMode = AppSettings2.getInstance().getIntPref("music_play_mode", 2);
            playModeButton.setImageResource(playModeIcon(playMode));
            playModeButton.setDrawText(playModeText(playMode));

            playModeButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Cycles the mode and tells the listener before the local field changes. This
                    // handler writes nothing back to preferences.
                    int newPlayMode = nextPlayMode(playMode);
                    if (playerListener != null)
                        playerListener.onPlayModeChanged(newPlayMode);
                    playModeButton.setImageResource(playModeIcon(newPlayMode));
                    playModeButton.setDrawText(playModeText(newPlayMode));
                    playMode = newPlayMode;
                }
            });
        }

        prevButton = findViewById(R.id.iv_play_previous);
        if (prevButton != null)
            prevButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Track changes are delegated to the listener. The widget keeps no track list
                    // of its own.
                    playerListener.playPrevious();
                }
            });
        nextButton = findViewById(R.id.iv_play_next);
        if (nextButton != null)
            nextButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    playerListener.playNext();
                }
            });

        musicLibButton = findViewById(R.id.iv_music_lib);
        if (musicLibButton != null) {
            musicLibButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    playerListener.openMusicLib();
                }
            });
        }

        // Must follow the musicLibButton lookup above, because initSpeedView changes that button's
        // visibility.
        initSpeedView();
        initCastText();
    }

    private AbstractPlayer player;
    // 0 init, 1 prepared, 2 playing, 3 paused, 4 completed, 5 error, 6 released
    int playingStatus = 0;

    /**
     * Returns true in every case, so both checks on it in setPlayingStatus pass.
     */
    private boolean isReady() {
        return true;
    }

    /**
     * Makes sure KeepAwakeManager.acquireAll and releaseAll are each called once per playing
     * period, even when status changes come from several threads.
     */
    private AtomicBoolean systemLockHeld = new AtomicBoolean(false);

    /**
     * The only place the status changes. Keep-awake and media-button handling run on every call;
     * the listener, disk animation and notification run only when the value actually changes.
     */
    private void setPlayingStatus(int status) {
        // While the cast label is visible, playback is remote, so local video is not paused and no
        // wake locks are taken.
        if (!isCastTextVisible() && status == 2) {
            // pause video playback elsewhere
            Intent pauseIntent = new BroadcastIntent("com.galnono.android.intent.PAUSE_VIDEO");
            FooApp.context.sendBroadcast(pauseIntent);
            // Only the change from not-held to held acquires, so repeated calls with status 2 do
            // not stack acquisitions.
            if (systemLockHeld.compareAndSet(false, true)) {
                KeepAwakeManager.acquireAll();
                LogUtil.logError("FVMusicWidget", "acquire system lock");
            }
        }

        // Any status other than playing, including paused (3), releases the wake locks.
        if (status != 2) {
            if (systemLockHeld.compareAndSet(true, false)) {
                KeepAwakeManager.releaseAll();
                LogUtil.logError("FVMusicWidget", "release system lock");
            }
        }

        // Media buttons go to FooActionReceiver from the first playing status onward. They are
        // unregistered only on release (6), so pausing keeps them working.
        if (status == 2 && !mediaButtonRegistered) {
            AudioManager audioManager = (AudioManager) FooApp.context.getSystemService(Context.AUDIO_SERVICE);
            audioManager.registerMediaButtonEventReceiver(new ComponentName(FooApp.context.getPackageName(), FooActionReceiver.class.getName()));
            mediaButtonRegistered = true;
        } else if (status == 6 && mediaButtonRegistered) {
            AudioManager audioManager = (AudioManager) FooApp.context.getSystemService(Context.AUDIO_SERVICE);
            audioManager.unregisterMediaButtonEventReceiver(new ComponentName(FooApp.context.getPackageName(), FooActionReceiver.class.getName()));
            mediaButtonRegistered = false;
        }

        if (playingStatus != status) {
            int old = playingStatus;
            playingStatus = status;
            if (playerListener != null)
                playerListener.onStatusChanged(old, status);

            if (isReady()) {
                // The animator is touched only on the handler thread. old and status are captured,
                // so the posted task sees the transition even if the field has changed again.
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (!isReady())
                            return;

                        if (status == 2) {
                            if (rotateAnimator == null) {
                                // One full turn every 30 seconds, repeated forever with a linear
                                // interpolator, so the disk spins at a steady speed.
                                rotateAnimator = ObjectAnimator.ofFloat(diskView, "rotation", 0, 360);
                                rotateAnimator.setDuration(30 * 1000);
                                rotateAnimator.setRepeatCount(ObjectAnimator.INFINITE);
                                rotateAnimator.setRepeatMode(ObjectAnimator.RESTART);
                                rotateAnimator.setInterpolator(new LinearInterpolator());
                            }

                            // A paused animator is resumed instead of restarted, so the disk
                            // continues from the angle where it stopped.
                            if (!rotateAnimator.isRunning() || rotateAnimator.isPaused()) {
                                if (old == 3) {
                                    rotateAnimator.resume();
                                } else {
                                    if (rotateAnimator.isPaused()) {
                                        rotateAnimator.resume();
                                    } else
                                        rotateAnimator.start();
                                }
                            }

                        } else {
                            // Every status other than playing freezes the disk in place.
                            if (rotateAnimator != null && !rotateAnimator.isPaused()) {
                                rotateAnimator.pause();
                            }
                        }
                    }
                });
            }
            updateNotification();
        }
    }

    /**
     * Called on the background thread from play(), because loadImageSync blocks. Every view change
     * is posted to the handler.
     */
    private void setSongCover(final String path) {
        if (path == null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    resetCover();
                    timeText.setText("--:--");
                    lengthText.setText("--:--");
                    seekBar.setMax(100);
                    seekBar.setProgress(0);
                }
            });
            return;
        }
        try {
            String updatePath = path;
            if (updatePath.startsWith("/")) {
                updatePath = "file://" + updatePath;
            }

            if (PathUtils2.isLocalPath(updatePath)) {
                // Only local files are decoded, to a target of 240 dp square. Remote tracks get no
                // cover.
                currentCover = ImageLoader.getInstance().loadImageSync(updatePath, new ImageSize(ViewDimens.toPixels(context, 240), ViewDimens.toPixels(context, 240)));
            } else {
                currentCover = null;
            }
            if (currentCover != null) {
                // A blurred copy, radius 50, becomes the container background, and the sharp
                // bitmap is drawn on the disk.
                final Bitmap blurred = ImageUtils.blur(currentCover, 50, false);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            coverContainer.setBackground(new BitmapDrawable(context.getResources(), blurred));
                            coverView.setImageDrawable(new RoundedBitmapDrawable(currentCover, Integer.MAX_VALUE));
                            coverView.setVisibility(View.VISIBLE);
                            whiteCoverView.setVisibility(View.VISIBLE);
                        } catch (Exception e1) {
                            // If the drawables cannot be set, the default look is restored instead
                            // of a half-updated one.
                            resetCover();
                        }
                    }
                });
            } else
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        resetCover();
                    }
                });
        } catch (Exception e) {
            LogUtil.logErrorForce("EEE", "set cover failed:" + e.toString());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    resetCover();

                }
            });
        }
    }

    /**
     * Restores the default background and hides both cover views. It touches views directly, so it
     * must run on the UI thread.
     */
    private void resetCover() {
        coverContainer.setBackground(ResourceUtil.getDrawable(R.drawable.cb_preview_content_bg));
        coverView.setImageDrawable(null);
        coverView.setVisibility(View.INVISIBLE);
        whiteCoverView.setVisibility(View.GONE);
    }

    private boolean longMedia = false;

    public boolean isCasting() {
        return player != null && player instanceof CastMediaPlayer;
    }

    /**
     * Tracks an hour or longer (longMedia) use hh:mm:ss, and shorter ones use mm:ss. For example,
     * 125000 ms gives 02:05, and 3725000 ms in long mode gives 01:02:05.
     */
    private String formatTime(long ms) {
        if (longMedia) {
            long hour = ms / (60 * 60 * 1000);
            // min first holds the seconds left within the hour (3725000 ms gives 125), which is
            // then split into 5 seconds and 2 minutes.
            long min = (ms % (60 * 60 * 1000)) / 1000;
            long sec = min % 60;
            min = min / 60;
            return String.format("%02d:%02d:%02d", hour, min, sec);
        } else {
            long totalSec = ms / 1000;
            long min = (totalSec) / 60;
            long sec = (totalSec) % 60;
            return String.format("%02d:%02d", min, sec);
        }
    }

    /**
     * Cached duration in milliseconds. play() and release() reset it to 0, so progressUpdater
     * fetches it again for the next track.
     */
    int duration = 0;
    /**
     * Runs once a second on the handler only while the status is playing. It stops rescheduling
     * itself on any other status or on an error.
     */
    Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (player != null && playingStatus == 2) {
                // Some players report 0 or less until the stream is ready, so the updater keeps
                // retrying every second until a positive value arrives.
                if (duration <= 0) {
                    try {
                        duration = player.getDuration();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (duration <= 0) {
                        handler.postDelayed(this, 1000);
                        return;
                    }
                }
                try {
                    int current = player.getCurrentPosition();
                    seekBar.setMax(duration / 1000);
                    if (!seeking) {
                        // Partial seconds round up: a position of 4001 ms shows as 5. The bar's
                        // max is the duration in whole seconds.
                        seekBar.setProgress(current / 1000 + (current % 1000 > 0 ? 1 : 0));
                    }


                } catch (Exception e) {
                    // An exception ends the chain. resume(), the play/pause button or the prepared
                    // listener starts it again.
                    return;
                }
                handler.postDelayed(this, 1000);
            }
        }

    };

    @Override
    public boolean isPlaying() {
        return playingStatus == 2;
    }

    public boolean isPaused() {
        return playingStatus == 3;
    }

    /**
     * Set again from preferences in initViews. The listener receives each new value when the
     * button cycles it.
     */
    int playMode = AppSettings2.getInstance().getIntPref("music_play_mode", 2);
    /**
     * Status 6 means release() ran while this player was still busy, so the player is freed and
     * dropped. Otherwise the widget records the error (5), clears the pause reason and resets the
     * player for reuse.
     */
    MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (playingStatus == 6){
                try {
                    player.release();
                } catch (Exception e) {
                }
                setPlayer(null);
                return true;
            }
            setPlayingStatus(5);
            pauseReason = 0;
            LogUtil.logError("EEE", "Song error");
            if (player != null)
                player.reset();

            return true;
        }
    };

    /**
     * Posted with a delay by showLoading(true) and cancelled by showLoading(false).
     */
    private Runnable showLoadingTask = new Runnable() {

        @Override
        public void run() {
            loadingView.setVisibility(VISIBLE);
        }
    };

    /**
     * The spinner appears only after 2000 ms, so quick prepares and seeks finish without it
     * flashing. Hiding always cancels any pending show.
     */
    private void showLoading(boolean show) {
        if (show) {
            handler.postDelayed(showLoadingTask, 2000);
        } else {
            handler.removeCallbacks(showLoadingTask);
            loadingView.setVisibility(GONE);
        }
    }

    /**
     * Starts playback as soon as the player is ready, then applies the seek offset, speed and
     * start position on the handler thread.
     */
    MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {

        @Override
        public void onPrepared(MediaPlayer mp) {
            // A null player means release() has already detached it, so this late callback is
            // ignored.
            if (player == null)
                return;
            if (playingStatus == 6){
                try {
                    player.release();
                } catch (Exception e) {
                }
                setPlayer(null);
                return;
            }
            setPlayingStatus(1);
            // Local copy used only for the length label. The duration field is filled later by
            // progressUpdater.
            int duration = 0;
            try {
                duration = player.getDuration();
                // For example, 3600000 ms or more switches formatTime to hh:mm:ss for this track.
                longMedia = duration >= 60 * 60 * 1000;
            } catch (Exception e) {
                e.printStackTrace();
            }
            showLoading(false);

            final int finalDuration = duration;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    controllerButton.setImageResource(R.drawable.toolbar_pause);
                    controllerButton.setDrawText(ResourceUtil.getString(StringResources.action_pause));
                    timeText.setText(formatTime(0));
                    lengthText.setText(formatTime(finalDuration));
                    if (player != null) {
                        try {
                            player.start();
                            // The status becomes playing only after start() succeeds, and
                            // progressUpdater is posted after that so its status check passes.
                            setPlayingStatus(2);
                            handler.post(progressUpdater);

                            // seekPosition comes from play(). startPos comes from setStartPos and
                            // is cleared after use, so it applies to one track only. When both are
                            // set, the startPos seek is issued last.
                            if (seekPosition > 0)
                                player.seekTo(seekPosition);

                            // The chosen speed is applied to each new track, so a choice from the
                            // dialog carries over.
                            if (player.supportsPlaybackSpeed()) {
                                if (speedView != null)
                                    speedView.setVisibility(VISIBLE);

                                setSpeedText(playbackSpeed);
                                player.setSpeedText(playbackSpeed);
                            }

                            if (startPos > 0) {
                                player.seekTo(startPos);
                                setStartPos(0);
                            }

                        } catch (IllegalStateException e) {
                        }
                    }
                }
            });
        }
    };

    /**
     * Marks the track completed (4), tells the listener, and shows the bar as full with a play
     * icon.
     */
    MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer mp) {
            // A completion after release() is ignored, so the listener does not start another
            // track.
            if (playingStatus == 6){
                return;
            }
            setPlayingStatus(4);
            if (playerListener != null)
                playerListener.onCompletion2();
            pauseReason = 0;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    seekBar.setProgress(seekBar.getMax());
                    timeText.setText(formatTime(duration));
                    controllerButton.setImageResource(R.drawable.toolbar_play);
                    controllerButton.setDrawText(ResourceUtil.getString(StringResources.action_play));
                }
            });
        }
    };
    /**
     * Text form of the speed, such as "1.0X", shared by the dialog, the speed label and the
     * player.
     */
    private String playbackSpeed = "1.0X";
    /**
     * One-time start offset in milliseconds, cleared by the prepared listener after it seeks
     * there.
     */
    private int startPos = 0;

    /**
     * Pauses without updating the controller button; the reason is recorded as -1.
     */
    public void pause() {
        pause(false);
    }

    public void pause(boolean setButton) {
        pauseWithReason(setButton, -1);
    }

    /**
     * The reason is stored even when nothing is playing. The status moves to paused before
     * player.pause(), so the keep-awake release and listener callbacks happen first.
     */
    public void pauseWithReason(boolean setButton, int reason) {
        pauseReason = reason;
        if (player != null) {
            if (playingStatus == 2) {
                setPlayingStatus(3);
                player.pause();
                if (setButton)
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            controllerButton.setImageResource(R.drawable.toolbar_play);
                            controllerButton.setDrawText(ResourceUtil.getString(StringResources.action_play));
                        }
                    });
            }
        }
    }

    /**
     * -1 after pause() or a caller-chosen code from pauseWithReason. It is reset to 0 by resume(),
     * play(), completion and error, and exposed through getPauseReason.
     */
    private int pauseReason = 0;

    /**
     * Only a paused (3) track resumes. A completed or failed track has to be started again with
     * play().
     */
    public void resume() {
        pauseReason = 0;
        if (player != null) {
            if (playingStatus == 3) {
                try {
                    player.start();
                    setPlayingStatus(2);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            controllerButton.setImageResource(R.drawable.toolbar_pause);
                            controllerButton.setDrawText(ResourceUtil.getString(StringResources.action_pause));
                        }
                    });
                    handler.removeCallbacks(progressUpdater);
                    handler.post(progressUpdater);
                } catch (IllegalStateException e) {
                }
            }
        }
    }

    /**
     * Tracks media-button registration so that register and unregister happen once each between a
     * play and a release.
     */
    boolean mediaButtonRegistered = false;

    /**
     * Detaches the player at once so callbacks and buttons see null. Stopping and releasing happen
     * on a background thread, and the views are reset afterwards on the handler.
     */
    public void release() {
        LogUtil.logError("EEE", "player exit, player is null: " + (player == null));
        final AbstractPlayer releasing = player;
        player = null;
        setCastTextVisible(false);
        new Thread(new Runnable() {

            @Override
            public void run() {
                if (releasing != null) {
                    try {
                        releasing.stop();
                    } catch (Exception e) {
                    }
                    try {
                        releasing.release();
                    } catch (Exception e) {
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            seekBar.setProgress(0);
                            timeText.setText(formatTime(0));
                            controllerButton.setImageResource(R.drawable.toolbar_play);
                            controllerButton.setDrawText(ResourceUtil.getString(StringResources.action_play));
                        }
                    });
                    duration = 0;
                }
            }
        }).start();
        // Status 6 is set immediately, before the background stop finishes. This is what prepare
        // and the player callbacks check, and it also releases wake locks and unregisters media
        // buttons.
        setPlayingStatus(6);
        if (notificationViews != null)
            cancelNotification();
    }

    @Override
    public void onDestroy() {
        release();
    }

    /**
     * Only status 3 shows the play icon. Every other status shows pause. The notification is
     * posted again under the same id it was shown with.
     */
    public void updateNotification() {
        if (notificationViews != null) {
            notificationViews.setImageViewResource(R.id.music_widget_notify_pause, isPaused() ? R.drawable.toolbar_play : R.drawable.toolbar_pause);
            updateNotificationCover();
            notificationViews.setTextViewText(R.id.music_widget_notify_title, getTitle() != null ? getTitle() : "");
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            try {
                notificationManager.notify(134473434, notification);
            } catch (Exception e) {
            }
        }
        // Called on every update, whether or not a notification exists.
        FooApp.WebWidgetHelper.setItemData(502, null);
    }

    /**
     * Scales the current cover to 80 dp square for the notification, or uses the app icon when
     * there is no cover or scaling fails.
     */
    private void updateNotificationCover() {
        if (notificationViews == null)
            return;

        Bitmap bmp2 = null;
        try {
            if (currentCover != null)
                bmp2 = ImageUtils.scale(currentCover, ViewDimens.toPixels(context, 80), ViewDimens.toPixels(context, 80));
        } catch (Exception e) {
        }

        if (bmp2 == null)
            bmp2 = ResourceUtil.getBitmap(R.drawable.foo_icon);

        notificationViews.setImageViewBitmap(R.id.music_widget_notify_cover, bmp2);
    }

    /**
     * Cycles 1, 2, 3 and back to 1. Any unexpected value also becomes 1.
     */
    private int nextPlayMode(int mode) {
        if (mode == 1)
            return 2;
        else if (mode == 2)
            return 3;
        else
            return 1;
    }

    private int playModeIcon(int mode) {
        if (mode == 1)
            return R.drawable.toolbar_repeat_one;
        else if (mode == 2)
            return R.drawable.toolbar_repeat;
        else
            return R.drawable.toolbar_shuffle;
    }

    /**
     * Posted to the handler, so it can be called from any thread. The device name is refreshed
     * only when the label changes from hidden to visible.
     */
    private void setCastTextVisible(boolean isVisible) {
        if (castText == null)
            return;

        final boolean visible = isVisible;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (visible) {
                    if (!isCastTextVisible()) {
                        castText.setVisibility(VISIBLE);
                        updateCastText();
                    }
                } else {
                    castText.setVisibility(GONE);
                }
            }
        });
    }

    private boolean isCastTextVisible() {
        return castText != null && castText.getVisibility() == VISIBLE;
    }

    /**
     * Shows the cast device name when CastManager2 reports one. Otherwise the label keeps its
     * previous text.
     */
    private void updateCastText() {
        CastDeviceInfo castDevice =  CastManager2.getInstance().getMediaStatus();
        if (castText != null && castDevice != null) {
            castText.setText(ResourceUtil.getString(StringResources.cast_to) + ": " +
                    castDevice.getName());
        }
    }

    /**
     * Runs on a background thread from play() or the controller button. On success it returns
     * after player.prepare(), and preparedListener continues from there.
     */
    private void prepare(String path) {
        // An existing player, which may be a cast player, is reset and reused. Otherwise setPlayer
        // installs a new SystemMediaPlayer.
        if (player != null)
            player.reset();
        else
            setPlayer(new SystemMediaPlayer());
        player.setOnErrorListener(errorListener);
        player.setOnPreparedListener(preparedListener);
        player.setOnCompletionListener(completionListener);
        // Hides the loading spinner that the seek bar's seek started.
        player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {

            @Override
            public void onSeekComplete(MediaPlayer mp) {
                showLoading(false);
            }
        });
        try {

            // Reached when release() ran while this thread was starting up. The new player is
            // freed instead of prepared.
            if (playingStatus == 6) {
                player.release();
                setPlayer(null);
                return;
            }

            setPlayingStatus(0);
            String playPath = path;
            // Remote paths are played through a URL built by FileStreamServer on the app's stream
            // server port.
            if (PathUtils2.isRemotePath(path)) {
                playPath = FileStreamServer.buildUrl(path, FooApp.streamServerPort, true);
            }

            // A local path that File cannot read is opened as an asset file descriptor through
            // DocumentRWUtil instead.
            if (PathUtils2.isLocalPath(playPath) && !(new File(playPath).canRead())) {
                player.setDataSourceAsset(DocumentRWUtil.openAssetFileDescriptor(playPath));
            } else {
                player.setDataSourcePath(playPath);
            }
            showLoading(true);
            player.prepare();
        } catch (Exception e) {
            LogUtil.logErrorThrowable("EEE", "prepare exception " + e.getMessage(), e);
            // With a listener, the player is kept and onPlayError runs on the handler thread.
            // Without one, the player is dropped.
            if (playerListener != null) {
                showLoading(false);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        playerListener.onPlayError();
                    }
                });
            } else {
                setPlayer(null);
                showLoading(false);
            }
        }
    }

    @Override
    public String getCurrentPath() {
        return currentPath;
    }

    private String displayName = null;

    /**
     * A non-empty display name takes priority over the plain title.
     */
    @Override
    public String getTitle() {
        if (AndroidUtils.isEmpty(displayName))
            return title;
        else
            return displayName;
    }

    public void setDisplayName(String name) {
        displayName = name;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Loads and prepares the path, with no start offset.
     */
    public void play(final String path, boolean setImage) {
        play(path, setImage, true, -1);
    }

    public void play(final String path, boolean setImage, boolean doPrepare) {
        play(path, setImage, doPrepare, -1);
    }

    /**
     * Stores the path and offset, stops the old progress chain, and resets the status to 0. Cover
     * loading and optional preparing then run on a new thread. The label and bar updates below run
     * on the calling thread, so callers must be on the UI thread.
     */
    public void play(final String path, boolean setImage, final boolean doPrepare, final int seekPos) {
        currentPath = path;
        seekPosition = seekPos;
        handler.removeCallbacks(progressUpdater);
        duration = 0;

        pauseReason = 0;
        setPlayingStatus(0);
        if (path != null) {
            new Thread() {
                public void run() {
                    try {
                        setSongCover(path);
                        if (doPrepare)
                            prepare(path);
                    } catch (Exception e) {
                    }
                }
            }.start();
        } else {
            // A null path only clears the cover; nothing is prepared.
            resetCover();
        }

        timeText.setText("--:--");
        lengthText.setText("--:--");
        // Reads the length of a local file from its metadata, so the length label is filled before
        // prepare finishes. Without a positive duration the labels stay "--:--".
        if (PathUtils2.isLocalPath(path)) {
            try {
                MediaStoreFile.MediaMetadata2 metadata = MediaStoreFile.readMetadata(path);
                if (metadata != null) {
                    if (metadata.duration > 0) {
                        timeText.setText(formatTime(0));
                        lengthText.setText(formatTime(metadata.duration));
                    }
                }
            } catch (Exception e) {
            }
        }
        // A 100-step placeholder until progressUpdater sets the max to the duration in seconds.
        seekBar.setMax(100);
        seekBar.setProgress(0);
        updateNotification();
    }

    public int getCurrentPlayingStatus() {
        return playingStatus;
    }

    /**
     * Position in milliseconds, or -1 unless a player exists and is playing or paused.
     */
    public int getSongPosition() {
        if (player != null) {
            if (isPlaying() || isPaused())
                return player.getCurrentPosition();
        }
        return -1;
    }

    public void setMusicClickListener(View.OnClickListener l) {
        musicClickListener = l;
    }

    public void setPlayerListener(PlayerListener playerListener) {
        this.playerListener = playerListener;
    }

    /**
     * Takes effect only if the current player is a CastMediaPlayer. Otherwise the callback is
     * dropped.
     */
    public void setCastOnExitListener(CastMediaPlayer.ReleaseCallback callback) {
        if (isCasting())
            ((CastMediaPlayer) player).setReleaseCallback(callback);
    }

    private void setSpeedText(String text) {
        if (speedView != null) {
            speedView.setText(text);
        }
    }

    public void onIdle() {

    }

    public int getPauseReason() {
        return pauseReason;
    }

    /**
     * Shows each non-empty field and hides empty ones. The whole info block is hidden when all
     * three are empty. It does nothing if the layout has no info block.
     */
    public void setAlbumInfo(String title, String album, String artist) {
        View albumInfoView = findViewById(R.id.v_album_info);
        if (albumInfoView != null) {
            TextView tvTitle = findViewById(R.id.tv_title);
            int showCount = 0;
            if (!TextUtils.isEmpty(title)) {
                tvTitle.setVisibility(View.VISIBLE);
                tvTitle.setText(title);
                showCount++;
            } else {
                tvTitle.setVisibility(View.GONE);
            }

            TextView tvAlbum = findViewById(R.id.tv_album);
            if (!TextUtils.isEmpty(album)) {
                tvAlbum.setVisibility(View.VISIBLE);
                // The album name is shown inside 《 》 brackets.
                tvAlbum.setText("《" + album + "》");
                showCount++;
            } else {
                tvAlbum.setVisibility(View.GONE);
            }

            TextView tvArtist = findViewById(R.id.tv_artist);
            if (!TextUtils.isEmpty(artist)) {
                tvArtist.setVisibility(View.VISIBLE);
                tvArtist.setText(artist);
                showCount++;
            } else {
                tvArtist.setVisibility(View.GONE);
            }

            if (showCount > 0)
                albumInfoView.setVisibility(View.VISIBLE);
            else
                albumInfoView.setVisibility(View.GONE);
        }
    }

    /**
     * Synchronized with cancelNotification so that building and clearing the shared notification
     * fields cannot interleave.
     */
    public synchronized void showNotification() {
        if (notificationViews == null) {
            // Built once and reused by updateNotification until cancelNotification clears it. The
            // layout depends on whether custom notifications are supported.
            notificationViews = new RemoteViews(context.getPackageName(), NotificationUtils.isCustomNotificationSupported() ? R.layout.music_notification_small : R.layout.music_notification);
        }

        updateNotificationCover();
        notificationViews.setTextViewText(R.id.music_widget_notify_title, getTitle() != null ? getTitle() : "");
        notificationViews.setTextColor(R.id.music_widget_notify_title, NotificationUtils.getStyle().titleColor);
        // Always starts with the pause icon. updateNotification switches it to play when the
        // status is paused.
        notificationViews.setImageViewResource(R.id.music_widget_notify_pause, R.drawable.toolbar_pause);
        notificationViews.setImageViewResource(R.id.music_widget_notify_close, R.drawable.toolbar_close);
        int flags;
        // Android 12 (S) and later need an explicit mutability flag on every PendingIntent.
        if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.S) {
            flags = PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        } else {
            flags = PendingIntent.FLAG_UPDATE_CURRENT;
        }

        Intent startIntent = new BroadcastIntent("com.galnono.android.intent.TOGGLE_MUSIC");
        // All four use request code 0, but their intent actions differ, so each button gets its
        // own PendingIntent.
        PendingIntent startPendingIntent = PendingIntent.getBroadcast(context, 0, startIntent, flags);
        NotificationUtils.setClickAction(notificationViews, R.id.music_widget_notify_pause, startPendingIntent, true);

        startIntent = new BroadcastIntent("com.galnono.android.intent.STOP_MUSIC");
        startPendingIntent = PendingIntent.getBroadcast(context, 0, startIntent, flags);
        NotificationUtils.setClickAction(notificationViews, R.id.music_widget_notify_close, startPendingIntent, true);

        startIntent = new BroadcastIntent("com.galnono.android.intent.MUSIC_NEXT");
        startPendingIntent = PendingIntent.getBroadcast(context, 0, startIntent, flags);
        NotificationUtils.setClickAction(notificationViews, R.id.music_widget_notify_next, startPendingIntent, true);

        startIntent = new BroadcastIntent("com.galnono.android.intent.MUSIC_PREVIOUS");
        startPendingIntent = PendingIntent.getBroadcast(context, 0, startIntent, flags);
        NotificationUtils.setClickAction(notificationViews, R.id.music_widget_notify_prev, startPendingIntent, true);

        final Notification.Builder builder = new Notification.Builder(context);
        builder.setContent(notificationViews);
        builder.setOngoing(true);
        NotificationManager notificationManager;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationWrapper.attachChannel(notificationManager, 134473434, null, builder);

        startIntent = new BroadcastIntent("com.galnono.android.intent.OPEN_MUSIC");
        // The open intent uses the same flags without FLAG_UPDATE_CURRENT.
        startPendingIntent = PendingIntent.getBroadcast(context, 0, startIntent, flags & ~PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationUtils.setClickAction(notificationViews, R.id.v_fv_notification, startPendingIntent, true);

        builder.setSmallIcon(R.drawable.foo_icon);
        // -2 is the minimum notification priority.
        builder.setPriority(-2);
        notification = builder.build();

        // Tries foreground promotion first. Only if that fails is the notification posted
        // directly.
        notificationShown = ForegroundNotifier.promoteToForeground(134473434, notification);
        if (notificationShown) {
            return;
        }

        LogUtil.logError("EEE", "show music notification");
        try {
            notificationManager.notify(134473434, notification);
        } catch (Exception e) {
        }

    }


    /**
     * Removes the notification the same way it was shown, then clears both fields so
     * updateNotification stops reposting it.
     */
    public synchronized void cancelNotification() {
        if (notificationShown) {
            notificationShown = false;
            ForegroundNotifier.demoteFromForeground();
        } else {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            try {
                notificationManager.cancel(134473434);
            } catch (Exception e) {
            }
        }
        notificationViews = null;
        notification = null;

        LogUtil.logError("EEE", "cancel music notification");
    }

    /**
     * Milliseconds. Applied once by the next prepared track and then set back to 0.
     */
    public void setStartPos(int pos) {
        this.startPos = pos;
    }

    /**
     * Resets the previous player before replacing it, without releasing it. The cast label is
     * shown only when the new player is a CastMediaPlayer.
     */
    public void setPlayer(AbstractPlayer player) {
        try {
            if (this.player != null) {
                this.player.reset();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.player = player;
        this.setCastTextVisible(player != null && player instanceof CastMediaPlayer);
    }

    /**
     * Returns the constant 1 for this kind of media item.
     */
    @Override
    public int getType() {
        return 1;
    }
}

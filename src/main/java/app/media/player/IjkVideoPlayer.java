/*
 * Adapts an ijkplayer IjkMediaPlayer to the AbstractPlayer contract, so callers can drive it with
 * Android MediaPlayer-style calls and listeners. Each set...Listener wraps the given MediaPlayer
 * listener in an ijk listener that forwards the event with null in place of the player. Video size
 * and rotation arrive in separate callbacks. Both write the shared fields and push the combined
 * size and angle to the texture view, and the caller hears of a size only after a rotation has
 * been seen. Playback, seeking, track and speed calls go straight to the ijk player.
 */
package app.media.player;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.view.Surface;
import android.view.SurfaceHolder;

import app.util2.LogUtil;

import com.galnono.android.widget.mediaplayer.FVMediaTextureView;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import player.AbstractPlayer;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.player.misc.IjkTrackInfo;

public class IjkVideoPlayer extends AbstractPlayer {
    /**
     * Created once in the constructor, and every method delegates to this instance.
     */
    private IjkMediaPlayer mediaPlayer;

    // -1 until the player reports the video rotation
    private int videoRotation = -1;
    /**
     * Last size in pixels that the player reported. It is kept so a later rotation event can send
     * it to the texture view again with the new angle.
     */
    private int videoWidth;
    private int videoHeight;
    /**
     * Kept in a field so the ijk callback reads whichever listener is stored when the event fires.
     */
    private MediaPlayer.OnVideoSizeChangedListener videoSizeListener;

    /**
     * The player exists as soon as this object does, and it asks to keep the screen on while
     * playing.
     */
    public IjkVideoPlayer() {
        this.mediaPlayer = new IjkMediaPlayer();
        this.mediaPlayer.setScreenOnWhilePlaying(true);
    }

    @Override
    public void setDataSourceUri(Context context, Uri Uri) {
        try {
            // A failing source is passed to the caller as an unchecked exception.
            this.mediaPlayer.setDataSource(context, Uri);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public void setDataSourcePath(String path) {
        // Wrapped the same way as setDataSourceUri: an IOException for the path becomes an
        // IllegalArgumentException.
        try {
            this.mediaPlayer.setDataSource(path);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public void setDataSourceAsset(AssetFileDescriptor assetFileDescriptor) {
        // The descriptor is handed to the player only from API level N upward. On older levels the
        // method returns without setting any source.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                this.mediaPlayer.setDataSource(assetFileDescriptor.getFileDescriptor());
            } catch (IOException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }

    /**
     * The listener receives null as its MediaPlayer argument, so it may use only the width and
     * height.
     */
    @Override
    public void setOnVideoSizeChangedListener(final MediaPlayer.OnVideoSizeChangedListener listener) {
        this.videoSizeListener = listener;
        this.mediaPlayer.setOnVideoSizeChangedListener(new IMediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(IMediaPlayer iMediaPlayer, int width, int height, int sarNum, int sarDen) {
                LogUtil.logError("FVVideoWidget", "ijk onVideoSizeChanged " + width + ", " + height);
                videoWidth = width;
                videoHeight = height;
                ((FVMediaTextureView)textureView).setVideoSize(videoWidth, videoHeight, videoRotation);
                // The caller is told the size only once the rotation is known, so no report goes
                // out with an orientation that is not yet settled.
                if(videoSizeListener != null && videoRotation != -1) {
                    int w = videoWidth, h = videoHeight;
                    // Quarter turns swap the axes. A 1920x1080 stream with rotation 90 is reported
                    // as 1080x1920, while rotation 0 or 180 keeps 1920x1080.
                    if(videoRotation == 90 || videoRotation == 270) {
                        w = videoHeight;
                        h = videoWidth;
                    }
                    videoSizeListener.onVideoSizeChanged(null, w, h);
                }
            }
        });
    }

    /**
     * Preparation runs asynchronously, and readiness comes through the listener set in
     * setOnPreparedListener. Any exception from prepareAsync is printed and swallowed, so this
     * call gives the caller no error signal.
     */
    @Override
    public void prepare() {
        try {
            this.mediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void start() {
        this.mediaPlayer.start();
    }

    @Override
    public void pause() {
        this.mediaPlayer.pause();
    }

    @Override
    public void stop() {
        this.mediaPlayer.stop();
    }

    @Override
    public void reset() {
        this.mediaPlayer.reset();
    }

    @Override
    public void setDisplay(SurfaceHolder surfaceHolder) {
        this.mediaPlayer.setDisplay(surfaceHolder);
    }

    @Override
    public void setSurface(Surface surface) {
        this.mediaPlayer.setSurface(surface);
    }

    /**
     * Every info event, including the rotation one, goes on to the given listener, and its return
     * value becomes the ijk callback's result.
     */
    @Override
    public void setOnInfoListener(final MediaPlayer.OnInfoListener infoListener) {
        this.mediaPlayer.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(IMediaPlayer mp, int what, int extra) {
                // 10001: rotation changed, extra carries the degrees
                if(what == 10001) {
                    LogUtil.logError("FVVideoWidget", "ijk onInfo " + extra);
                    videoRotation = extra;
                    // The rotation is applied to the view only when the view is an
                    // FVMediaTextureView, but the angle is stored in either case.
                    if(textureView instanceof FVMediaTextureView) {
                        textureView.setRotation(videoRotation);
                        ((FVMediaTextureView)textureView).setVideoSize(videoWidth, videoHeight, videoRotation);
                    }
                }
                return infoListener.onInfo(null, what, extra);
            }
        });
    }

    /**
     * This and the completion, seek-complete and error setters below all forward the ijk event
     * with null as the player argument.
     */
    @Override
    public void setOnPreparedListener(final MediaPlayer.OnPreparedListener preparedListener) {
        this.mediaPlayer.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer iMediaPlayer) {
                preparedListener.onPrepared(null);
            }
        });
    }

    @Override
    public void setOnCompletionListener(final MediaPlayer.OnCompletionListener completionListener) {
        this.mediaPlayer.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer iMediaPlayer) {
                completionListener.onCompletion(null);
            }
        });
    }

    @Override
    public void setOnSeekCompleteListener(final MediaPlayer.OnSeekCompleteListener seekCompleteListener) {
        this.mediaPlayer.setOnSeekCompleteListener(new IMediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(IMediaPlayer iMediaPlayer) {
                seekCompleteListener.onSeekComplete(null);
            }
        });
    }

    @Override
    public void setOnErrorListener(final MediaPlayer.OnErrorListener errorListener) {
        this.mediaPlayer.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                return errorListener.onError(null, what, extra);
            }
        });
    }

    @Override
    public void seekTo(int msec) {
        this.mediaPlayer.seekTo(msec);
    }

    @Override
    public void release() {
        this.mediaPlayer.release();
    }

    /**
     * The ijk player reports time as long milliseconds, and this value is narrowed to int, as is
     * the duration below.
     */
    @Override
    public int getCurrentPosition() {
        return (int) this.mediaPlayer.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        return (int) this.mediaPlayer.getDuration();
    }

    @Override
    public boolean isPlaying() {
        return this.mediaPlayer.isPlaying();
    }

    /**
     * Returns null rather than an empty array when the player has no track list or the list is
     * empty.
     */
    @Override
    public TrackInfo[] getTrackInfo() {
        IjkTrackInfo[] trackInfo = this.mediaPlayer.getTrackInfo();
        if (trackInfo == null || trackInfo.length == 0) {
            return null;
        }
        TrackInfo[] tracks = new TrackInfo[trackInfo.length];
        for (int i = 0; i < trackInfo.length; i++) {
            // Each entry's index is its position i in the ijk list, which is the value later
            // passed to selectTrack.
            tracks[i] = new TrackInfo(i, trackInfo[i].getLanguage(), trackInfo[i].getTrackType());
        }
        return tracks;
    }

    @Override
    public void selectTrack(int index) {
        this.mediaPlayer.selectTrack(index);
    }

    /**
     * Always true. Speed changes go through setPlaybackSpeed, which prints any failure and then
     * ignores it.
     */
    @Override
    public boolean supportsPlaybackSpeed() {
        return true;
    }

    /**
     * These are display labels only, and nothing here turns them into the float that
     * setPlaybackSpeed takes.
     */
    @Override
    public List getSpeedOptions() {
        return Arrays.asList("0.5X", "0.75X", "1.0X", "1.25X", "1.5X", "1.75X", "2.0X");
    }

    @Override
    public void setPlaybackSpeed(float speed) {
        try {
            this.mediaPlayer.setSpeed(speed);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getDisplayName() {
        return "2.0X";
    }
}

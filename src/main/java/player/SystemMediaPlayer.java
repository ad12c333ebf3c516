/*
 * Implements the player abstraction by forwarding each call to one android.media.MediaPlayer,
 * created with the object and kept for its lifetime. Most methods pass straight through, so
 * MediaPlayer's state rules apply unchanged: a data source must be set before prepare, and prepare
 * must come before start. Checked IOExceptions from data-source setup and preparation are rethrown
 * unchecked, while speed changes and track listing print and swallow their failures. Native track
 * descriptions are copied into AbstractPlayer.TrackInfo objects indexed by position.
 */
package player;

import app.util2.AndroidVersion;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;

import app.util2.PathUtils2;

public class SystemMediaPlayer extends AbstractPlayer {
    /**
     * Assigned once in the constructor and never replaced; after release it cannot be reused,
     * while reset returns it to the idle state for a new data source.
     */
    private MediaPlayer mediaPlayer;

    public SystemMediaPlayer() {
        this.mediaPlayer = new MediaPlayer();
    }

    @Override
    public void setPlaybackSpeed(float speed) {
        try {
            MediaPlayer mediaPlayer = this.mediaPlayer;
            // Reads the current PlaybackParams and changes only the speed, so the other settings
            // it holds are carried over. Any Exception is printed and ignored, so the caller gets
            // no sign of failure.
            mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(speed));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setSurface(Surface surface) {
        this.mediaPlayer.setSurface(surface);
    }

    @Override
    public void start() {
        this.mediaPlayer.start();
    }

    @Override
    public void stop() {
        this.mediaPlayer.stop();
    }

    @Override
    public boolean supportsPlaybackSpeed() {
        // Compares the level reported by AndroidVersion with M, the level at which MediaPlayer
        // gained PlaybackParams.
        return AndroidVersion.getSdkInt() >= Build.VERSION_CODES.M;
    }

    /**
     * Exposes the wrapped player so callers can use MediaPlayer features that AbstractPlayer does
     * not cover.
     */
    public MediaPlayer getMediaPlayer() {
        return this.mediaPlayer;
    }

    @Override
    public int getCurrentPosition() {
        return this.mediaPlayer.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        return this.mediaPlayer.getDuration();
    }

    @Override
    public AbstractPlayer.TrackInfo[] getTrackInfo() {
        try {
            MediaPlayer.TrackInfo[] mTrackInfo = this.mediaPlayer.getTrackInfo();
            // Returns null both when there are no tracks and when the query throws, so callers
            // must check for null rather than an empty array.
            if (mTrackInfo == null || mTrackInfo.length == 0) {
                return null;
            }
            AbstractPlayer.TrackInfo[] newTrackInfo = new AbstractPlayer.TrackInfo[mTrackInfo.length];
            for (int i = 0; i < mTrackInfo.length; i++) {
                // The array position i becomes index, which is the value MediaPlayer.selectTrack
                // expects; the track type keeps MediaPlayer.TrackInfo's constants.
                newTrackInfo[i] = new AbstractPlayer.TrackInfo(i, mTrackInfo[i].getLanguage(), mTrackInfo[i].getTrackType());
            }
            return newTrackInfo;
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public boolean isPlaying() {
        return this.mediaPlayer.isPlaying();
    }

    @Override
    public void pause() {
        this.mediaPlayer.pause();
    }

    @Override
    public void prepare() {
        try {
            this.mediaPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            // The IOException is printed and then wrapped in an unchecked RuntimeException,
            // because the abstract prepare declares no checked exceptions.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void release() {
        this.mediaPlayer.release();
    }

    @Override
    public void reset() {
        this.mediaPlayer.reset();
    }

    @Override
    public void seekTo(int time) {
        this.mediaPlayer.seekTo(time);
    }

    @Override
    public void selectTrack(int trackIndex) {
        this.mediaPlayer.selectTrack(trackIndex);
    }

    @Override
    public void setDataSourceUri(Context context, Uri uri) {
        try {
            this.mediaPlayer.setDataSource(context, uri);
        } catch (IOException e) {
            // The IOException is rethrown as IllegalArgumentException; the path and asset setters
            // do the same.
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public void setDataSourceAsset(AssetFileDescriptor descriptor) {
        // MediaPlayer.setDataSource(AssetFileDescriptor) exists only from API level N; on earlier
        // levels this method returns without setting a source.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                this.mediaPlayer.setDataSource(descriptor);
            } catch (IOException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }

    @Override
    public void setDataSourcePath(String path) {
        try {
            this.mediaPlayer.setDataSource(path);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public void setDisplay(SurfaceHolder surfaceHolder) {
        this.mediaPlayer.setDisplay(surfaceHolder);
    }

    @Override
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        // MediaPlayer passes itself to the callbacks registered here and below, not this wrapper.
        this.mediaPlayer.setOnCompletionListener(listener);
    }

    @Override
    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        this.mediaPlayer.setOnErrorListener(listener);
    }

    @Override
    public void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
        this.mediaPlayer.setOnInfoListener(listener);
    }

    @Override
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        this.mediaPlayer.setOnPreparedListener(listener);
    }

    @Override
    public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener listener) {
        this.mediaPlayer.setOnSeekCompleteListener(listener);
    }

    @Override
    public void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener listener) {
        this.mediaPlayer.setOnVideoSizeChangedListener(listener);
    }
}

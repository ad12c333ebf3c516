// Stand-in for the ijk media player (no registry serves ijkplayer and its native decoder is not here):
// playback is handed to android.media.MediaPlayer; the video rotation, which that player does not report,
// is read from the source's metadata and reported as info 10001 when preparing starts.
package tv.danmaku.ijk.media.player;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.FileDescriptor;
import java.io.IOException;

import tv.danmaku.ijk.media.player.misc.IjkTrackInfo;

public class IjkMediaPlayer implements IMediaPlayer {
    private final MediaPlayer player = new MediaPlayer();
    private final MediaMetadataRetriever source = new MediaMetadataRetriever();
    private boolean hasSource;
    private OnInfoListener infoListener;

    public void setScreenOnWhilePlaying(boolean screenOn) {
        player.setScreenOnWhilePlaying(screenOn);
    }

    public void setDataSource(Context context, Uri uri) throws IOException {
        player.setDataSource(context, uri);
        try {
            source.setDataSource(context, uri);
            hasSource = true;
        } catch (RuntimeException e) {
            hasSource = false;
        }
    }

    public void setDataSource(String path) throws IOException {
        player.setDataSource(path);
        try {
            if (path.startsWith("/")) source.setDataSource(path);
            else source.setDataSource(path, new java.util.HashMap<String, String>());
            hasSource = true;
        } catch (RuntimeException e) {
            hasSource = false;
        }
    }

    public void setDataSource(FileDescriptor fd) throws IOException {
        player.setDataSource(fd);
        try {
            source.setDataSource(fd);
            hasSource = true;
        } catch (RuntimeException e) {
            hasSource = false;
        }
    }

    public void prepareAsync() {
        if (hasSource && infoListener != null) {
            String rotation = source.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            infoListener.onInfo(this, 10001, rotation != null ? Integer.parseInt(rotation) : 0);
        }
        player.prepareAsync();
    }

    public void start() {
        player.start();
    }

    public void pause() {
        player.pause();
    }

    public void stop() {
        player.stop();
    }

    public void reset() {
        player.reset();
        hasSource = false;
    }

    public void release() {
        player.release();
        try {
            source.release();
        } catch (Exception ignored) {
        }
    }

    public void setDisplay(SurfaceHolder holder) {
        player.setDisplay(holder);
    }

    public void setSurface(Surface surface) {
        player.setSurface(surface);
    }

    public void seekTo(long msec) {
        player.seekTo((int) msec);
    }

    public long getCurrentPosition() {
        return player.getCurrentPosition();
    }

    public long getDuration() {
        return player.getDuration();
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    public IjkTrackInfo[] getTrackInfo() {
        MediaPlayer.TrackInfo[] tracks = player.getTrackInfo();
        IjkTrackInfo[] result = new IjkTrackInfo[tracks.length];
        for (int i = 0; i < tracks.length; i++)
            result[i] = new IjkTrackInfo(tracks[i].getLanguage(), tracks[i].getTrackType());
        return result;
    }

    public void selectTrack(int index) {
        player.selectTrack(index);
    }

    public void setSpeed(float speed) {
        player.setPlaybackParams(player.getPlaybackParams().setSpeed(speed));
    }

    public void setOnPreparedListener(final OnPreparedListener l) {
        player.setOnPreparedListener(mp -> l.onPrepared(this));
    }

    public void setOnCompletionListener(final OnCompletionListener l) {
        player.setOnCompletionListener(mp -> l.onCompletion(this));
    }

    public void setOnSeekCompleteListener(final OnSeekCompleteListener l) {
        player.setOnSeekCompleteListener(mp -> l.onSeekComplete(this));
    }

    public void setOnVideoSizeChangedListener(final OnVideoSizeChangedListener l) {
        player.setOnVideoSizeChangedListener((mp, w, h) -> l.onVideoSizeChanged(this, w, h, 1, 1));
    }

    public void setOnErrorListener(final OnErrorListener l) {
        player.setOnErrorListener((mp, what, extra) -> l.onError(this, what, extra));
    }

    public void setOnInfoListener(final OnInfoListener l) {
        infoListener = l;
        player.setOnInfoListener((mp, what, extra) -> l.onInfo(this, what, extra));
    }
}

/*
 * Defines a media-player abstraction: subclasses supply playback, data sources, surfaces,
 * listeners and track selection, while the base keeps the playback-speed label. Players come from
 * createPlayer, which uses a factory registered through setFactory and otherwise falls back to the
 * MediaPlayer-backed implementation. Speed is handled as text: setSpeedText turns a label into a
 * float for setPlaybackSpeed and stores the label, and nextSpeed steps through getSpeedOptions
 * starting from that stored label.
 */
package player;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.TextureView;

import java.util.Arrays;
import java.util.List;

public abstract class AbstractPlayer {
    /**
     * Static, so one factory serves every createPlayer call; it is null until setFactory runs, and
     * each later call replaces it.
     */
    private static PlayerFactory factory;
    protected TextureView textureView;
    /**
     * Label last accepted by setSpeedText; it keeps its initial value until that method completes
     * without throwing.
     */
    private String speedText = "";

    public abstract void setPlaybackSpeed(float f);

    public abstract void setSurface(Surface surface);

    public abstract void start();

    public abstract void stop();

    public abstract boolean supportsPlaybackSpeed();

    public static AbstractPlayer createPlayer() {
        PlayerFactory playerFactory = factory;
        if (playerFactory != null) {
            // Any Throwable from the factory, errors included, is printed and swallowed, so a
            // failing factory still yields a SystemMediaPlayer.
            try {
                return playerFactory.create();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return new SystemMediaPlayer();
    }

    /**
     * Drops the final character and parses the rest, so a label such as "1.5x" gives 1.5. A
     * one-character label leaves nothing to parse and parseFloat throws NumberFormatException.
     */
    private float parseSpeed(String text) {
        return Float.parseFloat(text.substring(0, text.length() - 1));
    }

    public static void setFactory(PlayerFactory factory2) {
        factory = factory2;
    }

    public void setSpeedText(String text) {
        // The speed is applied before the label is stored, so a label that fails to parse
        // propagates its exception and leaves speedText unchanged.
        setPlaybackSpeed(parseSpeed(text));
        this.speedText = text;
    }

    public void setTextureView(TextureView textureView2) {
        this.textureView = textureView2;
    }

    public abstract int getCurrentPosition();

    public abstract int getDuration();

    public abstract TrackInfo[] getTrackInfo();

    public abstract boolean isPlaying();

    public abstract void pause();

    public abstract void prepare();

    public abstract void release();

    public abstract void reset();

    public abstract void seekTo(int i);

    public abstract void selectTrack(int i);

    public abstract void setDataSourceAsset(AssetFileDescriptor assetFileDescriptor);

    public abstract void setDataSourcePath(String path);

    public abstract void setDataSourceUri(Context context, Uri uri);

    public abstract void setDisplay(SurfaceHolder surfaceHolder);

    public abstract void setOnCompletionListener(MediaPlayer.OnCompletionListener onCompletionListener);

    public abstract void setOnErrorListener(MediaPlayer.OnErrorListener onErrorListener);

    public abstract void setOnInfoListener(MediaPlayer.OnInfoListener onInfoListener);

    public abstract void setOnPreparedListener(MediaPlayer.OnPreparedListener onPreparedListener);

    public abstract void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener onSeekCompleteListener);

    public abstract void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener onVideoSizeChangedListener);

    /**
     * An inner class, so each instance needs an enclosing player. SystemMediaPlayer sets index to
     * the track's position in the returned array.
     */
    public class TrackInfo {
        public String language;
        public int index;
        public int trackType;

        public TrackInfo(int index2, String language2, int trackType2) {
            this.language = language2;
            this.index = index2;
            this.trackType = trackType2;
        }
    }

    public String getDisplayName() {
        return "";
    }

    public String getSpeedText() {
        return this.speedText;
    }

    /** The speed option after the current one, wrapping round to the first. */
    public String nextSpeed() {
        List options = getSpeedOptions();
        // If speedText is not among the options, indexOf gives -1 and the result is element 0. An
        // empty option list would make the modulo throw ArithmeticException.
        return (String) options.get((options.indexOf(this.speedText) + 1) % options.size());
    }

    public List getSpeedOptions() {
        // Subclasses may override this; a chosen label is later passed to setSpeedText, which
        // drops its last character before parsing.
        return Arrays.asList("", "", "", "", "", "", "", "");
    }
}

/*
 * Presents the shared CastManager2 as an AbstractPlayer, so player code can drive a cast device
 * with MediaPlayer-style listeners. prepare() and stop() post their work to FooApp.mainHandler.
 * prepare() first stops and releases any other player still casting, then loads mediaPath when a
 * device is connected and becomes the static current player. Device status codes arrive through
 * statusListener and are turned into the completion, prepared, seek-complete and error callbacks.
 * Methods with no cast counterpart, such as surfaces and track selection, do nothing.
 */
package app.cast;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;

import app.httpserver.FileStreamServer;
import app.util2.FileTypes;
import app.util2.LogUtil;
import app.util2.PathUtils2;
import com.galnono.android.FooApp;
import com.galnono.android.StoragePaths;
import player.AbstractPlayer;

public class CastMediaPlayer extends AbstractPlayer {
    public static interface ReleaseCallback {
        void onRelease();
    }
    /**
     * The player that last loaded media through prepare(). releasePrevious() stops it when another
     * player takes over.
     */
    private static CastMediaPlayer current = null;
    /**
     * isCasting() asks the shared manager, so this checks whether any media is loaded, not whether
     * this player's is. Example: A is current and casting and B calls takeOver(). A.stop() is
     * posted, A's callback fires and A is marked released; B is skipped by the identity check.
     */
    public static void releasePrevious(CastMediaPlayer p) {
        if (current != null && !current.released && current.isCasting() && current != p) {
            current.stop();
            if (current.releaseCallback != null) {
                current.releaseCallback.onRelease();
            }
            current.released = true;
        }
    }
    private CastManager2 castManager = CastManager2.getInstance();
    private int mediaType = TYPE_UNKNOWN;
    private MediaPlayer.OnCompletionListener completionListener;
    private MediaPlayer.OnErrorListener errorListener;
    private MediaPlayer.OnPreparedListener preparedListener;
    private MediaPlayer.OnSeekCompleteListener seekCompleteListener;
    private String mediaPath;

    private static int TYPE_VIDEO = 0;
    private static int TYPE_MUSIC = 1;
    private static int TYPE_IMAGE = 2;
    private static int TYPE_UNKNOWN = -1;
    /**
     * Once true, prepare() and stop() return early until reset() clears it.
     */
    private boolean released = false;
    private ReleaseCallback releaseCallback;

    /**
     * Registers statusListener on the singleton; release() is the only place it is removed.
     */
    public CastMediaPlayer() {
        super();
        castManager.addStatusListener(statusListener);
    }

    public void takeOver() {
        releasePrevious(this);
    }

    public boolean isCasting() {
        return castManager.hasCurrentMedia();
    }

    public boolean isReleased() {
        return released;
    }

    public void setReleaseCallback(ReleaseCallback releaseCallback) {
        this.releaseCallback = releaseCallback;
    }

    private int getMediaType(String path) {
        if (FileTypes.isAudioFile(path)) {
            return TYPE_MUSIC;
        } else if(FileTypes.isVideoFile(path)) {
            return TYPE_VIDEO;
        } else if(FileTypes.isImageFile(path)) {
            return TYPE_IMAGE;
        }
        return TYPE_UNKNOWN;
    }

    @Override
    public int getCurrentPosition() {
        // Casts the manager's long, so the -1 for unknown passes through as -1.
        return (int)castManager.getPosition();
    }

    @Override
    public int getDuration() {
        return (int)castManager.getDuration();
    }

    @Override
    public TrackInfo[] getTrackInfo() {
        return null;
    }

    @Override
    public boolean isPlaying() {
        return castManager.isPlaying();
    }

    @Override
    public void pause() {
        // Reaches device.pause() through CastManager2.play().
        castManager.play();
    }

    @Override
    public void prepare() {
        if (released)
            return;

        // Work is posted to FooApp.mainHandler, so prepare() returns before loading. The released
        // check happens at call time.
        FooApp.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                takeOver();

                if (castManager.isDeviceConnected()) {
                    // These arguments land in CastManager2.loadMedia() as url, title, artist and
                    // name. The path itself becomes currentMedia.url, which stop() compares
                    // against.
                    castManager.loadMedia(mediaPath, FileStreamServer.buildUrlFull(mediaPath, StoragePaths.updatePort, true, true), PathUtils2.getName(mediaPath), FileTypes.getMimeType(PathUtils2.getName(mediaPath)));
                    // current is set only after a load request, so a player whose device was not
                    // connected never becomes current.
                    current = CastMediaPlayer.this;
                    if (preparedListener != null) {
                        // The prepared callback can fire here and again when status 1000 arrives.
                        preparedListener.onPrepared(null);
                    }
                } else {
                    if (errorListener != null) {
                        // Reports error codes -1, -1 with a null player, the same values
                        // statusListener uses.
                        errorListener.onError(null, -1, -1);
                    }
                }
            }
        });

    }

    @Override
    public void start() {
        // Reaches device.play() through CastManager2.pause().
        castManager.pause();
    }

    @Override
    public void release() {
        // Only unregisters the listener. released is not set, and the media keeps playing.
        castManager.removeStatusListener(statusListener);
    }

    @Override
    public void reset() {
        // Only clears released; the listeners and mediaPath stay as they are.
        released = false;
    }

    @Override
    public void seekTo(int millis) {
        castManager.seekTo(millis);
    }

    @Override
    public void selectTrack(int track) {

    }

    @Override
    public void setDataSourceUri(Context context, Uri uri) {

    }

    @Override
    public void setDataSourcePath(String path) {
        mediaPath = path;
        // A virtual path is swapped for the URL FileStreamServer resolves, if there is one.
        // mediaType is still taken from the original path.
        if (PathUtils2.isVirtualPath(path)) {
            String url = FileStreamServer.resolvePath(path);
            if (url != null)
                mediaPath = url;
        }

        mediaType = getMediaType(path);
    }

    @Override
    public void setDataSourceAsset(AssetFileDescriptor afd) {

    }

    @Override
    public void setDisplay(SurfaceHolder surfaceHolder) {

    }

    @Override
    public void setSurface(Surface surface) {

    }

    @Override
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        completionListener = listener;
    }

    @Override
    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        errorListener = listener;
    }

    @Override
    public void setOnInfoListener(MediaPlayer.OnInfoListener listener) {

    }

    @Override
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        preparedListener = listener;
    }

    @Override
    public void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener listener) {

    }

    @Override
    public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener listener) {
        seekCompleteListener = listener;
    }

    @Override
    public void setPlaybackSpeed(float s) {

    }

    @Override
    public boolean supportsPlaybackSpeed() {
        return false;
    }

    @Override
    public void stop() {
        if (released)
            return;

        FooApp.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                CastManager2.MediaInfo2 mediaInfo2 = castManager.getCurrentMedia();
                if (mediaInfo2 != null) {
                    // Stops only media this player loaded, matched on the path ignoring case. A
                    // player released by takeOver() therefore leaves the newer player's media
                    // alone, unless both share a path.
                    if (mediaInfo2.url.equalsIgnoreCase(mediaPath)) {
                        castManager.stop();
                    }
                }
            }
        });
    }

    /**
     * Maps status codes: 1001 to completion, 1000 to prepared, 2 to seek complete, and -1000 or
     * -1001 to error. Any other code is only logged. Every callback gets null in place of a
     * MediaPlayer.
     */
    private MediaEventListener statusListener = new MediaEventListener() {
        @Override
        public void onStatusUpdated(int status) {
            LogUtil.logError("FVChomeCastMediaPlayer", "onStatusUpdated " + status);

            switch (status) {
                case 1001:
                    if (completionListener != null) {
                        completionListener.onCompletion(null);
                    }
                    break;
                case 1000:
                    if (preparedListener != null) {
                        preparedListener.onPrepared(null);
                    }
                    break;
                case 2:
                    if (seekCompleteListener != null) {
                        seekCompleteListener.onSeekComplete(null);
                    }
                    break;
                case -1001:
                case -1000:
                    if (errorListener != null) {
                        errorListener.onError(null, -1, -1);
                    }
                    break;
                default:
                    break;
            }
        }
    };

}

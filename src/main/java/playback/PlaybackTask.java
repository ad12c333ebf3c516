package playback;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import app.util2.FileLogger;

/**
 * Takes still frames of one video at a chosen position (ms), for the editor's cover while a trim
 * handle moves. The file stays open until release().
 */
public class PlaybackTask {
    private final String path;
    private MediaMetadataRetriever retriever;
    private long positionMs;

    public PlaybackTask(String path) {
        this.path = path;
        try {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(path);
        } catch (Exception e) {
            FileLogger.logException(e);
            release();
            retriever = null;
        }
    }

    public String getPath() {
        return path;
    }

    public void setPosition(long positionMs) {
        this.positionMs = positionMs;
    }

    /** The key frame nearest the position; null when the file cannot be read. */
    public Bitmap getCoverBitmap() {
        return retriever == null ? null : retriever.getFrameAtTime(positionMs * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
    }

    public void release() {
        if (retriever != null) {
            try {
                retriever.release();
            } catch (Exception e) {
            }
            retriever = null;
        }
    }
}

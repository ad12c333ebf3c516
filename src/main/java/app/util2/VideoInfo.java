/*
 * Reads a video's duration in milliseconds and its display width and height from the source given
 * by item.getIdentifier(). MediaMetadataRetriever is tried first, with width and height swapped
 * for quarter-turn rotations. If any of the three values is still zero or less, a MediaPlayer is
 * prepared on the same source and its values replace all three. Any exception is sent to the file
 * logger, and the fields keep whatever was set so far, which starts at zero.
 */
package app.util2;

import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;

import app.item.FileItem2;

public class VideoInfo {
    public int width = 0;
    public int height = 0;
    public long duration = 0;

    public VideoInfo(FileItem2 item) {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
            retriever.setDataSource(item.getIdentifier());
            String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (value != null) {
                // The duration metadata is in milliseconds, and a missing key leaves the field at
                // zero.
                duration = Long.parseLong(value);
            }

            value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            if (value != null) {
                width = Integer.parseInt(value);
            }
            value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            if (value != null) {
                height = Integer.parseInt(value);
            }

            value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            if (value != null) {
                int rotation = Integer.parseInt(value);
                // A 1920x1080 stream tagged with rotation 90 ends up as width 1080 and height
                // 1920.
                if (rotation == 90 || rotation == 270) {
                    int tmp = height;
                    height = width;
                    width = tmp;
                }
            }
            LogUtil.logError("MediaMetaData", "###########duration1 " + duration + ", video rotation " + value);
            } finally {
                // Released in finally so the native retriever is freed even when a parse throws.
                retriever.release();
            }

            // Fall back to MediaPlayer when the retriever gave incomplete data
            if (duration <= 0 || width <= 0 || height <= 0) {
                MediaPlayer player = new MediaPlayer();
                try {
                    player.setDataSource(item.getIdentifier());
                    // prepare() is synchronous and must finish before the player can report
                    // duration and size.
                    player.prepare();
                    // All three fields are overwritten, including ones the retriever already
                    // filled and swapped.
                    duration = player.getDuration();
                    width = player.getVideoWidth();
                    height = player.getVideoHeight();
                } finally {
                    player.release();
                }
                LogUtil.logError("MediaMetaData", "###########duration2 " + duration);
            }
        } catch (Exception e) {
            FileLogger.logException(e);
            e.printStackTrace();
        }
    }
}

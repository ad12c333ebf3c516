/*
 * Reads duration, video size and tag text for a file item through one lazily created shared
 * instance. readMetadata asks MediaMetadataRetriever first, and when duration or either dimension
 * is not positive it falls back to probeDurationWithPlayer. That method prepares a MediaPlayer on
 * the same identifier and returns its duration and size. Files whose type code is listed in
 * blockedFormats skip the player probe. Listener and observer references are only stored by the
 * methods shown.
 */
package app.media;

import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.util2.LogUtil;
import app.util2.FileTypes;

import app.item.FileItem2;

public class MediaMetadataReader {

    /**
     * Created on the first getInstance call and returned unchanged afterwards.
     */
    private static MediaMetadataReader instance;
    private List listeners;
    // File type codes that are not probed with MediaPlayer
    private static int[] blockedFormats = new int[]{196623};

    private MediaMetadataReader() {
        listeners = new ArrayList();
    }

    public static MediaMetadataReader getInstance() {
        if (instance == null) {
            instance = new MediaMetadataReader();
        }
        return instance;
    }

    /**
     * Returns false only when the lowercased identifier maps to a code in blockedFormats; if the
     * lookup throws, the file counts as supported so the player probe still runs.
     */
    private boolean isSupported(FileItem2 f) {
        try {
            int i = FileTypes.getTypeCode(f.getIdentifier().toLowerCase());
            for (int tmp : blockedFormats) {
                if (tmp == i) {
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    public void addListener(Listener l) {
        // Add and remove both lock on the list itself, so registrations from different threads do
        // not interleave inside the ArrayList.
        synchronized (listeners) {
            listeners.add(l);
        }
    }

    /**
     * Returns null for null input or when any step throws, such as setDataSource failing or a
     * non-numeric duration string; otherwise fields not reported keep their defaults (0 size, -1
     * duration, null tags).
     */
    public MediaInfo2 readMetadata(FileItem2 f) {
        if (f == null) return null;
        MediaMetadataRetriever metaDataRetriever = new MediaMetadataRetriever();
        try {
            MediaInfo2 mi = new MediaInfo2();
            metaDataRetriever.setDataSource(f.getIdentifier());

            String tmp = metaDataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (tmp != null) {
                mi.duration = Long.parseLong(tmp);
            }
            tmp = metaDataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            if (tmp != null) {
                mi.width = Integer.parseInt(tmp);
            }
            tmp = metaDataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            if (tmp != null) {
                mi.height = Integer.parseInt(tmp);
            }
            // Swap width and height for rotated video
            tmp = metaDataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            // A 90 or 270 degree rotation means the stored frame is sideways, so 1920x1080 with
            // rotation 90 is reported as 1080 wide and 1920 high; tmp still holds the rotation for
            // the log line below.
            if (tmp != null) {
                int rotation = Integer.parseInt(tmp);
                if (rotation == 90 || rotation == 270) {
                    int h = mi.width;
                    mi.width = mi.height;
                    mi.height = h;
                }
            }
            mi.title = metaDataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            mi.album = metaDataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            mi.mimeType = metaDataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
            mi.artist = metaDataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            LogUtil.logError("FVMediaMetaDataRetrieve", "###########duration1 " + mi.duration + ", video rotation " + tmp);
            // Audio-only files report no width, so they always reach the player probe even with a
            // known duration.
            if (mi.duration > 0 && (mi.width > 0 && mi.height > 0)) {
                return mi;
            } else {
                MediaInfo2 playerInfo = probeDurationWithPlayer(f);
                // Player values overwrite all three fields, including any the retriever did find,
                // while the tag fields keep the retriever's values.
                if (playerInfo != null) {
                    mi.duration = playerInfo.duration;
                    mi.width = playerInfo.width;
                    mi.height = playerInfo.height;
                }
                LogUtil.logError("FVMediaMetaDataRetrieve", "###########duration2 " + mi.duration);
                return mi;
            }
        } catch (Exception e) {
            return null;
        } finally {
            try {
                // Runs on every path, including the early return; a failure here is printed rather
                // than replacing the result.
                metaDataRetriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public MediaInfo2 probeDurationWithPlayer(FileItem2 f) {
        try {
            // Returns before creating a player for null or blocked files, so readMetadata keeps
            // its own values.
            if (f == null || (f != null && !isSupported(f))) {
                return null;
            }

            MediaPlayer mp = new MediaPlayer();
            MediaInfo2 mi = new MediaInfo2();
            try {
                mp.setDataSource(f.getIdentifier());
                mp.prepare();

                mi.duration = mp.getDuration();
                mi.width = mp.getVideoWidth();
                mi.height = mp.getVideoHeight();
            } finally {
                // Releasing in finally frees the player even when prepare throws; an IOException
                // then yields null, and other exceptions reach the caller.
                mp.release();
            }
            LogUtil.logError("FVMediaMetaDataRetrieve", "getDurationByPlayer " + mi.duration);
            return mi;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    public void removeListener(Listener l) {
        synchronized (listeners) {
            listeners.remove(l);
        }
    }

    private MediaMetadataReader.Observer info;

    public void setInfo(MediaMetadataReader.Observer info) {
        this.info = info;
    }

    public static interface Observer {
    }

    public static interface Listener {
    }

}

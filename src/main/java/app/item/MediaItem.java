/*
 * Media item that counts as media only when its identifier is non-null and FileTypes classes it as
 * video or audio.
 */
package app.item;

import app.util2.FileTypes;

public abstract class MediaItem extends FileItem2 {
    public abstract int getMediaType();

    public boolean isMedia() {
        String path = getIdentifier();
        if (path == null) {
            return false;
        }

        return FileTypes.isVideoFile(path) || FileTypes.isAudioFile(path);
    }
}

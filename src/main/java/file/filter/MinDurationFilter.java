/*
 * Rejects MusicFile items whose getDuration is below 30000 and accepts every other FileItem2; a
 * duration of exactly 30000 passes.
 */
package file.filter;

import app.item.ExtraItem;
import app.item.FileItem2;
import app.item.MusicFile;

public class MinDurationFilter implements FileFilter {

    @Override
    public boolean accept(ExtraItem item) {
        return acceptMedia((FileItem2) item);
    }

    public boolean acceptMedia(FileItem2 item) {
        if (item instanceof MusicFile) {
            return ((MusicFile)item).getDuration() >= 30000;
        }
        return true;
    }

}

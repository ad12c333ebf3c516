/*
 * Accepts items whose identifier FileTypes.isVideoFile recognises; accept casts to FileItem2, so
 * other item types fail.
 */
package file.filter;

import app.item.ExtraItem;
import app.item.FileItem2;
import app.util2.FileTypes;

public class VideoFilter implements FileFilter {

    @Override
    public boolean accept(ExtraItem item) {
        return acceptVideo((FileItem2) item);
    }

    public boolean acceptVideo(FileItem2 item) {
        String path = item.getIdentifier();
        return FileTypes.isVideoFile(path);
    }

}

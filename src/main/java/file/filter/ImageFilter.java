/*
 * Accepts items whose identifier FileTypes.isImageFile recognises; every item must be a FileItem2
 * for the cast in accept.
 */
package file.filter;

import app.item.ExtraItem;
import app.item.FileItem2;
import app.util2.FileTypes;

public class ImageFilter implements FileFilter {
    @Override
    public boolean accept(ExtraItem item) {
        return acceptImage((FileItem2) item);
    }

    public boolean acceptImage(FileItem2 item) {
        String path = item.getIdentifier();
        return FileTypes.isImageFile(path);
    }
}

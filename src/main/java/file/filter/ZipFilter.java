/*
 * Accepts items whose identifier FileTypes.isAudioFile recognises; accept casts every item to
 * FileItem2, so other types fail.
 */
package file.filter;

import app.item.ExtraItem;
import app.item.FileItem2;
import app.util2.FileTypes;

public class ZipFilter implements FileFilter {

    @Override
    public boolean accept(ExtraItem item) {
        return acceptZip((FileItem2) item);
    }

    public boolean acceptZip(FileItem2 item) {
        String path = item.getIdentifier();
        return FileTypes.isAudioFile(path);
    }
}

/*
 * Accepts an item when FileTypes.isOfficeFile recognises its identifier; every item must be a
 * FileItem2, or the cast in accept fails.
 */
package file.filter;

import app.item.ExtraItem;
import app.item.FileItem2;
import app.util2.FileTypes;

public class ArchiveFilter implements FileFilter {

    @Override
    public boolean accept(ExtraItem item) {
        return acceptArchive((FileItem2) item);
    }

    public boolean acceptArchive(FileItem2 item) {
        String path = item.getIdentifier();
        return FileTypes.isOfficeFile(path);
    }
}

/*
 * Accepts directories and any other item whose size is at least 50 * 1024 = 51200, so an item of
 * size 51199 is rejected.
 */
package file.filter;

import app.item.ExtraItem;
import app.item.FileItem2;

public class DirectoryOrLargeFilter implements FileFilter {

    @Override
    public boolean accept(ExtraItem item) {
        return acceptDirOrLarge((FileItem2) item);
    }

    public boolean acceptDirOrLarge(FileItem2 item) {
        return item.isDirectory2() || item.getSize() >= 50 * 1024;
    }

}

/*
 * Accepts only items whose isDirectory2 is true; items must be FileItem2 instances, since accept
 * casts them.
 */
package file.filter;

import app.item.ExtraItem;
import app.item.FileItem2;

public class DirectoryFilter implements FileFilter {

    @Override
    public boolean accept(ExtraItem item) {
        return acceptDirectory((FileItem2) item);
    }

    public boolean acceptDirectory(FileItem2 item) {
        return item.isDirectory2();
    }

}

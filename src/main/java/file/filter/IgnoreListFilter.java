/*
 * Rejects items whose identifier the IgnoreList contains, unless the show-ignored-files setting is
 * on; the first call loads the list through getInstance.
 */
package file.filter;

import com.galnono.android.AppSettings2;

import app.item.ExtraItem;
import app.item.FileItem2;

public class IgnoreListFilter implements FileFilter {
    @Override
    public boolean accept(ExtraItem item) {
        return acceptNotIgnored((FileItem2) item);
    }

    public boolean acceptNotIgnored(FileItem2 item) {
        if (AppSettings2.getInstance().isShowIgnoreFile()) {
            return true;
        }
        return !IgnoreList.getInstance().containsPath(item.getIdentifier());
    }

}

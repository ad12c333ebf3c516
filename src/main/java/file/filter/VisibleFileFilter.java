/*
 * With the show-hidden-files setting on, every item passes. Otherwise items whose title starts
 * with a dot are rejected, and a null title is accepted.
 */
package file.filter;

import com.galnono.android.AppSettings2;

import app.item.ExtraItem;
import app.item.FileItem2;

public class VisibleFileFilter implements FileFilter {
    @Override
    public boolean accept(ExtraItem item) {
        return acceptVisible((FileItem2) item);
    }

    public boolean acceptVisible(FileItem2 item) {
        if (AppSettings2.getInstance().isShowHiddenFile())
            return true;
        return item.getTitle2() == null || !item.getTitle2().startsWith(".");
    }

}

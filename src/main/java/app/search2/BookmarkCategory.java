/*
 * Search category for bookmarks. It queries BookmarkManager with the keyword, labels itself with
 * the favorite string and a count, and creates its BookmarkToolbar menu on first use.
 */
package app.search2;

import com.galnono.android.FooApp;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.modules.fs.ui.widget.AbsMultiMenuWidget;

import java.util.List;

import app.task.CancelChecker;
import app.filetype.BookmarkToolbar;
import app.util2.ResourceUtil;
import bookmark.BookmarkManager;

public abstract class BookmarkCategory extends BaseCategory {
    public BookmarkCategory(int groupId) {
        super(groupId);
    }

    @Override // app.search2.BaseCategory
    public String getKey() {
        return "BOOKMARK";
    }

    @Override // app.search2.BaseCategory
    public AbsMultiMenuWidget getMenu() {
        // The menu is created lazily on the first call and reused afterwards.
        if (this.menu != null) {
            return this.menu;
        }
        this.menu = new BookmarkToolbar(FooApp.context, null);
        return this.menu;
    }

    @Override // app.search2.BaseCategory
    public String getLabel(int totalCount) {
        return ResourceUtil.getString(R.string.favorite) + " (" + formatCount(totalCount) + ")";
    }

    @Override // app.search2.BaseCategory
    public List search(String text, CancelChecker cc) {
        // Asks for at most 100 results, which formatCount shows as "99+" when the limit is
        // reached.
        return BookmarkManager.getInstance().queryItems(text, 100, cc);
    }
}

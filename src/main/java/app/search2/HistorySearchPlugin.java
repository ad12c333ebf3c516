/*
 * Gives the history result category. Results come from HistoryManager for the key, at most 100,
 * with the cancel checker passed on. They are shown with a bookmark toolbar built on the first
 * getMenu call and reused afterwards. The label adds the formatted count to the history string.
 */
package app.search2;

import com.galnono.android.FooApp;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.modules.fs.ui.widget.AbsMultiMenuWidget;

import java.util.List;

import app.filetype.BookmarkToolbar;
import app.history.HistoryManager;
import app.util2.ResourceUtil;
import app.task.CancelChecker;

public abstract class HistorySearchPlugin extends BaseCategory {

    public HistorySearchPlugin(int id) {
        super(id);
    }

    @Override
    public AbsMultiMenuWidget getMenu() {
        if (this.menu != null) {
            return this.menu;
        }
        this.menu = new BookmarkToolbar(FooApp.context, null);
        return this.menu;
    }

    @Override
    public String getKey() {
        return "HISTORY";
    }


    @Override
    public String getLabel(int count) {
        return ResourceUtil.getString(R.string.history) + " (" + formatCount(count) + ")";
    }

    @Override
    public List search(String key, CancelChecker canceled) {
        return HistoryManager.getInstance().query(key, 100, -1L, true, null, canceled);
    }
}

/*
 * Searches file keywords for a result category that cannot be selected. It turns the
 * callback-based KeywordList lookup into a blocking call. search starts a lookup for at most 100
 * results, then waits on a lock until the callback has copied its items into the shared list and
 * cleared the waiting flag. The bookmark toolbar is built once and reused.
 */
package app.search2;

import com.galnono.android.FooApp;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.keywords.KeywordList;
import com.galnono.android.modules.fs.ui.widget.AbsMultiMenuWidget;

import java.util.ArrayList;
import java.util.List;

import app.filetype.BookmarkToolbar;
import app.util2.ResourceUtil;
import app.task.CancelChecker;

public abstract class TagFileSearchPlugin extends BaseCategory {

    public TagFileSearchPlugin(int id) {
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
        return "tag_file_search";
    }


    @Override
    public String getLabel(int count) {
        return ResourceUtil.getString(R.string.file_plugin_name) + " (" + ResourceUtil.getString(R.string.search_keywords) + ") (" + formatCount(count) + ")";
    }

    @Override
    public boolean isSelectable() {
        return false;
    }

    @Override
    public List search(String key, CancelChecker canceled) {
        // The one-element array lets the anonymous callback change the flag. The callback writes
        // it, and search reads it, under waitObj.
        Object waitObj = new Object();
        final boolean[] waiting = new boolean[1];
        final List list = new ArrayList();

        try {
            // The flag is set before the lookup starts. If the callback finishes before the wait
            // below, the flag is already false and the wait is skipped.
            waiting[0] = true;
            KeywordList.getKeyWordInfo(key, 100, 6, new KeywordList.OnGetKeywordDoneListener() {
                @Override
                public void onKeywordGotten(List itemList) {
                    list.addAll(itemList);
                    synchronized (waitObj) {
                        waiting[0] = false;
                        waitObj.notifyAll();
                    }
                }
            }, true, true);

            synchronized (waitObj) {
                if (waiting[0]) {
                    // Waits with no timeout until the callback notifies. The canceled checker is
                    // not used anywhere in this method.
                    waitObj.wait();
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
            return new ArrayList();
        }
        return list;
    }
}

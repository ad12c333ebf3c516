/*
 * Supplies the web site search category by collecting keyword results from KeywordList for each
 * whitespace-separated token. search turns every asynchronous lookup into a blocking step using a
 * shared lock and flag, so tokens are looked up one after another on the calling thread.
 */
package app.search2;

import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.keywords.KeywordList;

import java.util.ArrayList;
import java.util.List;

import app.util2.ResourceUtil;
import app.task.CancelChecker;

public abstract class WebSearchProvider extends BaseCategory {
    public WebSearchProvider(int initCount) {
        super(initCount);
    }

    @Override
    public String getKey() {
        return "web";
    }

    @Override
    public String getLabel(int count) {
        return ResourceUtil.getString(R.string.web_site) + " (" + formatCount(count) + ")";
    }

    @Override
    public boolean isSelectable() {
        return false;
    }

    @Override
    public List<Object> search(String word, CancelChecker cancelChecker) {
        final Object lock = new Object();
        // A one-element array lets the anonymous callback clear the flag.
        final boolean[] locked = new boolean[1];
        final List<Object> ret = new ArrayList<>();
        // Leading whitespace yields an empty first token, so " cat dog" gives "", "cat" and "dog",
        // and the empty one is looked up too.
        String[] words = word.split("\\s+");
        for (String s : words) {
            try {
                // The flag is set before the request, so if the callback runs at once on this
                // thread, the flag is already false and the wait below is skipped.
                locked[0] = true;
                KeywordList.getKeyWordInfo(s, 100, 1, new KeywordList.OnGetKeywordDoneListener() {
                    @Override
                    public void onKeywordGotten(List list) {
                        ret.addAll(list);
                        synchronized (lock) {
                            locked[0] = false;
                            lock.notifyAll();
                        }
                    }
                }, true, true);

                // block until the keyword lookup reports back
                synchronized (lock) {
                    if (locked[0]) {
                        lock.wait();
                    }
                }
            } catch (InterruptedException e) {
                // Restores the interrupt status and drops any results gathered for earlier tokens.
                Thread.currentThread().interrupt();
                return new ArrayList<>();
            }
        }
        return ret;
    }


}

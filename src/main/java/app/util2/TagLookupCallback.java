/*
 * First stage of a tag lookup that signals completion through shared objects: results, done and
 * lock are supplied by the creator, and completion is marked by setting done[0] and calling
 * lock.notify(). onData puts the first tag that passes UriUtils.isAllowedPath into results[0]. If
 * none passes, it asks KeywordList for the folder's most used tag and leaves completion to
 * TagResultCallback; otherwise it signals at once.
 */
package app.util2;

import callback.DataCallback;
import app.item.FileItem2;
import com.galnono.android.keywords.KeywordList;

import java.util.List;

class TagLookupCallback implements DataCallback {
    final String[] results;
    final FileItem2 item;
    final Object lock;
    final boolean[] done;

    TagLookupCallback(String[] results, FileItem2 item, Object lock, boolean[] done) {
        this.results = results;
        this.item = item;
        this.lock = lock;
        this.done = done;
    }

    @Override
    public void onData(Object from, Object tags) {
        if (tags != null) {
            List<String> result = (List) tags;
            if (result.size() > 0) {
                int i = 0;
                for (; i < result.size(); ++i) {
                    String tag = result.get(i);
                    if (UriUtils.isAllowedPath(tag)) {
                        results[0] = tag;
                        break;
                    }
                }
            }

            // Checks results[0] rather than this call's tags, so a value already there is kept and
            // skips the fallback lookup.
            if (AndroidUtils.isEmpty(results[0])) {
                KeywordList.getMostUsedTag(UriUtils.buildFolderUri(item), new TagResultCallback(this));
                return;
            }
            // The flag is set and notify called while holding the lock, so a waiter that checks
            // done[0] under the same lock cannot miss the wakeup.
            synchronized (lock) {
                done[0] = true;
                lock.notify();
            }
        } else {
            // A null tag list ends the lookup without a result and without the fallback.
            synchronized (lock) {
                done[0] = true;
                lock.notify();
            }
        }
    }
}

/*
 * Second stage of the tag lookup: stores the first tag that passes UriUtils.isAllowedPath in the
 * owner's results[0].
 */
package app.util2;

import callback.DataCallback;

import java.util.List;

class TagResultCallback implements DataCallback {
    final TagLookupCallback owner;

    TagResultCallback(TagLookupCallback owner) {
        this.owner = owner;
    }

    @Override
    public void onData(Object from, Object tags) {
        if (tags != null) {
            List<String> result = (List) tags;
            int i = 0;
            for (; i < result.size(); ++i) {
                String tag = result.get(i);
                if (UriUtils.isAllowedPath(tag)) {
                    owner.results[0] = tag;
                    break;
                }
            }

        }

        // Runs even when tags is null or no tag passes, so the waiter is released in every case
        // that reaches this callback.
        synchronized (owner.lock) {
            owner.done[0] = true;
            owner.lock.notify();
        }
    }
}

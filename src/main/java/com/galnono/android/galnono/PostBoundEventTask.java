/*
 * Runnable that dispatches an Event of code 1 carrying the cached app's package name and label to
 * the WorkflowManager; a null item dispatches nothing.
 */
package com.galnono.android.galnono;

import app.util2.AppCache;
import app.workflow3.Event;
import workflow.WorkflowManager;
import workflow3.AppItem;

class PostBoundEventTask implements Runnable {

    final MainUiStub stub;
    final AppCache.AppItem item;

    PostBoundEventTask(MainUiStub stub, AppCache.AppItem item) {
        this.stub = stub;
        this.item = item;
    }

    @Override
    public void run() {
        if (item != null) {
            // A new workflow3.AppItem is built from the two cache fields instead of passing the
            // cache entry itself.
            Event event = new Event(1, new AppItem(item.packageName, item.label));
            WorkflowManager.getInstance().dispatchEvent(event);
        }
    }
}

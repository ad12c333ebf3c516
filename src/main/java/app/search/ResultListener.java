/*
 * Receives deep search result batches and posts them to the main thread, where they are added to
 * the widget's adapter list.
 */
package app.search;

import com.galnono.android.FooApp;

import app.task.DeepSearchTask;

import java.util.ArrayList;
import java.util.List;

class ResultListener implements DeepSearchTask.SearchListener {
    final SearchResultWidget widget;

    ResultListener(SearchResultWidget widget) {
        this.widget = widget;
    }

    @Override
    public void onResults(List list) {
        // Empty batches, and a widget without an adapter list, are dropped before anything is
        // posted.
        if (list.isEmpty()) {
            return;
        }

        List adapterList = widget.getAdapterList();
        if (adapterList == null) {
            return;
        }

        // Copies the batch so the posted update does not see later changes to the list passed in.
        List arrayList = new ArrayList();
        arrayList.addAll(list);
        FooApp.mainHandler.post(new ResultUpdateRunnable(this, adapterList, arrayList));
    }
}

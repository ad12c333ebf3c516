/*
 * Main-thread update that appends one batch of search results to the adapter list.
 */
package app.search;

import java.util.List;

class ResultUpdateRunnable implements Runnable {
    final ResultListener listener;
    final List adapterList;
    final List copy;

    ResultUpdateRunnable(ResultListener listener, List adapterList, List copy) {
        this.listener = listener;
        this.adapterList = adapterList;
        this.copy = copy;
    }

    @Override
    public void run() {
        // Results are added only while the search is still active, but the adapter is notified
        // either way.
        if (listener.widget.page.getFileWidget().isSearchActive()) {
            adapterList.addAll(copy);
        }
        listener.widget.getAdapter().notifyDataSetChanged();
    }
}

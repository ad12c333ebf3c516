package app.search;

/**
 * Deferred deep search that reads the widget's keyword when it runs, not when it is scheduled.
 */
class SearchRunnable implements Runnable {
    final SearchResultWidget widget;

    SearchRunnable(SearchResultWidget widget) {
        this.widget = widget;
    }

    @Override
    public void run() {
        widget.startFolderSearch(widget.getKeyword());
    }
}

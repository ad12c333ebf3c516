/*
 * Restarts a search when the title action is clicked by dropping the current listener for event
 * 445 and registering a fresh callback.
 */
package app.smb;

import android.view.View;

import app.search.EventBus;

class SearchClickListener implements View.OnClickListener {
    final ShowSearchRunnable showSearchRunnable;

    SearchClickListener(ShowSearchRunnable showSearchRunnable) {
        this.showSearchRunnable = showSearchRunnable;
    }

    @Override
    public void onClick(View view) {
        EventBus.unregister(445);
        showSearchRunnable.resultCallback.dialog.registerSearchListener();
    }
}

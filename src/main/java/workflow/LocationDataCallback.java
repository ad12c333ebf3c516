/*
 * Receives the location lookup result and posts LocationDialogRunnable to FooApp.mainHandler,
 * since that runnable changes the dialogs.
 */
package workflow;

import callback.DataCallback;

import com.galnono.android.FooApp;

class LocationDataCallback implements DataCallback {
    final LocationPickClickListener owner;

    LocationDataCallback(LocationPickClickListener l) {
        this.owner = l;
    }

    @Override
    public void onData(Object key, Object data) {
        FooApp.mainHandler.post(new LocationDialogRunnable(this, data));
    }
}

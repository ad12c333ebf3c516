/*
 * Receives the edited map value and posts RefreshDialogRunnable to FooApp.mainHandler.
 */
package workflow;

import callback.DataCallback;

import com.galnono.android.FooApp;

class RefreshDataCallback implements DataCallback {
    final KeyConfirmClickListener owner;
    /**
     * The new key typed by the user; the key argument of onData is not used.
     */
    final String key;

    RefreshDataCallback(KeyConfirmClickListener keyConfirmClickListener, String key) {
        this.owner = keyConfirmClickListener;
        this.key = key;
    }

    @Override
    public void onData(Object key, Object data) {
        FooApp.mainHandler.post(new RefreshDialogRunnable(this, data));
    }
}

package workflow;

import callback.DataCallback;

import com.galnono.android.FooApp;

class RefreshDataCallback implements DataCallback {
    final KeyConfirmClickListener owner;
    final String key;

    RefreshDataCallback(KeyConfirmClickListener keyConfirmClickListener, String str) {
        this.owner = keyConfirmClickListener;
        this.key = str;
    }

    @Override
    public void onData(Object obj, Object obj2) {
        // Every result is posted, null included, so the key list dialog is always reopened.
        FooApp.mainHandler.post(new RefreshDialogRunnable(this, obj2));
    }
}

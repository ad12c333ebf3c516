/*
 * Receives the option dialog's result, appends it to the list value when it is not null, and posts
 * the dialog update to FooApp.mainHandler.
 */
package workflow;

import callback.DataCallback;

import com.galnono.android.FooApp;

import workflow2.WfData;

class AddItemDataCallback implements DataCallback {
    final AddItemClickListener owner;
    AddItemDataCallback(AddItemClickListener addItemClickListener) {
        this.owner = addItemClickListener;
    }

    @Override
    public void onData(Object key, Object value) {
        WfData data = (WfData) value;
        // A null result adds nothing, but the runnable is still posted so the closed list dialog
        // is shown again.
        if (data != null) {
            owner.listValue.addItem(data);
        }
        FooApp.mainHandler.post(new AddItemRunnable(this, value));
    }
}

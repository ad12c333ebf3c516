package workflow;

import callback.DataCallback;

import com.galnono.android.FooApp;

class WorkflowDataCallback implements DataCallback {
    final ConfirmNameClickListener owner;
    final String name;

    WorkflowDataCallback(ConfirmNameClickListener owner, String name) {
        this.owner = owner;
        this.name = name;
    }

    @Override
    public void onData(Object source, Object data) {
        // The rebuild is posted to FooApp.mainHandler, so the dialog lists are changed on that
        // handler's thread.
        FooApp.mainHandler.post(new WorkflowRefreshTask(this, data));
    }
}

package app.picker2;

import com.galnono.android.FooApp;

import app.permission2.PermissionManager;
import workflow2.EventDesc;

/**
 * On grant, reopens the editor for the pending event through FooApp.mainHandler. Denial drops the
 * event silently.
 */
class GrantedCallback implements PermissionManager.ResultCallback2 {
    final ChoiceItemClickListener listener;
    final EventDesc event;

    GrantedCallback(ChoiceItemClickListener listener, EventDesc event) {
        this.listener = listener;
        this.event = event;
    }

    @Override
    public void onResult(boolean granted) {
        if (granted) {
            FooApp.mainHandler.post(new ReopenRunnable(this));
        }
    }
}

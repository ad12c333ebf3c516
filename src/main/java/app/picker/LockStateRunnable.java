/*
 * Finishes the lock-screen step on the main handler. It restores the float window that
 * ItemConfirmListener hid and, on a grant, shows the smart lock chooser, whose dismissal stores
 * the item through DismissRunnable.
 */
package app.picker;

import app.model.FloatWindow;
import com.galnono.android.FooApp;

class LockStateRunnable implements Runnable {
    final LockStateCallback callback;
    final boolean granted;

    LockStateRunnable(LockStateCallback lockStateCallback, boolean granted) {
        this.callback = lockStateCallback;
        this.granted = granted;
    }

    @Override
    public void run() {
        // adminActive false is the only case in which ItemConfirmListener hid the window.
        if (!callback.adminActive) {
            FloatWindow window = callback.listener.taskContext.getDlgContainer();
            if (window.isPinned()) {
                FooApp.WebWidgetHelper.setWindowFlags(true, true);
            } else {
                if (callback.floatVisible) {
                    FooApp.WebWidgetHelper.setWindowFlags(true, true);
                }
                window.setWindowVisible(true);
            }
        }
        if (granted) {
            ActionPicker.showSmartLockChooser2(callback.listener.taskContext, new DismissRunnable(this));
        }
    }
}

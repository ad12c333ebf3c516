/*
 * Receives the lock-screen permission reply for one ItemConfirmListener confirm and keeps the
 * listener, admin state, window visibility and item.
 */
package app.picker;

import app.items.ShortcutItem;
import app.permission2.PermissionManager;
import com.galnono.android.FooApp;

class LockStateCallback implements PermissionManager.ResultCallback2 {
    final ItemConfirmListener listener;
    final boolean adminActive;
    final boolean floatVisible;
    final ShortcutItem item;

    LockStateCallback(ItemConfirmListener itemConfirmListener,
                      boolean active, boolean visible, ShortcutItem shortcutItem) {
        this.listener = itemConfirmListener;
        this.adminActive = active;
        this.floatVisible = visible;
        this.item = shortcutItem;
    }

    @Override
    public void onResult(boolean granted) {
        // The reply is posted to FooApp.mainHandler, so the window changes and the next dialog run
        // there.
        FooApp.mainHandler.post(new LockStateRunnable(this, granted));
    }
}

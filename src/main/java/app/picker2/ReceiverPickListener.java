/*
 * Takes the broadcast chosen in the broadcast picker and passes it on through the shared one-slot
 * holder and onDone. Anything that is not a BroadcastItem, null included, is ignored. A
 * PHONE_STATE action, compared without regard to case, first needs permission 6, and
 * PhonePermissionCallback then finishes the same way.
 */
package app.picker2;

import callback.DataCallback;

import app.permission2.PermissionManager;
import workflow3.BroadcastItem;

class ReceiverPickListener implements DataCallback {
    final WfConditionDialog dialog;
    final BroadcastItem[] holder;
    final Runnable onDone;

    ReceiverPickListener(WfConditionDialog dialog, BroadcastItem[] holder, Runnable onDone) {
        this.dialog = dialog;
        this.holder = holder;
        this.onDone = onDone;
    }

    @Override
    public void onData(Object key, Object data) {
        if (data != null && (data instanceof BroadcastItem)) {
            BroadcastItem bi = (BroadcastItem) data;
            if ("android.intent.action.PHONE_STATE".equalsIgnoreCase(bi.action)) {
                PermissionManager.getInstance().requestPermission(6,
                        this.dialog.task.name, this.dialog.uiCreator, new PhonePermissionCallback(this, data));
                return;
            }
            this.holder[0] = (BroadcastItem) data;
            this.onDone.run();
        }
    }
}

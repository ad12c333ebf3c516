/*
 * Runs after the phone permission request for a PHONE_STATE broadcast. On grant it stores the
 * picked item in the shared holder and runs onDone, which builds the condition; on denial nothing
 * is added.
 */
package app.picker2;

import app.permission2.PermissionManager;
import workflow3.BroadcastItem;

class PhonePermissionCallback implements PermissionManager.ResultCallback2 {
    final ReceiverPickListener listener;
    final Object result;

    PhonePermissionCallback(ReceiverPickListener listener, Object result) {
        this.listener = listener;
        this.result = result;
    }

    @Override
    public void onResult(boolean granted) {
        if (granted) {
            this.listener.holder[0] = (BroadcastItem) this.result;
            this.listener.onDone.run();
        }
    }
}

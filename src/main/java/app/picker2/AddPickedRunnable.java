/*
 * Finishes a single-app pick. In edit mode the picked data already sits in the event's own
 * condition, so only its row is redrawn; otherwise the new condition is attached to the event and
 * the event is appended.
 */
package app.picker2;

import workflow2.EventDesc;

class AddPickedRunnable implements Runnable {
    final PickedAppListener listener;
    final EventDesc.Condition cond;

    AddPickedRunnable(PickedAppListener listener, EventDesc.Condition cond) {
        this.listener = listener;
        this.cond = cond;
    }

    @Override
    public void run() {
        PickedAppListener appListener = this.listener;
        if (appListener.picker.isEdit) {
            appListener.picker.dialog.refreshItem(appListener.picker.event);
            return;
        }
        appListener.picker.event.addCondition(this.cond);
        appListener.picker.dialog.addCondition(appListener.picker.event);
    }
}

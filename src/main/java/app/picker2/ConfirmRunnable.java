/*
 * Final step of the time dialog: it closes the dialog, then adds the trigger as a new condition
 * when the listener was built without one, or else redraws the existing trigger's row.
 */
package app.picker2;

import app.schedule.RepeatingTimeTrigger;

class ConfirmRunnable implements Runnable {
    final ConfirmClickListener listener;
    final RepeatingTimeTrigger trigger;

    ConfirmRunnable(ConfirmClickListener listener, RepeatingTimeTrigger trigger) {
        this.listener = listener;
        this.trigger = trigger;
    }

    @Override
    public void run() {
        ConfirmClickListener confirmListener = this.listener;
        confirmListener.dateDialog.dismiss();
        if (confirmListener.trigger == null) {
            confirmListener.dialog.addCondition(this.trigger);
        } else {
            confirmListener.dialog.refreshItem(this.trigger);
        }
    }
}

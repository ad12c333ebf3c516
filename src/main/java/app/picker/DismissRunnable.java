/*
 * Runs when the smart lock chooser closes: stores the lock item, closes the action page, and runs
 * that page's callback.
 */
package app.picker;

class DismissRunnable implements Runnable {
    final LockStateRunnable owner;

    DismissRunnable(LockStateRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        ActionPicker.setPendingResult(owner.callback.item);
        owner.callback.listener.dialog.dismiss();
        owner.callback.listener.callback.run();
    }
}

/*
 * Once the permission is granted, opens the condition editor for the pending event as a new one.
 */
package app.picker2;

class ReopenRunnable implements Runnable {
    final GrantedCallback granted;
    ReopenRunnable(GrantedCallback granted) {
        this.granted = granted;
    }
    @Override
    public void run() {
        this.granted.listener.dialog.editCondition(this.granted.event, false);
    }
}

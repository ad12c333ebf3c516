/*
 * Signals the waiting process when the yes/no dialog closes, keeping any payload a button set.
 */
package app.workflow2;

class ConfirmDismissListener implements callback.DismissListener2 {
    final ConfirmDialogTask outer;

    ConfirmDismissListener(ConfirmDialogTask outer) {
        this.outer = outer;
    }

    @Override
    public void onDismiss() {
        outer.process.signal(outer.signalId);
    }
}

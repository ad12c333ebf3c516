package app.workflow2;

import callback.DismissListener2;
import workflow.WorkflowManager;

class DismissCallback implements DismissListener2 {
    final ShowDialogTask task;

    DismissCallback(ShowDialogTask task) {
        this.task = task;
    }

    @Override
    public void onDismiss() {
        // release the waiting process once the dialog is closed
        this.task.process.signal(this.task.signalId);
        // Balances the increment made after dialog.show() in ShowDialogTask.
        WorkflowManager.activeCount.addAndGet(-1);
    }
}

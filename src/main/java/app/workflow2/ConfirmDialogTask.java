package app.workflow2;

import app.model.TaskContext;
import app.nodes.StartNode;
import app.util2.StringResources;
import com.galnono.android.FooApp;
import com.galnono.android.dialog.MessageDialog;
import app.workflow3.ProcessInstance;

/**
 * Shows a yes/no dialog. The buttons only set the result and dismiss, and the dismiss listener
 * sends the signal, so it must stay attached; a dialog that fails to show sends it at once.
 */
class ConfirmDialogTask implements Runnable {

    final String message; // the dialog message
    final StartNode startNode;
    final ProcessInstance process;
    final int signalId; // signal to unblock the workflow

    ConfirmDialogTask(DialogAction dialogAction, String message, StartNode startNode, ProcessInstance processInstance, int signalId) {
        this.message = message;
        this.startNode = startNode;
        this.process = processInstance;
        this.signalId = signalId;
    }

    @Override
    public void run() {
        TaskContext taskContext;
        MessageDialog dialog;
        // An active web widget supplies its own task context.
        if (FooApp.WebWidgetHelper.isVisible()) {
            taskContext = FooApp.WebWidgetHelper.getTaskContext();
        } else {
            taskContext = FooApp.uiCreator;
        }

        dialog = new MessageDialog(FooApp.context, this.message, taskContext);
        dialog.setNegativeButton(StringResources.button_no, new NoClickListener(this, dialog));
        dialog.setPositiveButton(StringResources.button_yes, new YesClickListener(this, dialog));
        dialog.setEnableOutsideDismiss(false);
        // Closing without pressing a button leaves the result null.
        dialog.setDismissListener(new ConfirmDismissListener(this));
        try {
            dialog.show();
        } catch (Exception ex) {
            process.signal(signalId);
        }
    }
}

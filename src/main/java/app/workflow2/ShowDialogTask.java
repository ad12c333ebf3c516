/*
 * Runs as a posted task to show the message for a ToastAction. It builds a MessageDialog with the
 * content's name, or a "no result" string when the content is missing or its name is empty. The
 * dialog is titled with the process definition name and has a confirm button that dismisses it.
 * Dismissing signals the waiting process with signalId through DismissCallback. If building or
 * showing the dialog fails, the process is signalled at once, so it does not have to wait out its
 * timeout.
 */
package app.workflow2;

import app.model.TaskContext;
import app.util2.AndroidUtils;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import app.workflow3.ProcessInstance;
import com.galnono.android.FooApp;
import com.galnono.android.dialog.MessageDialog;
import workflow.WorkflowManager;
import workflow2.WfData;

class ShowDialogTask implements Runnable {
    final WfData text;
    final ProcessInstance process;
    /**
     * This is the signal counter value that the waiting ToastAction blocks on.
     */
    final int signalId;
    final ToastAction toastAction;

    ShowDialogTask(ToastAction dialogAction, WfData content, ProcessInstance process, int signalId) {
        this.toastAction = dialogAction;
        this.text = content;
        this.process = process;
        this.signalId = signalId;
    }

    @Override
    public void run() {
        try {
            // The widget helper's task context is used while the widget is visible; otherwise the
            // UI creator is used.
            TaskContext taskContext = FooApp.WebWidgetHelper.isVisible() ? FooApp.WebWidgetHelper.getTaskContext() : FooApp.uiCreator;
            MessageDialog dialog = new MessageDialog(FooApp.context,
                    text != null && !AndroidUtils.isEmpty(text.getName())
                            ? text.getName() : ResourceUtil.getString(StringResources.no_result), taskContext);
            dialog.setPositiveButton(StringResources.button_confirm, new DismissClickListener(this, dialog));
            dialog.setTitle(process.getDefinition().name);
            dialog.setDismissListener(new DismissCallback(this));
            // Taps outside the dialog do not close it.
            dialog.setEnableOutsideDismiss(false);
            dialog.show();
            // Incremented only after show() returns, and balanced in DismissCallback. If anything
            // above throws, the waiting process is signalled here instead.
            WorkflowManager.activeCount.addAndGet(1);
        } catch (Exception e) {
            process.signal(signalId);
        }
    }
}

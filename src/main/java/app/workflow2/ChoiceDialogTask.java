/*
 * Builds and shows a single-choice dialog over the prepared labels. A row tap goes to
 * ChoiceClickListener, and any other dismissal goes to ChoiceDismissListener; each one sets the
 * payload and signals the process. If showing throws, the signal is sent at once and the payload
 * stays as it was.
 */
package app.workflow2;

import app.model.TaskContext;
import app.nodes.StartNode;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import com.galnono.android.FooApp;
import com.galnono.android.dialog.ChoiceDialog;
import java.util.List;
import workflow2.WfData;
import app.workflow3.ProcessInstance;

class ChoiceDialogTask implements Runnable {

    final List choices;
    final WfData data;
    final StartNode startNode;
    final ProcessInstance process;
    final int signalId;

    ChoiceDialogTask(DialogAction dialogAction, List choices, WfData wfData, StartNode startNode, ProcessInstance processInstance, int signalId) {
        this.choices = choices;
        this.data = wfData;
        this.startNode = startNode;
        this.process = processInstance;
        this.signalId = signalId;
    }

    @Override
    public void run() {
        ChoiceDialog dialog;
        TaskContext taskContext;
        // While the web widget is visible, the dialog is tied to that widget's task context;
        // otherwise it uses the app's UI creator.
        if (FooApp.WebWidgetHelper.isVisible()) {
            taskContext = FooApp.WebWidgetHelper.getTaskContext();
        } else {
            taskContext = FooApp.uiCreator;
        }

        dialog = new ChoiceDialog(FooApp.context, ResourceUtil.getString(StringResources.action_choose), taskContext);
        dialog.setSingleChoiceItems(choices, -1, new ChoiceClickListener(this, dialog));
        dialog.setDismissListener(new ChoiceDismissListener(this));
        // Outside taps cannot close it, so it ends only through a row tap or another dismissal.
        dialog.setEnableOutsideDismiss(false);
        dialog.setShowRadio(false);
        try {
            dialog.show();
        } catch (Exception unused) {
            process.signal(signalId);
        }
    }
}

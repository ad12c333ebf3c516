package app.workflow2;

import app.nodes.StartNode;
import com.galnono.android.FooApp;
import workflow.TaskUtils;
import workflow2.WorkflowActivity;
import app.workflow3.ProcessInstance;

/**
 * Shows the type 2 input dialog. Unlike the other dialogs it always uses FooApp.uiCreator, even
 * when a web widget is active, and ReadDataCallback signals completion.
 */
class ReadDataTask implements Runnable {

    final String text;
    final WorkflowActivity.ActivityArg activityArg;
    final ProcessInstance process;
    final StartNode startNode;
    final int signalId;

    ReadDataTask(DialogAction dialogAction, String text, WorkflowActivity.ActivityArg activityArg, ProcessInstance processInstance, StartNode startNode, int signalId) {
        this.text = text;
        this.activityArg = activityArg;
        this.process = processInstance;
        this.startNode = startNode;
        this.signalId = signalId;
    }

    @Override
    public void run() {
        TaskUtils.showOptionDialog(this.text, null, null, this.activityArg, this.process.getDefinition(), FooApp.uiCreator, new ReadDataCallback(this));
    }
}

/*
 * Finishes a pick from the dialog built by ParamAddListener. It closes the dialog, then repeats
 * that listener's direct path with the chosen argument's count: onPrepare, activityAttached and
 * recycle.
 */
package app.autotask.switchui;

import android.content.DialogInterface;

import com.galnono.android.dialog.ChoiceDialog;

import java.util.List;

import workflow2.WorkflowActivity.ActivityArg;

class ParamChoiceListener implements DialogInterface.OnClickListener {
    final ParamAddListener addListener;
    final ChoiceDialog dialog;
    final List list;

    ParamChoiceListener(ParamAddListener addListener, ChoiceDialog dialog, List list) {
        this.addListener = addListener;
        this.dialog = dialog;
        this.list = list;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.dialog.dismiss();
        // The dialog rows were built from list in the same order, so which indexes it directly.
        int count = ((ActivityArg) list.get(which)).count;
        addListener.activity.onPrepare(count);
        addListener.workflow.activityAttached = true;
        addListener.holder.recycle();
    }
}

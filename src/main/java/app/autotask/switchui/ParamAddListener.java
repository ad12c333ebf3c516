/*
 * Handles a tap on an action's add-parameter control. While the workflow's task is enabled it only
 * shows a toast. Otherwise it reads the activity's argument kinds from getSubItems. With two or
 * more kinds it opens a choice dialog, and ParamChoiceListener finishes the pick. With zero or one
 * kind it calls onPrepare on the activity itself, sets activityAttached on the workflow and has
 * the holder recycle its parameter rows.
 */
package app.autotask.switchui;

import android.view.View;
import android.widget.Toast;

import com.galnono.android.FooApp;
import com.galnono.android.dialog.ChoiceDialog;

import java.util.ArrayList;
import java.util.List;

import app.model.FloatWindowManager;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import app.util2.ToastUtils;
import workflow.TaskUtils;
import workflow2.Workflow;
import workflow2.WorkflowActivity;
import workflow2.WorkflowActivity.ActivityArg;

class ParamAddListener implements View.OnClickListener {
    final WfActionHolder holder;
    final Workflow workflow;
    final WorkflowActivity activity;

    ParamAddListener(WfActionHolder holder, Workflow workflow, WorkflowActivity activity) {
        this.holder = holder;
        this.workflow = workflow;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (TaskUtils.isTaskEnabled(workflow)) {
            ToastUtils.show(StringResources.can_not_modify_running_process, Toast.LENGTH_LONG);
            return;
        }

        List<ActivityArg> list = activity.getSubItems();
        // True only for two or more kinds; a null, empty or single-entry list skips the dialog.
        if (list != null && list.size() != 0 && list.size() != 1) {
            ChoiceDialog dlg = new ChoiceDialog(FooApp.context, ResourceUtil.getString(StringResources.action_choose) + " " + ResourceUtil.getString(StringResources.parameter) + " " + ResourceUtil.getString(StringResources.type), FloatWindowManager.getUICreatorOf(holder.header));
            List<String> items = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) {
                items.add(list.get(i).name);
            }
            dlg.setShowRadio(false);
            // Passing -1 starts with nothing selected; the listener gets this same list, so the
            // tapped position indexes the matching ActivityArg.
            dlg.setSingleChoiceItems(items, -1, new ParamChoiceListener(this, dlg, list));
            dlg.setDefaultNegativeButton();
            dlg.show();
        } else {
            // With exactly one kind, its count is used; with a null or empty list the count is 0.
            int count = list != null && list.size() != 0 ? list.get(0).count : 0;
            activity.onPrepare(count);
            workflow.activityAttached = true;
            // recycle re-reads the activity's items, so it runs after onPrepare to reflect
            // whatever onPrepare changed.
            holder.recycle();
        }
    }
}

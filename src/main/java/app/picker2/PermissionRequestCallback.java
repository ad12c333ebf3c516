/*
 * Receives the result of the location permission request made by checkPermissionAndAdd. On grant
 * it opens the location input (indices {4}, editable false, label hidden) through the dialog's
 * ActionListener and routes the picked value to PickedContentListener; a null trigger there means
 * a new condition. On denial it only shows a long toast.
 */
package app.picker2;

import android.widget.Toast;
import app.permission2.PermissionManager;
import app.schedule.LocationTrigger;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import app.util2.ToastUtils;
import workflow2.WorkflowActivity;

class PermissionRequestCallback implements PermissionManager.ResultCallback2 {
    final WfConditionDialog dialog;
    final LocationTrigger trigger;

    PermissionRequestCallback(WfConditionDialog dialog, LocationTrigger trigger) {
        this.dialog = dialog;
        this.trigger = trigger;
    }

    @Override
    public void onResult(boolean granted) {
        if (granted) {
            WorkflowActivity.ActivityArg activityArg = new WorkflowActivity.ActivityArg();
            activityArg.indices = new int[]{4};
            activityArg.showLabel = false;
            activityArg.editable = false;
            this.dialog.callback.onRun(null, null, null, activityArg, new PickedContentListener(this));
            return;
        }
        ToastUtils.show(ResourceUtil.getString(StringResources.permission_denied), Toast.LENGTH_LONG);
    }
}

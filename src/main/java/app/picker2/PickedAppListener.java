/*
 * Receives the single app picked for an app condition and writes its package, label and source
 * path into an AppItem. In edit mode it reuses the event's first condition and that condition's
 * AppItem, so cond.data must already be an AppItem; otherwise both are created new. Type 19 then
 * asks for an activity name before AddPickedRunnable runs, while other types run it at once.
 */
package app.picker2;

import java.util.List;

import callback.DataCallback;

import app.item.AppEntry;
import app.util2.AppCache;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import workflow3.AppItem;
import workflow.TaskUtils;
import workflow2.EventDesc;
import workflow2.WorkflowActivity;

class PickedAppListener implements DataCallback {
    final ItemPickerRunnable picker;
    PickedAppListener(ItemPickerRunnable picker) {
        this.picker = picker;
    }
    @Override
    public void onData(Object key, Object data) {
        List<AppEntry> apps = (List) data;
        // A null or empty pick returns here and leaves the event untouched.
        if (apps == null || apps.size() == 0) {
            return;
        }

        AppCache.AppItem appItem = apps.get(0).getAppInfo();
        EventDesc.Condition cond = this.picker.isEdit ? this.picker.event.conditions.get(0) : new EventDesc.Condition();
        cond.accessor = null;
        cond.op = 1;

        AppItem wAppItem = this.picker.isEdit ? ((AppItem) cond.data) : new AppItem();
        wAppItem.pkg = appItem.packageName;
        wAppItem.label = appItem.label;
        wAppItem.path = appItem.sourceDir;
        // Only type 19 keeps the activity name; every other type clears it.
        wAppItem.activity = this.picker.event.type == 19 ? appItem.activityName : null;
        cond.data = wAppItem;

        AddPickedRunnable addRunnable = new AddPickedRunnable(this, cond);
        if (this.picker.event.type == 19) {
            String activityStr = ResourceUtil.getString(StringResources.app_page);

            // The English word is appended only when the localized label is not already that word,
            // so a label of "Activity" stays as it is.
            if (!activityStr.equalsIgnoreCase("activity")) {
                activityStr = activityStr + " (Activity)";
            }
            WorkflowActivity.ActivityArg activityArg = new WorkflowActivity.ActivityArg();
            activityArg.fixed = false;
            activityArg.editable = false;
            activityArg.showLabel = false;
            activityArg.defaultValue = wAppItem;
            activityArg.indices = new int[]{1};
            activityArg.position = 10;
            TaskUtils.showOptionDialog(ResourceUtil.getString(StringResources.action_input) + " " + activityStr, null, null, activityArg, null, this.picker.dialog.uiCreator, new ResultInputListener(this, wAppItem, addRunnable));
            return;
        }
        addRunnable.run();
    }
}

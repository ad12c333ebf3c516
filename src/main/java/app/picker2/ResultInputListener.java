/*
 * Receives the activity name typed for a type 19 condition. Input that TaskUtils.isEmpty rejects
 * cancels the add; otherwise the text is written into the shared AppItem and onDone adds or
 * refreshes the condition.
 */
package app.picker2;

import callback.DataCallback;

import workflow3.AppItem;
import workflow3.Text;
import workflow.TaskUtils;
import workflow2.WfData;

class ResultInputListener implements DataCallback {
    final PickedAppListener picker;
    final AppItem appItem;
    final Runnable onDone;

    ResultInputListener(PickedAppListener picker, AppItem appItem, Runnable onDone) {
        this.picker = picker;
        this.appItem = appItem;
        this.onDone = onDone;
    }

    @Override
    public void onData(Object key, Object data) {
        if (TaskUtils.isEmpty((WfData) data)) {
            return;
        }
        this.appItem.activity = ((Text) data).text;
        this.onDone.run();
    }
}

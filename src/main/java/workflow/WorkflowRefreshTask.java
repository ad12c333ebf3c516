/*
 * Posted by WorkflowDataCallback once a value is chosen for a new key. It stores that value in the
 * map under the key, rebuilds the label, icon and key lists from the map and shows the choice
 * dialog again. owner.owner.owner reaches the NewWorkflowClickListener through
 * WorkflowDataCallback and ConfirmNameClickListener.
 */
package workflow;

import java.util.Iterator;


import workflow2.WfData;
import workflow3.DataRef;
import com.galnono.android.galnono.fvvideoplayer.R;

class WorkflowRefreshTask implements Runnable {
    final WorkflowDataCallback owner;
    final Object data;

    WorkflowRefreshTask(WorkflowDataCallback owner, Object data) {
        this.owner = owner;
        this.data = data;
    }

    @Override
    public void run() {
        if (this.data != null) {
            this.owner.owner.owner.mapValue.putMember(this.owner.name, (WfData)this.data);
            this.owner.owner.owner.labels.clear();
            this.owner.owner.owner.icons.clear();
            this.owner.owner.owner.keys.clear();
            // The three lists are refilled in the map's key order so one index names the same
            // entry in each, and every entry gets the delete icon.
            Iterator iterator = this.owner.owner.owner.mapValue.members.keySet().iterator();

            while(iterator.hasNext()) {
                String key = (String)iterator.next();
                this.owner.owner.owner.keys.add(key);
                WfData value = this.owner.owner.owner.mapValue.members.get(key);
                if (value instanceof DataRef) {
                    this.owner.owner.owner.labels.add(key + " : " + ((DataRef)value).describe(true));
                } else {
                    this.owner.owner.owner.labels.add(key + " : " + value.getName());
                }

                this.owner.owner.owner.icons.add(R.drawable.toolbar_delete);
            }
        }

        // Runs even when data is null, reopening the dialog with no item selected and restoring
        // the dismiss listener that ConfirmNameClickListener cleared.
        this.owner.owner.owner.choiceDialog.setSingleChoiceItems(this.owner.owner.owner.labels, -1, this.owner.owner.owner.onItemClick);
        this.owner.owner.owner.choiceDialog.setRightIcons(this.owner.owner.owner.icons, this.owner.owner.owner.onRightIconClick, null, null);
        this.owner.owner.owner.choiceDialog.setDismissListener(this.owner.owner.owner.dismissListener);
        this.owner.owner.owner.choiceDialog.show();
    }
}

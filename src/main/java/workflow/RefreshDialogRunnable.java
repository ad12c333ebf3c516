/*
 * Runs on the main thread after a map value was edited: it stores the result under the new key,
 * rebuilds the row lists from the map, and reopens the map's choice dialog.
 */
package workflow;

import java.util.Iterator;


import workflow2.WfData;

import workflow3.DataRef;
import com.galnono.android.galnono.fvvideoplayer.R;

class RefreshDialogRunnable implements Runnable {
    final RefreshDataCallback callback;
    final Object result;

    RefreshDialogRunnable(RefreshDataCallback refreshDataCallback, Object result) {
        this.callback = refreshDataCallback;
        this.result = result;
    }

    @Override
    public void run() {
        // A null result leaves the map and lists untouched, but the dialog is still reopened
        // below.
        if (result != null) {
            callback.owner.owner.mapValue.putMember(callback.key, (WfData) result);
            KeyChoiceClickListener clickListener = callback.owner.owner;
            clickListener.keys.clear();
            clickListener.labels.clear();
            clickListener.icons.clear();
            // Rows follow the iteration order of the members' key set. Each label is the key, " :
            // ", then describe(true) for a DataRef or getName() otherwise, so key a holding data
            // named x gives "a : x".
            Iterator memberIter = clickListener.mapValue.members.keySet().iterator();
            while (memberIter.hasNext()) {
                String memberKey = (String) memberIter.next();
                clickListener.keys.add(memberKey);
                WfData memberVal = clickListener.mapValue.members.get(memberKey);
                if (memberVal instanceof DataRef) {
                    clickListener.labels.add(memberKey + " : " + ((DataRef) memberVal).describe(true));
                } else {
                    clickListener.labels.add(memberKey + " : " + memberVal.getName());
                }
                clickListener.icons.add(R.drawable.toolbar_delete);
            }
        }
        // Taps go back to the KeyChoiceClickListener, the right icons use listeners[0], and the
        // dismiss listener is restored.
        KeyChoiceClickListener clickListener2 = callback.owner.owner;
        clickListener2.dialog.setSingleChoiceItems(clickListener2.labels, -1, callback.owner.choiceListener);
        clickListener2.dialog.setRightIcons(clickListener2.icons, clickListener2.listeners[0], null, null);
        clickListener2.dialog.setDismissListener(clickListener2.dismissListener);
        clickListener2.dialog.show();
    }
}

/*
 * Runs on the main thread to refresh and reopen the list dialog after an add.
 */
package workflow;


import workflow2.WfData;

import workflow3.DataRef;
import com.galnono.android.galnono.fvvideoplayer.R;

class AddItemRunnable implements Runnable {
    final AddItemDataCallback callback;
    final Object result;

    AddItemRunnable(AddItemDataCallback addItemDataCallback, Object result) {
        this.callback = addItemDataCallback;
        this.result = result;
    }

    @Override
    public void run() {
        if (result != null) {
            // A DataRef is labelled by describe(true) and any other data by getName(); a delete
            // icon is appended alongside, so labels and icons keep the same length.
            if (((WfData) result) instanceof DataRef) {
                callback.owner.values.add(((DataRef) result).describe(true));
            } else {
                callback.owner.values.add(((WfData) result).getName());
            }
            callback.owner.rightIcons.add(R.drawable.toolbar_delete);
        }
        // Runs whether or not an item was added, so cancelling the option dialog still brings back
        // the list with its click, icon and dismiss listeners restored.
        callback.owner.dialog.setSingleChoiceItems(callback.owner.values, -1, callback.owner.clickListener);
        callback.owner.dialog.setRightIcons(callback.owner.rightIcons, callback.owner.rightIconListener, null, null);
        callback.owner.dialog.setDismissListener(callback.owner.dismissListener);
        callback.owner.dialog.show();
    }
}

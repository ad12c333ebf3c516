/*
 * Runs on the main thread to relabel one row of the list dialog after its item was edited, then
 * reopens the dialog.
 */
package workflow;

import workflow2.WfData;

import workflow3.DataRef;

class ResultApplyRunnable implements Runnable {
    final ResultDataCallback callback;
    final Object result;

    ResultApplyRunnable(ResultDataCallback costumeDataCallback, Object result) {
        this.callback = costumeDataCallback;
        this.result = result;
    }

    @Override
    public void run() {
        WfData val = (WfData) result;
        // Only the row at callback.index changes; rightIcons keeps its length since no item is
        // added.
        if (val instanceof DataRef) {
            callback.owner.values.set(callback.index, ((DataRef) val).describe(true));
        } else {
            callback.owner.values.set(callback.index, val.getName());
        }
        // The same listeners are set again, including the dismiss listener that
        // OptionClickListener cleared.
        callback.owner.dialog.setSingleChoiceItems(callback.owner.values, -1, callback.clickListener);
        callback.owner.dialog.setRightIcons(callback.owner.rightIcons, callback.owner.rightIconListener, null, null);
        callback.owner.dialog.setDismissListener(callback.owner.dismissListener);
        callback.owner.dialog.show();
    }
}

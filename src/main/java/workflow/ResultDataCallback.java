/*
 * Receives the edited list item from the option dialog, writes it back at index, then has the
 * dialog redrawn.
 */
package workflow;

import android.content.DialogInterface;

import callback.DataCallback;

import com.galnono.android.FooApp;

import workflow2.WfData;

class ResultDataCallback implements DataCallback {
    final OptionClickListener owner;
    final int index;
    final DialogInterface.OnClickListener clickListener;

    ResultDataCallback(OptionClickListener optionClickListener, int i, DialogInterface.OnClickListener onClickListener) {
        this.owner = optionClickListener;
        this.index = i;
        this.clickListener = onClickListener;
    }

    @Override
    public void onData(Object key, Object data) {
        WfData result = (WfData) data;
        // On a null result neither the list nor the dialog is touched, so the list dialog closed
        // by OptionClickListener is not reopened here.
        if (result != null) {
            owner.listValue.setItem(index, result);
            // The dialog is redrawn in a runnable posted to FooApp.mainHandler, not inside this
            // callback.
            FooApp.mainHandler.post(new ResultApplyRunnable(this, data));
        }
    }
}

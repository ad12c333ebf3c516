/*
 * Handles the Yes button: stores a true BoolItem as the step's payload and dismisses.
 * ConfirmDismissListener then signals the waiting process, so the payload is already set when the
 * signal arrives.
 */
package app.workflow2;

import android.view.View;

import com.galnono.android.dialog.MessageDialog;

import workflow3.BoolItem;

class YesClickListener implements View.OnClickListener {
    final ConfirmDialogTask outer;
    final MessageDialog dialog;

    YesClickListener(ConfirmDialogTask outer, MessageDialog dialog) {
        this.outer = outer;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        BoolItem boolItem;
        boolItem = new BoolItem(true);
        boolItem.mode = 1;
        outer.startNode.payload = boolItem;
        dialog.dismiss();
    }
}

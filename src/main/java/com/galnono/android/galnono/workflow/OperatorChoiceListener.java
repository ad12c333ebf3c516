/*
 * Turns the row picked in the operator dialog into an operator code, resets the back button to the
 * done icon and passes the code to the callback. It reverses the code-to-row mapping in
 * WorkflowUIListener.loadItems.
 */
package com.galnono.android.galnono.workflow;

import android.content.DialogInterface;

import callback.DataCallback;

import com.galnono.android.dialog.ChoiceDialog;
import com.galnono.android.galnono.fvvideoplayer.R;

class OperatorChoiceListener implements DialogInterface.OnClickListener {
    final WorkflowUIListener listener;
    final ChoiceDialog dialog;
    final DataCallback callback;

    OperatorChoiceListener(WorkflowUIListener listener, ChoiceDialog dialog, DataCallback callback) {
        this.listener = listener;
        this.dialog = dialog;
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialog.dismiss();
        // Maps the chosen list position to its condition operator code
        int value = 1;
        // Rows follow the option order built in loadItems; for example, row 1, the "more" label,
        // gives 4. An index outside 0 to 4 keeps the code 1.
        if (i == 0)
            value = 1;
        else if (i == 1)
            value = 4;
        else if (i == 2)
            value = 2;
        else if (i == 3)
            value = 8;
        else if (i == 4)
            value = 64;
        listener.workflowUI.backButton.setImageResource(R.drawable.toolbar_done);
        callback.onData(null, value);
    }
}

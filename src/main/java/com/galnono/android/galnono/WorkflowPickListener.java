package com.galnono.android.galnono;

import android.view.View;

import callback.DataCallback;
import app.item.WorkflowRootEntry;
import app.workflow.WorkflowListDialog;

import java.util.List;

/**
 * Confirm handler for the workflow list: reports the first selected workflow name, or null when
 * nothing is selected.
 */
class WorkflowPickListener implements View.OnClickListener {
    final MainUiCallback mainUiCallback;
    final DataCallback callback;
    final WorkflowListDialog dialog;

    WorkflowPickListener(MainUiCallback mainUiCallback, WorkflowListDialog workflowListDialog, DataCallback dataCallback) {
        this.mainUiCallback = mainUiCallback;
        this.dialog = workflowListDialog;
        this.callback = dataCallback;
    }

    @Override
    public void onClick(View view) {
        try {
            // The callback must be non-null; this path does not check it.
            List list = this.dialog.getSelectedItems(true);
            if (list == null || list.size() <= 0) {
                this.callback.onData(null, null);
            } else {
                this.callback.onData(null, ((WorkflowRootEntry) list.get(0)).getTitle2());
            }
            // Detached before dismiss so closing the dialog does not notify a second time.
            this.dialog.setDismissListener(null);
            this.dialog.dismiss();
        } catch (Exception e) {
        }
    }
}

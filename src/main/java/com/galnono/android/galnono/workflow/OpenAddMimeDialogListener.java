/*
 * Opens the dialog for entering a new custom mime type from the selection dialog's title action.
 * It holds the lists and the selection dialog built by WorkflowUIListener.onItemsLoaded.
 * AddMimeTypeListener, created here with a reference to this object, checks new input against
 * those lists and appends to them.
 */
package com.galnono.android.galnono.workflow;

import android.view.View;

import com.galnono.android.FooApp;
import com.galnono.android.dialog.MimeTypeDialog;
import com.galnono.android.dialog.MultiChoiceDialog;
import com.galnono.android.galnono.fvvideoplayer.R;

import java.util.ArrayList;
import java.util.List;

import app.model.FloatWindowManager;
import app.util2.ResourceUtil;

class OpenAddMimeDialogListener implements View.OnClickListener {
    final WorkflowUIListener listener;
    final ArrayList items;
    /**
     * A new value must not match any of these strings; onItemsLoaded passes the task_input_types
     * array here.
     */
    final String[] builtInValues;
    final List values;
    final List icons;
    final List names;
    final MultiChoiceDialog dialog;

    OpenAddMimeDialogListener(WorkflowUIListener listener, ArrayList items, String[] builtInValues, List values, List icons, List names, MultiChoiceDialog dialog) {
        this.listener = listener;
        this.items = items;
        this.builtInValues = builtInValues;
        this.values = values;
        this.icons = icons;
        this.names = names;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        MimeTypeDialog mimeTypeDialog = new MimeTypeDialog(FooApp.context,
                ResourceUtil.getString(R.string.action_choose) + " " + ResourceUtil.getString(R.string.type),
                FloatWindowManager.getUICreatorOf(listener.workflowUI));
        mimeTypeDialog.setDefaultNegativeButton();
        // The add button receives this dialog so it can set field errors and dismiss only on valid
        // input.
        mimeTypeDialog.setPositiveButton(R.string.action_add, new AddMimeTypeListener(this, mimeTypeDialog));
        // Taps outside do not dismiss the dialog, so typed input is kept until add succeeds or the
        // user cancels.
        mimeTypeDialog.setEnableOutsideDismiss(false);
        mimeTypeDialog.show();
    }
}

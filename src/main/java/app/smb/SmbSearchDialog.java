/*
 * Shows SMB search results in a choice dialog and returns the chosen one. Showing the dialog
 * registers a ResultCallback2 for event 445; its posted tasks fill four parallel lists of names,
 * labels, display texts and icons. Clicking a row passes the label and name at that index to the
 * data listener and dismisses the dialog. The dismissed flag stops those tasks from touching the
 * view once it is closed.
 */
package app.smb;

import android.content.Context;
import android.content.DialogInterface;

import callback.DataCallback;

import com.galnono.android.dialog.ChoiceDialog;

import java.util.ArrayList;

import app.model.TaskContext;

import app.search.EventBus;

public class SmbSearchDialog extends ChoiceDialog {

    /**
     * The four lists are kept the same length with matching indices by the add and clear tasks.
     */
    ArrayList names = new ArrayList();
    ArrayList labels = new ArrayList();
    ArrayList spannedLabels = new ArrayList();
    ArrayList icons = new ArrayList();
    DataCallback dataListener;
    boolean dismissed = false;

    public SmbSearchDialog(Context context, String title, TaskContext parentTaskContext) {
        super(context, title, parentTaskContext);
        initDialog();
    }

    private void initDialog() {
        setShowRadio(false);
        // The items start empty; the adapter later gets the display texts from AddResultRunnable,
        // while the icons list is shared from the start.
        setChoiceItems(new ArrayList(), icons, 0, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The listener is removed first so that no further result arrives while the choice
                // is delivered.
                EventBus.unregister(445);
                if (dataListener != null) {
                    dataListener.onData(labels.get(which), names.get(which));
                }
                SmbSearchDialog.this.dismiss();
            }
        });
    }

    final void registerSearchListener() {
        EventBus.register(445, new ResultCallback2(this));
    }

    public void setDataListener(DataCallback callback) {
        dataListener = callback;
    }

    @Override
    public void dismiss() {
        // Makes dismissal idempotent, so a second call neither unregisters nor closes the dialog
        // again.
        if (dismissed)
            return;
        EventBus.unregister(445);
        super.dismiss();
        // Set after closing, and read by the posted tasks to skip any view changes.
        dismissed = true;
    }

    @Override
    public void show() {
        super.show();
        // Registered after the dialog is shown, so search events begin once it is visible.
        registerSearchListener();
    }
}

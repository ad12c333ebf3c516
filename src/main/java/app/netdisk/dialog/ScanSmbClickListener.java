/*
 * Handles the search action of a new-SMB dialog. It closes that dialog and opens an
 * SmbSearchDialog titled from the scan and SMB strings. The chosen server comes back through
 * ScanSmbResultCallback, which calls showSmbDialog prefilled with the picked name and host, plus
 * this listener's task context and onSaved.
 */
package app.netdisk.dialog;

import android.view.View;

import app.model.TaskContext;
import app.smb.SmbClientDialog;
import app.smb.SmbSearchDialog;
import app.util2.ResourceUtil;

import com.galnono.android.FooApp;
import com.galnono.android.galnono.fvvideoplayer.R;

/**
 * Handles the 'scan SMB' button click: shows an SMB server discovery dialog.
 */
class ScanSmbClickListener implements View.OnClickListener {

    final SmbClientDialog dialog;
    final TaskContext taskContext;
    final Runnable onSaved;

    ScanSmbClickListener(SmbClientDialog dialog, TaskContext taskContext, Runnable onSaved) {
        this.dialog = dialog;
        this.taskContext = taskContext;
        this.onSaved = onSaved;
    }

    @Override
    public void onClick(View v) {
        // The config dialog is dismissed, so after a pick the result callback builds a fresh
        // prefilled one instead of updating this one.
        dialog.dismiss();
        SmbSearchDialog searchDlg = new SmbSearchDialog(FooApp.context,
                ResourceUtil.getString(R.string.action_scan)
                        + ResourceUtil.getString(R.string.smb),
                taskContext);
        // The callback gets this listener for the context and onSaved, and the search dialog so it
        // can dismiss it.
        searchDlg.setDataListener(new ScanSmbResultCallback(this, searchDlg));
        searchDlg.setDefaultNegativeButton();
        searchDlg.show();
    }
}

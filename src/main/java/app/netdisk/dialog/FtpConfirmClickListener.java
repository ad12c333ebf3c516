/*
 * Confirm-button handler for the FTP config dialog: when the dialog accepts its input, it turns on
 * the dialog's progress state and builds the FtpConfig on the calling thread. It then posts a
 * SaveFtpTask to the work handler, which reads this listener's fields back once it finishes.
 */
package app.netdisk.dialog;

import android.view.View;

import app.ftp.FtpConfig;
import app.ftp.FtpConfigDialog;

import com.galnono.android.FooApp;

/**
 * Handles the OK button click: validates input, builds FtpConfig,
 * and saves the configuration.
 */
class FtpConfirmClickListener implements View.OnClickListener {

    final FtpConfigDialog dialog;
    final boolean isEdit;
    final String existingName;
    final Runnable onSaved;

    FtpConfirmClickListener(FtpConfigDialog dialog, boolean isEdit,
                            String existingName, Runnable onSaved) {
        this.dialog = dialog;
        this.isEdit = isEdit;
        this.existingName = existingName;
        this.onSaved = onSaved;
    }

    @Override
    public void onClick(View v) {
        if (!dialog.validInput())
            return;

        dialog.showProgress(true);
        final FtpConfig config = dialog.buildConfig();
        // The save runs on the work handler; invalid input returns above before the progress state
        // is touched.
        FooApp.workHandler.post(new SaveFtpTask(this, config));
    }
}

/*
 * Confirm button of the archive password dialog. An empty entry shows a wrong-password toast and
 * leaves the dialog open. Otherwise it sets the shared flag, passes the file path, destination,
 * password, charset and callback to the owner's addBookmark, and closes the dialog.
 */
package com.galnono.android.galnono;

import android.view.View;
import android.widget.Toast;

import com.galnono.android.dialog.EditTextDialog;
import com.galnono.android.galnono.fvvideoplayer.R;

import app.util2.AndroidUtils;
import app.util2.ToastUtils;

class PasswordConfirmListener implements View.OnClickListener {
    final FileOpenCallback openCallback;
    final boolean[] flag;
    final EditTextDialog pwDialog;

    PasswordConfirmListener(FileOpenCallback fileOpenCallback, EditTextDialog editTextDialog, boolean[] zArr) {
        this.openCallback = fileOpenCallback;
        this.pwDialog = editTextDialog;
        this.flag = zArr;
    }

    @Override
    public void onClick(View view) {
        String text = this.pwDialog.getText();
        if (AndroidUtils.isEmpty(text)) {
            ToastUtils.show(R.string.wrong_password, Toast.LENGTH_LONG);
            return;
        }
        // Set before anything else so a later cancel click does not also report false for this
        // dialog.
        this.flag[0] = true;
        FileOpenCallback fileOpenCallback = this.openCallback;
        fileOpenCallback.owner.addBookmark(fileOpenCallback.filePath, fileOpenCallback.destDir, text, fileOpenCallback.charset, fileOpenCallback.callback);
        this.pwDialog.dismiss();
    }
}

/*
 * Cancel button of the archive password dialog: it closes the dialog and reports false to the open
 * callback's DataCallback, unless the shared flag is already set.
 */
package com.galnono.android.galnono;

import android.view.View;

import com.galnono.android.dialog.EditTextDialog;

import callback.DataCallback;

class PasswordCancelListener implements View.OnClickListener {
    final FileOpenCallback openCallback;
    final boolean[] flag;
    final EditTextDialog pwDialog;

    PasswordCancelListener(FileOpenCallback fileOpenCallback, EditTextDialog editTextDialog, boolean[] zArr) {
        this.openCallback = fileOpenCallback;
        this.pwDialog = editTextDialog;
        this.flag = zArr;
    }

    @Override
    public void onClick(View view) {
        this.pwDialog.dismiss();
        FileOpenCallback fileOpenCallback = this.openCallback;
        DataCallback dataCallback = fileOpenCallback.callback;
        // PasswordConfirmListener sets flag[0] after passing the callback to addBookmark, so a
        // later cancel click does not also report false.
        if (dataCallback != null && !this.flag[0]) {
            dataCallback.onData(Boolean.valueOf(false), null);
        }
    }
}

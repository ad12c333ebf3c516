/*
 * Opens an archive once a Boolean go-ahead arrives and extracts it to a destination folder. False
 * is passed straight on as failure. True opens the file through ZipEntry2 with the stored password
 * and charset, then runs a DecompressTask whose end FileOpenTaskListener reports. An open failure
 * with code -2 or -3 shows a password dialog whose two button listeners share one flag; any other
 * failure shows a toast and reports false.
 */
package com.galnono.android.galnono;

import android.text.InputType;
import android.widget.Toast;
import app.util2.AndroidVersion;
import com.galnono.android.FooApp;
import com.galnono.android.dialog.EditTextDialog;
import com.galnono.android.galnono.fvvideoplayer.R;

import java.io.File;

import app.document.DocumentRWUtil;
import app.item.ZipEntry2;
import task.archive.DecompressTask;
import app.util2.AndroidUtils;
import app.util2.PathUtils2;
import app.util2.DeviceUtils;
import app.util2.ResourceUtil;
import app.util2.ToastUtils;

import callback.DataCallback;

class FileOpenCallback implements DataCallback {
    final String password;
    final DataCallback callback;
    final String destDir;
    final String filePath;
    final String charset;
    final MainUiCallback owner;

    FileOpenCallback(MainUiCallback mainUiCallback, DataCallback dataCallback, String filePath, String password, String charset, String destDir) {
        this.owner = mainUiCallback;
        this.callback = dataCallback;
        this.filePath = filePath;
        this.password = password;
        this.charset = charset;
        this.destDir = destDir;
    }

    @Override // callback.DataCallback
    public void onData(Object obj, Object obj2) {
        if (!((Boolean) obj).booleanValue()) {
            DataCallback dataCallback = this.callback;
            if (dataCallback != null) {
                dataCallback.onData(Boolean.valueOf(false), null);
                return;
            }
            return;
        }
        ZipEntry2 open;
        try {
            // Under scoped storage, a path the File API cannot see is first copied through
            // DocumentRWUtil before the archive is opened.
            if (AndroidVersion.isScopedStorage() && !new File(this.filePath).exists()) {
                DocumentRWUtil.copyFromDocument(this.filePath);
            }
            open = ZipEntry2.open(ZipEntry2.toZipUri(this.filePath), this.password, null);
            // An empty charset is not set, so the archive opens with the default one.
            if (!AndroidUtils.isEmpty(this.charset)) {
                open.setCharset(this.charset);
            }
        } catch (Exception e) {
            int parseInt;
            try {
                // The exception message carries the error code as text; a null or non-numeric
                // message throws NumberFormatException and becomes 0, which takes the generic
                // can't-open path.
                parseInt = Integer.parseInt(e.getMessage());
            } catch (NumberFormatException nfe) {
                parseInt = 0;
            }
            // Error codes -2 and -3 ask the user for a password
            if (parseInt == -2 || parseInt == -3) {
                // A one-element array, so both button listeners share one mutable flag: confirm
                // sets it, and cancel reports false only while it is still unset.
                boolean[] accepted = {false};
                EditTextDialog editTextDialog = new EditTextDialog(FooApp.context, ResourceUtil.getString(R.string.password), AndroidUtils.getActiveController());
                // On MIUI 10 and later the field keeps the dialog's default input type instead of
                // the masked password type.
                if (!DeviceUtils.isMiui10Plus()) {
                    editTextDialog.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                editTextDialog.setPositiveButton(R.string.button_confirm, new PasswordConfirmListener(this, editTextDialog, accepted));
                editTextDialog.setNegativeButton(R.string.button_cancel, new PasswordCancelListener(this, editTextDialog, accepted));
                editTextDialog.show();
                // Returns without calling the callback; the result comes later, from whichever
                // dialog button is pressed.
                return;
            }
            ToastUtils.show(R.string.can_not_open_file, Toast.LENGTH_LONG);
            DataCallback dataCallback2 = this.callback;
            if (dataCallback2 != null) {
                dataCallback2.onData(Boolean.valueOf(false), null);
            }
            return;
        }
        // The task reads from the open entry's file descriptor, and the entry stays open until
        // FileOpenTaskListener closes it at status 4.
        DecompressTask decompressTask = new DecompressTask(open.getFd(), this.destDir, null, AndroidUtils.getActiveController());
        decompressTask.addTaskStatusChangeListener(new FileOpenTaskListener(this, open));
        decompressTask.start(true, false);
    }
}

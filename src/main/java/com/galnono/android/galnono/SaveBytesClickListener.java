package com.galnono.android.galnono;

import android.view.View;
import android.widget.Toast;

import com.galnono.android.dialog.EditTextDialog;
import com.galnono.android.galnono.fvvideoplayer.R;

import java.io.OutputStream;

import app.item.FileItem2;
import app.util2.AndroidUtils;
import app.util2.PathUtils2;
import app.util2.ResourceUtil;
import app.util2.ToastUtils;

/**
 * Writes the byte array to a file named by the entered text in the default save directory, then
 * toasts the full path.
 */
class SaveBytesClickListener implements View.OnClickListener {
    final MainUiCallback mainUiCallback;
    final byte[] b;
    final EditTextDialog dialog;

    SaveBytesClickListener(MainUiCallback mainUiCallback, EditTextDialog dialog, byte[] b) {
        this.mainUiCallback = mainUiCallback;
        this.dialog = dialog;
        this.b = b;
    }

    @Override
    public void onClick(View v) {
        // An empty name does nothing and leaves the dialog open.
        if (!AndroidUtils.isEmpty(this.dialog.getText())) {
            this.dialog.dismiss();
            try {
                String text;
                String path = PathUtils2.getDefaultSaveDir();
                // Keeps one slash between directory and name: "/dir/" + "a.txt" and "/dir" + "/" +
                // "a.txt" both give "/dir/a.txt".
                if (path.endsWith("/")) {
                    text = path + this.dialog.getText();
                } else {
                    text = path + "/" + this.dialog.getText();
                }
                OutputStream out = FileItem2.create(text).openOutputStream2(null);
                try {
                    out.write(this.b);
                } finally {
                    out.close();
                }
                ToastUtils.show(ResourceUtil.getString(R.string.hint_save_to) + ": " + text, Toast.LENGTH_LONG);
            } catch (Exception e) {
                ToastUtils.show(String.valueOf(e), Toast.LENGTH_LONG);
            }
        }
    }
}

/*
 * ResultActionListener.copy posts this with a 100 ms delay after the clipboard is written; it
 * confirms the panel and then shows a long "copied to clipboard" toast.
 */
package com.galnono.android.galnono.ocr.ocrresult;

import android.widget.Toast;
import com.galnono.android.galnono.fvvideoplayer.R;

import app.util2.ResourceUtil;
import app.util2.ToastUtils;

class CopyToastRunnable implements Runnable {
    final ResultActionListener owner;

    CopyToastRunnable(ResultActionListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        this.owner.panel.onConfirm(false);
        ToastUtils.show(ResourceUtil.getString(R.string.copy_to_clipboard), Toast.LENGTH_LONG);
    }
}

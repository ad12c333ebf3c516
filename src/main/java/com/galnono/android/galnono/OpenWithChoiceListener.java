/*
 * Click handler for an open-as choice dialog. It maps the clicked row to a MIME type, then either
 * asks the owner to start an open-with share of a view intent or to extract the path as an
 * archive.
 */
package com.galnono.android.galnono;

import android.content.DialogInterface;

import com.galnono.android.dialog.ChoiceDialog;
import com.galnono.android.galnono.fvvideoplayer.R;

import app.util2.AndroidUtils;
import app.util2.PathUtils2;

class OpenWithChoiceListener implements DialogInterface.OnClickListener {
    final ChoiceDialog dialog;
    final String path;
    final MainUiCallback callback;

    OpenWithChoiceListener(MainUiCallback ownerRef, ChoiceDialog dialog, String path) {
        this.callback = ownerRef;
        this.dialog = dialog;
        this.path = path;
    }

    public void onClick(DialogInterface dialogInterface, int which) {
        String mimeType;
        this.dialog.dismiss();
        MainUiCallback ownerRef;
        boolean isDirectPath = PathUtils2.isLocalPath(this.path);
        if (which == 0) {
            mimeType = "image/*";
        } else if (which != 1) {
            if (which == 2) {
                mimeType = "video/*";
                isDirectPath = false;
            } else if (which != 3) {
                mimeType = "*/*";
            } else {
                mimeType = "text/*";
            }
        } else {
            mimeType = "audio/*";
            isDirectPath = false;
        }
        if (!isDirectPath) {
            ownerRef = this.callback;
            ownerRef.startShare(AndroidUtils.createViewIntent(this.path, mimeType), true, ownerRef.owner.getContext().getString(R.string.menu_open_with), null, true, null, null);
            return;
        }
        this.callback.extractArchive(this.path, mimeType, true);
    }
}

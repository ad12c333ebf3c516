package com.galnono.android.galnono;

import android.content.DialogInterface;

import com.galnono.android.dialog.ChoiceDialog;
import com.galnono.android.galnono.fvvideoplayer.R;

import app.util2.AndroidUtils;
import app.util2.PathUtils2;

/**
 * The choice index picks the MIME type: 0 image, 1 audio, 2 video, 3 text, and any other index all
 * types.
 */
class OpenWithChoiceListener implements DialogInterface.OnClickListener {
    final ChoiceDialog dialog;
    final String path;
    final MainUiCallback callback;

    OpenWithChoiceListener(MainUiCallback ownerRef, ChoiceDialog dialog, String str) {
        this.callback = ownerRef;
        this.dialog = dialog;
        this.path = str;
    }

    public void onClick(DialogInterface dialogInterface, int i) {
        String str;
        this.dialog.dismiss();
        MainUiCallback ownerRef;
        boolean isDirectPath = PathUtils2.isLocalPath(this.path);
        if (i == 0) {
            str = "image/*";
        } else if (i != 1) {
            if (i == 2) {
                str = "video/*";
                // Audio and video always go through the view-intent chooser, even for a direct
                // path.
                isDirectPath = false;
            } else if (i != 3) {
                str = "*/*";
            } else {
                str = "text/*";
            }
        } else {
            str = "audio/*";
            isDirectPath = false;
        }
        // Only a direct path with an image, text or generic type is extracted instead.
        if (!isDirectPath) {
            ownerRef = this.callback;
            ownerRef.startShare(AndroidUtils.createViewIntent(this.path, str), true, ownerRef.owner.getContext().getString(R.string.menu_open_with), null, true, null, null);
            return;
        }
        this.callback.extractArchive(this.path, str, true);
    }
}

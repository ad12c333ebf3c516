/*
 * Runs on the UI handler after a TaskOpenWithListener task succeeds, and opens the prepared file.
 * APK files get the file property dialog. Anything else gets a view intent, offered through the
 * owner's share chooser and titled with the open-with label.
 */
package com.galnono.android.galnono;

import android.content.Intent;

import com.galnono.android.galnono.fvvideoplayer.R;

import app.dialogs.FilePropertyDialog;
import app.source.LocalFile;
import app.util2.AndroidUtils;
import app.util2.FileTypes;

class OpenWithRunnable implements Runnable {
    final TaskOpenWithListener openWithListener;

    OpenWithRunnable(TaskOpenWithListener taskOpenWithListener) {
        this.openWithListener = taskOpenWithListener;
    }

    @Override // java.lang.Runnable
    public void run() {
        if (FileTypes.isApkFile(this.openWithListener.path)) {
            FilePropertyDialog.showPropertyDialog(GalnoNoMainUI.contextOf(this.openWithListener.owner.owner), LocalFile.fromPath(this.openWithListener.path), GalnoNoMainUI.menuHelperOf(this.openWithListener.owner.owner));
            // APK files stop here, so no view intent is built or shared for them.
            return;
        }
        Intent createViewIntent = AndroidUtils.createViewIntent(this.openWithListener.path, this.openWithListener.mimeType);
        // The remote origin path is attached as the remote_origin_path extra, whatever its value.
        createViewIntent.putExtra("remote_origin_path", this.openWithListener.remoteOriginPath);
        TaskOpenWithListener taskOpenWithListener = this.openWithListener;
        taskOpenWithListener.owner.startShare(createViewIntent, true, GalnoNoMainUI.contextOf(taskOpenWithListener.owner.owner).getString(R.string.menu_open_with), null, this.openWithListener.forceChooser, null, null);
    }
}

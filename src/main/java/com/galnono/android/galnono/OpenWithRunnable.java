package com.galnono.android.galnono;

import android.content.Intent;

import com.galnono.android.galnono.fvvideoplayer.R;

import app.dialogs.FilePropertyDialog;
import app.source.LocalFile;
import app.util2.AndroidUtils;
import app.util2.FileTypes;

/**
 * Opens a file once it is ready.
 */
class OpenWithRunnable implements Runnable {
    final TaskOpenWithListener this$0;

    OpenWithRunnable(TaskOpenWithListener taskOpenWithListener) {
        this.this$0 = taskOpenWithListener;
    }

    @Override // java.lang.Runnable
    public void run() {
        // APK files show the file property dialog instead of a view intent, then stop.
        if (FileTypes.isApkFile(this.this$0.path)) {
            FilePropertyDialog.showPropertyDialog(GalnoNoMainUI.contextOf(this.this$0.owner.owner), LocalFile.fromPath(this.this$0.path), GalnoNoMainUI.menuHelperOf(this.this$0.owner.owner));
            return;
        }
        Intent createViewIntent = AndroidUtils.createViewIntent(this.this$0.path, this.this$0.mimeType);
        // The remote origin path travels with the intent as the "remote_origin_path" extra.
        createViewIntent.putExtra("remote_origin_path", this.this$0.remoteOriginPath);
        TaskOpenWithListener taskOpenWithListener = this.this$0;
        // forceChooser decides whether the chooser must be shown.
        taskOpenWithListener.owner.startShare(createViewIntent, true, GalnoNoMainUI.contextOf(taskOpenWithListener.owner.owner).getString(R.string.menu_open_with), null, this.this$0.forceChooser, null, null);
    }
}

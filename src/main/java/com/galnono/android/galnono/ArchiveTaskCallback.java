/*
 * Acts on a Boolean go-ahead. False reports failure to the stored DataCallback. True starts a
 * CompressTask that packs the given files into the archive path under the destination folder, and
 * ArchiveTaskListener forwards the task's end result to that same callback.
 */
package com.galnono.android.galnono;

import java.util.List;

import task.archive.CompressTask;
import app.util2.AndroidUtils;

import callback.DataCallback;

class ArchiveTaskCallback implements DataCallback {
    final MainUiCallback owner;
    final DataCallback callback;
    final String archivePath;
    final List files;
    final String destDir;

    ArchiveTaskCallback(MainUiCallback mainUiCallback, DataCallback dataCallback, String archivePath, List files, String destDir) {
        this.owner = mainUiCallback;
        this.callback = dataCallback;
        this.archivePath = archivePath;
        this.files = files;
        this.destDir = destDir;
    }

    @Override // callback.DataCallback
    public void onData(Object success, Object obj2) {
        // success must be a Boolean. False stops here and passes false on.
        if (!((Boolean) success).booleanValue()) {
            DataCallback dataCallback = this.callback;
            if (dataCallback != null) {
                dataCallback.onData(Boolean.FALSE, null);
                return;
            }
            return;
        }
        CompressTask compressTask = new CompressTask(this.archivePath, this.files, this.destDir, AndroidUtils.getActiveController());
        // The listener reads this object's callback field, so the compression's success or failure
        // reaches the caller only through it, as a Boolean with a null second argument.
        compressTask.addTaskStatusChangeListener(new ArchiveTaskListener(this));
        compressTask.start(true, false);
    }
}

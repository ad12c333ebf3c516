/*
 * Finishes a DecompressTask started by FileOpenCallback. When the task's new status is 4, it
 * closes the ZipEntry2 the task read from, then reports the task's success as a Boolean to that
 * callback's DataCallback.
 */
package com.galnono.android.galnono;

import com.galnono.android.task.BaseTask;
import com.galnono.android.task.TaskStatusListener;

import app.item.ZipEntry2;

import callback.DataCallback;

class FileOpenTaskListener implements TaskStatusListener {
    final FileOpenCallback openCallback;
    final ZipEntry2 entry;

    FileOpenTaskListener(FileOpenCallback fileOpenCallback, ZipEntry2 zipEntry2) {
        this.openCallback = fileOpenCallback;
        this.entry = zipEntry2;
    }

    @Override // com.galnono.android.task.TaskStatusListener
    public void onTaskStatusChanged(BaseTask baseTask, int i, int i2) {
        if (i2 == 4) {
            // The entry is closed before notifying, and it is closed even when the callback is
            // null.
            this.entry.close();
            DataCallback dataCallback = this.openCallback.callback;
            if (dataCallback != null) {
                dataCallback.onData(Boolean.valueOf(baseTask.isSucceed()), null);
            }
        }
    }
}

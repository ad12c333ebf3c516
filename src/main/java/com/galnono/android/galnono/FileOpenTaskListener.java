package com.galnono.android.galnono;

import com.galnono.android.task.BaseTask;
import com.galnono.android.task.TaskStatusListener;

import app.item.ZipEntry2;

import callback.DataCallback;

/**
 * Ends an archive extraction by closing the entry and reporting the outcome.
 */
class FileOpenTaskListener implements TaskStatusListener {
    final FileOpenCallback this$1;
    final ZipEntry2 val$entry;

    FileOpenTaskListener(FileOpenCallback fileOpenCallback, ZipEntry2 zipEntry2) {
        this.this$1 = fileOpenCallback;
        this.val$entry = zipEntry2;
    }

    @Override // com.galnono.android.task.TaskStatusListener
    public void onTaskStatusChanged(BaseTask baseTask, int i, int i2) {
        if (i2 == 4) {
            // The entry is closed on success and on failure, before the callback runs.
            this.val$entry.close();
            DataCallback dataCallback = this.this$1.callback;
            if (dataCallback != null) {
                dataCallback.onData(Boolean.valueOf(baseTask.isSucceed()), null);
            }
        }
    }
}

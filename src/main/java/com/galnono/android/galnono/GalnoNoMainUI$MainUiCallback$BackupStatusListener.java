/*
 * Reports a backup task's outcome to the captured DataCallback when notified with status 4. On
 * success it passes the backup path from the captured BackupTask as the second argument. On
 * failure it passes null, so the receiver must handle a null path.
 */
package com.galnono.android.galnono;

import com.galnono.android.galnono.settings.FooSettingBackup;
import com.galnono.android.task.BaseTask;
import com.galnono.android.task.TaskStatusListener;

import callback.DataCallback;

class GalnoNoMainUI$MainUiCallback$BackupStatusListener implements TaskStatusListener {
    final GalnoNoMainUI$MainUiCallback this$1;
    final FooSettingBackup.BackupTask val$backupTask;
    final DataCallback val$callback;

    GalnoNoMainUI$MainUiCallback$BackupStatusListener(GalnoNoMainUI$MainUiCallback mainUiCallback, DataCallback dataCallback, FooSettingBackup.BackupTask backupTask) {
        this.this$1 = mainUiCallback;
        this.val$callback = dataCallback;
        this.val$backupTask = backupTask;
    }

    @Override
    public void onTaskStatusChanged(BaseTask baseTask, int i, int i2) {
        if (i2 == 4) {
            if (baseTask.isSucceed()) {
                this.val$callback.onData(null, this.val$backupTask.getBackupPath());
            } else {
                this.val$callback.onData(null, null);
            }
        }
    }
}

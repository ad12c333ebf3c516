package com.galnono.android.galnono;

import android.widget.Toast;
import com.galnono.android.FooApp;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.task.BaseTask;
import com.galnono.android.task.TaskStatusListener;

import app.util2.ResourceUtil;
import app.util2.ToastUtils;

/**
 * Toasts the restore outcome when status 4 arrives; all other statuses do nothing.
 */
class RestoreStatusListener implements TaskStatusListener {
    final MainUiCallback mainUiCallback;

    RestoreStatusListener(MainUiCallback mainUiCallback) {
        this.mainUiCallback = mainUiCallback;
    }

    @Override
    public void onTaskStatusChanged(BaseTask baseTask, int originalStatus, int newStatus) {
        if (newStatus == 4) {
            if (baseTask.isSucceed()) {
                ToastUtils.show(ResourceUtil.getString(R.string.action_restore) + "-" + ResourceUtil.getString(R.string.task_success), Toast.LENGTH_LONG);
                // Only on success is ReenableRunnable scheduled, 2000 ms later; a failure shows
                // the fail toast and schedules nothing.
                FooApp.mainHandler.postDelayed(new RestoreReenableRunnable(this), 2000);
                return;
            }
            ToastUtils.show(ResourceUtil.getString(R.string.action_restore) + "-" + ResourceUtil.getString(R.string.task_fail), Toast.LENGTH_LONG);
        }
    }
}

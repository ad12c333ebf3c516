/*
 * Handles a tap on a task notification by reading flags from the intent's extras and choosing one
 * of three paths. A failed task shows a dialog offering a retry of the download. A task id reopens
 * that task's progress dialog. An open-file-or-folder flag shows a dialog with buttons for opening
 * the path through the file plugin or opening the file itself. Whichever path runs, and even after
 * an exception, the finally block decides whether the notification is cancelled.
 */
package com.galnono.android.ui.notification;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.galnono.android.FooApp;
import com.galnono.android.dialog.MessageDialog;
import com.galnono.android.modules.downloadmgr.DownloadItem;
import com.galnono.android.task.BaseTask;

import app.download.ui.DownloadHelper;
import app.backup.FileActions;
import app.model.FloatWindowManager;
import app.notify.NotificationWrapper;
import app.talretro.StringIds;
import app.util2.AndroidUtils;
import app.util2.LogUtil;
import app.util2.PathUtils2;
import app.util2.TypedMap;

public class TaskNotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A value of 0 means there is no notification to cancel in the finally block.
        int notificationId = intent.getIntExtra("notification_id", 0);
        // Starts from the intent; later branches and the catch block can only switch it to true.
        boolean autoCancelNotification = intent.getBooleanExtra("autoCancel", false);
        try {
            if (intent.getBooleanExtra("taskFailed", false)) {
                AndroidUtils.closeSystemDialogs();
                final String taskSource = intent.getStringExtra("taskSource");
                String title = intent.getStringExtra("title");
                String msgStr = intent.getStringExtra("message");
                String taskCreator = intent.getStringExtra("taskCreatedBy");
                // The dialog's fields are captured by the retry listener, which dismisses the
                // dialog after starting the download.
                MessageDialog dialog = new MessageDialog(context, title, msgStr, FooApp.uiCreator);
                dialog.setDefaultNegativeButton();
                dialog.setPositiveButton(StringIds.action_retry, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Retry resumes the stored download record for this source when one
                        // exists; otherwise it starts a new download from the source with the
                        // original creator.
                        DownloadItem task = DownloadItem.query(taskSource);
                        if (task != null) {
                            DownloadHelper.startDownload(task, FloatWindowManager.getUICreatorOf(v), true);
                        } else {
                            DownloadHelper.download(taskSource, null, FloatWindowManager.getUICreatorOf(v), true, false, taskCreator, 0L, null);
                        }
                        dialog.dismiss();
                    }
                });
                dialog.show();
                // Returning still runs the finally block, so the notification is handled under the
                // intent's autoCancel flag.
                return;
            }

            AndroidUtils.closeSystemDialogs();
            // -1 marks a missing id; any exception raised while reading the intent lands in the
            // catch block, which forces the notification to be cancelled.
            long taskId = intent.getExtras().getLong("task_id", -1);
            if (taskId != -1) {
                BaseTask task = BaseTask.getTask(taskId);
                if (task != null) {
                    task.showProgressDialog();
                } else {
                    // The task no longer exists, so its notification is cancelled rather than left
                    // pointing at nothing.
                    autoCancelNotification = true;
                }
                return;
            } else if (intent.getBooleanExtra("openfileOrFolder", false)) {
                boolean isDir = intent.getBooleanExtra("pathIsDir", false);
                String title = intent.getStringExtra("title");
                final String msgStr = intent.getStringExtra("message");
                final MessageDialog dialog = new MessageDialog(context, title, msgStr, FooApp.uiCreator);
                dialog.setDefaultNegativeButton();
                // The path comes from the intent's data URI in string form.
                final String filePath = intent.getData().toString();
                // A directory gets one button that opens it. A file gets a middle button that
                // opens its parent folder positioned on the file, and a positive button that opens
                // the file itself.
                if (isDir) {
                    dialog.setPositiveButton(StringIds.action_open_folder, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            TypedMap param = new TypedMap();
                            param.putValue("url", filePath);
                            FooApp.WebWidgetHelper.openPlugin("file", param);
                            dialog.dismiss();
                        }
                    });
                } else {
                    dialog.setMiddleButton(StringIds.action_open_folder, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            TypedMap param = new TypedMap();
                            param.putValue("url", PathUtils2.getParentPath(filePath));
                            param.putValue("url_pos_file", filePath);
                            FooApp.WebWidgetHelper.openPlugin("file", param);
                            dialog.dismiss();
                        }
                    });

                    dialog.setPositiveButton(StringIds.action_open_file, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            FileActions.openFile(filePath);
                            dialog.dismiss();
                        }
                    });
                }
                dialog.show();
            }
        } catch (Exception e) {
            LogUtil.logErrorThrowable("TaskNotificationReceiver", "exception : " + e.getMessage(), e);
            // Any failure in the branches above cancels the notification instead of leaving it in
            // place.
            autoCancelNotification = true;
        } finally {
            // A tracked wrapper is cancelled only when autoCancel is set. An id with no wrapper is
            // always cancelled through the system NotificationManager.
            if (notificationId != 0) {
                NotificationWrapper n = NotificationWrapper.findById(notificationId);
                if (n != null && autoCancelNotification) {
                    n.cancel();
                } else if (n == null) {
                    NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    nm.cancel(notificationId);
                }
            }
        }
    }

}

/*
 * Shows a progress dialog for a BaseTask and keeps it in step with the task through listeners on
 * the task. Status changes post message 2 (delayed show), message 3 (hide) or cancel pending
 * shows, all to one main-looper Handler. Progress events are throttled, converted by
 * updateFromTask, then packed by sendProgress into message 1. That message's handler updates the
 * bar and the optional text rows. Dismissing with hideOnDismiss still true creates a TaskNotifier,
 * which then receives later progress and status events in the dialog's place.
 */
package app.dialogs;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.dialogs2.DialogTask;
import app.talretro.StringIds;
import app.model.TaskContext;
import app.task.notify.TaskNotifier;
import app.theme.ThemeLayoutInflater;
import app.util2.AndroidUtils;
import app.util2.DateUtils;
import app.util2.FileUtils;
import app.util2.ResourceUtil;
import app.util2.ViewDimens;
import com.galnono.android.FooApp;
import com.galnono.android.dialog.StandardDialog;
import com.galnono.android.task.BaseTask;
import com.galnono.android.task.TaskProgress;
import com.galnono.android.task.TaskProgressListener;
import com.galnono.android.task.TaskStatusListener;
import ftpserver.session.TransferProgress;
import callback.DismissListener2;
import com.galnono.android.galnono.fvvideoplayer.R;

public class TaskProgressDialog {

    /**
     * Scale factor that keeps values within the ProgressBar's int range. sendProgress sets it to
     * 10000 when a total exceeds Integer.MAX_VALUE, and back to 1 for smaller totals.
     */
    private int divisor = 1;
    private ProgressBar progressBar = null;
    public StandardDialog dialog = null;
    /**
     * When false, scheduleRefresh ignores the delay request and posts the show check at once.
     */
    protected boolean delayEnabled = true;
    /**
     * Default 1500ms wait before the dialog first appears. A task that finishes sooner removes the
     * pending show message, so the dialog never appears.
     */
    private int hideDelayMs = 1500;
    private DialogTask pauseCheck = null;
    protected BaseTask task;
    private TextView progressText;
    private TextView percentText;
    private TextView speedText;
    private TextView remainingText;
    private View rootView;
    /**
     * Created only after a dismiss with hideOnDismiss true. Until then it is null, and listener
     * events are not forwarded.
     */
    private TaskNotifier helper;
    /**
     * Becomes true automatically when a progress update carries a non-empty full message.
     */
    private boolean textMode = false;

    public TaskProgressDialog(BaseTask task, TaskContext taskContext) {
        this(FooApp.context, task, taskContext);
    }

    private void createHelper() {
        if (helper == null) {
            helper = new TaskNotifier(task);
        }
    }

    public TaskProgressDialog(Context context, BaseTask task, TaskContext taskContext) {
        // A null context falls back to the application context.
        this(context == null ? FooApp.context : context, task, null, taskContext);
    }

    public TaskProgressDialog(Context context, BaseTask task, StandardDialog app, TaskContext taskContext) {
        this.task = task;
        rootView = ThemeLayoutInflater.from(context).inflate(R.layout.task_progress, null);
        String titleRunning = task.getRunningTitle();
        progressBar = rootView.findViewById(R.id.pb_progress);
        // With an existing StandardDialog, its title and body are replaced and it is reused
        // instead of a new one being created.
        if (app == null) {
            dialog = new StandardDialog(context, titleRunning, rootView, taskContext);
        } else {
            dialog = app;
            dialog.setTitle(titleRunning);
            dialog.setBodyView(rootView);
        }
        if (this.task.supportHide()) {
            dialog.setPositiveButton(ResourceUtil.getString(StringIds.action_hide), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the current hideOnDismiss, true by default, so hiding normally hands
                    // progress over to the notifier.
                    dismiss(hideOnDismiss);
                }
            });
        }
        dialog.setNegativeButton(StringIds.button_cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel stops the task and then calls hide(), which clears hideOnDismiss, so no
                // notifier is created for a cancelled task.
                task.stop();
                hide();
            }
        });
        dialog.setDismissListener(new DismissListener2() {
            @Override
            public void onDismiss() {
                if (hideOnDismiss) {
                    // Posted to the main handler rather than run in place, so the notifier is
                    // created on the main thread after the dismiss callback returns.
                    FooApp.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            createHelper();
                        }
                    });

                }
            }
        });
        dialog.setCancelable(false);

        task.addProgressListener(new TaskProgressListener() {
            // Starts at 0, so the first event always passes. Later events are dropped unless more
            // than 300ms have passed.
            long last = 0;

            @Override
            public void onProgress(BaseTask task, TaskProgress progress) {
                if (System.currentTimeMillis() - last > 300) {
                    last = System.currentTimeMillis();
                    updateFromTask(progress);
                    if (helper != null) {
                        helper.onProgress(TaskProgressDialog.this.task, progress);
                    }
                }
            }

        });

        task.addTaskStatusChangeListener(new TaskStatusListener() {
            @Override
            public void onTaskStatusChanged(BaseTask task, int oldStatus, int status) {
                // Only the initiate-to-running transition schedules the delayed show. Finishing
                // drops any pending show (message 2) before queuing the hide (message 3).
                if (oldStatus == BaseTask.TASK_STATUS_INITIATE && status == BaseTask.TASK_STATUS_RUNNING) {
                    scheduleRefresh(true);
                } else if (status == BaseTask.TASK_STATUS_FINISH) {
                    handler.removeMessages(2);
                    notifyDone();
                }
                if (helper != null)
                    helper.onTaskStatusChanged(task, oldStatus, status);
            }

        });

        progressText = ((TextView) rootView.findViewById(R.id.tv_progress));
        percentText = ((TextView) rootView.findViewById(R.id.tv_percent));
        speedText = ((TextView) rootView.findViewById(R.id.tv_progress_speed));
        remainingText = ((TextView) rootView.findViewById(R.id.tv_progress_remaining_time));
    }

    private void showDialog() {
        if (dialog != null) {
            dialog.show();
        }
    }

    private void scheduleRefresh(boolean delay) {
        // Example: requestRefresh(true) with defaults gives 1500ms. With delayEnabled false, or
        // delay false, it gives 0.
        int delayMs = delay && delayEnabled ? hideDelayMs : 0;
        handler.sendEmptyMessageDelayed(2, delayMs);
    }

    public void requestRefresh(boolean delay) {
        scheduleRefresh(delay);
    }

    public void hide() {
        dismiss(false);
    }

    public void dismiss(boolean hideOnDismiss) {
        // Stored before dismissing, because the dismiss listener reads this field to decide
        // whether to create the notifier.
        this.hideOnDismiss = hideOnDismiss;
        handler.removeMessages(2);
        if (dialog != null && dialog.isShown()) {
            dialog.dismiss();

        }
    }

    boolean hideOnDismiss = true;

    public boolean isShowing() {
        return dialog != null && dialog.isShown();
    }

    public void setPauseCheck(DialogTask checker) {
        this.pauseCheck = checker;
    }

    public void setHideOnDismiss(boolean isHide) {
        this.hideOnDismiss = isHide;
    }

    public void setHideDelay(int hideDelay) {
        this.hideDelayMs = hideDelay;
    }

    public void setIndeterminateMode(boolean s) {
        this.progressBar.setIndeterminate(s);
        // Tint and the 10dp height are applied whatever the value of s.
        this.progressBar.setIndeterminateTintList(ResourceUtil.getColorStateList2(R.drawable.color_progress_indeterminate_horizontal));
        this.progressBar.setMinimumHeight(ViewDimens.dpToPx(10));
        this.progressBar.getLayoutParams().height = ViewDimens.dpToPx(10);
        this.progressBar.requestLayout();
    }

    public void setTextMode(boolean s) {
        this.textMode = s;
        if (s) {
            this.rootView.findViewById(R.id.v_progress_text).setVisibility(View.VISIBLE);
        } else {
            this.rootView.findViewById(R.id.v_progress_text).setVisibility(View.GONE);
        }
    }

    protected void notifyDone() {
        handler.sendEmptyMessage(3);
    }

    /**
     * Bound to the main looper, so sendProgress and notifyDone can be called from any thread,
     * while the view updates here run on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    // Show the dialog only while the task is still going and nothing else is in front of it
                    if (!isShowing() && task.getTaskStatus() != 4 && task.getTaskStatus() != 3) {
                        // In these cases the check is put off for another delay period and tried
                        // again, instead of being dropped.
                        if (task.getTaskStatus() == 2 || (pauseCheck != null && pauseCheck.isDialogShowing())) {
                            scheduleRefresh(true);
                        } else {
                            showDialog();
                        }
                    }
                    break;

                case 1:
                    // Slots as packed by sendProgress: 0 total, 1 progress, 2 divisor, 3 size
                    // flag, 4 message, 5 and 6 the two extra longs, 7 full message.
                    Object[] objects = (Object[]) msg.obj;
                    boolean isEmptyFullMessage = AndroidUtils.isEmpty((String) objects[7]);
                    if (!isEmptyFullMessage && !textMode) {
                        setTextMode(true);
                    }

                    // A non-empty full message takes over the speed row and hides the
                    // remaining-time row; it is written into speedText further down.
                    if (!isEmptyFullMessage) {
                        AndroidUtils.setVisibilitySafe(speedText, View.VISIBLE);
                        AndroidUtils.setVisibilitySafe(remainingText, View.GONE);
                    }
                    if ((long) objects[0] > 0) {
                        // Both values are divided by the divisor captured when the message was
                        // sent. Example: total 5,000,000,000 and progress 1,200,000,000 with
                        // divisor 10000 give max 500,000 and progress 120,000.
                        progressBar.setMax((int) ((long) objects[0] / (int) objects[2]));
                        progressBar.setProgress((int) ((long) objects[1] / (int) objects[2]));

                        if (textMode) {
                            if (((Integer) objects[3]) == 1) {
                                progressText.setText(TextUtils.concat(FileUtils.formatSize((long) objects[1]), "/", FileUtils.formatSize((long) objects[0])));
                            } else {
                                progressText.setText(objects[1] + "/" + objects[0]);
                            }

                            // Computed from the unscaled longs in float. With the numbers above,
                            // 1,200,000,000 * 100 / 5,000,000,000 gives 24%.
                            percentText.setText((int) ((long) objects[1] * 100.0f / ((long) objects[0])) + "%");

                            // The speed and remaining rows are updated only when slot 5 is
                            // non-negative, which the -1 sentinel from updateFromTask rules out.
                            if (isEmptyFullMessage && (((Long) objects[5]) >= 0)) {
                                long startTime = (Long) objects[5];
                                long endTime = (Long) objects[6];
                                updateSpeedAndRemaining(startTime, endTime);
                            } else if (!isEmptyFullMessage) {
                                speedText.setText((String)objects[7]);
                            }
                        }
                    } else if (textMode) {
                        if (((Integer) objects[3]) == 1) {
                            progressText.setText(TextUtils.concat(FileUtils.formatSize((long) objects[1]), "/", " NA"));
                        } else {
                            if (task.getTaskType() == 2) {
                                progressText.setText((String) objects[4]);
                                percentText.setText((long) objects[1] + "");
                            } else {
                                progressText.setText((long) objects[1] + "/ NA");
                                percentText.setText("");
                            }

                        }
                    }

                    break;
                case 3:
                    // hide() clears hideOnDismiss, so a normal finish closes the dialog without
                    // creating a notifier.
                    hide();
            }
        }

        private void updateSpeedAndRemaining(long startTime, long endTime) {
            rootView.findViewById(R.id.v_progress_text_above).setVisibility(View.VISIBLE);


            // The first long is shown as a per-second size and the second as a duration; a
            // negative second value shows N/A.
            long speed = (Long) startTime;

            if (endTime >= 0) {
                String remainingSize = DateUtils.formatDuration(endTime);
                remainingText.setText(remainingSize);

            } else {
                remainingText.setText("N/A");
            }

            String speedStr = FileUtils.formatSize(speed) + "/S";
            speedText.setText(speedStr);
        }


    };

    protected void sendProgress(long progress, long total, boolean isSize, String msg, long startTime, long endTime, String fulltMessage) {
        // ProgressBar works with ints, so large totals are scaled down
        if (total > Integer.MAX_VALUE) {
            divisor = 10000;
        } else {
            divisor = 1;
        }
        // The divisor is copied into the message, so a later call that changes the field does not
        // affect how this update is scaled.
        Message msg2 = new Message();
        msg2.what = 1;
        msg2.obj = new Object[]{total, progress, divisor, isSize ? 1 : 0, msg, startTime, endTime, fulltMessage};
        handler.sendMessage(msg2);
    }

    protected void updateFromTask(TaskProgress progress) {
        long speed2 = progress.speed;
        long elapsedTime2 = progress.elapsedTime;
        boolean isSize = true;
        // When progress equals 2, totalBytes and doneBytes become total and done, and the text
        // shows plain counts. Otherwise the speed and elapsedTime fields fill those slots and the
        // text is formatted as sizes.
        if (progress.progress == 2) {
            isSize = false;
            speed2 = progress.totalBytes;
            elapsedTime2 = progress.doneBytes;
        }
        long totalSize = speed2;
        long processingSize = elapsedTime2;
        boolean cancelable = progress.cancelable;
        // Posted to the handler, because this method runs on whatever thread the task reports
        // progress from.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!cancelable) {
                    progressText.setVisibility(View.GONE);
                } else {
                    progressText.setVisibility(View.VISIBLE);
                }
            }
        });


        // TransferProgress supplies rangeStart and rangeEnd for slots 5 and 6. Other progress sends -1
        // for both.
        if (progress instanceof TransferProgress) {
            sendProgress(processingSize, totalSize, isSize, progress.message, ((TransferProgress) progress).rangeStart, ((TransferProgress) progress).rangeEnd, progress.currentFile);
        } else {
            sendProgress(processingSize, totalSize, isSize, progress.message, -1, -1, progress.currentFile);
        }
    }

}

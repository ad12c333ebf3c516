/*
 * Downloads one http, https or base64 data URL through HttpDownloader on the task thread,
 * optionally sending a request body, and reports progress through a TransferProgress object.
 * task() starts the downloader and then blocks on finishedSignal until the listener's onFinish or
 * onError, or onStop, opens it; the signal is closed after each wait so it can be reused. A 401
 * error sets result 13, which makes task() ask for credentials through LoginTask and restart until
 * the download succeeds or the user declines. showResultDialog then offers to open the saved file
 * or its folder, or starts a fresh retry task.
 */
package app.task;

import android.content.Context;
import android.os.ConditionVariable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.galnono.android.FooApp;
import com.galnono.android.dialog.MessageDialog;
import com.galnono.android.task.BaseTask;
import com.galnono.android.task.TaskStatusListener;

import app.backup.FileActions;
import app.dialogs.TaskStatusDialog;
import app.dialogs2.LoginTask;
import app.talretro.StringIds;
import app.model.TaskContext;
import app.util2.AndroidUtils;
import app.util2.HttpDownloader;
import app.util2.LogUtil;
import app.util2.PathUtils2;
import app.util2.ResourceUtil;
import app.util2.ToastUtils;
import app.util2.TypedMap;

import ftpserver.session.TransferProgress;
import com.galnono.android.galnono.fvvideoplayer.R;

public class DownloadTask2 extends DownloadTask {
    /**
     * The filename constructor argument is stored in fileName, which task() hands to setReferer
     * and getRefUrl returns. referer is handed to setFilePath, and its file URL is checked for
     * writability.
     */
    String url = null;
    String fileName = null;
    String referer = null;
    /**
     * Optional request body, set only by the first constructor and sent through setBody when
     * non-null.
     */
    byte[] data = null;

    boolean multiThread = false;

    HttpDownloader downloader;
    TransferProgress progress;
    private TaskStatusDialog progressDialog = null;
    /**
     * The downloader's onStart copies its trust-all setting back here, so a retry built in
     * showResultDialog keeps it.
     */
    private boolean ignoreCert = false;
    /**
     * Filled from the refUrl constructor argument; when it is non-empty, it replaces
     * getUserAgent() as the user agent.
     */
    private String saveDir = null;

    /**
     * Opened by onFinish, onError and onStop. task() closes it after each wait; left open, the
     * next attempt's block would return at once.
     */
    ConditionVariable finishedSignal = new ConditionVariable();

    /**
     * showResult false makes showResultDialog do nothing; showProgress false keeps the progress
     * dialog from being created or refreshed.
     */
    boolean showResult = true;
    boolean showProgress = true;

    @Override
    public void createProgressDialog() {
        if (progressDialog == null && showProgress) {
            LogUtil.logDebug("EEE", "create download progress dialog");
            progressDialog = new TaskStatusDialog(this, getUiCreator());
            progressDialog.setTextMode(true);
        }
    }


    public DownloadTask2(String url, String referer, byte[] data, TaskContext taskContext, boolean notify, String createBy, String refUrl, String filename) {
        super(taskContext, notify);

        this.url = url;
        this.fileName = filename;
        this.referer = referer;
        this.data = data;
        this.source = createBy;
        this.saveDir = refUrl;
    }

    public DownloadTask2(String url, String referer, boolean multiThread, TaskContext taskContext, boolean notify, String createBy, String refUrl, String filename) {
        super(taskContext, notify);

        this.url = url;
        this.fileName = filename;
        this.referer = referer;
        this.multiThread = multiThread;
        this.source = createBy;
        this.saveDir = refUrl;
    }

    @Override
    public long getTotalSize() {
        return 0;
    }

    /**
     * Returns elapsedTime, which onProgress fills with the total reported by the downloader, or 0
     * before task() has created the progress object.
     */
    @Override
    public long getCompletedSize() {
        if (progress != null)
            return progress.elapsedTime;
        return 0;
    }


    @Override
    public String getRefUrl() {
        return fileName;
    }

    @Override
    public String getFailedTitle() {
        return ResourceUtil.getString(StringIds.action_download) + "-" + ResourceUtil.getString(StringIds.task_fail);
    }

    @Override
    public int getNotificationIcon() {
        return R.drawable.foo_download;
    }

    @Override
    public String getRunningTitle() {
        return ResourceUtil.getString(StringIds.action_download) + ResourceUtil.getString(StringIds.action_etc);
    }

    @Override
    public String getSuccessTitle() {
        return ResourceUtil.getString(StringIds.action_download) + "-" + ResourceUtil.getString(StringIds.task_success);
    }

    @Override
    public int getTaskType() {
        return BaseTask.TASK_TYPE_DOWNLOAD;
    }

    @Override
    public String getSourceUrl() {
        return url;
    }

    @Override
    public void hideProgressDialog() {
        if (progressDialog != null)
            progressDialog.hide();
    }

    @Override
    public String getDestFile() {
        return getSavePath();
    }

    @Override
    public boolean isProgressDialogShown() {
        return progressDialog != null && progressDialog.isShowing();
    }

    /**
     * Reports one thread regardless of multiThread.
     */
    @Override
    int getThreadCount() {
        return 1;
    }

    @Override
    protected boolean onPause() {
        return false;
    }

    @Override
    protected boolean onResume() {
        return false;
    }

    /**
     * Opening the signal after cancelling releases task() if it is blocked waiting for a callback.
     */
    @Override
    protected void onStop() {
        downloader.cancelAndJoin(false);
        finishedSignal.open();
    }

    /**
     * Stops first, then deletes the final and temporary files only if asked and only once a
     * downloader exists.
     */
    @Override
    public void removeItem(boolean deleteFile) {
        stop();
        if (deleteFile) {
            if (downloader != null) {
                downloader.deleteFile();
                downloader.deleteTempFile();
            }
        }
        super.removeItem(deleteFile);
    }

    /**
     * createProgressDialog builds the dialog lazily on first use.
     */
    @Override
    public void showProgressDialog(boolean success) {
        if(!showProgress)
            return;
        createProgressDialog();
        progressDialog.requestRefresh(success);
    }

    @Override
    public boolean task() {
        // Any other scheme, or a data URL without "base64", fails at once with result 5.
        if ((url.startsWith("data:") && url.contains("base64")) || url.startsWith("http://") || url.startsWith("https://")) {
            String checkUrl = referer != null ? PathUtils2.toFileUrl(referer) : null;
            // Result 10 when the destination derived from referer is not writable; a null referer
            // passes null to checkWritable.
            if (!checkWritable(checkUrl)) {
                setTaskResult(10, null);
                return false;
            }

            progress = new TransferProgress();
            downloader = new HttpDownloader(url, multiThread);
            if (referer != null)
                downloader.setFilePath(referer);
            downloader.setReferer(fileName);
            downloader.setTrustAll(ignoreCert);

            downloader.setUserAgent(AndroidUtils.isEmpty(saveDir) ? getUserAgent() : saveDir);

            markRunning();

            if (data != null)
                downloader.setBody(data);

            downloader.setListener(new HttpDownloader.DownloadListener2() {

                @Override
                public void onStart(Object downloader) {
                    ignoreCert = DownloadTask2.this.downloader.isTrustAll();
                }

                @Override
                public void onProgress(Object downloader, long completed, long total) {
                    progress.bytesReceived = completed;
                    progress.bytesSent = total;
                    progress.elapsedTime = total;
                    progress.speed = completed;
                    progress.totalBytes = 1;
                    progress.message = DownloadTask2.this.downloader.getFilePath();

                    DownloadTask2.this.onProgress(progress);
                }

                @Override
                public void onFileName(String filename) {
                    setDestFile(filename);
                }

                // Result 0 is set before the signal opens, so task() reads success when it wakes.
                @Override
                public void onFinish(Object downloader) {
                    setTaskResult(0, 0);
                    finishedSignal.open();
                    markFinished();
                }

                // Result 1 is the code the retry listener shows as a cancellation. Otherwise, a
                // "401 Unauthorized" message yields 13 without cancelling so the login loop can
                // run, and any other error yields 10000 and cancels. With result 1, the item, if
                // any, gets status 2 and the widget is notified with 403. The signal opens in
                // every case.
                @Override
                public void onError(Object downloader, Throwable e) {
                    if (getTaskResult().code != 1) {
                        boolean unauthorized = "401 Unauthorized".equals(e.getMessage());
                        setTaskResult(unauthorized ? 13 : 10000, 0);
                        if (!unauthorized)
                            markCanceled();
                    } else {
                        if(item != null) {
                            item.status = 2;
                            item.update();
                            FooApp.WebWidgetHelper.setItemData(403, null);
                        }
                    }
                    finishedSignal.open();
                }

            });
            downloader.start();

            finishedSignal.block();
            finishedSignal.close();

            // Each accepted login resets the result to 0 and restarts with the credentials;
            // another 401 sets 13 again and repeats the loop. Declining keeps 13, cancels and
            // leaves the loop, and only a final code 0 counts as success.
            while (getTaskResult().code == 13) {
                LoginTask login = (LoginTask) new LoginTask(url).begin();
                if (!login.confirmed) {
                    setTaskResult(13, 0);
                    markCanceled();
                    break;
                } else {
                    setTaskResult(0, 0);
                    downloader.setCredentials(login.username, login.password);
                    downloader.start();

                    finishedSignal.block();
                    finishedSignal.close();
                }
            }

            return getTaskResult().code == 0;
        } else {
            setTaskResult(5, null);
            return false;
        }

    }

    public void setShowResult(boolean show) {
        showResult = show;
    }

    public void setShowProgress(boolean show) {
        showProgress = show;
    }

    /**
     * null until task() has created the downloader.
     */
    public String getSavePath() {
        return downloader != null ? downloader.getFilePath() : null;
    }

    public void setIgnoreCert(boolean trustAll) {
        this.ignoreCert = trustAll;
    }

    /**
     * On success, the message adds the save path, and the dialog offers to open the folder or the
     * file; on failure, it offers a retry.
     */
    public void showResultDialog(final Context context, final TaskContext ctx) {
        if(!showResult)
            return;
        boolean succ = isSucceed();
        String msg;
        if (succ) {
            msg = getSuccessTitle();
            msg += "\n" + ResourceUtil.getString(StringIds.location)+":" + getSavePath();
        }else {
            msg = getFailedTitle();
        }

        final MessageDialog dialog = new MessageDialog(context, ResourceUtil.getString(succ ? StringIds.title_complete : StringIds.title_failed), msg, getUiCreator());
        dialog.setDefaultNegativeButton();
        if (succ) {
            dialog.setMiddleButton(StringIds.action_open_folder, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the file plugin on the file URL of the save path, passing the file
                    // itself as the position.
                    TypedMap map = new TypedMap();
                    map.putValue("url", PathUtils2.toFileUrl(getSavePath()));
                    map.putValue("url_pos_file", getSavePath());
                    FooApp.WebWidgetHelper.openPlugin("file", map);
                    dialog.dismiss();
                }
            });

            dialog.setPositiveButton(StringIds.action_open_file, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FileActions.openFile(getSavePath());
                    dialog.dismiss();
                }
            });
        }else{
            dialog.setPositiveButton(StringIds.action_retry, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // The retry has no referer and no body, and notify is false. saveDir is null,
                    // so the default user agent is used. The item's createBy becomes the source
                    // and its refUrl becomes the file name.
                    DownloadTask2 task = new DownloadTask2(url, null, multiThread, ctx, false, item == null ? "" : item.createBy, null, item == null ? null:item.refUrl);
                    task.setItem(item);
                    task.setIgnoreCert(ignoreCert);
                    // Only the finish status is handled, with a toast for success, for
                    // cancellation (code 1), or the failed title plus the error message when there
                    // is one.
                    task.addTaskStatusChangeListener(new TaskStatusListener() {
                        @Override
                        public void onTaskStatusChanged(BaseTask task2, int oldStatus, int newStatus) {
                            if (newStatus == BaseTask.TASK_STATUS_FINISH) {
                                if (task2.isSucceed()) {
                                    ToastUtils.show(ResourceUtil.getString(StringIds.action_download) + "-" + ResourceUtil.getString(StringIds.task_success), Toast.LENGTH_LONG);
                                } else {
                                    if (task2.getTaskResult().code == 1) {
                                        ToastUtils.show(ResourceUtil.getString(StringIds.task_cancel), Toast.LENGTH_LONG);
                                    } else {
                                        String err = BaseTask.getErrorMessage(task2.getTaskResult());
                                        if (!TextUtils.isEmpty(err)) {
                                            ToastUtils.show(task2.getFailedTitle() + " : " + err, Toast.LENGTH_LONG);
                                        } else {
                                            ToastUtils.show(task2.getFailedTitle(), Toast.LENGTH_LONG);
                                        }

                                    }
                                }
                            }
                        }
                    });

                    task.start();

                }
            });
        }

        dialog.show();
    }

}

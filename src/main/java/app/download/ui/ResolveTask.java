/*
 * Runs on the thread started by showDownloadDialog when the request has no file name. It probes
 * the URL, copies the resolved name, length and probe into the request, and posts ResolvedAction
 * to reopen the dialog. A null or failed probe ends with a failure toast and no dialog.
 */
package app.download.ui;

import android.text.TextUtils;
import android.widget.Toast;

import app.talretro.StringIds;
import app.model.TaskContext;
import app.util2.AndroidUtils;
import app.util2.ResourceUtil;
import app.util2.ToastUtils;

import com.galnono.android.FooApp;

class ResolveTask implements Runnable {
    final DownloadHelper.DownloadRequest request;
    final TaskContext taskContext;

    ResolveTask(DownloadHelper.DownloadRequest request, TaskContext taskContext) {
        this.request = request;
        this.taskContext = taskContext;
    }

    @Override
    public void run() {
        try {
            DownloadHelper.ProbeResult probeResult = DownloadHelper.probe(request.url, request.length, request.createBy != null && request.createBy.equals("baidu_pan_web"));
            if (probeResult == null || probeResult.failed) {
                ToastUtils.show(ResourceUtil.getString(StringIds.action_download) + "-" +
                        ResourceUtil.getString(StringIds.task_fail), Toast.LENGTH_LONG);
                return;
            }
            request.fileName = probeResult.finalUrl;
            request.length = probeResult.length;
            request.probeResult = probeResult;
            // A fallback name of file_ followed by the current milliseconds keeps
            // showDownloadDialog from looping back here.
            if (TextUtils.isEmpty(request.fileName)) {
                request.fileName = "file_" + System.currentTimeMillis();
            }
            FooApp.mainHandler.post(new ResolvedAction(this));
        } finally {
            // Ends the task notification that showDownloadDialog started, whatever path the probe
            // took.
            AndroidUtils.notifyTaskEnd();
        }
    }
}

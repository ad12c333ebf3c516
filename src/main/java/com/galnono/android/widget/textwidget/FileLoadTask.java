package com.galnono.android.widget.textwidget;

import java.io.File;
import android.net.Uri;
import android.widget.Toast;

import com.galnono.android.FooApp;
import com.galnono.android.StoragePaths;

import app.item.FileItem2;
import app.util2.AndroidUtils;
import app.util2.FileUtils;
import app.util2.StreamUtils;
import app.util2.LogUtil;
import app.util2.PathUtils2;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import app.util2.ToastUtils;

import java.io.InputStream;

class FileLoadTask implements Runnable {
    final FVTxtWidgetScrollView scrollView;
    /**
     * Name passed to TextSegmentManager.open; for virtual paths it is replaced by the path itself.
     */
    final String name;
    final String path;
    final String charset;
    final FVTxtWidgetScrollView.BlockCallback callback;

    FileLoadTask(FVTxtWidgetScrollView sv, String name, String path, String charset, FVTxtWidgetScrollView.BlockCallback callback) {
        this.scrollView = sv;
        this.name = name;
        this.path = path;
        this.charset = charset;
        this.callback = callback;
    }

    public void run() {
        String fp = path;
        String fname = name;
        InputStream in = null;
        try {
            // onLoadStart runs only for the two copying branches, but the finally block calls
            // onLoadEnd for every path.
            if (PathUtils2.isVirtualPath(path)) {
                scrollView.loadingCallback.onLoadStart();
                fp = StoragePaths.tmpDir + "/" + TextSegmentManager.escapePath(path);
                AndroidUtils.ensureDataDir();

                fname = path;
                FileItem2 vitem = FileItem2.create(fname);
                // A FileItem2 that cannot be created, or a failed copy, sets fp to null, which
                // marks the load as failed.
                if (vitem != null) {
                    in = vitem.openInputStream3(null);
                    if (!FileUtils.copyStreamToFileRaw(in, new File(fp))) {
                        LogUtil.logErrorForce("FVTxtWidgetScrollView", "setTxtFile download remote file failed.");
                        fp = null;
                    }
                } else {
                    fp = null;
                }
            } else if (path.toLowerCase().startsWith("content://")) {
                scrollView.loadingCallback.onLoadStart();
                fp = StoragePaths.tmpDir + "/" + TextSegmentManager.escapePath(path);
                AndroidUtils.ensureDataDir();
                in = FooApp.context.getContentResolver().openInputStream(Uri.parse(path));
                if (!FileUtils.copyStreamToFileRaw(in, new File(fp))) {
                    LogUtil.logErrorForce("FVTxtWidgetScrollView", "setTxtFile open stream file failed.");
                    fp = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            fp = null;
        } finally {
            scrollView.loadingCallback.onLoadEnd();
            StreamUtils.closeQuietly(in);
        }

        if (fp != null) {
            // Both fields are written from this worker thread; the main thread uses them in
            // FileLoadDoneTask, which is posted afterwards.
            scrollView.blockManager = TextSegmentManager.open(fp, fname, charset);
            scrollView.layoutCache = new TextPageCache(scrollView.blockManager, scrollView);

            LogUtil.logError("EEE", "txt file view mode: " + scrollView.blockManager.getViewMode());
        } else {
            // With a name, the toast joins the download and failure strings; with a null name it
            // shows only the failure string.
            if (fname != null)
                ToastUtils.show(ResourceUtil.getString(StringResources.action_download) + "-" + ResourceUtil.getString(StringResources.task_fail), Toast.LENGTH_LONG);
            else
                ToastUtils.show(StringResources.task_fail, Toast.LENGTH_LONG);
            return;
        }

        FooApp.mainHandler.post(new FileLoadDoneTask(this));
    }
}

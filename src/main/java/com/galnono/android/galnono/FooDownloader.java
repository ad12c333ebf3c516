/*
 * Starts a download of the URI carried in the launching intent once permissions are settled, then
 * closes the activity. onReady, the FloatingPermissionActivity hook, either downloads at once or
 * first asks PermissionManager for the required permissions. From the permission callback, the
 * download is attempted on the main handler whether or not the permissions were granted.
 */
package com.galnono.android.galnono;

import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.galnono.android.FooApp;
import com.galnono.android.galnono.fvvideoplayer.R;

import java.util.HashMap;

import app.download.ui.DownloadHelper;
import app.permission2.PermissionCallback;
import app.permission2.PermissionManager;
import app.util2.FileLogger;
import app.util2.ResourceUtil;
import app.util2.ToastUtils;

public class FooDownloader extends FloatingPermissionActivity {

    /**
     * Finishes the activity on every path, including a missing data URI and a failed download,
     * whose exception is printed and logged.
     */
    private void downloadFromIntent() {
        try {
            Intent intent = getIntent();
            Uri uri = intent.getData();
            if (null == uri) {
                return;
            }
            DownloadHelper.download(uri.toString(), null, FooApp.uiCreator, true, true, "galnono", 0L, null);
        } catch (Exception e) {
            e.printStackTrace();
            FileLogger.logException(e);
        } finally {
            finish();
        }
    }

    @Override
    void onReady() {

        if (!PermissionManager.getInstance().isAllGranted()) {
            // The callback posts the download to the main handler so it runs on the main thread,
            // and it shows a toast when some permission is still missing.
            PermissionManager.getInstance().requestPermissions(PermissionManager.getRequiredPermissions(), new PermissionCallback() {
                @Override
                public void onResult(HashMap result) {
                    FooApp.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            invokeDownload(FooDownloader.this);
                        }
                    });

                    if (!PermissionManager.getInstance().isAllGranted()) {
                        ToastUtils.show(ResourceUtil.getString(R.string.permission_denied), Toast.LENGTH_LONG);
                    }
                }
            }, this, FooApp.uiCreator, null);
            return;
        }
        downloadFromIntent();
    }

    /**
     * Static entry point the permission callback uses to start the download for this activity.
     */
    static void invokeDownload(final FooDownloader downloader) {
        downloader.downloadFromIntent();
    }
}

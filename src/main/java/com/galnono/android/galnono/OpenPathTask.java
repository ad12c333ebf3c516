/*
 * Hands the first listed path to the remote service as a text action. If the call returns anything
 * other than 1 or throws RemoteException, it falls back to posting a ShareIntentTask on the main
 * handler.
 */
package com.galnono.android.galnono;

import android.os.RemoteException;

import com.galnono.android.FooApp;

import java.util.List;

import app.util2.AndroidUtils;
import app.util2.FileTypes;
import app.util2.LogUtil;
import app.util2.PackageUtils;
import app.util2.PathUtils2;

class OpenPathTask implements Runnable {
    final List paths;
    final String path;
    final MainUiCallback callback;

    OpenPathTask(MainUiCallback ownerRef, List paths, String path) {
        this.callback = ownerRef;
        this.paths = paths;
        this.path = path;
    }

    public void run() {
        try {
            String path = (String) this.paths.get(0);
            int versionCode = PackageUtils.getVersionCode(FooApp.context.getPackageManager(), "com.tencent.mm");
            // From this WeChat version on, the path is handed over as a content uri
            if (versionCode >= 1522) {
                // The MIME type comes from the relative path, and the resulting content uri string
                // replaces the raw path for the remote call.
                path = AndroidUtils.createContentUri(path, FileTypes.getMimeType(PathUtils2.getRelativePath(path))).toString();
                LogUtil.logDebug("GalnoNoMainUI", "past path conver to FV uri " + path + ", weixin version " + versionCode);
            }
            // A result of exactly 1 ends the task; any other value falls through to the share
            // fallback, as a RemoteException does.
            if (1 == FVMainUIService.getInstance().getRemoteService().requestTextAction(path, false, true, true)) {
                return;
            }
        } catch (RemoteException unused) {
        }
        FooApp.mainHandler.post(new ShareIntentTask(this));
    }
}

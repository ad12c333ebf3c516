/*
 * A background task that requests document-tree access for each chosen folder in order, using a
 * data subtree or obb subtree URI, and refreshes the owning settings list after every attempt. It
 * stops at the first failure, shows an error toast and returns false; otherwise it returns true.
 */
package com.galnono.android.galnono.settings;

import android.net.Uri;
import android.widget.Toast;

import com.galnono.android.FooApp;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.task.BaseTask;

import java.util.List;

import app.document.DocumentRWUtil;
import app.model.TaskContext;
import app.source.LocalFile;
import app.util2.LogUtil;
import app.util2.ToastUtils;

class AuthorizeTask extends BaseTask {
    final List paths;
    final FooSettingAuthorizedList settings;

    AuthorizeTask(FooSettingAuthorizedList s, TaskContext c, List p) {
        super(c);
        settings = s;
        paths = p;
    }

    @Override
    protected boolean task() {
        // The flag is captured before the loop. Only if it was set, and every folder succeeds, is
        // loading re-enabled on the helper at the end.
        boolean loading = FooApp.notifyLoading;
        for (int i = 0; i < paths.size(); i++) {
            LocalFile item = (LocalFile) paths.get(i);
            if (!item.isScopedDataRoot()) {
                continue;
            }
            Uri uri = null;
            if (item.isMediaAppDir()) {
                uri = DocumentRWUtil.getAndroidDataSubTreeUri(item.getTitle2());
            } else {
                uri = DocumentRWUtil.getObbSubTreeUri(item.getTitle2());
            }
            // The progress toast appears only for batches: with 3 paths, the second one shows
            // "name, 2/3".
            if (paths.size() > 1) {
                ToastUtils.show(item.getTitle2() + ", " + (i + 1) + "/" + paths.size(), Toast.LENGTH_LONG);
            }
            // The fourth argument is true only for the last path. The list is refreshed even when
            // this attempt fails, before the result is checked.
            boolean ok = DocumentRWUtil.authorizePath(item.getLocation(), uri, false, i == paths.size() - 1);
            settings.fileList.refreshList(true);
            if (!ok) {
                LogUtil.logError("FooSettingAuthorizedLis", "authorize failed " + uri);
                ToastUtils.show(R.string.task_fail, Toast.LENGTH_LONG);
                return false;
            }
        }
        if (loading && FooApp.WebWidgetHelper != null) {
            FooApp.WebWidgetHelper.setLoading(true);
        }

        return true;
    }
}

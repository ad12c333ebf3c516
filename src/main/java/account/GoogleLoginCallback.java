/*
 * Receives the outcome of the GET_ACCOUNTS request made by AccountHelper.pickGoogleAccount, and
 * keeps its task and callback so the pick can resume. Whatever the outcome, it posts a RetryLogin
 * to the main handler, which calls pickGoogleAccount again without a permission check. A permanent
 * denial also opens the app's system settings page, and a plain denial shows a toast.
 */
package account;

import android.widget.Toast;
import callback.DataCallback;

import com.galnono.android.FooApp;

import app.model.TaskContext;
import app.permission2.PermissionCallback;
import app.util2.PackageUtils;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import app.util2.ToastUtils;

import java.util.HashMap;

class GoogleLoginCallback extends PermissionCallback {
    final TaskContext task;
    final DataCallback callback;

    GoogleLoginCallback(TaskContext task, DataCallback callback) {
        this.task = task;
        this.callback = callback;
    }

    @Override
    public void onResult(HashMap permissions) {
        FooApp.mainHandler.post(new RetryLogin(this));
        if (isGranted("android.permission.GET_ACCOUNTS")) {
            // granted: nothing more to do
        } else if (isPermanentlyDenied("android.permission.GET_ACCOUNTS")) {
            FooApp.WebWidgetHelper.launchIntent(FooApp.context, PackageUtils.createAppSettingsIntent(FooApp.context.getPackageName()), true);
        } else {
            ToastUtils.show(ResourceUtil.getString(StringResources.permission_denied), Toast.LENGTH_LONG);
        }
    }
}

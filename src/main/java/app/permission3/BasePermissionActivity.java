/*
 * Base activity that forwards runtime permission results to PermissionManager. It then either ends
 * the request through the subclass hook or reports a cancel to the stored callback.
 */
package app.permission3;

import app.permission2.PermissionCallback;
import app.permission2.PermissionManager;

import com.galnono.android.fooclasses.BaseActivity;

abstract public class BasePermissionActivity extends BaseActivity {
    private PermissionCallback callback = null;

    public void setCallback(PermissionCallback c) {
        callback = c;
    }

    @Override
    protected void onDestroy() {
        callback = null;
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionManager.getInstance().handleRequestResult(this, permissions, grantResults);
        // A non-empty permissions array means the dialog completed; an empty array is treated as a
        // cancelled request, and that is the only case that reaches the callback.
        if (permissions.length > 0) {
            callback = null;
            onPermissionRequestDone();
        } else if (permissions.length == 0) {
            if (callback != null) {
                callback.onCancelled();
            }
        }
        callback = null;
    }

    protected abstract void onPermissionRequestDone();

}

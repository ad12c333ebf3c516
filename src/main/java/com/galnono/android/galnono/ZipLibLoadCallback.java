/*
 * Handles the outcome of loading the native compression library and reports true or false to the
 * stored DataCallback. A successful load with a positive version stores that version and reports
 * true. A version of 0 or less stores -1 and deletes the library files; it then either downloads
 * again or shows a load-error toast. A failed load with no network shows a toast and reports false
 * 2 s later.
 */
package com.galnono.android.galnono;

import android.widget.Toast;
import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.utils.NativeUtils;

import callback.DataCallback;

import app.util2.AndroidUtils;
import app.util2.NetworkUtil;
import app.util2.PluginLibManager;
import app.util2.ToastUtils;

class ZipLibLoadCallback implements DataCallback {
    final MainUiCallback mainUiCallback;
    final DataCallback callback;

    ZipLibLoadCallback(MainUiCallback mainUiCallback, DataCallback dataCallback) {
        this.mainUiCallback = mainUiCallback;
        this.callback = dataCallback;
    }

    @Override // callback.DataCallback
    public void onData(Object obj, Object loaded) {
        // loaded must be a Boolean load result.
        if (((Boolean) loaded).booleanValue()) {
            int compressLibVersion = NativeUtils.getCompressLibVersion();
            if (compressLibVersion > 0) {
                AppSettings2.getInstance().setIntPref("zipLibVersion", compressLibVersion);
                DataCallback dataCallback2 = this.callback;
                if (dataCallback2 != null) {
                    dataCallback2.onData(Boolean.TRUE, null);
                    return;
                }
                return;
            }
            AppSettings2.getInstance().setIntPref("zipLibVersion", -1);
            PluginLibManager.deleteLibFiles("zipLib");
            // A fresh download happens only when the first argument is Boolean true; otherwise the
            // code falls through to the load-error toast and reports false.
            if ((obj instanceof Boolean) && ((Boolean) obj).booleanValue()) {
                // The download reports back through this same onData, so the caller hears nothing
                // until that second call.
                PluginLibManager.downloadLib("zipLib", false, true, this, AndroidUtils.getActiveController());
                return;
            }
            ToastUtils.show(R.string.load_error, Toast.LENGTH_LONG);
        } else if (!NetworkUtil.isNetworkConnected(FooApp.context)) {
            ToastUtils.show(R.string.network_error, Toast.LENGTH_LONG);
            FooApp.mainHandler.postDelayed(new NotifyFalseRunnable(this), 2000L);
            return;
        }
        // Reached after a bad version without a retry, and after a failed load while the network
        // is connected.
        DataCallback dataCallback3 = this.callback;
        if (dataCallback3 != null) {
            dataCallback3.onData(Boolean.FALSE, null);
        }
    }
}

package com.galnono.android.galnono.ocr.ocrresult;

import android.widget.Toast;
import com.galnono.android.AppSettings2;
import com.galnono.android.galnono.fvvideoplayer.R;

import app.util2.ResourceUtil;
import app.util2.ToastUtils;

class ErrorRunnable implements Runnable {
    final SelectionTranslateCallback selectionTranslateCallback;
    final int errCode;
    ErrorRunnable(SelectionTranslateCallback callback, int errCode) {
        this.selectionTranslateCallback = callback;
        this.errCode = errCode;
    }

    @Override // java.lang.Runnable
    public void run() {
        this.selectionTranslateCallback.textSelectPanelListener.dialog.showProgress(false);
        // Code 2 gives a network error toast, 0 is the quota case, and any other code gives a
        // generic failure toast.
        if (this.errCode == 2) {
            ToastUtils.show(R.string.network_error, Toast.LENGTH_LONG);
        } else if (this.errCode == 0) {
            // The quota toast is shown at most once per flag, for priority 0 or 1 engines only;
            // other priorities skip it.
            if (this.selectionTranslateCallback.translateEngine.getPriority() == 0 && !AppSettings2.getInstance().isGoogleCountShown()) {
                ToastUtils.show(ResourceUtil.getString(R.string.content_quotas_exceeded) + ", " + ResourceUtil.getString(R.string.try_later), Toast.LENGTH_LONG);
                AppSettings2.getInstance().setGoogleCountShown(true);
            } else if (this.selectionTranslateCallback.translateEngine.getPriority() == 1 && !AppSettings2.getInstance().isBaiduCountShown()) {
                ToastUtils.show(ResourceUtil.getString(R.string.content_quotas_exceeded) + ", " + ResourceUtil.getString(R.string.try_later), Toast.LENGTH_LONG);
                AppSettings2.getInstance().setBaiduCountShown(true);
            }
            // After code 0 the text always goes on to translateOrSearch, whether or not a toast
            // appeared.
            SelectionTranslateCallback callback = this.selectionTranslateCallback;
            callback.textSelectPanelListener.dialog.translateOrSearch(callback.txt);
        } else {
            ToastUtils.show(R.string.task_fail, Toast.LENGTH_LONG);
        }
    }
}

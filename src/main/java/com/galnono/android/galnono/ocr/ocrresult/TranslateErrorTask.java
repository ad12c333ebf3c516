/*
 * Reacts to a translation error code on the main thread. Code 2 shows a network error toast and
 * code 0 is the quota case handled below; every other code shows a generic failure toast.
 */
package com.galnono.android.galnono.ocr.ocrresult;

import android.widget.Toast;
import com.galnono.android.AppSettings2;
import com.galnono.android.galnono.fvvideoplayer.R;

import app.util2.ResourceUtil;
import app.util2.ToastUtils;

class TranslateErrorTask implements Runnable {
    final TranslateCallback translateCallback;
    final int errorCode;

    TranslateErrorTask(TranslateCallback translateCallback, int errorCode) {
        this.translateCallback = translateCallback;
        this.errorCode = errorCode;
    }

    @Override
    public void run() {
        if (this.errorCode == 2) {
            ToastUtils.show(R.string.network_error, Toast.LENGTH_LONG);
        } else if (this.errorCode == 0) {
            // quota exceeded: warn once per engine, then show the untranslated text
            if (this.translateCallback.engine.getPriority() == 0 && !AppSettings2.getInstance().isGoogleCountShown()) {
                ToastUtils.show(ResourceUtil.getString(R.string.content_quotas_exceeded) + ", " + ResourceUtil.getString(R.string.try_later), Toast.LENGTH_LONG);
                // Written right after the toast, so the next code 0 error at the same priority
                // skips it.
                AppSettings2.getInstance().setGoogleCountShown(true);
            } else if (this.translateCallback.engine.getPriority() == 1 && !AppSettings2.getInstance().isBaiduCountShown()) {
                ToastUtils.show(ResourceUtil.getString(R.string.content_quotas_exceeded) + ", " + ResourceUtil.getString(R.string.try_later), Toast.LENGTH_LONG);
                AppSettings2.getInstance().setBaiduCountShown(true);
            }
            // Runs for every code 0, whether or not a toast was shown, sending the original query
            // to the panel.
            OcrResultPanel.callSendTextResult(this.translateCallback.panel, this.translateCallback.query);
        } else {
            ToastUtils.show(R.string.task_fail, Toast.LENGTH_LONG);
        }
    }
}

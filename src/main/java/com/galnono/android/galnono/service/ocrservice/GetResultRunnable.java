/*
 * Performs one recognition for OcrBinder.recognize on its own thread and sends the text to the
 * client's callback. When the shared engine is non-null, enabled and loaded, it runs on the
 * service's work thread while this thread waits. Otherwise the binder's TessOcr engine does the
 * work.
 */
package com.galnono.android.galnono.service.ocrservice;

import static app.util2.LogUtil.logDebug;

import android.graphics.Bitmap;
import android.os.ConditionVariable;
import android.os.RemoteException;

class GetResultRunnable implements Runnable {
    final CircleService.OcrBinder binder;
    final Bitmap bitmap;
    final TessOcrResultCallback resultCallback;

    GetResultRunnable(CircleService.OcrBinder binder, Bitmap bitmap, TessOcrResultCallback resultCallback) {
        this.binder = binder;
        this.bitmap = bitmap;
        this.resultCallback = resultCallback;
    }

    @Override
    public void run() {
        logDebug("TessOCRService", "###TessOCRServce getResult");
        String result;
        if (binder.outerService().ocrEngine != null
                && binder.outerService().ocrEngine.isEnabled()
                && binder.outerService().ocrEngine.isLoaded()) {
            ConditionVariable eg = new ConditionVariable();
            // A one-element array lets the lambda hand its result back, since captured locals must
            // be effectively final.
            String[] strResult = new String[1];
            binder.outerService().workHandler.post(() -> {
                strResult[0] = binder.outerService().ocrEngine.recognizeText(bitmap);
                eg.open();
            });
            try {
                eg.block();
            } catch (Exception ignored) {
            }
            result = strResult[0];
        } else {
            result = binder.tessOcr.recognize(bitmap);
        }
        try {
            resultCallback.onResult(result);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}

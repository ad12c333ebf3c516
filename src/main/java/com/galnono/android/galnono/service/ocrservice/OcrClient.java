/*
 * Runs one OCR request at a time on top of TessOcrClient, with a busy flag that refuses new
 * bitmaps until the current one finishes. recognize stores the bitmap and either runs
 * recognizeTask at once when the service is bound, or hands it to bind so it runs after the
 * connection arrives. The task asks the service to load languages and, on a usable status, submits
 * the bitmap. The text or failure then reaches the OcrResultListener through notifyResult or
 * notifyFailed, which both clear busy. The state listener's onStart also clears busy, so service
 * loss or a failed bind frees the client for the next call.
 */
package com.galnono.android.galnono.service.ocrservice;

import android.graphics.Bitmap;
import android.widget.Toast;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;

import app.ocr3.OcrListener;

import app.util2.LogUtil;
import app.util2.StringResources;
import app.util2.ToastUtils;
import app.util2.ViewDimens;

public class OcrClient {
    private TessOcrClient tessClient = null;
    private boolean busy = false;
    private Bitmap pendingBitmap;
    private boolean downloadingLanguages = false;
    private int minWidth;
    private int minHeight;
    private OcrResultListener listener = null;
    private Runnable recognizeTask = new Runnable() {
        public void run() {

            // The first entry is a status. -2 and -1 report failure, with -1 also showing an
            // optional loading toast. -5 means no languages are configured.
            // A two-entry reply with 1 in the second slot runs on the partial engine.
            int[] ret = tessClient.loadLanguages(false, false);
            // Trace: {0} and {-2, 1} both submit the bitmap, because the second test wins over the
            // status value; {-2} alone fails.
            if (ret[0] == 0 || (ret.length == 2 && ret[1] == 1)) {
                downloadingLanguages = true;

                tessClient.recognize(pendingBitmap, new TessOcrResultCallback.TessOcrResultCallbackStub() {
                    public void onResult(String text) {
                        notifyResult(text);
                    }
                });
            } else if (ret[0] == -2) {
                LogUtil.logError("OCRClient", "workRunnable download error  reload");
                notifyFailed();
            } else if (ret[0] == -1) {
                LogUtil.logError("OCRClient", "workRunnable is downloading");
                if ((AppSettings2.getInstance().hasOcrLangs() || AppSettings2.getInstance().getBoolean("galnonoUpdateUser", false))) {
                    ToastUtils.show(StringResources.loading, Toast.LENGTH_SHORT);
                }

                notifyFailed();

            } else if (ret[0] == -5) {
                // no OCR languages configured
                downloadingLanguages = false;
                notifyFailed();
            } else {
                notifyFailed();
            }
        }

    };

    public OcrClient() {
        this.tessClient = new TessOcrClient();
        this.tessClient.setStateListener(new OcrListener() {
            public void onStart() {
                OcrClient.this.busy = false;
            }

            public void onStop() {
            }
        });
        // isBlockitmapLargeEnough rejects bitmaps narrower or shorter than 15 units, as converted
        // by ViewDimens.toPixels.
        this.minWidth = ViewDimens.toPixels(FooApp.context, 15);
        this.minHeight = ViewDimens.toPixels(FooApp.context, 15);
    }


    private void notifyFailed() {
        if(this.listener != null) {
            this.listener.onError();
        }

        this.busy = false;
    }

    private void notifyResult(String text) {
        if(this.listener != null) {
            if(text != null && text.length() > 0) {
                // Trims the ends and collapses runs of newlines, so "  a\n\n\nb " becomes "a\nb";
                // null or empty text goes to onEmpty instead.
                String ret = text.trim().replaceAll("(\n)+", "\n");
                this.listener.onResult(ret);
            } else {
                this.listener.onEmpty();
            }
        }

        this.busy = false;
    }

    /**
     * Cancels before release because cancelling goes through the bound service. Clearing the
     * listener afterwards drops any later result, since notifyResult and notifyFailed skip a null
     * listener.
     */
    public void destroy() {
        this.cancelRecognition();
        this.tessClient.release();
        this.listener = null;
    }

    public boolean isBitmapLargeEnough(Bitmap focusBox) {
        return focusBox != null && focusBox.getWidth() >= this.minWidth && focusBox.getHeight() >= this.minHeight;
    }

    public void setListener(OcrResultListener listener) {
        this.listener = listener;
    }

    /**
     * Returns true when the bitmap is accepted, not when recognition succeeds; in the lite,
     * maintenance or sleeping modes, onError fires before this returns. False means a null bitmap
     * or a request still in flight.
     */
    public boolean recognize(Bitmap bitmap) {
        if(bitmap != null && !this.busy) {
            this.pendingBitmap = bitmap;
            this.busy = true;
            if(this.tessClient.isBound()) {
                this.recognizeTask.run();
            } else if (FooApp.isFvLite || FooApp.isMaintenance || FooApp.isSleeping) {
                // bind runs no task in these modes, so the request fails here.
                this.notifyFailed();
            } else {
                this.tessClient.bind(this.recognizeTask);
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Only forwards the cancel while a request is active, and does not clear busy itself.
     */
    public void cancelRecognition() {
        if(this.busy) {
            this.tessClient.cancelRecognition();
        }
    }

    public interface OcrResultListener {
        void onError();

        void onResult(String text);

        void onEmpty();
    }
}

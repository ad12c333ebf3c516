package com.galnono.android.galnono.ocr.ocrresult;

import android.os.RemoteException;

import com.galnono.android.FooApp;
import com.galnono.android.galnono.FVMainUIService;
import com.galnono.android.galnono.GalnoNoServiceCallback;

/**
 * Runs on its own thread because openTarget is a remote service call; every UI follow-up is posted
 * back to the main handler.
 */
class TextSelectPanelListener$OpenTextRunnable$OpenTargetRunnable implements Runnable {
    final TextSelectPanelListener$OpenTextRunnable this$2;
    TextSelectPanelListener$OpenTextRunnable$OpenTargetRunnable(TextSelectPanelListener$OpenTextRunnable openRunnable) {
        this.this$2 = openRunnable;
    }

    @Override
    public void run() {
        try {
            GalnoNoServiceCallback service = FVMainUIService.getInstance().getRemoteService();
            int result = service.requestTextAction(this.this$2.val$candidate.text, true, false, this.this$2.val$newTab);
            // Codes 0 and 1 count as success; any other code only clears loading.
            if (result == 0 || result == 1) {
                FooApp.mainHandler.postDelayed(new TextSelectPanelListener$OpenTextRunnable$OpenTargetRunnable$ShowPopupRunnable(this), 800L);
            } else {
                FooApp.mainHandler.post(new TextSelectPanelListener$OpenTextRunnable$OpenTargetRunnable$FailedRunnable(this));
            }
        } catch (RemoteException ex) {
            ex.printStackTrace();
            FooApp.mainHandler.postDelayed(new TextSelectPanelListener$OpenTextRunnable$OpenTargetRunnable$RetryPopupRunnable(this), 200L);
        }
    }
}

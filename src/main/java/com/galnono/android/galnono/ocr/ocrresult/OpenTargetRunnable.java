package com.galnono.android.galnono.ocr.ocrresult;

import android.os.RemoteException;

import com.galnono.android.FooApp;
import com.galnono.android.galnono.FVMainUIService;
import com.galnono.android.galnono.GalnoNoServiceCallback;

/**
 * Runs on its own thread because openTarget is a remote service call; every UI follow-up is posted
 * back to the main handler.
 */
class OpenTargetRunnable implements Runnable {
    final OpenTextRunnable openTextRunnable;
    OpenTargetRunnable(OpenTextRunnable openRunnable) {
        this.openTextRunnable = openRunnable;
    }

    @Override
    public void run() {
        try {
            GalnoNoServiceCallback service = FVMainUIService.getInstance().getRemoteService();
            int result = service.requestTextAction(this.openTextRunnable.candidate.text, true, false, this.openTextRunnable.newTab);
            // Codes 0 and 1 count as success; any other code only clears loading.
            if (result == 0 || result == 1) {
                FooApp.mainHandler.postDelayed(new ShowPopupRunnable(this), 800L);
            } else {
                FooApp.mainHandler.post(new FailedRunnable(this));
            }
        } catch (RemoteException ex) {
            ex.printStackTrace();
            FooApp.mainHandler.postDelayed(new RetryPopupRunnable(this), 200L);
        }
    }
}

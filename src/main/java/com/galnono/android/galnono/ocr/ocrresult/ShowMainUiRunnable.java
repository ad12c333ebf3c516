/*
 * Hands the candidate's text to the remote main UI service and decides how the panel comes back. A
 * return code of 0 or 1 reopens the panel after 800 ms. Any other code ends loading and runs the
 * pending action, and a RemoteException reopens the panel after 200 ms.
 */
package com.galnono.android.galnono.ocr.ocrresult;

import android.os.RemoteException;

import com.galnono.android.FooApp;
import com.galnono.android.galnono.FVMainUIService;

import app.capture.CandidateData;

class ShowMainUiRunnable implements Runnable {
    final ResultActionListener actionListener;
    /**
     * Set from the constructor's canChat argument and passed as the last argument of
     * requestTextAction.
     */
    final boolean keepOpen;
    final CandidateData candidate;

    ShowMainUiRunnable(ResultActionListener resultPanel, CandidateData candidate, boolean canChat) {
        this.actionListener = resultPanel;
        this.candidate = candidate;
        this.keepOpen = canChat;
    }

    @Override
    public void run() {
        try {
            // Only RemoteException is caught here; the candidate's text is read at run time.
            int retCode = FVMainUIService.getInstance().getRemoteService().requestTextAction(this.candidate.text, true, false, this.keepOpen);
            // 0 and 1 mean the main UI took over; bring the dialog back afterwards
            if (retCode == 0 || retCode == 1) {
                FooApp.mainHandler.postDelayed(new ShowDialogLaterTask(this), 800L);
            } else {
                FooApp.mainHandler.post(new RunPendingAfterDismissTask(this));
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            FooApp.mainHandler.postDelayed(new ShowDialogRetryTask(this), 200L);
        }
    }
}

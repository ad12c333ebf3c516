/*
 * Sets the back button of the workflow UI, reached through its DoneCallback, to the done drawable;
 * DoneCallback.onData queues it on the main handler.
 */
package com.galnono.android.galnono.workflow;

import com.galnono.android.galnono.fvvideoplayer.R;

class DoneIconRunnable implements Runnable {
    final DoneCallback doneCallback;

    DoneIconRunnable(DoneCallback doneCallback) {
        this.doneCallback = doneCallback;
    }

    @Override
    public void run() {
        doneCallback.listener.workflowUI.backButton.setImageResource(R.drawable.toolbar_done);
    }
}

/*
 * Shows the screen-recorder edit panel, then calls the remote service's onStop2 when
 * getRemoteService returns one.
 */
package com.galnono.android.galnono;

import android.os.RemoteException;

import com.galnono.android.galnono.screencapture.ScreenRecoderEditPanel;

class StopRecordingTask implements Runnable {

    final MainUiStub stub;

    StopRecordingTask(MainUiStub stub) {
        this.stub = stub;
    }

    @Override
    public void run() {
        ScreenRecoderEditPanel.getInstance().show();
        // getRemoteService is called again inside the check. A RemoteException is printed, and the
        // panel stays shown.
        if (stub.mainService.getRemoteService() != null) {
            try {
                stub.mainService.getRemoteService().onStop2();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
}

package com.galnono.android.galnono.ocr.ocrresult;

import com.galnono.android.galnono.FVMainUIService;

class ShowWindowRunnable implements Runnable {
    final OpenTextRunnable openTextRunnable;
    ShowWindowRunnable(OpenTextRunnable openRunnable) {
        this.openTextRunnable = openRunnable;
    }

    @Override
    public void run() {
        // Shows the main window with the finish listener, which OpenTextRunnable has already given
        // the candidate text.
        FVMainUIService.getInstance().registerRemoteCallback(TextResultDialog.getFinishListener(this.openTextRunnable.textSelectPanelListener.dialog));
    }
}

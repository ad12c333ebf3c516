/*
 * Runs on the main thread after SaveThread. A result of 0 shows the file again, at the found block
 * and offset or by the saved progress fraction when no block was found, and LoadAfterSaveCallback
 * finishes the job. Any other result ends loading and reports the result at once.
 */
package com.galnono.android.widget.textwidget;

class LoadAfterSaveTask implements Runnable {
    final SaveThread saveThread;
    final int result;
    final TextSegmentManager.TextBlock block;
    final int[] blockOffset;

    LoadAfterSaveTask(SaveThread saveThread, int result, TextSegmentManager.TextBlock block, int[] blockOffset) {
        this.saveThread = saveThread;
        this.result = result;
        this.block = block;
        this.blockOffset = blockOffset;
    }

    public void run() {
        if (result == 0) {
            LoadAfterSaveCallback cb = new LoadAfterSaveCallback(this);
            if (block != null)
                saveThread.scrollView.showPosition(block.seq, blockOffset[0], saveThread.progressHeight, cb);
            else
                saveThread.scrollView.seekToProgress(saveThread.progress, saveThread.progressHeight, cb, false);
            return;
        }
        saveThread.scrollView.loadingCallback.onLoadEnd();
        if (saveThread.callback != null)
            saveThread.callback.onData(null, result);
    }
}

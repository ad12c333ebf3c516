/*
 * Saves the file off the main thread, clears the layout cache and finds the block containing the
 * saved progress character offset. It then posts LoadAfterSaveTask to the main thread after 200
 * ms, carrying the save result and that block.
 */
package com.galnono.android.widget.textwidget;

import callback.DataCallback;

import com.galnono.android.FooApp;

import app.util2.LogUtil;

class SaveThread extends Thread {
    final FVTxtWidgetScrollView scrollView;
    final boolean trackCursor;
    final long[] cursorAndProgress;
    final DataCallback callback;
    final int progressHeight;
    final float progress;

    SaveThread(FVTxtWidgetScrollView sv, boolean trackCursor, long[] cursorAndProgress, DataCallback callback, int progressHeight, float progress) {
        this.scrollView = sv;
        this.trackCursor = trackCursor;
        this.cursorAndProgress = cursorAndProgress;
        this.callback = callback;
        this.progressHeight = progressHeight;
        this.progress = progress;
    }

    public void run() {
        TextSegmentManager tm = scrollView.blockManager;
        // The caret and progress offsets are handed to save only when a line-break change is
        // pending; otherwise null is passed.
        int result = tm.save(trackCursor, tm.hasPendingCrlfChange() ? cursorAndProgress : null);
        LogUtil.logError("EEE", "after save, progressCharOffset:" + cursorAndProgress[1] + ", cursorCharoffset:" + cursorAndProgress[0]);

        scrollView.layoutCache.reset();
        final int[] blockOffsetRef = new int[1];
        // findBlockAt writes the offset within the found block into blockOffsetRef[0];
        // LoadAfterSaveTask passes it to showPosition as the character offset.
        final TextSegmentManager.TextBlock targetBlock = scrollView.blockManager.findBlockAt(cursorAndProgress[1], blockOffsetRef);
        if (targetBlock != null)
            scrollView.layoutCache.onPositionChanged(targetBlock.seq);

        FooApp.mainHandler.postDelayed(new LoadAfterSaveTask(this, result, targetBlock, blockOffsetRef), 200);
    }
}

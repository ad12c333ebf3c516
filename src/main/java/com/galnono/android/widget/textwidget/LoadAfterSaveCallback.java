/*
 * Runs once the view has shown the saved file again. It re-enables focus scrolling, puts the caret
 * back at the saved absolute offset in whichever view's segment contains it, ends the loading
 * state and passes the save result to the caller's callback.
 */
package com.galnono.android.widget.textwidget;

import callback.DataCallback;

class LoadAfterSaveCallback implements DataCallback {
    final LoadAfterSaveTask task;

    LoadAfterSaveCallback(LoadAfterSaveTask task) {
        this.task = task;
    }

    public void onData(Object param1, Object param2) {
        SaveThread t = task.saveThread;
        // re-enable focus scroll after save completes (was suppressed before save)
        if (t.scrollView.isEditing()) {
            t.scrollView.suppressFocusScroll = false;
        }
        // -1 means no view had focus when the save began, so no caret is restored.
        if (t.cursorAndProgress[0] != -1) {
            for (int i = 0; i < 2; i++) {
                FVTxtWidgetScrollView.TextBlockView tv = i == 0 ? t.scrollView.topView : t.scrollView.bottomView;
                TextSegmentManager.TextBlock b = (TextSegmentManager.TextBlock) tv.getTag();
                if (b == null)
                    continue;
                long chs = t.scrollView.blockManager.getCharsBefore(b.seq);
                // Both ends are inclusive, so a caret at a segment's end still matches. Example:
                // 12,000 characters before a segment of 3,000 and a cursor at 13,500 give offset
                // 1,500.
                if (t.cursorAndProgress[0] >= chs && t.cursorAndProgress[0] <= chs + b.chars) {
                    int off = (int) (t.cursorAndProgress[0] - chs);
                    tv.requestFocus();
                    try {
                        tv.setSelection(off);
                    } catch (Exception e) {
                    }
                    break;
                }
            }
        }
        t.scrollView.loadingCallback.onLoadEnd();
        if (t.callback != null)
            t.callback.onData(null, task.result);
    }
}

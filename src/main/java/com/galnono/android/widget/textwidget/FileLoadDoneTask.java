/*
 * Runs on the main thread after FileLoadTask has opened a file: it applies the manager's text size
 * and 1.4 line spacing to both views, then passes the new manager to the BlockCallback when one
 * was given.
 */
package com.galnono.android.widget.textwidget;

import android.util.TypedValue;

class FileLoadDoneTask implements Runnable {
    final FileLoadTask task;

    FileLoadDoneTask(FileLoadTask task) {
        this.task = task;
    }

    public void run() {
        task.scrollView.topView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, task.scrollView.blockManager.getTextSize());
        task.scrollView.bottomView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, task.scrollView.blockManager.getTextSize());
        task.scrollView.topView.setLineSpacing(0, 1.4f);
        task.scrollView.bottomView.setLineSpacing(0, 1.4f);
        if (task.callback != null)
            task.callback.onLoaded(task.scrollView.blockManager);
    }
}

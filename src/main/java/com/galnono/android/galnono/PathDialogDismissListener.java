package com.galnono.android.galnono;

import callback.DismissListener2;

/**
 * Opens the task's latch when the path picker closes, releasing any thread blocked on it.
 */
class PathDialogDismissListener implements DismissListener2 {
    final ChooseDialogTask chooseTask;

    PathDialogDismissListener(ChooseDialogTask task) {
        this.chooseTask = task;
    }

    @Override
    public void onDismiss() {
        this.chooseTask.latch.open();
    }
}

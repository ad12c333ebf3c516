package com.galnono.android.galnono;

import callback.DismissListener2;

/**
 * Opens the task's latch when the bookmark dialog closes, releasing any thread blocked on it.
 */
class ChooseDialogDismissListener implements DismissListener2 {
    final ChooseDialogTask chooseTask;

    ChooseDialogDismissListener(ChooseDialogTask task) {
        this.chooseTask = task;
    }

    @Override
    public void onDismiss() {
        this.chooseTask.latch.open();
    }
}

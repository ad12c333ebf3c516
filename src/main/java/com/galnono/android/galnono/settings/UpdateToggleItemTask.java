/*
 * Main-thread follow-up to an enable pass: restores the row title and unchecks the row when the
 * root test failed.
 */
package com.galnono.android.galnono.settings;

class UpdateToggleItemTask implements Runnable {

    final RootToggleTask task;

    @Override
    public void run() {
        task.item.setTitleText(task.title);
        if (task.results[0]) {
            task.item.setChecked(false);
        }
    }

    UpdateToggleItemTask(RootToggleTask task) {
        this.task = task;
    }
}

/*
 * Main-thread step that asks the root settings panel of a RootToggleTask to show its restart
 * prompt.
 */
package com.galnono.android.galnono.settings;

class RestartPromptTask implements Runnable {

    final RootToggleTask task;

    @Override
    public void run() {
        FooRootSetting.requestRestartDialog(task.setting);
    }

    RestartPromptTask(RootToggleTask task) {
        this.task = task;
    }
}

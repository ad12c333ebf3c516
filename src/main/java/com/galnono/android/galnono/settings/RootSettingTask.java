/*
 * Runs on FooApp.mainHandler after a successful root check. It inflates the foo_setting_root
 * layout with the settings page's context, reached through the task and listener chain,
 * initialises its views, and attaches it to the window of the clicked row.
 */
package com.galnono.android.galnono.settings;

import com.galnono.android.galnono.fvvideoplayer.R;

import app.theme.ThemeLayoutInflater;

class RootSettingTask implements Runnable {
    final DeveloperModeEnableTask task;

    RootSettingTask(DeveloperModeEnableTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // The layout's root view must be a FooRootSetting, otherwise this cast throws.
        FooRootSetting setting = (FooRootSetting) ThemeLayoutInflater.from(task.listener.settings.getContext()).inflate(R.layout.foo_setting_root, null);
        setting.initViews();
        task.window.attachInternalUI(setting, task.view);
    }
}

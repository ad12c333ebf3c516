/*
 * Handles a click on the developer-mode row. It finds the FloatWindow that holds the clicked view
 * and posts a DeveloperModeEnableTask, carrying this listener, that window and the view, to
 * FooApp.mainHandler.
 */
package com.galnono.android.galnono.settings;

import android.view.View;

import com.galnono.android.FooApp;

import app.model.FloatWindow;
import app.model.FloatWindowManager;

class DeveloperModeClickListener implements View.OnClickListener {
    /**
     * The settings page that owns the row. RootSettingTask reaches its context through this field.
     */
    final FooSettingAdvanced settings;

    DeveloperModeClickListener(FooSettingAdvanced settings) {
        this.settings = settings;
    }

    @Override
    public void onClick(View view) {
        final FloatWindow window = FloatWindowManager.getWindowOf(view);
        FooApp.mainHandler.post(new DeveloperModeEnableTask(this, window, view));
    }
}

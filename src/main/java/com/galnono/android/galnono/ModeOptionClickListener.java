/*
 * Confirm-button handler for the mode dialog built by GlobalModeTask. It closes the dialog. Only
 * when the chosen mode differs from the stored one does it save the choice and notify the remote
 * service.
 */
package com.galnono.android.galnono;

import android.view.View;

import app.config.AppHideConfig;

class ModeOptionClickListener implements View.OnClickListener {

    final GlobalModeTask task;
    final AppHideSettingDialog dialog;

    ModeOptionClickListener(GlobalModeTask task, AppHideSettingDialog dialog) {
        this.task = task;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        // The choice is read after dismiss(); an unchanged choice leads to nothing further.
        int newOption = dialog.getAppMode();
        if (newOption != AppHideConfig.getModeHideOption()) {
            AppHideConfig.setModeHideOption(newOption, false);
            try {
                // The attribute is set with a null value; a remote failure is ignored, and the
                // local option stays saved.
                task.stub.mainService.getRemoteService().setAttribute("curr_global_mode_hide_option", null);
            } catch (Exception ignored) {
            }
        }
    }
}

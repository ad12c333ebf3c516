/*
 * Closes system dialogs, then either shows the hide-icon hint or lets the user pick the global
 * app-hide mode, refreshing the remote icon afterwards. With a nonzero stored mode option it
 * builds its own AppHideSettingDialog, whose confirm button ModeOptionClickListener handles. With
 * zero it uses the service's own settings dialog instead.
 */
package com.galnono.android.galnono;

import app.config.AppHideConfig;
import app.util2.AndroidUtils;

import com.galnono.android.FooApp;
import com.galnono.android.galnono.fvvideoplayer.R;

class GlobalModeTask implements Runnable {

    final MainUiStub stub;
    final boolean hintOnly;

    GlobalModeTask(MainUiStub stub, boolean hintOnly) {
        this.stub = stub;
        this.hintOnly = hintOnly;
    }

    @Override
    public void run() {
        // This runs before the try, so system dialogs close in hint mode too.
        AndroidUtils.closeSystemDialogs();

        try {
            if (hintOnly) {
                stub.mainService.showHideIconHint();
                // This return also skips the updateRemoteIcon call below.
                return;
            }

            if (AppHideConfig.getModeHideOption() != 0) {
                AppHideSettingDialog dialog = new AppHideSettingDialog(FooApp.context, FooApp.uiCreator);
                dialog.setGlobalRowVisible(true);
                dialog.showGlobalSetting(AppHideConfig.getModeHideOption(), true);
                dialog.setPositiveButton(R.string.button_confirm, new ModeOptionClickListener(this, dialog));
                dialog.setDefaultNegativeButton();
                dialog.show();
            } else {
                stub.mainService.showAppHideSettingsDialog(false, null, null, true, null);
            }

            // This runs right after the dialog is shown, not after the user confirms; any
            // exception in the block is dropped.
            stub.mainService.updateRemoteIcon();

        } catch (Exception ignored) {
        }
    }
}

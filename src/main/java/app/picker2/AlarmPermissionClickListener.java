/*
 * Handles the confirm button of the exact-alarm notice. It asks for the battery-optimization
 * exemption, calls WebWidgetHelper.setAnimated(true, true) and then dismisses the notice, not the
 * time dialog.
 */
package app.picker2;

import android.view.View;

import com.galnono.android.dialog.MessageDialog;

import app.util2.AndroidUtils;
import com.galnono.android.FooApp;

class AlarmPermissionClickListener implements View.OnClickListener {
    final ConfirmClickListener listener;
    final MessageDialog dialog;

    AlarmPermissionClickListener(ConfirmClickListener listener, MessageDialog dialog) {
        this.listener = listener;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        AndroidUtils.requestIgnoreBatteryOptimization();
        FooApp.WebWidgetHelper.setAnimated(true, true);
        this.dialog.dismiss();
    }
}

/*
 * A message dialog asks the user to put the app on the device's power whitelist. The positive
 * button tries to open a vendor settings page and reports the outcome in a toast; the negative
 * button only closes the dialog.
 */
package com.galnono.android.galnono.guide;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.galnono.android.dialog.MessageDialog;
import com.galnono.android.galnono.fvvideoplayer.R;

import app.model.TaskContext;
import app.util2.DeviceUtils;
import app.util2.ResourceUtil;
import app.util2.ToastUtils;

public class WhiteListDialog2 extends MessageDialog {

    public WhiteListDialog2(final Context context, TaskContext tk, boolean autoDismiss) {
        super(context, ResourceUtil.getString(R.string.permission_white_list), ResourceUtil.getString(R.string.task_add_power_whitelist_msg), tk);
    // Back and outside taps are both disabled, so the user must pick one of the two buttons.
    setCancelable(false);
    setEnableOutsideDismiss(false);

    setExtLink(VendorSettingsHelper.getSettingsPathHint(), -1, false, null);

        setPositiveButton(R.string.menu_setting, new View.OnClickListener() {
          @Override
          public void onClick(View v) {
              // The settings helper returns a code. Codes 1 and 2 close the dialog when
              // autoDismiss is set, but only code 1 gets the whitelist hint toast; code 2 and
              // every other code show the launch-failure toast.
              int result = VendorSettingsHelper.openVendorSettings(context, "auto_launch");
              if ((result == 1 || result == 2) && autoDismiss) {
                  dismiss();
              }
              if (result == 1) {
                  // On MIUI the hint names the auto-start entry; elsewhere it names the app.
                  boolean xiaomi = DeviceUtils.isMiui();
                  ToastUtils.show(ResourceUtil.getFormattedString(R.string.msg_hint_set_white_list, xiaomi ? ResourceUtil.getString(R.string.xiaomi_auto_start) : ResourceUtil.getString(R.string.app_name)), Toast.LENGTH_LONG);
              } else {
                  ToastUtils.show(R.string.power_whitelist_launch_fail, Toast.LENGTH_LONG);
              }
          }
        });

        setNegativeButton(R.string.action_skip, new View.OnClickListener() {
          @Override
          public void onClick(View v) {
              dismiss();
          }
        });

    }
}

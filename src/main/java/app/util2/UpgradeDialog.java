/*
 * Shows a non-cancelable upgrade prompt built from a result map. The message comes from the map's
 * "log" entry or a fallback string. The exit button only dismisses the dialog. The upgrade button
 * either opens this app's market details page or dismisses the dialog and shows a failure toast.
 */
package app.util2;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.galnono.android.FooApp;
import com.galnono.android.dialog.MessageDialog;

import java.util.Map;

public abstract class UpgradeDialog {
    public static void show(final Context context, final int code, Map map) {
        final MessageDialog messageDialog;

        // A non-empty "log" value becomes the dialog text; a missing map or empty value uses
        // invalidate_info. A non-String value throws ClassCastException.
        String showTextResId = map != null && !AndroidUtils.isEmpty((String) map.get("log")) ? (String) map.get("log")
                : ResourceUtil.getString(StringResources.invalidate_info);

        messageDialog = new MessageDialog(context, showTextResId, FooApp.uiCreator);
        messageDialog.setCancelable(false);
        messageDialog.setNegativeButton(StringResources.button_exit, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                messageDialog.dismiss();
            }

        });

        messageDialog.setPositiveButton(StringResources.button_upgrade, new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (code == 9 && PackageUtils.isPackageInstalled(context, "com.android.vending")) {
                    messageDialog.dismiss();
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
                    AndroidUtils.startActivitySafe(context, intent);
                    if (FooApp.WebWidgetHelper != null)
                        FooApp.WebWidgetHelper.setAnimated(true, true);
                } else {
                    messageDialog.dismiss();
                    ToastUtils.show(StringResources.task_fail, Toast.LENGTH_LONG);
                }
            }
        });
        messageDialog.show();
    }

}

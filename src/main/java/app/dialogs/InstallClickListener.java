/*
 * Handles the install button of the property dialog: it dismisses the dialog and picks an install
 * route for the first file. A local APK-type file on a supported Android version goes through ADB
 * when it is not a .apks file, the adbInstall setting (default true) is on and the ADB client is
 * connected. Failing that, MIUI devices get a choice dialog, .apks files are installed on the work
 * handler, and other files are opened. Files outside that first test are opened as well.
 */
package app.dialogs;

import app.util2.AndroidVersion;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.adb.GalnoNoAdbClient;
import com.galnono.android.dialog.MessageDialog;

import java.util.function.Consumer;

import app.backup.FileActions;
import app.talretro.StringIds;
import app.item.FileItem2;
import app.util2.AndroidUtils;
import app.util2.PathUtils2;
import app.util2.ApkInstaller;
import app.util2.BinaryBundle;
import app.util2.DeviceUtils;
import app.util2.FileTypes;
import app.util2.LogUtil;
import app.util2.ResourceUtil;
import app.util2.ToastUtils;

class InstallClickListener implements View.OnClickListener {
    final FilePropertyDialog dialog;

    InstallClickListener(FilePropertyDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        // Only the first item of the dialog's list is used.
        final String filePath = ((FileItem2) dialog.files.get(0)).getIdentifier();
        if (FileTypes.isApkFile(filePath) && AndroidVersion.isSupported() && PathUtils2.isLocalPath(filePath)) {
            boolean apksFile = filePath.endsWith(".apks");
            if (!apksFile && AppSettings2.getInstance().getBoolean("adbInstall", true) && GalnoNoAdbClient.isConnected()) {
                BinaryBundle bd = GalnoNoAdbClient.buildInstallRequest(new String[]{filePath});
                FooApp.WebWidgetHelper.observe(bd, (Consumer<BinaryBundle>) (bd2) -> {
                    // Counts result lines containing "succ" in any case. For example, results
                    // "Success" and "Failure" give 1, so the success toast shows, while no result
                    // array gives 0 and the failure toast.
                    int successCnt = 0;
                    String[] rets = (String[]) bd2.get("result", null);
                    if (rets != null) {
                        LogUtil.logError("FVADB", AndroidUtils.joinLines(rets));
                        for (String ret : rets) {
                            if (ret.toLowerCase().contains("succ")) {
                                successCnt++;
                            }
                        }
                    }
                    ToastUtils.show(ResourceUtil.getString(successCnt == 0 ? StringIds.task_fail : StringIds.task_success), Toast.LENGTH_LONG);
                });

                return;
            }

            if (DeviceUtils.isMiui()) {
                Context c = v.getContext();
                // Continue installs on the work handler, the middle button opens the file through
                // FileActions instead, and the default negative button closes the hint.
                final MessageDialog dlg = new MessageDialog(c, c.getString(StringIds.action_hint), c.getString(StringIds.install_apks_msg), dialog.host);
                dlg.setPositiveButton(StringIds.button_continue, (View vv) -> {
                    FooApp.workHandler.post(() -> ApkInstaller.installApk(filePath, PathUtils2.getName(filePath)));
                    dlg.dismiss();
                });
                dlg.setMiddleButton(StringIds.setting_other, (View vv) -> {
                    FileActions.openFile(((FileItem2) dialog.files.get(0)).getIdentifier());
                    dlg.dismiss();
                });
                dlg.setDefaultNegativeButton();
                dlg.show();
                return;
            }

            if (apksFile) {
                FooApp.workHandler.post(() -> ApkInstaller.installApk(filePath, PathUtils2.getName(filePath)));
            } else
                FileActions.openFile(filePath);
        } else {
            FileActions.openFile(((FileItem2) dialog.files.get(0)).getIdentifier());
        }
    }
}

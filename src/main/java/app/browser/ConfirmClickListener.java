/*
 * Handles the confirm button of the account dialog. It writes the entered user and password into
 * whichever config the task holds, persists that config type's list, and for existing configs
 * hands the setting key to the widget. It then sets the shared saved flag, dismisses the dialog
 * and restarts the paged folder listing with the new credentials.
 */
package app.browser;

import android.view.View;

import com.galnono.android.FooApp;
import com.galnono.android.dialog.UserPasswordDialog;
import com.galnono.android.webdav.WebdavConfig;
import com.galnono.android.webdav.WebdavHelper;

import app.ftp.FtpConfig;
import app.ftp.FtpPluginBridge;
import app.smb.SmbConnection;
import app.util2.TypedMap;

class ConfirmClickListener implements View.OnClickListener {
    final AccountDialogTask task;
    final UserPasswordDialog dialog;
    final String currentPasswd;
    final boolean[] saved;

    ConfirmClickListener(AccountDialogTask task, UserPasswordDialog dialog, String currentPasswd, boolean[] saved) {
        this.task = task;
        this.dialog = dialog;
        this.currentPasswd = currentPasswd;
        this.saved = saved;
    }

    @Override
    public void onClick(View view) {
        String user = dialog.getAccount();
        String passwd = dialog.getPassword();
        // the placeholder means the stored password was left unchanged
        if (passwd.equalsIgnoreCase("******")) {
            passwd = currentPasswd;
        }
        TypedMap map = new TypedMap();
        // Only one branch runs, checked in the same order AccountDialogTask used to prefill the
        // dialog.
        if (this.task.smbConnection != null) {
            this.task.smbConnection.setUser(user);
            this.task.smbConnection.setPassword(passwd);
            // The connection is edited in place, then the list returned by loadConnections is
            // saved.
            SmbConnection.saveConnections(SmbConnection.loadConnections());
            map.putValue("settingKey", "smbCfgs");
        } else if (this.task.webdavConfig != null) {
            this.task.webdavConfig.setUser(user);
            this.task.webdavConfig.setPasswd(passwd);
            WebdavConfig.saveConfigs(WebdavConfig.getConfigs());
            map.putValue("settingKey", "webdavCfgs");
            WebdavHelper.onCfgDeleted(this.task.webdavConfig);
        } else if (this.task.ftpConfig != null) {
            this.task.ftpConfig.setUser(user);
            this.task.ftpConfig.setPassword(passwd);
            // A config that getOrCreate just made gets its fields updated, but it is neither saved
            // nor closed, and no setting key is added.
            if (!this.task.created) {
                FtpConfig.saveConfigs(FtpConfig.loadConfigs());
                map.putValue("settingKey", "ftpCfgs");
                FtpPluginBridge.closeConnections(this.task.ftpConfig, false);
            }
        }
        // created is only ever true for FTP, so SMB and WebDAV confirms always notify the widget
        // with item 5 and their setting key.
        if (!this.task.created) {
            FooApp.WebWidgetHelper.setItemData(5, map);
        }
        // Set before dismiss, so the dismiss listener sees the confirm and does not navigate away.
        this.saved[0] = true;
        this.dialog.dismiss();
        FileListPresenter presenter = this.task.presenter;
        // Sends the same onEntryDeleted notice openFolder sends, then relists the current folder
        // on a new thread without touching history.
        presenter.listener.onEntryDeleted(presenter.currentPath);
        new Thread(presenter.listLoadTask).start();
    }
}

/*
 * Shows an account dialog for one remote connection when the task is run, and on the thread that
 * runs it. The dialog is prefilled with the stored user name and a masked password. It then hands
 * the confirm and the dismiss events to ConfirmClickListener and DismissListener.
 */
package app.browser;

import com.galnono.android.FooApp;
import com.galnono.android.dialog.UserPasswordDialog;
import com.galnono.android.webdav.WebdavConfig;

import app.ftp.FtpConfig;
import app.talretro.StringIds;
import app.smb.SmbConnection;
import app.util2.ResourceUtil;

/**
 * Only one of the three config fields is used. The SMB connection wins over the FTP config, and
 * FTP wins over WebDAV. showAccountDialog posts this task only when at least one of them is
 * non-null.
 */
class AccountDialogTask implements Runnable {
    final FileListPresenter presenter;
    final SmbConnection smbConnection;
    final FtpConfig ftpConfig;
    final WebdavConfig webdavConfig;
    /**
     * True when the FTP config was just made by getOrCreate rather than found. On confirm, such a
     * config is not saved and the widget is not notified.
     */
    final boolean created;

    AccountDialogTask(FileListPresenter presenter, SmbConnection smb, FtpConfig ftpConfig, WebdavConfig webdavConfig, boolean created) {
        this.presenter = presenter;
        this.smbConnection = smb;
        this.ftpConfig = ftpConfig;
        this.webdavConfig = webdavConfig;
        this.created = created;
    }

    @Override
    public void run() {
        String currentUser = smbConnection == null
                ? (ftpConfig == null ? webdavConfig.getUser() : ftpConfig.getUser())
                : smbConnection.getUser();
        String currentPasswd = smbConnection == null
                ? (ftpConfig == null ? webdavConfig.getPasswd() : ftpConfig.getPassword())
                : smbConnection.getPassword();
        final UserPasswordDialog dialog = new UserPasswordDialog(FooApp.context,
                ResourceUtil.getString(StringIds.ftp_setting_account),
                currentUser,
                "******",
                this.presenter.uiCreator != null ? this.presenter.uiCreator.getUICreator() : FooApp.uiCreator);
        // A one-element array, so the confirm and dismiss listeners share the same mutable flag.
        // Confirm sets it before it dismisses, which lets the dismiss listener tell a confirm from
        // a cancel.
        final boolean[] saved = {false};
        dialog.setDefaultNegativeButton();
        dialog.setPositiveButton(StringIds.button_confirm, new ConfirmClickListener(this, dialog, currentPasswd, saved));
        dialog.setEnableOutsideDismiss(false);
        dialog.setDismissListener(new DismissListener(this, saved));
        dialog.show();
    }
}

/*
 * Offers a choice list of server kinds and opens the matching setup flow: cloud disk, FTP, FTPS,
 * SFTP, WebDAV or SMB. The FTP, SMB and WebDAV show methods first make sure their library is
 * loaded; otherwise they delete it and start a download whose callback calls the same show method
 * again with the same arguments. Once the library is loaded, they build the config dialog, attach
 * a confirm listener that saves on the work handler, and pair notifyTaskStart before show with
 * notifyTaskEnd on dismiss. The onFinished callback is passed to each flow as its onSaved and runs
 * after a successful save.
 */
package app.netdisk.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import callback.DismissListener2;
import app.dialogs.NetdiskCreateDialog;
import app.ftp.FtpConfigDialog;
import app.ftp.FtpPluginBridge;
import app.item.FileItem2;
import app.model.TaskContext;
import app.netdisk.NetdiskPlugin;
import app.netdisk2.BaiduHelper;
import app.smb.SmbClientDialog;
import app.smb.SmbPluginBridge;
import app.util2.AndroidUtils;
import app.util2.LogUtil;
import app.util2.PluginLibManager;
import app.util2.ResourceUtil;
import app.util2.ToastUtils;
import app.web.WebNetdiskPlugin;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.dialog.ChoiceDialog;
import com.galnono.android.galnono.FVMainUIService;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.plugin.PluginBase;
import com.galnono.android.plugin.PluginManager;
import com.galnono.android.webdav.NewWebdavDialog;
import com.galnono.android.webdav.WebdavConfig;
import com.galnono.android.webdav.WebdavHelper;

import java.util.ArrayList;
import java.util.List;

import netdisk.OAuthDialog;

public class ServerTypeDialog extends ChoiceDialog {
    /**
     * Read when an item is clicked rather than at construction, so setOnFinished may be called
     * after the constructor; null means no follow-up.
     */
    Runnable onFinished;

    public ServerTypeDialog(Context ctx, String title, TaskContext taskContext) {
        super(ctx, title, taskContext);
        // The list positions are the item indexes the click handler tests, so reordering these
        // adds would change which flow each row opens.
        final List<String> container = new ArrayList<String>();
        container.add(0, ResourceUtil.getString(R.string.new_server_type_cloud));
        container.add(1, ResourceUtil.getString(R.string.ftp));
        container.add(2, ResourceUtil.getString(R.string.ftps));
        container.add(3, ResourceUtil.getString(R.string.sftp));
        container.add(4, ResourceUtil.getString(R.string.webdav));
        container.add(5, ResourceUtil.getString(R.string.smb));

        final DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                ServerTypeDialog.this.dismiss();
                // Index 0 opens the cloud disk flow; indexes 1 to 3 pass FTP protocol types 0, 2
                // and 3 to showFtpDialog, and type 1 is never passed from here.
                if (item == 0) {
                    showNetdiskDialog(taskContext);
                } else if (item == 1) {
                    showFtpDialog(0, null, taskContext, ServerTypeDialog.this.onFinished);
                } else if (item == 2) {
                    showFtpDialog(2, null, taskContext, ServerTypeDialog.this.onFinished);
                } else if (item == 3) {
                    showFtpDialog(3, null, taskContext, ServerTypeDialog.this.onFinished);
                } else if (item == 4) {
                    showWebdavDialog(null, false, null, taskContext, ServerTypeDialog.this.onFinished);
                } else if (item == 5) {
                    showSmbDialog(null, null, null, taskContext, ServerTypeDialog.this.onFinished);
                }
            }
        };

        setItemsWithIcons(-1, container, null, null, handler);
        setShowRadio(false);
    }

    /**
     * Static bridge to the private addWebSource. false means no web plugin exists for the type,
     * which makes showNetdiskDialog fall back to OAuth.
     */
    static boolean addWebUrl(ServerTypeDialog serverTypeDialog, String type, String name) {
        return serverTypeDialog.addWebSource(type, name);
    }

    /**
     * Package-level entry that SaveWebdavTask uses to start the library download that reopens the
     * WebDAV dialog.
     */
    static void openWebdavDialogAfterLoad(String existingName, boolean isYandex, String url, TaskContext taskContext, Runnable onSaved) {
        loadWebdavLib(existingName, isYandex, url, taskContext, onSaved);
    }

    public static void showFtpDialog(final int type, final String orgName, final TaskContext taskContext, final Runnable onFinished) {
        // If the FTP plugin fails to load, its library file is deleted and downloaded again;
        // FtpPluginCallback then reloads it and reopens this dialog with the same type, name,
        // context and callback.
        final boolean success = FtpPluginBridge.loadPlugin();
        if (!success) {
            FtpPluginBridge.deleteLibFile();
            PluginLibManager.downloadLib("ftpLib", false, false, new FtpPluginCallback(type, orgName, taskContext, onFinished), taskContext);
            return;
        }

        // A non-empty orgName means editing a stored config; null or empty creates a new one.
        final boolean isEdit = !AndroidUtils.isEmpty(orgName);
        String title;
        // Type 3 is titled SFTP and 0 FTP; any other value gets FTPS, e.g. a new type 2 entry gets
        // action_new followed by ftps.
        if (type == 3)
            title = ResourceUtil.getString(isEdit ? R.string.action_edit : R.string.action_new) + ResourceUtil.getString(R.string.sftp);
        else if (type == 0)
            title = ResourceUtil.getString(isEdit ? R.string.action_edit : R.string.action_new) + ResourceUtil.getString(R.string.ftp);
        else
            title = ResourceUtil.getString(isEdit ? R.string.action_edit : R.string.action_new) + ResourceUtil.getString(R.string.ftps);
        final FtpConfigDialog dialog = new FtpConfigDialog(FooApp.context, title, type, orgName, taskContext);
        dialog.setDefaultNegativeButton();
        // onFinished becomes the listener's onSaved, which OnFtpSaved runs after a successful
        // save.
        dialog.setPositiveButton(R.string.button_confirm, new FtpConfirmClickListener(dialog, isEdit, orgName, onFinished));
        // Ends the task started below, whether the dialog closes by cancel or after a successful
        // save.
        dialog.setDismissListener(new DismissListener2() {
            @Override
            public void onDismiss() {
                AndroidUtils.notifyTaskEnd();
            }
        });

        AndroidUtils.notifyTaskStart();
        dialog.show();
    }

    public static void showSmbDialog(final String orgName, String bindName, String bindHost, final TaskContext taskContext, final Runnable onSaved) {
        // When the SMB plugin cannot be loaded, it is unloaded and its library deleted before a
        // fresh download; SmbLibCallback then reopens this method with the same prefill values.
        if (!SmbPluginBridge.ensurePluginLoaded()) {
            SmbPluginBridge.unloadPlugin();
            PluginLibManager.deleteLib("smbLib");

            PluginLibManager.downloadLib("smbLib", false, false, new SmbLibCallback(orgName, bindName, bindHost, taskContext, onSaved), taskContext);
            return;
        }

        // A non-empty orgName means editing; null or empty creates a new connection.
        final boolean isEdit = !AndroidUtils.isEmpty(orgName);
        String title = ResourceUtil.getString(isEdit ? R.string.action_edit : R.string.action_new) + ResourceUtil.getString(R.string.smb);
        final SmbClientDialog dialog = new SmbClientDialog(FooApp.context, title, orgName, taskContext);
        dialog.setDefaultNegativeButton();
        // bindName and bindHost are kept on the listener, so a retry after a plugin download
        // reopens the dialog with the same prefill.
        dialog.setPositiveButton(R.string.button_confirm, new SmbConfirmClickListener(dialog, isEdit, orgName, onSaved, bindName, bindHost, taskContext));
        dialog.setDismissListener(new DismissListener2() {
            @Override
            public void onDismiss() {
                AndroidUtils.notifyTaskEnd();
            }
        });

        // Prefill and the scan action apply only to new connections; an edit passes only orgName
        // to the dialog.
        if (isEdit == false) {
            if (!AndroidUtils.isEmpty(bindName)) {
                dialog.setName(bindName);
            }
            if (!AndroidUtils.isEmpty(bindHost)) {
                dialog.setHost(bindHost);
            }
            // The scan listener closes this dialog and opens a search whose pick reopens a
            // prefilled one.
            dialog.setSearchAction(new ScanSmbClickListener(dialog, taskContext, onSaved));
        }

        AndroidUtils.notifyTaskStart();
        dialog.show();
    }

    /**
     * Adds a web cloud source of the given type. It returns false only when
     * createPluginWithoutBaidu yields no plugin. A home URL that is already stored shows an
     * already-exists toast and still returns true, so the caller does not start OAuth.
     */
    private boolean addWebSource(String type, String name) {
        final WebNetdiskPlugin webPlugin = WebNetdiskPlugin.createPluginWithoutBaidu(FooApp.context, type);
        if (webPlugin == null)
            return false;

        if (AppSettings2.getInstance().isServerPathExists(webPlugin.getHomeUrl())) {
            ToastUtils.show(R.string.already_exists, Toast.LENGTH_LONG);
            return true;
        }

        // The item registered under "web" is removed before the new plugin's item is added.
        PluginManager.removeItem("web");
        final PluginBase.PluginItem newItem = webPlugin.getItemInfo();
        PluginManager.addItem(newItem);

        // A non-empty name replaces the label on the item object already added; the same label is
        // then stored with the server path.
        if (!TextUtils.isEmpty(name))
            newItem.label = name;
        AppSettings2.getInstance().addServerPath(webPlugin.getHomeUrl(), newItem.label);

        // The follow-up runs through the main handler, and onFinished is copied into a local
        // before the null check.
        FooApp.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                FooApp.WebWidgetHelper.setSelectable(true, false);
                Runnable onFinishedTmp = onFinished;
                if (onFinishedTmp != null) {
                    onFinishedTmp.run();
                }
            }
        });
        return true;
    }

    /**
     * isYandex chooses which library to download when init fails. On an edit, the title and the
     * dialog's mode use the stored config's Yandex flag instead.
     */
    public static void showWebdavDialog(String orgName, boolean isYandex, final String url, TaskContext taskContext, final Runnable onSaved) {
        // If WebdavHelper.init fails, the WebDAV library is deleted and loadWebdavLib downloads
        // again; WebdavLibCallback reopens this method with the same arguments once init succeeds.
        final boolean ret = WebdavHelper.init();
        if (!ret) {
            WebdavHelper.delLib();
            PluginLibManager.deleteLib("webdavLib");
            loadWebdavLib(orgName, isYandex, url, taskContext, onSaved);
            return;
        }

        boolean isEdit = !AndroidUtils.isEmpty(orgName);
        boolean isYandexCfg = isYandex;
        // Editing requires that getCfg finds orgName; its isYandex field then decides the title
        // and the dialog mode.
        if (isEdit)
            isYandexCfg = WebdavConfig.getCfg(orgName).isYandex;

        String title;
        if (isEdit) {
            title = ResourceUtil.getString(R.string.action_edit);
        } else {
            title = ResourceUtil.getString(R.string.action_new);
        }
        // e.g. a new Yandex entry is titled with action_new followed by the yandex string.
        title = title + (isYandexCfg ? ResourceUtil.getString(R.string.yandex) : ResourceUtil.getString(R.string.webdav));

        final NewWebdavDialog dialog = new NewWebdavDialog(FooApp.context, title, orgName, isYandexCfg, url, taskContext);
        dialog.setDefaultNegativeButton();
        // The listener keeps the caller's isYandex rather than isYandexCfg, along with url and the
        // context, so a library reload after a failed save reuses them.
        dialog.setPositiveButton(R.string.button_confirm, new WebdavConfirmClickListener(dialog, isEdit, orgName, onSaved, isYandex, url, taskContext));
        dialog.setDismissListener(new DismissListener2() {
            @Override
            public void onDismiss() {
                AndroidUtils.notifyTaskEnd();
            }
        });

        AndroidUtils.notifyTaskStart();
        dialog.show();
    }

    /**
     * Downloads yandexLib when isYandex is true and webdavLib otherwise, with WebdavLibCallback
     * reopening the dialog when init succeeds.
     */
    static private void loadWebdavLib(String orgName, boolean isYandex, String url, TaskContext taskContext, Runnable onSaved) {
        final String libName = isYandex ? "yandexLib" : "webdavLib";
        PluginLibManager.downloadLib(libName, false, false, new WebdavLibCallback(orgName, isYandex, url, taskContext, onSaved), taskContext);
    }

    /**
     * Shows the cloud disk creation dialog and branches on the chosen type when confirm is
     * pressed. For baidu it first validates input and stores the client id, secret and callback
     * URL in preferences and in BaiduHelper. For yandex it opens the WebDAV dialog in Yandex mode,
     * with the entered name as url. For any other type it calls addWebUrl and starts OAuth only
     * when that returns false.
     */
    public void showNetdiskDialog(final TaskContext taskContext) {
        final NetdiskCreateDialog dialog = new NetdiskCreateDialog(FooApp.context, taskContext);
        dialog.setDefaultNegativeButton();
        dialog.setPositiveButton(R.string.button_confirm, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog.getNetdiskType().equals("baidu")) {
                    // Invalid input keeps the dialog open; other types skip this check.
                    if (!dialog.validateInput()) {
                        return;
                    }
                    String clientIdTmp = dialog.getClientId();
                    AppSettings2.getInstance().setStringPref(BaiduHelper.clientIdKey, clientIdTmp);
                    String clientSecretTmp = dialog.getClientSecret();
                    AppSettings2.getInstance().setStringPref(BaiduHelper.clientSecretKey, clientSecretTmp);
                    String callbackUrlTmp = dialog.getCallbackUrl();
                    AppSettings2.getInstance().setStringPref(BaiduHelper.callbackUrlKey, callbackUrlTmp);
                    BaiduHelper.updateClientInfo(dialog.getClientId(), dialog.getClientSecret(), dialog.getCallbackUrl());
                }

                // The creation dialog is closed before any branch opens the next dialog.
                dialog.dismiss();

                if (dialog.getNetdiskType().equals("yandex")) {
                    showWebdavDialog(null, true, dialog.getNetdiskName(), taskContext, onFinished);
                } else {
                    boolean noOAuth;
                    // Baidu values also reach this call; only a false result leads to the OAuth
                    // dialog.
                    noOAuth = ServerTypeDialog.addWebUrl(ServerTypeDialog.this, dialog.getNetdiskType(), dialog.getNetdiskName());
                    if (!noOAuth) {
                        final OAuthDialog oauthDlg = new OAuthDialog(FooApp.context, dialog.getNetdiskType(), dialog.getNetdiskName(), new OAuthDialog.Listener() {
                            @Override
                            public void onSuccess(FileItem2 baiduRoot) {
                                LogUtil.logError("", "###############netdisk create disk succeed");
                                // On OAuth success, the returned root is turned into a plugin item
                                // and added without a position.
                                PluginBase.PluginItem pluginItem = NetdiskPlugin.buildPluginItem(baiduRoot);
                                PluginManager.addItem(pluginItem);
                                // Only runMode 0 switches to the main view; other run modes skip
                                // it.
                                if (FooApp.runMode == 0) {
                                    FVMainUIService.getInstance().switchToMain(false, false, null);
                                }
                                // The onFinished follow-up is posted to the main handler, as in
                                // addWebSource.
                                FooApp.mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        FooApp.WebWidgetHelper.setSelectable(true, false);
                                        Runnable onFinishedTmp = onFinished;
                                        if (onFinishedTmp != null) {
                                            onFinishedTmp.run();
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onFailed() {
                                LogUtil.logError("", "###############netdisk create disk failed");
                                // Failure only logs and shows a toast; no item is added.
                                ToastUtils.show(R.string.task_fail, Toast.LENGTH_LONG);
                            }

                            @Override
                            public void onDismiss() {
                                AndroidUtils.notifyTaskEnd();
                            }
                        }, taskContext);
                        // Paired with notifyTaskEnd in the OAuth dialog's onDismiss.
                        AndroidUtils.notifyTaskStart();
                        oauthDlg.show();
                    }
                }
            }
        });
        dialog.show();
    }

    /**
     * Takes effect for flows started after this call, since onFinished is read when an item or a
     * confirm is clicked.
     */
    public void setOnFinished(Runnable onFinished) {
        this.onFinished = onFinished;
    }

}

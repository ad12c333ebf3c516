/*
 * Runs on the work handler to check and store a WebDAV or Yandex config from
 * WebdavConfirmClickListener. It checks the login path can be listed, and on an edit removes the
 * original's cache server, plugin item and stored entry. It then appends the new config and
 * registers a plugin item at the old position before posting OnWebdavSaved. On failure it hides
 * the progress, calls onCfgDeleted and shows a toast; when the library is missing or needs an
 * update with a matching error, it deletes the library and starts a download that reopens the
 * dialog.
 */
package app.netdisk.dialog;

import android.widget.Toast;
import com.galnono.android.galnono.FVMainUIService;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.plugin.PluginBase.PluginItem;
import com.galnono.android.plugin.PluginManager;
import com.galnono.android.webdav.WebdavConfig;
import com.galnono.android.webdav.WebdavHelper;

import app.config.QuickAccessManager;
import app.filecache.CacheManager;
import app.item.FileItem2;
import app.netdisk.NetdiskPlugin;
import app.util2.LibraryInstaller;
import app.util2.PluginLibManager;
import app.util2.ResourceUtil;
import app.util2.ToastUtils;

import com.galnono.android.FooApp;

import java.util.ArrayList;
import java.util.List;

/**
 * Async task that validates the WebDAV connection, saves the configuration,
 * and registers the plugin item. Reloads the library on certain errors.
 */
class SaveWebdavTask implements Runnable {

    final WebdavConfirmClickListener listener;
    final WebdavConfig config;

    SaveWebdavTask(WebdavConfirmClickListener listener, WebdavConfig config) {
        this.listener = listener;
        this.config = config;
    }

    @Override
    public void run() {
        try {
            // The listing check runs before any edit state is touched, so a failed check leaves
            // the old config, item and cache entry in place.
            if (WebdavHelper.listFile(config.getLoginPath(), config) == null)
                throw new Exception(ResourceUtil.getString(R.string.folder_no_exist));

            PluginItem oldItem = null;
            // oldIdx stays -1 unless an edit found the stored config, and addItem receives that
            // value.
            int oldIdx = -1;

            if (listener.isEdit) {
                WebdavConfig orgConfig = WebdavConfig.getCfg(listener.existingName);
                if (orgConfig != null) {
                    // On an edit, the display field comes from the stored config, not from the
                    // dialog input.
                    config.display = orgConfig.display;
                    CacheManager.getInstance().deleteServer(orgConfig.getRootPath());
                    // findItem runs before removeItem, so the old item still exists to rename from
                    // below.
                    oldItem = PluginManager.findItem(orgConfig.getLoginPath());
                    oldIdx = PluginManager.removeItem(orgConfig.getLoginPath());
                }
                // Removal by name runs even when getCfg found nothing.
                WebdavConfig.removeCfg(listener.existingName);
            }

            // A null list from getConfigs is replaced by an empty one before the new config is
            // appended.
            List<WebdavConfig> configs = WebdavConfig.getConfigs();
            if (configs == null) {
                configs = new ArrayList<WebdavConfig>();
            }
            configs.add(config);
            WebdavConfig.saveConfigs(configs);

            if (FVMainUIService.getInstance() != null) {
                FVMainUIService.getInstance().openSetting("webdavCfgs", null);
            }

            FileItem2 root = FileItem2.create(config.getLoginPath());
            CacheManager.getInstance().addServer(config.getRootPath());
            PluginItem newItem = NetdiskPlugin.buildPluginItem(root);

            // The old item's id is renamed to the new id and quick-access entries are repointed
            // before the new item takes the old slot.
            if (oldItem != null) {
                oldItem.renamePlugin(oldItem.id, newItem.id);
                QuickAccessManager.replacePlugin(oldItem, newItem);
            }
            PluginManager.addItem(oldIdx, newItem);

            FooApp.mainHandler.post(new OnWebdavSaved(this));
        } catch (Exception e) {
            FooApp.mainHandler.post(new HideWebdavProgress(this));
            try {
                // Errors from onCfgDeleted are swallowed, so the toast still shows the original
                // failure message.
                WebdavHelper.onCfgDeleted(config);
            } catch (Exception e1) {
            }
            String msg = ResourceUtil.getString(R.string.create_server_failed) + ": " + e.getMessage();
            ToastUtils.show(msg, Toast.LENGTH_LONG);
            // No reload is attempted while LibraryInstaller reports that an install is running.
            if (!LibraryInstaller.isRunning()) {
                // A reload is needed when the library is missing. It is also needed when an update
                // is pending and the message is either the wrong_password text or, after
                // lowercasing, starts with "failed resolution of", as in "Failed resolution of:
                // ...".
                boolean needReload = !WebdavHelper.isLibraryExist();
                needReload = needReload || (WebdavHelper.needUpdateLibrary()
                        && (ResourceUtil.getString(R.string.wrong_password).equalsIgnoreCase(e.getMessage())
                        || (e.getMessage() != null && e.getMessage().toLowerCase().startsWith("failed resolution of"))));
                if (needReload) {
                    // The helper is reset and both library copies are deleted before
                    // openWebdavDialogAfterLoad downloads again; the download callback reopens the
                    // dialog with the listener's original name, Yandex flag, url, context and
                    // onSaved.
                    WebdavHelper.reset();
                    WebdavHelper.delLib();
                    PluginLibManager.deleteLib("webdavLib");
                    ServerTypeDialog.openWebdavDialogAfterLoad(listener.existingName,
                            listener.isYandex, listener.url, listener.taskContext,
                            listener.onSaved);
                }
            }
        }
    }
}

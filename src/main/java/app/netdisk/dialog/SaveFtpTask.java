/*
 * Runs on the work handler to check and store an FTP config built by FtpConfirmClickListener. It
 * fills in a home directory when none starting with '/' is set, and checks that the server can
 * list the config's URL. On an edit it removes the old cache server, plugin item and stored
 * config. It then appends the new config, registers a plugin item at the old position and posts
 * OnFtpSaved; any exception instead posts HideFtpProgress and shows a failure toast.
 */
package app.netdisk.dialog;

import android.widget.Toast;
import com.galnono.android.galnono.FVMainUIService;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.plugin.PluginBase.PluginItem;
import com.galnono.android.plugin.PluginManager;

import app.config.QuickAccessManager;
import app.filecache.CacheManager;
import app.ftp.FtpConfig;
import app.ftp.FtpPluginBridge;
import app.item.FileItem2;
import app.item.FtpFile;
import app.netdisk.NetdiskPlugin;
import app.util2.AndroidUtils;
import app.util2.ResourceUtil;
import app.util2.ToastUtils;

import com.galnono.android.FooApp;

import java.util.ArrayList;
import java.util.List;

/**
 * Async task that resolves the home directory, validates the FTP connection,
 * saves the configuration, and registers the plugin item.
 */
class SaveFtpTask implements Runnable {

    final FtpConfirmClickListener listener;
    final FtpConfig config;

    SaveFtpTask(FtpConfirmClickListener listener, FtpConfig config) {
        this.listener = listener;
        this.config = config;
    }

    @Override
    public void run() {
        try {
            // A blank or relative home dir such as "pub" is replaced by the server's reported
            // home; when that lookup returns empty, "/" is used.
            if (AndroidUtils.isEmpty(config.getHomeDir()) || !config.getHomeDir().startsWith("/")) {
                final String homeDir = FtpPluginBridge.getHomeDirectory(config.getRootUrl(), config);
                config.setHomeDir(AndroidUtils.isEmpty(homeDir) ? "/" : homeDir);
            }

            // A null listing is turned into an exception so it takes the same failure path as
            // connection errors, with the folder-missing text in the toast.
            if (FtpPluginBridge.listFilesWithProfile(config.getUrl(), config) == null)
                throw new Exception(ResourceUtil.getString(R.string.folder_no_exist));

            PluginItem oldItem = null;
            // oldIdx stays -1 for a new server or for an edit whose original config is gone, and
            // addItem receives that value.
            int oldIdx = -1;

            if (listener.isEdit) {
                FtpConfig orgConfig = FtpConfig.findByName(listener.existingName);
                if (orgConfig != null) {
                    // The stored display name is carried over, so the edited entry keeps the
                    // original's label rather than the dialog's.
                    config.displayName = orgConfig.displayName;

                    // The old item is looked up before removeItem drops it, because its id is
                    // needed below to rename references to the new item.
                    oldItem = PluginManager.findItem(orgConfig.getUrl());
                    CacheManager.getInstance().deleteServer(orgConfig.getRootUrl());
                    oldIdx = PluginManager.removeItem(orgConfig.getUrl());
                }
                // Removal by name runs even when findByName returned null.
                FtpConfig.removeConfig(listener.existingName);
            }

            // A null result from loadConfigs is replaced by an empty list so the add below always
            // has a list.
            List<FtpConfig> configs = FtpConfig.loadConfigs();
            if (configs == null) {
                configs = new ArrayList<FtpConfig>();
            }
            // The old entry was removed above, so an edit stores one replacement entry instead of
            // adding a second one.
            configs.add(config);
            FtpConfig.saveConfigs(configs);

            // openSetting with the ftpCfgs key is called only when an FVMainUIService instance
            // exists.
            if (FVMainUIService.getInstance() != null) {
                FVMainUIService.getInstance().openSetting("ftpCfgs", null);
            }

            FileItem2 root = FtpFile.create(config.getUrl());
            CacheManager.getInstance().addServer(config.getRootUrl());
            PluginItem newItem = NetdiskPlugin.buildPluginItem(root);

            // On an edit, the old item's id is renamed to the new id and quick-access entries are
            // pointed at the new item before it is added.
            if (oldItem != null) {
                oldItem.renamePlugin(oldItem.id, newItem.id);
                QuickAccessManager.replacePlugin(oldItem, newItem);
            }
            // The new item takes the removed item's slot, or -1 when nothing was removed.
            PluginManager.addItem(oldIdx, newItem);

            FooApp.mainHandler.post(new OnFtpSaved(this));
        } catch (Exception e) {
            // The progress is hidden through the main handler, while the toast is shown from this
            // worker thread with the exception's message appended.
            e.printStackTrace();
            FooApp.mainHandler.post(new HideFtpProgress(this));
            String msg = ResourceUtil.getString(R.string.create_server_failed) + ": " + e.getMessage();
            ToastUtils.show(msg, Toast.LENGTH_LONG);
        }
    }
}

/*
 * Runs on the work handler to check and store an SMB connection built by SmbConfirmClickListener.
 * On an edit it copies the original's display name. It then checks the home URL can be listed and
 * removes the old cache server, plugin item and stored connection before appending and saving the
 * new connection. It registers a plugin item at the old position and posts OnSmbSaved with both
 * items. On failure it hides the progress and either reopens the dialog, when the error text is
 * the plugin-download message, or shows a failure toast.
 */
package app.netdisk.dialog;

import android.widget.Toast;
import com.galnono.android.galnono.FVMainUIService;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.plugin.PluginBase.PluginItem;
import com.galnono.android.plugin.PluginManager;

import app.config.QuickAccessManager;
import app.filecache.CacheManager;
import app.item.FileItem2;
import app.netdisk.NetdiskPlugin;
import app.smb.SmbConnection;
import app.smb.SmbPluginBridge;
import app.util2.ResourceUtil;
import app.util2.ToastUtils;

import com.galnono.android.FooApp;

import java.util.ArrayList;
import java.util.List;

/**
 * Async task that validates the SMB connection, saves the configuration,
 * and registers the plugin item.
 */
class SaveSmbTask implements Runnable {

    final SmbConfirmClickListener listener;
    final SmbConnection connection;

    SaveSmbTask(SmbConfirmClickListener listener, SmbConnection connection) {
        this.listener = listener;
        this.connection = connection;
    }

    @Override
    public void run() {
        try {
            // The original is looked up before the listing, so the display name is copied even
            // though the removal only happens after the check passes.
            SmbConnection orgConnection = null;
            if (listener.isEdit) {
                orgConnection = SmbConnection.findConnection(listener.existingName);
                if (orgConnection != null)
                    connection.displayName = orgConnection.displayName;
            }

            // A null listing becomes an exception so it follows the same failure path as
            // connection errors.
            if (SmbPluginBridge.listFilesInternal(connection.getHomeUrl(), connection) == null)
                throw new Exception(ResourceUtil.getString(R.string.folder_no_exist));

            PluginItem oldItem = null;
            // oldIdx stays -1 unless an edit found the original connection, and addItem receives
            // that value.
            int oldIdx = -1;

            if (listener.isEdit) {
                if (orgConnection != null) {
                    CacheManager.getInstance().deleteServer(orgConnection.getServerUrl());
                    // findItem runs before removeItem, so the old item is still there to be
                    // renamed below.
                    oldItem = PluginManager.findItem(orgConnection.getHomeUrl());
                    oldIdx = PluginManager.removeItem(orgConnection.getHomeUrl());
                }
                // Removal by name runs even when findConnection returned null.
                SmbConnection.removeConnection(listener.existingName);
            }

            List<SmbConnection> connections = SmbConnection.loadConnections();
            // The result is always copied into a new ArrayList, so the add below works on a list
            // this method owns.
            connections = connections == null ? new ArrayList<SmbConnection>() : new ArrayList<SmbConnection>(connections);
            connections.add(connection);
            SmbConnection.saveConnections(connections);

            if (FVMainUIService.getInstance() != null) {
                FVMainUIService.getInstance().openSetting("smbCfgs", null);
            }

            FileItem2 root = FileItem2.create(connection.getHomeUrl());
            CacheManager.getInstance().addServer(connection.getServerUrl());
            PluginItem newItem = NetdiskPlugin.buildPluginItem(root);

            // On an edit, the old item's id is renamed and quick-access entries are pointed at the
            // new item before it is added at oldIdx.
            if (oldItem != null) {
                oldItem.renamePlugin(oldItem.id, newItem.id);
                QuickAccessManager.replacePlugin(oldItem, newItem);
            }
            PluginManager.addItem(oldIdx, newItem);

            // OnSmbSaved needs both items so it can swap them in the widget helper on the main
            // thread.
            final PluginItem finalOldItem = oldItem;
            final PluginItem finalNewItem = newItem;
            FooApp.mainHandler.post(new OnSmbSaved(this, finalOldItem, finalNewItem));
        } catch (Exception e) {
            // HideSmbProgress is posted in every failure case, before either the retry or the
            // toast.
            FooApp.mainHandler.post(new HideSmbProgress(this));
            // The exception message is compared, ignoring case, with the need_download_plugin
            // string. A match posts SmbRetryAfterPluginInstall, whose call to showSmbDialog
            // downloads the library first when the plugin cannot be loaded.
            if (ResourceUtil.getString(R.string.need_download_plugin).equalsIgnoreCase(e.getMessage())) {
                FooApp.mainHandler.post(new SmbRetryAfterPluginInstall(this));
            } else {
                String msg = ResourceUtil.getString(R.string.create_server_failed) + ": " + e.getMessage();
                ToastUtils.show(msg, Toast.LENGTH_LONG);
            }
        }
    }
}

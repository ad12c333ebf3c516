/*
 * Presents one remote storage entry, held in config, as a plugin: buildPluginItem turns it into a
 * home-screen tile, and ensureMainView lazily creates the BrowserPageWidget that browses it. The
 * browser menu and the home-view sub-menu route rename, edit, delete and logout actions here.
 * Logout rewrites the entry's server path to a fake path whose user begins with a marker prefix,
 * and a new login goes through an OAuthDialog whose CreateDiskCallback swaps in the new item.
 * cachedItem mirrors config and must be rebuilt with refreshCachedItem after each change.
 */
package app.netdisk;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.widget.Toast;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.dialog.EditTextDialog;
import com.galnono.android.dialog.MessageDialog;
import com.galnono.android.plugin.HomeViewPlugin;
import com.galnono.android.plugin.PluginBase;
import com.galnono.android.plugin.PluginContent;
import com.galnono.android.plugin.PluginMenuItem;
import com.galnono.android.webdav.WebdavConfig;

import app.browser.PathActionListener;
import app.file.ui.FileBrowserView;
import app.file.ui.FilePluginBase;
import app.filecache.CacheEntry;
import app.filecache.CacheManager;
import app.ftp.FtpConfig;
import app.talretro.StringIds;
import app.item.ExtraItem;
import app.item.FileItem2;
import app.item.MediaItem;
import app.model.FloatWindowManager;
import app.smb.SmbConnection;
import app.util2.AndroidUtils;
import app.util2.LogUtil;
import app.util2.PathUtils2;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import app.util2.ToastUtils;
import app.util2.TypedMap;
import app.view.ExitListener;
import netdisk.OAuthDialog;

import java.util.ArrayList;
import java.util.List;

public class NetdiskPlugin extends FilePluginBase {

    /**
     * Arguments of the last openWithArgs call, reused to reopen the view when a login succeeds.
     */
    private TypedMap params;
    ExitListener pathInfo;
    BrowserPageWidget mainView = null;
    FileItem2 config = null;
    private Context context;
    /**
     * Taken from the constructor's item and not updated when config is later replaced.
     */
    public String configKey = null;
    /**
     * Tile built from config; getItemInfo fills it lazily, and swapItems calls use it as the item
     * being replaced.
     */
    private PluginBase.PluginItem cachedItem = null;
    private HomeViewPlugin plugin;

    public NetdiskPlugin(Context context, FileItem2 cfg) {
        this.context = context;
        configKey = cfg.getIdentifier();
        this.config = cfg;
    }

    /**
     * Removes the entry from settings and its server cache. Only for FTP, WebDAV or SMB
     * identifiers does it also drop the protocol config and reset the matching helper property to
     * null; any other identifier gets just the first two steps.
     */
    public static void deleteConfig(FileItem2 item, PluginBase.PluginItem pitem) {
        AppSettings2.getInstance().removeServerPath(item.getIdentifier());

        String key = PathUtils2.getServerPath(item.getIdentifier());
        CacheManager.getInstance().deleteServer(key);
        if (PathUtils2.isFtpPath(item.getIdentifier())) {
            FtpConfig.removeConfig(item.getIdentifier());
            FooApp.WebWidgetHelper.setProperty("ftpCfgs", null);
        } else if (PathUtils2.isWebdavPath(item.getIdentifier())) {
            WebdavConfig.removeCfg(item.getIdentifier());
            FooApp.WebWidgetHelper.setProperty("webdavCfgs", null);
        } else if (PathUtils2.isSmbPath(item.getIdentifier())) {
            SmbConnection.removeConnection(item.getIdentifier());
            FooApp.WebWidgetHelper.setProperty("smbCfgs", null);
        }
    }

    /**
     * The label starts as the item's title. FTP and WebDAV replace it with the path name and then
     * with the config's showName when a config is found, and SMB uses the connection's showName
     * when one is found. The cast requires item to be a MediaItem. Yandex WebDAV entries get the
     * same background as the fallback branch.
     */
    public static PluginBase.PluginItem buildPluginItem(FileItem2 item) {
        PluginBase.PluginItem pitem = new PluginBase.PluginItem();
        pitem.editable = true;
        pitem.id = item.getIdentifier();
        pitem.hidden = true;
        pitem.iconRes = ((MediaItem) item).getMediaType();
        pitem.label = item.getTitle2();
        pitem.touchable = true;
        if (PathUtils2.isFtpPath(item.getIdentifier())) {
            pitem.bgColor = 0xff0288d1;
            pitem.label = PathUtils2.getName(pitem.id);
            FtpConfig cfg = FtpConfig.findByName(item.getIdentifier());
            if (cfg != null) {
                pitem.label = cfg.showName;
            }
        } else if (PathUtils2.isWebdavPath(item.getIdentifier())) {
            WebdavConfig cfg2 = WebdavConfig.getCfg(item.getIdentifier());
            if (cfg2 != null && cfg2.isYandex) {
                pitem.bgColor = 0xffe4e4e4;
            } else
                pitem.bgColor = 0xff689f38;

            pitem.label = PathUtils2.getName(pitem.id);
            WebdavConfig cfg = WebdavConfig.getCfg(item.getIdentifier());
            if (cfg != null) {
                pitem.label = cfg.showName;
            }
        } else if (PathUtils2.isSmbPath(item.getIdentifier())) {
            pitem.bgColor = 0xffc2185b;
            SmbConnection connection = SmbConnection.findConnection(item.getIdentifier());
            if (connection != null) {
                pitem.label = connection.showName;
            }
        } else
            pitem.bgColor = 0xffe4e4e4;


        pitem.pluginClass = NetdiskPlugin.class;
        return pitem;
    }

    /**
     * Idempotent: the widget and its two listeners are created only while mainView is null. Menu
     * tags are compared with localized titles, so the tags are expected to be the menu item
     * titles.
     */
    private void ensureMainView() {
        if (mainView == null) {
            mainView = new BrowserPageWidget(context);
            mainView.bindPluginCallback(new PluginMenuItem.ActionCallback() {
                @Override
                public void onAction(View v, String tag) {
                    if (tag.equals(ResourceUtil.getString(StringIds.netdisk_logout))) {
                        // logoutSession reads the old identifier, so config is reassigned only
                        // after it returns; the tile is then rebuilt from the fake path.
                        config = FileItem2.create(logoutSession(true));
                        refreshCachedItem();
                    } else if (tag.equals(ResourceUtil.getString(StringIds.action_rename))) {
                        showRenameDialog(v);
                    } else if (tag.equals(ResourceUtil.getString(StringIds.action_delete))) {
                        // The confirmation text shows cachedItem's label, and confirming removes
                        // that tile and refreshes all tiles.
                        MessageDialog dialog = new MessageDialog(FooApp.currentActivity, ResourceUtil.getString(StringResources.action_delete),
                                ResourceUtil.getString(StringResources.delete_confirm) + "\n" + cachedItem.label,
                                FloatWindowManager.getUICreatorOf(v));
                        dialog.setPositiveButton(StringResources.button_confirm, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                FooApp.WebWidgetHelper.removeItem(cachedItem);
                                FooApp.WebWidgetHelper.refreshAll();
                            }
                        });
                        dialog.setDefaultNegativeButton();
                        dialog.show();
                    } else if (tag.equals(ResourceUtil.getString(StringIds.action_edit))) {
                        FooApp.WebWidgetHelper.openEditor(config.getIdentifier(), FloatWindowManager.getUICreatorOf(v));
                    }
                }
            });

            mainView.contentWidget.addLoadListener(new PathActionListener() {
                @Override
                public void onEntryAction(String path, int action) {
                    // An entry action of -2 on a user netdisk path logs out without a global
                    // refresh, points config and the tile at the fake path, then asks for a new
                    // login with the stored params.
                    if (action == -2 && PathUtils2.isUserNetdisk(path)) {
                        String newFakePath = logoutSession(false);
                        config = FileItem2.create(newFakePath);
                        refreshCachedItem();
                        createNetdiskAsync(params, path);
                    }
                }

                @Override
                public void onEntryDeleted(String path) {

                }

                @Override
                public void onEntriesSelected(String curPath, ExtraItem extraItem, List selectedItems) {

                }
            });
        }
    }

    /**
     * Builds a session id from the marker prefix plus the current time, so repeated logouts give
     * distinct fake paths, and returns the fake path. It re-registers the server path under the
     * old title and swaps the current tile for one built from the fake path. It can refresh all
     * tiles, deletes the cached file entry of the old identifier, and clears and flushes all
     * WebView cookies. Every step reads config's old identifier, so callers must reassign config
     * afterwards.
     */
    private String logoutSession(boolean refresh) {
        // swap the account for a placeholder user so the disk shows as logged out
        String fakeSessionId = "**%%FOOVIEW_FAKE_USERNAME**%%" + System.currentTimeMillis();
        String fakePath = PathUtils2.makeFakePath(config.getIdentifier(), fakeSessionId);
        String oldName = config.getTitle2();
        AppSettings2.getInstance().removeServerPath(config.getIdentifier());
        AppSettings2.getInstance().addServerPath(fakePath, oldName);
        FooApp.WebWidgetHelper.swapItems(cachedItem, buildPluginItem(FileItem2.create(fakePath)));
        if (refresh) {
            FooApp.WebWidgetHelper.refreshAll();
        }
        CacheEntry entry = CacheManager.getInstance().getFile(config.getIdentifier());
        if (entry != null) {
            CacheManager.getInstance().deleteFile(entry);
        }
        // The callback casts the result to Boolean and only logs it.
        CookieManager.getInstance().removeAllCookies(new ValueCallback() {
            public void logResult(Boolean value) {
                LogUtil.logError("FooRemotePlugin", "remove cooke " + value);
            }

            @Override
            public void onReceiveValue(Object o) {
                logResult((Boolean) o);
            }
        });
        CookieManager.getInstance().flush();
        return fakePath;
    }

    /**
     * Preselects the part of the current label returned by getNameWithoutExt. A blank entry leaves
     * the dialog open; an unchanged name just dismisses the dialog and retitles the view.
     */
    private void showRenameDialog(View v) {
        final String oldName = getItemInfo().label;
        final EditTextDialog dialog = new EditTextDialog(
                FooApp.currentActivity,
                ResourceUtil.getString(StringIds.action_rename),
                oldName,
                FloatWindowManager.getUICreatorOf(v));
        dialog.getEditText().setSelection(0, PathUtils2.getNameWithoutExt(oldName).length());
        dialog.setPositiveButton(StringIds.button_confirm,
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        String newName = dialog.getText().trim();
                        if (!TextUtils.isEmpty(newName)) {
                            if (!newName.equals(oldName)) {
                                // Only user netdisks store the new title in settings; other
                                // entries change only config's title.
                                if (PathUtils2.isUserNetdisk(config.getIdentifier())) {
                                    AppSettings2.getInstance().addServerPath(config.getIdentifier(), newName);
                                }
                                config.setTitle(newName);
                                // The swap needs the old tile from getItemInfo, so cachedItem is
                                // rebuilt only afterwards; then the home-view title is updated.
                                FooApp.WebWidgetHelper.swapItems(getItemInfo(), buildPluginItem(config));
                                refreshCachedItem();
                                refreshPluginItem();
                            }
                            dialog.dismiss();
                            if (mainView != null) {
                                mainView.setTitle(newName);
                            }
                        }
                    }
                });

        dialog.setDefaultNegativeButton();
        dialog.show();
    }

    /**
     * plugin is set only by createPluginView; until then, or on any other exception, the trace is
     * printed and the title stays as it was.
     */
    private void refreshPluginItem() {
        try {
            PluginBase.PluginItem pitem = buildPluginItem(config);
            plugin.setTitle(pitem.label);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    final void refreshCachedItem() {
        cachedItem = buildPluginItem(config);
    }

    /**
     * The config parameter is the path whose provider name is used, while the dialog title comes
     * from the field. Needs mainView, since its root view supplies the UI creator.
     */
    private void createNetdiskAsync(TypedMap params, String config) {
        new OAuthDialog(context, PathUtils2.getProviderName(config), this.config.getTitle2(), new CreateDiskCallback(params), FloatWindowManager.getUICreatorOf(mainView.getRootView())).show();
    }

    /**
     * True only when a view exists and it consumed the back press.
     */
    @Override
    public boolean isViewerActive() {
        return !(mainView == null) && mainView.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (mainView != null) {
            mainView.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onEvent(int action, TypedMap params) {
        if (mainView != null) {
            mainView.dispatchEvent(action, params);
        }
    }

    @Override
    public void onPause() {
        if (mainView != null) {
            mainView.onPause();
        }
    }

    @Override
    public void onDestroy() {
        // Nulling mainView makes the next ensureMainView build a fresh widget.
        if (mainView != null) {
            mainView.onHide();
            mainView = null;
        }
    }

    @Override
    public void setExitListener(ExitListener listener) {
        ensureMainView();
        pathInfo = listener;
        mainView.setCallback(listener);
    }

    /**
     * Creates the view first and keeps params for a later login. An identifier whose user starts
     * with the marker prefix is logged out: a user netdisk opens a login dialog, and the view
     * opens with null params. Otherwise the identifier becomes the url unless the caller already
     * gave one.
     */
    @Override
    public int openWithArgs(TypedMap params) {
        ensureMainView();
        this.params = params;
        dataPath = context.getString(StringIds.file_plugin_keyword);
        String ident = config.getIdentifier();
        String user = PathUtils2.getUser(ident);
        if (user != null && user.startsWith("**%%FOOVIEW_FAKE_USERNAME**%%")) {
            if (PathUtils2.isUserNetdisk(ident)) {
                createNetdiskAsync(params, ident);
            }
            return mainView.openFromParams(null);
        }
        if (AndroidUtils.isEmpty(params.getStringOr("url", null))) {
            params.putValue("url", config.getIdentifier());
        }
        return mainView.openFromParams(params);
    }

    @Override
    public FileBrowserView getContentView() {
        return mainView;
    }

    @Override
    public String getCurrentPath() {
        return mainView.getCurrentPath();
    }

    /**
     * onFailed and onSuccess both set succeeded, so onDismiss refreshes all tiles only when the
     * dialog closes without either callback.
     */
    private class CreateDiskCallback implements OAuthDialog.Listener {

        final TypedMap params;
        boolean succeeded;

        CreateDiskCallback(TypedMap params) {
            this.params = params;
            this.succeeded = false;
        }

        @Override
        public void onFailed() {
            LogUtil.logError("", "###############netdisk create disk failed");
            succeeded = true;
            ToastUtils.show(StringIds.task_fail, Toast.LENGTH_LONG);
        }

        @Override
        public void onSuccess(FileItem2 item) {

            LogUtil.logError("", "###############netdisk create disk succeed");
            succeeded = true;

            // disk changed
            AppSettings2.getInstance().removeServerPath(config.getIdentifier());
            // The server path of the previous config was removed above while config still held it;
            // the tile and the view are updated later on the main handler.
            config = item;
            FooApp.mainHandler.post(new CreateDiskSuccessTask(item));
        }

        @Override
        public void onDismiss() {
            if (!succeeded) {
                FooApp.WebWidgetHelper.refreshAll();
            }
        }

        private class CreateDiskSuccessTask implements Runnable {
            private final FileItem2 item;

            CreateDiskSuccessTask(FileItem2 item) {
                this.item = item;
            }

            /**
             * getItemInfo still returns the previous entry's tile, which swapItems replaces. Only
             * then is cachedItem rebuilt from config, which onSuccess already set to item, and the
             * view reopened with the stored params pointing at the new identifier.
             */
            @Override
            public void run() {
                FooApp.WebWidgetHelper.swapItems(getItemInfo(), buildPluginItem(item));
                refreshCachedItem();
                params.putValue("url", config.getIdentifier());
                mainView.openFromParams(params);
            }
        }
    }

    @Override
    public ExitListener getExitListener() {
        return pathInfo;
    }

    /**
     * Built lazily on first use; refreshCachedItem replaces it after config changes.
     */
    @Override
    public PluginBase.PluginItem getItemInfo() {
        if (cachedItem == null) {
            cachedItem = buildPluginItem(config);
        }
        return cachedItem;
    }

    /**
     * Only view id 0 is supported; it forces the widget into existence and fills the inherited
     * viewInfo.
     */
    @Override
    public PluginBase.ViewInfo getViewInfo(int id) {
        if (id == 0) {
            ensureMainView();
            return mainView.fillPluginInfo(id, viewInfo);
        }
        return null;
    }

    /**
     * Each call creates a new HomeViewPlugin and stores it in plugin, which refreshPluginItem
     * later retitles.
     */
    @Override
    public PluginContent createPluginView(ViewGroup parent) {
        plugin = new HomeViewPlugin();
        plugin.setListener(new HomeViewPlugin.ItemListener() {
            @Override
            public void updateData(TypedMap data) {
                refreshPluginItem();
            }

            // Offers rename for user netdisks and edit for other entries, and delete in both
            // cases.
            @Override
            public List getSubItems() {
                List items = new ArrayList();
                if (PathUtils2.isUserNetdisk(config.getIdentifier())) {
                    items.add(new PluginMenuItem(ResourceUtil.getString(StringIds.action_rename), new PluginMenuItem.ActionCallback() {
                        @Override
                        public void onAction(View v, String tag) {
                            showRenameDialog(v);
                        }
                    }));
                } else {
                    items.add(new PluginMenuItem(ResourceUtil.getString(StringIds.action_edit), new PluginMenuItem.ActionCallback() {
                        @Override
                        public void onAction(View v, String tag) {
                            FooApp.WebWidgetHelper.openEditor(config.getIdentifier(), FloatWindowManager.getUICreatorOf(v));
                        }
                    }));
                }

                items.add(new PluginMenuItem(ResourceUtil.getString(StringIds.action_delete), new PluginMenuItem.ActionCallback() {
                    @Override
                    public void onAction(View v, String tag) {
                        // After confirmation the tile is removed and item data 201 is reset to
                        // null.
                        PluginBase.showDeleteConfirm(FloatWindowManager.getUICreatorOf(v), getItemInfo().label, new Runnable() {
                            @Override
                            public void run() {
                                FooApp.WebWidgetHelper.removeItem(getItemInfo());
                                FooApp.WebWidgetHelper.setItemData(201, null);
                            }
                        });

                    }
                }));

                return items;
            }

            // The right-hand text is the host for FTP, SMB and non-Yandex WebDAV, the user for
            // Yandex WebDAV, and the path's user otherwise. It falls back to the tile label when
            // blank. A name carrying the fake-user marker, as after logout, is shown as empty
            // text.
            @Override
            public void refreshItems() {
                String name = null;
                if (PathUtils2.isFtpPath(config.getIdentifier())) {
                    FtpConfig cfg = FtpConfig.findByName(config.getIdentifier());
                    if (cfg != null) {
                        name = cfg.getHost();
                    }
                } else if (PathUtils2.isWebdavPath(config.getIdentifier())) {
                    WebdavConfig config2 = WebdavConfig.getCfg(config.getIdentifier());
                    if (config2 != null) {
                        if (config2.isYandex) {
                            name = config2.getUser();
                        } else {
                            name = config2.getHost();
                        }
                    }
                } else if (PathUtils2.isSmbPath(config.getIdentifier())) {
                    SmbConnection connection = SmbConnection.findConnection(config.getIdentifier());
                    if (connection != null) {
                        name = connection.getHost();
                    }
                } else {
                    name = PathUtils2.getUser(config.getIdentifier());
                }

                if (AndroidUtils.isBlank(name)) {
                    name = getItemInfo().label;
                }

                if (!AndroidUtils.isBlank(name) && name.startsWith("**%%FOOVIEW_FAKE_USERNAME**%%")) {
                    name = "";
                }

                plugin.setRightText(name);
            }
        });
        plugin.setParentView(parent);
        return plugin;
    }

}

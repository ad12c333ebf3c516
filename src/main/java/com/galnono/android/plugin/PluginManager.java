/*
 * Keeps a static registry, sources, of plugin items and creates plugin objects from string keys.
 * loadBuiltins fills the registry from built-in plugins, stored netdisk, FTP, WebDAV and SMB
 * connections, keywords, workflows, widgets and shortcut groups, and refreshCustomPlugins adds
 * custom plugin paths after the file item. getOrderedPlugins filters the registry and sorts it by
 * the order string that saveOrder writes, then keeps the result in cachedItems. Code that changes
 * sources sets cachedItems to null so the next getOrderedPlugins call rebuilds it, and addItem and
 * removeItem also rebuild the app search cache through syncAppCache. loadPlugin records each
 * plugin it creates in openedPlugins until releasePlugin removes it or closeAll destroys it.
 */
package com.galnono.android.plugin;

import app.util2.AndroidVersion;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.text.TextUtils;

import com.galnono.android.AppSettings2;
import com.galnono.android.FVWebviewActivity;
import com.galnono.android.FooApp;
import com.galnono.android.galnono.TalreTro;
import com.galnono.android.galnono.ui.ClipboardPlugin;
import com.galnono.android.modules.autotask.FooWorkflowPlugin;
import com.galnono.android.modules.note.NotePlugin;
import com.galnono.android.modules.smash.SmashPlugin;
import com.galnono.android.modules.txtviewer.TxtViewerPlugin;
import com.galnono.android.task.BaseTask;
import com.galnono.android.webdav.WebdavConfig;

import app.plugin.action.ActionPlugin;
import app.plugin.action.GroupPlugin;
import app.config.ShortcutGroupCache;
import app.ai3.AiChatPlugin;
import app.ai3.AiVoicePlugin;
import app.actions.AppPlugin;
import app.archive.ZipPlugin;
import workflow.WorkflowManager2;
import bookmark2.BookmarkPlugin;
import camera.CameraPlugin;
import callback.DataCallback;
import diskusage.DiskUsagePlugin;
import plugin.document.DocumentPlugin;
import app.download.ui.DownloadPluginProvider;
import app.file.ui.FilePlugin;
import app.file.ui.HomeFilePlugin;
import app.ftp.FtpConfig;
import ftpserver.plugin.FtpServerPlugin;
import app.guide.GuidePlugin;
import app.filetype.HistoryPlugin;
import homewidget.SysWidgetPlugin;
import homewidget.SysWidgetSettingsPlugin;
import app.item.FileItem2;
import keyword.dialog.KeywordPlugin;
import torririx.TorriRix;
import workflow2.Workflow;
import music.MusicPlugin;
import app.netdisk.NetdiskPlugin;
import app.plugin.newitem.NewItemPlugin;
import news.NewsPlugin;
import app.plugin.number.NumberPlugin;
import app.plugin.pdfviewer.PdfViewerPlugin;
import app.picture.PicturePlugin;
import picture.PictureViewerPlugin;
import app.quickaccess.QuickAccessPlugin;
import app.product.RecommendCheck;
import app.product.RecommendPlugin;
import app.search.FileSearchPlugin;
import app.picker.SettingPluginProvider;
import app.smb.SmbConnection;
import translate.TranslatePlugin;
import app.util2.PathUtils2;
import app.util2.AppCache;
import app.util2.LocaleUtils;
import app.util2.LogUtil;
import app.util2.OnOpenFileChooserListener;
import app.torririx.LuckyWebPlugin;
import version.VersionPlugin;
import video.VideoPlugin;
import video.player.VideoPlayerPlugin;
import plugin.weather.WeatherPlugin;
import app.web.DemoVideoPlugin;
import app.web.WebNetdiskPlugin;
import app.web.WebPlugin;
import app.widget.WidgetIdStore;
import app.widget.WidgetPluginItem;
import app.workflow.WorkflowPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public abstract class PluginManager {

    /**
     * Raw list of PluginBase.PluginItem in registry order. listItems keeps this order, and it is
     * the display order whenever no stored order applies; the lookups by id return the first
     * match.
     */
    private static ArrayList sources = new ArrayList();
    /**
     * Filtered and sorted view built by getOrderedPlugins; null means stale. isLoaded and
     * hasWidgetPlugin read it without rebuilding it.
     */
    private static List<PluginBase.PluginItem> cachedItems;

    static {
        // Runs when the class is loaded, so the registry is built with whatever FooApp.context
        // holds at that moment.
        loadBuiltins();
        cachedItems = null;
    }

    /**
     * A negative index appends. Any other index inserts at that position and must lie between 0
     * and the list size, or ArrayList throws IndexOutOfBoundsException. Each call rebuilds the
     * whole search cache.
     */
    public static void addItem(int index, PluginBase.PluginItem pluginItem) {
        if (index < 0) {
            sources.add(pluginItem);
        } else {
            sources.add(index, pluginItem);
        }
        cachedItems = null;
        syncAppCache();
    }

    public static void addItem(PluginBase.PluginItem pluginItem) {
        addItem(-1, pluginItem);
    }

    /**
     * A web netdisk plugin is listed if its home URL is among the stored server paths or if its
     * own item allows it.
     */
    private static void addWebNetdiskPlugins() {
        for (WebNetdiskPlugin webNetdiskPlugin : (List<WebNetdiskPlugin>) WebNetdiskPlugin.getAllPlugins(FooApp.context)) {
            if (AppSettings2.getInstance().isServerPathExists(webNetdiskPlugin.getHomeUrl()) || webNetdiskPlugin.getItemInfo().isAllowed()) {
                sources.add(webNetdiskPlugin.getItemInfo());
            }
        }
    }

    /**
     * The checks run in order and the first match wins, so a key caught by an earlier test, such
     * as a root path or a remote path, never reaches a later one. Most keys are compared
     * case-sensitively, but ftpsvr, guide, newPlugin and syswidgetset ignore case. Some plugins
     * get the activity context when an activity instance exists, and others always get the
     * application context.
     */
    public static PluginBase createPlugin(String key, PluginBase.PluginItem pluginItem) {
        Context context = FVWebviewActivity.instance;
        if (context == null) {
            context = FooApp.context;
        }
        if (key.equals("QuickAccess")) {
            return new QuickAccessPlugin();
        }
        if (key.equals("fvmusicplayer")) {
            // Reuses the existing static music player instance when there is one, so repeated
            // calls can return the same object.
            app.playlist.ui.MusicPlugin musicPlugin = app.playlist.ui.MusicPlugin.instance;
            return musicPlugin != null ? musicPlugin : new app.playlist.ui.MusicPlugin(FooApp.context);
        }
        if (key.equals("pictureviewer")) {
            return new PictureViewerPlugin(FooApp.context);
        }
        if (key.equals("fvvideoplayer")) {
            return new VideoPlayerPlugin(FooApp.context);
        }
        if (key.equals("picture")) {
            return new PicturePlugin(FooApp.context);
        }
        if (key.equals("music")) {
            return new MusicPlugin(FooApp.context);
        }
        if (key.equals("video")) {
            return new VideoPlugin(FooApp.context);
        }
        if (key.equals("luckyweb")) {
            return new LuckyWebPlugin(context);
        }
        if (key.equals("number")) {
            return new NumberPlugin(FooApp.context);
        }
        if (key.equals("smash")) {
            return new SmashPlugin(FooApp.context);
        }
        if (key.equals("news")) {
            return new NewsPlugin(context);
        }
        if (key.equals("weather")) {
            return new WeatherPlugin(context);
        }
        if (key.equals("file")) {
            return new FilePlugin(FooApp.context);
        }
        // A key that is a root path opens a HomeFilePlugin on a FileItem2 built from that path.
        if (HomeFilePlugin.isRootPath(key)) {
            return new HomeFilePlugin(FooApp.context, FileItem2.create(key));
        }
        if (key.equals("disk_usage")) {
            return new DiskUsagePlugin(FooApp.context);
        }
        if (key.equals("translate")) {
            return new TranslatePlugin(context);
        }
        if (key.equals("document")) {
            return new DocumentPlugin(FooApp.context);
        }
        if (key.equals("note")) {
            return new NotePlugin();
        }
        if (key.equals("web")) {
            return new WebPlugin(context);
        }
        if (key.equals("luckyset")) {
            return new TorriRix();
        }
        if (key.equals("demovideo")) {
            return new DemoVideoPlugin(FooApp.context);
        }
        if (key.equals("app")) {
            return new AppPlugin(FooApp.context);
        }
        if (key.equals("zipfile")) {
            return new ZipPlugin(FooApp.context);
        }
        if (key.equals("txtviewer")) {
            return new TxtViewerPlugin(FooApp.context);
        }
        if (key.equals("pdfviewer")) {
            return new PdfViewerPlugin(FooApp.context);
        }
        // Remote paths go to NetdiskPlugin. This test runs after all the exact-key tests above it.
        if (PathUtils2.isRemotePath(key)) {
            return new NetdiskPlugin(FooApp.context, FileItem2.create(key));
        }
        if (key.equalsIgnoreCase("ftpsvr")) {
            return new FtpServerPlugin();
        }
        if (key.equalsIgnoreCase("guide")) {
            return new GuidePlugin();
        }
        if (key.equalsIgnoreCase("newPlugin")) {
            return new NewItemPlugin(FooApp.context);
        }
        if (key.equals("HOME")) {
            return new TalreTro();
        }
        if (key.equals("HISTORY")) {
            return new HistoryPlugin();
        }
        if (key.equals("BOOKMARK")) {
            return new BookmarkPlugin();
        }
        if (key.equals("DOWNLOAD_MGR")) {
            return new DownloadPluginProvider();
        }
        if (key.equals("file_search")) {
            return new FileSearchPlugin(FooApp.context);
        }
        if (WebNetdiskPlugin.isNetdiskKey(key)) {
            return WebNetdiskPlugin.createPlugin(FooApp.context, key);
        }
        if (key.equals("camera")) {
            return new CameraPlugin();
        }
        if (key.equals("clipboard")) {
            return new ClipboardPlugin();
        }
        if (KeywordPlugin.isKeywordPlugin(key)) {
            // The keyword is the key with its first 12 characters removed.
            return new KeywordPlugin(context, key.substring(12));
        }
        if (key.equals("Workflow")) {
            return new FooWorkflowPlugin(FooApp.context);
        }
        if (WorkflowPlugin.isWorkflowKey(key)) {
            return new WorkflowPlugin(WorkflowPlugin.stripWorkflowPrefix(key));
        }
        if (ActionPlugin.isActionKey(key)) {
            return new ActionPlugin(ActionPlugin.parseActionId(key));
        }
        if (SysWidgetPlugin.isWidgetKey(key)) {
            return new SysWidgetPlugin(key);
        }
        if ("syswidgetset".equalsIgnoreCase(key)) {
            return new SysWidgetSettingsPlugin();
        }
        if (GroupPlugin.isGroupKey(key)) {
            return new GroupPlugin(GroupPlugin.toGroupName(key));
        }
        if ("recommend".equals(key)) {
            return new RecommendPlugin(FooApp.context);
        }
        if ("setting".equals(key)) {
            return new SettingPluginProvider();
        }
        if ("showversion".equals(key)) {
            return new VersionPlugin();
        }
        if ("AI_VOICE".equals(key)) {
            return new AiVoicePlugin();
        }
        if ("AI_CHAT".equals(key)) {
            return new AiChatPlugin();
        }
        // Unknown keys give null, and loadPlugin passes that null on without recording it.
        return null;
    }

    /** Plugins opened in containers and not yet released; closeAll destroys what is left. */
    private static final List<PluginBase> openedPlugins = new ArrayList<>();

    /**
     * The contains check matters when createPlugin returns an object that already exists, such as
     * the shared music player. It makes sure that object is recorded only once.
     */
    public static PluginBase loadPlugin(String key, PluginBase.PluginItem pluginItem) {
        PluginBase plugin = createPlugin(key, pluginItem);
        if (plugin != null && !openedPlugins.contains(plugin)) {
            openedPlugins.add(plugin);
        }
        return plugin;
    }

    /**
     * Only stops tracking the plugin; onDestroy is not called, so the caller must destroy it.
     */
    public static void releasePlugin(PluginBase pluginBase) {
        openedPlugins.remove(pluginBase);
    }

    /**
     * Copies the list and clears it before calling onDestroy. This way an onDestroy that calls
     * releasePlugin or loadPlugin does not change the list being iterated, which would throw
     * ConcurrentModificationException.
     */
    public static void closeAll() {
        List<PluginBase> plugins = new ArrayList<>(openedPlugins);
        openedPlugins.clear();
        for (PluginBase plugin : plugins) {
            plugin.onDestroy();
        }
    }

    /**
     * Destroys the open plugins and drops the cached view, but the sources registry stays filled.
     */
    public static void release() {
        closeAll();
        cachedItems = null;
    }

    public static boolean isLoaded() {
        return cachedItems != null;
    }

    /** Re-reads the built-in and stored items and the custom plugin paths. */
    public static void loadPlugins() {
        // Order matters here. loadBuiltins must refill sources first, because refreshCustomPlugins
        // inserts custom items after the "file" item and needs to find it.
        loadBuiltins();
        cachedItems = null;
        refreshCustomPlugins();
    }

    public static void startPlugin(PluginBase pluginBase) {
        pluginBase.onStart();
    }

    /**
     * Clears the registry and rebuilds it in a fixed order, which becomes the default display
     * order. Some items are conditional: a few actions depend on a Chinese locale, camera needs
     * API 21 or higher, workflows depend on the workflowDisabled flag, and recommend depends on
     * RecommendCheck.
     */
    private static void loadBuiltins() {
        sources.clear();
        sources.add(AiVoicePlugin.getPluginInfo(FooApp.context));
        sources.add(AiChatPlugin.getPluginInfo(FooApp.context));
        sources.add(QuickAccessPlugin.getPluginInfo(FooApp.context));
        sources.add(GuidePlugin.getPluginInfo(FooApp.context));
        sources.add(DemoVideoPlugin.getPluginInfo(FooApp.context));
        sources.add(HistoryPlugin.getPluginInfo(FooApp.context));
        sources.add(BookmarkPlugin.getPluginInfo(FooApp.context));
        sources.add(AppPlugin.getPluginInfo(FooApp.context));
        sources.add(ClipboardPlugin.getPluginInfo(FooApp.context));
        sources.add(NotePlugin.getPluginInfo(FooApp.context));
        sources.add(FilePlugin.getPluginInfo(FooApp.context));
        sources.add(PicturePlugin.getPluginInfo(FooApp.context));
        sources.add(MusicPlugin.getPluginInfo(FooApp.context));
        sources.add(VideoPlugin.getPluginInfo(FooApp.context));
        sources.add(DocumentPlugin.getPluginInfo(FooApp.context));
        sources.add(SmashPlugin.getPluginInfo(FooApp.context));
        sources.add(FtpServerPlugin.getPluginInfo(FooApp.context));
        sources.add(DownloadPluginProvider.getPluginInfo(FooApp.context));
        sources.add(ActionPlugin.getOrCreateAction(15));
        sources.add(ActionPlugin.getOrCreateAction(16));
        sources.add(ActionPlugin.getOrCreateAction(17));
        sources.add(ActionPlugin.getOrCreateAction(18));
        sources.add(ActionPlugin.getOrCreateAction(44));
        sources.add(ActionPlugin.getOrCreateAction(54));
        sources.add(ActionPlugin.getOrCreateAction(55));
        sources.add(ActionPlugin.getOrCreateAction(57));
        sources.add(ActionPlugin.getOrCreateAction(24));
        sources.add(ActionPlugin.getOrCreateAction(51));
        if (LocaleUtils.isChineseLocale()) {
            sources.add(ActionPlugin.getOrCreateAction(37));
            sources.add(ActionPlugin.getOrCreateAction(36));
        }
        sources.add(WeatherPlugin.getPluginInfo(FooApp.context));
        sources.add(NewsPlugin.getPluginInfo(FooApp.context));
        if (LocaleUtils.isChineseLocale()) {
            sources.add(ActionPlugin.getOrCreateAction(35));
        }
        // LOLLIPOP is API level 21.
        if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.LOLLIPOP) {
            sources.add(CameraPlugin.getPluginInfo(FooApp.context));
        }
        // Each stored netdisk item becomes a registry item through NetdiskPlugin.buildPluginItem.
        for (FileItem2 netdiskPlugin : (List<FileItem2>) AppSettings2.getInstance().getNetdiskItems()) {
            sources.add(NetdiskPlugin.buildPluginItem(netdiskPlugin));
        }
        addWebNetdiskPlugins();
        // FTP, WebDAV and SMB connections are each turned into a FileItem2 from their URL or login
        // path and then into an item. A loader that returns null is skipped.
        List ftpConfigs = FtpConfig.loadConfigs();
        if (ftpConfigs != null) {
            Iterator it = ftpConfigs.iterator();
            while (it.hasNext()) {
                sources.add(NetdiskPlugin.buildPluginItem(FileItem2.create(((FtpConfig) it.next()).getUrl())));
            }
        }
        List configs = WebdavConfig.getConfigs();
        if (configs != null) {
            Iterator it2 = configs.iterator();
            while (it2.hasNext()) {
                sources.add(NetdiskPlugin.buildPluginItem(FileItem2.create(((WebdavConfig) it2.next()).getLoginPath())));
            }
        }
        List loadConnections = SmbConnection.loadConnections();
        if (loadConnections != null) {
            Iterator it3 = loadConnections.iterator();
            while (it3.hasNext()) {
                sources.add(NetdiskPlugin.buildPluginItem(FileItem2.create(((SmbConnection) it3.next()).getHomeUrl())));
            }
        }
        sources.add(LuckyWebPlugin.getPluginInfo(FooApp.context));
        sources.add(NumberPlugin.getPluginInfo(FooApp.context));
        sources.add(TranslatePlugin.getPluginInfo(FooApp.context));
        sources.add(WebPlugin.getPluginInfo(FooApp.context));
        sources.add(ZipPlugin.getPluginInfo(FooApp.context));
        sources.add(TxtViewerPlugin.getPluginInfo(FooApp.context));
        sources.add(PdfViewerPlugin.getPluginInfo(FooApp.context));
        List<String> keywordKeys = AppSettings2.getKeywordKeys();
        if (keywordKeys != null) {
            for (String keywordKey : keywordKeys) {
                sources.add(KeywordPlugin.getOrCreatePlugin(keywordKey));
            }
        }
        sources.add(FooWorkflowPlugin.getPluginInfo(FooApp.context));
        // Lists the workflows with a null filter and adds an item for each non-null workflow by
        // name.
        if (!FooApp.workflowDisabled) {
            List<Workflow> listMatchingWorkflows = WorkflowManager2.listMatchingWorkflows(null);
            if (listMatchingWorkflows != null) {
                for (Workflow workflow : listMatchingWorkflows) {
                    if (workflow != null) {
                        sources.add(WorkflowPlugin.getWorkflowItem(workflow.name));
                    }
                }
            }
        }
        if (RecommendCheck.needsCheck()) {
            sources.add(RecommendPlugin.getPluginInfo(FooApp.context));
        }
        sources.add(SysWidgetSettingsPlugin.getSettingsItem());
        // Widget ids are stored as strings and parsed here. A non-numeric id makes
        // Integer.parseInt throw NumberFormatException and stops the rebuild. Ids without a widget
        // item are skipped.
        Iterator it4 = WidgetIdStore.getAllWidgetIds().iterator();
        while (it4.hasNext()) {
            WidgetPluginItem widgetItem = SysWidgetPlugin.getWidgetItem(Integer.parseInt((String) it4.next()));
            if (widgetItem != null) {
                sources.add(widgetItem);
            }
        }
        List<ShortcutGroupCache.Group> groups = ShortcutGroupCache.getGroups();
        for (ShortcutGroupCache.Group groupInfo : groups) {
            sources.add(GroupPlugin.getOrCreateGroup(groupInfo.name));
        }
        sources.add(TorriRix.getPluginInfo(FooApp.context));
        sources.add(SettingPluginProvider.getPluginInfo(FooApp.context));
    }

    /**
     * Keys are compared case-insensitively, and any key not listed gives 0.
     */
    public static int getTypeCode(String key) {
        if (key.equalsIgnoreCase("luckyweb")) {
            return 13;
        }
        if (key.equalsIgnoreCase("music")) {
            return 17;
        }
        if (key.equalsIgnoreCase("picture")) {
            return 19;
        }
        if (key.equalsIgnoreCase("document")) {
            return 24;
        }
        if (key.equalsIgnoreCase("news")) {
            return 22;
        }
        if (key.equalsIgnoreCase("file")) {
            return 25;
        }
        if (key.equalsIgnoreCase("weather")) {
            return 21;
        }
        if (key.equalsIgnoreCase("number")) {
            return 23;
        }
        if (key.equalsIgnoreCase("translate")) {
            return 26;
        }
        if (key.equalsIgnoreCase("smash")) {
            return 27;
        }
        if (key.equalsIgnoreCase("video")) {
            return 18;
        }
        if (key.equalsIgnoreCase("app")) {
            return 41;
        }
        if (key.equalsIgnoreCase("web")) {
            return 11;
        }
        return key.equalsIgnoreCase("Workflow") ? 62 : 0;
    }

    /**
     * ensureReady has no body, so the result comes only from BaseTask.allTaskFinished.
     */
    public static boolean hasUnfinishedTask() {
        ensureReady();
        return !BaseTask.allTaskFinished();
    }

    /**
     * Rebuilds the extra search entries from items that may be hidden in the list but not hidden
     * in the menu. An item with id "note", for example, gets package name "fvpluginpkgname_note"
     * and activity name "note".
     */
    public static void syncAppCache() {
        List<PluginBase.PluginItem> listItems = listItems(true, false);
        ArrayList arrayList = new ArrayList();
        for (int i = 0; i < listItems.size(); i++) {
            PluginBase.PluginItem pluginItem = listItems.get(i);
            AppCache.AppItem appItem = new AppCache.AppItem();
            appItem.packageName = "fvpluginpkgname_" + pluginItem.id;
            appItem.activityName = pluginItem.id;
            String label = pluginItem.label;
            appItem.label = label;
            // This line is outside the try, so a null label throws here and stops the whole sync.
            appItem.lowerLabel = label.toLowerCase();
            appItem.exported = true;
            // A pinyin failure is printed and the item is still added, with its pinyin fields left
            // unset or only partly set.
            try {
                OnOpenFileChooserListener.PinyinResult pinyin = OnOpenFileChooserListener.toPinyin(appItem.label);
                String pinyinText = pinyin.pinyin;
                if (pinyinText != null) {
                    pinyinText = pinyinText.toLowerCase();
                }
                appItem.pinyin = pinyinText;
                appItem.initials = pinyin.initials.toLowerCase();
            } catch (Exception e) {
                e.printStackTrace();
            }
            arrayList.add(appItem);
        }
        AppCache.setExtraApps(arrayList, 0);
    }

    /**
     * The exact keys are compared case-sensitively, and any key that starts with "keywords____"
     * also counts.
     */
    public static boolean isBuiltinWebKey(String key) {
        return key.equals("web") || key.equals("weather") || key.equals("translate") || key.equals("news") || key.equals("luckyweb") || WebNetdiskPlugin.isNetdiskKey(key) || key.startsWith("keywords____");
    }

    /**
     * Reads only cachedItems, so it returns false until getOrderedPlugins has built the cache,
     * even when sources holds widget items.
     */
    public static boolean hasWidgetPlugin() {
        List list = cachedItems;
        if (list != null) {
            Iterator it = list.iterator();
            while (it.hasNext()) {
                PluginBase.PluginItem pluginItem = (PluginBase.PluginItem) it.next();
                if (SysWidgetPlugin.isWidgetKey(pluginItem.id) || "syswidgetset".equalsIgnoreCase(pluginItem.id)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A null id selects every item, and otherwise ids match ignoring case. Only entries whose icon
     * is still null are loaded, so repeated calls skip entries that are already loaded. This call
     * may also build the ordered cache.
     */
    public static void loadEntries(String id) {
        for (PluginBase.PluginItem pluginItem : getOrderedPlugins(false)) {
            if (id == null || id.equalsIgnoreCase(pluginItem.id)) {
                PluginBase.PluginEntry pluginEntry = pluginItem.entry;
                if (pluginEntry != null && pluginEntry.icon == null) {
                    pluginEntry.onLoad();
                }
            }
        }
    }

    /**
     * Runs the same rebuild as loadPlugins, so the locale and SDK conditions in loadBuiltins are
     * checked again.
     */
    public static void onConfigChanged(Configuration configuration) {
        loadBuiltins();
        cachedItems = null;
        refreshCustomPlugins();
    }

    /**
     * Has no body, so calling it has no effect.
     */
    public static void ensureReady() {
    }

    /**
     * Uses the same id filter as loadEntries, but calls onLoaded on every entry that is not null,
     * whether its icon is loaded or not. The flag is passed through unchanged.
     */
    public static void loadDataFor(String id, DataCallback dataCallback, boolean z9) {
        for (PluginBase.PluginItem pluginItem : getOrderedPlugins(false)) {
            if (id == null || id.equalsIgnoreCase(pluginItem.id)) {
                PluginBase.PluginEntry pluginEntry = pluginItem.entry;
                if (pluginEntry != null) {
                    pluginEntry.onLoaded(dataCallback, z9);
                }
            }
        }
    }

    /**
     * Uses Iterator.remove so items can be deleted during the loop. Returns true if at least one
     * item was removed. Unlike removeItem, it does not rebuild the search cache.
     */
    public static boolean removeInvalidItems() {
        Iterator it = sources.iterator();
        boolean removed = false;
        while (it.hasNext()) {
            PluginBase.PluginItem pluginItem = (PluginBase.PluginItem) it.next();
            if (PathUtils2.isRemovedPlugin(pluginItem.id)) {
                it.remove();
                cachedItems = null;
                removed = true;
            }
        }
        return removed;
    }

    /**
     * Compares ids exactly and removes only the first match. Returns the index it removed from, or
     * -1 if none matched, so a caller can put an item back at that position with addItem(index,
     * item).
     */
    public static int removeItem(String id) {
        for (int i = 0; i < sources.size(); i++) {
            if (((PluginBase.PluginItem) sources.get(i)).id.equals(id)) {
                sources.remove(i);
                cachedItems = null;
                syncAppCache();
                return i;
            }
        }
        return -1;
    }

    public static void saveOrder(List<PluginBase.PluginItem> list) {
        StringBuilder sb = new StringBuilder();
        int order = 1;
        for (PluginBase.PluginItem pluginItem : list) {
            sb.append(pluginItem.id);
            sb.append("@@@");
            sb.append(order * 10);
            sb.append("@@@");
            order++;
        }
        AppSettings2.getInstance().setStringPref("plugin_order_info", sb.toString());
    }

    /**
     * Entries whose stored path is not null but no longer valid are kept. The second loop inserts
     * at a fixed index, so each new path goes in ahead of the ones added before it. With "file" at
     * 10 and paths A then B, A goes to 11, then B goes to 11 and A moves to 12. Without a file
     * item the index is 0. Each insert rebuilds the search cache.
     */
    public static void refreshCustomPlugins() {
        Iterator it = sources.iterator();
        while (it.hasNext()) {
            PluginBase.PluginItem pluginItem = (PluginBase.PluginItem) it.next();
            if (pluginItem != null && PathUtils2.isCustomPlugin(pluginItem.id)) {
                String customPluginPath = PathUtils2.getCustomPluginPath(pluginItem.id);
                // Entries with a valid path are dropped here and re-added below
                if (customPluginPath == null || PathUtils2.isPluginPathValid(pluginItem.id)) {
                    it.remove();
                    cachedItems = null;
                }
            }
        }
        List<String> listPluginPaths = PathUtils2.listPluginPaths();
        int indexOfFilePlugin = indexOfFilePlugin() + 1;
        for (String path : listPluginPaths) {
            if (PathUtils2.isPluginPathValid(path)) {
                FileItem2 create = FileItem2.create(path);
                // findItem ignores case, so a path whose identifier is already registered is not
                // added again.
                if (findItem(create.getIdentifier()) == null) {
                    addItem(indexOfFilePlugin, HomeFilePlugin.buildPluginInfo(create));
                }
            }
        }
    }

    /**
     * Compares ids exactly; returns 0 when no item matches.
     */
    public static int getBgColor(String id) {
        for (int i = 0; i < sources.size(); i++) {
            if (((PluginBase.PluginItem) sources.get(i)).id.equals(id)) {
                return ((PluginBase.PluginItem) sources.get(i)).bgColor;
            }
        }
        return 0;
    }

    /**
     * The cached list object itself is returned, so a caller that changes it also changes the
     * cache. The list excludes items hidden in the list, keeps items hidden in the menu, and drops
     * items whose isAllowed is false.
     */
    public static List<PluginBase.PluginItem> getOrderedPlugins(boolean forceRebuild) {
        if (!forceRebuild) {
            List list = cachedItems;
            if (list != null) {
                return list;
            }
        }
        // Built in a local list: the loader thread may reset cachedItems meanwhile (loadPlugins).
        List<PluginBase.PluginItem> items = new ArrayList<>();
        for (PluginBase.PluginItem pluginItem : listItems(false, true)) {
            if (pluginItem.isAllowed()) {
                items.add(pluginItem);
            }
        }
        // The list is cached before it is sorted, and the sort works in place on this same object.
        cachedItems = items;
        try {
            String string = AppSettings2.getInstance().getStringPref("plugin_order_info", (String) null);
            if (!TextUtils.isEmpty(string)) {
                // Stored as id@@@order@@@id@@@order...
                String[] split = string.split("@@@");
                HashMap hashMap = new HashMap();
                int maxOrder = 0;
                // The bound keeps split[i + 1] in range, so an unpaired last token is ignored.
                for (int i = 0; i < split.length - 1; i += 2) {
                    int parseInt = Integer.parseInt(split[i + 1]);
                    hashMap.put(split[i], Integer.valueOf(parseInt));
                    if (parseInt > maxOrder) {
                        maxOrder = parseInt;
                    }
                }
                // A QuickAccess item without a stored order gets 0, which puts it ahead of every
                // stored order.
                if (!hashMap.containsKey("QuickAccess")) {
                    hashMap.put("QuickAccess", 0);
                }
                // Items with no stored order are numbered after the largest stored order in their
                // current sequence, so they come last and keep their registry order.
                for (PluginBase.PluginItem pluginItem2 : items) {
                    if (!hashMap.containsKey(pluginItem2.id)) {
                        maxOrder++;
                        hashMap.put(pluginItem2.id, Integer.valueOf(maxOrder));
                    }
                }
                // Collections.sort is stable, so items with equal orders keep their registry
                // order.
                Collections.sort(items, new Comparator<PluginBase.PluginItem>() {
                    @Override
                    public int compare(PluginBase.PluginItem pluginItem, PluginBase.PluginItem pluginItem2) {
                        Integer num = (Integer) hashMap.get(pluginItem.id);
                        Integer num2 = (Integer) hashMap.get(pluginItem.id);
                        if (num == null || num2 == null) {
                            return 0;
                        }
                        return ((Integer) hashMap.get(pluginItem.id)).compareTo((Integer) hashMap.get(pluginItem2.id));
                    }
                });
            }
        } catch (Exception e) {
            // A malformed order number is logged here. The cached list then stays in registry
            // order, unsorted.
            LogUtil.logErrorThrowable("PluginMgr", "PLUGIN_ORDER Exception:" + e.getMessage(), e);
        }
        return items;
    }

    /**
     * Returns -1 when no item matches, while getBgColor returns 0 in that case.
     */
    public static int getIconRes(String id) {
        for (int i = 0; i < sources.size(); i++) {
            if (((PluginBase.PluginItem) sources.get(i)).id.equals(id)) {
                return ((PluginBase.PluginItem) sources.get(i)).iconRes;
            }
        }
        return -1;
    }

    /**
     * Scans from the end, so it returns the last "file" item. Null entries and null ids are
     * skipped.
     */
    public static int indexOfFilePlugin() {
        for (int size = sources.size() - 1; size >= 0; size--) {
            if (sources.get(size) != null && ((PluginBase.PluginItem) sources.get(size)).id != null && ((PluginBase.PluginItem) sources.get(size)).id.equals("file")) {
                return size;
            }
        }
        return -1;
    }

    /**
     * Ignores case, unlike getBgColor, getIconRes and removeItem, and returns the first match.
     */
    public static PluginBase.PluginItem findItem(String id) {
        for (int i = 0; i < sources.size(); i++) {
            if (((PluginBase.PluginItem) sources.get(i)).id.equalsIgnoreCase(id)) {
                return (PluginBase.PluginItem) sources.get(i);
            }
        }
        return null;
    }

    /**
     * The two flags let items marked hiddenInList or hiddenInMenu through. An item must also be
     * enabled or carry one of those hidden flags, must have a non-zero iconRes, and needs either
     * the showAllModules preference or its own hidden flag.
     */
    public static List<PluginBase.PluginItem> listItems(boolean includeHiddenInList, boolean includeHiddenInMenu) {
        ArrayList arrayList = new ArrayList();
        boolean showAllModules = AppSettings2.getInstance().getBoolean("showAllModules", false);
        for (int i = 0; i < sources.size(); i++) {
            PluginBase.PluginItem pluginItem = (PluginBase.PluginItem) sources.get(i);
            if ((includeHiddenInList || !pluginItem.hiddenInList) && (includeHiddenInMenu || !pluginItem.hiddenInMenu)) {
                if ((pluginItem != null && (pluginItem.enabled || pluginItem.hiddenInList || pluginItem.hiddenInMenu)) && pluginItem.iconRes != 0 && (showAllModules || pluginItem.hidden)) {
                    arrayList.add(pluginItem);
                }
            }
        }
        return arrayList;
    }
}

/*
 * Keeps four static Shortcut lists (quick access, workflows, system widgets and bookmarks)
 * persisted together in one BinaryBundle file under the app data directory. load reads all four,
 * checks the stored locale and may rebuild the workflow list from the current plugin items. save
 * writes the non-empty lists plus the current locale, but only after dirty is set. Most mutators
 * edit a list in memory, mark dirty and call save, while createItem turns PluginItem records into
 * the matching Shortcut kind for load, rebuildQuickAccess and upgradeConfig. load and save lock on
 * quickAccessItems.
 */
package app.config;

import app.util2.AndroidVersion;
import android.appwidget.AppWidgetProviderInfo;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.plugin.PluginBase.PluginItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import app.document.DocumentRWUtil;
import app.items.AppItem;
import app.items.BookmarkItem;
import app.items.Shortcut;
import app.items.ShortcutItem;
import app.items.WidgetShortcut;
import app.util2.PathUtils2;
import app.util2.BinaryBundle;
import app.util2.FileUtils;
import app.util2.LocaleUtils;
import app.widget.SysWidgetManager;
import app.widget.WidgetPluginItem;
import bookmark.BookmarkManager;
import workflow.WorkflowManager2;

public abstract class QuickAccessManager {
    /**
     * Also serves as the lock object that load and save use for all four lists.
     */
    public static ArrayList<Shortcut> quickAccessItems = new ArrayList<>();
    public static ArrayList<Shortcut> workflowItems = new ArrayList<>();
    public static ArrayList<Shortcut> sysWidgetItems = new ArrayList<>();
    public static ArrayList<Shortcut> bookmarkItems = new ArrayList<>();
    public static String configPath = PathUtils2.getAppDir() + "/data/quickaccessCfg";
    /**
     * Gate for save: save writes nothing while this is false, and clears it before writing.
     */
    public static boolean dirty = false;
    public static boolean configExists = false;
    public static boolean loaded = false;

    /**
     * Adds or removes the shortcut in quick access and saves at once; removal uses List.remove, so
     * it matches by equals and drops only the first match.
     */
    public static void updateQuickAccess(Shortcut shortcut, boolean add) {
        if (add) {
            quickAccessItems.add(shortcut);
        } else {
            quickAccessItems.remove(shortcut);
        }
        dirty = true;
        save();
    }

    /**
     * Same as updateQuickAccess, but for the workflow list.
     */
    public static void updateWorkflow(Shortcut shortcut, boolean add) {
        if (add) {
            workflowItems.add(shortcut);
        } else {
            workflowItems.remove(shortcut);
        }
        dirty = true;
        save();
    }

    /**
     * Finds the PluginItem by a name built from the shortcut's kind: a ShortcutItem with action 32
     * titled Backup gives Workflow____Backup, action 23 uses the group_____ prefix with the title,
     * and any other action such as 5 gives action____5. A WidgetShortcut uses syswidget____ plus
     * its widget id, an AppItem uses its activity (which createItem fills with the plugin id), and
     * any other type gives null.
     */
    public static PluginItem toAppInfo(Shortcut item) {
        if (item instanceof ShortcutItem) {
            ShortcutItem si = (ShortcutItem) item;
            if (32 == si.action) {
                return FooApp.WebWidgetHelper.findInfoByName("Workflow____" + si.title);
            } else if (23 == si.action) {
                return FooApp.WebWidgetHelper.findInfoByName("group_____" + si.title);
            } else {
                return FooApp.WebWidgetHelper.findInfoByName("action____" + si.action);
            }
        } else if (item instanceof WidgetShortcut) {
            WidgetShortcut si = (WidgetShortcut) item;
            return FooApp.WebWidgetHelper.findInfoByName("syswidget____" + si.widgetId);
        } else if (item instanceof AppItem) {
            AppItem si = (AppItem) item;
            return FooApp.WebWidgetHelper.findInfoByName(si.activity);
        }
        return null;
    }

    /**
     * True only if the list holds a ShortcutItem with action 32 whose title equals name; a null
     * name or list gives false, and other shortcut types are ignored.
     */
    public static boolean containsWorkflow(String name, List<Shortcut> list) {
        if (name == null || list == null)
            return false;
        for (Shortcut i : list) {
            if (i instanceof ShortcutItem) {
                ShortcutItem si = (ShortcutItem) i;
                if (si.action == 32 && name.equals(si.title)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean hasQuickAccess(String name) {
        return containsWorkflow(name, quickAccessItems);
    }

    public static boolean hasWorkflow(String name) {
        return containsWorkflow(name, workflowItems);
    }

    /**
     * Returns true only when already loaded and not forced; a full load, a failed one and the
     * storage-permission refusal all return false. The refusal happens before any list is cleared,
     * so existing contents stay.
     */
    public static boolean load(boolean force) {
        if (loaded && !force)
            return true;

        if (AndroidVersion.isScopedStorage() && !DocumentRWUtil.hasFullStorageAccess())
            return false;

        synchronized (quickAccessItems) {
            // The data directory is created first so configPath has a parent for later writes; a
            // missing file leaves all four lists empty and does not set loaded.
            new File(PathUtils2.getAppDir() + "/data").mkdirs();

            quickAccessItems.clear();
            workflowItems.clear();
            sysWidgetItems.clear();
            bookmarkItems.clear();

            try {
                configExists = new File(configPath).exists();
                if (configExists) {
                    byte[] bf = null;
                    try {
                        bf = FileUtils.readFileBytes(configPath);
                    } catch (Exception e) {
                        e.printStackTrace();
                        configExists = false;
                    }

                    if (bf != null) {
                        BinaryBundle b = BinaryBundle.parse(bf);
                        // Each of the four arrays is optional; a missing key leaves that list
                        // empty rather than failing.
                        BinaryBundle[] content = (BinaryBundle[]) b.get("quickAccessItems", null);
                        if (content != null) {
                            for (int i = 0; i < content.length; i++) {
                                quickAccessItems.add(Shortcut.create(content[i]));
                            }
                        }

                        content = (BinaryBundle[]) b.get("workflowItems", null);
                        if (content != null) {
                            for (int i = 0; i < content.length; i++) {
                                Shortcut it = Shortcut.create(content[i]);
                                workflowItems.add(it);
                            }
                        }

                        content = (BinaryBundle[]) b.get("sysWidgetItems", null);
                        if (content != null) {
                            for (int i = 0; i < content.length; i++) {
                                sysWidgetItems.add(Shortcut.create(content[i]));
                            }
                        }

                        content = (BinaryBundle[]) b.get("bookmarkItems", null);
                        if (content != null) {
                            for (int i = 0; i < content.length; i++) {
                                bookmarkItems.add(Shortcut.create(content[i]));
                            }
                        }

                        // A file without a locale entry defaults to the current locale, so the
                        // language check below is skipped for it.
                        String lang = (String) b.get("locale", LocaleUtils.getLocaleString());
                        boolean saveToFile = false;
                        // Runs only when the saved locale differs from the current one: any
                        // editable quick-access item forces a rewrite, which also stores the new
                        // locale.
                        if (!LocaleUtils.getLocaleString().equals(lang)) {
                            for (int i = 0; i < quickAccessItems.size(); i++) {
                                if (quickAccessItems.get(i).isEditable()) {
                                    saveToFile = true;
                                }
                            }

                            boolean updWorkflow = false;
                            for (Shortcut si : workflowItems) {
                                // Assumes every workflow entry is a ShortcutItem; a single title
                                // that WorkflowManager2 can no longer find triggers a full rebuild
                                // of the workflow list.
                                ShortcutItem sis = (ShortcutItem) si;
                                if (WorkflowManager2.findWorkflow(sis.title) == null) {
                                    updWorkflow = true;
                                    saveToFile = true;
                                    break;
                                }
                            }

                            if (updWorkflow) {
                                // The rebuild keeps plugin items whose id has the Workflow____
                                // prefix and that are shown on home, in the order getSelectedItems
                                // returns them.
                                List<PluginItem> items = FooApp.WebWidgetHelper.getSelectedItems(true, true);
                                List<PluginItem> workflows = new ArrayList<>();
                                for (PluginItem it : items) {
                                    if (it.id.startsWith("Workflow____") && it.isShownOnHome()) {
                                        workflows.add(it);
                                    }
                                }

                                workflowItems.clear();
                                for (PluginItem info : workflows) {
                                    workflowItems.add(createItem(info));
                                }
                            }
                        }

                        if (saveToFile) {
                            // save runs while this thread already holds the quickAccessItems lock,
                            // which Java's reentrant monitors allow; dirty is reset again after
                            // the try.
                            dirty = true;
                            save();
                        }
                    }
                    loaded = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            dirty = false;
        }
        return false;
    }

    /**
     * Repoints every AppItem whose activity equals orgId at newId: it rewrites pkg with the
     * fvpluginpkgname_ prefix and takes the label from the characters of newId after the first
     * twelve. newId must be at least twelve characters long or substring throws, and a null orgId
     * matches nothing.
     */
    public static void renamePlugin(String orgId, String newId) {
        for (Shortcut item : QuickAccessManager.quickAccessItems) {
            if (item instanceof AppItem) {
                AppItem appInfo = (AppItem) item;
                if (orgId != null && orgId.equals(appInfo.activity)) {
                    appInfo.pkg = "fvpluginpkgname_" + newId;
                    appInfo.activity = newId;
                    appInfo.label = newId.substring(12);
                    QuickAccessManager.dirty = true;
                }
            }
        }

        // Saves if anything is dirty, including changes marked before this call.
        if (dirty)
            save();
    }

    /**
     * Like renamePlugin, but takes the id, label, icon resource and background colour all from
     * newId; orgId must not be null, since its id is read.
     */
    public static void replacePlugin(PluginItem orgId, PluginItem newId) {
        for (Shortcut item : QuickAccessManager.quickAccessItems) {
            if (item instanceof AppItem) {
                AppItem appInfo = (AppItem) item;
                if (orgId.id != null && orgId.id.equals(appInfo.activity)) {
                    appInfo.pkg = "fvpluginpkgname_" + newId.id;
                    appInfo.activity = newId.id;
                    appInfo.label = newId.label;
                    appInfo.iconId = newId.iconRes;
                    appInfo.iconBkColor = newId.bgColor;
                    QuickAccessManager.dirty = true;
                }
            }
        }

        if (dirty)
            save();
    }

    /**
     * Deletes every action 32 entry titled name from the quick-access and workflow lists through
     * their iterators, which avoids ConcurrentModificationException, then saves once if dirty.
     */
    public static void removeWorkflow(String name) {
        Iterator<Shortcut> iterator = quickAccessItems.iterator();
        while (iterator.hasNext()) {
            Shortcut info = iterator.next();
            if (info instanceof ShortcutItem) {
                ShortcutItem appInfo = (ShortcutItem) info;
                if (appInfo.action == 32 && appInfo.title.equals(name)) {
                    iterator.remove();
                    dirty = true;
                }
            }
        }

        iterator = workflowItems.iterator();
        while (iterator.hasNext()) {
            Shortcut info = iterator.next();
            if (info instanceof ShortcutItem) {
                ShortcutItem appInfo = (ShortcutItem) info;
                if (appInfo.action == 32 && appInfo.title.equals(name)) {
                    iterator.remove();
                    dirty = true;
                }
            }
        }

        if (dirty)
            save();
    }

    /**
     * Renames every matching action 32 entry in both lists by setting title and arg1 to newname,
     * since createItem keeps those two equal for workflow shortcuts.
     */
    public static void renameWorkflow(String oldname, String newname) {
        for (Shortcut info : quickAccessItems) {
            if (info instanceof ShortcutItem) {
                ShortcutItem appInfo = (ShortcutItem) info;
                if (appInfo.action == 32 && appInfo.title.equals(oldname)) {
                    appInfo.title = appInfo.arg1 = newname;
                    dirty = true;
                }
            }
        }

        for (Shortcut info : workflowItems) {
            if (info instanceof ShortcutItem) {
                ShortcutItem appInfo = (ShortcutItem) info;
                if (appInfo.action == 32 && appInfo.title.equals(oldname)) {
                    appInfo.title = appInfo.arg1 = newname;
                    dirty = true;
                }
            }
        }

        if (dirty)
            save();
    }

    /**
     * Branch order matters. isAction is tested first, so an action item becomes a ShortcutItem
     * with its viewType as action even if its id has the workflow prefix. Widget items come next,
     * then Workflow____ ids, and anything else becomes an AppItem keyed by the plugin id.
     */
    public static Shortcut createItem(PluginItem item) {
        if (item.isAction) {
            ShortcutItem actionShortCutItem = new ShortcutItem();
            int action = item.viewType;
            actionShortCutItem.action = action;
            actionShortCutItem.title = item.label;
            actionShortCutItem.setAction(action);
            return actionShortCutItem;
        } else if (item instanceof WidgetPluginItem) {
            SysWidgetManager sysWidgetMgr = SysWidgetManager.getInstance();
            WidgetPluginItem widgetPluginItem = (WidgetPluginItem) item;
            // Returns null when no widget provider info exists for the id, so callers get a null
            // shortcut in that case.
            AppWidgetProviderInfo appWidgetInfo = sysWidgetMgr.getWidgetInfo(widgetPluginItem.widgetId);
            if (appWidgetInfo == null)
                return null;

            WidgetShortcut wsc = new WidgetShortcut();
            wsc.type = 7;
            wsc.widgetId = widgetPluginItem.widgetId;
            wsc.label = wsc.title = SysWidgetManager.getInstance().getWidgetLabel(appWidgetInfo);
            wsc.pkg = appWidgetInfo.provider.getPackageName();

            wsc.bitmap = SysWidgetManager.getInstance().loadWidgetIcon(appWidgetInfo);
            return wsc;
        } else if (item.id.startsWith("Workflow____")) {
            ShortcutItem actionShortCutItem = new ShortcutItem();
            // Workflow entries use action 32 with title and arg1 set to the label, the form that
            // containsWorkflow, removeWorkflow and renameWorkflow match on.
            actionShortCutItem.action = 32;
            actionShortCutItem.arg1 = actionShortCutItem.title = item.label;
            actionShortCutItem.setAction(item.viewType);
            return actionShortCutItem;
        } else {
            AppItem appInfo = new AppItem();
            // pkg is the fvpluginpkgname_ prefix plus the id, the same form that renamePlugin and
            // replacePlugin rewrite.
            appInfo.pkg = "fvpluginpkgname_" + item.id;
            appInfo.activity = item.id;
            appInfo.label = item.label;
            appInfo.iconId = item.iconRes;
            appInfo.iconBkColor = item.bgColor;

            return appInfo;
        }
    }

    /**
     * Loads if needed, then forces a save when any quick-access item reports isEditable; the local
     * dirty shadows the field and only decides whether to set it.
     */
    public static void refresh() {
        boolean dirty = false;
        load(false);
        for (Shortcut item : quickAccessItems) {
            if (item.isEditable()) {
                dirty = true;
            }
        }

        if (dirty) {
            QuickAccessManager.dirty = true;
            save();
        }
    }

    public static void rebuildQuickAccess() {
        // Rebuilds quick access from favorite plugin items in alpha order, in memory only: it
        // neither sets dirty nor calls save.
        List<PluginItem> items = FooApp.WebWidgetHelper.getSelectedItems(true, true);
        List<PluginItem> favoritesItems = new ArrayList<>();

        for (PluginItem item : items) {
            // resetAlpha runs on every selected item, not just favorites, before the favorite test
            // and the sort read the item.
            item.resetAlpha();
            if (item.isFavorite())
                favoritesItems.add(item);
        }

        java.util.Collections.sort(favoritesItems, new Comparator<PluginItem>() {
            @Override
            public int compare(PluginItem o1, PluginItem o2) {
                // Sorts ascending by alpha: with alphas 3 and 1 this returns 2, so the item with
                // alpha 1 comes first.
                return o1.getAlpha() - o2.getAlpha();
            }
        });

        quickAccessItems.clear();
        for (PluginItem item : favoritesItems) {
            quickAccessItems.add(createItem(item));
        }
    }

    /**
     * Writes each list only when it is non-empty, so load sees a missing key and leaves that list
     * empty; the current locale is always stored for load's language check. A failed write is only
     * logged, and dirty stays false.
     */
    public static void save() {
        synchronized (QuickAccessManager.quickAccessItems) {
            if (!dirty)
                return;

            dirty = false;
            try {
                BinaryBundle bond = new BinaryBundle();
                if (quickAccessItems.size() > 0) {
                    BinaryBundle[] content = new BinaryBundle[quickAccessItems.size()];
                    for (int i = 0; i < quickAccessItems.size(); i++) {
                        content[i] = new BinaryBundle();
                        quickAccessItems.get(i).writeTo(content[i]);
                    }
                    bond.putObjectArray("quickAccessItems", content);
                }

                if (workflowItems.size() > 0) {
                    BinaryBundle[] content = new BinaryBundle[workflowItems.size()];
                    for (int i = 0; i < workflowItems.size(); i++) {
                        content[i] = new BinaryBundle();
                        workflowItems.get(i).writeTo(content[i]);
                    }
                    bond.putObjectArray("workflowItems", content);
                }

                if (sysWidgetItems.size() > 0) {
                    BinaryBundle[] content = new BinaryBundle[sysWidgetItems.size()];
                    for (int i = 0; i < sysWidgetItems.size(); i++) {
                        content[i] = new BinaryBundle();
                        sysWidgetItems.get(i).writeTo(content[i]);
                    }
                    bond.putObjectArray("sysWidgetItems", content);
                }

                if (bookmarkItems.size() > 0) {
                    BinaryBundle[] content = new BinaryBundle[bookmarkItems.size()];
                    for (int i = 0; i < bookmarkItems.size(); i++) {
                        content[i] = new BinaryBundle();
                        bookmarkItems.get(i).writeTo(content[i]);
                    }
                    bond.putObjectArray("bookmarkItems", content);
                }

                bond.putString("locale", LocaleUtils.getLocaleString());

                FileUtils.writeBytesToPath(configPath, bond.toBytes());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * One-time migration that rebuilds all four lists from plugin items and bookmarks. It does
     * nothing before FooApp is initialised or once the home_config_upgraded preference is true,
     * and it sets that preference only after saving.
     */
    public static void upgradeConfig() {
        if (!FooApp.initialized)
            return;

        if (AppSettings2.getInstance().getBoolean("home_config_upgraded", false))
            return;

        load(false);

        List<PluginItem> items = FooApp.WebWidgetHelper.getSelectedItems(true, true);
        List<PluginItem> favoritesItems = new ArrayList<>();
        List<PluginItem> workflows = new ArrayList<>();
        List<WidgetPluginItem> widgetItems = new ArrayList<>();

        // A single pass sorts items into three groups, and one item can land in more than one of
        // them, such as a favorite workflow.
        for (PluginItem item : items) {
            if (item.isFavorite())
                favoritesItems.add(item);

            if (item.id.startsWith("Workflow____") && item.isShownOnHome()) {
                workflows.add(item);
            }

            if (item instanceof WidgetPluginItem) {
                WidgetPluginItem widgetItem = (WidgetPluginItem) item;
                if (widgetItem.isFlagEnabled()) {
                    widgetItems.add(widgetItem);
                }
            }
        }

        java.util.Collections.sort(favoritesItems, new Comparator<PluginItem>() {
            @Override
            public int compare(PluginItem o1, PluginItem o2) {
                return o1.getAlpha() - o2.getAlpha();
            }
        });

        java.util.Collections.sort(workflows, new Comparator<PluginItem>() {
            @Override
            public int compare(PluginItem o1, PluginItem o2) {
                // Workflows sort by ascending order and widgets by ascending flags, each by
                // subtraction like the alpha comparator.
                return o1.order - o2.order;
            }
        });

        java.util.Collections.sort(widgetItems, new Comparator<WidgetPluginItem>() {
            @Override
            public int compare(WidgetPluginItem o1, WidgetPluginItem o2) {
                return o1.getFlags() - o2.getFlags();
            }
        });

        quickAccessItems.clear();
        for (PluginItem item : favoritesItems) {
            quickAccessItems.add(createItem(item));
        }

        workflowItems.clear();
        for (PluginItem item : workflows) {
            workflowItems.add(createItem(item));
        }

        sysWidgetItems.clear();
        for (WidgetPluginItem item : widgetItems) {
            Shortcut wsc = createItem(item);
            // Only the widget entries skip nulls from createItem, which returns null when a
            // widget's provider info is gone.
            if (wsc != null)
                sysWidgetItems.add(wsc);
        }

        bookmarkItems.clear();
        List<app.item.BookmarkItem> bls = BookmarkManager.getInstance().getSortedSelected();
        for (app.item.BookmarkItem bl : bls) {
            // Bookmark groups are skipped; every other selected bookmark is copied into a
            // BookmarkItem with its id, location, type and title.
            if ("bookmarkgrp".equals(bl.getType())) {
                continue;
            }

            BookmarkItem si = new BookmarkItem();
            si.id = bl.bookmarkId;
            si.path = bl.getLocation();
            si.bookmarkType = bl.getType();
            si.title = bl.getTitle();
            bookmarkItems.add(si);
        }

        dirty = true;
        save();
        // The flag is written after save, and loaded is set so that a later load(false) keeps
        // these lists instead of rereading the file.
        AppSettings2.getInstance().setBooleanPref("home_config_upgraded", true);
        loaded = true;
    }
}

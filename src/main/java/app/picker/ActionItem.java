/*
 * Models one entry in an action picker: a root item whose list() builds a flat list of child
 * ActionItems, and the children it produces. list() fills five parallel lists (keys, components,
 * lucky types, display texts, icon infos) in a fixed order: an optional last-app placeholder, the
 * current app, plugin actions with the "luckyset" plugin expanded into variants, then installed
 * apps. It then builds one child per index. The file-item operations here return fixed empty
 * values: no path, size, timestamp or streams. Titles come from displayTitle unless searchMode or
 * networkMode replaces them.
 */
package app.picker;

import android.os.Build;
import app.util2.AndroidVersion;
import app.item.DeleteCallback;
import app.item.FileItem2;
import app.items.AppItem;
import app.items.Shortcut;
import app.sort.ChildItem;
import app.util2.AndroidUtils;
import app.util2.PathUtils2;
import app.util2.AppCache;
import app.util2.ResourceUtil;
import app.util2.ThemeColorMap;
import app.util2.TypedMap;
import app.workflow.WorkflowPlugin;
import app.plugin.action.GroupPlugin;
import homewidget.SysWidgetPlugin;
import torririx.TorriRix;
import keyword.dialog.KeywordPlugin;
import file.filter.FileFilter;

import com.galnono.android.dialog.ChoiceDialog;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.plugin.PluginBase;
import com.galnono.android.plugin.PluginManager;
import com.galnono.android.StoragePaths;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class ActionItem extends FileItem2 implements ChildItem {
    /**
     * Holds the child's lucky type, copied from luckyTypes in list(); it is 0 for everything
     * except the luckyset variants.
     */
    int sortKey;
    String uri;
    String key;
    String component;
    ChoiceDialog.ItemIconInfo choiceInfo;
    /**
     * Set by list() to 1 for a normal child and to 3 for the current-app child at defaultIndex.
     */
    int kind;
    String label;
    String lastPackage;
    String lastClass;
    private String displayTitle;
    boolean hasLastApp;
    Shortcut lastEntry;
    boolean hideTargets;
    boolean showQuickAccess = false;
    boolean includeSystem = false;
    /**
     * Shortcut entries to leave out of list(); only AppItem elements can match, by package,
     * activity and lucky type together.
     */
    List hiddenEntries;
    /**
     * searchMode and networkMode pick which plugins list() shows (their dynamic and touchable
     * flags must equal these) and replace the title in getTitle2.
     */
    boolean searchMode;
    boolean networkMode;
    /**
     * Position of this child in the list() result, returned by getIconRes.
     */
    private int index;
    boolean showPlugins;
    boolean showHidden = true;

    /**
     * Root constructor; the title defaults to the app name joined by the storage separator, and
     * key and component stay null.
     */
    public ActionItem(String uri) {
        this.uri = uri;
        displayTitle = "FV" + StoragePaths.separator + ResourceUtil.getString(R.string.app_plugin_name);
    }

    @Override
    public String getPath2() {
        return null;
    }

    @Override
    public boolean isDirectory2() {
        return false;
    }

    @Override
    public boolean isFlagged() {
        return false;
    }

    @Override
    public long getSize() {
        return 0;
    }

    @Override
    public boolean loadDir() {
        return false;
    }

    @Override
    public boolean reload() {
        return false;
    }

    @Override
    public boolean rename(String newName) {
        return false;
    }

    @Override
    public void setLastModified(long l) {

    }

    /**
     * Child constructor; list() sets key, component and displayTitle again right after calling it.
     */
    public ActionItem(String name, String pkg, String activity) {
        uri = "action://" + pkg;
        setTitle(name);
        key = pkg;
        component = activity;
    }


    /**
     * Returns true only when some AppItem in the list matches all three values; a null or empty
     * list returns false, and non-AppItem elements never match.
     */
    private static boolean containsEntry(List list, String pkg, String activity, int luckyType) {
        if (list == null || list.size() == 0) return false;
        for (Shortcut item : (List<Shortcut>) list) {
            if (item instanceof AppItem && AndroidUtils.objectsEqual(((AppItem) item).pkg, pkg)
                    && AndroidUtils.objectsEqual(((AppItem) item).activity, activity) && ((AppItem) item).luckyType == luckyType)
                return true;
        }
        return false;
    }

    @Override
    public boolean delete3(DeleteCallback listener) {
        return false;
    }

    @Override
    public boolean loadFromCache() {
        return false;
    }

    @Override
    public long getLastModified() {
        return 0;
    }

    @Override
    public String getText() {
        return getTitle2();
    }

    @Override
    public String getTitle() {
        return getTitle2();
    }

    @Override
    public void setTitle(String name) {
        displayTitle = name;
    }

    /**
     * Identity covers displayTitle, key and component joined into one string; uri and the mode
     * flags are not compared.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || !(obj instanceof ActionItem)) return false;
        return (displayTitle + key + component).equals(((ActionItem) obj).displayTitle + ((ActionItem) obj).key + ((ActionItem) obj).component);
    }

    @Override
    public long getChildId() {
        // The int hash of uri plus title, key and component, widened to long.
        return (uri + displayTitle + key + component).hashCode();
    }

    @Override
    public List list(FileFilter filter, TypedMap params) {
        // Builds the children from AppCache apps and PluginManager items; index i in all five
        // parallel lists describes one child, so every branch below adds to each list exactly
        // once.
        ArrayList list = new ArrayList();
        List<AppCache.AppItem> apps = AppCache.search(null, false, null, false, false, false, false);
        List<PluginBase.PluginItem> infos = new ArrayList<>();
        // Plugin filter: workflow keys are always dropped, QuickAccess unless showQuickAccess,
        // widget keys when includeSystem is set, and group keys when showHidden is false.
        for (PluginBase.PluginItem item : PluginManager.listItems(false, includeSystem)) {
            if (WorkflowPlugin.isWorkflowKey(item.id)) continue;
            if (!showQuickAccess && "QuickAccess".equals(item.id)) continue;
            if (includeSystem && SysWidgetPlugin.isWidgetKey(item.id)) continue;
            if (!showHidden && GroupPlugin.isGroupKey(item.id)) continue;
            infos.add(item);
        }

        List<String> pkgNames = new ArrayList<>();
        List<ChoiceDialog.ItemIconInfo> iconInfos = new ArrayList<>();
        ArrayList<String> components = new ArrayList<>();
        ArrayList<Integer> luckyTypes = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();
        // A lastEntry of type 1 is treated as an AppItem by the casts that follow.
        boolean isLastClickApp = lastEntry != null && lastEntry.type == 1;
        int lastIndex = -1;
        int defaultIndex = -1;
        // The placeholder gets a sentinel key and an empty component and always lands at index 0;
        // its text is the open-last-app description.
        if (hasLastApp) {
            labels.add("###FAKE##LAST##APP##PKG###");
            components.add("");
            luckyTypes.add(0);
            pkgNames.add(ResourceUtil.getString(R.string.gesture_open_last_app_desc));
            ChoiceDialog.ItemIconInfo iconInfo = new ChoiceDialog.ItemIconInfo();
            iconInfo.bitmap = ResourceUtil.getBitmap(R.drawable.foo_preapp);
            iconInfo.bitmapFlag = ThemeColorMap.getThemeColor(R.drawable.foo_preapp);

            iconInfos.add(iconInfo);
            if (isLastClickApp && labels.get(labels.size() - 1).equals(((AppItem) lastEntry).pkg)) {
                lastIndex = 0;
            }
        }

        // 添加当前应用
        if (!AndroidUtils.isEmpty(lastPackage)) {
            labels.add(lastPackage);
            components.add(lastClass);
            luckyTypes.add(0);

            ChoiceDialog.ItemIconInfo iconInfo = new ChoiceDialog.ItemIconInfo();
            if (!AndroidUtils.isEmpty(lastClass)) {
                String clsName = lastClass;
                int index = lastClass.lastIndexOf(".");
                if (index >= 0) clsName = lastClass.substring(index + 1);
                pkgNames.add(label + "\n" + ResourceUtil.getString(R.string.current) + ": " + clsName);
                iconInfo.iconPath = lastPackage;
                iconInfo.iconPathExtra = lastClass;
            } else {
                pkgNames.add(label);
                iconInfo.bitmapFlag = ThemeColorMap.getThemeColor(R.drawable.foo_apps);
                iconInfo.bitmap = AndroidUtils.drawableToBitmap(ResourceUtil.getDrawable(R.drawable.foo_apps));
            }
            iconInfos.add(iconInfo);
            // Remembers this index so the final loop gives the child kind 3 and the plain label as
            // its title.
            defaultIndex = iconInfos.size() - 1;
        }

        // 添加动作
        if (showPlugins) {
            // Plugin keys take the form "fvpluginpkgname_" plus the id, and the component is the
            // id itself; a hidden entry is matched with lucky type 0.
            for (int i = 0; i < infos.size(); i++) {
                if (hiddenEntries != null && containsEntry(hiddenEntries, "fvpluginpkgname_" + infos.get(i).id, infos.get(i).id, 0))
                    continue;
                // In the default mode, when both flags are false, only plugins that are neither
                // dynamic nor touchable pass.
                if (searchMode == infos.get(i).dynamic && networkMode == infos.get(i).touchable) {
                    labels.add("fvpluginpkgname_" + infos.get(i).id);
                    components.add(infos.get(i).id);
                    luckyTypes.add(0);
                    pkgNames.add(infos.get(i).label);
                    ChoiceDialog.ItemIconInfo iconInfo = new ChoiceDialog.ItemIconInfo();
                    if (infos.get(i).id.startsWith("keywords____"))
                        iconInfo.bitmap = KeywordPlugin.loadKeywordIcon(infos.get(i).id);
                    // Keyword plugins try their own icon first; any plugin still without a bitmap
                    // falls back to its iconRes.
                    if (iconInfo.bitmap == null)
                        iconInfo.bitmap = ResourceUtil.getBitmap(infos.get(i).iconRes);
                    iconInfo.bitmapFlag = infos.get(i).bgColor;
                    iconInfo.resId = infos.get(i).iconRes;

                    iconInfos.add(iconInfo);
                    if (isLastClickApp && lastIndex == -1 && AndroidUtils.objectsEqual(((AppItem) lastEntry).pkg, labels.get(labels.size() - 1)) && AndroidUtils.objectsEqual(((AppItem) lastEntry).activity, components.get(components.size() - 1)) && ((AppItem) lastEntry).luckyType == 0) {
                        lastIndex = iconInfos.size() - 1;
                    }

                    // After the base luckyset entry, one variant is added per type in the order 7,
                    // 1, 6, 5, 2, 3, with type 7 only on Lollipop and later. Each variant copies
                    // the last key and component, so all of them share the base entry's key and
                    // differ only by lucky type; each can be hidden on its own.
                    if (infos.get(i).id.equals("luckyset")) {
                        ArrayList<Integer> luckyTypeList = new ArrayList<>();
                        if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.LOLLIPOP)
                            luckyTypeList.add(7);
                        luckyTypeList.add(1);
                        luckyTypeList.add(6);
                        luckyTypeList.add(5);
                        luckyTypeList.add(2);
                        luckyTypeList.add(3);
                        for (int j = 0; j < luckyTypeList.size(); j++) {
                            if (hiddenEntries != null && containsEntry(hiddenEntries, labels.get(labels.size() - 1), components.get(components.size() - 1), luckyTypeList.get(j)))
                                continue;
                            labels.add(labels.get(labels.size() - 1));
                            components.add(components.get(components.size() - 1));
                            luckyTypes.add(luckyTypeList.get(j));
                            ChoiceDialog.ItemIconInfo luckyIconInfo = new ChoiceDialog.ItemIconInfo();
                            luckyIconInfo.bitmap = ResourceUtil.getBitmap(TorriRix.iconForType(luckyTypeList.get(j)));
                            // Variants use a fixed light grey background instead of the plugin's
                            // bgColor.
                            luckyIconInfo.bitmapFlag = 0xFFE4E4E4;
                            luckyIconInfo.resId = TorriRix.iconForType(luckyTypeList.get(j));
                            pkgNames.add(infos.get(i).label + " - " + TorriRix.pluginNameForType(luckyTypeList.get(j)));
                            iconInfos.add(luckyIconInfo);

                            if (isLastClickApp && lastIndex == -1 && AndroidUtils.objectsEqual(((AppItem) lastEntry).pkg, labels.get(labels.size() - 1)) && AndroidUtils.objectsEqual(((AppItem) lastEntry).activity, components.get(components.size() - 1)) && ((AppItem) lastEntry).luckyType == luckyTypeList.get(j)) {
                                lastIndex = iconInfos.size() - 1;
                            }
                        }
                    }
                }
            }
        }


        // 添加应用
        for (int i = 0; !hideTargets && i < apps.size(); i++) {
            if (hiddenEntries != null && containsEntry(hiddenEntries, apps.get(i).packageName, apps.get(i).activityName, 0))
                continue;
            pkgNames.add(apps.get(i).label);
            ChoiceDialog.ItemIconInfo iconInfo = new ChoiceDialog.ItemIconInfo();
            iconInfo.iconPath = apps.get(i).packageName;
            iconInfo.iconPathExtra = apps.get(i).activityName;
            iconInfos.add(iconInfo);
            labels.add(iconInfo.iconPath);
            components.add(iconInfo.iconPathExtra);
            luckyTypes.add(0);
            if (isLastClickApp && lastIndex == -1 && AndroidUtils.objectsEqual(((AppItem) lastEntry).pkg, iconInfo.iconPath) && AndroidUtils.objectsEqual(((AppItem) lastEntry).activity, iconInfo.iconPathExtra)) {
                lastIndex = iconInfos.size() - 1;
            }
        }

        // When there is no current app, defaultIndex stays -1 and no child gets kind 3.
        for (int i = 0; i < pkgNames.size(); i++) {
            ActionItem newItem = new ActionItem(pkgNames.get(i), labels.get(i), components.get(i));
            newItem.kind = 1;
            if (i == defaultIndex) newItem.kind = 3;
            newItem.key = labels.get(i);
            newItem.component = components.get(i);
            newItem.displayTitle = pkgNames.get(i);
            if (i == defaultIndex && !AndroidUtils.isEmpty(label)) {
                newItem.displayTitle = label;
            }

            newItem.sortKey = luckyTypes.get(i);
            newItem.choiceInfo = iconInfos.get(i);
            newItem.index = i;
            list.add(newItem);
        }

        return list;
    }

    @Override
    public boolean loadMetadata() {
        return false;
    }

    @Override
    public String getIdentifier() {
        return getLocation();
    }

    @Override
    public long getTimestamp() {
        return 0;
    }

    @Override
    public int getIconRes() {
        // Returns the list position, not a drawable resource.
        return index;
    }


    @Override
    public String toUrl() {
        return getLocation();
    }

    @Override
    public InputStream openInputStream3(TypedMap params) {
        return null;
    }

    @Override
    public long getModifiedTime() {
        return 0;
    }

    @Override
    public String getExtraData() {
        return null;
    }

    @Override
    public String getTitle2() {
        // searchMode wins over networkMode; the stored displayTitle is used only when neither is
        // set.
        if (searchMode) return ResourceUtil.getString(R.string.search_keywords);
        if (networkMode) return ResourceUtil.getString(R.string.network);
        return displayTitle;
    }

    @Override
    public OutputStream openOutputStream2(TypedMap params) {
        return null;
    }

    @Override
    public String getLocation() {
        return uri;
    }
}

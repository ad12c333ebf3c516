/*
 * Builds search and share actions from text containing a search, share or send word anywhere in
 * it. Text before that word names a target. Apps that accept a plain-text share are matched by
 * label or pinyin, and search engines matched by name are added unless an app with an overlapping
 * name was already found. Without a target, one plain query action results. execute either sends a
 * share intent to the chosen app activity or passes the query and engine to the main UI listener.
 */
package app.action;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.galnono.android.FooApp;

import java.util.ArrayList;
import java.util.List;

import app.search3.SearchEngine;
import app.search3.SearchEngineItem;
import app.search3.SearchManager;
import app.util2.AppCache;
import app.util2.AppCache.AppItem;
import app.util2.AppCache.PreferEntry;
import app.util2.ArrayUtils;
import app.util2.ImageUtils;
import app.util2.LocaleUtils;
import app.util2.OnOpenFileChooserListener;
import app.util2.PackageUtils;
import app.util2.ResourceUtil;
import app.util2.ShareUtils;
import app.util2.StringResources;
import app.util2.ViewDimens;
import com.galnono.android.galnono.fvvideoplayer.R;

public class ActionSearch extends TagAction {
    private static List<String> searchPrefixes = new ArrayList();
    private String className;
    private String iconPackage;
    private Intent intent;
    private String label;
    private String query;
    private SearchEngine searchResult = null;

    static {
        searchPrefixes.add(ResourceUtil.getString(StringResources.action_search).toLowerCase());
        searchPrefixes.add(ResourceUtil.getString(StringResources.action_share).toLowerCase());
        searchPrefixes.add(ResourceUtil.getString(StringResources.action_send).toLowerCase());
    }

    public ActionSearch(String text) {
        this.query = text;
    }

    /**
     * Unlike the open and close verbs, these words may appear anywhere in the text. The first
     * listed word present wins.
     */
    private static String findPrefix(String text) {
        String lc = text.toLowerCase();
        for (String s : searchPrefixes) {
            if (lc.contains(s)) {
                return s;
            }
        }
        return null;
    }

    public static String getHint() {
        String hint = ResourceUtil.getString(StringResources.action_search) + "xxx";
        if (LocaleUtils.isChineseLocale()) {
            hint = "(淘宝、京东...)" + hint;
        }
        return "\"" + hint + "\"";
    }

    public static List<ActionSearch> parseSearch(String text) {
        List<ActionSearch> items = new ArrayList();
        if (text == null) {
            // A null text yields a single action with a null query.
            items.add(new ActionSearch(text));
            return items;
        }
        String actionStr = findPrefix(text);
        if (actionStr == null) {
            return items;
        }
        // pos is never -1 here, because findPrefix checked contains on the same lowercased text.
        // The query keeps any leading space. For example, with a prefix "search", "maps search
        // cafe" gives pos 5, query " cafe" and app name "maps".
        int pos = text.toLowerCase().indexOf(actionStr);
        String query = text.substring(actionStr.length() + pos);
        String appname;
        // A verb at the very start leaves no target name, so only a plain query action is
        // returned.
        if (pos <= 0) {
            items.add(new ActionSearch(query));
            return items;
        }
        appname = text.substring(0, pos);
        appname = ArrayUtils.removeChars(appname, "").trim();
        final Intent intent = ShareUtils.buildTextIntent(query, null);
        List<AppItem> appItems = AppCache.queryIntent(FooApp.context, intent, 0);
        String listPinyin;
        if (LocaleUtils.isChineseLocale()) {
            // Pinyin of the requested name is used only in a Chinese locale. Elsewhere it is null,
            // which disables every pinyin comparison below.
            listPinyin = OnOpenFileChooserListener.toPinyin(appname).pinyin;
        } else {
            listPinyin = null;
        }
        for (AppItem item : appItems) {
            // true when the installed app name equals the activity label (or on lookup failure)
            boolean sn = true;
            String appLabel = null;
            String pinyin = null;
            try {
                appLabel = PackageUtils.getAppName(item.packageName).toLowerCase();
                sn = appLabel.equals(item.lowerLabel);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // When the installed name differs from the activity label, the installed name and its
            // pinyin are tried as extra matches. If the requested name's pinyin equals the one
            // literal checked, sn is forced true, so only the activity label and the item's stored
            // pinyin are compared.
            if (!sn && listPinyin != null) {
                try {
                    pinyin = OnOpenFileChooserListener.toPinyin(appLabel).pinyin;
                    if (listPinyin.equalsIgnoreCase("taobao")) {
                        sn = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // A match needs an exported activity. Containment of the requested name in the
            // lowercased labels is checked first, then exact pinyin equality.
            if ((item.lowerLabel.contains(appname.toLowerCase()) || (!sn && appLabel.contains(appname.toLowerCase()))) && item.exported) {
                items.add(new ActionSearch(item.label, item.packageName, item.activityName, query));
            } else if (((listPinyin != null && item.pinyin != null && listPinyin.toLowerCase().equalsIgnoreCase(item.pinyin.toLowerCase())) || (!sn && pinyin != null && listPinyin.toLowerCase().equals(pinyin))) && item.exported) {
                items.add(new ActionSearch(item.label, item.packageName, item.activityName, query));
            }
        }
        try {
            // An engine is skipped when its name and an already found label contain one another in
            // either direction, ignoring case. Any failure here keeps the app results already
            // collected.
            for (SearchEngine engine : (List<SearchEngine>) SearchManager.getInstance().findEnginesByName(appname, false)) {
                boolean find = false;
                for (TagAction a : items) {
                    if (a.getLabel().toLowerCase().contains(engine.getName().toLowerCase()) || engine.getName().toLowerCase().contains(a.getLabel().toLowerCase())) {
                        find = true;
                    }
                }
                if (!find) {
                    items.add(new ActionSearch(engine, query));
                }
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        return items;
    }

    public ActionSearch(SearchEngine result, String text) {
        this.query = text;
        this.searchResult = result;
    }

    /**
     * App-targeted action. setPackage limits the share intent to this package, and className
     * selects the activity through the prefer entry built in execute.
     */
    public ActionSearch(String label2, String pkg, String className2, String text) {
        this.label = label2;
        this.iconPackage = pkg;
        this.className = className2;
        this.query = text;
        this.intent = ShareUtils.buildTextIntent(text, null);
        this.intent.setPackage(pkg);
    }

    @Override
    public boolean execute() {
        if (this.intent != null) {
            PreferEntry entry = new PreferEntry("N", this.iconPackage, this.className, null, null);
            FooApp.WebWidgetHelper.handleShareIntent(this.intent, entry, null, true, null);
        } else {
            FooApp.mainUiListener.sendString(this.query, this.searchResult);
        }
        return true;
    }

    @Override
    public String getLabel() {
        // Falls back from the app label to the engine name, then to the raw query.
        if (this.label != null) {
            return this.label;
        }
        if (this.searchResult != null) {
            return this.searchResult.getName();
        }
        return this.query;
    }

    @Override
    public Drawable getIcon() {
        if (this.iconPackage != null) {
            return PackageUtils.getAppIcon(FooApp.context, this.iconPackage, null);
        }
        Bitmap bitmap;
        if (this.searchResult == null) {
            return null;
        }
        // Every engine passed in must be a SearchEngineItem, otherwise this cast throws outside
        // the try.
        SearchEngineItem engineItem = (SearchEngineItem) this.searchResult;
        // An engine keyed by a package that AppCache has, and that has a suggestion URL, shows
        // that package's icon. Otherwise it uses the engine's own icon, or a generated ring with
        // the first letter of the engine name in the engine's colour.
        if (engineItem.key == null || engineItem.suggestionUrl == null || !AppCache.hasPackage(engineItem.key)) {
            try {
                bitmap = SearchManager.getInstance().getEngineIcon(this.searchResult);
                if (bitmap == null) {
                    bitmap = ImageUtils.createRingIcon(ViewDimens.dpToPx(20), ResourceUtil.getColor2(R.color.search_engine_ic_bg), ResourceUtil.getColor2(R.color.search_engine_ic_bg), -7829368, 1);
                    String engineName = this.searchResult.getName();
                    bitmap = ImageUtils.drawText(bitmap, engineName.substring(0, 1), ViewDimens.dpToPx(14), this.searchResult.getColor());
                }
                return new BitmapDrawable(FooApp.context.getResources(), bitmap);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return PackageUtils.getAppIcon(FooApp.context, engineItem.key, null);
    }
}

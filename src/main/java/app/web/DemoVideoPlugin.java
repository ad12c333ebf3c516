/*
 * Supplies the demo video URL for the user's country from a table keyed by locale id, and opens it
 * in a hidden web plugin. The table is built lazily from a cached JSON config in the app data
 * directory. parseDemoConfig reparses that config and rewrites the file, and both loaders put in
 * two built-in addresses when the table ends up empty. getPluginInfo builds one static PluginItem
 * that all instances share and refreshes only its label on each call.
 */
package app.web;

import android.content.Context;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.galnono.android.FooApp;
import com.galnono.android.plugin.HomeViewPlugin;
import com.galnono.android.plugin.PluginBase.PluginItem;
import com.galnono.android.plugin.PluginContent;

import java.io.File;
import java.util.Map;

import app.util2.FileUtils;
import app.util2.LocaleUtils;
import app.util2.PathUtils2;
import app.util2.ThemeColorMap;
import app.util2.TypedMap;


import json.JsonArray;
import parser.Parser;
import com.galnono.android.galnono.fvvideoplayer.R;

public class DemoVideoPlugin extends WebPlugin {
    /**
     * Cache of the last config that parsed fully.
     */
    private static final String demoVideoPath = PathUtils2.getAppDir() + "/data/demoVideos";
    /**
     * Version of the loaded config; a config below 2 is rejected and its cache file deleted.
     */
    private static int demoVersion = 2;
    /**
     * Locale id mapped to URL, shared statically and null until the first load.
     */
    private static SparseArray demoAddresses = null;

    public static String getDemoUrl() {
        if (demoAddresses == null)
            loadDemoAddresses();
        String lang = LocaleUtils.getCountry();
        // Converts the country to a locale id; a country without an entry gets the fixed fallback
        // URL below.
        String url = (String) demoAddresses.get(LocaleUtils.getLocaleId(lang));
        if (url == null)
            url = "https://www.youtube.com/watch?v=z9NS3KIE_yI";
        return url;
    }

    public static int getDemoVersion() {
        if (demoAddresses == null)
            loadDemoAddresses();
        return demoVersion;
    }

    private static void loadDemoAddresses() {
        try {
            if (demoAddresses == null)
                demoAddresses = new SparseArray();
            File f = new File(demoVideoPath);
            // The table is cleared only when a cache file exists to replace it.
            if (f.exists()) {
                demoAddresses.clear();
                parseDemoConfig(FileUtils.readFileText(f), false);
            }
        } catch (Exception e) {

        } finally {
            // An empty table, e.g. from a missing file or a failed parse, gets the two built-in
            // entries.
            if (demoAddresses.size() == 0) {
                demoAddresses.put(LocaleUtils.getLocaleId("en"), "https://www.youtube.com/watch?v=z9NS3KIE_yI");
                demoAddresses.put(LocaleUtils.getLocaleId("cn"), "http://v.youku.com/v_show/id_XMTU0NTMyMTEzMg");
            }
        }
    }

    public static void parseDemoConfig(String config, boolean download) {
        try {
            if (demoAddresses == null)
                demoAddresses = new SparseArray();
            // Cleared before parsing, so a config that fails partway leaves only the entries read
            // so far, or the defaults if there are none.
            demoAddresses.clear();
            Parser parser = new Parser();
            Map root = (Map) parser.parseString(config);
            // A missing version reads as 0 and is handled like an old config.
            demoVersion = TypedMap.getIntFrom(root, "version", 0);
            if (demoVersion < 2) {
                // The finally block still runs after this return; the table was cleared, so e.g.
                // version 1 leaves demoVersion at 1, no file and only the two defaults.
                new File(demoVideoPath).delete();
                return;
            }
            JsonArray array = (JsonArray) root.get("address");
            // Each element must be a map with lang and url; a missing array or a bad element
            // throws and ends up in the catch below.
            for (Map jobj : (Iterable<Map>) array) {
                String lang = (String) jobj.get("lang");
                String url = (String) jobj.get("url");
                demoAddresses.put(LocaleUtils.getLocaleId(lang), url);
            }
            // Written only after every entry has parsed, so a malformed config never replaces the
            // cached file.
            FileUtils.writeStringWithCharsetName(new File(demoVideoPath), config, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (demoAddresses.size() == 0) {
                demoAddresses.put(LocaleUtils.getLocaleId("en"), "https://www.youtube.com/watch?v=z9NS3KIE_yI");
                demoAddresses.put(LocaleUtils.getLocaleId("cn"), "http://v.youku.com/v_show/id_XMTU0NTMyMTEzMg");
            }
        }
    }

    private static PluginItem demoItem = null;
    private static HomeViewPlugin demoView = null;

    public DemoVideoPlugin(Context context) {
        super(context);
    }

    public static PluginItem getPluginInfo(Context context) {

        // Built once; later calls only refresh the label, which follows the given context's
        // current strings.
        if (demoItem == null) {
            demoItem = new PluginItem();
            demoItem.id = "demovideo";
            demoItem.hidden = true;
            demoItem.iconRes = R.drawable.home_show;
            demoItem.bgColor = ThemeColorMap.getThemeColor(demoItem.iconRes);
            // Also makes sure the address table is filled when the item is first built.
            loadDemoAddresses();
        }
        demoItem.label = context.getString(app.talretro.StringIds.demo);
        return demoItem;
    }

    @Override
    public int openWithArgs(TypedMap extra) {
        // Ignores the extra map and loads the locale's demo URL directly.
        ensureViewCreated();
        webWidget.loadUrl(getDemoUrl());
        return 0;
    }

    @Override
    public PluginContent createPluginView(ViewGroup parentView) {
        HomeViewPlugin view = new HomeViewPlugin();
        view.setParentView(parentView);
        return view;
    }

    @Override
    public PluginItem getItemInfo() {
        return getPluginInfo(FooApp.context);
    }
}

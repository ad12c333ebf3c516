/*
 * Loads the search engine catalogue from a JSON file in the app's data directory into shared,
 * insertion-ordered maps for web, image and translate engines, plus engine groups and
 * default-engine candidates. On first use, when the file is missing or unreadable, or when its
 * version is below 52, the bundled asset is copied in. User-added engines are loaded from
 * SearchEngineStore after the bundled ones. The rest of the class serves lookups and defaults from
 * those maps, builds the selection dialogs, caches icons, and keeps usage counts and favourites in
 * string preferences.
 */
package app.search3;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.dialog.BaseDialog;
import com.galnono.android.dialog.GridListDialog;
import com.galnono.android.dialog.GroupExpandableListDialog;
import com.galnono.android.fooclasses.MenuImageView;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.model.TaskContext;
import app.util2.AndroidUtils;
import app.util2.ArrayUtils;
import app.util2.FileUtils;
import app.util2.ImageUtils;
import app.util2.LocaleUtils;
import app.util2.LogUtil;
import app.util2.PackageUtils;
import app.util2.PathUtils2;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import app.util2.TypedMap;
import app.util2.AppCache;
import app.imagesearch.AmazonSearch;
import app.imagesearch.BaiduSearch;
import app.imagesearch.GoogleLensSearch;
import app.imagesearch.IqdbSearch;
import app.imagesearch.SauceNaoSearch;
import app.imagesearch.SogouImageSearch;
import app.imagesearch.TinEyeImageSearch;
import app.translate.BaiduTranslateEngine;
import app.translate.BingTranslateEngine;
import app.translate.ChatGptTranslateEngine;
import app.translate.DeepLTranslateEngine;
import app.translate.EudicDictEngine;
import app.translate.GoogleTranslateEngine;
import app.translate.TranslateEngine;
import app.translate.YandexTranslator;
import app.translate.YoudaoFanyiguanTranslator;
import app.translate.YoudaoTranslator;
import app.config.SearchEngineStore;
import app.realtime.search.RealTimeSearchEngine;
import json.JsonArray;
import parser.Parser;
import com.galnono.android.galnono.fvvideoplayer.R;

/**
 * Manages the built in web, image and translate search engines loaded from the searchEngines file,
 * as well as user added search engines.
 */
public class SearchManager {

    /**
     * Callback fired once a dialog closes with an engine picked; every chooser below dismisses its
     * dialog before calling it.
     */
    public interface EngineSelectListener {
        void onEngineSelected(SearchEngine engine);
    }

    /**
     * Path of the cached catalogue JSON; loadEngines reads it, writeDefaultEngines seeds it from
     * the asset, and saveEngines replaces it.
     */
    private static final String enginesPath = PathUtils2.getAppDir() + File.separator + "data" + File.separator
            + "searchEngines";
    /**
     * Folder holding per-engine PNG icons, named by raw engine name (see iconPath).
     */
    private static final String iconDir = PathUtils2.getAppDir() + File.separator + "data" + File.separator
            + "searchEngineIcons";

    /**
     * Lazily created singleton; the engine maps below are static, so they are shared by every
     * caller and are refilled in place by each parseEngines call.
     */
    private static SearchManager instance = null;
    /**
     * Web engines keyed by raw name; LinkedHashMap keeps JSON order, so dialogs and host matching
     * follow the order of the file.
     */
    private static Map engineMap = null;
    private static Map imageEngineMap = null;
    private static Map translateEngineMap = null;

    /**
     * A group from the JSON "engines" array: key is matched against each engine's category, and
     * name is shown localized as the dialog group title.
     */
    public class EngineGroup {
        LocaleValueMap name;
        public String key;
    }

    /**
     * Group order is kept as parsed; getGroupNames and getGroupKeys produce parallel lists from
     * it, so index i in one matches index i in the other.
     */
    private static ArrayList engineGroups = new ArrayList<>();
    /**
     * Engines named in the JSON "defaults" array, in file order; getDefaultEngineKey scans them
     * for the first one reporting isDefault.
     */
    private static ArrayList defaultEngines = new ArrayList<>();

    /**
     * printf-style templates with one %s for the query; formatSearchUrl picks one by locale, and
     * parseEngines may replace them from "phoneSearchUrls".
     */
    public String cnSearchUrl = "http://m.114best.com/dh/114.aspx?w=%s";
    public String worldSearchUrl = "http://www.yellowpages.com/search?search_terms=%s";

    /**
     * Raw engine name to number of uses; filled from the "txt_engine_usage" preference and written
     * back only by saveUsageCounts.
     */
    private Map usageCounts = null;
    private int version = 0;
    private boolean longClickHintShown = false;

    /**
     * Decoded icon bitmaps by raw name; created only once the first icon file is found (see
     * loadIcon).
     */
    HashMap iconCache = null;
    /**
     * App-launcher icons used for engines that open an installed app, cached by raw engine name.
     */
    HashMap openWithIconCache = null;

    /**
     * Raw names of favourite engines, in the order they were added; persisted to
     * "txt_engine_favorite".
     */
    private List favorites;

    /**
     * SearchEngineStore.load runs before construction so the user engines it holds are present
     * when parseEngines appends them. The null check is not synchronized.
     */
    public static SearchManager getInstance() {
        if (instance == null) {
            SearchEngineStore.load();
            instance = new SearchManager();
        }
        return instance;
    }

    /**
     * Parses the catalogue first, then restores usage counts and favourites from preferences.
     * Neither list depends on the engine maps, so names that are no longer in the catalogue stay
     * stored.
     */
    private SearchManager() {
        loadEngines();

        if (usageCounts == null) {
            usageCounts = new HashMap<>();
            try {
                // Stored as "name@#count" pairs joined by "###"; for example "A@#3###B@#1"
                // restores A to 3 and B to 1. An entry without "@#" or with a non-numeric count
                // throws, which stops the loop but keeps the pairs already read.
                String usage = AppSettings2.getInstance().getStringPref("txt_engine_usage", "");
                if (!TextUtils.isEmpty(usage)) {
                    for (String u : usage.split("###")) {
                        String[] entry = u.split("@#");
                        usageCounts.put(entry[0], Integer.parseInt(entry[1]));
                    }
                }
            } catch (Exception e) {
                LogUtil.logErrorThrowable("SearchMgr", "SearchMgr -> SearchMgr() " + e.getMessage(), e);
            }
        }

        if (favorites == null) {
            favorites = new ArrayList<>();

            try {
                String favoriteEngines = AppSettings2.getInstance().getStringPref("txt_engine_favorite", "");
                if (!TextUtils.isEmpty(favoriteEngines)) {
                    // Pieces that are blank after trimming are skipped, including the empty pieces
                    // left by the doubled "###" that setFavorite writes between names.
                    for (String u : favoriteEngines.split("###")) {
                        if (!TextUtils.isEmpty(u.trim()))
                            favorites.add(u.trim());
                    }
                }
            } catch (Exception e) {
                LogUtil.logErrorThrowable("SearchMgr",
                        "SearchMgr -> SearchMgr()->init favoriteList " + e.getMessage(), e);
            }
        }
    }

    /**
     * Falls back to the asset text when the file is absent or reading it throws; in both cases the
     * asset is also written to disk for next time.
     */
    private void loadEngines() {
        ensureDirs();
        File fd = new File(enginesPath);
        String json;
        if (!fd.exists()) {
            json = writeDefaultEngines(fd);
        } else {
            try {
                json = FileUtils.readFileText(fd);
            } catch (Exception e) {
                json = writeDefaultEngines(fd);
            }
        }
        parseEngines(json);
    }

    /**
     * Returns true only when the whole catalogue is read; any exception deletes the cache file so
     * the next load reseeds it from the asset, and returns false. The finally block runs on both
     * paths and fills an empty image or translate map with built-in engines, so those maps are
     * never left empty.
     */
    private boolean parseEngines(String json) {
        try {
            Map parsedEngines = (Map) new Parser().parseString(json);
            version = TypedMap.getIntFrom(parsedEngines, "version", 0);
            // Catalogues below version 52 are replaced by the bundled asset, and the asset is
            // parsed in their place; version keeps the old number that was read.
            if (version < 52) {
                json = writeDefaultEngines(new File(enginesPath));
                parsedEngines = (Map) new Parser().parseString(json);
            }

            // Maps are cleared rather than replaced, so references already handed out to these
            // static maps see the new content.
            if (engineMap != null)
                engineMap.clear();
            else
                engineMap = new LinkedHashMap<>();

            if (imageEngineMap != null)
                imageEngineMap.clear();
            else
                imageEngineMap = new LinkedHashMap<>();

            if (translateEngineMap != null)
                translateEngineMap.clear();
            else
                translateEngineMap = new LinkedHashMap<>();

            if (engineGroups != null)
                engineGroups.clear();

            if (defaultEngines != null)
                defaultEngines.clear();

            JsonArray engineGroupList = (JsonArray) parsedEngines.get("engines");
            for (Object groupObj : engineGroupList) {
                Map engineGroup = (Map) groupObj;

                SearchManager.EngineGroup group = new SearchManager.EngineGroup();
                group.key = (String) engineGroup.get("key");
                group.name = new LocaleValueMap((String) engineGroup.get("name"));
                engineGroups.add(group);

                JsonArray engines = (JsonArray) engineGroup.get("engines");
                for (Object engine1 : engines) {
                    Map engine = (Map) engine1;
                    SearchEngineItem item = new SearchEngineItem();
                    // The JSON "key" becomes the engine's name, and the JSON "package" below
                    // becomes item.key; getEnabledEngines and getEngineIcon use that package key
                    // to check for and draw the installed app.
                    item.name = (String) engine.get("key");
                    item.urlTemplate = (String) engine.get("url");
                    item.localUrlTemplate = (String) engine.get("url_ua_pc");
                    item.defaultQuery = (String) engine.get("home");
                    item.queryParamName = (String) engine.get("keyword");

                    // The "wechat" entry is dropped entirely unless the app flag enables it, so it
                    // never reaches engineMap or RealTimeSearchEngine.
                    if (!FooApp.wechatEnabled && item.name.equals("wechat")) {
                        continue;
                    }

                    if (engine.containsKey("meta")) {
                        item.alias = (String) engine.get("meta");
                        // For the "wechat" entry, its "meta" value is mirrored into the
                        // "wechat_search_ids" preference, and written only when it differs from
                        // what is stored.
                        if (item.name.equals("wechat")) {
                            String wechatids = AppSettings2.getInstance().getStringPref("wechat_search_ids", "");
                            if (!item.alias.equals(wechatids)) {
                                AppSettings2.getInstance().setStringPref("wechat_search_ids", item.alias);
                            }
                        }
                    }

                    if (engine.containsKey("package"))
                        item.key = (String) engine.get("package");

                    if (engine.containsKey("native")) {
                        Map nativeMap = (Map) engine.get("native");
                        // The native "uri" is kept in suggestionUrl; getEnabledEngines and
                        // getEngineIcon treat a package plus this uri as an app-opening engine.
                        item.suggestionUrl = (String) nativeMap.get("uri");
                    }

                    item.nameMap = new LocaleValueMap((String) engine.get("name"));
                    try {
                        // Colour is a hex string without alpha; "336699" parses to 0x336699, and
                        // showEngineIcon later ORs in 0xff000000 to make it opaque. A missing or
                        // malformed value leaves the field at its default.
                        item.color = Integer.parseInt((String) engine.get("color"), 16);
                    } catch (Exception ignored) {
                    }

                    // "location" adds a LocaleCondition to anyConditions and "minVersion" adds a
                    // VersionGate to allConditions; either key may be absent.
                    Map condition = (Map) engine.get("condition");
                    if (condition != null) {
                        String location = (String) condition.get("location");
                        if (!AndroidUtils.isEmpty(location)) {
                            item.anyConditions.add(new LocaleCondition(location));
                        }

                        if (condition.containsKey("minVersion")) {
                            String minVersion = (String) condition.get("minVersion");
                            item.allConditions.add(new VersionGate(minVersion));
                        }
                    }

                    // save post_data into suggestTemplate
                    if (engine.containsKey("post_data"))
                        item.suggestTemplate = (String) engine.get("post_data");

                    // Entries in the "application" group also get a PropertyCondition built from
                    // their package key, added to allConditions.
                    if ("application".equals(group.key)) {
                        item.allConditions.add(new PropertyCondition(item.key));
                    }
                    item.category = group.key;
                    // Added under its raw name; an engine parsed later with the same raw name
                    // replaces the earlier one but keeps the earlier position in the
                    // LinkedHashMap.
                    addEngine(item);

                    if (engine.containsKey("cssQuery")) {
                        // Each web engine is also registered with RealTimeSearchEngine under its
                        // name, together with its optional "cssQuery" setting.
                        RealTimeSearchEngine.putSetting(item.name, (String) engine.get("cssQuery"));
                    }
                    RealTimeSearchEngine.putProvider(item.name, item.nameMap);
                }
            }

            // Each default entry names an engine key from engineMap. Its condition becomes a
            // LocaleCondition when "location" is set, otherwise a ManufacturerCondition when
            // "manufacturer" is set, otherwise a checker that always matches.
            JsonArray defaults = (JsonArray) parsedEngines.get("defaults");
            for (Object defaultObj : defaults) {
                Map defaultItem = (Map) defaultObj;
                String engine = (String) defaultItem.get("engine");
                SearchEngineItem engineItem = (SearchEngineItem) engineMap.get(engine);

                String localeOnly = (String) defaultItem.get("location");
                defaultEngines.add(engineItem);
                if (!AndroidUtils.isEmpty(localeOnly)) {
                    engineItem.condition = new LocaleCondition(localeOnly);
                } else {
                    String manufacturer = (String) defaultItem.get("manufacturer");
                    if (!AndroidUtils.isEmpty(manufacturer)) {
                        engineItem.condition = new ManufacturerCondition(manufacturer);
                    } else {
                        engineItem.condition = new Checker() {
                            @Override
                            public boolean matches() {
                                return true;
                            }
                        };
                    }
                }
            }

            // Image engines are built through createImageEngine; keys it does not map return null
            // and are skipped without any error.
            JsonArray imageEngines = (JsonArray) parsedEngines.get("imageEngines");
            for (Object o : imageEngines) {
                Map imageEngine = (Map) o;
                String key = (String) imageEngine.get("key");
                // A missing "name" passes null to the engine constructor instead of an empty
                // LocaleValueMap.
                LocaleValueMap name =
                        (String) imageEngine.get("name") != null ? new LocaleValueMap((String) imageEngine.get("name")) : null;
                BaseSearchEngine engine = createImageEngine(key, name);
                if (engine != null) {
                    Map condition = (Map) imageEngine.get("condition");
                    if (condition != null) {
                        String location = (String) condition.get("location");
                        if (!AndroidUtils.isEmpty(location)) {
                            engine.addCondition(new LocaleCondition(location));
                        }

                        if (condition.containsKey("minVersion")) {
                            String minVersion = (String) condition.get("minVersion");
                            engine.addCondition(new VersionGate(minVersion));
                        }
                    }

                    addImageEngine(engine);
                }
            }

            JsonArray translateEngines = (JsonArray) parsedEngines.get("translateEngines");
            for (Object o : translateEngines) {
                // This local map shadows the static translateEngineMap inside the loop;
                // addTranslateEngine below still writes to the static field.
                Map translateEngineMap = (Map) o;
                String key = (String) translateEngineMap.get("key");
                LocaleValueMap name =
                        (String) translateEngineMap.get("name") != null ?
                                new LocaleValueMap((String) translateEngineMap.get("name")) : null;
                TranslateEngine engine = createTranslateEngine(key, name);
                if (engine != null) {
                    Map condition = (Map) translateEngineMap.get("condition");
                    if (condition != null) {
                        String location = (String) condition.get("location");
                        if (!AndroidUtils.isEmpty(location)) {
                            engine.addCondition(new LocaleCondition(location));
                        }

                        if (condition.containsKey("minVersion")) {
                            String minVersion = (String) condition.get("minVersion");
                            engine.addCondition(new VersionGate(minVersion));
                        }
                    }
                    try {
                        engine.color = Integer.parseInt((String) translateEngineMap.get("color"), 16);
                    } catch (Exception ignored) {
                    }

                    addTranslateEngine(engine);
                }
            }

            // phone number search urls
            Map phoneSearchUrls = (Map) parsedEngines.get("phoneSearchUrls");
            // Either phone URL is overridden only when its key is present; otherwise the field
            // keeps its current value.
            if (phoneSearchUrls != null) {
                String cn = (String) phoneSearchUrls.get("uriCN");
                if (cn != null) {
                    cnSearchUrl = cn;
                }
                String world = (String) phoneSearchUrls.get("uriWorld");
                if (world != null) {
                    worldSearchUrl = world;
                }
            }


            // load user added items
            List engines = SearchEngineStore.getEngines();
            // User engines are added after the bundled ones, so one that shares a raw name with a
            // bundled engine replaces it.
            if (engines != null) {
                for (int i = 0; i < engines.size(); i++) {
                    addEngine((SearchEngine) engines.get(i));
                }
            }

            return true;

        } catch (Exception e) {
            // Deleting the cache makes the next loadEngines reseed from the asset instead of
            // failing on the same file again.
            e.printStackTrace();
            try {
                FileUtils.deletePathRecursive(enginesPath);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        } finally {
            // imageEngineMap is still null when parsing failed before the maps were created.
            if (imageEngineMap == null) {
                imageEngineMap = new LinkedHashMap<>();
            }

            // default image search engines
            if (imageEngineMap.size() == 0) {
                addImageEngine(new BaiduSearch());
                addImageEngine(new GoogleLensSearch());
                addImageEngine(new TinEyeImageSearch());
                addImageEngine(new SogouImageSearch());
                addImageEngine(new AmazonSearch());
                addImageEngine(new IqdbSearch());
                addImageEngine(new SauceNaoSearch());
            }

            if (translateEngineMap == null) {
                translateEngineMap = new LinkedHashMap<>();
            }

            // Fallback translate set: four engines everywhere, and two or three more in a Chinese
            // locale, where the third is added only when its app is installed.
            if (translateEngineMap.size() == 0) {
                addTranslateEngine(new GoogleTranslateEngine());
                addTranslateEngine(new BingTranslateEngine());
                addTranslateEngine(new ChatGptTranslateEngine());
                addTranslateEngine(new YandexTranslator());

                if (LocaleUtils.isChineseLocale()) {
                    addTranslateEngine(new BaiduTranslateEngine());
                    addTranslateEngine(new YoudaoTranslator());
                    YoudaoFanyiguanTranslator engine = new YoudaoFanyiguanTranslator();
                    if (engine.isAppInstalled()) {
                        addTranslateEngine(engine);
                    }
                }
            }

        }

        return false;
    }

    /**
     * Maps a catalogue key to a translate engine, ignoring case. A null or unknown key returns
     * null, and parseEngines then skips the entry.
     */
    private TranslateEngine createTranslateEngine(String key, LocaleValueMap nameMap) {
        if (key == null) {
            return null;
        }

        if (key.equalsIgnoreCase("GoogleTranslate")) {
            return new GoogleTranslateEngine(nameMap);
        } else if (key.equalsIgnoreCase("BingTranslate")) {
            return new BingTranslateEngine(nameMap);
        } else if (key.equalsIgnoreCase("BaiduTranslate")) {
            return new BaiduTranslateEngine(nameMap);
        } else if (key.equalsIgnoreCase("YoudaoTranslate")) {
            return new YoudaoTranslator(nameMap);
        } else if (key.equalsIgnoreCase("YoudaofanyiguanTranslate")) {
            return new YoudaoFanyiguanTranslator(nameMap);
        } else if (key.equalsIgnoreCase("EudicTranslate")) {
            return new EudicDictEngine(nameMap);
        } else if (key.equalsIgnoreCase("DeepLTranslate")) {
            return new DeepLTranslateEngine(nameMap);
        } else if (key.equalsIgnoreCase("YandexTranslate")) {
            return new YandexTranslator(nameMap);
        } else if (key.equalsIgnoreCase("ChatGptTranslate")) {
            return new ChatGptTranslateEngine(nameMap);
        }

        return null;
    }

    /**
     * Keyed by getRawName, so getTranslateEngine, getDefaultTranslateEngine and showTranslateIcon
     * look engines up by that name.
     */
    private void addTranslateEngine(TranslateEngine engine) {
        translateEngineMap.put(engine.getRawName(), engine);
    }

    /**
     * Maps a catalogue key to an image engine, ignoring case; "SoImage", "YandexImage", null and
     * unknown keys return null, so parseEngines skips those entries.
     */
    private BaseSearchEngine createImageEngine(String key, LocaleValueMap nameMap) {
        if (key == null) {
            return null;
        }

        if (key.equalsIgnoreCase("BaiduImage")) {
            return new BaiduSearch(nameMap);
        } else if (key.equalsIgnoreCase("SoImage")) {
            return null;
        } else if (key.equalsIgnoreCase("GoogleImage")) {
            return new GoogleLensSearch(nameMap);
        } else if (key.equalsIgnoreCase("TinEyeImage")) {
            return new TinEyeImageSearch(nameMap);
        } else if (key.equalsIgnoreCase("SogouImage")) {
            return new SogouImageSearch(nameMap);
        } else if (key.equalsIgnoreCase("AmazonImage")) {
            return new AmazonSearch(nameMap);
        } else if (key.equalsIgnoreCase("AmazonImage")) {
            return new AmazonSearch(nameMap);
        } else if (key.equalsIgnoreCase("IqdbImage")) {
            return new IqdbSearch(nameMap);
        } else if (key.equalsIgnoreCase("SauceNaoImage")) {
            return new SauceNaoSearch(nameMap);
        } else if (key.equalsIgnoreCase("YandexImage")) {
            return null;
        }

        return null;
    }

    // Ensures necessary directories are created in the root directory of the app
    private void ensureDirs() {
        // Creates the data folder and the icon folder before the catalogue is read or written.
        File f = new File(PathUtils2.getAppDir() + File.separator + "data");
        if (!f.exists())
            f.mkdirs();

        f = new File(iconDir);
        if (!f.exists())
            f.mkdirs();

        // rename root/searchEngines into root/data/searchEngines
        f = new File(PathUtils2.getAppDir() + File.separator + "searchEngines");
        File newFile = new File(enginesPath);
        if (f.exists() && !newFile.exists())
            f.renameTo(newFile);
    }

    // Writes the default search engines to a file and returns the JSON string
    private String writeDefaultEngines(File out) {
        // The asset text is returned even when writing it fails, so parsing can go on; a partial
        // file is deleted so it is not read on the next start.
        String ret = ArrayUtils.readAssetText(FooApp.context, "searchEngine.json");
        try {
            FileUtils.writeStringWithCharsetName(out, ret, "UTF-8");
            return ret;
        } catch (Exception e) {
            try {
                FileUtils.deleteRecursive(out);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return ret;
        }
    }

    /**
     * Builds the grouped list in this order: "freq" (most used), "favorite", then each catalogue
     * group that has at least one available engine. groupMap is keyed by the display name and the
     * click handler resolves through names, so the display name and position must stay in step;
     * the two flags tell the dialog which leading special groups exist.
     */
    final void populateDialog(final SearchDialog dialog, final EngineSelectListener listener) {
        List groupNames = SearchManager.getInstance().getGroupNames();
        final List groupKeys = SearchManager.getInstance().getGroupKeys();
        final HashMap groupMap = new HashMap<>();
        final List keys = new ArrayList<>();
        final List names = new ArrayList<>();
        final List frequent = getFrequentEngines();

        boolean frequentGroupAdded = false;
        if (frequent != null && frequent.size() > 0) {
            String freqName = ResourceUtil.getString(StringResources.sort_by_frequency);
            names.add(freqName);
            keys.add("freq");
            groupMap.put(freqName, frequent);
            frequentGroupAdded = true;
        }

        boolean favoriteGroupAdded = false;
        final List favorites = getFavorites();
        if (favorites != null && favorites.size() > 0) {
            String favoriteName = ResourceUtil.getString(StringResources.favorite);
            names.add(favoriteName);
            keys.add("favorite");
            groupMap.put(favoriteName, favorites);
            favoriteGroupAdded = true;
        }

        for (int i = 0; i < groupNames.size(); i++) {
            // getEnginesByCategory("web") also returns "application" engines, so those appear
            // under the web group as well as under their own.
            List engines = SearchManager.getInstance().getEnginesByCategory((String) groupKeys.get(i));
            if (engines == null || engines.isEmpty())
                continue;

            names.add(groupNames.get(i));
            keys.add(groupKeys.get(i));
            groupMap.put(groupNames.get(i), engines);
        }

        dialog.setGroupData(names, keys, groupMap, new GroupExpandableListDialog.OnGroupItemClickListener() {
            @Override
            public void onItemClick(int groupIndex, int childIndex, View view) {
                // Looks up the clicked engine through the same display-name key used when the
                // group was added.
                final SearchEngine engine = (SearchEngine) ((List) groupMap.get(names.get(groupIndex))).get(childIndex);
                dialog.dismiss();
                if (listener != null) {
                    listener.onEngineSelected(engine);
                }
            }
        }, frequentGroupAdded, favoriteGroupAdded);
    }


    /**
     * Shows the available image engines in a grid, creating the dialog when none is given; the
     * item list and the names list share indices, so a click index picks from engines directly.
     */
    private com.galnono.android.dialog.BaseDialog showGridDialog(Context context, SearchEngineGridDialog d, final String title, final EngineSelectListener listener, TaskContext taskContext) {
        SearchEngineGridDialog dialog = d;
        if (dialog == null) {
            dialog = new SearchEngineGridDialog(context, taskContext);
        }

        dialog.setTitle(title);
        final List engines = getInstance().getImageEngines();
        List names = new ArrayList<>();
        for (SearchEngine engine : (List<SearchEngine>) engines) {
            names.add(engine.getName());
        }

        final SearchEngineGridDialog target = dialog;
        dialog.setItems(names, engines, new GridListDialog.OnItemClickListener() {

            @Override
            public void onItemClick(int index) {
                target.dismiss();
                if (listener != null) {
                    listener.onEngineSelected((SearchEngine) engines.get(index));
                }
            }
        });

        dialog.show();
        return dialog;
    }

    /**
     * Shows the grouped web engine list with favourite, default and add actions; each action
     * rebuilds the groups through populateDialog so the open dialog reflects the change at once.
     */
    private com.galnono.android.dialog.BaseDialog showListDialog(Context context, SearchDialog d, final String title, EngineSelectListener l, TaskContext taskContext) {
        SearchDialog dialog = d;
        if (dialog == null) {
            dialog = new SearchDialog(context, taskContext);
        }

        final SearchDialog target = dialog;
        final EngineSelectListener listener = l;

        dialog.setTitle(title);
        populateDialog(dialog, listener);

        dialog.setActionListener(new SearchDialog.ItemActionListener() {
            @Override
            public void onFavoriteChanged(SearchEngine engine, boolean isFavorite) {
                // setFavorite persists the list right away, and populateDialog then rebuilds the
                // favourite group.
                if (isFavorite) {
                    SearchManager.this.setFavorite(engine, true);
                } else {
                    SearchManager.this.setFavorite(engine, false);
                }

                populateDialog(target, listener);
            }

            @Override
            public void onSetDefault(boolean isUserEngine, SearchEngine engine) {
                // For user engines only the usage count is dropped. Otherwise the engine is
                // removed from the map and from SearchEngineStore, and if the stored search engine
                // preference equals that key it is reset to getDefaultEngineKey.
                if (isUserEngine) {
                    usageCounts.remove(engine.getRawName());
                } else {
                    String engineKey = engine.getRawName();
                    removeEngine(engineKey);
                    SearchEngineStore.removeEngine(engineKey);
                    if (AppSettings2.getInstance().getSearchEngine(SearchManager.getInstance().getDefaultEngineKey()).equals(engineKey)) {
                        String key = SearchManager.getInstance().getDefaultEngineKey();
                        AppSettings2.getInstance().setSearchEngine(key);
                    }
                }

                populateDialog(target, listener);
            }
        });

        dialog.setTitleActionIcon(R.drawable.toolbar_new, ResourceUtil.getString(StringResources.action_new), new ActionNewClickListener(this, taskContext, target, listener));
        // The "search_long_clicked" flag is set on the first list dialog shown, in memory and in
        // preferences, so this happens once per install.
        if (!longClickHintShown && !AppSettings2.getInstance().getBoolean("search_long_clicked", false)) {
            longClickHintShown = true;
            AppSettings2.getInstance().setBooleanPref("search_long_clicked", true);
        }
        dialog.show();
        return dialog;
    }

    /**
     * Static holder for the "new engine" action; it keeps explicit references to the manager, task
     * context, list dialog and listener instead of capturing an outer instance.
     */
    static class ActionNewClickListener implements View.OnClickListener {
        final SearchDialog searchDialog;
        final EngineSelectListener listener;

        ActionNewClickListener(final SearchManager searchManager, final TaskContext taskContext, final SearchDialog dialog, final EngineSelectListener listener) {
            this.searchManager = searchManager;
            this.taskContext = taskContext;
            this.searchDialog = dialog;
            this.listener = listener;
        }

        @Override
        public void onClick(View view) {
            // Opens the add-engine form with confirm and cancel handlers that reach back to this
            // listener for the manager and dialog.
            final AddSearchEngineDialog addSearchEngineDialog = new AddSearchEngineDialog(FooApp.context,
                    ResourceUtil.getString(StringResources.action_new), taskContext);

            addSearchEngineDialog.setPositiveButton(StringResources.button_confirm, new ConfirmClickListener(this, addSearchEngineDialog));
            addSearchEngineDialog.setNegativeButton(StringResources.button_cancel, new CancelClickListener(this, addSearchEngineDialog));
            addSearchEngineDialog.show();
        }

        static class ConfirmClickListener implements View.OnClickListener {
            final ActionNewClickListener parent;

            final AddSearchEngineDialog addDialog;

            ConfirmClickListener(final ActionNewClickListener parent, final AddSearchEngineDialog addSearchEngineDialog) {
                this.parent = parent;
                this.addDialog = addSearchEngineDialog;
            }

            @Override
            public void onClick(View view) {
                // Invalid input leaves the form open so the user can correct it.
                if (!addDialog.validInput()) {
                    return;
                }
                ActionNewClickListener actionListener = parent;
                addDialog.dismiss();

                String name = addDialog.getName();
                String url = addDialog.getUrl().replace("####", "%s");
                SearchEngineStore.putEngine(name, url, addDialog.getType());
                // The engine is stored first, then read back from SearchEngineStore, so the
                // in-memory map holds the same item the store returns.
                SearchEngineItem engineItem = SearchEngineStore.getEngine(name, url);
                getInstance().addEngine(engineItem);

                if (addDialog.isFavorite()) {
                    actionListener.searchManager.setFavorite(engineItem, true);
                }
                // Rebuilding the still-open list dialog shows the new engine, and the favourite
                // group if it was marked.
                actionListener.searchManager.populateDialog(actionListener.searchDialog, actionListener.listener);
            }
        }

        final SearchManager searchManager;

        static class CancelClickListener implements View.OnClickListener {
            final ActionNewClickListener parent;
            final AddSearchEngineDialog addDialog;

            CancelClickListener(final ActionNewClickListener parent, final AddSearchEngineDialog addSearchEngineDialog) {
                this.parent = parent;
                this.addDialog = addSearchEngineDialog;
            }

            @Override
            public void onClick(View view) {
                addDialog.dismiss();
            }
        }

        final TaskContext taskContext;

    }


    /**
     * Keyed by getRawName; getImageEngine, hasEngine and getDefaultImageEngine look image engines
     * up by that name.
     */
    private void addImageEngine(BaseSearchEngine engine) {
        imageEngineMap.put(engine.getRawName(), engine);
    }

    /**
     * For raw name "X" this yields iconDir/X.png; saveIconFile and loadIcon both rely on this one
     * path rule.
     */
    private String iconPath(String name) {
        return iconDir + File.separator + name + ".png";
    }

    /**
     * Public entry for user engines; a raw name already present is replaced in place.
     */
    public void addEngine(SearchEngine engine) {
        engineMap.put(engine.getRawName(), engine);
    }

    // Returns the available web search engines; app engines without url need their app installed
    public List getEnabledEngines() {
        // Load engines if not loaded yet
        if (engineMap == null) {
            // A failed parse can leave engineMap null; if reloading does not create it, null is
            // returned instead of a list.
            loadEngines();
            if (engineMap == null) {
                return null;
            }
        }

        List ret = new ArrayList<SearchEngine>();
        Iterator it = engineMap.values().iterator();
        while (it.hasNext()) {
            SearchEngine engine = (SearchEngine) it.next();
            if (engine instanceof SearchEngineItem) {
                SearchEngineItem sei = (SearchEngineItem) engine;
                // An item without a URL template is kept only when it has a native uri and its
                // package is known to AppCache; every engine kept must also pass isAvailable.
                if (TextUtils.isEmpty(sei.urlTemplate)) {
                    if (TextUtils.isEmpty(sei.suggestionUrl) || !AppCache.hasPackage(sei.key))
                        continue;
                }
            }

            if (engine.isAvailable()) {
                ret.add(engine);
            }
        }
        return ret;
    }

    /**
     * Returns the translate engines that report isAvailable, in catalogue order; it reads the map
     * directly, with no reload step.
     */
    public List getEnabledTranslateEngines() {
        List ret = new ArrayList<SearchEngine>();
        Iterator it = translateEngineMap.values().iterator();
        while (it.hasNext()) {
            TranslateEngine engine = (TranslateEngine) it.next();
            if (engine.isAvailable()) {
                ret.add(engine);
            }
        }
        return ret;
    }

    /**
     * Sorts a fresh copy of the enabled engines by usage, highest first, with a missing count
     * counted as 0, then keeps at most the first 10 that have a recorded count. For example,
     * counts A=5, B=2 and C unused give [A, B]. Returns null when no engine is enabled, and an
     * empty list when none has been used.
     */
    public List getFrequentEngines() {
        List<SearchEngine> sortedEngines = getEnabledEngines();
        if (sortedEngines == null || sortedEngines.size() == 0) {
            return null;
        }

        Collections.sort(sortedEngines, new Comparator() {
            public int compareByUsage(SearchEngine lhs, SearchEngine rhs) {
                Integer lCount = (Integer) SearchManager.this.usageCounts.get(lhs.getRawName());
                Integer rCount = (Integer) SearchManager.this.usageCounts.get(rhs.getRawName());
                if (lCount == null) {
                    lCount = 0;
                }
                if (rCount == null) {
                    rCount = 0;
                }
                // Comparing rCount to lCount gives descending order; Collections.sort is stable,
                // so engines with equal counts keep catalogue order.
                return rCount.compareTo(lCount);
            }

            @Override
            public int compare(Object lhs, Object rhs) {
                return compareByUsage((SearchEngine) lhs, (SearchEngine) rhs);
            }
        });

        List<SearchEngine> ret = new ArrayList<>();
        for (int i = 0; i < sortedEngines.size() && i < 10; i++) {
            if (usageCounts.get(sortedEngines.get(i).getRawName()) != null) {
                ret.add(sortedEngines.get(i));
            }
        }

        return ret;
    }

    public List getImageEngines() {
        List ret = new ArrayList<SearchEngine>();
        Iterator it = imageEngineMap.values().iterator();
        while (it.hasNext()) {
            SearchEngine engine = (SearchEngine) it.next();
            if (engine.isAvailable()) {
                ret.add(engine);
            }
        }
        return ret;
    }

    public SearchEngine getEngine(String name) {
        synchronized (engineMap) {
            return (SearchEngine) engineMap.get(name);
        }
    }

    /**
     * Looks up image engines by raw name; the lock is taken on engineMap, the same monitor used by
     * getEngine and removeEngine.
     */
    public SearchEngine getImageEngine(String name) {
        synchronized (engineMap) {
            return (SearchEngine) imageEngineMap.get(name);
        }
    }

    /**
     * Linear scan that compares names ignoring case, so "googletranslate" finds "GoogleTranslate";
     * returns null when nothing matches.
     */
    public TranslateEngine getTranslateEngine(String name) {
        Iterator it = translateEngineMap.keySet().iterator();
        while (it.hasNext()) {
            String engineName = (String) it.next();
            if (name.equalsIgnoreCase(engineName)) {
                return (TranslateEngine) translateEngineMap.get(engineName);
            }
        }

        return null;
    }

    /**
     * Returns the first translate engine, in catalogue order, whose isEngineUrl accepts the url,
     * or null when none does.
     */
    public TranslateEngine findTranslateEngine(String url) {
        Iterator it = translateEngineMap.values().iterator();
        while (it.hasNext()) {
            TranslateEngine engine = (TranslateEngine) it.next();
            if (engine.isEngineUrl(url)) {
                return engine;
            }
        }

        return null;
    }

    /**
     * Plain case-sensitive substring match on the display name; engines that are unavailable or
     * have no name are skipped.
     */
    public List getTranslateEnginesFor(String includeStr) {
        List ret = new ArrayList<SearchEngine>();
        Iterator it = translateEngineMap.values().iterator();
        while (it.hasNext()) {
            TranslateEngine engine = (TranslateEngine) it.next();
            if (engine.isAvailable() && engine.getName() != null) {
                if (engine.getName().contains(includeStr)) {
                    ret.add(engine);
                }
            }
        }

        return ret;
    }

    public List getEnginesByCategory(String category) {
        List ret = new ArrayList<SearchEngine>();
        Iterator it = engineMap.values().iterator();
        while (it.hasNext()) {
            SearchEngine engine = (SearchEngine) it.next();
            // An engine is kept when its category equals the one asked for, or when "web" is asked
            // for and it is an "application" engine; it must also report isAvailable.
            if (!engine.getCategory().equals(category) && !(category.equalsIgnoreCase("web") && engine.getCategory().equalsIgnoreCase("application"))) {
                continue;
            }
            if (engine.isAvailable()) {
                ret.add(engine);
            }
        }
        return ret;
    }

    /**
     * Favourites are resolved against the current engineMap; names with no engine are left out of
     * the result but stay in the stored list.
     */
    public List getFavorites() {
        List ret = new ArrayList<SearchEngine>();
        for (int i = 0; i < favorites.size(); i++) {
            SearchEngine engine = (SearchEngine) engineMap.get(favorites.get(i));
            if (engine != null)
                ret.add(engine);
        }

        return ret;
    }

    /**
     * Returns the first engine, in map order, whose lowercased raw name occurs in the URL host;
     * key "Example" matches host "m.example.org". A malformed URL returns null.
     */
    public SearchEngine getEngineByUrl(String url) {
        if (url == null)
            return null;

        try {
            URL urlObj = new URL(url);
            String hostName = urlObj.getHost();

            Iterator it = engineMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, SearchEngine> e = (Map.Entry) it.next();
                if (hostName.contains(e.getKey().toLowerCase())) {
                    return e.getValue();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }

        return null;
    }

    /**
     * Both sides are lowercased and stripped of whitespace; for query "My Engine" the name
     * "MyEngine Pro" matches when strict is false (substring) but not when strict is true (exact
     * match). Unavailable and nameless engines are skipped.
     */
    public List findEnginesByName(String searchStr, boolean strict) {
        List ret = new ArrayList<>();

        String lower = searchStr.toLowerCase().replaceAll("\\s+", "");
        Iterator it = engineMap.values().iterator();
        while (it.hasNext()) {
            SearchEngine engine = (SearchEngine) it.next();
            if (engine.getName() == null) {
                continue;
            }
            String engineName = engine.getName().toLowerCase().replaceAll("\\s+", "");
            if (engine.isAvailable()) {
                if (strict ? !lower.equalsIgnoreCase(engineName) : !engineName.contains(lower)) {
                    continue;
                }
                ret.add(engine);
            }
        }

        return ret;
    }

    public SearchEngine getDefaultEngine() {
        // Load engines if not loaded yet
        if (engineMap == null) {
            loadEngines();
            if (engineMap == null) {
                return null;
            }
        }

        // The stored preference wins when that engine exists and is available; otherwise the
        // catalogue default key is used, which can still return null if that key is not in the
        // map.
        String key = AppSettings2.getInstance().getSearchEngine(getInstance().getDefaultEngineKey());
        SearchEngine searchEngine = (SearchEngine) engineMap.get(key);
        if (searchEngine == null || !searchEngine.isAvailable()) {
            searchEngine = (SearchEngine) engineMap.get(getInstance().getDefaultEngineKey());
        }

        return searchEngine;
    }

    /**
     * Falls back from the stored preference to the locale default key, and then to a new
     * GoogleLensSearch that is not in the map, so the result is never null.
     */
    public BaseSearchEngine getDefaultImageEngine() {
        BaseSearchEngine searchEngine;

        String key = getInstance().getDefaultImageEngineKey();
        String prefKey = AppSettings2.getInstance().getImageSearchEngine(key);
        searchEngine = (BaseSearchEngine) imageEngineMap.get(prefKey);
        if (searchEngine == null || !searchEngine.isAvailable()) {
            searchEngine = (BaseSearchEngine) imageEngineMap.get(key);
        }

        if (searchEngine == null) {
            searchEngine = new GoogleLensSearch();
        }

        return searchEngine;
    }

    public TranslateEngine getDefaultTranslateEngine() {
        TranslateEngine translateEngine;

        // When the preferred engine is missing or unavailable, the first map entry is used whether
        // or not it is available, and a new GoogleTranslateEngine is used only when the map is
        // empty.
        String key = TranslateEngine.getDefaultEngine();
        translateEngine = (TranslateEngine) translateEngineMap.get(key);

        if (translateEngine == null || !translateEngine.isAvailable()) {
            if (translateEngineMap.size() > 0) {
                translateEngine = (TranslateEngine) new ArrayList<>(translateEngineMap.values()).get(0);
            } else {
                translateEngine = new GoogleTranslateEngine();
            }
        }

        return translateEngine;
    }

    /**
     * Shows the saved or app icon when there is one; otherwise it draws the first character of the
     * name on the engine colour, using black when the colour is 0, with full alpha forced by the
     * OR.
     */
    public void showEngineIcon(MenuImageView imageView, SearchEngine engine) {
        if (engine == null)
            return;

        Bitmap bmp = getEngineIcon(engine);
        if (bmp != null) {
            imageView.setCornerBitmap(bmp);
            return;
        }
        int color = engine.getColor();
        if (color == 0)
            color = ResourceUtil.getColor2(R.color.black);
        imageView.setCornerTextWithColor(engine.getName().substring(0, 1), color | 0xff000000);
    }

    public void showDefaultIcon(MenuImageView imageView, boolean isImageSearch) {
        if (imageView == null)
            return;

        // With the "webSearchDirect" preference on, web search shows a fixed home icon instead of
        // any engine's.
        if (!isImageSearch && AppSettings2.getInstance().getBoolean("webSearchDirect", false)) {
            imageView.setCornerBitmap(ResourceUtil.getBitmap(R.drawable.home_web));
        } else {
            SearchEngine engine = isImageSearch ? getDefaultImageEngine() : getDefaultEngine();
            showEngineIcon(imageView, engine);
        }
    }

    public void showTranslateIcon(MenuImageView imageView) {
        TranslateEngine engine = getDefaultTranslateEngine();
        // When the OCR translate mode is active and its chosen engine is countable, available and
        // reports priority 1, the "BaiduTranslate" icon is shown if that engine is loaded.
        if (app.translate2.TranslateEngine.isOcrTranslateInstance()) {
            app.translate2.TranslateEngine ocrTranslator = app.translate2.TranslateEngine.chooseEngine();
            if (ocrTranslator.isCountAvailable() && ocrTranslator.isAvailable() && ocrTranslator.getPriority() == 1) {
                TranslateEngine e = (TranslateEngine) translateEngineMap.get("BaiduTranslate");
                if (e != null) {
                    engine = e;
                }
            }
        }
        showEngineIcon(imageView, engine);
    }

    public BaseDialog showSelectDialog(Context context, String title, EngineSelectListener l, TaskContext taskContext) {
        return showGridDialog(context, null, title, l, taskContext);
    }

    public BaseDialog showListSelectDialog(Context context, String title, EngineSelectListener l, TaskContext taskContext) {
        return showListDialog(context, null, title, l, taskContext);
    }

    /**
     * Opens the image engine grid with a default checkbox; the checkbox is set up after show. A
     * checked pick is stored as the image search preference and announced to the widget helper,
     * but only when a listener was given.
     */
    public BaseDialog pickDefaultEngine(Context context, final EngineSelectListener l, TaskContext taskContext) {
        final EngineSelectListener listener = l;
        final SearchEngineGridDialog dialog = new SearchEngineGridDialog(context, taskContext);

        showGridDialog(context, dialog, context.getString(StringResources.search_engine_select_engine), new EngineSelectListener() {

            @Override
            public void onEngineSelected(SearchEngine engine) {
                if (listener != null) {
                    if (dialog.isDefaultChecked()) {
                        AppSettings2.getInstance().setImageSearchEngine(engine.getRawName());
                        TypedMap data = new TypedMap();
                        data.putValue("settingKey", "def_search_engine");
                        FooApp.WebWidgetHelper.setItemData(5, data);
                    }

                    listener.onEngineSelected(engine);
                }
            }
        }, taskContext);

        dialog.setupCheckbox();
        return dialog;
    }

    /**
     * Shows the real-time search engines for the given url. When the default box is checked, the selected
     * engine is stored as the default one.
     */
    public BaseDialog showEngineChooser(Context context, EngineSelectListener l, TaskContext taskContext, String url, boolean needSetDefault) {
        // Lists the real-time engines that RealTimeSearchEngine offers for this url. A checked
        // default box stores the pick there, even when no listener is given.
        SearchEngineGridDialog dialog = new SearchEngineGridDialog(context, taskContext);
        dialog.setTitle(ResourceUtil.getString(StringResources.action_choose));
        final List engines = RealTimeSearchEngine.getEngines(url);
        List names = new ArrayList<>();
        final EngineSelectListener listener = l;

        for (SearchEngine engine : (List<SearchEngine>) engines) {
            names.add(engine.getName());
        }

        if (needSetDefault)
            dialog.setupCheckbox();

        dialog.setItems(names, engines, new GridListDialog.OnItemClickListener() {

            @Override
            public void onItemClick(int index) {
                dialog.dismiss();

                if (dialog.isDefaultChecked()) {
                    SearchEngine engine = (SearchEngine) engines.get(index);
                    RealTimeSearchEngine.setDefaultEngine(engine.getRawName());
                }

                if (listener != null) {
                    listener.onEngineSelected((SearchEngine) engines.get(index));
                }
            }
        });

        dialog.show();
        return dialog;
    }

    public BaseDialog showEngineSelector(Context context, String title, EngineSelectListener l, TaskContext taskContext) {
        return showEngineList(context, title, l, taskContext, true);
    }

    /**
     * Grid of available translate engines. The listener runs first; then a checked box stores the
     * translate preference, may switch off the OCR translate mode, and notifies the widget helper.
     */
    public BaseDialog showEngineList(Context context, String title, final EngineSelectListener l, TaskContext taskContext, boolean needSetDefault) {
        SearchEngineGridDialog dialog = new SearchEngineGridDialog(context, taskContext);
        final EngineSelectListener listener = l;

        dialog.setTitle(title);

        if (needSetDefault) {
            dialog.setupCheckbox();
        }

        final List engines = getInstance().getEnabledTranslateEngines();
        List names = new ArrayList<>();
        for (SearchEngine engine : (List<SearchEngine>) engines) {
            names.add(engine.getName());
        }

        dialog.setItems(names, engines, new GridListDialog.OnItemClickListener() {

            @Override
            public void onItemClick(int index) {
                dialog.dismiss();
                if (listener != null) {
                    SearchEngine engine = (SearchEngine) engines.get(index);
                    listener.onEngineSelected(engine);

                    if (dialog.isDefaultChecked()) {
                        AppSettings2.getInstance().setTranslateEngine(engine.getRawName());
                        // OCR mode is switched off when the chosen engine is not "BaiduTranslate"
                        // while the OCR engine reports priority 1, or is not "GoogleTranslate"
                        // while it reports priority 0.
                        if (app.translate2.TranslateEngine.isOcrTranslateInstance() &&
                                (!engine.getRawName().equals("BaiduTranslate") && app.translate2.TranslateEngine.chooseEngine().getPriority() == 1
                                        || !engine.getRawName().equals("GoogleTranslate") && app.translate2.TranslateEngine.chooseEngine().getPriority() == 0)) {
                            app.translate2.TranslateEngine.setOcrTranslateInstance(false);
                        }
                        TypedMap data = new TypedMap();
                        data.putValue("settingKey", "def_search_engine");
                        FooApp.WebWidgetHelper.setItemData(5, data);
                    }
                }
            }
        });

        dialog.show();
        return dialog;
    }

    /**
     * Checks the image engine map only, by exact raw name.
     */
    public boolean hasEngine(String name) {
        return getImageEngine(name) != null;
    }

    /**
     * Parses the new JSON before keeping it, so the live maps are rebuilt first. On success it
     * writes a .tmp file and renames it over the cache; on failure it writes back the previous
     * text, which parseEngines had deleted, and reloads it. Empty input is ignored and every
     * exception is swallowed.
     */
    public void saveEngines(String json) {
        if (AndroidUtils.isEmpty(json)) {
            return;
        }

        try {
            File cache = new File(enginesPath);
            String previous = cache.exists() ? FileUtils.readFileText(cache) : null;
            if (parseEngines(json)) {
                String cachePath = enginesPath;
                String tempPath = cachePath + ".tmp";
                File temp = new File(tempPath);
                temp.delete();
                FileUtils.writeStringWithCharsetName(temp, json, "UTF-8");
                temp.renameTo(new File(cachePath));
            } else {
                if (previous != null)
                    FileUtils.writeStringWithCharsetName(cache, previous, "UTF-8");
                loadEngines();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Removes only from the in-memory web map; SearchEngineStore and favourites are left as they
     * are.
     */
    public void removeEngine(String name) {
        synchronized (engineMap) {
            engineMap.remove(name);
        }
    }


    public void saveIcon(SearchEngine engine, Bitmap bitmap, LoadCallback callback) {
        ((BaseSearchEngine) engine).loadIcon(bitmap, callback);
    }

    public void downloadIcon(SearchEngine engine, String url, LoadCallback callback) {
        ((BaseSearchEngine) engine).loadIconFromUrl(url, callback);
    }

    public void saveIconFile(String name, Bitmap bitmap) {
        try {
            ImageUtils.saveBitmap(bitmap, iconPath(name), Bitmap.CompressFormat.PNG, 100);
            // Writes a PNG at quality 100. When the icon belongs to the current default web or
            // image engine and is not cached yet, the widget helper is told to refresh the
            // default-engine item.
            if (name.equals(getDefaultEngine().getRawName()) || name.equals(getDefaultImageEngine().getRawName())) {
                if (iconCache == null || !iconCache.containsKey(name)) {
                    TypedMap data = new TypedMap();
                    data.putValue("settingKey", "def_search_engine");
                    FooApp.WebWidgetHelper.setItemData(5, data);
                }
            }
        } catch (Exception e) {
        }
    }

    public Bitmap getEngineIcon(SearchEngine engine) {
        if (engine instanceof SearchEngineItem) {
            SearchEngineItem item = (SearchEngineItem) engine;
            String appPkg = item.key;
            String uri = item.suggestionUrl;
            // With "search_open_with" at 0, an item that has both a package and a native uri and
            // whose app is present shows that app's launcher icon, cached per raw name; otherwise
            // the saved icon file is used.
            if (AppSettings2.getInstance().getIntPref("search_open_with", 0) == 0 && appPkg != null && uri != null) {
                if (AppCache.hasPackage(appPkg)) {
                    if (openWithIconCache == null) {
                        openWithIconCache = new HashMap<>();
                    }
                    Bitmap bitmap = (Bitmap) openWithIconCache.get(engine.getRawName());
                    if (bitmap != null) {
                        return bitmap;
                    }

                    bitmap = AndroidUtils.drawableToBitmap(PackageUtils.getAppIcon(FooApp.context, item.key, null));
                    if (bitmap != null) {
                        openWithIconCache.put(engine.getRawName(), bitmap);
                        return bitmap;
                    }
                }
            }
        }

        return loadIcon(engine.getRawName());
    }

    /**
     * The cache map is created only once an icon file exists. A cached bitmap is returned without
     * touching the disk; a missing file returns null. A file that decodes to null is stored as
     * null, so it is decoded again on the next call.
     */
    public Bitmap loadIcon(String name) {
        try {
            String path = iconPath(name);
            File iconFile = new File(path);
            if (iconCache == null) {
                if (!iconFile.exists()) {
                    return null;
                }

                iconCache = new HashMap<>();
            } else {
                Bitmap bitmap = (Bitmap) iconCache.get(name);
                if (bitmap != null) {
                    return bitmap;
                }

                if (!iconFile.exists()) {
                    return null;
                }
            }

            Bitmap bitmap = BitmapFactory.decodeFile(path);
            iconCache.put(name, bitmap);
            return bitmap;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Counts are kept in memory only; saveUsageCounts must be called to keep them across restarts.
     */
    public void recordUsage(SearchEngine engine) {
        if (engine != null && engine.getRawName() != null) {
            Integer cnt = (Integer) usageCounts.get(engine.getRawName());
            if (cnt != null) {
                cnt = cnt + 1;
            } else {
                cnt = 1;
            }
            usageCounts.put(engine.getRawName(), cnt);
        }
    }

    /**
     * Writes the "name@#count" pairs joined by "###", with no trailing separator; for {A=3, B=1}
     * this writes "A@#3###B@#1" in HashMap iteration order.
     */
    public void saveUsageCounts() {
        if (usageCounts != null) {
            StringBuilder usageStr = new StringBuilder();
            int i = 0;
            int size = usageCounts.size();
            Iterator it = usageCounts.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Integer> entry = (Map.Entry) it.next();
                usageStr.append(entry.getKey()).append("@#").append(entry.getValue());
                i++;
                if (i < size) {
                    usageStr.append("###");
                }
            }
            AppSettings2.getInstance().setStringPref("txt_engine_usage", usageStr.toString());
        }
    }

    /**
     * List version of pickDefaultEngine; a checked default box stores the web search engine
     * preference and notifies the widget helper, but only when a listener was given.
     */
    public BaseDialog pickDefaultEngineList(final Context context, final EngineSelectListener l, final TaskContext taskContext) {
        final EngineSelectListener listener = l;
        final SearchDialog dialog = new SearchDialog(context, taskContext);

        showListDialog(context, dialog, context.getString(StringResources.search_engine_select_engine), new EngineSelectListener() {

            @Override
            public void onEngineSelected(SearchEngine engine) {
                if (listener != null) {
                    if (dialog.isDefaultChecked()) {
                        AppSettings2.getInstance().setSearchEngine(engine.getRawName());
                        TypedMap data = new TypedMap();
                        data.putValue("settingKey", "def_search_engine");
                        FooApp.WebWidgetHelper.setItemData(5, data);
                    }

                    listener.onEngineSelected(engine);
                }
            }
        }, taskContext);

        dialog.showSetDefaultCheckbox();
        return dialog;
    }

    public int getVersion() {
        return version;
    }

    /**
     * Builds the URL from the current default web engine; this needs getDefaultEngine to return a
     * non-null engine.
     */
    public String buildSearchUrl(String query) {
        return getDefaultEngine().buildUrl(query);
    }

    /**
     * Unknown names fall back to the catalogue default engine; a null return happens only when the
     * engines cannot be loaded at all.
     */
    public String getEngineName(String name) {
        if (engineMap == null) {
            loadEngines();
            if (engineMap == null) {
                return null;
            }
        }

        SearchEngine engine = (SearchEngine) engineMap.get(name);
        if (engine == null) {
            engine = (SearchEngine) engineMap.get(getDefaultEngineKey());
        }
        return engine.getName();
    }

    /**
     * The first default candidate, in JSON order, that reports isDefault wins; with no candidate,
     * or none matching, the key "Google" is returned.
     */
    public String getDefaultEngineKey() {
        for (int i = 0; i < defaultEngines.size(); i++) {
            SearchEngine engine = (SearchEngine) defaultEngines.get(i);
            if (engine.isDefault()) {
                return engine.getRawName();
            }
        }
        return "Google";
    }

    /**
     * Adding a name already present or removing one that is absent returns without saving.
     * Otherwise the full list is rewritten with "######" after each name; the constructor's split
     * skips the blank pieces this leaves.
     */
    public void setFavorite(SearchEngine engine, boolean isFavorite) {
        if (isFavorite) {
            if (favorites.contains(engine.getRawName()))
                return;

            favorites.add(engine.getRawName());
        } else {
            if (!favorites.contains(engine.getRawName())) {
                return;
            }

            favorites.remove(engine.getRawName());
        }

        StringBuilder saveString = new StringBuilder();
        for (String fav : (List<String>) favorites) {
            saveString.append(fav).append("###").append("###");
        }
        AppSettings2.getInstance().setStringPref("txt_engine_favorite", saveString.toString());
    }

    /**
     * Device country "cn", in any case, picks "SogouImage"; every other country picks
     * "GoogleImage".
     */
    public String getDefaultImageEngineKey() {
        if (LocaleUtils.getCountry().toLowerCase().equalsIgnoreCase("cn")) {
            return "SogouImage";
        }
        return "GoogleImage";
    }

    /**
     * Localized group titles in catalogue order, one for each entry of getGroupKeys at the same
     * index.
     */
    public List getGroupNames() {
        List ret = new ArrayList<String>();
        for (int i = 0; i < engineGroups.size(); i++) {
            ret.add(((EngineGroup) engineGroups.get(i)).name.getLocalizedValue());
        }
        return ret;
    }

    public List getGroupKeys() {
        List ret = new ArrayList<String>();
        for (int i = 0; i < engineGroups.size(); i++) {
            ret.add(((EngineGroup) engineGroups.get(i)).key);
        }
        return ret;
    }

    /**
     * Fills the single %s of the chosen template with the raw query, using the Chinese template
     * when the locale is Chinese; the query is not encoded here.
     */
    public String formatSearchUrl(String query) {
        return LocaleUtils.isChineseLocale() ? String.format(cnSearchUrl, query) : String.format(worldSearchUrl, query);
    }
}

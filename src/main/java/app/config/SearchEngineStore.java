/*
 * Keeps user-added search engines in an in-memory list and mirrors it to the file at
 * userEnginesPath as a BinaryBundle whose "items" key holds one record per engine. load() replaces
 * the list from that file, while putEngine and removeEngine change entries by name and save.
 * getEngines and getEngine turn entries into SearchEngineItem objects marked custom. The engines
 * list is the lock for every read and write of it.
 */
package app.config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.search3.SearchEngineItem;
import app.util2.BinaryBundle;
import app.util2.FileUtils;
import app.util2.PathUtils2;
import app.util2.AndroidUtils;

public abstract class SearchEngineStore {
    public static class SearchEngine {
        public String name;
        public String url;
        public String type;
    }

    /**
     * Raw list of SearchEngine; names are matched with exact, case-sensitive equals.
     */
    static ArrayList engines = new ArrayList<>();
    public static final String userEnginesPath = PathUtils2.getAppDir() + "/data/userAddSearchEngine";

    /**
     * Updates the first entry with this exact name, or appends a new one. If that entry's url
     * matches the new url under AndroidUtils.equalsIgnoreCaseNullable, it returns without saving
     * and keeps the old category. save() runs after the lock is released and takes the lock again
     * itself.
     */
    public static void putEngine(String name, String url, String category) {
        SearchEngine item;
        synchronized (engines) {
            item = null;
            int i = 0;
            while (true) {
                if (i >= engines.size()) {
                    break;
                } else if (((SearchEngine) engines.get(i)).name.equals(name)) {
                    item = (SearchEngine) engines.get(i);
                    break;
                } else {
                    i++;
                }
            }
            if (item == null) {
                item = new SearchEngine();
                engines.add(item);
            } else if (AndroidUtils.equalsIgnoreCaseNullable(item.url, url)) {
                return;
            }
            item.name = name;
            item.url = url;
            item.type = category;
        }
        save();
    }

    /**
     * Returns null rather than an empty list when nothing is stored; otherwise it returns a new
     * list in stored order.
     */
    public static List getEngines() {
        List result;
        synchronized (engines) {
            if (engines.size() == 0) {
                return null;
            }
            result = new ArrayList();
            for (int i = 0; i < engines.size(); i++) {
                SearchEngineItem item = new SearchEngineItem();
                item.urlTemplate = ((SearchEngine) engines.get(i)).url;
                item.name = ((SearchEngine) engines.get(i)).name;
                item.category = ((SearchEngine) engines.get(i)).type;
                item.custom = true;
                result.add(item);
            }
        }
        return result;
    }

    /**
     * urlTemplate is always defaultUrl, even when a stored engine matches. Only the category comes
     * from the match, and it is "web" when no entry has this name.
     */
    public static SearchEngineItem getEngine(String name, String defaultUrl) {
        SearchEngine found;
        SearchEngineItem result = new SearchEngineItem();
        synchronized (engines) {
            found = null;
            int i = 0;
            while (true) {
                if (i >= engines.size()) {
                    break;
                } else if (((SearchEngine) engines.get(i)).name.equals(name)) {
                    found = (SearchEngine) engines.get(i);
                    break;
                } else {
                    i++;
                }
            }
        }
        result.urlTemplate = defaultUrl;
        result.name = name;
        result.category = found == null ? "web" : found.type;
        result.custom = true;
        return result;
    }

    /**
     * Clears the list first, so a missing or unreadable file leaves it empty. Exceptions while
     * reading or parsing are swallowed.
     */
    public static void load() {
        synchronized (engines) {
            new File(PathUtils2.getAppDir() + "/data").mkdirs();
            engines.clear();
            try {
                if (new File(userEnginesPath).exists()) {
                    byte[] data = FileUtils.readFileBytes(userEnginesPath);
                    if (data != null) {
                        BinaryBundle bundle = BinaryBundle.parse(data);
                        BinaryBundle[] items = (BinaryBundle[]) bundle.get("items", null);
                        for (int i = 0; items != null && i < items.length; i++) {
                            engines.add(fromDict(items[i]));
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    private static BinaryBundle toDict(SearchEngine engine) {
        BinaryBundle d = new BinaryBundle();
        d.putString("name", engine.name);
        d.putString("url", engine.url);
        d.putString("type", engine.type);
        return d;
    }

    private static SearchEngine fromDict(BinaryBundle d) {
        SearchEngine engine = new SearchEngine();
        engine.name = (String) d.get("name", null);
        engine.url = (String) d.get("url", null);
        // Records without a "type" key get the category "web".
        engine.type = (String) d.get("type", "web");
        return engine;
    }

    /**
     * Removes only the first entry with this name and saves only when one was found.
     */
    public static void removeEngine(String name) {
        synchronized (engines) {
            int i = 0;
            while (true) {
                if (i >= engines.size()) {
                    break;
                } else if (((SearchEngine) engines.get(i)).name.equals(name)) {
                    engines.remove(i);
                    save();
                    break;
                } else {
                    i++;
                }
            }
        }
    }

    public static void save() {
        synchronized (engines) {
            try {
                // An empty list deletes the file instead of writing an empty bundle, so the next
                // load() finds no file.
                if (engines.size() > 0) {
                    BinaryBundle[] units = new BinaryBundle[engines.size()];
                    for (int i = 0; i < engines.size(); i++) {
                        units[i] = toDict((SearchEngine) engines.get(i));
                    }
                    BinaryBundle d = new BinaryBundle();
                    d.putObjectArray("items", units);
                    FileUtils.writeBytesToPath(userEnginesPath, d.toBytes());
                } else {
                    new File(userEnginesPath).delete();
                }
            } catch (Exception e) {
            }
        }
    }
}

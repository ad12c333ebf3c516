/*
 * Keeps a list of ad-filter lists, downloads them into a data directory under the app folder and
 * passes the downloaded files to native code, which enables or disables them for filtering. The
 * set of lists arrives as a parsed text map. It is either fetched from a server by fetchUrls or
 * read back from the saved addr file, and parseAndSave turns it into AdFilterRule objects with the
 * general list at index 0. Each AdFilterRule runs its own download and reports progress through
 * the shared static listener. The static fields are shared across threads: rules is replaced as a
 * whole under its own lock, while updating and state keep fetches and background runs from
 * overlapping.
 */
package adfilter;

import callback.DataChangedListener;

import com.galnono.android.AppSettings2;
import com.galnono.android.StoragePaths;
import com.galnono.android.dialog.MultiChoiceDialog.ChoiceItem;
import com.galnono.android.dialog.ProgressMultiChoiceDialog.ProgressItem;
import com.galnono.android.utils.NativeUtils;

import app.util2.AndroidUtils;
import app.util2.BinaryBundle;
import app.util2.FileUtils;
import app.util2.HttpDownloader;
import app.util2.HttpUtils;
import app.util2.KeepAwakeManager;
import app.util2.LocaleUtils;
import app.util2.PathUtils2;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import app.util2.TypedMap;

import parser.Parser;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AdFilterManager {
    /**
     * Every list file, the saved URL map and the whitelist live in this directory; parseAndSave
     * creates it when it is missing.
     */
    public static final String dataDir = PathUtils2.getAppDir() + "/data/adfilter";
    private static final String addrFile = dataDir + "/addr";
    private static final String generalFile = dataDir + "/general";
    private static final String customFile = dataDir + "/custom";
    public static final String whitelistFile = dataDir + "/whitelist";
    /**
     * Fallback URL for the general list, replaced whenever parsed data supplies a non-empty
     * general entry.
     */
    private static String generalUrl = "https://easylist.to/easylist/easylist.txt";
    /**
     * Holds AdFilterRule objects: once parseAndSave has run, index 0 is the general list and
     * supplementary lists follow. Readers synchronize on the current list object, and parseAndSave
     * swaps in a new reference rather than editing this one.
     */
    private static ArrayList rules = new ArrayList();
    private static boolean updating = false;
    /**
     * Background-run marker: 1 while the thread is being launched, 2 once the URL map is known, 0
     * when idle. isBusy reports anything other than 0 as busy.
     */
    private static int state = 0;
    public static DataChangedListener listener = null;
    /**
     * Millisecond time of the last automatic update, loaded lazily from preferences by
     * checkAutoUpdate.
     */
    private static long lastAutoUpdateTime = 0;
    /**
     * Cached version of the URL map. A value of 0 or less means it is unknown, which makes
     * getVersion consult preferences and then the addr file.
     */
    private static int version = 0;

    /**
     * One downloadable filter list, shown as a progress item whose state tracks whether its file
     * is present, being fetched or still missing.
     */
    public static class AdFilterRule extends ProgressItem {
        public String url;
        public String localPath;
        public String group;
        public boolean isGeneral;
        public HttpDownloader downloader;

        public AdFilterRule(String label, boolean enabled, int state, String url, String group, boolean isGeneral) {
            super(label, enabled, state);
            this.url = url;
            this.group = group;
            this.isGeneral = isGeneral;
            // The general list always uses the fixed general file, while other lists are stored
            // under their label. Two lists with the same label therefore share one file.
            this.localPath = isGeneral ? AdFilterManager.generalFile : (AdFilterManager.dataDir + "/" + label);
            // The state passed to the constructor is overridden here: an existing file means the
            // list is ready, otherwise it needs downloading.
            if (new File(this.localPath).exists()) {
                this.state = ProgressItem.STATE_NORMAL;
            } else {
                this.state = ProgressItem.STATE_DOWNLOAD;
            }
        }

        /**
         * Starts fetching this list. With update set, the data goes to a side file with .upd
         * appended, so the current file stays in place until the new one completes. A call made
         * while this rule is already downloading is ignored.
         */
        public void download(boolean update) {
            if (this.state == ProgressItem.STATE_PROGRESS) {
                return;
            }
            this.downloader = new HttpDownloader(this.url, false);
            this.downloader.setTrustAll(false);
            String filePath = this.localPath;
            if (update) {
                filePath = filePath + ".upd";
            }
            this.downloader.setFilePath(filePath);
            this.state = ProgressItem.STATE_PROGRESS;
            if (this.isGeneral) {
                // The auto-update clock is reset when a general download starts, not when it
                // finishes, so checkAutoUpdate counts its week from the start time.
                AppSettings2.getInstance().setLongPref("webFilterAdAutoUpdateTime", System.currentTimeMillis());
            }
            this.downloader.setListener(new HttpDownloader.DownloadListener2() {
                @Override
                public void onStart(Object arg1) {
                    AndroidUtils.notifyTaskStart();
                    KeepAwakeManager.acquireAll();
                    if (AdFilterManager.listener != null) {
                        AdFilterManager.listener.onDataChanged(AdFilterRule.this.title, null, null);
                    }
                }

                @Override
                public void onProgress(Object arg2, long progress, long total) {
                    // Turns byte counts into a whole percent. When the size is unknown (negative
                    // total), 3,000,000 bytes is assumed, so 1,500,000 bytes shows 50%. Any
                    // progress past the total is capped at 99%.
                    long current = 0;
                    if (total < 0) {
                        total = 3000000;
                    }
                    if (progress > total) {
                        current = 99;
                    } else {
                        current = (100 * progress) / total;
                    }
                    AdFilterRule.this.message = current + "% ";
                    if (AdFilterManager.listener != null) {
                        AdFilterManager.listener.onDataChanged(AdFilterRule.this.title, null, null);
                    }
                }

                @Override
                public void onFileName(String name) {
                }

                @Override
                public void onFinish(Object object) {
                    AndroidUtils.notifyTaskEnd();
                    try {
                        // The list is marked ready first, and the size check below can still set
                        // it back to needing a download. The finally block releases the wake lock
                        // and notifies the listener on every path, including the early returns.
                        AdFilterRule.this.state = ProgressItem.STATE_NORMAL;
                        if (AdFilterRule.this.isGeneral) {
                            // a general list this small is treated as a failed download
                            try {
                                String path = AdFilterRule.this.downloader.getFilePath();
                                if (new File(path).length() < 1200000) {
                                    new File(path).delete();
                                    AdFilterRule.this.state = ProgressItem.STATE_DOWNLOAD;
                                    return;
                                }
                            } catch (Exception e) {
                                new File(AdFilterRule.this.downloader.getFilePath()).delete();
                                AdFilterRule.this.state = ProgressItem.STATE_DOWNLOAD;
                                return;
                            }
                        }
                        AdFilterRule.this.downloader = null;
                        // An update only swaps the side file in for the old one. It skips setting
                        // the checked flag and reloading native rules, so the new contents take
                        // effect the next time the rules are applied.
                        if (update) {
                            try {
                                new File(AdFilterRule.this.localPath).delete();
                                new File(AdFilterRule.this.localPath + ".upd").renameTo(new File(AdFilterRule.this.localPath));
                            } catch (Exception e2) {
                            }
                            return;
                        }
                        // A first download enables the list and saves that choice under a key
                        // built from the path's hash. It also loads the list into native filtering
                        // at once if ad filtering is switched on.
                        AdFilterRule.this.checked = true;
                        AppSettings2.getInstance().setBooleanPref("webFilterAd_" + AdFilterRule.this.localPath.hashCode(), true);
                        try {
                            if (AppSettings2.getInstance().getBoolean("webFilterAd", false)) {
                                NativeUtils.loadAdFilterRules(AdFilterRule.this.localPath.getBytes("UTF-8"));
                            }
                        } catch (Exception e3) {
                        }
                    } finally {
                        KeepAwakeManager.releaseAll();
                        if (AdFilterManager.listener != null) {
                            AdFilterManager.listener.onDataChanged(AdFilterRule.this.title, null, null);
                        }
                    }
                }

                @Override
                public void onError(Object object, Throwable e) {
                    AndroidUtils.notifyTaskEnd();
                    // A failed download leaves the list needing a download again; for the general
                    // list, any partial temporary file is deleted.
                    AdFilterRule.this.state = ProgressItem.STATE_DOWNLOAD;
                    if (AdFilterRule.this.isGeneral) {
                        try {
                            new File(HttpDownloader.getTempFilePathFromTarget(AdFilterRule.this.downloader.getFilePath())).delete();
                        } catch (Exception e2) {
                        }
                    }
                    AdFilterRule.this.downloader = null;
                    KeepAwakeManager.releaseAll();
                    if (AdFilterManager.listener != null) {
                        AdFilterManager.listener.onDataChanged(AdFilterRule.this.title, null, null);
                    }
                }
            });
            this.downloader.start();
        }
    }

    /**
     * Asks the server for the current URL map by posting device info with the getadfilterurls
     * action, then parses and saves the reply. The updating flag keeps a second call from starting
     * while one is running. Any failure is swallowed and leaves the rules as they were.
     */
    public static void fetchUrls() {
        if (AdFilterManager.updating) {
            return;
        }
        try {
            if (!AdFilterManager.updating) {
                AdFilterManager.updating = true;
                KeepAwakeManager.acquireAll();
                AndroidUtils.notifyTaskStart();
                BinaryBundle bundle = new BinaryBundle();
                AndroidUtils.fillDeviceInfo(bundle);
                bundle.putString("action", "getadfilterurls");
                parseAndSave(HttpUtils.postForString(StoragePaths.checkUrl, bundle.toBytes()));
            }
        } catch (Exception e) {
        } finally {
            AndroidUtils.notifyTaskEnd();
            KeepAwakeManager.releaseAll();
            AdFilterManager.updating = false;
        }
    }

    /**
     * When nothing else is running, does first-time setup on a new thread. It fetches the URL map
     * if none is saved, then downloads the general list and the first supplementary list whose
     * group contains the current language code. For example, with language de, the first list
     * keyed de_something is fetched and later de lists are not.
     */
    public static void updateInBackground() {
        if (!isBusy()) {
            state = 1;
            new Thread() {
                @Override
                public void run() {
                    try {
                        if (!new File(AdFilterManager.addrFile).exists()) {
                            AdFilterManager.fetchUrls();
                        }
                        AdFilterManager.state = 2;
                        // Uses the rules already held in memory; when that list is empty, nothing
                        // is downloaded.
                        if (AdFilterManager.rules.size() > 0) {
                            ((AdFilterRule) AdFilterManager.rules.get(0)).download(false);
                            String language = LocaleUtils.getLanguage().toLowerCase();
                            int i = 1;
                            while (i < AdFilterManager.rules.size()) {
                                if (!((AdFilterRule) AdFilterManager.rules.get(i)).group.contains(language)) {
                                    i++;
                                } else {
                                    ((AdFilterRule) AdFilterManager.rules.get(i)).download(false);
                                    return;
                                }
                            }
                        }
                    } catch (Exception e) {
                        AdFilterManager.state = 0;
                    } finally {
                        AdFilterManager.state = 0;
                    }
                }
            }.start();
        }
    }

    /**
     * Returns the cached map version. If it is unknown, it falls back to the preference and then
     * to the version field of the saved addr file, which is also written back to preferences.
     * Errors leave the value unchanged, which is 0 if nothing was found.
     */
    public static int getVersion() {
        try {
            if (version <= 0) {
                version = AppSettings2.getInstance().getIntPref("adFilterUrlsVersion", 0);
                if (version <= 0) {
                    version = TypedMap.getIntFrom((Map) new Parser().parseString(FileUtils.readFileText(new File(addrFile))), "version", 0);
                    AppSettings2.getInstance().setIntPref("adFilterUrlsVersion", version);
                }
            }
        } catch (Exception e) {
        }
        return version;
    }

    /**
     * Loads rules from the saved addr file the first time they are needed. Later calls return the
     * same list until parseAndSave replaces it.
     */
    public static List getRules() {
        try {
            if (rules.size() == 0 && new File(addrFile).exists()) {
                parseAndSave(FileUtils.readFileText(new File(addrFile)));
            }
        } catch (Exception e) {
        }
        return rules;
    }

    public static boolean isGeneralFilterDownloaded() {
        return new File(generalFile).exists();
    }

    public static boolean isBusy() {
        return state != 0;
    }

    /**
     * Brings native filtering in line with the user's choices: each downloaded list is loaded if
     * checked and disabled otherwise. Lists not yet downloaded are skipped. Paths reach native
     * code as UTF-8 bytes.
     */
    public static void applyEnabledRules() throws UnsupportedEncodingException {
        getRules();
        synchronized (rules) {
            int i = 0;
            while (i < rules.size()) {
                AdFilterRule rule = (AdFilterRule) rules.get(i);
                if (rule.state == ProgressItem.STATE_NORMAL) {
                    if (rule.checked) {
                        NativeUtils.loadAdFilterRules(rule.localPath.getBytes("UTF-8"));
                    } else {
                        NativeUtils.disableFilterRules(rule.localPath.getBytes("UTF-8"));
                    }
                }
                i++;
            }
        }
    }

    /**
     * Builds a new rules list from a parsed text map holding version, general and supplementary
     * entries. Existing rule objects whose URL is unchanged are reused, so their download state
     * and checked flag survive. Empty input, a missing supplementary entry or a parse error leaves
     * both the rules and the addr file untouched.
     */
    public static void parseAndSave(String data) {
        try {
            if (!new File(dataDir).exists()) {
                new File(dataDir).mkdirs();
            }
            if (!AndroidUtils.isEmpty(data)) {
                Map map = (Map) new Parser().parseString(data);
                int version = TypedMap.getIntFrom(map, "version", 0);
                if (version != AdFilterManager.version) {
                    AdFilterManager.version = version;
                    AppSettings2.getInstance().setIntPref("adFilterUrlsVersion", AdFilterManager.version);
                }
                String generalUrl = TypedMap.getStringFrom(map, "general", null);
                if (!AndroidUtils.isEmpty(generalUrl)) {
                    AdFilterManager.generalUrl = generalUrl;
                } else {
                    generalUrl = AdFilterManager.generalUrl;
                }
                Object supplementary = map.get("supplementary");
                if (supplementary != null) {
                    synchronized (rules) {
                        ArrayList newRules = new ArrayList();
                        for (Map.Entry entry : (Set<Map.Entry>) ((Map) supplementary).entrySet()) {
                            String group = "";
                            String key = (String) entry.getKey();
                            // keys may carry a group prefix: "<group>_<name>"
                            int pos = key.indexOf("_");
                            if (pos > 0) {
                                group = key.substring(0, pos);
                                key = key.substring(pos + 1);
                            }
                            String value = (String) entry.getValue();
                            // The search starts at 1 because index 0 holds the general list. A
                            // match breaks out with j still below the size, so no duplicate rule
                            // is created.
                            int j = 1;
                            while (j < rules.size()) {
                                if (((AdFilterRule) rules.get(j)).url.equals(value)) {
                                    newRules.add((ChoiceItem) rules.get(j));
                                    break;
                                }
                                j++;
                            }
                            if (j >= rules.size()) {
                                AdFilterRule rule = new AdFilterRule(key, false, ProgressItem.STATE_DOWNLOAD, value, group, false);
                                // New lists start unchecked unless a preference saved by an
                                // earlier download says otherwise.
                                rule.checked = AppSettings2.getInstance().getBoolean("webFilterAd_" + rule.localPath.hashCode(), false);
                                newRules.add(rule);
                            }
                        }
                        // The general list is kept at index 0 and reused only if its URL still
                        // matches.
                        if (rules.size() > 0) {
                            if (((AdFilterRule) rules.get(0)).url.equals(generalUrl)) {
                                newRules.add(0, (ChoiceItem) rules.get(0));
                            } else {
                                newRules.add(0, new AdFilterRule(ResourceUtil.getString(StringResources.general), true, ProgressItem.STATE_DOWNLOAD, generalUrl, "", true));
                            }
                        } else {
                            newRules.add(0, new AdFilterRule(ResourceUtil.getString(StringResources.general), true, ProgressItem.STATE_DOWNLOAD, generalUrl, "", true));
                        }
                        rules = newRules;
                    }
                    // The raw text is saved only after a successful parse, so getRules can rebuild
                    // the same list later.
                    FileUtils.writeStringWithCharsetName(new File(addrFile), data, "UTF-8");
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Runs only when ad filtering and auto update are both on and at least 604,800,000 ms (seven
     * days) have passed. It then re-downloads every list already on disk in update mode. The
     * timestamp is moved forward before downloading, so the next attempt waits another week
     * whatever the outcome.
     */
    public static void checkAutoUpdate() {
        if (AppSettings2.getInstance().getBoolean("webFilterAd", false) && AppSettings2.getInstance().getBoolean("webFilterAdAutoUpdate", false)) {
            if (lastAutoUpdateTime == 0) {
                lastAutoUpdateTime = AppSettings2.getInstance().getLongPref("webFilterAdAutoUpdateTime", 0);
            }
            if (System.currentTimeMillis() - lastAutoUpdateTime >= 604800000) {
                lastAutoUpdateTime = System.currentTimeMillis();
                getRules();
                synchronized (rules) {
                    for (int i = 0; i < rules.size(); i++) {
                        AdFilterRule rule = (AdFilterRule) rules.get(i);
                        if (rule.state == ProgressItem.STATE_NORMAL) {
                            rule.download(true);
                        }
                    }
                }
            }
        }
    }

    public static void setListener(DataChangedListener listener) {
        AdFilterManager.listener = listener;
    }
}

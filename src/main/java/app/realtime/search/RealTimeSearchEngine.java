/*
 * Base for the real-time engines. It holds static registries of selector settings and localized
 * provider names, maps engine names to engine objects, and keeps a block timestamp that backs off
 * searching. startSearch stores the listener and calls the subclass's search on a new thread. It
 * caches the last non-empty result for a repeated query and posts results to the main handler.
 * Most SearchEngine methods return fixed defaults here; subclasses supply getRawName and search.
 */
package app.realtime.search;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.webkit.CookieManager;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.fooclasses.MenuImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import app.search3.IconUtils;
import app.search3.LocaleValueMap;
import app.search3.SearchEngine;
import app.search3.SearchManager;
import app.util2.ImageUtils;
import app.util2.LogUtil;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import app.util2.UriUtils;
import app.util2.ViewDimens;
import com.galnono.android.galnono.fvvideoplayer.R;

public abstract class RealTimeSearchEngine implements SearchEngine {
    private static final String TAG = "RealTimeSearchEngine";
    /**
     * Holder for one result. Any of the four fields may be null, and the three-argument
     * constructor leaves summary null.
     */
    public static class SearchResult {
        public SearchResult(String title, String extra, String url) {
            this(title, extra, url, null);
        }

        public SearchResult(String title, String extra, String url, String summary) {
            this.title = title;
            this.extra = extra;
            this.url = url;
            this.summary = summary;
        }

        public String title;
        public String extra;
        public String url;
        public String summary;
    }

    /**
     * Every callback has an empty default, so a listener implements only what it uses.
     */
    public static interface SearchListener {
        default void onStart() {}
        default void onResults(List result) {}
        default void onFinish(String error, boolean stopped) {}
        default void onMessage(String text) {}
    }

    /**
     * lastQuery and lastResults form a one-entry cache, written only after search returns a
     * non-empty list.
     */
    private String lastQuery;
    private List lastResults;
    private SearchListener listener;
    /**
     * Claimed by compareAndSet in startSearch, so only one search thread runs per engine at a
     * time.
     */
    private AtomicBoolean searching = new AtomicBoolean(false);

    /**
     * Shared by all engines and keyed by raw engine name. The values are selector strings that
     * each subclass's loadConfig parses.
     */
    protected static HashMap settings = new HashMap<>();
    protected static HashMap providers = new HashMap<>();

    static {
        // Only "chatgpt" is registered here, so getProviderName returns null for other keys until
        // putProvider adds them.
        putProvider("chatgpt", new LocaleValueMap(":" + ResourceUtil.getString(StringResources.ai_search)));
    }

    protected abstract List search(String query);

    /**
     * Runs the listener on FooApp.mainHandler's thread. The listener field is read when the post runs,
     * so it reaches whichever listener the latest startSearch set.
     */
    private void notifyResults(List results) {
        FooApp.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // results may be null when search failed or threw; the listener receives it as is.
                listener.onResults(results);
            }
        });
    }

    public static void putSetting(String key, String value) {
        settings.put(key, value);
    }

    public static void setDefaultEngine(String key) {
        AppSettings2.getInstance().setRtSearchEngine(key);
    }

    public static void setEngineIcon(MenuImageView engineView, SearchEngine engine) {
        if (engine == null) return;

        if (engine instanceof ChatGptEngine) {
            Bitmap b = ((ChatGptEngine)engine).getBitmap();
            // The ChatGpt logo is cropped to a 50 dp circle using the white colour resource; this
            // branch returns before the icon lookup.
            engineView.setCornerBitmap(ImageUtils.circleCrop(b, ViewDimens.dpToPx(50), ViewDimens.dpToPx(50), ResourceUtil.getColor2(R.color.white), null));
            return;
        }


        Bitmap icon = SearchManager.getInstance().getEngineIcon(engine);
        if (icon != null) {
            engineView.setCornerBitmap(icon);
            return;
        }

        int color = engine.getColor();
        // A color of 0 means none is set, which is what this class's getColor returns, so black is
        // used instead.
        if (color == 0) {
            color = ResourceUtil.getColor2(R.color.black);
        }
        // OR-ing in 0xff000000 forces full opacity, e.g. 0x3366cc becomes 0xff3366cc. The text is
        // the first character of the engine name.
        engineView.setCornerTextWithColor(engine.getName().substring(0, 1), color | 0xff000000);
    }

    public static void putProvider(String key, LocaleValueMap t) {
        providers.put(key, t);
    }

    public static void blockSearch() {
        // The key uses getDefaultKey, which returns "chatgpt", so every engine writes, and
        // isBlockedFor reads, "search_block_timestamp" + "chatgpt".
        String name = getDefaultKey();
        AppSettings2.getInstance().setLongPref("search_block_timestamp" + name, System.currentTimeMillis());
    }

    public static RealTimeSearchEngine getDefaultEngine() {
        String key = getDefaultKey();
        return getEngine(key);
    }

    /**
     * Unknown names give null. "chatgpt" builds a new ChatGptEngine with its own AiSession on each
     * call, while the others return singletons.
     */
    public static RealTimeSearchEngine getEngine(String name) {
        if (name.equals("Baidu"))
            return BaiduEngine.getInstance();
        if (name.equals("baike.baidu"))
            return BaikeEngine.getInstance();
        if (name.equals("Wikipedia"))
            return WikipediaEngine.getInstance();
        if (name.equals("Google"))
            return GoogleEngine.getInstance();
        if (name.equals("Yandex"))
            return YandexEngine.getInstance();
        if (name.equals("Similar"))
            return SimilarSitesEngine.getInstance();
        if (name.equals("chatgpt"))
            return new ChatGptEngine();
        return null;
    }

    public static String getSetting(String key) {
        return (String)settings.get(key);
    }

    @Override
    abstract public String getRawName();
    @Override
    public String getName() {
        return getProviderName(getRawName());
    }
    @Override
    public String getCategory() {
        return null;
    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public String buildUrl(String query) {
        return null;
    }

    @Override
    public int getColor() {
        return 0;
    }

    @Override
    public long getChildId() {
        return 0;
    }

    @Override
    public Bitmap getIcon() {
        return IconUtils.getDefaultIcon(this);
    }

    @Override
    public String getText() {
        return null;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public boolean isCustom() {
        return false;
    }

    @Override
    public boolean isDefault() {
        return false;
    }

    @Override
    public String getParam(String param) {
        return null;
    }

    public static String getDefaultKey() {
        return "chatgpt";
    }

    public static String getProviderName(String key) {
        if (key == null) return null;
        try {
            // A missing key leaves t null; the exception is caught and null is returned, which
            // SimilarSitesEngine replaces with its fallback name.
            LocaleValueMap t = (LocaleValueMap)providers.get(key);
            return t.getLocalizedValue();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static List getEngines(String query) {
        // The four fixed engines are always listed; Similar is added only when UriUtils finds at
        // least one URL in the query.
        List<RealTimeSearchEngine> engines = new ArrayList<>();
        engines.add(getEngine("Baidu"));
        engines.add(getEngine("Google"));
        engines.add(getEngine("Yandex"));
        engines.add(getEngine("chatgpt"));
        if (!TextUtils.isEmpty(query) && UriUtils.extractUrls(query, null).size() > 0) {
            engines.add(getEngine("Similar"));
        }
        return engines;
    }

    public static boolean isChatGptDefault() {
        String key = getDefaultKey();
        return (key.equalsIgnoreCase("chatgpt"));
    }

    public static boolean isBlocked(){
        return isBlockedFor(null);
    }

    // Blocked for two minutes after a failed search, or when the query contains a url
    public static boolean isBlockedFor(String query){
        try {
            String key = getDefaultKey();
            long shutDownTime = AppSettings2.getInstance().getLongPref("search_block_timestamp" + key, 0);
            // 2 * 60 * 1000 = 120000 ms. A block set 90 s ago gives 90000 < 120000, so true; the
            // default 0 gives a huge difference, so false.
            boolean ret = (System.currentTimeMillis() - shutDownTime ) < 2 * 60 * 1000;
            if (ret)
                return true;

            if (query != null) {
                List<String> urls = UriUtils.extractUrls(query, null);
                if (urls.size() > 0)
                    return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }


    public static boolean isAvailable2() {
        return false;
    }

    public void startSearch(String query, final SearchListener listener){
        // The listener is replaced even when the search is refused below, so a search still
        // running posts its results to this new listener.
        this.listener = listener;
        // The else branch is taken both for an empty query and while another search runs on this
        // engine.
        if (!TextUtils.isEmpty(query) && searching.compareAndSet(false, true)) {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Already true from compareAndSet. It is reset in finally, which also runs on
                    // the cache-hit return.
                    searching.set(true);
                    List results = null;
                    try {
                        // A repeat of the last successful query is answered from the cache without
                        // calling search.
                        if (query.equals(lastQuery) && lastResults != null && lastResults.size() > 0) {
                            notifyResults(lastResults);
                            return ;
                        }
                        results = search(query);
                        if (results != null && results.size() > 0) {
                            lastQuery = query;
                            lastResults = results;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // The flag is cleared before results are posted, so a new search can start
                        // while these results are still queued.
                        searching.set(false);
                    }

                    notifyResults(results);
                }
            });
            t.start();
        } else {
            LogUtil.logErrorForce(TAG, "engine is searching!!!");
        }
    }

    public Map getCookies(String url) {
        // Turns the WebView cookie string for url into a name-to-value map after removing every
        // space.
        Map r = new HashMap();
        try {
            CookieManager cookieManager = CookieManager.getInstance();
            String cookie = cookieManager.getCookie(url);
            if (cookie != null) {
                LogUtil.logError(TAG, "cookies : present");
                cookie = cookie.replace(" ", "");
                if (cookie.contains(";")) {
                    String[] cs = cookie.split(";");
                    for (String s : cs) {
                        // Splitting with limit 2 keeps any '=' inside the value, e.g. "a=b=c"
                        // gives a → "b=c". A pair with no '=' throws, and the catch returns the
                        // map with the pairs parsed before it.
                        String[] c = s.split("=", 2);
                        r.put(c[0], c[1]);
                    }
                } else {
                    String[] c = cookie.split("=", 2);
                    r.put(c[0], c[1]);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return r;
    }
}

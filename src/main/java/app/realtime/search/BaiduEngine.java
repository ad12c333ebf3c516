/*
 * Scrapes Baidu's mobile results page for a query and returns at most three SearchResult entries,
 * each with a title, link and summary. The constructor reads the WebView user agent once. search
 * sends that agent along with any cookies the WebView holds for the request URL. It then reads
 * result items using CSS selectors that loadConfig may overwrite from the shared settings map. The
 * fields are static, so the user agent and any overwritten selectors are shared by every call, and
 * a search that ends with no results, including one that throws, calls blockSearch.
 */
package app.realtime.search;

import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.galnono.android.FooApp;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import app.util2.LogUtil;
import app.util2.AndroidUtils;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

public class BaiduEngine extends RealTimeSearchEngine {
    private static final String TAG = "RTBaiduEngine";
    /**
     * Created lazily by getInstance; the constructor is private, so this is the only way to get an
     * instance.
     */
    private static BaiduEngine instance;
    private static String userAgent;

    /**
     * Selects one article per result. The title selector below is read inside each article, and
     * the last three are read inside the resultBlockSelector block.
     */
    private static String resultItemSelector = "html body div#page div#page-bd div#results div.c-result div.c-result-content article";
    private static String resultTitleSelector = "header h3.c-title";
    private static String resultBlockSelector = "section._IVb90";

    private static String titleSelector = "div.c-title";
    private static String summarySelector = "div.c-font-normal,div.c-line-clamp3,div.c-line-clamp4,div.c-line-clamp5, div.abstract-bottom__16bdv";
    private static String sourceSelector = "div.single-text, div._2vsOG, div.c-source";

    public static String[] userAgents = new String[] {"Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/60.0.3112.113 Safari/537.36"};

    public static BaiduEngine getInstance() {
        if (instance == null) {
            instance = new BaiduEngine();
        }
        return instance;
    }

    private BaiduEngine() {
        WebView webview = new WebView(FooApp.context);
        // The user agent comes from a throwaway WebView; the hard-coded mobile string is used only
        // when that returns empty.
        userAgent = webview.getSettings().getUserAgentString();
        if (AndroidUtils.isEmpty(userAgent))
            userAgent = "Mozilla/5.0 (Linux; Android 7.0; PLUS Build/NRD90M) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/61.0.3163.98 Mobile Safari/537.36";
    }

    // The selectors can be replaced by a ';'-separated setting with six entries
    private void loadConfig() {
        // Overwrites the static selectors, so a valid setting stays in effect for all later
        // searches.
        String config = getSetting("Baidu");
        if (TextUtils.isEmpty(config)) {
            return;
        }
        String[] items = config.split(";");
        // With fewer than six entries the whole setting is ignored and every default stays;
        // entries past the sixth are ignored.
        if (items == null || items.length < 6) {
            return;
        }
        resultItemSelector = items[0];
        resultTitleSelector = items[1];
        resultBlockSelector = items[2];

        titleSelector = items[3];
        summarySelector = items[4];
        sourceSelector = items[5];
    }

    @Override
    public String getRawName() {
        return "Baidu";
    }

    @Override
    protected List search(String query) {
        List results = new ArrayList();
        try {
            String url = "https://m.baidu.com/s?from=1023686b&word=" + URLEncoder.encode(query, "UTF-8");
            CookieManager cookieManager = CookieManager.getInstance();
            // Cookies stored by the app's WebViews for this URL are sent along; null means none
            // are stored, and then no Cookie header is added.
            String cookie = cookieManager.getCookie(url);

            LogUtil.logError(TAG, "user agent " + userAgent);
            LogUtil.logError(TAG, "search cookie " + (cookie != null ? "present" : "null"));

            Connection con = Jsoup.connect(url).userAgent(userAgent).timeout(2000);
            if (cookie != null)
                con.header("Cookie", cookie);

            Element doc = con.get();
            LogUtil.logError(TAG, "" + doc.toString());

            // loadConfig runs after the fetch but before any selector is used, so a changed
            // setting takes effect on this same search.
            loadConfig();

            List items = doc.select(resultItemSelector);
            // Only the first ten articles are inspected, and the loop also stops early once three
            // results are collected.
            for (int i = 0; i < 10 && i < items.size(); i++) {
                String title = "", href = "", summary = "", sourcLink = "";
                Element elem = (Element)items.get(i);
                if (elem != null) {
                    // The link comes from the article's rl-link-href attribute, not from an
                    // anchor; an article without it gets an empty href and is skipped below.
                    href = elem.attr("rl-link-href");
                    Element titleElem = elem.select(resultTitleSelector).first();
                    if (titleElem != null) {
                        title = titleElem.text();
                    }

                    Element content = elem.select(resultBlockSelector).first();
                    if (content != null) {
                        // A title found inside the content block replaces the header title read
                        // above.
                        Element titleElem2 = content.select(titleSelector).first();
                        if (titleElem2 != null)
                            title = titleElem2.text();

                        Element summaryElem = content.select(summarySelector).first();
                        if (summaryElem != null)
                            summary = summaryElem.text();

                        Element sourceElem = content.select(sourceSelector).first();
                        if (sourceElem != null)
                            sourcLink = sourceElem.text();
                    }
                }

                LogUtil.logError(TAG, "find result title : " + title + ", href: " + href + ", summary: " + summary + ", sourcLink: " + sourcLink);
                // Both title and link must be non-empty; summary and source may be empty.
                if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(href)) {
                    if (!TextUtils.isEmpty(sourcLink))
                        title += " (" + sourcLink.replaceAll("\\p{C}", "").trim() + ")";
                    LogUtil.logError(TAG, "add result title " + title + ", url " + href);
                    results.add(new SearchResult(title, null, href, summary));
                    if (results.size() >= 3)
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on success and on exception alike; a failed fetch leaves results empty, so it
            // both sets the block timestamp and returns null.
            if (results.size() == 0)
                blockSearch();
        }

        return results;
    }

}

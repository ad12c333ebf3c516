/*
 * Scrapes Yandex's touch results page with Jsoup and returns up to three SearchResult entries. It
 * sends the stored default web user agent and the WebView cookies for yandex.com. Each result
 * needs a title element with text and an anchor with an href; the summary is optional. Empty
 * outcomes are counted across calls in a static counter. Only a run of more than three triggers
 * blockSearch, so one failure does not block as it does in Google and Baidu.
 */
package app.realtime.search;

import android.text.TextUtils;

import com.galnono.android.AppSettings2;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.util2.LogUtil;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;

public class YandexEngine extends RealTimeSearchEngine {
    private static YandexEngine instance;
    public static String[] userAgents = new String[] {"Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/100.0.4896.88 Safari/537.36", "Mozilla/5.0 (Windows NT 10.0; WOW64; rv:70.0) Gecko/20100101 Firefox/70.0", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_14_6) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/13.0.3 Safari/605.1.15","Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/100.0.4896.88 Safari/537.36 Edg/100.0.100.0" };

    private String resultSelector = "div.Organic";
    private String linkSelector = "div.OrganicTitle";
    private String summarySelector = "span.OrganicTextContentSpan";

    public static YandexEngine getInstance() {
        if (instance == null) {
            instance = new YandexEngine();
        }
        return instance;
    }

    private void loadConfig() {
        String config = getSetting(getRawName());
        if (TextUtils.isEmpty(config)) {
            return;
        }
        String[] items = config.split(";");
        if (items == null || items.length < 3) {
            return;
        }
        resultSelector = items[0];
        linkSelector = items[1];
        summarySelector = items[2];
    }

    @Override
    public String getRawName() {
        return "Yandex";
    }

    // Searches in a row without results; more than three block the search
    private static int failureCount = 0;
    @Override
    protected List search(String query) {
        List results = new ArrayList();
        try {
            // The "defaultWebUA" preference is used when set; the mobile string is the fallback.
            String userAgent = AppSettings2.getInstance().getStringPref("defaultWebUA", "Mozilla/5.0 (Linux; Android 7.0; PLUS Build/NRD90M) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/61.0.3163.98 Mobile Safari/537.36");
            LogUtil.logError("RTYandexEngine", "UA:" + userAgent);
            // getCookies returns an empty map when no cookies are stored, and the request then
            // goes out without cookies.
            Element doc = Jsoup.connect("https://yandex.com/search/touch/?text=" + URLEncoder.encode(query, "UTF-8")).userAgent(userAgent).cookies(getCookies("https://yandex.com")).timeout(2000).get();
            LogUtil.logError("RTYandexEngine", "" + doc.toString());
            loadConfig();
            Iterator iterator = doc.select(resultSelector).iterator();
            while (iterator.hasNext()) {
                Element elem = (Element)iterator.next();
                Element header = elem.select(linkSelector).first();
                elem.select("h2").first();
                String tt = null;
                if (header != null) {
                    tt = header.text();
                }

                String url = null;
                // The link comes from the first anchor inside the title element, so a title
                // without an anchor has a null url and is skipped below.
                Node link = header != null ? header.select("a").first() : null;
                if (link != null) {
                    url = link.attr("href");
                }

                Element summary = elem.select(summarySelector).first();
                String summaryText = null;
                if (summary != null)
                    summaryText = summary.text();

                if (!TextUtils.isEmpty(tt) && !TextUtils.isEmpty(url)) {
                    LogUtil.logError("RTYandexEngine", "add result title " + tt + ", url " + url + ", summary " + summaryText);
                    results.add(new SearchResult(tt, null, url, summaryText));
                    if (results.size() >= 3) {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // Also runs after an exception, whose results list is empty. Example: three empty
            // searches take the count to 3 with no block, and a fourth makes it 4 > 3 and blocks.
            // Every further empty search blocks again, and one non-empty search resets the count
            // to 0.
            if (results.size() == 0) {
                failureCount++;
                if (failureCount > 3)
                    blockSearch();
            } else {
                failureCount = 0;
            }
        }

        return results;
    }

}

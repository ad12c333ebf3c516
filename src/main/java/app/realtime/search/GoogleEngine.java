/*
 * Scrapes Google's results page for a query with Jsoup and returns up to three SearchResult
 * entries, taken from result blocks in page order. Each block must contain a link element with an
 * h3 title and a non-empty href; the summary is optional. The three selectors can be replaced by a
 * "Google" setting of three ';'-separated entries. If the search ends with no results, including
 * after an exception, blockSearch is called.
 */
package app.realtime.search;

import android.text.TextUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import app.util2.LogUtil;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

public class GoogleEngine extends RealTimeSearchEngine {
    private static GoogleEngine instance;
    public static String[] userAgents = new String[] {"Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/100.0.4896.88 Safari/537.36"};

    /**
     * Instance fields, unlike BaiduEngine's static selectors, so overrides live in this singleton.
     */
    private String resultSelector = "div.MjjYud";
    private String linkSelector = "div.yuRUbf a";
    private String summarySelector = "div.VwiC3b";

    public static GoogleEngine getInstance() {
        if (instance == null) {
            instance = new GoogleEngine();
        }
        return instance;
    }

    private void loadConfig() {
        String config = getSetting(getRawName());
        if (TextUtils.isEmpty(config)) {
            return;
        }
        String[] items = config.split(";");
        // Fewer than three entries keeps every default; extra entries are ignored.
        if (items == null || items.length < 3) {
            return;
        }
        resultSelector = items[0];
        linkSelector = items[1];
        summarySelector = items[2];
    }

    @Override
    public String getRawName() {
        return "Google";
    }

    @Override
    protected List search(String query) {
        List results = new ArrayList();
        try {
            // The query is URL-encoded. The user agent is picked at random from userAgents, which
            // has one entry and so always yields the same string.
            Element doc = Jsoup.connect("https://google.com/search?q=" + URLEncoder.encode(query, "UTF-8")).userAgent(userAgents[new Random().nextInt(userAgents.length)]).timeout(2000).get();
            loadConfig();
            for (Element elem : (Iterable<Element>) doc.select(resultSelector)) {
                Element header = elem.select(linkSelector).first();
                // Blocks without a matching link are skipped here; blocks with a link but no h3
                // text or no href are dropped by the check below.
                if (header == null) {
                    continue;
                }
                Element title = header.select("h3").first();
                String tt = null;
                if (title != null) {
                    tt = title.text();
                }

                String url = header.attr("href");

                Element summary = elem.select(summarySelector).first();
                String summaryText = null;
                if (summary != null)
                    summaryText = summary.text();

                if (!TextUtils.isEmpty(tt) && !TextUtils.isEmpty(url)) {
                    LogUtil.logError("RTBaiduEngine", "add result title " + tt + ", url " + url + ", summary " + summaryText);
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
            // On exception this runs before return null, so a failed fetch also sets the block
            // timestamp.
            if (results.size() == 0)
                blockSearch();
        }

        return results;
    }

}

package app.realtime.search;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import app.util2.LogUtil;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;

public class SimilarSitesEngine extends RealTimeSearchEngine {
    private static SimilarSitesEngine instance;
    public static String[] userAgents = new String[] {"Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/100.0.4896.88 Safari/537.36"};

    private String resultSelector = "div.SimilarSitesCard__Information-zq2ozc-2";
    private String linkSelector = "div.SimilarSitesCard__Domain-zq2ozc-4";
    private String summarySelector = "div.SimilarSitesCard__Description-zq2ozc-6";

    public static SimilarSitesEngine getInstance() {
        if (instance == null) {
            instance = new SimilarSitesEngine();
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
    public String getName() {
        String ret = super.getName();
        // getProviderName returns null when no provider is registered for "Similar", so the raw
        // name is shown instead.
        return ret != null ? ret : "Similar";
    }

    @Override
    public String getRawName() {
        return "Similar";
    }

    @Override
    protected List search(String query) {
        List results = new ArrayList();
        try {
            // The 10 s timeout is longer than the 2 s used by the Google, Baidu and Yandex
            // scrapers.
            Element doc = Jsoup.connect("https://www.similarsites.com/site/" + query).userAgent(userAgents[new Random().nextInt(userAgents.length)]).timeout(10000).get();
            LogUtil.logError("RTSimilarSitesEngine", "" + doc.toString());

            loadConfig();
            for (Element elem : (Iterable<Element>) doc.select(resultSelector)) {
                Element header = elem.select(linkSelector).first();
                String title = null;
                if (header != null) {
                    title = header.text();
                }

                String url = "https://" + title;

                Node summary = elem.select(summarySelector).first();
                String summaryText = null;
                if (summary != null)
                    summaryText = summary.attr("title");

                if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(url)) {
                    LogUtil.logError("RTSimilarSitesEngine", "add result title " + title + ", url " + url + ", summary " + summaryText);
                    results.add(new SearchResult(title, null, url, summaryText));
                    if (results.size() >= 3) {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            results = null;
        }

        return results;
    }

}

/*
 * Fetches the Baidu Baike article page for the query and returns a single SearchResult whose title
 * holds the page's description meta content. The meta selector can be replaced by the
 * "baike.baidu" setting. Any failure, including a page without a matching element, yields null.
 */
package app.realtime.search;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import app.util2.LogUtil;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

public class BaikeEngine extends RealTimeSearchEngine {
    private static BaikeEngine instance;
    private String metaSelector = "meta[name=description]";

    public static BaikeEngine getInstance() {
        if (instance == null) {
            instance = new BaikeEngine();
        }
        return instance;
    }

    private void loadConfig() {
        String config = getSetting(getRawName());
        if (TextUtils.isEmpty(config)) {
            return;
        }
        // The whole setting string is used as one selector, with no splitting.
        metaSelector = config;
    }

    @Override
    public String getRawName() {
        return "baike.baidu";
    }

    @Override
    protected List search(String query) {
        try {
            Element doc = Jsoup.connect("https://baike.baidu.com/item/" + query).timeout(10000).get();
            loadConfig();
            Element meta = doc.select(metaSelector).first();
            // If no element matches, meta is null and the resulting exception is caught below, so
            // search returns null.
            String summary = meta.attr("content");
            LogUtil.logError("RTBaikeEngine", "showRTSearch " + summary);
            List results = new ArrayList();
            // The summary goes in the title slot; extra and url are null.
            results.add(new SearchResult(summary, null, null));
            return results;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}

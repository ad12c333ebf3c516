/*
 * Fetches the plain-text introduction of the Wikipedia page titled by the query, using the
 * MediaWiki query API on the wiki for the current locale language. Only the first entry under
 * query.pages is read, and its extract becomes the title of a single SearchResult. A null response
 * or any parsing failure returns null.
 */
package app.realtime.search;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.util2.HttpUtils;
import app.util2.LocaleUtils;

import org.json.JSONObject;

public class WikipediaEngine extends RealTimeSearchEngine {
    private static WikipediaEngine instance;

    public static WikipediaEngine getInstance() {
        if (instance == null) {
            instance = new WikipediaEngine();
        }
        return instance;
    }

    @Override
    public String getRawName() {
        return "Wikipedia";
    }

    @Override
    protected List search(String query) {
        try {
            String s = HttpUtils.get("https://" + LocaleUtils.getLanguage() + ".wikipedia.org/w/api.php?action=query&prop=extracts&explaintext&exintro&format=json&titles=" + query);
            if (s == null)
                return null;
            JSONObject json = new JSONObject(s);
            JSONObject json2 = (JSONObject)json.get("query");
            JSONObject json3 = (JSONObject)json2.get("pages");
            // The pages object is keyed by page id, so the first key is taken without knowing it
            // in advance; an empty pages object falls through to null.
            Iterator keys = json3.keys();
            if (keys.hasNext()) {
                String key = (String)keys.next();
                json3 = (JSONObject)json3.get(key);
                List results = new ArrayList();
                // A page without an "extract" field makes getString throw, and the catch turns
                // that into null.
                results.add(new SearchResult(json3.getString("extract"), null, null));
                return results;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}

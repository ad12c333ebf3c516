/*
 * Collects YouTube video ids for a tag through the YouTube Data API v3 search endpoint, asking for
 * up to 50 results per page. Three orderings are queried: date over up to two pages, and rating
 * and view count over one page each. search interleaves the three lists into one list without
 * duplicates. fetchPage does each HTTP request and parsing and returns the next page token.
 */
package app.youtube;

import android.util.Log;

import com.galnono.android.utils.NativeUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.util2.AndroidUtils;
import app.util2.StreamUtils;
import app.util2.LogUtil;
import json.JsonArray;
import parser.Parser;

public abstract class YoutubeSearch {
    private static String searchUrlTemplate = "https://www.googleapis.com/youtube/v3/search?part=snippet&type=video&key=%s&maxResults=50";
    /**
     * Filled from NativeUtils.m() the first time it is empty, then reused for every URL.
     */
    private static String apiKey;

    /**
     * Appends ids whose id.kind equals "youtube#video" and returns nextPageToken; returns null on
     * a non-2xx status (error body logged) or any exception. Ids appended before a parse failure
     * stay in the list.
     */
    private static String fetchPage(String urlStr, final List videoIds) {
        InputStream in = null;

        try {
            URL url = new URL(urlStr);
            HttpURLConnection conn = null;
            conn = (HttpURLConnection) url.openConnection();

            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.connect();
            final HttpURLConnection finalConn = conn;
            int responseCode = finalConn.getResponseCode();
            // Non-2xx replies are read from the error stream only so their body can be logged.
            boolean succ = (responseCode >= 200 && responseCode < 300);

            in = succ ? conn.getInputStream() : conn.getErrorStream();

            final InputStream finalIn = in;

            String resultStr = StreamUtils.toString(finalIn, "UTF-8");
            if (succ) {
                Log.e("BBB", "Youtube Fetch succ: " + resultStr);

                Map resp = (Map) new Parser().parseString(resultStr);

                JsonArray items = (JsonArray) resp.get("items");
                String nextToken = (String) resp.get("nextPageToken");
                for (Object item : items) {
                    Map itemObj = (Map) item;
                    Map idObj = (Map) itemObj.get("id");
                    String id = (String) idObj.get("kind");
                    if (id.equalsIgnoreCase("youtube#video")) {
                        id = (String) idObj.get("videoId");
                        videoIds.add(id);
                    }
                }

                return nextToken;
            } else {
                Log.e("BBB", "Youtube Fetch Error: " + resultStr);
            }

        } catch (Exception e) {
            LogUtil.logError("EEE", "exception:" + e.toString());
        } finally {
            StreamUtils.closeQuietly(in);
        }

        return null;
    }

    private static String getApiUrl() {
        if (AndroidUtils.isEmpty(apiKey)) {
            apiKey = NativeUtils.m();
        }
        return String.format(searchUrlTemplate, apiKey);
    }

    /**
     * An empty date search returns at once, skipping the other two queries. Otherwise round i
     * takes the i-th id from date, rating and views in that order and skips ids already present,
     * stopping when i is past every list.
     */
    public static List<String> search(String tag) {
        List<String> videoIds = searchByDate(tag);
        if (videoIds.size() == 0) {
            return videoIds;
        }

        List<String> ids2 = searchByRating(tag);
        List<String> ids3 = searchByViews(tag);

        List<String> totlaList = new ArrayList<>();
        boolean end = false;
        // Example: date [a, b], rating [b, c], views [d]. Round 0 gives [a, b, d]; round 1 skips b
        // and adds c, giving [a, b, d, c]; round 2 ends the loop.
        for (int i = 0; !end; i++) {
            end = true;
            if (i < videoIds.size()) {
                if (!totlaList.contains(videoIds.get(i))) {
                    totlaList.add(videoIds.get(i));
                }
                end = false;
            }
            if (i < ids2.size()) {
                if (!totlaList.contains(ids2.get(i))) {
                    totlaList.add(ids2.get(i));
                }
                end = false;
            }

            if (i < ids3.size()) {
                if (!totlaList.contains(ids3.get(i))) {
                    totlaList.add(ids3.get(i));
                }
                end = false;
            }
        }

        return totlaList;
    }

    private static List<String> searchByDate(String tag) {
        ArrayList<String> videoIds = new ArrayList<>();
        try {
            String query = getApiUrl() + "&order=date";
            // Empty or default tags send no q parameter; the default-tag comparison ignores case.
            if (!AndroidUtils.isEmpty(tag) && !"####fvyoutubevideotag####".equalsIgnoreCase(tag)) {
                query = query + "&q=" + URLEncoder.encode(tag, "UTF-8");
            }
            String nextToken = fetchPage(query, videoIds);
            // The second page is requested only when the first reply carried a token.
            if (!AndroidUtils.isEmpty(nextToken)) {
                fetchPage(query + "&pageToken=" + nextToken, videoIds);
            }
        } catch (Exception e) {

        }

        return videoIds;
    }

    private static List<String> searchByRating(String tag) {
        ArrayList<String> videoIds = new ArrayList<>();
        try {
            String query = getApiUrl() + "&order=rating";
            if (!AndroidUtils.isEmpty(tag) && !"####fvyoutubevideotag####".equalsIgnoreCase(tag)) {
                query = query + "&q=" + URLEncoder.encode(tag, "UTF-8");
            }
            fetchPage(query, videoIds);
        } catch (Exception e) {

        }

        return videoIds;

    }

    private static List<String> searchByViews(String tag) {
        ArrayList<String> videoIds = new ArrayList<>();
        try {
            String query = getApiUrl() + "&order=viewCount";
            if (!AndroidUtils.isEmpty(tag) && !"####fvyoutubevideotag####".equalsIgnoreCase(tag)) {
                query = query + "&q=" + URLEncoder.encode(tag, "UTF-8");
            }
            fetchPage(query, videoIds);
        } catch (Exception e) {

        }

        return videoIds;
    }
}

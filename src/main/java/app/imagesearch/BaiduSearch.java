package app.imagesearch;

import android.graphics.Bitmap;

import org.json.JSONObject;

import app.search3.LoadCallback;
import app.search3.LocaleValueMap;

/**
 * Uploads the image; the answer is JSON whose data.url is the result page.
 */
public class BaiduSearch extends ImageSearchUploader {
    public BaiduSearch() {
        super("BaiduImage", "Baidu", "https://graph.baidu.com/upload", null);
    }

    /**
     * Uses the fixed display name when no localized names are given.
     */
    public BaiduSearch(LocaleValueMap names) {
        super("BaiduImage", names != null ? names.getLocalizedValue() : "Baidu", "https://graph.baidu.com/upload", null);
    }

    @Override
    protected String getFieldName() {
        return "\"image\"";
    }

    /**
     * A failed upload or an answer without data.url gives null.
     */
    @Override
    public void loadIcon(Bitmap bitmap, final LoadCallback listener) {
        super.loadIcon(bitmap, new LoadCallback() {
            @Override
            public void onResult(String body) {
                String url = null;
                try {
                    url = new JSONObject(body).getJSONObject("data").getString("url");
                } catch (Exception e) {
                }
                listener.onResult(url);
            }

            @Override
            public void onComplete() {
                listener.onComplete();
            }
        });
    }
}

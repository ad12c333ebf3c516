package app.imagesearch;

import java.net.HttpURLConnection;

import app.search3.LocaleValueMap;

/**
 * Uploads the image; the answer is a 303 whose Location is the result page.
 */
public class GoogleLensSearch extends ImageSearchUploader {
    public GoogleLensSearch() {
        super("GoogleImage", "Google", "https://lens.google.com/v3/upload", null);
    }

    /**
     * Uses the fixed display name when no localized names are given.
     */
    public GoogleLensSearch(LocaleValueMap names) {
        super("GoogleImage", names != null ? names.getLocalizedValue() : "Google", "https://lens.google.com/v3/upload", null);
    }

    @Override
    protected String getFieldName() {
        return "\"encoded_image\"";
    }

    /**
     * A followed redirect would hide the Location that upload reports.
     */
    @Override
    protected void onConfigureConnection(HttpURLConnection conn) {
        conn.setInstanceFollowRedirects(false);
    }
}

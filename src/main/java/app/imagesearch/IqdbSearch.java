package app.imagesearch;

import app.search3.LocaleValueMap;

/**
 * Uploads the image; the result is the HTML of the answer page, which the web plugin shows for
 * this key.
 */
public class IqdbSearch extends ImageSearchUploader {
    public IqdbSearch() {
        super("IqdbImage", "IQDB", "https://iqdb.org/", null);
    }

    /**
     * Uses the fixed display name when no localized names are given.
     */
    public IqdbSearch(LocaleValueMap names) {
        super("IqdbImage", names != null ? names.getLocalizedValue() : "IQDB", "https://iqdb.org/", null);
    }
}

package app.imagesearch;

import app.search3.LocaleValueMap;

/**
 * Uploads the image; the result is the HTML of the answer page, which the web plugin shows for
 * this key.
 */
public class SauceNaoSearch extends ImageSearchUploader {
    public SauceNaoSearch() {
        super("SauceNaoImage", "SauceNAO", "https://saucenao.com/search.php", null);
    }

    /**
     * Uses the fixed display name when no localized names are given.
     */
    public SauceNaoSearch(LocaleValueMap names) {
        super("SauceNaoImage", names != null ? names.getLocalizedValue() : "SauceNAO", "https://saucenao.com/search.php", null);
    }
}

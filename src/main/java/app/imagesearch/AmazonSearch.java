package app.imagesearch;

import app.search3.LocaleValueMap;

public class AmazonSearch extends FileImageSearch {
    public AmazonSearch() {
        super("AmazonImage", "Amazon");
    }

    /**
     * Uses the fixed display name when no localized names are given.
     */
    public AmazonSearch(LocaleValueMap names) {
        super("AmazonImage", names != null ? names.getLocalizedValue() : "Amazon");
    }
}

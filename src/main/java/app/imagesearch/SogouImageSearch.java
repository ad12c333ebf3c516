/*
 * Passes "SogouImage" and either the map's localized value or the fallback "Sogou" to the
 * FileImageSearch constructor.
 */
package app.imagesearch;

import app.search3.LocaleValueMap;

public class SogouImageSearch extends FileImageSearch {
    public SogouImageSearch() {
        super("SogouImage", "Sogou");
    }

    public SogouImageSearch(LocaleValueMap names) {
        super("SogouImage", names != null ? names.getLocalizedValue() : "Sogou");
    }
}

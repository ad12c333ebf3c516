/*
 * Passes "TinEyeImage" and either the map's localized value or the fallback "TinEye" to the
 * FileImageSearch constructor; a null map falls back too.
 */
package app.imagesearch;

import app.search3.LocaleValueMap;

public class TinEyeImageSearch extends FileImageSearch {
    public TinEyeImageSearch() {
        super("TinEyeImage", "TinEye");
    }

    public TinEyeImageSearch(LocaleValueMap names) {
        super("TinEyeImage", names != null ? names.getLocalizedValue() : "TinEye");
    }
}

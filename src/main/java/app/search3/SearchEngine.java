/*
 * Defines the search engine contract as a sortable child item: naming, availability, query and URL
 * handling, icon, color and flags.
 */
package app.search3;

import android.graphics.Bitmap;

import app.sort.ChildItem;

public interface SearchEngine extends ChildItem {

    String getName();

    boolean isAvailable();

    String getParam(String query);

    String buildUrl(String query);

    String getCategory();

    Bitmap getIcon();

    int getColor();

    String getRawName();

    boolean isCustom();

    boolean isDefault();

}

/*
 * Serves as an abstract base engine whose availability needs every Checker in conditions to match,
 * and is true when the list is null or empty. Subclasses supply addCondition and icon loading. The
 * title falls back to getName, the icon comes from IconUtils, and getChildId and getText throw
 * UnsupportedOperationException.
 */
package app.search3;

import android.graphics.Bitmap;

import java.util.ArrayList;

abstract public class BaseSearchEngine implements SearchEngine {

    protected ArrayList<Checker> conditions = null;

    abstract public void addCondition(Checker cond);

    public boolean isAvailable() {
        if (conditions == null || conditions.size() == 0)
            return true;

        for (int i = 0; i < conditions.size(); i++) {
            if (!conditions.get(i).matches())
                return false;
        }

        return true;
    }

    public long getChildId() {
        throw new UnsupportedOperationException("");
    }

    abstract public void loadIcon(Bitmap bitmap, LoadCallback callback);
    abstract public void loadIconFromUrl(String url, LoadCallback callback);

    public Bitmap getIcon() {
        return IconUtils.getDefaultIcon(this);
    }

    public String getText() {
        throw new UnsupportedOperationException("");
    }

    public String getTitle() {
        return getName();
    }
}

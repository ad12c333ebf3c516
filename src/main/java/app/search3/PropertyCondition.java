/*
 * Matches when AppCache reports the given string as an installed package.
 */
package app.search3;

import app.util2.AppCache;

public class PropertyCondition implements Checker {

    private String property;

    public PropertyCondition(String p) {
        this.property = p;
    }

    @Override
    public boolean matches() {
        return AppCache.hasPackage(property);
    }
}

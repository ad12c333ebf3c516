package listener;

import app.util2.AppCache;

/**
 * Told when the user has chosen another theme package.
 */
public interface ChooserListener {
    void onThemePkgChanged(String pkgName, AppCache.PreferEntry pref);
}

/*
 * Subclasses Resources so that lookups of booleans, colors, color state lists, dimensions,
 * drawables and integers go to ThemeManager2 when isDefaultTheme() is false and the id is outside
 * the Android framework package. All other lookups fall through to the wrapped base Resources,
 * which use the theme-aware overloads only on API levels that have them. wrap keeps a single
 * shared instance and points it at the most recently passed base.
 */
package app.theme;

import app.util2.AndroidVersion;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;

import app.util2.PathUtils2;

public class ThemeResources extends Resources {
    private Resources baseResources;
    private static ThemeResources instance = null;
    /**
     * Set from the base configuration when the single instance is constructed. It is true only for
     * the xlarge screen-size bucket.
     */
    public static boolean isXLarge = false;

    /**
     * The superclass shares the base's assets, metrics and configuration, so methods not
     * overridden here read the same resources.
     */
    private ThemeResources(Resources base) {
        super(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration());
        baseResources = base;

        Configuration cfg = base.getConfiguration();
        if (cfg != null) {
            // Masking keeps only the screen-size bits of screenLayout.
            int screenLayout = cfg.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
            isXLarge = screenLayout == Configuration.SCREENLAYOUT_SIZE_XLARGE;
        }
        updateConfiguration(cfg, base.getDisplayMetrics());
    }

    /**
     * Later calls reuse the instance created by the first call and only swap baseResources. Its
     * superclass state and isXLarge therefore still come from the first base.
     */
    public static ThemeResources wrap(Resources base) {
        if (base instanceof ThemeResources) {
            return (ThemeResources) base;
        } else if (instance == null){
            instance = new ThemeResources(base);
        }
        instance.baseResources = base;
        return instance;
    }


    public Resources getBaseResources() {
        return baseResources;
    }

    public boolean getBaseBoolean(int id) {
        return baseResources.getBoolean(id);
    }

    public int getBaseColor(int id, Theme theme) {
        // Resources.getColor(int, Theme) exists only from API 23 (M). Older devices use the
        // single-argument form, which ignores the theme.
        if (AndroidVersion.getSdkInt() < Build.VERSION_CODES.M) {
            return baseResources.getColor(id);
        } else {
            return baseResources.getColor(id, theme);
        }
    }

    public ColorStateList getBaseColorStateList(int id, Theme theme) {
        if (AndroidVersion.getSdkInt() < Build.VERSION_CODES.M) {
            return baseResources.getColorStateList(id);
        } else {
            return baseResources.getColorStateList(id, theme);
        }
    }

    public float getBaseDimension(int id) {
        return baseResources.getDimension(id);
    }

    public Drawable getBaseDrawable(int id, Theme theme) {
        // getDrawable(int, Theme) exists only from API 21 (Lollipop).
        if (AndroidVersion.getSdkInt() < Build.VERSION_CODES.LOLLIPOP) {
            return baseResources.getDrawable(id);
        } else {
            return baseResources.getDrawable(id, theme);
        }
    }

    public boolean getBoolean(int id) {
        // The top byte of a resource id names its package, and 0x01 is the Android framework. For
        // example, 0x01060000 >>> 24 is 1, so that id stays with the base. An app id such as
        // 0x7f020000 >>> 24 is 0x7f, so it can be themed.
        if (id >>> 24 != 1 &&
                !ThemeManager2.getInstance().isDefaultTheme()) {
            return ThemeManager2.getInstance().getThemedBoolean(id);
        }

        return getBaseBoolean(id);
    }

    public int getColor(int id) {
        if (id >>> 24 != 1 &&
                !ThemeManager2.getInstance().isDefaultTheme()) {
            return ThemeManager2.getInstance().getThemedColor(id);
        }

        return getBaseColor(id, null);
    }

    public ColorStateList getColorStateList(int id, Theme theme) {
        if (id >>> 24 != 1 &&
                !ThemeManager2.getInstance().isDefaultTheme()) {
            return ThemeManager2.getInstance().getThemedColorStateList(id);
        }

        return getBaseColorStateList(id, theme);
    }

    public float getDimension(int id) {
        if (id >>> 24 != 1 &&
                !ThemeManager2.getInstance().isDefaultTheme()) {
            return ThemeManager2.getInstance().getThemedDimension(id);
        }

        return getBaseDimension(id);
    }

    public Drawable getDrawable(int id) {
        try {
            if (id >>> 24 != 1 &&
                    !ThemeManager2.getInstance().isDefaultTheme()) {
                return ThemeManager2.getInstance().getThemedDrawable(id);
            }

            return getBaseDrawable(id, null);
        } catch (OutOfMemoryError e) {
            Log.e("FvResource", e.getMessage(), e);
            return null;
        }
    }

    public int getInteger(int id) {
        if (id >>> 24 != 1 &&
                !ThemeManager2.getInstance().isDefaultTheme()) {
            return ThemeManager2.getInstance().getThemedInteger(id);
        }

        return getBaseInteger(id);
    }


    public int getBaseInteger(int id) {
        return baseResources.getInteger(id);
    }

    public  int getColor(int id, Theme theme) {
        if (id >>> 24 != 1 &&
                !ThemeManager2.getInstance().isDefaultTheme()) {
            return ThemeManager2.getInstance().getThemedColor(id);
        }

        return getBaseColor(id, theme);
    }

    public Drawable getDrawable(int id, Theme theme) {
        if (id >>> 24 != 1 &&
                !ThemeManager2.getInstance().isDefaultTheme()) {
            return ThemeManager2.getInstance().getThemedDrawable(id);
        }

        return getBaseDrawable(id, theme);
    }
}

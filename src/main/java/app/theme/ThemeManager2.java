/*
 * Holds the app's current theme in a lazily created singleton and resolves resources against it.
 * reloadTheme reads the stored theme setting, sets the default, black and eink flags, decides
 * whether an installed theme package is used, loads the matching Resources and then notifies the
 * one listener. Each getThemed lookup turns an id into its entry name, adds a black or eink prefix
 * when needed, and searches the theme Resources. When nothing matches or the lookup throws, it
 * falls back to the original id in the app's own resources. Static helpers set system bars, insets
 * and image tint, and drawThemedCircle draws mapped colors as bitmaps.
 */
package app.theme;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import app.util2.ImageUtils;
import app.util2.PackageUtils;
import app.util2.ResourceUtil;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;

import java.util.HashMap;
import com.galnono.android.galnono.fvvideoplayer.R;

public class ThemeManager2 {

    private static ThemeManager2 instance;
     
    public interface ThemeChangeListener{
        void onThemeChanged();
    }

    /**
     * Cached background; it stays null until getBackgroundDrawable decodes the file, and
     * clearBackground resets it.
     */
    private BitmapDrawable themeBackground;

    private ThemeChangeListener listener;
    private ThemeManager2() {
        // Keys are exact ARGB colors, alpha included, so 0xB2FFFFFF and 0xFFFFFFFF map to
        // different drawables.
        resIdByColor.put(0xB2FFFFFF, R.drawable.longpress_icon_bg);
        resIdByColor.put(0x33FFFFFF, R.drawable.longpress_icon_bg_disable);
        resIdByColor.put(0xffffffff, R.drawable.longpress_icon_bg_select);
        resIdByColor.put(0xff0288d1, R.drawable.home_icon_bg_blue);
        resIdByColor.put(0xfffbc02d, R.drawable.home_icon_bg_yellow);
        resIdByColor.put(0xff689f38, R.drawable.home_icon_bg_green);
        resIdByColor.put(0xffc2185b, R.drawable.home_icon_bg_red);
        resIdByColor.put(0xffe4e4e4, R.drawable.home_icon_bg_gray);
        resIdByColor.put(0xff888888, R.drawable.home_icon_bg_dark);
        // Runs after the map is filled so the flags and themeResources are set before any lookup
        // can happen.
        reloadTheme();
    }

    public static ThemeManager2 getInstance() {
        // The first call builds the instance, and its constructor also loads the theme state.
        if (instance == null) {
            instance = new ThemeManager2();
        }
        return instance;
    }

    /**
     * Uses the entry name from the app's own resources: an id named "x" becomes "t_black_x" in the
     * black theme, "t_eink_x" in the eink theme, and stays "x" otherwise. An unknown id makes
     * getResourceEntryName throw, and callers catch that.
     */
    private String prefixedResName(int resId) {
        String entryName = FooApp.context.getResources().getResourceEntryName(resId);
        if (blackTheme) {
            return BLACK_RES_PREFIX + entryName;
        } else if (einkTheme) {
            return EINK_RES_PREFIX + entryName;
        } else {
            return entryName;
        }
    }

    /**
     * themeResources and themePackage are always set together, and getIdentifier searches this
     * pair.
     */
    private Resources themeResources;
    private String themePackage;
    private boolean defaultTheme = false;
    private boolean blackTheme = false;
    private boolean einkTheme = false;
    private static final String BLACK_RES_PREFIX = "t_black_";
    private static final String EINK_RES_PREFIX = "t_eink_";
    /**
     * Only reloadTheme sets this, and only for a theme package whose version code is high enough.
     */
    private boolean useThemePackage = false;

    /**
     * When a theme package is used, a context for that package supplies the Resources. A null
     * setting or a failed context creation falls back to the app's own resources and package name,
     * so later lookups always have a target.
     */
    private void loadThemeResources() {
        if (useThemePackage) {
            try {
                String pkg = AppSettings2.getInstance().getThemePackage();
                if (pkg != null) {
                    Context otherContext = FooApp.context.createPackageContext(pkg, Context.CONTEXT_IGNORE_SECURITY);
                    themeResources = otherContext.getResources();
                    themePackage = pkg;
                } else {
                    themeResources = FooApp.context.getResources();
                    themePackage = FooApp.context.getPackageName();
                }
            } catch (Exception e) {
                Log.e("ThemeMgr", e.getMessage(), e);
                themeResources = FooApp.context.getResources();
                themePackage = FooApp.context.getPackageName();
            }
        } else {
            themeResources = FooApp.context.getResources();
            themePackage = FooApp.context.getPackageName();
        }
    }

    /**
     * Weighted luminance in the range 0 to 1. White gives 1.0 and counts as light; pure red gives
     * 0.299 and counts as dark.
     */
    private static boolean isLightColor(int resId) {
        int color = ResourceUtil.getColor2(resId);
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.5;
    }

    /**
     * Black and eink themes keep useThemePackage false and look up prefixed names in the app's own
     * resources. The getters cast themeResources to ThemeResources in this case.
     */
    private boolean isCustomTheme() {
        return blackTheme || einkTheme;
    }


    /**
     * A color whose alpha byte is zero, such as 0x00FF0000, removes the filter instead of tinting;
     * any other alpha applies the color.
     */
    public static void setTintColor(ImageView imageView, int color) {
        if((color & 0xff000000) == 0) {
            imageView.setColorFilter(null);
        } else {
            imageView.setColorFilter(color);
        }
    }
    public static void applyWindowInsetsPadding(Activity context, View view) {
        // Lets the content draw behind the system bars. The listener then pads the top by the
        // status bar inset and the bottom by the navigation bar inset, and sets left and right
        // padding to 0.
        WindowCompat.setDecorFitsSystemWindows(context.getWindow(), false);
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            Insets statusInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars());
            Insets navInsets = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
            v.setPadding(0, statusInsets.top, 0, navInsets.bottom);
            return insets;
        });
    }

    public static void applyTransparentSystemBars(Activity context) {
        if (context == null)
            return;

        Window window = context.getWindow();
        // Whether the bar icons are light or dark depends on the app background color, not on
        // which theme is active.
        boolean lightBg = isLightColor(R.color.foo_background);
        int apiLevel = Build.VERSION.SDK_INT;

        // setStatusBarColor and setNavigationBarColor only take effect when the translucent flags
        // are cleared and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set. The layout flags let content
        // extend under the bars.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        window.getDecorView()
                .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);

        // Light status bar icons exist from API 23 and light navigation icons from API 26. The
        // current flags are read back first so the layout flags set above are kept.
        if (apiLevel >= Build.VERSION_CODES.M) {
            int uiFlags = window.getDecorView().getSystemUiVisibility();
            if (lightBg) {
                // Dark text/icons for light background
                uiFlags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                if (apiLevel >= Build.VERSION_CODES.O) {
                    uiFlags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                }
            } else {
                // Light text/icons for dark background
                uiFlags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                if (apiLevel >= Build.VERSION_CODES.O) {
                    uiFlags &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                }
            }
            window.getDecorView().setSystemUiVisibility(uiFlags);
        }

    }

    /**
     * Drawing state reused by drawThemedCircle; it is created on first use so each later call
     * avoids new allocations.
     */
    private Rect bounds;
    private Paint paint = null;
    public void clearBackground() {
        // The next getBackgroundDrawable call will decode the background file again.
        themeBackground = null;
    }

    /**
     * 获取对应的背景图片
     */
    public BitmapDrawable getBackgroundDrawable() {
        // A background is returned only when the "theme_bg" setting is 1. Any other value,
        // including the default 0, gives null and leaves the cache untouched.
        if (AppSettings2.getInstance().getIntPref("theme_bg", 0) != 1) {
            return null;
        }

        if (themeBackground != null) {
            return themeBackground;
        }

        // Decodes the file once and caches the result. If decoding throws, the method returns null
        // and leaves the cache empty, so the next call tries again.
        try {
            return themeBackground = new BitmapDrawable(FooApp.context.getResources(), ImageUtils.decodeBitmap(ThemeManager.BACKGROUND_FILE, FooApp.WebWidgetHelper.getScreenSize(false).x, false));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Outside the default theme, a paint color that has an entry in resIdByColor is drawn as that
     * bitmap, scaled into the circle's bounding square. For cx=50, cy=50, radius=10 the bounds are
     * (40,40,60,60). Unmapped colors, and every color in the default theme, are drawn as a plain
     * circle with the caller's paint.
     */
    public void drawThemedCircle(Canvas canvas, int cx, int cy, int radius, Paint paint) {
        if (ThemeManager2.getInstance().isDefaultTheme()) {
            canvas.drawCircle(cx, cy, radius, paint);
        } else {
            int resId = ThemeManager2.getInstance().getResIdForColor(paint.getColor());
            if (resId != 0) {
                if (this.paint == null) {
                    this.paint = new Paint();
                    this.paint.setAntiAlias(true);
                    this.paint.setStyle(android.graphics.Paint.Style.FILL);
                    bounds = new Rect();
                }
                bounds.set(cx - radius, cy - radius, cx + radius, cy + radius);
                canvas.drawBitmap(ResourceUtil.getBitmap(resId), null, bounds, this.paint);
            } else
                canvas.drawCircle(cx, cy, radius, paint);
        }
    }

    /**
     * Id 0 gives 0. Otherwise the prefixed name is looked up as a color in themeResources: a match
     * is read with getBaseColor in black or eink themes and with getColor otherwise. No match, or
     * any exception, reads the original id from the app's resources.
     */
    public int getThemedColor(int resId) {
        if (resId == 0)
            return 0;
        try {
            String name = prefixedResName(resId);
            int newId = themeResources.getIdentifier(name, "color", themePackage);
            if (newId != 0){
                if (isCustomTheme())
                    return ((ThemeResources) themeResources).getBaseColor(newId, null);
                return themeResources.getColor(newId);
            }
            else {
                Resources res = FooApp.context.getResources();
                return res instanceof ThemeResources ? ((ThemeResources) res).getBaseColor(resId, null) : res.getColor(resId);
            }
                
        } catch (Exception e) {
            Log.e("ThemeMgr", e.getMessage(), e);
            Resources res = FooApp.context.getResources();
                return res instanceof ThemeResources ? ((ThemeResources) res).getBaseColor(resId, null) :res.getColor(resId);
        }

    }

    /**
     * Same lookup as getThemedColor, using the "dimen" type; id 0 gives 0.
     */
    public float getThemedDimension(int resId) {
        if (resId == 0)
            return 0;
        try {
            String name = prefixedResName(resId);
            int newId = themeResources.getIdentifier(name, "dimen", themePackage);
            if (newId != 0){  
                if (isCustomTheme())
                    return ((ThemeResources) themeResources).getBaseDimension(newId);
                return themeResources.getDimension(newId);
            }
            else{
                Resources res = FooApp.context.getResources();
                return res instanceof ThemeResources ? ((ThemeResources) res).getBaseDimension(resId): res.getDimension(resId);
            }
                
        } catch (Exception e) {
            Log.e("ThemeMgr", e.getMessage(), e);
            Resources res = FooApp.context.getResources();
                return res instanceof ThemeResources ? ((ThemeResources) res).getBaseDimension(resId): res.getDimension(resId);
        }
    }

    /**
     * Same lookup as getThemedColor, using the "integer" type; id 0 gives 0.
     */
    public int getThemedInteger(int resId) {
        if (resId == 0)
            return 0;
        try {
            String name = prefixedResName(resId);
            int newId = themeResources.getIdentifier(name, "integer", themePackage);
            if (newId != 0){
                if (isCustomTheme())
                    return ((ThemeResources) themeResources).getBaseInteger(newId);
                return themeResources.getInteger(newId);
            }
            else{
                Resources res = FooApp.context.getResources();
                return res instanceof ThemeResources ? ((ThemeResources) res).getBaseInteger(resId) :res.getInteger(resId);
            }
                
        } catch (Exception e) {
            Log.e("ThemeMgr", e.getMessage(), e);
            Resources res = FooApp.context.getResources();
                return res instanceof ThemeResources ? ((ThemeResources) res).getBaseInteger(resId) : res.getInteger(resId);
        }
    }

    /**
     * Same lookup as getThemedColor, using the "bool" type; id 0 gives false.
     */
    public boolean getThemedBoolean(int resId) {
        if (resId == 0)
            return false;
        try {
            String name = prefixedResName(resId);
            int newId = themeResources.getIdentifier(name, "bool", themePackage);
            if (newId != 0){
                if (isCustomTheme())
                    return ((ThemeResources) themeResources).getBaseBoolean(newId);
                return themeResources.getBoolean(newId);
            }
            else{
                Resources res = FooApp.context.getResources();
                return res instanceof ThemeResources ? ((ThemeResources) res).getBaseBoolean(resId) : res.getBoolean(resId);
            }
                
        } catch (Exception e) {
            Log.e("ThemeMgr", e.getMessage(), e);
            Resources res = FooApp.context.getResources();
                return res instanceof ThemeResources ? ((ThemeResources) res).getBoolean(resId) : res.getBoolean(resId);
        }
    }

    /**
     * Looks up the "color" type like getThemedColor but returns the color's state list; id 0 gives
     * null.
     */
    public ColorStateList getThemedColorStateList(int resId) {
        if (resId == 0)
            return null;
        try {
            String name = prefixedResName(resId);
            int newId = themeResources.getIdentifier(name, "color", themePackage);
            if (newId != 0){
                if (isCustomTheme())
                    return ((ThemeResources) themeResources).getBaseColorStateList(newId, null);
                return themeResources.getColorStateList(newId);
            }
            else{
                Resources res = FooApp.context.getResources();
                return res instanceof ThemeResources ? ((ThemeResources) res).getBaseColorStateList(resId, null) : res.getColorStateList(resId);
            }

        } catch (Exception e) {
            Log.e("ThemeMgr", e.getMessage(), e);
            Resources res = FooApp.context.getResources();
                return res instanceof ThemeResources ? ((ThemeResources) res).getBaseColorStateList(resId, null) :res.getColorStateList(resId);
        }
    }

    /**
     * Follows the same theme-then-app fallback as the other getters. Unlike them, it has no early
     * return for id 0.
     */
    public Drawable getThemedDrawable(int resId) {
        Drawable drawable;
        try {
            String name = prefixedResName(resId);
            int newId = themeResources.getIdentifier(name, "drawable", themePackage);
            if (newId != 0){
                if (isCustomTheme())
                    drawable = ((ThemeResources) themeResources).getBaseDrawable(newId, null);
                else 
                    drawable = themeResources.getDrawable(newId);
            }
            else{
                Resources res = FooApp.context.getResources();
                drawable = (res instanceof ThemeResources ? ((ThemeResources) res).getBaseDrawable(resId, null) : res.getDrawable(resId));
            }
                
        } catch (Exception e) {
            Log.e("ThemeMgr", e.getMessage(), e);
            Resources res = FooApp.context.getResources();
            drawable = (res instanceof ThemeResources ? ((ThemeResources) res).getBaseDrawable(resId, null) : res.getDrawable(resId));
        }

        if(drawable != null) {
            // Adds touchscreen changes to the configurations the drawable reports it depends on,
            // alongside its own.
            int changingConfigurations = drawable.getChangingConfigurations() | ActivityInfo.CONFIG_TOUCHSCREEN;
            drawable.setChangingConfigurations(changingConfigurations);
        }

        return drawable;
    }

    /**
     * 自定义主题下会查找对应的drawable名称，但始终返回传入的id
     * @param resId 当前主题的drawable id
     * @return 传入的resId
     */
    public int resolveThemedDrawableId(int resId) {
        try {
            if (isCustomTheme()) {
                String name = prefixedResName(resId);
                themeResources.getIdentifier(name, "drawable", themePackage);
            }
        } catch(Exception e) {

        }
        return resId;
    }

    /**
     * Only an exact ARGB match counts. Any other color gives 0, which drawThemedCircle takes to
     * mean it should draw a plain circle.
     */
    public int getResIdForColor(int color) {
        if (resIdByColor.containsKey(color))
            return (Integer) resIdByColor.get(color);
        return 0;
    }

    /**
     * Maps Integer colors to Integer drawable ids and is filled only by the constructor.
     */
    private HashMap resIdByColor = new HashMap();

    /**
     * Each call resets useThemePackage and all flags from the stored setting. A name other than
     * default, black or eink is treated as a package, used only if its version code is at least
     * 136. Otherwise the setting is rewritten to "default" and the default flag is set. A null
     * setting leaves every flag false and uses the app's resources.
     */
    public void reloadTheme() {
        this.useThemePackage = false;
        String theme = AppSettings2.getInstance().getThemePackage();

        defaultTheme = "default".equals(theme);
        blackTheme = "black".equals(theme);
        einkTheme = "eink".equals(theme);
        esTheme = "com.galnono.android.galnono.theme.es".equals(theme);
        if(theme != null && !defaultTheme) {
            if (!isCustomTheme()) {
                if (PackageUtils.getVersionCode(FooApp.context.getPackageManager(), theme) >= 136) {
                    useThemePackage = true;
                } else {
                    AppSettings2.getInstance().setStringPref("theme_pkg", "default");
                    defaultTheme = true;
                }
            }
        }

        // Must follow the flag updates because it reads useThemePackage. "night_m" is then true
        // only for the black theme, and the listener is called last so it sees the new state.
        loadThemeResources();
        AppSettings2.getInstance().setBooleanPref("night_m", "black".equals(theme));
        if (listener != null) {
            listener.onThemeChanged();
        }
    }

    /**
     * Only one listener is kept: a new one replaces the old, and null turns notification off.
     */
    public void setThemeChangeListener(ThemeChangeListener listener) {
        this.listener = listener;
    }

    /**
     * True only when the setting is "default" or reloadTheme fell back to it; a null setting gives
     * false.
     */
    public boolean isDefaultTheme() {
        return defaultTheme;
    }

    private boolean esTheme = false;

}

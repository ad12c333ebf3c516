/*
 * Reads screen size, density, orientation, refresh rate and status bar height, mostly through the
 * default display of the window service. Some methods take the caller's context and others use the
 * application-wide FooApp.context, so the latter need it set before they run. getDisplayInfo
 * gathers the real screen size, density, navigation inset and status bar height into a
 * DisplayInfo. isPortrait falls back on it when the configuration orientation is not plainly
 * portrait. The refresh-rate check keeps its answer in a static cache after the first successful
 * read.
 */
package app.util2;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.galnono.android.FooApp;

public abstract class DisplayUtil {
    /**
     * Null until isLowRefreshRate first reads the display without error; afterwards it holds that
     * answer for the life of the process.
     */
    private static Boolean lowRefreshRateCache = null;

    public static int getDisplayRotation() {
        return ((WindowManager) FooApp.context.getSystemService("window")).getDefaultDisplay().getRotation();
    }

    public static int getWindowHeight(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService("window");
        Display defaultDisplay = windowManager.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // On Android 11 and later the current window bounds are used; older releases report the
        // app area of the default display through DisplayMetrics instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return windowManager.getCurrentWindowMetrics().getBounds().height();
        }
        defaultDisplay.getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    public static int getMinScreenSize() {
        Display defaultDisplay = ((WindowManager) FooApp.context.getSystemService("window")).getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        defaultDisplay.getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        // Returns the shorter side in pixels, so a 1080 by 2400 screen gives 1080 whichever way it
        // is turned.
        return width > height ? height : width;
    }

    public static int getDisplayHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Returns null if any step outside the reflective size lookup throws, so callers must check
     * for null.
     */
    public static DisplayInfo getDisplayInfo(Context context) {
        DisplayInfo displayInfo = null;
        try {
            Display defaultDisplay = ((WindowManager) context.getSystemService("window")).getDefaultDisplay();
            DisplayMetrics displayMetrics = new DisplayMetrics();
            defaultDisplay.getMetrics(displayMetrics);
            int width = displayMetrics.widthPixels;
            int height = displayMetrics.heightPixels;
            // getRealSize is called by reflection; if it is absent or fails, width and height keep
            // the app-area metrics and the inset below stays zero.
            try {
                Point point = new Point();
                Display.class.getMethod("getRealSize", Point.class).invoke(defaultDisplay, point);
                width = point.x;
                height = point.y;
            } catch (Exception ignored) {
            }
            int densityDpi = displayMetrics.densityDpi;
            displayInfo = new DisplayInfo(width, height, densityDpi);
            // The inset is the part of the real size that the app metrics leave out along the long side.
            boolean portrait = height > width;
            // For example, a real size of 1080 by 2400 with an app metrics height of 2274 is
            // portrait and gives an inset of 126 pixels.
            if (portrait && height != displayMetrics.heightPixels) {
                displayInfo.navBarInset = height - displayMetrics.heightPixels;
            } else if (!portrait && width != displayMetrics.widthPixels) {
                displayInfo.navBarInset = width - displayMetrics.widthPixels;
            }
            displayInfo.statusBarHeight = getStatusBarHeight(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return displayInfo;
    }

    public static int getDisplayWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getStatusBarHeight(Context context) {
        int height = 0;
        try {
            // First tries the platform dimension resource; the reflective read of the internal R
            // class runs only when that gives zero or less.
            int identifier = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (identifier > 0) {
                height = context.getResources().getDimensionPixelSize(identifier);
            }
            if (height <= 0) {
                Class<?> dimenClass = Class.forName("com.android.internal.R$dimen");
                Object dimen = dimenClass.newInstance();
                height = context.getResources().getDimensionPixelSize(Integer.parseInt(dimenClass.getField("status_bar_height").get(dimen).toString()));
            }
        } catch (Exception ignored) {
        }
        // Falls back to 25 dp, converted by ViewDimens.dpToPx, when both lookups fail or give no
        // positive size.
        return height <= 0 ? ViewDimens.dpToPx(25) : height;
    }

    public static boolean isTablet(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Computes the physical diagonal in inches from pixels over dots per inch on each axis;
        // 1200 by 1920 pixels at 240 dpi gives 5 and 8 inches, a diagonal near 9.4, so it counts
        // as a tablet at the 7 inch threshold.
        return Math.sqrt(Math.pow((displayMetrics.widthPixels * 1.0d) / displayMetrics.xdpi, 2.0d) + Math.pow((displayMetrics.heightPixels * 1.0d) / displayMetrics.ydpi, 2.0d)) >= 7.0d;
    }

    public static boolean isLowRefreshRate() {
        Boolean cached = lowRefreshRateCache;
        if (cached != null) {
            return cached.booleanValue();
        }
        try {
            float refreshRate = ((WindowManager) FooApp.context.getSystemService("window")).getDefaultDisplay().getRefreshRate();
            // Only a known rate between 0 and 20 Hz, both exclusive, counts as low; a zero or
            // negative rate is treated as not low.
            if (refreshRate > 0.0f && refreshRate < 20.0f) {
                lowRefreshRateCache = Boolean.TRUE;
                return true;
            }
            lowRefreshRateCache = Boolean.FALSE;
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean isPortrait() {
        // Prefers the configuration stored on FooApp and reads the resources' current one only
        // when that is null.
        Configuration configuration = FooApp.configuration;
        if (configuration == null) {
            configuration = FooApp.context.getResources().getConfiguration();
        }
        int orientation = configuration.orientation;
        // Orientation 1 is Configuration.ORIENTATION_PORTRAIT and returns true at once. Values 2
        // (landscape) and 0 (undefined) are checked against the real size, and any other value
        // counts as portrait.
        if (orientation != 1) {
            if (orientation == 2) {
                DisplayInfo displayInfo = getDisplayInfo(FooApp.context);
                // Landscape is reported only when the real screen is wider than tall; a null
                // DisplayInfo or a square screen yields portrait.
                if (displayInfo != null && displayInfo.height < displayInfo.width) {
                    return false;
                }
            } else {
                if (orientation != 0) {
                    return true;
                }
                DisplayInfo displayInfo = getDisplayInfo(FooApp.context);
                if (displayInfo != null && displayInfo.height < displayInfo.width) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean isLargeScreen(Context context) {
        return isTablet(context);
    }

    /**
     * Holds sizes in pixels; navBarInset and statusBarHeight stay zero unless getDisplayInfo fills
     * them.
     */
    public static class DisplayInfo {
        public int densityDpi;
        public int height;
        public int navBarInset;
        public int statusBarHeight;
        public int width;

        public DisplayInfo(int width, int height, int densityDpi) {
            this.width = width;
            this.height = height;
            this.densityDpi = densityDpi;
        }
    }
}

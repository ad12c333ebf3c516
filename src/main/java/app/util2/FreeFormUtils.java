/*
 * Launches apps into resizable windows by building ActivityOptions that carry a windowing mode and
 * launch bounds, and keeps the related settings (enabled flag, long-press action, saved window
 * rectangles per orientation) in AppSettings2. The static initializer runs first: it asks the
 * runtime for hidden-API exemptions and picks a different windowing mode on Huawei. startItem and
 * startItems take a base rectangle from getFreeFormBounds, stagger copies of it with
 * getFreeFormRects, attach an options bundle to each launch Intent and pass the batch to
 * startIntents. That method starts them directly from an Activity, or otherwise forwards them to a
 * shadow activity.
 */
package app.util2;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.MainUIShadowActivity;
import com.galnono.android.ShadowActivity;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public abstract class FreeFormUtils {
    /**
     * The two location prefixes are joined with "_left", "_top", "_right" and "_bottom", giving
     * keys such as "free_form_location__left" that saveFreeFormBounds writes and getFreeFormBounds
     * reads.
     */
    private static final String LONG_PRESS_ACTION = "free_form_long_press_action";
    private static final String FREE_FORM_ENABLE = "free_form_enable";
    private static final String FREE_FORM_LOCATION = "free_form_location_";
    private static final String FREE_FORM_LOCATION_LAND = "free_form_location_land_";

    /**
     * The mode used on API 28 and later; it is not final because the static block can replace it
     * with alternateWindowingMode.
     */
    private static int windowingMode = 5;
    private static int alternateWindowingMode = 102;

    static {
    	try {
			// Turn on hidden API usage for this process
			Method forName = Class.class.getDeclaredMethod("forName", String.class);
			// Class.forName and Class.getDeclaredMethod are themselves taken as Method objects,
			// and VMRuntime's getRuntime and setHiddenApiExemptions are looked up by calling
			// through them.
			Method getDeclaredMethod = Class.class.getDeclaredMethod("getDeclaredMethod", String.class, Class[].class);
			Class vmRuntimeClass = (Class) forName.invoke(null, "dalvik.system.VMRuntime");
			Method getRuntime = (Method) getDeclaredMethod.invoke(vmRuntimeClass, "getRuntime", null);
			Method setHiddenApiExemptions = (Method) getDeclaredMethod.invoke(vmRuntimeClass, "setHiddenApiExemptions", new Class[] { String[].class });
			Object vmRuntime = getRuntime.invoke(null);
			setHiddenApiExemptions.invoke(vmRuntime, new Object[] { new String[] { "L" } });
			
			// The Huawei check sits inside the same try, so if any reflective step before it
			// throws, windowingMode keeps its default.
			if (DeviceUtils.isHuawei()) {
				windowingMode = alternateWindowingMode;
			}
		} catch (Throwable e) {
		}
    }

    public static int getLongPressAction() {
        // Defaults to 1 when no action has been saved.
        return AppSettings2.getInstance().getIntPref(LONG_PRESS_ACTION, 1);
    }

    public static void setFreeFormEnabled(boolean enable) {
        AppSettings2.getInstance().setBooleanPref(FREE_FORM_ENABLE, enable);
    }

    /**
     * Returns null below API 24 or when makeBasic throws, and startItems then sends a null bundle.
     * The setter is found by name (setLaunchWindowingMode on 28+, setLaunchStackId before), and a
     * failure there is only printed, leaving the plain options without a mode.
     */
    public static ActivityOptions makeActivityOptions(boolean alwaysDefaultMode, Rect bounds) {
        if (AndroidVersion.getSdkInt() < Build.VERSION_CODES.N) {
            return null;
        }
        ActivityOptions activityOptions;
        try {
            activityOptions = ActivityOptions.makeBasic();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        int mode = alwaysDefaultMode ? getDefaultWindowingMode() : getLaunchWindowingMode();

        try {
            Method m = ActivityOptions.class.getMethod(getLaunchWindowingModeMethodName(), int.class);
            m.invoke(activityOptions, mode);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Bounds are applied only to the non-default launch, only when supplied, and never on
        // Huawei.
        if (!alwaysDefaultMode && bounds != null && !DeviceUtils.isHuawei())
            activityOptions.setLaunchBounds(bounds);
        return activityOptions;
    }

    private static int getLaunchWindowingMode() {
        // API 28 and later use windowingMode; older versions get the fixed value 2, which goes to
        // setLaunchStackId.
        return AndroidVersion.getSdkInt() >= Build.VERSION_CODES.P ? windowingMode : 2;
    }

    private static int getDefaultWindowingMode() {
        AndroidVersion.getSdkInt();
        // Yields 1 on every API level.
        return 1;
    }

    private static String getLaunchWindowingModeMethodName() {
        // Switches at the same API level as getLaunchWindowingMode, so the method name and the
        // value it receives always belong to the same platform generation.
        return AndroidVersion.getSdkInt() >= Build.VERSION_CODES.P ? "setLaunchWindowingMode" : "setLaunchStackId";
    }


    public static boolean isFreeformSupported(Context context) {
        // Needs API 24 or later plus any one of: the freeform feature, a non-zero
        // enable_freeform_support, or, on API 24–25 only, a non-zero force_resizable_activities;
        // && binds tighter than ||, which confines that last test to N_MR1 and below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_FREEFORM_WINDOW_MANAGEMENT)
                || Settings.Global.getInt(context.getContentResolver(), "enable_freeform_support", 0) != 0
                || Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1 && Settings.Global.getInt(context.getContentResolver(), "force_resizable_activities", 0) != 0)) {
            return true;
        }
        return false;
    }

    public static boolean isFreeFormEnabled() {
        // Until the user sets the flag, it follows whether the device supports freeform.
        return AppSettings2.getInstance().getBoolean(FREE_FORM_ENABLE, FreeFormUtils.isFreeformSupported(FooApp.context));
    }

    public static void setLongPressAction(int action) {
        AppSettings2.getInstance().setIntPref(LONG_PRESS_ACTION, action);
    }


    /**
     * In each orientation a rectangle saved by saveFreeFormBounds wins unless the device is MIUI;
     * only the "_left" key is checked for presence, and the other three default to 0.
     */
    public static Rect getFreeFormBounds() {
        if (DisplayUtil.isPortrait()) {
            if (!DeviceUtils.isMiui() && AppSettings2.getInstance().hasKey(FREE_FORM_LOCATION + "_left"))
                return new Rect(
                        AppSettings2.getInstance().getIntPref(FREE_FORM_LOCATION + "_left", 0),
                        AppSettings2.getInstance().getIntPref(FREE_FORM_LOCATION + "_top", 0),
                        AppSettings2.getInstance().getIntPref(FREE_FORM_LOCATION + "_right", 0),
                        AppSettings2.getInstance().getIntPref(FREE_FORM_LOCATION + "_bottom", 0));

            int sectionHeight = DisplayUtil.getStatusBarHeight(FooApp.context);
            DisplayMetrics dm = FooApp.context.getResources().getDisplayMetrics();
            int nShortSize = Math.min(dm.widthPixels, dm.heightPixels);
            int nLongSize = Math.max(dm.widthPixels, dm.heightPixels);
            Rect r1 = new Rect(nShortSize / 4, sectionHeight + nLongSize / 4, nShortSize * 3 / 4, nLongSize * 3 / 4);

            // Non-MIUI portrait: half the short side wide, half the long side tall, offset by a
            // quarter of each plus the status bar; 1080×2400 with a 60 px bar gives left 270, top
            // 660, right 810, bottom 1860.
            int w = nShortSize / 2;
            int h = nLongSize / 2;
            int l = nShortSize / 4;
            int t = sectionHeight + nLongSize / 4;
            // MIUI portrait ignores the status bar: 1080 wide gives width 1080, height 1728, left
            // 180, top 288, so right 1260 and bottom 2016.
            if (DeviceUtils.isMiui()) {
                h = nShortSize * 8 / 5;
                w = nShortSize;
                l = nShortSize / 6;
                t = h / 6;
            }

            r1.left = l;
            r1.top = t;
            r1.right = l + w;
            r1.bottom = t + h;

            return r1;
        }

        if (!DeviceUtils.isMiui() && AppSettings2.getInstance().hasKey(FREE_FORM_LOCATION_LAND + "_left"))
            return new Rect(
                    AppSettings2.getInstance().getIntPref(FREE_FORM_LOCATION_LAND + "_left", 0),
                    AppSettings2.getInstance().getIntPref(FREE_FORM_LOCATION_LAND + "_top", 0),
                    AppSettings2.getInstance().getIntPref(FREE_FORM_LOCATION_LAND + "_right", 0),
                    AppSettings2.getInstance().getIntPref(FREE_FORM_LOCATION_LAND + "_bottom", 0));

        DisplayMetrics dm = FooApp.context.getResources().getDisplayMetrics();
        int nLongSize = Math.max(dm.widthPixels, dm.heightPixels);
        int nShortSize = Math.min(dm.widthPixels, dm.heightPixels);

        int sectionHeight = DisplayUtil.getStatusBarHeight(FooApp.context);
        // Landscape sizes come from the short side less the status bar: the height is that whole
        // span and the width is half of it, centred on the long side; 2400×1080 with a 60 px bar
        // gives span 1020 and the rectangle (945, 0, 1455, 1020).
        int w = (nShortSize - sectionHeight) / 2;
        int h = nShortSize - sectionHeight;
        int l = nLongSize / 2 - (nShortSize - sectionHeight) / 4;
        // MIUI landscape with the same numbers: width 1020, height 1632, left 400, top 0.
        if (DeviceUtils.isMiui()) {
            h = (nShortSize - sectionHeight) * 8 / 5;
            w = nShortSize - sectionHeight;
            l = nLongSize / 6;

        }

        return new Rect(l, 0, l + w, h);
    }

    /**
     * The caller states the orientation here, while getFreeFormBounds chooses the key set from
     * DisplayUtil.isPortrait, so both must agree for a saved rectangle to be found again.
     */
    public static void saveFreeFormBounds(boolean landscape, Rect r) {
        String loc = FREE_FORM_LOCATION;
        if (landscape)
            loc = FREE_FORM_LOCATION_LAND;

        AppSettings2.getInstance().setIntPref(loc + "_left", r.left);
        AppSettings2.getInstance().setIntPref(loc + "_top", r.top);
        AppSettings2.getInstance().setIntPref(loc + "_right", r.right);
        AppSettings2.getInstance().setIntPref(loc + "_bottom", r.bottom);
    }

    /**
     * A value of 0, 1 or 2 yields 1, 2 or 3 rectangles, and any other value, negatives included,
     * yields 4; each copy is shifted down by a further tenth of the display height, e.g. offsets
     * 0, 240, 480 and 720 for a height of 2400.
     */
    public static List getFreeFormRects(int nStartPos) {
        List l = new ArrayList<Rect>();
        DisplayMetrics dm = FooApp.context.getResources().getDisplayMetrics();
        Rect r1 = getFreeFormBounds();
        if (nStartPos == 0) {
            l.add(r1);
        } else if (nStartPos == 1) {
            l.add(r1);
            Rect r2 = new Rect(r1);
            r2.offset(0, dm.heightPixels / 10);
            l.add(r2);
        } else if (nStartPos == 2) {
            l.add(r1);
            Rect r2 = new Rect(r1);
            r2.offset(0, dm.heightPixels / 10);
            l.add(r2);
            Rect r3 = new Rect(r1);
            r3.offset(0, dm.heightPixels * 2 / 10);
            l.add(r3);
        } else {
            l.add(r1);
            Rect r2 = new Rect(r1);
            r2.offset(0, dm.heightPixels / 10);
            l.add(r2);
            Rect r3 = new Rect(r1);
            r3.offset(0, dm.heightPixels * 2 / 10);
            l.add(r3);
            Rect r4 = new Rect(r1);
            r4.offset(0, dm.heightPixels * 3 / 10);
            l.add(r4);
        }
        return l;
    }

    public static void startItem(Context context, AppCache.AppItem item, boolean alwaysDefaultMode) {
        // Wraps the single item in a list through an anonymous subclass initializer so it takes
        // the same path as a batch.
        List<AppCache.AppItem> aItems = new ArrayList<AppCache.AppItem>() {{
            add(item);
        }};

        startItems(context, aItems, alwaysDefaultMode);
    }

    public static void startItems(Context context, List<AppCache.AppItem> itemList, boolean alwaysDefaultMode) {
        ArrayList preStarlist = new ArrayList();
        // Passing size minus one makes the rectangle count equal the item count for up to four
        // items; the loop runs over the rectangles, so a fifth item or later is not started.
        List rects = getFreeFormRects(itemList.size() - 1);
        for (int i = 0; i < rects.size(); i++) {
            AppCache.AppItem item = itemList.get(i);
            Intent intent = new Intent();
            intent.setClassName(item.packageName, item.activityName);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            Rect r = (Rect) rects.get(i);
            ActivityOptions activityOptions = makeActivityOptions(alwaysDefaultMode, r);
            Bundle bundle = activityOptions != null ? activityOptions.toBundle() : null;
            // The options travel as the "bundle" extra of each Intent rather than as a
            // startActivity argument.
            intent.putExtra("bundle", bundle);
            preStarlist.add(intent);
        }

        startIntents(context, preStarlist);
    }

    public static void startIntents(Context context, final ArrayList<Intent> list) {

        // From an Activity each intent is started in turn; any other context sends one Intent to
        // MainUIShadowActivity carrying the whole list as "startIntentList", with NEW_TASK because
        // a non-Activity context cannot otherwise start an activity.
        if (context instanceof Activity) {
            for (Intent intent : list) {
                AndroidUtils.startActivitySafe(context, intent);
            }
        } else {
            Intent intent = new Intent(FooApp.context, MainUIShadowActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("start_activity_request", 18);
            if (list != null)
                intent.putParcelableArrayListExtra("startIntentList", list);
            ShadowActivity.startShadowActivity(intent, false);
        }
    }
}

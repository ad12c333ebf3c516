/*
 * Keeps an in-memory list of ActionList objects that is filled lazily from disk and written back
 * on demand, and draws a launcher-style icon for each set. load reads every subdirectory of
 * actionSetsDir that has an "actions" file, decodes it through BinaryBundle and
 * ActionList.fromData, and replaces the list's contents. addActionSet marks the list dirty, and
 * save writes each set back to its own subdirectory only while that flag is set. All list access
 * locks on the list object itself, and every accessor calls load first if nothing has been loaded
 * yet. generateIcon stores its rendered PNG beside the set's data file, so later calls decode that
 * cached file.
 */
package accessibility.input;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

import app.items.ShortcutItem;
import app.util2.AndroidUtils;
import app.util2.BinaryBundle;
import app.util2.FileUtils;
import app.util2.ImageUtils;
import app.util2.PathUtils2;
import app.util2.ResourceUtil;
import app.util2.ViewDimens;

import com.galnono.android.FooApp;
import com.galnono.android.fooclasses.CircleImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import com.galnono.android.galnono.fvvideoplayer.R;

public abstract class ActionSetManager {
    /**
     * Each action set lives in a subdirectory of this path, named after the set, holding an
     * "actions" file (an encoded BinaryBundle) and an optional "icon" PNG.
     */
    public static String actionSetsDir = PathUtils2.getAppDir() + "/data/actionSets";

    /**
     * Holds ActionList instances in load or insertion order, and is also the lock object for every
     * method here.
     */
    private static ArrayList actionSets = new ArrayList();
    private static boolean loaded = false;
    /**
     * Set by addActionSet and cleared by load and save; save writes nothing while it is false.
     */
    static boolean dirty = false;
    /**
     * load sets this true whenever the directory has any entry, even if none of them parse into an
     * action set.
     */
    public static boolean hasData = false;

    /**
     * Loads first because load clears the list, so a set added before the first load would be
     * dropped. Names are not checked for duplicates; getActionSet returns only the first match.
     */
    public static void addActionSet(ActionList actionSet) {
        synchronized (actionSets) {
            if (!loaded)
                load();
            synchronized (actionSets) {
                actionSets.add(actionSet);
                dirty = true;
            }
        }
    }

    /**
     * Drawing objects reused across generateIcon calls instead of being created each time; they
     * are built together on the first call that has to draw.
     */
    static Canvas iconCanvas = null;
    static Paint iconPaint = null;
    static Rect iconTextRect = null;


    /**
     * Once hasData is true this returns false without looking at the disk. Otherwise it loads and
     * returns true if the directory lists at least one entry. Any exception gives false.
     */
    public static boolean hasActionSetFiles() {
        try {
            if (hasData)
                return false;
            File f = new File(actionSetsDir);
            File[] fs = f.listFiles();
            if ((fs != null && fs.length > 0) || hasData) {
                load();
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Linear search by exact, case-sensitive name that returns the first match, or null when none
     * matches.
     */
    public static ActionList getActionSet(String set) {
        if (!loaded)
            load();
        synchronized (actionSets) {
            for (int i = 0; i < actionSets.size(); i++) {
                if (((ActionList) actionSets.get(i)).name.equals(set))
                    return (ActionList) actionSets.get(i);
            }
            return null;
        }
    }

    /**
     * Returns the cached icon file if it decodes. Otherwise it draws a 40dp square: an app icon, a
     * global-action image or a bundled fallback, then a circular badge with the set name's first
     * character. It saves the result so the next call decodes it instead. Any exception, including
     * an empty name failing at charAt(0), makes it return null.
     */
    public static Bitmap generateIcon(ActionList actionList) {
        try {
            File iconFile = new File(actionSetsDir + "/" + actionList.name + "/" + "icon");
            Bitmap bmp = null;
            if (iconFile.exists()) {
                bmp = BitmapFactory.decodeFile(iconFile.getAbsolutePath());
            }
            if (bmp == null) {
                int dp40 = ViewDimens.dpToPx(40);
                bmp = Bitmap.createBitmap(dp40, dp40, Bitmap.Config.ARGB_8888);
                if (iconCanvas == null) {
                    iconCanvas = new Canvas();
                    iconPaint = new Paint();
                    iconPaint.setAntiAlias(true);
                    iconTextRect = new Rect();
                }
                iconCanvas.setBitmap(bmp);
                // The canvas is shared, so the new bitmap is cleared to transparent before
                // anything is drawn.
                iconCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                String packageName = null;
                Bitmap shortcutIcon = null;
                // Scans actions in order until one supplies a non-empty package name. An action
                // with id 7 ends the scan through break instead. Ids 1, 2 and 4 read the package
                // from StartAppAction, ScrollClickTask and ScrollInputAction; other ids are
                // skipped.
                for (int i = 0; actionList.actions != null && i < actionList.actions.size() && AndroidUtils.isEmpty(packageName); i++) {
                    if (actionList.actions.get(i).actionId == 1) {
                        packageName = ((StartAppAction) actionList.actions.get(i)).packageName;
                    } else if (actionList.actions.get(i).actionId == 2) {
                        packageName = ((ScrollClickTask) actionList.actions.get(i)).targetPackage;
                    } else if (actionList.actions.get(i).actionId == 4) {
                        packageName = ((ScrollInputAction) actionList.actions.get(i)).targetPkg;
                    } else if (actionList.actions.get(i).actionId == 7) {
                        ShortcutItem shortcutItem = new ShortcutItem();
                        shortcutItem.action = ((GlobalAction)actionList.actions.get(i)).action;
                        shortcutItem.setAction(shortcutItem.action);
                        CircleImageView circleImageView = new CircleImageView(FooApp.context);
                        circleImageView.setEnableThemeBitmapBg(true);
                        circleImageView.setImageDrawable(ResourceUtil.getDrawable(shortcutItem.iconResId));
                        circleImageView.setRightCornerImage(null);
                        circleImageView.setBgByTheme(true, shortcutItem.getSortOrder());
                        // The view is never attached to a window, so it is measured and laid out
                        // at exactly dp40 by dp40 by hand to give createViewBitmap a non-zero size
                        // to render.
                        circleImageView.measure(View.MeasureSpec.makeMeasureSpec(dp40, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(dp40, View.MeasureSpec.EXACTLY));
                        circleImageView.layout(0, 0, dp40, dp40);
                        shortcutIcon = ImageUtils.createViewBitmap(circleImageView);
                        break;
                    }
                }

                boolean drawIcon = false;
                // A found package name wins. If the package has no icon or the lookup throws, for
                // example because it is not installed, drawIcon stays false and the fallback image
                // is used.
                if (packageName != null) {
                    PackageManager pm = FooApp.context.getPackageManager();
                    Drawable drawable = null;
                    try {
                        drawable = pm.getApplicationIcon(packageName);
                        if (drawable != null) {
                            iconCanvas.drawBitmap(AndroidUtils.drawableToBitmap(drawable), null, new RectF(0, 0, dp40, dp40), iconPaint);
                            drawIcon = true;
                        }
                    } catch (Exception e) {

                    }
                } else if (shortcutIcon != null) {
                    iconCanvas.drawBitmap(shortcutIcon, null, new RectF(0, 0, dp40, dp40), iconPaint);
                    drawIcon = true;
                }

                if (!drawIcon) {
                    Bitmap src = ResourceUtil.getBitmap(R.drawable.foo_action);
                    iconCanvas.drawBitmap(src, null, new RectF(0, 0, dp40, dp40), iconPaint);
                }

                // With integer division, if dp40 were 120 px the centre is 60 + 30 = 90 and the
                // radius is 30. The badge then touches the right and bottom edges and fills the
                // lower-right quarter.
                float circleCenter = dp40 / 2 + dp40 / 4;
                iconPaint.setColor(0xFF0288D1);
                iconPaint.setStyle(Paint.Style.FILL);
                iconCanvas.drawCircle(circleCenter, circleCenter, dp40 / 4, iconPaint);

                iconPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                iconPaint.setStrokeWidth(1);
                iconPaint.setColor(0xFFFFFFFF);
                iconPaint.setTextAlign(Paint.Align.CENTER);
                char c = actionList.name.charAt(0);
                // ASCII letters and digits get 18dp text and any other first character gets 14dp.
                iconPaint.setTextSize(Character.isDigit(c) || ('a' <= c && c <= 'z') || ('A' <= c && c <= 'Z') ? ViewDimens.dpToPx(18) : ViewDimens.dpToPx(14));
                iconPaint.getTextBounds(actionList.name, 0, 1, iconTextRect);
                // Only the first character is drawn. With dp40 = 120, a text height of 40 and 1dp
                // = 3 px, the baseline is 60 + (40 + 60) / 2 - 3 = 107. The glyph then spans about
                // 67 to 107, close to the badge centre at 90.
                iconCanvas.drawText(actionList.name, 0, 1, circleCenter, dp40 / 2 + (iconTextRect.height() + (dp40 / 2)) / 2 - ViewDimens.dpToPx(1), iconPaint);

                // Detaches the canvas so the shared static canvas no longer holds the bitmap
                // handed back to the caller.
                iconCanvas.setBitmap(null);
                ImageUtils.saveBitmap(bmp, iconFile.getAbsolutePath(), Bitmap.CompressFormat.PNG, 100);
            }
            return bmp;
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * Returns each set that has at least one ScrollInputAction, added once per set. When no set
     * qualifies, or an exception occurs, it returns null rather than an empty list.
     */
    public static List getFileActionSets() {
        ArrayList ret = null;
        try {
            synchronized (actionSets) {
                if (!loaded)
                    load();
                for (int i = 0; i < actionSets.size(); i++) {
                    ActionList set = (ActionList) actionSets.get(i);
                    if (set == null || set.actions == null || set.actions.size() == 0)
                        continue;
                    for (int k = 0; k < set.actions.size(); k++) {
                        if (set.actions.get(k) instanceof ScrollInputAction) {
                            if (ret == null)
                                ret = new ArrayList();
                            ret.add(set);
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        return ret;
    }

    public static int getActionSetCount() {
        synchronized (actionSets) {
            if (!loaded)
                load();
            return actionSets.size();
        }
    }

    /**
     * Builds a new list of names in stored order, so callers can iterate it without holding the
     * lock.
     */
    public static List getActionSetNames() {
        synchronized (actionSets) {
            if (!loaded)
                load();
            ArrayList als = new ArrayList();
            synchronized (actionSets) {
                for (int i = 0; i < actionSets.size(); i++) {
                    als.add(((ActionList) actionSets.get(i)).name);
                }
            }
            return als;
        }
    }

    /**
     * Replaces the list's contents, so sets added but not yet saved are lost. Plain files,
     * subdirectories without an "actions" file and data that fails to read or parse are skipped
     * silently. mkdirs guarantees the directory exists for save's later mkdir.
     */
    public static void load() {
        synchronized (actionSets) {
            File dir = new File(actionSetsDir);
            dir.mkdirs();
            actionSets.clear();
            File[] fs;
            try {
                fs = dir.listFiles();
            } catch (Exception e) {
                hasData = false;
                fs = null;
            }
            try {
                if (fs != null && fs.length > 0) {
                    hasData = true;
                    for (int i = 0; i < fs.length; i++) {
                        if (fs[i].isDirectory()) {
                            File dataFile = new File(fs[i].getAbsolutePath() + "/actions");
                            if (dataFile.exists()) {
                                try {
                                    byte[] b = FileUtils.readFileBytes(dataFile.getAbsolutePath());
                                    BinaryBundle bb = BinaryBundle.parse(b);
                                    actionSets.add(ActionList.fromData(bb));
                                } catch (Exception e) {

                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {

            }
            // What was just read matches the disk, so nothing is pending, and every lazy-load
            // check now passes.
            dirty = false;
            loaded = true;
        }
    }

    /**
     * Does nothing until a load has happened and something has changed. Every set in memory is
     * rewritten and its existing data file overwritten. dirty is cleared before writing, so a
     * failure partway through is not retried until the next change.
     */
    public static void save() {
        if (!loaded)
            return;

        synchronized (actionSets) {
            if (!dirty)
                return;
            dirty = false;
            try {
                if (actionSets.size() > 0) {
                    for (int i = 0; i < actionSets.size(); i++) {
                        String name = ((ActionList) actionSets.get(i)).name;
                        File dir = new File(actionSetsDir + "/" + name);
                        // mkdir, not mkdirs, is enough because loaded being true means load
                        // already created actionSetsDir.
                        dir.mkdir();
                        BinaryBundle bb = new BinaryBundle();
                        ((ActionList) actionSets.get(i)).save(bb);
                        FileUtils.writeBytesToPath(actionSetsDir + "/" + name + "/actions", bb.encode(true));
                    }
                }
            } catch (Exception e) {

            }
        }

    }

}

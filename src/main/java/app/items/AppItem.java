/*
 * Shortcut to an installed app activity, or to an entry whose package starts with
 * "fvpluginpkgname_", that resolves its own icon, title and persisted fields. getBitmap tries a
 * resource id first (taken from luckyType or FooApp.WebWidgetHelper for prefixed entries), then a
 * keyword icon file, then the package manager's activity or application icon. Any exception makes
 * it return null. readFrom and writeTo use the same keys, and isEditable refreshes the label from
 * the current app or plugin name.
 */
package app.items;

import app.util2.AndroidVersion;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;

import com.galnono.android.FooApp;

import java.io.File;

import app.util2.AndroidUtils;
import app.util2.PathUtils2;
import app.util2.BinaryBundle;
import app.util2.LuckyIcons;
import app.util2.PackageUtils;
import app.util2.ResourceUtil;

public class AppItem extends Shortcut {
    public String pkg;
    public String activity;
    public String label;
    public int luckyType;
    /**
     * Resolved lazily in getBitmap and not written by writeTo.
     */
    public int iconId = 0;
    /**
     * Restored by readFrom and returned unchanged as the sort order.
     */
    public int iconBkColor = 0;

    public AppItem() {
        type = 1;
    }

    @Override
    public Bitmap getBitmap(boolean expand) {
        try {
            Drawable d = null;
            // Applies only to prefixed entries with no resolved id. A positive luckyType takes
            // priority over the widget helper, and the result is cached in iconId for later calls.
            if (iconId == 0 && (pkg != null && pkg.startsWith("fvpluginpkgname_"))) {
                if (luckyType > 0) {
                    iconId = LuckyIcons.luckyIconRes(luckyType);
                } else if (FooApp.WebWidgetHelper != null) {
                    iconId = FooApp.WebWidgetHelper.getCount(activity);
                }
            }

            if (iconId != 0) {
                // An activity starting with "keywords____" may have its own icon file under the
                // app data directory. If the file is missing or decoding throws, the resource id
                // is used instead.
                if (activity != null && activity.startsWith("keywords____")) {
                    String iconfile = PathUtils2.getAppDir() + "/data/keywordIcons/" + activity;
                    if(new File(iconfile).exists()) {
                        try {
                            return BitmapFactory.decodeFile(iconfile);
                        } catch (Exception e) { }
                    }
                }
                return ResourceUtil.getBitmapFromResources(AndroidUtils.getResources(expand), iconId);
            }

            PackageManager pm = FooApp.context.getPackageManager();

            // With no activity, or when the activity lookup gives null, the package's application
            // icon is used. A missing package throws, and the outer catch turns that into null.
            if (AndroidUtils.isEmpty(activity)) {
                d = null;
            } else {
                ComponentName componentName
                        = new ComponentName(pkg, activity);
                d = pm.getActivityIcon(componentName);
            }
            if (d == null) {
                d = pm.getApplicationIcon(pkg);
            }

            return AndroidUtils.drawableToBitmap(d);

        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public int getSortOrder() {
        return iconBkColor;
    }

    @Override
    public boolean equals(Object obj) {
        if (!super.equals(obj))
            return false;
        // Package and activity are compared ignoring case, and luckyType must match exactly.
        return AndroidUtils.equalsIgnoreCaseNullable(pkg, ((AppItem) obj).pkg)
                && AndroidUtils.equalsIgnoreCaseNullable(activity, ((AppItem) obj).activity) && luckyType == ((AppItem) obj).luckyType;
    }

    @Override
    public String getTitle() {
        return label;
    }

    @Override
    protected void readFrom(BinaryBundle bundle) {
        // Missing keys fall back to the given defaults. This class's fields are read before the
        // base class state.
        pkg = (String) bundle.get("pkg", null);
        activity = (String) bundle.get("activity", null);
        luckyType = (Integer) bundle.get("luckyType", 0);
        iconBkColor = (Integer) bundle.get("iconBkColor", 0);
        label = (String) bundle.get("label", null);
        super.readFrom(bundle);
    }

    @Override
    public void writeTo(BinaryBundle bundle) {
        bundle.putString("pkg", pkg);
        // An empty activity or label is not written, so readFrom restores it as null.
        if (!AndroidUtils.isEmpty(activity))
            bundle.putString("activity", activity);
        bundle.putInt("luckyType", luckyType);
        bundle.putInt("iconBkColor", iconBkColor);
        if (!AndroidUtils.isEmpty(label))
            bundle.putString("label", label);
        super.writeTo(bundle);
    }

    @Override
    public boolean isEditable() {
        String label = null;
        String pkg = this.pkg;
        // Plugin entries ask the helper for a label, passing the package with its 16-character
        // prefix removed; other entries use the installed app name.
        if (pkg.startsWith("fvpluginpkgname_")) {
            String path = pkg.substring(16);
            label = FooApp.WebWidgetHelper.getPluginLabel(path);
        } else {
            label = PackageUtils.getAppName(pkg);
        }
        // Returns true only when the label changed, after storing the new one.
        if (AndroidUtils.equalsIgnoreCaseNullable(this.label, label)) {
            return false;
        } else {
            this.label = label;
            return true;
        }
    }

    public Drawable getAdaptiveIcon() {
        // Adaptive icons exist only from API 26 (O), so earlier devices get null.
        if (AndroidVersion.getSdkInt() < Build.VERSION_CODES.O) {
            return null;
        }

        try {
            PackageManager packageManager = FooApp.context.getPackageManager();
            Drawable d;

            if (AndroidUtils.isEmpty(activity)) {
                d =  null;
            } else {
                ComponentName componentName = new ComponentName(pkg, activity);
                d = packageManager.getActivityIcon(componentName);
            }

            if (d == null) {
                d = packageManager.getApplicationIcon(pkg);
            }

            // Non-adaptive icons and any lookup failure also return null.
            if (d instanceof AdaptiveIconDrawable) {
                return d;
            }

        } catch (Exception e) {
        }
        return null;
    }

}

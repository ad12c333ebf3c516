package app.product;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.galnono.android.FooApp;
import com.galnono.android.galnono.FVMainUIService;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.galnono.ui.AppPickerLauncher;

import app.util2.AndroidUtils;
import app.util2.AppCache;
import app.util2.PackageUtils;
import app.util2.ResourceUtil;
import callback.ItemList;

/**
 * An app of the recommend page (built in or from the check server's list). minVersion is the
 * lowest version code that still works with this app: an older installed copy asks for an update.
 */
public class GalnonoProduct {
    /** The store app the user picked is kept under this preference key ("y" = always use it). */
    private static final String PREF_KEY = "galnonoProduct";
    private static ItemList chooserListener;

    public String packageName;
    public String url;
    public Bitmap icon;
    public boolean fvFamily;
    public String type = "other";
    private final String name;
    private final int minVersion;

    public GalnonoProduct(String name, String packageName, String url, Bitmap icon, boolean fvFamily, int minVersion) {
        this.name = name;
        this.packageName = packageName;
        this.url = url;
        this.icon = icon;
        this.fvFamily = fvFamily;
        this.minVersion = minVersion;
    }

    public String getName() {
        return name;
    }

    public boolean isInstalled() {
        return packageName != null && PackageUtils.isPackageInstalled(FooApp.context, packageName);
    }

    /** False only for an installed copy older than minVersion. */
    public boolean isCompatible() {
        return !isInstalled() || PackageUtils.getVersionCode(FooApp.context.getPackageManager(), packageName) >= minVersion;
    }

    /** Not on this device yet. */
    public boolean isUnavailable() {
        return !isInstalled();
    }

    /** Starts the app when a usable copy is installed, otherwise opens its store or download page. */
    public void launch() {
        if (isInstalled() && isCompatible()) {
            Intent intent = FooApp.context.getPackageManager().getLaunchIntentForPackage(packageName);
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                AndroidUtils.startActivitySafe(FooApp.context, intent);
                return;
            }
        }
        if (url == null || url.startsWith("market://")) {
            openProduct(packageName);
        } else {
            PackageUtils.openWith(FooApp.context, url, false);
        }
    }

    /** Told when the user picked (or dropped) the store app for a product page. */
    public static void setChooserListener(ItemList listener) {
        chooserListener = listener;
    }

    /**
     * Opens the store page of the package: in the store app kept as default, else in the one the
     * user picks from the app list (which may be kept as default).
     */
    public static void openProduct(String packageName) {
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AndroidUtils.getMarketUrl(packageName)));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppCache.PreferEntry pref = AppCache.getPref(FooApp.context, PREF_KEY);
        FVMainUIService service = FVMainUIService.getInstance();
        if (pref != null && "y".equalsIgnoreCase(pref.type) && PackageUtils.isPackageInstalled(FooApp.context, pref.pkg)) {
            intent.setClassName(pref.pkg, pref.cls);
            AndroidUtils.startActivitySafe(FooApp.context, intent);
            return;
        }
        if (service == null) {
            // no main UI to host the app list: the system picks the store
            AndroidUtils.startActivitySafe(FooApp.context, intent);
            return;
        }
        AppPickerLauncher launcher = new AppPickerLauncher(service);
        launcher.setDefaultApkKey(PREF_KEY);
        launcher.showApkPicker(intent, false, ResourceUtil.getString(R.string.setting_recommend), false, service.screenHeight, new ItemList() {
            @Override
            public void onSelect(String url, AppCache.PreferEntry entry) {
                if (entry != null) {
                    intent.setClassName(entry.pkg, entry.cls);
                    AndroidUtils.startActivitySafe(FooApp.context, intent);
                }
                if (chooserListener != null) {
                    chooserListener.onSelect(url, entry);
                }
            }
        }, null, null);
    }
}

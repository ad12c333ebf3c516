package app.util2;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.Settings;

import com.galnono.android.FooApp;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/**
 * Queries about installed packages and APK files, and intents that open the store, the app
 * details page, the uninstaller or a viewer.
 */
public class PackageUtils {

    public static boolean isPackageInstalled(Context context, String pkg) {
        return getPackageInfo2(context.getPackageManager(), pkg) != null;
    }

    public static boolean isGooglePlayInstalled(Context context) {
        return isPackageInstalled(context, "com.android.vending");
    }

    public static PackageInfo getPackageInfo2(PackageManager pm, String pkg) {
        try {
            return pm.getPackageInfo(pkg, 0);
        } catch (Exception e) {
            return null;
        }
    }

    public static ApplicationInfo getApplicationInfo(PackageManager pm, String pkg) {
        try {
            return pm.getApplicationInfo(pkg, 0);
        } catch (Exception e) {
            return null;
        }
    }

    /** versionCode of the installed package, or -1. */
    public static int getVersionCode(PackageManager pm, String pkg) {
        PackageInfo info = getPackageInfo2(pm, pkg);
        return info == null ? -1 : info.versionCode;
    }

    public static int getTargetSdkVersion(Context context) {
        return context.getApplicationInfo().targetSdkVersion;
    }

    public static boolean isCurrentAppSystem() {
        return (FooApp.context.getApplicationInfo().flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    /** The label of the installed package, or the package name when it cannot be read. */
    public static String getAppName(String pkg) {
        PackageManager pm = FooApp.context.getPackageManager();
        ApplicationInfo info = getApplicationInfo(pm, pkg);
        return info == null ? pkg : pm.getApplicationLabel(info).toString();
    }

    /** The icon of the activity when one is named, else of the app; null when not installed. */
    public static Drawable getAppIcon(Context context, String pkg, String activity) {
        PackageManager pm = context.getPackageManager();
        try {
            return activity != null ? pm.getActivityIcon(new ComponentName(pkg, activity)) : pm.getApplicationIcon(pkg);
        } catch (Exception e) {
            try {
                return pm.getApplicationIcon(pkg);
            } catch (Exception e2) {
                return null;
            }
        }
    }

    /** The paths of the split APKs of an installed package, or null when it has none. */
    public static String[] getSplitSourceDirs(String pkg) {
        ApplicationInfo info = getApplicationInfo(FooApp.context.getPackageManager(), pkg);
        return info == null ? null : info.splitSourceDirs;
    }

    /** Package information of an APK file, with its source paths set so labels and icons can be loaded. */
    public static PackageInfo getArchivePackageInfo(String path) {
        PackageInfo info = FooApp.context.getPackageManager().getPackageArchiveInfo(path, 0);
        if (info != null && info.applicationInfo != null) {
            info.applicationInfo.sourceDir = path;
            info.applicationInfo.publicSourceDir = path;
        }
        return info;
    }

    /** SHA-1 of the first signing certificate as upper-case hex pairs joined by ':'. */
    public static String getSignatureSha1(Context context, String pkg) {
        try {
            Signature[] sigs = context.getPackageManager().getPackageInfo(pkg, PackageManager.GET_SIGNATURES).signatures;
            byte[] digest = MessageDigest.getInstance("SHA1").digest(sigs[0].toByteArray());
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                if (sb.length() > 0) sb.append(':');
                sb.append(String.format("%02X", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    public static List<ResolveInfo> queryActivities(Context context, Intent intent, int flags) {
        try {
            return context.getPackageManager().queryIntentActivities(intent, flags);
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    public static boolean isIntentResolvable(Context context, Intent intent) {
        return intent != null && !queryActivities(context, intent, 0).isEmpty();
    }

    public static boolean isActionResolvable(Context context, String action) {
        return isIntentResolvable(context, new Intent(action));
    }

    public static Intent createAppSettingsIntent(String pkg) {
        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", pkg, null));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return i;
    }

    public static void openAppDetails(Context context, String pkg) {
        AndroidUtils.startActivitySafe(context, createAppSettingsIntent(pkg));
    }

    public static void uninstallPackage(Context context, String pkg) {
        Intent i = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + pkg));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AndroidUtils.startActivitySafe(context, i);
    }

    /** Opens url in another app; with chooser the user picks which. */
    public static void openWith(Context context, String url, boolean chooser) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (chooser) i = Intent.createChooser(i, null);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AndroidUtils.startActivitySafe(context, i);
    }

    /**
     * Opens the store page of pkg, with referrer when given. When no store is installed, webUrl
     * (if given) is opened instead. True when an activity was started.
     */
    public static boolean openInMarket(Context context, String pkg, String referrer, String webUrl) {
        String url = "market://details?id=" + pkg + (referrer == null ? "" : "&referrer=" + Uri.encode(referrer));
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return true;
        } catch (ActivityNotFoundException e) {
            if (webUrl == null) return false;
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return true;
            } catch (ActivityNotFoundException e2) {
                return false;
            }
        }
    }
}

package accessibility;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.galnono.android.FooApp;

import app.accessibility.PermissionUtils;
import app.util2.AndroidUtils;
import app.util2.DeviceUtils;

/**
 * Float-window permission help for vivo, where the permission lives in the vendor's own manager.
 */
public class AccessibilityUtils {
    /** A vivo device on which the app may not draw over other apps yet. */
    public static boolean needsVivoCheck() {
        return DeviceUtils.isVivo() && !PermissionUtils.canDrawOverlay(FooApp.context);
    }

    /** Opens the system page that grants this app the float-window permission. */
    public static void openSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AndroidUtils.startActivitySafe(context, intent);
    }
}

/*
 * Opens a cast settings screen, choosing between two vendor screens addressed by class name and
 * the generic platform cast settings action. A vendor screen is used only when the device maker
 * matches and its activity resolves. isCastAvailable() applies the same three checks in the same
 * order.
 */
package app.cast;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.provider.Settings;

import app.util2.AndroidUtils;
import app.util2.AppCache;
import app.util2.DeviceUtils;
import com.galnono.android.FooApp;

public abstract class CastSettings {
    public static void openCastSettings() {
        Intent settingIntent = new Intent();
        // The first passing check wins. If none passes, the intent has neither component nor
        // action when handed to startActivitySafe().
        if (isSamsungCastAvailable()) {
            settingIntent.setClassName("com.samsung.android.smartmirroring", "com.samsung.android.smartmirroring.CastingActivity");
        } else if (isMilinkCastAvailable()) {
            settingIntent.setClassName("com.milink.service", "com.milink.ui.setting.SettingActivity");
        } else if (isGenericCastSupported()) {
            settingIntent.setAction(Settings.ACTION_CAST_SETTINGS);
        }

        AndroidUtils.startActivitySafe(FooApp.context, settingIntent);
    }

    /**
     * Any exception from resolving the activity counts as absent.
     */
    private static boolean hasActivity(String packageName, String className) {
        try{
            ResolveInfo ri = AppCache.resolveActivity2(FooApp.context, packageName, className);
            return ri != null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private static boolean isGenericCastSupported() {
        return DeviceUtils.isOnePlus();
    }

    private static boolean isSamsungCastAvailable() {
        return DeviceUtils.isSamsung() && hasActivity("com.samsung.android.smartmirroring", "com.samsung.android.smartmirroring.CastingActivity");
    }

    private static boolean isMilinkCastAvailable() {
        return DeviceUtils.isMiui() && hasActivity("com.milink.service", "com.milink.ui.setting.SettingActivity");
    }

    public static boolean isCastAvailable() {
        return isSamsungCastAvailable() || isMilinkCastAvailable() || isGenericCastSupported();
    }
}

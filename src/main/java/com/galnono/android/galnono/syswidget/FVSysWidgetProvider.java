/*
 * Draws a home-screen widget icon that shows whether the floating icon feature is active, and
 * turns taps on it into a broadcast to FooDaemonReceiver. updateIcon picks an on or off bitmap
 * from two settings in AppSettings2 and from whether a GalnoNoService instance exists, then pushes
 * it to every placed widget. toggleGlobalIcon flips the "global_icon_disabled" setting and
 * broadcasts a settings-change intent naming that key. When that setting leaves the icon enabled
 * and overlay permission is missing, both toggleGlobalIcon and onEnabled stop early and open the
 * permission screen instead. All work uses FooApp.context rather than the context passed to the
 * callbacks.
 */
package com.galnono.android.galnono.syswidget;

import app.util2.AndroidVersion;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.BroadcastIntent;
import com.galnono.android.galnono.fvprocess.FooDaemonReceiver;
import com.galnono.android.galnono.fvprocess.GalnoNoService;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.galnono.guide.PermissionRequestActivity;
import com.galnono.android.galnono.guide.PermissionSettingsActivity;

import app.accessibility.PermissionUtils;
import app.util2.PathUtils2;
import app.util2.DeviceUtils;
import app.util2.LogUtil;
import app.util2.ResourceUtil;

public class FVSysWidgetProvider extends AppWidgetProvider {
    public FVSysWidgetProvider provider = this;

    /**
     * Opens the permission request screen for the floating window setting; on the device matched
     * by DeviceUtils the same request is posted again on the main handler 400 ms later.
     */
    private static void requestFloatPermission() {
        PermissionRequestActivity.startPermissionActivity(FooApp.context, ResourceUtil.getString(R.string.icon_setting_show_float), null, 1, false);
        if (DeviceUtils.isVivoNex()) {
            // some devices need the permission request shown a second time
            FooApp.mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    PermissionRequestActivity.startPermissionActivity(FooApp.context, ResourceUtil.getString(R.string.icon_setting_show_float), null, 1, false);
                }
            }, 400);
        }
    }

    public static void toggleGlobalIcon() {
        LogUtil.logError("FVSysWidgetProvider", "switchIcon");

        // The setting is false by default, so a fresh install counts as icon enabled.
        boolean iconDisabled = AppSettings2.getInstance().getBoolean("global_icon_disabled", false);
        // With the icon enabled and no overlay permission, the user sees a toast and the
        // permission screen, and the setting is left unchanged.
        if (!iconDisabled && !PermissionUtils.canDrawOverlay(FooApp.context)) {
            Toast.makeText(FooApp.context, R.string.authorize_floating_windows_fail, Toast.LENGTH_LONG).show();
            requestFloatPermission();
            return;
        }

        // The stored value is the inverse of the one just read, and the broadcast extra names the
        // key that changed.
        AppSettings2.getInstance().setBooleanPref("global_icon_disabled", !iconDisabled);
        Intent intent = new BroadcastIntent("com.galnono.android.intent.CHG_SETTING");
        intent.putExtra("galnono_chg_key", "global_icon_disabled");
        FooApp.context.sendBroadcast(intent);
    }

    public static void updateIcon() {

        LogUtil.logError("FVSysWidgetProvider", "updateIcon");

        boolean iconDisabled = AppSettings2.getInstance().getBoolean("global_icon_disabled", false);
        boolean fvServiceNotRunning = AppSettings2.getInstance().getBoolean("exitFVService", false);

        ComponentName componentName = new ComponentName(FooApp.context, FVSysWidgetProvider.class);
        RemoteViews view = new RemoteViews(FooApp.context.getPackageName(), R.layout.fv_widget_layout);
        // The on bitmap is used only when the icon is enabled, "exitFVService" is false and
        // GalnoNoService has a live instance; any one failing condition shows the off bitmap.
        Bitmap bitmap = iconDisabled || fvServiceNotRunning || GalnoNoService.getInstance() == null ? 
                ResourceUtil.getBitmap(R.drawable.widget_off) : ResourceUtil.getBitmap(R.drawable.widget_on);
        view.setImageViewBitmap(R.id.widget_icon, bitmap);
        Intent intent = new Intent(FooApp.context, FooDaemonReceiver.class);
        intent.setAction("com.galnono.android.intent.GLOBAL_ICON_SWITCH");
        int mutableFlag = 0;
        // From Android 12 (API 31) a PendingIntent must state its mutability, so FLAG_MUTABLE is
        // added there and nothing is added on older versions.
        if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.S) {
            mutableFlag = PendingIntent.FLAG_MUTABLE;
        }
        // Request code 0 with FLAG_UPDATE_CURRENT makes repeated calls reuse one PendingIntent
        // rather than create new ones.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(FooApp.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT
                | mutableFlag);
        view.setOnClickPendingIntent(R.id.widget_icon, pendingIntent);
        AppWidgetManager manager = AppWidgetManager.getInstance(FooApp.context);

        // Updating by ComponentName applies the same views to every instance of this widget, not
        // to particular widget ids.
        manager.updateAppWidget(componentName, view);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        LogUtil.logError("FVSysWidgetProvider", "onDisabled");
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);

        // When the first widget is placed and the icon setting is on, overlay permission is
        // checked before GalnoNo is started; exceptions from this are dropped so onEnabled still
        // completes.
        boolean iconDisabled = AppSettings2.getInstance().getBoolean("global_icon_disabled", false);
        if (!iconDisabled) {
            try {
                if (!PermissionUtils.canDrawOverlay(FooApp.context)) {
                    Toast.makeText(FooApp.context, R.string.authorize_floating_windows_fail, Toast.LENGTH_LONG).show();
                    requestFloatPermission();
                    // Returning here also skips the "onEnabled" log line below.
                    return;
                }

                PermissionSettingsActivity.startGalnoNoService(FooApp.context, false, false, false, true);
                LogUtil.logError("FVSysWidgetProvider", "start service");
            } catch (Exception e) {
            }
        }

        LogUtil.logError("FVSysWidgetProvider", "onEnabled");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class dispatches the broadcast to onUpdate, onEnabled and the other callbacks;
        // the action is logged only afterwards.
        super.onReceive(context, intent);
        LogUtil.logError("FVSysWidgetProvider", "onReceive " + intent.getAction());
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        LogUtil.logError("FVSysWidgetProvider", "onUpdate");
        // The ids and manager passed in are ignored, because updateIcon redraws all instances at
        // once.
        updateIcon();
    }

}

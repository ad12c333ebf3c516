/*
 * Hosts system app widgets for the app: one lazily created instance owns an AppWidgetHost and the
 * AppWidgetManager, allocates and deletes widget ids, builds pick, bind and configure intents, and
 * turns activity results into SelectionCallback calls. If a bind result is for a provider with a
 * configure activity, the callback waits: a ConfigureRequest is handed to ShadowActivity, and the
 * final answer arrives as a configure result. Activated ids are kept in a static map shared by all
 * callers. The host listens for updates from activate until removeBoundWidget finds no bound or
 * visible home widgets left.
 */
package app.widget;

import app.util2.AndroidVersion;
import android.app.Activity;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;

import com.galnono.android.FooApp;
import com.galnono.android.MainUIShadowActivity;
import com.galnono.android.ShadowActivity;

import java.util.HashMap;
import java.util.List;

import app.util2.PathUtils2;
import app.util2.LogUtil;
import app.util2.PackageUtils;
import app.util2.AndroidUtils;

public class SysWidgetManager {
    /**
     * onActivityResult matches on these request codes. The configure code is also the key under
     * which the pending ConfigureRequest is stored for ShadowActivity.
     */
    private static final int REQUEST_CODE_BIND_WIDGET = 19;
    private static final int REQUEST_CODE_CONFIGURE_WIDGET = 20;

    private AppWidgetManager widgetManager;
    /**
     * Used as a set of activated widget ids, with every value TRUE. It is static, so it does not
     * depend on which instance is used.
     */
    private static HashMap boundIds = new HashMap();
    private AppWidgetHost widgetHost = null;
    private static SysWidgetManager instance = null;
    private SelectionCallback callback = null;

    private SysWidgetManager() {
        // 1024 is the host id passed to AppWidgetHost, and ids allocated later belong to that
        // host.
        widgetHost = new AppWidgetHost(FooApp.context, 1024);
        widgetManager = AppWidgetManager.getInstance(FooApp.context);
    }

    public static SysWidgetManager getInstance() {
        if (instance == null) {
            instance = new SysWidgetManager();
        }
        return instance;
    }

    public static boolean hasBoundWidgets() {
        return boundIds.size() > 0;
    }

    public static boolean hasAnyWidgets() {
        if (hasBoundWidgets()) {
            return true;
        }
        // Home widgets count only while the main UI is visible; FooApp.WebWidgetHelper must be non-null
        // here.
        if (FooApp.WebWidgetHelper.isVisible()) {
            List homeWidgetIds = WidgetIdStore.getHomeWidgetIds();
            if (homeWidgetIds != null && homeWidgetIds.size() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each call reserves a new id from the host, so every createPickIntent call uses up one id.
     */
    public int allocateWidgetId() {
        return widgetHost.allocateAppWidgetId();
    }

    public AppWidgetHostView createHostView(int widgetId) {
        AppWidgetProviderInfo widgetInfo = widgetManager.getAppWidgetInfo(widgetId);
        return widgetHost.createView(FooApp.context, widgetId, widgetInfo);
    }

    public void deleteWidgetId(int widgetId) {
        try {
            // Any exception from the host is printed and swallowed, so callers get no signal that
            // the delete failed.
            widgetHost.deleteAppWidgetId(widgetId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Bundle getWidgetOptions(int widgetId) {
        return widgetManager.getAppWidgetOptions(widgetId);
    }

    public Intent createConfigureIntent(ConfigureRequest request) {
        // Targets the provider's configure activity named in the request and passes the widget id
        // under the standard appWidgetId extra.
        Intent intent = new Intent("android.appwidget.action.APPWIDGET_CONFIGURE");
        intent.setComponent(request.component);
        intent.putExtra("appWidgetId", request.widgetId);
        return intent;
    }

    public Bitmap getWidgetIcon(int widgetId) {
        return loadWidgetIcon(getWidgetInfo(widgetId));
    }

    public Bitmap loadWidgetIcon(AppWidgetProviderInfo providerInfo) {
        if (providerInfo == null) {
            return null;
        }
        try {
            PackageManager pm = FooApp.context.getPackageManager();
            // The provider package's resources are loaded because the icon id in providerInfo
            // refers to that package, not to this app.
            Resources res = pm.getResourcesForApplication(providerInfo.provider.getPackageName());
            // From Lollipop on, the two-argument overload is called with a null theme; older
            // releases only have the one-argument form.
            Drawable icon = AndroidVersion.getSdkInt() >= Build.VERSION_CODES.LOLLIPOP ? res.getDrawable(providerInfo.icon, null) : res.getDrawable(providerInfo.icon);
            if (icon == null) {
                // If the provider's icon resolves to nothing, the provider app's own icon is used
                // instead.
                icon = PackageUtils.getAppIcon(FooApp.context, providerInfo.provider.getPackageName(), null);
            }
            return AndroidUtils.drawableToBitmap(icon);
        } catch (PackageManager.NameNotFoundException | Resources.NotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    public String getWidgetLabel(AppWidgetProviderInfo info) {
        // From Lollipop on, the label is loaded through the PackageManager; before that, the plain
        // label field is read.
        return AndroidVersion.getSdkInt() >= Build.VERSION_CODES.LOLLIPOP ? info.loadLabel(FooApp.context.getPackageManager()) : info.label;
    }

    public Intent createBindIntent(int widgetId, ComponentName cpn) {
        Intent intent = new Intent("android.appwidget.action.APPWIDGET_BIND");
        intent.putExtra("appWidgetId", widgetId);
        intent.putExtra("appWidgetProvider", cpn);
        return intent;
    }

    public Intent createPickIntent() {
        Intent intent = new Intent("android.appwidget.action.APPWIDGET_PICK");
        // A fresh id is allocated and placed in the pick intent, so the picker binds its choice to
        // that id.
        intent.putExtra("appWidgetId", allocateWidgetId());
        return intent;
    }

    public AppWidgetProviderInfo getWidgetInfo(int widgetId) {
        return widgetManager.getAppWidgetInfo(widgetId);
    }

    public boolean onActivityResult(int requestCode, int resultCode, final Intent data) {
        boolean isOk = resultCode == Activity.RESULT_OK;
        if (requestCode == REQUEST_CODE_BIND_WIDGET) {
            try {
                // A missing intent or extra gives id 0, which counts as no widget selected.
                int widgetId = data != null ? data.getIntExtra("appWidgetId", 0) : 0;
                LogUtil.logDebug("FVSystemWidget", "select appWidgetId : " + widgetId);

                // check if need configure widget
                if (widgetId != 0) {
                    AppWidgetProviderInfo info = widgetManager.getAppWidgetInfo(widgetId);
                    // When the provider has a configure activity, the callback is not called here;
                    // the outcome comes back later under REQUEST_CODE_CONFIGURE_WIDGET.
                    if (info.configure != null) {
                        final int capturedId = widgetId;
                        // The launch is posted to the main thread. The intent carries the
                        // configure code as start_activity_request, and the ConfigureRequest is
                        // stored as pending data under the same code.
                        FooApp.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                LogUtil.logDebug("FVSystemWidget", "The AppWidgetProviderInfo configure info " + info.configure);
                                Intent intent = new Intent(FooApp.context, MainUIShadowActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtra("start_activity_request", REQUEST_CODE_CONFIGURE_WIDGET);
                                ShadowActivity.putPendingData(REQUEST_CODE_CONFIGURE_WIDGET, 
                                    new ConfigureRequest(info.configure, capturedId));
                                ShadowActivity.startShadowActivity(intent, true);
                            }
                        });
                        // Returning false marks the result as not finished, and the callback stays
                        // pending until the configure result arrives.
                        return false;
                    }
                }

                // process bind result
                if (isOk && widgetId != 0) {
                    if (callback != null) {
                        callback.onBound(widgetId);
                    }
                } else {
                    if (callback != null) {
                        callback.onCancelled();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        if (requestCode == REQUEST_CODE_CONFIGURE_WIDGET) {
            // With no data, neither callback is called, yet the request still counts as handled.
            if (data != null) {
                try {
                    int widgetId = data.getIntExtra("appWidgetId", 0);
                    if (isOk && widgetId != 0) {
                        if (callback != null) {
                            callback.onBound(widgetId);
                        }
                    } else {
                        if (callback != null) {
                            callback.onCancelled();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return true;
        }
        // Other request codes are left for the caller to handle.
        return false;
    }

    public void removeBoundWidget(int widgetId) {
        boundIds.remove(widgetId);
        // Listening stops only once no bound ids remain and no home widgets count.
        if (!hasAnyWidgets()) {
            stopListening();
        }
    }

    public void setCallback(SelectionCallback callback) {
        this.callback = callback;
    }

    public void activate(int widgetId) {
        // Listening starts before the id is recorded, so host views get updates. The id is then
        // passed to WebWidgetHelper.setMode.
        startListening();
        boundIds.put(widgetId, Boolean.TRUE);
        FooApp.WebWidgetHelper.setMode(widgetId);
    }

    public void startListening() {
        LogUtil.logError("FVSystemWidget", "start listening");
        widgetHost.startListening();
    }

    public void stopListening() {
        LogUtil.logError("FVSystemWidget", "stop listening");
        widgetHost.stopListening();
    }

    public boolean bindWidgetIfAllowed(int widgetId, ComponentName cpn) {
        // Binds without asking the user only when the app already has that permission. A false
        // result means the bind has to be requested through createBindIntent.
        return widgetManager.bindAppWidgetIdIfAllowed(widgetId, cpn);
    }

    public interface SelectionCallback {
        void onBound(int widgetId);
        void onCancelled();
    }

    /**
     * This is an inner, non-static class, so instances are created through a SysWidgetManager
     * instance, as onActivityResult does.
     */
    public class ConfigureRequest {
        public ComponentName component;
        public int widgetId;

        public ConfigureRequest(ComponentName cpn, int id) {
            component = cpn;
            widgetId = id;
        }
    }
}

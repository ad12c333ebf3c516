/*
 * A no-UI trampoline activity for shortcuts and launcher intents. onCreate picks the window style
 * from intent extras, then either forwards the intent to FVFileActivity or runs handleIntent, and
 * it always finishes. handleIntent routes a "start_plugin_request" extra to startPlugin, after a
 * floating-window permission check. It forwards the three RUN_ACTION_SET, RUN_WORKFLOW and
 * SHOW_SHORTCUT_GROUP actions as a broadcast carrying the "action" extra. It first starts
 * GalnoNoService if a ping shows it is not running.
 */
package com.galnono.android.galnono;

import app.util2.AndroidVersion;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import app.accessibility.PermissionUtils;
import callback.DataCallback;
import app.util2.AndroidUtils;
import app.util2.PathUtils2;
import app.util2.ResourceUtil;
import app.util2.ToastUtils;
import app.util2.TypedMap;
import app.widget.SysWidgetManager;

import com.galnono.android.FooApp;
import com.galnono.android.BroadcastIntent;
import com.galnono.android.LocalSocketService;
import com.galnono.android.StoragePaths;
import com.galnono.android.fooclasses.BaseActivity;
import com.galnono.android.galnono.ai.chat.ChatPanel;
import com.galnono.android.galnono.fvprocess.GalnoNoService;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.galnono.guide.PermissionRequestActivity;
import com.galnono.android.galnono.guide.PermissionSettingsActivity;

import homewidget.SysWidgetPlugin;

public class ShortcutProxyActivity extends BaseActivity {
    public static void handleIntent(Context context, Intent intent) {
        String action = intent.getAction();
        if (intent.hasExtra("start_plugin_request")) {
            String pluginKey = intent.getStringExtra("start_plugin_request");
            if (FooApp.isFvFile) {
                startPlugin(context, pluginKey);
                return;
            }

            // Bit 1 of the permission state gates plugin start outside the file mode. When it is
            // clear, the user sees a toast and the permission request screen instead.
            if ((PermissionUtils.getPermissionState() & 1) == 0) {
                ToastUtils.show(R.string.authorize_floating_windows_fail, Toast.LENGTH_LONG);
                PermissionRequestActivity.startPermissionActivity(context, ResourceUtil.getString(R.string.menu_float), null, 1, false);
                return;
            }
            startPlugin(context, pluginKey);
            return;
        } else if (!"com.galnono.android.intent.RUN_ACTION_SET".equals(action)
                && !"com.galnono.android.intent.RUN_WORKFLOW".equals(action)
                && !"com.galnono.android.intent.SHOW_SHORTCUT_GROUP".equals(action)) {
            return;
        }
        final String actionName = intent.getStringExtra("action");
        // The broadcast needs GalnoNoService running. A false ping result starts the service and
        // sends the same broadcast 600 ms later; a true result broadcasts at once.
        LocalSocketService.pingServer("GalnoNoService", new DataCallback() {
            @Override
            public void onData(Object sender, Object value) {
                if (!((Boolean) value)) {
                    if (FooApp.mainHandler != null) {
                        FooApp.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                PermissionSettingsActivity.startGalnoNoService(FooApp.context, false, false, false, true);
                                FooApp.mainHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                       // action here is handleIntent's local intent action,
                                       // captured by the inner classes.
                                       BroadcastIntent intent = new BroadcastIntent(action);
                                        intent.putExtra("action", actionName);
                                        FooApp.context.sendBroadcast(intent);
                                    }
                                }, 600);
                            }
                        });
                    }
                } else {
                   BroadcastIntent intent = new BroadcastIntent(action);
                    intent.putExtra("action", actionName);
                    FooApp.context.sendBroadcast(intent);
                }
            }
        });
    }

    /**
     * "guide" always opens MainActivity with the guide forced. When the UI service is not running,
     * the key is handed to GalnoNoService at startup instead.
     */
    private static void startPlugin(Context context, String pluginKey) {
        if ("guide".equals(pluginKey)) {
            Intent intent = new Intent(context, MainActivity.class);
            intent.putExtra("FORCE_GUIDE", true);
            AndroidUtils.startActivitySafe(context, intent);
        } else {
            // Without a running UI service, the plugin key rides along in the GalnoNoService start
            // intent. The service is expected to show the plugin once it starts.
            if (FVMainUIService.getInstance() == null) {
                Intent intent = new Intent(context, GalnoNoService.class);
                intent.putExtra("show_plugin", pluginKey);
                intent.putExtra("show_from_acitivty", true);
                GalnoNoService.startFooService(context, intent);
            } else {
                if ("showversion".equals(pluginKey)) {
                    FVMainUIService.getInstance().showVersion();
                    return;
                } else if ("AI_VOICE".equals(pluginKey)) {
                    try {
                        FVMainUIService.getInstance().executeActionItem(54, null, null, null);
                    } catch (Exception e) {
                    }
                    return;
                } else if ("AI_CHAT".equals(pluginKey)) {
                    try {
                        FooApp.mainHandler.post(() -> ChatPanel.show(false));
                    } catch (Exception e) {
                    }
                    return;
                }
                TypedMap param = new TypedMap();
                // Only "luckyset" gets a luckyType of 0. Together with plugin mode, it is shown
                // through GalnoNoMainUI rather than the main UI service.
                if (pluginKey.equalsIgnoreCase("luckyset"))
                    param.putValue("luckyType", 0);
                param.putValue("startByActivity",true);
                param.putValue("pluginKey",pluginKey);

                if (FooApp.pluginMode || pluginKey.equalsIgnoreCase("luckyset")) {
                    GalnoNoMainUI mainUI = GalnoNoMainUI.getInstance();
                    if (mainUI != null) {
                        mainUI.prepareShow(param, false);
                        mainUI.handleShowArgs(param);
                    }

                } else {
                    // Widget keys activate the parsed system widget. Every other key switches the
                    // service to its main view with param.
                    if (SysWidgetPlugin.isWidgetKey(pluginKey)) {
                        SysWidgetManager.getInstance().activate(SysWidgetPlugin.parseWidgetId(pluginKey));
                    } else
                        FVMainUIService.getInstance().switchToMain(false, true, param);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window;
        // The bar setup applies only when both appVersion and the device SDK are at least 23. A
        // currentStatusBarHeight of 0 means fullscreen; a missing extra reads as -1 and takes the
        // transparent-bars branch.
        if (StoragePaths.appVersion >= 23 && AndroidVersion.getSdkInt() >= Build.VERSION_CODES.M) {
            int statusBarHeight = getIntent().getIntExtra("currentStatusBarHeight", -1);
            if (statusBarHeight == 0) {
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                window = getWindow();
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                int systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                window.getDecorView().setSystemUiVisibility(systemUiVisibility);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.TRANSPARENT);
                window.setNavigationBarColor(Color.TRANSPARENT);
            }
        } else {
            // Otherwise the theme is chosen before any content is shown. Request code 11 gets a
            // translucent theme, and all other requests get Theme_NoDisplay.
            if (getIntent().hasExtra("start_activity_request")
                    && getIntent().getIntExtra("start_activity_request", -1) == 11) {
                setTheme(android.R.style.Theme_Translucent_NoTitleBar);
            } else
                setTheme(android.R.style.Theme_NoDisplay);
        }

        if (FooApp.isFvFile) {
            try {
                Intent intent = getIntent();
                // The original intent and its extras are reused and redirected to FVFileActivity,
                // with a marker that it came from here.
                intent.setClass(FooApp.context, FVFileActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("start_from", "shortcut_proxy");
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            handleIntent(this, getIntent());
        }
        // Always finishes right away; every piece of work has already been started or handed off
        // above.
        finish();
    }


    @Override
    protected void onStart() {
        super.onStart();
    }
}

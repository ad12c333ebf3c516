package com.galnono.android.galnono;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import app.permission2.PermissionManager;
import app.permission3.PermissionActivity;
import app.util2.AndroidUtils;
import app.util2.StoragePermissionUtil;
import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.StoragePaths;
import com.galnono.android.galnono.fvprocess.GalnoNoService;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.galnono.guide.PermissionSettingsActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

/** Section 1 of JOBS.md: the start and the permissions. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Activity main(String action) {
        ShadowSettings.setCanDrawOverlays(true);
        Intent i = new Intent(app, MainActivity.class).setAction("com.galnono.android.intent." + action);
        Activity a = Robolectric.buildActivity(MainActivity.class, i).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    @Test
    public void st1_appInitSetsProcessFlagsAndPaths() {
        assertTrue(FooApp.isMainProcess && FooApp.isFvVideoPlayer && !FooApp.isFvProcess);
        assertEquals(62878, StoragePaths.updatePort);
        assertNotNull(StoragePaths.appDir);
        assertFalse(FooApp.galnonoActivity);
        assertTrue(AppSettings2.getInstance().hasKey("galnonoMode"));
    }

    @Test
    public void st2_permSettingActionOpensPermissionSettings() {
        Activity a = main("START_TO_PERM_SETTING");
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(PermissionSettingsActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void st2_routingOfARepeatLaunch() {
        // same version: the settings action restarts the icon service on its settings page, and
        // without the overlay permission the launch goes to the permission request instead
        AppSettings2.getInstance().setIntPref("galnonoVersion", AndroidUtils.getVersionCode());
        shadowOf(app).grantPermissions(PermissionManager.getRequiredPermissions());
        main("START_TO_SETTING");
        Intent svc = shadowOf(app).getNextStartedService();
        assertEquals(GalnoNoService.class.getName(), svc.getComponent().getClassName());
        assertTrue(svc.getBooleanExtra("show_settings", false));
        ShadowSettings.setCanDrawOverlays(false);
        Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        assertEquals(com.galnono.android.galnono.guide.PermissionRequestActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void st3_guideActionShowsTheFeatureTour() {
        Activity a = main("START_TO_GUIDE");
        assertFalse(a.isFinishing());
        assertNotNull(a.findViewById(android.R.id.content));
        assertTrue(((android.view.ViewGroup) a.findViewById(android.R.id.content)).getChildCount() > 0);
        assertTrue((AppSettings2.getInstance().getIntPref("guide_anim_played_flag", 0) & (1 << 29)) != 0);
    }

    @Test
    public void st4_permissionSettingsOverlayRowOpensSystemPage() {
        ShadowSettings.setCanDrawOverlays(false);
        Activity a = Robolectric.buildActivity(PermissionSettingsActivity.class,
                new Intent(app, PermissionSettingsActivity.class).putExtra("from_main_setting", true)).setup().get();
        a.findViewById(R.id.v_alert_window).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, next.getAction());
    }

    @Test
    public void st5_startGalnoNoWithOptionsStartsTheIconService() {
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(PermissionManager.getRequiredPermissions());
        assertTrue(PermissionSettingsActivity.startGalnoNoWithOptions(app, true, true, false));
        Intent svc = shadowOf(app).getNextStartedService();
        assertEquals(GalnoNoService.class.getName(), svc.getComponent().getClassName());
        assertTrue(svc.getBooleanExtra("show_main_ui", false));
    }

    @Test
    public void st6_permissionRequestPageShowsTheOverlayPage() {
        com.galnono.android.galnono.guide.PermissionRequestActivity.startPermissionActivity(app, "x", null, 1, false);
        Intent req = shadowOf(app).getNextStartedActivity();
        assertEquals(1, req.getIntExtra("display_flag", 0));
        Activity a = Robolectric.buildActivity(com.galnono.android.galnono.guide.PermissionRequestActivity.class, req).setup().get();
        assertFalse(a.isFinishing());
        assertTrue(((android.view.ViewGroup) a.findViewById(android.R.id.content)).getChildCount() > 0);
    }

    @Test
    public void st6_safeguardPermissionPageStopsWatchingTheHomeKeyWhenClosed() {
        AppSettings2.getInstance().setBooleanPref("accessibility_granted", true);
        try {
            com.galnono.android.galnono.guide.PermissionRequestActivity.startPermissionActivity(app, "x", true, 1, false);
            Intent req = shadowOf(app).getNextStartedActivity();
            java.util.Map<?, java.util.List<?>> groups = org.robolectric.util.ReflectionHelpers.getStaticField(com.galnono.android.FooActionReceiver.class, "listenersByGroup");
            int before = groups.get(9) == null ? 0 : groups.get(9).size(); // the home-key listeners
            Robolectric.buildActivity(com.galnono.android.galnono.guide.PermissionRequestActivity.class, req).setup().destroy();
            assertEquals(before, groups.get(9) == null ? 0 : groups.get(9).size());
        } finally {
            AppSettings2.getInstance().setBooleanPref("accessibility_granted", false);
        }
    }

    @Test
    public void st7_privacyPageOfflineShowsTheBundledText() {
        Activity a = Robolectric.buildActivity(com.galnono.android.galnono.guide.WebPageActivity.class,
                new Intent(app, com.galnono.android.galnono.guide.WebPageActivity.class).putExtra("PRIVACY_STATEMENT", true)).setup().get();
        assertFalse(a.isFinishing());
        assertTrue(((android.view.ViewGroup) a.findViewById(android.R.id.content)).getChildCount() > 0);
    }

    /** The help page's bridge opens another app's settings page, but none of this app's unexported pages. */
    @Test
    public void st7_helpPageBridgeOpensOnlyPagesAnyAppMayOpen() {
        Activity a = Robolectric.buildActivity(com.galnono.android.galnono.guide.WebPageActivity.class,
                new Intent(app, com.galnono.android.galnono.guide.WebPageActivity.class).putExtra("url", "http://127.0.0.1:9/help")).setup().get();
        com.galnono.android.galnono.guide.SafeguardJSInterface js = (com.galnono.android.galnono.guide.SafeguardJSInterface)
                shadowOf((android.webkit.WebView) a.findViewById(R.id.webview)).getJavascriptInterface("fooviewobject");
        assertTrue(js.startActivity(null, "com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
        assertEquals("com.miui.securitycenter", shadowOf(a).getNextStartedActivity().getComponent().getPackageName());
        assertFalse(js.startActivity(null, app.getPackageName(), PermissionSettingsActivity.class.getName()));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    /** The help page's bridge stays with its site, and the privacy statement's web page gets none. */
    @Test
    public void st7_helpPageBridgeStaysWithItsSite() {
        Activity a = Robolectric.buildActivity(com.galnono.android.galnono.guide.WebPageActivity.class,
                new Intent(app, com.galnono.android.galnono.guide.WebPageActivity.class).putExtra("url", "http://127.0.0.1:9/help")).setup().get();
        android.webkit.WebView wv = a.findViewById(R.id.webview);
        shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "http://127.0.0.1:9/autostart");
        assertNotNull(shadowOf(wv).getJavascriptInterface("fooviewobject"));
        shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "http://other.example/");
        assertNull(shadowOf(wv).getJavascriptInterface("fooviewobject"));

        android.net.ConnectivityManager cm = app.getSystemService(android.net.ConnectivityManager.class);
        android.net.NetworkCapabilities online = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), online);
        a = Robolectric.buildActivity(com.galnono.android.galnono.guide.WebPageActivity.class,
                new Intent(app, com.galnono.android.galnono.guide.WebPageActivity.class).putExtra("PRIVACY_STATEMENT", true)).setup().get();
        assertNull(shadowOf((android.webkit.WebView) a.findViewById(R.id.webview)).getJavascriptInterface("fooviewobject"));
    }

    @Test
    public void st8_proxyWithoutOverlayGoesToPermissionRequest() {
        ShadowSettings.setCanDrawOverlays(false);
        Activity a = Robolectric.buildActivity(FooWebSearchActivity.class, new Intent(app, FooWebSearchActivity.class)).setup().get();
        assertTrue(a.isFinishing());
        assertEquals(com.galnono.android.galnono.guide.PermissionRequestActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void st9_runtimePermissionRequestOpensTheProcessActivity() {
        PermissionActivity.requestPermissions(new String[] {"android.permission.CAMERA"}, null);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(com.galnono.android.permission.permissionactivity.MainUIServicePermissionActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void st13_videoLauncherOpensAViewedVideoInThePlayer() throws Exception {
        Activity a = new Start().launch();
        assertTrue(a instanceof FVVideoPlayerActivity);
        Intent view = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("file:///sdcard/a.mp4"));
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(a, "onNewIntent",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(Intent.class, view));
        shadowOf(Looper.getMainLooper()).idle();
        // the video player is a floatable plugin: it opens in a float window of its own
        assertTrue(com.galnono.android.FooApp.floatWindowManager.findWindowByTag("fvvideoplayer").getCurrentWindowPlugin()
                instanceof video.player.VideoPlayerPlugin);
    }

    @Test
    public void st10_allFilesPromptShownUntilGranted() throws Exception {
        new Start().launch();
        allFiles(android.app.AppOpsManager.MODE_ERRORED);
        assertTrue(StoragePermissionUtil.promptAllFilesAccess(FooApp.uiCreator, null, null));
        allFiles(android.app.AppOpsManager.MODE_ALLOWED);
        assertFalse(StoragePermissionUtil.promptAllFilesAccess(FooApp.uiCreator, null, null));
    }

    private void allFiles(int mode) {
        shadowOf(app.getSystemService(android.app.AppOpsManager.class)).setMode(android.app.AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                android.os.Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void st11_gestureGuideDialogShowsInTheVideoWindow() throws Exception {
        // this build's drawer row goes through switchToMain, which the video flavour skips: the
        // dialog is shown as the settings page (FooGestureSetting) does, on its window's creator
        Activity a = new Start().launch();
        app.model.FloatWindow window = org.robolectric.util.ReflectionHelpers.getField(a, "mainWindowUI");
        com.galnono.android.dialog.BaseDialog d = new com.galnono.android.galnono.guide.GestureGuideDialog(a, window.getUICreator());
        d.show();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(d.isShown());
    }

    @Test
    public void st12_fileFlavourScreenHostsTheMainWindow() {
        ShadowSettings.setCanDrawOverlays(true);
        org.robolectric.shadows.ShadowEnvironment.addExternalDir(android.os.Environment.getExternalStorageDirectory().getPath());
        Activity a = Robolectric.buildActivity(FVFileActivity.class).setup().get();
        assertSame(FVMainUIService.getInstance().mainWindow, ((android.view.ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0));
    }

    @Test
    public void st14_activityModeHostsTheMainWindow() throws Exception {
        new Start().launch();
        GalnoNoActivity.attachMainWnd(FVMainUIService.getInstance().mainWindow);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(GalnoNoActivity.class.getName(), next.getComponent().getClassName());
        Activity a = Robolectric.buildActivity(GalnoNoActivity.class, next).setup().get();
        assertSame(FVMainUIService.getInstance().mainWindow, ((android.view.ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0));
    }

    @Test
    public void st13_se21_videoPageMenuOpensThePlayerSettingsAndNoPageShowsAtStart() throws Exception {
        Activity a = new Start().launch();
        com.galnono.android.galnono.ui.FooFloatWndUI w = org.robolectric.util.ReflectionHelpers.getField(a, "mainWindowUI");
        assertNull(w.getLastInternalUI());
        w.findViewById(R.id.iv_title_bar_menu_icon).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View menu = w.findViewById(R.id.menu_container);
        assertNotNull(Jobs.find(menu, app.getString(R.string.action_open_file)));
        assertNotNull(Jobs.find(menu, app.getString(R.string.action_open) + " URL"));
        View row = Jobs.find(menu, app.getString(R.string.action_set));
        while (!row.isClickable())
            row = (View) row.getParent();
        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(w.getLastInternalUI() instanceof com.galnono.android.galnono.settings.FooSettingVideoPlayer);
        assertTrue(((View) w.getLastInternalUI()).isShown());
    }

    @Test
    public void st1_startPrintsNoStackOverflow() throws Exception {
        java.io.ByteArrayOutputStream err = new java.io.ByteArrayOutputStream();
        java.io.PrintStream old = System.err;
        System.setErr(new java.io.PrintStream(err, true));
        try {
            Jobs.start();
            Jobs.idle();
        } finally {
            System.setErr(old);
        }
        assertFalse(err.toString().contains("StackOverflowError"));
    }
}

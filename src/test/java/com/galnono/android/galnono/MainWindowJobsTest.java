package com.galnono.android.galnono;

import static org.junit.Assert.*;

import android.widget.TextView;
import app.util2.TypedMap;
import com.galnono.android.FooApp;
import com.galnono.android.plugin.PluginAdapter;
import com.galnono.android.plugin.PluginBase;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import com.galnono.android.AppSettings2;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.galnono.settings.FooSetting;
import com.galnono.android.galnono.ui.FooFloatWndUI;
import app.model.FloatWindow;
import java.io.File;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Section 3 of the jobs: the main view (built inside FVVideoPlayerActivity), its pager and plugins. */
@RunWith(RobolectricTestRunner.class)
public class MainWindowJobsTest {
    GalnoNoMainUI mainView;
    android.app.Activity activity;

    @Before
    public void launch() throws Exception {
        freshProcess();
        activity = new Start().launch();
        mainView = FVMainUIService.getInstance().mainView;
    }

    private PluginBase open(String key, TypedMap arg) {
        mainView.openPlugin(key, arg);
        idle();
        return mainView.contentManager.getCurrentPlugin();
    }

    @Test
    public void mw1_serviceBuildsTheMainView() {
        assertNotNull(mainView);
        assertSame(mainView, FVMainUIService.getInstance().getMainView());
        assertNotNull(FooApp.WebWidgetHelper);
        assertEquals("HOME", mainView.contentManager.getCurrentPlugin().getItemInfo().id);
    }

    @Test
    public void mw3_openPluginByKey() {
        assertEquals("file", open("file", null).getItemInfo().id);
    }

    @Test
    public void mw20_numberTileShowsANumberInRange() {
        PluginBase p = open("number", null);
        assertEquals("number", p.getItemInfo().id);
        // the page rolls its number when its window hands it the open params (onOpenParams), as the
        // floating window does; the video activity's main view has no such window
        p.applyArgs(null);
        int n = Integer.parseInt(p.getDataPath());
        assertTrue(n >= 0 && n <= 100); // the default region {0, 100} is inclusive (AppSettings2.getNumberRegion)
    }

    @Test
    public void mw3_settingKeyShowsTheSettings() {
        mainView.openPlugin("setting", null);
        idle();
        assertTrue(FVMainUIService.getInstance().mainWindow.getLastInternalUI() instanceof FooSetting);
    }

    @Test
    public void mw3_lockScreenRefusesPluginsTurnedOff() {
        android.app.KeyguardManager km = (android.app.KeyguardManager) FooApp.context.getSystemService(android.content.Context.KEYGUARD_SERVICE);
        org.robolectric.Shadows.shadowOf(km).setinRestrictedInputMode(true);
        AppSettings2.getInstance().setBooleanPref("lse_file", false);
        mainView.updateRestrictedMode(true);
        assertEquals("HOME", open("file", null).getItemInfo().id);
        assertEquals(app.util2.ResourceUtil.getString(app.util2.StringResources.action_unlock_view), lastToast());
        assertEquals("number", open("number", null).getItemInfo().id);
    }

    @Test
    public void mw4_searchBoxRunsDebugCommandsAndOpensPaths() throws Exception {
        mainView.openSearch("fvconfig. recentlist.on");
        assertTrue(AppSettings2.getInstance().getBoolean("window_in_recents_2", false));
        File dir = new File(android.os.Environment.getExternalStorageDirectory(), "Docs");
        dir.mkdirs();
        mainView.openSearch(dir.getPath());
        idle();
        PluginBase p = mainView.contentManager.getCurrentPlugin();
        assertEquals("file", p.getItemInfo().id);
        mainView.openSearch(dir.getPath() + "/missing.txt");
        idle();
        assertEquals(app.util2.ResourceUtil.getString(R.string.file_no_exist), lastToast());
    }

    @Test
    public void mw5_homeTileClickOpensItsPlugin() {
        RecyclerView home = mainView.mainHomeUI.findViewById(R.id.plugin_container);
        home.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        home.layout(0, 0, 1080, 1920);
        View tile = null;
        for (int i = 0; i < home.getChildCount() && tile == null; i++) {
            Object tag = home.getChildAt(i).getTag();
            if (tag instanceof PluginAdapter.PluginViewHolder && "file".equals(((PluginAdapter.PluginViewHolder) tag).item.id))
                tile = home.getChildAt(i);
        }
        assertNotNull(tile);
        tile.performClick();
        idle();
        assertEquals("file", mainView.contentManager.getCurrentPlugin().getItemInfo().id);
    }

    @Test
    public void mw7_mw8_pluginFloatsOutInItsOwnWindowAndCloses() {
        int before = FooApp.floatWindowManager.getWindowCount();
        TypedMap arg = new TypedMap();
        arg.putValue("open_in_new_float_window", true);
        mainView.contentManager.openPluginWithParams("number", arg);
        idle();
        assertEquals(before + 1, FooApp.floatWindowManager.getWindowCount());
        java.util.List<?> all = FooApp.floatWindowManager.getWindows();
        FooFloatWndUI wnd = (FooFloatWndUI) all.get(all.size() - 1);
        assertEquals("number", wnd.getCurrentWindowPlugin().getItemInfo().id);
        wnd.minimize();
        assertTrue(wnd.isFullScreen()); // FooFloatWndUI: the window shows as its icon
        wnd.dismiss();
        idle();
        assertEquals(before, FooApp.floatWindowManager.getWindowCount());
    }

    @Test
    public void mw8_windowLoadingShownTwiceStaysUp() {
        TypedMap arg = new TypedMap();
        arg.putValue("open_in_new_float_window", true);
        mainView.contentManager.openPluginWithParams("number", arg);
        idle();
        java.util.List<?> all = FooApp.floatWindowManager.getWindows();
        FooFloatWndUI wnd = (FooFloatWndUI) all.get(all.size() - 1);
        wnd.showLoading();
        wnd.showLoading();
        wnd.dismissLoading();
    }

    @Test
    public void mw8_dialogProgressShownTwiceStaysUp() {
        com.galnono.android.dialog.StandardDialog dlg = new com.galnono.android.dialog.StandardDialog(FooApp.context, "t", FooApp.uiCreator);
        dlg.show();
        idle();
        dlg.showProgress(true, false);
        dlg.showProgress(true, false);
    }

    @Test
    public void mw7_windowsAreSavedAndRestored() {
        open("number", null);
        ContainerPagerManager pager = mainView.contentManager;
        assertEquals(java.util.List.of("HOME", "number"), pager.saveWindowsState());
        pager.removeCurrent();
        idle();
        assertEquals(1, pager.listContainers().size());
        boolean[] done = new boolean[1];
        pager.restoreState(() -> done[0] = true);
        idle();
        assertTrue(done[0]);
        assertEquals("number", pager.getCurrentPlugin().getItemInfo().id);
    }

    @Test
    public void mw10_mw17_remoteShowVersionOpensTheVersionWindow() throws Exception {
        IMainUIService stub = (IMainUIService) FVMainUIService.getInstance().onBind(null);
        stub.setOption("showversion", false);
        idle();
        FloatWindow wnd = FVMainUIService.getInstance().versionWindow;
        assertNotNull(wnd);
        assertEquals("V1.6.4", ((TextView) ((View) wnd).findViewById(R.id.version)).getText().toString());
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w400dp-h720dp")
    public void mw16_draggedItemsAreDroppedOnTheHandlerUnderTheFinger() throws Exception {
        org.robolectric.shadows.ShadowEnvironment.setIsExternalStorageLegacy(true);
        app.util2.AndroidVersion.recheck();
        File src = new File(android.os.Environment.getExternalStorageDirectory(), "dragsrc"), dst = new File(src.getParentFile(), "dragdst");
        for (File f : new File[] {new File(src, "p1.txt"), new File(src, "p2.txt"), new File(dst, "keep.txt")}) {
            f.getParentFile().mkdirs();
            java.nio.file.Files.write(f.toPath(), f.getName().getBytes());
        }
        // a file page on dragsrc, and a second window on dragdst placed below it, as the user places floating windows
        app.backup.FileActions.openFolder(src.getPath(), true);
        Jobs.idle();
        View from = (View) FooApp.floatWindowManager.getWindows().get(0), row = Jobs.row(Jobs.find(from, "p1.txt"));
        app.backup.FileActions.openFolder(dst.getPath(), true);
        Jobs.idle();
        View to = (View) FooApp.floatWindowManager.getWindows().get(1), screen = activity.getWindow().getDecorView();
        to.setY(from.getHeight() + 20);
        RecyclerView list = (RecyclerView) row.getParent();
        press(screen, at(from), 0); // the first touch wakes the window
        press(screen, at(list.findViewHolderForAdapterPosition(0).itemView), 1000); // long press on p1
        press(screen, at(list.findViewHolderForAdapterPosition(1).itemView), 0); // tap on p2
        int[] p2 = at(list.findViewHolderForAdapterPosition(1).itemView), there = at(to);
        screen.dispatchTouchEvent(touch(android.view.MotionEvent.ACTION_DOWN, p2[0], p2[1]));
        ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS); // a long press on a selected item drags the selection
        for (int y = p2[1]; y < there[1]; y += 30)
            screen.dispatchTouchEvent(touch(android.view.MotionEvent.ACTION_MOVE, p2[0], y));
        screen.dispatchTouchEvent(touch(android.view.MotionEvent.ACTION_UP, p2[0], there[1]));
        Jobs.idle();
        View dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals(dst.getPath(), ((TextView) dialog.findViewById(R.id.property_type_to)).getText().toString());
        Jobs.find(dialog.findViewById(R.id.bottom_btn_layout), app.util2.ResourceUtil.getString(R.string.action_copy)).performClick();
        assertTrue(Jobs.waitFor(() -> new File(dst, "p1.txt").exists() && new File(dst, "p2.txt").exists()));
        assertFalse(new File(dst, "dragsrc").exists());
    }

    /** The center of v on the screen. */
    private static int[] at(View v) {
        int[] xy = new int[2];
        v.getLocationOnScreen(xy);
        return new int[] {xy[0] + v.getWidth() / 2, xy[1] + v.getHeight() / 2};
    }

    /** A finger put down at a point of the screen, held for the given time and lifted. */
    private static void press(View screen, int[] at, long hold) {
        screen.dispatchTouchEvent(touch(android.view.MotionEvent.ACTION_DOWN, at[0], at[1]));
        ShadowLooper.idleMainLooper(hold, java.util.concurrent.TimeUnit.MILLISECONDS);
        screen.dispatchTouchEvent(touch(android.view.MotionEvent.ACTION_UP, at[0], at[1]));
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    private static android.view.MotionEvent touch(int action, int x, int y) {
        return android.view.MotionEvent.obtain(0, android.os.SystemClock.uptimeMillis(), action, x, y, 0);
    }

    @Test
    public void mw17_aboutDialogAfterFiveQuickTaps() {
        mainView.openPlugin("setting", null);
        idle();
        FooSetting setting = (FooSetting) FVMainUIService.getInstance().mainWindow.getLastInternalUI();
        View version = setting.findViewById(R.id.v_version_name);
        for (int i = 0; i < 4; i++)
            version.performClick();
        com.galnono.android.dialog.BaseDialog about = org.robolectric.util.ReflectionHelpers.getField(setting, "aboutDialog");
        assertFalse(about.isShown());
        version.performClick();
        idle();
        assertTrue(about.isShown());
    }

    @Test
    public void mw10_remoteForegroundAppReachesThePlugins() throws Exception {
        IMainUIService stub = (IMainUIService) FVMainUIService.getInstance().onBind(null);
        stub.putValue("com.a", "com.a.Main");
        stub.putValue("com.b", "com.b.Main");
        assertEquals("com.b,com.b.Main", FooApp.WebWidgetHelper.getCurrentPath());
    }

    @Test
    public void mw11_drawerSettingsShowsTheSettings() {
        mainView.findViewById(R.id.layout_settings).performClick();
        idle();
        assertTrue(FVMainUIService.getInstance().mainWindow.getLastInternalUI() instanceof FooSetting);
    }

    /** The FAQ page's bridge stays with its site: a link to another host loads without it. */
    @Test
    public void mw11_faqPageBridgeStaysWithItsSite() {
        TypedMap faq = new TypedMap();
        faq.putValue("url", "http://127.0.0.1:9/faq");
        faq.putValue("web_is_faq", true);
        android.webkit.WebView wv = org.robolectric.util.ReflectionHelpers.getField(
                org.robolectric.util.ReflectionHelpers.getField(open("web", faq), "webWidget"), "webView");
        android.webkit.WebViewClient c = org.robolectric.Shadows.shadowOf(wv).getWebViewClient();
        c.shouldOverrideUrlLoading(wv, "http://127.0.0.1:9/faq2");
        assertNotNull(org.robolectric.Shadows.shadowOf(wv).getJavascriptInterface("fooviewobject"));
        c.shouldOverrideUrlLoading(wv, "http://other.example/");
        assertNull(org.robolectric.Shadows.shadowOf(wv).getJavascriptInterface("fooviewobject"));
    }

    private static void waitFor(java.util.function.BooleanSupplier done) {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            try { Thread.sleep(30); } catch (InterruptedException e) { }
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void mw2_fullScreenModeGoesToTheHostActivity() {
        FVMainUIService.getInstance().updateWindowMode(true, true);
        int fullScreen = android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN;
        assertEquals(fullScreen, activity.getWindow().getAttributes().flags & fullScreen);
        FVMainUIService.getInstance().exitFullScreen();
        assertEquals(0, activity.getWindow().getAttributes().flags & fullScreen);
    }

    @Test
    public void mw9_hostApiOpensPluginsAndDeletesFiles() throws Exception {
        FooApp.WebWidgetHelper.openPlugin("number", null);
        idle();
        assertEquals("number", mainView.contentManager.getCurrentPlugin().getItemInfo().id);
        File f = new File(android.os.Environment.getExternalStorageDirectory(), "old.txt");
        assertTrue(f.createNewFile());
        Object[] result = new Object[1];
        FooApp.WebWidgetHelper.showItems(java.util.List.of(f.getPath()), (ok, x) -> result[0] = ok);
        waitFor(() -> result[0] != null);
        assertEquals(Boolean.TRUE, result[0]);
        assertFalse(f.exists());
    }

    @Test
    public void mw12_loginDialogOffersGoogleAccount() {
        account.AccountHelper.showLoginDialog(FooApp.uiCreator, null);
        idle();
        View dlg = org.robolectric.util.ReflectionHelpers.getField(FooApp.uiCreator, "dlgContainer");
        assertTrue(hasText(dlg, app.util2.ResourceUtil.getString(R.string.google_account_login)));
    }

    @Test
    public void mw15_endDrawerSearchCalculates() {
        View drawer = FVMainUIService.getInstance().mainWindow;
        ((TextView) drawer.findViewById(R.id.title_bar_input)).setText("12*3+1");
        EndDrawerController end = FVMainUIService.getInstance().mainWindow.endDrawer;
        waitFor(() -> {
            java.util.List<?> found = org.robolectric.util.ReflectionHelpers.getField(end, "searchResultSources");
            java.util.List<?> groups = org.robolectric.util.ReflectionHelpers.getField(end, "searchResultGroups");
            for (int i = 0; i < found.size(); i++)
                if (found.get(i) instanceof app.search2.CalculatorCategory)
                    return groups.get(i).toString().contains("12*3+1|37"); // text|result
            return false;
        });
    }

    static boolean hasText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
            return true;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
                if (hasText(((android.view.ViewGroup) v).getChildAt(i), text))
                    return true;
        return false;
    }

    /**
     * Test classes share one JVM: the app's process-wide singletons that keep views or caches of
     * an earlier test's app are cleared, as a new process starts without them.
     */
    static void freshProcess() {
        FooApp.uiCreator = null;
        org.robolectric.util.ReflectionHelpers.setStaticField(app.filetype.HistoryCache.class, "instance", null);
    }

    /** The text of the app's last overlay toast (ToastUtils). */
    static String lastToast() {
        Object toast = org.robolectric.util.ReflectionHelpers.getStaticField(app.util2.ToastUtils.class, "lastToast");
        View v = org.robolectric.util.ReflectionHelpers.getField(toast, "view");
        return ((TextView) v.findViewById(R.id.message)).getText().toString();
    }

    private static void idle() {
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    @org.robolectric.annotation.Config(qualifiers = "w400dp-h720dp")
    public void mw14_recommendPageShowsItsRowsBelowItsBar() throws Exception {
        open("recommend", null);
        View page = (View) FVMainUIService.getInstance().mainWindow.getLastInternalUI();
        app.web.WebJobsTest.shot(page.getRootView(), "mw14");
        RecyclerView list = page.findViewById(R.id.id_recyclerview);
        View row = list.getChildAt(1);
        assertTrue(row.getWidth() == 400 && row.getHeight() >= 48 && row.getHeight() < 100);
        assertTrue(((TextView) row.findViewById(R.id.common_dialog_item_text)).getText().length() > 0);
        assertTrue(list.getChildAt(2).getTop() >= row.getBottom());
    }

    @Test
    public void mw5_mw12_mw23_dialogsOfTheAppDialogWindowClose() {
        PluginBase.PluginItem item = new PluginBase.PluginItem();
        item.id = "QuickAccess";
        mainView.mainHomeUI.onPluginClicked(item, FooApp.uiCreator);
        idle();
        View w = (View) FooApp.uiCreator.getDlgContainer();
        assertTrue(w.isShown());
        activity.onBackPressed();
        idle();
        assertFalse(w.isShown());
        account.AccountHelper.showLoginDialog(FooApp.uiCreator, null);
        idle();
        View row = Jobs.find(w, app.util2.ResourceUtil.getString(R.string.google_account_login));
        while (!row.isClickable())
            row = (View) row.getParent();
        row.performClick();
        idle();
        assertNull(Jobs.find(w, app.util2.ResourceUtil.getString(R.string.google_account_login)));
        android.appwidget.AppWidgetProviderInfo info = new android.appwidget.AppWidgetProviderInfo();
        info.provider = new android.content.ComponentName(FooApp.context, "a.Clock");
        info.providerInfo = new android.content.pm.ActivityInfo();
        info.providerInfo.nonLocalizedLabel = "Clock";
        info.providerInfo.applicationInfo = FooApp.context.getApplicationInfo();
        android.appwidget.AppWidgetManager awm = android.appwidget.AppWidgetManager.getInstance(FooApp.context);
        org.robolectric.Shadows.shadowOf(awm).addInstalledProvider(info);
        org.robolectric.Shadows.shadowOf(awm).setAllowedToBindAppWidgets(true);
        app.picker.ActionPicker.pickWidget(FooApp.uiCreator);
        idle();
        for (String s : new String[] {"Clock", app.util2.ResourceUtil.getString(R.string.button_confirm)}) {
            row = Jobs.find(w, s);
            while (!row.isClickable())
                row = (View) row.getParent();
            row.performClick();
            idle();
        }
        assertNull(Jobs.find(w, "Clock"));
    }

    @Test
    public void mw23_widgetPickerConfirmWithNoWidgetChosenKeepsThePicker() {
        android.appwidget.AppWidgetProviderInfo info = new android.appwidget.AppWidgetProviderInfo();
        info.provider = new android.content.ComponentName(FooApp.context, "a.Clock");
        info.providerInfo = new android.content.pm.ActivityInfo();
        info.providerInfo.nonLocalizedLabel = "Clock";
        info.providerInfo.applicationInfo = FooApp.context.getApplicationInfo();
        org.robolectric.Shadows.shadowOf(android.appwidget.AppWidgetManager.getInstance(FooApp.context)).addInstalledProvider(info);
        app.picker.ActionPicker.pickWidget(FooApp.uiCreator);
        idle();
        View w = (View) FooApp.uiCreator.getDlgContainer();
        View row = Jobs.find(w, app.util2.ResourceUtil.getString(R.string.button_confirm));
        while (!row.isClickable())
            row = (View) row.getParent();
        row.performClick();
        idle();
        assertNotNull(Jobs.find(w, "Clock"));
    }

    @Test
    public void mw1_liteBuildRebuildsTheMainViewWithoutAHomePage() {
        // the lite build's main view has no home page (FooApp.isFvLite, from the channel)
        boolean lite = FooApp.isFvLite;
        FooApp.isFvLite = true;
        try {
            FVMainUIService.getInstance().recreateMainView(false, false, false, false);
            idle();
            assertNull(FVMainUIService.getInstance().getMainView().mainHomeUI);
        } finally {
            FooApp.isFvLite = lite;
        }
    }
}

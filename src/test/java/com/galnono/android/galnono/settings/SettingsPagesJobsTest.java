package com.galnono.android.galnono.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import com.galnono.android.FooInternalUI;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.galnono.settings.mediascan.FooSettingMediaScan;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;
import java.time.Duration;

/** Settings jobs SE8-SE20: theme, lock screen, backup, clean, advanced, adb, root, web, voice, translate, AI and files. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPagesJobsTest extends SettingsJobs {

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w400dp-h720dp")
    public void se8_themePageStoresBlurAndOpensThemeListEachShowingOnlyItsOwnRows() throws Exception {
        FooSettingTheme p = open(settings(), R.id.v_theme, FooSettingTheme.class);
        showsOnlyItself(p);
        boolean was = bool("blur_enable", false);
        flip(p, R.id.v_blur_enable);
        assertEquals(!was, bool("blur_enable", false));
        // the market group lists the shipped theme list (assets/theme.json)
        FooSettingThemeList list = open(p, R.id.v_theme, FooSettingThemeList.class);
        com.galnono.android.galnono.Jobs.layOut(list.getRootView());
        assertNotNull(com.galnono.android.galnono.Jobs.find(list, "Plasticine"));
        showsOnlyItself(list);
    }

    @Test
    public void se9_lockScreenRowHiddenFromApi26AndItsPageStoresShowOnLock() throws Exception {
        FooSetting s = settings();
        assertEquals(View.GONE, s.findViewById(R.id.v_lock_screen).getVisibility());
        // the page as the row opens it below API 26
        FooSettingLockScreen p = (FooSettingLockScreen) app.theme.ThemeLayoutInflater.from(s.getContext()).inflate(R.layout.foo_setting_lockscreen, null);
        p.initViews();
        s.openSubSetting(p, s);
        flip(p, R.id.v_set_show_when_lock);
        assertFalse(bool("shownonlockscreen", true));
    }

    @Test
    public void se10_backupPageOpensAndRestorePicksAZip() throws Exception {
        FooSetting s = settings();
        // The page lists the backup folder by a task that waits up to a second for its progress
        // dialog on the main thread: the app's clock moves on with real time meanwhile.
        Thread clock = new Thread(() -> {
            try { while (true) { Thread.sleep(20); ShadowSystemClock.advanceBy(Duration.ofMillis(500)); } } catch (InterruptedException e) { }
        });
        clock.setDaemon(true);
        clock.start();
        FooSettingBackup p = open(s, R.id.v_backup, FooSettingBackup.class);
        click(p, R.id.v_setting_restore);
        clock.interrupt();
        assertTrue(shows(p, str(R.string.action_restore)));
    }

    @Test
    public void se11_cleanPageStoresAutoClear() throws Exception {
        FooSettingClean p = open(settings(), R.id.v_clean, FooSettingClean.class);
        click(p, R.id.v_auto_clear_history);
        assertTrue(bool("auto_clear_histroy", false));
    }

    @Test
    public void se13_adbRowOpensNothingOutsideTheMainPackage() throws Exception {
        FooSettingAdvanced p = open(settings(), R.id.v_advanced_settings, FooSettingAdvanced.class);
        click(p, R.id.v_enable_adb_perm);
        assertSame(p, w.getLastInternalUI());
    }

    @Test
    public void se14_developerRowOpensRootPageWhenSuAnswers() throws Exception {
        // the root page opens where su answers (a rooted device), else the row only tells it failed
        boolean rooted = app.util2.RootShell.isRooted(true);
        FooSettingAdvanced p = open(settings(), R.id.v_advanced_settings, FooSettingAdvanced.class);
        click(p, R.id.v_open_developer_mode);
        // the check runs off the main thread: wait for its page or its failure toast
        com.galnono.android.galnono.Jobs.waitFor(() -> w.getLastInternalUI() instanceof FooRootSetting
                || com.galnono.android.galnono.Jobs.toasted(str(R.string.enable_developer_mode_fail)));
        assertEquals(rooted, w.getLastInternalUI() instanceof FooRootSetting);
    }

    @Test
    public void se15_adFilterStoresAutoUpdateAndOpensWhitelist() throws Exception {
        FooWebAdFilterSetting p = open(settings(), R.id.v_ad_block, FooWebAdFilterSetting.class);
        boolean was = bool("webFilterAdAutoUpdate", false);
        flip(p, R.id.v_ad_block_auto_update);
        assertEquals(!was, bool("webFilterAdAutoUpdate", false));
        open(p, R.id.v_ad_block_whitelist, FooAdWhitelistSetting.class);
    }

    @Test
    public void se16_webPrivacyPageAndUserAgentPageOpen() throws Exception {
        FooSetting s = settings();
        open(s, R.id.v_privacy_settings, FooWebSetting.class);
        open(s, R.id.v_setting_web_user_agent, FooInternalUI.class);
    }

    @Test
    public void se16_locationChosenOnItsPageIsShownOnThePrivacyPage() throws Exception {
        // Deny, as the location page stores it
        com.galnono.android.AppSettings2.getInstance().setIntPref("web_location_mode", 2);
        FooWebSetting s = open(settings(), R.id.v_privacy_settings, FooWebSetting.class);
        assertNotNull(com.galnono.android.galnono.Jobs.find(s.findViewById(R.id.v_setting_web_allow_perm_location), str(R.string.button_deny)));
    }

    @Test
    public void se17_voicePageOpens() throws Exception {
        open(settings(), R.id.v_def_voice_engine, FooSettingVoice.class);
    }

    @Test
    public void se18_translateAndInstantSearchPages() throws Exception {
        FooSetting s = settings();
        open(s, R.id.v_def_translate_engine, FooSettingTranslate.class);
        FooSettingInstantSearch p = open(s, R.id.v_setting_rt_search, FooSettingInstantSearch.class);
        boolean was = bool("quick_search", false);
        flip(p, R.id.set_quick_search);
        assertEquals(!was, bool("quick_search", false));
    }

    @Test
    public void se19_aiPageOpens() throws Exception {
        open(settings(), R.id.v_def_ai_engine, FooSettingAI.class);
    }

    @Test
    public void se20_filePagesOpen() throws Exception {
        FooSetting s = settings();
        open(s, R.id.v_ignore_list, FooSettingIgnoreList.class);
        open(s, R.id.v_media_scan, FooSettingMediaScan.class);
        open(s, R.id.v_clear_default_app, DefaultAppListUI.class);
        open(s, R.id.v_video_subtitle, FooSettingSubtitle.class);
        open(s, R.id.v_disk_usage, FooSettingDiskUsage.class);
        open(s, R.id.v_authorized_list, FooSettingAuthorizedList.class);
    }

    @Test
    public void se20_mediaScanFolderChosenTwiceIsListedOnce() throws Exception {
        settings();
        mediascan.FolderRegistry r = mediascan.FolderRegistry.getInstance();
        int n = r.getFolders().size();
        String dir = android.os.Environment.getExternalStorageDirectory() + "/Pics";
        r.addFolder(dir, true);
        r.addFolder(dir, true);
        assertEquals(n + 1, r.getFolders().size());
    }

    @Test
    public void se20_mediaScanFolderWithALongPathIsKeptAfterARestart() throws Exception {
        settings();
        mediascan.FolderRegistry r = mediascan.FolderRegistry.getInstance();
        String dir = "/sdcard/" + "Pics".repeat(40);
        r.addFolder(dir, true);
        // the next start reads the list back from its file
        org.robolectric.util.ReflectionHelpers.setField(r, "loaded", false);
        r.load();
        assertNotNull(r.getFolder(dir));
    }

    @Test
    public void se20_defaultAppKeepsItsFileTypeAfterARestart() throws Exception {
        FooSetting s = settings();
        android.content.Context c = org.robolectric.RuntimeEnvironment.getApplication();
        app.util2.AppCache.setPref(c, "txt", new app.util2.AppCache.PreferEntry("T", c.getPackageName(),
                com.galnono.android.galnono.FVVideoPlayerActivity.class.getName(), null, "Y"));
        // the next start reads the stored entries back from the file
        org.robolectric.util.ReflectionHelpers.setStaticField(app.util2.AppCache.class, "prefsLoaded", false);
        DefaultAppListUI p = open(s, R.id.v_clear_default_app, DefaultAppListUI.class);
        com.galnono.android.galnono.Jobs.layOut(p.getRootView());
        assertNotNull(com.galnono.android.galnono.Jobs.find(p, str(R.string.intent_uri_file_type)));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w400dp-h720dp")
    public void se2_se20_pagesShowTheirRowsBelowAOneRowTitleBar() throws Exception {
        FooSetting s = settings();
        int[] rows = {R.id.v_setting_main_icon, R.id.v_setting_float_window, R.id.v_setting_app_switcher, R.id.v_screen_capture,
            R.id.v_qrcode, R.id.v_text, R.id.v_screen_recording, R.id.v_theme, R.id.v_clipboard, R.id.v_clean, R.id.v_advanced_settings,
            R.id.v_ad_block, R.id.v_privacy_settings, R.id.v_def_voice_engine, R.id.v_def_translate_engine, R.id.v_setting_rt_search,
            R.id.v_def_ai_engine, R.id.v_video_subtitle, R.id.v_disk_usage};
        for (int row : rows) {
            FooInternalUI p = open(s, row, FooInternalUI.class);
            com.galnono.android.galnono.Jobs.layOut(p.getRootView());
            View back = p.findViewById(R.id.title_bar_back);
            String name = p.getClass().getSimpleName();
            assertEquals(name, 48, ((View) back.getParent()).getHeight());
            assertEquals(name, 48, back.getWidth());
            assertTrue(name, firstRowBelowBar(p) != null);
            p.dismiss();
            idle();
        }
    }

    /**
     * Where page lies, inside the window's frame, the drawn window shows what page draws alone, to
     * a shade: nothing of the pages and rows below it shows through.
     */
    static void showsOnlyItself(View page) {
        View root = page.getRootView();
        com.galnono.android.galnono.Jobs.layOut(root);
        Bitmap window = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Bitmap alone = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(window));
        page.draw(new Canvas(alone));
        int top = top(root, page), through = 0;
        for (int y = 16; y < page.getHeight() - 16; y++)
            for (int x = 16, d = 0; x < page.getWidth() - 16; x++, d = 0) {
                for (int s = 0; s < 32; s += 8) d += Math.abs((window.getPixel(x, top + y) >>> s & 255) - (alone.getPixel(x, y) >>> s & 255));
                if (d > 16) through++;
            }
        assertEquals(page.getClass().getSimpleName(), 0, through);
    }
}

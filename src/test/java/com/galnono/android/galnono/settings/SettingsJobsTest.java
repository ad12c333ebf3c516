package com.galnono.android.galnono.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.galnono.android.AppSettings2;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.galnono.guide.PermissionRequestActivity;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Settings jobs SE1-SE7: the hub and the icon, window, gesture and capture pages. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest extends SettingsJobs {

    @Test
    public void se1_hubStoresTogglesAndShowsTheStartupChoice() throws Exception {
        FooSetting s = settings();
        click(s, R.id.v_enable_multi_thread_download);
        assertFalse(bool("enable_mt_d", true));
        assertFalse(s.findViewById(R.id.v_download_thread).isEnabled());
        flip(s, R.id.v_always_show_title_bar);
        assertEquals(((com.galnono.android.widget.FVPrefItem) s.findViewById(R.id.v_always_show_title_bar)).isChecked(), bool("show_status_bar", false));
        assertFalse(shows(w, str(R.string.setting_title_startup)));
        click(s, R.id.v_startup_settings);
        assertTrue(shows(w, str(R.string.setting_title_startup)));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w400dp-h720dp")
    public void se1_hubShowsItsRowsBelowAOneRowTitleBar() throws Exception {
        FooSetting s = settings();
        com.galnono.android.galnono.Jobs.layOut(s.getRootView());
        android.view.View back = s.findViewById(R.id.title_bar_back);
        android.view.ViewGroup bar = (android.view.ViewGroup) back.getParent();
        assertEquals(48, bar.getHeight());
        assertEquals(48, back.getWidth());
        assertEquals(str(R.string.menu_setting), String.valueOf(((android.widget.TextView) bar.getChildAt(1)).getText()));
        assertEquals(str(R.string.general), firstRowBelowBar(s));
        android.view.View row = s.findViewById(R.id.v_setting_main_icon);
        assertTrue(row.getHeight() > 0 && top(s, row) >= 48 && top(s, row) + row.getHeight() <= s.getHeight());
        assertEquals(str(R.string.setting_main_icon), String.valueOf(((android.widget.TextView) row.findViewById(R.id.tv_setting_item_title)).getText()));
    }

    @Test
    public void se2_mainIconPageShowsAlphaDialog() throws Exception {
        FooSettingMainIcon p = open(settings(), R.id.v_setting_main_icon, FooSettingMainIcon.class);
        assertFalse(shows(w, str(R.string.setting_set_icon_alpha)));
        click(p, R.id.v_set_float_icon_alpha);
        assertTrue(shows(w, str(R.string.setting_set_icon_alpha)));
    }

    @Test
    public void se2_aiButtonRowTurnsTheButtonOnAndOffAgain() throws Exception {
        FooSettingMainIcon m = open(settings(), R.id.v_setting_main_icon, FooSettingMainIcon.class);
        FooSettingAIButton p = open(m, R.id.v_show_ai_button, FooSettingAIButton.class);
        click(p, R.id.v_set_show_ai_button);
        assertTrue(bool("ai_button_show", false));
        click(p, R.id.v_set_show_ai_button);
        assertFalse(bool("ai_button_show", true));
    }

    @Test
    public void se3_floatWindowBorderIsStored() throws Exception {
        FooSettingFloatWindow p = open(settings(), R.id.v_setting_float_window, FooSettingFloatWindow.class);
        click(p, R.id.v_show_border);
        assertTrue(bool("float_window_show_border", false));
        assertFalse(shows(w, str(R.string.action_hint)));
        click(p, R.id.v_restore_default);
        assertTrue(shows(w, str(R.string.action_hint)));
    }

    @Test
    public void se4_appSwitcherStoresFirstAppAndOpensFreeform() throws Exception {
        FooSettingAppSwitcher p = open(settings(), R.id.v_setting_app_switcher, FooSettingAppSwitcher.class);
        click(p, R.id.v_app_switcher_select_first_app);
        assertFalse(bool("select_first_app", true));
        open(p, R.id.v_app_freeform, FooSettingAppFreeform.class);
    }

    @Test
    public void se5_gesturePageOpensWhenGrantedAndShowsLongPressTime() throws Exception {
        AppSettings2.getInstance().setBooleanPref("accessibility_disabled", true);
        FooGestureSetting p = open(settings(), R.id.v_set_custom_gesture, FooGestureSetting.class);
        assertFalse(shows(w, str(R.string.action_long_press)));
        click(p.findViewById(R.id.v_setting_gesture_long_press), R.id.img_setting_item_right_icon);
        assertTrue(shows(w, str(R.string.action_long_press)));
    }

    @Test
    public void se5_gestureRowWithoutAccessibilityAsksForItInstead() throws Exception {
        FooSetting s = settings();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        click(s, R.id.v_set_custom_gesture);
        assertSame(s, w.getLastInternalUI());
        assertEquals(PermissionRequestActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void se6_screenCaptureAutoSaveIsStored() throws Exception {
        FooSettingScreenCapture p = open(settings(), R.id.v_screen_capture, FooSettingScreenCapture.class);
        boolean was = bool("auto_save_screen_capture", false);
        flip(p, R.id.v_auto_save_screenshot);
        assertEquals(!was, bool("auto_save_screen_capture", false));
        open(p, R.id.v_gif, FooSettingGif.class);
    }

    @Test
    public void se7_screenRecordingHideIconIsStored() throws Exception {
        FooSettingScreenRecording p = open(settings(), R.id.v_screen_recording, FooSettingScreenRecording.class);
        boolean was = bool("s_record_hide_icon", false);
        flip(p, R.id.v_set_screen_record_hide_icon);
        assertEquals(!was, bool("s_record_hide_icon", false));
    }

    @Test
    public void fi11_newGroupWhoseNameIsTakenOnceItsSlashBecomesAnUnderscoreIsRefused() throws Exception {
        FooSettingShortcutGroup p = open(settings(), R.id.v_shortcut_group, FooSettingShortcutGroup.class);
        app.config.ShortcutGroupCache.Group g = new app.config.ShortcutGroupCache.Group();
        g.name = "fi11_b";
        g.items = new java.util.ArrayList<>();
        app.config.ShortcutGroupCache.addGroup(g);
        int n = app.config.ShortcutGroupCache.getGroupCount();
        click(p, R.id.title_bar_add);
        android.view.ViewGroup box = org.robolectric.util.ReflectionHelpers.getField(app.model.FloatWindowManager.getUICreatorOf(p), "dlgContainer");
        android.view.View dialog = box.getChildAt(box.getChildCount() - 1);
        ((android.widget.EditText) dialog.findViewById(R.id.et_text)).setText("fi11/b");
        click(dialog, R.id.tv_confirm);
        assertTrue(com.galnono.android.galnono.Jobs.toasted(str(R.string.already_exists)));
        assertEquals(n, app.config.ShortcutGroupCache.getGroupCount());
    }

    @Test
    public void fi11_groupRenamedWithASlashKeepsItsNewNameAfterARestart() throws Exception {
        FooSettingShortcutGroup p = open(settings(), R.id.v_shortcut_group, FooSettingShortcutGroup.class);
        app.config.ShortcutGroupCache.Group g = new app.config.ShortcutGroupCache.Group();
        g.name = "fi11r";
        g.items = new java.util.ArrayList<>();
        g.changed = true;
        app.config.ShortcutGroupCache.addGroup(g);
        app.config.ShortcutGroupCache.saveGroups(g.name);
        p.adapter.notifyDataSetChanged();
        com.galnono.android.galnono.Jobs.layOut(p.getRootView()); // the rows, with their icons
        // the row's edit opens the group's editor; a tap on its title asks for the new name
        FooSettingShortcutGroup.showShortcutEditDialog(g, 4, 3, () -> { }, app.model.FloatWindowManager.getUICreatorOf(p));
        idle();
        android.view.ViewGroup box = org.robolectric.util.ReflectionHelpers.getField(app.model.FloatWindowManager.getUICreatorOf(p), "dlgContainer");
        com.galnono.android.galnono.Jobs.find(box.getChildAt(box.getChildCount() - 1), "fi11r").performClick();
        idle();
        android.view.View dialog = box.getChildAt(box.getChildCount() - 1);
        ((android.widget.EditText) dialog.findViewById(R.id.et_text)).setText("fi11/s");
        click(dialog, R.id.tv_confirm);
        // the next start reads the groups back from their files
        app.config.ShortcutGroupCache.load();
        org.junit.Assert.assertNotNull(app.config.ShortcutGroupCache.findGroup("fi11_s"));
    }
}

package com.galnono.android.galnono.settings;

import static org.junit.Assert.assertEquals;

import com.galnono.android.galnono.fvvideoplayer.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Settings job SE12 on its own: turning the file log on installs the app's crash handler, which on
 * Android ends the process at a crash and here would stay for the other tests of a class.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsLogJobsTest extends SettingsJobs {

    @Test
    public void se12_advancedPageStoresFileLogAndShareMenu() throws Exception {
        FooSettingAdvanced p = open(settings(), R.id.v_advanced_settings, FooSettingAdvanced.class);
        boolean was = bool("file_log_enable", false);
        flip(p, R.id.v_enable_file_log);
        assertEquals(!was, bool("file_log_enable", false));
        was = bool("use_system_share_menu", false);
        flip(p, R.id.v_use_system_share_menu);
        assertEquals(!was, bool("use_system_share_menu", false));
    }
}

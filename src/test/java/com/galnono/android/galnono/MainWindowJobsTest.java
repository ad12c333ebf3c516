package com.galnono.android.galnono;

import static org.junit.Assert.*;

import android.widget.TextView;
import app.util2.TypedMap;
import com.galnono.android.FooApp;
import com.galnono.android.plugin.PluginBase;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Section 3 of the jobs: the main view (built inside FVVideoPlayerActivity), its pager and plugins. */
@RunWith(RobolectricTestRunner.class)
public class MainWindowJobsTest {
    GalnoNoMainUI mainView;

    @Before
    public void launch() throws Exception {
        new Start().launch();
        mainView = FVMainUIService.getInstance().mainView;
    }

    private PluginBase open(String key, TypedMap arg) {
        mainView.openPlugin(key, arg);
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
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
        int n = Integer.parseInt(p.getDataPath());
        assertTrue(n >= 0 && n < 100);
    }
}

package com.galnono.android.galnono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.plugin.PluginManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: the main window's home page lists the plugins. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void homePageListsThePlugins() throws Exception {
        new Start().launch();
        RecyclerView home = FVMainUIService.getInstance().mainView.mainHomeUI.findViewById(R.id.plugin_container);
        int plugins = PluginManager.getOrderedPlugins(true).size();
        assertTrue(plugins > 0);
        assertEquals(plugins, home.getAdapter().getItemCount());
    }
}

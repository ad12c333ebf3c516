/*
 * Keeps one lazily created manager for the whole process, and that manager owns at most one GIF
 * creator panel. On first request the panel is inflated from a themed layout with the app context
 * and attached to the main UI service. destroyPanel tears the panel down, so the next request
 * builds a new one. The boolean "create" variants let callers look up the instance or panel
 * without creating it.
 */
package app.gif;

import android.view.LayoutInflater;

import com.galnono.android.galnono.FVMainUIService;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.galnono.gif.GifCreatorPanel;
import com.galnono.android.FooApp;

import app.theme.ThemeLayoutInflater;

public class GifCreatorManager {
    private static GifCreatorManager instance = null;
    private GifCreatorPanel panel = null;

    private GifCreatorManager() {

    }

    public static GifCreatorManager getInstance() {
        return GifCreatorManager.getInstanceOrCreate(true);
    }

    /**
     * With create false this returns null when no manager exists yet.
     */
    public static GifCreatorManager getInstanceOrCreate(boolean create) {
        if (instance == null && create)
            instance = new GifCreatorManager();
        return instance;
    }

    public static boolean hasInstance() {
        return instance != null;
    }

    public void destroyPanel() {
        if (panel != null) {
            panel.onDestroy();
            // Clearing the reference makes the next getPanel inflate and attach a fresh panel
            // instead of handing back a destroyed one.
            panel = null;
        }
    }
    public GifCreatorPanel getPanel() {
        return getOrCreatePanel(true);
    }

    public GifCreatorPanel getOrCreatePanel(boolean create) {
        if (panel == null && create) {
            LayoutInflater inflater = ThemeLayoutInflater.from(FooApp.context);
            panel = (GifCreatorPanel) inflater.inflate(R.layout.gif_creator_view, null);
            panel.attach(FVMainUIService.getInstance());
        }
        return panel;
    }
}

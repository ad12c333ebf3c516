/*
 * Holds one lazily created manager and, inside it, one lazily inflated MusicEditorPanel attached
 * to the main UI service. Passing startNew=true to either getter replaces the existing object.
 * destroyPanel calls the panel's onDestroy and clears it, so the next getPanel inflates a fresh
 * one.
 */
package app.videoedit;

import app.theme.ThemeLayoutInflater;

import com.galnono.android.FooApp;
import com.galnono.android.galnono.FVMainUIService;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.galnono.videoeditor.MusicEditorPanel;

public class MusicEditorManager {
    private MusicEditorPanel panel = null;
    private static MusicEditorManager _instance = null;

    private MusicEditorManager() {

    }

    public static MusicEditorManager getInstance() {
        return getOrCreateInstance(false);
    }

    public static MusicEditorManager getOrCreateInstance(boolean startNew) {
        // startNew replaces the instance even when one exists; hasInstance reports only whether
        // any was created.
        if (_instance == null || startNew) {
            _instance = new MusicEditorManager();
        }

        return _instance;
    }

    public static boolean hasInstance() {
        return _instance != null;
    }

    public void destroyPanel() {
        if (panel != null) {
            panel.onDestroy();
            panel = null;
        }
    }

    public MusicEditorPanel getPanel() {
        return getOrCreatePanel(false);
    }

    public MusicEditorPanel getOrCreatePanel(boolean startNew) {
        if (panel == null || startNew) {
            panel = (MusicEditorPanel) ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.music_editor_view, null);
            panel.attachToService(FVMainUIService.getInstance());
        }
        return panel;
    }
}

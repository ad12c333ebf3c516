/*
 * Keeps one process-wide manager that lazily builds and caches the video editor panel. The panel
 * is inflated with the theme inflater against the application context and attached to the main UI
 * service. Callers fetch the shared manager, then the cached panel; releaseEditorPanel destroys
 * the panel so the next request inflates a fresh one.
 */
package app.videoedit;

import app.theme.ThemeLayoutInflater;
import com.galnono.android.FooApp;
import com.galnono.android.galnono.FVMainUIService;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.galnono.videoeditor.VideoCreatorPanel;
import com.galnono.android.galnono.videoeditor.VideoEditorPanel;

public class VideoPanelManager {
    private static VideoPanelManager instance = null;
    static public VideoPanelManager getInstance() {
        return obtainInstance(false);
    }

    /**
     * Creates the manager on first use or whenever renew is true; a renewed manager starts with no
     * cached panel.
     */
    static public VideoPanelManager obtainInstance(boolean renew) {
        if (instance == null || renew) {
            instance = new VideoPanelManager();
        }
        return instance;
    }

    static public boolean hasInstance() {
        return instance != null;
    }

    private VideoCreatorPanel creatorPanel = null;
    private VideoEditorPanel editorPanel = null;

    private VideoPanelManager() {

    }

    public void releaseEditorPanel() {
        if (editorPanel != null) {
            editorPanel.onDestroy();
            editorPanel = null;
        }
    }

    public VideoEditorPanel getEditorPanel() {
        return obtainEditorPanel(false);
    }

    public VideoEditorPanel obtainEditorPanel(boolean renew) {
        if (editorPanel == null || renew) {
            editorPanel = (VideoEditorPanel) ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.video_editor_view, null);
            editorPanel.attachService(FVMainUIService.getInstance());
        }

        return editorPanel;
    }
}

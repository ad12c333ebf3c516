package highlight;

import android.view.WindowManager;

import com.galnono.android.HighlightView;

import app.util2.AndroidUtils;

/** Holds the on-screen highlight outline; clear() takes it off the screen when a result panel closes. */
public class HighlightManager {
    private static HighlightManager instance;
    HighlightView view;
    WindowManager windowManager;

    public static synchronized HighlightManager getInstance() {
        if (instance == null) {
            instance = new HighlightManager();
        }
        return instance;
    }

    public void clear() {
        if (view != null) {
            AndroidUtils.removeViewImmediateSafe(windowManager, view);
            view = null;
        }
    }
}

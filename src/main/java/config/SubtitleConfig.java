package config;

import java.util.ArrayList;
import java.util.List;

/**
 * The subtitle settings the video player follows: changes made in the settings page are passed
 * on to every listening player.
 */
public class SubtitleConfig {

    public interface Listener {
        void onEnableChanged(boolean enable);

        void onSubtitleSelected(String id);

        void onTextSizeChanged(int fontSize);

        void onTextColorChanged(int color);
    }

    private static SubtitleConfig instance;
    private final List<Listener> listeners = new ArrayList<>();
    private String path;

    public static synchronized SubtitleConfig getInstance() {
        if (instance == null) {
            instance = new SubtitleConfig();
        }
        return instance;
    }

    public synchronized void addListener(Listener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    private synchronized List<Listener> copyListeners() {
        return new ArrayList<>(listeners);
    }

    public SubtitleConfig setEnabled(boolean enable) {
        for (Listener l : copyListeners()) {
            l.onEnableChanged(enable);
        }
        return this;
    }

    public SubtitleConfig setColor(int color) {
        for (Listener l : copyListeners()) {
            l.onTextColorChanged(color);
        }
        return this;
    }

    public SubtitleConfig setSize(int size) {
        for (Listener l : copyListeners()) {
            l.onTextSizeChanged(size);
        }
        return this;
    }

    /** The subtitle file in use; a new one is passed on to the players. */
    public SubtitleConfig setPath(String path) {
        if (path != null && !path.equals(this.path)) {
            this.path = path;
            for (Listener l : copyListeners()) {
                l.onSubtitleSelected(path);
            }
        }
        return this;
    }

    public String getPath() {
        return path;
    }
}

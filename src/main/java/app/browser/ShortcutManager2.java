package app.browser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import app.item.FileItem2;
import app.util2.PathUtils2;
import com.galnono.android.galnono.fvvideoplayer.R;

public class ShortcutManager2 {
    /**
     * Created eagerly at class load; getInstance only recreates it if the field has been set to
     * null.
     */
    static ShortcutManager2 instance = new ShortcutManager2();
    private volatile boolean initialized = false;
    private boolean initializing = false;
    /**
     * Scanned in insertion order by findShortcut, so the first matching entry wins.
     */
    private ArrayList shortcuts = new ArrayList<>(7);
    /**
     * Receives the same entries keyed by their exact path during initDefaults.
     */
    private HashMap shortcutsByPath = new HashMap();

    private ShortcutManager2() {
    }

    public static final ShortcutManager2 getInstance() {
        if (instance == null) {
            instance = new ShortcutManager2();
        }
        return instance;
    }

    public ShortcutEntry findShortcut(String path) {
        if (!this.initialized) {
            return null;
        }
        String normalizePath = PathUtils2.normalizePath(path);
        Iterator it = this.shortcuts.iterator();
        while (it.hasNext()) {
            ShortcutEntry entry = (ShortcutEntry) it.next();
            // Assuming normalization leaves these strings unchanged, "/DCIM" matches the "/dcim"
            // entry because that entry ignores case, while "/video" does not match "/Video".
            if (entry.restricted ? entry.path.equalsIgnoreCase(normalizePath) : entry.path.equals(normalizePath)) {
                return entry;
            }
        }
        // Compares the raw path rather than the normalized one, and returns a new, non-restricted
        // entry each time.
        if ("pic://".equals(path)) {
            return new ShortcutEntry("pic://", R.drawable.folder_system, false);
        }
        return null;
    }

    public ShortcutEntry findShortcutForFile(FileItem2 fileItem) {
        return findShortcut(fileItem.getIdentifier());
    }

    public void initDefaults() {
        // Lock-free fast path: the volatile flag makes a completed initialization visible without
        // synchronizing.
        if (this.initialized) {
            return;
        }
        synchronized (this.shortcuts) {
            // Rechecked under the lock so that only one caller adds the defaults; a repeated call
            // after completion adds nothing.
            if (!this.initialized && !this.initializing) {
                this.initializing = true;
                this.shortcuts.add(new ShortcutEntry("/Android", R.drawable.folder_system, false));
                int pictureIcon = R.drawable.folder_picture;
                this.shortcuts.add(new ShortcutEntry("/dcim", pictureIcon, true));
                this.shortcuts.add(new ShortcutEntry("/download", R.drawable.folder_download, true));
                int videoIcon = R.drawable.folder_video;
                this.shortcuts.add(new ShortcutEntry("/Movies", videoIcon, true));
                this.shortcuts.add(new ShortcutEntry("/Pictures", pictureIcon, true));
                this.shortcuts.add(new ShortcutEntry("/Video", videoIcon, false));
                this.shortcuts.add(new ShortcutEntry("/Music", R.drawable.folder_music, false));
                this.shortcuts.add(new ShortcutEntry("/Documents", R.drawable.window_document, false));
                Iterator it = this.shortcuts.iterator();
                while (it.hasNext()) {
                    ShortcutEntry shortcutEntry = (ShortcutEntry) it.next();
                    this.shortcutsByPath.put(shortcutEntry.path, shortcutEntry);
                }
                // Set only after both collections are filled, so a reader that sees true sees the
                // complete list.
                this.initialized = true;
                this.initializing = false;
            }
        }
    }

    public static class ShortcutEntry {
        public int iconRes;
        String path;
        // when set, the path is matched ignoring case
        boolean restricted;

        ShortcutEntry(String path, int iconRes, boolean restricted) {
            this.path = path;
            this.iconRes = iconRes;
            this.restricted = restricted;
        }
    }
}

/*
 * Holds one process-wide list of Shortcut entries in static state, loaded from and saved to a
 * BinaryBundle file under the app data directory. load fills items from the file's notifyItems
 * array, or from four built-in ShortcutItems when no file exists. save writes the list back, but
 * does nothing unless dirty has been set to true first. Both methods lock on items.
 */
package app.config;

import app.util2.AndroidVersion;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.document.DocumentRWUtil;
import app.items.Shortcut;
import app.items.ShortcutItem;
import app.util2.PathUtils2;
import app.util2.BinaryBundle;
import app.util2.FileUtils;

public abstract class NotifyConfig {
    public static ArrayList<Shortcut> items = new ArrayList<>();
    public static String configPath = PathUtils2.getAppDir() + "/data/notifyCfg";
    /**
     * Set by load: true when the file existed, reset to false if reading its bytes threw.
     */
    public static boolean configExists = false;
    public static boolean dirty = false;
    public static boolean loaded = false;

    /**
     * Returns a new list on each call, holding four ShortcutItems that set only action, in the
     * order 13, 15, 16, 17.
     */
    public static List defaultItems() {
        List list = new ArrayList<>();

        ShortcutItem item = new ShortcutItem();
        item.action = 13;
        list.add(item);

        item = new ShortcutItem();
        item.action = 15;
        list.add(item);

        item = new ShortcutItem();
        item.action = 16;
        list.add(item);

        item = new ShortcutItem();
        item.action = 17;
        list.add(item);

        return list;
    }

    public static boolean load(boolean force) {
        // Returns true at once when already loaded and not forced; a real load, or a refusal by
        // the storage check, returns false.
        if (loaded && !force)
            return true;

        if (AndroidVersion.isScopedStorage() && !DocumentRWUtil.hasFullStorageAccess())
            return false;

        synchronized (items) {
            new File(PathUtils2.getAppDir() + "/data").mkdirs();

            items.clear();

            try {
                configExists = new File(configPath).exists();
                if (configExists == false) {
                    items.addAll(defaultItems());
                    loaded = true;
                } else {
                    byte[] bf = null;
                    try {
                        bf = FileUtils.readFileBytes(configPath);
                    } catch (Exception e) {
                        configExists = false;
                    }

                    if (bf != null) {
                        BinaryBundle b = BinaryBundle.parse(bf);
                        BinaryBundle[] content = (BinaryBundle[]) b.get("notifyItems", null);
                        if (content != null) {
                            for (int i = 0; i < content.length; i++) {
                                items.add(Shortcut.create(content[i]));
                            }
                        }
                    }
                    loaded = true;
                }
            } catch (Exception e) {

            }

            dirty = false;
        }


        return false;
    }

    public static void save() {
        synchronized (items) {
            if (!dirty)
                return;

            // dirty is cleared before writing and set back in the catch, so a failed write is
            // retried by the next save.
            dirty = false;
            try {
                BinaryBundle bond = new BinaryBundle();
                // An empty list writes a bundle without notifyItems, which load reads back as no
                // items.
                if (items.size() > 0) {
                    BinaryBundle[] content = new BinaryBundle[items.size()];
                    for (int i = 0; i < items.size(); i++) {
                        content[i] = new BinaryBundle();
                        items.get(i).writeTo(content[i]);
                    }
                    bond.putObjectArray("notifyItems", content);
                }

                FileUtils.writeBytesToPath(configPath, bond.toBytes());
            } catch (Exception e) {
                dirty = true;
            }
        }
    }

}

/*
 * Keeps every value of the card module in one in-memory BinaryBundle, loaded from a file under the
 * app directory when the single shared instance is created. After that, reads answer from memory.
 * Each removal, clear, module update or typed write changes the bundle and then calls save, which
 * rewrites the whole file. The moduleTag arguments are ignored, so all callers share one key
 * space.
 */
package preference;

import app.util2.AndroidVersion;
import app.picker.LoadStateHolder;

import app.document.DocumentRWUtil;

import app.util2.PathUtils2;
import app.util2.BinaryBundle;
import app.util2.FileUtils;

import java.io.File;
import java.util.Map;
import java.util.Set;

public class CardPreference extends Preference {
    /**
     * Where the encoded bundle is kept; load renames a file it cannot parse to this path plus
     * ".bak".
     */
    public static final String filePath = PathUtils2.getAppDir() + "/data/card_pref";
    private static CardPreference instance = null;
    private Object lock = new Object();
    private BinaryBundle values;

    private CardPreference(String moduleTag) {
        super(moduleTag);
        load();
    }

    public static CardPreference getInstance() {
        if (instance == null) {
            instance = new CardPreference("card_pref");
        }
        return instance;
    }

    /**
     * Under scoped storage without full access the file is never read and the store starts empty,
     * so its values live only in memory. Otherwise an existing file is read and parsed, and any
     * exception is swallowed. Whatever path is taken, values ends up non-null before the method
     * returns.
     */
    private void load() {
        if (!AndroidVersion.isScopedStorage() || DocumentRWUtil.hasFullStorageAccess()) {
            synchronized (this.lock) {
                try {
                    new File(PathUtils2.getAppDir() + "/data").mkdirs();
                    File file = new File(filePath);
                    if (file.exists()) {
                        byte[] data = FileUtils.readFileBytes(filePath);
                        if (data != null) {
                            this.values = BinaryBundle.parse(data);
                        }
                        // Reached with null when the bytes did not parse, or on first load when
                        // the read gave null. The bad file is kept as .bak, and the next save
                        // writes a fresh one.
                        if (this.values == null) {
                            file.renameTo(new File(filePath + ".bak"));
                        }
                    }
                } catch (Exception e) {
                }
                if (this.values == null) {
                    this.values = new BinaryBundle();
                }
            }
            return;
        }
        this.values = new BinaryBundle();
    }

    /**
     * Encodes the whole bundle and overwrites the file under the same lock as load. Errors are
     * swallowed, so a failed save leaves the change only in memory until a later save succeeds.
     */
    private void save() {
        synchronized (this.lock) {
            try {
                byte[] data = this.values.encode(true);
                FileUtils.writeBytesToPath(filePath, data);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void removeKey(String moduleTag, String key) {
        this.values.remove(key);
        save();
    }

    /**
     * Re-runs load on the existing bundle. If the file is missing or its read gives null, the
     * current values stay. In the scoped-storage branch they are replaced by an empty bundle.
     */
    public void reload() {
        load();
    }

    @Override
    public void clear(String moduleTag) {
        this.values.clear();
        save();
    }

    @Override
    public void markModuleUpdated(String moduleTag) {
        save();
    }

    @Override
    public boolean containsKey(String moduleTag, String key) {
        return this.values.contains(key);
    }

    @Override
    public Map getAllEntries(String moduleTag) {
        return null;
    }

    @Override
    public boolean readBoolean(String moduleTag, String key, boolean defValue) {
        // The stored object is cast to the requested type. A key written with another type, such
        // as readBoolean on a key set by writeInt, throws ClassCastException instead of returning
        // defValue.
        return (boolean) this.values.get(key, Boolean.valueOf(defValue));
    }

    @Override
    public int readInt(String moduleTag, String key, int defValue) {
        return (int) this.values.get(key, Integer.valueOf(defValue));
    }

    @Override
    public Set readStringSet(String moduleTag, String key, Set defValues) {
        return null;
    }

    @Override
    public long readLong(String moduleTag, String key, long defValue) {
        return (long) this.values.get(key, Long.valueOf(defValue));
    }

    @Override
    public String readString(String moduleTag, String key, String defValue) {
        return (String) this.values.get(key, defValue);
    }

    @Override
    public void writeStringSet(String moduleTag, String key, Set set) {
    }

    @Override
    public void writeLong(String moduleTag, String key, long value) {
        this.values.putLong(key, value);
        // The file is saved before markReady, so it already holds the new value when the load
        // state is marked ready.
        save();
        LoadStateHolder.getInstance().markReady();
    }

    @Override
    public void writeBoolean(String moduleTag, String key, boolean value) {
        this.values.putBoolean(key, value);
        save();
        LoadStateHolder.getInstance().markReady();
    }

    @Override
    public void writeString(String moduleTag, String key, String value) {
        this.values.putString(key, value);
        save();
        LoadStateHolder.getInstance().markReady();
    }

    @Override
    public void writeInt(String moduleTag, String key, int value) {
        this.values.putInt(key, value);
        save();
        LoadStateHolder.getInstance().markReady();
    }
}

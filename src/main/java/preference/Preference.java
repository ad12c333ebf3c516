/*
 * Abstract key-value store in which every operation names its module explicitly. The one-argument
 * helpers forward to those operations with the module given to the constructor. Subclasses here
 * back it with SharedPreferences or a single card file, route between those two, or forward over a
 * socket. init does nothing unless overridden; LocalSocketPreference overrides it to stop its
 * worker thread.
 */
package preference;

import java.util.Map;
import java.util.Set;

public abstract class Preference {
    /**
     * Module used only by the convenience helpers; the explicit moduleTag arguments bypass it.
     */
    protected String module;

    public Preference(String moduleTag) {
        this.module = moduleTag;
    }

    public void init() {
    }

    public abstract void removeKey(String moduleTag, String key);

    public void remove(String key) {
        removeKey(module, key);
    }

    public abstract void clear(String moduleTag);

    public abstract void markModuleUpdated(String moduleTag);

    public void markUpdated() {
        markModuleUpdated(module);
    }

    public abstract boolean containsKey(String moduleTag, String key);

    public boolean hasKey(String key) {
        return containsKey(module, key);
    }

    public abstract Map getAllEntries(String moduleTag);

    public Map getAll2() {
        return getAllEntries(module);
    }

    public abstract boolean readBoolean(String moduleTag, String key, boolean defValue);

    public boolean getBoolean3(String key, boolean defValue) {
        return readBoolean(module, key, defValue);
    }

    public abstract int readInt(String moduleTag, String key, int defValue);

    public int getInt2(String key, int defValue) {
        return readInt(module, key, defValue);
    }

    /**
     * String sets have only the explicit-module form; no one-argument helper exists for them.
     */
    public abstract Set readStringSet(String moduleTag, String key, Set defValues);

    public abstract long readLong(String moduleTag, String key, long defValue);

    public long getLong2(String key, long defValue) {
        return readLong(module, key, defValue);
    }

    public abstract String readString(String moduleTag, String key, String defValue);

    public String getString2(String key, String defValue) {
        return readString(module, key, defValue);
    }

    public abstract void writeStringSet(String moduleTag, String key, Set values);

    public abstract void writeLong(String moduleTag, String key, long value);

    public abstract void writeBoolean(String moduleTag, String key, boolean value);

    public abstract void writeString(String moduleTag, String key, String value);

    public abstract void writeInt(String moduleTag, String key, int value);

    public void putBoolean(String key, boolean value) {
        writeBoolean(module, key, value);
    }

    public void putInt(String key, int value) {
        writeInt(module, key, value);
    }

    public void putLong(String key, long value) {
        writeLong(module, key, value);
    }

    public void putString(String key, String value) {
        writeString(module, key, value);
    }
}

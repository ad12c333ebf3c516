/*
 * Passes each operation to one of two stores chosen by the moduleTag argument. The "card_pref"
 * module goes to the shared CardPreference, and any other module goes to a SystemPreference. Each
 * store is fetched or built on first need and cached in its field. Writes mark the load state
 * ready after delegating, on top of any marking the store did itself. LocalSocketPreference uses
 * this class as its local fallback, and SocketPreferenceHandler runs requests through it.
 */
package preference;

import app.picker.LoadStateHolder;

import java.util.Map;
import java.util.Set;

class RoutingPreference extends Preference {
    private CardPreference cardPreference;
    private SystemPreference systemPreference;

    public RoutingPreference(String moduleTag) {
        super(moduleTag);
    }

    /**
     * The SystemPreference is built with this object's module, but its operations use the
     * moduleTag passed in. So the SharedPreferences file still follows the caller's module:
     * readInt("x", key, 0) reads file "x" whatever module was given here.
     */
    private Preference selectStore(String moduleTag) {
        // An exact, case-sensitive match against the tag CardPreference.getInstance builds itself
        // with.
        if ("card_pref".equals(moduleTag)) {
            if (cardPreference == null) {
                cardPreference = CardPreference.getInstance();
            }
            return cardPreference;
        }
        if (systemPreference == null) {
            systemPreference = new SystemPreference(module);
        }
        return systemPreference;
    }

    @Override
    public void removeKey(String moduleTag, String key) {
        selectStore(moduleTag).removeKey(moduleTag, key);
    }

    @Override
    public void clear(String moduleTag) {
        selectStore(moduleTag).clear(moduleTag);
    }

    @Override
    public void markModuleUpdated(String moduleTag) {
        selectStore(moduleTag).markModuleUpdated(moduleTag);
    }

    @Override
    public boolean containsKey(String moduleTag, String key) {
        return selectStore(moduleTag).containsKey(moduleTag, key);
    }

    @Override
    public Map getAllEntries(String moduleTag) {
        return selectStore(moduleTag).getAllEntries(moduleTag);
    }

    @Override
    public boolean readBoolean(String moduleTag, String key, boolean defValue) {
        return selectStore(moduleTag).readBoolean(moduleTag, key, defValue);
    }

    @Override
    public int readInt(String moduleTag, String key, int defValue) {
        return selectStore(moduleTag).readInt(moduleTag, key, defValue);
    }

    @Override
    public long readLong(String moduleTag, String key, long defValue) {
        return selectStore(moduleTag).readLong(moduleTag, key, defValue);
    }

    @Override
    public String readString(String moduleTag, String key, String defValue) {
        return selectStore(moduleTag).readString(moduleTag, key, defValue);
    }

    @Override
    public Set readStringSet(String moduleTag, String key, Set defValues) {
        return selectStore(moduleTag).readStringSet(moduleTag, key, defValues);
    }

    @Override
    public void writeBoolean(String moduleTag, String key, boolean value) {
        selectStore(moduleTag).writeBoolean(moduleTag, key, value);
        LoadStateHolder.getInstance().markReady();
    }

    @Override
    public void writeInt(String moduleTag, String key, int value) {
        selectStore(moduleTag).writeInt(moduleTag, key, value);
        LoadStateHolder.getInstance().markReady();
    }

    @Override
    public void writeLong(String moduleTag, String key, long value) {
        selectStore(moduleTag).writeLong(moduleTag, key, value);
        LoadStateHolder.getInstance().markReady();
    }

    @Override
    public void writeString(String moduleTag, String key, String value) {
        selectStore(moduleTag).writeString(moduleTag, key, value);
        LoadStateHolder.getInstance().markReady();
    }

    @Override
    public void writeStringSet(String moduleTag, String key, Set values) {
        selectStore(moduleTag).writeStringSet(moduleTag, key, values);
        LoadStateHolder.getInstance().markReady();
    }
}

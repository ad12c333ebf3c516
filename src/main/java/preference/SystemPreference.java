/*
 * Keeps each module's values in the Android SharedPreferences file named by the moduleTag
 * argument, opened in multi-process mode from the application context. Reads go straight to
 * SharedPreferences with the caller's default. Single-key writes and removals use apply, which
 * updates memory at once and writes the disk in the background. clear and markModuleUpdated use
 * commit, which writes synchronously. Writes and clear mark the load state ready; removeKey and
 * markModuleUpdated do not.
 */
package preference;

import android.content.Context;
import android.content.SharedPreferences;

import com.galnono.android.FooApp;

import app.picker.LoadStateHolder;

import java.util.Map;
import java.util.Set;

public class SystemPreference extends Preference {
    public SystemPreference(String moduleTag) {
        super(moduleTag);
    }

    /**
     * Looked up anew on each call, using the moduleTag argument rather than the constructor's
     * module.
     */
    private SharedPreferences getPrefs(String moduleTag) {
        return FooApp.context.getSharedPreferences(moduleTag, Context.MODE_MULTI_PROCESS);
    }

    @Override
    public void removeKey(String moduleTag, String key) {
        SharedPreferences.Editor editor = getPrefs(moduleTag).edit();
        editor.remove(key);
        editor.apply();
    }

    @Override
    public void clear(String moduleTag) {
        SharedPreferences.Editor editor = getPrefs(moduleTag).edit();
        editor.clear();
        editor.commit();
        LoadStateHolder.getInstance().markReady();
    }

    @Override
    public void markModuleUpdated(String moduleTag) {
        // Records the current time in milliseconds under "preferenceUpdateTime" in the same file,
        // so that key shows up in getAllEntries and is wiped by clear.
        SharedPreferences.Editor editor = getPrefs(moduleTag).edit();
        editor.putLong("preferenceUpdateTime", System.currentTimeMillis());
        editor.commit();
    }

    @Override
    public boolean containsKey(String moduleTag, String key) {
        return getPrefs(moduleTag).contains(key);
    }

    @Override
    public Map getAllEntries(String moduleTag) {
        return getPrefs(moduleTag).getAll();
    }

    @Override
    public boolean readBoolean(String moduleTag, String key, boolean defValue) {
        // A missing key returns defValue; SharedPreferences throws ClassCastException when the key
        // holds a value of another type.
        return getPrefs(moduleTag).getBoolean(key, defValue);
    }

    @Override
    public int readInt(String moduleTag, String key, int defValue) {
        return getPrefs(moduleTag).getInt(key, defValue);
    }

    @Override
    public Set readStringSet(String moduleTag, String key, Set defValues) {
        return getPrefs(moduleTag).getStringSet(key, defValues);
    }

    @Override
    public long readLong(String moduleTag, String key, long defValue) {
        return getPrefs(moduleTag).getLong(key, defValue);
    }

    @Override
    public String readString(String moduleTag, String key, String defValue) {
        return getPrefs(moduleTag).getString(key, defValue);
    }

    @Override
    public void writeStringSet(String moduleTag, String key, Set set) {
        SharedPreferences.Editor editor = getPrefs(moduleTag).edit();
        editor.putStringSet(key, set);
        editor.apply();
        LoadStateHolder.getInstance().markReady();
    }

    @Override
    public void writeLong(String moduleTag, String key, long value) {
        SharedPreferences.Editor editor = getPrefs(moduleTag).edit();
        editor.putLong(key, value);
        editor.apply();
        LoadStateHolder.getInstance().markReady();
    }

    @Override
    public void writeBoolean(String moduleTag, String key, boolean value) {
        SharedPreferences.Editor editor = getPrefs(moduleTag).edit();
        editor.putBoolean(key, value);
        editor.apply();
        LoadStateHolder.getInstance().markReady();

    }

    @Override
    public void writeString(String moduleTag, String key, String value) {
        SharedPreferences.Editor editor = getPrefs(moduleTag).edit();
        editor.putString(key, value);
        editor.apply();
        LoadStateHolder.getInstance().markReady();
    }

    @Override
    public void writeInt(String moduleTag, String key, int value) {
        SharedPreferences.Editor editor = getPrefs(moduleTag).edit();
        editor.putInt(key, value);
        editor.apply();
        LoadStateHolder.getInstance().markReady();
    }
}

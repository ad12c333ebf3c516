/*
 * A singleton wrapper over the AppSettings2 preference store that keeps honor values in the
 * foo_ach group. Each value is written together with a companion hash entry under the key plus
 * ____k. Reads recompute the hash, and on a mismatch the default is written back with a fresh hash
 * and returned. Ranking goes through this checked path, while the sync time does not.
 */
package honor;

import com.galnono.android.AppSettings2;

import preference.Preference;

public final class  HonorPrefs {

    /**
     * Taken from AppSettings2 in the constructor; initPrefs can be called again to fetch it
     * afresh.
     */
    private Preference store = null;

    private HonorPrefs() {
        initPrefs();
    }
    
    private boolean verify(String group, String key, String value) {
        int sign = store.readInt(group, getSignKey(key), 0);
        return sign == computeHash(key, value);
    }
    
    private String getSignKey(String key) {
    	return key + "____k";
    }
    
    private static HonorPrefs instance;
    public static HonorPrefs getInstance() {
    	if (instance == null) {
    		instance = new HonorPrefs();
    	}
    	
    	return instance;
    }
    
    /**
     * Uses String.hashCode over the key, the value and a fixed suffix, shifted by a constant; the
     * ____k entry holds this result.
     */
    private int computeHash(String key, String value) {
    	return (key + value + "KKK").hashCode() - 600;
    }
    
    public int getInt(String key, int defaultValue) {
    	int v = store.readInt("foo_ach", key, defaultValue);
    	if (verify("foo_ach", key, String.valueOf(v))) {
     		return v;
     	}
     	
    	// A mismatch replaces the stored value with the default, so that honor's progress restarts
    	// from the default.
    	putInt(key, defaultValue);
     	return defaultValue;
    }
    
    public String getString(String key, String defaultValue) {
    	String v = store.readString("foo_ach", key, defaultValue);
    	if (verify("foo_ach", key, v)) {
     		return v;
     	}
     	
    	putString(key, defaultValue);
     	return defaultValue;
    }
    
    
    public long getSyncTime() {
    	// Stored without a hash entry and read without any check.
    	return store.readLong("foo_ach", "SYNC_TIME", 0);
    }
    
    public int getRanking() {
    	return getInt("RANKING", 0);
    }

    //////////////////////////////////////////
    // methods for store preferences
    //////////////////////////////////////////
    public void putInt(String key, int value) {    	
    	store.writeInt("foo_ach", key, value);
    	store.writeInt("foo_ach", getSignKey(key), computeHash(key, String.valueOf(value)));
    }
    
    public void putString(String key, String value) {    	
    	store.writeString("foo_ach", key, value);
    	store.writeInt("foo_ach", getSignKey(key), computeHash(key, String.valueOf(value)));
    }
    
    public void putSyncTime(long value) {
    	store.writeLong("foo_ach", "SYNC_TIME", value);
    }
    
    public void putRanking(int value) {
    	putInt("RANKING", value);
    }
    
    public void initPrefs() {
    	store = AppSettings2.getInstance().getPrefs();
    }
}

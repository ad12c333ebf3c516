/*
 * Extends HashMap with String keys and typed getters that return a default when the map is null,
 * the key is missing, the value is null or the value has another type. The static *From helpers do
 * the lookup and conversion for any Map. The instance getters delegate to them with the defaults
 * false, 0 or null.
 */
package app.util2;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class TypedMap extends HashMap {

    public TypedMap() {
    }

    /**
     * A value that is not a Boolean gives defValue.
     */
    public static boolean getBooleanFrom(Map map, String key, boolean defValue) {
        Object value;
        if (!(map == null || (value = map.get(key)) == null)) {
            try {
                return (Boolean) value;
            } catch (ClassCastException unused) {
                return defValue;
            }
        }
        return defValue;
    }

    /**
     * An Integer is returned directly. Anything else is parsed from its string form, so "42" or a
     * Long 42 give 42, while "4.2" or an out-of-range value give defValue.
     */
    public static int getIntFrom(Map map, String key, int defValue) {
        Object value;
        if (map == null || (value = map.get(key)) == null) {
            return defValue;
        }
        if (value instanceof Integer) {
            return (Integer) value;
        }
        try {
            return Integer.parseInt(value + "");
        } catch (Exception e) {
            return defValue;
        }
    }

    /**
     * Mirrors getIntFrom for long. An Integer 5 is not a Long, so it is parsed from "5" and gives
     * 5; a Double 5.0 becomes "5.0", which fails to parse and gives defValue.
     */
    public static long getLongFrom(Map map, String key, long defValue) {
        Object value;
        if (map == null || (value = map.get(key)) == null) {
            return defValue;
        }
        if (value instanceof Long) {
            return (Long) value;
        }
        try {
            return Long.parseLong(value + "");
        } catch (Exception e) {
            return defValue;
        }
    }

    /**
     * A value that is not a String yields null rather than defValue.
     */
    public static String getStringFrom(Map map, String key, String defValue) {
        Object value;
        if (!(map == null || (value = map.get(key)) == null)) {
            try {
                return (String) value;
            } catch (ClassCastException unused) {
                return null;
            }
        }
        return defValue;
    }

    @Override
    public boolean equals(Object obj) {
        int i;
        // Equal only to another TypedMap of the same size whose value under each of this map's
        // keys compares equal through AndroidUtils.objectsEqual; a plain HashMap with the same
        // entries is not equal.
        if (!(obj instanceof TypedMap) || (i = ((TypedMap)obj).size()) != size()) {
            return false;
        }
        for (String s : (Set<String>) keySet()) {
            Object mine = get(s);
            Object other = ((TypedMap) obj).get(s);
            if (!AndroidUtils.objectsEqual(mine, other)) return false;
        }
        return true;
    }

    public boolean getBoolean(String key) {
        return getBooleanOr(key, false);
    }

    public boolean getBooleanOr(String key, boolean defValue) {
        return getBooleanFrom(this, key, defValue);
    }

    public int getInt(String key) {
        // Goes through getLong and narrows the result, so a stored 4294967296L gives 0 here, while
        // getIntOr would fail the parse and return its default.
        return (int) getLong(key);
    }

    public int getIntOr(String key, int defValue) {
        return getIntFrom(this, key, defValue);
    }

    public long getLong(String key) {
        return getLongOr(key, 0);
    }

    public long getLongOr(String key, long defValue) {
        return getLongFrom(this, key, defValue);
    }

    public String getString(String key) {
        return getStringOr(key, null);
    }

    public String getStringOr(String key, String defValue) {
        return getStringFrom(this, key, defValue);
    }

    public TypedMap putValue(String key, Object value) {
        super.put(key, value);
        return this;
    }

    @Override
    public Object put(Object key, Object value) {
        // The key is cast to String, so a non-String key throws ClassCastException.
        return super.put((String) key, value);
    }

    /**
     * Copies entries one at a time into the new map; the value objects are shared with the source,
     * not cloned. A null source gives an empty map.
     */
    public TypedMap(TypedMap map) {
        if (map != null) {
            for (String next : (Set<String>) map.keySet()) {
                putValue(next, map.get(next));
            }
        }
    }
}

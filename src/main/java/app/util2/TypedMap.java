package app.util2;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class TypedMap extends HashMap {

    public TypedMap() {
    }

    /**
     * A value that is not a Boolean gives the default z.
     */
    public static boolean getBooleanFrom(Map map, String str, boolean z) {
        Object obj;
        if (!(map == null || (obj = map.get(str)) == null)) {
            try {
                return (Boolean) obj;
            } catch (ClassCastException unused) {
                return z;
            }
        }
        return z;
    }

    /**
     * An Integer is returned directly. Anything else is parsed from its string form, so "42" or a
     * Long 42 give 42, while "4.2" or an out-of-range value give i.
     */
    public static int getIntFrom(Map map, String str, int i) {
        Object obj;
        if (map == null || (obj = map.get(str)) == null) {
            return i;
        }
        if (obj instanceof Integer) {
            return (Integer) obj;
        }
        try {
            return Integer.parseInt(obj + "");
        } catch (Exception e) {
            return i;
        }
    }

    public static long getLongFrom(Map map, String str, long j) {
        Object obj;
        if (map == null || (obj = map.get(str)) == null) {
            return j;
        }
        if (obj instanceof Long) {
            return (Long) obj;
        }
        try {
            return Long.parseLong(obj + "");
        } catch (Exception e) {
            return j;
        }
    }

    /**
     * A value that is not a String yields null rather than str2.
     */
    public static String getStringFrom(Map map, String str, String str2) {
        Object obj;
        if (!(map == null || (obj = map.get(str)) == null)) {
            try {
                return (String) obj;
            } catch (ClassCastException unused) {
                return null;
            }
        }
        return str2;
    }

    @Override
    public boolean equals(Object obj) {
        int i;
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

    public boolean getBoolean(String str) {
        return getBooleanOr(str, false);
    }

    public boolean getBooleanOr(String str, boolean z) {
        return getBooleanFrom(this, str, z);
    }

    /**
     * Goes through the long parser and narrows, so a missing or unparsable value gives 0. A stored
     * 4294967297L gives 1.
     */
    public int getInt(String str) {
        return (int) getLong(str);
    }

    public int getIntOr(String str, int i) {
        return getIntFrom(this, str, i);
    }

    public long getLong(String str) {
        return getLongOr(str, 0);
    }

    public long getLongOr(String str, long j) {
        return getLongFrom(this, str, j);
    }

    public String getString(String str) {
        return getStringOr(str, null);
    }

    public String getStringOr(String str, String str2) {
        return getStringFrom(this, str, str2);
    }

    public TypedMap putValue(String str, Object obj) {
        super.put(str, obj);
        return this;
    }

    /**
     * Keys must be Strings, or the cast throws ClassCastException.
     */
    @Override
    public Object put(Object str, Object obj) {
        return super.put((String) str, obj);
    }

    /**
     * A null source gives an empty map. Values are shared with the source, not copied.
     */
    public TypedMap(TypedMap map) {
        if (map != null) {
            for (String next : (Set<String>) map.keySet()) {
                putValue(next, map.get(next));
            }
        }
    }
}

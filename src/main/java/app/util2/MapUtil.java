package app.util2;

import java.util.Map;

public class MapUtil {
    /** The Integer stored under key, or def when there is none. */
    public static int getIntFrom(Map map, Object key, int def) {
        Object v = map.get(key);
        return v instanceof Integer ? (Integer) v : def;
    }
}

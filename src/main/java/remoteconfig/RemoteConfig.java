/*
 * Contract for typed key lookups, plus two ways of installing defaults: by resource id or from a
 * map.
 */
package remoteconfig;

import java.util.Map;

public interface RemoteConfig {
    boolean getBoolean(String key);
    double getDouble(String key);
    Long getLong(String key);
    String getString(String key);
    void setDefault(int defId);
    void setDefaults(Map defs);
}

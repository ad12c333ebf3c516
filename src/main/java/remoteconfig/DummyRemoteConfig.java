/*
 * Fallback configuration that logs a debug line and then answers every lookup with a fixed empty
 * value (false, 0.0, 0 or an empty string), whatever the key, and ignores any defaults it is
 * given.
 */
package remoteconfig;

import com.galnono.AdLog;

import java.util.Map;

public class DummyRemoteConfig implements RemoteConfig {
    @Override
    public boolean getBoolean(String key) {
        AdLog.debug("RemoteConfigDummyProxy","getBoolean!!");
        return false;
    }

    @Override
    public double getDouble(String key) {
        AdLog.debug("RemoteConfigDummyProxy","getDouble!!");
        return 0.0;
    }

    @Override
    public Long getLong(String key) {
        AdLog.debug("RemoteConfigDummyProxy","getLong!!");
        return 0l;
    }

    @Override
    public String getString(String key) {
        AdLog.debug("RemoteConfigDummyProxy","getString!!");
        return "";
    }

    /**
     * Defaults are dropped here, so the getters keep returning the same fixed values after this
     * call.
     */
    @Override
    public void setDefault(int defId) {

    }

    @Override
    public void setDefaults(Map defs) {

    }
}

/*
 * Lazily created singleton that passes each typed lookup to a delegate. The delegate is a
 * FirebaseConfig built by reflection, or a DummyRemoteConfig if that construction throws. init
 * must run before the first getInstance, because the constructor reads the static context and test
 * flag when it builds the delegate. setDefault first looks for a test defaults file in the app's
 * external files directory. When that file exists and loads, its parsed map replaces the id-based
 * defaults, the listener entries are notified, and the ad preferences and the app-open ad config
 * are refreshed from the new values.
 */
package remoteconfig;

import android.content.Context;

import appopen.AppOpenAdIns;

import com.galnono.AdLog;
import com.galnono.AdPreference;
import com.galnono.AdUtils;
import com.galnono.config.ConfigListenerEntry;
import com.galnono.config.FirebaseConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RemoteConfigManager implements RemoteConfig{
    /**
     * Set by init and read only by the constructor, so a later init does not change an instance
     * that already exists.
     */
    private static Context appContext;
    private static RemoteConfigManager instance;
    private static boolean testMode;

    private RemoteConfig delegate;
    private String testConfigPath;

    /**
     * Entries whose onConfigUpdated runs after a test config has been applied.
     */
    private List listeners = new ArrayList();

    // Applies the local test config file, if present, instead of the remote defaults
    private boolean loadTestConfig(){
        try {
            if (hasTestConfig()) {
                AdLog.logError("RemoteConfigManager","use the test_remote_config_default.xml");
                InputStream ism = new FileInputStream(testConfigPath);
                try {
                    Map defaults = AdUtils.parseRemoteConfigs(ism);
                    setDefaults(defaults);
                } finally {
                    // Closing in finally releases the file even when parsing or setDefaults
                    // throws.
                    ism.close();
                }

                for (Iterator iterator = listeners.iterator(); iterator.hasNext(); ) {
                    ((ConfigListenerEntry) iterator.next()).onConfigUpdated();

                }
                // These values are read back through the getters after the new defaults are
                // installed. Any exception, including a null Long from getLong, is caught, and the
                // method then returns false, so setDefault also applies the id-based defaults.
                AdPreference.getInstance().setNativeAdTimeout(getLong("Native_Ad_Timeout_Sec").intValue());
                AdPreference.getInstance().setInvalidClickTime(getLong("Ad_Invalid_Click_Time_MS").intValue());
                AdPreference.getInstance().setInvalidClickImpTime(getLong("Ad_Invalid_Click_Impression_MS").intValue());
                // Hours become milliseconds: a value of 2 gives 2 * 3600000 = 7200000.
                AdPreference.getInstance().setAdBanTime(getLong("Ad_Ban_Time_Hour").intValue()*3600000);
                AdPreference.getInstance().setInvalidClickThreshold(getLong("Ad_Invalid_Click_Threshold").intValue());
                AdPreference.getInstance().setOnceClickThreshold(getLong("Ad_Once_Click_Threshold").intValue());
                AdPreference.getInstance().setDailyClickMax(getLong("Ad_Daily_Click_Max").intValue());
                AdPreference.getInstance().setClickMonitor(getString("Ad_Click_Monitor"));
                // Minutes become milliseconds: a value of 5 gives 5 * 60000 = 300000.
                AdPreference.getInstance().setPauseLimitTime(getLong("Ad_Pause_Limit_Minute").intValue()*60000);
                AdPreference.getInstance().setToastEnabled(getBoolean("Ad_Toast"));
                AppOpenAdIns.updateConfig();
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public static RemoteConfigManager getInstance() {
        // A missing init is only logged; the instance is still created, but with a null context.
        if (appContext == null){
            AdLog.logErrorAlways("RemoteConfigManager", "must call init first");
        }
        if (instance == null) {
            instance = new RemoteConfigManager();
        }
        return instance;
    }

    public static String getAdSchema(){
        // Debug or inner-test builds get the test schema name, and every other build gets the
        // regular one.
        return AdUtils.isDebugOrInnerTest() ? "ad_schema_test" : "ad_schema8";
    }

    public static void init(Context context, boolean isTestMode){
        appContext = context;
        testMode = isTestMode;
    }

    private RemoteConfigManager() {
        try {
            int valueType = FirebaseConfig.VALUE_TYPE_STRING;
            // The constructor that takes Context and Boolean is looked up and made accessible, so
            // it can be called even when it is not public.
            Constructor<FirebaseConfig> constructor = FirebaseConfig.class.getDeclaredConstructor(Context.class, Boolean.class);
            constructor.setAccessible(true);
            delegate = constructor.newInstance(appContext, testMode);
            // Stays null if anything above throws, for example with a null context. hasTestConfig
            // then reports false.
            testConfigPath = appContext.getExternalFilesDir(null).getPath()+ "/test_remote_config_defaults.xml";
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Any failure above leaves delegate null, so the dummy is put in place and lookups always
        // have a target.
        if (delegate == null){
            delegate = new DummyRemoteConfig();
        }
    }

    private boolean hasTestConfig() {
        // A null path makes the File constructor throw; that is caught here and reported as false.
        try {
            AdLog.logError("RemoteConfigManager","isTestConfig test config path " +testConfigPath);
            File file = new File(testConfigPath);
            if (file.exists()){
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean getBoolean(String key) {
        // The getters pass straight through to the delegate, with no caching or key checks.
        return delegate.getBoolean(key);
    }

    @Override
    public double getDouble(String key) {
        return delegate.getDouble(key);
    }

    @Override
    public Long getLong(String key) {
        return delegate.getLong(key);
    }

    @Override
    public String getString(String key) {
        return delegate.getString(key);
    }

    @Override
    public void setDefault(int id) {
        // A test file that exists and loads without error takes precedence, and the id-based
        // defaults are then skipped entirely.
        if (loadTestConfig()){
            return;
        }
        delegate.setDefault(id);
    }

    @Override
    public void setDefaults(Map defs) {
        // loadTestConfig also calls this to install the parsed test map.
        delegate.setDefaults(defs);
    }
}

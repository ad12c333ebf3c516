/*
 * Wraps Firebase Remote Config as the app's RemoteConfig. The constructor initializes Firebase and
 * loads XML defaults, and fetch() asks the server for new values at most once per interval. A
 * FetchListener then activates those values and calls updateConfig. updateConfig first notifies
 * every registered ConfigListenerEntry, then copies ad-rule strings and click, timeout and ban
 * limits into AdManager2 and AdPreference, and ends with AdConfigUpdater.refresh. The getters read
 * the active Firebase values, so until the first activation they return the defaults.
 */
package com.galnono.config;

import android.content.Context;

import androidx.annotation.XmlRes;

import com.galnono.AdLog;
import com.galnono.AdPreference;
import com.galnono.AdUtils;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import adconfig.AdConfigUpdater;
import admanager.AdManager2;
import remoteconfig.ConfigListener;
import remoteconfig.RemoteConfig;
import remoteconfig.RemoteConfigManager;
import app.resids.XmlResourceIds;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FirebaseConfig implements RemoteConfig {

    private static Context appContext;
    public static final String DEFAULT_VALUE_FOR_STRING = "";
    public static final long DEFAULT_VALUE_FOR_LONG = 0;
    public static final double DEFAULT_VALUE_FOR_DOUBLE = 0.0;
    public static final boolean DEFAULT_VALUE_FOR_BOOLEAN = false;
    public static final byte[] DEFAULT_VALUE_FOR_BYTE_ARRAY = new byte[0];

    public static final int VALUE_TYPE_STRING = 0;
    public static final int VALUE_TYPE_LONG = 1;
    public static final int VALUE_TYPE_DOUBLE = 2;
    public static final int VALUE_TYPE_BOOLEAN = 3;

    /**
     * Static, so each new instance overwrites the flag for all of them.
     */
    private static boolean enabled;

    /**
     * Holds ConfigListenerEntry objects, and adding or removing them is synchronized on this
     * instance.
     */
    private List listeners = new ArrayList<>();
    FirebaseRemoteConfig remoteConfig;

    public FirebaseConfig(Context context, Boolean enable) {
        appContext = context;
        enabled = enable;
        FirebaseApp.initializeApp(appContext);
        remoteConfig = FirebaseRemoteConfig.getInstance();

        AdLog.logError("FirebaseConfig", "FirebaseProxy enable");
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .build();
        remoteConfig.setConfigSettingsAsync(configSettings);
        // Defaults come from the remote_config_defaults XML resource, and this asynchronous call
        // is not awaited.
        remoteConfig.setDefaultsAsync(XmlResourceIds.remote_config_defaults);
    }

    public void fetch() {
        long curTime = System.currentTimeMillis();
        long lastFetchTime = AdPreference.getInstance().getRemoteFetchTime();
        // Throttle example: with the five-hour interval and a last fetch three hours ago, 3h < 5h,
        // so the method returns without fetching.
        if (curTime - lastFetchTime < getFetchInterval()) {
            AdLog.logError("FirebaseConfig", "no need fetch the config");
            return;
        }

        AdLog.debug("FirebaseConfig", "to fetch the new remote config");
        // A minimum interval of 0 makes the Firebase SDK skip its own cache throttling, which
        // leaves the time check above as the only limit.
        remoteConfig.fetch(0).addOnCompleteListener(new FetchListener(this));
    }

    // Minimum time between two fetches: one minute for debug/inner test builds, five hours otherwise.
    private long getFetchInterval() {
        if (AdUtils.isDebugOrInnerTest()) {
            return 60 * 1000;
        } else {
            return 5 * 60 * 60 * 1000;
        }
    }

    @Override
    public void setDefault(@XmlRes int id) {
        remoteConfig.setDefaultsAsync(id);
        try {
            // Blocks the calling thread for 100 ms after starting the asynchronous write, but the
            // returned task itself is never awaited.
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setDefaults(Map map) {
        remoteConfig.setDefaultsAsync((Map<String, Object>) map);
        // Same 100 ms pause as in setDefault, with the same unawaited task.
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void reset() {
        remoteConfig.reset();
    }

    /**
     * Every entry is notified, whatever its key or value type, and the success flag is not
     * consulted. Notification happens before the ad settings below are rewritten, so a listener
     * reading AdPreference at that point still sees the previous values.
     */
    final void updateConfig(boolean success) {
        AdLog.logError("FirebaseConfig", "updateConfig");
        for (Object listener : listeners) {
            ConfigListenerEntry entry = (ConfigListenerEntry) listener;
            entry.onConfigUpdated();
        }

        // The ad rule is read under whatever key RemoteConfigManager.getAdSchema returns, while
        // the other keys here are fixed.
        AdManager2.getInstance().updateAdRule(remoteConfig.getString(RemoteConfigManager.getAdSchema()));
        AdManager2.getInstance().updateFvAdList(remoteConfig.getString("FV_Ad_List"));
        // Long values are narrowed to int by cast, and a missing key reads as 0.
        AdPreference.getInstance().setNativeAdTimeout((int) remoteConfig.getLong("Native_Ad_Timeout_Sec"));
        AdPreference.getInstance().setInvalidClickTime((int) remoteConfig.getLong("Ad_Invalid_Click_Time_MS"));
        AdPreference.getInstance().setInvalidClickImpTime((int) remoteConfig.getLong("Ad_Invalid_Click_Impression_MS"));
        // Converts hours to milliseconds in int arithmetic: 2 hours gives 3,600,000 * 2 =
        // 7,200,000, and the result stays exact only up to 596 hours.
        AdPreference.getInstance().setAdBanTime(60 * 60 * 1000 * (int) remoteConfig.getLong("Ad_Ban_Time_Hour"));
        AdPreference.getInstance().setInvalidClickThreshold((int) remoteConfig.getLong("Ad_Invalid_Click_Threshold"));
        AdPreference.getInstance().setOnceClickThreshold((int) remoteConfig.getLong("Ad_Once_Click_Threshold"));
        AdPreference.getInstance().setDailyClickMax((int) remoteConfig.getLong("Ad_Daily_Click_Max"));
        AdPreference.getInstance().setClickMonitor(remoteConfig.getString("Ad_Click_Monitor"));
        // Converts minutes to milliseconds in long arithmetic, since getLong returns long, so 30
        // gives 1,800,000.
        AdPreference.getInstance().setPauseLimitTime(60 * 1000 * remoteConfig.getLong("Ad_Pause_Limit_Minute"));
        AdPreference.getInstance().setToastEnabled(remoteConfig.getBoolean("Ad_Toast"));

        // Runs last, after AdManager2 and AdPreference already hold the new values.
        AdConfigUpdater.refresh();
    }

    @Override
    public String getString(String key) {
        return remoteConfig.getString(key);
    }

    @Override
    public Long getLong(String key) {
        return remoteConfig.getLong(key);
    }

    @Override
    public double getDouble(String key) {
        return remoteConfig.getDouble(key);
    }

    @Override
    public boolean getBoolean(String key) {
        return remoteConfig.getBoolean(key);
    }

    /**
     * Duplicates are allowed, so one key can have several entries.
     */
    public synchronized void addOnConfigListener(String key, int valueType, ConfigListener listener) {
        listeners.add(new ConfigListenerEntry(key, valueType, listener));
    }

    /**
     * Removes every entry whose key is equal, not only the first match.
     */
    public synchronized void removeOnConfigListener(String key) {
        Iterator<ConfigListenerEntry> iter = listeners.iterator();
        while (iter.hasNext()) {
            if (iter.next().key.equals(key)) {
                iter.remove();
            }
        }
    }
}

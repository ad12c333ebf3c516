/*
 * Stores the ad module's settings and counters in one SharedPreferences file, reached through a
 * lazily created singleton that needs the static init(Context) call before the first getInstance.
 * Global values use the fixed key strings below. Per-slot values use composite keys of the form
 * "type_entrance_tag" or "entrance_tag", so a getter finds a setter's value only when both build
 * the same key from the same argument positions. Every setter writes with commit(), which is
 * synchronous. Several setters silently drop out-of-range input, and getters fall back to a
 * default when a key is missing.
 */
package com.galnono;

import admanager.AdUnit;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AdPreference {
    private static AdPreference instance;
    /**
     * Set only by init and read by the constructor and by getCountry's default.
     */
    private static Context appContext;
    /**
     * Read only when the singleton is constructed, so reassigning it after the first getInstance
     * call does not redirect reads or writes.
     */
    public static String prefFileName = "AdPreference";
    public static String blockHourKey = "ad_block_hour";
    public static String blockMinutesKey = "ad_block_minutes";
    public static String initTimeKey = "ad_init_time";
    public static String initProbKey = "ad_init_prob";
    public static String nativeAdTimeoutKey = "native_ad_timeout";
    public static String playingTimeKey = "playing_time";
    public static String restoreVersionKey = "restore_version";
    public static String remoteFetchTimeKey = "remote_fetch_time";
    public static String invalidClickTimeKey = "invalid_click_time";
    public static String invalidClickImpTimeKey = "invalid_click_imp_time";
    public static String invalidClickThresholdKey = "invalid_click_threshold";
    public static String onceClickThresholdKey = "once_click_threshold";
    public static String adBanTimeKey = "ad_ban_time";
    public static String adRemovedKey = "ad_removed";
    public static String adClickDailyMaxKey = "ad_click_daily_max";
    public static String adClickDailySendTimeKey = "ad_click_daily_send_time";
    public static String clickMonitorKey = "ad_click_monitor";
    public static String pauseLimitTimeKey = "ad_pause_limit_time";
    public static String countryKey = "ad_country";
    public static String countryTimestampKey = "ad_country_timestamp";
    public static String schemaDailyKey = "schema_daily";
    public static String toastKey = "ad_toast";
    public static String fvAdListKey = "fv_ad_list";
    public static String useProbInitCampaignKey = "ad_use_prob_init_campaign";


    private SharedPreferences prefs;

    /**
     * When init has not run, this only logs an error; construction then calls getSharedPreferences
     * on a null context and throws NullPointerException, so init must come first.
     */
    public static AdPreference getInstance() {
        if (appContext == null) {
            AdLog.logErrorAlways("AdPreference", "must call init first");
        }

        if (instance == null) {
            instance = new AdPreference();
        }

        return instance;
    }

    public static void init(Context context) {
        appContext = context;
    }

    public AdPreference() {
        // Mode 0 is Context.MODE_PRIVATE.
        this.prefs = appContext.getSharedPreferences(prefFileName, 0);
    }

    /**
     * Builds the three-part key; for example buildKey(1, 3, "cur") gives "1_3_cur".
     */
    private String buildKey(int type, int entrance, String tag) {
        return type + "_" + entrance + "_" + tag;
    }

    /**
     * Builds the two-part key without a type; for example buildTypeKey(3, "dailymax") gives
     * "3_dailymax".
     */
    private String buildTypeKey(int entrance, String tag) {
        return entrance + "_" + tag;
    }

    /**
     * The first argument fills the type slot of buildKey, so a call with (type, entrance) reads
     * what setFvUnloadProb(type, entrance, p) wrote; the same pairing holds for the other
     * three-part getters. A missing key gives 0.
     */
    public float getFvUnloadProb(int entrance, int curr) {
        return prefs.getFloat(buildKey(entrance, curr, "fvunloadprob"), 0);
    }

    public long getCountryTimestamp() {
        return prefs.getLong(countryTimestampKey, 0);
    }

    public long getPlayingTime() {
        return prefs.getLong(playingTimeKey, 0);
    }

    public long getRemoteFetchTime() {
        return prefs.getLong(remoteFetchTimeKey, 0);
    }

    public long getRestoreVersion() {
        return prefs.getLong(restoreVersionKey, 0);
    }


    /**
     * One-way flag: no method here sets it back to false.
     */
    public void setInitProbDone() {
        prefs.edit().putBoolean(initProbKey, true).commit();
    }

    public boolean isInitProb() {
        return prefs.getBoolean(initProbKey, false);
    }

    public boolean isToastEnabled() {
        return prefs.getBoolean(toastKey, false);
    }

    public boolean isUseProbInitCampaign() {
        return prefs.getBoolean(useProbInitCampaignKey, false);
    }

    /**
     * Removes every stored value whose key ends in "_cur", across all types and entrances at once.
     */
    public void clearCurrentValues() {
        try {
            SharedPreferences.Editor editor = prefs.edit();
            Map all = prefs.getAll();
            Set<String> keys = all.keySet();
            Iterator it = keys.iterator();
            while (it.hasNext()) {
                String key = (String) it.next();
                // Matches the keys written by setCurProb ("type_entrance_cur"); once they are
                // removed, getCurProb falls back to getInitProb.
                if (key.endsWith("_cur")) {
                    editor.remove(key);
                }
            }
            // All removals are applied by this single commit, so an exception thrown earlier in
            // the loop leaves every key in place.
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setAdBanTime(long ban) {
        AdLog.logError("AdPreference", "setAdBanTime " + ban);
        prefs.edit().putLong(adBanTimeKey, ban).commit();
    }

    public void setBlockHour(long blockHour) {
        prefs.edit().putLong(blockHourKey, blockHour).commit();
    }

    public void setBlockMinutes(long blockMinutes) {
        prefs.edit().putLong(blockMinutesKey, blockMinutes).commit();
    }

    public void setClickMonitor(String clickMonitor) {
        prefs.edit().putString(clickMonitorKey, clickMonitor).commit();
    }

    /**
     * The type argument is not part of the key, so all types of one entrance share a single
     * cold-start value.
     */
    public void setColdStartBlock(int type, int entrance, long block) {
        prefs.edit().putLong(buildTypeKey(entrance, "coldstartblock"), block).commit();
    }

    public void setDailyClickMax(int curr) {
        AdLog.logError("AdPreference", "setAdDailyClickMax " + curr);
        // A zero is rejected and the previous maximum kept; negative values are still stored.
        if (curr == 0) {
            AdLog.logError("AdPreference", "setAdDailyClickMax invalid 0");
            return;
        }
        prefs.edit().putInt(adClickDailyMaxKey, curr).commit();
    }

    public void setDailyClickSendTime(long time) {
        prefs.edit().putLong(adClickDailySendTimeKey, time).commit();
    }

    /**
     * The count and the timestamp below are read and reset by DailyMaxChecker.canShow.
     */
    public void setDailyCount(int entrance, long count) {
        prefs.edit().putLong(buildTypeKey(entrance, "dailycount"), count).commit();
    }

    public void setDailyMax(int entrance, int max) {
        prefs.edit().putInt(buildTypeKey(entrance, "dailymax"), max).commit();
    }

    public void setDailyTimestamp(int entrance, long curr) {
        prefs.edit().putLong(buildTypeKey(entrance, "dailytimestamp"), curr).commit();
    }

    public void setAdInitTime(long time) {
        prefs.edit().putLong(initTimeKey, time).commit();
    }

    /**
     * Negative intervals are ignored. Zero is stored, and IntervalChecker.recordShow records
     * nothing when the interval is zero.
     */
    public void setInterval(int entrance, int curr, long interval) {
        if (interval < 0) {
            return;
        }
        prefs.edit().putLong(buildKey(entrance, curr, "interval"), interval).commit();
    }

    public void setPauseLimitTime(long pauseLimitTime) {
        prefs.edit().putLong(pauseLimitTimeKey, pauseLimitTime).commit();
    }

    /**
     * As with setColdStartBlock, the type is left out of the key.
     */
    public void setPlayingBlock(int type, int entrance, long block) {
        prefs.edit().putLong(buildTypeKey(entrance, "playingblock"), block).commit();
    }

    /**
     * Each element must be an AdUnit; the first element that fails, including a failed cast, ends
     * the loop, and the exception is only printed.
     */
    public void clearEntries(List set) {
        try {
            Iterator iter = set.iterator();
            while (iter.hasNext()) {
                ((AdUnit) iter.next()).clearDailyInfo(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null value is ignored, leaving any earlier preload string in place.
     */
    public void setPreload(int type, int entrance, String preload) {
        if (preload == null) {
            return;
        }
        String key = buildKey(type, entrance, "preload");
        prefs.edit().putString(key, preload).commit();
    }

    /**
     * DailyMaxChecker treats a missing key as "no limit", so getDailyMax's default of 1000 is
     * never reached through that check.
     */
    public boolean hasDailyMax(int entrance) {
        return prefs.contains(buildTypeKey(entrance, "dailymax"));
    }

    /**
     * Stored under the "cur" tag, which clearCurrentValues deletes in bulk.
     */
    public void setCurProb(int type, int entrance, float p) {
        prefs.edit().putFloat(buildKey(type, entrance, "cur"), p).commit();
    }

    public void setIncProb(int type, int entrance, float p) {
        prefs.edit().putFloat(buildKey(type, entrance, "inc"), p).commit();
    }

    public void setInitProb(int type, int entrance, float p) {
        prefs.edit().putFloat(buildKey(type, entrance, "init"), p).commit();
    }

    /**
     * Defaults to 2 when nothing has been stored.
     */
    public long getBlockHour() {
        return prefs.getLong(blockHourKey, 2);
    }

    /**
     * currentIndex takes the entrance slot of the key; a null priority is ignored.
     */
    public void setPriority(int type, int currentIndex, String priority) {
        if (priority == null) {
            return;
        }
        String key = buildKey(type, currentIndex, "priority");
        prefs.edit().putString(key, priority).commit();
    }

    public String getClickMonitor() {
        // Defaults to "AF", which InvalidClickMonitor.init turns into the codes 0 and 1.
        return prefs.getString(clickMonitorKey, "AF");
    }

    public void setAdRemoved(boolean removed) {
        prefs.edit().putBoolean(adRemovedKey, removed).commit();
    }

    /**
     * Keys on the second argument only, which matches the setter's entrance. It returns -1 when
     * unset, and TimeBlockChecker counts -1 as "no cold-start block".
     */
    public long getColdStartBlock(int entrance, int curr) {
        return prefs.getLong(buildTypeKey(curr, "coldstartblock"), -1);
    }

    public void setSchemaDaily(long schemaDaily) {
        prefs.edit().putLong(schemaDailyKey, schemaDaily).commit();
    }

    public long getDailyClickSendTime() {
        return prefs.getLong(adClickDailySendTimeKey, 0);
    }

    public void setToastEnabled(boolean enabled) {
        prefs.edit().putBoolean(toastKey, enabled).commit();
    }

    public long getDailyCount(int entrance) {
        return prefs.getLong(buildTypeKey(entrance, "dailycount"), 0);
    }

    /**
     * Negative weights are ignored, so getWeight keeps returning the last value or its 0.5
     * default.
     */
    public void setWeight(int type, int curr, float weight) {
        if (weight < 0) {
            return;
        }
        String key = buildKey(type, curr, "weight");
        prefs.edit().putFloat(key, weight).commit();
    }

    public int getDailyMax(int entrance) {
        // Defaults to 1000 when unset.
        return prefs.getInt(buildTypeKey(entrance, "dailymax"), 1000);
    }

    public void setCountry(String country) {
        prefs.edit().putString(countryKey, country).commit();
    }

    public long getDailyTimestamp(int entrance) {
        return prefs.getLong(buildTypeKey(entrance, "dailytimestamp"), 0);
    }

    public void setFvAdList(String fvAdList) {
        prefs.edit().putString(fvAdListKey, fvAdList).commit();
    }

    public long getAdInitTime() {
        return prefs.getLong(initTimeKey, 0);
    }

    public void setFvOfflineProb(int type, int entrance, float prob) {
        prefs.edit().putFloat(buildKey(type, entrance, "fvofflineprob"), prob).commit();
    }

    public long getInterval(int entrance, int curr) {
        // Defaults to 200; IntervalChecker compares it with millisecond differences.
        return prefs.getLong(buildKey(entrance, curr, "interval"), 200);
    }

    public void setFvOnlineProb(int type, int entrance, float prob) {
        prefs.edit().putFloat(buildKey(type, entrance, "fvonlineprob"), prob).commit();
    }

    public long getPauseLimitTime() {
        return prefs.getLong(pauseLimitTimeKey, 0);
    }

    public void setFvUnloadProb(int type, int entrance, float prob) {
        prefs.edit().putFloat(buildKey(type, entrance, "fvunloadprob"), prob).commit();
    }

    /**
     * Keys on the second argument only, and defaults to -1, as getColdStartBlock does.
     */
    public long getPlayingBlock(int entrance, int curr) {
        return prefs.getLong(buildTypeKey(curr, "playingblock"), -1);
    }

    public void setInvalidClickImpTime(long time) {
        prefs.edit().putLong(invalidClickImpTimeKey, time).commit();
    }

    public String getPreload(int entrance, int curr) {
        return prefs.getString(buildKey(entrance, curr, "preload"), null);
    }

    public void setInvalidClickThreshold(long threshold) {
        // Only positive thresholds are stored; zero or a negative leaves the old value.
        if (threshold > 0) {
            prefs.edit().putLong(invalidClickThresholdKey, threshold).commit();
        }
    }

    public float getCurProb(int entrance, int curr) {
        // Falls back to the initial probability. For example, with no "cur" key and an "init" of
        // 0.3 it returns 0.3; with neither key it returns 0.
        return prefs.getFloat(buildKey(entrance, curr, "cur"), getInitProb(entrance, curr));
    }


    public void setInvalidClickTime(long time) {
        prefs.edit().putLong(invalidClickTimeKey, time).commit();
    }

    public float getIncProb(int entrance, int curr) {
        return prefs.getFloat(buildKey(entrance, curr, "inc"), 0);
    }


    public void setCountryTimestamp(long timestamp) {
        prefs.edit().putLong(countryTimestampKey, timestamp).commit();
    }

    public float getInitProb(int entrance, int curr) {
        return prefs.getFloat(buildKey(entrance, curr, "init"), 0);
    }

    public void setNativeAdTimeout(int timeout) {
        // Zero or a negative timeout is ignored.
        if (timeout <= 0) {
            return;
        }
        prefs.edit().putInt(nativeAdTimeoutKey, timeout).commit();
    }

    public String getPriority(int entrance, int curr) {
        return prefs.getString(buildKey(entrance, curr, "priority"), null);
    }

    public void setOnceClickThreshold(long threshold) {
        // Only positive thresholds are stored.
        if (threshold > 0) {
            prefs.edit().putLong(onceClickThresholdKey, threshold).commit();
        }
    }

    public long getSchemaDaily() {
        return prefs.getLong(schemaDailyKey, 0);
    }

    public void setPlayingTime(long playingTime) {
        prefs.edit().putLong(playingTimeKey, playingTime).commit();
    }

    public float getWeight(int entrance, int curr) {
        // Defaults to 0.5 when unset.
        return prefs.getFloat(buildKey(entrance, curr, "weight"), 0.5f);
    }

    public void setRemoteFetchTime(long remoteFetchTime) {
        prefs.edit().putLong(remoteFetchTimeKey, remoteFetchTime).commit();
    }

    public long getBlockMinutes() {
        return prefs.getLong(blockMinutesKey, 0);
    }

    public void setRestoreVersion(long restoreVersion) {
        prefs.edit().putLong(restoreVersionKey, restoreVersion).commit();
    }

    public String getCountry() {
        // Java evaluates the default before the lookup, so AdUtils.getCountryZipCode runs on every
        // call, even when a country is stored.
        return prefs.getString(countryKey, AdUtils.getCountryZipCode(appContext));
    }

    public float getFvOfflineProb(int entrance, int curr) {
        return prefs.getFloat(buildKey(entrance, curr, "fvofflineprob"), 0);
    }

    public float getFvOnlineProb(int entrance, int curr) {
        return prefs.getFloat(buildKey(entrance, curr, "fvonlineprob"), 0);
    }
}

/*
 * Decides whether, when and how often ads are shown, using a lazily created singleton that wraps
 * an AdLoader. The static init is expected to run before getInstance, because the constructor
 * passes appContext to AdLoader, ActivityHook and CountryDetector. Remote rule JSON given to
 * updateAdRule is matched against the detected country. Its per-placement settings are copied into
 * AdPreference, and the chosen ad type is handed to the loader. onResume2 and onPause2 track
 * foreground and cold-start time for block checks. attachActivity wires the current activity into
 * the loader, hook and analytics, and starts daily reporting and country detection. showAd gates
 * each request through time blocks, an overlap guard and a random probability.
 */
package admanager;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.galnono.AdInfoUtils;
import com.galnono.AdLog;
import com.galnono.AdModuleContext;
import com.galnono.AdPreference;
import com.galnono.AdInitializer;
import com.galnono.AdUtils;
import com.galnono.AdVersionController;
import com.galnono.CountryDetector;
import com.galnono.IntervalChecker;
import com.galnono.InnerInfo;
import com.galnono.InvalidClickMonitor;
import com.galnono.TaskScheduler;
import com.galnono.TimeBlockChecker;
import com.galnono.ad.AdNativeUtils;
import app.analytics.AnalyticsManager;
import app.analytics.BaseAnalytics;
import app.activity.hook.ActivityHook;
import remoteconfig.RemoteConfigManager;
import callback.AdCallback;
import callback.AdEventListener;
import startup.StartupInitializer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdManager2 {

    /**
     * The one rule that parseAdRule selects for the current country. An empty adType makes
     * updateAdRule reject it, and countryCode keeps the matched rule's comma list or "*".
     */
    private class AdRule {
        String adType = "";
        String countryCode = "";
        String excludeCountries = "";
        /**
         * updateAdBlock stores showInterval as block hours and minuteTime or minuteTimeCampaign as
         * block minutes; getRemainingBlockTime then converts both to milliseconds.
         */
        long showInterval = 0;
        long minuteTime = 0;
        long minuteTimeCampaign = 0;
        /**
         * When this differs from the stored restore version, updateAdRule clears the current
         * preference values and stores this value.
         */
        long restoreVersion = 0;
        List<AdProbInfo> probInfos = null;
    }

    /**
     * Set by init and read by the constructor, which is why init has to come first.
     */
    public static Context appContext = null;
    private static AdManager2 instance;
    /**
     * Wall-clock construction time, used only to log how long the first rule update took; it stays
     * 0 in monkey mode.
     */
    private long initTime;
    /**
     * Starts true until init overwrites it. While true, getRemainingBlockTime returns 0 and
     * checkAdbStatus skips the ADB event.
     */
    private static boolean debugMode = true;
    private static boolean isInit = false;
    /**
     * Set from init or from system monkey detection; while true, isAdEnabled returns false.
     */
    private static boolean mMonkeyMode = false;

    private AdLoader adController;
    private Activity activity;
    private InnerInfo adInfoPanel;
    private List<AdEventListener> listeners = new ArrayList<>();
    private List pendingAds = new ArrayList();
    private List cachedAds = new ArrayList();
    private List fvAds = new ArrayList();
    private List adList = new ArrayList();
    /**
     * Uptime of the last resume, which is the base of the current session's foreground time. Its
     * initial value makes time count from construction until the first onResume2.
     */
    private long lastResumeTime = SystemClock.uptimeMillis();
    /**
     * Reset by onResume2 only when the app stayed away longer than the stored pause limit.
     */
    private long coldStartTime = SystemClock.uptimeMillis();
    private boolean bannerReady = false;
    private boolean interstitialReady = false;
    private HashMap adCache = new HashMap();
    private AdRule adRule;
    private List waitingAds = new ArrayList<>();
    /**
     * isAdShowing and lastShowTime are set after a successful show of type 0 or 1. showAd then
     * refuses another such show within 2000 ms.
     */
    private boolean isAdShowing = false;
    private boolean showBlocked = false;
    private long lastShowTime = 0;

    private ActivityHook activityTracker;
    private CountryDetector countryDetector;

    /**
     * The last raw response that was accepted. A response equal to it, ignoring case, is skipped
     * without parsing.
     */
    private String ruleSource;


    private AdManager2() {
        adController = AdLoader.create(appContext);
        adController.setCallback(adStateListener);

        activityTracker = ActivityHook.create(appContext);
        // System monkey detection forces monkey mode on even when init passed false.
        if (ActivityManager.isUserAMonkey() && !mMonkeyMode) {
            mMonkeyMode = true;
        }
        // The country callback only logs when the new country falls outside the active rule; it
        // does not change adRule or stop loading.
        countryDetector = new CountryDetector(appContext, new CountryDetector.CountryListener() {

            @Override
            public void onCountryChanged(final String countryCode) {
                try {
                    if (!TextUtils.isEmpty(countryCode) && isAdEnabled() &&
                            adRule != null && !TextUtils.isEmpty(adRule.adType)
                            && !isCountryAllowed(countryCode)) {
                        AdLog.logError("AdManager", "onDiffCountryDetected block ad, country " + countryCode);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Returning here leaves initTime at 0 under monkey mode.
        if (mMonkeyMode) return;
        initTime = System.currentTimeMillis();
    }

    /**
     * Copies each placement's settings into AdPreference under its adType and entranceType, and
     * writes only values that differ from those stored. It is synchronized so overlapping rule
     * updates do not interleave writes.
     */
    private synchronized void updateAdProbs(List<AdProbInfo> probInfos) {
        if (probInfos == null) return;
        boolean useCampaignProbInit = AdPreference.getInstance().isUseProbInitCampaign();
        AdLog.logError("AdManager", "updateAdProbInfos is called, useCampaignProbInit " + useCampaignProbInit);
        for (AdProbInfo info : probInfos) {
            // update probInit value in preferences
            float preProbInit = AdPreference.getInstance().getInitProb(info.adType, info.entranceType);
            float probInit = info.probInit;

            // A positive campaign value replaces the normal one only in campaign mode. For
            // example, probInit 0.3 with campaignProbInit 0.6 stores 0.6, while campaignProbInit 0
            // keeps 0.3.
            if (useCampaignProbInit && info.campaignProbInit > 0) {
                probInit = info.campaignProbInit;
                AdLog.logError("AdManager", "use Campaign prob init " + probInit + ", adtype " + info.adType + ", entrance " + info.entranceType);
            }

            if (preProbInit != probInit) {
                AdPreference.getInstance().setInitProb(info.adType, info.entranceType, probInit);
            }

            // update probInc value in preferences
            float preProbInc = AdPreference.getInstance().getIncProb(info.adType, info.entranceType);
            if (preProbInc != info.probInc) {
                AdPreference.getInstance().setIncProb(info.adType, info.entranceType, info.probInc);
            }

            // update curProb value in preferences
            float preCurProb = AdPreference.getInstance().getCurProb(info.adType, info.entranceType);
            // curProb is only raised here, never lowered. A stored 0.5 stays 0.5 when probInit is
            // 0.3, and a stored 0.2 becomes 0.3.
            if (preCurProb < probInit) {
                AdPreference.getInstance().setCurProb(info.adType, info.entranceType, probInit);
            }

            // update weight value in preferences
            float preWeight = AdPreference.getInstance().getWeight(info.adType, info.entranceType);
            // The parser uses -1 for a missing weight, so an absent weight keeps the stored one.
            if (info.weight >= 0 && preWeight != info.weight) {
                AdPreference.getInstance().setWeight(info.adType, info.entranceType, info.weight);
            }

            // update priority value in preferences
            String prePriority = AdPreference.getInstance().getPriority(info.adType, info.entranceType);
            // Null priority or preload values are skipped, and case-only differences do not
            // trigger a write.
            if (info.priority != null && !info.priority.equalsIgnoreCase(prePriority)) {
                AdPreference.getInstance().setPriority(info.adType, info.entranceType, info.priority);
            }

            // update preload value in preferences
            String preLoad = AdPreference.getInstance().getPreload(info.adType, info.entranceType);
            if (info.preload != null && !info.preload.equalsIgnoreCase(preLoad)) {
                AdPreference.getInstance().setPreload(info.adType, info.entranceType, info.preload);
            }

            long preInterval = AdPreference.getInstance().getInterval(info.adType, info.entranceType);
            long interval = info.interval;
            // The parser has already turned this interval into milliseconds. The campaign interval
            // replaces it only when it is positive.
            if (useCampaignProbInit) {
                if (info.campaignInterval > 0)
                    interval = info.campaignInterval;
            }
            if (interval != preInterval) {
                AdPreference.getInstance().setInterval(info.adType, info.entranceType, interval);
            }

            // update playingBlock
            long playBlock = AdPreference.getInstance().getPlayingBlock(info.adType, info.entranceType);
            // Unlike weight, a block value of -1, the AdProbInfo default when the key is absent,
            // is still written whenever it differs.
            if (info.playBlock != playBlock) {
                AdPreference.getInstance().setPlayingBlock(info.adType, info.entranceType, info.playBlock);
            }

            // update coldBlock
            playBlock = AdPreference.getInstance().getColdStartBlock(info.adType, info.entranceType);
            if (info.coldBlock != playBlock) {
                AdPreference.getInstance().setColdStartBlock(info.adType, info.entranceType, info.coldBlock);
            }

            // update FvAd probs
            if (AdPreference.getInstance().getFvOnlineProb(info.adType, info.entranceType) != info.fvAdOnlineProb)
                AdPreference.getInstance().setFvOnlineProb(info.adType, info.entranceType, info.fvAdOnlineProb);
            if (AdPreference.getInstance().getFvOfflineProb(info.adType, info.entranceType) != info.fvAdOfflineProb)
                AdPreference.getInstance().setFvOfflineProb(info.adType, info.entranceType, info.fvAdOfflineProb);
            if (AdPreference.getInstance().getFvUnloadProb(info.adType, info.entranceType) != info.fvAdUnloadProb)
                AdPreference.getInstance().setFvUnloadProb(info.adType, info.entranceType, info.fvAdUnloadProb);

            // update daily max value
            if (AdPreference.getInstance().getDailyMax(info.entranceType) != info.dailyMax)
                AdPreference.getInstance().setDailyMax(info.entranceType, info.dailyMax);
        }

        // The init-done flag is set even when the list is empty.
        if (!AdPreference.getInstance().isInitProb())
            AdPreference.getInstance().setInitProbDone();
    }

    /**
     * Runs at most once per 24 h of wall-clock time and logs ad_schema8 with the network state.
     * The timestamp is saved before the debug return, so debug runs still use up the day. Outside
     * debug, the ADB event needs both ADB enabled and USB charging.
     */
    private void checkAdbStatus() {

        try {
            long schemaDaily = AdPreference.getInstance().getSchemaDaily();
            if (System.currentTimeMillis() - schemaDaily > 24 * 60 * 60 * 1000) {
                Bundle adBundle = new Bundle();
                adBundle.putBoolean("network", AdUtils.isNetworkAvailable(appContext));
                AnalyticsManager.getInstance().logEvent("ad_schema8", adBundle);
                AdPreference.getInstance().setSchemaDaily(System.currentTimeMillis());
                if (isDebugMode())
                    return;
                if (AdUtils.isAdbEnabled(appContext) && AdUtils.isUsbCharging(appContext))
                    AnalyticsManager.getInstance().logEvent("admodule_adb_enabled", null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Behaviour depends on the time since the last send. Between 24 and 48 h, each ad unit's daily
     * counters are reported and then cleared. After more than 48 h they are cleared without a
     * report, and under 24 h nothing happens. For example, 30 h sends a report and 60 h only
     * clears. A stored time of 0 falls into the clear-only case.
     */
    private void checkDailyInfo() {
        try {
            long oldTime = AdPreference.getInstance().getDailyClickSendTime();
            long timePassed = System.currentTimeMillis() - oldTime;
            if (timePassed >= 24 * 60 * 60 * 1000 && timePassed <= 24 * 60 * 60 * 1000 * 2) {
                Bundle report = new Bundle();
                Iterator iterator = this.adController.getAds().iterator();
                while (iterator.hasNext()) {
                    ((AdUnit) iterator.next()).putDailyInfo(AdPreference.getInstance(), report);
                }
                AnalyticsManager.getInstance().logEvent("admodule_daily_click", report);
                AdPreference.getInstance().setDailyClickSendTime(System.currentTimeMillis());
                AdPreference.getInstance().clearEntries(this.adController.getAds());
                AdLog.logError("AdManager", "checkDailyInfo send daily click");
            } else if (timePassed > 24 * 60 * 60 * 1000 * 2) {
                AdPreference.getInstance().setDailyClickSendTime(System.currentTimeMillis());
                AdPreference.getInstance().clearEntries(this.adController.getAds());
                AdLog.logError("AdManager", "checkDailyInfo clear daily info");
            }
            // The schema check runs after the daily check on every call; its own 24 h stamp limits
            // it.
            checkAdbStatus();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Matches cur against a comma-separated list, trimming each entry and ignoring case. For
     * example, "us, GB" with "gb" is true. An empty list or an empty cur gives false, and "*" is
     * not treated as a wildcard here, so callers test it themselves.
     */
    private boolean containsCountry(String countries, String cur) {
        if (TextUtils.isEmpty(countries)) return false;
        if (TextUtils.isEmpty(cur)) return false;

        if (countries == null) return false;
        try {
            String[] countryArray = countries.split(",");
            if (countryArray != null) {
                for (String c : countryArray) {
                    c = c.trim();
                    AdLog.logError("AdManager", "check country " + c);
                    if (cur.equalsIgnoreCase(c)) {
                        AdLog.logError("AdManager", "find same country " + c);
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static AdManager2 getInstance() {
        if (instance == null) {
            instance = new AdManager2();
        }
        return instance;
    }

    /**
     * Only the first call takes effect, so later calls cannot change the debug or monkey flags.
     * AdPreference.init has to run before the getInstance calls below.
     */
    public static void init(Context context, boolean debug, boolean monkey) {
        if (isInit) {
            return;
        }
        appContext = context;
        debugMode = debug;
        mMonkeyMode = monkey;
        AdLog.setDebugEnabled(debug);
        AdPreference.init(appContext);
        AdInitializer.init(appContext);
        AdModuleContext.init(appContext);
        StartupInitializer.init(appContext);

        // Records the first-ever init time once. The ADB branch of getRemainingBlockTime measures
        // from it.
        if (AdPreference.getInstance().getAdInitTime() == 0) {
            AdPreference.getInstance().setAdInitTime(System.currentTimeMillis());
        }
        AdUtils.init(appContext);
        BaseAnalytics.init(appContext, debug);
        RemoteConfigManager.init(appContext, debugMode);

        isInit = true;

        InvalidClickMonitor.init(appContext);
        AdNativeUtils.initIfLoaded(appContext);
        AdNativeUtils.setInfoIfLoaded(appContext, "AdR66hcDB2A+x/a5MrmbJzUKNvmCcafDpOLCdHe82Bd0J9nBz7CciNPaFAhP0+sOPDhAC2R+5rHVyDfwbt2Nywtaom0dPHNXuB6WFNW4pEHKJ+YqYNClkLnOUWDqMxhI5A6j/+afrWAklgajSj1vuEoaf9vZ5dMcBBiUcDqo1ZM=");
    }

    /**
     * Returns false for an empty code or when no rule is active. Exclusions win over inclusions.
     * For example, with excludes "CN" and country "*", "cn" gives false and "us" gives true.
     */
    private boolean isCountryAllowed(String countryCode) {
        if (TextUtils.isEmpty(countryCode) || adRule == null) return false;
        if (containsCountry(adRule.excludeCountries, countryCode)) return false;
        return ("*".equalsIgnoreCase(adRule.countryCode) || containsCountry(adRule.countryCode, countryCode));
    }

    /**
     * Only rules whose country list contains the current country, or that equal "*", are
     * considered. Their scalar fields overwrite newRule until an exact-country rule has been
     * applied, so the first exact match wins and otherwise the last wildcard wins. Missing keys
     * fall back to the values already in newRule. An excluded country, or any exception such as a
     * missing "rule" array, returns null.
     */
    private AdRule parseAdRule(String response) {
        if (response == null) return null;
        AdRule newRule = new AdRule();
        try {
            List<AdProbInfo> infoList = new ArrayList<>();
            String countryCode = countryDetector.getCurrentCountry();
            JSONObject outerObj = new JSONObject(response);
            JSONArray ruleArray = outerObj.optJSONArray("rule");
            int count = ruleArray.length();
            boolean isSet = false;
            for (int i = 0; i < count; i++) {
                JSONObject ruleObj = ruleArray.optJSONObject(i);
                if (ruleObj == null) continue;
                String ruleCountry = ruleObj.optString("country");
                String adType;
                long showInterval;
                long minuteTime;
                long minuteTimeCampaign;
                long restoreVersion;

                adType = ruleObj.optString("ad", newRule.adType);
                showInterval = ruleObj.optLong("time", newRule.showInterval);
                minuteTime = ruleObj.optLong("minute_time", newRule.minuteTime);
                minuteTimeCampaign = ruleObj.optLong("minute_time_campaign", newRule.minuteTimeCampaign);
                restoreVersion = ruleObj.optLong("restore_version", newRule.restoreVersion);
                boolean needSet = false;
                List<AdProbInfo> tempList = new ArrayList<>();
                // Example with country "us":
                // [{"country":"*","ad":"A"},{"country":"US,GB","ad":"B","adprob":[…]}] first takes
                // A, then B. B is an exact match with probabilities, so the loop stops; country
                // "fr" keeps A.
                if (containsCountry(ruleCountry, countryCode) || "*".equals(ruleCountry)) {
                    needSet = containsCountry(ruleCountry, countryCode);

                    if (!isSet) {
                        newRule.countryCode = ruleCountry;
                        newRule.adType = adType;
                        newRule.showInterval = showInterval;
                        newRule.minuteTime = minuteTime;
                        newRule.minuteTimeCampaign = minuteTimeCampaign;
                        newRule.restoreVersion = restoreVersion;
                    }
                    if (needSet)
                        isSet = true;

                    JSONArray probArray = ruleObj.optJSONArray("adprob");
                    if (probArray != null) {
                        int probCount = probArray.length();
                        if (probCount > 0) {
                            for (int j = 0; j < probCount; j++) {
                                JSONObject probObj = probArray.optJSONObject(j);
                                if (probObj != null) {
                                    int adtype = probObj.optInt("adtype");
                                    int ettype = probObj.optInt("ettype");
                                    // Absent probinit and probinc become 0. An absent weight
                                    // becomes -1, which updateAdProbs reads as keeping the stored
                                    // weight.
                                    double probinit = probObj.has("probinit") ? probObj.optDouble("probinit") : 0;
                                    double probinc = probObj.has("probinc") ? probObj.optDouble("probinc") : 0;
                                    double weight = probObj.has("weight") ? probObj.optDouble("weight") : -1;
                                    String priority = probObj.optString("priority", null);
                                    String preload = probObj.optString("preload", null);

                                    AdProbInfo probInfo = new AdProbInfo(adtype, ettype, (float) probinit,
                                            (float) probinc, (float) weight, priority, preload);

                                    if (probObj.has("probinitcamp"))
                                        probInfo.campaignProbInit = (float) probObj.optDouble("probinitcamp");
                                    // The config gives these values in seconds and they are stored
                                    // in milliseconds, so "interval": 30 becomes 30000.
                                    if (probObj.has("interval"))
                                        probInfo.interval = probObj.optLong("interval", 0) * 1000;

                                    if (probObj.has("intervalcamp"))
                                        probInfo.campaignInterval = probObj.optLong("intervalcamp", 0) * 1000;

                                    if (probObj.has("playblock"))
                                        probInfo.playBlock = probObj.optLong("playblock", 0) * 1000;

                                    if (probObj.has("coldblock"))
                                        probInfo.coldBlock = probObj.optLong("coldblock", 0) * 1000;

                                    if (probObj.has("fvadonlineprob")) {
                                        probInfo.fvAdOnlineProb = (float) probObj.optDouble("fvadonlineprob");
                                    }

                                    if (probObj.has("fvadofflineprob")) {
                                        probInfo.fvAdOfflineProb = (float) probObj.optDouble("fvadofflineprob");
                                    }

                                    if (probObj.has("fvadunloadprob")) {
                                        probInfo.fvAdUnloadProb = (float) probObj.optDouble("fvadunloadprob");
                                    }

                                    if (probObj.has("addailymax")) {
                                        probInfo.dailyMax = probObj.optInt("addailymax", 1000);
                                    }

                                    tempList.add(probInfo);
                                }
                            }
                        }
                    }

                    AdLog.logError("AdManager", "updateAdRule:" + String.valueOf(i) + " " + ruleCountry + " " + adType + " " + showInterval
                            + " CountryZipCode=" + countryCode + " " + infoList.size());
                    // A non-empty probability list replaces any earlier one, so an exact match
                    // without probabilities keeps the wildcard's list.
                    if (!tempList.isEmpty()) {
                        infoList = tempList;
                    }
                    // The loop stops only once an exact country match has supplied probabilities;
                    // otherwise later rules are still read.
                    if (needSet && !tempList.isEmpty()) break;
                    continue;
                } else {
                    continue;
                }
            }
            newRule.probInfos = infoList;

            // Excludes are checked after all rules, so an excluded country rejects the whole
            // response whatever rule matched.
            newRule.excludeCountries = outerObj.optString("excludes");
            if (containsCountry(newRule.excludeCountries, countryCode)) {
                AdLog.logError("AdManager", "exclude block country ad " + countryCode);
                return null;
            }

        } catch (Exception e) {
            e.printStackTrace();

            return null;
        }
        return newRule;
    }

    /**
     * Campaign minutes replace the normal minutes only in campaign mode and only when positive.
     * getRemainingBlockTime then prefers any positive minutes value over the hours.
     */
    public void updateAdBlock(AdRule newRule) {
        AdPreference.getInstance().setBlockHour(newRule.showInterval);

        boolean useCampaignProb = AdPreference.getInstance().isUseProbInitCampaign();
        long blockMinutes = newRule.minuteTime;
        if (useCampaignProb) {
            if (newRule.minuteTimeCampaign > 0) {
                AdLog.debug("AdManager", "updateAdBlock minutes " + newRule.minuteTimeCampaign);
                blockMinutes = newRule.minuteTimeCampaign;
            }
        }
        AdPreference.getInstance().setBlockMinutes(blockMinutes);
    }

    /**
     * Applies a changed rule. A null result or an empty adType leaves the old rule and ruleSource
     * in place, so the same response is parsed again next time. ruleSource is set only after
     * loading has started, so a failure before that point allows a retry.
     */
    public void updateAdRule(String response) {
        try {
            if (response != null && !response.equalsIgnoreCase(ruleSource)) {
                AdRule newRule = parseAdRule(response);
                if (newRule != null) {
                    if (TextUtils.isEmpty(newRule.adType)) {
                        AdLog.logError("AdManager", "updateAdRule adRule block");
                        return;
                    }
                    updateAdBlock(newRule);

                    updateAdProbs(newRule.probInfos);
                    // The restore-version check runs after updateAdProbs has written the new
                    // values.
                    if (AdPreference.getInstance().getRestoreVersion() != newRule.restoreVersion) {
                        AdPreference.getInstance().clearCurrentValues();
                        AdPreference.getInstance().setRestoreVersion(newRule.restoreVersion);
                    }
                    adRule = newRule;

                    adController.loadAd(adRule.adType, debugMode);
                    ruleSource = response;
                    AdLog.logError("AdManager", "updateAdRule " + (System.currentTimeMillis() - initTime));
                    AdLog.logError("AdManager", "updateAdRule: " + response);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            AnalyticsManager.getInstance().logEvent("admodule_ad_config_error", null);
        }

    }

    /**
     * Expects "CC:value;CC:value" entries, where "*" gives a fallback and an exact country match
     * wins and stops the scan. For example, "*:a;US:b" stores "b" for US and "a" for FR. Entries
     * without exactly one colon are skipped, and with no match the stored list is left unchanged.
     */
    public void updateFvAdList(String param) {

        try {
            AdLog.logError("AdManager", "updateFvAdList src " + param);
            if (TextUtils.isEmpty(param)) return;
            String dest = null;

            String countryCode = countryDetector.getCurrentCountry();
            String[] list = param.split(";");
            for (String s : list) {
                String[] array = s.split(":");
                if (array.length != 2) continue;

                if (array[0].trim().equalsIgnoreCase("*")) {
                    dest = array[1].trim();
                } else if (countryCode.equalsIgnoreCase(array[0].trim())) {
                    dest = array[1].trim();
                    break;
                }
            }
            if (dest == null) return;
            AdLog.logError("AdManager", "updateFvAdList dest " + dest);
            AdPreference.getInstance().setFvAdList(dest);
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Null is ignored and duplicates are kept.
     */
    public void addAdListener(AdEventListener listener) {
        if (listener != null)
            listeners.add(listener);
    }

    private AdCallback adStateListener = new AdCallback() {};

    public long getTimeSinceColdStart() {
        return SystemClock.uptimeMillis() - this.coldStartTime;
    }

    /**
     * Adds the saved foreground time to the time since the last resume.
     */
    public long getTotalForegroundTime() {
        return AdPreference.getInstance().getPlayingTime() + (SystemClock.uptimeMillis() - this.lastResumeTime);
    }

    /**
     * Minutes override hours: block hour 2 with 0 minutes gives 7,200,000 ms, and 30 minutes gives
     * 1,800,000 ms. If no block is set, the remote ADB minutes are positive, the build is not
     * debug or inner test, and ADB or USB charging is on, the wait is counted in wall-clock time
     * from the first init. For example, 60 minutes set 20 minutes after init leaves 40 minutes.
     * Debug mode or a non-positive result gives 0.
     */
    public long getRemainingBlockTime() {
        long blockTime = AdPreference.getInstance().getBlockHour() * 3600L * 1000L;
        long blockMinutesTime = AdPreference.getInstance().getBlockMinutes() * 60L * 1000L;
        if (blockMinutesTime > 0) {
            blockTime = blockMinutesTime;
        }
        long remaining = 0;
        try {
            long adbBlockMinutes = RemoteConfigManager.getInstance().getLong("Ad_ADB_Block_Time_M");
            if (!AdUtils.isDebugOrInnerTest() && blockTime == 0 && adbBlockMinutes > 0 && (AdUtils.isAdbEnabled(this.appContext) || AdUtils.isUsbCharging(this.appContext))) {
                blockMinutesTime = adbBlockMinutes * 60 * 1000;
                AdLog.logError("AdManager", "set ADB block time mins " + blockMinutesTime);
                remaining = blockMinutesTime - (System.currentTimeMillis() - AdPreference.getInstance().getAdInitTime());
            } else {
                remaining = blockTime - this.getTotalForegroundTime();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!this.debugMode && remaining > 0) {
            return remaining;
        }
        return 0;
    }

    public boolean isAdEnabled() {
        return !mMonkeyMode && this.adController.isEnabled();
    }

    public boolean isAnyAdReady() {
        return this.adController.hasReadyAd();
    }

    /**
     * True only when the time block allows this placement and the loader holds a ready ad for it.
     */
    public boolean canShowAd(int type, int entranceType) {
        return TimeBlockChecker.getInstance().canShow(type, entranceType) && this.adController.isReady(type, entranceType);
    }

    public boolean isInterstitialReady() {
        return this.interstitialReady;
    }

    public boolean isBannerReady() {
        return this.bannerReady;
    }

    public boolean isDebugMode() {
        return this.debugMode;
    }

    /**
     * Skipped in monkey mode, when the loader is disabled, or while the time block forbids this
     * placement.
     */
    public void preloadAd(int type, int entranceType) {
        if (this.isAdEnabled() && TimeBlockChecker.getInstance().canShow(type, entranceType)) {
            this.adController.preload(type, entranceType);
        }
    }

    /**
     * Clearing the singleton means the next getInstance builds a fresh manager and loader.
     */
    public void release() {
        this.adController.release();
        this.instance = null;
        TaskScheduler.getInstance().release();
    }

    /**
     * Saves total foreground time so it carries over between sessions.
     */
    public void onPause2() {
        if (this.lastResumeTime > 0) {
            AdPreference.getInstance().setPlayingTime(this.getTotalForegroundTime());
        }
        this.adController.onPause();
        AnalyticsManager.getInstance().onPause();
    }

    /**
     * The away time is measured from the previous resume, so it includes the foreground time
     * before the pause. For example, with a 30-minute limit, 45 minutes since the last resume
     * resets the cold start; a limit of 0 turns the reset off.
     */
    public void onResume2() {
        AdLog.logError("AdManager", "Admanager onResume");
        long now = SystemClock.uptimeMillis();
        long pauseLimitTime = AdPreference.getInstance().getPauseLimitTime();
        if (pauseLimitTime > 0 && (now - this.lastResumeTime) > pauseLimitTime) {
            AdLog.logError("AdManager", "Reset cold start time: " + now + ", time " + (now - this.lastResumeTime) + ", limit:" + AdPreference.getInstance().getPauseLimitTime());
            coldStartTime = now;
        }
        lastResumeTime = now;
        adController.onResume();
        AnalyticsManager.getInstance().onResume();
    }

    /**
     * Hands the activity to the loader, hook and analytics, runs the daily checks, posts the
     * version check to the UI thread, and then starts country detection, which may fire the
     * country callback.
     */
    public void attachActivity(final Activity activity, final int requestCode) {

        this.adController.handleActivityEvent(activity, requestCode);
        activityTracker.attachActivity(activity);
        AnalyticsManager.getInstance().setActivity(activity);
        checkDailyInfo();
        AdUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AdVersionController.checkVersionUpdate(activity);
            }
        });
        this.countryDetector.detect();
        this.activity = activity;
    }

    /**
     * The stored info message is applied only when one exists; otherwise the panel is kept as it
     * is.
     */
    public void bindAdInfo(InnerInfo innerInfo) {

        this.adInfoPanel = innerInfo;
        if (AdInfoUtils.sMsg != null) {
            this.adInfoPanel.info = AdInfoUtils.sMsg;
            this.adInfoPanel.setMode(AdInfoUtils.sType);
            this.adInfoPanel.parseInfo();
        }
    }

    /**
     * Checks the time block first, then for types 0 and 1 the 2-second overlap guard, then a
     * random draw against the stored curProb. A manual call skips only the draw.
     */
    public boolean showAd(Activity activity, ViewGroup bannerView, int adType, int place, boolean byManual) {

        if (!TimeBlockChecker.getInstance().canShow(adType, place)) return false;

        // don't allow to show ad if ad is showing now
        if (adType == 0 || adType == 1) {
            if (isAdShowing && SystemClock.uptimeMillis() - lastShowTime < 2000) {
                showBlocked = true;
                AnalyticsManager.getInstance().logEvent("admodule_ad_shown_block", null);
                AdLog.logError("AdManager", "showAd failed. Ad is showing now!!!");
                return false;
            }
        }

        if (adType == 0 || adType == 1)
            showBlocked = false;

        float curProb = AdPreference.getInstance().getCurProb(adType, place);
        Random random = new Random();
        int value = random.nextInt(100);
        AdLog.logError("AdManager", "show check adtype:" + adType + ", etType:" + place + ", prob:" + curProb + ", value:" + value);

        // value is 0–99, and the request passes when value is at most curProb×100. For example,
        // curProb 0.3 passes draws 0–30, which is 31 of 100.
        if (value > curProb * 100 && !byManual) return false;

        boolean adShown = adController.showAd(activity, bannerView, adType, place, byManual);
        if (adShown) {
            if (adType == 0 || adType == 1) {
                isAdShowing = true;
                lastShowTime = SystemClock.uptimeMillis();
            }
            // Records the show so that later interval checks for this placement can use it.
            IntervalChecker.getInstance().recordShow(adType, place);

        }
        return adShown;
    }
}

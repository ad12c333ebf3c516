/*
 * Runs a rate-limited background check against the server and applies whatever updates the reply
 * carries. runDailyCheck builds a BinaryBundle with device info, the channel and the current
 * version of each local component, then posts it to StoragePaths.checkUrl. If the reply has status
 * 0, each JSON key it contains is handed to the component that owns it, and the native libraries
 * are downloaded through applyLibVersion. If it fails, the failure time is stored so the next
 * attempt waits. The static checking flag and failCount are shared with sendDailyNotify and
 * getFailCount, and their values persist through AppSettings2 preferences.
 */
package com.galnono.android.galnono;

import com.galnono.android.StoragePaths;
import com.galnono.android.FooApp;
import com.galnono.android.AppSettings2;
import com.galnono.android.galnono.fvprocess.UsageStatManager;
import com.galnono.android.gesture.OcrLanguages;
import com.galnono.android.keywords.KeywordList;
import com.galnono.android.utils.NativeUtils;
import com.galnono.android.utils.OpenCV;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import adfilter.AdFilterManager;
import account.AccountHelper;
import app.ai2.AiSession;
import app.config.AdWhitelistRules;
import app.overlay.DoodleManager;
import app.product.OnlineProductManager;
import app.search3.SearchManager;
import app.util2.AndroidUtils;
import app.util2.BinaryBundle;
import app.util2.HttpUtils;
import app.util2.StreamUtils;
import app.util2.LogUtil;
import app.util2.NetworkUtil;
import app.util2.PluginLibManager;
import app.web.DemoVideoPlugin;
import callback.DataCallback;

public abstract class DailyCheck {
    /**
     * Stops overlapping checks: it is set on the calling thread before the worker starts and
     * cleared in the worker's finally block, so a second call made while a check is running does
     * nothing.
     */
    private static boolean checking;
    /**
     * Holds -1 until getFailCount loads it from the "lastDailyCheckFailed" preference, 0 after a
     * successful check or notify, and otherwise the epoch second of the last failed check.
     */
    public static int failCount = -1;

    /**
     * Called from the worker thread's finally block, so the flag is cleared on success, on failure
     * and when an exception is thrown.
     */
    static void setChecking(boolean value) {
        checking = value;
    }

    /**
     * Gives the check thread access to applyLibVersion and adds no logic of its own.
     */
    static void saveLibVersion(Map map, String key, String libName, String prefKey) {
        applyLibVersion(map, key, libName, prefKey);
    }

    /**
     * Starts a library download only when the server value for the key parses to a positive
     * number. A missing or non-numeric value does nothing. The new version is stored under the
     * preference key prefKey only after the download reports success, and never when prefKey is empty or
     * null.
     */
    private static void applyLibVersion(Map map, String key, final String libName, final String prefKey) {
        Object value = map.get(key);
        if (value != null) {
            int number;
            try {
                // The value is turned into a string before parsing, so an Integer 7 and a String
                // "7" both give 7. A Double 7.0 becomes "7.0", fails to parse, ends up as -1 and
                // starts no download.
                number = Integer.parseInt(value + "");
            } catch (Exception unused) {
                number = -1;
            }
            if (number > 0) {
                final int finalNumber = number;
                // finalNumber keeps the parsed version so the callback can store it. The callback
                // reads its second argument as a Boolean success flag.
                PluginLibManager.downloadLib(libName, true, true, new DataCallback() {
                    @Override
                    public void onData(Object obj2, Object success) {
                        if (((Boolean) success).booleanValue() && !AndroidUtils.isEmpty(prefKey)) {
                            AppSettings2.getInstance().setIntPref(prefKey, finalNumber);
                        }
                    }
                }, FooApp.uiCreator);
            }
        }
    }

    /**
     * force runs a check regardless of both the interval and the retry delay. The network work runs
     * on a new thread; this method returns right away.
     */
    public static void runDailyCheck(final boolean force) {
        if (!checking) {
            // Both stored times are in epoch seconds, the same unit as currentTimeMillis below, so
            // the differences in the condition are in seconds.
            int intPref = AppSettings2.getInstance().getIntPref("lastDailyCheckTime", 0);
            // Called for its side effect: it loads failCount from the preference on first use so
            // the retry condition never compares against -1.
            getFailCount();
            // The time is captured before the request. This start time, not the finish time,
            // becomes lastDailyCheckTime on success or failCount on failure. For example, with a
            // failure at 100000, a call at 100200 is 200 seconds later, under 300, and is skipped.
            final int currentTimeMillis = (int) (System.currentTimeMillis() / 1000);
            // At most every 12 hours, and not within 5 minutes of a failed check, unless forced
            if (force || currentTimeMillis - intPref >= 43200 && currentTimeMillis - failCount >= 300) {
                // The flag is set before the thread starts, so a call made while the thread is
                // still being set up also sees a check in progress.
                checking = true;
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            try {
                                String channel = FooApp.channel;
                                // Google-channel builds leave out every native library version
                                // below, and with no versions reported the request carries none of
                                // those keys.
                                boolean isGoogleChannel = channel != null && channel.contains("google");
                                BinaryBundle binaryBundle = new BinaryBundle();
                                AndroidUtils.fillDeviceInfo(binaryBundle);
                                if (FooApp.channel != null) {
                                    binaryBundle.putString("channel", FooApp.channel);
                                }
                                BinaryBundle binaryBundle2 = new BinaryBundle();
                                // The usage data goes in as a nested bundle under "userInfo", not
                                // as top-level keys.
                                UsageStatManager.putUserInfo(binaryBundle2);
                                binaryBundle.putObject("userInfo", binaryBundle2);
                                AndroidUtils.notifyTaskStart();
                                binaryBundle.putString("action", "dailyCheck");
                                // Each version is added only when it is known: positive for most,
                                // zero or more for the ad filter and whitelist. A component with
                                // no data sends no key at all instead of a zero.
                                int version = SearchManager.getInstance().getVersion();
                                if (version > 0) {
                                    binaryBundle.putInt("searchEngineVersion", version);
                                }
                                int version2 = AdFilterManager.getVersion();
                                if (version2 >= 0) {
                                    binaryBundle.putInt("adFilterUrlsVersion", version2);
                                }
                                int version3 = AdWhitelistRules.getVersion();
                                if (version3 >= 0) {
                                    binaryBundle.putInt("adWhitelistVersion", version3);
                                }
                                int urlDbVersion = KeywordList.getUrlDbVersion();
                                if (urlDbVersion > 0) {
                                    binaryBundle.putInt("urlDbVersion", urlDbVersion);
                                }
                                int version4 = DemoVideoPlugin.getDemoVersion();
                                if (version4 > 0) {
                                    binaryBundle.putInt("demoAddressVersion", version4);
                                }
                                // The doodle version is sent only while the "enableDoodle"
                                // preference (default true) is on. It reuses the version4
                                // variable, which the products fallback below reads later.
                                if (AppSettings2.getInstance().getBoolean("enableDoodle", true)) {
                                    version4 = DoodleManager.getInstance().getDataVersion();
                                    binaryBundle.putInt("doodleVersion", version4);
                                }
                                binaryBundle.putInt("OCRLangListVersion", OcrLanguages.getInstance().getVersion());
                                if (!isGoogleChannel) {
                                    // For the compression library, a stored preference of zero or
                                    // less falls back to the version NativeUtils reports. It is
                                    // sent only if one of the two is positive.
                                    int intPref2 = AppSettings2.getInstance().getIntPref("zipLibVersion", -1);
                                    if (intPref2 <= 0) {
                                        intPref2 = NativeUtils.getCompressLibVersion();
                                    }
                                    if (intPref2 > 0) {
                                        binaryBundle.putInt("zipLibVersion", intPref2);
                                    }
                                    int intPref3 = AppSettings2.getInstance().getIntPref("ftpLibVersion", 0);
                                    if (intPref3 > 0) {
                                        binaryBundle.putInt("ftpLibVersion", intPref3);
                                    }
                                    int intPref4 = AppSettings2.getInstance().getIntPref("webdavLibVersion", 0);
                                    if (intPref4 > 0) {
                                        binaryBundle.putInt("webdavLibVersion", intPref4);
                                    }
                                    int intPref5 = AppSettings2.getInstance().getIntPref("jpeg_lib_version", 0);
                                    if (intPref5 > 0) {
                                        binaryBundle.putInt("jpeg_lib_version", intPref5);
                                    }
                                    int intPref6 = AppSettings2.getInstance().getIntPref("png_lib_version", 0);
                                    if (intPref6 > 0) {
                                        binaryBundle.putInt("png_lib_version", intPref6);
                                    }
                                    // Unlike the other library versions, the image library version
                                    // is always sent in this branch, whatever its value.
                                    binaryBundle.putInt("img_lib_version", OpenCV.currentVersion());
                                    int urlLibVersion = KeywordList.getUrlLibVersion();
                                    if (urlLibVersion > 0) {
                                        binaryBundle.putInt("urlLibVersion", urlLibVersion);
                                    }
                                }
                                binaryBundle.putString("gdrive_user_agent", AppSettings2.getInstance().getStringPref("gdrive_user_agent", "Mozilla/5.0 Google"));
                                LogUtil.logDebug("ARVItemMoveAnimMgr", "OnlineProductManager.getVersion() " + OnlineProductManager.getVersion());
                                binaryBundle.putInt("onlineProductsVersion2", OnlineProductManager.getVersion());
                                binaryBundle.putInt("chatGPtConfigVersion", AiSession.getChatCount());
                                // A null result or a nonzero status both count as failure and lead
                                // to the code after the success block.
                                HttpUtils.ServerResult postGetJson = HttpUtils.postGetJson(StoragePaths.checkUrl, binaryBundle.toBytes());
                                if (postGetJson != null && postGetJson.status == 0) {
                                    DailyCheck.failCount = 0;
                                    // Storing the start time makes the next automatic check
                                    // eligible 43200 seconds after this one began.
                                    AppSettings2.getInstance().setIntPref("lastDailyCheckTime", currentTimeMillis);
                                    AppSettings2.getInstance().setIntPref("lastDailyCheckFailed", 0);
                                    Map map = postGetJson.json;
                                    if (map != null) {
                                        // Each key is handled on its own, and an absent key leaves
                                        // that component as it is. A value that is not a String
                                        // throws ClassCastException, and the outer handler then
                                        // skips every key after it.
                                        Object obj = map.get("searchEngineCheckRet");
                                        if (obj != null) {
                                            SearchManager.getInstance().saveEngines((String) obj);
                                        }
                                        Object obj2 = map.get("adFilterUrlsCheckRet");
                                        if (obj2 != null) {
                                            AdFilterManager.parseAndSave((String) obj2);
                                        }
                                        Object obj3 = map.get("adWhitelistUrlsCheckRet");
                                        if (obj3 != null) {
                                            AdWhitelistRules.saveToFile((String) obj3);
                                        }
                                        // Only the key's presence matters: the keyword database
                                        // sync is called with the version this request sent, and
                                        // the returned value is not read.
                                        if (map.get("urlDbCheckRet") != null) {
                                            KeywordList.syncKeywordDb(urlDbVersion, false);
                                        }
                                        Object obj4 = map.get("FVVersionCheckRet");
                                        if (obj4 != null) {
                                            try {
                                                // A value that fails to parse is ignored and leaves
                                                // the stored "lastVerCheckResult" unchanged.
                                                int parseInt2 = Integer.parseInt(obj4 + "");
                                                AppSettings2.getInstance().setIntPref("lastVerCheckResult", parseInt2);
                                            } catch (Exception unused) {
                                            }
                                        }
                                        // From here on, an exception ends the remaining updates,
                                        // but the success state saved above is kept.
                                        try {
                                            Object obj5 = map.get("FVUpgradeInfo");
                                            if (obj5 != null) {
                                                try {
                                                    AppSettings2.getInstance().setStringPref("upgradeInfo", (String) obj5);
                                                } catch (Exception unused2) {
                                                }
                                            }
                                            Object obj6 = map.get("demoAddressRet");
                                            if (obj6 != null) {
                                                DemoVideoPlugin.parseDemoConfig((String) obj6, true);
                                            }
                                            Object obj7 = map.get("doodleCfgRet");
                                            if (obj7 != null) {
                                                DoodleManager.getInstance().parseAndApply((String) obj7, true);
                                                // Remote mode is switched on only after a doodle
                                                // configuration has been received and applied.
                                                FVMainUIService.getInstance().setRemoteMode(true);
                                            }
                                            Object obj8 = map.get("userId");
                                            if (obj8 != null) {
                                                try {
                                                    AppSettings2.getInstance().setIntPref("serverUserId", Integer.parseInt(obj8 + ""));
                                                } catch (Exception unused3) {
                                                }
                                            }
                                            Object obj9 = map.get("onlineProductsVersion2");
                                            if (obj9 != null) {
                                                // Keeps the last reported data version when the value is not a number
                                                int i = version4;
                                                try {
                                                    i = Integer.parseInt(obj9 + "");
                                                } catch (Exception unused4) {
                                                }
                                                if (i > 0) {
                                                    OnlineProductManager.downloadProducts(true);
                                                }
                                            }
                                            Object obj10 = map.get("chatGPtConfigVersion");
                                            if (obj10 != null) {
                                                AiSession.setModelName((String) obj10);
                                            }
                                            // For each library, a positive server version starts a
                                            // download and the version is stored after it
                                            // succeeds. The URL library passes a null preference
                                            // key, so its version is never stored here.
                                            DailyCheck.saveLibVersion(map, "zipLibVersion", "zipLib", "zipLibVersion");
                                            DailyCheck.saveLibVersion(map, "ftpLibVersion", "ftpLib", "ftpLibVersion");
                                            DailyCheck.saveLibVersion(map, "webdavLibVersion", "webdavLib", "webdavLibVersion");
                                            DailyCheck.saveLibVersion(map, "jpeg_lib_version", "jpgLib", "jpeg_lib_version");
                                            DailyCheck.saveLibVersion(map, "png_lib_version", "pngLib", "png_lib_version");
                                            DailyCheck.saveLibVersion(map, "img_lib_version", "imgLib", "img_lib_version");
                                            DailyCheck.saveLibVersion(map, "urlLibVersion", "urlLib", null);
                                            Object obj11 = map.get("gdrive_user_agent");
                                            if (obj11 != null) {
                                                AppSettings2.getInstance().setStringPref("gdrive_user_agent", (String) obj11);
                                            }
                                        } catch (Exception unused5) {
                                        }
                                    }
                                    // Returning skips the failure handling; the finally block
                                    // still clears checking and ends the task.
                                    return;
                                }
                                // The start time becomes the failure mark, which blocks automatic
                                // checks for the next 300 seconds and is kept across restarts.
                                DailyCheck.failCount = currentTimeMillis;
                                AppSettings2.getInstance().setIntPref("lastDailyCheckFailed", DailyCheck.failCount);
                                // Clears the notify-sent flag that sendDailyNotify sets.
                                AppSettings2.getInstance().setBooleanPref("lastDailyNotifySent", false);
                                if (force) {
                                    // A forced check that failed pings a fixed link
                                    InputStream inputStream = null;
                                    HttpURLConnection httpURLConnection = null;
                                    try {
                                        // A 10 second connect timeout and a 30 second read timeout
                                        // keep this extra request from holding the thread for
                                        // long.
                                        httpURLConnection = (HttpURLConnection) new URL("https://goo.gl/CW40Xe").openConnection();
                                        httpURLConnection.setConnectTimeout(10000);
                                        httpURLConnection.setReadTimeout(30000);
                                        httpURLConnection.setUseCaches(false);
                                        httpURLConnection.setRequestMethod("GET");
                                        httpURLConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2");
                                        httpURLConnection.connect();
                                        inputStream = httpURLConnection.getInputStream();
                                        byte[] bArr = new byte[1024];
                                        // The body is read in 1024-byte chunks until read returns
                                        // zero or less and is then thrown away; only the completed
                                        // request matters. Errors are only printed, and the stream
                                        // and connection are closed in every case.
                                        while (inputStream.read(bArr) > 0) {
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    } finally {
                                        StreamUtils.closeQuietly(inputStream);
                                        if (httpURLConnection != null) {
                                            httpURLConnection.disconnect();
                                        }
                                    }
                                }
                            } catch (Exception unused6) {
                            }
                        } finally {
                            // This runs on every path, including the early return and exceptions
                            // caught above.
                            DailyCheck.setChecking(false);
                            AndroidUtils.notifyTaskEnd();
                        }
                    }
                };
                thread.start();
                // Runs on the calling thread right after the worker starts, and only when a check
                // was actually started.
                AccountHelper.checkAccountId(AccountHelper.loadAccount(true), true, null);
            }
        }
    }

    /**
     * Loads the value from the preference only while failCount is -1. Once a check or notify has
     * set it, the in-memory value is returned.
     */
    public static int getFailCount() {
        if (failCount == -1) {
            failCount = AppSettings2.getInstance().getIntPref("lastDailyCheckFailed", 0);
        }
        return failCount;
    }

    /**
     * Starts a new thread on each call, with no checking guard, and returns right away. The thread
     * posts a "dailyNotify" action to the same URL as the check.
     */
    public static void sendDailyNotify() {
        AppSettings2.getInstance().getBoolean("lastDailyNotifySent", false);
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    LogUtil.logDebug("ARVItemMoveAnimMgr", "###########trySendDailyNotify enter");
                    // Waits 1.5 seconds on the worker thread before building the request.
                    AndroidUtils.sleepMillis(1500);
                    BinaryBundle binaryBundle = new BinaryBundle();
                    AndroidUtils.fillDeviceInfo(binaryBundle);
                    if (FooApp.channel != null) {
                        binaryBundle.putString("channel", FooApp.channel);
                    }
                    String wifiMacAddress = NetworkUtil.getWifiMacAddress(FooApp.context);
                    // The MAC address is sent only when it is not null and is none of the fixed
                    // values listed.
                    if (wifiMacAddress != null && !wifiMacAddress.equals("00:00:00:00:00:00") && !wifiMacAddress.equals("02:00:00:00:00:00") && !wifiMacAddress.equals("DEFACE")) {
                        binaryBundle.putString("macaddress", wifiMacAddress);
                    }
                    AndroidUtils.notifyTaskStart();
                    binaryBundle.putString("action", "dailyNotify");
                    // A status of 0 clears the failure mark both in memory and in the preference,
                    // so the next runDailyCheck is not held back by the 300-second retry wait.
                    if (HttpUtils.postForStatus(StoragePaths.checkUrl, binaryBundle.toBytes()) == 0) {
                        DailyCheck.failCount = 0;
                        AppSettings2.getInstance().setIntPref("lastDailyCheckFailed", 0);
                    }
                    // Set whether or not the post returned 0. It is skipped only when an exception
                    // leaves the try block first.
                    AppSettings2.getInstance().setBooleanPref("lastDailyNotifySent", true);
                    LogUtil.logDebug("ARVItemMoveAnimMgr", "###########trySendDailyNotify leave");
                } catch (Exception unused) {
                } finally {
                    AndroidUtils.notifyTaskEnd();
                }
            }
        };
        thread.start();
    }
}

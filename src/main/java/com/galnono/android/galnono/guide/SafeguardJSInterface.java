/*
 * Exposes a JavaScript bridge that lets a web page read device facts, check and launch activities,
 * fetch a help-page address from a server and open vendor power or autostart settings screens.
 * Intent building is shared: getIntent turns an action and/or an explicit component into an
 * Intent, isIntentExist resolves it, and the start methods go through
 * startActivityWithoutTryCatch, which throws instead of returning false when nothing can be built.
 * From a non-activity context the launch adds a new-task flag and may also ask the main UI to
 * show. getDeviceInfo, startActivity and startSafeguardSetting catch their own failures and report
 * them as null, false or 0.
 */
package com.galnono.android.galnono.guide;

import app.util2.AndroidVersion;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import androidx.annotation.Keep;

import com.galnono.android.FooApp;
import com.galnono.android.BroadcastIntent;
import com.galnono.android.StoragePaths;
import com.galnono.android.galnono.GalnoNoMainUI;
import com.galnono.android.galnono.fvvideoplayer.R;

import java.util.Locale;

import app.accessibility.PermissionUtils;
import app.util2.AndroidUtils;
import app.util2.PathUtils2;
import app.util2.BinaryBundle;
import app.util2.DeviceUtils;
import app.util2.HttpUtils;
import app.util2.LogUtil;
import app.util2.NetworkUtil;
import app.util2.PackageUtils;
import app.util2.ToastUtils;
import app.util2.TypedMap;

@Keep
public class SafeguardJSInterface {
    /**
     * Decides how activities are started: an Activity starts them directly, any other context goes
     * through AndroidUtils.startIntent with a new-task flag.
     */
    Context context;
    /**
     * The three keys are the only item values startSafeguardSetting acts on; any other item
     * returns 0.
     */
    final String keyLock = "lock";
    final String keyWhiteList = "white_list";
    final String keyAutoLaunch = "auto_launch";

    public SafeguardJSInterface(Context activity) {
        this.context = activity;
    }

    /**
     * Returns null unless there is something to target: a non-empty action, or both a package and
     * a class name. For example (null, "p", null) gives null, because a package without a class is
     * not enough, while ("a", null, null) gives an action-only intent.
     */
    private Intent getIntent(String action, String packageName, String className) {
        Intent intent = null;
        boolean valid = false;
        if (!TextUtils.isEmpty(action)) {
            intent = new BroadcastIntent(action);
            valid = true;
        } else {
            intent = new BroadcastIntent();
        }

        if (!TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(className)) {
            intent.setClassName(packageName, className);
            valid = true;
        }

        // valid is set by either branch, so an intent with both an action and a component is also
        // returned.
        if (valid)
            return intent;
        return null;
    }

    /**
     * Either returns true or throws, so callers that test its result only ever see true; the
     * null-intent case is turned into a NullPointerException so that callers handle it in the same
     * catch as a failed launch.
     */
    private boolean startActivityWithoutTryCatch(String action, String packageName, String className) {
        Intent intent = getIntent(action, packageName, className);
        if (intent == null)
            throw new NullPointerException("intent is null " + action + "---" + packageName + "---" + className);
        if (context instanceof Activity) {
            context.startActivity(intent);
        } else {
            // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a context
            // that is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            AndroidUtils.startIntent(context, intent, null, true);
            // Only when the main UI is enabled and already has an instance is it asked to show;
            // otherwise the launch happens alone.
            if (FooApp.mainUiEnabled && GalnoNoMainUI.getInstance() != null) {
                GalnoNoMainUI.getInstance().requestMainUi(true, true);
            }
        }
        return true;
    }

    @JavascriptInterface
    public String getDeviceInfo(String name) {
        try {
            if ("language".equals(name))
                return Locale.getDefault().getLanguage();
            else if ("brand".equals(name))
                return Build.BRAND;
            else if ("model".equals(name))
                return Build.MODEL;
            else if ("device".equals(name))
                return Build.DEVICE;
            else if ("release".equals(name))
                return Build.VERSION.RELEASE;
            else if ("sdk.version".equals(name))
                return AndroidVersion.getSdkInt() + "";
            else if (name != null && name.startsWith("__.")) {
                // The three-character prefix is stripped before the lookup, so "__.ro.x" reads the
                // system property "ro.x" with no default.
                return DeviceUtils.getSystemProperty(name.substring(3), null);
            }
        } catch (Exception e) {
            LogUtil.logErrorThrowable(SafeguardJSInterface.class.getName(), "getDeviceInfo() -->" + e.getMessage(), e);
        }

        return null;
    }

    @JavascriptInterface
    public int getGalnoNoVersion() {
        // Returns the app's version code as given by AndroidUtils.
        return AndroidUtils.getVersionCode();
    }

    @JavascriptInterface
    public boolean isIntentExist(String action, String packageName, String className) {
        // getIntent's null (no action and no full component) is passed on as is, so the answer for
        // that case comes from PackageUtils.
        return PackageUtils.isIntentResolvable(context, getIntent(action, packageName, className));
    }

    @JavascriptInterface
    public boolean startActivity(String action, String packageName, String className) {
        try {
            // A page starts only what any app may start: this app's own unexported activities are
            // not started for it.
            Intent intent = getIntent(action, packageName, className);
            // An intent that resolves to nothing gives a null target and still goes on to the
            // start attempt; if that attempt throws, the catch below turns it into false.
            ActivityInfo target = intent == null ? null : intent.resolveActivityInfo(context.getPackageManager(), 0);
            if (target != null && !target.exported)
                return false;
            return startActivityWithoutTryCatch(action, packageName, className);
        } catch (Exception e) {
            LogUtil.logErrorThrowable(SafeguardJSInterface.class.getName(), "startActivity() --> " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * The codes returned by startSafeguardSetting and startSafeguardPage; 0 is used alongside them
     * for nothing started.
     */
    final int RET_1 = 1;
    final int RET_2 = 2;

    /**
     * Non-null while a server request is running, which keeps a second request from starting; the
     * worker clears it in its finally block.
     */
    private Thread mGetUrlThread = null;

    @JavascriptInterface
    public int startSafeguardPage() {
        // The method returns 1 on every path: when a request starts, when one is already running,
        // when offline, and when the main UI is off or absent.
        if (FooApp.mainUiEnabled && GalnoNoMainUI.getInstance() != null) {
            if (NetworkUtil.isNetworkConnected(context)) {
                // A repeated call during a running request is ignored rather than queued.
                if (mGetUrlThread != null)
                    return RET_1;

                mGetUrlThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BinaryBundle binaryBundle = new BinaryBundle();
                            AndroidUtils.fillDeviceInfo(binaryBundle);
                            binaryBundle.putString("action", "getsafeguardurl");
                            binaryBundle.putString("device", Build.DEVICE);
                            binaryBundle.putString("model", Build.MODEL);
                            binaryBundle.putString("manufacturer", Build.MANUFACTURER);
                            binaryBundle.putString("brand", Build.BRAND);
                            binaryBundle.putString("lang", Locale.getDefault().getLanguage());
                            // The device details are sent as a binary bundle and the reply body is
                            // taken as the page address; a null reply opens nothing.
                            String url = HttpUtils.postForString(StoragePaths.checkUrl, binaryBundle.toBytes());
                            if (url != null) {
                                // The address is handed to FooApp.mainHandler so the web plugin is
                                // opened from that handler's thread rather than from this worker.
                                FooApp.mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        TypedMap map = new TypedMap();
                                        map.putValue("url", url);
                                        map.putValue("web_is_faq", true);
                                        // The main UI instance is read again here because it may
                                        // have gone away while the request ran.
                                        GalnoNoMainUI mainUi = GalnoNoMainUI.getInstance();
                                        if (mainUi != null)
                                            mainUi.openPlugin("web", map);
                                    }
                                });
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // Cleared in finally so that a failed or empty request still lets the
                            // next call start a new one.
                            mGetUrlThread = null;
                        }
                    }
                });
                mGetUrlThread.start();
            } else
                ToastUtils.show(R.string.network_error, Toast.LENGTH_LONG);
        }
        return RET_1;
    }

    @JavascriptInterface
    public int startSafeguardSetting(String item) {
        if (keyLock.equals(item)) {
            if (DeviceUtils.isMiui()) {

                try {
                    // Because the helper returns true or throws, this yields 1 on success; a throw
                    // is logged and falls through to the final 0.
                    return startActivityWithoutTryCatch("miui.intent.action.OPTIMIZE_MANAGE", null, null) ? 1 : 0;
                } catch (Exception e) {
                    LogUtil.logErrorThrowable(SafeguardJSInterface.class.getName(), e.getMessage(), e);
                }

            }
        } else if (keyWhiteList.equals(item)) {
            if (DeviceUtils.isOnePlus()) {
                // Below API 26 this vendor gets no screen for the white list and the method
                // returns 0.
                if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.O) {
                    try {
                        return startActivityWithoutTryCatch("com.android.settings.action.BACKGROUND_OPTIMIZE", null, null) ? 1 : 0;
                    } catch (Exception e) {
                        LogUtil.logErrorThrowable(SafeguardJSInterface.class.getName(), e.getMessage(), e);
                    }
                }
            } else if (DeviceUtils.isSamsung()) {
                try {
                    // This launch reports 2, not 1, on success.
                    return startActivityWithoutTryCatch("com.samsung.android.sm.ACTION_BATTERY", null, null) ? RET_2 : 0;
                } catch (Exception e) {
                    LogUtil.logErrorThrowable(SafeguardJSInterface.class.getName(), e.getMessage(), e);
                }
            }
        } else if (keyAutoLaunch.equals(item)) {
            if (DeviceUtils.isSamsung()) {
                // samsung
                boolean ok = false;
                // Each fallback below is tried only when the previous one threw, so at most one
                // screen is opened.
                try {
                    startActivityWithoutTryCatch("com.samsung.android.sm.ACTION_AUTO_RUN", null, null);
                    ok = true;
                } catch (Exception e) {
                    LogUtil.logErrorThrowable(SafeguardJSInterface.class.getName(), e.getMessage(), e);
                }

                if (!ok) {
                    try {
                        startActivityWithoutTryCatch(null, "com.samsung.android.sm", "com.samsung.android.sm.app.dashboard.SmartManagerDashBoardActivity");
                        ok = true;
                    } catch (Exception e) {
                        LogUtil.logErrorThrowable(SafeguardJSInterface.class.getName(), e.getMessage(), e);
                    }
                }
                if (!ok) {
                    try {
                        startActivityWithoutTryCatch("android.intent.action.MAIN", "com.samsung.android.sm_cn", "com.samsung.android.sm.ui.cstyleboard.SmartManagerDashBoardActivity");
                        ok = true;
                        // A success on this last fallback returns 2 at once; success on either
                        // earlier attempt reaches the 1 below.
                        return RET_2;
                    } catch (Exception e) {
                        LogUtil.logErrorThrowable(SafeguardJSInterface.class.getName(), e.getMessage(), e);
                    }
                }

                return ok ? RET_1 : 0;
            } else if (DeviceUtils.isHuawei()) {
                // huawei
                boolean ok = false;
                try {
                    startActivityWithoutTryCatch(null, "com.huawei.systemmanager", "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity");
                    ok = true;
                } catch (Exception e) {
                    LogUtil.logErrorThrowable(SafeguardJSInterface.class.getName(), e.getMessage(), e);
                }

                // The second component is tried only if the first one threw.
                if (!ok)
                    try {
                        startActivityWithoutTryCatch(null, "com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity");
                        ok = true;
                    } catch (Exception e) {
                        LogUtil.logErrorThrowable(SafeguardJSInterface.class.getName(), e.getMessage(), e);
                    }

                // For example, first attempt throws and second succeeds: ok is true and the result
                // is 1.
                return ok ? RET_1 : 0;
            } else if (DeviceUtils.isFlyme()) {
                // flyme
                try {
                    return startActivityWithoutTryCatch(null, "com.meizu.safe", "com.meizu.safe.permission.SmartBGActivity") ? RET_1 : 0;
                } catch (Exception e) {
                    LogUtil.logErrorThrowable(SafeguardJSInterface.class.getName(), e.getMessage(), e);
                }
            } else if (DeviceUtils.isOnePlus()) {
                // oneplus
                boolean ok = false;
                try {
                    startActivityWithoutTryCatch("com.oneplus.security.action.AUTORUN", null, null);
                    ok = true;
                } catch (Exception e) {
                    LogUtil.logErrorThrowable(SafeguardJSInterface.class.getName(), e.getMessage(), e);
                }

                // Unlike the fallback chains, this second action is tried whether or not the first
                // succeeded, so both screens may open; ok is true if either did.
                try {
                    startActivityWithoutTryCatch("com.oneplus.security.action.CHAIN_LAUNCH", null, null);
                    ok = true;
                } catch (Exception e) {
                    LogUtil.logErrorThrowable(SafeguardJSInterface.class.getName(), e.getMessage(), e);
                }

                return ok ? RET_1 : 0;
            } else if (DeviceUtils.isOppo()) {
                // oppo
                boolean ok = false;
                try {
                    startActivityWithoutTryCatch(null, "com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity");
                    ok = true;
                } catch (Exception e) {
                    LogUtil.logErrorThrowable(SafeguardJSInterface.class.getName(), e.getMessage(), e);
                }

                if (!ok) {
                    try {
                        startActivityWithoutTryCatch(null, "com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity");
                        ok = true;
                    } catch (Exception e) {
                        LogUtil.logErrorThrowable(SafeguardJSInterface.class.getName(), e.getMessage(), e);
                    }
                }

                if (!ok) {
                    try {
                        // This action-only last resort returns 2 when it succeeds.
                        startActivityWithoutTryCatch("com.oppo.safe.permission.PermissionTopActivity", null, null);
                        ok = true;
                        return RET_2;
                    } catch (Exception e) {
                        LogUtil.logErrorThrowable(SafeguardJSInterface.class.getName(), e.getMessage(), e);
                    }
                }

                return ok ? RET_1 : 0;
            } else if (DeviceUtils.isMiui()) {
                // Xiaomi
                try {
                    // A single component with no fallback; a throw is logged and ends in the 0
                    // below.
                    return startActivityWithoutTryCatch(null, "com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity") ? RET_1 : 0;
                } catch (Exception e) {
                    LogUtil.logErrorThrowable(SafeguardJSInterface.class.getName(), e.getMessage(), e);
                }
            }
        }
        // Reached for an unknown item, an unmatched vendor, or a branch whose attempts all threw
        // without returning.
        return 0;
    }

    @JavascriptInterface
    public void toast(String s) {
        // With overlay permission the message goes through ToastUtils; without it a plain Toast is
        // shown on this bridge's context.
        if (PermissionUtils.canDrawOverlay(context))
            ToastUtils.show(s, Toast.LENGTH_LONG);
        else
            Toast.makeText(context, s, Toast.LENGTH_LONG).show();
    }
}

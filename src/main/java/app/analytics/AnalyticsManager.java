/*
 * Lazily builds one shared analytics dispatcher that forwards events and lifecycle calls to a
 * backend proxy. setConfig or setConfigWithKey must run before the first getInstance, because the
 * constructor passes those static fields to the FirebaseProxy it builds by reflection. If that
 * construction throws, a DummyAnalyticsProxy is used, so proxy is non-null once construction ends.
 * setActivity can supply a missing context later by rebuilding the singleton.
 */
package app.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.galnono.analytics.FirebaseProxy;
import com.galnono.AdLog;

import java.lang.reflect.Constructor;

public class AnalyticsManager implements AnalyticsProxy {
    private static Context appContext;
    private static boolean debugEnabled;
    private static String appKey;

    private static AnalyticsManager instance;
    private AnalyticsProxy proxy;

    private AnalyticsManager() {
        try {
            // The constructor is looked up by exact parameter types; debugEnabled is autoboxed to
            // Boolean when passed to newInstance, which matches the Boolean.class signature.
            Constructor<FirebaseProxy> c = FirebaseProxy.class.getDeclaredConstructor(Context.class, Boolean.class, String.class);
            // Allows the constructor to be invoked even when it is not public.
            c.setAccessible(true);
            proxy = c.newInstance(appContext, debugEnabled, appKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Checked whether reflection failed or not, so the fallback only replaces a missing proxy.
        if (proxy == null) {
            proxy = new DummyAnalyticsProxy(appContext);
        }
    }

    public static AnalyticsManager getInstance() {
        // Only logs: construction still goes ahead, and a null context is passed on to the proxy.
        if (appContext == null) {
            AdLog.logErrorAlways("AnalyticsManager", "must call init first");
        }

        if (instance == null) {
            instance = new AnalyticsManager();
        }
        return instance;
    }

    public static void setConfig(Context context, boolean debugEnabled) {
        AnalyticsManager.appContext = context;
        AnalyticsManager.debugEnabled = debugEnabled;
    }

    public static void setConfigWithKey(Context context, boolean debugEnabled, String appkey) {
        AnalyticsManager.appContext = context;
        AnalyticsManager.debugEnabled = debugEnabled;
        AnalyticsManager.appKey = appkey;
    }

    /**
     * Drops the singleton and builds a new one, so the context now set reaches a fresh proxy.
     */
    private static void reset() {
        instance = null;
        getInstance();
    }

    @Override
    public void logEvent(String event, Bundle bundle) {
        if (proxy != null) {
            proxy.logEvent(event, bundle);
        }
    }

    @Override
    public void onPause() {
        if (proxy != null) {
            proxy.onPause();
        }
    }

    @Override
    public void onResume() {
        if (proxy != null) {
            proxy.onResume();
        }
    }

    @Override
    public void setActivity(Activity activity) {
        // Runs only while no context is configured. It takes the activity's application context,
        // rebuilds the singleton, moves the new instance's proxy into this object and makes this
        // object the singleton again, so references already handed out keep working.
        if (appContext == null && activity != null) {
            appContext = activity.getApplicationContext();
            reset();
            proxy = instance.proxy;
            instance = this;
        }
        if (proxy != null) {
            proxy.setActivity(activity);
        }
    }
}

/*
 * Forwards analytics calls to Baidu's StatService: the constructor sets debug mode, channel and a
 * timed send strategy, logEvent reports named events, and onPause/onResume report the activity
 * stored by setActivity, which must be called first.
 */
package com.galnono.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.baidu.mobstat.SendStrategyEnum;
import com.baidu.mobstat.StatService;
import com.galnono.AdLog;

import app.analytics.AnalyticsProxy;

public class BaiduProxy implements AnalyticsProxy {

    private Context context;
    private Activity activity;
    private boolean debugOn;

    /**
     * debugOn is unboxed into the field, so a null argument throws NullPointerException.
     */
    public BaiduProxy(Context context, Boolean debugOn, String channel) {
        super();
        this.context = context;
        this.debugOn = debugOn;
        StatService.setDebugOn(debugOn);
        StatService.setAppChannel(context, channel, true);
        StatService.setSendLogStrategy(context, SendStrategyEnum.SET_TIME_INTERVAL, 5);
    }

    @Override
    public void logEvent(String eventName, Bundle pars) {
        AdLog.debug("BaiduProxy", "logEvent " + eventName + ", bundle " + pars);
        // In debug mode events are only logged locally; otherwise a non-null name is sent as both
        // id and label, and the bundle is never sent.
        if (eventName != null && !debugOn) {
            StatService.onEvent(context, eventName, eventName);
        }
    }


    @Override
    public void setActivity(Activity activity) {
        this.activity = activity;

    }

    @Override
    public void onPause() {
        // Without a prior setActivity this lifecycle call is silently dropped.
        if (activity == null) {
            return;
        }
        StatService.onPause(activity);
        AdLog.debug("BaiduProxy", "onPause " + activity);
    }

    @Override
    public void onResume() {
        if (activity == null) {
            return;
        }
        StatService.onResume(activity);
        AdLog.debug("BaiduProxy", "onResume " + activity);
    }
}

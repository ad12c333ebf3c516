package com.galnono.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.galnono.AdLog;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.analytics.AnalyticsProxy;

public class FirebaseProxy implements AnalyticsProxy {

    public FirebaseAnalytics mFirebaseAnalytics;
    /**
     * When b is true, events are logged locally but never sent to Firebase.
     */
    public FirebaseProxy(Context context, Boolean b, String adId) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        suppressed = b;
    }

    private boolean suppressed = false;

    @Override
    public void setActivity(Activity act) {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void logEvent(String name, Bundle param) {
        // Logging runs before the null and suppression checks, so suppressed events still appear
        // here.
        AdLog.logError("FirebaseProxy", "logEvent " + name + ", bundle " + param);
        if (name == null || suppressed) return;
        mFirebaseAnalytics.logEvent(name, param);
    }

}

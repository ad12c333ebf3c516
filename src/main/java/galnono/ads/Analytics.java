/*
 * Analytics reporter on BaseAnalytics with a lazily created shared instance and the product prefix
 * Nimbus.
 */
package galnono.ads;

import app.util2.AndroidVersion;
import android.os.Build;
import android.os.Bundle;

import app.analytics.BaseAnalytics;
import app.util2.PathUtils2;

public class Analytics extends BaseAnalytics {
    private static Analytics instance = null;

    public Analytics() {
        super();
    }

    public static Analytics getInstance() {
        if(instance == null)
            instance = new Analytics();
        return instance;
    }

    @Override
    protected String getProductPrefix() {
        return "Nimbus";
    }

    @Override
    public void logEvent2(String action, Bundle param) {
        try {
            // Forwards events only on API level 19 (KITKAT) and above; any exception is printed
            // and does not reach the caller.
            if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.KITKAT)
                super.logEvent2(action, param);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}

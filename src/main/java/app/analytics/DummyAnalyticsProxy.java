/*
 * Fallback backend that sends nothing: each call only writes a debug log line, and the constructor
 * ignores its context.
 */
package app.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.galnono.AdLog;

public class DummyAnalyticsProxy implements AnalyticsProxy {
    public DummyAnalyticsProxy(Context context) {

    }

    @Override
    public void logEvent(String event, Bundle bundle) {
        // Only the event name is logged; the bundle is not used.
        AdLog.debug("AnalyticsDummyProxy", "logEvent " + event);
    }

    @Override
    public void onPause() {
        AdLog.debug("AnalyticsDummyProxy", "onPause");
    }

    @Override
    public void onResume() {
        AdLog.debug("AnalyticsDummyProxy", "onResume");
    }

    @Override
    public void setActivity(Activity activity) {
        AdLog.debug("AnalyticsDummyProxy", "setActivity");
    }
}

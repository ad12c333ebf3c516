/*
 * Base for product analytics that log through the shared AnalyticsManager. init or initWithKey
 * configures the manager and sets the static testMode. Both should run before any subclass is
 * constructed, because each instance fetches the manager singleton in its field initializer.
 * logEvent2 logs the event locally, may prefix it, and drops it in test mode.
 */
package app.analytics;

import android.content.Context;
import android.os.Bundle;

import admanager.AdManager2;

import com.galnono.AdLog;

public abstract class BaseAnalytics {
    protected static boolean testMode = false;
    private String productPrefix;

    protected abstract String getProductPrefix();

    /**
     * Evaluated on every construction, so the first instance creates the manager from whatever
     * configuration exists at that moment.
     */
    private AnalyticsManager proxy = AnalyticsManager.getInstance();

    public static void init(Context context, boolean debugEnabled) {
        AnalyticsManager.setConfig(context, debugEnabled);
        testMode = debugEnabled;
    }

    public static void initWithKey(Context context, boolean debugEnabled, String appKey) {
        AnalyticsManager.setConfigWithKey(context, debugEnabled, appKey);
        testMode = debugEnabled;
    }

    protected BaseAnalytics() {
    }

    public void logEvent2(String event, Bundle bundle) {
        if (bundle == null) {
            AdLog.logError("AbsProductBaseAnalytics", "log event " + event);
        } else {
            AdLog.logError("AbsProductBaseAnalytics", "log event " + event + ", bundle " + bundle.toString());
        }

        // The prefix is applied only while an interstitial is ready; for example, prefix "shop"
        // and event "open" become "shop_open".
        if (AdManager2.getInstance().isInterstitialReady()) {
            // The prefix is fetched once and cached, and an underscore is appended if it does not
            // already end with one.
            if (productPrefix == null) {
                productPrefix = getProductPrefix();
                if (!productPrefix.endsWith("_")) {
                    productPrefix += "_";
                }
            }
            if (productPrefix != null)
                event = productPrefix + event;
            AdLog.logError("AbsProductBaseAnalytics", "fix log event " + event);
        }
        // In test mode the event is logged locally but never forwarded to the proxy.
        if (testMode) {
            AdLog.logError("AbsProductBaseAnalytics", "Warning: test log not to be sent!!!!!");
            return;
        }
        proxy.logEvent(event, bundle);
    }
}

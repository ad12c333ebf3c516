/*
 * Contract for analytics backends: event logging, pause and resume hooks, and the current
 * activity.
 */
package app.analytics;

import android.app.Activity;
import android.os.Bundle;

public interface AnalyticsProxy {
    void logEvent(String event, Bundle bundle);

    void onPause();

    void onResume();

    void setActivity(Activity activity);
}

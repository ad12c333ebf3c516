/*
 * Completion handler for a remote config fetch started by FirebaseConfig.fetch. On success it
 * activates the fetched values and, once activation finishes, passes that outcome to
 * FirebaseConfig.updateConfig. On failure it calls updateConfig(false) directly. It works through
 * the owning config's remoteConfig field.
 */
package com.galnono.config;

import com.galnono.AdLog;
import com.galnono.AdPreference;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import app.analytics.AnalyticsManager;

class FetchListener implements OnCompleteListener {
    final FirebaseConfig config;

    FetchListener(FirebaseConfig config) {
        this.config = config;
    }

    @Override
    public void onComplete(Task task) {
        try {
            AdLog.logError("FirebaseConfig", "fetch remote config onComplete");
            if (task.isSuccessful()) {
                Task<Boolean> r = config.remoteConfig.activate();
                if (r != null) {
                    r.addOnCompleteListener(task1 -> {
                        AdLog.logError("FirebaseConfig", "activate remote config complete");
                        // Listeners and ad settings are refreshed only after activation finishes,
                        // so they read the newly active values rather than the previous ones.
                        config.updateConfig(task1.isSuccessful());
                    });
                }
                // The log, stored fetch time and analytics event below run as soon as activation
                // has been started, not after it completes.
                AdLog.logError("FirebaseConfig", "fetch remote config succeed");
                // fetch() compares against this stored time, and it is written only after a
                // successful fetch.
                AdPreference.getInstance().setRemoteFetchTime(System.currentTimeMillis());
                AnalyticsManager.getInstance().logEvent("admodule_config_fetch", null);
            } else {
                // A failed fetch still runs updateConfig, which re-applies the values that are
                // currently active.
                config.updateConfig(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

/*
 * Turns close-system-dialogs broadcasts, delivered through FooActionReceiver under key 9, into
 * callbacks on one listener. A "homekey" reason calls onHomeKey and "recentapps" calls
 * onRecentApps. "lock" and "assist" are matched but do nothing. Events arriving while no listener
 * is set are dropped.
 */
package com.galnono.android.galnono;

import android.content.Context;
import android.content.Intent;

import callback.ReceiverCallback;

import com.galnono.android.FooActionReceiver;

public class HomeKeyMonitor {
    private HomeKeyListener listener;
    /**
     * One receiver instance is kept for the monitor's lifetime, so unregister removes the same
     * object that register added.
     */
    private HomeKeyReceiver receiver = new HomeKeyReceiver();

    class HomeKeyReceiver implements ReceiverCallback {
        private final String reasonKey = "reason";
        private final String recentAppsReason = "recentapps";
        private final String homeKeyReason = "homekey";
        private final String lockReason = "lock";
        private final String assistReason = "assist";

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                // The reason extra may be absent. Each comparison is called on the constant, so a
                // null reason matches no branch.
                String reason = intent.getStringExtra(reasonKey);
                if (homeKeyReason.equals(reason)) {
                    if (listener != null) {
                        listener.onHomeKey();
                    }
                } else if (recentAppsReason.equals(reason)) {
                    if (listener != null) {
                        listener.onRecentApps();
                    }
                } else if (lockReason.equals(reason)) {
                } else if (assistReason.equals(reason)) {
                }
            }
        }
    }

    public void setListener(HomeKeyListener x) {
        // Replaces any earlier listener. Passing null silences callbacks without unregistering.
        listener = x;
    }

    public interface HomeKeyListener {
        void onHomeKey();

        void onRecentApps();
    }

    public void register() {
        FooActionReceiver.addListener(9, receiver);
    }

    public void unregister() {
        FooActionReceiver.removeListener(9, receiver);
    }
}

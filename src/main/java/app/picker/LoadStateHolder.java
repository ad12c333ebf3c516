/*
 * Lazily created singleton that tracks whether an ad refresh was requested and has since been
 * reported ready. requestRefresh does nothing while ads are disabled; otherwise it clears ready
 * and asks the ad gate. markReady sets ready only after such a request.
 */
package app.picker;

import com.galnono.android.FooApp;

import galnono.ads.AdGate;

public class LoadStateHolder {
    private static LoadStateHolder instance;
    private boolean requested = false;
    private boolean ready = false;

    private LoadStateHolder() {
    }

    public static LoadStateHolder getInstance() {
        if (instance == null) {
            instance = new LoadStateHolder();
        }
        return instance;
    }

    public boolean isReady() {
        return ready;
    }

    public void markReady() {
        // 只有在 requestRefresh 被调用过后，markReady 才能真正把 ready 改为 true
        if (requested) {
            ready = true;
        }
    }

    public void requestRefresh() {
        if (!FooApp.adsEnabled)
            return;
        // Marks the request before the ad gate call, so a markReady that arrives afterwards can
        // take effect.
        requested = true;
        ready = false;
        AdGate adGate = FooApp.adGate;
        if (adGate != null) {
            adGate.hasAdFor(1, 5);
        }
    }
}

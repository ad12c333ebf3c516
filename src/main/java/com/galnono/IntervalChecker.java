/*
 * Enforces a minimum time between shows for each entrance. Last-show times are kept only in
 * memory, are set by recordShow, and are compared by canShow against the interval from
 * AdPreference, so they are lost when the process restarts.
 */
package com.galnono;

import java.util.HashMap;

public class IntervalChecker {
    private static IntervalChecker instance;
    /**
     * Maps the key from buildKey to the System.currentTimeMillis() value of the last recorded
     * show.
     */
    private HashMap lastShownTimes = new HashMap<String, Long>();

    public static IntervalChecker getInstance() {
        if (instance == null) {
            instance = new IntervalChecker();
        }
        return instance;
    }


    /**
     * The type is left out of the key, so all types of one entrance share one last-show time,
     * while getInterval still looks up the interval per type.
     */
    private String buildKey(int type, int entrance) {
        return "_" + entrance;
    }

    public boolean canShow(int type, int entrance) {
        AdLog.logError("AdIntervalChecker", "canShowNowtype  " + type + ", entrance +" + entrance);
        String string;
        try {
            string = buildKey(type, entrance);
            // An entrance never recorded since start-up may show at once.
            if (!lastShownTimes.containsKey(string)) {
                return true;
            }
            long lastTime = (Long) this.lastShownTimes.get(string);
            long interval = AdPreference.getInstance().getInterval(type, entrance);
            long now = System.currentTimeMillis();
            // The difference must be strictly greater. With interval 200 and a show at t=1000, a
            // check at 1150 fails and one at 1201 passes.
            if (now - lastTime > interval) {
                return true;
            }
            AdLog.logError("AdIntervalChecker", "canShowNow block interval " + interval + ", lastTime " + lastTime + ", now " + System.currentTimeMillis());
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            // Any error lets the show go ahead.
            return true;
        }
    }

    public void recordShow(int type, int entrance) {
        try {
            long interval = AdPreference.getInstance().getInterval(type, entrance);
            // A zero or negative interval records nothing, so that call never starts a new wait.
            if (interval > 0) {
                AdLog.logError("AdIntervalChecker", "record onShowAd " + type + ", " + entrance + ", " + interval);
                lastShownTimes.put(buildKey(type, entrance), System.currentTimeMillis());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

/*
 * Applies a per-entrance daily show limit, using the count, maximum and timestamp that
 * AdPreference stores. canShow only reads the count and resets it on a new day; it never
 * increments it.
 */
package com.galnono;

public class DailyMaxChecker {
    private static DailyMaxChecker instance;

    public static DailyMaxChecker getInstance() {
        if (instance == null) {
            instance = new DailyMaxChecker();
        }
        return instance;
    }

    public boolean canShow(int entrance) {
        boolean isSameDay;
        long max;
        boolean isAllowed;
        // An entrance with no stored maximum is never limited.
        if (!AdPreference.getInstance().hasDailyMax(entrance)) {
            return true;
        } else {
            long now = System.currentTimeMillis();
            isSameDay = AdUtils.isSameDay(now, AdPreference.getInstance().getDailyTimestamp(entrance));
            max = AdPreference.getInstance().getDailyMax(entrance);
            isAllowed = AdPreference.getInstance().getDailyCount(entrance) < max;
            AdLog.logError("AdDailyMaxChecker", "addailymax canShow isSameDay" + isSameDay + ", isAllowed" + isAllowed + ", count" + AdPreference.getInstance().getDailyCount(entrance) + ", max " + AdPreference.getInstance().getDailyMax(entrance));
            // Passes when max > 0 and either the day has changed or count < max. For example, with
            // max 3 and count 3 it fails on the same day; on the next day the count is reset to 0
            // and it passes. A maximum of zero or less always fails.
            if (max > 0 && ((isSameDay && isAllowed) || !isSameDay)) {
                if (!isSameDay) {
                    AdPreference.getInstance().setDailyCount(entrance, 0);
                    AdPreference.getInstance().setDailyTimestamp(entrance, now);
                }
                return true;
            } else {
                AdLog.logError("AdDailyMaxChecker", "canShow not allowed");
                return false;
            }
        }
    }
}

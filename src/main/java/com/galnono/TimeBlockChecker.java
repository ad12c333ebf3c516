/*
 * Decides whether an ad may show for a type and entrance by checking, in order, the stored
 * playing-time block, the cold-start block, the global remaining block time, the show interval and
 * the daily maximum. The first check that fails stops the rest and returns false.
 */
package com.galnono;

import admanager.AdManager2;

import java.util.HashMap;

public class TimeBlockChecker {
    private static TimeBlockChecker instance;
    private HashMap cache = new HashMap<String, Long>();

    public static TimeBlockChecker getInstance() {
        if (instance == null) {
            instance = new TimeBlockChecker();
        }
        return instance;
    }


    public boolean canShow(int type, int entrance) {
        try {
            long playBlockTime = AdPreference.getInstance().getPlayingBlock(type, entrance);
            // A stored value of -1 (unset) is below any non-negative foreground time, so an unset
            // block never stops a show.
            if (AdManager2.getInstance().getTotalForegroundTime() < playBlockTime) {
                AdLog.logError("AdUnitTimeBlockChecker", "canShowNow playBlock: playTime " + AdManager2.getInstance().getTotalForegroundTime() + ", playBlockTime " + playBlockTime);
                return false;
            }

            long coldBlockTime = AdPreference.getInstance().getColdStartBlock(type, entrance);
            if (AdManager2.getInstance().getTimeSinceColdStart() < coldBlockTime) {
                AdLog.logError("AdUnitTimeBlockChecker", "canShowNow coldBlock: coldStartTime " + AdManager2.getInstance().getTimeSinceColdStart() + ", coldBlockTime time " + coldBlockTime);
                return false;
            }

            // The global remaining block time is checked only when the entrance has neither a
            // playing block nor a cold-start block.
            if (playBlockTime < 0 && coldBlockTime < 0) {
                long totalBlockTimeMillis = AdManager2.getInstance().getRemainingBlockTime();
                if (totalBlockTimeMillis > 0) {
                    AdLog.logError("AdUnitTimeBlockChecker", "canShowNow TotalPlayTimeBlock:  " + totalBlockTimeMillis);
                    return false;
                }
            }

            // Because && short-circuits, DailyMaxChecker.canShow, which may reset the daily count
            // on a new day, runs only when the interval check passes.
            return IntervalChecker.getInstance().canShow(type, entrance) &&
                    DailyMaxChecker.getInstance().canShow(entrance);
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception allows the show.
            return true;
        }
    }
}

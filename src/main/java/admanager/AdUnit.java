package admanager;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;

import callback.AdCallback;

import com.galnono.AdPreference;

/**
 * One ad held by an AdLoader (its ads and pendingAds lists). No ad network is linked, so no class
 * implements it and the lists stay empty.
 */
public interface AdUnit {
    boolean isEnabled();

    boolean isReady();

    void preload();

    boolean show(Activity activity, ViewGroup container, int type, int place, boolean byManual);

    void onPause();

    void onResume();

    void onActivityEvent(Activity activity, int event);

    void setCallback(AdCallback callback);

    void release();

    /** Adds this ad's daily click counts, kept in prefs, to the daily report. */
    void putDailyInfo(AdPreference prefs, Bundle report);

    /** Drops the daily counts putDailyInfo reported, once the report is sent. */
    void clearDailyInfo(AdPreference prefs);
}

package admanager;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import adevent.AdCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Each list is also used as its own lock: ads guards ads, and pendingAds guards pendingAds.
 */
public abstract class AdLoader {
    protected AdCallback callback;
    protected List ads = new ArrayList();
    protected List pendingAds = new ArrayList();

    /**
     * The context is ignored; this always returns a NoOpAdLoader.
     */
    public static AdLoader create(Context context) {
        return new NoOpAdLoader(); 
    }

    public abstract void loadAd(String adId, boolean pending);

    /**
     * Returns the backing list itself, not a copy. The lock only covers reading the reference, so
     * callers must hold ads while they iterate.
     */
    public List getAds() {
        synchronized (ads) {
            return ads;
        }
    }

    /**
     * Both arguments are ignored and the whole ads list is returned.
     */
    public List getAdsForRequest(int adAspectRatio, int flags) {
        synchronized (ads) {
            return ads;
        }
    }

    /**
     * With no pending ads, returns false.
     */
    public boolean canShowPending() {
        synchronized (pendingAds) {
            for (Object ad : pendingAds) {
                // Any element present ends in a NullPointerException
                android.support.v4.media.a_2.a(ad);
                throw null;
            }
        }
        return false;
    }

    /**
     * Calls getAdsForRequest while holding ads. Java monitors are reentrant, so the nested lock on
     * the same list does not block.
     */
    public boolean hasAdsFor(int adAspectRatio, int flags) {
        synchronized (ads) {
            for (Object ad : getAdsForRequest(adAspectRatio, flags)) {
                // Any element present ends in a NullPointerException
                android.support.v4.media.a_2.a(ad);
                throw null;
            }
        }
        return false;
    }

    public boolean hasPendingAds() {
        synchronized (pendingAds) {
            for (Object ad : pendingAds) {
                // Any element present ends in a NullPointerException
                android.support.v4.media.a_2.a(ad);
                throw null;
            }
        }
        return false;
    }

    public void showAdsFor(int adAspectRatio, int flags) {
        synchronized (ads) {
            for (Object ad : getAdsForRequest(adAspectRatio, flags)) {
                // Any element present ends in a NullPointerException
                android.support.v4.media.a_2.a(ad);
                throw null;
            }
        }
    }

    public void show() {
        synchronized (ads) {
            for (Object ad : ads) {
                // Any element present ends in a NullPointerException
                android.support.v4.media.a_2.a(ad);
                throw null;
            }
        }
    }

    public void pause() {
        synchronized (ads) {
            for (Object ad : ads) {
                // Any element present ends in a NullPointerException
                android.support.v4.media.a_2.a(ad);
                throw null;
            }
        }
    }

    public void resume() {
        synchronized (ads) {
            for (Object ad : ads) {
                // Any element present ends in a NullPointerException
                android.support.v4.media.a_2.a(ad);
                throw null;
            }
        }
    }

    public void handleActivityEvent(Activity activity, int event) {
        synchronized (ads) {
            for (Object ad : ads) {
                // Any element present ends in a NullPointerException
                android.support.v4.media.a_2.a(ad);
                throw null;
            }
        }
    }

    /**
     * The callback is stored under the ads lock before the list is walked.
     */
    public void setCallback(AdCallback adCallback) {
        synchronized (ads) {
            callback = adCallback;
            for (Object ad : ads) {
                // Any element present ends in a NullPointerException
                android.support.v4.media.a_2.a(ad);
                throw null;
            }
        }
    }

    /**
     * The first two ints are forwarded positionally as getAdsForRequest's aspect ratio and flags.
     */
    public boolean showAd(Activity activity, ViewGroup container, int country, int adspot, boolean pending) {
        return showAdFrom(getAdsForRequest(country, adspot), activity, container, country, adspot, pending);
    }

    /**
     * Locks ads even when given some other list. Returns false when the list is empty.
     */
    public boolean showAdFrom(List list, Activity activity, ViewGroup container, int country, int adspot, boolean pending) {
        synchronized (ads) {
            for (Object ad : list) {
                // Any element present ends in a NullPointerException
                android.support.v4.media.a_2.a(ad);
                throw null;
            }
        }
        return false;
    }
}

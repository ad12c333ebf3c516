/*
 * Holds a set of ad units and fans lifecycle, preload, callback and show calls out to them.
 * Elements of ads and pendingAds are raw objects that are cast to AdUnit on use, and each list
 * serves as its own lock while it is iterated. The readiness, preload and show paths all read the
 * list returned by getAdsForRequest, so a subclass that overrides it changes which units those
 * paths see. Only loadAd is abstract, and the create factory returns the subclass that leaves it
 * empty.
 */
package admanager;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import callback.AdCallback;

import java.util.ArrayList;
import java.util.List;

public abstract class AdLoader {
    protected AdCallback callback;
    /**
     * Every method below casts each element to AdUnit, so any other object in this list makes
     * those methods throw ClassCastException.
     */
    protected List ads = new ArrayList();
    /**
     * Guarded by its own monitor rather than ads. Only isEnabled and hasReadyAd read it.
     */
    protected List pendingAds = new ArrayList();

    /**
     * The context argument is not used, and each call builds a new NoOpAdLoader.
     */
    public static AdLoader create(Context context) {
        return new NoOpAdLoader(); 
    }

    public abstract void loadAd(String adId, boolean pending);

    public List getAds() {
        synchronized (ads) {
            return ads;
        }
    }

    /**
     * Both arguments are ignored here and the whole ads list is returned. A subclass that
     * overrides this narrows what isReady, preload and showAd work on.
     */
    public List getAdsForRequest(int adAspectRatio, int flags) {
        synchronized (ads) {
            return ads;
        }
    }

    public boolean isEnabled() {
        synchronized (pendingAds) {
            for (Object ad : pendingAds) {
                if (((AdUnit) ad).isEnabled()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true at the first unit that reports ready. An empty list gives false.
     */
    public boolean isReady(int adAspectRatio, int flags) {
        synchronized (ads) {
            for (Object ad : getAdsForRequest(adAspectRatio, flags)) {
                if (((AdUnit) ad).isReady()) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean hasReadyAd() {
        synchronized (pendingAds) {
            for (Object ad : pendingAds) {
                if (((AdUnit) ad).isReady()) {
                    return true;
                }
            }
        }
        return false;
    }

    public void preload(int adAspectRatio, int flags) {
        synchronized (ads) {
            for (Object ad : getAdsForRequest(adAspectRatio, flags)) {
                ((AdUnit) ad).preload();
            }
        }
    }

    public void release() {
        synchronized (ads) {
            for (Object ad : ads) {
                ((AdUnit) ad).release();
            }
        }
    }

    public void onPause() {
        synchronized (ads) {
            for (Object ad : ads) {
                ((AdUnit) ad).onPause();
            }
        }
    }

    public void onResume() {
        synchronized (ads) {
            for (Object ad : ads) {
                ((AdUnit) ad).onResume();
            }
        }
    }

    public void handleActivityEvent(Activity activity, int event) {
        synchronized (ads) {
            for (Object ad : ads) {
                ((AdUnit) ad).onActivityEvent(activity, event);
            }
        }
    }

    /**
     * The field keeps the callback, but only units already in ads at this moment receive it from
     * this loop.
     */
    public void setCallback(AdCallback adCallback) {
        synchronized (ads) {
            callback = adCallback;
            for (Object ad : ads) {
                ((AdUnit) ad).setCallback(adCallback);
            }
        }
    }

    /**
     * country and adspot go in as the two request arguments of getAdsForRequest and are passed
     * again to each unit's show.
     */
    public boolean showAd(Activity activity, ViewGroup container, int country, int adspot, boolean pending) {
        return showAdFrom(getAdsForRequest(country, adspot), activity, container, country, adspot, pending);
    }

    /**
     * Tries units in list order and stops at the first whose show returns true. The lock is taken
     * on ads even when list is a different list.
     */
    public boolean showAdFrom(List list, Activity activity, ViewGroup container, int country, int adspot, boolean pending) {
        synchronized (ads) {
            for (Object ad : list) {
                if (((AdUnit) ad).show(activity, container, country, adspot, pending)) {
                    return true;
                }
            }
        }
        return false;
    }
}

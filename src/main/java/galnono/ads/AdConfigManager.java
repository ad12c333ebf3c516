/*
 * Shared ad manager on AdManager that routes ad requests through a readiness check and keeps
 * per-type timestamps in AppSettings2. getKey and getHintKey map types 0, 1, 2, 4 and 5 to keys
 * and return null for any other type, and on a null key markHintShown and onAdShown do nothing.
 * The stored values are future instants (now plus some days), so getLastTime and getLastShownTime
 * return those instants. startAds clears the shared instance, so the next getInstance call builds
 * a new manager.
 */
package galnono.ads;

import android.content.Context;
import android.view.ViewGroup;

import admanager.AdManager;
import callback.AdEventListener;
import ads.AdConfigListener;
import com.galnono.android.AppSettings2;
import com.galnono.android.FVAdActivity;
import com.galnono.android.FooApp;

import java.util.ArrayList;
import java.util.List;

public class AdConfigManager extends AdManager implements AdGate {
    public static AdConfigManager instance;
    /**
     * Never assigned, so it holds the int default 0, the type that maps to luck_main.
     */
    public static int TYPE_LUCK_MAIN;
    public static int TYPE_LUCK_MENU = 1;
    public static int TYPE_APP = 2;
    public static int TYPE_OCR = 3;

    /**
     * Days are multiplied into millisecond offsets in int arithmetic, so 86,400,000 times the day
     * count must stay within Integer.MAX_VALUE. That allows at most 24 days, so expireDays * 2
     * overflows once expireDays exceeds 12.
     */
    public static int expireDays = 5;
    public static int cacheDays = 1;

    private boolean initialized = false;

    public static void init(Context context) {
        AdManager.init(context);
    }

    public static AdConfigManager getInstance() {
        if (instance == null)
            instance = new AdConfigManager();
        return instance;
    }

    /**
     * Installs an empty anonymous AdEventListener that overrides nothing.
     */
    private AdConfigManager() {
        setAdListener(new AdEventListener() {});
    }

    public void markHintShown(int type) {
        String key = getKey(type);
        if (key == null)
            return;
        // With cacheDays 1, type 1 stores now plus 86,400,000 ms under the key luck_menu.
        AppSettings2.getInstance().setAdvertisementTime(key, System.currentTimeMillis() + 24 * 3600 * 1000 * cacheDays);
    }

    @Override
    public boolean showAdInGroup(ViewGroup container, int type, int position, boolean show) {
        // When resetAppInstance is set, adActivity is cleared first, which sends non-app, non-OCR
        // types to FVAdActivity below.
        if (FooApp.resetAppInstance)
            FooApp.adActivity = null;
        // Types 2 and 3 skip the readiness check and always reach the superclass.
        if (FooApp.adActivity == null && type != TYPE_APP && type != TYPE_OCR) {
            // not initialized yet, hand over to FVAdActivity
            FVAdActivity.start(container, type, position, true);
            return false;
        }
        return super.showAdInGroup(container, type, position, show);
    }

    @Override
    public void onAdShown(int type) {
        String key = getHintKey(type);
        if (key == null)
            return;
        // Showing one luck type pushes its own hint key 2 * expireDays ahead (10 days when
        // expireDays is 5) and the other luck type's hint key expireDays ahead (5 days). Other
        // types with a key change nothing.
        if (type == 0) {
            AppSettings2.getInstance().setAdvertisementTime(key, System.currentTimeMillis() + 24 * 3600 * 1000 * expireDays * 2);
            AppSettings2.getInstance().setAdvertisementTime(getHintKey(1), System.currentTimeMillis() + 24 * 3600 * 1000 * expireDays);
        } else if (type == 1) {
            AppSettings2.getInstance().setAdvertisementTime(key, System.currentTimeMillis() + 24 * 3600 * 1000 * expireDays * 2);
            AppSettings2.getInstance().setAdvertisementTime(getHintKey(0), System.currentTimeMillis() + 24 * 3600 * 1000 * expireDays);
        }
    }

    public long getLastShownTime(int type) {
        return AppSettings2.getInstance().getAdvertisementTime(getHintKey(type));
    }

    @Override
    protected int getAdNetworkId() {
        return 0;
    }

    @Override
    protected int getAdPlacementId() {
        // Returns the id of an XML resource from the R.xml table.
        return com.galnono.android.galnono.fvvideoplayer.R.xml.galnono_remote_config_defaults;
    }

    @Override
    public void startAds() {
        super.startAds();
        instance = null;

    }

    public long getLastTime(int type) {
        return AppSettings2.getInstance().getAdvertisementTime(getKey(type));
    }

    /**
     * Registered listeners: add and remove ignore null, add accepts duplicates, and remove drops
     * only the first match.
     */
    private List<AdConfigListener> listeners = new ArrayList<>();

    public void addListener(AdConfigListener l) {
        if (l == null)
            return;
        listeners.add(l);
    }

    public void removeListener(AdConfigListener l) {
        if (l == null)
            return;
        listeners.remove(l);
    }

    public String getKey(int type) {
        if (type == 0) {
            return "luck_main";
        } else if (type == 1) {
            return "luck_menu";
        } else if (type == 2) {
            return "app";
        } else if (type == 4) {
            return "ocr";
        } else if (type == 5) {
            return "setting";
        }
        return null;
    }

    public String getHintKey(int type) {
        if (type == 0) {
            return "luck_main_hint";
        } else if (type == 1) {
            return "luck_menu_hint";
        } else if (type == 2) {
            return "app_hint";
        } else if (type == 4) {
            return "ocr_hint";
        } else if (type == 5) {
            return "setting_hint";
        }
        return null;
    }

}

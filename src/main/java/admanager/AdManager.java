/*
 * Exposes a facade for ad loading, showing and lifecycle that delegates to the AdManager2
 * singleton. During construction each protected ID field is filled by getAdId, which reads a value
 * from an InnerInfo built on the static context, so the static init must run before any subclass
 * is constructed. initialize(Activity) then binds the activity and the subclass's network and
 * placement IDs to the core, remote config and AdInitializer. The remaining public methods forward
 * to adCore with their width and height arguments.
 */
package admanager;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.galnono.InnerInfo;

import callback.AdEventListener;
import com.galnono.AdInitializer;
import remoteconfig.RemoteConfigManager;

import java.util.HashMap;

public abstract class AdManager {
    protected Activity activity;
    /**
     * Static and shared by all instances. init sets it, and getAdId reads it. While it is null,
     * every ID lookup yields "".
     */
    private static Context appContext;
    /**
     * Declared without an initializer, so the value that the first getAdId call assigns during
     * field initialization is kept.
     */
    private InnerInfo adHelper;
    /**
     * Instance initializers run in textual order, and each one calls getAdId. The first call
     * creates adHelper and binds it to the core. Missing keys become "", not null.
     */
    protected String admobRewardedId = getAdId("ADMOB_AD_ID_REWARDED");
    protected String admobInterstitialId = getAdId("ADMOB_AD_ID_INTERSTITIAL");
    protected String admobBannerId = getAdId("ADMOB_AD_ID_BANNER");
    protected String admobNativeId = getAdId("ADMOB_AD_ID_NATIVE");
    protected String admobOpenId = getAdId("ADMOB_AD_ID_OPEN");
    protected String admobRewardedHighId = getAdId("ADMOB_AD_ID_REWARDED_HIGH");
    protected String admobInterstitialHighId = getAdId("ADMOB_AD_ID_INTERSTITIAL_HIGH");
    protected String admobBannerHighId = getAdId("ADMOB_AD_ID_BANNER_HIGH");
    protected String admobNativeHighId = getAdId("ADMOB_AD_ID_NATIVE_HIGH");
    protected String admobOpenHighId = getAdId("ADMOB_AD_ID_OPEN_HIGH");

    protected String facebookRewardedId = getAdId("FACEBOOK_AD_ID_REWARDED");
    protected String facebookInterstitialId = getAdId("FACEBOOK_AD_ID_INTERSTITIAL");
    protected String facebookBannerId = getAdId("FACEBOOK_AD_ID_BANNER");
    protected String facebookRewardedHighId = getAdId("FACEBOOK_AD_ID_REWARDED_HIGH");
    protected String facebookInterstitialHighId = getAdId("FACEBOOK_AD_ID_INTERSTITIAL_HIGH");
    protected String facebookBannerHighId = getAdId("FACEBOOK_AD_ID_BANNER_HIGH");

    protected String unityAppId = getAdId("UNITY_APP_ID");
    protected String unityInterstitialId = getAdId("UNITY_AD_ID_INTERSTITIAL");
    protected String unityRewardedId = getAdId("UNITY_AD_ID_REWARDED");
    protected String unityBannerId = getAdId("UNITY_AD_ID_BANNER");
    protected String unityNativeId = getAdId("UNITY_AD_ID_NATIVE");

    protected String huaweiAppId = getAdId("HUAWEI_APP_ID");
    protected String huaweiInterstitialId = getAdId("HUAWEI_AD_ID_INTERSTITIAL");
    protected String huaweiRewardedId = getAdId("HUAWEI_AD_ID_REWARDED");
    protected String huaweiBannerId = getAdId("HUAWEI_AD_ID_BANNER");
    protected String huaweiNativeId = getAdId("HUAWEI_AD_ID_NATIVE");

    protected String toutiaoAppId = getAdId("TOUTIAO_APP_ID");
    protected String toutiaoInterstitialId = getAdId("TOUTIAO_AD_ID_INTERSTITIAL");
    protected String toutiaoRewardedId = getAdId("TOUTIAO_AD_ID_REWARDED");
    protected String toutiaoBannerId = getAdId("TOUTIAO_AD_ID_BANNER");
    protected String toutiaoNativeId = getAdId("TOUTIAO_AD_ID_NATIVE");

    protected String pangleAppId = getAdId("PANGLE_APP_ID");
    protected String pangleInterstitialId = getAdId("PANGLE_AD_ID_INTERSTITIAL");
    protected String pangleRewardedId = getAdId("PANGLE_AD_ID_REWARDED");
    protected String pangleBannerId = getAdId("PANGLE_AD_ID_BANNER");
    protected String pangleOpenId = getAdId("PANGLE_AD_ID_OPEN");

    protected String ironSourceAppId = getAdId("IRONSOURCE_APP_ID");
    protected String ironSourceInterstitialId = getAdId("IRONSOURCE_AD_ID_INTERSTITIAL");
    protected String ironSourceRewardedId = getAdId("IRONSOURCE_AD_ID_REWARDED");
    protected String ironSourceBannerId = getAdId("IRONSOURCE_AD_ID_BANNER");

    protected String applovinAppId = getAdId("APPLOVIN_APP_ID");
    protected String applovinInterstitialId = getAdId("APPLOVIN_AD_ID_INTERSTITIAL");
    protected String applovinRewardedId = getAdId("APPLOVIN_AD_ID_REWARDED");
    protected String applovinBannerId = getAdId("APPLOVIN_AD_ID_BANNER");

    protected String startAppId = getAdId("START_APP_ID");
    
    /**
     * Fixed literals that are not looked up through getAdId.
     */
    protected String interstitialDummyId = "inter_dummy";
    protected String rewardedDummyId = "rewarded_dummy";
    protected String bannerDummyId = "banner_dummy";

    protected String hisavanaAppId = getAdId("HISAVANA_APP_ID");
    protected String hisavanaInterstitialId = getAdId("HISAVANA_AD_ID_INTERSTITIAL");
    protected String hisavanaRewardedId = getAdId("HISAVANA_AD_ID_REWARDED");
    protected String hisavanaBannerId = getAdId("HISAVANA_AD_ID_BANNER");
    protected String hisavanaOpenId = getAdId("HISAVANA_AD_ID_OPEN");

    protected String yandexInterstitialId = getAdId("YANDEX_AD_ID_INTERSTITIAL");
    protected String yandexRewardedId = getAdId("YANDEX_AD_ID_REWARDED");
    protected String yandexBannerId = getAdId("YANDEX_AD_ID_BANNER");
    protected String yandexOpenId = getAdId("YANDEX_AD_ID_OPEN");

    /**
     * Initialized after all the ID fields above, so binding during construction goes through
     * AdManager2.getInstance() directly, not through this field.
     */
    protected AdManager2 adCore = AdManager2.getInstance();

    /**
     * Passed to the core when an activity is attached in initialize.
     */
    protected abstract int getAdNetworkId();
    /**
     * Used as the default passed to RemoteConfigManager in initialize.
     */
    protected abstract int getAdPlacementId();

    /**
     * Must run before any subclass instance is created, because the ID field initializers depend
     * on appContext.
     */
    public static void init(Context context) {
        appContext = context;
        AdManager2.init(context, false, false);
    }

    private void initHelper() {
        // Builds and binds the helper at most once per instance, and never before appContext
        // exists.
        if (adHelper == null && appContext != null) {
            adHelper = new InnerInfo(appContext);
            AdManager2.getInstance().bindAdInfo(adHelper);
        }
    }

    /**
     * Returns "" if there is no context or helper, if getInfo returns null, or if anything throws.
     * For example, a key the helper does not have gives null and then "".
     */
    protected String getAdId(String idName) {
        try {
            initHelper();
            if (adHelper == null || appContext == null) return "";
            String id = adHelper.getInfo(idName);
            if (id != null) return id;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * The default is null. initialize hands this value to AdInitializer, so subclasses override it
     * to supply their own config.
     */
    protected String getExtraConfig() {
        return null;
    }

    private void onAdsDisabled() {
    }

    public boolean isReady() {
        return adCore.isAnyAdReady();
    }

    /**
     * The width and height go to the core as preload dimensions.
     */
    public void updateAdSize(int width, int height) {
        if (adCore == null) return;
        adCore.preloadAd(width, height);
    }

    public void startAds() {
        adCore.release();
    }

    public void pauseAds() {
        if (adCore == null) return;
        adCore.onPause2();
    }

    public void resumeAds() {
        if (adCore == null) return;
        adCore.onResume2();
    }

    public boolean showAdAt(ViewGroup customWrappedAd, int width, int height) {
        return showAdInGroup(customWrappedAd, width, height, false);
    }

    /**
     * Uses the activity stored by initialize, which stays null until that method has run.
     */
    public boolean showAdInGroup(ViewGroup customWrappedAd, int width, int height, boolean preLoad) {
        if (adCore == null) return false; 
        return adCore.showAd(activity, customWrappedAd, width, height, preLoad);
    }

    /**
     * Passes a null container, so the core gets no ViewGroup to place the ad in.
     */
    public boolean showAdAtPosition(int width, int height) {
        return showAdAt(null, width, height);
    }

    public boolean hasAdFor(int width, int height) {
        if (adCore == null) return false;
        return adCore.canShowAd(width, height);
    }

    public void setAdListener(AdEventListener listener) {
        if (adCore == null) return;
        adCore.addAdListener(listener);
    }

    /**
     * Static table where key n maps to n × 1000 for n from 1 to 20. For example, 7 gives 7000, and
     * keys outside 1–20 give null from get.
     */
    private static HashMap delayByIndex = new HashMap();

    static {
        delayByIndex.put(1, 1000);
        delayByIndex.put(2, 2000);
        delayByIndex.put(3, 3000);
        delayByIndex.put(4, 4000);
        delayByIndex.put(5, 5000);
        delayByIndex.put(6, 6000);
        delayByIndex.put(7, 7000);
        delayByIndex.put(8, 8000);
        delayByIndex.put(9, 9000);
        delayByIndex.put(10, 10000);
        delayByIndex.put(11, 11000);
        delayByIndex.put(12, 12000);
        delayByIndex.put(13, 13000);
        delayByIndex.put(14, 14000);
        delayByIndex.put(15, 15000);
        delayByIndex.put(16, 16000);
        delayByIndex.put(17, 17000);
        delayByIndex.put(18, 18000);
        delayByIndex.put(19, 19000);
        delayByIndex.put(20, 20000);
    }

    protected AdManager() {
        
    }

    /**
     * The activity is stored first so that later show calls can use it. The core is attached
     * before remote config defaults and AdInitializer are set.
     */
    public void initialize(Activity act) {
        activity = act;
        adCore.attachActivity(act, getAdNetworkId());
        RemoteConfigManager.getInstance().setDefault(getAdPlacementId());
        // Calls onAdsDisabled when the core reports that no banner is ready.
        if (!adCore.isBannerReady()) {
            onAdsDisabled();
        }
        AdInitializer.getInstance().setExtraConfig(getExtraConfig());
        AdInitializer.getInstance().setActivity(act);
    }

}

package appopen;

/**
 * The app-open ad. No ad network is linked, so there is no ad to configure.
 */
public abstract class AppOpenAdIns {
    public static void updateConfig() {
    }
}

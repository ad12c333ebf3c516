package adconfig;

/**
 * Re-applies the ad configuration after a remote config fetch. No ad network is linked, so there
 * is nothing to re-apply.
 */
public abstract class AdConfigUpdater {
    public static void refresh() {
    }
}

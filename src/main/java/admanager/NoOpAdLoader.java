/*
 * Implements loadAd as a call that does nothing and keeps every other behavior of AdLoader.
 */
package admanager;

public class NoOpAdLoader extends AdLoader {
    @Override
    public void loadAd(String adId, boolean pending) {
    }
}

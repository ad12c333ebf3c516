// Stand-in for the ijk media player's track description (no registry serves ijkplayer).
package tv.danmaku.ijk.media.player.misc;

public class IjkTrackInfo {
    private final String language;
    private final int trackType;

    public IjkTrackInfo(String language, int trackType) {
        this.language = language;
        this.trackType = trackType;
    }

    public String getLanguage() {
        return language;
    }

    public int getTrackType() {
        return trackType;
    }
}

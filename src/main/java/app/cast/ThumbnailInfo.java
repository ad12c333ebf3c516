/*
 * Carries thumbnail data to a cast device; CastManager2 sets only thumbnailPath.
 */
package app.cast;

public class ThumbnailInfo {
    public String thumbnailPath;
    public String url;
    public String title;
    public String fileName;
    public String artist;
    public String album;
}

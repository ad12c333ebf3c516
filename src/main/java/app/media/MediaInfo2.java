package app.media;

/**
 * Plain holder filled by MediaMetadataReader. Width and height stay 0 when there is no video, and
 * duration stays -1 when unknown.
 */
public class MediaInfo2 {

	/**
	 * Title (tag) of this media.
	 * Note: May be missing.
	 */
	public String title;

	/**
	 * Album (tag) of this media.
	 * Note: May be missing.
	 */
	public String album;

	/**
	 * Mime type for this media.
	 */
	public String mimeType;
	
	/**
	 * Artist of this media.
	 * Note: May be missing.
	 */
	public String artist;
	
	/**
	 * Width of video in pixels. If media contains video.
	 */
	public int width = 0;
	
	/**
	 * Height of video in pixels. If media contains video.
	 */
	public int height = 0;
	
	/**
	 * Duration in milliseconds of this media, -1 if unknown.
	 */
	public long duration = -1;
	
}

package app.media2;

import android.media.MediaFormat;

/**
 * The output format of a video encoder.
 */
public class EncoderConfig {
    public String mimeType = MediaFormat.MIMETYPE_VIDEO_AVC;
    public int width;
    public int height;
    public int bitRate = 4194304;
    public int frameRate = 30;
}

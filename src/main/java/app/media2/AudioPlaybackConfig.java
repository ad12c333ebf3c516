package app.media2;

import android.media.AudioPlaybackCaptureConfiguration;
import android.media.projection.MediaProjection;
import android.os.Build;

public abstract class AudioPlaybackConfig {
    /**
     * AudioPlaybackCaptureConfiguration requires API 29 or later.
     */
    public static AudioPlaybackCaptureConfiguration.Builder createBuilder(MediaProjection mediaProjection) {
        return new AudioPlaybackCaptureConfiguration.Builder(mediaProjection);
    }

    /** Playback capture needs API 29; below it this throws, so the caller records without it. */
    public static void checkSupport() {
        if (app.util2.AndroidVersion.getSdkInt() < Build.VERSION_CODES.Q) {
            throw new UnsupportedOperationException("playback capture needs API 29");
        }
    }
}

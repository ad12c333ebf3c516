/*
 * Declares the controls a video player offers: output surface, video size and rotation, speed,
 * seeking and position in microseconds, volume, duration, and completion callbacks.
 */
package app.media2;

import android.view.Surface;

public interface VideoPlayer {
    interface OnCompleteListener2 {
        void onComplete();
    }

    interface OnSeekListener {
        void onSeek();
    }

    void setOnCompleteListener(OnCompleteListener2 completeListener);

    Surface getSurface();

    int getVideoWidth();

    int getVideoHeight();

    void setSpeed(int speed);

    void seekTo(long timeUs);

    long getPositionUs();

    void setVolume(float volLeft, float volRight);

    int getRotation();

    void setDuration(long duration);
}

package app.media2;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;

/**
 * Draws the objects (texts, emoji, drawings) that sit over a video frame at a play position.
 */
public interface FrameDrawer {
    /** filterTime is the frame's position in ms; -1 draws every object. */
    void drawToCanvas(Canvas canvas, Rect viewRect, Matrix viewMatrix, long filterTime);

    /** Whether any object is visible at pos (ms), so the frame needs an overlay pass. */
    boolean shouldDrawAt(long pos);
}

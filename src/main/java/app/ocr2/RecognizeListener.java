/*
 * Recognition callbacks for start, integer progress, and then the gesture, the recognized list and
 * the bitmap.
 */
package app.ocr2;

import android.gesture.Gesture;
import android.graphics.Bitmap;

import java.util.ArrayList;

public interface RecognizeListener {
    void onStart();
    void onProgress(int progress);
    void onGestureResult(Gesture gesture, ArrayList recognizedText, Bitmap image);

}

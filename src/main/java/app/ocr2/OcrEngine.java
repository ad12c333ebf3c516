/*
 * Contract for an OCR engine: initialize, check readiness, recognize bitmaps, release.
 */
package app.ocr2;

import android.graphics.Bitmap;

import java.util.ArrayList;

public interface OcrEngine {
    boolean init();
    boolean isReady();
    ArrayList recognize(Bitmap bitmap);
    void destroy();
}

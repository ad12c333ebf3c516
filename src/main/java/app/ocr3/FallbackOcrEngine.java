/*
 * A no-op OCR engine: init succeeds, yet it is never loaded, supports no language list and returns
 * null for any bitmap.
 */
package app.ocr3;

import android.graphics.Bitmap;

public class FallbackOcrEngine extends OcrEngine {
    @Override
    public void destroy() {
    }

    @Override
    public boolean supportsAll(String[] langs) {
        return false;
    }

    @Override
    public boolean init() {
        return true;
    }

    @Override
    public boolean isLoaded() {
        return false;
    }

    @Override
    public String recognizeText(Bitmap bitmap) {
        return null;
    }


}

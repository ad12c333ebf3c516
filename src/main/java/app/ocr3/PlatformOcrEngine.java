/*
 * Picks the platform engine: the shared PaddleOcrEngine if its native library loads, otherwise a
 * new TessOcrEngine.
 */
package app.ocr3;

import app.ocr2.TessOcrEngine;


public abstract class PlatformOcrEngine extends OcrEngine implements app.ocr2.OcrEngine {

    public static PlatformOcrEngine selectEngine() {
        if (PaddleOcrEngine.loadNativeLibrary()) {
            return PaddleOcrEngine.getInstance();
        }
        return new TessOcrEngine();
    }
}

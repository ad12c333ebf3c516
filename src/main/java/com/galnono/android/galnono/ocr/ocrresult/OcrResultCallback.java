package com.galnono.android.galnono.ocr.ocrresult;

import app.translate.TranslateEngine;

/**
 * Told which translate engine the user picked in the engine chooser (FVMainUIService.selectTranslateEngine).
 */
public interface OcrResultCallback {
    void onResult(TranslateEngine engine);
}

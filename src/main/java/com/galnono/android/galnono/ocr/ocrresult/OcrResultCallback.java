package com.galnono.android.galnono.ocr.ocrresult;

import recognition.OcrResult;

/**
 * Callback that receives an OcrResult.
 */
public interface OcrResultCallback {
    void onResult(OcrResult result);
}

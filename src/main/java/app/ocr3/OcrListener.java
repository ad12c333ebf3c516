/*
 * Callback interface with start and stop notifications for OCR work.
 */
package app.ocr3;

public interface OcrListener {
    void onStart();
    void onStop();
}

/*
 * Callback that reports progress as a current step out of a maximum.
 */
package app.ocr2;

public interface ProgressListener {
    void onUpdate(int current, int max);
}

/*
 * Common base for text recognition engines: create returns the Baidu engine's getInstance result
 * when LocaleUtils reports the China region, and the Google Vision engine's otherwise. Engines
 * report errors and completion through the Callback set with setListener.
 */
package app.image.recognize;

import android.graphics.Bitmap;

import app.ocr.BaiduOcrEngine;
import app.util2.LocaleUtils;
import app.vision.GoogleVisionOcr;

public abstract class ImageRecognizer {

    public static ImageRecognizer create() {
        if (LocaleUtils.isChinaRegion()) {
            return BaiduOcrEngine.getInstance();
        }

        return GoogleVisionOcr.getInstance();
    }

    protected Callback listener = null;
    public void setListener(Callback callback) {
        listener = callback;
    }

    public interface Callback {
        void onError(String error);
        void onDone();
    }

    public abstract boolean isSupported();
    public abstract void process(Bitmap bitmap);
    public abstract String recognize(Bitmap bitmap);

    public abstract int getProgress();
    public abstract boolean isRunning();
}

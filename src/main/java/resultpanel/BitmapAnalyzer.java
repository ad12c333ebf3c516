/*
 * Adapts the service's bitmap recognition to the OcrEngine interface. isReady stays false until
 * init() has asked the service's action handler to prepare. recognize passes the bitmap straight
 * to that handler.
 */
package resultpanel;

import android.graphics.Bitmap;

import com.galnono.android.galnono.fvprocess.GalnoNoService;

import java.util.ArrayList;

import app.ocr2.OcrEngine;

public class BitmapAnalyzer implements OcrEngine {
    private boolean initialized = false;

    @Override
    public boolean isReady() {
        return initialized;
    }

    @Override
    public ArrayList recognize(Bitmap image) {
        // The handler's result is cast to ArrayList, so it must be one at runtime or this throws
        // ClassCastException.
        return (ArrayList) GalnoNoService.getInstance().actionHandler.recognizeBitmap(image);
    }

    @Override
    public boolean init() {
        GalnoNoService.getInstance().actionHandler.prepare();
        initialized = true;
        return true;
    }

    @Override
    public void destroy() {

    }
}

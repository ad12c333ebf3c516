/*
 * Adapts the TessOcr singleton to both OcrEngine and PlatformOcrEngine. init() initializes TessOcr
 * with the application context, keeps its instance, and always reports success. recognize and
 * recognizeText delegate to that instance and return null before init.
 */
package app.ocr2;

import android.graphics.Bitmap;

import com.galnono.android.FooApp;

import app.ocr3.PlatformOcrEngine;
import app.util2.ArrayUtils;

import java.util.ArrayList;
import java.util.List;

public class TessOcrEngine extends PlatformOcrEngine implements OcrEngine {
    private TessOcr engine = null;
    private boolean inited = false;
    public String[] requiredNames = new String[]{"galnono"};

    @Override
    public boolean isReady() {
        return inited;
    }

    @Override
    public ArrayList recognize(Bitmap bitmap) {
        if (engine == null) return null;
        return engine.recognizeWords(bitmap);
    }

    @Override
    public void destroy() {
        if (engine == null) return;
        engine.destroy();
    }

    @Override
    public boolean supportsAll(String[] names) {
        // Starts false, so an empty names array gives false; the loop stops at the first name
        // missing from requiredNames, so {"galnono"} gives true and {"galnono","x"} gives false.
        boolean result = false;
        for (String name: names) {
           result = ArrayUtils.contains(requiredNames, name);
           if (!result) {
               break;
           }
        }
        return result;
    }

    @Override
    public boolean init() {
        TessOcr.init(FooApp.context);
        engine = TessOcr.getInstance();
        inited = true;
        return true;
    }

    @Override
    public boolean isLoaded() {
        return true;
    }

    @Override
    public String recognizeText(Bitmap bitmap) {
        List result = recognize(bitmap);
        // Keeps only the first recognized element, cast to String, or null when nothing was
        // recognized.
        return (result == null || result.size() == 0) ? null : (String) result.get(0);
    }
}

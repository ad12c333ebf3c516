/*
 * Base type for OCR engines, with a reflective factory and a lazily cached shared engine.
 * createEngine loads an engine class by name only when the requested type equals engineType. It
 * returns a FallbackOcrEngine on a type mismatch, a missing class or an instantiation error.
 * getSharedEngine builds the default engine on its first call and keeps returning it. similarChars
 * is filled once when the class loads and is read by subclasses to widen recognition candidates.
 */
package app.ocr3;

import android.graphics.Bitmap;

import java.util.HashMap;

public abstract class OcrEngine {
    /**
     * Maps a character to look-alike characters. y is put twice, so the later put wins and y maps
     * only to g.
     */
    public static HashMap similarChars = new HashMap();

    public static int engineType = 1;

    private static OcrEngine sharedEngine;

    static {
        similarChars.put("c", new String[]{"C"});
        similarChars.put("C", new String[]{"C"});
        similarChars.put("k", new String[]{"K"});
        similarChars.put("K", new String[]{"k"});
        similarChars.put("l", new String[]{"L"});
        similarChars.put("L", new String[]{"l"});
        similarChars.put("o", new String[]{"O", "0"});
        similarChars.put("O", new String[]{"o", "0"});
        similarChars.put("0", new String[]{"o", "O"});
        similarChars.put("s", new String[]{"S", "8"});
        similarChars.put("S", new String[]{"s", "8"});
        similarChars.put("8", new String[]{"s", "S"});
        similarChars.put("v", new String[]{"V"});
        similarChars.put("V", new String[]{"v"});
        similarChars.put("w", new String[]{"W"});
        similarChars.put("W", new String[]{"w"});
        similarChars.put("x", new String[]{"X"});
        similarChars.put("X", new String[]{"x"});
        similarChars.put("y", new String[]{"Y"});
        similarChars.put("Y", new String[]{"y"});
        similarChars.put("z", new String[]{"Z", "2"});
        similarChars.put("Z", new String[]{"z", "2"});
        similarChars.put("2", new String[]{"Z", "z"});
        similarChars.put("g", new String[]{"y"});
        similarChars.put("y", new String[]{"g"});
    }

    private boolean enabled = true;

    /**
     * Example: createEngine(2) while engineType is 1 skips reflection and returns a
     * FallbackOcrEngine; exceptions from instantiation are printed, not thrown.
     */
    public static OcrEngine createEngine(int type){
        if (type == OcrEngine.engineType){
            try {
                Class ocrEngineClazz = null;
                ocrEngineClazz = loadEngineClass();
                if (ocrEngineClazz != null){
                    OcrEngine ocrEngine = (OcrEngine) ocrEngineClazz.newInstance();
                    return ocrEngine;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return new FallbackOcrEngine();
    }

    public static OcrEngine createDefaultEngine() {
        return createEngine(engineType);
    }

    /**
     * Returns null rather than throwing when the class cannot be found, which createEngine treats
     * as the fallback case.
     */
    private static Class loadEngineClass() {
        try {
            Class<?> clazz = Class.forName("com.baidu.paddle.lite.demo.ocr.BaiduOCREngine");
            return clazz;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Later changes to engineType do not replace an engine already cached here.
     */
    public static OcrEngine getSharedEngine() {
        if (sharedEngine == null) {
            sharedEngine = createDefaultEngine();
        }
        return sharedEngine;
    }

    abstract public boolean init();
    abstract public boolean isLoaded();
    abstract public String recognizeText(Bitmap bitmap);

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    abstract public void destroy();
    abstract public boolean supportsAll(String[] langs);


}

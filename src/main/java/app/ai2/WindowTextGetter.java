/*
 * Holds the latest on-screen text and image objects behind a lazily created singleton and runs an
 * optional onChange callback after each update. Both setters are synchronized, so the callback
 * runs while this object's lock is held.
 */
package app.ai2;

import com.galnono.android.FooApp;
import com.galnono.android.RectText;

import java.util.ArrayList;
import java.util.List;

import app.util2.LogUtil;

public class WindowTextGetter {

    private static WindowTextGetter instance = null;

    public static WindowTextGetter getInstance() {

        if (instance == null) {
            instance = new WindowTextGetter();
            return instance;
        }

        return instance;
    }

    List texts = null;
    List imageObjects;
    List fallbackTexts = null;
    List extraObjects = null;
    List mergedObjects = null;

    private int startIndex=-1;
    private int endIndex=-1;

    private int mode = 0;
    private int limit = -1;

    Runnable onChange = null;

    synchronized public void setImageObjects(List imageObjects) {
        // A null list throws NullPointerException here, before anything is stored.
        LogUtil.logError("WindowTextGetter", "setImageObjects size " + imageObjects.size());
        this.imageObjects = imageObjects;
        if (onChange != null)
            onChange.run();
    }
    /**
     * While FooApp.lockTextObjects is set, texts and fallbackTexts keep their earlier values,
     * but extraObjects is always replaced.
     */
    synchronized public void setTextObjects(List texts, List fallbackTexts, List extraObjects) {
        if (!FooApp.lockTextObjects) {
            this.texts = texts;
            this.fallbackTexts = fallbackTexts;
        }
        this.extraObjects = extraObjects;

        // The merge uses the texts argument rather than the stored field, so while locked it can
        // differ from texts. The combined list is then passed through RectText.removeContained.
        mergedObjects = new ArrayList<>();
        if (texts != null) {
            mergedObjects.addAll(texts);
        }
        if (extraObjects != null) {
            mergedObjects.addAll(extraObjects);
        }
        mergedObjects = RectText.removeContained(mergedObjects);
        if (onChange != null)
            onChange.run();
    }

}

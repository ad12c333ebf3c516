/*
 * Base class shared by the translation engines, implementing SearchEngine with translate-specific
 * hooks. Subclasses supply URL recognition, language parsing, app launching and
 * requestTranslation. Streaming engines override isStreaming and translateStream, which report
 * through TranslateCallback. Availability is gated by Checker conditions added through
 * addCondition.
 */
package app.translate;

import android.graphics.Bitmap;

import com.galnono.android.AppSettings2;

import java.util.ArrayList;

import app.search3.Checker;
import app.search3.IconUtils;
import app.search3.LoadCallback;
import app.search3.SearchEngine;

public abstract class TranslateEngine implements SearchEngine {
    /**
     * Returned by the engines' getColor; starts at 0.
     */
    public int color = 0;
    protected ArrayList conditions = null;

    /**
     * The fallback "GoogleTranslate" equals GoogleTranslateEngine's raw name.
     */
    public static String getDefaultEngine() {
        return AppSettings2.getInstance().getTranslateEngine("GoogleTranslate");
    }

    public abstract boolean isEngineUrl(String url);

    public abstract boolean isAppInstalled();

    public abstract String parseDestLang(String url);

    public abstract boolean openInApp(String text, String url);

    public abstract void requestTranslation(String text, String tl, LoadCallback callback);

    public interface TranslateCallback {
        void onPartial(String str, boolean z);

        void onResult(String str);

        void onStart();
    }

    public String getParam(String param) {
        return null;
    }

    @Override // app.search3.SearchEngine
    public boolean isAvailable() {
        // Available when there are no conditions or every Checker matches; the first failing
        // checker returns false.
        if (this.conditions != null && this.conditions.size() != 0) {
            for (int i = 0; i < this.conditions.size(); i++) {
                if (!((Checker) this.conditions.get(i)).matches()) {
                    return false;
                }
            }
            return true;
        }
        return true;
    }

    @Override // app.search3.SearchEngine
    public String getCategory() {
        return "translate";
    }

    @Override // app.search3.SearchEngine
    public String buildUrl(String query) {
        return null;
    }

    /**
     * A null checker is ignored, and the list is created on the first add; duplicates are kept.
     */
    public void addCondition(Checker c) {
        if (c == null) {
            return;
        }
        if (this.conditions == null) {
            this.conditions = new ArrayList();
        }
        this.conditions.add(c);
    }

    @Override // app.search3.SearchEngine
    public long getChildId() {
        // getChildId and getText are not supported and always throw.
        throw new UnsupportedOperationException("");
    }

    @Override // app.search3.SearchEngine
    public Bitmap getIcon() {
        return IconUtils.getDefaultIcon(this);
    }

    @Override // app.search3.SearchEngine
    public String getText() {
        throw new UnsupportedOperationException("");
    }

    @Override // app.search3.SearchEngine
    public String getTitle() {
        return getName();
    }

    @Override // app.search3.SearchEngine
    public boolean isCustom() {
        return false;
    }

    /**
     * Defaults for engines that do not parse a source language or stream: a null source language,
     * a no-op stream and non-streaming.
     */
    public String parseSrcLang(String url) {
        return null;
    }

    public void translateStream(String text, String tl, TranslateCallback callback) {
    }

    public boolean isStreaming() {
        return false;
    }
}

/*
 * Runs translation through the current AI client as a stream instead of producing a URL.
 * isStreaming returns true and requestTranslation does nothing, so results arrive only through
 * translateStream. translateStream creates an AiSession, adapts its ChatListener events onto a
 * TranslateCallback, resolves the target language and starts the session with validateKey. The
 * engine icon is the current AI client's icon.
 */
package app.translate;

import android.graphics.Bitmap;

import com.galnono.android.AppSettings2;

import java.util.List;
import java.util.Locale;

import app.ai2.AbstractAiClient;
import app.ai2.AiSession;
import app.ai2.ChatCallbacks;
import app.ai2.ChatListener;
import app.search3.LoadCallback;
import app.search3.LocaleValueMap;

public class ChatGptTranslateEngine extends TranslateEngine {
    private LocaleValueMap source;

    public ChatGptTranslateEngine() {
        this(null);
    }

    public ChatGptTranslateEngine(LocaleValueMap source) {
        this.source = source;
    }

    @Override // app.search3.SearchEngine
    public boolean isDefault() {
        return false;
    }

    @Override // app.search3.SearchEngine
    public String getName() {
        if (this.source != null) {
            return this.source.getLocalizedValue();
        }
        return "AI";
    }

    @Override // app.translate.TranslateEngine
    public boolean isEngineUrl(String url) {
        return false;
    }

    @Override // app.search3.SearchEngine
    public int getColor() {
        return this.color;
    }

    @Override // app.translate.TranslateEngine
    public String parseDestLang(String url) {
        return null;
    }

    @Override // app.search3.SearchEngine
    public Bitmap getIcon() {
        return AbstractAiClient.getCurrentClient().getIcon();
    }

    @Override // app.search3.SearchEngine
    public String getRawName() {
        return "ChatGptTranslate";
    }

    /**
     * Nothing is opened; true is returned unconditionally, while isAppInstalled reports false.
     */
    @Override // app.translate.TranslateEngine
    public boolean openInApp(String text, String url) {
        return true;
    }

    @Override // app.translate.TranslateEngine
    public boolean isStreaming() {
        return true;
    }

    @Override // app.translate.TranslateEngine
    public boolean isAppInstalled() {
        return false;
    }

    @Override // app.translate.TranslateEngine
    public void requestTranslation(String text, String tl, final LoadCallback callback) {
    }

    @Override // app.translate.TranslateEngine
    public void translateStream(String text, String tl, final TranslateEngine.TranslateCallback callback) {
        // A new session is created for each call, so each translation has its own listener.
        AiSession session = new AiSession();
        // Text chunks go to callback.onResult, and completion goes to onPartial with the action
        // and success flag. Errors, result lists and stop events are passed to ChatCallbacks with
        // this listener, not to the caller's callback.
        session.setListener(new ChatListener() { // from class: app.translate.ChatGptTranslateEngine.1
            @Override // app.ai2.ChatListener
            public void onText(String text2) {
                if (callback != null) {
                    callback.onResult(text2);
                }
            }

            @Override // app.ai2.ChatListener
            public void onError(String error) {
                ChatCallbacks.notifyText(this, error);
            }

            @Override // app.ai2.ChatListener
            public void onResults(List list) {
                ChatCallbacks.notifyList(this, list);
            }

            @Override // app.ai2.ChatListener
            public void onFinished(String action, String text2, boolean success) {
                if (callback != null) {
                    callback.onPartial(action, success);
                }
            }

            @Override // app.ai2.ChatListener
            public void onStart() {
                if (callback != null) {
                    callback.onStart();
                }
            }

            @Override // app.ai2.ChatListener
            public void onStop() {
                ChatCallbacks.notifyEnd(this);
            }
        });
        // A null tl falls back to the OCR translate-to setting, then to the device locale's
        // language, such as "en" on an English device.
        if (tl == null) {
            String locale = AppSettings2.getInstance().getOcrTranslateTo();
            if (locale == null) {
                tl = Locale.getDefault().getLanguage();
            } else {
                tl = locale;
            }
        }
        // Starts the session with the text and the resolved language; tl is never null at this
        // point.
        session.validateKey(text, tl);
    }
}

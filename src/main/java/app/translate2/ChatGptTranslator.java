package app.translate2;

import app.translate.ChatGptTranslateEngine;
import app.translate.GoogleTranslateEngine;

/** Translates through the current AI client (ChatGptTranslateEngine's stream): the text so far comes while it is written. */
public class ChatGptTranslator extends TranslateEngine {
    private static ChatGptTranslator instance;

    public static synchronized ChatGptTranslator getInstance() {
        if (instance == null) {
            instance = new ChatGptTranslator();
        }
        return instance;
    }

    @Override
    public int getPriority() {
        return 2;
    }

    @Override
    protected String[][] getLanguages() {
        return GoogleTranslateEngine.languages;
    }

    @Override
    public boolean translate(String text) {
        new ChatGptTranslateEngine().translateStream(text, getTargetCode(), new app.translate.TranslateEngine.TranslateCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onResult(String error) {
                if (listener != null) {
                    listener.onError(1);
                }
            }

            @Override
            public void onPartial(String translation, boolean inProgress) {
                if (listener != null) {
                    listener.onResult(translation, inProgress);
                }
            }
        });
        return true;
    }
}

package app.translate2;

/** Answers of a TranslateEngine, on its own thread. */
public interface TranslateListener {
    /** The translated text; loading is true while more of it is to come. */
    void onResult(String text, boolean loading);

    /** 0: not available now (the caller goes on without it), 2: network error, other: failure. */
    void onError(int code);
}

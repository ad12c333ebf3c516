package app.search;

/**
 * Hears one search run: its start, each result (name, label) and its end.
 */
public interface SearchListener {
    void onStart();

    void onResult(String name, String label);

    void onFinish();
}

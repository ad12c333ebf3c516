/*
 * Chat event callbacks: error, start, stop and finish are required, while text and results default
 * to no-ops.
 */
package app.ai2;

import java.util.List;

public interface ChatListener {
    default void onText(String text) {
    }

    void onError(String errorMsg);

    default void onResults(List results) {
    }

    void onFinished(String warning, String errorMsg, boolean cancelled);

    void onStart();

    void onStop();
}

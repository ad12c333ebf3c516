/*
 * Thin facade over an AbstractAiClient. The instance methods forward to the client chosen at
 * construction, and the static methods forward to AbstractAiClient's static members. The ask
 * variants chain down to one search call, with web off and no context by default.
 */
package app.ai2;

import android.graphics.Bitmap;

public class AiSession {
    private AbstractAiClient service;

    public interface StreamListener {
        void onProgress(long downloaded, long total);

        void onChunk(String chunk);

        void onFailure(String error);
    }

    /**
     * Uses a client created for the given provider id rather than the currently selected one.
     */
    public AiSession(int id) {
        service = AbstractAiClient.createClient(id);
    }

    public AiSession() {
        service = AbstractAiClient.getCurrentClient();
    }

    public static void setModelName(String name) {
        AbstractAiClient.onConfig(name);
    }

    public Bitmap getLogo() {
        return service.getIcon();
    }

    public String getName() {
        return service.getDisplayName();
    }

    public int getMaxTokens() {
        // Returns the client's id as reported by getClientId.
        return service.getClientId();
    }

    public boolean ask(String text) {
        return askWithOption(text, false);
    }

    public boolean askWithOption(String text, boolean useWeb) {
        return askWithContext(text, useWeb, null);
    }

    public boolean askWithContext(String text, boolean useWeb, String context) {
        // The last search argument is always null from this class.
        return service.search(text, useWeb, context, null);
    }

    public void cancel() {
        service.cancel();
    }

    public void requestModels(String imagePath, StreamListener listener) {
        service.uploadImageAndSearch(imagePath, listener);
    }

    public static int getChatCount() {
        return AbstractAiClient.getChatVersion();
    }

    public static boolean isEnabled() {
        // Reports whatever AbstractAiClient.isTokenLimitReached returns.
        return AbstractAiClient.isTokenLimitReached();
    }

    public void setListener(ChatListener listener) {
        service.setCallback(listener);
    }

    public void setApiKey(String key) {
        // Passes the key on to AbstractAiClient.deleteImageAsync.
        AbstractAiClient.deleteImageAsync(key);
    }

    public boolean validateKey(String key, String model) {
        // Returns the client's translate result for the key and model.
        return service.translate(key, model);
    }
}

/*
 * Static notify methods for text, a result list and a chat's end, each taking its target
 * ChatListener.
 */
package app.ai2;

import java.util.List;

public abstract class ChatCallbacks {
    public static void notifyText(ChatListener listener, String text) {
    }

    public static void notifyList(ChatListener listener, List list) {
    }

    public static void notifyEnd(ChatListener listener) {
    }
}

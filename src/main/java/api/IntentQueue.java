package api;

import android.content.Intent;

import java.util.ArrayList;

/** Intents held back until they can be started (DelayedIntentQueue: until the screen is unlocked). */
public interface IntentQueue {
    int size();

    void enqueueIntent(Intent intent, ArrayList<String> sameTypeFiles);
}

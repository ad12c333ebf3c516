/*
 * Adapts an AiSession to the real-time engine interface: startSearch hands the query straight to
 * the session, bypassing the base class's worker thread and cache. Start, streamed text and finish
 * events go to the SearchListener from the latest startSearch. Stop, error and result-list events
 * go to ChatCallbacks. search returns null, so answers arrive only as text through onMessage.
 */
package app.realtime.search;

import android.graphics.Bitmap;

import java.util.List;

import app.ai2.AiSession;
import app.ai2.ChatCallbacks;
import app.ai2.ChatListener;
import app.util2.ResourceUtil;
import app.util2.StringResources;

public class ChatGptEngine extends RealTimeSearchEngine {
    private AiSession client;
    /**
     * Replaced on each startSearch. The session listener reads it when an event fires, so events
     * reach whichever listener was set last and are dropped while it is null.
     */
    private SearchListener searchListener;

    public ChatGptEngine() {
        this.client = new AiSession();
        this.client.setListener(new ChatListener() {
            @Override
            public void onStart() {
                if (searchListener != null) {
                    searchListener.onStart();
                }
            }

            @Override
            public void onStop() {
                // Stop, error and result lists go to ChatCallbacks, not the SearchListener. Only
                // start, text and finish reach searchListener.
                ChatCallbacks.notifyEnd(this);
            }

            @Override
            public void onText(String text) {
                if (searchListener != null) {
                    searchListener.onMessage(text);
                }
            }

            @Override
            public void onError(String error) {
                ChatCallbacks.notifyText(this, error);
            }

            @Override
            public void onResults(List rs) {
                ChatCallbacks.notifyList(this, rs);
            }

            @Override
            public void onFinished(String error, String result, boolean stopped) {
                if (searchListener != null) {
                    searchListener.onFinish(error, stopped);
                }
            }
        });
    }

    @Override
    public void startSearch(String query, SearchListener listener) {
        searchListener = listener;
        // Unlike the base startSearch, this method does not check the searching flag or the
        // last-query cache.
        client.ask(query);
    }

    public Bitmap getBitmap() {
        // Used by setEngineIcon, which crops this logo into a circle for the engine button.
        return this.client.getLogo();
    }

    @Override
    public String getName() {
        return ResourceUtil.getString(StringResources.ai_search);
    }

    @Override
    public String getRawName() {
        return "chatgpt";
    }

    @Override
    protected List search(String query) {
        // Only the base startSearch calls search, and this class overrides startSearch.
        return null;
    }
}

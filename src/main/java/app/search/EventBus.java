package app.search;

import android.util.SparseArray;

/**
 * Holds the search listener registered for each event id (445: the SMB server scan).
 */
public class EventBus {
    private static final SparseArray<SearchListener> listeners = new SparseArray<SearchListener>();

    public static synchronized void register(int id, SearchListener listener) {
        listeners.put(id, listener);
    }

    public static synchronized void unregister(int id) {
        listeners.remove(id);
    }
}

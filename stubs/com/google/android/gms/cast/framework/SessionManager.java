// Stand-in for the Cast framework session manager (Play services themselves do not run on this host): with no Cast device
// on this host no session ever starts, so there is no current session until one is set.
package com.google.android.gms.cast.framework;

import java.util.ArrayList;
import java.util.List;

public class SessionManager {
    private final List<SessionManagerListener> listeners = new ArrayList<>();
    private CastSession current;

    public CastSession getCurrentCastSession() {
        return current;
    }

    public void addSessionManagerListener(SessionManagerListener listener, Class<? extends Session> type) {
        listeners.add(listener);
    }

    public void endCurrentSession(boolean stopCasting) {
        CastSession session = current;
        if (session == null) return;
        for (SessionManagerListener l : listeners) l.onSessionEnding(session);
        current = null;
        for (SessionManagerListener l : listeners) l.onSessionEnded(session, 0);
    }
}

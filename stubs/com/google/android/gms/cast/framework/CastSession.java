// Stand-in for a Cast session (Play services themselves do not run on this host): the receiver's volume and media client.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.util.HashMap;
import java.util.Map;

public class CastSession extends Session {
    private final RemoteMediaClient client = new RemoteMediaClient();
    private final Map<String, RemoteMediaClient> messageCallbacks = new HashMap<>();
    private double volume = 1.0;

    public RemoteMediaClient getRemoteMediaClient() {
        return client;
    }

    public void setMessageReceivedCallbacks(String namespace, RemoteMediaClient callbacks) {
        messageCallbacks.put(namespace, callbacks);
    }

    public void removeMessageReceivedCallbacks(String namespace) {
        messageCallbacks.remove(namespace);
    }

    public double getVolume() {
        return volume;
    }

    public void setVolume(double volume) {
        this.volume = Math.max(0, Math.min(1, volume));
    }
}

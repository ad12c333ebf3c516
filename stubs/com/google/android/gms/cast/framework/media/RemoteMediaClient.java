// Stand-in for the Cast remote media client (Play services themselves do not run on this host): no receiver can be reached
// from this host, so every request ends with a failed status and no media status is known.
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;

public class RemoteMediaClient {
    public interface Listener {
        void onStatusUpdated();

        void onMetadataUpdated();

        void onQueueStatusUpdated();

        void onPreloadStatusUpdated();

        void onSendingRemoteMediaRequest();

        void onAdBreakStatusUpdated();
    }

    public interface MediaChannelResult extends Result {
        Status getStatus();
    }

    private static final int ERROR = 13;
    private final List<Listener> listeners = new ArrayList<>();
    private MediaInfo mediaInfo;
    private MediaStatus mediaStatus;

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    public MediaStatus getMediaStatus() {
        return mediaStatus;
    }

    public String getNamespace() {
        return "urn:x-cast:media";
    }

    private PendingResult<MediaChannelResult> unreachable() {
        for (Listener l : listeners) l.onSendingRemoteMediaRequest();
        final Status failed = new Status(ERROR);
        return new PendingResult<>(new MediaChannelResult() {
            @Override
            public Status getStatus() {
                return failed;
            }
        });
    }

    public PendingResult<MediaChannelResult> requestStatus() {
        return unreachable();
    }

    public PendingResult<MediaChannelResult> load(MediaLoadRequestData request) {
        return unreachable();
    }

    public long getApproximateStreamPosition() {
        return 0;
    }

    public long getStreamDuration() {
        return 0;
    }

    public PendingResult<MediaChannelResult> play() {
        return unreachable();
    }

    public PendingResult<MediaChannelResult> pause() {
        return unreachable();
    }

    public PendingResult<MediaChannelResult> stop() {
        return unreachable();
    }

    public PendingResult<MediaChannelResult> seek(long position) {
        return unreachable();
    }
}

/*
 * Connects the app's CastManager interface to the Cast framework and the AndroidX media router.
 * Router callbacks turn routes into RouteCastDevice objects for device listeners. Session
 * callbacks track the current CastSession and its RemoteMediaClient, and media calls such as
 * loadMedia, play and seek go to that client. init() must run first, because it creates the
 * router, selector, cast context and session listener that the other methods dereference. Three
 * listener lists share one static lock, and the state codes sent to media listeners mix the
 * framework's player states with this class's own values.
 */
package com.galnono.android.cast;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.galnono.android.FooApp;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.images.WebImage;

import app.cast.CastStateListener;
import app.cast.CastDeviceInfo;
import app.cast.RouteCastDevice;
import app.cast.CastDeviceListener;
import app.cast.CastManager;
import app.cast.MediaEventListener;
import app.cast.ThumbnailInfo;

import java.util.ArrayList;
import java.util.List;

import app.util2.LogUtil;

public class ChromeCastImpl implements CastManager {
    private static final String LOG_TAG = "ChromeCastImpl";
    /**
     * Value getState() returns before any status has been cached.
     */
    public static final int INITIAL_STATE = 0;

    /**
     * Kept from the constructor and used only by init() for the Play services check and the router
     * instance; the cast context itself comes from FooApp.context.
     */
    private Context context;


    private MediaRouter mediaRouter;
    private MediaRouter.Callback mediaRouterCallback;
    private boolean isSelecting = false;

    private CastContext castContext;
    private MediaRouteSelector routeSelector;

    /**
     * Set by onRouteSelected and cleared by teardownSession or onRouteUnselected;
     * getSelectedDevice returns it only while castSession is also set.
     */
    private CastDeviceInfo selectedRoute = null;
    /**
     * Each list is read and written only inside synchronized(LOCK). Adds do not check for
     * duplicates, so a listener added twice is called twice until it is removed twice.
     */
    private ArrayList<MediaEventListener> statusListeners = new ArrayList<MediaEventListener>();
    private ArrayList<CastDeviceListener> routeListeners = new ArrayList<CastDeviceListener>();
    private ArrayList<CastStateListener> sessionListeners = new ArrayList<CastStateListener>();

    private SessionManagerListener sessionManagerListener;
    /**
     * Null means no connected session; isConnected, getVolume and setVolume test only this field.
     * It is filled by init() from a session that is already running, or by the session listener on
     * start or resume.
     */
    private CastSession castSession;
    /**
     * Taken from castSession whenever a session is attached and nulled in clearSession; play,
     * pause, seek, position and duration return early or give -1 while it is null.
     */
    private RemoteMediaClient remoteMediaClient;
    private boolean initialized = false;
    /**
     * True from handleSessionStarting until the session is attached or cleared.
     */
    private boolean sessionStarting = false;
    /**
     * Holds either a MediaStatus player state or one of this class's own codes: 1001 for finished
     * idle, -1000 for a failed status request or load. It is read back by getState() when no
     * live status exists.
     */
    private int playerState = INITIAL_STATE;
    /**
     * Set by the first onRouteAdded and cleared nowhere in this class, so later startDiscovery
     * calls skip the delayed replay of known routes.
     */
    private boolean routesDiscovered = false;


    /**
     * Static, so every instance shares one monitor for its listener lists.
     */
    private static Object LOCK = new Object();



    public ChromeCastImpl(Context c) {
        this.context = c;
    }

    /**
     * Wires the session's media client so that status changes reach statusListeners and
     * playerState. It adds a RemoteMediaClient.Listener, routes the client's namespace messages
     * from castSession into the client, then asks for a first status so listeners learn the state
     * without waiting for a change. It dereferences castSession, so it must run after
     * attachSession; in this class only handleSessionStarted calls it.
     */
    private void attachMedia2(){
        LogUtil.logError(LOG_TAG, "attachMedia()");
        // attach MediaChannel message bus
        if(remoteMediaClient != null){
            remoteMediaClient.addListener(new RemoteMediaClient.Listener() {
                @Override
                public void onMetadataUpdated() {
                    MediaInfo mediaInfo = remoteMediaClient.getMediaInfo();
                    LogUtil.logError(LOG_TAG, "RemoteMediaPlayer::onMetadataUpdated() is reached: " + mediaInfo);
                }

                @Override
                public void onStatusUpdated() {
                    // Example: IDLE with reason FINISHED becomes 1001, IDLE for any other reason
                    // keeps the framework's idle value, and a missing status leaves pState at 0,
                    // the same as INITIAL_STATE.
                    MediaStatus mediaStatus = remoteMediaClient.getMediaStatus();
                    int pState = 0;
                    if(mediaStatus != null) {
                        pState = mediaStatus.getPlayerState();
                        if (pState == MediaStatus.PLAYER_STATE_IDLE) {
                            if(mediaStatus.getIdleReason() == MediaStatus.IDLE_REASON_FINISHED){
                                // playback stopped on a receiver
                                pState = 1001;
                            }
                        }
                    }
                    LogUtil.logError(LOG_TAG, "RemoteMediaPlayer::onStatusUpdated() is reached: " + pState);
                    playerState = pState;
                    // Only playing or paused states trigger the widget helper call; idle,
                    // buffering and this class's own codes do not.
                    if(pState == MediaStatus.PLAYER_STATE_PLAYING || pState == MediaStatus.PLAYER_STATE_PAUSED) {
                        FooApp.WebWidgetHelper.setItemData(502, null);
                    }
                    // The state is cached before listeners run, so getState() already agrees
                    // with what they are told.
                    synchronized (LOCK) {
                        for (MediaEventListener sl : statusListeners) {
                            sl.onStatusUpdated(pState);
                        }
                    }
                }

                @Override
                public void onQueueStatusUpdated() {

                }

                @Override
                public void onPreloadStatusUpdated() {

                }

                @Override
                public void onSendingRemoteMediaRequest() {

                }

                @Override
                public void onAdBreakStatusUpdated() {

                }
            });
            try {
                LogUtil.logError(LOG_TAG, "Registering MediaChannel namespace");
                // This registration lets the client receive the receiver's messages on its
                // namespace, which carry both status updates and the replies to requests.
                castSession.setMessageReceivedCallbacks(remoteMediaClient.getNamespace(), remoteMediaClient);
                // Only a failed request is handled here; a successful status arrives through
                // onStatusUpdated above.
                remoteMediaClient.requestStatus()
                        .setResultCallback(
                                new ResultCallback<RemoteMediaClient.MediaChannelResult>() {

                                    @Override
                                    public void onResult(RemoteMediaClient.MediaChannelResult result) {
                                        if (!result.getStatus().isSuccess()) {
                                            Log.e(LOG_TAG, "Failed to request status.");
                                            playerState = -1000;
                                            synchronized (LOCK) {
                                                for (MediaEventListener sl : statusListeners) {
                                                    sl.onStatusUpdated(-1000);
                                                }
                                            }
                                        }
                                    }
                                });


            } catch (Exception e) {
                // Errors from registration or the request are logged and swallowed, so listeners
                // get no error code from this path.
                Log.e(LOG_TAG, "Failed to set up media channel", e);
            }
        }
    }

    /**
     * Unhooks the media client's namespace from the session. The guard returns as soon as
     * castSession or remoteMediaClient is null, so a caller must run it before clearing either
     * field. Exceptions are logged and not thrown.
     */
    private void detachMedia(){
        LogUtil.logError(LOG_TAG, "trying to detach media channel");
        if(remoteMediaClient == null || remoteMediaClient == null || castSession == null){
            return;
        }

        try {
            castSession.removeMessageReceivedCallbacks(remoteMediaClient.getNamespace());
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed to detach media channel", e);
        }
    }

    private void resetRouteState() {
    }

    /**
     * Builds and registers the one session listener that keeps castSession, remoteMediaClient and
     * sessionStarting in step with the framework. Each Session callback is cast to CastSession and
     * passed to the matching handle method. Registration with CastSession.class limits the
     * callbacks to cast sessions, so the casts hold. Only init() calls this method, and its
     * initialized flag stops a second registration.
     */
    private void tearDown(){
        sessionManagerListener = new SessionManagerListener() {

            // The session and client are stored before listeners hear onConnected, so a listener
            // that calls isConnected or getVolume inside the callback sees the new session.
            private void attachSession(CastSession session) {
                castSession = session;
                sessionStarting = false;
                remoteMediaClient = castSession.getRemoteMediaClient();
                synchronized (LOCK) {
                    for (CastStateListener l : sessionListeners) {
                        l.onConnected();
                    }
                }
            }

            // castSession is nulled before detachMedia runs, so the detach here hits its guard and
            // returns; handleSessionEnded calls detachMedia first, while the session is still set.
            private void clearSession() {
                castSession = null;
                sessionStarting = false;
                detachMedia();
                remoteMediaClient = null;
            }

            // No onDisconnected is sent from here; that notification comes from teardownSession.
            public void handleSessionEnded(CastSession castSession, int i) {
                detachMedia();
                clearSession();
                LogUtil.logError(LOG_TAG, "onSessionEnded " + i);
            }

            public void handleSessionEnding(CastSession castSession) {
                LogUtil.logError(LOG_TAG, "onSessionEnding ");
            }

            public void handleSessionResumeFailed(CastSession castSession, int i) {
                clearSession();
                LogUtil.logError(LOG_TAG, "onSessionResumeFailed " + i);
            }

            // The session and client are attached here, but attachMedia2 runs only on a fresh
            // start.
            public void handleSessionResumed(CastSession castSession,
                                             boolean wasSuspended) {
                attachSession(castSession);
                LogUtil.logError(LOG_TAG, "onSessionResumed");
            }

            public void handleSessionResuming(CastSession castSession, String sessionId) {
                LogUtil.logError(LOG_TAG, "onSessionResuming ");
            }

            public void handleSessionStartFailed(CastSession castSession, int i) {
                clearSession();
                LogUtil.logError(LOG_TAG, "onSessionStartFailed " + i);
            }

            // The session must be attached before attachMedia2, which reads both castSession and
            // remoteMediaClient.
            public void handleSessionStarted(CastSession castSession, String sessionId) {
                attachSession(castSession);

                attachMedia2();

                LogUtil.logError(LOG_TAG, "onSessionStarted ");
            }

            // Listeners hear onConnecting here and onConnected once the session starts or resumes;
            // a failed start or resume only clears state.
            public void handleSessionStarting(CastSession castSession) {
                sessionStarting = true;
                LogUtil.logError(LOG_TAG, "onSessionStarting ");
                synchronized (LOCK) {
                    for (CastStateListener l : sessionListeners) {
                        l.onConnecting();
                    }
                }
            }

            public void handleSessionSuspended(CastSession castSession, int i) {
                LogUtil.logError(LOG_TAG, "onSessionSuspended ");
            }

            @Override
            public void onSessionEnded(Session arg0, int arg1) {
                handleSessionEnded((CastSession)arg0, arg1);
            }

            @Override
            public void onSessionEnding(Session arg0) {
                handleSessionEnding((CastSession)arg0);
            }

            @Override
            public void onSessionResumeFailed(Session arg0, int arg1) {
                handleSessionResumeFailed((CastSession)arg0, arg1);

            }

            @Override
            public void onSessionResumed(Session arg0, boolean arg1) {
                handleSessionResumed((CastSession)arg0, arg1);

            }

            @Override
            public void onSessionResuming(Session arg0, String arg1) {
                handleSessionResuming((CastSession)arg0, arg1);
            }

            @Override
            public void onSessionStartFailed(Session arg0, int arg1) {
                handleSessionStartFailed((CastSession)arg0, arg1);
            }

            @Override
            public void onSessionStarted(Session arg0, String arg1) {
                handleSessionStarted((CastSession)arg0, arg1);
            }

            @Override
            public void onSessionStarting(Session arg0) {
                handleSessionStarting((CastSession)arg0);
            }

            @Override
            public void onSessionSuspended(Session arg0, int arg1) {
                handleSessionSuspended((CastSession)arg0, arg1);

            }

        };
        // The listener is added to the framework's session manager, and nothing in this class
        // removes it.
        castContext.getSessionManager().addSessionManagerListener(sessionManagerListener, CastSession.class);
    }

    /**
     * Reports a router route to device listeners as a RouteCastDevice through onSessionChanged and
     * skips routes whose extras hold no CastDevice. Both onRouteAdded and the delayed replay in
     * startDiscovery call it, so the same route can be reported more than once.
     */
    public void addDeviceRoute(MediaRouter.RouteInfo info){
        CastDevice device = CastDevice.getFromBundle(info.getExtras());
        if(device == null){
            // not a chromecast
            return;
        }
        RouteCastDevice didev = new RouteCastDevice(info);

        synchronized (LOCK) {
            for (CastDeviceListener sl : routeListeners) {
                sl.onSessionChanged(didev);
            }
        }

    }

    /**
     * Ends the current session with endCurrentSession(true), which also stops casting on the
     * receiver. It then returns the router to its default route, clears the selection and sends
     * onDisconnected to state listeners. castContext and mediaRouter must already exist, so init()
     * has to have succeeded. disconnect() and onRouteUnselected also reach this method.
     */
    public void teardownSession() {
        LogUtil.logError(LOG_TAG, "teardown");
        if (castContext.getSessionManager() != null) {
            castContext.getSessionManager().endCurrentSession(true);
        }
        // Selecting the default route drops the cast route on the router side, in addition to
        // ending the framework session.
        mediaRouter.selectRoute(mediaRouter.getDefaultRoute());
        selectedRoute = null;
        isSelecting = false;
        synchronized (LOCK) {
            for (CastStateListener l : sessionListeners) {
                l.onDisconnected();
            }
        }
    }

    @Override
    public List<CastDeviceInfo> getDevices() {
        // Builds a fresh list on each call from the router's current routes. It keeps routes that
        // are not the default, have extras holding a CastDevice and are not hidden. A route that
        // throws while being checked is printed and skipped, so one bad route does not empty the
        // list.
        ArrayList<CastDeviceInfo> list = new ArrayList<CastDeviceInfo>();
        for (MediaRouter.RouteInfo info : mediaRouter.getRoutes()) {
            try {
                if (!info.isDefault() && info.getExtras() != null && CastDevice.getFromBundle(info.getExtras()) != null
                        && !new RouteCastDevice(info).isHidden()) {
                    list.add(new RouteCastDevice(info));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    @Override
    public double getVolume() {
        // -1.0 means unknown: either there is no session, or the session refused the read with
        // IllegalStateException.
        if (castSession == null) {
            return -1.0;
        }
        try {
            return castSession.getVolume();
        } catch (IllegalStateException e) {
            Log.e(LOG_TAG, "Unable to change volume", e);
            return -1.0;
        }
    }

    @Override
    public void removeMediaListener(MediaEventListener listener) {
        if (listener == null) {
            return;
        }
        synchronized (LOCK) {
            statusListeners.remove(listener);
        }
    }

    @Override
    public long getPosition() {
        // -1L when no client exists; otherwise the client's estimate of the current position.
        if (remoteMediaClient != null) {
            return remoteMediaClient.getApproximateStreamPosition();
        }
        return -1L;
    }

    @Override
    public void disconnect() {
        teardownSession();
    }

    @Override
    public long getDuration() {
        // -1L when no client exists.
        if (remoteMediaClient != null) {
            LogUtil.logError(LOG_TAG, "RemoteMediaPlayer::getMediaStreamDuration() duration " + remoteMediaClient.getStreamDuration());
            return remoteMediaClient.getStreamDuration();
        }
        return -1L;
    }

    @Override
    public CastDeviceInfo getSelectedDevice() {
        // A selected route alone is not enough; this stays null until a session exists too.
        if (castSession != null && selectedRoute != null) {
            return selectedRoute;
        }
        return null;
    }

    @Override
    public void addStateListener(CastStateListener listener) {
        if (listener == null) {
            return;
        }
        synchronized (LOCK) {
            sessionListeners.add(listener);
        }
    }

    @Override
    public void stop() {
        // Stop is sent only when the client already has a media status, so with nothing loaded the
        // call does nothing.
        if (remoteMediaClient != null && remoteMediaClient.getMediaStatus() != null) {
            remoteMediaClient.stop();
            LogUtil.logError(LOG_TAG, "mediaStop is called");
        }
    }

    @Override
    public void pause() {
        if (remoteMediaClient == null) {
            return;
        }
        remoteMediaClient.pause();
    }

    /**
     * Sets up routing and session tracking once and returns 0; later calls return 0 at once. It
     * returns -1 when Play services reports anything other than success (0). The class then stays
     * uninitialised, so a later call can try again. A session already running in the cast context
     * is adopted at once, so isConnected can be true before any new session callback arrives.
     */
    @Override
    public int init() {
        if (initialized) {
            return 0;
        }
        if (new GoogleApiAvailability().isGooglePlayServicesAvailable(context) != 0) {
            return -1;
        }
        mediaRouter = MediaRouter.getInstance(context);
        // Discovery with this selector reports only routes that can launch the receiver app named
        // by CastOptionsProvider.RECEIVER_APP_ID.
        routeSelector = new MediaRouteSelector.Builder()
                .addControlCategory(CastMediaControlIntent.categoryForCast(CastOptionsProvider.RECEIVER_APP_ID))
                .build();
        mediaRouterCallback = new MediaRouterCallback();
        castContext = CastContext.getSharedInstance(FooApp.context);
        castSession = castContext.getSessionManager().getCurrentCastSession();
        if (castSession != null) {
            remoteMediaClient = castSession.getRemoteMediaClient();
        }
        // Registers the session listener, which needs castContext from above.
        tearDown();
        initialized = true;
        return 0;
    }

    @Override
    public boolean isConnected() {
        return castSession != null;
    }

    @Override
    public void setVolume(double volume) {
        // Set requests are ignored without a session; errors are logged and not passed back to the
        // caller.
        if (castSession != null) {
            try {
                castSession.setVolume(volume);
            } catch (Exception e) {
                Log.e(LOG_TAG, "unable to set volume", e);
            }
        }
    }

    @Override
    public void startDiscovery() {
        // Requests active scanning; stopDiscovery removes the same callback object.
        mediaRouter.addCallback(routeSelector, mediaRouterCallback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
        if (!routesDiscovered) {
            // report routes already known if no route was added by the scan yet
            FooApp.mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Checked again after the 1000 ms delay, because onRouteAdded may have fired
                    // meanwhile and already reported routes. Each known route goes through
                    // addDeviceRoute, which drops routes that are not cast devices.
                    if (!routesDiscovered) {
                        for (MediaRouter.RouteInfo info : mediaRouter.getRoutes()) {
                            addDeviceRoute(info);
                        }
                    }
                }
            }, 1000L);
        }
    }

    /**
     * Builds media info from the URL, MIME type and optional thumbnail data, asks the client to
     * load it with autoplay, and reports the outcome to media listeners. A null url or mimeType
     * returns with no notification. Success sends 1000, a failure with status code 13 sends -1001,
     * any other failure sends nothing, and an exception while sending sends -1000. None of these
     * outcomes changes playerState.
     */
    @Override
    public void loadMedia(String url, String title, String mimeType, ThumbnailInfo thumbnail) {
        if (url == null || mimeType == null) {
            return;
        }
        boolean isImage = mimeType.startsWith("image");
        MediaMetadata metadata;
        // The metadata type comes from the MIME prefix: "image/jpeg" takes this branch,
        // "audio/mpeg" the next, and anything else, such as "video/mp4", the last.
        if (isImage) {
            metadata = new MediaMetadata(4);
        } else if (mimeType.startsWith("audio")) {
            metadata = new MediaMetadata(3);
        } else {
            metadata = new MediaMetadata(1);
        }
        // A non-null thumbnail title overwrites this title below.
        metadata.putString("com.google.android.gms.cast.metadata.TITLE", title);
        if (thumbnail != null) {
            if (thumbnail.artist != null) {
                metadata.putString("com.google.android.gms.cast.metadata.ALBUM_ARTIST", thumbnail.artist);
            }
            if (thumbnail.album != null) {
                metadata.putString("com.google.android.gms.cast.metadata.ALBUM_TITLE", thumbnail.album);
            }
            if (thumbnail.title != null) {
                metadata.putString("com.google.android.gms.cast.metadata.TITLE", thumbnail.title);
            }
            if (thumbnail.thumbnailPath != null) {
                metadata.addImage(new WebImage(Uri.parse(thumbnail.thumbnailPath)));
            }
        }
        // Images and other media differ only in stream type.
        MediaInfo info = isImage
                ? new MediaInfo.Builder(url).setContentType(mimeType).setStreamType(0).setMetadata(metadata).build()
                : new MediaInfo.Builder(url).setContentType(mimeType).setStreamType(1).setMetadata(metadata).build();
        try {
            // With no session client, remoteMediaClient is null, so this call throws and the catch
            // below reports -1000.
            remoteMediaClient.load(new MediaLoadRequestData.Builder().setMediaInfo(info).setAutoplay(Boolean.TRUE).build())
                    .setResultCallback(new ResultCallback<RemoteMediaClient.MediaChannelResult>() {
                        @Override
                        public void onResult(RemoteMediaClient.MediaChannelResult result) {
                            LogUtil.logError(LOG_TAG, "Media loaded ret " + result.getStatus().getStatusCode());
                            if (result.getStatus().isSuccess()) {
                                LogUtil.logError(LOG_TAG, "Media loaded successfully");
                                synchronized (LOCK) {
                                    for (MediaEventListener sl : statusListeners) {
                                        sl.onStatusUpdated(1000);
                                    }
                                }
                                return;
                            }
                            if (result.getStatus().getStatusCode() == 13) {
                                synchronized (LOCK) {
                                    for (MediaEventListener sl : statusListeners) {
                                        sl.onStatusUpdated(-1001);
                                    }
                                }
                            }
                        }
                    });
        } catch (Exception e) {
            Log.e(LOG_TAG, "Problem opening media during loading", e);
            synchronized (LOCK) {
                for (MediaEventListener sl : statusListeners) {
                    sl.onStatusUpdated(-1000);
                }
            }
        }
    }

    @Override
    public void play() {
        if (remoteMediaClient == null) {
            return;
        }
        // Requires only a client; the request's result is not observed.
        remoteMediaClient.play();
    }

    @Override
    public void removeDeviceListener(CastDeviceListener listener) {
        if (listener == null) {
            return;
        }
        synchronized (LOCK) {
            routeListeners.remove(listener);
        }
    }

    @Override
    public void removeStateListener(CastStateListener listener) {
        if (listener == null) {
            return;
        }
        synchronized (LOCK) {
            sessionListeners.remove(listener);
        }
    }

    @Override
    public void setPlaybackPosition(long position) {
        if (remoteMediaClient == null) {
            return;
        }
        // The position goes to the client unchanged; nothing is sent when there is no client.
        remoteMediaClient.seek(position);
    }

    @Override
    public int getState() {
        // The live status wins when present, and it gives the framework's raw player state. A
        // finished idle therefore reads as the idle value here but as 1001 from playerState.
        // Without a client or status, the cached playerState is returned: 0 before any update, or
        // -1000 after a failed status request.
        if (remoteMediaClient != null && remoteMediaClient.getMediaStatus() != null) {
            return remoteMediaClient.getMediaStatus().getPlayerState();
        }
        return playerState;
    }

    @Override
    public void addDeviceListener(CastDeviceListener listener) {
        if (listener == null) {
            return;
        }
        synchronized (LOCK) {
            routeListeners.add(listener);
        }
    }

    @Override
    public void stopDiscovery() {
        mediaRouter.removeCallback(mediaRouterCallback);
    }

    /**
     * The device's route must be a MediaRouter.RouteInfo, as it is for devices from getDevices or
     * addDeviceRoute; any other type fails the cast. The outcome arrives later through
     * onRouteSelected and the session listener.
     */
    @Override
    public void selectDevice(CastDeviceInfo device) {
        mediaRouter.selectRoute((MediaRouter.RouteInfo) device.getRoute());
    }

    @Override
    public void addMediaListener(MediaEventListener listener) {
        if (listener == null) {
            return;
        }
        synchronized (LOCK) {
            statusListeners.add(listener);
        }
    }

    /**
     * Turns router route events into device listener calls. startDiscovery registers it and
     * stopDiscovery removes it.
     */
    private final class MediaRouterCallback extends MediaRouter.Callback {
        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo info) {
            LogUtil.logError(LOG_TAG, "onRouteAdded " + info.getName());
            addDeviceRoute(info);
            super.onRouteAdded(router, info);
            // Set after the route is reported, which also stops the delayed replay started by
            // startDiscovery.
            routesDiscovered = true;
        }

        @Override
        public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo info) {
            LogUtil.logError(LOG_TAG, "onRouteRemoved " + info.getName());
            // Routes that are not cast devices still go to super but reach no listeners.
            if (CastDevice.getFromBundle(info.getExtras()) != null) {
                RouteCastDevice didev = new RouteCastDevice(info);
                synchronized (LOCK) {
                    for (CastDeviceListener sl : routeListeners) {
                        sl.onDeviceRemoved(didev);
                    }
                }
            }
            super.onRouteRemoved(router, info);
        }

        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo info) {
            LogUtil.logError(LOG_TAG, "onRouteSelected " + info);
            RouteCastDevice didev = new RouteCastDevice(info);
            // Recorded before listeners run, so it is in place during their calls;
            // getSelectedDevice still returns null until a session exists.
            selectedRoute = didev;
            synchronized (LOCK) {
                for (CastDeviceListener sl : routeListeners) {
                    sl.onDeviceSelected(didev);
                }
            }
            resetRouteState();
        }

        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo info) {
            LogUtil.logError(LOG_TAG, "onRouteUnselected: info=" + info);
            // Any unselected route tears the session down, cast device or not; only cast routes
            // are then reported to listeners.
            teardownSession();
            selectedRoute = null;
            if (CastDevice.getFromBundle(info.getExtras()) != null) {
                RouteCastDevice didev = new RouteCastDevice(info);
                synchronized (LOCK) {
                    for (CastDeviceListener sl : routeListeners) {
                        sl.onDeviceUnselected(didev);
                    }
                }
            }
        }

        @Override
        public void onRouteVolumeChanged(MediaRouter router, MediaRouter.RouteInfo info) {
            // Only routes carrying a CastDevice produce volume events for listeners.
            if (CastDevice.getFromBundle(info.getExtras()) != null) {
                RouteCastDevice didev = new RouteCastDevice(info);
                synchronized (LOCK) {
                    for (CastDeviceListener sl : routeListeners) {
                        sl.onDeviceVolumeChanged(didev);
                    }
                }
            }
            super.onRouteVolumeChanged(router, info);
        }
    }

}

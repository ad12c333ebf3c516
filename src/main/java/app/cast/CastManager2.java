/*
 * Wraps one cast device behind a lazily created singleton, forwarding playback, volume, discovery
 * and listener calls while catching and logging their exceptions. initialize() builds
 * ChromeCastImpl through its non-public constructor, falls back to NullCastDevice, and registers
 * two listeners. One listener drops the current media when status 0 or 1 arrives, unless that
 * media is an image. The other cancels the cast notification and stops music on disconnect.
 * loadMedia() registers the receiver's host with BaseHttpServer, records the media in currentMedia
 * and writes a JPEG thumbnail under cacheDir for the device to fetch through FileStreamServer.
 */
package app.cast;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.Toast;

import com.galnono.android.BroadcastIntent;
import com.galnono.android.FooApp;
import com.galnono.android.StoragePaths;
import com.galnono.android.cast.ChromeCastImpl;
import com.galnono.android.widget.FVVideoWidget;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.util.List;

import app.httpserver.BaseHttpServer;
import app.httpserver.FileStreamServer;
import app.item.FileItem2;
import app.util2.FileTypes;
import app.util2.FileUtils;
import app.util2.PathUtils2;
import app.util2.StringResources;
import app.util2.ToastUtils;
import image.ImageLoader;
import com.galnono.android.galnono.fvvideoplayer.R;

public class CastManager2 {
    private static final String logTag = "h";

    /**
     * The active device, set in initialize(). It becomes a NullCastDevice if reflection fails, and
     * it is kept even when its init() reports failure.
     */
    private CastManager device;
    private boolean initialized = false;

    private boolean busy = false;
    /**
     * Host last registered with BaseHttpServer by loadMedia(). It is unregistered when a later
     * load targets a different host.
     */
    private String connectedHost = null;
    /**
     * Scratch folder for thumbnails. createThumbnail() wipes it on every call, so it holds at most
     * one JPEG plus .nomedia.
     */
    public static final String cacheDir = StoragePaths.tmpDir + "/chromecast";

    /**
     * Snapshot of what loadMedia() last sent. Its thumbnail Bitmap is recycled when the next load
     * replaces this object.
     */
    public static class MediaInfo2 {
        public String url;
        public String fileName;
        public String title;
        public String artist;
        public Bitmap thumbnail;
    }

    private static boolean debugLogging = false;
    private CastManager2()
    {
    }
    private static CastManager2 instance = null;

    /**
     * Creation runs initialize() once and ignores its result. Callers can check isInitialized() or
     * call initialize() again, which re-runs device setup while initialized is false.
     */
    public static CastManager2 getInstance()
    {
        if (instance == null) {
            instance = new CastManager2();
            instance.initialize();
        }
        return instance;
    }

    /**
     * Set by loadMedia() and cleared by the status listener from initialize(). getCurrentMedia()
     * hides it while no device is connected, but hasCurrentMedia() does not.
     */
    private MediaInfo2 currentMedia = null;

    // Writes a JPEG thumbnail into the cache dir and returns its stream URL
    private ThumbnailInfo createThumbnail(String path, String fileName) {
        if (path == null)
            return null;

        try {
            // Deleting the whole folder first keeps only the newest thumbnail. The .nomedia file
            // keeps the folder out of the Android media scan.
            FileUtils.deleteRecursive(new File(cacheDir));
            FileUtils.getOrCreateFile(cacheDir + "/.nomedia");
            String outPath = cacheDir + "/" + PathUtils2.toSafeName(fileName) + ".jpeg";

            Bitmap thumbnail = null;
            try {
                FileItem2 item = FileItem2.create(path);
                // loadMedia() repeats this same lookup to get its in-memory thumbnail.
                thumbnail = ImageLoader.loadBitmapSync(item.getPathOrDefault(item.getIdentifier()), null);

                // When no bitmap loads, video and audio fall back to bundled format icons. Any
                // other type, or a thrown load, ends in null, so the device gets no thumbnail.
                if (thumbnail == null) {
                    if ( FileTypes.isVideoFile(path))
                        thumbnail = BitmapFactory.decodeResource(FooApp.context.getResources(), R.drawable.file_format_video);
                    else if (FileTypes.isAudioFile(path))
                        thumbnail = BitmapFactory.decodeResource(FooApp.context.getResources(), R.drawable.file_format_music);
                }

            }catch (Exception e) {
                e.printStackTrace();
            }

            if (thumbnail == null)
                return null;

            FileOutputStream out = null;
            // Stays null if opening or compressing the file throws; that exception is dropped
            // without logging.
            ThumbnailInfo t = null;
            try {
                out = new FileOutputStream(outPath);
                // JPEG quality is 80. Only thumbnailPath is filled in, as a FileStreamServer URL
                // built from outPath and StoragePaths.updatePort.
                thumbnail.compress(Bitmap.CompressFormat.JPEG, 80, out);
                t = new ThumbnailInfo();
                t.thumbnailPath = FileStreamServer.buildUrlFull(outPath, StoragePaths.updatePort, true, true);
            } catch (Exception e) {
            } finally {
                try {
                    FileUtils.closeOutputQuietly(out);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return t;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;

    }

    public void addPlaybackListener(CastDeviceListener listener) {
        if (device != null)
            device.addDeviceListener(listener);
    }

    public void removeStatusListener(MediaEventListener listener) {
        if (device != null)
            device.removeMediaListener(listener);
    }

    public void setMediaStatus( CastDeviceInfo status) {
        try {
            if (device != null)
                device.selectDevice(status);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void setVolume(Double volume) {
        try {
            if (device != null)
                device.setVolume(volume);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Stops discovery and then starts the file stream server. If stopDiscovery() throws, the
     * server start is skipped.
     */
    public void stopAll() {
        try {
            if (device != null)
                device.stopDiscovery();
            FileStreamServer.startServer();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void addConnectListener(CastStateListener listener) {
        if (device != null)
            device.addStateListener(listener);
    }

    public void removePlaybackListener(CastDeviceListener listener) {
        if (device != null)
            device.removeDeviceListener(listener);
    }

    public void addStatusListener(MediaEventListener listener) {
        if (device != null)
            device.addMediaListener(listener);
    }

    /**
     * Restarts discovery, stops the media, then disconnects, in that order. An exception skips the remaining steps
     * and is only logged.
     */
    public void stopAndDisconnect() {
        try {
            if (device != null) {
                device.startDiscovery();
                device.stop();
                device.disconnect();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns the selected device, or null with no device or on an exception. loadMedia() reads
     * the receiver's IP address from it.
     */
    public CastDeviceInfo getMediaStatus() {
        try {
            if (device != null)
                return device.getSelectedDevice();
        }catch (Exception e){
            e.printStackTrace();
        }

        return null;
    }

    public MediaInfo2 getCurrentMedia() {
        if (isDeviceConnected())
            return currentMedia;
        else
            return null;
    }

    /**
     * Returns the device's discovered-device list, or null with no device or on an exception.
     */
    public List getQueue() {
        try {
            if (device != null)
                return device.getDevices();
        }catch (Exception e){
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns 0 when there is no device or the call throws, which isPlaying() treats as not
     * playing.
     */
    public int getPlayerState() {
        try {
            if (device != null)
                return device.getState();
        }catch (Exception e){
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * -1 marks an unknown position, both without a device and on an exception. CastMediaPlayer
     * casts it to int unchanged.
     */
    public long getPosition() {
        try {
            if (device != null)
                return device.getPosition();
        }catch (Exception e){
            e.printStackTrace();
        }
        return -1;
    }

    public long getDuration() {
        try {
            if (device != null)
                return device.getDuration();
        }catch (Exception e){
            e.printStackTrace();
        }
        return -1;
    }

    public double getVolume() {
        try {
            if (device != null)
                return device.getVolume();
        }catch (Exception e){
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Once it has succeeded, later calls return true at once without touching the device.
     */
    public boolean initialize() {
        try {
            long t = System.currentTimeMillis();
            if (initialized)
                return true;

            try {
                int status = ChromeCastImpl.INITIAL_STATE;
                // the Chromecast implementation is created through its non-public constructor
                Constructor<ChromeCastImpl> cs = ChromeCastImpl.class.getDeclaredConstructor(Context.class);
                cs.setAccessible(true);
                device = cs.newInstance(FooApp.context);
            }catch (Exception e){
                e.printStackTrace();
            }

            // The fallback keeps device non-null, so the wrappers' null checks only matter before
            // initialize() has run.
            if (device == null)
                device = new NullCastDevice();

            if (device != null) {
                // Any negative status fails before the listeners are added. Example: init()
                // returning -2 returns false, initialized stays false, and no listener is
                // registered.
                int status = device.init();
                if (status == -1){
                    return false;
                } else if (status < 0) {
                    return false;
                }
                initialized = true;

                if (debugLogging)
                    Log.d(logTag, "init time " + (System.currentTimeMillis() -t));

                addStatusListener(new MediaEventListener() {
                    @Override
                    public void onStatusUpdated(int status) {
                        // Status 0 or 1 drops the current media. An image is the exception: it
                        // stays as currentMedia and keeps hasCurrentMedia() true.
                        if ((status == 1 || status == 0) &&
                                currentMedia != null && !FileTypes.isImageFile(currentMedia.url)) {
                            currentMedia = null;
                        }
                    }
                });

                // Registered once the device exists: a disconnect clears the cast notification
                // and stops the music player.
                addConnectListener(new CastStateListener() {
                    @Override
                    public void onDisconnected() {
                        if (FVVideoWidget.sCurrentWidget != null)
                            FVVideoWidget.sCurrentWidget.cancelNotification();

                        BroadcastIntent intent = new BroadcastIntent("com.galnono.android.intent.STOP_MUSIC");
                        FooApp.context.sendBroadcast(intent);
                    }

                    @Override
                    public void onConnecting() {

                    }

                    @Override
                    public void onConnected() {

                    }
                });

                return true;
            }

        }catch (Exception e){
            e.printStackTrace();
        }

        return false;
    }

    public boolean hasCurrentMedia() {
        return currentMedia != null;
    }

    public boolean isDeviceConnected() {
        try {
            if (device != null)
                return device.isConnected();
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean isPlaying() {
        int s = getPlayerState();
        // Only positive states other than 1 and 3 count as playing. For example, state 2 gives
        // true, while 3 and the fallback 0 give false.
        return s > 0 && s != 1 && s != 0 && s != 3;
    }

    /**
     * Arguments are passed on by position. CastMediaPlayer supplies the local path as url, the
     * stream URL as title, the file name as artist and the MIME type as name. These reach
     * device.loadMedia() as its url, fileName and mimeType. Any exception is logged and shown as
     * the failure toast.
     */
    public void loadMedia(final String url, final String title, final String artist, final String name) {
        try {
            if (!device.isConnected()) {
                Log.e(logTag, "loadMedia failed not connected");
                return;
            }

            if (device != null) {
                // The receiver's IP is registered with BaseHttpServer on every load. When it
                // differs from the previous host, ignoring case, the old host is unregistered
                // first.
                String newUrl = this.getMediaStatus().getIpAddress().getHostAddress();
                if (connectedHost != null && newUrl != null && !connectedHost.equalsIgnoreCase(newUrl)) {
                    BaseHttpServer.unregisterHost(connectedHost);
                }
                connectedHost = newUrl;
                BaseHttpServer.registerHost(connectedHost);

                // The previous Bitmap is recycled before currentMedia is replaced, so no other
                // code may keep using the old thumbnail.
                if (currentMedia != null && currentMedia.thumbnail != null) {
                    currentMedia.thumbnail.recycle();
                }
                // currentMedia is recorded before the device call, so it stays set even when
                // device.loadMedia() throws.
                currentMedia = new MediaInfo2();
                currentMedia.artist = artist;
                currentMedia.title = title;
                currentMedia.fileName = name;
                currentMedia.url = url;

                // The thumbnail file is named after artist, which holds the file name when
                // CastMediaPlayer is the caller.
                device.loadMedia(title, artist, name, createThumbnail(url, artist));
                FileItem2 item = FileItem2.create(url);
                // Loaded again in memory for currentMedia, with the same icon fallback as
                // createThumbnail(). Other types leave it null.
                Bitmap thumbnail = ImageLoader.loadBitmapSync(item.getPathOrDefault(item.getIdentifier()), null);
                if (thumbnail != null) {
                    currentMedia.thumbnail = thumbnail;
                } else {
                    if ( FileTypes.isVideoFile(url))
                        thumbnail = BitmapFactory.decodeResource(FooApp.context.getResources(), R.drawable.file_format_video);
                    else if (FileTypes.isAudioFile(url))
                        thumbnail = BitmapFactory.decodeResource(FooApp.context.getResources(), R.drawable.file_format_music);

                    currentMedia.thumbnail = thumbnail;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            ToastUtils.show(StringResources.task_fail, Toast.LENGTH_LONG);
        }

    }

    /**
     * Calls device.pause(); CastMediaPlayer.pause() reaches the device through this method.
     */
    public void play() {
        try {
            if (device != null)
                device.pause();
        }catch (Exception e){
            ToastUtils.show(StringResources.task_fail, Toast.LENGTH_LONG);
        }
    }

    /**
     * Calls device.play(); CastMediaPlayer.start() reaches the device through this method.
     */
    public void pause() {
        try {
            if (device != null)
                device.play();
        }catch (Exception e){
            ToastUtils.show(StringResources.task_fail, Toast.LENGTH_LONG);
        }
    }

    public void seekTo(long to) {
        try {
            if (device != null)
                device.setPlaybackPosition(to);
        }catch (Exception e){
            ToastUtils.show(StringResources.task_fail, Toast.LENGTH_LONG);
        }
    }

    public void stop() {
        try {
            if (device != null)
                device.stop();
        }catch (Exception e){
            ToastUtils.show(StringResources.task_fail, Toast.LENGTH_LONG);
        }
    }

    public void removeConnectListener(CastStateListener listener) {
        if (device != null)
            device.removeStateListener(listener);
    }

}

package app.cast;

import java.util.List;

/**
 * One way of casting media to a device on the network (NullCastDevice when none is available).
 */
public interface CastManager {
    int init();

    boolean isConnected();

    void startDiscovery();

    void setVolume(double volume);

    void loadMedia(String url, String fileName, String mimeType, ThumbnailInfo thumbnailInfo);

    void selectDevice(CastDeviceInfo device);

    CastDeviceInfo getSelectedDevice();

    void setPlaybackPosition(long milli);

    void stop();

    void play();

    void stopDiscovery();

    void pause();

    int getState();

    long getDuration();

    long getPosition();

    List getDevices();

    double getVolume();

    void disconnect();

    void addMediaListener(MediaEventListener listener);

    void removeMediaListener(MediaEventListener listener);

    void addDeviceListener(CastDeviceListener listener);

    void removeDeviceListener(CastDeviceListener listener);

    void addStateListener(CastStateListener listener);

    void removeStateListener(CastStateListener listener);
}

/*
 * Stands in for a cast device when the real implementation cannot be built. It reports success
 * from init(), never connects, returns zero, false or null from its queries and discards every
 * listener.
 */
package app.cast;

import java.util.List;

public class NullCastDevice implements CastManager {
    @Override
    public int init() {
        // 0 is not negative, so CastManager2.initialize() marks itself initialized and registers
        // its listeners, which are then dropped here.
        return 0;
    }

    @Override
    public boolean isConnected() {
        // Keeps CastManager2.loadMedia() at its early return and getCurrentMedia() at null.
        return false;
    }

    @Override
    public void startDiscovery()  {

    }

    @Override
    public void setVolume(double v) {

    }

    @Override
    public void loadMedia(final String url, final String fileName, String mimeType, ThumbnailInfo thumbnailInfo)  {

    }

    @Override
    public void selectDevice(CastDeviceInfo device) {

    }

    @Override
    public CastDeviceInfo getSelectedDevice() {
        return null;
    }

    @Override
    public void setPlaybackPosition(long milli)  {

    }

    @Override
    public void stop()  {

    }

    @Override
    public void play()  {

    }

    @Override
    public void stopDiscovery()  {

    }

    @Override
    public void pause()  {

    }

    @Override
    public int getState() {
        // State 0 makes CastManager2.isPlaying() return false.
        return 0;
    }

    @Override
    public long getDuration() {
        return 0;
    }

    @Override
    public long getPosition() {
        return 0;
    }

    @Override
    public List getDevices() {
        return null;
    }

    @Override
    public double getVolume() {
        return 0;
    }

    @Override
    public void disconnect()  {

    }

    @Override
    public void addMediaListener(MediaEventListener listener) {

    }

    @Override
    public void removeMediaListener(MediaEventListener listener) {

    }

    @Override
    public void addDeviceListener(CastDeviceListener listener) {

    }

    @Override
    public void removeDeviceListener(CastDeviceListener listener) {

    }

    @Override
    public void addStateListener(CastStateListener listener) {

    }

    @Override
    public void removeStateListener(CastStateListener listener) {

    }
}

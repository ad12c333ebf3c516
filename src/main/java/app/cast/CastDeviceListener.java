package app.cast;

/**
 * Told about cast devices found, lost, selected and changed.
 */
public interface CastDeviceListener {
    void onSessionChanged(CastDeviceInfo device);

    void onDeviceRemoved(CastDeviceInfo device);

    void onDeviceSelected(CastDeviceInfo device);

    void onDeviceUnselected(CastDeviceInfo device);

    void onDeviceVolumeChanged(CastDeviceInfo device);
}

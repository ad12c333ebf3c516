package usb;

import java.util.ArrayList;
import java.util.List;

import app.document.DocumentRWUtil;

/**
 * Keeps the roots of the attached removable storage (USB drives and cards: every mounted volume
 * but the primary one) and tells the listeners when that set changes.
 */
public class DeviceManager {
    /** paths holds the roots that appeared; it is empty when a device went away. */
    public interface DeviceListener {
        void onDevicesChanged(ArrayList paths);
    }

    private static DeviceManager instance;
    private final List<DeviceListener> listeners = new ArrayList<>();
    private List<String> devices = new ArrayList<>();

    public static synchronized DeviceManager getInstance() {
        if (instance == null) {
            instance = new DeviceManager();
            instance.devices = instance.scan();
        }
        return instance;
    }

    private List<String> scan() {
        DocumentRWUtil.updateStorageVolumes();
        List<String> roots = new ArrayList<>();
        for (Object o : DocumentRWUtil.volumeEntries) {
            DocumentRWUtil.VolumeEntry entry = (DocumentRWUtil.VolumeEntry) o;
            if (!"primary".equals(entry.volumeId)) {
                roots.add(entry.path);
            }
        }
        return roots;
    }

    public synchronized void addListener(DeviceListener l) {
        if (!listeners.contains(l)) {
            listeners.add(l);
        }
    }

    public synchronized void removeListener(DeviceListener l) {
        listeners.remove(l);
    }

    public synchronized List<String> getDeviceNames() {
        return new ArrayList<>(devices);
    }

    /** Rescans the volumes and notifies the listeners when the set of roots changed. */
    public void refresh() {
        List<String> old;
        List<String> now = scan();
        List<DeviceListener> targets;
        synchronized (this) {
            old = devices;
            devices = now;
            targets = new ArrayList<>(listeners);
        }
        ArrayList added = new ArrayList<>(now);
        added.removeAll(old);
        if (added.isEmpty() && old.size() == now.size()) {
            return;
        }
        for (DeviceListener l : targets) {
            l.onDevicesChanged(old.containsAll(now) ? new ArrayList() : added);
        }
    }
}

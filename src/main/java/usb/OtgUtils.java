package usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.galnono.android.FooApp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.fs.FsNode;
import app.fs.Partition;
import app.util2.AndroidVersion;

/**
 * A USB mass-storage device attached over OTG, and the resolver of "usb://" paths: "usb://" holds
 * the roots of every mounted partition, "usb://NAME/..." is a path inside the partition whose root
 * node is named NAME. The partition table and the file systems that mount() would stack on the
 * device (app.fs, app.storage) are not whole in this tree, so mount() finds no file system it can
 * read and every device stays unmounted.
 */
public class OtgUtils {
    public interface LoadCallback {
        void onLoaded(boolean ok);
    }

    private static final List<OtgUtils> devices = new ArrayList<>();
    private static OtgUtils current;

    private final UsbDevice device;
    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private List<Partition> partitions;

    private OtgUtils(UsbDevice device) {
        this.device = device;
    }

    private static UsbManager manager() {
        return (UsbManager) FooApp.context.getSystemService(Context.USB_SERVICE);
    }

    /** Lists the attached devices that have a mass-storage interface; the first becomes current. */
    public static synchronized void init() {
        devices.clear();
        current = null;
        UsbManager m = manager();
        if (m == null)
            return;
        for (UsbDevice d : m.getDeviceList().values()) {
            for (int i = 0; i < d.getInterfaceCount(); i++) {
                if (d.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_MASS_STORAGE) {
                    devices.add(new OtgUtils(d));
                    break;
                }
            }
        }
        if (!devices.isEmpty())
            current = devices.get(0);
    }

    public static synchronized OtgUtils getCurrent() {
        return current;
    }

    /** The device holding a "usb://" path: the current one for "usb://", null for other paths. */
    public static synchronized OtgUtils forPath(String path) {
        if (path == null || !path.startsWith("usb://"))
            return null;
        String name = rootName(path);
        for (OtgUtils d : devices) {
            if (d.findRoot(name) != null)
                return d;
        }
        return current;
    }

    /** "usb://" and "usb://NAME" (a partition root), with or without a trailing slash. */
    public static boolean isRootPath(String path) {
        return path != null && path.startsWith("usb://") && path.substring(6).replaceAll("/+$", "").indexOf('/') < 0;
    }

    private static String rootName(String path) {
        String rest = path.substring(6);
        int i = rest.indexOf('/');
        return i < 0 ? rest : rest.substring(0, i);
    }

    /** The root node of partition NAME in "usb://NAME", or null for "usb://" or an unknown name. */
    public static synchronized FsNode resolveRoot(String path) {
        String name = rootName(path);
        for (OtgUtils d : devices) {
            FsNode root = d.findRoot(name);
            if (root != null)
                return root;
        }
        return null;
    }

    /** The children of root; for a null root, the root nodes of every mounted partition. */
    public static FsNode[] listRoot(FsNode root) throws IOException {
        if (root != null)
            return root.listChildren();
        List<FsNode> roots = new ArrayList<>();
        synchronized (OtgUtils.class) {
            for (OtgUtils d : devices) {
                if (d.partitions != null) {
                    for (Partition p : d.partitions)
                        roots.add(p.getRootNode());
                }
            }
        }
        return roots.toArray(new FsNode[0]);
    }

    /** The node at path, matched name by name (case ignored, as on FAT), or null. */
    public static FsNode getFile(String path) throws IOException {
        FsNode node = resolveRoot(path);
        String rest = path.substring(6);
        int i = rest.indexOf('/');
        if (node == null || i < 0)
            return node;
        for (String seg : rest.substring(i + 1).split("/")) {
            if (seg.length() == 0)
                continue;
            FsNode next = null;
            for (FsNode c : node.listChildren()) {
                if (c != null && seg.equalsIgnoreCase(c.getName())) {
                    next = c;
                    break;
                }
            }
            if (next == null)
                return null;
            node = next;
        }
        return node;
    }

    private FsNode findRoot(String name) {
        if (partitions != null) {
            for (Partition p : partitions) {
                FsNode root = p.getRootNode();
                if (root != null && name.equals(root.getName()))
                    return root;
            }
        }
        return null;
    }

    public boolean isReady() {
        UsbManager m = manager();
        return m != null && m.hasPermission(device);
    }

    /** Asks the user for access to the device; callback gets the answer on the main thread. */
    public void load(final LoadCallback callback) {
        final String action = FooApp.context.getPackageName() + ".USB_PERMISSION";
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                context.unregisterReceiver(this);
                callback.onLoaded(intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
            }
        };
        if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            FooApp.context.registerReceiver(receiver, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
        else
            FooApp.context.registerReceiver(receiver, new IntentFilter(action));
        // the system adds the answer to the intent, so it must stay mutable
        Intent intent = new Intent(action).setPackage(FooApp.context.getPackageName());
        manager().requestPermission(device, PendingIntent.getBroadcast(FooApp.context, 0, intent, AndroidVersion.getSdkInt() >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));
    }

    public boolean isMounted() {
        return partitions != null;
    }

    public List<Partition> getPartitions() {
        return partitions;
    }

    /**
     * Opens the device and claims its mass-storage interface. No file system can be read from it
     * in this build (see the class comment), so the device is released again and reported as of
     * an unsupported type.
     */
    public void mount() throws UsbException {
        connection = manager().openDevice(device);
        if (connection == null)
            throw new UsbException("cannot open " + device.getDeviceName(), UsbException.UsbErrorCode.USB_ERROR_IO_ERROR);
        for (int i = 0; i < device.getInterfaceCount() && usbInterface == null; i++) {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_MASS_STORAGE)
                usbInterface = device.getInterface(i);
        }
        if (!connection.claimInterface(usbInterface, true)) {
            disconnect();
            throw new UsbException("cannot claim " + device.getDeviceName(), UsbException.UsbErrorCode.USB_ERROR_IO_ERROR);
        }
        disconnect();
        throw new UsbException("no readable file system", UsbException.UsbErrorCode.USB_ERROR_TYPE_NOT_SUPPORTE);
    }

    /** Writes out what the mounted file systems still hold, before the device is pulled. */
    public void prepareDetach() {
        if (partitions == null)
            return;
        for (Partition p : partitions) {
            try {
                p.getRootNode().flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /** Releases the device; its partitions are no longer listed. */
    public void disconnect() {
        partitions = null;
        if (connection != null) {
            if (usbInterface != null)
                connection.releaseInterface(usbInterface);
            connection.close();
            connection = null;
        }
    }
}

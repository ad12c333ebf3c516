/*
 * Stands for the root of a USB OTG device, which UsbFile.fromPath creates for root paths. It
 * reports itself as a directory of size 0 with no times. Every change is refused by returning
 * false or doing nothing, and it offers no streams. Its only real work is list, which enumerates
 * the device root through OtgUtils and wraps each entry in a plain UsbFile, using the same
 * filtering as UsbFile.list.
 */
package usb;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;

import app.fs.FsNode;
import app.item.DeleteCallback;
import app.item.RemoteException2;
import app.util2.TypedMap;
import file.filter.FileFilter;

public class UsbOtgFile extends UsbFile {

    public UsbOtgFile(String usbfile) {
        super(usbfile);
    }

    @Override
    public String getPath2() {
        return path;
    }


    @Override
    public boolean isDirectory2() {
        // Reported as a directory without opening any node.
        return true;
    }

    @Override
    public boolean isFlagged() {
        return false;
    }

    @Override
    public long getSize() {
        return 0;
    }

    @Override
    public boolean reload() {
        // The root already exists, so there is nothing to create. The inherited directory-creating
        // logic is replaced by a plain false.
        return false;
    }

    @Override
    public boolean loadDir() {
        return false;
    }

    @Override
    public boolean rename(String newPath) {
        // Renaming the root is refused here before any node is touched.
        return false;
    }

    @Override
    public void setLastModified(long time) {

    }

    @Override
    public void setTitle(String name) {

    }


    @Override
    public long getLastModified() {
        return 0;
    }

    @Override
    public boolean loadMetadata() {
        return false;
    }

    @Override
    public List list(FileFilter filter, TypedMap options) throws RemoteException2 {
        List list = new LinkedList();
        try {
            // Resolves the root for this path and lists its entries. A failure there, even an
            // unchecked one, is rethrown as RemoteException2.
            FsNode[] files = OtgUtils.listRoot(OtgUtils.resolveRoot(path));
            if (files != null) {
                for (FsNode child : files) {
                    if (child != null && child.getName() != null) {
                        // Entries that are null, nameless, "." or ".." are left out of the result.
                        if (child.getName().equals(".") || child.getName().equals("..")) continue;
                    } else {
                        continue;
                    }
                    // Children are ordinary UsbFile items carrying their node, so browsing below
                    // the root uses UsbFile behaviour.
                    UsbFile cf = new UsbFile(child);
                    if (filter != null) {
                        if (filter.accept(cf)) list.add(cf);
                    } else list.add(cf);

                }
            }
        } catch (Throwable e) {
            throw new RemoteException2(e);
        }

        return list;
    }



    @Override
    public boolean delete3(DeleteCallback dc) {
        // Deleting the root is refused, and the callback is never invoked.
        return false;
    }


    @Override
    public boolean loadFromCache() {
        // Always reports as loaded, since no node lookup is needed for the root.
        return true;
    }

    @Override
    public String getIdentifier() {
        return path;
    }

    @Override
    public long getTimestamp() {
        return 0;
    }

    @Override
    public String toUrl() {
        String withoutUsb = path.substring(6);
        int index = withoutUsb.indexOf("/");
        if (index < 0) {
            return "usb://" + "OTG";
        } else {
            return "usb://" + "OTG" + withoutUsb.substring(index);
        }
    }

    @Override
    public InputStream openInputStream3(TypedMap options) {
        return null;
    }

    @Override
    public long getModifiedTime() {
        return 0;
    }

    @Override
    public String getExtraData() {
        return null;
    }

    @Override
    public String getTitle2() {
        // A fixed title, used in place of any name taken from the path.
        return "usbotg";
    }

    @Override
    public OutputStream openOutputStream2(TypedMap options) {
        return null;
    }


    @Override
    public String getLocation() {
        return path;
    }
}

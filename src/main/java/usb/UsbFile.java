/*
 * Represents one file or folder on a USB OTG device as a MediaItem, keeping its path and resolving
 * the matching FsNode through OtgUtils only when first needed. Queries such as size, times and the
 * directory check call ensureFile and return false or 0 when the node cannot be opened. Changes to
 * the device, such as creating directories, renaming, deleting and opening streams, act on that
 * node or on its parent and wrap failures in RemoteException2. Where the overridden method
 * declares no checked exception, that wrapper is thrown through sneakyThrow. Listing wraps each
 * child node in a new UsbFile, and fromPath hands root paths to UsbOtgFile.
 */
package usb;

import android.util.Log;

import com.galnono.android.FooApp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;

import app.fs.FsNode;
import app.item.DeleteCallback;
import app.item.MediaItem;
import app.item.RemoteException2;
import app.util2.LogUtil;
import app.util2.PathUtils2;
import app.util2.StringResources;
import app.util2.TypedMap;
import file.filter.FileFilter;
import com.galnono.android.galnono.fvvideoplayer.R;

/**
 * A file or folder on a USB OTG storage device.
 */
public class UsbFile extends MediaItem {
    /**
     * The device path this item stands for. rename refreshes it from the node, and the FsNode
     * constructor takes it from the node.
     */
    protected String path = null;
    /**
     * Cached node for path. It stays null until ensureFile succeeds, and again whenever the path
     * cannot be opened.
     */
    protected FsNode file = null;

    /**
     * Stores only the path, so creating an item does no device I/O.
     */
    public UsbFile(String path) {
        this.path = path;
    }

    /**
     * Root paths get UsbOtgFile, which answers most queries with fixed values instead of opening a
     * node.
     */
    public static UsbFile fromPath(String path) {
        if (OtgUtils.isRootPath(path)) {
            return new UsbOtgFile(path);
        }
        return new UsbFile(path);
    }

    /**
     * Opens the node at most once while it succeeds. A null result is not cached, so every later
     * call tries again.
     */
    private void ensureFile() {
        if (file == null)
            file = openFile(path);
    }

    /**
     * UnsupportedOperationException is rethrown to the caller, while every other failure is
     * printed and turned into null, so callers cannot tell "missing" from "I/O error".
     */
    private static FsNode openFile(String path) {
        try {
            return OtgUtils.getFile(path);
        } catch (UnsupportedOperationException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String getPath2() {
        return path;
    }


    @Override
    public boolean isDirectory2() {
        ensureFile();
        if (file == null) return false;
        return file.isDirectory();
    }

    @Override
    public boolean isFlagged() {
        return false;
    }

    @Override
    public long getSize() {
        ensureFile();
        if (file == null) return 0;
        return file.getLength();
    }

    /**
     * Returns true if the node already exists. Otherwise it creates a directory with the path's
     * last name under the existing parent, so only one missing level can be filled in.
     */
    @Override
    public boolean reload() throws RemoteException2 {
        try {
            ensureFile();
            if (this.file != null) {
                return true;
            }
            String parentPath = PathUtils2.getParentPath(path);
            if (parentPath == null) {
                return false;
            }

            FsNode parent = openFile(parentPath);
            if (parent == null) {
                return false;
            }

            // The node returned by createDirectory is discarded and file stays null, so the next
            // ensureFile opens the path again.
            parent.createDirectory(PathUtils2.getName(path));

            return true;
        } catch (IOException e) {
            e.printStackTrace();
            throw new RemoteException2(e);
        }

    }

    /**
     * Like reload, but it creates every missing level of the path, not just the last one.
     */
    @Override
    public boolean loadDir() throws RemoteException2 {
        try {
            ensureFile();
            if (this.file != null) {
                return true;
            }
            String parentPath = PathUtils2.getParentPath(path);
            if (parentPath == null) {
                return false;
            }

            // Walk up until an existing ancestor is found
            FsNode parent = null;
            // Climbs one level per pass. The loop stops at the first ancestor that opens, or when
            // getParentPath returns null above the top.
            while (parentPath != null) {
                parent = openFile(parentPath);
                if (parent != null) break;
                String tempParent = PathUtils2.getParentPath(parentPath);
                parentPath = tempParent;
            }

            if (parent == null) {
                LogUtil.logErrorForce("UsbFile", "Failed to get the path " + path);
                return false;
            }

            // The part of path below the found ancestor is split on "/", and each segment is
            // created inside the node made in the previous step.
            String leftPath = path.substring(parentPath.length());
            String[] paths = leftPath.split("/");

            FsNode cfile = parent;
            for (String item : paths)
                cfile = cfile.createDirectory(item);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            throw new RemoteException2(e);
        }
    }

    /**
     * Only the last name component of newPath is used, so the node is renamed where it stands and
     * never moved to another folder.
     */
    @Override
    public boolean rename(String newPath) throws RemoteException2 {
        try {
            ensureFile();
            if (file == null) return false;

            // A node without a parent is the device root, which cannot be renamed.
            if (file.getParent() == null) {
                Log.e("UsbFile", "can not rename root dir");
                return false;
            }

            String name = PathUtils2.getName(newPath);
            file.setName(name);
            // Reads the path back from the node so that later lookups use the new name.
            path = file.getPath();
            return true;
        } catch (Exception e) {
            throw new RemoteException2(e);
        }
    }

    @Override
    public void setLastModified(long time) {

    }

    /**
     * Renames the node like rename does, but any error is only printed.
     */
    @Override
    public void setTitle(String name) {
        ensureFile();
        if (file != null) {
            try {
                file.setName(name);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public int getMediaType() {
        return R.drawable.folder_otg;
    }

    @Override
    public long getLastModified() {
        ensureFile();
        if (file == null) return 0;
        return file.getLastModified();
    }

    /**
     * Returns false if the parent cannot be opened or already holds this name in any letter case,
     * for example "Movie.mp4" against "movie.MP4". Otherwise it calls getChild on the parent and
     * returns true.
     */
    @Override
    public boolean loadMetadata() throws RemoteException2 {
        try {
            FsNode parent = openFile(PathUtils2.getParentPath(path));

            if (parent == null) {
                Log.e("UsbFile", "Failed to get the path " + PathUtils2.getParentPath(path));
                return false;
            }

            String name = PathUtils2.getName(path);


            for (String childName : parent.list()) {
                if (childName.equalsIgnoreCase(name)) {

                    Log.e("UsbFile", "The file exist.");
                    return false;
                }
            }

            parent.getChild(name);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            throw new RemoteException2(e);
        }
    }

    /**
     * Returns null, not an empty list, when the path is not a root and is not an existing
     * directory. Any failure, including unchecked ones, becomes RemoteException2.
     */
    @Override
    public List list(FileFilter filter, TypedMap options) throws RemoteException2 {
        List list = new LinkedList();
        ensureFile();
        try {
            FsNode[] files;
            if (OtgUtils.isRootPath(path)) {
                files = OtgUtils.listRoot(OtgUtils.resolveRoot(path));
            } else if (file == null || !file.isDirectory()) return null;
            else {
                files = file.listChildren();
            }
            if (files != null) {
                for (FsNode child : files) {
                    if (child != null && child.getName() != null) {
                        // Skips null nodes, nameless nodes, and the "." and ".." entries.
                        if (child.getName().equals(".") || child.getName().equals("..")) continue;
                    } else {
                        continue;
                    }
                    // Each child is built from its node, so it starts with the node cached and
                    // needs no reopening.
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


    /**
     * Returns false when the node is missing. The root refusal is thrown inside the try, so it
     * also leaves the method wrapped in RemoteException2.
     */
    @Override
    public boolean delete3(DeleteCallback dc) {
        try {
            ensureFile();
            if (file == null) {
                return false;
            }

            if (file.getParent() == null) {
                throw new RuntimeException(FooApp.context.getString(StringResources.msg_operation_unsupported));
            }

            file.delete();
            // The callback runs only after delete has returned without an exception.
            if (dc != null)
                dc.onDeleted(this);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            throw sneakyThrow(new RemoteException2(e));
        }

    }


    /**
     * Reports whether the node could be opened. UnsupportedOperationException from openFile is
     * wrapped and thrown unchecked.
     */
    @Override
    public boolean loadFromCache() {
        try {
            ensureFile();
        } catch (Throwable e) {
            throw sneakyThrow(new RemoteException2(e));
        }
        return file != null;
    }

    @Override
    public String getIdentifier() {
        return path;
    }

    /**
     * Uses the node's creation time, while getLastModified and getModifiedTime use its
     * modification time. All three return 0 when the node is missing.
     */
    @Override
    public long getTimestamp() {
        ensureFile();
        if (file == null) return 0;
        return file.getCreatedTime();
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

    /**
     * Opens a new node on every call instead of using the cached one. The optional "offset" entry
     * sets the starting byte, and any failure returns null.
     */
    @Override
    public InputStream openInputStream3(TypedMap options) {
        try {
            FsNode ufile = openFile(path);
            if (ufile == null) return null;
            long offset = 0;
            if (options != null) {
                if (options.containsKey("offset"))
                    offset = options.getLong("offset");
            }
            return new UsbInputStream(ufile, offset);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public long getModifiedTime() {
        ensureFile();
        if (file == null) return 0;
        return file.getLastModified();
    }

    @Override
    public String getExtraData() {
        return null;
    }

    /**
     * Does not call ensureFile, so before the node is loaded the name comes from the last
     * component of the path.
     */
    @Override
    public String getTitle2() {
        if (file == null)
            return PathUtils2.getName(path);
        return file.getName();
    }



    @Override
    public OutputStream openOutputStream2(TypedMap options) {
        try {
            ensureFile();
            // The node is fetched again here, and getChild on the parent is used only when the
            // path does not open.
            FsNode ufile = openFile(path);
            if (ufile == null) {

                FsNode parent = openFile(PathUtils2.getParentPath(path));
                if (parent == null)
                    return null;

                String name = PathUtils2.getName(path);
                try {
                    ufile = parent.getChild(name);
                } catch (IOException e) {
                    e.printStackTrace();
                    throw new RemoteException2(e);
                }
            }

            // The "offset" option sets where writing begins. It defaults to 0, which writes from
            // the start of the file.
            long offset = 0;
            if (options != null) {
                if (options.containsKey("offset"))
                    offset = options.getLong("offset");
            }

            return new UsbOutputStream(ufile, offset);
        } catch (Throwable e) {
            throw sneakyThrow(new RemoteException2(e));
        }
    }

    @Override
    public String getLocation() {
        return path;
    }

    /**
     * A null node leaves path null.
     */
    public UsbFile(FsNode file) {
        path = null;
        this.file = file;
        if (file != null)
            path = file.getPath();
    }

    // Throws a checked exception from a method that does not declare it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at runtime, so thrown is thrown unchanged. The
        // method never returns normally, and its RuntimeException return type only lets callers
        // write "throw sneakyThrow(...)".
        throw (T) thrown;
    }
}

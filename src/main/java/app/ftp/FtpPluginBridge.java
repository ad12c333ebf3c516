/*
 * Exposes remote file operations (list, stat, create, delete, rename, set modify time, read and
 * write streams) as static calls that forward to a plugin class loaded by reflection through
 * loadPlugin. Each plugin method is looked up on first use and cached in a static field. Most
 * operations follow one sequence: resolve an FtpConfig for the path, load the plugin, get a client
 * from obtainClient (a pooled one that passes checkFtpAvailable, or a new one from makeFtpClient),
 * map the path with FtpConfig.getPath, invoke the plugin, and offer the client back through
 * returnToPool. Idle clients sit in the shared clientPool map of per-key lists, guarded first by
 * the map lock and then by the list's own lock. In most operations, errors whose message starts
 * with "FVException: " leave the client alone, while other errors mark it obsolete through
 * discardClient before it is offered back. Stream methods hand the client to a wrapper that
 * returns it to the pool on close.
 */
package app.ftp;

import app.item.FtpFile;
import app.item.RemoteException2;
import app.reflect.ReflectUtils;
import app.util2.AndroidUtils;
import app.util2.StreamUtils;
import app.util2.LibraryInstaller;
import app.util2.PathUtils2;
import app.util2.ResourceUtil;
import app.util2.StringResources;

import com.galnono.android.AppSettings2;
import com.galnono.android.StoragePaths;
import com.galnono.android.dlpluginif.IDataCallback;
import com.galnono.android.dlpluginif.IFileObject;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import lombok.SneakyThrows;

public abstract class FtpPluginBridge {
    // Idle plugin clients, keyed by server
    private static HashMap<String, ArrayList<Object>> clientPool = new HashMap<>();

    /**
     * Passed to ReflectUtils.loadClass2 when loading the plugin class, and set back to null
     * whenever that load fails.
     */
    private static Object pluginContext = null;
    /**
     * The plugin's client class, cached by loadPlugin; every reflective method lookup in this
     * class is made on it.
     */
    private static Class clientClass = null;
    /**
     * Location of the plugin library file: checkVersion installs into it and deleteLibFile removes
     * it.
     */
    private static String libPath = StoragePaths.filesDirPath + "/libftp.jar";

    /**
     * Plugin methods are looked up by name and parameter types on first use and kept in static
     * fields like this one, so later calls skip the lookup.
     */
    private static Method versionMethod = null;
    /**
     * Set only after checkVersion completes without an exception, so a failed check is retried on
     * the next loadPlugin.
     */
    private static boolean versionChecked = false;

    /**
     * Looked up by discardClient; returnToPool also uses it for clients that have no key.
     */
    private static Method markObsoleteMethod = null;
    /**
     * Offers a client back to the pool list for ftpKey, with the plugin's canReuse deciding
     * whether it is kept: a false result drops it. The client may be null when acquisition failed.
     * If canReuse throws, a client with a key is still pooled, while one with a null key is
     * dropped. For example, a client that discardClient has marked obsolete and that is then
     * passed here is kept only if canReuse returns true for it.
     */
    private static void returnToPool(String ftpKey, Object client) {
        loadPlugin();
        if (canReuseMethod == null) {
            canReuseMethod = ReflectUtils.findMethod(clientClass, "canReuse", new Class[]{String.class, Object.class});
        }
        try {
            // A client with no key is marked obsolete before canReuse is asked about it.
            if (ftpKey == null)
                ReflectUtils.invoke(markObsoleteMethod, client);
            boolean reuseable = (boolean)ReflectUtils.invoke(canReuseMethod, ftpKey, client);
            if (!reuseable)
                return;
        } catch (Exception e) {
            // Exceptions from markObsolete or canReuse end here. Only a null key returns, so a
            // keyed client falls through and is pooled.
            if (ftpKey == null) {
                return;
            }
        }

        // The map lock covers lookup and insertion. The list lock matches the one obtainClient
        // holds while removing, so adds and removes on one list do not interleave. Clients are
        // appended at the end and taken from index 0, so the oldest returned client is reused
        // first.
        synchronized (clientPool) {
            ArrayList<Object> l = clientPool.get(ftpKey);
            if (l != null) {
                synchronized (l) {
                    l.add(client);
                }
            } else {
                l = new ArrayList<>();
                l.add(client);
                clientPool.put(ftpKey, l);
            }
        }
    }

    /**
     * Buffered wrapper, with an 8192-byte buffer, around a plugin download stream; it owns the
     * client until close. On close the client is prepared with the plugin's makeAsNeed and offered
     * back to the pool under the key the plugin reports for it.
     */
    static class ReleasingInputStream extends BufferedInputStream implements AutoCloseable {
        private Object client;

        public ReleasingInputStream(InputStream is, Object client) {
            super(is, 8192);
            this.client = client;
        }

        @Override
        public void close() throws IOException {
            super.close();

            // super.close runs first, so if it throws, the client is not released. The field is
            // cleared before releasing, which makes a second close a no-op and keeps the same
            // stream from pooling the client twice. Failures while releasing are ignored.
            Object c = client;
            client = null;
            if (c != null) {
                try {
                    loadPlugin();
                    if (makeAsNeedMethod == null) {
                        makeAsNeedMethod = ReflectUtils.findMethod(clientClass, "makeAsNeed", new Class[]{Object.class});
                    }
                    ReflectUtils.invoke(makeAsNeedMethod, c);
                    returnToPool(getFtpKey(c), c);
                } catch (Exception e) {
                    
                }
            }
        }
    }

    /**
     * Unbuffered pass-through wrapper around a plugin upload stream. Every write and flush goes
     * straight to the wrapped stream, and close returns the client to the pool the same way
     * ReleasingInputStream does.
     */
    public static class ReleasingOutputStream extends OutputStream implements AutoCloseable {
        private OutputStream os;
        private Object client;

        public ReleasingOutputStream(OutputStream os, Object client) {
            this.os = os;
            this.client = client;
        }

        @Override
        public void close() throws IOException {
            // OutputStream.close itself does nothing. A flush or close failure is thrown only after
            // the wrapped stream is closed and the client is released.
            super.close();
            // Keeps the first failure: a flush error wins over a close error. A non-IOException
            // throwable from flush is wrapped, so close can still declare only IOException.
            IOException error = null;
            try {
                flush();
            } catch (Throwable t) {
                error = t instanceof IOException ? (IOException) t : new IOException(t);
            }
            try {
                os.close();
            } catch (IOException e) {
                if (error == null)
                    error = e;
            }

            // Same single-release rule as the input wrapper: the field is cleared first so
            // repeated closes do not pool the client again, and release failures are swallowed.
            Object c = client;
            client = null;
            if (c != null) {
                try {
                    loadPlugin();
                    if (makeAsNeedMethod == null) {
                        makeAsNeedMethod = ReflectUtils.findMethod(clientClass, "makeAsNeed", new Class[]{Object.class});
                    }
                    ReflectUtils.invoke(makeAsNeedMethod, c);
                    returnToPool(getFtpKey(c), c);
                } catch (Exception e) {
                    
                }
            }
            // Thrown last, so the client is released even when flushing or closing failed.
            if (error != null)
                throw error;
        }

        @Override
        public void flush() throws IOException {
            os.flush();
        }

        @Override
        public void write(byte[] buffer, int offset, int count) throws IOException {
            os.write(buffer, offset, count);
        }

        @Override
        public void write(int oneByte) throws IOException {
            os.write(oneByte);
        }
    }

    private static Method setModifyTimeMethod = null;

    /**
     * Sets the remote modification time of ftpPath and never reports failure. On any exception,
     * not only non-plugin ones, the client is marked obsolete, and the finally block offers it
     * back in every case.
     */
    public static void setModifyTime(String ftpPath, long mtime) {
        FtpConfig f = FtpConfig.findByName(ftpPath);
        if (f == null) {
            f = FtpConfig.getOrCreate(ftpPath);
        }
        if (f == null) {
            return;
        }

        loadPlugin();

        if (setModifyTimeMethod == null) {
            setModifyTimeMethod = ReflectUtils.findMethod(clientClass, "setModifyTime", new Class[]{Object.class, String.class,
                    long.class});
        }

        Object client = null;
        try {
            client = acquireClient(ftpPath);
            if (client != null) {
                ftpPath = f.getPath(ftpPath);
                ReflectUtils.invoke(setModifyTimeMethod, client, ftpPath, mtime);
            }
        } catch (Exception e) {
            discardClient(client);
        } finally {
            returnToPool(f.displayName, client);
        }
    }

    private static Method createFileMethod = null;

    /**
     * Creates a file, or a folder when isDir is true, at ftpPath. Returns the plugin's boolean, or
     * false when no config or client is available. Plugin failures become RemoteException2
     * carrying text from toErrorMessage.
     */
    public static boolean createFile(String ftpPath, boolean isDir) throws RemoteException2 {
        FtpConfig f = FtpConfig.findByName(ftpPath);
        if (f == null) {
            f = FtpConfig.getOrCreate(ftpPath);
        }
        if (f == null) {
            return false;
        }

        loadPlugin();

        if (createFileMethod == null) {
            createFileMethod = ReflectUtils.findMethod(clientClass, "createFile", new Class[]{Object.class, String.class,
                    boolean.class, String.class, String.class});
        }

        Object client = null;
        try {
            client = acquireClient(ftpPath);
            if (client != null) {
                // The name comes from the unmapped ftpPath, while dir is the parent of the path
                // after mapping through the config. dir gets a trailing slash, and both are passed
                // along with the full mapped path.
                String name = PathUtils2.getName(ftpPath);
                ftpPath = f.getPath(ftpPath);
                String dir = PathUtils2.getParentPath(ftpPath);
                dir = PathUtils2.withTrailingSlash(dir);
                boolean result = (boolean) ReflectUtils.invoke(createFileMethod, client, ftpPath, isDir, dir, name);
                return result;
            }
            return false;
        } catch (Exception e) {
            // Errors flagged by isPluginError leave the client usable; any other error marks it
            // obsolete before the finally block offers it back.
            if (!isPluginError(e))
                discardClient(client);
            throw new RemoteException2(toErrorMessage(e));
        } finally {
            returnToPool(f.displayName, client);
        }
    }

    /**
     * Removes the plugin library file at libPath. The delete result is ignored, so a missing file
     * is not an error.
     */
    public static void deleteLibFile() {
        File file = new File(libPath);
        file.delete();
    }

    private static Method deleteFileMethod = null;

    /**
     * Deletes one file; the plugin receives the mapped full path, its parent with a trailing
     * slash, and the name. Lombok's SneakyThrows lets the checked RemoteException2 escape without
     * a throws clause.
     */
    @SneakyThrows
    public static boolean deleteFile(String ftpPath) {
        FtpConfig f = FtpConfig.findByName(ftpPath);
        if (f == null) {
            f = FtpConfig.getOrCreate(ftpPath);
        }
        if (f == null)
            return false;

        // Unlike createFile and setModifyTime, this returns false up front when the plugin class
        // cannot be loaded.
        if (!loadPlugin())
            return false;

        if (deleteFileMethod == null) {
            deleteFileMethod = ReflectUtils.findMethod(clientClass, "deleteFile", new Class[]{Object.class, String.class,
                    String.class, String.class});
        }

        Object client = null;
        try {
            client = acquireClient(ftpPath);
            if (client == null) {
                return false;
            }
            String name = PathUtils2.getName(ftpPath);
            ftpPath = f.getPath(ftpPath);
            String dir = PathUtils2.getParentPath(ftpPath);
            dir = PathUtils2.withTrailingSlash(dir);
            boolean result = (boolean) ReflectUtils.invoke(deleteFileMethod, client, ftpPath, dir, name);
            return result;
        } catch (Exception e) {
            if (!isPluginError(e))
                discardClient(client);
            throw new RemoteException2(toErrorMessage(e));
        } finally {
            returnToPool(f.displayName, client);
        }
    }

    private static Method deleteFolderMethod = null;

    /**
     * Same flow as deleteFile, but calls the plugin's deleteFolder instead.
     */
    @SneakyThrows
    public static boolean deleteFolder(String ftpPath) {
        FtpConfig f = FtpConfig.findByName(ftpPath);
        if (f == null) {
            f = FtpConfig.getOrCreate(ftpPath);
        }
        if (f == null)
            return false;

        if (!loadPlugin())
            return false;

        if (deleteFolderMethod == null) {
            deleteFolderMethod = ReflectUtils.findMethod(clientClass, "deleteFolder", new Class[]{Object.class, String.class,
                    String.class, String.class});
        }

        Object client = null;
        try {
            client = acquireClient(ftpPath);
            if (client == null) {
                return false;
            }
            String name = PathUtils2.getName(ftpPath);
            ftpPath = f.getPath(ftpPath);
            String dir = PathUtils2.getParentPath(ftpPath);
            dir = PathUtils2.withTrailingSlash(dir);
            boolean result = (boolean) ReflectUtils.invoke(deleteFolderMethod, client, ftpPath, dir, name);
            return result;
        } catch (Exception e) {
            if (!isPluginError(e))
                discardClient(client);
            throw new RemoteException2(toErrorMessage(e));
        } finally {
            returnToPool(f.displayName, client);
        }
    }

    private static Method getHomeDirMethod = null;

    /**
     * Asks the plugin for the client's home directory, falling back to "/" when the plugin is not
     * loaded or the call throws.
     */
    private static String getHomeDir(Object client) {
        if (!loadPlugin())
            return "/";

        if (getHomeDirMethod == null) {
            getHomeDirMethod = ReflectUtils.findMethod(clientClass, "getClientHomeDir", new Class[]{Object.class});
        }

        try {
            String result = (String)ReflectUtils.invoke(getHomeDirMethod, client);
            return result;
        } catch (Exception e) {
            return "/";
        }
    }

    /**
     * Turns an exception into text for the user. A leading "FVException: " (13 characters) is
     * removed, and the bare codes "1" and "2" are replaced by the wrong_password and
     * folder_no_exist strings. Example: "FVException: 2" becomes "2" and then the folder_no_exist
     * resource. A null message falls back to the exception's toString.
     */
    private static String toErrorMessage(Exception e) {
        String msg = e.getMessage();
        if (msg == null)
            return e.toString();

        if (msg.startsWith("FVException: ")) {
            msg = msg.substring(13);
        }

        if (msg.equals("1")) {
            return ResourceUtil.getString(StringResources.wrong_password);
        } else if (msg.equals("2")) {
            return ResourceUtil.getString(StringResources.folder_no_exist);
        }

        return msg;
    }

    private static Method getFileInfoMethod = null;

    /**
     * Returns metadata for one path, or null when there is no config, no plugin or no client, or
     * when the call fails. Errors from the plugin call are never thrown.
     */
    @SneakyThrows
    public static FtpFile getFileInfo(String ftpPath) {
        FtpConfig f = FtpConfig.findByName(ftpPath);
        if (f == null) {
            f = FtpConfig.getOrCreate(ftpPath);
        }
        if (f == null) {
            return null;
        }

        if (!loadPlugin())
            return null;

        if (getFileInfoMethod == null) {
            getFileInfoMethod = ReflectUtils.findMethod(clientClass, "getFileInfo", new Class[]{Object.class, String.class,
                    String.class, String.class});
        }

        Object client = null;
        try {
            client = acquireClient(ftpPath);
            if (client == null) {
                return null;
            }
            String path = f.getPath(ftpPath);
            String dir = PathUtils2.getParentPath(path);
            dir = PathUtils2.withTrailingSlash(dir);
            String name = PathUtils2.getName(path);
            IFileObject ftpFileInfo = (IFileObject) ReflectUtils.invoke(getFileInfoMethod, client, path, dir, name);
            boolean isDir = ftpFileInfo.isDir();
            boolean isLink = ftpFileInfo.isLink();
            String linkTarget = ftpFileInfo.getLinkTarget();
            long modifyTime = ftpFileInfo.getMTime();
            long fileLength = ftpFileInfo.getSize();
            // The FtpFile keeps the caller's unmapped ftpPath, while name comes from the mapped
            // path.
            FtpFile file = new FtpFile(ftpPath, name, isDir, isLink, linkTarget, modifyTime, fileLength);
            return file;
        } catch (Exception e) {
            if (!isPluginError(e))
                discardClient(client);
            return null;
        } finally {
            returnToPool(f.displayName, client);
        }
    }

    private static Method getFtpKeyMethod = null;

    /**
     * Reads the pool key the plugin stores in a client. Returns null when the plugin is not loaded
     * or the call throws; returnToPool then treats that client as one to mark obsolete.
     */
    private static String getFtpKey(Object client) {
        if (!loadPlugin())
            return null;

        if (getFtpKeyMethod == null) {
            getFtpKeyMethod = ReflectUtils.findMethod(clientClass, "getFtpKey", new Class[]{Object.class});
        }

        try {
            String result = (String)ReflectUtils.invoke(getFtpKeyMethod, client);
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    private static Method getInputStreamMethod = null;

    /**
     * Opens a download stream at offset. On success the client is not returned to the pool here:
     * it travels inside the ReleasingInputStream and goes back when the caller closes that stream.
     * Any failure, including one while acquiring a client, yields null.
     */
    public static InputStream getInputStream(String ftpPath, long offset) {
        FtpConfig f = FtpConfig.findByName(ftpPath);
        if (f == null) {
            f = FtpConfig.getOrCreate(ftpPath);
        }
        if (f == null) {
            return null;
        }

        if (!loadPlugin())
            return null;

        if (getInputStreamMethod == null) {
            getInputStreamMethod = ReflectUtils.findMethod(clientClass, "getInputStream", new Class[]{Object.class, String.class,
                    long.class});
        }

        Object client = null;
        try {
            client = acquireClient(ftpPath);
            if (client == null)
                return null;

            ftpPath = f.getPath(ftpPath);
            InputStream is = (InputStream) ReflectUtils.invoke(getInputStreamMethod, client, ftpPath, offset);
            // The client goes back to the pool when the stream is closed
            return new ReleasingInputStream(is, client);
        } catch (Exception e) {
            if (!isPluginError(e))
                discardClient(client);
            // On failure, the client (if any) is offered back here, since no stream will own it.
            returnToPool(f.displayName, client);
            return null;
        }
    }

    private static Method getOutputStreamMethod = null;

    /**
     * Opens an upload stream at offset, wrapped in ReleasingOutputStream, which owns the client
     * until close. Unlike getInputStream, failures are rethrown as RemoteException2 after the
     * client is offered back.
     */
    @SneakyThrows
    public static OutputStream getOutputStream(String ftpPath, long offset) {
        FtpConfig f = FtpConfig.findByName(ftpPath);
        if (f == null) {
            f = FtpConfig.getOrCreate(ftpPath);
        }
        if (f == null) {
            return null;
        }

        if (!loadPlugin())
            return null;

        if (getOutputStreamMethod == null) {
            getOutputStreamMethod = ReflectUtils.findMethod(clientClass, "getOutputStream", new Class[]{Object.class, String.class,
                    long.class});
        }

        Object client = null;
        try {
            client = acquireClient(ftpPath);
            if (client == null) {
                return null;
            }
            ftpPath = f.getPath(ftpPath);
            OutputStream os = (OutputStream) ReflectUtils.invoke(getOutputStreamMethod, client, ftpPath, offset);
            // A null plugin stream returns null after offering the client back.
            if (os == null) {
                returnToPool(f.displayName, client);
                return null;
            }

            return new ReleasingOutputStream(os, client);
        } catch (Exception e) {
            if (!isPluginError(e))
                discardClient(client);
            returnToPool(f.displayName, client);
            throw new RemoteException2(toErrorMessage(e));
        }
    }

    /**
     * Resolves the home directory using the given config instead of looking one up. When the
     * plugin class cannot be loaded, the library file is deleted and the caller gets the
     * need_download_plugin message.
     */
    public static String getHomeDirectory(String ftpPath, FtpConfig f) throws RemoteException2 {
        if (!loadPlugin()) {
            deleteLibFile();
            throw new RemoteException2(ResourceUtil.getString(StringResources.need_download_plugin));
        }
        Object client = obtainClient(ftpPath, f);
        if (client == null)
            return null;

        try {
            return getHomeDir(client);
        } finally {
            returnToPool(f.displayName, client);
        }
    }

    /**
     * Loads the plugin class and caches it; a failed load leaves clientClass null, so the next
     * call tries again. checkVersion is called on each successful call but does its work only
     * until it has completed once. Returns whether the class is available.
     */
    public static boolean loadPlugin() {
        if (clientClass == null) {
            clientClass = ReflectUtils.loadClass2(pluginContext, "com.galnono.android.dlplugin.ftp.FtpClientPlugin");
        }

        if (clientClass == null)
            pluginContext = null;
        else
            checkVersion();
        return clientClass != null;
    }

    /**
     * True only when the message starts with "FVException: ". Callers use this to keep the client
     * as it is instead of marking it obsolete.
     */
    private static boolean isPluginError(Exception e) {
        String msg = e.getMessage();
        if (msg == null)
            return false;

        if (msg.startsWith("FVException: ")) {
            return true;
        }

        return false;
    }

    private static Method listFileMethod = null;

    /**
     * Resolves the config for dir, first by exact name and then through getOrCreate, and lists
     * through listFilesWithProfile. Returns null when no config results.
     */
    public static List listFiles(String dir) throws RemoteException2 {

        FtpConfig f = FtpConfig.findByName(dir);
        if (f == null) {
            f = FtpConfig.getOrCreate(dir);
        }
        if (f == null) {
            return null;
        }

        return listFilesWithProfile(dir, f);
    }

    /**
     * Lists dir using the given config, turning each plugin IFileObject into an FtpFile whose path
     * is built from the caller's dir, not the mapped one. Returns null when no client can be had
     * or the plugin returns null.
     */
    public static List listFilesWithProfile(String dir, FtpConfig f) throws RemoteException2 {
        if (!loadPlugin()) {
            deleteLibFile();
            throw new RemoteException2(ResourceUtil.getString(StringResources.need_download_plugin));
        }
        Object client = obtainClient(dir, f);
        if (client == null)
            return null;

        if (listFileMethod == null) {
            listFileMethod = ReflectUtils.findMethod(clientClass, "listFile", new Class[]{Object.class, String.class});
        }

        try {
            String dir2 = f.getPath(dir);
            List<IFileObject> files = (List<IFileObject>) ReflectUtils.invoke(listFileMethod, client, dir2);
            if (files == null)
                return null;

            // Drops one trailing slash so that joining with "/" gives a single separator; the
            // length check keeps a lone "/" as it is. Example: "srv/docs/" with "a.txt" gives
            // "srv/docs/a.txt".
            if (dir.endsWith("/") && dir.length() > 1)
                dir = dir.substring(0, dir.length() - 1);
            List<FtpFile> ret = new LinkedList<>();
            for (IFileObject file : files) {
                boolean isDir = file.isDir();
                boolean isLink = file.isLink();
                String linkTarget = file.getLinkTarget();
                long modifyTime = file.getMTime();
                long fileLength = file.getSize();
                String fileName = file.getName();
                String fullPath = dir + "/" + fileName;

                ret.add(new FtpFile(fullPath, fileName, isDir, isLink, linkTarget, modifyTime, fileLength));
            }

            return ret;
        } catch (Exception e) {
            if (!isPluginError(e))
                discardClient(client);
            throw new RemoteException2(toErrorMessage(e));
        } finally {
            returnToPool(f.displayName, client);
        }
    }

    /**
     * Resolves a config keyed by the path's server root, falling back to getOrCreate on the full
     * path, and gets a client for it. Returns null when neither yields a config.
     */
    private static Object acquireClient(String ftpPath) {
        FtpConfig f = FtpConfig.findByName(PathUtils2.getServerRoot(ftpPath));
        if (f == null) {
            f = FtpConfig.getOrCreate(ftpPath);
        }
        if (f == null)
            return null;

        return obtainClient(ftpPath, f);
    }

    private static Method makeClientMethod = null;
    private static Method checkAvailableMethod = null;

    /**
     * Returns a usable client for the server root of ftpPath. Pooled clients are taken oldest
     * first, and each is checked with checkFtpAvailable using the config's charset and passive
     * flag. A client that fails the check is marked obsolete, offered back, and the loop moves on.
     * When the list is empty, a new client is made from the config fields. Errors are printed, the
     * client in hand is discarded, and a RemoteException2 is thrown through SneakyThrows.
     */
    @SneakyThrows
    private static Object obtainClient(String ftpPath, FtpConfig f) {
        loadPlugin();

        // Both methods are looked up together under this single null check, so makeClientMethod is
        // set whenever checkAvailableMethod is.
        if (checkAvailableMethod == null) {
            checkAvailableMethod = ReflectUtils.findMethod(clientClass, "checkFtpAvailable", new Class[]{Object.class, String.class,
                    boolean.class});

            makeClientMethod = ReflectUtils.findMethod(clientClass, "makeFtpClient", new Class[]{int.class, String.class,
                    String.class, String.class, String.class, String.class, int.class, String.class, boolean.class,
                    Object.class});
        }

        Object client = null;
        try {
            ArrayList<Object> l;
            String key = PathUtils2.getServerRoot(ftpPath);
            // Creates an empty list for a new key, so later removals and returns work on one
            // shared list object.
            synchronized (clientPool) {
                l = clientPool.get(key);
                if (l == null) {
                    l = new ArrayList<>();
                    clientPool.put(key, l);
                }
            }

            // Reuse a pooled client if it is still usable, otherwise make a new one
            while (l.size() > 0) {
                // The size is checked again under the list lock because another thread may empty
                // the list between the loop test and this point.
                synchronized (l) {
                    if (l.size() > 0) {
                        client = l.remove(0);
                    } else {
                        break;
                    }
                }

                boolean available = (boolean)ReflectUtils.invoke(checkAvailableMethod, client, f.charset, f.passive);

                if (!available) {
                    discardClient(client);
                    returnToPool(key, client);
                    client = null;
                    continue;
                }

                return client;
            }

            // The callback gives the plugin a way to return a client to the pool under a key the
            // plugin supplies.
            return ReflectUtils.invoke(makeClientMethod, f.protocolType, f.displayName, f.keyPath, f.password, f.user,
                    f.host, f.getPort(), f.charset, f.passive, new IDataCallback() {
                        @Override
                        public void onData(Object ftpKey, Object client) {
                            returnToPool((String)ftpKey, client);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            if (client != null) {
                discardClient(client);
                returnToPool(PathUtils2.getServerRoot(ftpPath), client);
            }
            throw new RemoteException2(toErrorMessage(e));
        }
    }

    private static Method resetClientMethod = null;
    private static Method makeAsNeedMethod = null;

    /**
     * Marks a client obsolete through the plugin and ignores any failure. It does not take the
     * client out of the pool; every caller in this class then offers the client to returnToPool.
     */
    private static void discardClient(Object client) {
        loadPlugin();
        if (markObsoleteMethod == null) {
            markObsoleteMethod = ReflectUtils.findMethod(clientClass, "markObsolete", new Class[]{Object.class});
        }

        try {
            ReflectUtils.invoke(markObsoleteMethod, client);
        } catch (Exception e) {
        }
    }

    private static Method removeSFTPIdentityMethod = null;

    /**
     * Drops the idle clients pooled under the config's displayName. The list is removed from the
     * map under its lock, then each client is marked obsolete and offered back, where canReuse
     * decides its fate. The plugin is also asked to remove the SFTP identity stored under
     * displayName, but only when such a list existed, removeSSHIdentity is set and keyPath is
     * empty; failures there are ignored.
     */
    public static void closeConnections(FtpConfig f, boolean removeSSHIdentity) {
        ArrayList<Object> list = null;
        synchronized (clientPool) {
            list = clientPool.remove(f.displayName);
        }

        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                discardClient(list.get(i));
                returnToPool(f.displayName, list.get(i));
            }

            if (removeSSHIdentity && AndroidUtils.isEmpty(f.keyPath)) {
                loadPlugin();
                if (removeSFTPIdentityMethod == null) {
                    removeSFTPIdentityMethod = ReflectUtils.findMethod(clientClass, "removeSFTPIdentity", new Class[]{String.class});
                }
                try {
                    ReflectUtils.invoke(removeSFTPIdentityMethod, f.displayName);
                } catch (Exception e) {

                }

            }
        }
    }

    private static Method canReuseMethod = null;

    /**
     * Runs until it succeeds once. It reads the plugin's version, stores it in the ftpLibVersion
     * preference when it differs from the saved value, and installs the library from
     * LibraryInstaller.DEFAULT_SOURCE to libPath when the version is below 2. Example: with 0
     * saved and plugin version 1, it stores 1 and runs the install. An exception leaves
     * versionChecked false, so the next loadPlugin repeats the check.
     */
    private static void checkVersion() {
        if (versionChecked)
            return;

        try {
            if (versionMethod == null) {
                versionMethod = ReflectUtils.findMethod(clientClass, "getVersion", new Class[0]);
            }
            final int localVersion = AppSettings2.getInstance().getIntPref("ftpLibVersion", 0);
            int version = (int)ReflectUtils.invoke(versionMethod);
            if (localVersion != version) {
                AppSettings2.getInstance().setIntPref("ftpLibVersion", version);
            }
            if (version < 2) {
                LibraryInstaller.install(LibraryInstaller.DEFAULT_SOURCE, libPath);
            }

            versionChecked = true;
        } catch (Exception e) {
        }
    }

    private static Method renameFileMethod = null;

    /**
     * Renames or moves ftpPath to ftpPath2, mapping both through the config found for the first
     * path. The plugin receives each mapped path together with its parent directory (with a
     * trailing slash) and its name.
     */
    public static boolean renameFile(String ftpPath, String ftpPath2) throws RemoteException2 {
        FtpConfig f = FtpConfig.findByName(ftpPath);
        if (f == null) {
            f = FtpConfig.getOrCreate(ftpPath);
        }
        if (f == null)
            return false;

        loadPlugin();

        if (renameFileMethod == null) {
            renameFileMethod = ReflectUtils.findMethod(clientClass, "renameFile", new Class[]{Object.class, String.class, String.class,
                    String.class, String.class, String.class, String.class});
        }

        Object client = null;
        try {
            client = acquireClient(ftpPath);
            if (client == null)
                return false;

            String path1 = f.getPath(ftpPath);
            String path2 = f.getPath(ftpPath2);
            String dir1 = PathUtils2.getParentPath(path1);
            dir1 = PathUtils2.withTrailingSlash(dir1);
            String dir2 = PathUtils2.getParentPath(path2);
            dir2 = PathUtils2.withTrailingSlash(dir2);
            String name1 = PathUtils2.getName(path1);
            String name2 = PathUtils2.getName(path2);

            boolean result = (boolean) ReflectUtils.invoke(renameFileMethod, client, path1, path2, dir1, dir2, name1, name2);
            return result;
        } catch (Exception e) {
            if (!isPluginError(e))
                discardClient(client);
            throw new RemoteException2(toErrorMessage(e));
        } finally {
            returnToPool(f.displayName, client);
        }
    }
}

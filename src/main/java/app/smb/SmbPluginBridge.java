/*
 * Runs SMB file operations through a plugin class loaded by reflection from the library at
 * libPath. Each operation finds the connection for its path, makes sure the plugin is loaded,
 * looks up and caches the plugin method on first use, and calls it with a URL built by the
 * connection plus its user, password and domain. The plugin class, instance, load flag and cached
 * methods are static state shared by every caller; unloadPlugin and clearCachedMethods reset it.
 * Operations report failure differently: some return null or false, others throw RemoteException2.
 */
package app.smb;

import android.os.ConditionVariable;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.dlpluginif.IFileObject;
import com.galnono.android.webdav.WebdavHelper;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;

import app.item.RemoteException2;
import app.item.SmbFile2;
import app.reflect.ReflectUtils;
import app.util2.AndroidUtils;
import app.util2.LibraryInstaller;
import app.util2.ResourceUtil;
import app.util2.StringResources;

public abstract class SmbPluginBridge {
    /**
     * Becomes true only after checkLibVersion completes without an exception, and returns to false
     * in unloadPlugin.
     */
    private static boolean pluginLoaded = false;
    private static String libPath = WebdavHelper.libpath;
    private static Class pluginClass = null;
    private static Object pluginInstance = null;
    private static Method getVersionMethod = null;
    /**
     * Each cached method stays null until first needed and is reset whenever the plugin is
     * reinstalled or unloaded.
     */
    private static Method listFilesMethod;
    private static Method getFileInfoMethod;
    private static Method getInputStreamMethod;
    private static Method getOutputStreamMethod;
    private static Method renameFileMethod;
    private static Method deleteFileMethod;
    private static Method createFileMethod;
    private static Method setModifyTimeMethod;

    private static Method getNetBiosNameMethod;

    /**
     * Needed after the class is reloaded, since methods looked up on the old class would no longer
     * match it.
     */
    private static void clearCachedMethods() {
        getVersionMethod = null;
        listFilesMethod = null;
        getFileInfoMethod = null;
        getInputStreamMethod = null;
        getOutputStreamMethod = null;
        renameFileMethod = null;
        deleteFileMethod = null;
        createFileMethod = null;
        setModifyTimeMethod = null;
        getNetBiosNameMethod = null;
    }

    /**
     * Returns true only when the library reported a version below 12 and was installed again,
     * which tells loadPlugin to load the class afresh. For example, version 11 gets stored in the
     * preference, the install runs, and its result is returned. An exception leaves pluginLoaded
     * unchanged and returns false.
     */
    static private boolean checkLibVersion() {
        boolean reloadLib = false;
        try {
            if (getVersionMethod == null)
                getVersionMethod = ReflectUtils.findMethod(pluginClass, "getVersion");

            // The stored version is read later by getNetBiosName, so it must be written here
            // during loading.
            int version = AppSettings2.getInstance().getIntPref("webdavLibVersion", 0);
            int newVersion = (Integer) ReflectUtils.invoke(getVersionMethod);
            if (version != newVersion) {
                AppSettings2.getInstance().setIntPref("webdavLibVersion", newVersion);
            }
            // libraries older than version 12 are installed again
            if (newVersion < 12) {
                reloadLib = LibraryInstaller.install(LibraryInstaller.installer, libPath);
            }
            pluginLoaded = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return reloadLib;
    }

    /**
     * Returns false without contacting the server when no connection matches the path or the
     * plugin cannot be loaded.
     */
    public static boolean createFile(String path, boolean isFolder) throws RemoteException2 {
        SmbConnection connection = SmbConnection.findConnection(path);
        if (connection == null)
            return false;

        if (!ensurePluginLoaded())
            return false;

        if (createFileMethod == null)
            createFileMethod = ReflectUtils.findMethod(pluginClass, "createFile", String.class, 
            		String.class, String.class, String.class, Boolean.TYPE);
        
        try {
        	String url = connection.buildUrl(path);
            return (Boolean) ReflectUtils.invoke(createFileMethod, url, connection.getUser(), connection.password, connection.domain, isFolder);
        } catch (Exception e) {
            // Plugin errors are turned into a readable message by toErrorMessage.
            throw new RemoteException2(SmbPluginBridge.toErrorMessage(e));
        }
    }

    /**
     * Deleting the library file means the next loadPlugin installs it again, because the class is
     * also cleared.
     */
    static public void unloadPlugin() {
        new File(libPath).delete();
        FooApp.WebWidgetHelper.deleteItem("smbLib");
        pluginInstance = null;
        pluginClass = null;
        pluginLoaded = false;
        clearCachedMethods();
    }

    /**
     * Returns false when no connection matches or the plugin fails to load.
     */
    public static boolean deleteFile(String path) {
        SmbConnection connection = SmbConnection.findConnection(path);
        if (connection == null)
            return false;

        if (!ensurePluginLoaded())
            return false;

        if (deleteFileMethod == null)
            deleteFileMethod = ReflectUtils.findMethod(pluginClass, "deleteFile", String.class, String.class, String.class, String.class);

        try {
            String url = connection.buildUrl(path);
            return (Boolean) ReflectUtils.invoke(deleteFileMethod, url, connection.getUser(), connection.password, connection.domain);
        } catch (Exception e) {
            // The checked RemoteException2 is thrown through sneakyThrow because this method
            // declares no checked exceptions.
            throw sneakyThrow(new RemoteException2(SmbPluginBridge.toErrorMessage(e)));
        }
    }

    /**
     * Uses the same plugin method as deleteFile; only the trailing slash on the URL marks the
     * target as a folder.
     */
    public static boolean deleteFolder(String path) {
        SmbConnection connection = SmbConnection.findConnection(path);
        if (connection == null)
            return false;

        if (!ensurePluginLoaded())
            return false;

        if (deleteFileMethod == null)
            deleteFileMethod = ReflectUtils.findMethod(pluginClass, "deleteFile", String.class, String.class, String.class, String.class);

        try {
            String url = connection.buildUrl(path) + "/";
            return (Boolean) ReflectUtils.invoke(deleteFileMethod, url, connection.getUser(), connection.password, connection.domain);
        } catch (Exception e) {
            throw sneakyThrow(new RemoteException2(SmbPluginBridge.toErrorMessage(e)));
        }
    }

    /**
     * Strips the "FVException: " prefix and maps the codes "1", "2" and "3" to localized messages.
     * For example, "FVException: 2" yields the folder_no_exist string; any other message passes
     * through unchanged. An exception without a message is described by its toString.
     */
    private static String toErrorMessage(Exception e) {
        String msg = e.getMessage();
        if (msg == null)
            return e.toString();
        if (msg.startsWith("FVException: "))
            msg = msg.substring("FVException: ".length());
        if (msg.equals("1"))
            msg = ResourceUtil.getString(StringResources.wrong_password);
        else if (msg.equals("2"))
            msg = ResourceUtil.getString(StringResources.folder_no_exist);
        else if (msg.equals("3"))
            msg = ResourceUtil.getString(StringResources.operation_fail_file_exist);
        return msg;
    }

    /**
     * Any failure gives null, including a null result from the plugin, which throws inside the try
     * and is caught.
     */
    public static SmbFile2 getFileInfo(String path) {
        SmbConnection connection = SmbConnection.findConnection(path);
        if (connection == null)
            return null;

        if (!ensurePluginLoaded())
            return null;

        if (getFileInfoMethod == null)
            getFileInfoMethod = ReflectUtils.findMethod(pluginClass, "getFileInfo", String.class, String.class, String.class, String.class);
        try {
            String url = connection.buildUrl(path);
            IFileObject fileObject = (IFileObject) ReflectUtils.invoke(getFileInfoMethod, url, connection.getUser(), connection.password, connection.domain);
            boolean isDir = fileObject.isDir();
            long time = fileObject.getMTime();
            long size = fileObject.getSize();
            return new SmbFile2(path, fileObject.getName(), isDir, time, size);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The offset is passed unchanged to the plugin; failures return null instead of throwing.
     */
    public static InputStream getInputStream(String path, long offset) {
        SmbConnection connection = SmbConnection.findConnection(path);
        if (connection == null)
            return null;

        if (!ensurePluginLoaded())
            return null;

        if (getInputStreamMethod == null)
            getInputStreamMethod = ReflectUtils.findMethod(pluginClass, "getInputStream", String.class, String.class, String.class, String.class, Long.TYPE);

        try {
        	String url = connection.buildUrl(path);
            return (InputStream) ReflectUtils.invoke(getInputStreamMethod, url, connection.getUser(), connection.password, connection.domain, offset);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Needs no connection, only an address. Returns null when the stored plugin version is below 3
     * or the method cannot be found.
     */
    public static String getNetBiosName(String ip) {
        if (!ensurePluginLoaded())
            return null;

        int version = AppSettings2.getInstance().getIntPref("webdavLibVersion", 0);
        if (version < 3)
            return null;

        if (getNetBiosNameMethod == null)
            getNetBiosNameMethod = ReflectUtils.findMethod(pluginClass, "getNetBiosName", String.class);

        if (getNetBiosNameMethod == null)
            return null;

        try {
            return (String) ReflectUtils.invoke(getNetBiosNameMethod, ip);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Unlike getInputStream, a plugin failure here is rethrown as RemoteException2 through
     * sneakyThrow.
     */
    public static OutputStream getOutputStream(String path, long offset) {
        SmbConnection connection = SmbConnection.findConnection(path);
        if (connection == null)
            return null;

        if (!ensurePluginLoaded())
            return null;

        if (getOutputStreamMethod == null)
            getOutputStreamMethod = ReflectUtils.findMethod(pluginClass, "getOutputStream", String.class, String.class, String.class, String.class, Long.TYPE);

        try {
        	String url = connection.buildUrl(path);
            return (OutputStream) ReflectUtils.invoke(getOutputStreamMethod, url, connection.getUser(), connection.password, connection.domain, offset);
        } catch (Exception e) {
            throw sneakyThrow(new RemoteException2(SmbPluginBridge.toErrorMessage(e)));
        }
    }

    /**
     * Off the main thread the plugin is loaded directly. On the main thread it returns at once if
     * already loaded, otherwise it waits up to 2000 ms for a load on a background thread.
     */
    public static boolean ensurePluginLoaded() {
        // Background callers may block for as long as loading or installing takes.
        if (!AndroidUtils.isMainThread())
            return loadPlugin();

        // The fast path needs both a class and a completed version check.
        if (pluginClass != null && pluginLoaded)
            return true;

        // load on a background thread and wait at most two seconds
        final ConditionVariable cv = new ConditionVariable();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    loadPlugin();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Opened after the catch, so the waiting thread is released even when loading
                // throws.
                cv.open();
            }
        }).start();
        // On timeout the loading thread keeps running, and the result reflects only whether a
        // class has been set by then.
        cv.block(2000L);
        // This checks only the class, not pluginLoaded or whether listFiles could be resolved.
        return pluginClass != null;
    }

    /**
     * Doubles as a check that the loaded class really has the expected listFiles method.
     */
    private static boolean resolveListFiles() {
        if (listFilesMethod == null)
            listFilesMethod = ReflectUtils.findMethod(pluginClass, "listFiles", String.class, String.class, String.class, String.class);

        return listFilesMethod != null;
    }

    /**
     * Synchronized so that the main-thread helper thread and background callers never load or
     * install the class at the same time.
     */
    public static synchronized boolean loadPlugin() {
        if (pluginClass == null) {
            // A missing library file is installed first; a failed install ends loading with false.
            if (!new File(libPath).exists()) {
                if (!LibraryInstaller.install(LibraryInstaller.installer, libPath))
                    return false;
            }
            try {
                pluginInstance = ReflectUtils.getPreference(libPath);
                pluginClass = ReflectUtils.loadClass2(pluginInstance, "com.galnono.android.dlplugin.smb.SmbPlugin");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (pluginClass != null) {
            // Runs on every call, even when the class was already loaded, so each call checks the
            // plugin version.
            if (checkLibVersion()) {
                // The library was replaced, so cached methods are dropped and the class is loaded
                // again from the new file.
                clearCachedMethods();
                try {
                    pluginInstance = ReflectUtils.getPreference(libPath);
                    pluginClass = ReflectUtils.loadClass2(pluginInstance, "com.galnono.android.dlplugin.smb.SmbPlugin");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Loading counts as successful only when the listFiles method can be found.
        if (!resolveListFiles()) {
            return false;
        }

        if (pluginClass == null) {
            return false;
        }
        return true;
    }

    /**
     * Returns null when no connection matches the path; otherwise the listing may throw
     * RemoteException2.
     */
    public static List listFiles(String fullPath) throws RemoteException2 {
        SmbConnection connection = SmbConnection.findConnection(fullPath);
        if (connection == null)
            return null;
        return listFilesInternal(fullPath, connection);
    }

    public static List listFilesInternal(String fullPath, SmbConnection connection) throws RemoteException2 {
        // Unloading deletes the library so that the next attempt downloads and installs it anew.
        if (!ensurePluginLoaded()) {
            unloadPlugin();
            throw new RemoteException2(ResourceUtil.getString(StringResources.need_download_plugin));
        }
        
        resolveListFiles();
        if (listFilesMethod == null) {
            unloadPlugin();
            pluginInstance = null;
            throw new RemoteException2(ResourceUtil.getString(StringResources.need_download_plugin));
        }

        try {
            String remoteUrl = null;
            remoteUrl = connection.buildUrl(fullPath);
            // The URL always ends in a slash so the plugin lists the folder's contents.
            if (!remoteUrl.endsWith("/"))
                remoteUrl = remoteUrl + "/";
            List files = (List) ReflectUtils.invoke(listFilesMethod, remoteUrl, connection.getUser(), connection.password,
                    connection.domain);
            // A null listing from the plugin is passed on as null, not as an empty list.
            if (files == null)
                return null;

            // A trailing slash is dropped so child paths get exactly one separator. For example,
            // "/share/" with child "a.txt" gives "/share/a.txt". A path of just "/" becomes empty.
            if (fullPath.endsWith("/")) {
                fullPath = fullPath.substring(0, fullPath.length() - 1);
            }

            List ret = new LinkedList();
            for (final Object object : files) {
                IFileObject ftpFile = (IFileObject) object;
                boolean isDir = ftpFile.isDir();
                long time = ftpFile.getMTime();
                long size = ftpFile.getSize();
                String name = ftpFile.getName();
                // Each plugin entry becomes an SmbFile2 whose path is the parent path plus its
                // name.
                ret.add(new SmbFile2(fullPath + "/" + name, name, isDir, time, size));
            }

            return ret;
        } catch (Exception e) {
            e.printStackTrace();
            throw new RemoteException2(SmbPluginBridge.toErrorMessage(e));
        }
    }

    /**
     * Both URLs are built with the source's connection, so the target is resolved on the same
     * server and never looked up separately. A failed plugin load throws here, unlike most other
     * operations.
     */
    public static boolean renameFile(String source, String target) throws RemoteException2 {
        SmbConnection sourceConnection = SmbConnection.findConnection(source);
        if (sourceConnection == null)
            return false;

        if (!ensurePluginLoaded())
            throw new RemoteException2(ResourceUtil.getString(StringResources.need_download_plugin));

        if (renameFileMethod == null) {
            renameFileMethod = ReflectUtils.findMethod(pluginClass, "renameFile", String.class, String.class, String.class, String.class, String.class);
        }

        try {
        	String srcUrl = sourceConnection.buildUrl(source);
        	String dstUrl = sourceConnection.buildUrl(target);

            return (Boolean) ReflectUtils.invoke(renameFileMethod, srcUrl, dstUrl, sourceConnection.getUser(),
                    sourceConnection.password, sourceConnection.domain);
        } catch (Exception e) {
            throw new RemoteException2(SmbPluginBridge.toErrorMessage(e));
        }
    }

    /**
     * Loads the plugin before looking up the connection; a missing connection or any plugin error
     * is ignored and nothing is reported.
     */
    public static void setModifyTime(String path, long time) {
        if (ensurePluginLoaded()) {
            if (setModifyTimeMethod == null)
                setModifyTimeMethod = ReflectUtils.findMethod(pluginClass, "setModifyTime", String.class, String.class, String.class, String.class, Long.TYPE);

            SmbConnection connection = SmbConnection.findConnection(path);
            if (connection == null)
                return;

            String remoteUrl = connection.buildUrl(path);
            try {
                ReflectUtils.invoke(setModifyTimeMethod, remoteUrl, connection.getUser(), connection.password,
                        connection.domain, time);
            } catch (Exception e) {
            }
        }
    }

    // throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At the call sites T is inferred as an unchecked type, so the checked exception leaves
        // without a throws clause; the declared return type lets callers write throw
        // sneakyThrow(...).
        throw (T) thrown;
    }

}

/*
 * Runs WebDAV file operations through a plugin class loaded by reflection from a jar, looking up
 * each plugin Method on first use and caching it in a static field. Each operation resolves a
 * WebdavConfig for the path and borrows a client through login, which reuses an idle one from the
 * pool keyed by the config's display name or asks the plugin for a new one. It then calls the
 * plugin with the config's URL and hands the client back through returnWebdavClient, which pools
 * it only when the plugin's canReuse allows. Errors whose message lacks the "FVException: " prefix
 * mark the client obsolete, and getErrorMessage turns plugin error codes into localized text. The
 * stream methods keep the client checked out until the returned wrapper stream is closed.
 */
package com.galnono.android.webdav;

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
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import app.item.RemoteException2;
import app.item.WebdavFile;
import app.reflect.ReflectUtils;
import app.util2.LibraryInstaller;
import app.util2.PathUtils2;
import app.util2.ResourceUtil;
import app.util2.StringResources;

public class WebdavHelper {
    /**
     * Lowest plugin version accepted: checkVersion installs the library when the loaded plugin
     * reports less, and needUpdateLibrary compares the stored version against it.
     */
    public static final int BUILD_IN_VERSION = 12;

    /**
     * Idle clients pooled per config display name; login takes from the front of a list and
     * returnWebdavClient appends to its end. Lookups and inserts lock the map, and list edits also
     * lock the list itself.
     */
    private static HashMap<String, ArrayList<Object>> webdavClients = new HashMap();
    /**
     * Error codes the plugin puts in exception messages after the "FVException: " prefix;
     * getErrorMessage maps them to localized strings.
     */
    private static final String ERROR_WRONG_PASSWD = "1";
    private static final String ERROR_FOLDER_NOT_EXISTS = "2";

    /**
     * A message starting with this prefix means the plugin itself raised the error, so callers
     * keep the client instead of marking it obsolete.
     */
    private static final String FVEXCEPTION = "FVException: ";
    private static final String TAG = "WebdavHelper";
    /**
     * Handle passed to loadClass2 when loading the plugin class; it stays null until recordVersion
     * obtains one from the jar after an install.
     */
    private static Object webdavPluginLib = null;
    private static Class webdavPlugin = null;
    /**
     * Jar location used by the installer, by the loader in recordVersion, and by delLib and
     * isLibraryExist.
     */
    public static String libpath = StoragePaths.filesDirPath + "/libwebdav.jar";
    private static Method webdavPluginGetVersion = null;
    /**
     * Set only when checkVersion finishes without an exception, so recordVersion repeats the check
     * until one succeeds or reset clears it.
     */
    private static boolean versionChecked = false;
    private static Method webdavPluginMarkObsolete = null;
    private static Method webdavPluginGetClientKey = null;
    private static Method webdavPluginMakeWebdavClient = null;
    private static Method webdavPluginCanReuse = null;
    private static Method webdavPluginListFile = null;
    private static Method webdavPluginCreateFile = null;
    private static Method webdavPluginDeleteFile = null;
    private static Method webdavPluginRenameFile = null;
    private static Method webdavPluginGetFileInfo = null;
    private static Method webdavPluginGetInputStream = null;
    private static Method webdavPluginGetOutputStream = null;

    static {
        // Selects SimpleLog for the "fv."-prefixed copy of Apache Commons Logging; it is set once
        // when this class loads.
        System.setProperty("fv.org.apache.commons.logging.Log", "fv.org.apache.commons.logging.impl.SimpleLog");
    }

    /**
     * Asks the plugin which pool key a client belongs to. The stream wrappers need this because
     * they hold only the client, not its config. Returns null when the plugin cannot be loaded or
     * the call fails.
     */
    private static String getClientKey(Object webdav) {
        if (!init())
            return null;

        if (webdavPluginGetClientKey == null) {
            webdavPluginGetClientKey = ReflectUtils.findMethod(webdavPlugin, "getClientKey", new Class[]{Object.class});
        }
        try {
            return (String) ReflectUtils.invoke(webdavPluginGetClientKey, webdav);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Stores the version the plugin reports under "webdavLibVersion" and installs the jar when
     * that version is below BUILD_IN_VERSION. For example, a reported version of 10 is saved and
     * triggers LibraryInstaller.install, whose result is returned. Any exception is swallowed,
     * leaving versionChecked false and returning false.
     */
    public static boolean checkVersion() {
        boolean needUpdate = false;
        try {
            if (webdavPluginGetVersion == null) {
                webdavPluginGetVersion = ReflectUtils.findMethod(webdavPlugin, "getVersion", new Class[0]);
            }
            // Despite its name, this holds the previously stored version; it is compared only to
            // skip a redundant write.
            int error = AppSettings2.getInstance().getIntPref("webdavLibVersion", 0);
            int version = (int) ReflectUtils.invoke(webdavPluginGetVersion);
            if (error != version) {
                AppSettings2.getInstance().setIntPref("webdavLibVersion", version);
            }
            if (version < BUILD_IN_VERSION) {
                needUpdate = LibraryInstaller.install(LibraryInstaller.installer, libpath);
            }

            versionChecked = true;
        } catch (Exception e1) {
        }

        return needUpdate;
    }

    /**
     * Marks every pooled client obsolete and passes it to returnWebdavClient with a null key;
     * anything that call pools again is discarded by the final clear. The map lock is held
     * throughout, and returnWebdavClient takes the same monitor again, which Java's reentrant
     * locks allow.
     */
    public static void clear() {
        synchronized(webdavClients) {
            if(webdavClients.size() == 0) return;
            Iterator<Map.Entry<String, ArrayList<Object>>> iter = webdavClients.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, ArrayList<Object>> entry = iter.next();
                ArrayList<Object> objs = entry.getValue();
                if (objs == null) continue;
                for (int i = 0; i < objs.size(); i++) {
                    Object client = objs.get(i);
                    if (client != null) {
                        markObsolete(client);
                        returnWebdavClient(null, client);
                    }
                }
            }
            webdavClients.clear();
        }
    }

    /**
     * Returns false when no config matches or no client is obtained. The path goes through
     * PathUtils2.checkPath before it is turned into a URL, and any failure becomes a
     * RemoteException2 with a translated message. Unlike the other operations, the result of init
     * is not checked here.
     */
    public static boolean createFile(String path, boolean isDir) throws RemoteException2 {
        WebdavConfig cfg = WebdavConfig.getCfg(path);
        if (cfg == null) {
            return false;
        }
        init();
        if (webdavPluginCreateFile == null) {
            webdavPluginCreateFile = ReflectUtils.findMethod(webdavPlugin,
                    "createFile", new Class[]{Object.class, String.class, boolean.class});
        }
        Object webdav = null;
        try {
            webdav = login(path);
            if (webdav == null) {
                return false;
            }
            PathUtils2.checkPath(path);
            String route = cfg.getUrl(path);
            return (boolean) ReflectUtils.invoke(webdavPluginCreateFile, webdav, route, isDir);
        } catch (Exception e) {
            if (!isFVException(e)) {
                markObsolete(webdav);
            }
            throw new RemoteException2(getErrorMessage(e));
        } finally {
            // Runs on every exit, including the early return when login produced no client.
            returnWebdavClient(cfg.display, webdav);
        }
    }

    /**
     * listFile calls this when the plugin class cannot be loaded; the result of the delete is
     * ignored.
     */
    public static void delLib() {
        File file = new File(libpath);
        file.delete();
    }

    /**
     * Same sequence as createFile: config, plugin method, borrowed client, URL, invoke. Here,
     * though, a failed init returns false before any client is borrowed.
     */
    public static boolean deleteFile(String path) throws RemoteException2 {
        WebdavConfig cfg = WebdavConfig.getCfg(path);
        if (cfg == null)
            return false;
        if (!init())
            return false;

        if (webdavPluginDeleteFile == null) {
            webdavPluginDeleteFile = ReflectUtils.findMethod(webdavPlugin,
                    "deleteFile", new Class[]{Object.class, String.class});
        }
        Object webdav = null;
        try {
            webdav = login(path);
            if (webdav == null) {
                return false;
            }
            String url = cfg.getUrl(path);
            return (boolean) ReflectUtils.invoke(webdavPluginDeleteFile, webdav, url);
        } catch (Exception e) {
            if (!isFVException(e)) {
                markObsolete(webdav);
            }
            throw new RemoteException2(getErrorMessage(e));
        } finally {
            returnWebdavClient(cfg.display, webdav);
        }
    }

    /**
     * Folders go through the same plugin deleteFile call as files.
     */
    public static boolean deleteFolder(String path) throws RemoteException2 {
        return deleteFile(path);
    }

    /**
     * Strips the plugin prefix, then maps known codes. For example, "FVException: 1" becomes the
     * wrong_password string, "FVException: 2" becomes folder_no_exist, "FVException: timeout"
     * becomes "timeout", and a null message falls back to e.toString().
     */
    private static String getErrorMessage(Exception e) {
        String message = e.getMessage();
        if (message == null)
            return e.toString();

        if (message.startsWith(FVEXCEPTION))
            message = message.substring(FVEXCEPTION.length());

        if (message.equals(ERROR_WRONG_PASSWD)) {
            return ResourceUtil.getString(StringResources.wrong_password);
        } else if (message.equals(ERROR_FOLDER_NOT_EXISTS)) {
            return ResourceUtil.getString(StringResources.folder_no_exist);
        }
        return message;
    }

    /**
     * Never throws: every failure yields null, and a non-plugin exception also marks the client
     * obsolete. The WebdavFile keeps the caller's path rather than the server URL, and its name
     * comes from the plugin's IFileObject.
     */
    public static WebdavFile getFileInfo(String path) {
        WebdavConfig cfg = WebdavConfig.getCfg(path);
        if (cfg == null)
            return null;
        if (!init())
            return null;

        if (webdavPluginGetFileInfo == null) {
            webdavPluginGetFileInfo = ReflectUtils.findMethod(webdavPlugin,
                    "getFileInfo", new Class[]{Object.class, String.class});
        }

        Object webdav = null;
        try {
            webdav = login(path);
            if (webdav == null) {
                return null;
            }
            String route = cfg.getUrl(path);
            IFileObject remoteFile = (IFileObject) ReflectUtils.invoke(webdavPluginGetFileInfo, webdav, route);
            boolean isFolder = remoteFile.isDir();
            long lastModify = remoteFile.getMTime();
            long size = remoteFile.getSize();

            return new WebdavFile(path, remoteFile.getName(), isFolder, lastModify, size);
        } catch (Exception e) {
            if (!isFVException(e))
                markObsolete(webdav);
        } finally {
            returnWebdavClient(cfg.display, webdav);
        }
        return null;
    }

    /**
     * On success the client is not returned here; WebdavInputStream holds it until close. Only the
     * exception path gives it back at once, and errors become a null result instead of an
     * exception. pos is passed to the plugin unchanged.
     */
    public static InputStream getInputStream(String path, long pos) {
        WebdavConfig cfg = WebdavConfig.getCfg(path);
        if (cfg == null)
            return null;
        if (!init())
            return null;

        if (webdavPluginGetInputStream == null) {
            webdavPluginGetInputStream = ReflectUtils.findMethod(webdavPlugin,
                    "getInputStream", new Class[]{Object.class, String.class, long.class});
        }

        Object webdav = null;
        try {
            webdav = login(path);
            if (webdav == null) {
                return null;
            }
            String route = cfg.getUrl(path);
            InputStream is = (InputStream) ReflectUtils.invoke(webdavPluginGetInputStream, webdav, route, pos);
            return new WebdavInputStream(is, webdav);
        } catch (Exception e) {
            if (!isFVException(e)) {
                markObsolete(webdav);
            }
            returnWebdavClient(cfg.display, webdav);
        }
        return null;
    }

    /**
     * Like getInputStream, except that failures throw RemoteException2. A null stream from the
     * plugin releases the client immediately, because no wrapper will exist to release it later.
     */
    public static OutputStream getOutputStream(String path, long pos) throws RemoteException2 {
        WebdavConfig cfg = WebdavConfig.getCfg(path);
        if (cfg == null)
            return null;
        if (!init())
            return null;

        if (webdavPluginGetOutputStream == null) {
            webdavPluginGetOutputStream = ReflectUtils.findMethod(webdavPlugin,
                    "getOutputStream", new Class[]{Object.class, String.class, long.class});
        }

        Object webdav = null;
        try {
            webdav = login(path);
            if (webdav == null) {
                return null;
            }
            String route = cfg.getUrl(path);
            OutputStream os = (OutputStream) ReflectUtils.invoke(webdavPluginGetOutputStream, webdav, route, pos);
            if (os == null) {
                returnWebdavClient(cfg.display, webdav);
                return null;
            }
            return new WebdavOutputStream(os, webdav);
        } catch (Exception e) {
            if (!isFVException(e)) {
                markObsolete(webdav);
            }
            returnWebdavClient(cfg.display, webdav);
            throw new RemoteException2(getErrorMessage(e));
        }
    }

    /**
     * Buffers the plugin's stream in 8192-byte chunks and owns the borrowed client until close.
     * Read failures mark that client obsolete before rethrowing, so that when close returns it,
     * canReuse can refuse it.
     */
    static class WebdavInputStream extends BufferedInputStream {
        private Object webdav;

        public WebdavInputStream(InputStream in, Object webdav) {
            super(in, 8192);
            this.webdav = webdav;
        }

        /**
         * Errors from closing the underlying stream are ignored so the client is always released.
         * Clearing the field makes a second close skip the pool.
         */
        public void close() throws IOException {
            try {
                super.close();
            } catch (Exception e) {
            }

            if (this.webdav != null) {
                returnWebdavClient(getClientKey(webdav), webdav);
                this.webdav = null;
            }
        }

        public synchronized int read() throws IOException {
            try {
                return super.read();
            } catch (Exception e) {
                markObsolete(webdav);
                throw e;
            }
        }

        public synchronized int read(byte[] buf, int off, int len) throws IOException {
            try {
                return super.read(buf, off, len);
            } catch (Exception e) {
                markObsolete(webdav);
                throw e;
            }
        }
    }

    /**
     * Forwards writes to the plugin's upload stream and owns the borrowed client until close. Any
     * write or flush failure marks the client obsolete before rethrowing.
     */
    public static class WebdavOutputStream extends OutputStream {
        private Object webdav;
        private WebdavConfig cfg;
        private OutputStream wos;

        public WebdavOutputStream(OutputStream out, Object webdav) {
            super();
            wos = out;
            this.webdav = webdav;
        }

        /**
         * Flushes before closing the wrapped stream, ignoring a flush error, then returns the client
         * under the key the plugin reports. A failed close (a failed upload) is thrown.
         */
        public void close() throws IOException {
            super.close();
            try {
                flush();
            } catch (Throwable e) {
            }
            try {
                wos.close();
            } finally {
                // The finally block releases the client even when closing the wrapped stream
                // throws, and clearing the field keeps a repeated close from pooling it twice.
                if (this.webdav != null) {
                    returnWebdavClient(getClientKey(webdav), webdav);
                    this.webdav = null;
                }
            }
        }

        public void flush() throws IOException {
            try {
                wos.flush();
            } catch (Exception e) {
                markObsolete(webdav);
                throw e;
            }
        }

        public void write(byte[] buf, int off, int len) throws IOException {
            try {
                wos.write(buf, off, len);
            } catch (Exception e) {
                markObsolete(webdav);
                throw e;
            }
        }

        public void write(int oneByte) throws IOException {
            try {
                wos.write(oneByte);
            } catch (Exception e) {
                markObsolete(webdav);
                throw e;
            }
        }

    }

    /**
     * Loads the plugin class on first call with the current loader handle, which is null until
     * recordVersion sets one. On failure it also drops the handle. On success recordVersion may
     * run the one-time version check, install a newer jar and replace webdavPlugin. Returns
     * whether a plugin class is available afterwards.
     */
    public static boolean init() {
        if (webdavPlugin == null) {
            webdavPlugin = ReflectUtils.loadClass2(webdavPluginLib, "com.galnono.android.dlplugin.webdav.WebdavPlugin");
        }
        if (webdavPlugin == null) {
            webdavPluginLib = null;
        } else {
            recordVersion();
        }
        return webdavPlugin != null;
    }

    /**
     * True only for messages carrying the plugin's "FVException: " prefix; a null message counts
     * as false.
     */
    private static boolean isFVException(Exception e) {
        String msg = e.getMessage();
        if (msg == null)
            return false;
        return msg.startsWith(FVEXCEPTION);
    }

    /**
     * Checks only that the jar file exists, not that it loads.
     */
    public static boolean isLibraryExist() {
        File file = new File(libpath);
        return file.exists();
    }

    /**
     * Returns false both for files and for any lookup failure, since getFileInfo reports errors as
     * null.
     */
    public static boolean isDir(String path) {
        WebdavFile wfile = getFileInfo(path);
        if (wfile == null)
            return false;
        return wfile.isDirectory2();
    }

    /**
     * Returns null, rather than throwing, when no config matches the path.
     */
    public static List<WebdavFile> listFile(String path) throws RemoteException2 {
        WebdavConfig cfg = WebdavConfig.getCfg(path);
        if (cfg == null)
            return null;

        return listFile(path, cfg);
    }

    /**
     * The config is looked up with the normalized path; the raw path is what is passed on.
     */
    private static Object login(String path) throws RemoteException2 {
        String rootPath = PathUtils2.normalizePath(path);
        WebdavConfig cfg = WebdavConfig.getCfg(rootPath);
        if (cfg == null) {
            return null;
        }
        return login(path, cfg);
    }

    /**
     * Errors from the plugin call are ignored. Callers may pass null when login never produced a
     * client.
     */
    private static void markObsolete(Object webdav) {
        init();
        if (webdavPluginMarkObsolete == null) {
            webdavPluginMarkObsolete = ReflectUtils.findMethod(webdavPlugin,
                    "markObsolete", new Class[]{Object.class});
        }
        try {
            ReflectUtils.invoke(webdavPluginMarkObsolete, webdav);
        } catch (Exception e) {
        }
    }

    /**
     * Any stored value other than BUILD_IN_VERSION counts, including the default 0 when no version
     * was ever recorded.
     */
    public static boolean needUpdateLibrary() {
        return AppSettings2.getInstance().getIntPref("webdavLibVersion", 0) != BUILD_IN_VERSION;
    }

    /**
     * The list is removed under the map lock first, so concurrent logins for this key stop finding
     * these clients. Each client is then marked obsolete and offered back outside the lock.
     */
    public static void onCfgDeleted(WebdavConfig cfg) {
        ArrayList<Object> clients;
        synchronized(webdavClients) {
            clients = webdavClients.remove(cfg.display);
        }
        if(clients != null) {
            for(int i=0; i<clients.size(); i++) {
                markObsolete(clients.get(i));
                returnWebdavClient(cfg.display, clients.get(i));
            }
        }
    }

    /**
     * Runs checkVersion only until it succeeds once. If that call installed a jar, it opens the
     * jar at libpath and reloads the plugin class from it; exceptions leave the previous class in
     * place.
     */
    public static void recordVersion() {
        if (!versionChecked && checkVersion()) {
            try {
                webdavPluginLib = ReflectUtils.getPreference(libpath);
                if (webdavPluginLib != null) {
                    webdavPlugin = ReflectUtils.loadClass2(webdavPluginLib, "com.galnono.android.dlplugin.webdav.WebdavPlugin");
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Both source and target URLs are built from the source path's config, so the rename stays
     * within one server. Errors are translated and thrown, and the client is returned in every
     * case.
     */
    public static boolean renameFile(String path, String target) throws RemoteException2 {
        WebdavConfig cfg = WebdavConfig.getCfg(path);
        if (cfg == null) {
            return false;
        }
        init();
        if (webdavPluginRenameFile == null) {
            webdavPluginRenameFile = ReflectUtils.findMethod(webdavPlugin,
                    "renameFile", new Class[]{Object.class, String.class, String.class, boolean.class});
        }
        Object webdav = null;
        try {
            webdav = login(path);
            if (webdav == null) {
                return false;
            }
            String playRoute = cfg.getUrl(path);
            String targetRoute = cfg.getUrl(target);
            return (boolean) ReflectUtils.invoke(webdavPluginRenameFile, webdav, playRoute, targetRoute, false);
        } catch (Exception e) {
            if (!isFVException(e)) {
                markObsolete(webdav);
            }
            throw new RemoteException2(getErrorMessage(e));
        } finally {
            returnWebdavClient(cfg.display, webdav);
        }
    }

    /**
     * Forgets the plugin class, its loader and every cached Method so the next init reloads from
     * scratch. Unlike clear, pooled clients are dropped without being marked obsolete.
     */
    public static void reset() {
        webdavPluginLib = null;
        webdavPlugin = null;
        webdavPluginListFile = null;
        webdavPluginMakeWebdavClient = null;
        versionChecked = false;
        webdavPluginMarkObsolete = null;
        webdavPluginGetClientKey = null;
        webdavPluginCanReuse = null;
        webdavPluginGetVersion = null;
        webdavPluginCreateFile = null;
        webdavPluginDeleteFile = null;
        webdavPluginRenameFile = null;
        webdavPluginGetFileInfo = null;
        webdavPluginGetInputStream = null;
        webdavPluginGetOutputStream = null;
        synchronized (webdavClients) {
            webdavClients.clear();
        }
    }

    /**
     * Calls init and asks the plugin whether the client may be reused; false drops it. If canReuse
     * itself throws, the client is still pooled unless the key is null. Appending to the end while
     * login takes index 0 makes reuse first-in first-out: with ["a"] pooled under "home",
     * returning "b" gives ["a","b"] and the next login gets "a".
     */
    private static void returnWebdavClient(String webdavKey, Object webdav) {
        init();

        if (webdavPluginCanReuse == null) {
            webdavPluginCanReuse = ReflectUtils.findMethod(webdavPlugin,
                    "canReuse", new Class[]{Object.class});
        }
        try {
            boolean canReuse = (boolean) ReflectUtils.invoke(webdavPluginCanReuse, webdav);
            if (!canReuse)
                return;
        } catch (Exception e) {
            if (webdavKey == null)
                return;
        }
        synchronized(webdavClients) {
            ArrayList<Object> clients = webdavClients.get(webdavKey);
            if(clients != null) {
                synchronized (clients) {
                    clients.add(webdav);
                }
            }else {
                clients = new ArrayList<>();
                clients.add(webdav);
                webdavClients.put(webdavKey, clients);
            }
        }
    }

    /**
     * When the plugin cannot load, deletes the jar and throws the need_download_plugin message.
     * login runs outside the try, so its failures propagate with no client to return.
     */
    public static List<WebdavFile> listFile(String path, WebdavConfig cfg) throws RemoteException2 {
        if (!init()) {
            delLib();
            throw new RemoteException2(ResourceUtil.getString(StringResources.need_download_plugin));
        }

        Object webdav = login(path, cfg);
        if(webdav == null) return null;


        if(webdavPluginListFile == null) {
            webdavPluginListFile = ReflectUtils.findMethod(webdavPlugin,
                    "listFiles", new Class[]{Object.class, String.class});
        }

        try {
            String url = cfg.getUrl(path);
            if(!url.endsWith("/")) {
                if(url.contains("jianguoyun.com") || url.contains("uno.teracloud.jp")) //坚果云和teracloud必须以"/"结尾
                    url += "/";
            }
            // A null result from the plugin is passed through as null, with the client still
            // returned by the finally block.
            List<IFileObject> remoteFiles = (List<IFileObject>) ReflectUtils.invoke(webdavPluginListFile, webdav, url);
            if (remoteFiles == null)
                return null;
            // Drops one trailing slash so child paths get a single separator: "/dav/" with child
            // "a.txt" gives "/dav/a.txt". A lone "/" is left as is.
            if (path.endsWith("/") && path.length() > 1) {
                path = path.substring(0, path.length() - 1);
            }

            List<WebdavFile> results = new LinkedList<>();
            for (IFileObject rf : remoteFiles) {
                boolean isFolder = rf.isDir();
                long lastModify = rf.getMTime();
                long size = rf.getSize();
                String showName = rf.getName();
                results.add(new WebdavFile(path + "/" + showName, showName, isFolder, lastModify, size));
            }
            return results;
        } catch (Exception e) {
            if(!isFVException(e))
                markObsolete(webdav);
            throw new RemoteException2(getErrorMessage(e));
        } finally {
            returnWebdavClient(cfg.display, webdav);
        }
    }

    /**
     * Reuses the oldest idle client for cfg.display if one exists. Otherwise it asks the plugin's
     * createWebdavClient for a new client, passing the user, password, display name and a callback
     * that returns clients to the pool under the key the plugin supplies. Failures are printed,
     * translated and thrown as RemoteException2.
     */
    private static Object login(String path, WebdavConfig cfg) throws RemoteException2 {
        init();

        if (webdavPluginMakeWebdavClient == null) {
            webdavPluginMakeWebdavClient = ReflectUtils.findMethod(webdavPlugin,
                    "createWebdavClient", new Class[]{String.class, String.class, String.class, Object.class});
        }

        String webdavKey = cfg.display;
        Object webdav = null;
        try {
            ArrayList<Object> clients;
            synchronized(webdavClients) {
                clients = webdavClients.get(webdavKey);
                // Creating the empty list here means later returns for this key append to an
                // existing list.
                if(clients == null) {
                    clients = new ArrayList<>();
                    webdavClients.put(webdavKey, clients);
                }
            }

            // The unlocked size check is a fast path; it is repeated under the list lock because
            // another thread may have taken the last client in between.
            if(clients.size() > 0 ) {
                synchronized (clients) {
                    if (clients.size() > 0) {
                        webdav = clients.remove(0);
                        return webdav;
                    }
                }
            }
            webdav = ReflectUtils.invoke(webdavPluginMakeWebdavClient, cfg.user, cfg.password, cfg.display, new IDataCallback() {
                @Override
                public void onData(Object key, Object webdav) {
                    returnWebdavClient((String)key, webdav);
                }
            });
            return webdav;
        } catch (Exception e) {
            e.printStackTrace();
            // Any client already obtained is marked obsolete and offered back before the error is
            // thrown.
            if (webdav != null) {
                markObsolete(webdav);
                returnWebdavClient(webdavKey, webdav);
            }
            throw new RemoteException2(getErrorMessage(e));
        }
    }

    public static void setModifyTime(String path, long last) {
    }

}

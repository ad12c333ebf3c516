/*
 * Performs SMB file operations through jcifs as static calls: create, delete, stat, rename, set
 * modification time, list, and open read or write streams. Each operation either takes explicit
 * credentials or, in its deprecated form, reads domain, user and password out of the URL with
 * parseUserInfo and then delegates. Operations borrow a CIFSContext from getContext, which reuses
 * a pooled context with matching credentials or builds a new one, and hand it back with
 * recycleContext. Failures surface as plain Exceptions whose message is FVEXCEPTION followed by an
 * error code.
 */
package com.galnono.android.dlplugin.smb;

import android.net.Uri;
import android.util.Log;

import com.galnono.android.dlpluginif.IFileObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jcifs.CIFSContext;
import jcifs.CIFSException;
import jcifs.Config;
import jcifs.config.BaseConfiguration;
import jcifs.context.BaseContext;
import jcifs.smb.NtlmPasswordAuthenticator;
import jcifs.smb.SmbAuthException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;
import jcifs.smb.SmbFileOutputStream;

public class SmbPlugin {

    /**
     * Required prefix in parseUserInfo; its six characters mark where credentials begin.
     */
    private static final String SMB_HEADER = "smb://";
    private static final String TAG = "SmbPlugin";
    private static final String FVEXCEPTION = "FVException: ";
    /**
     * Codes appended to FVEXCEPTION: "1" for authentication failure, "2" for a missing path or a
     * non-smb URL, and "3" when the target already exists or is the other kind of entry.
     */
    private static final String ERROR_WRONG_PASSWD = "1";
    private static final String ERROR_FOLDER_NOT_EXISTS = "2";
    private static final String ERROR_FILE_EXISTS = "3";
    static {
        Config.registerSmbURLHandler();
    }

    /**
     * Any field stays null when the URL does not supply it, except userName, which becomes GUEST
     * once a user-info part is present.
     */
    private static class SmbUserInfo {
        String userName;
        String password;
        String domain;
    }

    // Cached contexts per host authority, reused between calls
    private static HashMap<String, List<CIFSContext>> mSmbContexts = new HashMap<>();
    /**
     * The caller takes ownership of the returned context until it calls recycleContext, because a
     * pooled match is removed from its list rather than shared. A context matches when its
     * credentials equal a fresh NtlmPasswordAuthenticator built from the same domain, user and
     * password. A null URL, no authority, no list or no match falls through to getNativeContext.
     */
    public static CIFSContext getContext(String url, String userName, String password, String domain) throws CIFSException {
        if (url != null) {
            String host = Uri.parse(url).getAuthority();
            synchronized (mSmbContexts) {
                if (host != null) {
                    List<CIFSContext> contextList = mSmbContexts.get(host);
                    if (contextList != null) {
                        NtlmPasswordAuthenticator auth = new NtlmPasswordAuthenticator(domain, userName, password);
                        for (int i = 0; i < contextList.size(); i++) {
                            if (auth.equals(contextList.get(i).getCredentials()))
                                return contextList.remove(i);
                        }
                    }
                }
            }
        }

        return getNativeContext(userName, password, domain);
    }

    /**
     * A context can be filed only under an authority, so one given with a null URL or a URL
     * without authority is closed instead; getNetBiosName relies on this to dispose of its one-off
     * context. A list is created on the first recycle for an authority.
     */
    public static void recycleContext(String url, CIFSContext ctx) throws CIFSException {
        if (url == null) {
            ctx.close();
            return;
        }
        Uri uri = Uri.parse(url);
        String host = uri.getAuthority();
        if (host != null) {
            synchronized (mSmbContexts) {
                List<CIFSContext> contextList = mSmbContexts.get(host);
                if (contextList == null) {
                    contextList = new ArrayList<>();
                    mSmbContexts.put(host, contextList);
                }
                contextList.add(ctx);
            }
        }else {
            ctx.close();
        }
    }

    /**
     * Closes every pooled context, printing close failures without stopping, then empties the
     * pool; contexts currently borrowed are not touched and start a new list if recycled later.
     */
    public static void release() {
        synchronized (mSmbContexts) {
            for (Map.Entry<String, List<CIFSContext>> entry : mSmbContexts.entrySet()) {
                List<CIFSContext> contextList = entry.getValue();
                if (contextList != null) {
                    for (int i = 0; i < contextList.size(); i++) {
                        CIFSContext context = contextList.get(i);
                        if (context != null) {
                            try {
                                context.close();
                            } catch (CIFSException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
            mSmbContexts.clear();
        }
    }

    /**
     * withCredentials returns the context that is actually used, wrapping the base context built
     * from a new BaseConfiguration; null user, password and domain go straight to the
     * authenticator.
     */
    public static CIFSContext getNativeContext(String userName, String password, String domain) throws CIFSException {
        CIFSContext context;
        BaseConfiguration cf = new BaseConfiguration(true);
        context = new BaseContext(cf);
        Log.d(TAG, "getNativeContext called. " + userName + ", domain" + domain);
        return context.withCredentials(new NtlmPasswordAuthenticator(domain, userName, password));
    }

    private static SmbUserInfo parseUserInfo(String url) {
        if (url == null || !url.startsWith(SMB_HEADER))
            return null;
        int index = url.indexOf("@");
        int slashIndex = url.indexOf("/", SMB_HEADER.length());
        if (slashIndex >= 0 && index > slashIndex)
            index = -1;
        SmbUserInfo userInfo = new SmbUserInfo();
        if (index >= 0) {
            int startIndex = 6;

            String credentials = url.substring(startIndex, index);
            int doIndex = credentials.indexOf(";");
            // The domain needs at least one character before ';', so with a leading ';' the ';'
            // stays part of the user name.
            if (doIndex > 0) {
               try {
                   userInfo.domain = URLDecoder.decode(credentials.substring(0, doIndex), "UTF-8");
               }catch (UnsupportedEncodingException e) {
                   e.printStackTrace();
               }
               credentials = credentials.substring(doIndex+1);
            }
            // The first ':' splits user from password, so the password may contain colons;
            // dom;alice:p:w gives domain dom, user alice and password p:w.
            index = credentials.indexOf(":");
            if (index >= 0) {
                try {
                    userInfo.userName = URLDecoder.decode(credentials.substring(0, index), "UTF-8");
                    userInfo.password = URLDecoder.decode(credentials.substring(index+1), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }else {
                try {
                    userInfo.userName = URLDecoder.decode(credentials, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            if (userInfo.userName == null || userInfo.userName.length()==0) {
                userInfo.userName = "GUEST";
            }
        }
        return userInfo;
    }

    /**
     * Looks up the names registered for an address and returns the host name of the first. A null
     * URL makes getContext build a new context and makes recycleContext close it. Any failure,
     * including an empty lookup result, is printed and yields null.
     */
    public static String getNetBiosName(String hostAddress) {
        try {
            CIFSContext cifsContext = getContext(null, null, null, null);
            String host = cifsContext.getNameServiceClient().getNbtAllByAddress(hostAddress)[0].getHostName();
            recycleContext(null, cifsContext);
            return host;
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads the credentials from the URL itself; a non-smb URL fails with code 2 before any
     * connection is made.
     */
    @Deprecated
    public static boolean createFile(String url, boolean isDir) throws Exception {
        SmbUserInfo userInfo = parseUserInfo(url);
        if (userInfo == null)
            throw new Exception(FVEXCEPTION + ERROR_FOLDER_NOT_EXISTS);
        return createFile(url, userInfo.userName, userInfo.password, userInfo.domain, isDir);
    }

    /**
     * Creates a directory or an empty file unless an entry already exists there. An existing entry
     * of the requested kind counts as success, and one of the other kind fails with code 3. A
     * failed mkdir or createNewFile closes the file and recycles the context before the original
     * exception is rethrown.
     */
    public static boolean createFile(String url, String userName, String password, String domain, boolean isDir) throws Exception {
        CIFSContext context = getContext(url, userName, password, domain);
        SmbFile smbFile = new SmbFile(url, context);
        if (isDir) {
            if (!smbFile.exists()) {
                try {
                    smbFile.mkdir();
                } catch (Exception e) {
                    smbFile.close();
                    recycleContext(url, context);
                    throw e;
                }
            } else {
                if (smbFile.isFile()) {
                    recycleContext(url, context);
                    throw new Exception(FVEXCEPTION + ERROR_FILE_EXISTS);
                }
            }
        } else {
            if (!smbFile.exists()) {
                try {
                    smbFile.createNewFile();
                } catch (Exception e) {
                    smbFile.close();
                    recycleContext(url, context);
                    throw e;
                }
            } else {
                if (smbFile.isDirectory()) {
                    recycleContext(url, context);
                    throw new Exception(FVEXCEPTION + ERROR_FILE_EXISTS);
                }
            }
        }
        smbFile.close();
        recycleContext(url, context);
        return true;
    }

    @Deprecated
    public static boolean deleteFile(String url) throws Exception {
        SmbUserInfo userInfo = parseUserInfo(url);
        if (userInfo == null)
            throw new Exception(FVEXCEPTION + ERROR_FOLDER_NOT_EXISTS);
        return deleteFile(url, userInfo.userName, userInfo.password, userInfo.domain);
    }

    /**
     * Returns true both after a delete and when nothing existed, so callers cannot tell the two
     * apart; delete failures propagate as jcifs exceptions.
     */
    public static boolean deleteFile(String url, String userName, String password, String domain) throws Exception {
        CIFSContext context = getContext(url, userName, password, domain);
        SmbFile smbFile = new SmbFile(url, context);
        if (!smbFile.exists()) {
            smbFile.close();
            recycleContext(url, context);
            return true;
        }
        smbFile.delete();
        recycleContext(url, context);
        return true;
    }

    @Deprecated
    public static IFileObject getFileInfo(String url) throws Exception {
        SmbUserInfo userInfo = parseUserInfo(url);
        if (userInfo == null)
            throw new Exception(FVEXCEPTION + ERROR_FOLDER_NOT_EXISTS);
        return getFileInfo(url, userInfo.userName, userInfo.password, userInfo.domain);
    }

    /**
     * A missing entry fails with code 2, and an SmbAuthException raised anywhere in the try
     * becomes code 1. If length() throws, the size is reported as 0 and the call still succeeds.
     */
    public static IFileObject getFileInfo(String url, String userName, String password, String domain) throws Exception {
        try {

            CIFSContext context = getContext(url, userName, password, domain);
            SmbFile smbFile = new SmbFile(url, context);
            if (!smbFile.exists()) {
                smbFile.close();
                recycleContext(url, context);
                throw new Exception(FVEXCEPTION + ERROR_FOLDER_NOT_EXISTS);
            }
            long size = 0;
            try {
                size = smbFile.length();
            } catch (Exception ignored) {
            }

            IFileObject ret = new SmbFileObject(smbFile.getName(), smbFile.getLastModified(), size, smbFile.isDirectory());
            smbFile.close();
            recycleContext(url, context);
            return ret;
        } catch (SmbAuthException e) {
            e.printStackTrace();
            throw new Exception(FVEXCEPTION + ERROR_WRONG_PASSWD);
        }
    }

    /**
     * Unlike the other deprecated wrappers, this one returns silently for a non-smb URL instead of
     * raising code 2.
     */
    @Deprecated
    public static void setModifyTime(String url, long lastModifyTime) {
        SmbUserInfo userInfo = parseUserInfo(url);
        if (userInfo == null)
            return;
        setModifyTime(url, userInfo.userName, userInfo.password, userInfo.domain, lastModifyTime);
    }

    /**
     * Every exception is swallowed, so the caller gets no sign of whether the time was set.
     */
    public static void setModifyTime(String url, String userName, String password, String domain, long lastModifyTime) {
        try {
            CIFSContext context = getContext(url, userName, password, domain);
            SmbFile smbFile = new SmbFile(url, context);
            smbFile.setLastModified(lastModifyTime);
            smbFile.close();
            recycleContext(url, context);
        } catch (Exception ignored) {
        }
    }

    @Deprecated
    public static boolean renameFile(String url, String newUrl) throws Exception {
        SmbUserInfo userInfo = parseUserInfo(url);
        if (userInfo == null)
            throw new Exception(FVEXCEPTION + ERROR_FOLDER_NOT_EXISTS);
        return renameFile(url, newUrl, userInfo.userName, userInfo.password, userInfo.domain);
    }

    /**
     * One context serves both paths. The source must exist, or code 2 is raised, and the target
     * must not exist, or code 3 is raised. The handles are closed and the context is recycled
     * before either failure is thrown and after the rename.
     */
    public static boolean renameFile(String url, String newUrl, String userName, String password, String domain) throws Exception {
        CIFSContext context = getContext(url, userName, password, domain);
        SmbFile smbFile = new SmbFile(url, context);
        if (!smbFile.exists()) {
            smbFile.close();
            recycleContext(url, context);
            throw new Exception(FVEXCEPTION + ERROR_FOLDER_NOT_EXISTS);
        }
        SmbFile smbNewFile = new SmbFile(newUrl, context);
        if (smbNewFile.exists()) {
            smbFile.close();
            smbNewFile.close();
            recycleContext(url, context);
            throw new Exception(FVEXCEPTION + ERROR_FILE_EXISTS);
        }
        smbFile.renameTo(smbNewFile);
        smbFile.close();
        smbNewFile.close();
        recycleContext(url, context);
        return true;
    }

    @Deprecated
    public static InputStream getInputStream(String url, long skip) throws Exception {
        SmbUserInfo userInfo = parseUserInfo(url);
        if (userInfo == null)
            throw new Exception(FVEXCEPTION + ERROR_FOLDER_NOT_EXISTS);
        return getInputStream(url, userInfo.userName, userInfo.password, userInfo.domain, skip);
    }

    /**
     * Returns null for a missing file or for a skip past the end. A skip equal to the length is
     * allowed and positions the stream at end of file; for a length of 100, a skip of 100 passes
     * and a skip of 101 gives null. The stream is opened by URL on the same context after the
     * probing SmbFile is closed.
     */
    public static InputStream getInputStream(String url, String userName, String password, String domain, long skip) throws Exception {
        CIFSContext context = getContext(url, userName, password, domain);
        SmbFile smbFile = new SmbFile(url, context);
        if (!smbFile.exists()) {
            smbFile.close();
            recycleContext(url, context);
            return null;
        }
        if (skip > smbFile.length()) {
            smbFile.close();
            recycleContext(url, context);
            return null;
        }
        smbFile.close();
        SmbFileInputStream smbFileInputStream = new SmbFileInputStream(url, context);
        if (skip != 0) {
            smbFileInputStream.skip(skip);
        }
        recycleContext(url, context);
        return smbFileInputStream;
    }

    @Deprecated
    public static OutputStream getOutputStream(String url, long skip) throws Exception {
        SmbUserInfo userInfo = parseUserInfo(url);
        if (userInfo == null)
            throw new Exception(FVEXCEPTION + ERROR_FOLDER_NOT_EXISTS);
        return getOutputStream(url, userInfo.userName, userInfo.password, userInfo.domain, skip);
    }

    /**
     * For an existing file, skip must be 0 or exactly its length, or null is returned: with a
     * length of 100, a skip of 100 appends, 0 rewrites from the start and 50 gives null. A missing
     * file accepts any skip, and any positive skip opens the stream in append mode.
     */
    public static OutputStream getOutputStream(String url, String userName, String password, String domain, long skip) throws Exception {
        CIFSContext context = getContext(url, userName, password, domain);
        SmbFile smbFile = new SmbFile(url, context);
        if (smbFile.exists() && skip != 0 && skip != smbFile.length()) {
            smbFile.close();
            recycleContext(url, context);
            return null;
        }
        smbFile.close();
        SmbFileOutputStream smbFileOutputStream = new SmbFileOutputStream(smbFile, skip > 0);
        recycleContext(url, context);
        return smbFileOutputStream;
    }

    @Deprecated
    public static List<IFileObject> listFiles(String url) throws Exception {
        SmbUserInfo userInfo = parseUserInfo(url);
        if (userInfo == null)
            throw new Exception(FVEXCEPTION + ERROR_FOLDER_NOT_EXISTS);
        return listFiles(url, userInfo.userName, userInfo.password, userInfo.domain);
    }

    /**
     * A missing path or a non-directory fails with code 2, a null listing yields null, and an
     * SmbAuthException inside the try becomes code 1. Null entries are skipped, and each child is
     * closed once its values are copied.
     */
    public static List<IFileObject> listFiles(String url, String userName, String password, String domain) throws Exception {
        try {
            CIFSContext context = getContext(url, userName, password, domain);
            SmbFile smbFile = new SmbFile(url, context);
            if (!smbFile.exists() || !smbFile.isDirectory()) {
                smbFile.close();
                recycleContext(url, context);
                throw new Exception(FVEXCEPTION + ERROR_FOLDER_NOT_EXISTS);
            }
            SmbFile[] files = smbFile.listFiles();
            if (files == null) {
                smbFile.close();
                recycleContext(url, context);
                return null;
            }
            List<IFileObject> ret = new ArrayList<>();
            for (SmbFile file : files) {
                if (file == null)
                    continue;
                String name = file.getName();
                // A name ending in '/' loses that slash, so docs/ is reported as docs.
                if (name != null && name.endsWith("/")) {
                    name = name.substring(0, name.length() - 1);
                }
                long size = 0;
                try {
                    size = file.length();
                } catch (Exception ignored) {
                }
                ret.add(new SmbFileObject(name, file.getLastModified(), size, file.isDirectory()));
                file.close();
            }
            smbFile.close();
            recycleContext(url, context);
            return ret;
        } catch (SmbAuthException e) {
            e.printStackTrace();
            throw new Exception(FVEXCEPTION + ERROR_WRONG_PASSWD);
        }
    }

    /**
     * A fixed number returned to callers; nothing in this class reads it.
     */
    public static int getVersion() {
        return 12;
    }

}

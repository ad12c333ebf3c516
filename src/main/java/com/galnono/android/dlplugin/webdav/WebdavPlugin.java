/*
 * Static entry points that run file operations on a WebDAV server through a Sardine client kept in
 * an opaque WebdavClient handle. A caller gets a handle from createWebdavClient and passes it back
 * to every other method. It should check canReuse before reusing the handle, because markObsolete
 * and a failed upload both destroy and null the shared Sardine instance. Listing and info calls
 * turn an HTTP 401 into an exception with message "FVException: 1". Uploads run on a background
 * thread that reads from a pipe whose write end is handed to the caller.
 */
package com.galnono.android.dlplugin.webdav;

import com.galnono.android.dlpluginif.IDataCallback;
import com.galnono.android.dlpluginif.IFileObject;
import com.galnono.android.dlpluginutils.FastPipedInputStream;
import com.galnono.android.dlpluginutils.UploadOutputStream;

import de.aflx.sardine.DavResource;
import de.aflx.sardine.Sardine;
import de.aflx.sardine.SardineFactory;
import de.aflx.sardine.impl.SardineException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class WebdavPlugin {
	private static final String FVEXCEPTION = "FVException: ";
	private static final String ERROR_WRONG_PASSWD = "1";
	private static final String ERROR_FOLDER_NOT_EXISTS = "2";
	public static final int VERSION = 12;
	private static final String TAG = "WebdavPlugin";
	
	/**
	 * Handle passed to every call; key is the URL given at creation and is returned by
	 * getClientKey, and a non-null cb that is not an IDataCallback makes the constructor throw
	 * ClassCastException.
	 */
	public static class WebdavClient{
		Sardine sardine;
		String key;
		IDataCallback cb;
		public WebdavClient(Sardine sardine, String key, Object cb) {
			this.sardine = sardine;
			this.key = key;
			this.cb = (IDataCallback) cb;
		}
		
	}
	public static Object createWebdavClient(String user, String pwd, String url, Object callback) {
		Sardine client = SardineFactory.begin(user, pwd);
		return new WebdavClient(client, url, callback);
	}
	
	/**
	 * After this, canReuse returns false, and any other call with this handle fails on the null
	 * Sardine reference.
	 */
	public static void markObsolete(Object client) {
		WebdavClient c = (WebdavClient)client;
		c.sardine.destroy();
		c.sardine = null;
	}
	
	/**
	 * Depth 0 returns only the resource itself, and a null or empty result gives null. Directories
	 * report size 0, a missing date gives 0, and the name is cut from the requested path, not
	 * taken from the server.
	 */
	public static IFileObject getFileInfo(Object client, String path) throws Exception {
		try {
            Sardine sardine = ((WebdavClient)client).sardine;
            List<DavResource> resource = sardine.list(path, 0);
            if (resource == null || resource.size() == 0)
                return null;
            boolean isDir = resource.get(0).isDirectory();
            long size = isDir ? 0 : resource.get(0).getContentLength();
            long mtime = resource.get(0).getModified() != null ? resource.get(0).getModified().getTime() : 0;
            String name = getFileName(path);
            return new WebdavFileObject(name, mtime, size, isDir);
        } catch (Exception ex) {
            if (ex instanceof SardineException) {
                if (((SardineException) ex).getStatusCode() == 401)
                    throw new Exception(FVEXCEPTION + ERROR_WRONG_PASSWD);
            }
            throw ex;
        }
	}
	
	/**
	 * Takes the last segment and ignores one trailing slash: "/a/b.txt" gives "b.txt", "/a/b/"
	 * gives "b", "b" gives "b", and "/" gives an empty string.
	 */
	static private String getFileName(String path){
		StringBuilder sb = null;
	    int index = path.lastIndexOf("/");
	    if (index != -1 && index != path.length() - 1){
	        String fname = path.substring(++index);
	        sb = new StringBuilder(fname);
	    } else if (index == path.length() - 1) {
	        String tempStr = path.substring(0, index);
	        String fname = tempStr.substring(tempStr.lastIndexOf("/") + 1);
	        sb = new StringBuilder(fname);
	    } else {
	        sb = new StringBuilder(path);
	    }
	     return sb.toString();
    }
	
	/**
	 * Strips one trailing slash but leaves a lone "/" as it is; null passes through.
	 */
	private static String removeLastSplash(String path){
		if (path == null) {
			return null;
		}
	    if (path.length() > 1 && path.endsWith("/")){
	        path = path.substring(0, path.length()-1);
	        return path;
	    }
	    else {
	        return path;
	    }
	}
	
	/**
	 * Counts pieces, including the empty one before a leading slash: "/dav/a/" becomes "/dav/a"
	 * and gives 3. "/" gives 0 because split drops trailing empty strings, and null falls into the
	 * catch and gives 1.
	 */
	private static int getPathSegs (String path ){
		path = removeLastSplash(path);
		try {
			return path.split("/").length;
		} catch (Exception e){
			e.printStackTrace();
		}
	    return 1;
	}
	
	private static String getRelativePath(String path) {
		int index = path.indexOf("://");
		if (index < 0) {
			return path;
		}
		
		String temp = path.substring(index + 3);
		index = temp.indexOf("/");
		if (index < 0)
			return "/";
		return temp.substring(index);
	}
	
	/**
	 * Depth of the deepest listed resource, or 0 for an empty list; listFiles treats it as the
	 * depth of the children.
	 */
	private static int getPathSegs (List<DavResource> resPathList){
		int segLen = 0;
	    for (DavResource res : resPathList){
	        int len = getPathSegs(res.getPath());
	        if(segLen < len){
	            segLen = len;
	        }    
	    }
	    return segLen;
	}
	
	/**
	 * Depth 1 returns the folder and its children. The folder is dropped by matching the first
	 * entry against path, and any directory shallower than the deepest entry is dropped as well.
	 */
	public static List<IFileObject> listFiles(Object client, String path) throws Exception {
	    try {
		    Sardine sardine = ((WebdavClient)client).sardine;
	        List<DavResource> tempResource = sardine.list(path, 1);
	        int oriSegLen = getPathSegs(tempResource);
	        List<IFileObject> list = new ArrayList<IFileObject>();
	        if (tempResource != null) {
	            // Turned into a decoded server path so it can be compared with resource paths; the
	            // one-argument decode uses the platform default charset.
	            path = URLDecoder.decode(getRelativePath(path));
	            path = removeLastSplash(path);
	            Iterator<DavResource> it = tempResource.iterator();
	            boolean firstDir = false;
	            while (it.hasNext()){
	                DavResource res = it.next();
	                if (res == null)
	                    continue;
	                String fname = res.getName();
	                if (fname.equals(".") || fname.equals("..")) {
	                    continue;
	                }
	                String resPath = res.getPath();
	                // the first entry may be the listed folder itself; skip it
	                if (firstDir == false) {
	                    // Only the first entry is tested, because the flag is set whether or not
	                    // it matched.
	                    boolean same = true;
	                    if (resPath != null) {
	                        same = (path.equals(removeLastSplash(resPath)));
	                    } else {
	                        same = (fname.equals(getFileName(path)));
	                    }
	                    if (same) {
	                        firstDir = true;
	                        continue;
	                    }
	                    firstDir = true;
	                }
	                boolean isDir = res.isDirectory();
	                if (!isDir && resPath != null) {
	                    if (resPath.endsWith("/")) {
	                        isDir = true;
	                    }
	                }
	                // folders shallower than the deepest entry are parents, not children
	                if (isDir) {
	                    // Example: listing "/dav/a/" returns "/dav/a/" and "/dav/a/b/", so
	                    // oriSegLen is 4; a 3-segment directory is skipped and "b" is kept, and a
	                    // null resPath counts as 1 segment.
	                    if (getPathSegs(resPath) < oriSegLen) {
	                        continue;
	                    }
	                }
	                
	                long size = res.getContentLength();
	                long modified = res.getModified() == null ? 0 : res.getModified().getTime();
	                IFileObject ifo = new WebdavFileObject(fname, modified, size, isDir);
	                list.add(ifo);
	            }
	        }
	        return list;
	    } catch (Exception ex) {
	        if (ex instanceof SardineException) {
	            if (((SardineException) ex).getStatusCode() == 401)
	                throw new Exception(FVEXCEPTION + ERROR_WRONG_PASSWD);
	        }
			throw ex;
	    }
	}
	
	/**
	 * A file is created by putting an empty body. The result of the list call is discarded and an
	 * IOException from it is ignored, so the put runs either way. The method always returns true,
	 * and failures surface as exceptions.
	 */
	public static boolean createFile(Object client, String path, boolean dir) throws Exception {
	    Sardine sardine = ((WebdavClient)client).sardine;
	    if (dir) {
	        sardine.createDirectory(path);
	    } else {
	        try {
	            sardine.list(path);
	        } catch (IOException e) {
	        }
	        sardine.put(path, new ByteArrayInputStream("".getBytes()), "application/octet-stream", false);
	    }
	    return true;
	}
	
	public static boolean deleteFile(Object client, String path) throws Exception {
	    Sardine sardine = ((WebdavClient)client).sardine;
	    sardine.delete(path);
	    return true;
	}
	
	public static boolean renameFile(Object client, String oldPath, String newPath, boolean copy) throws Exception {
	    Sardine sardine = ((WebdavClient)client).sardine;
	    if (copy)
        	sardine.copy(oldPath, newPath);
        else
        	sardine.move(oldPath, newPath );
	    return true;
	}
	
	/**
	 * A positive start asks for the rest of the file, e.g. start 100 sends "bytes=100-"; zero or a
	 * negative value fetches the whole file.
	 */
	public static InputStream getInputStream(Object client, String path, long start) throws Exception {
	    Sardine sardine = ((WebdavClient)client).sardine;
	    if (start > 0) {
	        Map<String, String> map = new HashMap<String, String>();
	        map.put("Range", "bytes=" + start + "-");
	        return sardine.get(path, map);
	    }
	    return sardine.get(path);
	}
	
	/**
	 * Returns the write end of a pipe whose read end is streamed to url by a background PUT, or
	 * null if the pipe cannot connect. The caller must close the returned stream to learn the
	 * outcome: close waits for the upload and throws unless the thread set the result to true.
	 */
	public static OutputStream getOutputStream(final Object client, final String url, long start) throws Exception {
	    final Sardine sardine = ((WebdavClient)client).sardine;
	    final UploadOutputStream out = new UploadOutputStream();
	    final FastPipedInputStream in = new FastPipedInputStream();
	    try {
			in.connect(out);
		} catch (Exception e2) {
			return null;
		}
	    // uploads the piped data in the background while the caller writes to out
	    Thread t = new Thread() {
	        @Override
	        public void run() {
	            try {
	                try {
	                    sardine.list(url);
	                } catch (IOException e) {
	                }
	                sardine.put(url, in, "application/octet-stream", false);
	                out.setResult(true);
	            } catch (Exception e) {
	                // On failure the shared Sardine instance is aborted, destroyed and nulled so
	                // that canReuse reports false, the result is marked failed, and the read end
	                // is closed.
	                try {
	                    sardine.abort();
	                    sardine.destroy();
	                    ((WebdavClient)client).sardine = null;
	                    e.printStackTrace();
	                    out.setResult(false);
	                    in.close();
	                } catch (Exception e1) {

	                }
	            }
	        }
	    };
		
	    // Gives close() the thread to join and the pipe to watch.
	    out.setTask(t, in);
	    t.start();
	    return out;
	}
	
	public static boolean canReuse(Object client) {
		WebdavClient c = (WebdavClient)client;
		if (c.sardine == null) {
			return false;
		}
		
		return true;		
	}
	
	public static String getClientKey(Object client) {
		return ((WebdavClient)client).key;
	}
	
	public static int getVersion() {
		return VERSION;
	}
}

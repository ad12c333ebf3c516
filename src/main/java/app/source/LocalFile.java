/*
 * Represents one local storage path as a FileItem2 and sends each read, write, list, create,
 * rename and delete to one of several back ends. Plain java.io.File calls are the default.
 * RootShell and FileSystemItem are used when useRoot is false. DocumentRWUtil (and
 * MediaStoreRefresher before Lollipop) is used when document mode or scoped storage applies and
 * the File cannot be read or written. The File constructor sets documentMode and the directory
 * flag from where the path sits relative to the Android data and obb directories; the String
 * constructor then sets useRoot and may start a stat lookup that fills permissions, mode and gid.
 * Successful changes keep file and path in step and pass affected paths to FileScanner so media
 * entries follow them.
 */
package app.source;

import app.util2.AndroidVersion;
import android.net.Uri;
import android.os.Build;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.StoragePaths;
import com.galnono.android.adb.GalnoNoAdbClient;
import com.galnono.android.task.BaseTask;
import com.galnono.android.task.TaskResult;
import com.galnono.android.utils.NativeUtils;

import app.document.DocumentRWUtil;
import app.document.MediaStoreRefresher;
import app.item.DeleteCallback;
import app.item.FileItem;
import app.item.FileItem2;
import app.item.FileSystemItem;
import app.item.RemoteException2;
import app.media.FileScanner;
import app.media.ScanException;
import app.media.ScanHelper;
import app.sort.ChildItem;
import app.sort.Timed;
import app.util2.AndroidUtils;
import app.util2.PathUtils2;
import app.util2.AppCache;
import app.util2.LogUtil;
import app.util2.RootShell;
import app.util2.TypedMap;
import file.filter.FileFilter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import lombok.SneakyThrows;

public class LocalFile extends FileItem2 implements ChildItem, Timed {

    /**
     * Replaced together with path after a successful rename; getIdentifier and getLocation both
     * read its absolute path.
     */
    private File file;
    /**
     * Captured at construction; isDirectory2 returns it unless the permissions string decides, and
     * setSelected overwrites it.
     */
    private boolean directory;
    /**
     * Only the first character is read back: 'd' or 'e' mean directory, 'l' or 'e' mean flagged.
     * Null means not yet known, which is what lets getSubtitle and the create methods fill it.
     */
    public String permissions = null;
    private static final Random random = new Random();
    /**
     * Cached modification time; a value of 0 or less makes getLastModified read it again.
     */
    private long lastModifiedTime;
	/**
	 * When false, existence checks, streams, listing, creation, renaming and deletion go through
	 * RootShell or FileSystemItem instead of java.io.File.
	 */
	public boolean useRoot = true;
	/**
	 * Filled from the second stat field or by setIndex; getAccess returns it.
	 */
	public int mode = -1;
	/**
	 * Filled from the third stat field or by setSortOrder; getPriority returns it.
	 */
	public int gid =-1;
    /**
     * Turns on the DocumentRWUtil branches even without scoped storage. The constructor sets it
     * for blocked Android data paths, and setDocumentMode sets it from outside.
     */
    private boolean documentMode = false;
    /**
     * Shared by all instances and only ever set to true. Once one authorized Android data path is
     * seen, every later isDocumentTreeGranted call returns true without asking DocumentRWUtil.
     */
    private static boolean scopedAccessGranted = false;
    /**
     * No method in this class assigns it, so the scoped branches depend only on documentMode and
     * AndroidVersion.isScopedStorage.
     */
    private static boolean useScopedStorage = true;
	/**
	 * Snapshot of isExternalMediaRoot taken in the constructor; list reads it instead of
	 * recomputing.
	 */
	private boolean inMediaRoot = false;
	private boolean inObbRoot = false;
	private String path = null;
    private FileItem2 parentNode = null;
    /**
     * True for private paths; openOutputStream2 then skips the document stream even under scoped
     * storage.
     */
    private boolean privateDir = false;

    /**
     * Non-media paths are ignored. A scan failure is printed and ScanHelper.release is called, so
     * callers never see the exception.
     */
    public static void updateMediaEntry(String path) {
        if (!PathUtils2.isMediaPath(path))
            return;
        try {
            FileScanner.scan(path);
        } catch (Exception e) {
            e.printStackTrace();
            ScanHelper.release();
        }
    }

    /**
     * Returns null for a path PathUtils2 does not treat as local, so callers must check the
     * result.
     */
    public static LocalFile fromPath(String path) {
        if (!PathUtils2.isLocalPath(path)) {
            return null;
        }
        return new LocalFile(path);
    }

    /**
     * Decides whether the constructor switches to document mode. This only happens on Android 11
     * or later, for paths under androidDataDir or obbDir. Paths under the parent of
     * externalFilesDir are exempt. Otherwise it returns true unless a current task of type 5 or 10
     * runs and the document tree is not granted. Example: an obb path with no current task gives
     * true. Any exception gives false.
     */
    private boolean isAndroidDataBlocked() {
        try {
            String path1 = PathUtils2.normalizePath(getIdentifier());
            if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.R) {
                if ((StoragePaths.androidDataDir != null && path1.startsWith(PathUtils2.normalizePath(StoragePaths.androidDataDir)))||
                        (StoragePaths.obbDir!= null && path1.startsWith(PathUtils2.normalizePath(StoragePaths.obbDir)))) {
                    if (path1.startsWith(PathUtils2.normalizePath(PathUtils2.getParentPath(StoragePaths.externalFilesDir)))) return false;
                    if (BaseTask.getCurrentTask() == null || (BaseTask.getCurrentTask().getTaskType() != 5 && BaseTask.getCurrentTask().getTaskType() != 10) || isDocumentTreeGranted()) return true;
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Caches a positive answer in the static scopedAccessGranted. Below Android 11, or for a path
     * outside androidDataDir, the cached value is returned unchanged; it stays false until some
     * instance has succeeded. Exceptions also fall back to the cached value.
     */
    private boolean isDocumentTreeGranted() {
        try {
            if (scopedAccessGranted) {
                return true;
            }
            if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.R) {
                if (StoragePaths.androidDataDir != null && PathUtils2.normalizePath(getIdentifier()).startsWith(PathUtils2.normalizePath(StoragePaths.androidDataDir))) {
                    if (DocumentRWUtil.isAuthorizedPath(getIdentifier())) {
                        scopedAccessGranted = true;
                    }

                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();;
        }
        return scopedAccessGranted;
    }

    /**
     * Builds through the File constructor, then recomputes useRoot. It is true when the path has a
     * mount root, is a media path or lies under filesDirPath, and false otherwise. getSubtitle
     * runs last because it needs the final useRoot to decide whether to fetch stat info.
     */
    protected LocalFile(String s) {
        this(new File(s));
        if (PathUtils2.findMountRoot(s) != null || PathUtils2.isMediaPath(s) || s.startsWith(StoragePaths.filesDirPath)) {
            useRoot = true;
        } else {
            useRoot = false;
        }
        getSubtitle();
    }

    /**
     * When useRoot is false, RootShell.checkPath is tried first and its exceptions are ignored; a
     * false or failed answer falls back to File.exists.
     */
    private boolean checkExists() {
        boolean exits = false;
        if (!useRoot) {
            try {
                exits = RootShell.checkPath(path);
            } catch (Exception e) {

            }
        }
        if (!exits)
            exits = file.exists();

        return exits;
    }

    /**
     * Only applies under document or scoped mode; private paths are excluded before DocumentRWUtil
     * is asked.
     */
    private boolean isDocumentFile() {
        if (documentMode || (useScopedStorage && AndroidVersion.isScopedStorage())) {
            if (PathUtils2.isPrivatePath(path)) return false;
            boolean exists = DocumentRWUtil.pathExists(path);
            return exists;
        }
        return false;
    }

    @Override
    public boolean loadFromCache() {
        boolean exists = checkExists();
        if (!exists) {
            exists = isDocumentFile();
        }
        return exists;
    }


    @Override
    public int getAccess() {
        return mode;
    }

    @Override
    public int getPriority() {
        return gid;
    }

    @Override
    public String toUrl() {
        return getIdentifier();
    }

    @Override
    public String getPath2() {
        return getIdentifier();
    }

    @Override
    public String getDisplayPath() {
        return getIdentifier();
    }

    @Override
    public String getLocation() {
        return file.getAbsolutePath();
    }

	@Override
	@SneakyThrows
    public InputStream openInputStream3(TypedMap extraData) {
        try {
            if (!useRoot && !file.canRead()) {
                return RootShell.openInputStream2(path);
            }

            if ((documentMode || (useScopedStorage && AndroidVersion.isScopedStorage())) && !file.canRead()) {
                long offset = 0;
                if (extraData != null) {
                    offset = extraData.getLong("offset");
                }
                return DocumentRWUtil.openInputStream(path, offset);
            }

            InputStream inputStream;

            if (extraData != null && extraData.containsKey("offset")) {
                inputStream = new FileRangeInputStream(file, extraData.getLong("offset"));
            } else {
                inputStream = new FileInputStream(file);
            }

            return inputStream;
        } catch (Exception e) {

            // With useRoot set, any failure is wrapped and rethrown; with useRoot false, the
            // RootShell stream is the last resort.
            if (useRoot) {
                e.printStackTrace();
                throw new RemoteException2(e);
            }

            return RootShell.openInputStream2(path);
        }

    }

    @Override
    public boolean loadDir() throws RemoteException2 {
        if (!useRoot && !isInAppStorage()) {
            boolean ret = RootShell.createDir(path, true);
            if (ret && permissions == null) {
                permissions = "drwxr_xr_x";
            }
            return ret;
        }

        // The File branch runs when neither document mode nor scoped storage is active, or when
        // the file is writable anyway.
        if ((!documentMode && (!useScopedStorage || !AndroidVersion.isScopedStorage())) || file.canWrite()) {
            File f = new File(path);
            if (!f.exists()) {
                boolean ret = f.mkdirs();
                if (!ret &&
                        AndroidVersion.getSdkInt() >= Build.VERSION_CODES.HONEYCOMB && PathUtils2.isDocumentPath(path)
                ) {
                    if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.LOLLIPOP)
                        ret = DocumentRWUtil.tryCreateDocument(path, true);
                    else
                        ret = MediaStoreRefresher.createLegacy(path, true);
                }
                return ret;
            }
            return false;
        } else {
            if (DocumentRWUtil.pathExists(path)) return false;
            return DocumentRWUtil.createDirectory(path);
        }
    }


    @Override
    public boolean loadMetadata() throws RemoteException2 {
        if (!useRoot) {
            boolean ret = RootShell.createDir(path, false);
            if (ret && permissions == null) {
                permissions = "_rw_r__r__";
            }
            return ret;
        }
        FileItem2 parent =FileItem2.create(file.getParentFile().getPath());
        if (!parent.loadFromCache()) {
            parent.reload();
        }

        boolean ret = false;
        IOException e = null;
        // createNewFile returns false without throwing when the file already exists. A successful
        // or attempted document fallback clears the saved IOException, so only an exception with
        // no fallback attempt is logged.
        if ((!documentMode && (!useScopedStorage || !AndroidVersion.isScopedStorage())) || file.canWrite()) {
            try {
                ret = file.createNewFile();
            } catch (IOException e1) {
                e = e1;
            }
            if (!ret &&
                    AndroidVersion.getSdkInt() >= Build.VERSION_CODES.HONEYCOMB && PathUtils2.isDocumentPath(path)
            ) {
                if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.LOLLIPOP)
                    ret = DocumentRWUtil.tryCreateDocument(path, false);
                else
                    ret = MediaStoreRefresher.createLegacy(path, false);
                e = null;
            }
            if (!ret && e != null) {
                LogUtil.logErrorThrowable("LocalFile", "mFile.create() exception: path=" + file.getAbsolutePath(), e);
            }
        } else {
            ret = DocumentRWUtil.tryCreateDocument(path, false);
        }
        // Runs on success and failure alike, rescanning this path if it is a media path.
        notifyDeleted();
        return ret;
    }

    /**
     * Skipped while the current task has type 2 or the path is not local.
     */
    private static void refreshMediaIndex(String path) {
        if (isCopyTaskRunning() || !PathUtils2.isLocalPath(path)) return;
            FileScanner.scan(path);
    }

	/**
	 * Children go first because File.delete fails on a non-empty directory. When the callback
	 * reports an abort and declines this path, the directory stays and true is returned, so a skip
	 * is not a failure. On success the callback gets a new item and, with isFeatureOn2, the media
	 * index is refreshed.
	 */
	private boolean deleteRecursively(File f, DeleteCallback cb) {
        if (!deleteFiles(f.listFiles(), cb))
            return false;

        if (cb != null && cb.isAborted() && !cb.accept(f.getAbsolutePath()))
            return true;

        boolean ret = f.delete();
        if (!ret) {
            ret = deleteFallback(f);
        }

    	if (ret) {
            if (cb != null)
                cb.onDeleted(FileItem2.create(f.getAbsolutePath()));
			if (AndroidUtils.isFeatureOn2() && PathUtils2.isMediaPath(f.getAbsolutePath())) {
                refreshMediaIndex(f.getAbsolutePath());
            }
		}
    	return ret;

    }


    /**
     * A null array, which listFiles gives for a non-directory or a read error, counts as success.
     * Files declined during an abort are skipped. The first failure returns false at once and
     * leaves the remaining entries in place.
     */
    private boolean deleteFiles(File[] flist, DeleteCallback cb) {
    	if (flist ==null)
    		return true;
    	
    	boolean ret = true;
		for (File f: flist) {
			if (f.isDirectory()) {
				ret = deleteRecursively(f, cb);
				if (!ret) {
                    return false;
                }
			} else {
				if (cb != null && cb.isAborted() && !cb.accept(f.getAbsolutePath())) {
                    continue;
                }
					
				ret = f.delete();
                if (!ret) {
                    ret = deleteFallback(f);
                }
		        if (!ret)
		        	return false;

		        if (cb != null)
		        	cb.onDeleted(FileItem2.create(f.getAbsolutePath()));

				if (AndroidUtils.isFeatureOn2() && PathUtils2.isMediaPath(f.getAbsolutePath())) {
                    refreshMediaIndex(f.getAbsolutePath());
                }
			}
		}
    	return ret;
    }

    /**
     * Only document paths on Honeycomb or later get a second attempt. Lollipop or later uses
     * DocumentRWUtil and refreshes the media index on success; earlier versions use
     * MediaStoreRefresher. Anything else reports false.
     */
    private boolean deleteFallback(File f) {
        if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.HONEYCOMB && PathUtils2.isDocumentPath(f.getAbsolutePath())) {
            boolean ret;
            if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.LOLLIPOP) {
                ret = DocumentRWUtil.deleteDocumentByPath(f.getAbsolutePath(), f.isDirectory());
                if (ret) {
                    refreshMediaIndex(f.getAbsolutePath());
                }
            } else {
                ret = MediaStoreRefresher.deleteLegacy(f.getAbsolutePath(), f.isDirectory());
            }
            if (!ret && AndroidVersion.getSdkInt() >= Build.VERSION_CODES.LOLLIPOP) {

            }
            return ret;
        }
        return false;
    }

    /**
     * Appends the identifier of each non-directory descendant, depth first. An exception on one
     * node is printed and only that subtree is lost, so the list may be partial.
     */
    private static void collectFiles(FileItem2 f, List<String> list) {
        try {
            if (!f.isDirectory2()) {
                list.add(f.getIdentifier());
            } else {
                List<FileItem2> children = f.listAll();
                if (children != null) {
                    for (FileItem2 child : children) {
                        collectFiles(child, list);
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when the current task reports type 2.
     */
    public static boolean isCopyTaskRunning() {
        BaseTask task = BaseTask.getCurrentTask();
        return task != null && task.getTaskType() == 2;
    }
    
    /**
     * True when the current task reports type 6; rename then skips media updates.
     */
    private static boolean isExtractTaskRunning() {
    	BaseTask task = BaseTask.getCurrentTask();
    	return task != null && task.getTaskType() == 6;
    }

    /**
     * Prefix test against the app files directory or internalDataDir; false for a null path.
     */
    private boolean isInAppStorage() {
        return path != null && (path.startsWith(FooApp.context.getFilesDir().getAbsolutePath()) || path.startsWith(StoragePaths.internalDataDir));
    }

	@Override
	public boolean delete3(DeleteCallback cb) {
        if (!file.canWrite() && !useRoot) {
            return RootShell.deleteFile(path, cb);
        }
		if ((documentMode || (useScopedStorage && AndroidVersion.isScopedStorage())) && !file.canWrite()) {
			boolean ret = false;
			if (contentUri != null) {
			    ret = DocumentRWUtil.deleteDocumentUri(contentUri);
            } else {
			    ret = DocumentRWUtil.deleteDocumentByPath(path, directory);
            }
			if (ret) {
				if (cb!= null)
					cb.onDeleted(FileItem2.create(file.getAbsolutePath()));
                if (PathUtils2.isMediaPath(file.getAbsolutePath())) {
                    refreshMediaIndex(file.getAbsolutePath());
                }
			}
			return ret;
		} else {
			return deleteRecursively(file, cb);
		}
	}
    /**
     * Set by setUri; when present, delete3, rename and the document listing use it instead of the
     * path.
     */
    private Uri contentUri;

	/**
	 * A case-only change, e.g. "a.JPG" to "a.jpg", scans both spellings in one call. A different
	 * path rescans the old path, then the media entry for the new one. An identical path does
	 * nothing.
	 */
	private static void renamePath(String srcPath, String dstPath) {
		if (srcPath.equalsIgnoreCase(dstPath)) {
            if (!srcPath.equals(dstPath)) {
                FileScanner.scan(java.util.Arrays.asList(srcPath, dstPath), null);
            }
        } else {
            refreshMediaIndex(srcPath);
            updateMediaEntry(dstPath);
        }
	}

    @Override
    public boolean rename(String newPath) throws RemoteException2 {
        if (!PathUtils2.isLocalPath(newPath))
            return false;

        boolean ret;

        if (!useRoot) {
            ret = RootShell.renameFile(path, newPath);
            if (ret) {
                file = new File(newPath);
                path = file.getAbsolutePath();
                return true;
            }
            return false;
        }

        // Document or scoped mode with an unwritable file renames through DocumentRWUtil; the
        // content URI form needs only the new name.
        if ((documentMode || (useScopedStorage && AndroidVersion.isScopedStorage())) && !file.canWrite()) {
            if (contentUri != null) {
                ret = DocumentRWUtil.renameDocumentUri(contentUri, PathUtils2.getName(newPath));
            } else {
                ret = DocumentRWUtil.renamePath(path, newPath);
            }
        } else {
            File toFile = new File(newPath);
            // An existing target is accepted only when it differs from the current path by case
            // alone, as when the new spelling already resolves to this file. Any other existing
            // target is refused rather than overwritten.
            if (toFile.exists()) {
                if (newPath.equals(path)) return false;
                if (!newPath.equalsIgnoreCase(path)) return false;
                // a case-only rename goes through a temporary name
                File tempFile = new File(newPath + random.nextInt());
                // The temporary name is the new path plus a random int, e.g. "/x/A.txt" becomes
                // "/x/A.txt-42" when nextInt gives -42. Both moves must succeed.
                ret = file.renameTo(tempFile) && tempFile.renameTo(toFile);
            } else {
                String parentPath = PathUtils2.getParentPath(newPath);
                File parentFile = new File(parentPath);
                // The mkdirs result is not checked; a parent that cannot be created shows up as
                // renameTo returning false.
                if (!parentFile.exists()) {
                    parentFile.mkdirs();
                }
                ret = file.renameTo(toFile);
            }
            // On Lollipop or later, a failed move of a document path is retried through
            // DocumentRWUtil.
            if (!ret &&
                    AndroidVersion.getSdkInt() >= Build.VERSION_CODES.JELLY_BEAN_MR2 && PathUtils2.isDocumentPath(path) ) {
                if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.LOLLIPOP) {
                    ret = DocumentRWUtil.renamePath(path, newPath);
                }
            }
        }

        // Media updates read path before it is replaced, so they see the old location, and are
        // skipped while a type 6 task runs.
        if (ret && PathUtils2.isMediaPath(path) && !isExtractTaskRunning()) {
            FileItem2 f = FileItem2.create(newPath);
            // For a directory, a background thread collects every file under the new location and
            // scans them with the old directory path plus a trailing slash. A scan failure calls
            // ScanHelper.release.
            if (f.isDirectory2()) {
                final String oldPath = path;
                new Thread() {
                    @Override
                    public void run() {
                        String dirPath = oldPath;
                        if (!dirPath.endsWith("/"))
                            dirPath += "/";

                        List<String> list = new ArrayList<String>();
                        collectFiles(FileItem2.create(newPath), list);
                        try {
                            FileScanner.scan(list, java.util.Arrays.asList(dirPath));
                        } catch (ScanException e) {
                            e.printStackTrace();
                            ScanHelper.release();
                        }
                    }
                }.start();
            } else {
                renamePath(path, newPath);
            }
        }

        if (ret) {
            file = new File(newPath);
            path = file.getAbsolutePath();
        }
        return ret;
    }
	

	@Override
	public void setSortOrder(int order) {
    	gid = order;
    }


    @Override
    public List<FileItem2> list(FileFilter filter, TypedMap args) throws RemoteException2 {
        try {
            if (GalnoNoAdbClient.isAdbFileAllowed(PathUtils2.normalizePath(getIdentifier())) && (BaseTask.getCurrentTask() == null || (BaseTask.getCurrentTask().getTaskType() != 5 && BaseTask.getCurrentTask().getTaskType() != 10))) {
                List<FileItem2> list = FileItem.create2(path).list(filter, args);
                if (list != null ) {
                    for (FileItem2 item : list) {
                        ((FileItem)item).parent2 = this;
                    }
                }
                return list;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // Candidates are this path plus '/' plus each package name. Non-exported system apps are
        // skipped. A candidate is kept only if loadFromCache finds it and the filter passes, and
        // only once.
        if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.S_V2 && AndroidVersion.getSdkInt() < Build.VERSION_CODES.TIRAMISU && (inMediaRoot || inObbRoot)) {
            List<FileItem2> list = new ArrayList<FileItem2>();
            AppCache.init(FooApp.context);
            for (AppCache.AppItem item : AppCache.getAllApps()) {
                if (!item.exported && item.isSystem()) continue;
                LocalFile l = new LocalFile(getIdentifier() + "/" + item.packageName);
                if (l.loadFromCache()) {
                    if (!list.contains(l) && (filter == null || filter.accept(l))) {
                        list.add(l);
                    }
                }
            }
            return list;
        }

        BaseTask currentTask;
        if (!documentMode && (!useScopedStorage || !AndroidVersion.isScopedStorage())) {
            // A missing path or a plain file lists as null.
            if (!file.exists() || !file.isDirectory()) return null;
            // An unreadable directory with useRoot false is listed through FileSystemItem, and its
            // items get parent3 set to this.
            if (!useRoot && !file.canRead()) {
                List<FileItem2> list = FileSystemItem.fromPath(path).list(filter, args);
                if (list != null ) {
                    for (FileItem2 item : list) {
                        ((FileSystemItem)item).parent3 = this;
                    }
                }
                return list;
            }
            List<FileItem2> flist = new LinkedList<FileItem2>();
            File[] files = file.listFiles();
            if (files != null) {
                for (File f : files) {
                    // Each accepted child inherits useRoot when this item has it; otherwise it
                    // gets useRoot only if its own path has a mount root. These children skip the
                    // String constructor, so no stat lookup starts for them.
                    LocalFile fi = new LocalFile(f);
                    if (filter != null) {
                        if (filter.accept(fi)) {
                            flist.add(fi);
                            boolean root = false;
                            if (!useRoot) {
                                String path = f.getAbsolutePath();
                                if (PathUtils2.findMountRoot(path) != null) {
                                    root = true;
                                }
                            } else root = true;
                            fi.useRoot = root;
                            fi.parentNode = this;
                        }
                    } else {
                        flist.add(fi);
                        boolean root = false;
                        if (!useRoot) {
                            String path = f.getAbsolutePath();
                            if (PathUtils2.findMountRoot(path) != null) {
                                root = true;
                            }
                        } else root = true;
                        fi.useRoot = root;
                        fi.parentNode = this;
                    }
                }
            }


            if (documentMode || (useScopedStorage && AndroidVersion.isScopedStorage())) {
                List<FileItem2> list = null;
                if (contentUri != null) {
                    list = DocumentRWUtil.listChildren(contentUri);
                } else {
                    list = DocumentRWUtil.listChildrenOfPath(path);
                }
                if (list != null) {
                    for (FileItem2 fileItem2 : list) {
                        boolean exist = false;
                        for (FileItem2 fileItem22 : flist) {
                            if (fileItem2.getTitle2().equals(fileItem22.getTitle2())) {
                                exist = true;
                                break;
                            }
                        }
                        if (exist) continue;
                        if (filter != null && !filter.accept(fileItem2)) continue;

                        flist.add(fileItem2);
                    }
                }
            }

            // On Android 11 or later, listing the Android directory itself adds a LocalFile for
            // the data directory unless contains reports one already.
            if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.R
                    && new File(StoragePaths.androidDir).getAbsolutePath().equals(getIdentifier())
            ) {
                if (!flist.contains(new LocalFile(StoragePaths.androidDataDir)))
                    flist.add(new LocalFile(StoragePaths.androidDataDir));
            }
            return flist;
        }

        currentTask = BaseTask.getCurrentTask();
        // Unauthorized paths list as empty while a type 5 task runs. They also list as empty for a
        // "byDiskusage" listing when the du_ignore_android_data setting (default true) is on.
        if (!DocumentRWUtil.isAuthorizedPath(path) && ((currentTask != null && currentTask.getTaskType() == 5) ||
                (args != null && args.getBoolean("byDiskusage") && AppSettings2.getInstance().getBoolean("du_ignore_android_data", true)))) {
            return new ArrayList<FileItem2>();
        }

        Uri treeUri = null;

        // On Android 11 or later, the data or obb root uses its tree URI keyed by this title. On
        // 12L or later, a package directory one level below data or obb uses the matching subtree
        // URI. Otherwise treeUri stays null.
        String targetName = getTitle2();
        if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.R && isScopedRoot()) {
            treeUri = DocumentRWUtil.getAndroidDataTreeUri(getTitle2());
            if (isObbRoot()) {
                treeUri = DocumentRWUtil.getObbTreeUri(getTitle2());
            }
        }  else if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.S_V2 && isScopedDataRoot()) {
            targetName = getTitle2();
            treeUri = DocumentRWUtil.getAndroidDataSubTreeUri(getTitle2());
            if (isDataAppDir()) {
                treeUri = DocumentRWUtil.getObbSubTreeUri(getTitle2());
            }
        }
        List<FileItem2> candidates;

        candidates = DocumentRWUtil.listChildren(DocumentRWUtil.resolveDocumentUri(path, targetName, treeUri, args));

        // A non-null listing returns here, with the data directory appended when this is the
        // Android directory.
        if (candidates == null) {
            candidates = new ArrayList<FileItem2>();
        } else {
            try {
                if (new File(StoragePaths.androidDir).getAbsolutePath().equals(getIdentifier())
                ) {
                    if (!candidates.contains(new LocalFile(StoragePaths.androidDataDir)))
                        candidates.add(new LocalFile(StoragePaths.androidDataDir));
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return candidates;
        }

        // Only a null listing gets here. If args carries a task whose status is not 1, the empty
        // list is returned with no second attempt.
        if (args != null && args.containsKey("task") && ((BaseTask)args.get("task")).getTaskStatus() != 1) {
            return candidates;
        }

        try {
            // Repeats the tree choice inside a BaseTask and lists through getUriForPathWithUri.
            // Result data read after start(false), if any, replaces the empty list.
            BaseTask task = new BaseTask(FooApp.uiCreator) {
                @Override
                protected boolean task() {
                    int sdk = AndroidVersion.getSdkInt();
                    Uri uri = null;
                    String title = null;
                    if (sdk >= 30 && isScopedRoot()) {
                        uri = DocumentRWUtil.getAndroidDataTreeUri(getTitle2());
                        if (isObbRoot()) {
                            uri = DocumentRWUtil.getObbTreeUri(getTitle2());
                        }
                    }  else if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.S_V2 && isScopedDataRoot()) {
                        title = getTitle2();
                        uri = DocumentRWUtil.getAndroidDataSubTreeUri(getTitle2());
                        if (isDataAppDir()) {
                            uri = DocumentRWUtil.getObbSubTreeUri(getTitle2());
                        }
                    }
                    setTaskResult(0, DocumentRWUtil.listChildren(DocumentRWUtil.getUriForPathWithUri(path, title, uri)));
                    return true;
                }
            };
            task.start(false);
            TaskResult r = task.getTaskResult();
            if (r != null && r.data != null) {
                candidates = (List)r.data;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return candidates;

    }

    public boolean isExternalMediaRoot() {
	    // Case-insensitive comparison of normalized paths; false when androidDataDir is unknown.
	    if (StoragePaths.androidDataDir != null && PathUtils2.normalizePath(getIdentifier()).equalsIgnoreCase(PathUtils2.normalizePath(StoragePaths.androidDataDir))) return true;
	    return false;
    }

    public boolean isObbRoot() {
        // Same comparison against obbDir.
        if (StoragePaths.obbDir != null && PathUtils2.normalizePath(getIdentifier()).equalsIgnoreCase(PathUtils2.normalizePath(StoragePaths.obbDir))) return true;
        return false;
    }

    public boolean isScopedRoot() {
	    return isExternalMediaRoot() || isObbRoot();
    }

    /**
     * True for a path exactly one level below androidDataDir. The remainder after the prefix is
     * split on '/'. "/pkg" gives an empty string and "pkg", length 2; "/pkg/files" gives 3. The
     * data directory itself leaves an empty remainder, length 1.
     */
    public boolean isMediaAppDir() {
        if (StoragePaths.androidDataDir == null) return false;

        String parent = PathUtils2.normalizePath(StoragePaths.androidDataDir);
        String path = PathUtils2.normalizePath(getIdentifier());
        if (!path.startsWith(parent)) return false;

        String[] parts = path.substring(parent.length()).split("/");
        if (parts.length == 2) {
            return true;
        }
        return false;
    }

    /**
     * Same one-level test as isMediaAppDir, but against obbDir.
     */
    public boolean isDataAppDir() {
        if (StoragePaths.obbDir== null) return false;

        String parent = PathUtils2.normalizePath(StoragePaths.obbDir);
        String path = PathUtils2.normalizePath(getIdentifier());
        if (!path.startsWith(parent)) return false;

        String[] parts = path.substring(parent.length()).split("/");
        if (parts.length == 2) {
            return true;
        }
        return false;
    }

    public boolean isScopedDataRoot() {
	    return isMediaAppDir() || isDataAppDir();
    }

    public void notifyDeleted() {
        updateMediaEntry(getIdentifier());
    }

    @Override
    public boolean deleteQuietly() {
	    return super.deleteQuietly();
    }


	@Override
	public String getText() {
		return getIdentifier();
	}

    @Override
    public String getExtraData() {
        // Only flagged items (permissions starting with 'l' or 'e') return their canonical path,
        // with symbolic links resolved. Otherwise, and on IOException, the result is null.
        try {
            if (isFlagged()) {
                return file.getCanonicalPath();
            }
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

	@Override
	public boolean isDirectory2() {
        // With useRoot false and an unreadable file, the first permission character decides.
        // Otherwise the cached flag answers, so a change on disk is not seen until a new instance
        // is built.
        if (!useRoot && !file.canRead() && permissions != null) {
            return permissions.startsWith("e") || permissions.startsWith("d");
        }
		return directory;
	}

	@Override
	public boolean isFlagged() {
        return permissions != null && (permissions.startsWith("l") || permissions.startsWith("e"));
	}

	@Override
	public String getIdentifier() {
		return file.getAbsolutePath();
	}

	@Override
	public long getSize() {
		// A non-positive length for an unreadable file with useRoot false is replaced by the
		// FileSystemItem size, with negative values set to 0. A missing file is sized through
		// DocumentRWUtil in document or scoped mode, and is 0 otherwise.
		if (file.exists()) {
            long size = file.length();
            if (size <= 0 && !useRoot && !file.canRead()) {
                size = FileSystemItem.fromPath(path).getSize();
                if (size < 0) size = 0;
            }
			return size;
        }
        if (documentMode || (useScopedStorage && AndroidVersion.isScopedStorage())) {
            return DocumentRWUtil.getFileSize(path);
        }
		return 0;
	}

	@Override
	public long getTimestamp() {
		return 0;
	}

	@Override
	public long getDuration() {
		return 0;
	}

    @Override
    public long getChildId() {
        // Puts the boolean in front of the path, e.g. "true/sdcard/x" versus "false/sdcard/x", so
        // a directory and a file at one path hash differently.
        return (isDirectory2() + getIdentifier()).hashCode();
    }

    @Override
    public void setIndex(int index) {
        mode = index;
    }

    @Override
    public void setUri(Uri uri) {
        contentUri = uri;
    }

    @Override
	public long getLastModified() {
        // With useRoot false and an unreadable file, RootShell answers on each call, and failures
        // fall through. Otherwise a positive cached value wins. Zero, which File.lastModified
        // gives for a missing file, forces a fresh read: from DocumentRWUtil in document or scoped
        // mode for an unwritable file, else from File.
        if (!useRoot && !file.canRead()) {
            try {
                return RootShell.getFileInfo(path).getLastModified();
            } catch (Exception e) {

            }
        }

		if (lastModifiedTime > 0)
			return lastModifiedTime;

        if (documentMode || (useScopedStorage && AndroidVersion.isScopedStorage())) {
            if (!file.canWrite()) {
                lastModifiedTime = DocumentRWUtil.getLastModified(path);
                return lastModifiedTime;
            }
        }

		lastModifiedTime = file.lastModified();
		return lastModifiedTime;
	}

	@Override
	public void setLastModified(long v) {
        // Values of 1000 ms or less are ignored, so 0 reaches neither the cache nor the file.
        if (v <= 1000) {
            return;
        }
		lastModifiedTime = v;
        file.setLastModified(v);
	}

	@Override
	public long getModifiedTime() {
		return 0;
	}

	@Override
    public String getTitle2() {
        // setTitle wins. Otherwise the File name is used, and when that is empty, as for "/", the
        // name PathUtils2 takes from path.
        if (customTitle != null)
            return customTitle;
        String name = file.getName();
        if (AndroidUtils.isEmpty(name)) {
            return PathUtils2.getName(path);
        }
        return name;
    }

	private String customTitle = null;


	@Override
	public void setTitle(String s) {
		customTitle = s;
	}

	public void setDocumentMode(boolean v) {
        documentMode = v;
	}

	@Override
	public void setMimeType(String mime) {
        // Keeps only the first permission character, which carries the directory and flagged
        // markers, and appends the MIME type. "drwxr_xr_x" with "image/png" becomes "dimage/png".
        // Nothing changes when either string is empty.
        if (!AndroidUtils.isEmpty(mime)) {
            if (!AndroidUtils.isEmpty(permissions)) {
                permissions = permissions.substring(0, 1);
                permissions += mime;
            }
        }
	}

	@Override
	public boolean reload() throws RemoteException2 {
        // Creates this path as a directory and returns false when it already exists. With useRoot
        // set or inside app storage, it follows loadDir's File-then-DocumentRWUtil order.
        // Otherwise FileSystemItem.reload does the work, and on success a 'd' placeholder
        // permission string is stored.
        if (useRoot || isInAppStorage()) {
            if ((!documentMode && (!useScopedStorage || !AndroidVersion.isScopedStorage())) || file.canWrite()) {
                File f = new File(path);
                if (!f.exists()) {
                    boolean ret = f.mkdirs();
                    if (!ret &&
                            AndroidVersion.getSdkInt() >= Build.VERSION_CODES.HONEYCOMB && PathUtils2.isDocumentPath(path)
                    ) {
                        if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.LOLLIPOP) {
                            ret = DocumentRWUtil.createDirectory(path);
                        } else {
                            ret = MediaStoreRefresher.createLegacy(path, true);
                        }
                    }
                    return ret;
                }
                return false;
            } else {
                if (DocumentRWUtil.pathExists(path)) return false;
                return DocumentRWUtil.createDirectory(path);
            }
        }

        FileSystemItem fi = FileSystemItem.fromPath(path);
        boolean ret = fi.reload();
        if (ret && permissions == null) {
            permissions = "drwxr_xr_x";
        }
		return ret;
	}


    @Override
    @SneakyThrows
    public OutputStream openOutputStream2(TypedMap args) {
        try {
            if (useRoot || file.canWrite() || isInAppStorage()) {
                if ((documentMode || (useScopedStorage && AndroidVersion.isScopedStorage())) && !file.canWrite() && !privateDir) {
                    OutputStream os = DocumentRWUtil.openOutputStream(path, false);
                    return os;
                } else {
                    long offset = 0;
                    if (args != null && args.containsKey("offset")) {
                        offset = args.getLong("offset");
                    }
                    OutputStream outputStream;
                    try {
                        if (offset > 0) {
                            outputStream = new FileRangeOutputStream(file, args.getLong("offset"));
                        } else {
                            outputStream = new FileOutputStream(file);
                        }
                    } catch (Exception e) {
                        // If opening throws, document paths retry through DocumentRWUtil or
                        // MediaStoreRefresher, passing whether an offset was asked for; other
                        // paths fail with the exception message.
                        if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.HONEYCOMB && PathUtils2.isDocumentPath(path)) {
                            if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.LOLLIPOP)
                                outputStream = DocumentRWUtil.openOutputStream(path, offset > 0);
                            else
                                outputStream = MediaStoreRefresher.openOutputLegacy(path, offset > 0);
                        } else
                            throw new RemoteException2(e.getMessage());
                    }
                    return outputStream;
                }
            }

            OutputStream os = RootShell.openOutputStream(path);
            if (os != null && permissions == null) {
                permissions = "_rw_r__r__";
            }
            return os;
        } catch (Exception e) {
            e.printStackTrace();
            throw new RemoteException2(e);
        }
    }

    @Override
    public String getTitle() {
        return getTitle2();
    }

    @Override
    public String getSubtitle() {
        if (!useRoot && AndroidUtils.isEmpty(permissions)) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    String ret = NativeUtils.getFileStatInfo(path);
                    if (!AndroidUtils.isEmpty(ret)) {
                        try {
                            String[] tmp = ret.split(" ");
                            permissions = tmp[0];
                            mode = Integer.parseInt(tmp[1]);
                            gid = Integer.parseInt(tmp[2]);
                        } catch (Exception e) {
                        }
                    }
                }
            };
            if (AndroidUtils.isMainThread()) {
                FooApp.mainHandler.post(r);
            } else {
                r.run();
            }
        }
        return permissions;
    }

    /**
     * Reads the directory flag, modification time and root checks from the File once. A blocked
     * Android data or obb path switches to document mode, except the scoped roots themselves on
     * 12L up to before 13. A package directory one level below is taken as a directory; other
     * non-directories are rechecked through DocumentRWUtil.
     */
    private LocalFile(File file) {
		this.file = file;
		this.path = file.getAbsolutePath();
		directory = this.file.isDirectory();
        lastModifiedTime = this.file.lastModified();
        privateDir = PathUtils2.isPrivatePath(path);
        inMediaRoot = isExternalMediaRoot();

        inObbRoot = isObbRoot();
        if (isAndroidDataBlocked()) {
            documentMode = true;
            if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.S_V2 && AndroidVersion.getSdkInt() < Build.VERSION_CODES.TIRAMISU && isScopedRoot()) {
                documentMode = false;
            }
            if (isScopedDataRoot()) {
                directory = true;
            }
            if (!directory) {
                directory = DocumentRWUtil.isDirectory(path);
            }
        }

	}

    @Override
    public void setSelected(boolean selected) {
		directory = selected;
	}
	
	/**
	 * Builds from known values without touching the disk or stat. useRoot stays true;
	 * documentMode, privateDir and the root snapshots stay false.
	 */
	public LocalFile(String path, boolean isDir, long lastModifiedTime) {
		file = new File(path);
		directory = isDir;
		this.path = file.getAbsolutePath();
		this.lastModifiedTime = lastModifiedTime;
	}
}

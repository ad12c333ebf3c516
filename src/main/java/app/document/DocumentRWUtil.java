/*
 * Maps file-system paths onto Storage Access Framework document URIs, then reads, writes, lists
 * and queries documents through the content resolver. Two static lists drive this. volumeEntries
 * holds mounted storage volumes (mount path, volume id, label) and is filled by
 * updateStorageVolumes. persistedEntries caches the tree URIs the app holds persisted grants for.
 * resolveDocumentUri finds the volume a path lies on and a cached grant that covers the rest of
 * the path; if none covers it, it runs a DocTreePermissionTask to ask for one before it builds the
 * document URI. The file operations start from getUriForPath and return null, false or 0 when no
 * URI comes back, and the DocumentsContract methods they use are looked up reflectively in the
 * static initializer.
 */
package app.document;

import app.util2.AndroidVersion;
import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;

import callback.DataCallback;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;

import sort.NaturalComparator;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import app.permission.DocTreePermissionTask;

import app.util2.LogUtil;
import app.util2.PathUtils2;
import app.util2.ReflectUtil;
import lombok.SneakyThrows;
import app.util2.FileTypes;
import app.util2.TypedMap;
import app.util2.StreamUtils;

import app.item.FileItem2;

import app.view.ViewSwitchListener;

import com.galnono.android.task.BaseTask;

/**
 * All members are static, so the two lists and the active task below are shared by every caller in
 * the process.
 */
public abstract class DocumentRWUtil {
    /**
     * One record type serves both lists. For a mounted volume, path is its absolute mount path and
     * volumeId is the id that appears before ':' in its document ids. For a persisted grant, uri
     * is the tree URI and path is the part of the tree document id after ':', relative to the
     * volume root; it is empty when the whole volume is granted. label is only filled for volume
     * entries.
     */
    public static class VolumeEntry {
        public Uri uri;
        public String volumeId;
        public String path;
        public String label;
    }

    /**
     * Resolved once in the static block. The callers that invoke these handles catch Exception, so
     * a handle that was never resolved ends as a false or null result instead of an error
     * escaping.
     */
    private static Method getTreeDocumentIdMethod;
    private static Method buildTreeUriMethod;
    /**
     * Acts as the success flag for the lookups. The static block resets it to null on any failure,
     * and resolveDocumentUri then returns null early.
     */
    private static Class documentsContractClass = null;
    private static Method createDocumentMethod = null;
    private static Method deleteDocumentMethod = null;
    private static Method renameDocumentMethod = null;
    /**
     * Looked up only on Android N and later. It stays null otherwise, which makes
     * moveAcrossParents return false.
     */
    private static Method moveDocumentMethod = null;


    /**
     * Filled by updateStorageVolumes and rebuilt lazily while empty. resolveDocumentUri also
     * appends a root found through PathUtils2.getServerRoot once a grant covers it, so later paths
     * under that root match in its first loop.
     */
    public static ArrayList volumeEntries = new ArrayList();
    /**
     * Cache of persisted tree grants, read from getPersistedUriPermissions only while the cache is
     * empty. Trees picked by the user are appended. releaseUriPermission clears the cache so the
     * next lookup reloads it from the resolver.
     */
    private static ArrayList persistedEntries = new ArrayList();
    /**
     * The picker task that is currently waiting on the user. It is held here so the switch
     * listener and cancelActiveTask can release it, and it is reset to null once begin returns.
     */
    private static DocTreePermissionTask activeTask;

    static {
        // All lookups share one try block. A failure on any of them leaves the later handles unset
        // and nulls documentsContractClass, which disables resolveDocumentUri as a whole.
        try {
            documentsContractClass = Class.forName("android.provider.DocumentsContract");
            getTreeDocumentIdMethod = documentsContractClass.getMethod("getTreeDocumentId", new Class[]{Uri.class});
            buildTreeUriMethod = documentsContractClass.getMethod("buildDocumentUriUsingTree", new Class[]{Uri.class, String.class});
            createDocumentMethod = documentsContractClass.getMethod("createDocument", new Class[]{ContentResolver.class, Uri.class, String.class, String.class});
            deleteDocumentMethod = documentsContractClass.getMethod("deleteDocument", new Class[]{ContentResolver.class, Uri.class});
            renameDocumentMethod = documentsContractClass.getMethod("renameDocument", new Class[]{ContentResolver.class, Uri.class, String.class});
            // moveDocument is looked up only from Android N on. Because the lookup sits in the
            // same try block, a failure here also nulls documentsContractClass.
            if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.N)
                moveDocumentMethod = documentsContractClass.getMethod("moveDocument", new Class[]{ContentResolver.class, Uri.class, Uri.class, Uri.class});
        } catch (Exception e) {
            documentsContractClass = null;
        }
    }

    /**
     * Entry point for the file operations below, with no picker URI and no task args.
     */
    public static synchronized Uri getUriForPath(String path) {
        return getUriForPathWithUri(path, null, null);
    }

    /**
     * authorizePathUri reaches the picker task through setDocUri when a grant has to be requested.
     */
    public static synchronized Uri getUriForPathWithUri(String path, String authorizedPath, Uri authorizePathUri) {
        return resolveDocumentUri(path, authorizedPath, authorizePathUri, null);
    }

    /**
     * Resolves path to a document URI inside a persisted tree grant, and asks for a grant when
     * none covers the path. Example: take volume /storage/emulated/0 with id primary and a cached
     * tree whose id is primary:Download. The path /storage/emulated/0/Download/a.txt gives
     * leftPath Download/a.txt, the tree matches by prefix, and the result uses document id
     * primary:Download/a.txt. Because the method is synchronized, one thread at a time runs this
     * lookup and its blocking picker flow.
     */
    @SneakyThrows
    public static synchronized Uri resolveDocumentUri(String path, String recommendedAuthPath, Uri authorizePathUri, TypedMap args) {
        // The path is normalized and one trailing slash is dropped, so '/sdcard/' and '/sdcard'
        // compare alike against volume paths and yield the same leftPath.
        String path2 = PathUtils2.normalizePath(path);
        if (path2.endsWith("/")) {
            path2 = path2.substring(0, path2.length() - 1);
        }
        // Volumes are listed lazily, on the first call or after the list has been emptied.
        if (volumeEntries.size() == 0) {
            updateStorageVolumes();
        }
        if (documentsContractClass == null) {
            return null;
        }

        // matchedEntry is the mounted volume that holds the path. leftPath is the path relative to
        // that volume's root. recommendAuthPath is the root taken from getServerRoot when no
        // volume matches.
        VolumeEntry matchedEntry = null;
        String leftPath = null;
        String recommendAuthPath = null;
        int volumeCount = volumeEntries.size();
        int i = 0;
        // Takes the first volume whose path equals the target (ignoring case) or is a prefix of it
        // followed by '/'. The '/' keeps /storage/ABCD from matching /storage/ABCDE/x. The prefix
        // test is case sensitive, while the equality test is not.
        while (true) {
            if (i >= volumeCount) {
                break;
            }
            VolumeEntry volumeEntry = (VolumeEntry) volumeEntries.get(i);
            if (path2.equalsIgnoreCase(volumeEntry.path) || path2.startsWith(volumeEntry.path + "/")) {
                matchedEntry = volumeEntry;
                break;
            }
            i++;

        }
        ContentResolver cr = FooApp.context.getContentResolver();
        // Persisted grants are read only while the cache is empty. getPersistedUriPermissions and
        // getUri are called reflectively. A grant whose tree id has no ':' after at least one
        // character is dropped, and a failure on one grant skips only that grant.
        if (persistedEntries.size() == 0) {
            ReflectUtil ru = ReflectUtil.wrap(cr);
            List uriPermissionList = (List) ru.invoke("getPersistedUriPermissions", null, null);
            for (int i2 = 0; i2 < uriPermissionList.size(); i2++) {
                try {
                    VolumeEntry entry = new VolumeEntry();
                    entry.uri = (Uri) ReflectUtil.wrap(uriPermissionList.get(i2)).invoke("getUri", null, null);
                    String docId = (String) getTreeDocumentIdMethod.invoke(null, new Object[]{entry.uri});
                    // Tree document ids have the form volumeId:relative/path. 'primary:DCIM' gives
                    // volumeId 'primary' and path 'DCIM', and 'primary:' gives an empty path,
                    // which means the whole volume.
                    int splitIndex = docId.indexOf(':');
                    if (splitIndex > 0) {
                        entry.volumeId = docId.substring(0, splitIndex);
                        entry.path = docId.substring(splitIndex + 1);
                        persistedEntries.add(entry);
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }

        // No mounted volume holds the path, so the root comes from PathUtils2.getServerRoot.
        // Without a root there is nothing to ask a grant for, so the result is null.
        if (matchedEntry == null) {
            recommendAuthPath = PathUtils2.getServerRoot(path2);
            if (recommendAuthPath == null) {
                return null;
            }
            // leftPath is what follows the root and its '/'. With root /storage/emulated/0 and
            // path /storage/emulated/0/Music/x.mp3 it is Music/x.mp3. A path equal to the root
            // leaves leftPath null.
            if (path2.length() > recommendAuthPath.length()) {
                leftPath = path2.substring(recommendAuthPath.length() + 1);
            }
        } else {
            if (path2.length() > matchedEntry.path.length()) {
                leftPath = path2.substring(matchedEntry.path.length() + 1);
            }
        }

        if (leftPath != null) {
            // An empty remainder is treated the same as the volume root itself.
            if (leftPath.isEmpty()) {
                leftPath = null;
            } else if (leftPath.startsWith("Android/") && AndroidVersion.getSdkInt() >= Build.VERSION_CODES.TIRAMISU) {
                // API 33+: "Android/" is written with a zero-width space inside document ids
                leftPath = leftPath.replace("Android/", "A\u200bndroid/");
            }
        }
        LogUtil.logError("DocumentRWUtil", "###left_path:" + leftPath);

        VolumeEntry treeEntry = null;
        int length;

        // Only when a volume matched: takes the first cached grant on the same volume id (ignoring
        // case) that is a whole-volume grant, equals leftPath ignoring case, or is a prefix of
        // leftPath followed by '/'. When leftPath is null, only a whole-volume grant qualifies.
        // With no matched volume this search is skipped and the loop below runs.
        if (matchedEntry != null) {
            int j = 0;
            while (true) {
                if (j >= persistedEntries.size()) {
                    break;
                }
                VolumeEntry entry2 = (VolumeEntry) persistedEntries.get(j);
                boolean isRootTree = entry2.path == null || entry2.path.length() == 0;
                boolean ok = leftPath == null ? true : false;
                if (entry2.volumeId.equalsIgnoreCase(matchedEntry.volumeId) && (isRootTree || (ok && isRootTree) || (!ok && (leftPath.startsWith(entry2.path + "/") || leftPath.equalsIgnoreCase(entry2.path))))) {
                    treeEntry = entry2;
                    break;
                }
                j++;
            }
        }
        // first is true only for the first picker round. It is passed to applyArgs and cleared
        // once a tree has been picked.
        boolean first = true;
        // Repeats the picker until a granted tree covers the path. Every round that does not
        // produce a usable tree either loops again or returns null, so the loop exits only with
        // treeEntry set or by returning.
        while (treeEntry == null) {
            try {
                // The calling task comes from BaseTask.getCurrentTask(). If that is null, it comes
                // from args under the key 'task'.
                BaseTask parentTask = BaseTask.getCurrentTask();
                if (parentTask == null && args != null) {
                    parentTask = (BaseTask) args.get("task");
                }
                // The picker opens only when there is no calling task or the calling task passes
                // the type and status test. Otherwise the lookup returns null without prompting.
                if (parentTask == null || !(parentTask.getTaskType() == 5 || parentTask.getTaskStatus() != 1)) {
                    // The task is published in activeTask before begin, so cancelActiveTask and
                    // the switch listener can release it while it waits. With a matched volume the
                    // task gets the volume path and label; otherwise it gets the recommended root
                    // and the root's last path component.
                    activeTask = new DocTreePermissionTask();
                    if (matchedEntry == null) {
                        activeTask.applyArgs(recommendAuthPath, PathUtils2.getName(recommendAuthPath), first);
                    } else {
                        activeTask.applyArgs(matchedEntry.path, matchedEntry.label, first);
                    }
                    if (switchListener != null) {
                        activeTask.setSwitchListener(switchListener);
                    }
                    if (authorizePathUri != null) {
                        activeTask.setDocUri(authorizePathUri);
                    }
                    // The result fields are read right after begin returns, so this call waits for
                    // the picker to finish.
                    activeTask.begin();
                    DocTreePermissionTask docTreePermissionTask = activeTask;
                    activeTask = null;
                    // A missing result URI, or any result code other than 4, ends the lookup with
                    // null.
                    if (docTreePermissionTask.resultUri == null || docTreePermissionTask.resultCode != 4) {
                        return null;
                    }
                    // The picked tree is parsed the same way as cached grants. It is added to
                    // persistedEntries even when it does not cover the path, so later lookups can
                    // still find it.
                    VolumeEntry pefEntry = new VolumeEntry();
                    pefEntry.uri = docTreePermissionTask.resultUri;
                    String docId2 = (String) getTreeDocumentIdMethod.invoke(null, new Object[]{pefEntry.uri});
                    int splitIndex2 = docId2.indexOf(':');
                    if (splitIndex2 > 0) {
                        pefEntry.volumeId = docId2.substring(0, splitIndex2);
                        pefEntry.path = docId2.substring(splitIndex2 + 1);
                        persistedEntries.add(pefEntry);
                        boolean ok = pefEntry.path == null || pefEntry.path.length() == 0;
                        if (leftPath == null) {
                            length = 1;
                        } else {
                            length = 0;
                        }
                        // The picked tree is accepted when it lies on the matched volume (any
                        // volume if none matched) and covers leftPath under the same rules as the
                        // cache search. Only then is the grant made persistent through
                        // takePersistableUriPermission. A failure there is ignored, and the tree
                        // is still used for this call.
                        if ((matchedEntry == null || pefEntry.volumeId.equalsIgnoreCase(matchedEntry.volumeId)) && (ok || (length != 0 && ok) || (length == 0 && (leftPath.startsWith(pefEntry.path + "/") || leftPath.equalsIgnoreCase(pefEntry.path))))) {
                            try {
                                ReflectUtil reflectUtil = ReflectUtil.wrap(cr);
                                Class[] parameterTypes = {Uri.class, Integer.TYPE};
                                Object[] values = {pefEntry.uri, 3};
                                reflectUtil.invoke("takePersistableUriPermission",parameterTypes, values);
                            } catch (Exception e2) {
                            }
                            treeEntry = pefEntry;
                        }
                        // A tree that does not cover the path leaves treeEntry null, so the loop
                        // opens the picker again with first set to false.
                        first = false;
                        docTreePermissionTask.succeeded = false;
                    } else {
                        return null;
                    }
                } else {
                    return null;
                }
            } catch (Exception e2) {
                e2.printStackTrace();
                return null;
            }
        }

        try {
            // The document id is volumeId, ':' and leftPath, with an empty remainder for the
            // volume root. buildDocumentUriUsingTree nests that id under the granted tree, for
            // example id primary:Download/a.txt under tree primary:Download.
            Uri pathUri = (Uri) buildTreeUriMethod.invoke(null, treeEntry.uri, treeEntry.volumeId + ":" + (leftPath != null ? leftPath : ""));
            LogUtil.logError("DocumentRWUtil", "getPathUri " + path2 + " leftPath ：\n" + pathUri);
            // When the root came from getServerRoot, it is recorded as a new volume entry with the
            // tree's volume id and saved through setFvUuid. Later calls then match it in the first
            // loop, and updateStorageVolumes can recover the id for a volume at that path that
            // reports no uuid.
            if (pathUri != null && matchedEntry == null) {
                VolumeEntry dirEntry = new VolumeEntry();
                dirEntry.path = recommendAuthPath;
                dirEntry.volumeId = treeEntry.volumeId;
                dirEntry.label = PathUtils2.getName(recommendAuthPath);
                AppSettings2.getInstance().setFvUuid(recommendAuthPath, dirEntry.volumeId);
                volumeEntries.add(dirEntry);
            }
            return pathUri;
        } catch (Exception e5) {
            e5.printStackTrace();
            return null;
        }
    }

    /**
     * Creates the listener once. When the main view comes back, the listener unregisters itself
     * and, if the active picker still has result code 0, releases it through cancelActiveTask.
     */
    private static void initSwitchListener() {
        if (switchListener == null) {
            switchListener = new ViewSwitchListener() {
                @Override
                public void onSwitchToMainView() {
                    FooApp.WebWidgetHelper.unregisterHandler(DocumentRWUtil.switchListener);
                    LogUtil.logError("DocumentRWUtil", "selectDirectory onSwitchToMainView");
                    if (activeTask != null && activeTask.resultCode == 0) {
                        DocumentRWUtil.cancelActiveTask();
                    }
                }

                @Override
                public void onSwitchToOtherView() {
                }
            };
        }
    }

    /**
     * Created lazily. resolveDocumentUri hands it to each picker task when it is set, and
     * authorizePath registers it when the doc-tree button is hidden.
     */
    private static ViewSwitchListener switchListener = null;

    /**
     * Fills the cache the same way resolveDocumentUri does, except that failures on single grants
     * are dropped silently. getPersistedEntries calls it before returning the list.
     */
    @SneakyThrows
    public static void loadPersistedEntries() {
        if (persistedEntries.size() == 0) {
            ContentResolver cr = FooApp.context.getContentResolver();
            ReflectUtil ru = ReflectUtil.wrap(cr);
            List uriPermissionList = (List) ru.invoke("getPersistedUriPermissions", null, null);
            for (int i = 0; i < uriPermissionList.size(); i++) {
                try {
                    VolumeEntry entry = new VolumeEntry();
                    entry.uri = (Uri) ReflectUtil.wrap(uriPermissionList.get(i)).invoke("getUri", null, null);
                    String docId = (String) getTreeDocumentIdMethod.invoke(null, new Object[]{entry.uri});
                    int splitIndex = docId.indexOf(':');
                    if (splitIndex > 0) {
                        entry.volumeId = docId.substring(0, splitIndex);
                        entry.path = docId.substring(splitIndex + 1);
                        persistedEntries.add(entry);
                    }
                } catch (Exception e2) {
                }
            }
        }
    }

    /**
     * Queries only the mime_type column of the resolved URI and compares the value with the
     * directory mime type. A null path gives false. Query exceptions are caught and also give
     * false.
     */
    public static boolean isDirectory(String path) {
        if (path == null) {
            return false;
        }
        Uri uri = getUriForPath(path);
        Cursor c = null;
        ContentResolver cr = FooApp.context.getContentResolver();
        try {
            c = cr.query(uri, new String[]{"mime_type"}, null, null, null);
            if (c.moveToFirst() && !c.isNull(0)) {
                boolean mimeString = "vnd.android.document/directory".equals(c.getString(0));
                c.close();
                return mimeString;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return false;
    }

    /**
     * Linear search of the cache by Uri.equals. authorizePath uses it to return early instead of
     * adding a second entry for a tree it already knows.
     */
    private static boolean hasPersistedUri(Uri uri) {
        Iterator it = persistedEntries.iterator();
        while (it.hasNext()) {
            if (((VolumeEntry) it.next()).uri.equals(uri)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the same matching as resolveDocumentUri but opens no picker. It returns false when no
     * mounted volume holds the path or when no cached grant on that volume covers the remainder.
     * Unlike resolveDocumentUri, it does not consult getServerRoot and does not rewrite 'Android/'
     * in leftPath.
     */
    @SneakyThrows
    public static boolean isAuthorizedPath(String path) {
        String path2 = PathUtils2.normalizePath(path);
        if (path2.endsWith("/")) {
            path2 = path2.substring(0, path2.length() - 1);
        }
        if (volumeEntries.size() == 0) {
            updateStorageVolumes();
        }
        VolumeEntry matchedEntry = null;
        String leftPath = null;
        Iterator it = volumeEntries.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            VolumeEntry volumeEntry = (VolumeEntry) it.next();
            if (path2.equalsIgnoreCase(volumeEntry.path) || path2.startsWith(volumeEntry.path + "/")) {
                matchedEntry = volumeEntry;
                break;
            }
        }
        if (matchedEntry == null) {
            return false;
        }

        ContentResolver cr = FooApp.context.getContentResolver();
        if (persistedEntries.size() == 0) {
            ReflectUtil ru = ReflectUtil.wrap(cr);
            Iterator it2 = ((List) ru.invoke("getPersistedUriPermissions", null, null)).iterator();
            while (it2.hasNext()) {
                try {
                    VolumeEntry entry = new VolumeEntry();
                    entry.uri = (Uri) ReflectUtil.wrap(it2.next()).invoke("getUri", null, null);
                    String docId = (String) getTreeDocumentIdMethod.invoke(null, new Object[]{entry.uri});
                    int splitIndex = docId.indexOf(58);
                    if (splitIndex > 0) {
                        entry.volumeId = docId.substring(0, splitIndex);
                        entry.path = docId.substring(splitIndex + 1);
                        persistedEntries.add(entry);
                    }
                } catch (Exception e2) {
                }
            }
        }
        // leftPath is the part after the volume path and its '/'. It is null when the path is the
        // volume root itself.
        if (path2.length() > matchedEntry.path.length()) {
            leftPath = path2.substring(matchedEntry.path.length() + 1);
        }
        if (leftPath != null && leftPath.length() == 0) {
            leftPath = null;
        }
        // A whole-volume grant covers anything on its volume. Otherwise the grant path must equal
        // leftPath ignoring case, or be a prefix of it followed by '/'. For example, grant path
        // 'DCIM' covers 'DCIM/Camera/1.jpg' but not 'DCIMX/1.jpg'.
        for (int i = 0; i < persistedEntries.size(); i++) {
            VolumeEntry entry2 = (VolumeEntry) persistedEntries.get(i);
            boolean grantsWholeVolume = entry2.path == null || entry2.path.length() == 0;
            boolean noLeftPath = leftPath == null ? true : false;
            if (entry2.volumeId.equalsIgnoreCase(matchedEntry.volumeId) && (grantsWholeVolume || (noLeftPath && grantsWholeVolume) || (!noLeftPath && (leftPath.startsWith(entry2.path + "/") || leftPath.equalsIgnoreCase(entry2.path))))) {
                return true;
            }
        }
        return false;
    }

    /**
     * From Android 11 the document tree picker no longer grants the root of shared storage, so
     * /sdcard cannot be authorized through it.
     */
    public static boolean isRestricted() {
        return AndroidVersion.getSdkInt() >= Build.VERSION_CODES.R;
    }

    /**
     * A grant on /sdcard is enough on its own. Without one, the result stays false when the app
     * targets below 30 or the device runs below Android R. Only in the remaining case does
     * Environment.isExternalStorageManager decide.
     */
    public static boolean hasFullStorageAccess() {
        boolean authorized = isAuthorizedPath("/sdcard");
        if (authorized || FooApp.targetSdkVersion < 30 || AndroidVersion.getSdkInt() < Build.VERSION_CODES.R) {
            return authorized;
        }
        return Environment.isExternalStorageManager();
    }

    /**
     * Lists the direct children of a tree URI or of a document inside a tree. getTreeDocumentId
     * gives the tree root, and getDocumentId replaces it when the URI also names a document, so a
     * URI from getUriForPath lists that folder rather than the tree root. Children whose ids
     * documentIdToPath cannot map back to a path are skipped. Returns null for a null URI, and
     * otherwise the items collected before any query error.
     */
    public static List listChildren(Uri treeUri) {
        List children = new ArrayList();
        if (treeUri == null) {
            return null;
        }
        Uri docUri;
        Cursor cursor = null;
        ContentResolver resolver = FooApp.context.getContentResolver();
        String docId = DocumentsContract.getTreeDocumentId(treeUri);
        if (DocumentsContract.isDocumentUri(FooApp.context, treeUri)) {
            docId = DocumentsContract.getDocumentId(treeUri);
        }
        Uri docUri2 = DocumentsContract.buildDocumentUriUsingTree(treeUri, docId);
        Uri uri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, docId);
        String[] projection = new String[]{"_display_name", "mime_type", "_size", "document_id", "last_modified"};
        try {
            cursor = resolver.query(uri, projection, null, null, null);
            while (cursor.moveToNext()) {
                docId = cursor.getString(cursor.getColumnIndex("document_id"));
                String path = documentIdToPath(docId);
                if (path != null) {
                    FileItem2 item = FileItem2.create(path);
                    // The directory flag derived from mime_type is stored through setSelected.
                    item.setSelected("vnd.android.document/directory".equals(cursor.getString(cursor.getColumnIndex("mime_type"))));
                    docUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, docId);
                    item.setUri(docUri);
                    item.setLastModified(cursor.getLong(cursor.getColumnIndex("last_modified")));
                    children.add(item);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e2) {
                }
            }
        }
        return children;
    }

    /**
     * A path with no resolvable URI reaches listChildren as null and so yields null.
     */
    public static List listChildrenOfPath(String path) {
        return listChildren(getUriForPath(path));
    }

    /**
     * Asks the provider for a thumbnail sized to fit 210 by 210. Returns null for a null path, an
     * unresolved URI, or an IOException.
     */
    public static Bitmap getThumbnail(String path) {
        if (path == null) {
            return null;
        }
        try {
            Uri uri = getUriForPath(path);
            if (uri != null) {
                return DocumentsContract.getDocumentThumbnail(FooApp.context.getContentResolver(), uri, new Point(210, 210), null);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Creates missing ancestors first, recursing upward until it reaches an existing parent or
     * '/', then creates this directory. The ancestors' results are ignored; only the final
     * creation decides the return value. For /a/b/c with only /a present, /a/b is created, then
     * /a/b/c.
     */
    public static boolean createDirectory(String path) {
        String parent = PathUtils2.getParentPath(path);
        if (!pathExists(parent) && !"/".equals(parent)) {
            createDirectory(parent);
        }
        return tryCreateDocument(path, true);
    }

    /**
     * Moves through DocumentsContract.moveDocument, which needs URIs for the source, its parent
     * and the target's parent. Only the parent of 'to' is used. A missing URI, a null return or an
     * exception gives false.
     */
    private static boolean moveAcrossParents(String from, String to) {
        if (moveDocumentMethod == null) {
            return false;
        }
        Uri fromUri = getUriForPath(from);
        if (fromUri == null) {
            return false;
        }
        Uri fromParentUri = getUriForPath(PathUtils2.getParentPath(from));
        Uri toParentUri = getUriForPath(PathUtils2.getParentPath(to));
        if (fromParentUri == null || toParentUri == null) {
            return false;
        }
        try {
            if (moveDocumentMethod.invoke(null, new Object[]{FooApp.context.getContentResolver(), fromUri, fromParentUri, toParentUri}) != null) {
                return true;
            }
            return false;
        } catch (Exception e2) {
            return false;
        }
    }

    /**
     * Copies the local java.io.File at path into the document at the same path. It first checks
     * document API support and that the path needs the document route, then makes sure the parent
     * exists as a document, then streams the data. openOutputStream opens in 'rwt', so existing
     * content is replaced.
     */
    public static boolean copyToDocument(String path) {
        if (!AndroidVersion.isDocumentApiSupported() || !PathUtils2.isDocumentPath(path)) {
            return false;
        }
        File f = new File(path);
        if (!f.exists()) {
            return false;
        }
        String parent = PathUtils2.getParentPath(path);
        if (!pathExists(parent)) {
            createDirectory(parent);
        }
        // 128 KiB copy buffer. A null stream from openOutputStream fails on the first write, which
        // is caught and returns false.
        byte[] buf = new byte[131072];
        FileInputStream fin = null;
        OutputStream os = null;
        try {
            fin = new FileInputStream(f);
            os = openOutputStream(path, false);
            while (true) {
                int readLen = fin.read(buf);
                if (readLen == -1) {
                    break;
                }
                os.write(buf, 0, readLen);
            }
            os.flush();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            StreamUtils.closeQuietly(fin);
            StreamUtils.closeQuietly(os);
        }
    }

    /**
     * Reverse of copyToDocument. It reads the document at path through the resolver and writes it
     * to the java.io.File at the same path, creating local parent directories with mkdirs when
     * they are missing.
     */
    public static boolean copyFromDocument(String path) {
        if (!AndroidVersion.isDocumentApiSupported() || !PathUtils2.isDocumentPath(path)) {
            return false;
        }
        File f = new File(path);
        if (!pathExists(path)) {
            return false;
        }
        String parent = PathUtils2.getParentPath(path);
        File parentFile = new File(parent);
        if (!parentFile.exists()) {
            parentFile.mkdirs();
        }
        // A null stream from openInputStream fails on the first read, which is caught and returns
        // false.
        byte[] buf = new byte[131072];
        InputStream is = null;
        FileOutputStream os = null;
        try {
            is = openInputStream(path, 0);
            os = new FileOutputStream(f);
            while (true) {
                int readLen = is.read(buf);
                if (readLen == -1) {
                    break;
                }
                os.write(buf, 0, readLen);
            }
            os.flush();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            StreamUtils.closeQuietly(is);
            StreamUtils.closeQuietly(os);
        }
    }

    /**
     * Releases the picker task while one is in flight. activeTask is null otherwise, and the call
     * does nothing.
     */
    public static void cancelActiveTask() {
        if (activeTask != null) {
            activeTask.release();
        }
    }

    /**
     * Renames the document in place through the reflective renameDocument. A non-null returned URI
     * counts as success. Any exception, including one caused by a handle that was never resolved,
     * gives false.
     */
    public static boolean renameDocumentUri(Uri uri, String newName) {
        try {
            if (renameDocumentMethod.invoke(null, new Object[]{FooApp.context.getContentResolver(), uri, newName}) != null) {
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Parent paths are compared ignoring case. A different parent goes to moveAcrossParents; the
     * same parent leads to a rename using the last component of newPath. For example, /x/a.txt to
     * /x/b.txt renames the document to b.txt.
     */
    public static boolean renamePath(String path, String newPath) {
        if (!PathUtils2.getParentPath(path).equalsIgnoreCase(PathUtils2.getParentPath(newPath))) {
            return moveAcrossParents(path, newPath);
        }
        Uri uri = getUriForPath(path);
        if (uri == null) {
            return false;
        }
        return renameDocumentUri(uri, PathUtils2.getName(newPath));
    }

    /**
     * Runs the /sdcard resolution on a started BaseTask, because resolving may open the picker.
     * The callback receives true when a URI was obtained and false otherwise.
     */
    public static void checkSdcardAccess(DataCallback callback) {
        if (callback == null) {
            return;
        }

        new BaseTask(null) {
            @Override
            protected boolean task() {
                Uri uri = getUriForPath("/sdcard");
                if (uri != null) {
                    callback.onData(null, true);
                } else {
                    callback.onData(null, false);
                }
                return true;
            }
        }.start();
    }

    /**
     * Drops the persisted grant, then clears the whole cache rather than one entry, so the next
     * lookup rebuilds it from the resolver. A failure is logged and leaves the cache as it was.
     */
    public static void releaseUriPermission(Uri uri) {
        if (uri != null) {
            try {
                FooApp.context.getContentResolver().releasePersistableUriPermission(uri, 3);
                persistedEntries.clear();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rebuilds volumeEntries from StorageManager.getVolumeList, called reflectively. Only volumes
     * in the state 'mounted' or 'mounted_ro' are kept. The mount directory comes from getPathFile,
     * or from getDirectory when that returns null. The label is the user label, or the last path
     * component when there is none. An exception stops the scan but keeps the entries added so
     * far.
     */
    public synchronized static void updateStorageVolumes() {
        try {
            ReflectUtil rUti;
            volumeEntries.clear();
            StorageManager sm = (StorageManager) FooApp.context.getSystemService("storage");
            if (sm == null) {
                return;
            }
            ReflectUtil rUti2 = ReflectUtil.wrap(sm);

            for (Object o : (Object[]) rUti2.invoke("getVolumeList", null, null)) {
                rUti = ReflectUtil.wrap(o);
                if (!"mounted".equals(rUti.invoke("getState", null, null))) {
                    if (!"mounted_ro".equals(rUti.invoke("getState", null, null))) {
                        continue;
                    }
                }
                File pathFile = (File) rUti.invoke("getPathFile", null, null);
                if (pathFile == null) {
                    pathFile = (File) rUti.invoke("getDirectory", null, null);
                }
                String volumeId = (String) rUti.invoke("getUuid", null, null);
                // The primary emulated volume is given the id 'primary', which is the prefix its
                // document ids carry on the external storage provider.
                if (((Boolean) rUti.invoke("isPrimary", null, null)).booleanValue() && ((Boolean) rUti.invoke("isEmulated", null, null)).booleanValue()) {
                    volumeId = "primary";
                }
                String desc = (String) rUti.invoke("getUserLabel", null, null);
                // A volume with no uuid falls back to an id saved earlier through setFvUuid for
                // its path. Without a saved id it is left out of the list.
                if (volumeId == null) {
                    volumeId = AppSettings2.getInstance().getFvUuid(pathFile.getAbsolutePath());
                }
                if (volumeId != null) {
                    VolumeEntry entry = new VolumeEntry();
                    entry.path = pathFile.getAbsolutePath();
                    entry.volumeId = volumeId;
                    entry.label = desc == null ? PathUtils2.getName(entry.path) : desc;
                    volumeEntries.add(entry);
                }
                LogUtil.logError("DocumentRWUtil", "updateStorageIds " + pathFile + ", " + volumeId + ", " + desc);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests a grant for path through DocTreePermissionTask, unless isAuthorizedPath already
     * reports one. Any earlier in-flight task is released first, and the new task is published in
     * activeTask. When the doc-tree button is hidden, the switch listener is registered, so
     * returning to the main view can cancel a task still at result code 0. Returns false for a
     * null uri, a rejected result, a tree id without ':' or any exception.
     */
    public static boolean authorizePath(String path, Uri uri, boolean showDocTreeBtn, boolean storageOn) {
        if (uri == null) {
            return false;
        }

        try {
            if (isAuthorizedPath(path)) {
                return true;
            }
            DocTreePermissionTask task = new DocTreePermissionTask();
            if (activeTask != null) {
                activeTask.release();
            }
            activeTask = task;
            task.setUseDocTree(false);
            task.setRestorePlugin(storageOn);
            task.setDocUri(uri);
            task.setUseDocTree(showDocTreeBtn);
            if (!showDocTreeBtn) {
                if (switchListener == null) {
                    initSwitchListener();
                }
                FooApp.WebWidgetHelper.registerHandler(switchListener);
            }
            if (FooApp.isFloatingWindow) {
                FooApp.WebWidgetHelper.setAnimated(true, true);
            }
            task.begin();
            activeTask = null;
            // A result code of 4 with a URI is needed. A URI already in the cache returns true at
            // once; otherwise it is parsed, cached, and made persistent.
            if (task.resultUri == null || task.resultCode != 4) {
                return false;
            }
            LogUtil.logError("DocumentRWUtil", "authorizePath " + task.resultUri);
            VolumeEntry pefEntry = new VolumeEntry();
            pefEntry.uri = task.resultUri;
            if (hasPersistedUri(pefEntry.uri)) {
                return true;
            }
            String docId = (String) getTreeDocumentIdMethod.invoke(null, new Object[]{pefEntry.uri});
            int splitIndex = docId.indexOf(':');
            LogUtil.logError("DocumentRWUtil", "###### doc_id " + docId + ", " + splitIndex);
            if (splitIndex <= 0) {
                return false;
            }
            pefEntry.volumeId = docId.substring(0, splitIndex);
            pefEntry.path = docId.substring(splitIndex + 1);
            persistedEntries.add(pefEntry);
            ReflectUtil rUti = ReflectUtil.wrap(FooApp.context.getContentResolver());
            Class[] paramTypes = new Class[2];
            paramTypes[0] = Uri.class;
            paramTypes[1] = Integer.TYPE;
            Object[] args = new Object[2];
            args[0] = pefEntry.uri;
            args[1] = Integer.valueOf(3);
            rUti.invoke("takePersistableUriPermission", paramTypes, args);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reverse of URI building. It splits at the last ':', undoes the zero-width-space spelling of
     * 'Android/' on API 33 and later, and prefixes the mount path of the volume whose id matches
     * exactly, case sensitive. For example, 'primary:DCIM/a.jpg' with primary at
     * /storage/emulated/0 gives /storage/emulated/0/DCIM/a.jpg. Returns null when there is no ':'
     * or the volume is unknown, and an empty string for an id ending in ':'.
     */
    private static String documentIdToPath(String docId) {
        if (docId == null) {
            return null;
        }
        if (volumeEntries.size() == 0) {
            updateStorageVolumes();
        }
        int splitIndex = docId.lastIndexOf(":");
        if (splitIndex < 0) {
            return null;
        }
        if (splitIndex == docId.length() - 1) {
            return "";
        }
        String volumeId = docId.substring(0, splitIndex);
        String content = docId.substring(splitIndex + 1);
        if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.TIRAMISU && content.contains("A\u200bndroid/")) {
            content = content.replace("A\u200bndroid/", "Android/");
        }
        Iterator it = volumeEntries.iterator();
        while (it.hasNext()) {
            VolumeEntry entry = (VolumeEntry) it.next();
            if (entry.volumeId.equals(volumeId)) {
                return entry.path + "/" + content;
            }
        }
        return null;
    }

    public static boolean tryCreateDocument(String from, boolean isDir) {
        return createDocumentUri(from, isDir) != null;
    }

    static Uri createDocumentUri(String path, boolean isDir) {
        Uri uri = getUriForPath(PathUtils2.getParentPath(path));
        if (uri == null) {
            return null;
        }
        String name = PathUtils2.getName(path);
        String type;
        if (isDir) {
            type = "vnd.android.document/directory";
        } else {
            type = FileTypes.getMimeType(name);
        }
        if (type.equals("*/*")) {
            type = "application/octet-stream";
        }
        try {
            return (Uri) createDocumentMethod.invoke(null, new Object[]{FooApp.context.getContentResolver(), uri, type, name});
        } catch (Exception e2) {
            e2.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the boolean result of deleteDocument. Any exception gives false.
     */
    public static boolean deleteDocumentUri(Uri uri) {
        try {
            return ((Boolean) deleteDocumentMethod.invoke(null, new Object[]{FooApp.context.getContentResolver(), uri})).booleanValue();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns false when the path resolves to no URI; otherwise the result of deleteDocumentUri.
     */
    public static boolean deleteDocumentByPath(String from, boolean isDir) {
        Uri uri = getUriForPath(from);
        if (uri == null) {
            return false;
        }
        return deleteDocumentUri(uri);
    }

    /**
     * A document exists when a query for its document_id returns at least one row. Exceptions are
     * caught and give false. Other Throwables close the cursor and then propagate.
     */
    public static boolean documentExists(Uri uri) {
        Cursor cursor = null;
        ContentResolver resolver = FooApp.context.getContentResolver();
        int count;
        try {
            cursor = resolver.query(uri, new String[]{"document_id"}, null, null, null);
            count = cursor.getCount();
            boolean exists = count > 0;
            try {
                cursor.close();
            } catch (Exception e) {
            }
            return exists;
        } catch (Exception e2) {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e3) {
                }
            }
            return false;
        } catch (Throwable t) {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e4) {
                }
            }
            throw t;
        }
    }

    /**
     * Resolving the path may open the picker before existence is checked. Any exception gives
     * false.
     */
    public static boolean pathExists(String path) {
        try {
            return documentExists(getUriForPath(path));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns a fixed tree URI for the primary volume's Android/data folder on the external
     * storage documents provider. path only gates null. A separate literal is used from API 33
     * (TIRAMISU) on.
     */
    public static Uri getAndroidDataTreeUri(String path) {
        if (path == null) {
            return null;
        }
        if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.TIRAMISU) {
            return Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AA%E2%80%8Bndroid%2Fdata/document/primary%3AA%E2%80%8Bndroid%2Fdata");
        }
        return Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata/document/primary%3AAndroid%2Fdata");
    }

    /**
     * childPath is inserted into both the tree part and the document part as it is, with no URI
     * encoding. For example, childPath 'pkg' names the folder Android/data/pkg. Null gives null.
     */
    public static Uri getAndroidDataSubTreeUri(String childPath) {
        if (childPath == null) {
            return null;
        }
        if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.TIRAMISU) {
            return Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AA%E2%80%8Bndroid%2Fdata%2F" + childPath + "/document/primary%3AA%E2%80%8Bndroid%2Fdata%2F" + childPath);
        }
        return Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata%2F" + childPath + "/document/primary%3AAndroid%2Fdata%2F" + childPath);
    }

    /**
     * Same pattern as getAndroidDataTreeUri, for the primary volume's Android/obb folder. path
     * only gates null.
     */
    public static Uri getObbTreeUri(String path) {
        if (path == null) {
            return null;
        }
        if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.TIRAMISU) {
            return Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AA%E2%80%8Bndroid%2Fobb/document/primary%3AA%E2%80%8Bndroid%2Fobb");
        }
        return Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fobb/document/primary%3AAndroid%2Fobb");
    }

    /**
     * Same pattern as getAndroidDataSubTreeUri, under Android/obb. childPath is inserted without
     * encoding.
     */
    public static Uri getObbSubTreeUri(String childPath) {
        if (childPath == null) {
            return null;
        }
        if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.TIRAMISU) {
            return Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AA%E2%80%8Bndroid%2Fobb%2F" + childPath + "/document/primary%3AA%E2%80%8Bndroid%2Fobb%2F" + childPath);
        }
        return Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fobb%2F" + childPath + "/document/primary%3AAndroid%2Fobb%2F" + childPath);
    }

    /**
     * Opens the resolved document in 'rw' mode. Returns null when no URI resolves or the provider
     * throws FileNotFoundException.
     */
    public static AssetFileDescriptor openAssetFileDescriptor(String path) {
        Uri uri = getUriForPath(path);
        if (uri == null) {
            return null;
        }
        ContentResolver cr = FooApp.context.getContentResolver();
        try {
            return cr.openAssetFileDescriptor(uri, "rw");
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    /**
     * Returns the plain FileDescriptor taken from the opened AssetFileDescriptor. Returns null
     * when no URI comes back or opening throws FileNotFoundException.
     */
    public static FileDescriptor getContentFileDescriptor(String path) {
        Uri uri;
        // If the file is missing (for restricted paths, as reported by the provider), a new
        // document is created. Otherwise the existing one is resolved. Either way it is opened "rw".
        if (PathUtils2.needsDocumentAccess(path) ? !pathExists(path) : !new File(path).exists()) {
            uri = createDocumentUri(path, false);
        } else {
            uri = getUriForPath(path);
        }
        if (uri == null) {
            return null;
        }
        try {
            AssetFileDescriptor fd = FooApp.context.getContentResolver().openAssetFileDescriptor(uri, "rw");
            LogUtil.logError("EEE", "getContentFD");
            return fd.getFileDescriptor();
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    /**
     * Opens the document for reading. A non-zero skip wraps the stream in DataInputStream and
     * calls skip on it once. Returns null when no URI resolves or on any exception.
     */
    public static InputStream openInputStream(String path, long skip) {
        Uri uri = getUriForPath(path);
        if (uri == null) {
            return null;
        }
        ContentResolver cr = FooApp.context.getContentResolver();
        try {
            InputStream inputStream = cr.openInputStream(uri);
            if (skip != 0) {
                InputStream dataStream = new DataInputStream(inputStream);
                dataStream.skip(skip);
                return dataStream;
            }
            return inputStream;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Resolving the path first makes sure a tree grant is in place before any creation. A missing
     * document is created as a file under its parent, and the stream opens on the new URI.
     * Existence is checked through the provider for document-access paths and through java.io.File
     * for others.
     */
    public static OutputStream openOutputStream(String to, boolean append) {
        Uri uri = getUriForPath(to);
        if (uri == null) {
            return null;
        }
        boolean docExists = new File(to).exists();
        if (PathUtils2.needsDocumentAccess(to) ? !documentExists(uri) : !docExists) {
            uri = createDocumentUri(to, false);
        }
        if (uri == null) {
            return null;
        }

        ContentResolver cr = FooApp.context.getContentResolver();
        try {
            // "wa" appends. Otherwise the stream opens in "rwt", truncating existing content.
            OutputStream os = cr.openOutputStream(uri, append ? "wa" : "rwt");
            LogUtil.logError("EEE", "stream type: " + os);
            return os;
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    /**
     * Builds one FileItem2 per persisted grant, with its path from getPathOfEntry and the tree URI
     * stored as extra 'uri'. The items are sorted with NaturalComparator; if sorting fails, they
     * stay in cache order.
     */
    public static List getAllPermissionItems() {
        List list = new ArrayList();
        Iterator it = getPersistedEntries().iterator();
        while (it.hasNext()) {
            VolumeEntry entry = (VolumeEntry) it.next();
            FileItem2 item = FileItem2.create(getPathOfEntry(entry));
            item.putExtra("uri", entry.uri);
            list.add(item);
        }
        try {
            Collections.sort(list, new NaturalComparator(true));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Returns the live cache list itself, after filling it if it is empty. Changes the caller
     * makes to the list affect later lookups.
     */
    public static List getPersistedEntries() {
        loadPersistedEntries();
        return persistedEntries;
    }

    /**
     * Reads the provider's last_modified column for the resolved document. Returns 0 for a null
     * path, a missing or null value, or a failed query.
     */
    public static long getLastModified(String path) {
        if (path == null) {
            return 0;
        }
        Uri uri = getUriForPath(path);
        Cursor c = null;
        ContentResolver cr = FooApp.context.getContentResolver();
        try {
            c = cr.query(uri, new String[]{"last_modified"}, null, null, null);
            if (c.moveToFirst() && !c.isNull(0)) {
                long lastModified = c.getLong(0);
                if (c != null) {
                    c.close();
                }
                return lastModified;
            }
            if (c != null) {
                c.close();
            }
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Reads the provider's _size column for the resolved document. Returns 0 for a null path, an
     * unresolved URI, a missing or null value, or a failed query.
     */
    public static long getFileSize(String path) {
        if (path == null) {
            return 0;
        }
        Uri uri = getUriForPath(path);
        if (uri == null) {
            return 0;
        }
        Cursor cursor = null;
        ContentResolver cr = FooApp.context.getContentResolver();
        try {
            cursor = cr.query(uri, new String[]{"_size"}, null, null, null);
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                long size = cursor.getLong(0);
                if (cursor != null) {
                    cursor.close();
                }
                return size;
            }
            if (cursor != null) {
                cursor.close();
            }
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Turns a grant's tree URI back into a file-system path through its tree document id and
     * documentIdToPath. Returns null for a null entry, an id that fails the separator check, or
     * any exception.
     */
    public static String getPathOfEntry(VolumeEntry entry) {
        if (entry == null) {
            return null;
        }
        try {
            String docId = (String) getTreeDocumentIdMethod.invoke(null, new Object[]{entry.uri});
            if (docId.indexOf(58) <= 0) {
                return null;
            }
            return documentIdToPath(docId);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Prefers the document URI opened in 'rw' mode. With no URI, or when the provider throws
     * FileNotFoundException, it falls back to ParcelFileDescriptor.open on the path with fixed
     * mode flags, and returns null if that fails too.
     */
    public static ParcelFileDescriptor openParcelFileDescriptor(String path) {
        Uri uri = getUriForPath(path);
        if (uri == null) {
            try {
                return ParcelFileDescriptor.open(new File(path), 268435456);
            } catch (Exception e) {
                return null;
            }
        }
        ContentResolver cr = FooApp.context.getContentResolver();
        try {
            return cr.openFileDescriptor(uri, "rw");
        } catch (FileNotFoundException e2) {
            try {
                return ParcelFileDescriptor.open(new File(path), 268435456);
            } catch (Exception e1) {
                return null;
            }
        }
    }

}

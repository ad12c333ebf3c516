/*
 * Keeps the process-wide list of scanned media folders and stores it as a BinaryBundle file at
 * scanPath. The singleton loads the file in its constructor; when the file cannot be loaded or has
 * no cfg entry, it seeds the list with the picture root and saves that. addFolder, and
 * removeFolder with autoSave, write the whole list back, and persist saves after callers change
 * the list returned by getFolders directly.
 */
package mediascan;

import app.item.FileItem2;
import app.item.PictureFile;
import app.util2.BinaryBundle;
import app.util2.FileUtils;
import app.util2.PathUtils2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FolderRegistry {
    private static FolderRegistry instance;
    /**
     * Set only after a successful parse of the file; both seeding paths return before it, so a
     * later load() call runs again.
     */
    private boolean loaded = false;
    private List folders = new ArrayList();
    public static final String scanPath = PathUtils2.getAppDir() + "/data/mediaScan";

    private FolderRegistry() {
        load();
    }

    private MediaFolder findByPath(String path) {
        if (path == null) return null;
        for (MediaFolder folder : (List<MediaFolder>) folders) {
            if (folder.getIdentifier().equals(path)) return folder;
        }
        return null;
    }

    public static FolderRegistry getInstance() {
        if (instance == null) {
            instance = new FolderRegistry();
        }
        return instance;
    }

    private void save() {
        try {
            // An empty list deletes the file instead of writing an empty bundle, so the next load
            // starts without a file.
            if (folders == null || folders.size() == 0) {
                new File(scanPath).delete();
                return;
            }

            BinaryBundle bundle = new BinaryBundle();
            BinaryBundle[] fs = new BinaryBundle[folders.size()];
            for (int i = 0; i < folders.size(); i++) {
                MediaFolder folder = (MediaFolder) folders.get(i);
                fs[i] = new BinaryBundle();
                fs[i].putString("path", folder.getIdentifier());
                fs[i].putBoolean("subfolders", folder.isSubfolders());
            }
            bundle.putObjectArray("cfg", fs);
            byte[] byteBuf = bundle.toBytes();
            FileUtils.writeBytes(new File(scanPath), byteBuf);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void addFolder(String path, boolean subfolders) {
        path = PathUtils2.normalizePath(path);

        // The path is normalized before lookup; an existing entry keeps its original subfolders
        // flag, and the file is saved either way.
        MediaFolder folder = findByPath(path);
        MediaFolder mf = folder != null ? folder : new MediaFolder(path, subfolders);
        if (folder == null) folders.add(mf);
        save();
    }

    public List copyWithFilter(String filter) {
        List result = new ArrayList();
        for (MediaFolder folder : (List<MediaFolder>) folders) {
            // Each copy carries the filter, which MediaFolder.getPath2 places before the
            // identifier.
            result.add(new MediaFolder(folder.getIdentifier(), folder.isSubfolders(), filter));
        }
        return result;
    }

    public void removeFolder(String path, boolean autoSave) {
        for (MediaFolder folder : (List<MediaFolder>) folders) {
            if (folder.getIdentifier().equals(path) && !folder.getIdentifier().equals("pic://")) {
                folders.remove(folder);
                break;
            }
        }
        if (autoSave) {
            save();
        }
    }

    public List getFolders() {
        // Returns the live list, not a copy; callers that change it must call persist to store the
        // change.
        return folders;
    }

    public MediaFolder getFolder(String id) {
        for (MediaFolder folder : (List<MediaFolder>) folders) {
            if (folder.getIdentifier().equals(id)) return folder;
        }
        return null;
    }

    public void load() {
        if (loaded) return;
        synchronized (folders) {
            try {
                // The list is cleared first so a repeated load does not duplicate entries.
                folders.clear();
                FileUtils.getOrCreateDirectory(PathUtils2.getAppDir() + "/data");

                FileItem2 cfgFile = FileItem2.create(scanPath);
                if (!cfgFile.loadFromCache()) {
                    addFolder(PictureFile.createPicRoot().toUrl(), false);
                    return;
                }

                BinaryBundle root = BinaryBundle.parse(FileUtils.readStreamBytes(cfgFile.openInputStream3(null)));

                BinaryBundle[] fs = (BinaryBundle[]) root.get("cfg", null);
                if (fs == null) {
                    addFolder(PictureFile.createPicRoot().toUrl(), false);
                    return;
                }

                for (int i = 0; i < fs.length; i++) {
                    // Each entry falls back to an empty path and false when its fields are
                    // missing.
                    MediaFolder f = new MediaFolder(PathUtils2.normalizePath((String) fs[i].get("path", "")),
                            (boolean) fs[i].get("subfolders", false));
                    folders.add(f);
                }
                loaded = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void persist() {
        save();
    }

}

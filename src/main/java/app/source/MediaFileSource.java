/*
 * Builds the WHERE clause and its arguments for a MediaStore query over files. The query can be
 * limited to a folder prefix and to name fragments, and, unless showAllTypes is set, to non-media
 * files. The item's own identity members return null, 0 or false, and createItem turns each row
 * found into a local file item.
 */
package app.source;

import android.database.DatabaseUtils;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.InputStream;
import java.io.OutputStream;

import app.item.DeleteCallback;
import app.item.FileItem2;
import app.media.MediaStoreFile;
import app.util2.PathUtils2;
import app.util2.TypedMap;

public class MediaFileSource extends MediaStoreFile {
    /**
     * True by default, which leaves the media type condition out of buildSelection.
     */
    private boolean showAllTypes = true;
    private String dirPath = null;



    @Override
    public String getExtraData() {
        return null;
    }

    @Override
    public String getIdentifier() {
        return null;
    }

    @Override
    public String getTitle2() {
        return null;
    }

    @Override
    public String getPath2() {
        return null;
    }

    @Override
    public long getTimestamp() {
        return 0;
    }

    @Override
    public String toUrl() {
        return null;
    }

    @Override
    public InputStream openInputStream3(TypedMap params) {
        return null;
    }

    @Override
    public OutputStream openOutputStream2(TypedMap params) {
        return null;
    }

    @Override
    public long getModifiedTime() {
        return 0;
    }

    @Override
    public void setTitle(String title) {
    }

    public boolean isSupported() {
        return true;
    }

    public boolean isDirectory2() {
        return false;
    }

    public String getLocation() {
        return "media_file://";
    }

    public long getLastModified() {
        return 0;
    }

    public long getSize() {
        return 0;
    }

    public void setLastModified(long lastModified) {
    }

    public boolean isFlagged() {
        return false;
    }

    public boolean loadMetadata() {
        return false;
    }

    public boolean reload() {
        return false;
    }

    public boolean loadDir() {
        return false;
    }

    public boolean rename(String newName) {
        return false;
    }

    public boolean loadFromCache() {
        return false;
    }

    /**
     * Only the path is used: id, name, size and time are dropped, and LocalFile.fromPath builds
     * the item.
     */
    protected FileItem2 createItem(long id, String name, long size, long lastModifyTime, String path) {
        return LocalFile.fromPath(path);
    }

    /**
     * Adds one pair of like placeholders per name, joined by or; for example names {"a", "b"} give
     * (title like ? or _display_name like ? or title like ? or _display_name like ?). Null or
     * empty input gives an empty string.
     */
    protected String buildNameSelection(String[] names) {
        if (names == null || names.length <= 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder("(");
        for (int i = 0; i < names.length; i++) {
            if (i > 0) {
                sb.append(" or ");
            }
            sb.append(MediaStore.MediaColumns.TITLE);
            sb.append(" like ?");
            sb.append(" or ");
            sb.append(MediaStore.MediaColumns.DISPLAY_NAME);
            sb.append(" like ?");
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * The arguments must match buildNameSelection's placeholders in order; {"a", "b"} gives
     * {"%a%", "%a%", "%b%", "%b%"}, which matches each fragment anywhere in the title or display
     * name. Null input gives null, and an empty array gives an empty array.
     */
    protected String[] buildNameArgs(String[] names) {
        if (names == null) {
            return null;
        }
        // two arguments per name: title and display name
        String[] selectArgs = new String[(names.length * 2)];
        for (int i = 0; i < names.length; i++) {
            selectArgs[i * 2] = "%" + names[i] + "%";
            selectArgs[(i * 2) + 1] = "%" + names[i] + "%";
        }
        return selectArgs;
    }

    /**
     * Joins the non-empty parts with and, in the order folder, names, media type; with none of
     * them it returns an empty string. The folder is escaped with sqlEscapeString and matched as a
     * prefix of _data, so a folder /sdcard/DCIM yields _data like '/sdcard/DCIM%' if normalizePath
     * leaves it unchanged. The name placeholders carry no values here, so their arguments must
     * come from buildNameArgs.
     */
    protected String buildSelection(String[] names) {
        StringBuilder sb = new StringBuilder();
        boolean addAnd = false;
        if (!TextUtils.isEmpty(this.dirPath)) {
            sb.append("_data");
            sb.append(" like ");
            sb.append(DatabaseUtils.sqlEscapeString(PathUtils2.normalizePath(this.dirPath) + "%"));
            addAnd = true;
        }
        if (names != null && names.length > 0) {
            if (addAnd) {
                sb.append(" and ");
            }
            sb.append(buildNameSelection(names));
            addAnd = true;
        }
        if (!this.showAllTypes) {
            if (addAnd) {
                sb.append(" and ");
            }
            // media type 0: files that are not media
            sb.append(MediaStore.Files.FileColumns.MEDIA_TYPE);
            sb.append(" = ");
            sb.append(0);
        }
        return sb.toString();
    }

    public void setShowAllTypes(boolean showAll) {
        this.showAllTypes = showAll;
    }

    public boolean delete3(DeleteCallback callback) {
        return false;
    }
}

/*
 * Wraps a local path as a file item; its directory check can be forced to true, and its link
 * existence comes from loadFromCache.
 */
package app.source;

import app.item.ExtraItem;
import app.item.RemoteException2;
import app.util2.PathUtils2;

public class LocalFileItem extends LocalFile implements ExtraItem.LinkChecker {
    boolean overrideExists = false;

    private LocalFileItem(String path) {
        super(path);
    }

    /**
     * Returns null for any path that PathUtils2 does not accept as local; the private constructor
     * makes this the only way to create one.
     */
    public static LocalFileItem fromPath2(String path) {
        if (!PathUtils2.isLocalPath(path)) {
            return null;
        }
        return new LocalFileItem(path);
    }

    @Override
    public boolean isDirectory2() {
        if (this.overrideExists) {
            return true;
        }
        return super.isDirectory2();
    }

    @Override
    public boolean isLinkedFileExists() {
        try {
            return loadFromCache();
        } catch (Exception e) {
            // a failed lookup counts as existing
            return true;
        }
    }

    public void setOverrideExists(boolean exists) {
        this.overrideExists = exists;
    }
}

/*
 * Represents a network-disk account, built either from a key string or from a ShortcutGroupCache
 * group. Listing any instance returns one account item per cached group, each built from its group
 * with a null key. The title prefers the group name, while location, identifier and URL all return
 * the key. Every mutating or loading method returns false or does nothing.
 */
package app.item;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import app.config.ShortcutGroupCache;
import app.sort.ChildItem;
import app.util2.TypedMap;
import file.filter.FileFilter;

public class NetdiskAccountFile extends FileItem2 implements ChildItem {
    String accountKey;
    ShortcutGroupCache.Group account;

    public NetdiskAccountFile(String accountKey) {
        this.accountKey = accountKey;
    }

    public NetdiskAccountFile(ShortcutGroupCache.Group account) {
        this.account = account;
    }

    @Override
    public String getPath2() {
        return null;
    }

    @Override
    public boolean isDirectory2() {
        return false;
    }

    @Override
    public boolean isFlagged() {
        return false;
    }

    @Override
    public long getSize() {
        return 0;
    }

    @Override
    public boolean loadDir() {
        return false;
    }

    @Override
    public boolean reload() {
        return false;
    }

    @Override
    public boolean rename(String target) {
        return false;
    }

    @Override
    public void setLastModified(long newLastModified) {

    }

    @Override
    public void setTitle(String title) {

    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || !(o instanceof NetdiskAccountFile))
            return false;
        // Equality compares the group names when both sides have a group, else the keys.
        NetdiskAccountFile other = (NetdiskAccountFile) o;
        if (account == null || other.account == null)
            return account == other.account && Objects.equals(accountKey, other.accountKey);
        return account.name.equals(other.account.name);
    }

    @Override
    public long getChildId() {
        // String concatenation turns a null key or name into "null": key "a" with no group hashes
        // "anull".
        return (accountKey + (account != null ? account.name : null)).hashCode();
    }

    @Override
    public long getLastModified() {
        return 0;
    }

    @Override
    public String getText() {
        return getTitle2();
    }

    @Override
    public String getTitle() {
        return getTitle2();
    }

    @Override
    public boolean loadMetadata() {
        return false;
    }

    @Override
    public List list(FileFilter filter, TypedMap task) {
        List<FileItem2> list = new ArrayList<>();

        // The filter and task are not used. Each cached group becomes one account item.
        for (ShortcutGroupCache.Group g : (List<ShortcutGroupCache.Group>) ShortcutGroupCache.getGroups()) {
            list.add(new NetdiskAccountFile(g));
        }

        return list;
    }

    @Override
    public boolean delete3(DeleteCallback callback) {
        return false;
    }

    @Override
    public boolean loadFromCache() {
        return false;
    }

    @Override
    public String getIdentifier() {
        // Items built from a group have no key, so their identifier, URL and location are null.
        return getLocation();
    }

    @Override
    public long getTimestamp() {
        return 0;
    }

    @Override
    public String toUrl() {
        return getLocation();
    }

    @Override
    public InputStream openInputStream3(TypedMap task) {
        return null;
    }

    @Override
    public long getModifiedTime() {
        return 0;
    }

    @Override
    public String getExtraData() {
        return null;
    }

    @Override
    public String getTitle2() {
        // Falls back to the key when no group is held.
        return account != null ? account.name : accountKey;
    }

    @Override
    public OutputStream openOutputStream2(TypedMap task) {
        return null;
    }

    @Override
    public String getLocation() {
        return accountKey;
    }

}

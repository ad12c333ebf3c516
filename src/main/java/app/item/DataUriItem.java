/*
 * Wraps a data URI string as a read-only file item. The constructor splits the text once into
 * media type, encoding and payload, and turns the payload into bytes. Size, input stream and
 * display title then read those parsed fields. The URI itself serves as URL, identifier and
 * location. Writing, renaming, deleting, listing and metadata calls return false, null or zero, or
 * do nothing.
 */
package app.item;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import app.sort.ChildItem;
import app.util2.AndroidUtils;
import app.util2.TypedMap;
import file.filter.FileFilter;

public class DataUriItem extends FileItem2 implements ChildItem {

    /**
     * The header text between the semicolon and the comma. It may be a parameter such as
     * "charset=utf-8" rather than an encoding name.
     */
    String encoding;

    String mimeType;
    /**
     * The payload as bytes. It stays null unless the header has a semicolon followed by at least
     * one more character.
     */
    byte[] bytes;

    String data;
    String uri;

    // Parses a "data:<mime>;<encoding>,<data>" URI.
    public DataUriItem(String uri) {
        this.uri = uri;
        // Drops the first five characters, the "data:" scheme, so a string shorter than five
        // characters throws here.
        String s = uri.substring(5);
        int k = s.indexOf(",");
        // A missing comma (-1) or a comma at index 0 leaves every parsed field null.
        if (k > 0) {
            data = s.substring(k + 1);

            String d = s.substring(0, k);
            int semicolon = d.indexOf(";");
            // The header and s share a prefix, so indices found in d can be used on s.
            if (semicolon >= 0) {
                mimeType = d.substring(0, semicolon);
                if (semicolon + 1 < k) {
                    // For "data:text/plain;charset=utf-8,hi", s is "text/plain;charset=utf-8,hi",
                    // the semicolon is at 10 and the comma at 24, so encoding is "charset=utf-8".
                    // Because that is not "base64", bytes become the UTF-8 encoding of "hi".
                    encoding = s.substring(semicolon + 1, k);
                    if (encoding.equalsIgnoreCase("base64")) {
                        // Base64 input that cannot be decoded is not caught here, so the
                        // constructor fails.
                        bytes = Base64.decode(data, Base64.DEFAULT);
                    } else {
                        try {
                            bytes = data.getBytes("UTF-8");
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
        }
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
    public boolean reload() {
        return false;
    }

    @Override
    public long getSize() {
        try {
            // Zero whenever the constructor produced no bytes.
            return bytes == null ? 0 : bytes.length;
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public boolean rename(String newName) {
        return false;
    }

    @Override
    public long getModifiedTime() {
        return 0;
    }

    @Override
    public boolean loadDir() {
        return false;
    }

    @Override
    public long getChildId() {
        return 0;
    }

    @Override
    public long getTimestamp() {
        return 0;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public boolean loadFromCache() {
        return false;
    }

    @Override
    public boolean delete3(DeleteCallback deleteCallback) {
        return false;
    }

    @Override
    public void setTitle(String name) {
    }

    @Override
    public List list(FileFilter filter, TypedMap params) {
        return null;
    }

    @Override
    public String getText() {
        return null;
    }

    @Override
    public long getLastModified() {
        return 0;
    }

    @Override
    public void setLastModified(long modTime) {
    }

    @Override
    public String getExtraData() {
        return null;
    }

    @Override
    public boolean loadMetadata() {
        return false;
    }

    @Override
    public String toUrl() {
        return uri;
    }

    @Override
    public InputStream openInputStream3(TypedMap params) {
        // Streams the bytes decoded by the constructor; each call starts a new stream at offset
        // zero.
        return new ByteArrayInputStream(bytes);
    }

    @Override
    public String getIdentifier() {
        return uri;
    }

    @Override
    public String getTitle2() {
        // Up to the first 16 characters of the raw payload, not of the decoded bytes.
        if (AndroidUtils.isEmpty(mimeType)) return data.substring(0, Math.min(16, data.length()));

        int k = mimeType.indexOf("/");
        // For mimeType "image/png", the slash is at 5, so the title becomes the payload prefix
        // plus ".png". A type with no slash, or one starting with a slash, gets no extension.
        if (k > 0) {
            String ext = mimeType.substring(k + 1);
            return data.substring(0, Math.min(16, data.length())) + "." + ext;
        }

        return data.substring(0, Math.min(16, data.length()));
    }

    @Override
    public OutputStream openOutputStream2(TypedMap params) {
        return null;
    }

    @Override
    public String getLocation() {
        return uri;
    }
}

/*
 * Data holder for one BookmarkManager node: id, title, parent, usage and time.
 */
package app.item;

public class BookmarkRecord {
    public long bookmarkId;
    public String title;
    public long lastModified = 0;
    public int usageCount = 0;
    public long parentId = 0;
}

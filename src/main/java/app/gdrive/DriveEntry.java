package app.gdrive;

import app.filecache.CacheEntry;

import org.json.JSONObject;

/**
 * A cached Google Drive file: the Drive-side fields travel in reservedContent as JSON.
 */
public class DriveEntry extends CacheEntry {
    /** The Drive file id ("root" for the top folder). */
    public String entryId2 = null;
    public String urlId = null;
    public String url = null;
    public String webContentUrl = null;
    public String webViewUrl = null;
    public String etag = null;
    public boolean sharedWithMe = false;
    public boolean sharedByMe = false;
    /** Flag bits; 0x100 marks a native Google document read through its export link (webContentUrl). */
    public int present = 0;
    public int parentCount = 0;

    @Override
    public void beforeSave() {
        try {
            if (entryId2 == null && parentId == 0)
                entryId2 = "root";
            JSONObject o = new JSONObject();
            o.put("id", entryId2);
            o.put("urlId", urlId);
            o.put("url", url);
            o.put("webContentUrl", webContentUrl);
            o.put("webViewUrl", webViewUrl);
            o.put("etag", etag);
            o.put("sharedWithMe", sharedWithMe);
            o.put("sharedByMe", sharedByMe);
            o.put("present", present);
            o.put("parentCount", parentCount);
            reservedContent = o.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void afterLoad() {
        try {
            JSONObject o = new JSONObject(reservedContent);
            entryId2 = o.optString("id", null);
            urlId = o.optString("urlId", null);
            url = o.optString("url", null);
            webContentUrl = o.optString("webContentUrl", null);
            webViewUrl = o.optString("webViewUrl", null);
            etag = o.optString("etag", null);
            sharedWithMe = o.optBoolean("sharedWithMe");
            sharedByMe = o.optBoolean("sharedByMe");
            present = o.optInt("present");
            parentCount = o.optInt("parentCount");
            if (entryId2 == null && parentId == 0)
                entryId2 = "root";
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

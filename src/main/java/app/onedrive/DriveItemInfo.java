/*
 * Extends a cache entry with OneDrive fields that are stored as one JSON string in
 * reservedContent. beforeSave writes the non-null fields into that string, and afterLoad reads
 * them back out of it. Both hooks set entryId3 to "root" when it is unset and parentId is 0, so
 * the top entry gets an id on either path. On a JSON error the stack trace is printed:
 * reservedContent is left unchanged on save, and fields keep what was parsed so far on load.
 */
package app.onedrive;

import app.filecache.CacheEntry;

import org.json.JSONException;
import org.json.JSONObject;

public class DriveItemInfo extends CacheEntry {

    public static final String ENTRY_ID = "entryID";
    public static final String PARENT_ENTRY_ID = "parentEntryID";
    public static final String DOWNLOAD_URL = "downloadUrl";
    public static final String SHARED_WITH_ME = "issharedwithme";
    public static final String DRIVE_ID = "driveID";

    public String entryId3 = null;
    public String parentEntryId = null;
    public String downloadUrl = null;
    public boolean isSharedWithMe = false;
    public String driveId = null;

    /**
     * Holds the object parsed by the last afterLoad call.
     */
    private JSONObject json = null;

    @Override
    public void beforeSave() {
        try {
            JSONObject cfg = new JSONObject();
            // A null id on an entry whose parentId is 0 is saved as "root", so the top folder
            // always has a stored id.
            if (entryId3 == null && parentId == 0)
                entryId3 = "root";
            if (entryId3 != null)
                cfg.put(ENTRY_ID, entryId3);
            if (parentEntryId != null)
                cfg.put(PARENT_ENTRY_ID, parentEntryId);
            if (downloadUrl != null)
                cfg.put(DOWNLOAD_URL, downloadUrl);
            // Written even when false, so a loaded entry always has an explicit value for this
            // flag.
            cfg.put(SHARED_WITH_ME, isSharedWithMe);
            if(driveId != null)
                cfg.put(DRIVE_ID, driveId);

            reservedContent = cfg.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void afterLoad() {
        // Entries without stored content keep their field defaults, and the "root" default below
        // is not applied to them.
        if (reservedContent == null)
            return;

        try {
            json = new JSONObject(reservedContent);
            if (json.has(ENTRY_ID))
                entryId3 = json.getString(ENTRY_ID);
            if (json.has(PARENT_ENTRY_ID))
                parentEntryId = json.getString(PARENT_ENTRY_ID);
            // This runs after the stored id is read, so a saved id wins and only a missing id on a
            // top entry becomes "root".
            if (entryId3 == null && parentId == 0)
                entryId3 = "root";
            if (json.has(DOWNLOAD_URL))
                downloadUrl = json.getString(DOWNLOAD_URL);
            if (json.has(SHARED_WITH_ME))
                isSharedWithMe = json.getBoolean(SHARED_WITH_ME);
            if(json.has(DRIVE_ID))
                driveId = json.getString(DRIVE_ID);
        }  catch (JSONException e) {
            e.printStackTrace();
        }
    }

}

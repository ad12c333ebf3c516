package app.overlay;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.StoragePaths;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import app.search3.LocaleCondition;
import app.util2.AndroidUtils;
import app.util2.BinaryBundle;
import app.util2.DateUtils;
import app.util2.FileUtils;
import app.util2.HttpUtils;
import app.util2.PathUtils2;
import app.util2.TypedMap;
import json.JsonArray;
import parser.Parser;

/**
 * Holds doodle entries read from JSON and keeps their icons as <id>.png in doodleIconDir. It
 * exposes the bitmap of the first entry that is active now.
 */
public class DoodleManager {
    private static final String doodleDataPath = PathUtils2.getAppDir() + "/data/doodle";
    private static final String doodleIconDir = PathUtils2.getAppDir() + "/data/doodleIcons/";
    private static int dataVersion = 0;

    private static DoodleManager instance = null;
    class DoodleItem {
        public int id;
        public Calendar startTime;
        /**
         * An item is active when now lies within its start and end and its locale condition
         * matches. A null bound or condition imposes no limit.
         */
        public Calendar endTime;        public LocaleCondition condition;        public boolean isActiveNow() {
            Calendar now = Calendar.getInstance();
            if (startTime != null && now.before(startTime)) return false;
            if (endTime != null && now.after(endTime)) return false;
            if (condition != null && !condition.matches()) return false;
            return true;
        }
    }
    private ArrayList items = new ArrayList();
    Runnable callback = null;
    private boolean updating = false;    static String getIconDir() { return doodleIconDir; }

    /**
     * Deletes every file in the icon directory not named <id>.png for a current item. Errors are
     * ignored.
     */
    private void deleteUnusedIcons() {
        try {
            File iconDir = new File(getIconDir());
            File[] files = iconDir.listFiles();
            if (files != null && files.length > 0) {
                List<String> filesToDelete = new LinkedList<>();
                for (File file : files) {
                    filesToDelete.add(file.getName());
                }
                for (int i = 0; i < items.size(); i++) {
                    DoodleItem item = (DoodleItem) items.get(i);
                    String filename = item.id + ".png";
                    filesToDelete.remove(filename);
                }
                for (String filame2Delete : filesToDelete) {
                    File f = new File(getIconDir() + filame2Delete);
                    f.delete();
                }
            }
        } catch (Exception e) {
        }
    }

    private DoodleManager() {
    }

    /**
     * Fetches each missing icon in turn on the calling thread. A failed download is skipped and
     * retried on a later call, and updating keeps a second pass from starting while one runs.
     */
    private void downloadMissingIcons() {
        ArrayList list;
        synchronized (this) {
            if (updating) return;
            updating = true;
            list = new ArrayList(items);
        }
        for(int i = 0; i < list.size(); i++) {
            DoodleItem item = (DoodleItem) list.get(i);
            String downloadPath = getIconDir() + item.id + ".png";
            File downloadFile = new File(downloadPath);
            if (downloadFile.exists()) continue;
            try {
                BinaryBundle bundle = new BinaryBundle();
                AndroidUtils.fillDeviceInfo(bundle);
                bundle.putString("action", "getdoodle");
                bundle.putInt("id", item.id);
                HttpUtils.postDownload(StoragePaths.checkUrl, bundle.toBytes(), downloadPath, null);
            }catch(Exception ignore) {}
        }
        synchronized (this) {
            updating = false;
        }
    }

    public static DoodleManager getInstance() {
        if (instance == null) {
            instance = new DoodleManager();
            instance.initIconDir();
        }
        return instance;
    }

    /**
     * Local data is read only when the directory already existed. On a first run the directory is
     * just created.
     */
    private void initIconDir() {
        File dir = new File(doodleIconDir);
        if (!dir.exists()) {
            dir.mkdirs();
        } else {
            loadLocalData();
        }
    }

    private void loadLocalData() {
        File dataFile = new File(doodleDataPath);
        if (dataFile.exists()) {
            try {
                String jsonString = FileUtils.readFileTextEncoded(dataFile, "UTF-8");
                // Passes false so the file is not rewritten with the text that was just read from
                // it.
                parseAndApply(jsonString, false);
                refresh(true);
            } catch (Exception ignore) {}
        }
    }

    Bitmap currentBitmap = null;
    int currentItemId = 0;

    public Bitmap getCurrentBitmap() {
        return currentBitmap;
    }

    public int getDataVersion() {
        return dataVersion;
    }

    public void parseAndApply(String jsonString, boolean saveData) {
        try {
            ArrayList<DoodleItem> newItems = new ArrayList<>();
            Parser parser = new Parser();
            Map jsonData = (Map)parser.parseString(jsonString);
            int version = TypedMap.getIntFrom(jsonData, "version", 0);
            // An unchanged version skips parsing, saving and downloading altogether.
            if (version == dataVersion) return;
            JsonArray dataArray = (JsonArray)jsonData.get("data");
            for (Object dataObj : dataArray) {
                Map item = (Map) dataObj;
                DoodleItem doodleItem = new DoodleItem();
                doodleItem.id = TypedMap.getIntFrom(item, "id", 0);
                // Entries without an id get the default 0 and are dropped.
                if (doodleItem.id == 0) continue;

                String sStartTime = TypedMap.getStringFrom(item, "startTime", null);
                doodleItem.startTime = DateUtils.parseCalendar(sStartTime);

                String sEndTime = TypedMap.getStringFrom(item, "endTime", null);
                doodleItem.endTime = DateUtils.parseCalendar(sEndTime);
                if (doodleItem.endTime != null) {
                    // now.after(endTime) becomes true only one day after the parsed end.
                    doodleItem.endTime.add(Calendar.DAY_OF_MONTH, 1);
                }

                String location = TypedMap.getStringFrom(item, "location", null);
                if (AndroidUtils.isEmpty(location)) {
                    doodleItem.condition = null;
                } else {
                    doodleItem.condition = new LocaleCondition(location);
                }
                newItems.add(doodleItem);
            }
            // Items and version are swapped together under the same lock that refresh holds, so
            // refresh never sees one without the other.
            synchronized(this) {
                items.clear();
                items = newItems;
                dataVersion = version;
                FooApp.workHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        deleteUnusedIcons();
                    }
                });
            }
            // Only data that is not already on disk is saved. Its icons are then downloaded
            // synchronously on this thread.
            if (saveData) {
                FileUtils.writeStringWithCharsetName(new File(doodleDataPath), jsonString, "UTF-8");
                downloadMissingIcons();
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    long lastRefreshTime = 0;

    public synchronized void refresh(boolean forceAttempt) {
        try {
            long now = System.currentTimeMillis();
            // Runs at most once per hour (60 * 60 * 1000 = 3,600,000 ms) unless forced. Inside
            // that window only the callback is reposted and the bitmap stays the same.
            if (!forceAttempt && now - lastRefreshTime < 60 * 60 * 1000) {
                if (callback != null) {
                    FooApp.mainHandler.post(callback);
                }
                return;
            }
            lastRefreshTime = now;
            boolean enabled = AppSettings2.getInstance().getBoolean("enableDoodle", true);
            DoodleItem currentItem = null;
            // List order sets priority, so the first entry that is active now wins.
            for (int i = 0; i < items.size(); i++) {
                DoodleItem item = (DoodleItem) items.get(i);
                if (item.isActiveNow()) {
                    currentItem = item;
                    break;
                }
            }
            if (currentItem == null || !enabled) {
                currentItemId = 0;
                currentBitmap = null;
                if (callback != null) {
                    FooApp.mainHandler.post(callback);
                }
                return;
            }
            DoodleItem finalCurrentItem = currentItem;
            FooApp.workHandler.post(new Runnable() {
                @Override
                public void run() {
                    String iconPath = getIconDir() + finalCurrentItem.id + ".png";
                    File iconFile = new File(iconPath);
                    // A missing icon clears the current bitmap and triggers a download unless one
                    // is already running. The file is checked again below, so an icon fetched here
                    // is shown at once.
                    if (!iconFile.exists()) {
                        currentItemId = 0;
                        currentBitmap = null;
                        if (!updating) {
                            downloadMissingIcons();
                        }
                    }
                    if (iconFile.exists()) {
                        int newId = finalCurrentItem.id;
                        // Decodes only when the active item changed or no bitmap is held. If
                        // decoding fails, the callback is not posted.
                        if (newId != currentItemId || currentBitmap == null) {
                            currentItemId = newId;
                            currentBitmap = null;
                            currentBitmap = BitmapFactory.decodeFile(getIconDir() + finalCurrentItem.id + ".png");
                            if (currentBitmap == null) {
                                return;
                            }
                        }
                    }
                    if (callback != null) {
                        FooApp.mainHandler.post(callback);
                    }
                }
            });
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized void reload() {
        loadLocalData();
    }

    public void setCallback(Runnable callback) {
        this.callback = callback;
    }
}

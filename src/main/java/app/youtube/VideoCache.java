/*
 * Serves random YouTube embed URLs per tag from a list of video ids kept in three layers: an
 * in-memory map, a SQLite table of space-joined ids with a timestamp, and a remote server.
 * getRandomVideoUrl reads memory first, falls back to the database, and then asks refreshIfStale
 * to start a background thread when the entry's timestamp is old or absent. That thread pulls ids
 * from the server and, if the server's list is still stale, runs YoutubeSearch, saves the result
 * and uploads it back. saveToDb writes memory and database together, so later calls see fresh ids.
 */
package app.youtube;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galnono.android.StoragePaths;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import app.util2.AndroidUtils;
import app.util2.BinaryBundle;
import app.util2.HttpUtils;
import app.util2.StreamUtils;
import app.util2.LocaleUtils;
import app.util2.LogUtil;
import app.util2.PathUtils2;
import json.JsonArray;
import json.JsonObject;
import parser.Parser;

public abstract class VideoCache {
    /**
     * Holds one tag's ids and the Unix time (seconds) they were produced; saveToDb replaces
     * videoIds with a new list rather than editing it in place.
     */
    static class CacheEntry {
        public List videoIds;
        public int time;

        public String getRandomUrl() {
            // Returns null for a missing or empty list; otherwise picks a uniform index with the
            // shared Random, e.g. size 3 gives nextInt(3) in 0..2.
            if (videoIds != null && videoIds.size() > 0) {
                return "http://www.youtube.com/embed/" + videoIds.get(random.nextInt(videoIds.size()));
            }

            return null;
        }
    }

    /**
     * Single SQLite file shared by every tag; openDatabase may delete and recreate it.
     */
    private static String cachePath = PathUtils2.getAppDir() + "/data/onlineVideos";
    /**
     * One flag for all tags, so at most one refresh thread runs at a time whichever tag asked for
     * it.
     */
    private static volatile boolean fetching = false;
    public static Random random = new Random();
    /**
     * Guarded by synchronizing on the map itself; empty tags are stored under the
     * "####fvyoutubevideotag####" key.
     */
    private static HashMap<String, CacheEntry> memoryCache = new HashMap<>();

    /**
     * Reports whether a row for the tag exists so saveToDb can choose update or insert; any query
     * failure, including a null db, yields false.
     */
    private static boolean hasTag(SQLiteDatabase db, String tag) {
        Cursor cursor = null;
        boolean found;
        try {
            cursor = db.query("Youtube", new String[]{"time"}, "tag=?", new String[]{tag}, null, null, null);
            found = cursor.moveToFirst();
        } catch (Exception e) {
            if (cursor != null) {
                cursor.close();
            }
            return false;
        } catch (Throwable th) {
            if (cursor != null) {
                cursor.close();
            }
            throw th;
        }

        cursor.close();
        return found;
    }

    /**
     * Cache lookup that never blocks on the network: when nothing is cached or stored yet, this
     * returns null and the URL only appears on a later call, after the background refresh has
     * saved ids.
     */
    public static String getRandomVideoUrl(String tag) {
        if (AndroidUtils.isEmpty(tag)) {
            tag = "####fvyoutubevideotag####";
        }

        CacheEntry cacheEntry;
        synchronized (memoryCache) {
            cacheEntry = memoryCache.get(tag);
        }

        if (cacheEntry == null || cacheEntry.videoIds.size() > 0) {
            List<String> dbVideoIds = new ArrayList<>();
            int dbTime = loadFromDb(tag, dbVideoIds);
            if (dbVideoIds.size() > 0 && cacheEntry == null) {
                cacheEntry = new CacheEntry();
                cacheEntry.videoIds = dbVideoIds;
                cacheEntry.time = dbTime;
                // Re-checks under the lock so that if another thread stored an entry meanwhile,
                // its entry is kept and this database copy is dropped.
                synchronized (memoryCache) {
                    CacheEntry existing = memoryCache.get(tag);
                    if (existing != null) {
                        cacheEntry = existing;
                    } else {
                        memoryCache.put(tag, cacheEntry);
                    }
                }
            }
        }

        // A missing entry passes time 0, so the age check always passes and a refresh starts
        // unless one is already running.
        refreshIfStale(tag, cacheEntry == null ? 0 : cacheEntry.time);

        return cacheEntry == null ? null : cacheEntry.getRandomUrl();
    }

    /**
     * Opens and closes its own connection per call. Fills videoIds from the stored string and
     * returns the stored time, or 0 when the database can't be opened, the tag has no row, or the
     * query fails.
     */
    private static int loadFromDb(String tag, List<String> videoIds) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = openDatabase();
            if (db == null) {
                return 0;
            }

            tag = AndroidUtils.isEmpty(tag) ? "####fvyoutubevideotag####" : tag;
            try {
                cursor = db.query("Youtube", new String[]{"videoIds", "time"}, "tag=?", new String[]{tag}, null, null, null);
                if (cursor.moveToFirst()) {
                    // Stored form is ids joined by single spaces, e.g. "abc def" becomes ["abc",
                    // "def"].
                    String[] split = cursor.getString(0).split(" ");
                    for (int i = 0; i < split.length; i++) {
                        videoIds.add(split[i]);
                    }
                    int time = cursor.getInt(1);
                    cursor.close();
                    return time;
                }
                cursor.close();

            } catch (Exception e) {
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Throwable th) {
                if (cursor != null) {
                    cursor.close();
                }
                throw th;
            }

            return 0;
        } catch (Exception e) {
            return 0;
        } finally {
            if (db != null) {
                try {
                    db.close();
                } catch (Exception e2) {
                }
            }
        }
    }

    /**
     * Posts a BinaryBundle of device info, lowercase language tag, videoVersion 1 and action
     * "getvideo" to StoragePaths.checkUrl and expects a map with "error", "createTime" and
     * "youtubeIds". Returns createTime and appends the ids; returns 0 on a non-OK reply or any
     * exception, such as a missing field or a non-numeric time.
     */
    public static int fetchVideoIds(String tag, List<String> videoIds) {
        try {
            String languageTag = LocaleUtils.getLanguageTag();

            BinaryBundle binaryBundle = new BinaryBundle();
            AndroidUtils.fillDeviceInfo(binaryBundle);
            binaryBundle.putString("l", languageTag.toLowerCase());
            binaryBundle.putInt("videoVersion", 1);

            // The default tag is never sent, so the server sees no "k" for untagged requests.
            if (!AndroidUtils.isEmpty(tag) && !"####fvyoutubevideotag####".equalsIgnoreCase(tag)) {
                binaryBundle.putString("k", tag);
            }
            binaryBundle.putString("action", "getvideo");

            String respStr = HttpUtils.postForString(StoragePaths.checkUrl, binaryBundle.toBytes());
            Parser parser = new Parser();
            Map resp = (Map) parser.parseString(respStr);
            String error = (String) resp.get("error");
            LogUtil.logError("EEE", "server return :" + error);
            if (error.equalsIgnoreCase("OK")) {
                int time = Integer.parseInt("" + resp.get("createTime"));
                JsonArray rightIds = (JsonArray) resp.get("youtubeIds");
                Iterator iterator = rightIds.iterator();
                while (iterator.hasNext()) {
                    String result = (String) iterator.next();
                    videoIds.add(result);
                }

                return time;
            }

            return 0;

        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Empty or null lists are ignored, so a failed fetch never wipes stored ids. The memory entry
     * is updated before the database write, so callers see the new list even if the write fails.
     */
    private static void saveToDb(String tag, List<String> videoIds, int timeStamp) {
        if (videoIds == null || videoIds.size() == 0) {
            return;
        }

        if (AndroidUtils.isEmpty(tag)) {
            tag = "####fvyoutubevideotag####";
        }
        CacheEntry cacheEntry;
        synchronized (memoryCache) {
            cacheEntry = memoryCache.get(tag);
            if (cacheEntry == null) {
                cacheEntry = new CacheEntry();
                memoryCache.put(tag, cacheEntry);
            }
            cacheEntry.time = timeStamp;
            cacheEntry.videoIds = videoIds;
        }

        SQLiteDatabase db = null;
        try {
            db = openDatabase();
            // Joins ids with single spaces, e.g. ["a", "b", "c"] becomes "a b c", matching the
            // split in loadFromDb.
            StringBuilder ids = new StringBuilder();
            for (int i = 0; i < videoIds.size(); i++) {
                if (i > 0) {
                    ids.append(" ");
                }
                ids.append(videoIds.get(i));
            }
            String videoIdList = ids.toString();
            ContentValues cv = new ContentValues();
            cv.put("videoIds", videoIdList);
            cv.put("time", timeStamp);

            // Keeps one row per tag: update when a row exists, otherwise insert with the tag
            // column added.
            if (hasTag(db, tag)) {
                db.update("Youtube", cv, "tag=?", new String[]{tag});
            } else {
                cv.put("tag", tag);
                db.insert("Youtube", null, cv);
            }

        } catch (Exception e) {
        } finally {
            if (db != null) {
                try {
                    db.close();
                } catch (Exception e2) {
                }
            }
        }
    }

    /**
     * Makes at most two attempts; after a failure it closes any handle (a null db throws, which is
     * caught), deletes the file so the next attempt starts fresh, and returns null after the
     * second failure.
     */
    private static SQLiteDatabase openDatabase() {
        int tryCount = 0;
        SQLiteDatabase db = null;
        while (true) {
            try {
                // When the app's version code equals 10, the file onlineVideos directly under the
                // app directory is removed before opening.
                if (AndroidUtils.getVersionCode() == 10) {
                    new File(PathUtils2.getAppDir() + "/onlineVideos").delete();
                }
                db = SQLiteDatabase.openOrCreateDatabase(cachePath, null);
                db.execSQL("CREATE TABLE IF NOT EXISTS Youtube (tag TEXT, videoIds TEXT, time INTEGER)");
                break;
            } catch (Exception e) {
                try {
                    db.close();
                } catch (Exception e2) {
                }
                new File(cachePath).delete();
                tryCount++;
                if (tryCount >= 2) {
                    return null;
                }
            }
        }

        return db;
    }

    // Refreshes the list in the background once it is 43200 s (12 hours) old.
    private static synchronized void refreshIfStale(String tag, int time) {
        // Example: now 1,000,000 and time 950,000 give age 50,000, which is at least 43,200, so a
        // thread starts if none is running.
        if (AndroidUtils.getUnixTime() - time >= 43200 && !fetching) {
            fetching = true;
            new Thread() {
                @Override
                public void run() {
                    try {
                        AndroidUtils.notifyTaskStart();
                        List<String> videoIds = new ArrayList<>();
                        // Server ids are saved with the server's createTime, not the local clock.
                        final int fetchTime = fetchVideoIds(tag, videoIds);
                        if (videoIds.size() > 0) {
                            saveToDb(tag, videoIds, fetchTime);
                        }
                        // Runs the direct search when the server's list is itself 12 hours old, or
                        // when the fetch failed and returned 0.
                        if (AndroidUtils.getUnixTime() - fetchTime >= 43200) {
                            List<String> searchIds = YoutubeSearch.search(tag);
                            // Only result sets larger than 100 ids are kept; they are stamped with
                            // the local time and sent to the server.
                            if (searchIds != null && searchIds.size() > 100) {
                                VideoCache.saveToDb(tag, searchIds, AndroidUtils.getUnixTime());
                                uploadVideoIds(tag, searchIds);
                            }

                        }
                    } finally {
                        AndroidUtils.notifyTaskEnd();
                        // Cleared in finally so that a failed refresh still lets the next call
                        // start another.
                        fetching = false;
                    }
                }
            }.start();
        }
    }

    /**
     * Sends the ids as a JSON string {"youtubeIds": [...]} in the "videos" field with action
     * "setvideo"; the reply is only logged and failures are printed, never thrown.
     */
    public static void uploadVideoIds(String tag, List<String> ids) {
        try {
            JsonObject uploadJs = new JsonObject();
            JsonArray jsonArray = new JsonArray();
            for (int i = 0; i < ids.size(); i++) {
                jsonArray.add(ids.get(i));
            }
            uploadJs.put("youtubeIds", jsonArray);
            String videosInfo = uploadJs.toJson();
            String languageTag = LocaleUtils.getLanguageTag();


            BinaryBundle binaryBundle = new BinaryBundle();
            AndroidUtils.fillDeviceInfo(binaryBundle);
            binaryBundle.putString("l", languageTag.toLowerCase());
            binaryBundle.putInt("videoVersion", 1);

            if (!AndroidUtils.isEmpty(tag) && !"####fvyoutubevideotag####".equalsIgnoreCase(tag)) {
                binaryBundle.putString("k", tag);
            }
            binaryBundle.putString("videos", videosInfo);
            binaryBundle.putString("action", "setvideo");

            String respStr = HttpUtils.postForString(StoragePaths.checkUrl, binaryBundle.toBytes());
            LogUtil.logError("EEE", "update videos resp:" + respStr);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            StreamUtils.closeQuietly((java.io.InputStream) null);
            StreamUtils.closeQuietly((java.io.OutputStream) null);
        }

    }
}

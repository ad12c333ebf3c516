/*
 * Keeps one native keyword and URL database open for the process and funnels all work on it
 * through one background thread. init first gets the native library loaded, either directly, from
 * a copied file, or through a widget-helper download that calls back later. It then starts a
 * worker thread that downloads and builds the database if the file is missing, opens it, rebuilds
 * it once if its version is below URLDB_VERSION, and opens the tag database. That thread then runs
 * a Looper whose handler holds dbOpMutex around every message. Public methods wrap requests in
 * KeywordQuery, DbOperation or RandomUrlTask runnables and post them there, while a few
 * synchronous getters lock dbOpMutex themselves. Native code reports each hit through onGetUrl or
 * onGetTag, which hand it to whatever runnable is stored in currentRunnable.
 */
package com.galnono.android.keywords;

import android.content.Context;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import callback.DataCallback;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.StoragePaths;
import com.galnono.android.task.BaseTask;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import app.util2.AndroidUtils;
import app.util2.AppCache;
import app.util2.BinaryBundle;
import app.util2.HttpUtils;
import app.util2.LibLoader;
import app.util2.LocaleUtils;
import app.util2.LogUtil;
import app.util2.PathUtils2;
import app.util2.UriUtils;
import app.util2.ZipUtil;

import app.model.TaskContext;

import app.source.LocalFile;

/**
 * All state is static, so the class acts as a process-wide singleton; most entry points return
 * early or give empty results until ready or tagDbReady is set.
 */
public class KeywordList {
    private static final String        TAG    = "KeywordList";
    private static final String LIB_NAME_SHORT = "urldb";
    /**
     * With the short name "urldb" this yields "liburldb.so", the file name libReady looks for
     * under the files directory when System.loadLibrary fails.
     */
    private static final String LIB_NAME       = "lib" + LIB_NAME_SHORT + ".so";
    private static final String libPath  = StoragePaths.filesDirPath + "/" + LIB_NAME;
    
    /**
     * Separates locale-tagged title segments of the form code:title, for example
     * "0:News###7:Nouvelles", which getLocaleTitle and changeLocaleTitle parse and rewrite.
     */
    private static final String TITLE_SPERATOR = "###";
    /**
     * Requested as the sync version when the database file is missing; an opened database
     * reporting a lower version is closed, deleted and rebuilt once.
     */
    public static final int URLDB_VERSION = 25;
    public static interface OnGetKeywordDoneListener {
        void onKeywordGotten(List<KeywordResultItem> list);
    }
    
    /**
     * Upper bound on results per keyword query. init reloads it from the "showUrlNumber"
     * preference (default 100), updateUrlNumber overwrites it, and getKeyWordInfo clamps every
     * requested limit to it.
     */
    public static int QUERY_NUM_LIMIT = 100;
    
    private static String urldbPath = PathUtils2.getAppDir() + "/fv_keywords/" + LIB_NAME_SHORT;
    private static String tagdbPath = PathUtils2.getAppDir() + "/fv_keywords/tagdb";
    /**
     * Receives the extracted full sync download by rename; createKeywordsDB builds urldbPath from
     * it, and it is deleted once the database opens.
     */
    private static String dataPath = PathUtils2.getAppDir() + "/fv_keywords/datafile";
    /**
     * Native handle of the open database; -1 means none is open, and closeDb restores that value.
     */
    private static int    dbInst    = -1;
    /**
     * Set only at the end of worker setup, after dbOpHandler exists, so code that sees it true can
     * post to the handler.
     */
    private static boolean ready = false;
    /**
     * True only when openTagDB returned 0 or 101; it gates the tag, title, like and default-URL
     * operations separately from ready.
     */
    private static boolean tagDbReady = false;
    
    static boolean isDownloading = false;
    static boolean downloadError = false;

    
    /**
     * Bound to the worker thread's Looper; every posted runnable runs there, one at a time, under
     * dbOpMutex.
     */
    private static Handler dbOpHandler = null;
    /**
     * Non-null while a worker exists or is being set up; failure paths reset it to null so a later
     * init can start a new one.
     */
    private static Thread queryThread = null;
    
    /**
     * The runnable now executing on the database thread, or null between runs; onGetUrl and
     * onGetTag deliver native results to it.
     */
    static Runnable currentRunnable = null;
    /**
     * Serialises native calls on dbInst between the handler thread, the synchronous getters and
     * the sync thread. Being reentrant, it lets code already running under the handler call
     * getDefaultUrl, which locks again, without blocking.
     */
    private static ReentrantLock dbOpMutex = new ReentrantLock();
    private static boolean showSensitive = false;
    
    /**
     * Shared query reused by getKeyWordInfo when clear is true, so a new search can cancel the
     * pending or running one; getCurrentKeywordList reads its results.
     */
    static KeywordQuery queryRunnable = new KeywordQuery();
    /**
     * True while a library download requested by libReady is pending, so repeated calls do not
     * start a second one.
     */
    private static boolean downloading = false;
    
    private static boolean libLoad = false;
    
    /**
     * Computed once when the class loads; getLocaleTitle prefers title segments tagged with this
     * code.
     */
    static int localCountryCode = LocaleUtils.getLocaleId(LocaleUtils.getCountry());

    /**
     * Lazy initialisation for query paths; a first call only starts setup, so ready may still be
     * false right afterwards.
     */
    private static void check() {
        if (!ready) {
            init(FooApp.context);
        }
    }

    /**
     * Returns at once when disabled or already ready. The setup runnable runs inline when the
     * library is already loadable; otherwise libReady keeps it and runs it from the download
     * callback once the library loads.
     */
    public static void init(final Context context) {
        if (FooApp.disableUrlDb)
            return;
        if (ready) {
            return;
        }
        
        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                    
                    // Preferences are reread each time the runnable runs, even when a worker
                    // thread already exists.
                    QUERY_NUM_LIMIT = AppSettings2.getInstance().getIntPref("showUrlNumber",
                            100);
                    showSensitive = AppSettings2.getInstance().getBoolean("showSensitivity", false);
                    // Only one worker is started; a second init while setup is still running finds
                    // queryThread set and does nothing more.
                    if (queryThread == null) {
                        queryThread = new Thread() {
                            @Override
                            public void run() {
                                boolean versionChecked = false;
                                tagDbReady = false;
                                try {
                                    LogUtil.logError("EEE", "keyword db init");
                                    
                                    // Normally runs once. The only repeat is after an outdated
                                    // version: the database is deleted, versionChecked becomes
                                    // true, and the second pass downloads and opens a fresh file
                                    // without checking its version again.
                                    while(true) {
                                        
                                        File f = new File(PathUtils2.getParentPath(urldbPath));
                                        if (!f.exists()) {
                                            boolean ret = f.mkdirs();
                                            LogUtil.logError("EEE", "create fv_keywords dir:" + ret);
                                        }
                                        f = new File(urldbPath);
                                        if (f.exists() == false) {
                                            LogUtil.logError("EEE", "url db not exists");
                                            // Extraction target of the full download, the same
                                            // name downloadSyncDataOfUrl builds; on success it is
                                            // renamed to dataPath.
                                            String path = PathUtils2.getAppDir() + "/fv_keywords/" + "sync_" + URLDB_VERSION;
                                            // A full, forced download of URLDB_VERSION. A return
                                            // of 11, which the helper also gives when extraction
                                            // throws, ends setup. Any other nonzero value skips
                                            // the build and falls through to the open attempt.
                                            int ret = downloadSyncDataOfUrl(URLDB_VERSION, true, true);
                                            if (ret == 11) {
                                                LogUtil.logError("EEE", "download usl db failed");
                                                queryThread = null;
                                                return;
                                            }
                                            if (ret == 0) {
                                                new File(path).renameTo(new File(dataPath));
                                                LogUtil.logError("EEE", "download usl db succ");
                                                // Paths go to native code as UTF-8 bytes, as with
                                                // every native call here.
                                                createKeywordsDB(urldbPath.getBytes("UTF-8"), dataPath.getBytes("UTF-8"));
                                            }
                                        }
                                        
                                        // An instance left open by an earlier pass needs no
                                        // reopening.
                                        if (dbInst >= 0)
                                            break;
                                        
                                        dbInst = openKeywordsDB(context, urldbPath.getBytes("UTF-8"));
                                        LogUtil.logError("EEE", "open keyword db inst: " + dbInst);
                                        if (dbInst >= 0) {
                                            // Version check: 25 passes, while 24 closes and
                                            // deletes the file and loops to rebuild it; after the
                                            // rebuild the check is skipped.
                                            int version = getDbVersion(dbInst);
                                            if (versionChecked == false) {
                                                LogUtil.logError("EEE", "get db version:" + version);
                                                if (version < URLDB_VERSION) {
                                                    closeDb();
                                                    new File(urldbPath).delete();
                                                    versionChecked = true;
                                                    continue;
                                                } 
                                            } else {
                                                LogUtil.logError("EEE", "versionChecked is true");
                                            }
                                            // The source data file is only needed until the
                                            // database opens.
                                            new File(dataPath).delete();
                                            
                                            // Success or failure here both end the loop and go on
                                            // to handler setup, so ready can become true while
                                            // tagDbReady stays false.
                                            int ret = openTagDB(dbInst, tagdbPath.getBytes("UTF-8"));
                                            if (ret == 0 || ret == 101) {
                                                tagDbReady = true;
                                                break;
                                            } else {
                                                LogUtil.logErrorForce("EEE", "open tag db failed");
                                                break;
                                            }
                                        }
                                        
                                        // The database could not be opened; queryThread is cleared
                                        // so a later init retries from scratch.
                                        if (dbInst == -1) {
                                            LogUtil.logErrorForce("EEE", "Open DB Failed");
                                            queryThread = null;
                                            return;
                                        }
                                        
                                        break;
                                    }
                                } catch(Exception e) {
                                    queryThread = null;
                                    new File(urldbPath).delete();
                                    return;
                                }
                                // Looper.prepare must come before new Handler(), which binds to
                                // the calling thread's Looper.
                                Looper.prepare();
                                dbOpHandler = new Handler() {
                                    @Override
                                    public void dispatchMessage(Message msg) {
                                        try {
                                            dbOpMutex.lock();
                                            AndroidUtils.notifyTaskStart();
                                            super.dispatchMessage(msg);
                                        }finally {
                                            AndroidUtils.notifyTaskEnd();
                                            dbOpMutex.unlock();
                                        }
                                    }
                                };
                                
                                // Set just before Looper.loop, which does not return, so the
                                // thread serves the handler from then on.
                                ready = true;
                                
                                Looper.loop();
                                
                                
                            }
                        };
                        queryThread.start();
                    }
            }
        };
        
        if (libReady(true, true, runnable, null)) {
            runnable.run();
        }
    }
    
    
    /**
     * Returns true only when the library is usable now. The attempts run in order: already loaded,
     * System.loadLibrary, the copied file at libPath, and finally a download through the widget
     * helper. A false return means onDone will run later, and only if that download succeeds and
     * loads.
     */
    private static boolean libReady(boolean download, boolean showProgress, final Runnable onDone, final TaskContext taskContext) {
        if (libLoad)
            return true;
        try {
            System.loadLibrary(LIB_NAME_SHORT);
            libLoad = true;
            return true;
        } catch (Throwable e) {} 
        
        if (downloading)
            return false;
        
        File sofile = new File(libPath);
        if (sofile.exists()) {
            try {
                LibLoader.load(libPath);
                libLoad = true;
                return true;
            } catch (Throwable e) {
                // A file that fails to load is deleted and its widget item removed, so the next
                // download fetches a fresh copy.
                libLoad = false;
                new File(libPath).delete();
                if (FooApp.WebWidgetHelper != null) {
                    FooApp.WebWidgetHelper.deleteItem("urlLib");
                }
            }
        }
        
        // Starts a download only when the caller allows it, the helper exists and none is pending.
        if (download && FooApp.WebWidgetHelper != null && !downloading) {
            downloading = true;
            DataCallback callback = new DataCallback() {
                
                @Override
                public void onData(final Object param, final Object data) {
                    // Cleared before the result is checked, so a failed download lets a later
                    // libReady call try again.
                    downloading = false;
                    // data is the download's Boolean success; onDone then runs on whatever thread
                    // calls this callback.
                    if ((Boolean)data) {
                        try {
                            LibLoader.load(libPath);
                            libLoad = true;
                            if (onDone != null)
                                onDone.run();
                        } catch (Throwable e) {
                            libLoad = false;
                            new File(libPath).delete();
                            FooApp.WebWidgetHelper.deleteItem("urlLib");
                            // retry the download once more if requested
                            if (param instanceof Boolean && (Boolean) param) {
                                downloading = true;
                                if (showProgress) {
                                    FooApp.WebWidgetHelper.sendMessage("urlLib", this, taskContext);
                                } else {
                                    FooApp.WebWidgetHelper.runScript("urlLib", this, taskContext);
                                }
                            }
                        }
                    }
                }
            };
            
            // The two helper calls differ only in showProgress; both take the same callback and
            // task context.
            if (showProgress) {
                FooApp.WebWidgetHelper.sendMessage("urlLib", callback, taskContext);
            } else {
                FooApp.WebWidgetHelper.runScript("urlLib", callback, taskContext);
            }
            
        }

        // Also returned when a download has just been started, because the library is not loaded
        // yet.
        return false;
    }
    
    
    /**
     * When not ready, this only starts initialisation and drops the selection. Otherwise opType 1
     * passes the item's index and native url id to updateFrequnce.
     */
    public static void onKeywordSelected(KeywordResultItem info) {
        if (!ready) {
            init(FooApp.context);
            return;
        }

        DbOperation operation = new DbOperation();
        operation.info = info;
        operation.opType = 1;
        dbOpHandler.post(operation);
    }
    
    public static void updateUrlNumber(int num) {
        QUERY_NUM_LIMIT = num;
    }

    /**
     * Resetting dbInst to -1 is what the setup loop's dbInst >= 0 test relies on after an outdated
     * database is closed.
     */
    public static void closeDb() {
        if (dbInst >= 0) {
            closeKeywordsDB(dbInst);
            dbInst = -1;
        }
    }
    
    /**
     * Takes effect on the next query, because KeywordQuery reads showSensitive when it runs.
     */
    public static void showSensitiveWebsites(boolean show) {
        showSensitive = show;
    }
    
    /**
     * Used only with native library versions below 26: it marks the first result hidden when its
     * path equals the stored default URL for the keyword. It runs on the handler thread, which
     * already holds dbOpMutex; getDefaultUrl's own lock is reentrant.
     */
    private static void recheckDefaultSite(String keyword, List<KeywordResultItem> result) {
        if (getUrlLibVersion() < 26) {
            if (result.size() > 0) {
                String defaulUrl = getDefaultUrl(keyword);
                if (defaulUrl != null) {
                    result.get(0).hidden = defaulUrl.equals(result.get(0).path);
                }
            }
        }
    }
    
    /**
     * Same as the full form with needAll false, so results of a superseded query are discarded.
     */
    public static void getKeyWordInfo(String query, int limit, int flags, OnGetKeywordDoneListener listener, boolean clear) {
        getKeyWordInfo(query, limit, flags, listener, clear, false);
    }
    
    /**
     * When not ready, the listener is called at once with an empty list. With clear, the shared
     * queryRunnable's pending post is removed and it is marked stopped, so a run in progress stops
     * scanning; it is then refilled and posted again. Without clear, a separate KeywordQuery runs
     * after any queued work. A limit of 500 with QUERY_NUM_LIMIT at 100 becomes 100.
     */
    public static void getKeyWordInfo(String query, int limit, int flags, OnGetKeywordDoneListener listener, boolean clear, boolean needAll) {
        check();
        
        if (!ready) {
            listener.onKeywordGotten(new LinkedList<KeywordResultItem>());
            return;
        }

        KeywordQuery runnable = queryRunnable;
        if (clear) {
            dbOpHandler.removeCallbacks(runnable);
            synchronized (queryRunnable) {
                queryRunnable.stopped = true;
            }
        } else {
            runnable = new KeywordQuery();
        }
        // Lowercased here, and again in KeywordQuery before the native call.
        runnable.queryText = query.toLowerCase();
        runnable.listener = listener;
        runnable.includeAll = needAll;
        runnable.flags = flags;

        if( limit > QUERY_NUM_LIMIT) {
            limit = QUERY_NUM_LIMIT;
        }
        runnable.limit = limit;
        dbOpHandler.post(runnable);
    }
    
    /**
     * Builds the target from the version. For 25 a full download goes to
     * ".../fv_keywords/sync_25.zip" and is extracted into ".../fv_keywords/sync_25", and a diff
     * goes to ".../fv_keywords/sync_25_diff". A full download adds a=1 and optionally force=1, and
     * is extracted whatever the HTTP result was.
     */
    private static int downloadSyncDataOfUrl(int version, boolean full, boolean force) {
        String path = PathUtils2.getAppDir() + "/fv_keywords/" + "sync_" + version;
        String filePath;
        if (!full) {
            filePath = path + "_diff";
        } else {
            filePath = path;
        }
        BinaryBundle params = new BinaryBundle();
        AndroidUtils.fillDeviceInfo(params);
        params.putInt("dbver", version);
        if (full) {
            params.putInt("a", 1);
            filePath = filePath + ".zip";
            if (force) {
                params.putInt("force", 1);
            }
        }
        File file = new File(filePath);
        // Removes any leftover file from an earlier attempt before downloading over it.
        file.delete();
        params.putString("action", "sync");
        // The request body is the serialised BinaryBundle of device info, dbver, the optional
        // flags and action "sync".
        int ret = HttpUtils.postDownload(StoragePaths.updateServerUrl, params.toBytes(), filePath, null);
        LogUtil.logError("EEE", "postGetFile ret:" + ret);
        if (full) {
            try {
                ZipUtil.extractPath(filePath, path);
                file.delete();
                return ret;
            } catch (Exception e) {
                LogUtil.logError("EEE", "unzip db exception:" + e.toString());
                return 11;
            }
        }
        return ret;
    }
    
    /**
     * Runs on its own thread and applies successive versions: from 25 it fetches 25, then 26, and
     * continues while each download returns 0 and each update returns SQLITE_OK. In full mode
     * nothing is applied, dbRet stays SQLITE_OK, and the loop keeps downloading the next versions
     * until one fails.
     */
    public static void syncKeywordDb(final int version, final boolean full) {
        if (!ready) {
            return;
        }
        
        new Thread() {
            public void run() {
                try {
                    AndroidUtils.notifyTaskStart();
                    boolean again = true;
                    int curveVer = version;
                    while(again) {
                        String path = PathUtils2.getAppDir() + "/fv_keywords/" + "sync_" + curveVer;
                        if (!full) {
                            path += "_diff";
                        }
                        again = false;
                        int ret = downloadSyncDataOfUrl(curveVer, full, false);
                        LogUtil.logError("EEE", "get file ret:" + ret);
                        if (ret == 11)
                            return;
                        if (ret == 0) {
                            // Only the native update holds dbOpMutex; the download runs unlocked,
                            // so queries keep being served meanwhile.
                            dbOpMutex.lock();
                            int dbRet = SQLITE_OK;
                            try {
                                if (!full) {
                                    dbRet = updateKeywordsDB(dbInst, path.getBytes("UTF-8"));
                                }
                            } catch (Exception e) {
                                
                            }
                            dbOpMutex.unlock();
                            // applied successfully, try the next version
                            if (dbRet == SQLITE_OK) {
                                curveVer ++;
                                again = true;
                            }
                        }
                        
                        // The downloaded or extracted path is removed after each version, whatever
                        // the outcome.
                        new File(path).delete();
                    }
                } catch(Exception e) {
                }finally {
                    AndroidUtils.notifyTaskEnd();
                }
            }
        }.start();
        
    }

    /**
     * Native entry points. Paths, keys and text are passed as UTF-8 bytes, and int results are
     * compared with SQLITE_OK or SQLITE_DONE. getUrls, getTags, getMostUsedTag and getRandomUrl
     * return their items through onGetUrl or onGetTag calls rather than through the return value.
     */
    static native int createKeywordsDB(final byte[] dbPath, final byte[] data);

    static native int openKeywordsDB(Context context, final byte[] dbPath);

    static native int openTagDB(final int dbInst, final byte[] tagDbPath);

    static native void closeKeywordsDB(final int dbInst);

    static native int updateFrequnce(final int dbInst, final int id, final int urlId);
    
    static native int deleteUrlById(final int dbInst, final int urlId, final byte[] path);
    
    static native int updateUrl(final int dbInst, final int urlId,final byte[] title, final int depth, final int startPage);
    
    /**
     * singleChar is 1 for a one-character query; localeMode, showSensitive and webWidgetFilter
     * receive the locale id, the sensitivity flag and the caller's flags.
     */
    static native int getUrls(final int dbInst, final byte[] keyword, final int singleChar, final int limit, final int localeMode, final int showSensitive, final int webWidgetFilter);

    static native int updateKeywordsDB(final int dbInst, final byte[] path);
    
    static native int setDefaultUrl(final int dbInst, final byte[] key, final byte[] url, final int locale);
    
    static native int unsetDefaultUrl(final int dbInst, final byte[] key);
    
    static native int setUrlTitle(final int dbInst, final byte[] url, final byte[] title, int locale);
    
    static native int getTags(final int dbInst, final byte[] key, final int limit);
    
    static native int getMostUsedTag(final int dbInst, final byte[] key, int locale, int limit);
    
    static native int attachUrlId(final int dbInst, final byte[] url, final byte[] urlTitle, int urlId, int locale, int urlType);
    
    static native int getRandomUrl(final int dbInst, int localeType);
    
    static native String getDefaultUrl(final int dbInst, byte[] key);
    
    static native String getUrlTitle(final int dbInst, final byte[] url, int localeType, int frequncy);
    
    static native String getUrlAllTitles(final int dbInst, int urlId);
    
    static native int tagUrl(final int dbInst, final byte[] tag, final byte[] url, final byte[] urlTitle, int locale, int urlIsChanged);
    
    static native int likeUrl(final int dbInst, byte[] url, int locale, int like);

    static native int getLikeNumber(final int dbInst, byte[] text, int locale);

    static native int urlHasBeenLiked(final int dbInst, byte[] text);

    static native int getLibVersion();

    /**
     * Returns the version of the loaded urldb library, or -1 when it is not available.
     */
    public static int getUrlLibVersion() {
        if (!ready)
            return -1;
        
        // Catching Throwable also covers a link error from the native method.
        try {
            return getLibVersion();
        } catch (Throwable e) {
            return -1;
        }
    }

    static native int getDbVersion(final int dbInst);

    /**
     * Callable from any thread; it takes dbOpMutex itself, so it waits for any running handler
     * task.
     */
    public static int getUrlDbVersion() {
        if (!ready) {
            return - 1;
        }
        
        dbOpMutex.lock();
        try {
            return getDbVersion(dbInst);
        } catch (Exception e) {
            return -1;
        } finally {
            dbOpMutex.unlock();
        }        
        
    }

    /**
     * Delivers (null, null) when not ready. When ready but no instance is open, nothing is posted
     * and the callback is never called.
     */
    public static void getRandomUrl(final DataCallback callback) {
        
        if (!ready) {
            callback.onData(null, null);
            return;
        }
        
        if (dbInst >= 0) {
            int mode = LocaleUtils.getLocaleId(LocaleUtils.getCountry());
            RandomUrlTask runnable = new RandomUrlTask();
            runnable.mode = mode;
            runnable.callback = callback;
            dbOpHandler.post(runnable);
        }
    }
    
    /**
     * Runs synchronously on the caller's thread under dbOpMutex. mode is passed as the native
     * frequncy argument, and the stored multi-locale title is reduced to one string by
     * getLocaleTitle. Null comes back when the tag database is not ready, no title exists, or an
     * error occurs.
     */
    public static String getUrlTitle(final String url, int mode) {
        if (!tagDbReady) {
            return null;
        }
        dbOpMutex.lock();
        try {
            String title = getUrlTitle(dbInst, url.toLowerCase().getBytes("UTF-8"), LocaleUtils.getLocaleId(LocaleUtils.getCountry()), mode);
            KeywordResultItem info = new KeywordResultItem();
            if (AndroidUtils.isEmpty(title)) {
                info.depth = localCountryCode;
                info.title = null;
                return null;
            }
            getLocaleTitle(title, info);
            return info.title;
        } catch (Exception e) {
            return null;
        } finally {
            dbOpMutex.unlock();
        }            
    }
    
    /**
     * Posts opType 10, which clears the mapping only when the native library reports version 27 or
     * later and otherwise does nothing.
     */
    public static void clearDefaultUrlOfTag(final String tag) {
        if (!tagDbReady || AndroidUtils.isEmpty(tag)) return;
        DbOperation operation = new DbOperation();
        operation.opType = 10;
        operation.key = tag.toLowerCase();
        dbOpHandler.post(operation);
    }
    
    /**
     * Posts opType 4, which stores the lowercased key against the URL as given, for the current
     * locale.
     */
    public static void setDefaultKeyUrlMapping(final String key, final String url) {
        if (!tagDbReady) return;
        
        if (AndroidUtils.isEmpty(key) || AndroidUtils.isEmpty(url)) return;
        DbOperation operation = new DbOperation();
        operation.opType = 4;
        operation.key = key.toLowerCase();
        operation.text = url;
        dbOpHandler.post(operation);
    }
    
    /**
     * Posts a queryType 3 query; the callback later receives up to three tags, on the database
     * thread.
     */
    public static void getUrlTags(final String url, final DataCallback callback) {
        
        if (!tagDbReady) {
            callback.onData(null, null);
            return;
        }
        
        KeywordQuery runnable = new KeywordQuery();
        runnable.queryType = 3;
        runnable.tagName = url;
        runnable.tagCallback = callback;
        dbOpHandler.post(runnable);
        
    }
    
    /**
     * Gated on ready rather than tagDbReady, unlike getUrlTags; queryType 2 asks for at most three
     * most-used tags in the current locale.
     */
    public static void getMostUsedTag(final String url, final DataCallback callback) {
        
        if (!ready) {
            callback.onData(null, null);
            return;
        }
        
        KeywordQuery runnable = new KeywordQuery();
        runnable.queryType = 2;
        runnable.tagName = url;
        runnable.tagCallback = callback;
        dbOpHandler.post(runnable);
    }
    
    /**
     * Posts opType 9; a null or empty title is stored as "".
     */
    public static void setUrlTitle(String url, String title) {
        
        if (!tagDbReady) {
            return;
        }
        if (AndroidUtils.isEmpty(url)) return;
        
        DbOperation operation = new DbOperation();
        operation.opType = 9;
        operation.text = url;
        operation.title = title;
        dbOpHandler.post(operation);
    }
    
    /**
     * With a single segment, "12:Foo" gives depth 12 and title "Foo", "Foo" gives title "Foo", and
     * "ab:Foo" keeps the whole string as the title. With several segments, one tagged
     * localCountryCode wins and ends the search, and otherwise the last code-0 segment is used.
     * Either way depth is set to localCountryCode. When nothing matches, info is left unchanged.
     */
    private static void getLocaleTitle(String title, KeywordResultItem info) {
        String[] subTitle = title.split(TITLE_SPERATOR);
        if (subTitle.length == 1) {
            String[] parts= subTitle[0].split(":", 2);
            if (parts.length > 1) {
                try {
                    info.depth = Integer.parseInt(parts[0]);
                    info.title = parts[1];
                } catch (NumberFormatException e) {
                    info.title = subTitle[0];
                }
            } else {
                info.title = parts[0];
            }
            return;
        }
        
        for (int i = 0; i < subTitle.length; i ++) {
            String[] parts= subTitle[i].split(":", 2);
            if (parts.length == 2) {
                try {
                    int code = Integer.parseInt(parts[0]);
                    if (code == localCountryCode || code == 0) {
                        info.depth = localCountryCode;
                        info.title = parts[1];
                        if (code == localCountryCode)
                            break;
                    }
                } catch (Exception e) {
                }
            }
        }
        
     
    }
    
    /**
     * Replaces or appends the segment for locale. With locale 5: "" gives "5:New", "5:Old" gives
     * "5:New", and "5:Old###0:Def" gives "0:Def###5:New", moving the segment to the end.
     * "0:Def###5:Old###7:X" gives "0:Def###5:New###7:X", and "0:Def" gives "0:Def###5:New".
     */
    public static String changeLocaleTitle(final String title, final String changed, int locale) {
        if (AndroidUtils.isEmpty(title)) {
            return locale + ":" + changed;
        }
        
        int index = 0;
        if (!title.startsWith(locale + ":")) {
            index = title.indexOf(TITLE_SPERATOR + locale + ":");
            if (index >= 0) {
                index += TITLE_SPERATOR.length();
            }
        }
        if (index >= 0) {
            int end = title.indexOf(TITLE_SPERATOR, index);
            if (end > 0) {
                if (index == 0) {
                    return title.substring(end + TITLE_SPERATOR.length()) + TITLE_SPERATOR + locale + ":" + changed;
                } else {
                    return title.substring(0, index) + locale + ":" + changed + title.substring(end);
                }
            }
            
            if (index == 0) {
                return locale + ":" + changed;
            }
            return title.substring(0, index) + locale + ":" + changed;
        }

        return title + TITLE_SPERATOR + locale + ":" + changed;
    }
    
    /**
     * Only http, https and the two folder tag prefixes are reported to the server, compared
     * case-insensitively.
     */
    private static boolean urlSupportedByServer(String url) {
        String lowerUrl = url.toLowerCase();
        return lowerUrl.startsWith("folder://tag#storage") || lowerUrl.startsWith("folder://tag#root") 
                || lowerUrl.startsWith("http://") || lowerUrl.startsWith("https://");
    }
    
    /**
     * Posts opType 6, which stores a like locally and informs the server only if that succeeded
     * and the URL is supported.
     */
    public static void likeUrl(String url) {
        if (!tagDbReady) return;
        if (AndroidUtils.isEmpty(url)) return;
        
        DbOperation operation = new DbOperation();
        operation.opType = 6;
        operation.text = url;
        dbOpHandler.post(operation);
    }
    
    /**
     * Posts opType 7, the same path as likeUrl but with like set to 0.
     */
    public static void unlikeUrl(String url) {
        if (!tagDbReady) return;
        if (AndroidUtils.isEmpty(url)) return;
        
        DbOperation operation = new DbOperation();
        operation.opType = 7;
        operation.text = url;
        dbOpHandler.post(operation);
    }
    
    /**
     * Synchronous under dbOpMutex; returns 0 when not ready or on any error, so 0 does not prove
     * the URL has no likes.
     */
    public static int getLikeNumber(String url) {
        if (!ready) return 0;
        
        dbOpMutex.lock();
        try {
            return getLikeNumber(dbInst, url.toLowerCase().getBytes("UTF-8"), LocaleUtils.getLocaleId(LocaleUtils.getCountry()));
        } catch (Exception e) {
            return 0;
        } finally {
            dbOpMutex.unlock();
        }        
    }
    
    public static boolean urlHasBeenLiked(String url) {
        if (!ready) return false;
        
        dbOpMutex.lock();
        try {
            return urlHasBeenLiked(dbInst, url.toLowerCase().getBytes("UTF-8")) != 0;
        } catch (Exception e) {
            return false;
        } finally {
            dbOpMutex.unlock();
        }        
    }
    
    /**
     * Native result codes; the write paths here treat both 0 and 101 as success.
     */
    private static final int SQLITE_DONE = 101;
    private static final int SQLITE_OK = 0;
    
    /**
     * position holds the native url id from onGetUrl, and 0 means the item did not come from the
     * database; in that case the callback is answered at once with false.
     */
    public static void deleteUrl(KeywordResultItem info, DataCallback callback) {
        if (info.position == 0) {
            callback.onData(false, "not in url db");
            return;
        }
        DbOperation operation = new DbOperation();
        operation.info = info;
        operation.opType = 2;
        operation.callback = callback;
        dbOpHandler.post(operation);
    }
    
    /**
     * opType 3 merges info.title into the stored titles for locale info.depth and passes
     * info.count as the start page.
     */
    public static void updateUrl(KeywordResultItem info, DataCallback callback) {
        if (info.position == 0) {
            callback.onData(false, "no in url db");
            return;
        }
        DbOperation operation = new DbOperation();
        operation.info = info;
        operation.opType = 3;
        operation.callback = callback;
        dbOpHandler.post(operation);
    }
    
    /**
     * Lowercases non-empty entries of the caller's lists in place, then posts those same list
     * objects with opType 5.
     */
    public static void tagUrl(List<String> tags, List<String> urls, String url, String title) {
        if (!tagDbReady)
            return;
        
        if (AndroidUtils.isEmpty(url)) return;
        
        DbOperation operation = new DbOperation();
        if (tags != null) {
            for (int i = 0; i < tags.size(); i++) {
                String tag = tags.get(i);
                if (!AndroidUtils.isEmpty(tag)) {
                    tags.set(i, tag.toLowerCase());
                }
            }
        }

        if (urls != null) {
            for (int i = 0; i < urls.size(); i++) {
                String tag = urls.get(i);
                if (!AndroidUtils.isEmpty(tag)) {
                    urls.set(i, tag.toLowerCase());
                }
            }
        }
        operation.opType = 5;
        operation.tagList = tags;
        operation.text = url;
        operation.urlList = urls;
        operation.title = title;
        dbOpHandler.post(operation);
    }

    /**
     * Returns the shared query's live results list, which is null before its first run and is
     * cleared and refilled by each later run.
     */
    public static List<KeywordResultItem> getCurrentKeywordList() {
        KeywordQuery runnable = queryRunnable;
        if (runnable != null)
            return runnable.results;
        return null;
    }

    public static void onKeywordInfoDeleted(KeywordResultItem info) {

        // Removes the item from the shared results list in place.
        KeywordQuery runnable = queryRunnable;
        if (runnable != null)
            runnable.results.remove(info);
    }
    
    // Called from native code for each url found; returns 1 to stop the query.
    public static int onGetUrl(int id, String path, String title, int isHidden, int urlId) {
        // Skips an entry by returning 0, which keeps the native scan going. A kind of 0 is
        // skipped, kind 1 keeps the raw path, and other kinds are resolved to a folder path. Local
        // paths must load from the LocalFile cache, and kind 2 must be a directory. An empty title
        // falls back to the site name, and an entry that still has no title is dropped.
        try {

            KeywordResultItem info = new KeywordResultItem();
            info.index = id;
            info.kind = UriUtils.getFolderType(path);
            if (info.kind == 0)
                return 0;

            if (info.kind == 1) {
                info.path = path;
            } else {
                try {
                    info.path = UriUtils.getFolderPath(info.kind, path);
                    if(PathUtils2.isLocalPath(info.path)) {
                        LocalFile f = LocalFile.fromPath(info.path);
                        if (!f.loadFromCache())
                            return 0;
                        if (info.kind == 2 && !f.isDirectory2())
                            return 0;
                    }
                }catch(Exception e) {
                    return 0;
                }
            }

            if (AndroidUtils.isEmpty(title)) {
                info.depth = localCountryCode;
                info.title = UriUtils.getSiteName(path);
            } else {
                getLocaleTitle(title, info);
            }
            if (AndroidUtils.isEmpty(info.title)) {
                return 0;
            }
            
            
            info.count = 0;
            info.hidden = isHidden > 0;
            // The native url id that deleteUrl, updateUrl and onKeywordSelected later pass back; a
            // nonzero value marks the item as stored.
            info.position = urlId;
            
            // KeywordQuery appends the item and RandomUrlTask keeps it; DbOperation is no
            // DataCallback, so items reported during a write are discarded.
            if (currentRunnable instanceof DataCallback) {
                ((DataCallback)currentRunnable).onData(null, info);
            }

            // Returns 1 only when the running KeywordQuery has been stopped by a newer clear
            // query; this item has already been delivered by then.
            if (currentRunnable == null || !(currentRunnable instanceof KeywordQuery) || !((KeywordQuery) currentRunnable).stopped)
                return 0;

            return 1;
        } catch (Throwable e) {
            return 1;
        }
    }

    // Called from native code for each tag found.
    public static int onGetTag(String tag) {
        // Always returns 0, so a tag scan is never cut short from here.
        try {
            if (currentRunnable instanceof DataCallback) {
                ((DataCallback)currentRunnable).onData(null, tag);
            }
        } catch (Throwable e) {
        }

        return 0;
    }
    
    /**
     * One runnable for every write, selected by opType. 1 uses info, 2 and 3 use info, 4 and 10
     * use key (4 also text), 5 uses text, title and both lists, 6 and 7 use text, 8 uses text,
     * title and id, and 9 uses text and title. ret stays -1 when the type is unknown or a call
     * throws, so the callback then reports false.
     */
    static class DbOperation implements Runnable {
        int                   opType;
        
        KeywordResultItem info;
        
        String text;
        int id;
        
        List tagList;
        List urlList;
        
        String key;
        String title;
        
        DataCallback callback;

        @Override
        public void run() {
            // Set before any native call so callbacks made during the operation find this
            // runnable.
            currentRunnable = this;
            int ret = -1;
            try {
                if (opType == 1) {
                    LogUtil.logError("EEE", "update frequence,id:" + info.index + ", urlId:" + info.position);
                    ret = updateFrequnce(dbInst, info.index, info.position);
                } else if (opType == 2) {
                    ret = deleteUrlById(dbInst, info.position, info.path.getBytes("UTF-8"));
                } else if (opType == 3) {
                    
                    // Reads every stored locale title for the URL and rewrites only the segment
                    // for info.depth before saving.
                    String title = getUrlAllTitles(dbInst, info.position);
                    String newTitle = changeLocaleTitle(title, info.title, info.depth);
                    ret = updateUrl(dbInst, info.position, newTitle.getBytes("UTF-8"), info.depth, info.count);
                } else if (opType == 4) {
                    ret = setDefaultUrl(dbInst, key.getBytes("UTF-8"), text.getBytes("UTF-8"), LocaleUtils.getLocaleId(LocaleUtils.getCountry()));
                } else if (opType == 5) {
                    if (AndroidUtils.isEmpty(title)) {
                        title = UriUtils.getSiteName(text);
                    }
                    
                    // urls collects the tagList entries stored with urlIsChanged 1, and tags
                    // collects the urlList entries stored with 0; both go to the server in that
                    // order.
                    List<String> urls = new ArrayList<String>();
                    List<String> tags = new ArrayList<String>();
                    if (tagList != null) {
                        for (int i = 0; i < tagList.size(); i++) {
                            ret = tagUrl(dbInst, ((String)tagList.get(i)).getBytes("UTF-8"), text.getBytes("UTF-8"), title.getBytes("UTF-8"), LocaleUtils.getLocaleId(LocaleUtils.getCountry()), 1);
                            if (ret == SQLITE_DONE || ret == SQLITE_OK) {
                                urls.add((String)tagList.get(i));
                            }
                        }
                    }
                    if (urlList != null) {
                        for (int i = 0; i < urlList.size(); i++) {
                            ret = tagUrl(dbInst, ((String)urlList.get(i)).getBytes("UTF-8"), text.getBytes("UTF-8"), title.getBytes("UTF-8"), LocaleUtils.getLocaleId(LocaleUtils.getCountry()), 0);
                            if (ret == SQLITE_DONE || ret == SQLITE_OK) {
                                tags.add((String)urlList.get(i));
                            }
                        }
                    }
                    
                    // Server submission runs on a BaseTask, not on the database thread. A positive
                    // id is attached locally through a posted opType 8, and the task waits up to
                    // 2000 ms for its callback; close resets the condition afterwards.
                    if ((urls.size() > 0 || tags.size() > 0) && urlSupportedByServer(text)) {
                        new BaseTask(FooApp.uiCreator) {
                            
                            @Override
                            public boolean task() {
                                int id = ServerApi.submitTags(text, title, urls, tags, LocaleUtils.getLocaleId(LocaleUtils.getCountry()));
                                if (id > 0) {
                                    final ConditionVariable done = new ConditionVariable();
                                    DbOperation dbOp = new DbOperation();
                                    dbOp.text = text;
                                    dbOp.title = title;
                                    dbOp.opType = 8;
                                    dbOp.id = id;
                                    dbOp.callback = new DataCallback() {
                                        @Override
                                        public void onData(Object data, Object tag) {
                                            done.open();
                                        }
                                    };
                                    dbOpHandler.post(dbOp);
                                    done.block(2000);
                                    done.close();
                                }
                                return id != 0;
                            }
                        }.start();
                    }
                } else if (opType == 8) {
                    // The server id is stored together with the path type that AndroidUtils
                    // derives from the URL.
                    ret = attachUrlId(dbInst, text.getBytes("UTF-8"), title.getBytes("UTF-8"), id, LocaleUtils.getLocaleId(LocaleUtils.getCountry()), AndroidUtils.getPathType(text));
                } else if (opType == 6 || opType == 7) {
                    // opType 6 passes like=1 and opType 7 passes 0; the server is told only after
                    // a local result of 0 or 101.
                    ret = likeUrl(dbInst, text.getBytes("UTF-8"), LocaleUtils.getLocaleId(LocaleUtils.getCountry()), opType == 6 ? 1 : 0);
                    if ((ret == 0 || ret == 101) && urlSupportedByServer(text)) {
                        new BaseTask(FooApp.uiCreator) {
                            
                            @Override
                            public boolean task() {
                                return ServerApi.setLike(text, LocaleUtils.getLocaleId(LocaleUtils.getCountry()),opType == 6);
                            }
                        }.start();
                    }
                } else if (opType == 9) {
                    if (AndroidUtils.isEmpty(title))
                        title = "";
                    ret = setUrlTitle(dbInst, text.getBytes("UTF-8"), title.getBytes("UTF-8"), LocaleUtils.getLocaleId(LocaleUtils.getCountry()));
                } else if (opType == 10) {
                    // Below library version 27 nothing is cleared, yet ret is forced to 0, so the
                    // callback reports success either way.
                    if (getLibVersion() >= 27) {
                        unsetDefaultUrl(dbInst, key.getBytes("UTF-8"));
                    }
                    ret = 0;
                }
            } catch (Throwable e) {
            }
            // The callback runs on the database thread while dbOpMutex is held; the text always
            // carries the raw code, even on success.
            if (callback != null) {
                callback.onData(ret == SQLITE_DONE || ret == SQLITE_OK, "sqlite error:" + ret);
            }
            currentRunnable = null;
        }
        
    }
    
    
    
    /**
     * Posts one native random pick for a locale mode; the callback gets the native return value
     * and the last item delivered through onData, which is null if none arrived.
     */
    static class RandomUrlTask implements Runnable, DataCallback {
        int mode = 0;
        DataCallback callback = null;
        KeywordResultItem result = null;

        @Override
        public void run() {
            currentRunnable = this;
            int ret = getRandomUrl(dbInst, mode);
            if (callback != null) {
                callback.onData(ret, result);
            }
            currentRunnable = null;
        }

        @Override
        public void onData(Object param, Object data) {
            if (data != null) {
                result = (KeywordResultItem) data;
            }
        }
        
    }
    
    /**
     * queryType 1, the default, is a keyword search feeding results to listener. Types 2 and 3
     * gather tag strings into tagList for tagCallback. stopped lets getKeyWordInfo cancel a shared
     * instance.
     */
    static class KeywordQuery implements Runnable, DataCallback {
        String queryText;
        int limit;
        int queryType = 1;
        int flags;
        
        String tagName;
        
        boolean stopped = false;
        boolean includeAll = false;
        OnGetKeywordDoneListener listener = null;
        List results = null;
        
        List tagList = null;
        DataCallback tagCallback;

        @Override
        public void run() {
            currentRunnable = this;
            try {
                if (queryType == 1) {
                    // Cleared at the start of each run so a reused shared query is not left
                    // cancelled; it is synchronized with the write in getKeyWordInfo.
                    synchronized (this) {
                        stopped = false;
                    }
                    // Allocated once per instance and cleared on each run; listeners receive this
                    // same list object.
                    if (results == null)
                        results = new ArrayList<KeywordResultItem>(QUERY_NUM_LIMIT);
                    String query = queryText;
                    int ret = LocaleUtils.getLocaleId(LocaleUtils.getCountry());
                    results.clear();
                    getUrls(dbInst, queryText.toLowerCase().getBytes("UTF-8"), queryText.length() == 1 ? 1 : 0, limit, ret, showSensitive ? 1 : 0, flags); 

                    // A stopped query delivers nothing unless includeAll is set, in which case its
                    // possibly cut-short results are still delivered.
                    if (stopped && !includeAll) {
                        LogUtil.logError("EEE", "query:" + query + "  stopped");
                    } else if (listener != null) {
                        recheckDefaultSite(queryText, results);
                        listener.onKeywordGotten(results);
                    }
                } else if (queryType == 3 || queryType == 2) {
                    // Asks for at most three tags, which arrive through onGetTag and then onData.
                    if (tagList == null)
                        tagList = new ArrayList();
                    if (queryType == 2) {
                        getMostUsedTag(dbInst, tagName.getBytes("UTF-8"), LocaleUtils.getLocaleId(LocaleUtils.getCountry()), 3);
                    } else {
                        getTags(dbInst, tagName.getBytes("UTF-8"), 3);
                    }
                    // Called even when no tags were found, with an empty list; if an exception
                    // occurred earlier, the callback is never called.
                    tagCallback.onData(null, tagList);
                    
                }
            } catch(Exception e) {}
            currentRunnable = null;
        }

        @Override
        public void onData(Object param, Object data) {
            if (data != null) {
                if (queryType == 1) {
                    KeywordResultItem info = (KeywordResultItem) data;
                    results.add(info);
                } else if (queryType == 3 || queryType == 2) {
                    String info = (String) data;
                    if (PathUtils2.isAppPath(info)) {
                        info = "app://" + AppCache.getCaseInsensitivePackage(info.substring(6));
                    }
                    tagList.add(info);
                }
            }
        }
    }

    /**
     * Synchronous under dbOpMutex with a lowercased key; returns null when the tag database is not
     * ready or an error occurs. recheckDefaultSite calls it while the handler already holds the
     * lock.
     */
    public static String getDefaultUrl(final String key) {
        if (!tagDbReady) {
            return null;
        }
        dbOpMutex.lock();
        try {
            return getDefaultUrl(dbInst, key.toLowerCase().getBytes("UTF-8"));

        } catch (Exception e) {
            return null;
        } finally {
            dbOpMutex.unlock();
        }
    }


}

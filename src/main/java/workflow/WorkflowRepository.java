/*
 * Client and in-memory cache for workflows held on a server. fetchWorkflows pages the public list
 * into allWorkflows using the server's offset and finish fields, and fetchMyWorkflows loads one
 * user's list into myWorkflows once. The delete, download and upload calls each post a
 * BinaryBundle with an action name and device hash to StoragePaths.checkUrl. Every request runs on
 * a fresh Thread, shows a toast when the server gives no answer, and reports through DataCallback
 * from a finally block. clearCache and getMyWorkflows reset the cached state; getMyWorkflows does
 * so when the signed-in account no longer matches myUserId.
 */
package workflow;

import android.widget.Toast;

import callback.DataCallback;

import com.galnono.android.AppSettings2;
import com.galnono.android.StoragePaths;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import account.AccountHelper;

import app.util2.AndroidUtils;
import app.util2.BinaryBundle;
import app.util2.HttpUtils;
import app.util2.LocaleUtils;
import app.util2.LogUtil;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import app.util2.ToastUtils;
import app.util2.TypedMap;

import json.JsonArray;
import json.JsonObject;

import workflow2.Workflow;

public abstract class WorkflowRepository {
    static List allWorkflows = new ArrayList();
    static List myWorkflows = new ArrayList();
    static boolean myWorkflowsLoaded = false;
    /**
     * The account id that the contents of myWorkflows belong to. It is set by fetchMyWorkflows and
     * compared in getMyWorkflows.
     */
    static int myUserId = 0;
    /**
     * Server-supplied paging cursor, sent with the next fetchWorkflows request. finished holds the
     * inverse of the server's finish field.
     */
    private static int offset = 0;
    private static boolean finished = true;
    /**
     * Set before the fetchWorkflows thread starts and cleared in its finally block. A second call
     * made in the meantime returns at once without calling its callback.
     */
    static boolean loading = false;

    /**
     * With mine=true, this empties myWorkflows and lets fetchMyWorkflows load again. With false,
     * it empties allWorkflows and restarts paging at offset 0 with finished set to true.
     */
    public static void clearCache(boolean mine) {
        if (mine) {
            myWorkflows.clear();
            myWorkflowsLoaded = false;
        } else {
            allWorkflows.clear();
            offset = 0;
            finished = true;
        }
    }

    public static void deleteWorkflow(final int wfId, final DataCallback callback) {
        new Thread() {
            @Override
            public void run() {
                boolean res = false;
                try {
                    String url = StoragePaths.checkUrl;

                    BinaryBundle bundle = new BinaryBundle();
                    bundle.putString("action", "delWorkflow");
                    bundle.putInt("wfid", wfId);
                    bundle.putString("d2", AndroidUtils.getDeviceHash());

                    // -1 means the server gave no answer. The toast is shown, and the return still
                    // runs the finally block, so the callback gets false.
                    int r = HttpUtils.postForStatus(url, bundle.toBytes());
                    if (r == -1) {
                        ToastUtils.show(ResourceUtil.getString(StringResources.network_error) + ", " + ResourceUtil.getString(StringResources.try_later), Toast.LENGTH_LONG);
                        return;
                    }

                    // Only status 0 counts as success, but the first cached entry with this id is
                    // removed for any status other than -1.
                    res = r == 0;
                    synchronized (myWorkflows) {
                        int i = 0;
                        for (i = 0; i < myWorkflows.size(); i++) {
                            if (((WorkflowProperty) myWorkflows.get(i)).propertyId == wfId) {
                                myWorkflows.remove(i);
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                } finally {
                    // Runs on every path, including exceptions, so callback must not be null. The
                    // first argument is always null here.
                    callback.onData(null, res);
                }

            }
        }.start();
    }

    public static void downloadWorkflow(final int userId, final int wfId, final DataCallback callback) {
        new Thread() {
            @Override
            public void run() {
                // The target path is chosen from the current time in milliseconds before the
                // request, so the callback gets it even when the download fails.
                String ret = StoragePaths.tmpDir + "/" + System.currentTimeMillis() + ".fvt";
                boolean res = false;
                try {
                    String url = StoragePaths.checkUrl;

                    BinaryBundle bundle = new BinaryBundle();
                    bundle.putString("action", "downloadWorkflow");
                    bundle.putInt("wfid", wfId);
                    bundle.putString("d2", AndroidUtils.getDeviceHash());
                    bundle.putString("lang", LocaleUtils.getLanguage());

                    if (!new File(StoragePaths.tmpDir).exists())
                        new File(StoragePaths.tmpDir).mkdirs();

                    bundle.putInt("userId", userId);
                    int r = HttpUtils.postDownload(url, bundle.toBytes(), ret, null);
                    if (r == -1) {
                        ToastUtils.show(ResourceUtil.getString(StringResources.network_error) + ", " + ResourceUtil.getString(StringResources.try_later), Toast.LENGTH_LONG);
                        return;
                    }

                    res = r == 0;
                } catch (Exception e) {
                } finally {
                    // The argument order differs from the other methods here: the success flag
                    // comes first, then the file path.
                    callback.onData(res, ret);
                }

            }
        }.start();
    }

    /**
     * If there is no account, or its id differs from myUserId, the cache is cleared. The caller
     * then gets an empty list, and fetchMyWorkflows will request again. The live shared list is
     * returned.
     */
    public static List getMyWorkflows() {
        AccountHelper.AccountInfo account = AccountHelper.loadAccount(false);
        if (account == null || account.accountId != myUserId)
            clearCache(true);
        return myWorkflows;
    }

    public static List getWorkflows() {
        return allWorkflows;
    }

    public static boolean isFinished() {
        return finished;
    }

    /**
     * A null or non-array input yields an empty list. Any element that is not a JsonObject, or any
     * other exception, makes the whole result null, which callers check for.
     */
    private static List parseWorkflows(Object wfs) {
        try {
            List ret = new ArrayList();
            if (wfs != null && wfs instanceof JsonArray) {
                JsonArray arr = (JsonArray) wfs;
                for (int i = 0; i < arr.size(); i++) {
                    JsonObject val = (JsonObject) arr.get(i);
                    WorkflowProperty p = new WorkflowProperty();
                    // Server fields map to differently named properties: like to rank, download to
                    // order, publish to reviewState, time to priority, and model to altName.
                    p.propertyId = TypedMap.getIntFrom(val, "_id", 0);
                    p.propertyName = TypedMap.getStringFrom(val, "name", null);
                    p.description = TypedMap.getStringFrom(val, "desc", null);
                    p.setKeywords(TypedMap.getStringFrom(val, "keywords", null));
                    p.altName = TypedMap.getStringFrom(val, "model", null);
                    p.rank = TypedMap.getIntFrom(val, "like", 0);
                    p.order = TypedMap.getIntFrom(val, "download", 0);
                    p.version = TypedMap.getIntFrom(val, "version", 0);
                    p.reviewState = TypedMap.getIntFrom(val, "publish", 0);
                    p.priority = TypedMap.getIntFrom(val, "time", 0);
                    p.userName = TypedMap.getStringFrom(val, "display", null);
                    p.userId = TypedMap.getIntFrom(val, "userId", 0);
                    p.rejectReason = TypedMap.getStringFrom(val, "reason", null);

                    int versionData = WorkflowManager2.getIdByType(p.propertyId);
                    // A getIdByType result of -1 gives 0. A value below the server version gives
                    // 2, and any other value gives 1. For example, 3 against version 5 gives 2,
                    // and 5 against 5 gives 1.
                    p.versionState = versionData == -1 ? 0 : versionData < p.version ? 2 : 1;

                    ret.add(p);
                }
            }
            return ret;
        } catch (Exception e) {
            LogUtil.logErrorThrowable("EEE", "parse workflowInfo exception", e);
            return null;
        }
    }

    public static void fetchWorkflows(final String keywords, final int sort, final DataCallback callback) {
        if (loading)
            return;
        loading = true;
        new Thread() {
            @Override
            public void run() {
                int ret = 0;
                try {
                    String url = StoragePaths.checkUrl;

                    BinaryBundle bundle = new BinaryBundle();
                    bundle.putString("action", "getWorkflow");
                    bundle.putString("lang", AppSettings2.getInstance().getBoolean("wf_show_all_lang", false) ? "all" : LocaleUtils.getLanguage());
                    if (!AndroidUtils.isEmpty(keywords)) {
                        bundle.putString("keywords", keywords);
                    }
                    bundle.putInt("offset", offset);
                    bundle.putString("d2", AndroidUtils.getDeviceHash());
                    // Sort codes 50, 41 and 40 map to 1, 2 and 3; any other value sends 0.
                    bundle.putInt("sort", sort == 50 ? 1 : sort == 41 ? 2 : sort == 40 ? 3 : 0);

                    HttpUtils.ServerResult jsonData = HttpUtils.postGetJson(url, bundle.toBytes());
                    if (jsonData == null) {
                        ToastUtils.show(ResourceUtil.getString(StringResources.network_error) + ", " + ResourceUtil.getString(StringResources.try_later), Toast.LENGTH_LONG);
                        return;
                    }

                    if (jsonData.status != 0 || jsonData.json == null) {
                        LogUtil.logError("EEE", "server return failed:" + jsonData.status);
                        return;
                    }
                    Map data = jsonData.json;
                    Object result = data.get("offset");
                    Object wfs = jsonData.json.get("wfs");
                    // offset changes only when the response carries it; otherwise the next page
                    // reuses the old cursor.
                    if (result != null) {
                        offset = TypedMap.getIntFrom(jsonData.json, "offset", offset);
                    }
                    // When the finish field is absent, the default of true makes finished false.
                    finished = !TypedMap.getBooleanFrom(jsonData.json, "finish", true);
                    List list = parseWorkflows(wfs);
                    // Success is reported once the response is parsed, even for an empty page or
                    // when parseWorkflows returns null.
                    ret = 1;
                    if (list != null && list.size() > 0) {
                        synchronized (allWorkflows) {
                            allWorkflows.addAll(list);
                        }
                    }
                } catch (Exception e) {
                    return;
                } finally {
                    // The callback runs before loading is cleared, so a fetchWorkflows call made
                    // from inside the callback returns at once.
                    callback.onData(null, ret == 1);
                    loading = false;
                }

            }
        }.start();
    }

    public static void fetchMyWorkflows(final int userId, final DataCallback callback) {
        if (myWorkflowsLoaded) {
            // When the list is already loaded, the callback runs synchronously on the caller's
            // thread with true, and no request is made.
            callback.onData(null, true);
            return;
        }
        new Thread() {
            @Override
            public void run() {
                boolean ret = false;
                try {
                    String url = StoragePaths.checkUrl;

                    BinaryBundle bundle = new BinaryBundle();
                    bundle.putString("action", "myWorkflow");
                    bundle.putInt("userId", userId);
                    bundle.putString("d2", AndroidUtils.getDeviceHash());

                    HttpUtils.ServerResult jsonData = HttpUtils.postGetJson(url, bundle.toBytes());
                    if (jsonData == null) {
                        ToastUtils.show(ResourceUtil.getString(StringResources.network_error) + ", " + ResourceUtil.getString(StringResources.try_later), Toast.LENGTH_LONG);
                        return;
                    }

                    if (jsonData.status != 0 || jsonData.json == null) {
                        LogUtil.logError("EEE", "server return failed:" + jsonData.status);
                        return;
                    }
                    Object wfs = jsonData.json.get("data");

                    List list = parseWorkflows(wfs);
                    synchronized (myWorkflows) {
                        // Re-checking myWorkflowsLoaded under the lock keeps two overlapping
                        // fetches from adding the list twice. The loaded flag is set even when the
                        // list is empty or null.
                        if (!myWorkflowsLoaded && list != null && list.size() > 0)
                            myWorkflows.addAll(list);
                        myUserId = userId;
                        myWorkflowsLoaded = true;
                    }
                    ret = true;
                } catch (Exception e) {
                    return;
                } finally {
                    callback.onData(null, ret);
                }

            }
        }.start();
    }

    /**
     * Sets versionState to 0 on every allWorkflows entry with this id. Any exception ends the loop
     * silently.
     */
    public static void resetInstallStatus(int id) {
        try {
            for (int i = 0; i < allWorkflows.size(); i++) {
                if (((WorkflowProperty) allWorkflows.get(i)).propertyId == id)
                    ((WorkflowProperty) allWorkflows.get(i)).versionState = 0;
            }
        } catch (Exception e) {
        }
    }

    public static void uploadWorkflow(final int userId, final String userName, final String name, final String desc, final String tag, final String device, final Workflow workflow, final DataCallback callback) {
        new Thread() {
            @Override
            public void run() {
                int ret = 0;
                try {
                    String url = StoragePaths.checkUrl;

                    BinaryBundle bundle = new BinaryBundle();
                    bundle.putString("action", "uploadWorkflow");
                    bundle.putString("d2", AndroidUtils.getDeviceHash());
                    bundle.putInt("userId", userId);
                    bundle.putString("display", userName);
                    bundle.putString("name", name);
                    bundle.putString("keywords", tag);
                    bundle.putString("desc", desc);
                    bundle.putString("lang", LocaleUtils.getLanguage());
                    bundle.putString("device", device);
                    // The package is serialized before the request. A null result skips the size
                    // check below and is passed to putByteArray as is.
                    byte[] data = workflow.exportPackage().toBytes();
                    // Packages of 10 MB or more are rejected with -2
                    if (data != null && data.length >= (10 * 1024 * 1024)) {
                        // The limit is 10 * 1024 * 1024 = 10,485,760 bytes, and a package of
                        // exactly that size is also refused.
                        ret = -2;
                        return;
                    }

                    bundle.putByteArray("wf", data);

                    // The reply text is parsed as the workflow id; null means the server gave no
                    // answer.
                    String id = HttpUtils.postForString(url, bundle.toBytes());

                    if (id == null) {
                        ToastUtils.show(ResourceUtil.getString(StringResources.network_error) + ", " + ResourceUtil.getString(StringResources.try_later), Toast.LENGTH_LONG);
                        return;
                    }

                    // An empty reply leaves ret at 0. Non-numeric text throws, is caught, and also
                    // leaves ret at 0.
                    if (!AndroidUtils.isEmpty(id))
                        ret = Integer.parseInt(id);

                    // The cache is touched only after myWorkflows has been loaded.
                    if (myWorkflowsLoaded && ret > 0) {
                        WorkflowProperty p = null;
                        // An entry with the returned id is updated in place. Otherwise a new entry
                        // is appended; nothing changes when ret is 0 or negative.
                        synchronized (myWorkflows) {
                            if (ret > 0) {
                                for (int i = 0; i < myWorkflows.size(); i++) {
                                    if (ret == ((WorkflowProperty) myWorkflows.get(i)).propertyId) {
                                        p = (WorkflowProperty) myWorkflows.get(i);
                                        break;
                                    }
                                }
                            }
                            if (p == null) {
                                p = new WorkflowProperty();
                                myWorkflows.add(p);
                            }
                        }

                        // These assignments happen after the lock is released, on an entry that is
                        // already in the list. The counters restart at 0, and priority takes the
                        // current Unix time, the same slot that parseWorkflows fills from the
                        // server's time field.
                        p.propertyId = ret;
                        p.reviewState = 0;
                        p.propertyName = name;
                        p.description = desc;
                        p.setKeywords(tag);
                        p.altName = device;
                        p.rank = 0;
                        p.order = 0;
                        p.version = 0;
                        p.priority = AndroidUtils.getUnixTime();
                    }
                } catch (OutOfMemoryError e) {
                    // Running out of memory while exporting or sending is reported as -2, the same
                    // code as an oversized package.
                    ret = -2;
                    return;
                } catch (Exception e) {
                    return;
                } finally {
                    // The callback value is -2 for a package that is too large or for running out
                    // of memory. It is 0 when there is no answer, an empty or non-numeric reply,
                    // or any other error. Otherwise it is the parsed reply.
                    callback.onData(null, ret);
                }

            }
        }.start();
    }
}

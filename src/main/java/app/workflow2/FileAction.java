/*
 * Runs one workflow step that performs a file operation chosen by actionId, labelled by getTitle
 * as get, open, delete, copy, move, rename, compress, decompress, write, download, read text, list
 * folder or new folder. Up to three arguments live in arg1 to arg3; save and restore persist them,
 * and getItems offers them for editing through parameter lists that are built once and shared
 * statically by all instances. At run time createController resolves arg1 and branches on
 * actionId. Calls into FooApp.WebWidgetHelper or HttpDownloader are asynchronous: the step takes a
 * signal counter, blocks in awaitSignal, and the callback fills the returned entry's payload
 * before it signals. For copy, move and rename, onPrepare, isRunnable, accepts, onResult and
 * getItems together manage an optional overwrite flag in arg3.
 */
package app.workflow2;

import android.graphics.Bitmap;
import android.util.SparseIntArray;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import app.item.FileItem2;
import app.nodes.StartNode;
import app.util2.AndroidUtils;
import app.util2.AppCache;
import app.util2.BinaryBundle;
import app.util2.FileUtils;
import app.util2.HttpDownloader;
import app.util2.PathUtils2;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import app.util2.ThemeColorMap;
import app.util2.TypedMap;
import app.workflow3.Event;
import app.workflow3.EventEntry;
import app.workflow3.ProcessInstance;
import workflow3.AppItem;
import workflow3.BoolItem;
import workflow3.EmptyValue;
import workflow3.FileCondition;
import workflow3.ListValue;
import workflow3.SettingDefaultItem;
import workflow3.Text;

import callback.DataCallback;

import com.galnono.android.FooApp;
import com.galnono.android.StoragePaths;
import com.galnono.android.plugin.MainInterface;

import workflow.TaskUtils;
import workflow2.Workflow;
import workflow2.WfData;
import workflow2.WorkflowActivity;
import com.galnono.android.galnono.fvvideoplayer.R;

/**
 * There is one instance per workflow node, but the static parameter lists below are shared by
 * every instance.
 */
public class FileAction extends WorkflowActivity {

    /**
     * Parameter descriptors for getItems are built lazily on first use and then shared by every
     * FileAction, so changes that getItems makes to them are seen by all instances.
     */
    private static List folderChooseParams;
    /**
     * The overwrite toggle descriptor is appended as the third entry to both copyMoveParams and
     * renameParams; whichever list is built first creates it.
     */
    private static ActivityArg overwriteParam;
    private static List fileChooseParams;
    private static List copyMoveParams;
    private static List renameParams;
    private static List compressParams;
    private static List urlParams;
    private static List charsetParams;
    private static List contentParams;
    private static List openParams;
    private static List decompressParams;
    private static List newFolderParams;

    /**
     * Selects the operation, 0 through 12; createController, getTitle, getItems and the overwrite
     * hooks all branch on it. Any other value produces no payload, a null title and no parameters.
     */
    public int actionId;
    /**
     * The primary input is resolved with TaskUtils.resolveData before any branch runs; a null
     * result ends the step with no payload.
     */
    public WfData arg1 = null;
    /**
     * The secondary input's meaning depends on the action: destination folder for copy, move,
     * decompress and download, target file for write, app for open, new name for rename and new
     * folder, and charset for read text.
     */
    public WfData arg2 = null;
    /**
     * Overwrite flag for copy, move and rename; only a BoolItem is read, and anything else counts
     * as false.
     */
    public WfData arg3 = null;

    public FileAction(int id) {
        super(id, 8);
    }

    /**
     * Only the read-text action reports a name, taken from the text or condition path in arg1;
     * every other action returns null.
     */
    @Override
    public String getName() {
        if (actionId == 10 && (arg1 instanceof Text)) {
            return ((Text) arg1).text;
        }
        if (actionId == 10 && (arg1 instanceof FileCondition)) {
            return ((FileCondition) arg1).path;
        }
        return null;
    }

    /**
     * The title is computed once and stored in the inherited label field, so a label already set
     * elsewhere wins over the title. A null title is recomputed on every call.
     */
    @Override
    public String getLabel() {
        if (label != null) {
            return label;
        }
        label = getTitle(actionId);
        return super.getLabel();
    }

    /**
     * Only delete, read text and list folder differ from 8, the value also passed to the base
     * constructor.
     */
    @Override
    public int getDataType() {
        if (actionId == 2) {
            return 0;
        }
        if (actionId == 10) {
            return 1;
        }
        if (actionId == 11) {
            return 11;
        }
        return 8;
    }

    /**
     * Returns the stored argument for slots 0 to 2 and null for any other index.
     */
    @Override
    public WfData createArg(int argIndex) {
        if (argIndex == 0) {
            return arg1;
        } else if (argIndex == 1) {
            // Read text seeds its charset slot with UTF-8 the first time it is requested, which
            // matches the fallback createController uses when the charset resolves to nothing.
            if (arg2 == null && actionId == 10) {
                arg2 = new Text("UTF-8");
            }
            return arg2;
        } else if (argIndex == 2) {
            return arg3;
        }
        return null;
    }

    /**
     * Reads back what save wrote. An absent argument key leaves the current field untouched, and a
     * missing action id becomes 0, the get-file action.
     */
    @Override
    public void restore(BinaryBundle data) {
        super.restore(data);
        this.actionId = (Integer) data.get("wf_file_action_id", 0);
        BinaryBundle argObj = (BinaryBundle) data.get("wf_file_action_arg", null);
        if (argObj != null) {
            this.arg1 = WfData.createFromData(argObj);
        }
        BinaryBundle arg2Obj = (BinaryBundle) data.get("wf_file_action_arg2", null);
        if (arg2Obj != null) {
            this.arg2 = WfData.createFromData(arg2Obj);
        }
        BinaryBundle arg3Obj = (BinaryBundle) data.get("wf_file_action_arg3", null);
        if (arg3Obj != null) {
            this.arg3 = WfData.createFromData(arg3Obj);
        }
    }

    /**
     * Each non-null argument is stored as a nested bundle under its own key. A null argument
     * writes nothing, and restore then keeps whatever the field already holds.
     */
    @Override
    public void save(BinaryBundle data) {
        super.save(data);
        data.putInt("wf_file_action_id", this.actionId);
        if (this.arg1 != null) {
            BinaryBundle source = new BinaryBundle();
            this.arg1.storeTo(source);
            data.putObject("wf_file_action_arg", source);
        }
        if (this.arg2 != null) {
            BinaryBundle source2 = new BinaryBundle();
            this.arg2.storeTo(source2);
            data.putObject("wf_file_action_arg2", source2);
        }
        if (this.arg3 != null) {
            BinaryBundle source3 = new BinaryBundle();
            this.arg3.storeTo(source3);
            data.putObject("wf_file_action_arg3", source3);
        }
    }

    /**
     * Keys outside 0 to 2 are ignored.
     */
    @Override
    public void setArg(int key, WfData data) {
        if (key == 0) {
            this.arg1 = data;
        } else if (key == 1) {
            this.arg2 = data;
        } else if (key == 2) {
            this.arg3 = data;
        }
    }

    /**
     * If an argument's ids cannot be remapped into the workflow, the primary input falls back to
     * the shared SettingDefaultItem and the other two are cleared. The base class remaps
     * afterwards.
     */
    @Override
    public void remapArgs(Workflow workflow, SparseIntArray remap) {
        if (!TaskUtils.remapIds(this.arg1, workflow, remap)) {
            this.arg1 = SettingDefaultItem.instance;
        }
        if (!TaskUtils.remapIds(this.arg2, workflow, remap)) {
            this.arg2 = null;
        }
        if (!TaskUtils.remapIds(this.arg3, workflow, remap)) {
            this.arg3 = null;
        }
        super.remapArgs(workflow, remap);
    }

    /**
     * For copy, move and rename, installs a fresh overwrite flag set to false with mode 1,
     * replacing whatever arg3 held; eventType is not consulted.
     */
    @Override
    public void onPrepare(int eventType) {
        if (this.actionId == 3 || this.actionId == 4 || this.actionId == 5) {
            BoolItem overwrite = new BoolItem(false);
            this.arg3 = overwrite;
            overwrite.mode = 1;
        }
    }

    /**
     * Returns true only for copy, move or rename, and only once arg3 no longer holds a BoolItem,
     * for example after onResult has cleared it. accepts is its exact opposite for those actions,
     * and both return false for every other action.
     */
    @Override
    public boolean isRunnable() {
        if (this.actionId == 3 || this.actionId == 4 || this.actionId == 5) {
            return !(this.arg3 instanceof BoolItem);
        }
        return false;
    }

    @Override
    public boolean accepts(int iconSizeType) {
        if (this.actionId == 3 || this.actionId == 4 || this.actionId == 5) {
            return this.arg3 instanceof BoolItem;
        }
        return false;
    }

    /**
     * Every action shares the file icon and its theme colour; only the title differs between them.
     */
    @Override
    public WorkflowActivity.Thumbnail createCache() {
        int icon = R.drawable.home_file;
        Bitmap bmp = AndroidUtils.drawableToBitmap(ResourceUtil.getDrawable(icon));
        Thumbnail cache = new Thumbnail(getTitle(this.actionId), bmp, ThemeColorMap.getThemeColor(icon));
        // The action id is kept in the thumbnail's y field.
        cache.y = this.actionId;
        return cache;
    }

    /**
     * Result index 2 discards the overwrite flag of copy, move and rename. That makes isRunnable
     * true and drops the overwrite entry from their parameter list on the next getItems call.
     */
    @Override
    public void onResult(int resultIndex) {
        if ((this.actionId == 3 || this.actionId == 4 || this.actionId == 5) && resultIndex == 2) {
            this.arg3 = null;
        }
    }

    /**
     * Flattens an argument into paths, recursing into lists at any depth. File conditions are
     * added as they are, with no existence check, while text and other values are added only if
     * they name something that exists on the local file system. For example, a list holding a
     * condition and a missing text path yields just the condition's path.
     */
    private void collectPaths(List<String> paths, WfData arg) {
        if (arg == null) {
            return;
        }
        String path = null;
        if (arg instanceof FileCondition) {
            paths.add(((FileCondition) arg).path);
            return;
        } else if (arg instanceof ListValue) {
            for (int i = 0; i < ((ListValue) arg).itemCount(); i++) {
                WfData subArg = ((ListValue) arg).getItem(i);
                collectPaths(paths, subArg);
            }
            return;
        } else if (arg instanceof Text) {
            path = ((Text) arg).text;
        } else {
            path = arg.getName();
        }
        if (new File(path).exists()) {
            paths.add(path);
        }
    }

    /**
     * Downloads one URL into dir and blocks the workflow thread until the downloader reports
     * finish or error. Returns the file name the downloader reported, or null if onFileName was
     * never called.
     */
    private String downloadTo(final ProcessInstance process, String url, String dir) {
        HttpDownloader downloader = new HttpDownloader(url, false);
        downloader.setSaveDir(dir);
        // The counter is taken before start() and shared with the listener, so the signal and the
        // wait below refer to the same value.
        final int sc = process.getSignalCounter();
        // A one-element array lets the anonymous listener hand back the name.
        final String[] resultFileName = new String[1];
        downloader.setListener(new HttpDownloader.DownloadListener2() {
            @Override
            public void onStart(Object source) {
            }

            @Override
            public void onProgress(Object source, long current, long total) {
            }

            @Override
            public void onFileName(String fileName) {
                resultFileName[0] = fileName;
            }

            @Override
            public void onFinish(Object source) {
                process.signal(sc);
            }

            // Errors also signal, so the wait ends and the method returns whatever name, if any,
            // was reported before the failure.
            @Override
            public void onError(Object source, Throwable e) {
                process.signal(sc);
            }
        });
        downloader.start();
        process.awaitSignal(sc, -1L);
        return resultFileName[0];
    }

    @Override
    public EventEntry createController(final ProcessInstance process, Event arg) {
        String tp = null;
        String path;
        MainInterface mainInterface;
        final EventEntry resultEntry = new StartNode();
        final Workflow rootWorkflow = TaskUtils.getRootNode(process);
        // The finally block logs the outcome on every exit, including the early returns.
        try {
            if (rootWorkflow.logActivity) {
                TaskUtils.appendLog(rootWorkflow, "execute: " + getTitle(this.actionId));
            }
            // Only arg1 is resolved with true; every later argument is resolved with false.
            WfData param = TaskUtils.resolveData(process, this.arg1, true);
            if (param == null) {
                if (rootWorkflow.logActivity) {
                    TaskUtils.appendLog(rootWorkflow, "param is null");
                }
                return resultEntry;
            }
            // Get file accepts a condition or a list as it is. Text becomes a condition only when
            // FileItem2 can load it from cache, and other value types give no payload.
            if (this.actionId == 0) {
                if (param instanceof FileCondition) {
                    resultEntry.payload = param;
                } else if (param instanceof Text) {
                    try {
                        // A failure in FileItem2.create or loadFromCache is ignored and leaves no
                        // payload.
                        FileItem2 fi = FileItem2.create(((Text) param).text);
                        if (fi != null && fi.loadFromCache()) {
                            resultEntry.payload = new FileCondition(((Text) param).text);
                        }
                    } catch (Exception e) {
                    }
                } else if (param instanceof ListValue) {
                    resultEntry.payload = param;
                }
            } else {
                String path2 = null;
                // List folder turns a directory into a list holding one condition per child
                // identifier and turns a non-directory into a condition on the path itself.
                if (this.actionId == 11) {
                    if (param instanceof FileCondition) {
                        path2 = ((FileCondition) param).path;
                    } else if (param instanceof Text) {
                        path2 = ((Text) param).text;
                    }
                    if (rootWorkflow.logActivity) {
                        TaskUtils.appendLog(rootWorkflow, "path :" + path2);
                    }
                    if (!AndroidUtils.isEmpty(path2)) {
                        try {
                            FileItem2 fi2 = FileItem2.create(path2);
                            if (fi2 != null && fi2.loadFromCache()) {
                                if (fi2.isDirectory2()) {
                                    // children may be null; the loop then yields an empty list.
                                    List<FileItem2> children = fi2.listAll();
                                    ListValue ls = new ListValue();
                                    int i = 0;
                                    while (children != null && i < children.size()) {
                                        FileItem2 fi3 = children.get(i);
                                        ls.addItem(new FileCondition(fi3.getIdentifier()));
                                        i++;
                                    }
                                    resultEntry.payload = ls;
                                } else {
                                    resultEntry.payload = new FileCondition(path2);
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                } else if (this.actionId == 1) {
                    // For open file, the confirmed path tp also becomes the payload, and opening
                    // is skipped when no path could be confirmed.
                    if (param instanceof FileCondition) {
                        resultEntry.payload = param;
                        tp = ((FileCondition) param).path;
                    } else if (param instanceof Text) {
                        try {
                            FileItem2 fi4 = FileItem2.create(((Text) param).text);
                            if (fi4 != null && fi4.loadFromCache()) {
                                resultEntry.payload = new FileCondition(((Text) param).text);
                                tp = ((Text) param).text;
                            }
                        } catch (Exception e) {
                        }
                    }
                    if (rootWorkflow.logActivity) {
                        TaskUtils.appendLog(rootWorkflow, "path :" + tp);
                    }
                    if (!AndroidUtils.isEmpty(tp)) {
                        String pkg = null;
                        String activity = null;
                        // arg2 is read directly, without resolveData. An AppItem supplies both
                        // package and activity, while text or any other value supplies only a
                        // package.
                        if (this.arg2 != null) {
                            if (this.arg2 instanceof AppItem) {
                                pkg = ((AppItem) this.arg2).pkg;
                                activity = ((AppItem) this.arg2).activity;
                            } else if (this.arg2 instanceof Text) {
                                pkg = ((Text) this.arg2).text;
                            } else {
                                pkg = this.arg2.getName();
                            }
                        }
                        // A package without an activity is completed from AppCache by key prefix;
                        // if nothing matches, activity is passed on as null.
                        if (!AndroidUtils.isEmpty(pkg) && AndroidUtils.isEmpty(activity)) {
                            AppCache.AppItem ai = AppCache.findItemByKeyPrefix(pkg);
                            if (ai != null) {
                                activity = ai.activityName;
                            }
                        }
                        AndroidUtils.refreshFloatingView();
                        AndroidUtils.openFileWithComponent(tp, pkg, activity);
                    }
                } else if (this.actionId == 2) {
                    // Collects the paths and hands them to showItems, then waits for its callback;
                    // this action never sets a payload.
                    List<String> paths = new ArrayList<>();
                    if (rootWorkflow.logActivity) {
                        TaskUtils.appendLog(rootWorkflow, "path:" + param.getName());
                    }
                    collectPaths(paths, param);
                    final int sc = process.getSignalCounter();
                    FooApp.WebWidgetHelper.showItems(paths, new DataCallback() {
                        @Override
                        public void onData(Object success, Object extra) {
                            process.signal(sc);
                        }
                    });
                    process.awaitSignal(sc, -1L);
                } else if (this.actionId == 3 || this.actionId == 4) {
                    // For copy (3) or move (4), sources come from collectPaths and the destination
                    // from the resolved arg2.
                    final List<String> paths2 = new ArrayList<>();
                    if (rootWorkflow.logActivity) {
                        TaskUtils.appendLog(rootWorkflow, "src:" + param.getName());
                    }
                    collectPaths(paths2, param);
                    WfData param2 = TaskUtils.resolveData(process, this.arg2, false);
                    if (param2 != null) {
                        // A condition is accepted as it is, but text or any other value must
                        // already exist on disk, or the step ends without a payload.
                        if (param2 instanceof FileCondition) {
                            path = ((FileCondition) param2).path;
                        } else {
                            if (param2 instanceof Text) {
                                path = ((Text) param2).text;
                            } else {
                                path = param2.getName();
                            }
                            if (!new File(path).exists()) {
                                path = null;
                            }
                        }
                    } else {
                        path = null;
                    }
                    if (rootWorkflow.logActivity) {
                        TaskUtils.appendLog(rootWorkflow, "dest path:" + path);
                    }
                    if (AndroidUtils.isEmpty(path)) {
                        return resultEntry;
                    }
                    // Strips one trailing slash so that result names join with a single slash. For
                    // example, destination /sdcard/Download/ becomes /sdcard/Download, and source
                    // /a/b.txt is reported as /sdcard/Download/b.txt. exportItems itself still
                    // receives the unstripped path.
                    final String destPath = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
                    final int signalCounter = process.getSignalCounter();
                    boolean replace = false;
                    if (this.arg3 instanceof BoolItem) {
                        replace = ((BoolItem) this.arg3).value;
                    }
                    mainInterface = FooApp.WebWidgetHelper;
                    boolean isMove = this.actionId == 4;
                    // The last flag is the negation of the overwrite choice, so it is true when
                    // arg3 holds no BoolItem.
                    mainInterface.exportItems(paths2, path, isMove, !replace, new DataCallback() {
                        @Override
                        public void onData(Object success, Object extra) {
                            try {
                                // A single copied item is returned alone, not in a one-element
                                // list, and a false or non-Boolean result leaves the payload null.
                                // The finally block signals in every case, so the wait below ends
                                // once the callback runs.
                                if ((Boolean) success) {
                                    ListValue ls2 = new ListValue();
                                    for (int i2 = 0; i2 < paths2.size(); i2++) {
                                        ls2.addItem(new FileCondition(destPath + "/" + PathUtils2.getName(paths2.get(i2))));
                                    }
                                    if (ls2.itemCount() == 1) {
                                        resultEntry.payload = ls2.getItem(0);
                                    } else {
                                        resultEntry.payload = ls2;
                                    }
                                }
                            } catch (Exception e2) {
                            } finally {
                                process.signal(signalCounter);
                            }
                        }
                    });
                    process.awaitSignal(signalCounter, -1L);
                } else if (this.actionId == 5) {
                    // For rename, a one-item list is unwrapped. A longer list or any other type
                    // leaves srcPath null and ends the step.
                    WfData param3 = param;
                    if ((param3 instanceof ListValue) && ((ListValue) param3).itemCount() == 1) {
                        param3 = ((ListValue) param3).getItem(0);
                    }
                    String srcPath = null;
                    if (param3 instanceof FileCondition) {
                        srcPath = ((FileCondition) param3).path;
                    } else if (param3 instanceof Text) {
                        srcPath = ((Text) param3).text;
                    }
                    if (rootWorkflow.logActivity) {
                        TaskUtils.appendLog(rootWorkflow, "src :" + srcPath);
                    }
                    if (AndroidUtils.isEmpty(srcPath)) {
                        return resultEntry;
                    }
                    // Without a configured new-name argument, the step ends before resolving
                    // anything.
                    if (this.arg2 == null) {
                        return resultEntry;
                    }
                    WfData newNameData = TaskUtils.resolveData(process, this.arg2, false);
                    if (newNameData != null) {
                        if (newNameData instanceof Text) {
                            path2 = ((Text) newNameData).text;
                        } else {
                            path2 = newNameData.getName();
                        }
                    }
                    if (rootWorkflow.logActivity) {
                        TaskUtils.appendLog(rootWorkflow, "newName :" + path2);
                    }
                    if (AndroidUtils.isEmpty(path2)) {
                        return resultEntry;
                    }
                    final int sc2 = process.getSignalCounter();
                    try {
                        // Slashes in the new name become dashes, so new/name.txt becomes
                        // new-name.txt. np is the result of PathUtils2.getParentPath joined
                        // directly to that name.
                        String replaceStr = path2.replaceAll("/", "-");
                        final String np = PathUtils2.getParentPath(srcPath) + replaceStr;
                        boolean override = false;
                        if (this.arg3 instanceof BoolItem) {
                            override = ((BoolItem) this.arg3).value;
                        }
                        // If create returns null, the call below throws inside the try and the
                        // catch releases the wait.
                        FileItem2 np2 = FileItem2.create(np);
                        boolean npExists = np2.loadFromCache();
                        // Renames directly when the target is not found in the cache or overwrite
                        // is on. Otherwise it posts a prompt to the main thread, and this thread
                        // waits on sc2 until the prompt's listeners signal.
                        if (!npExists || override) {
                            FooApp.WebWidgetHelper.renameFile(srcPath, replaceStr, new DataCallback() {
                                @Override
                                public void onData(Object success, Object extra) {
                                    try {
                                        resultEntry.payload = ((Boolean) success).booleanValue() ? new FileCondition(np) : null;
                                    } catch (Exception e2) {
                                    } finally {
                                        process.signal(sc2);
                                    }
                                }
                            });
                        } else {
                            // the prompt signals sc2 once the user overwrites or dismisses it
                            FooApp.mainHandler.post(new OverwritePrompt(srcPath, np, replaceStr, resultEntry, process, sc2));
                        }
                    } catch (Exception e2) {
                        // The signal on failure keeps the wait below from being left without a
                        // matching signal.
                        process.signal(sc2);
                    }
                    // Reached after either branch; returns once sc2 is signalled by the rename
                    // callback, the prompt's listeners or the catch block.
                    process.awaitSignal(sc2, -1L);
                } else if (this.actionId == 6) {
                    // For compress, nothing happens and no wait occurs when no path was collected.
                    List<String> paths3 = new ArrayList<>();
                    if (rootWorkflow.logActivity) {
                        TaskUtils.appendLog(rootWorkflow, "src :" + param.getName());
                    }
                    collectPaths(paths3, param);
                    if (paths3.size() > 0) {
                        // The archive name is the first collected path after
                        // PathUtils2.stripExtension, with .zip appended.
                        final String zipName = PathUtils2.stripExtension(paths3.get(0)) + ".zip";
                        final int sc3 = process.getSignalCounter();
                        FooApp.WebWidgetHelper.showCategory(zipName, paths3, null, new DataCallback() {
                            @Override
                            public void onData(Object success, Object extra) {
                                try {
                                    // A true result makes the computed zip path the payload; false
                                    // gives null.
                                    resultEntry.payload = ((Boolean) success).booleanValue() ? new FileCondition(zipName) : null;
                                } catch (Exception e3) {
                                } finally {
                                    process.signal(sc3);
                                }
                            }
                        });
                        process.awaitSignal(sc3, -1L);
                    }
                } else if (this.actionId == 7) {
                    // For decompress, the source must be a condition or a path that exists.
                    if (param instanceof FileCondition) {
                        path2 = ((FileCondition) param).path;
                    } else {
                        if (param instanceof Text) {
                            path2 = ((Text) param).text;
                        } else {
                            path2 = param.getName();
                        }
                        if (!new File(path2).exists()) {
                            path2 = null;
                        }
                    }
                    if (rootWorkflow.logActivity) {
                        TaskUtils.appendLog(rootWorkflow, "path :" + path2);
                    }
                    if (!AndroidUtils.isEmpty(path2)) {
                        // The default output is the archive path plus .fvunzip, so /sdcard/a.zip
                        // gives /sdcard/a.zip.fvunzip. A resolved arg2 replaces it when arg2 is a
                        // condition or names an existing path.
                        String dp = path2 + ".fvunzip";
                        WfData dest = TaskUtils.resolveData(process, this.arg2, false);
                        if (dest != null) {
                            if (dest instanceof FileCondition) {
                                dp = ((FileCondition) dest).path;
                            } else {
                                String tp2 = dest instanceof Text ? ((Text) dest).text : dest.getName();
                                if (new File(tp2).exists()) {
                                    dp = tp2;
                                }
                            }
                        }
                        final String destPath2 = dp;
                        final int sc4 = process.getSignalCounter();
                        // addBookmark receives both source and destination, and its success result
                        // decides whether the destination becomes the payload.
                        FooApp.WebWidgetHelper.addBookmark(path2, destPath2, null, null, new DataCallback() {
                            @Override
                            public void onData(Object success, Object extra) {
                                try {
                                    resultEntry.payload = ((Boolean) success).booleanValue() ? new FileCondition(destPath2) : null;
                                } catch (Exception e3) {
                                } finally {
                                    process.signal(sc4);
                                }
                            }
                        });
                        process.awaitSignal(sc4, -1L);
                    }
                } else {
                    // This is the charset fallback for read text when arg2 resolves to nothing.
                    String content = "UTF-8";
                    // Write text converts param to text and writes it to the file named by arg2.
                    // Empty text or a missing destination does nothing.
                    if (this.actionId == 8) {
                        WfData dest2 = TaskUtils.resolveData(process, this.arg2, false);
                        String data = TaskUtils.toText(process, param);
                        if (!AndroidUtils.isEmpty(data) && dest2 != null) {
                            try {
                                if (dest2 instanceof FileCondition) {
                                    path2 = ((FileCondition) dest2).path;
                                } else if (dest2 instanceof Text) {
                                    path2 = ((Text) dest2).text;
                                } else {
                                    path2 = dest2.getName();
                                }
                                if (rootWorkflow.logActivity) {
                                    TaskUtils.appendLog(rootWorkflow, "path :" + path2);
                                }
                                FileItem2 fi5 = FileItem2.create(path2);
                                if (fi5 == null) {
                                    return resultEntry;
                                }
                                // A failed size lookup leaves 0, and the stream is then opened
                                // without an offset.
                                long size = 0;
                                try {
                                    size = fi5.getSize();
                                } catch (Exception e3) {
                                }
                                // append to the end of an existing file
                                TypedMap tm = null;
                                // For example, a 120-byte file gets offset 120, while a new or
                                // empty file gets no options map at all.
                                if (size > 0) {
                                    TypedMap tm2 = new TypedMap();
                                    tm2.putValue("offset", size);
                                    tm = tm2;
                                }
                                try {
                                    OutputStream stream = fi5.openOutputStream2(tm);
                                    try {
                                        // Always encoded as UTF-8, whatever charset read text
                                        // would use.
                                        stream.write(data.getBytes("UTF-8"));
                                    } finally {
                                        stream.close();
                                    }
                                    // The payload is set only after the write and close finish
                                    // without an exception.
                                    resultEntry.payload = new FileCondition(path2);
                                } catch (Exception e4) {
                                }
                            } catch (Exception e5) {
                            }
                        }
                    } else if (this.actionId == 9) {
                        // For download, the destination must be a condition or an existing path,
                        // and each entry in param becomes one URL.
                        WfData dest3 = TaskUtils.resolveData(process, this.arg2, false);
                        String path3 = null;
                        if (dest3 != null) {
                            if (dest3 instanceof FileCondition) {
                                path3 = ((FileCondition) dest3).path;
                            } else {
                                if (dest3 instanceof Text) {
                                    path3 = ((Text) dest3).text;
                                } else {
                                    path3 = dest3.getName();
                                }
                                if (!new File(path3).exists()) {
                                    path3 = null;
                                }
                            }
                        }
                        if (rootWorkflow.logActivity) {
                            TaskUtils.appendLog(rootWorkflow, "destDir :" + path3);
                        }
                        if (!AndroidUtils.isEmpty(path3)) {
                            List<String> paths4 = new ArrayList<>();
                            if (param instanceof ListValue) {
                                int i2 = 0;
                                while (i2 < ((ListValue) param).itemCount()) {
                                    WfData d = ((ListValue) param).getItem(i2);
                                    paths4.add(d instanceof Text ? ((Text) d).text : d.getName());
                                    i2++;
                                }
                            } else {
                                paths4.add(param instanceof Text ? ((Text) param).text : param.getName());
                            }
                            ListValue fis = new ListValue();
                            for (int i3 = 0; i3 < paths4.size(); i3++) {
                                String url = paths4.get(i3);
                                if (!PathUtils2.isUrl(url)) {
                                    url = "http://" + url;
                                }
                                // Downloads run one after another, each blocking until it
                                // finishes. A file counts only if a name was reported and that
                                // file exists afterwards.
                                String filePath = downloadTo(process, url, path3);
                                if (!AndroidUtils.isEmpty(filePath) && new File(filePath).exists()) {
                                    fis.addItem(new FileCondition(filePath));
                                }
                            }
                            // One file is returned alone, several as a list, and none leaves the
                            // payload null.
                            if (fis.itemCount() == 1) {
                                resultEntry.payload = fis.getItem(0);
                            } else if (fis.itemCount() > 1) {
                                resultEntry.payload = fis;
                            }
                        }
                    } else if (this.actionId == 10) {
                        // For read text, a condition is set as the payload first. An uncached file
                        // therefore still yields the condition, while a read failure replaces it
                        // with EmptyValue.
                        if (param instanceof FileCondition) {
                            resultEntry.payload = param;
                            tp = ((FileCondition) param).path;
                        } else if (param instanceof Text) {
                            tp = ((Text) param).text;
                        }
                        if (rootWorkflow.logActivity) {
                            TaskUtils.appendLog(rootWorkflow, "path :" + tp);
                        }
                        if (!AndroidUtils.isEmpty(tp)) {
                            try {
                                WfData charset = TaskUtils.resolveData(process, this.arg2, false);
                                if (charset != null) {
                                    // The charset is the resolved argument's name; createArg seeds
                                    // arg2 with UTF-8 when it is first requested.
                                    content = charset.getName();
                                }
                                FileItem2 fi6 = FileItem2.create(tp);
                                if (fi6 != null && fi6.loadFromCache()) {
                                    String file = FileUtils.readStreamText(fi6.openInputStream3(null), content);
                                    resultEntry.payload = new Text(file);
                                }
                            } catch (Exception e6) {
                                resultEntry.payload = EmptyValue.instance;
                            }
                        }
                    } else if (this.actionId == 12) {
                        // For new folder, path2 is the parent, and only a Text new name is
                        // accepted.
                        if (param instanceof FileCondition) {
                            resultEntry.payload = param;
                            path2 = ((FileCondition) param).path;
                        } else if (param instanceof Text) {
                            path2 = ((Text) param).text;
                        }
                        if (rootWorkflow.logActivity) {
                            TaskUtils.appendLog(rootWorkflow, "path :" + path2);
                        }
                        WfData newNameData2 = TaskUtils.resolveData(process, this.arg2, false);
                        String newName = null;
                        if (newNameData2 instanceof Text) {
                            newName = ((Text) newNameData2).text;
                        }
                        if (!AndroidUtils.isEmpty(path2) && !AndroidUtils.isEmpty(newName)) {
                            boolean isDirectory = true;
                            // Joins parent and name with exactly one slash, so both /sdcard plus
                            // Docs and /sdcard/ plus Docs give /sdcard/Docs.
                            String np3 = path2.endsWith("/") ? path2 + newName : path2 + "/" + newName;
                            try {
                                FileItem2 fi7 = FileItem2.create(np3);
                                // A cached entry is judged by its directory flag, while an
                                // uncached one counts as a directory only if reload succeeds. The
                                // payload is a condition on the new path, or EmptyValue otherwise.
                                if (fi7.loadFromCache()) {
                                    isDirectory = fi7.isDirectory2();
                                } else {
                                    if (!fi7.reload()) {
                                        isDirectory = false;
                                    }
                                }
                                if (isDirectory) {
                                    resultEntry.payload = new FileCondition(np3);
                                } else {
                                    resultEntry.payload = EmptyValue.instance;
                                }
                            } catch (Exception e7) {
                                resultEntry.payload = EmptyValue.instance;
                            }
                        }
                    }
                }
            }
            return resultEntry;
        } finally {
            // Logs the title together with the payload's name, or the text null when no payload
            // was set.
            if (rootWorkflow.logActivity) {
                TaskUtils.appendLog(rootWorkflow, getTitle(this.actionId) + " execution end, return:" + (resultEntry.payload != null ? resultEntry.payload.getName() : "null"));
            }
        }
    }

    /**
     * Every action uses the same icon, and actionId is ignored.
     */
    public static int getIconResource(int actionId) {
        return R.drawable.home_file;
    }

    /**
     * Titles join localized words with StoragePaths.separator. Read text adds a third part,
     * download and list folder use a single string, and any other id returns null.
     */
    public static String getTitle(int actionId) {
        if (actionId == 0) {
            return ResourceUtil.getString(StringResources.action_get) + StoragePaths.separator + ResourceUtil.getString(StringResources.file);
        } else if (actionId == 1) {
            return ResourceUtil.getString(StringResources.action_open) + StoragePaths.separator + ResourceUtil.getString(StringResources.file);
        } else if (actionId == 2) {
            return ResourceUtil.getString(StringResources.action_delete) + StoragePaths.separator + ResourceUtil.getString(StringResources.file);
        } else if (actionId == 3) {
            return ResourceUtil.getString(StringResources.action_copy_to) + StoragePaths.separator + ResourceUtil.getString(StringResources.file);
        } else if (actionId == 4) {
            return ResourceUtil.getString(StringResources.action_move_to) + StoragePaths.separator + ResourceUtil.getString(StringResources.file);
        } else if (actionId == 5) {
            return ResourceUtil.getString(StringResources.action_rename) + StoragePaths.separator + ResourceUtil.getString(StringResources.file);
        } else if (actionId == 6) {
            return ResourceUtil.getString(StringResources.compress) + StoragePaths.separator + ResourceUtil.getString(StringResources.file);
        } else if (actionId == 7) {
            return ResourceUtil.getString(StringResources.decompress) + StoragePaths.separator + ResourceUtil.getString(StringResources.file);
        } else if (actionId == 8) {
            return ResourceUtil.getString(StringResources.permission_write) + StoragePaths.separator + ResourceUtil.getString(StringResources.file);
        } else if (actionId == 10) {
            return ResourceUtil.getString(StringResources.permission_read) + StoragePaths.separator + ResourceUtil.getString(StringResources.file) + StoragePaths.separator + ResourceUtil.getString(StringResources.txt);
        } else if (actionId == 9) {
            return ResourceUtil.getString(StringResources.action_download);
        } else if (actionId == 11) {
            return ResourceUtil.getString(StringResources.file_list_folder);
        } else if (actionId == 12) {
            return ResourceUtil.getString(StringResources.action_new) + StoragePaths.separator + ResourceUtil.getString(StringResources.folder);
        }
        return null;
    }

    /**
     * Returns the editor's parameter descriptors for this action, building each list on its first
     * call. The lists live in static fields, so the overwrite entry and the default value written
     * here apply to every instance until the next call changes them.
     */
    @Override
    public List getItems() {
        if (this.actionId == 0) {
            if (fileChooseParams == null) {
                fileChooseParams = new ArrayList(1);
                ActivityArg arg = new ActivityArg();
                arg.indices = new int[]{8, 12};
                arg.name = ResourceUtil.getString(StringResources.action_choose) + StoragePaths.separator + ResourceUtil.getString(StringResources.file);
                fileChooseParams.add(arg);
            }
            return fileChooseParams;
        } else if (this.actionId == 11) {
            if (folderChooseParams == null) {
                folderChooseParams = new ArrayList(1);
                ActivityArg arg2 = new ActivityArg();
                // The folder slot of list folder is the only descriptor marked as not required.
                arg2.indices = new int[]{12, 1};
                arg2.name = ResourceUtil.getString(StringResources.action_choose) + StoragePaths.separator + ResourceUtil.getString(StringResources.folder);
                arg2.required = false;
                folderChooseParams.add(arg2);
            }
            return folderChooseParams;
        } else if (this.actionId == 1) {
            if (openParams == null) {
                openParams = new ArrayList(2);
                ActivityArg arg3 = new ActivityArg();
                arg3.indices = new int[]{8};
                arg3.name = ResourceUtil.getString(StringResources.action_choose) + StoragePaths.separator + ResourceUtil.getString(StringResources.file);
                openParams.add(arg3);
                ActivityArg arg4 = new ActivityArg();
                arg4.indices = new int[]{5};
                arg4.showLabel = false;
                arg4.editable = false;
                arg4.fixed = true;
                arg4.position = 2;
                arg4.name = ResourceUtil.getString(StringResources.action_choose) + StoragePaths.separator + ResourceUtil.getString(StringResources.app_plugin_name);
                openParams.add(arg4);
            }
            if (this.arg1 != null && (this.arg1 instanceof FileCondition)) {
                ((ActivityArg) openParams.get(1)).defaultValue = ((FileCondition) this.arg1).path;
            }
            return openParams;
        } else if (this.actionId == 3 || this.actionId == 4) {
            if (copyMoveParams == null) {
                copyMoveParams = new ArrayList(2);
                ActivityArg arg5 = new ActivityArg();
                arg5.indices = new int[]{8, 12};
                arg5.name = ResourceUtil.getString(StringResources.action_choose) + StoragePaths.separator + ResourceUtil.getString(StringResources.file);
                copyMoveParams.add(arg5);
                ActivityArg arg6 = new ActivityArg();
                arg6.indices = new int[]{12};
                arg6.name = ResourceUtil.getString(StringResources.action_choose) + StoragePaths.separator + ResourceUtil.getString(StringResources.folder);
                copyMoveParams.add(arg6);
                // Both copy/move and rename create this only if it is still null, so both lists
                // share the same descriptor object.
                if (overwriteParam == null) {
                    overwriteParam = new ActivityArg();
                    overwriteParam.indices = new int[]{22};
                    overwriteParam.showLabel = false;
                    overwriteParam.editable = false;
                    overwriteParam.name = ResourceUtil.getString(StringResources.action_overwrite);
                }
            }
            // Shows the overwrite toggle only while arg3 holds a BoolItem, as onPrepare sets it.
            // The size checks keep it from being added twice or removed when it is absent.
            if (this.arg3 instanceof BoolItem) {
                if (copyMoveParams.size() == 2) {
                    copyMoveParams.add(overwriteParam);
                }
            } else if (copyMoveParams.size() > 2) {
                copyMoveParams.remove(2);
            }
            return copyMoveParams;
        } else if (this.actionId == 5) {
            if (renameParams == null) {
                renameParams = new ArrayList(2);
                ActivityArg arg7 = new ActivityArg();
                arg7.indices = new int[]{8, 12};
                arg7.name = ResourceUtil.getString(StringResources.action_choose) + StoragePaths.separator + ResourceUtil.getString(StringResources.file);
                renameParams.add(arg7);
                ActivityArg arg8 = new ActivityArg();
                arg8.indices = new int[]{1};
                arg8.name = ResourceUtil.getString(StringResources.action_choose) + StoragePaths.separator + ResourceUtil.getString(StringResources.name);
                renameParams.add(arg8);
                if (overwriteParam == null) {
                    overwriteParam = new ActivityArg();
                    overwriteParam.indices = new int[]{22};
                    overwriteParam.showLabel = false;
                    overwriteParam.editable = false;
                    overwriteParam.name = ResourceUtil.getString(StringResources.action_overwrite);
                }
            }
            if (this.arg3 instanceof BoolItem) {
                if (renameParams.size() == 2) {
                    renameParams.add(overwriteParam);
                }
            } else if (renameParams.size() > 2) {
                renameParams.remove(2);
            }
            return renameParams;
        } else if (this.actionId == 6 || this.actionId == 2) {
            if (compressParams == null) {
                compressParams = new ArrayList(1);
                ActivityArg arg9 = new ActivityArg();
                arg9.indices = new int[]{8, 12, 1};
                arg9.name = ResourceUtil.getString(StringResources.action_choose) + StoragePaths.separator + ResourceUtil.getString(StringResources.action_input);
                compressParams.add(arg9);
            }
            return compressParams;
        } else if (this.actionId == 7) {
            if (decompressParams == null) {
                decompressParams = new ArrayList(2);
                ActivityArg arg10 = new ActivityArg();
                arg10.indices = new int[]{8};
                arg10.name = ResourceUtil.getString(StringResources.action_choose) + StoragePaths.separator + ResourceUtil.getString(StringResources.file);
                decompressParams.add(arg10);
                ActivityArg arg11 = new ActivityArg();
                arg11.indices = new int[]{12};
                arg11.name = ResourceUtil.getString(StringResources.action_choose) + StoragePaths.separator + ResourceUtil.getString(StringResources.folder);
                arg11.fixed = true;
                decompressParams.add(arg11);
            }
            return decompressParams;
        } else if (this.actionId == 8) {
            if (contentParams == null) {
                contentParams = new ArrayList(2);
                ActivityArg arg12 = new ActivityArg();
                arg12.indices = new int[]{1};
                arg12.name = ResourceUtil.getString(StringResources.content);
                contentParams.add(arg12);
                ActivityArg arg13 = new ActivityArg();
                arg13.indices = new int[]{8, 1};
                arg13.position = 4;
                arg13.name = ResourceUtil.getString(StringResources.file);
                contentParams.add(arg13);
            }
            return contentParams;
        } else if (this.actionId == 9) {
            if (urlParams == null) {
                urlParams = new ArrayList(2);
                ActivityArg arg14 = new ActivityArg();
                arg14.indices = new int[]{1};
                arg14.name = ResourceUtil.getString(StringResources.url);
                urlParams.add(arg14);
                ActivityArg arg15 = new ActivityArg();
                arg15.indices = new int[]{12};
                arg15.name = ResourceUtil.getString(StringResources.action_choose) + StoragePaths.separator + ResourceUtil.getString(StringResources.folder);
                urlParams.add(arg15);
            }
            return urlParams;
        } else if (this.actionId == 10) {
            if (charsetParams == null) {
                charsetParams = new ArrayList(1);
                ActivityArg arg16 = new ActivityArg();
                arg16.indices = new int[]{8};
                arg16.name = ResourceUtil.getString(StringResources.action_choose) + StoragePaths.separator + ResourceUtil.getString(StringResources.file);
                charsetParams.add(arg16);
                ActivityArg arg17 = new ActivityArg();
                arg17.indices = new int[]{1};
                arg17.position = 8;
                arg17.name = ResourceUtil.getString(StringResources.charset);
                charsetParams.add(arg17);
            }
            return charsetParams;
        } else if (this.actionId != 12) {
            return null;
        } else {
            if (newFolderParams == null) {
                newFolderParams = new ArrayList(2);
                ActivityArg arg18 = new ActivityArg();
                arg18.indices = new int[]{12};
                arg18.name = ResourceUtil.getString(StringResources.action_choose) + StoragePaths.separator + ResourceUtil.getString(StringResources.folder);
                newFolderParams.add(arg18);
                ActivityArg arg19 = new ActivityArg();
                arg19.indices = new int[]{1};
                arg19.name = ResourceUtil.getString(StringResources.folder) + StoragePaths.separator + ResourceUtil.getString(StringResources.name);
                newFolderParams.add(arg19);
            }
            return newFolderParams;
        }
    }
}

/*
 * Sends an Android broadcast. The action comes from the fixed argument, and the package,
 * component, data URI, MIME type and extras come from optional arguments the user adds. Optional
 * values live in dynArgs, and dynArgTypes holds the type code of each slot at the same index, so
 * onPrepare, onResult and restore change both lists together. In setArg, createArg and onResult,
 * index 0 maps to action and index k maps to dynArgs[k - 1]. At run time createController resolves
 * each argument, builds and sends an Intent, and returns a BroadcastItem describing what was sent.
 */
package app.workflow2;

import app.util2.AndroidVersion;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseIntArray;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.util2.AndroidUtils;
import app.util2.PathUtils2;
import app.util2.AppCache;
import app.util2.BinaryBundle;
import app.util2.LogUtil;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import app.util2.ThemeColorMap;

import app.workflow3.Event;
import app.workflow3.EventEntry;
import app.workflow3.ProcessInstance;
import workflow.TaskUtils;
import workflow2.WfData;
import workflow2.Workflow;
import workflow2.WorkflowActivity;
import workflow3.AppItem;
import workflow3.BroadcastItem;
import workflow3.FileCondition;
import workflow3.MapValue;
import workflow3.Text;

import app.nodes.StartNode;

import com.galnono.android.FooApp;
import com.galnono.android.StoragePaths;
import com.galnono.android.galnono.fvvideoplayer.R;

public class BroadcastTask extends WorkflowActivity {
    /**
     * Type codes of the optional arguments in the order offered to the user, as createController
     * reads them: 2 data, 4 MIME type, 5 extras, 6 package, 1 component. Its length also caps how
     * many optional slots isRunnable allows.
     */
    public static final int[] argOrder = {2, 4, 5, 6, 1};
    /**
     * Shared by every instance and refilled in place by getItems, so a returned list is only valid
     * until the next call on any BroadcastTask.
     */
    private static List argList = null;
    /**
     * Descriptor for a component slot (type 1), built on first use and shared by all instances.
     */
    private static WorkflowActivity.ActivityArg receiverArg;
    /**
     * Shared buffer returned by getSubItems and cleared on each call.
     */
    public static List resultList;
    /**
     * Broadcast action, argument index 0; a Text gives its text and other data gives its name at
     * run time.
     */
    WfData action = null;
    /**
     * Type code of each dynArgs entry at the same position; null until onPrepare or restore
     * creates it.
     */
    List dynArgTypes = null;

    public BroadcastTask(int activityId) {
        super(activityId, 4);
    }

    public static int typeId(int s) {
        return R.drawable.foo_task_system;
    }

    public static String title(int s) {
        return ResourceUtil.getString(StringResources.action_send) + StoragePaths.separator + ResourceUtil.getString(StringResources.message_broadcast);
    }

    /**
     * Searches for the slot whose type code equals argOp and resolves its value against the
     * running execution. Returns null when no such slot was added, which createController treats
     * as the argument being absent.
     */
    private WfData resolveArg(int argOp, ProcessInstance execution) {
        if (this.dynArgTypes == null) {
            return null;
        }
        for (int i = 0; i < this.dynArgTypes.size(); i++) {
            if (((Integer) this.dynArgTypes.get(i)).intValue() == argOp) {
                return TaskUtils.resolveData(execution, (WfData) this.dynArgs.get(i), false);
            }
        }
        return null;
    }

    @Override
    public void restore(BinaryBundle b) {
        super.restore(b);
        BinaryBundle tmp = (BinaryBundle) b.get("wf_broadcast_action", null);
        if (tmp != null) {
            this.action = WfData.createFromData(tmp);
        }
        // Older saves kept MIME type, data and extras under their own keys. Each one found gets a
        // slot through onPrepare and is written into the last slot, because setArg(size, x)
        // targets dynArgs[size - 1].
        BinaryBundle mimeTypeB = (BinaryBundle) b.get("wf_broadcast_mimetype", null);
        if (mimeTypeB != null) {
            WfData mimeType = WfData.createFromData(mimeTypeB);
            if (mimeType != null) {
                onPrepare(4);
                setArg(this.dynArgs.size(), mimeType);
            }
        }
        BinaryBundle dataB = (BinaryBundle) b.get("wf_broadcast_data", null);
        if (dataB != null) {
            WfData data = WfData.createFromData(dataB);
            if (data != null) {
                onPrepare(2);
                setArg(this.dynArgs.size(), data);
            }
        }
        BinaryBundle extraB = (BinaryBundle) b.get("wf_broadcast_extra", null);
        if (extraB != null) {
            WfData extra = WfData.createFromData(extraB);
            if (extra != null) {
                onPrepare(5);
                setArg(this.dynArgs.size(), extra);
            }
        }
        // The saved type codes, one byte each as written by save, replace the list built from the
        // older keys above.
        byte[] types = (byte[]) b.get("wf_broadcast_dyn_arg_types", null);
        if (types != null && types.length > 0) {
            this.dynArgTypes = new ArrayList();
            for (int i = 0; i < types.length; i++) {
                this.dynArgTypes.add(Integer.valueOf(types[i]));
            }
        }
    }

    @Override
    public void save(BinaryBundle b) {
        super.save(b);
        if (this.action != null) {
            BinaryBundle tmp = new BinaryBundle();
            this.action.storeTo(tmp);
            b.putObject("wf_broadcast_action", tmp);
        }
        // Each type code is written as a single byte; the codes used here (1, 2, 4, 5, 6) fit in a
        // byte.
        if (this.dynArgTypes != null && this.dynArgTypes.size() > 0) {
            byte[] types = new byte[this.dynArgTypes.size()];
            for (int i = 0; i < this.dynArgTypes.size(); i++) {
                types[i] = (byte) ((Integer) this.dynArgTypes.get(i)).intValue();
            }
            b.putByteArray("wf_broadcast_dyn_arg_types", types);
        }
    }

    @Override
    public void setArg(int i, WfData data) {
        // Index 0 or below sets the action; index k writes dynArgs[k - 1], and indices past the
        // list are ignored.
        if (i <= 0) {
            this.action = data;
        } else if (this.dynArgs != null && i - 1 < this.dynArgs.size()) {
            this.dynArgs.set(i - 1, data);
        }
    }

    @Override
    public void remapArgs(Workflow wfCtx, SparseIntArray m) {
        // When TaskUtils.remapIds reports failure, the action is dropped instead of kept.
        if (!TaskUtils.remapIds(this.action, wfCtx, m)) {
            this.action = null;
        }
        super.remapArgs(wfCtx, m);
    }

    public int cachedTypeId() {
        // iconResId caches the icon; zero means it has not been looked up yet.
        if (this.iconResId == 0) {
            this.iconResId = typeId(0);
        }
        return this.iconResId;
    }

    @Override
    public void onPrepare(int type) {
        // Both lists are created together so they stay the same length.
        if (this.dynArgs == null) {
            this.dynArgs = new ArrayList();
            this.dynArgTypes = new ArrayList();
        }
        // Type 0 only makes sure the lists exist. Any other type appends one empty slot unless a
        // slot of that type is already present, so calling onPrepare(4) twice leaves a single MIME
        // type slot.
        if (type != 0) {
            for (int i = 0; i < this.dynArgTypes.size(); i++) {
                if (((Integer) this.dynArgTypes.get(i)).intValue() == type) {
                    return;
                }
            }
            this.dynArgTypes.add(Integer.valueOf(type));
            this.dynArgs.add(null);
        }
    }

    @Override
    public boolean isRunnable() {
        // True while fewer optional slots exist than the five types in argOrder; once all five are
        // added it returns false.
        return this.dynArgs == null || this.dynArgs.size() < argOrder.length;
    }

    @Override
    public boolean accepts(int index) {
        // True for optional slot indices (1 and up), false for the action at index 0.
        return index > 0;
    }

    @Override
    public WorkflowActivity.Thumbnail createCache() {
        Bitmap bitmap = AndroidUtils.drawableToBitmap(ResourceUtil.getDrawable(cachedTypeId()));
        return new WorkflowActivity.Thumbnail(getLabel(), bitmap, ThemeColorMap.getThemeColor(cachedTypeId()));
    }

    @Override
    public void onResult(int index) {
        // Removes slot index - 1 from both lists at once, keeping each value paired with its type
        // code; index 0 and indices past the end are ignored.
        if (index > 0 && this.dynArgs != null && index - 1 < this.dynArgs.size()) {
            this.dynArgTypes.remove(index - 1);
            this.dynArgs.remove(index - 1);
        }
    }

    @Override
    public EventEntry createController(ProcessInstance execution, Event evt) {
        // Returned with no payload when the action resolves to null, and with the BroadcastItem
        // otherwise.
        EventEntry resultEntry = new StartNode();
        Workflow node = TaskUtils.getRootNode(execution);
        if (node.logActivity) {
            TaskUtils.appendLog(node, "execute: " + title(0));
        }
        WfData actionObj = TaskUtils.resolveData(execution, this.action, true);
        if (actionObj == null) {
            if (node.logActivity) {
                TaskUtils.appendLog(node, "null param");
            }
            return resultEntry;
        }
        BroadcastItem bItem = new BroadcastItem();
        WfData pobj = resolveArg(6, execution);
        // The package can come from an app value (its pkg) or typed text; any other type counts as
        // no package.
        String pkg = pobj instanceof AppItem ? ((AppItem) pobj).pkg : pobj instanceof Text ? ((Text) pobj).text : null;
        WfData cobj = resolveArg(1, execution);
        String comp = cobj instanceof Text ? ((Text) cobj).text : null;
        String text = actionObj instanceof Text ? ((Text) actionObj).text : actionObj.getName();
        bItem.action = text;
        WfData dataS = resolveArg(2, execution);
        Uri uri = null;
        // A Text value is parsed as a URI string and a FileCondition becomes a file: URI of its
        // path. An exception here is ignored and the broadcast still goes out.
        if (dataS != null) {
            try {
                if (dataS instanceof Text) {
                    uri = Uri.parse(((Text) dataS).text);
                    bItem.url = ((Text) dataS).text;
                } else if (dataS instanceof FileCondition) {
                    uri = Uri.fromFile(new File(((FileCondition) dataS).path));
                    bItem.url = ((FileCondition) dataS).path;
                }
            } catch (Exception e) {
            }
        }
        WfData mimeTypeS = resolveArg(4, execution);
        String mimeType = mimeTypeS instanceof Text ? ((Text) mimeTypeS).text : null;
        bItem.mimeType = mimeType;
        WfData extraData = resolveArg(5, execution);
        bItem.extras = extraData instanceof MapValue ? (MapValue) extraData : null;
        Intent t = new Intent();
        t.setAction(text);
        // With a package but no component, the component is looked up in AppCache by package
        // prefix. If it is still empty the intent is limited to the package; otherwise it targets
        // the explicit component.
        if (!AndroidUtils.isEmpty(pkg)) {
            if (AndroidUtils.isEmpty(comp)) {
                AppCache.AppItem ai = AppCache.findItemByKeyPrefix(pkg);
                if (ai != null) {
                    comp = ai.activityName;
                }
            }
            if (AndroidUtils.isEmpty(comp)) {
                t.setPackage(pkg);
            } else {
                t.setComponent(new ComponentName(pkg, comp));
            }
        }
        // Both are set in one call because Intent.setData clears the type and Intent.setType
        // clears the data.
        if (uri != null) {
            if (!AndroidUtils.isEmpty(mimeType)) {
                t.setDataAndType(uri, mimeType);
            } else {
                t.setData(uri);
            }
        } else if (!AndroidUtils.isEmpty(mimeType)) {
            t.setType(mimeType);
        }
        if (extraData != null && (extraData instanceof MapValue)) {
            Bundle b = TaskUtils.toBundle((MapValue) extraData, execution);
            if (b != null) {
                t.putExtras(b);
            }
        }
        // File URIs go through AndroidUtils.fixFileUris only on Android N (API 24) and later,
        // where file: URIs passed to other apps can trigger FileUriExposedException.
        if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.N) {
            AndroidUtils.fixFileUris(t, false);
        }
        try {
            // A send failure is logged, not rethrown, and the BroadcastItem is still returned as
            // the result.
            FooApp.context.sendBroadcast(t);
        } catch (Exception e) {
            LogUtil.logErrorThrowable("EEE", "send broadcast exception", e);
        }
        resultEntry.payload = bItem;
        if (node.logActivity) {
            StringBuilder sb = new StringBuilder();
            sb.append(title(0));
            sb.append(" execution end, return:");
            sb.append(resultEntry.payload == null ? "null" : resultEntry.payload.getName());
            TaskUtils.appendLog(node, sb.toString());
        }
        return resultEntry;
    }

    @Override
    public String getLabel() {
        if (AndroidUtils.isEmpty(this.label)) {
            this.label = title(0);
        }
        return this.label;
    }

    @Override
    public List getSubItems() {
        // Returns the argument types from argOrder that have no slot yet, in argOrder order.
        // argOrder is copied first because matches are marked with -1 in place. Example:
        // dynArgTypes [2, 6] leaves types 4, 5 and 1.
        if (resultList == null) {
            resultList = new ArrayList();
        }
        resultList.clear();
        int[] tmpArgOrder = new int[argOrder.length];
        System.arraycopy(argOrder, 0, tmpArgOrder, 0, argOrder.length);
        for (int i = 0; i < tmpArgOrder.length; i++) {
            if (this.dynArgTypes != null) {
                int k = 0;
                while (true) {
                    if (k < this.dynArgTypes.size()) {
                        if (tmpArgOrder[i] == ((Integer) this.dynArgTypes.get(k)).intValue()) {
                            tmpArgOrder[i] = -1;
                            break;
                        }
                        k++;
                    } else {
                        break;
                    }
                }
            }
            if (tmpArgOrder[i] != -1) {
                resultList.add(AppAction.getArgType(tmpArgOrder[i]));
            }
        }
        return resultList;
    }

    @Override
    public int getDataType() {
        return 9;
    }

    @Override
    public WfData createArg(int i) {
        // Index 0 or below returns the action; index k returns dynArgs[k - 1], or null when out of
        // range.
        if (i > 0) {
            if (this.dynArgs == null || i - 1 >= this.dynArgs.size()) {
                return null;
            }
            return (WfData) this.dynArgs.get(i - 1);
        }
        return this.action;
    }

    @Override
    public List getItems() {
        // Fills the shared argList with the action entry (type 3) first, then one entry per
        // optional slot in dynArgTypes order. List positions therefore match the argument indices
        // used by setArg and createArg. Component slots use receiverArg instead of AppAction's
        // entry.
        if (argList == null) {
            argList = new ArrayList(4);
        }
        argList.clear();
        argList.add(AppAction.getArgType(3));
        if (this.dynArgTypes != null) {
            for (int i = 0; i < this.dynArgTypes.size(); i++) {
                if (((Integer) this.dynArgTypes.get(i)).intValue() == 1) {
                    if (receiverArg == null) {
                        receiverArg = new WorkflowActivity.ActivityArg();
                        receiverArg.indices = new int[]{1};
                        receiverArg.fixed = true;
                        receiverArg.count = 1;
                        receiverArg.name = "Receiver";
                    }
                    argList.add(receiverArg);
                } else {
                    argList.add(AppAction.getArgType(((Integer) this.dynArgTypes.get(i)).intValue()));
                }
            }
        }
        return argList;
    }
}

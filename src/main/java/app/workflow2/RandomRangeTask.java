/*
 * Produces a random integer within a user-given range as the activity's result. The range is one
 * argument held in range. setArg turns literal input into a braced two-item ListValue of
 * LongValues, or keeps references as given so they resolve later. createController resolves and
 * parses it on every run. All instances draw from one shared Random, locked during each draw.
 */
package app.workflow2;

import android.graphics.Bitmap;
import android.util.SparseIntArray;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import app.nodes.StartNode;
import app.util2.AndroidUtils;
import app.util2.BinaryBundle;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import app.util2.ThemeColorMap;
import app.util2.ToastUtils;
import app.workflow3.Event;
import app.workflow3.EventEntry;
import app.workflow3.ProcessInstance;
import workflow.TaskUtils;
import workflow2.WfData;
import workflow2.Workflow;
import workflow2.WorkflowActivity;
import workflow3.DataRef;
import workflow3.EmptyValue;
import workflow3.ListValue;
import workflow3.LongValue;
import com.galnono.android.galnono.fvvideoplayer.R;

public class RandomRangeTask extends WorkflowActivity {
    /**
     * Shared by every instance; createController synchronizes on it for each draw.
     */
    static Random random = new Random();
    /**
     * One-entry argument descriptor list, built on first use and shared by all instances.
     */
    private static List options = null;

    /**
     * As set through setArg: null, an EmptyValue, a DataRef, or a ListValue of two bounds where
     * the first or second may be a DataRef.
     */
    public WfData range = null;

    public RandomRangeTask(int activityId) {
        super(activityId, 24);
    }

    public static int typeId(int n) {
        return R.drawable.foo_var;
    }

    public static String title(int n) {
        return ResourceUtil.getString(StringResources.random_int);
    }

    @Override
    public void restore(BinaryBundle b) {
        super.restore(b);
        BinaryBundle b2 = (BinaryBundle) b.get("wf_random_range", null);
        if (b2 != null) {
            this.range = WfData.createFromData(b2);
        }
    }

    @Override
    public void save(BinaryBundle b) {
        super.save(b);
        if (this.range != null) {
            BinaryBundle b2 = new BinaryBundle();
            this.range.storeTo(b2);
            b.putObject("wf_random_range", b2);
        }
    }

    @Override
    public void setArg(int i, WfData data) {
        // Only index 0 exists. References, null and EmptyValue are stored unchanged so they
        // resolve at run time. A list with fewer than two items shows a format error and leaves
        // range unchanged. A list whose first or second item is a reference is kept as is.
        if (i == 0) {
            if (data instanceof DataRef || data == null || data instanceof EmptyValue) {
                this.range = data;
            } else if (data instanceof ListValue) {
                ListValue argList = (ListValue) data;
                if (argList.itemCount() < 2) {
                    ToastUtils.show(StringResources.format_error, Toast.LENGTH_LONG);
                    return;
                } else if ((argList.getItem(0) instanceof DataRef) || (argList.getItem(1) instanceof DataRef)) {
                    this.range = data;
                    return;
                }
            }
            // normalize the argument into a braced pair of bounds
            LongValue[] longArg2 = TaskUtils.parseRangePair(null, data, true);
            // An unparsable value shows a format error and keeps the previous range.
            if (longArg2 == null) {
                ToastUtils.show(StringResources.format_error, Toast.LENGTH_LONG);
                return;
            }
            ListValue range2 = new ListValue();
            range2.addItem(longArg2[0]);
            range2.addItem(longArg2[1]);
            range2.useBrace = true;
            this.range = range2;
        }
    }

    @Override
    public void remapArgs(Workflow wfCtx, SparseIntArray m) {
        // A failed remap clears the range, so the next run falls back to the default draw.
        if (!TaskUtils.remapIds(this.range, wfCtx, m)) {
            this.range = null;
        }
        super.remapArgs(wfCtx, m);
    }

    public int cachedTypeId() {
        // iconResId is the cache for the type id; zero means not yet computed.
        if (this.iconResId == 0) {
            this.iconResId = typeId(0);
        }
        return this.iconResId;
    }

    @Override
    public WorkflowActivity.Thumbnail createCache() {
        Bitmap bitmap = AndroidUtils.drawableToBitmap(ResourceUtil.getDrawable(cachedTypeId()));
        return new WorkflowActivity.Thumbnail(getLabel(), bitmap, ThemeColorMap.getThemeColor(cachedTypeId()));
    }

    @Override
    public EventEntry createController(ProcessInstance processInstance, Event event) {
        EventEntry resultEntry = new StartNode();
        Workflow node = TaskUtils.getRootNode(processInstance);
        try {
            if (node.logActivity) {
                TaskUtils.appendLog(node, "execute: " + title(0));
            }
            // The range is resolved and parsed on each execution, so referenced bounds take their
            // current values.
            WfData d = this.range;
            WfData range2 = TaskUtils.resolveData(processInstance, d, true);
            LongValue[] pair = TaskUtils.parseRangePair(processInstance, range2, true);
            synchronized (random) {
                // With no usable range, nextInt(100) gives 0..99 and 0 is turned into 1, so the
                // result lies in 1..99.
                if (pair == null) {
                    int v = random.nextInt(100);
                    if (v == 0) {
                        v = 1;
                    }
                    resultEntry.payload = new LongValue(v);
                } else {
                    // Bounds are cast to int, and equal bounds return that value. Otherwise the
                    // upper bound is exclusive and from must be below to, because Random.nextInt
                    // throws IllegalArgumentException for a bound that is not positive.
                    int v2 = (int) pair[0].value;
                    int to = (int) pair[1].value;
                    if (v2 != to) {
                        if (to <= 0) {
                            // non-positive upper bound: draw from the negated range
                            int v3 = random.nextInt((0 - v2) - ((0 - to) - 0)) + ((0 - to) + 1);
                            // v3 lies in [1 - to, -from], so v2 lands in [from, to - 1].
                            v2 = 0 - v3;
                            // The upper bound is excluded, as in the positive branch. For (-5,-1)
                            // the results are -5..-2, each equally likely.
                            if (v2 == to) {
                                v2 = -1 - v3;
                            }
                        } else {
                            // Positive upper bound: from + nextInt(to - from). Example (5, 11):
                            // nextInt(6) gives 0..5, so results are 5..10; (-3, 2) gives -3..1.
                            v2 += random.nextInt(to - v2);
                        }
                    }
                    resultEntry.payload = new LongValue(v2);
                }
            }
            return resultEntry;
        } finally {
            // Written in finally so the end entry is logged even when resolving, parsing or
            // drawing throws.
            if (node.logActivity) {
                TaskUtils.appendLog(node, title(0) + " execution end");
            }
        }
    }

    @Override
    public String getLabel() {
        if (AndroidUtils.isEmpty(this.label)) {
            this.label = title(0);
        }
        return this.label;
    }

    @Override
    public int getDataType() {
        return 2;
    }

    @Override
    public WfData createArg(int i) {
        // Index 0 returns the stored range; no other index has an argument.
        if (i == 0) {
            return this.range;
        }
        return null;
    }

    @Override
    public List getItems() {
        // Built once: one fixed argument with indices {11, 1}, labelled with a sample range.
        if (options == null) {
            options = new ArrayList(1);
            WorkflowActivity.ActivityArg ia = new WorkflowActivity.ActivityArg();
            ia.indices = new int[]{11, 1};
            ia.fixed = true;
            ia.name = ResourceUtil.getString(StringResources.range) + ": (5,11)";
            options.add(ia);
        }
        return options;
    }
}

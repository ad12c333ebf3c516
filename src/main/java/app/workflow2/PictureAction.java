/*
 * Reads the colour of one pixel from an image file, the only behaviour for picType 1. The first
 * argument names the image, and the second gives a location that setArg normalises into a
 * ScreenPos with the current screen size. Location values that are references or placeholders are
 * kept for resolution at run time. At run time both arguments are resolved, a non-ScreenPos
 * location is parsed into x and y, and the file is decoded. The pixel's colour is returned as a
 * ColorItem payload on a StartNode, with start and end lines logged when the workflow enables
 * activity logging.
 */
package app.workflow2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.util.SparseIntArray;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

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
import com.galnono.android.FooApp;
import com.galnono.android.StoragePaths;
import workflow.TaskUtils;
import workflow2.WfData;
import workflow2.Workflow;
import workflow2.WorkflowActivity;
import workflow3.ColorItem;
import workflow3.DataRef;
import workflow3.EmptyValue;
import workflow3.FileCondition;
import workflow3.ListValue;
import workflow3.LongValue;
import workflow3.ScreenPos;
import workflow3.SettingDefaultItem;
import workflow3.Text;
import com.galnono.android.galnono.fvvideoplayer.R;

public class PictureAction extends WorkflowActivity {

    /**
     * This is shared by every instance and built once, on the first getItems call with picType 1.
     */
    private static List items = null;
    /**
     * A new instance starts at type 1, but restore falls back to 0 when the key is absent, which
     * gives an empty label, data type 0 and no items.
     */
    public int picType = 1;

    WfData arg = null;
    WfData arg2 = null;

    public PictureAction(int activityId) {
        super(activityId, 22);
    }

    public static int getIconRes(int id) {
        return R.drawable.home_pic;
    }

    /**
     * Type 1 joins three resource strings with the storage path separator; any other type yields
     * an empty string.
     */
    public static String getLabel(int type) {
        if (type == 1)
            return ResourceUtil.getString(StringResources.action_get) + StoragePaths.separator
                    + ResourceUtil.getString(StringResources.picture_plugin_name) + StoragePaths.separator
                    + ResourceUtil.getString(StringResources.color);
        return "";
    }

    @Override
    public void restore(BinaryBundle bundle) {
        super.restore(bundle);
        picType = (int) bundle.get("wf_pic_type", 0);
        BinaryBundle argBundle = (BinaryBundle) bundle.get("wf_pic_arg", null);
        if (argBundle != null) {
            arg = WfData.createFromData(argBundle);
        }
        BinaryBundle arg2Bundle = (BinaryBundle) bundle.get("wf_pic_arg2", null);
        if (arg2Bundle != null) {
            arg2 = WfData.createFromData(arg2Bundle);
        }
    }

    @Override
    public void save(BinaryBundle bundle) {
        super.save(bundle);
        bundle.putInt("wf_pic_type", picType);
        if (arg != null) {
            BinaryBundle argBundle = new BinaryBundle();
            arg.storeTo(argBundle);
            bundle.putObject("wf_pic_arg", argBundle);
        }
        if (arg2 != null) {
            BinaryBundle argBundle = new BinaryBundle();
            arg2.storeTo(argBundle);
            bundle.putObject("wf_pic_arg2", argBundle);
        }
    }

    @Override
    public void setArg(int argIndex, WfData newArg) {
        // The image argument is stored as given; only the location argument is validated.
        if (argIndex == 0) {
            this.arg = newArg;
        } else if (argIndex == 1) {
            // References, positions, empty values, placeholders and null are stored unchanged so
            // they can be resolved when the activity runs.
            if (newArg == null || newArg instanceof DataRef || (newArg instanceof ScreenPos)
                    || (newArg instanceof EmptyValue) || newArg instanceof SettingDefaultItem) {
                arg2 = newArg;
            } else if (newArg instanceof ListValue) {
                ListValue listValue = (ListValue) newArg;
                // A list needs at least two items; otherwise the error toast is shown and arg2
                // keeps its previous value.
                if (listValue.itemCount() < 2) {
                    ToastUtils.show(StringResources.format_error, Toast.LENGTH_LONG);
                    return;
                }
                WfData item1 = listValue.getItem(0);
                WfData item2 = listValue.getItem(1);
                // A list with a reference in either of its first two items is kept as is. Any
                // other list falls through to coordinate parsing.
                if (item1 instanceof DataRef || item2 instanceof DataRef) {
                    arg2 = newArg;
                    return;
                }
            }

            // parse the value as a coordinate pair on the current screen
            LongValue[] coords = TaskUtils.parseRangePair(null, newArg, false);
            // On a parse failure an error toast is shown and arg2 keeps its previous value.
            if (coords == null) {
                ToastUtils.show(StringResources.format_error, Toast.LENGTH_LONG);
                return;
            }
            ScreenPos pos = new ScreenPos();
            // Only the first two parsed values are used, as x and y.
            pos.x = (int) coords[0].value;
            pos.y = (int) coords[1].value;

            // The screen size at the moment of setting is stored with the point.
            Point p = FooApp.WebWidgetHelper.getScreenSize(false);
            pos.screenW = p.x;
            pos.screenH = p.y;
            arg2 = pos;
        }
    }

    @Override
    public void remapArgs(Workflow task, SparseIntArray idsMap) {

        // Unlike in MusicAction, both arguments are cleared when their ids cannot be remapped.
        if (!TaskUtils.remapIds(arg, task, idsMap))
            arg = null;
        if (!TaskUtils.remapIds(arg2, task, idsMap))
            arg2 = null;
        super.remapArgs(task, idsMap);
    }

    /**
     * The inherited iconResId field caches the icon resource; 0 means not yet resolved.
     */
    public int resolveIconRes() {
        // getIconRes ignores its argument, so the cached icon is the same for every picType.
        if (iconResId == 0)
            iconResId = getIconRes(picType);
        return iconResId;
    }

    @Override
    protected Thumbnail createCache() {
        Bitmap defaultBitmap = AndroidUtils.drawableToBitmap(ResourceUtil.getDrawable(resolveIconRes()));
        Thumbnail cache = new Thumbnail(getLabel(),
                defaultBitmap, ThemeColorMap.getThemeColor(resolveIconRes()));
        // This records the picture type in the thumbnail cache.
        cache.y = picType;
        return cache;
    }

    @Override
    public EventEntry createController(ProcessInstance process, Event runtimeEvent) {
        EventEntry node = new StartNode();
        Workflow task = TaskUtils.getRootNode(process);
        if (task.logActivity)
            TaskUtils.appendLog(task, "execute: " + getLabel(picType));
        // The finally block writes the end log on every exit, including the early return for an
        // empty path and any exception thrown outside the inner catch.
        try {
            if (picType == 1) {
                WfData data = TaskUtils.resolveData(process, arg, false);
                WfData location = TaskUtils.resolveData(process, arg2, false);
                // A resolved value that is not yet a position is parsed with the process as
                // context. If parsing fails or yields other than two values, location stays
                // unchanged and no colour is read.
                if (location != null && !(location instanceof ScreenPos)) {
                    LongValue[] coords = TaskUtils.parseRangePair(process, location, false);
                    if (coords != null && coords.length == 2) {
                        ScreenPos pos = new ScreenPos();
                        pos.x = (int) coords[0].value;
                        pos.y = (int) coords[1].value;
                        location = pos;
                    }
                }
                if (location instanceof ScreenPos) {
                    String pathStr = null;
                    // The path comes from a FileCondition path or a Text value; any other data
                    // leaves it null, and the method returns an empty node.
                    if (data instanceof FileCondition)
                        pathStr = ((FileCondition) data).path;
                    else if (data instanceof Text)
                        pathStr = ((Text) data).text;
                    if (task.logActivity)
                        TaskUtils.appendLog(task, "path: " + pathStr + ", pos:" + location.getName());
                    if (AndroidUtils.isEmpty(pathStr))
                        return node;

                    try {

                        // BitmapFactory.decodeFile returns null for an unreadable file, and
                        // getPixel rejects out-of-range coordinates. Both failures land in the
                        // catch below. The x and y values are used directly as bitmap pixel
                        // coordinates.
                        Bitmap bitmap = BitmapFactory.decodeFile(pathStr);
                        int c = bitmap.getPixel(((ScreenPos) location).x, ((ScreenPos) location).y);
                        // The packed colour is split into its channels; for example, c =
                        // 0xFF336699 gives red 51, green 102 and blue 153, with c kept whole as
                        // the last field.
                        node.payload = new ColorItem(Color.red(c), Color.green(c), Color.blue(c), c);
                    } catch (Exception e) {
                        // leave the payload empty on failure
                    }
                }
            }
            return node;

        } finally {
            if (task.logActivity)
                TaskUtils.appendLog(task, getLabel(picType) + " execution end, return:" + (node.payload != null ? node.payload.getName() : "null"));
        }
    }

    @Override
    public String getLabel() {
        if (AndroidUtils.isEmpty(label))
            label = getLabel(picType);
        return label;
    }

    @Override
    public int getDataType() {
        // Only type 1 reports a data type; every other type reports 0.
        if (picType == 1)
            return 32;
        return 0;
    }

    @Override
    public WfData createArg(int argIndex) {
        // Any index other than 0 returns the location argument.
        if (argIndex == 0)
            return arg;
        else
            return arg2;
    }

    @Override
    public List getItems() {
        if (picType == 1) {
            if (items == null) {
                items = new ArrayList(2);
                WorkflowActivity.ActivityArg arg = new WorkflowActivity.ActivityArg();
                arg.indices = new int[]{27};
                arg.name = ResourceUtil.getString(StringResources.picture_plugin_name);
                items.add(arg);

                arg = new WorkflowActivity.ActivityArg();
                // The location argument accepts three input kinds and is not directly editable.
                arg.indices = new int[]{24, 1, 11};
                arg.editable = false;
                arg.name = ResourceUtil.getString(StringResources.location);
                items.add(arg);
            }
            return items;
        }
        return null;
    }
}

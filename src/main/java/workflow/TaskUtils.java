/*
 * Collects the static helpers that workflow processes and the workflow editor share. At run time,
 * resolveData, resolvePath and assignPath follow references and paths inside WfData values, and
 * the converters turn those values into text, numbers, Bundles and typed lists, or build them from
 * JSON and Bundles. Waits such as toText, loadWebPage and waitForStateChange block the calling
 * process on a ProcessInstance signal until a callback raises it or a timeout runs out. At edit
 * time, showOptionDialog lists the input sources an ActivityArg allows and passes the pick to
 * showInputForType, which opens a matching dialog; every editor reports through its DataCallback,
 * and dismissing without a pick usually reports the original data. The gesture overlay keeps its
 * state in static fields that startGestureOverlay resets, its touch handler fills and
 * pointAnimator replays.
 */
package workflow;

import app.util2.AndroidVersion;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import callback.ChoicesChangeListener;
import callback.DataCallback;
import callback.DismissListener;
import callback.DismissListener2;
import callback.LocationListener2;
import callback.WebViewCallback;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.SystemControl;
import app.accessibility.PermissionUtils;
import com.galnono.android.StoragePaths;
import com.galnono.android.dialog.ChoiceDialog;
import com.galnono.android.dialog.DateTimeDialog;
import com.galnono.android.dialog.EditTextDialog;
import com.galnono.android.dialog.EncodingPicker;
import com.galnono.android.dialog.MessageDialog;
import com.galnono.android.widget.FVWebWidget;
import com.galnono.android.widget.PositionPicker;

import accessibility.input.ActionList;
import accessibility.input.ActionSetManager;
import accessibility.input.GestureAction;
import app.item.AppEntry;
import app.item.FileItem2;
import app.model.TaskContext;
import app.picker2.CommentDialog;
import app.schedule.LocationTrigger;
import app.search3.SearchEngine;
import app.search3.SearchManager;
import app.theme.ThemeLayoutInflater;
import app.theme.ThemeManager2;
import app.util2.AndroidUtils;
import app.util2.PathUtils2;
import app.util2.AppCache;
import app.util2.BinaryBundle;
import app.util2.DisplayUtil;
import app.util2.FileTypes;
import app.util2.FileUtils;
import app.util2.LogUtil;
import app.util2.ResourceIds2;
import app.util2.ResourceUtil;
import app.util2.RootShell;
import app.util2.StringResources;
import app.util2.ThemeColorMap;
import app.util2.ToastUtils;
import app.util2.TypedMap;
import app.util2.ViewDimens;
import app.workflow2.SubTask;
import app.workflow2.TextAction;
import app.workflow2.WaitActivity;
import app.workflow3.ProcessInstance;
import app.items.LinkShortcut;
import app.items.Shortcut;
import sort.NaturalComparator;
import workflow2.Descriptor;
import workflow2.EventDesc;
import workflow2.WfData;
import workflow2.Workflow;
import workflow2.WorkflowActivity;
import workflow2.WorkflowActivity.ActivityArg;
import workflow2.WfData.DataType;
import workflow2.WfData.Option;
import workflow3.ScreenInput;
import workflow3.AppItem;
import workflow3.BoolItem;
import workflow3.BroadcastItem;
import workflow3.DataRef;
import workflow3.DateItem;
import workflow3.DoubleValue;
import workflow3.EmptyValue;
import workflow3.FileCondition;
import workflow3.GestureCondition;
import workflow3.ListValue;
import workflow3.LocationValue;
import workflow3.LongValue;
import workflow3.MapValue;
import workflow3.PayloadItem;
import workflow3.ScreenPos;
import workflow3.SettingDefaultItem;
import workflow3.ShortcutItem;
import workflow3.Text;
import workflow3.ValueAccessor;
import workflow3.WebPage;

import java.io.File;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import com.galnono.android.galnono.fvvideoplayer.R;

/**
 * Holds only static members and is declared abstract, so callers use it without creating
 * instances.
 */
public abstract class TaskUtils {
    /**
     * Palette cycled by getColor; each entry is a packed ARGB int whose top byte is 0xFF, so every
     * colour is fully opaque.
     */
    public static final int[] colors = new int[] { 0xFF0288D1, 0xFFFBC02D, 0xFFC2185B, 0xFF689F38 };

    /**
     * Indexed view of a condition list that matchesCursor evaluates. For each row it supplies the
     * two operands (getItem and getEntry), the comparison code passed to compareByOp (getKind),
     * and the logic code that joins this row to the next one (getOrder).
     */
    public static interface ListSource {
        int getCount();

        int getOrder(int pos);

        int getKind(int pos);

        WfData getItem(int pos);

        WfData getEntry(int pos);
    }

    /**
     * Navigates one segment of a path such as "[0].name" or ".key[2]" starting at src, then
     * recurses on the rest of the path. The segment key goes through resolveValue, so it may be a
     * number, a quoted string, an activity_N reference or a variable name. An Integer key indexes
     * a list, a character of Text, or an option child; a String key matches an option label or a
     * map member. An empty or malformed path returns src as is, while an index or key that misses
     * returns null.
     */
    public static WfData resolvePath(ProcessInstance p, WfData src, String path) {
        // The empty path ends the recursion: the value reached so far is the result.
        if (src == null || AndroidUtils.isEmpty(path))
            return src;

        String subKey = null;
        String subPath = null;
        if (path.startsWith("[")) {
            // Without a closing bracket the path counts as malformed, and the current value is
            // returned unchanged instead of null.
            int idx = path.indexOf("]");
            if (idx < 0)
                return src;
            subKey = path.substring(1, idx);
            subPath = path.substring(idx + 1);
        } else if (path.startsWith(".")) {
            // The dot segment ends at whichever of the next '.' or '[' comes first. Trace for
            // ".a[1]": idx1 is 2, idx2 is -1, so separator is 2, subKey is "a" and subPath is
            // "[1]".
            int idx1 = path.indexOf("[", 1);
            int idx2 = path.indexOf(".", 1);
            int separator = -1;
            if (idx1 < 0)
                separator = idx2;
            else {
                // The labelled block lets the branch for "only '[' found" leave early; when both
                // separators exist, the nearer one wins.
                divide: {
                    if (idx2 < 0) {
                        separator = idx1;
                        break divide;
                    }

                    if (idx2 < idx1)
                        separator = idx2;
                    else
                        separator = idx1;
                }
            }
            // With no later separator, the whole rest of the path is the key and subPath becomes
            // the empty string, which ends the recursion on the next call.
            if (separator < 0)
                separator = path.length();
            subKey = path.substring(1, separator);
            subPath = path.substring(separator);
        } else {
            // A path that starts with neither '[' nor '.' is not navigated at all.
            return src;
        }

        // resolveValue yields an Integer or a String. It yields null only for an empty key or an
        // unterminated quote, and that null leaves src unchanged.
        Object valObj = resolveValue(p, subKey);
        if (valObj == null)
            return src;

        if (valObj instanceof Integer) {
            int arrayIndex = (Integer) valObj;
            if (src instanceof ListValue) {
                ListValue list = (ListValue) src;
                // An index at or past the end gives null. A negative index falls back to the last
                // item, so on a three-item list both [-1] and [-5] reach item 2.
                if (list.itemCount() <= arrayIndex)
                    return null;
                return resolvePath(p, list.getItem(arrayIndex < 0 ? list.itemCount() - 1 : arrayIndex), subPath);
            } else if (src instanceof Text) {
                Text t = (Text) src;
                // For Text the index picks a single character as a new Text. "abc"[1] gives "b",
                // any negative index gives "c", and "abc"[3] gives null.
                if (t.text != null && t.text.length() > arrayIndex) {
                    int charIdx = arrayIndex < 0 ? t.text.length() - 1 : arrayIndex;
                    return new Text("" + t.text.charAt(charIdx));
                }
                return null;
            } else {
                // Types that expose named options are indexed by option position. Unlike lists and
                // text, a negative index here is rejected with null.
                Option[] options = WfData.getOptions(src.type);
                if (options != null) {
                    if (arrayIndex < 0 || arrayIndex >= options.length)
                        return null;
                    return resolvePath(p, src.getChild(arrayIndex), subPath);
                }
            }
        } else {
            String key = (String) valObj;
            Option[] options = WfData.getOptions(src.type);
            // Option labels match ignoring case. A key that matches no label returns null rather
            // than src.
            if (options != null) {
                for (int i = 0; i < options.length; i++)
                    if (options[i].label.equalsIgnoreCase(key)) {
                        return resolvePath(p, src.getChild(i), subPath);
                    }
                return null;
            } else if (src instanceof MapValue) {
                MapValue m = (MapValue) src;
                // The member found is navigated with the rest of the path; a missing member
                // reaches the recursive call as src, and a null src ends the recursion with null.
                return resolvePath(p, m.getMember(key), subPath);
            }
        }

        // This is reached for an index into a value that is neither a list, text nor optioned, and
        // for a string key into a value that is neither optioned nor a map.
        return null;
    }

    /**
     * Renders data as display text after resolving references, and returns null for null input. A
     * ListValue becomes one item name per line, each line ending in CRLF, with "null" for a
     * missing item. A WebPage has its HTML fetched and the calling process blocks until the fetch
     * reports. Any other value has its backslash escapes expanded by unescapeText before getName
     * is taken. A value that resolves to null gives the empty string.
     */
    public static String toText(ProcessInstance p, WfData data) {
        if (data == null)
            return null;

        WfData resolved = resolveData(p, data, false);
        StringBuilder sb = new StringBuilder();
        if (resolved instanceof ListValue) {
            ListValue list = (ListValue) resolved;
            for (int i = 0; i < list.itemCount(); i++) {
                sb.append(list.getItem(i) == null ? "null" : list.getItem(i).getName());
                sb.append("\r\n");
            }
        } else if (resolved instanceof WebPage) {
            WebPage page = (WebPage) resolved;
            // The signal id is read before fetchData starts, so the callback and awaitSignal below
            // refer to the same signal.
            int signal = p.getSignalCounter();
            // A one-element array lets the anonymous callback hand the HTML back to this stack
            // frame.
            String[] webHtml = new String[1];
            DataCallback callback = new DataCallback() {
                @Override
                public void onData(Object param, Object data) {
                    webHtml[0] = (String) data;
                    p.signal(signal);
                }

            };

            page.fetchData(callback);
            // Waits for the callback or 40000 ms. HTML that arrives after the timeout is not used,
            // because webHtml is read right after the wait.
            p.awaitSignal(signal, 40000);
            if (webHtml[0] != null) {
               sb.append(webHtml[0]);
               sb.append("\r\n");
            }
        } else if (resolved != null)
            sb.append(unescapeText(resolved).getName());

        return sb.toString();
    }

    /**
     * Offers every data type that is visible and not advanced, in the order of WfData.dataTypes. A
     * pick is reported as a LongValue holding the type id and tagged with type3 3. With no
     * qualifying type, the original data comes back at once; closing the dialog without a pick
     * also reports the original data.
     */
    public static void showVariableChoice(String title, WfData data, TaskContext ctx, DataCallback callback) {
        ChoiceDialog d = new ChoiceDialog(FooApp.context, title, ctx);
        List<String> names = new ArrayList<>();
        final List<Integer> listTypes = new ArrayList<>();
        for (int i = 0; i < WfData.dataTypes.size(); i++) {
            DataType t = (DataType) WfData.dataTypes.get(i);
            if (t.visible && !t.advanced) {
                names.add(t.name);
                listTypes.add(t.id);
            }
        }
        if (names.size() == 0) {
            callback.onData(null, data);
            return;
        }

        d.setShowRadio(false);
        d.setSingleChoiceItems(names, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dismiss listener is cleared before dismissing, so the dismissal below does
                // not also report the original data and the callback fires once.
                d.setDismissListener(null);
                d.dismiss();
                // listTypes was filled in step with names, so the row index maps straight to the
                // type id.
                LongValue val = new LongValue(listTypes.get(which));
                val.type3 = 3;
                callback.onData(null, val);
            }
        });

        d.setDismissListener(new DismissListener2() {
            @Override
            public void onDismiss() {
                callback.onData(null, data);
            }
        });

        d.show();
    }

    /**
     * Opens a date and time dialog. Confirming reports a new DateItem holding the year, month,
     * day, hour and minute currently in the dialog; any other dismissal reports the original data.
     */
    public static void showConfirmInput(TaskContext ctx, String title, WfData data, DataCallback callback) {
        DateTimeDialog dateTimeDialog = new DateTimeDialog(FooApp.context, title, ctx, false, false);
        dateTimeDialog.setDefaultNegativeButton();
        dateTimeDialog.setPositiveButton(StringResources.button_confirm, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DateItem dateItem = new DateItem();
                dateItem.year = dateTimeDialog.year;
                dateItem.month = dateTimeDialog.month;
                dateItem.day = dateTimeDialog.day;
                dateItem.hour = dateTimeDialog.hour;
                dateItem.minute = dateTimeDialog.minute;

                // The dismiss listener is removed first so that only the DateItem, not also the
                // original data, reaches the callback.
                dateTimeDialog.setDismissListener(null);
                dateTimeDialog.dismiss();
                callback.onData(null, dateItem);
            }
        });

        dateTimeDialog.setDismissListener(new DismissListener2() {
            @Override
            public void onDismiss() {
                callback.onData(null, data);
            }
        });

        dateTimeDialog.show();
    }

    /**
     * Offers GET and POST and reports the pick as Text tagged with textType 13. Dismissal reports
     * GET rather than the original data, so closing the list sets the method to GET. The data and
     * arg parameters are not read, and any exception while building the dialog reports null.
     */
    public static void showHttpMethodChoice(String title, WfData data, ActivityArg arg, TaskContext ctx, DataCallback callback) {
        try {
            final ChoiceDialog d = new ChoiceDialog(FooApp.context, title, ctx);
            d.setShowRadio(false);
            final List<String> methods = new ArrayList<>();
            methods.add("GET");
            methods.add("POST");

            d.setSingleChoiceItems(methods, -1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    d.setDismissListener(null);
                    d.dismiss();
                    Text text = new Text(methods.get(which));
                    text.textType = 13;
                    callback.onData(null, text);
                }
            });

            d.setDismissListener(new DismissListener2() {
                @Override
                public void onDismiss() {
                    Text text = new Text("GET");
                    text.textType = 13;
                    callback.onData(null, text);
                }
            });

            d.enableWrapContentHeight();
            d.show();
        }catch (Exception e) {
            callback.onData(null, null);
        }
    }

    /**
     * Offers four labelled modes and reports the row as a LongValue 0 to 3, tagged with type3 5.
     * The order of the add calls defines the mapping: row 0 is mode 0 and row 3 is mode 3.
     * Dismissal reports the original data.
     */
    public static void showFloatModeChoice(String title, WfData data, TaskContext ctx, DataCallback callback) {
        ChoiceDialog d = new ChoiceDialog(FooApp.context, title, ctx);
        List<String> names = new ArrayList<>();
        final List<Integer> modes = new ArrayList<>();
        names.add(ResourceUtil.getString(StringResources.icon_setting_show_float));
        modes.add(0);
        names.add(ResourceUtil.getString(StringResources.icon_setting_show_line));
        modes.add(1);
        names.add(ResourceUtil.getString(StringResources.icon_setting_hide_line));
        modes.add(2);
        names.add(ResourceUtil.getString(StringResources.disabled_app));
        modes.add(3);
        d.setShowRadio(false);
        d.setSingleChoiceItems(names, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                d.setDismissListener(null);
                d.dismiss();
                LongValue val = new LongValue(modes.get(which));
                val.type3 = 5;
                callback.onData(null, val);
            }
        });

        d.setDismissListener(new DismissListener2() {
            @Override
            public void onDismiss() {
                callback.onData(null, data);
            }
        });

        d.show();
    }

    /**
     * Turns a path key into either an Integer index or a String key. The checks run in order: a
     * plain integer; activity_N, read from the process's data for activity N; a quoted string,
     * taken up to its closing quote; otherwise a workflow variable. Referenced values count only
     * when they are a LongValue (narrowed to int) or Text. Any other value, or a missing one,
     * falls back to the key text itself.
     */
    private static Object resolveValue(ProcessInstance p, String path) {
        if (AndroidUtils.isEmpty(path))
            return null;
        if (AndroidUtils.isIntegerString(path)) {
            // An integer literal such as "3" becomes the Integer index 3 without any lookup.
            return Integer.parseInt(path);
        }

        if (path.startsWith("activity_")) {
            // substring(9) drops the nine characters of "activity_", so "activity_3" leaves "3".
            // If data 3 holds LongValue 5 the key is 5; if it holds Text "name" the key is "name".
            String id = path.substring(9);
            // A suffix that is not all digits, such as "activity_x", falls through to the quote
            // and variable checks.
            if (AndroidUtils.isIntegerString(id)) {
                WfData data = p.getData(Integer.parseInt(id));
                if (data == null)
                    return path;
                if (data instanceof LongValue)
                    return (int) ((LongValue) data).value;
                if (data instanceof Text)
                    return ((Text) data).text;
                return path;
            }
        }

        // A key such as 'abc'x yields abc, and whatever follows the closing quote is dropped. An
        // unterminated quote yields null, which makes the path helpers return src unchanged.
        if (path.startsWith("'") || path.startsWith("\"")) {
            int idx1 = -1;
            if (path.startsWith("'"))
                idx1 = path.indexOf("'", 1);
            else
                idx1 = path.indexOf("\"", 1);
            if (idx1 < 0)
                return null;
            return path.substring(1, idx1);
        }

        // Variables live in the process's named data under the wfVarPrefix_ prefix. resolveData
        // then follows any reference held in the stored value.
        WfData data = p.getNamedData("wfVarPrefix_" + path);
        data = resolveData(p, data, false);
        if (data == null)
            return path;
        if (data instanceof LongValue)
            return (int) ((LongValue) data).value;
        if (data instanceof Text)
            return ((Text) data).text;

        return path;
    }

    /**
     * Lists the installed input methods by label and skips entries with an empty label or an id
     * that contains "exampleapp". A pick is reported as Text holding the input method id, with
     * textType 12 and the label in textName. Dismissal or any exception while building the list
     * reports null.
     */
    public static void showInputMethodChoice(String title, WfData data, ActivityArg arg, TaskContext ctx, DataCallback callback) {
        try {
            final ChoiceDialog d = new ChoiceDialog(FooApp.context, title, ctx);
            d.setShowRadio(false);
            final List<String> names = new ArrayList<>();
            final List<String> ids = new ArrayList<>();

            InputMethodManager inputMethodManager = (InputMethodManager) FooApp.context.getSystemService(Context.INPUT_METHOD_SERVICE);
            List<InputMethodInfo> methodList = inputMethodManager.getInputMethodList();
            PackageManager pm = FooApp.context.getPackageManager();

            for (int i = 0; i < methodList.size(); i++) {
                // names and ids are only appended together, so a row index addresses both lists.
                String name = methodList.get(i).loadLabel(pm).toString();
                if (AndroidUtils.isEmpty(name))
                    continue;

                if (methodList.get(i).getId().contains("exampleapp"))
                    continue;

                names.add(name);
                ids.add(methodList.get(i).getId());
            }

            d.setShowRadio(false);
            d.setSingleChoiceItems(names, -1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    d.setDismissListener(null);
                    d.dismiss();
                    Text text = new Text(ids.get(which));
                    text.textType = 12;
                    text.textName = names.get(which);
                    callback.onData(null, text);
                }
            });

            d.setDismissListener(new DismissListener2() {
                @Override
                public void onDismiss() {
                    callback.onData(null, null);
                }
            });

            d.enableWrapContentHeight();
            d.show();
        }catch (Exception e) {
            callback.onData(null, null);
        }
    }

    /**
     * Cycles through the palette: i = 5 gives colors[5 % 4], which is colors[1]. Java's % keeps
     * the sign of i, so callers must pass values of zero or more.
     */
    public static int getColor(int i) {
        return colors[i % colors.length];
    }

    /**
     * Shows the location list: a first row for the current location, then one row for each saved
     * LocationValue, which are the items of type 4. Picks are handled by
     * LocationPickClickListener. The delete icon on a saved row removes that row and the saved
     * location of the same name. Dismissal refreshes the widget helper and reports the original
     * data.
     */
    public static void showToolbarEditor(TaskContext ctx, String title, WfData data, DataCallback callback) {
        // With no title, the dialog title is built from the "choose" and "location" strings.
        String t = AndroidUtils.isEmpty(title) ? ResourceUtil.getString(StringResources.action_choose) + " "
                + ResourceUtil.getString(StringResources.location) : title;

        final ChoiceDialog dialog = new ChoiceDialog(FooApp.context, t, ctx);
        final List<WfData> options = WfData.getItemsByType(4);
        final ArrayList<String> names = new ArrayList<>();
        final ArrayList<Integer> icons0 = new ArrayList<>();
        final ArrayList<Integer> icons2 = new ArrayList<>();
        // Row 0 is the current location and carries no delete icon (0), so saved location i sits
        // at row i + 1.
        names.add(ResourceUtil.getString(StringResources.current) + " " + ResourceUtil.getString(StringResources.location));
        icons0.add(R.drawable.toolbar_location);
        icons2.add(0);
        for (int i = 0; i < options.size(); i++) {
            names.add(((LocationValue) options.get(i)).name);
            icons0.add(0);
            icons2.add(R.drawable.toolbar_delete);
        }

        DialogInterface.OnClickListener clickListener = new LocationPickClickListener(dialog, ctx, options, names, icons0, icons2, callback);

        dialog.setChoiceItems(names, icons0, -1, clickListener);

        DialogInterface.OnClickListener q = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                // which is the row index. The saved location is then found by its name rather than
                // by index, because rows are offset by one from options.
                String name = names.remove(which);
                icons0.remove(which);
                icons2.remove(which);

                for (int i = 0; i < options.size(); i++) {
                    LocationValue l = (LocationValue) options.get(i);
                    // Names match ignoring case, and only the first match is removed from storage
                    // and from options.
                    if (l.name.equalsIgnoreCase(name)) {
                        WfData.remove(l);
                        options.remove(i);
                        break;
                    }
                }
                // The rows and icons are rebuilt from the shrunken parallel lists so the dialog
                // matches the data.
                dialog.setChoiceItems(names, icons0, -1, null);
                dialog.setRightIcons(icons2, null, null, null);
            }
        };
        dialog.setRightIcons(icons2, q, null, null);
        dialog.setIconScaleType(ImageView.ScaleType.CENTER_INSIDE);
        dialog.setShowRadio(false);
        dialog.setDismissListener(new DismissListener2() {
            @Override
            public void onDismiss() {
                FooApp.WebWidgetHelper.refresh();
            }

        });

        // The refresh runs before the callback, so the widget helper reflects deleted locations
        // when the caller receives the result.
        dialog.setDismissListener(new DismissListener2() {
            @Override
            public void onDismiss() {
                FooApp.WebWidgetHelper.refresh();
                callback.onData(null, data);
            }
        });
        dialog.show();
    }

    /**
     * Offers the picture, music and video plugins as kinds 1, 2 and 3, and reports the pick as a
     * LongValue tagged with type3 4. Dismissal reports the original data.
     */
    public static void showPluginChoice(String title, WfData data, TaskContext ctx, DataCallback callback) {
        ChoiceDialog d = new ChoiceDialog(FooApp.context, title, ctx);
        List<String> names = new ArrayList<String>();
        final List<Integer> pluginKinds = new ArrayList<>();
        names.add(ResourceUtil.getString(StringResources.picture_plugin_name));
        pluginKinds.add(1);
        names.add(ResourceUtil.getString(StringResources.music_plugin_name));
        pluginKinds.add(2);
        names.add(ResourceUtil.getString(StringResources.video_plugin_name));
        pluginKinds.add(3);

        d.setShowRadio(false);
        d.setSingleChoiceItems(names, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                d.setDismissListener(null);
                d.dismiss();
                LongValue val = new LongValue(pluginKinds.get(which));
                val.type3 = 4;
                callback.onData(null, val);
            }
        });

        d.setDismissListener(new DismissListener2() {
            @Override
            public void onDismiss() {
                callback.onData(null, data);
            }
        });

        d.show();
    }

    /**
     * Maps a MIME type value to its display name. Built-in pairs from two parallel string arrays
     * are checked first, then user pairs read from the user_input_mime_types preference. Matching
     * ignores case, and no match returns null.
     */
    public static String findUserMimeType(String type) {
        String[] typeValues = ResourceUtil.getStringArray2(ResourceIds2.task_input_types);
        String[] typeNames = ResourceUtil.getStringArray2(ResourceIds2.task_input_list);
        List<String> names = new ArrayList<>();
        List<String> values = new ArrayList<>();

        // The preference stores records as name###value joined by @@@. For example
        // "Ebook###application/epub+zip" maps "application/epub+zip" to "Ebook".
        String mimes = AppSettings2.getInstance().getStringPref("user_input_mime_types", null);
        if (!AndroidUtils.isEmpty(mimes)) {

            String[] items = mimes.split("@@@");

            for (int i = 0; i < items.length; i++) {
                // Each record must contain ###, because v[1] is read without a length check.
                String[] v = items[i].split("###");

                names.add(v[0]);
                values.add(v[1]);
            }
        }

        // typeValues and typeNames are parallel, so index i of one array pairs with index i of the
        // other.
        for (int i = 0; i < typeNames.length; i++) {
            if (type.equalsIgnoreCase(typeValues[i]))
                return typeNames[i];
        }

        for (int i = 0; i < values.size(); i++) {
            if (type.equalsIgnoreCase(values.get(i)))
                return names.get(i);
        }

        return null;
    }

    /**
     * A whole number comes back as a LongValue; text with a '.' comes back as a DoubleValue. With
     * arg.position 2 only whole numbers pass, and arg.defaultValue, if set, is an int[] {min, max}
     * checked inclusively: {0, 100} rejects 150. Values that pass are tagged with type3 2. Bad
     * input shows a toast and keeps the dialog open.
     */
    public static void showNumberInput(String title, WfData data, ActivityArg arg, TaskContext ctx, DataCallback callback) {
        // The dialog title is the input label, a separator, then the given title, or the number
        // label when the title is empty.
        final EditTextDialog d = new EditTextDialog(FooApp.context,
                ResourceUtil.getString(StringResources.action_input) + StoragePaths.separator
                        + (AndroidUtils.isEmpty(title) ? ResourceUtil.getString(StringResources.number_plugin_name) : title),
                ctx);

        // An existing value is shown as its name and fully selected, so typing replaces it.
        if (!TaskUtils.isEmpty(data))
            d.getEditText().setText(data.getName());
        d.selectAll();
        d.setDefaultNegativeButton();
        d.setPositiveButton(StringResources.button_confirm, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is read when the button is pressed, not when the dialog opens.
                String s = d.getText();

                if (AndroidUtils.isEmpty(s)) {
                    ToastUtils.show(StringResources.can_not_be_null, Toast.LENGTH_LONG);
                    return;
                }

                // This local shadows the parameter only inside onClick. The dismiss listener below
                // still captures and reports the original data.
                WfData data = null;

                if (s.contains(".")) {
                    try {
                        // arg.position 2 allows no decimals, so a '.' is a format error.
                        if (arg != null && arg.position == 2) {
                            throw new Exception();
                        }
                        data = new DoubleValue(Double.parseDouble(s));
                    } catch (Exception e) {
                        ToastUtils.show(StringResources.format_error, Toast.LENGTH_LONG);
                        return;
                    }
                } else {
                    try {
                        // Long.parseLong rejects input such as "12a", a lone "-" or values beyond
                        // the long range, and each of these lands in the catch as a format error.
                        data = new LongValue(Long.parseLong(s));
                        if (arg != null && arg.position == 2) {
                            long value = ((LongValue) data).value;
                            // The range bounds come as an int[] in defaultValue and are applied
                            // only when position is 2.
                            if (arg.defaultValue != null)
                                if (value < ((int[]) arg.defaultValue)[0] || value > ((int[]) arg.defaultValue)[1])
                                    throw new Exception();

                            ((LongValue) data).type3 = 2;
                        }
                    } catch (Exception e) {
                        ToastUtils.show(StringResources.format_error, Toast.LENGTH_LONG);
                        return;
                    }
                }

                // Clearing the listener before dismissing keeps the original-data callback from
                // also firing.
                d.setDismissListener(null);
                d.dismiss();
                callback.onData(null, data);
            }
        });

        // Cancelling, or any dismissal other than a valid confirm, reports the value the dialog
        // opened with.
        d.setDismissListener(new DismissListener2() {
            @Override
            public void onDismiss() {
                callback.onData(null, data);
            }
        });
        d.show();
        // The keyboard offers a decimal point, so both LongValue and DoubleValue input can be
        // typed even though position 2 later rejects the point.
        d.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        d.showKeyboard();
    }

    /**
     * Reads an int from data after resolving references. For Text, it skips to the first digit or
     * sign, then reads digits up to the first non-digit: "abc-12.5px" gives -12. A sign with no
     * digits after it makes parseInt throw. LongValue and DoubleValue are narrowed by cast, so 3.9
     * gives 3. Any other type, or text with no digit or sign, throws.
     */
    public static int toInt(ProcessInstance p, WfData data) throws Exception {
        data = resolveData(p, data, false);
        if (data instanceof Text) {
            // trim only removes outer whitespace; other leading text is skipped by the scan below.
            String s = ((Text) data).text.trim();
            int idx1 = -1;
            for (int i = 0; i < s.length(); i++) {
                if (Character.isDigit(s.charAt(i)) || s.charAt(i) == '+' || s.charAt(i) == '-') {
                    idx1 = i;
                    break;
                }
            }

            // Text such as "none" has no digit or sign anywhere, so it throws.
            if (idx1 == -1)
                throw new Exception();

            int idx2 = -1;
            for (int i = idx1 + 1; i < s.length(); i++) {
                if (!Character.isDigit(s.charAt(i))) {
                    idx2 = i;
                    break;
                }
            }
            // A number running to the end of the string, such as "42", ends at length.
            if (idx2 == -1)
                idx2 = s.length();

            return Integer.parseInt(s.substring(idx1, idx2));
        } else if (data instanceof LongValue) {
            return (int) ((LongValue) data).value;
        } else if (data instanceof DoubleValue) {
            return ((int) ((DoubleValue) data).value);
        }
        throw new Exception();
    }

    /**
     * Climbs parentId links through WorkflowManager to the topmost process and returns that
     * process's workflow definition. A parentId of 0 ends the climb; a parent that can no longer
     * be found stops the climb at the last process reached.
     */
    public static Workflow getRootNode(ProcessInstance p) {
        ProcessInstance root = p;
        while (root.parentId != 0) {
            ProcessInstance parent = WorkflowManager.getInstance().getProcessById(root.parentId);
            if (parent == null)
                break;
            root = parent;
        }

        return root.getDefinition();
    }

    public static WfData resolveData(ProcessInstance p, WfData data, boolean keepNull) {
        // Without a process nothing can be resolved, so data passes through as is, even when
        // empty.
        if (p == null) {
            return data;
        }
        // With keepNull false, null and EmptyValue both resolve to null. With keepNull true, they
        // resolve to the process output instead.
        if (TaskUtils.isEmpty(data) && !keepNull)
            return null;
        // empty data or type -1 stands for the current output of the process
        if (TaskUtils.isEmpty(data) || data.type == -1)
            return p.getOutput();

        // Everything else goes to WfData.resolve, which follows references against the process.
        return WfData.resolve(p, data);
    }

    /**
     * Returns one shell per process instance and kind, cached in named data under wfRootShell for
     * root and wfShell otherwise. Once cached, a shell is reused whatever lang later calls pass. A
     * new shell runs sh unless lang names another interpreter. The PayloadItem callback destroys
     * the shell process and ignores any error doing so.
     */
    public static Process getShell(ProcessInstance p, boolean isRoot, String lang) {
        PayloadItem ret = (PayloadItem) p.getNamedData(isRoot ? "wfRootShell" : "wfShell");
        if (ret != null)
            return (Process) ret.payload;

        // An empty lang, or "sh" in any case, starts sh; any other value is passed as the program
        // to run.
        Process shell = RootShell.execProcess(isRoot, AndroidUtils.isEmpty(lang) || "sh".equalsIgnoreCase(lang) ? "sh" : lang);
        // A shell that fails to start (null) is not cached, so the next call tries to start one
        // again.
        if (shell != null) {
            ret = new PayloadItem(shell);
            ret.callback = new Runnable() {
                @Override
                public void run() {
                    try {
                        shell.destroy();
                    } catch (Exception e) {
                    }
                }
            };
            p.putNamedData(isRoot ? "wfRootShell" : "wfShell", ret);
        }

        return shell;
    }

    /**
     * arg must be non-null, since it supplies the hint and the textType. arg.position 4 requires a
     * valid path, and types 5 and 9 get a taller multi-line box. Outside taps do not dismiss the
     * dialog.
     */
    public static void showTextInput(String title, WfData data, ActivityArg arg, TaskContext ctx, DataCallback callback) {
        final EditTextDialog d = new EditTextDialog(FooApp.context,
                ResourceUtil.getString(StringResources.action_input) + " "
                        + (AndroidUtils.isEmpty(title) ? ResourceUtil.getString(StringResources.txt) : title),
                ctx);

        // Existing data fills the box. Otherwise setCheckValue receives arg.name, which is why arg
        // must not be null here.
        if (!TaskUtils.isEmpty(data))
            d.getEditText().setText(data.getName());
        else
            d.setCheckValue(arg.name);

        d.selectAll();
        d.setDefaultNegativeButton();
        d.setPositiveButton(StringResources.button_confirm, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blank text is refused with a toast, and the dialog stays open.
                if (AndroidUtils.isEmpty(d.getText())) {
                    ToastUtils.show(StringResources.can_not_be_null, Toast.LENGTH_LONG);
                    return;
                }

                // For position 4 the text must pass PathUtils2.isLocalPath; otherwise a format
                // error is shown and the dialog stays open.
                if (arg.position == 4 && !PathUtils2.isLocalPath(d.getText())) {
                    ToastUtils.show(StringResources.format_error, Toast.LENGTH_LONG);
                    return;
                }

                d.setDismissListener(null);
                d.dismiss();
                // textType copies arg.position, so the kind of editor that produced the text
                // travels with the value.
                Text data = new Text(d.getText());
                data.textType = arg.position;
                callback.onData(null, data);
            }

        });

        if (arg.position == 5 || arg.position == 9) {
            d.setMinHeight(8);
            d.setMaxLines(ViewDimens.dpToPx(32) * 4);
            d.setGravity(Gravity.START);
        }
        d.setDismissListener(new DismissListener2() {
            @Override
            public void onDismiss() {
                // Dismissal reports the original data, not what was typed.
                callback.onData(null, data);
            }
        });
        d.setEnableOutsideDismiss(false);
        d.show();
        d.showKeyboard();
    }

    /**
     * Reads two ints into a pair of LongValues, sorted ascending when ordered is set. Text gives
     * the first two signed integers found in it: "10 to 3" gives {10, 3}, or {3, 10} when ordered.
     * A ListValue gives its first two items through toInt, and a ScreenPos gives x then y. Other
     * types, a missing second number, fewer than two items or any parse error return null. The
     * data itself is not resolved first; only list items are, through toInt.
     */
    public static LongValue[] parseRangePair(ProcessInstance p, WfData data, boolean ordered) {
        LongValue[] ret = null;
        try {
            if (data instanceof Text) {
                // The first scan finds where the first number starts: a digit or a sign.
                String s = ((Text) data).text.trim();
                int idx1 = -1;
                for (int i = 0; i < s.length(); i++) {
                    if (Character.isDigit(s.charAt(i)) || s.charAt(i) == '+' || s.charAt(i) == '-') {
                        idx1 = i;
                        break;
                    }
                }
                if (idx1 == -1)
                    return null;
                int idx2 = -1;
                for (int i = idx1 + 1; i < s.length(); i++) {
                    if (!Character.isDigit(s.charAt(i))) {
                        idx2 = i;
                        break;
                    }
                }
                // The first number must be followed by some other character, so "10" alone returns
                // null.
                if (idx2 == -1)
                    return null;

                int idx3 = -1;
                // The second scan starts at the character that ended the first number, so in "5-8"
                // the '-' begins the second number and the pair is 5 and -8.
                for (int i = idx2; i < s.length(); i++) {
                    if (Character.isDigit(s.charAt(i)) || s.charAt(i) == '+' || s.charAt(i) == '-') {
                        idx3 = i;
                        break;
                    }
                }
                if (idx3 == -1)
                    return null;
                int idx4 = -1;
                for (int i = idx3 + 1; i < s.length(); i++) {
                    if (!Character.isDigit(s.charAt(i))) {
                        idx4 = i;
                        break;
                    }
                }
                // A second number running to the end of the string ends at length.
                if (idx4 == -1)
                    idx4 = s.length();
                int v1 = (Integer.parseInt(s.substring(idx1, idx2)));
                int v2 = (Integer.parseInt(s.substring(idx3, idx4)));

                ret = new LongValue[2];
                // Sorting makes ret[0] the smaller value: for inputs 10 and 3 the pair is {3, 10}.
                if (ordered) {
                    ret[0] = new LongValue(v1 > v2 ? v2 : v1);
                    ret[1] = new LongValue(v1 > v2 ? v1 : v2);
                } else {
                    ret[0] = new LongValue(v1);
                    ret[1] = new LongValue(v2);
                }

            } else if (data instanceof ListValue) {
                ListValue list = (ListValue) data;

                // A list needs at least two items; any items after the second are ignored.
                if (list.itemCount() < 2)
                    return null;

                // toInt resolves each item and throws on non-numeric items, which the catch below
                // turns into a null result.
                int v1 = toInt(p, list.getItem(0));
                int v2 = toInt(p, list.getItem(1));
                ret = new LongValue[2];
                if (ordered) {
                    ret[0] = new LongValue(v1 > v2 ? v2 : v1);
                    ret[1] = new LongValue(v1 > v2 ? v1 : v2);
                } else {
                    ret[0] = new LongValue(v1);
                    ret[1] = new LongValue(v2);
                }
            } else if (data instanceof ScreenPos) {
                int v1 = ((ScreenPos) data).x;
                int v2 = ((ScreenPos) data).y;
                ret = new LongValue[2];
                if (ordered) {
                    ret[0] = new LongValue(v1 > v2 ? v2 : v1);
                    ret[1] = new LongValue(v1 > v2 ? v1 : v2);
                } else {
                    ret[0] = new LongValue(v1);
                    ret[1] = new LongValue(v2);
                }
            }
        } catch (Exception e) {
            // Any exception, from parseInt overflow or from toInt, is printed, and ret is still
            // null because it is only assigned after both numbers parse.
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Offers five audio streams and reports the pick as a LongValue holding an AudioManager stream
     * constant. Dismissal reports the original data.
     */
    public static void showAudioTypeChoice(String title, WfData data, TaskContext ctx, DataCallback callback) {

        ChoiceDialog d = new ChoiceDialog(FooApp.context, title, ctx);
        List<String> names = new ArrayList<String>();
        names.add(ResourceUtil.getString(StringResources.audio_type_alarm));
        names.add(ResourceUtil.getString(StringResources.audio_type_music));
        names.add(ResourceUtil.getString(StringResources.audio_type_ring));
        names.add(ResourceUtil.getString(StringResources.audio_type_call));
        names.add(ResourceUtil.getString(StringResources.audio_type_notification));

        d.setShowRadio(false);
        d.setSingleChoiceItems(names, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                d.setDismissListener(null);
                d.dismiss();

                // The variable starts as the voice-call stream, and row 3 keeps it because its
                // case assigns nothing.
                int kind = AudioManager.STREAM_VOICE_CALL;
                switch (which) {
                case 0:
                    kind = AudioManager.STREAM_ALARM;
                break;
                case 1:
                    kind = AudioManager.STREAM_MUSIC;
                break;
                case 2:
                    kind = AudioManager.STREAM_RING;
                break;
                case 3:
                break;
                case 4:
                    kind = AudioManager.STREAM_NOTIFICATION;
                break;
                }

                LongValue ret = new LongValue(kind);
                ret.type3 = 1; // audio type
                callback.onData(null, ret);
            }
        });

        d.setDismissListener(new DismissListener2() {
            @Override
            public void onDismiss() {
                callback.onData(null, data);
            }
        });

        d.show();
    }

    /**
     * Loads with caching of the blank page allowed.
     */
    public static WebPage loadWebPage(ProcessInstance p, String url, boolean noTab) {
        return loadWebPageWithOptions(p, url, noTab, true);
    }

    /**
     * Opens url in the web plugin and blocks the process for up to 60 seconds until the page is
     * ready. With noTab, the page finishing (or failing with a network error) raises the signal,
     * and the hosting FVWebWidget is found by walking up from the WebView when loading starts.
     * Without noTab, the plugin's open callback supplies the container view and signals right
     * away. The page is returned only when its url was set; otherwise the result is null.
     */
    public static WebPage loadWebPageWithOptions(ProcessInstance p, String url, boolean noTab, boolean allowCache) {
        // An about:blank request may reuse the page cached under wfBlankPage for this process.
        if ("about:blank".equalsIgnoreCase(url) && allowCache) {
            WebPage cachedPage = (WebPage) p.getNamedData("wfBlankPage");
            if (cachedPage != null)
                return cachedPage;
        }

        final WebPage page = new WebPage();
        final TypedMap args = new TypedMap();
        // The URL is normalised before use: each U+3002 character becomes '.', each
        // backslash-slash pair becomes '/', and then the result is trimmed.
        final String fURL = url.replaceAll("\u3002", ".").replaceAll("\\\\/", "/").trim();
        args.putValue("url", fURL);
        args.putValue("webAllowPerm", Boolean.TRUE);
        args.putValue("workflowName", p.getDefinition().name);
        // The signal id is taken before the plugin opens, so the callbacks and awaitSignal below
        // share it.
        final int signal = p.getSignalCounter();
        args.putValue("webCallback", new WebViewCallback() {
            @Override
            public void onProgressChanged(WebView v, int type) {
            }

            @Override
            public void onReceivedTitle(WebView v, String areaUrl) {
            }

            @Override
            public void onClose() {
            }

            @Override
            public void onPageStarted(WebView v, String url, Bitmap favicon) {
                if (noTab) {
                    ViewParent parent = v.getParent();
                    while (parent != null) {
                        // The loop does not stop at the first match, so the outermost FVWebWidget
                        // ancestor is the one kept.
                        if (parent instanceof FVWebWidget) {
                            page.webWidget = (FVWebWidget) parent;
                        }
                        parent = parent.getParent();
                    }
                }
            }

            @Override
            public void onPageFinished(WebView v, String url, int result) {
                // A network error still wakes a noTab wait, but page.url stays null, so the call
                // returns null.
                if (AndroidUtils.isNetworkErrorCode(result)) {
                    if (noTab) {
                        p.signal(signal);
                    }
                    return;
                }

                // page.url holds the normalised URL, not the raw argument.
                page.url = fURL;
                if (noTab)
                    p.signal(signal);
            }

            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength, String referer) {
            }

            @Override
            public void onReceivedIcon(WebView v, Bitmap image) {
            }

            @Override
            public void onDataReceived(byte[] data) {
            }
        });

        // With noTab, no open callback is passed, so only onPageFinished can raise the signal.
        if (noTab)
            FooApp.WebWidgetHelper.openPluginWithCallback("web", args, null);
        else {
            FooApp.WebWidgetHelper.openPluginWithCallback("web", args, new DataCallback() {
                @Override
                public void onData(Object param, Object data) {
                    // data is the plugin's root view; the first FVWebWidget found depth-first
                    // below it becomes the page's widget.
                    page.webWidget = findWebWidget((ViewGroup) data);
                    page.url = fURL;
                    p.signal(signal);
                }
            });
        }

        // If neither callback sets url within 60000 ms, the method returns null.
        p.awaitSignal(signal, 60000);

        // Only a blank page that actually opened is cached; the test uses the raw url, not the
        // normalised one.
        if ("about:blank".equalsIgnoreCase(url) && page.url != null && allowCache)
            p.putNamedData("wfBlankPage", page);

        return page.url == null ? null : page;
    }

    /**
     * Asks the widget helper for a path, a folder when dir is set. The path is reported as Text
     * with textType 11 for a folder and 7 for a file. A null or empty result reports the original
     * data.
     */
    public static void pickFile(String title, final WfData data, TaskContext taskCtx, final DataCallback callback, final boolean dir) {
        FooApp.WebWidgetHelper.inputText(dir, taskCtx, new DataCallback() {
            @Override
            public void onData(Object param, Object data2) {
                if (data2 == null) {
                    callback.onData(null, data);
                } else if (data2 instanceof String) {
                    String text = (String) data2;
                    if (AndroidUtils.isEmpty(text)) {
                        callback.onData(null, data);
                        return;
                    }

                    Text p = new Text(text);
                    p.textType = dir ? 11 : 7;
                    callback.onData(null, p);
                }
            }
        });
    }

    /**
     * Imports a root workflow and its sub-workflows, settles name clashes, writes bundled script
     * files and finally reports true. Names that clash with existing workflows are listed in a
     * confirm dialog posted to the main thread; without clashes the save runs at once. A
     * sub-workflow bundle that fails to parse reports false before anything is saved. Every saved
     * workflow that did not replace an existing one has its final name appended to
     * autoRenameWorkflowNames.
     */
    public static void saveFilesWithConfirm(Workflow rootWf, Workflow activeWorkflow, BinaryBundle[] subWorkflowBundleToBeSaved, final List<String> autoRenameWorkflowNames, final BinaryBundle[] scriptFileAndContents,
            TaskContext ctx, final DataCallback callback) {
        final List<String> names = new ArrayList<String>();
        final List<Workflow> workflowToBeSaved = new ArrayList<>();
        rootWf.logActivity = false;
        // When an active workflow is given, its name replaces the root's name, so the root is
        // saved under the edited workflow's name.
        names.add(activeWorkflow == null ? rootWf.name : activeWorkflow.name);
        rootWf.name = names.get(0);
        workflowToBeSaved.add(rootWf);
        if (subWorkflowBundleToBeSaved != null)
            for (int i = 0; i < subWorkflowBundleToBeSaved.length; i++) {
                Workflow sub = Workflow.create(subWorkflowBundleToBeSaved[i]);
                if (sub == null) {
                    callback.onData(null, false);
                    return;
                }
                names.add(sub.name);
                workflowToBeSaved.add(sub);
            }

        // Existing names are compared against the lowercased candidate names below.
        final List<String> deniedEvents = WorkflowManager2.getWorkflowNames(true);

        // A one-element holder passed to ImportDialogRunnable and read by confirmSaveFile. True
        // makes a clash remove the existing workflow of that name; false renames the imported one
        // with a numeric suffix.
        final boolean[] useOriginName = new boolean[1];

        List<Integer> conflictedIdxs = new ArrayList<>();
        // When saving over an active workflow, index 0 is that workflow and is skipped, since its
        // old copy is removed before saving.
        for (int i = (activeWorkflow != null ? 1 : 0); i < names.size(); i++) {
            if (deniedEvents.contains(names.get(i).toLowerCase()))
                conflictedIdxs.add(i);
        }

        final Runnable confirmSaveFile = new Runnable() {
            public void run() {
                // The edited workflow is removed first, before the save loop re-adds it.
                if (activeWorkflow != null)
                    WorkflowManager2.removeWorkflow(activeWorkflow.name);
                for (int i = 0; i < workflowToBeSaved.size(); i++) {
                    Workflow w = workflowToBeSaved.get(i);
                    boolean removeOldWf = false;
                    String oldName = names.get(i);
                    String name = names.get(i).toLowerCase();
                    int nameIndex = 0;
                    // Finds the lowest free suffix. If "clock" exists, "Clock" becomes "Clock-1";
                    // if "clock-1" also exists, or "Clock-1" is another name in this import, it
                    // becomes "Clock-2".
                    while (true) {
                        String testName = (nameIndex == 0 ? name : (name + "-" + nameIndex));
                        if (deniedEvents.contains(testName) || nameIndex > 0 && names.contains(oldName + "-" + nameIndex)) {
                            nameIndex++;
                            continue;
                        }
                        break;
                    }

                    // The new name keeps the original case; only the clash test uses the
                    // lowercased form.
                    final String newName = oldName + (nameIndex > 0 ? "-" + nameIndex : "");

                    if (nameIndex > 0) {
                        if (useOriginName[0]) {
                            // In overwrite mode the existing workflow is dropped and the import
                            // keeps its name, so nothing is renamed and no references change.
                            WorkflowManager2.removeWorkflow(oldName);
                            removeOldWf = true;
                        } else {
                            // In every workflow being saved, including this one, activities of
                            // type 17 (handled as SubTask) that name oldName are pointed at
                            // newName, so calls between imported workflows follow the rename. The
                            // visitor returns false for every activity.
                            for (int k = 0; k < workflowToBeSaved.size(); k++) {
                                workflowToBeSaved.get(k).rootActivity.visitAncestors(new WorkflowActivity.ActivityVisitor() {
                                    @Override
                                    public boolean accept(WorkflowActivity child) {
                                        if (child.getType() == 17) {
                                            Text v = ((SubTask) child).subProcess;
                                            if (v != null && oldName.equals(v.text)) {
                                                v.text = newName;
                                            }
                                        }
                                        return false;
                                    }
                                });
                            }
                            w.name = newName;
                        }
                    }
                    w.activityAttached = true;
                    WorkflowManager2.addWorkflow(w);
                    if (!removeOldWf)
                        autoRenameWorkflowNames.add(w.name);
                }
                // All workflows are written in one save after the loop has added them.
                WorkflowManager2.saveWorkflows(null);

                // Each script bundle supplies a path and content. Only local paths are written,
                // missing parent folders are created first, and an existing file is never
                // overwritten. An exception stops the remaining writes silently, and the callback
                // still reports true.
                try {
                    if (scriptFileAndContents != null && scriptFileAndContents.length > 0)
                        for (int i = 0; i < scriptFileAndContents.length; i++) {
                            BinaryBundle scriptInfo = scriptFileAndContents[i];
                            if (scriptInfo == null)
                                continue;
                            String path = (String) scriptInfo.get("path", null);
                            byte[] content = (byte[]) scriptInfo.get("content", null);
                            if (!PathUtils2.isLocalPath(path))
                                continue;
                            if (!new File(path).exists()) {
                                new File(PathUtils2.getParentPath(path)).mkdirs();
                                FileUtils.writeBytesToPath(path, content);
                            }
                        }
                } catch (Exception e) {
                }

                callback.onData(null, true);
            }
        };

        if (conflictedIdxs.size() > 0) {
            // The message lists the clashing names joined by ", " between separators, followed by
            // an overwrite question.
            StringBuilder desc = new StringBuilder();
            desc.append(ResourceUtil.getString(StringResources.custom_task)).append(StoragePaths.separator);
            for (int i = 0; i < conflictedIdxs.size(); i++) {
                if (i != 0)
                    desc.append(", ");
                desc.append(names.get(conflictedIdxs.get(i)));
            }
            desc.append(StoragePaths.separator)
                    .append(ResourceUtil.getString(StringResources.already_exists) + "," + ResourceUtil.getString(StringResources.action_overwrite) + "?");

            // The dialog is posted to the main handler; ImportDialogRunnable receives
            // confirmSaveFile and the callback so it can finish or abort the save from there.
            FooApp.mainHandler.post(new ImportDialogRunnable(desc.toString(), ctx, useOriginName, confirmSaveFile, callback));

        } else {
            confirmSaveFile.run();
        }

    }

    /**
     * Depth-first search in child order that returns the first FVWebWidget found below root, or
     * null when there is none.
     */
    private static FVWebWidget findWebWidget(ViewGroup root) {
        int childCount = root.getChildCount();
        for (int j = 0; j < childCount; j++) {
            View m = root.getChildAt(j);
            if (m instanceof FVWebWidget)
                return (FVWebWidget) m;
            if (m instanceof ViewGroup) {
                FVWebWidget ret = findWebWidget((ViewGroup) m);
                if (ret != null)
                    return ret;
            }
        }
        return null;
    }

    private static boolean isNumericType(int type) {
        // toTypedList allows types 2 and 26 to mix in one list; any list containing type 26 takes
        // the decimal path there.
        return type == 2 || type == 26;
    }

    public static boolean isEmpty(WfData data) {
        // Null and the EmptyValue type both count as empty; every other value, even empty text,
        // does not.
        return data == null || data instanceof EmptyValue;
    }

    public static boolean isTaskEnabled(Workflow w) {
        // A workflow counts as enabled here exactly when the manager reports it running.
        return WorkflowManager.getInstance().isWorkflowRunning(w);
    }

    public static boolean isPathType(WfData data) {
        // data must not be null; only types 1 and 21 count as paths.
        return data.type == 1 || data.type == 21;
    }

    /**
     * Appends "time message" plus CRLF, UTF-8 encoded, to the workflow's .log file in the log
     * folder. Writing starts at the file's current size, so earlier lines stay. The lock
     * serialises appends from every thread that goes through this method. Exceptions are
     * swallowed, so logging never fails the caller.
     */
    public static void appendLog(Workflow w, String msg) {
        synchronized (logLock) {
            try {
                // SimpleDateFormat is not thread-safe, and formatting inside the lock keeps the
                // one shared instance to a single thread at a time.
                String time = logDateFormat.format(new Date());
                FileItem2 dir = FileItem2.create(StoragePaths.logDir);
                // The log folder's listing is loaded unless a cached listing is available.
                if (!dir.loadFromCache()) {
                    dir.loadDir();
                }
                FileItem2 logFile = FileItem2.create(StoragePaths.logDir + w.name + ".log");
                if (logFile != null) {
                    long size;
                    // A size lookup that throws counts as an empty file, which opens the stream
                    // with no offset.
                    try {
                        size = logFile.getSize();
                    } catch (Exception e) {
                        size = 0;
                    }
                    TypedMap args;
                    // append to the end of an existing log
                    if (size > 0) {
                        args = new TypedMap();
                        args.putValue("offset", size);
                    } else {
                        args = null;
                    }
                    OutputStream os = logFile.openOutputStream2(args);
                    os.write((time + " " + msg + "\r\n").getBytes("UTF-8"));
                    os.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Runs the editor for one chosen input source. typeName is matched first against the special
     * rows added by showOptionDialog: none, setting default, task input, action output and ask at
     * run time. Otherwise type selects the editor. cancelListener reports the original data
     * unchanged.
     */
    private static void showInputForType(final String title, final WfData data, final WorkflowActivity activity, String typeName, final int type,
            final ActivityArg arg, final Workflow w, final TaskContext ctx, final DataCallback callback) {
        // One dismiss handler, reused by several nested dialogs below, that reports the original
        // data.
        final DismissListener2 cancelListener = new DismissListener2() {
            @Override
            public void onDismiss() {
                callback.onData(null, data);
            }
        };
        if (typeName.equals(ResourceUtil.getString(StringResources.action_none))) {
            callback.onData(null, EmptyValue.instance);
            return;
        }
        if (typeName.equals(SettingDefaultItem.instance.getName())) {
            callback.onData(null, SettingDefaultItem.instance);
            return;
        }
        if (typeName.equals(ResourceUtil.getString(StringResources.task_input))) {
            // A DataRef with activity id 0 refers to the workflow's own input; showOptionDialog
            // uses the same id to preselect that row.
            callback.onData(null, new DataRef(w.name, 0, null));
            return;
        }
        if (typeName.equals(ResourceUtil.getString(StringResources.task_action_output)) || typeName.equals("typeRefVar")) {
            // The action-output row and the internal name "typeRefVar" share this branch, and
            // isRefVar tells the menu which of the two asked.
            boolean isRefVar = typeName.equals("typeRefVar");
            List<Integer> activityIds;
            // Unless the argument is fixed, the current activity's id is passed to showMenuFor.
            if (arg != null && !arg.fixed && activity != null) {
                activityIds = new ArrayList<>();
                activityIds.add(activity.getActivityId());
            } else {
                activityIds = null;
            }
            FooApp.WebWidgetHelper.showMenuFor(w, isRefVar, activityIds, new ChoicesChangeListener() {
                @Override
                public void onChoiceChanged(int id, Object extra) {
                    // Only positive ids are handled as a picked activity.
                    if (id > 0) {
                        WorkflowActivity picked = w.getActivityById(id);
                        // If the picked activity's data type has options, the user narrows the
                        // reference to option indices through showMultiChoice.
                        Option[] options = WfData.getOptions(picked.getDataType());
                        if (options != null && options.length > 0) {
                            showMultiChoice(data, id, options, new ArrayList<Integer>(), w, ctx, callback);
                            return;
                        }
                        // For data type 10 a key is asked for. A blank key gives a plain
                        // reference, and any other key is kept in a ValueAccessor.
                        if (picked.getDataType() == 10) {
                            final EditTextDialog keyDialog = new EditTextDialog(FooApp.context,
                                    ResourceUtil.getString(StringResources.action_input) + " Key", ctx);
                            keyDialog.setPositiveButton(StringResources.button_confirm, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    keyDialog.setDismissListener(null);
                                    keyDialog.dismiss();
                                    String key = keyDialog.getText();
                                    ValueAccessor accessor;
                                    if (!AndroidUtils.isEmpty(key)) {
                                        accessor = new ValueAccessor();
                                        accessor.key = key;
                                    } else {
                                        accessor = null;
                                    }
                                    callback.onData(null, new DataRef(w.name, id, accessor));
                                }
                            });
                            keyDialog.setDismissListener(cancelListener);
                            keyDialog.show();
                            keyDialog.showKeyboard();
                            return;
                        }
                        callback.onData(null, new DataRef(w.name, id, null));
                    }
                }
            }, ctx != null ? ctx.getDlgContainer() : null);
            return;
        }
        if (typeName.equals(ResourceUtil.getString(StringResources.ask_input_during_running))) {
            // Activity id -1 marks a reference that is asked for when the workflow runs.
            callback.onData(null, new DataRef(w.name, -1, null));
            return;
        }

        // Text editors are chosen by arg.position: 7 file, 11 folder, 8 encoding (default UTF-8), 10
        // an activity of the app in arg.defaultValue, 12 input method, 13 HTTP method, and
        // anything else free text.
        if (type == 1) {
            int textType = arg.position;
            if (textType == 7 || textType == 11) {
                pickFile(title, data, ctx, callback, textType == 11);
                return;
            }
            if (textType == 8) {
                // With no data, UTF-8 is preselected. A picker result that is not a String also
                // reports UTF-8.
                String encoding = data == null ? "UTF-8" : data.getName();
                EncodingPicker picker = new EncodingPicker(encoding, title, ctx);
                picker.setDataListener(new DataCallback() {
                    @Override
                    public void onData(Object param, Object result) {
                        if (result instanceof String) {
                            callback.onData(null, new Text((String) result));
                            return;
                        }
                        callback.onData(null, new Text("UTF-8"));
                    }
                });
                picker.showChooser();
                return;
            }
            // Position 10 opens the activity chooser only when defaultValue holds an AppItem;
            // otherwise it falls through to plain text input.
            if (textType == 10 && arg.defaultValue instanceof AppItem) {
                showActivityChooser(title, data, arg, ctx, callback);
                return;
            }
            if (textType == 12) {
                showInputMethodChoice(title, data, arg, ctx, callback);
                return;
            }
            if (textType == 13) {
                showHttpMethodChoice(title, data, arg, ctx, callback);
                return;
            }
            showTextInput(title, data, arg, ctx, callback);
            return;
        }
        // Number editors are chosen by arg.position: 1 audio stream, 3 data type, 4 plugin, 5 float
        // mode, and anything else a typed number.
        if (type == 2) {
            int numberType = arg.position;
            if (numberType == 1) {
                showAudioTypeChoice(title, data, ctx, callback);
                return;
            }
            if (numberType == 3) {
                showVariableChoice(title, data, ctx, callback);
                return;
            }
            if (numberType == 4) {
                showPluginChoice(title, data, ctx, callback);
                return;
            }
            if (numberType == 5) {
                showFloatModeChoice(title, data, ctx, callback);
                return;
            }
            showNumberInput(title, data, arg, ctx, callback);
            return;
        }
        if (type == 4) {
            showToolbarEditor(ctx, title, data, callback);
            return;
        }
        if (type == 3) {
            showConfirmInput(ctx, title, data, callback);
            return;
        }
        if (type == 7) {
            // Action set names come from ActionSetManager, and each row gets an icon generated
            // from its set.
            final List names = ActionSetManager.getActionSetNames();
            List<ChoiceDialog.ItemIconInfo> icons = new ArrayList<>();
            for (int i = 0; i < names.size(); i++) {
                ChoiceDialog.ItemIconInfo info = new ChoiceDialog.ItemIconInfo();
                info.bitmap = ActionSetManager.generateIcon(ActionSetManager.getActionSet((String) names.get(i)));
                // bitmapFlag is set to -1 for each generated icon.
                info.bitmapFlag = -1;
                icons.add(info);
            }
            final ChoiceDialog dialog = new ChoiceDialog(FooApp.context, title, ctx);
            dialog.setShowRadio(false);
            dialog.setItemsWithSelection(-1, names, icons, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int which) {
                    dialog.setDismissListener(null);
                    dialog.dismiss();
                    // Indices beyond the list of names report null.
                    if (which >= names.size()) {
                        callback.onData(null, null);
                        return;
                    }
                    Text text = new Text((String) names.get(which));
                    // The chosen set name is reported as Text with textType 2.
                    text.textType = 2;
                    callback.onData(null, text);
                }
            });
            dialog.setDismissListener(cancelListener);
            dialog.show();
            return;
        }
        if (type == 5) {
            // arg.position selects the picker: 0 any app, 1 apps that take an ACTION_SEND of any
            // type, and 2 apps that open an ACTION_VIEW.
            int appType = arg.position;
            if (appType == 0) {
                if (data instanceof AppItem) {
                    AppCache.AppItem info = AppCache.findItemByKeyPrefix(((AppItem) data).pkg);
                    if (info != null) {
                        AppCache.AppItem target = new AppCache.AppItem();
                        target.packageName = info.packageName;
                        target.label = info.label;
                    }
                }
                // The choice limit is 1, and only the first entry returned is used. The result
                // carries the package, activity, label and profile; an empty result reports the
                // original data.
                FooApp.WebWidgetHelper.chooseApp(ResourceUtil.getString(StringResources.action_choose), 1, null, null, new DataCallback() {
                    @Override
                    public void onData(Object param, Object result) {
                        List apps = (List) result;
                        if (apps != null && apps.size() != 0) {
                            AppCache.AppItem info = ((AppEntry) apps.get(0)).getAppInfo();
                            AppItem item = new AppItem(info.packageName, ((AppEntry) apps.get(0)).getAppInfo().activityName);
                            item.label = info.label;
                            item.profileId = info.profileId;
                            callback.onData(null, item);
                            return;
                        }
                        callback.onData(null, data);
                    }
                }, ctx);
                return;
            }
            Intent intent;
            if (appType == 1) {
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("*/*");
            } else if (appType == 2) {
                Object defaultValue = arg.defaultValue;
                // A default that is not a String views any type. An empty String builds no intent,
                // which ends in a null report below.
                if (!(defaultValue instanceof String)) {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setType("*/*");
                } else if (!AndroidUtils.isEmpty((String) defaultValue)) {
                    // For a String default, the MIME type comes from the file name through
                    // FileTypes, and AndroidUtils.createViewIntent targets that file.
                    String mimeType = FileTypes.getMimeType((String) arg.defaultValue);
                    intent = AndroidUtils.createViewIntent((String) arg.defaultValue, mimeType);
                } else {
                    intent = null;
                }
            } else {
                intent = null;
            }
            if (intent != null) {
                FooApp.WebWidgetHelper.chooseApp(ResourceUtil.getString(StringResources.action_choose), 1, null, intent, new DataCallback() {
                    @Override
                    public void onData(Object param, Object result) {
                        List apps = (List) result;
                        if (apps != null && apps.size() != 0) {
                            AppCache.AppItem info = ((AppEntry) apps.get(0)).getAppInfo();
                            AppItem item = new AppItem(info.packageName, ((AppEntry) apps.get(0)).getAppInfo().activityName);
                            item.profileId = info.profileId;
                            item.label = info.label;
                            callback.onData(null, item);
                            return;
                        }
                        callback.onData(null, data);
                    }
                }, ctx);
                return;
            }
            // Positions other than 0, 1 and 2, or an empty default, report null.
            callback.onData(null, null);
            return;
        }
        if (type == 8) {
            // The chooser starts in the folder of the current FileCondition, or at the storage
            // root when none exists.
            String startPath = data instanceof FileCondition ? PathUtils2.getParentPath(((FileCondition) data).path) : StoragePaths.sdcardPath;
            FooApp.WebWidgetHelper.chooseFile(startPath, true, true, title, null, new DataCallback() {
                @Override
                public void onData(Object param, Object result) {
                    FileItem2 file = (FileItem2) result;
                    if (file == null) {
                        callback.onData(null, data);
                        return;
                    }
                    // The picked FileItem2's identifier becomes the path of a new FileCondition.
                    callback.onData(null, new FileCondition(file.getIdentifier()));
                }
            }, ctx);
            return;
        }
        if (type == 27) {
            Object defaultValue = arg.defaultValue;
            // A Boolean defaultValue is passed as a flag to the browser; any other default passes
            // false.
            boolean extraFlag = defaultValue instanceof Boolean ? (Boolean) defaultValue : false;
            FooApp.WebWidgetHelper.createBrowser(new DataCallback() {
                @Override
                public void onData(Object param, Object result) {
                    List files = (List) result;
                    if (files == null) {
                        callback.onData(null, data);
                        return;
                    }
                    // One file comes back as a FileCondition, several as a ListValue of them; kind 1
                    // marks files from this picker.
                    if (files.size() == 1) {
                        FileCondition file = new FileCondition(((FileItem2) files.get(0)).getIdentifier());
                        file.type2 = 1;
                        callback.onData(null, file);
                        return;
                    }
                    ListValue list = new ListValue();
                    for (int i = 0; i < files.size(); i++) {
                        FileCondition file = new FileCondition(((FileItem2) files.get(i)).getIdentifier());
                        file.type2 = 1;
                        list.addItem(file);
                    }
                    callback.onData(null, list);
                }
            }, false, extraFlag, ctx).show();
            return;
        }
        if (type == 28 || type == 29) {
            Object defaultValue = arg.defaultValue;
            boolean extraFlag = defaultValue instanceof Boolean ? (Boolean) defaultValue : false;
            // type 29 sets the chooser's first flag, and picked files are tagged 2 for type 28 and
            // 3 for type 29 in type2.
            FooApp.WebWidgetHelper.createMediaChooser(type == 29, extraFlag, new DataCallback() {
                @Override
                public void onData(Object param, Object result) {
                    List files = (List) result;
                    if (files == null) {
                        callback.onData(null, data);
                        return;
                    }
                    if (files.size() == 1) {
                        FileCondition file = new FileCondition(((FileItem2) files.get(0)).getIdentifier());
                        file.type2 = type == 28 ? 2 : 3;
                        callback.onData(null, file);
                        return;
                    }
                    ListValue list = new ListValue();
                    for (int i = 0; i < files.size(); i++) {
                        FileCondition file = new FileCondition(((FileItem2) files.get(i)).getIdentifier());
                        file.type2 = type == 28 ? 2 : 3;
                        list.addItem(file);
                    }
                    callback.onData(null, list);
                }
            }, ctx).show();
            return;
        }
        if (type == 12) {
            String startPath = data instanceof FileCondition ? PathUtils2.getParentPath(((FileCondition) data).path) : StoragePaths.sdcardPath;
            FooApp.WebWidgetHelper.chooseFile(startPath, true, false, title, null, new DataCallback() {
                @Override
                public void onData(Object param, Object result) {
                    // This chooser variant reports a String path, unlike type 8, whose result is a
                    // FileItem2.
                    String path = (String) result;
                    if (path == null) {
                        callback.onData(null, data);
                        return;
                    }
                    callback.onData(null, new FileCondition(path));
                }
            }, ctx);
            return;
        }
        if (type == 14) {
            // The engine list dialog reports the engine's raw name as Text with textType 1; no
            // engine reports null.
            SearchManager.getInstance().showListSelectDialog(FooApp.context, title, new SearchManager.EngineSelectListener() {
                @Override
                public void onEngineSelected(SearchEngine engine) {
                    if (engine == null) {
                        callback.onData(null, null);
                        return;
                    }
                    Text text = new Text(engine.getRawName());
                    text.textType = 1;
                    callback.onData(null, text);
                }
            }, ctx);
            return;
        }
        if (type == 15) {
            // This engine list reports the raw name with textType 3; no engine reports null.
            SearchManager.getInstance().showEngineList(FooApp.context, title, new SearchManager.EngineSelectListener() {
                @Override
                public void onEngineSelected(SearchEngine engine) {
                    if (engine == null) {
                        callback.onData(null, null);
                        return;
                    }
                    Text text = new Text(engine.getRawName());
                    text.textType = 3;
                    callback.onData(null, text);
                }
            }, ctx, false);
            return;
        }
        if (type == 16) {
            showBroadcastChoice(arg, title, data, ctx, callback);
            return;
        }
        if (type == 18) {
            // An existing ScreenInput's actions are handed to the recorder so they can be
            // re-recorded or extended.
            ActionList actions = data instanceof ScreenInput ? ((ScreenInput) data).actionSet : null;
            FooApp.WebWidgetHelper.handleCommand(actions, new DataCallback() {
                @Override
                public void onData(Object param, Object result) {
                    // The floating view is refreshed when the recorder reports, whatever the
                    // result.
                    AndroidUtils.refreshFloatingViewAsync();
                    if (result == null) {
                        callback.onData(null, null);
                        return;
                    }
                    // The recorder returns serialised bytes, parsed into a BinaryBundle and then
                    // into an ActionList.
                    ActionList recorded = ActionList.fromData(BinaryBundle.parse((byte[]) result));
                    ScreenInput item = new ScreenInput();
                    item.actionSet = recorded;
                    callback.onData(null, item);
                }
            });
            AndroidUtils.refreshFloatingView();
            return;
        }
        if (type == 11) {
            // When data is a ListValue, that same object is edited, so deletions change it
            // directly.
            final ListValue list = data instanceof ListValue ? (ListValue) data : new ListValue();
            final ChoiceDialog dialog = new ChoiceDialog(FooApp.context, ResourceUtil.getString(StringResources.task_data_list), ctx);
            final List<Integer> icons = new ArrayList<>();
            final List<String> names = new ArrayList<>();
            for (int i = 0; i < list.itemCount(); i++) {
                WfData item = list.getItem(i);
                if (item instanceof DataRef) {
                    // Each reference is shown by its long description and every other item by its
                    // name. list, names and icons stay aligned by index.
                    names.add(((DataRef) item).describe(true));
                } else {
                    names.add(item.getName());
                }
                icons.add(R.drawable.toolbar_delete);
            }
            // The holder lets the delete listener re-attach the edit listener, which is created
            // only after it.
            final DialogInterface.OnClickListener[] itemListener = new DialogInterface.OnClickListener[1];
            final DialogInterface.OnClickListener deleteListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int which) {
                    list.removeItem(which);
                    names.remove(which);
                    icons.remove(which);
                    dialog.setSingleChoiceItems(names, -1, itemListener[0]);
                    // this re-registers the same delete listener on the rebuilt icons.
                    dialog.setRightIcons(icons, this, null, null);
                }
            };
            // OptionClickListener edits an existing row, and AddItemClickListener below appends a
            // new one; both share names, icons and the delete listener.
            DialogInterface.OnClickListener editListener = new OptionClickListener(dialog, title, list, activity, w, ctx, names, icons, deleteListener, cancelListener);
            itemListener[0] = editListener;
            dialog.setShowRadio(false);
            dialog.setSingleChoiceItems(names, -1, editListener);
            dialog.setTitleActionIcon(ThemeManager2.getInstance().resolveThemedDrawableId(R.drawable.toolbar_new), ResourceUtil.getString(StringResources.action_new),
                    new AddItemClickListener(dialog, title, activity, w, ctx, list, names, icons, editListener, deleteListener, cancelListener));
            dialog.setRightIcons(icons, deleteListener, null, null);
            dialog.setDefaultNegativeButton();
            dialog.setPositiveButton(StringResources.button_confirm, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.setDismissListener(null);
                    dialog.dismiss();
                    callback.onData(null, list);
                }
            });
            dialog.setDismissListener(cancelListener);
            dialog.show();
            return;
        }
        if (type == 10) {
            // When data is a MapValue, that same map is edited in place.
            final MapValue map = data instanceof MapValue ? (MapValue) data : new MapValue();
            final ChoiceDialog dialog = new ChoiceDialog(FooApp.context, ResourceUtil.getString(StringResources.hash_map), ctx);
            final List<String> names = new ArrayList<>();
            final List<String> keys = new ArrayList<>();
            final List<Integer> icons = new ArrayList<>();
            HashMap members = map.members;
            if (members != null) {
                // Rows follow HashMap iteration order, so they appear in no fixed order; keys
                // keeps each row's key at the same index.
                for (String key : (Set<String>) members.keySet()) {
                    keys.add(key);
                    WfData item = map.members.get(key);
                    if (item instanceof DataRef) {
                        names.add(key + " : " + ((DataRef) item).describe(true));
                    } else {
                        names.add(key + " : " + item.getName());
                    }
                    icons.add(R.drawable.toolbar_delete);
                }
            }
            // The holder gives KeyChoiceClickListener the delete listener, which is created after
            // it.
            final DialogInterface.OnClickListener[] deleteHolder = new DialogInterface.OnClickListener[1];
            final DialogInterface.OnClickListener editListener = new KeyChoiceClickListener(arg, keys, ctx, dialog, title, map, activity, w, names,
                    icons, deleteHolder, cancelListener);
            DialogInterface.OnClickListener deleteListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int which) {
                    // keys.remove(which) returns the row's key, which is then dropped from the
                    // map, so keys and rows stay aligned.
                    map.removeMember(keys.remove(which));
                    names.remove(which);
                    icons.remove(which);
                    dialog.setSingleChoiceItems(names, -1, editListener);
                    dialog.setRightIcons(icons, this, null, null);
                }
            };
            deleteHolder[0] = deleteListener;
            dialog.setShowRadio(false);
            dialog.setSingleChoiceItems(names, -1, editListener);
            dialog.setRightIcons(icons, deleteListener, null, null);
            dialog.setTitleActionIcon(ThemeManager2.getInstance().resolveThemedDrawableId(R.drawable.toolbar_new), ResourceUtil.getString(StringResources.action_new),
                    new NewWorkflowClickListener(arg, ctx, dialog, title, activity, w, map, names, icons, keys, editListener, deleteListener, cancelListener));
            dialog.setDefaultNegativeButton();
            // The positive button is labelled close but still reports the map.
            dialog.setPositiveButton(StringResources.action_close, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.setDismissListener(null);
                    dialog.dismiss();
                    callback.onData(null, map);
                }
            });
            dialog.setDismissListener(cancelListener);
            dialog.show();
            return;
        }
        if (type == 22) {
            String dialogTitle = AndroidUtils.isEmpty(title) ? ResourceUtil.getString(StringResources.action_choose) + StoragePaths.separator
                    + ResourceUtil.getString(StringResources.bool) : title;
            final ChoiceDialog dialog = new ChoiceDialog(FooApp.context, dialogTitle, ctx);
            List<String> names = new ArrayList<>();
            int style;
            // An existing BoolItem keeps its style; otherwise arg.position picks true/false or yes/no
            // labels.
            if (data instanceof BoolItem) {
                style = ((BoolItem) data).mode;
            } else {
                style = arg.position;
            }
            if (style == 0) {
                names.add(ResourceUtil.getString(StringResources.bool_val_true));
                names.add(ResourceUtil.getString(StringResources.bool_val_false));
            } else {
                names.add(ResourceUtil.getString(StringResources.button_yes));
                names.add(ResourceUtil.getString(StringResources.button_no));
            }
            final int boolStyle = style;
            dialog.setSingleChoiceItems(names, -1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int which) {
                    dialog.setDismissListener(null);
                    dialog.dismiss();
                    // Row 0 means true and row 1 means false in both label styles; the style is
                    // stored in mode.
                    BoolItem item = new BoolItem(which == 0);
                    item.mode = boolStyle;
                    callback.onData(null, item);
                }
            });
            dialog.setShowRadio(false);
            dialog.setDismissListener(cancelListener);
            dialog.show();
            return;
        }
        if (type == 24) {
            // A ScreenPos is reported only when the picker is confirmed.
            showPositionPicker(data, callback);
            return;
        }
        if (type == 23) {
            // Records one gesture in drawing mode with no target to replay.
            startGestureOverlay(true, callback, null);
            return;
        }
        if (type == 25) {
            FooApp.WebWidgetHelper.addTaskAt(null, ctx, 3, new DataCallback() {
                @Override
                public void onData(Object param, Object result) {
                    LinkShortcut shortcut = (LinkShortcut) result;
                    if (shortcut == null) {
                        callback.onData(null, data);
                        return;
                    }
                    ShortcutItem item = new ShortcutItem();
                    // The shortcut's icon is cleared before it is stored in the item.
                    shortcut.icon = null;
                    item.shortcut = shortcut;
                    callback.onData(null, item);
                }
            });
        }
    }

    /**
     * A FileCondition matches type 12 when it is a folder and type 8 otherwise. A trailing '/' counts
     * as a folder without touching the file system, and a lookup failure counts as a file.
     */
    private static boolean isTypeMatch(WfData data, int type) {
        if (data instanceof FileCondition) {
            boolean isDir;
            try {
                // A trailing '/' decides without a file lookup; a lookup that throws counts as a
                // file.
                isDir = ((FileCondition) data).path.endsWith("/") || FileItem2.create(((FileCondition) data).path).isDirectory2();
            } catch (Exception e) {
                isDir = false;
            }
            return isDir && type == 12 || !isDir && type == 8;
        }
        // Any other data matches by its type id.
        return data.type == type;
    }

    /**
     * Resolves references at every depth. Lists and maps are rebuilt as new containers with each
     * element resolved; data of type 6 is resolved, and the result is resolved again until it is
     * no longer type 6 or is null. Empty lists and maps, and every other value, come back as the
     * same object.
     */
    public static WfData resolveNested(ProcessInstance p, WfData data) {
        if (data == null)
            return data;
        if (data instanceof ListValue) {
            ListValue list = (ListValue) data;
            if (list.itemCount() != 0) {
                ListValue ret = new ListValue();
                for (int i = 0; i < list.itemCount(); i++) {
                    // Items are set by index into a fresh list, so the input list is not modified.
                    ret.setItem(i, resolveNested(p, list.getItem(i)));
                }
                return ret;
            }
        } else if (data instanceof MapValue) {
            HashMap members = ((MapValue) data).members;
            if (members != null && members.size() != 0) {
                MapValue ret = new MapValue();
                for (String key : (Set<String>) members.keySet()) {
                    ret.putMember(key, resolveNested(p, (WfData) members.get(key)));
                }
                return ret;
            }
        } else if (data.type == 6) {
            // Recursing on the resolved value follows chains of references and also resolves
            // containers they lead to.
            return resolveNested(p, resolveData(p, data, false));
        }
        return data;
    }

    /**
     * Runs waitForStateChange with no specific component and no data URI; testName is the node
     * name handed to selectItems.
     */
    public static void toggleSetting(final boolean enableIt, final String intentStr, EnabledCheck enabledCheck, final ProcessInstance p, final int milliTimeout, final String tips,
            final String testName) {
        waitForStateChange(enableIt, intentStr, enabledCheck, p, milliTimeout, tips, testName, null, null);
    }

    /**
     * Writes data at path inside src. Segments parse the same way as in resolvePath. For a single
     * segment it returns the container to store back, which may be a new list or map when src is
     * null or empty; for a deeper path it returns what the innermost call returns. Intermediate
     * segments only walk existing list items and map members, and a miss returns src unchanged.
     * For example, assignPath(p, null, "[0]", x) returns a new list holding x.
     */
    public static WfData assignPath(ProcessInstance p, WfData src, String path, WfData data) {
        if (AndroidUtils.isEmpty(path))
            return src;

        String subKey = null;
        String subPath = null;
        if (path.startsWith("[")) {
            int idx = path.indexOf("]");
            if (idx < 0)
                return src;
            subKey = path.substring(1, idx);
            subPath = path.substring(idx + 1);
        } else if (path.startsWith(".")) {
            int idx1 = path.indexOf("[", 1);
            int idx2 = path.indexOf(".", 1);
            int separator = -1;
            if (idx1 < 0)
                separator = idx2;
            else {
                divide: {
                    if (idx2 < 0) {
                        separator = idx1;
                        break divide;
                    }

                    if (idx2 < idx1)
                        separator = idx2;
                    else
                        separator = idx1;
                }
            }
            if (separator < 0)
                separator = path.length();
            subKey = path.substring(1, separator);
            subPath = path.substring(separator);
        } else {
            return src;
        }

        Object valObj = resolveValue(p, subKey);
        if (valObj == null)
            return src;

        if (valObj instanceof Integer) {
            int arrayIndex = (Integer) valObj;

            // An empty subPath means this is the last segment, so the write happens here.
            if (AndroidUtils.isEmpty(subPath)) {
                // A null or EmptyValue src becomes a new one-item list, whatever the index.
                if (src instanceof EmptyValue || src == null) {
                    ListValue list = new ListValue();
                    list.addItem(data);
                    return list;
                } else if (src instanceof ListValue) {
                    ListValue list = (ListValue) src;
                    // An index in range replaces that item. A negative or past-end index appends
                    // instead: "[5]" on [a, b] gives [a, b, x].
                    if (list.itemCount() > arrayIndex && arrayIndex >= 0) {
                        list.setItem(arrayIndex, data);
                        return src;
                    } else
                        list.addItem(data);
                }
                // A src that is neither empty nor a list is returned untouched.
                return src;
            }

            if (src instanceof ListValue) {
                ListValue list = (ListValue) src;
                // An intermediate index must hit an existing item; there is no auto-creation below
                // the top level.
                if (list.itemCount() <= arrayIndex || arrayIndex < 0)
                    return src;

                return assignPath(p, list.getItem(arrayIndex), subPath, data);
            }
        } else {
            String key = (String) valObj;
            // A null src has no options, so it takes the map branch.
            Option[] options = src == null ? null : WfData.getOptions(src.type);

            if (options != null) {
                // The first label that matches, ignoring case, is written or walked; with no match
                // the method falls through to return src.
                for (int i = 0; i < options.length; i++)
                    if (options[i].label.equalsIgnoreCase(key)) {
                        if (AndroidUtils.isEmpty(subPath)) {
                            src.setChild(i, data);
                        } else
                            return assignPath(p, src.getChild(i), subPath, data);
                        return src;
                    }
            } else {
                if (AndroidUtils.isEmpty(subPath)) {
                    // An empty src becomes a new MapValue. Any other src must have type 10 to be
                    // cast to MapValue here; otherwise it is returned unchanged.
                    if (src instanceof EmptyValue || src == null)
                        src = new MapValue();
                    if (src.type != 10)
                        return src;
                    ((MapValue) src).putMember(key, data);
                    return src;
                }
                if (src instanceof MapValue) {
                    MapValue m = (MapValue) src;
                    // The member found is walked with the rest of the path; a missing member ends
                    // there, since null src only becomes a container at the last segment.
                    return assignPath(p, m.getMember(key), subPath, data);
                }
            }
        }

        return src;
    }

    /**
     * Drives the system settings screen to flip a toggle, and blocks the process until
     * enabledCheck reports the wanted state or milliTimeout passes. It returns at once when the
     * state already matches. A runnable re-posts itself and steps through opening the screen,
     * waiting for it, clicking a switch and waiting for the change, falling back to earlier steps
     * when a stage takes longer than 2 seconds.
     */
    public static void waitForStateChange(final boolean enableIt, final String intentStr, EnabledCheck enabledCheck, final ProcessInstance p, final int milliTimeout, final String tips,
            final String nodeName, final ComponentName specificComponent, final Uri dataUri) {

        boolean enabled = enabledCheck.isEnabled();
        // Nothing to do when the current state already equals enableIt.
        if (enableIt && enabled || !enableIt && !enabled)
            return;

        // The signal is taken before posting, so endRunnable and awaitSignal below refer to the
        // same signal.
        final int signal = p.getSignalCounter();
        if (tips != null)
            ToastUtils.show(tips, Toast.LENGTH_LONG);

        final boolean isDebug = FooApp.debugEnabled;
        final long startTime = System.currentTimeMillis();

        // Shared ending for both success and timeout: it wakes the waiting process, and refreshes
        // the floating view in debug mode.
        final Runnable endRunnable = new Runnable() {
            @Override
            public void run() {
                p.signal(signal);
                if (isDebug)
                    AndroidUtils.refreshFloatingViewAsync();
            }
        };

        // steps: 1 open settings, 2 wait for the settings screen, 3 click the switch, 4 wait for the change
        FooApp.workHandler.post(new Runnable() {
            // Step state lives in the anonymous Runnable, so each call has its own state machine.
            long stepTime;
            long lastStep;
            int step = 1;

            @Override
            public void run() {
                long now = System.currentTimeMillis();
                long disTime = now - startTime;
                // The timeout is checked on every tick, measured from the start of the call rather
                // than from the current step.
                if (disTime > milliTimeout) {
                    endRunnable.run();
                    return;
                }

                boolean enabled = enabledCheck.isEnabled();
                if (enableIt && enabled || !enableIt && !enabled) {
                    // On success the helper shows a message through showError(2, ...), and its
                    // callback ends the wait 500 ms later.
                    FooApp.WebWidgetHelper.showError(2, null, null, new DataCallback() {
                        @Override
                        public void onData(Object param, Object data) {
                            FooApp.workHandler.postDelayed(endRunnable, 500);
                        }

                    });
                    return;
                }

                if (step == 1) {
                    if (AndroidUtils.isEmpty(intentStr)) {
                        Intent i = new Intent(Intent.ACTION_MAIN, dataUri);
                        i.addCategory(Intent.CATEGORY_LAUNCHER);
                        // With no intent string, a fixed component of the system settings app is
                        // started, with dataUri attached.
                        i.setComponent(new ComponentName("com.android.settings", "com.android.settings.TetherSettings"));
                        AndroidUtils.startActivitySafe(FooApp.context, i);
                    } else
                        AndroidUtils.startActivitySafe(FooApp.context, dataUri == null ? new Intent(intentStr) : new Intent(intentStr, dataUri));
                    // stepTime starts the 2 s window that step 2 allows for the screen to appear.
                    stepTime = now;
                    step = 2;
                    FooApp.workHandler.postDelayed(this, 1000);
                } else if (step == 2) {
                    String activityName = FooApp.WebWidgetHelper.getCurrentPath();
                    // Any foreground path containing "setting", case ignored, is taken as the
                    // settings screen. Without it for 2 s, the machine goes back to step 1 and
                    // opens the screen again.
                    if (activityName != null && activityName.toLowerCase().contains("setting"))
                        step = 3;
                    else if (now - stepTime > 2000)
                        step = 1;
                    FooApp.workHandler.postDelayed(this, 100);
                } else if (step == 3) {
                    List<String> classes = new ArrayList<>();
                    classes.add(Switch.class.getName());
                    classes.add(CheckBox.class.getName());
                    classes.add(SwitchCompat.class.getName());
                    // Targets Switch, CheckBox and SwitchCompat widgets whose node matches
                    // nodeName.
                    FooApp.WebWidgetHelper.selectItems(classes, nodeName, false);
                    step = 4;
                    lastStep = now;
                    FooApp.workHandler.postDelayed(this, 200);
                } else if (step == 4) {
                    // If the state has not changed 2 s after the click, the machine returns to
                    // step 2 to find the screen and click again.
                    if (now - lastStep > 2000) {
                        step = 2;
                    }
                    FooApp.mainHandler.postDelayed(this, 200);
                }
            }

        });

        if (isDebug)
            AndroidUtils.refreshFloatingView();

        // The caller blocks for up to milliTimeout; endRunnable releases it earlier.
        p.awaitSignal(signal, milliTimeout);
    }

    public static void showMessageDialog(final String title, final Descriptor descriptor, final TaskContext ctx) {
        // Called off the main thread, it re-posts itself to the main handler and returns at once,
        // since the dialog must be built on the main thread.
        if (!AndroidUtils.isMainThread()) {
            FooApp.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    showMessageDialog(title, descriptor, ctx);
                }
            });
            return;
        }
        final CommentDialog dialog = new CommentDialog(FooApp.context, title, descriptor, ctx);
        dialog.setPositiveButton(StringResources.button_confirm, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Evaluates condition rows left to right with short-circuiting, where the logic code on a row
     * joins it to the next one. A false result before "and", or a true result before "or", stops
     * and keeps the result; otherwise the next row's result replaces it, so there is no
     * precedence. Rows true, false, true joined by and, or: true, then false, then true, so the
     * result is true. A null or empty list gives false.
     */
    public static boolean matchesCursor(ListSource list) {
        if (list == null || list.getCount() == 0)
            return false;

        boolean ret = compareByOp(list.getItem(0), list.getEntry(0), list.getKind(0));
        for (int i = 1; i < list.getCount(); i++) {
            int logOp = list.getOrder(i - 1);
            // 16 is "and", 32 is "or"
            if (!ret && logOp == 16 || ret && logOp == 32)
                break;
            ret = compareByOp(list.getItem(i), list.getEntry(i), list.getKind(i));
        }

        return ret;
    }

    public interface EnabledCheck {
        boolean isEnabled();
    }

    /**
     * Stroke paint, built lazily on the first draw and reused for every later draw.
     */
    static Paint strokePaint;
    /**
     * Raw screen coordinates of the latest ACTION_DOWN; in position mode they become the reported
     * ScreenPos.
     */
    static int touchX, touchY;
    /**
     * Flat x, y, x, y list holding either the stroke being recorded or the gesture being replayed.
     */
    static ArrayList<Integer> points = null;

    /**
     * Overlay view, created once and reused by every later call.
     */
    private static View overlayView;
    /**
     * Window parameters for the overlay, created once: full screen, anchored at the top left.
     */
    static android.view.WindowManager.LayoutParams overlayParams = null;
    /**
     * Time of the latest ACTION_DOWN, used for the gesture duration and the double-tap test.
     */
    static long touchTime = 0;
    /**
     * True to record and draw a gesture, false to capture a single position.
     */
    static boolean drawing = false;
    /**
     * True while replaying a stored gesture; touches are then counted but not recorded.
     */
    static boolean hasTarget = false;
    /**
     * Receives the recorded GestureCondition or ScreenPos; it is not called in replay mode.
     */
    static DataCallback gestureCallback = null;
    static WindowManager windowManager = null;
    /**
     * Next index into pendingRecord.pathPoints for the replay.
     */
    static int pointIndex = 0;
    /**
     * Gesture being replayed; pointAnimator stops when it becomes null.
     */
    static GestureAction pendingRecord = null;
    /**
     * Replays a stored gesture one point per tick, adding two points on the first tick so a
     * segment can be drawn at once. The tick delay spreads gestureTime evenly over the points:
     * 1000 ms over 20 coordinates, which is 10 points, gives 100 ms per tick. pendingRecord is
     * cleared once the index passes the end, which ends the replay.
     */
    static Runnable pointAnimator = new Runnable() {
        @Override
        public void run() {
            if (pendingRecord == null) {
                return;
            }
            if (points == null)
                points = new ArrayList<Integer>();
            if (pointIndex >= pendingRecord.pathPoints.length) {
                pendingRecord = null;
                return;
            }

            points.add(pendingRecord.pathPoints[pointIndex]);
            pointIndex++;
            points.add(pendingRecord.pathPoints[pointIndex]);
            pointIndex++;
            if (points.size() == 2) {
                points.add(pendingRecord.pathPoints[pointIndex]);
                pointIndex++;
                points.add(pendingRecord.pathPoints[pointIndex]);
                pointIndex++;
            }
            overlayView.postInvalidate();
            FooApp.workHandler.postDelayed(pointAnimator, pendingRecord.gestureTime / (pendingRecord.pathPoints.length / 2));
        }
    };
    /**
     * Counts ACTION_DOWN events since the overlay opened; only the first touch records, and the
     * second touch is only tested as a tap.
     */
    static int[] touchCounts = new int[1];
    /**
     * Set when the second touch is a quick tap; it becomes the gesture's doubleClick flag.
     */
    static boolean[] wasTap = new boolean[1];
    /**
     * Guards appendLog so log writes, and the shared date format, are used by one thread at a
     * time.
     */
    private static Object logLock = new Object();
    /**
     * Timestamp format for log lines; in the code shown it is used only inside logLock.
     */
    private static SimpleDateFormat logDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * Shows a full-screen dimmed overlay window to capture one touch. In position mode the down
     * point is reported as a ScreenPos; in gesture mode the stroke is drawn and reported as a
     * GestureCondition with the current screen size. When a GestureCondition is passed in, its
     * gesture is replayed on the overlay and touches are ignored. The overlay removes itself 200
     * ms after the first touch ends. Each call resets the shared static state.
     */
    public static void startGestureOverlay(final boolean isGesture, final DataCallback callback, final GestureCondition g) {
        if (windowManager == null)
            windowManager = (WindowManager) FooApp.context.getSystemService(Context.WINDOW_SERVICE);
        FooApp.WebWidgetHelper.setAnimated(true, true);
        gestureCallback = callback;
        drawing = isGesture;
        hasTarget = g != null;
        touchCounts[0] = 0;
        wasTap[0] = false;

        if (overlayView == null) {
            overlayView = new View(FooApp.context) {
                @Override
                protected void onDraw(Canvas canvas) {
                    super.onDraw(canvas);
                    // Nothing is drawn in position mode or before any point exists.
                    if (!drawing || points == null || points.size() <= 0)
                        return;
                    if (strokePaint == null) {
                        strokePaint = new Paint();
                        strokePaint.setColor(Color.YELLOW);
                        strokePaint.setStrokeWidth(20);
                        strokePaint.setStyle(Paint.Style.STROKE);
                        strokePaint.setAntiAlias(true);
                        strokePaint.setStrokeJoin(Paint.Join.ROUND);
                        strokePaint.setStrokeCap(Paint.Cap.ROUND);
                    }

                    // Draws consecutive segments between points, shifting y by the helper's scroll
                    // position; at least two points, which is four ints, are needed.
                    for (int i = 0; i <= points.size() - 4; i += 2) {
                        int x1 = points.get(i);
                        int y1 = points.get(i + 1) - FooApp.WebWidgetHelper.getScrollPosition();
                        int x2 = points.get(i + 2);
                        int y2 = points.get(i + 3) - FooApp.WebWidgetHelper.getScrollPosition();
                        canvas.drawLine(x1, y1, x2, y2, strokePaint);
                    }
                }

                @Override
                public boolean onKeyDown(int keyCode, KeyEvent event) {
                    // The back key removes the overlay and restores the helper's window flags.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (overlayView.isShown()) {
                            AndroidUtils.removeViewInternal(windowManager, overlayView, true);
                            FooApp.WebWidgetHelper.setWindowFlags(true, true);
                        }
                    }
                    return super.onKeyDown(keyCode, event);
                }

                @Override
                public boolean onTouchEvent(MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        touchCounts[0]++;
                        // In replay mode touches are counted but not recorded.
                        if (hasTarget)
                            return true;
                        touchX = (int) event.getRawX();
                        touchY = (int) event.getRawY();
                        touchTime = System.currentTimeMillis();
                        if (drawing) {
                            if (points == null) {
                                points = new ArrayList<Integer>();
                            }
                            // Every new stroke starts from the down point.
                            points.clear();
                            points.add(touchX);
                            points.add(touchY);
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
                        if (event.getAction() == MotionEvent.ACTION_UP && points != null && !hasTarget) {
                            // Only the first touch's up point closes the recorded stroke.
                            if (touchCounts[0] == 1) {
                                points.add((int) event.getRawX());
                                points.add((int) event.getRawY());
                            }
                        }
                        long disTime = System.currentTimeMillis() - touchTime;
                        // On the second touch, a press shorter than 200 ms that ends within touch
                        // slop of where it went down marks a double tap.
                        if (touchCounts[0] == 2 && disTime < 200) {
                            if (Math.abs(event.getRawX() - touchX) < ViewDimens.getTouchSlop() && Math.abs(event.getRawY() - touchY) < ViewDimens.getTouchSlop())
                                wasTap[0] = true;
                        }
                        // Only the first touch schedules the result, 200 ms after it ends, which
                        // leaves time for a second tap to set wasTap.
                        if (touchCounts[0] == 1) {
                            final long fDisTime = disTime;
                            FooApp.mainHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    AndroidUtils.removeViewSafe(windowManager, overlayView);
                                    if (gestureCallback != null && !hasTarget) {
                                        Point pt = FooApp.WebWidgetHelper.getScreenSize(false);
                                        WfData ret = null;
                                        if (drawing) {
                                            GestureCondition g = new GestureCondition();
                                            ret = g;
                                            g.screenWidth = pt.x;
                                            g.screenHeight = pt.y;
                                            // fDisTime is the first touch's duration, and it
                                            // becomes the recorded gesture's time.
                                            g.gesture = GestureAction.create(points, fDisTime);
                                            g.gesture.doubleClick = wasTap[0];
                                        } else {
                                            ScreenPos pos = new ScreenPos();
                                            ret = pos;
                                            pos.screenW = pt.x;
                                            pos.screenH = pt.y;
                                            pos.x = touchX;
                                            pos.y = touchY;
                                        }
                                        gestureCallback.onData(null, ret);
                                        // Points are cleared after delivery so the next session
                                        // starts empty.
                                        if (points != null)
                                            points.clear();
                                    }
                                    FooApp.WebWidgetHelper.setWindowFlags(true, true);
                                }
                            }, 200);

                        }
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        // Move events extend the stroke only during the first touch and only in
                        // recording mode.
                        if (points != null && drawing && !hasTarget && touchCounts[0] == 1) {
                            points.add((int) event.getRawX());
                            points.add((int) event.getRawY());
                            overlayView.invalidate();
                        }
                    }

                    // Every event is consumed, so touches do not reach windows below the overlay.
                    return true;
                }
            };
            // Translucent black background, set once when the view is created.
            overlayView.setBackgroundColor(0x99000000);
        }
        if (overlayParams == null) {
            // A full-screen overlay that keeps the screen on and is not touch-modal, anchored at
            // 0, 0.
            overlayParams = new android.view.WindowManager.LayoutParams(android.view.WindowManager.LayoutParams.MATCH_PARENT,
                    android.view.WindowManager.LayoutParams.MATCH_PARENT, AndroidUtils.overlayWindowType(2002),
                    android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    PixelFormat.TRANSPARENT);
            overlayParams.gravity = Gravity.LEFT | Gravity.TOP;
            overlayParams.x = 0;
            overlayParams.y = 0;
        }
        // Replay and recording both start from an empty point list and index 0.
        if (points != null)
            points.clear();
        pointIndex = 0;
        AndroidUtils.addViewInternal(windowManager, overlayView, overlayParams, true, true);
        // Replay begins 400 ms after the overlay is added.
        if (drawing && hasTarget) {
            pendingRecord = g.gesture;
            FooApp.workHandler.postDelayed(pointAnimator, 400);
        } else
            pendingRecord = null;

    }

    public static Double toDouble(WfData data) {
        if (data instanceof LongValue)
            return (double) ((LongValue) data).value;

        if (data instanceof Text) {
            Text txt = (Text) data;
            if (AndroidUtils.isNumberString(txt.text))
                return Double.parseDouble(txt.text);
        }
        if (data instanceof DoubleValue) {
            return ((DoubleValue) data).value;
        }
        return null;
    }

    /**
     * Shows a screen position picker, temporarily hiding the floating view while it is open. The
     * last coordinates reported by the picker are kept. On a confirmed dismissal they are reported
     * as a ScreenPos with the display size; a dismissal without confirmation reports nothing.
     */
    public static void showPositionPicker(WfData data, final DataCallback callback) {
        final boolean inFloating = FooApp.WebWidgetHelper.isVisible();
        if (inFloating)
            FooApp.WebWidgetHelper.setAnimated(true, true);
        final PositionPicker d = (PositionPicker) ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.widget_position_picker, null);

        final int[] position = new int[2];
        d.setLocationChgListener(new LocationListener2() {
            @Override
            public void onLocationChanged(int x, int y) {
                position[0] = x;
                position[1] = y;
                d.showCoords(x, y);
            }
        });
        d.setDismissListener(new DismissListener() {

            @Override
            public void dismiss() {
                if (d.confirmed) {
                    ScreenPos pos = new ScreenPos();
                    pos.screenW = DisplayUtil.getDisplayWidth(FooApp.context);
                    pos.screenH = DisplayUtil.getDisplayHeight(FooApp.context);
                    pos.x = position[0];
                    pos.y = position[1];
                    callback.onData(null, pos);
                }
                if (inFloating) {
                    FooApp.WebWidgetHelper.setWindowFlags(true, true);
                }
            }
        });
        // An existing ScreenPos becomes the picker's starting target.
        if (data instanceof ScreenPos) {
            ScreenPos pos = (ScreenPos) data;
            d.setTarget(pos.x, pos.y);
        }

        d.show(null, null, 2, true);
    }

    /**
     * Converts map members into Bundle entries by their resolved type: Text to String, LongValue
     * to int or long, BoolItem to boolean, DoubleValue to float or double, ListValue to an array
     * or list through toTypedList, and MapValue to a nested Bundle. Members of other types are
     * skipped. A null map, or one without members, returns null.
     */
    public static Bundle toBundle(MapValue map, ProcessInstance p) {
        Bundle bundle = null;
        HashMap members = map == null ? null : map.members;
        if (members != null) {
            for (String key : (Set<String>) members.keySet()) {
                // The Bundle is created at the first member, so a map whose members are all
                // skipped still yields an empty Bundle.
                if (bundle == null)
                    bundle = new Bundle();
                WfData data = resolveData(p, (WfData) members.get(key), false);
                if (data instanceof Text) {
                    bundle.putString(key, ((Text) data).text);
                } else if (data instanceof LongValue) {
                    long value = ((LongValue) data).value;
                    // Values outside the int range go in as long: 5000000000 is stored as a long,
                    // 42 as an int.
                    if (value > Integer.MAX_VALUE || value < Integer.MIN_VALUE)
                        bundle.putLong(key, value);
                    else
                        bundle.putInt(key, (int) value);
                } else if (data instanceof BoolItem) {
                    bundle.putBoolean(key, ((BoolItem) data).value);
                } else if (data instanceof DoubleValue) {
                    double value = ((DoubleValue) data).value;
                    // Values below Float.MAX_VALUE are stored as float, so 3.14 keeps only float
                    // precision.
                    if (value < Float.MAX_VALUE)
                        bundle.putFloat(key, (float) value);
                    else
                        bundle.putDouble(key, value);
                } else if (data instanceof ListValue) {
                    Object[] elementType = new Object[1];
                    // elementType[0] receives a sample value of the element class, and the
                    // instanceof chain below dispatches on it.
                    Object values = toTypedList((ListValue) data, p, elementType);
                    if (values != null) {
                        if (elementType[0] instanceof Integer) {
                            bundle.putIntegerArrayList(key, (ArrayList<Integer>) values);
                        } else if (elementType[0] instanceof Float) {
                            ArrayList list = (ArrayList) values;
                            float[] array = new float[list.size()];
                            for (int i = 0; i < list.size(); i++)
                                array[i] = (Float) list.get(i);
                            bundle.putFloatArray(key, array);
                        } else if (elementType[0] instanceof Double) {
                            ArrayList list = (ArrayList) values;
                            double[] array = new double[list.size()];
                            for (int i = 0; i < list.size(); i++)
                                array[i] = (Double) list.get(i);
                            bundle.putDoubleArray(key, array);
                        } else if (elementType[0] instanceof Long) {
                            ArrayList list = (ArrayList) values;
                            long[] array = new long[list.size()];
                            for (int i = 0; i < list.size(); i++)
                                array[i] = (Long) list.get(i);
                            bundle.putLongArray(key, array);
                        } else if (elementType[0] instanceof String) {
                            bundle.putStringArrayList(key, (ArrayList<String>) values);
                        } else if (elementType[0] instanceof Boolean) {
                            ArrayList list = (ArrayList) values;
                            boolean[] array = new boolean[list.size()];
                            for (int i = 0; i < list.size(); i++)
                                array[i] = (Boolean) list.get(i);
                            bundle.putBooleanArray(key, array);
                        }
                    }
                } else if (data instanceof MapValue) {
                    Bundle sub = toBundle((MapValue) data, p);
                    // A nested map that yields no Bundle is left out.
                    if (sub != null)
                        bundle.putBundle(key, sub);
                }
            }
        }
        return bundle;
    }

    /**
     * Lets the user pick option indices from a picked activity's data. Row taps are handled by
     * ChoiceItemClickListener, which shares indices with the confirm button. Confirming with no
     * indices reports a plain DataRef to activity idx; otherwise the indices go into a
     * ValueAccessor on the DataRef. Dismissal, or an empty option list, reports the original data.
     */
    static void showMultiChoice(final WfData data, final int idx, final Option[] options, final List<Integer> indices, final Workflow w, final TaskContext ctx,
            final DataCallback callback) {
        final List<String> names = new ArrayList<String>();
        for (int i = 0; i < options.length; i++)
            names.add(options[i].label);
        if (names.size() == 0) {
            callback.onData(null, data);
            return;
        }

        final ChoiceDialog d = new ChoiceDialog(FooApp.context, ResourceUtil.getString(StringResources.action_choose) + " " + ResourceUtil.getString(StringResources.data), ctx);
        d.setShowRadio(false);
        d.setSingleChoiceItems(names, -1, new ChoiceItemClickListener(d, indices, options, data, idx, w, ctx, callback));

        d.setDefaultNegativeButton();
        d.setPositiveButton(StringResources.button_confirm, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.setDismissListener(null);
                d.dismiss();
                if (indices.size() == 0)
                    callback.onData(null, new DataRef(w.name, idx, null));
                else {
                    ValueAccessor accessor = new ValueAccessor();
                    accessor.indices = indices;
                    callback.onData(null, new DataRef(w.name, idx, accessor));
                }
            }
        });
        d.setDismissListener(new DismissListener2() {
            @Override
            public void onDismiss() {
                callback.onData(null, data);
            }
        });

        d.show();
    }

    /**
     * Builds key=value pairs joined by '&', with keys and values URL-encoded as UTF-8, skipping
     * members whose name is empty. {q: "a b"} gives "q=a+b". A null or empty map gives null; a map
     * whose values are all empty gives the empty string. Pairs follow HashMap order.
     */
    public static String toUrlQuery(MapValue map) {
        if (map == null || map.members == null || map.members.size() == 0)
            return null;

        StringBuilder sb = new StringBuilder();
        for (String key : map.members.keySet()) {
            // Any exception while encoding a member, such as a null value, skips only that member.
            try {
                String val = map.members.get(key).getName();
                if (AndroidUtils.isEmpty(val))
                    continue;

                if (sb.length() > 0)
                    sb.append("&");
                sb.append(URLEncoder.encode(key, "UTF-8"));
                sb.append("=");
                sb.append(URLEncoder.encode(val, "UTF-8"));
            } catch (Exception e) {

            }

        }

        return sb.toString();
    }

    /**
     * On API 23 and later, for an auto-start workflow whose app is not yet exempt from battery
     * optimisation, asks before requesting the exemption. The callback runs when the dialog
     * closes, whether or not the user confirmed, or at once when no prompt is needed.
     */
    public static void ensurePowerWhitelist(final Workflow w, TaskContext ctx, final Runnable callback) {
        if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.M && w.autoStart && !AndroidUtils.isIgnoringBatteryOptimizations2()) {

            final MessageDialog dialog = new MessageDialog(FooApp.context, ResourceUtil.getString(StringResources.task_add_power_whitelist_msg), ctx);
            dialog.setPositiveButton(StringResources.button_confirm, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AndroidUtils.requestIgnoreBatteryOptimization();
                    FooApp.WebWidgetHelper.setAnimated(true, true);
                    dialog.dismiss();
                }

            });

            dialog.setDismissListener(new DismissListener2() {
                @Override
                public void onDismiss() {
                    callback.run();
                }

            });
            dialog.show();
        } else {
            callback.run();
        }
    }

    /**
     * Parses text as a JSON object, then as a JSON array, then as a scalar. For a scalar, text
     * that starts with a quote loses its first and last characters. Type "string" keeps the text;
     * otherwise true, false, integers and other numbers are converted in that order, and anything
     * else stays Text. "42" and "\"42\"" both give LongValue 42 unless the type is string; "4.2"
     * gives a DoubleValue.
     */
    public static WfData parseData(String type, String jsonString) {
        try {
            JSONObject obj = new JSONObject(jsonString);
            return TaskUtils.toData(obj);
        } catch (Exception e) {
            try {
                JSONArray array = new JSONArray(jsonString);
                return TaskUtils.toData(array);
            } catch (Exception arrayError) {
                try {
                    boolean asString = type.equalsIgnoreCase("string");
                    String v = jsonString;
                    if (v.startsWith("\""))
                        v = v.substring(1, v.length() - 1);
                    if (asString) {
                        return new Text(v);
                    } else {

                        if (v.equalsIgnoreCase("true")) {
                            return new BoolItem(true);
                        } else if (v.equalsIgnoreCase("false")) {
                            return new BoolItem(false);
                        } else if (AndroidUtils.isIntegerString(v)) {
                            return new LongValue(Long.parseLong(v));
                        } else if (AndroidUtils.isNumberString(v)) {
                            return new DoubleValue(Double.parseDouble(v));
                        } else
                            return new Text(v);
                    }
                } catch (Exception parseError) {
                    // On the final failure, the JSON array error is the one logged, and the result
                    // is null.
                    LogUtil.logErrorThrowable("EEE", "convert2Data exception", arrayError);
                    return null;
                }
            }
        }
    }

    /**
     * Lists common broadcast intents, then the user's saved broadcasts (items of type 9). Only
     * saved rows get a close icon, which deletes that row and the stored item. The title action
     * opens ChooseTypeClickListener to add one. A pick is reported as its BroadcastItem;
     * dismissal, or an empty list, reports the original data.
     */
    private static void showBroadcastChoice(final ActivityArg arg, String title, final WfData data, TaskContext ctx, final DataCallback callback) {
        final List<BroadcastItem> commons = BroadcastItem.getCommonIntents();
        final List<WfData> customs = WfData.getItemsByType(9);
        final List<Integer> commonIcons = new ArrayList<>();
        final ChoiceDialog d = new ChoiceDialog(FooApp.context, AndroidUtils.isEmpty(title) ? ResourceUtil.getString(StringResources.action_choose) + StoragePaths.separator
                + ResourceUtil.getString(StringResources.message_broadcast) : title, ctx);
        final List<String> names = new ArrayList<>();

        for (int i = 0; i < commons.size(); i++) {
            names.add(commons.get(i).name);
            commonIcons.add(0);
        }

        for (int i = 0; customs != null && i < customs.size(); i++) {
            names.add(customs.get(i).getName());
            commonIcons.add(R.drawable.toolbar_close);
        }
        if (names.size() == 0) {
            callback.onData(null, data);
            return;
        }

        d.setShowRadio(false);
        d.setSingleChoiceItems(names, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                d.setDismissListener(null);
                d.dismiss();
                List<? extends WfData> list = commons;
                // Rows past the common intents index the saved list: with 5 common intents, row 6
                // is customs[1].
                if (which >= commons.size()) {
                    list = customs;
                    which -= commons.size();
                }

                BroadcastItem item = (BroadcastItem) list.get(which);

                callback.onData(null, item);
            }
        });

        d.setRightIcons(commonIcons, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                names.remove(which);
                commonIcons.remove(which);
                // which - commons.size() turns the row into a saved-item index; common rows carry
                // icon 0.
                WfData.remove(customs.remove(which - commons.size()));
                d.setSingleChoiceItems(names, -1, null);
                d.setRightIcons(commonIcons, null, null, null);
            }

        }, null, null);

        d.setTitleActionIcon(R.drawable.toolbar_new, ResourceUtil.getString(StringResources.action_new), new ChooseTypeClickListener(ctx, names, commonIcons, customs, d));
        d.setDismissListener(new DismissListener2() {

            @Override
            public void onDismiss() {
                callback.onData(null, data);
            }

        });
        d.show();
    }

    /**
     * Converts values from Java, Bundles, arrays and JSON into WfData. Strings become Text; int
     * and long become LongValue; float and double become DoubleValue; booleans become BoolItem;
     * Bundle and JSONObject become MapValue; ArrayList, JSONArray and primitive or String arrays
     * become ListValue. Any other type, including JSONObject.NULL, gives null. Bundle, JSONObject
     * and ArrayList conversion skip nulls, while a JSONArray keeps them as null items.
     */
    public static WfData toData(Object object) {
        if (object instanceof String) {
            return new Text((String) object);
        }

        if (object instanceof Integer) {
            return new LongValue((Integer) object);
        }

        if (object instanceof Long) {
            return new LongValue((Long) object);
        }

        if (object instanceof Float) {
            // A Float is widened to double, so 0.1f becomes 0.10000000149011612.
            return new DoubleValue((Float) object);
        }

        if (object instanceof Double) {
            return new DoubleValue((Double) object);
        }

        if (object instanceof Boolean) {
            return new BoolItem((Boolean) object);
        }

        // Bundle values are converted recursively, and keys whose values have no WfData form are
        // left out.
        if (object instanceof Bundle) {
            MapValue map = new MapValue();
            Bundle bundle = (Bundle) object;
            for (String key : bundle.keySet()) {
                WfData value = toData(bundle.get(key));
                if (value != null)
                    map.putMember(key, value);
            }
            return map;
        }

        if (object instanceof ArrayList) {
            ListValue list = new ListValue();
            ArrayList<Object> arrayList = ((ArrayList<Object>) object);
            if (arrayList.size() > 0) {
                for (int j = 0; j < arrayList.size(); j++) {
                    WfData data = toData(arrayList.get(j));
                    if (data != null)
                        list.addItem(data);

                }
            }
            return list;
        }

        if (object instanceof boolean[]) {
            ListValue list = new ListValue();
            boolean[] valueArray = (boolean[]) object;
            for (int j = 0; j < valueArray.length; j++) {
                WfData data = new BoolItem(valueArray[j]);
                list.addItem(data);
            }
            return list;
        }

        if (object instanceof float[]) {
            ListValue list = new ListValue();
            float[] valueArray = (float[]) object;
            for (int j = 0; j < valueArray.length; j++) {
                WfData data = new DoubleValue(valueArray[j]);
                list.addItem(data);
            }
            return list;
        }

        if (object instanceof double[]) {
            ListValue list = new ListValue();
            double[] valueArray = (double[]) object;
            for (int j = 0; j < valueArray.length; j++) {
                WfData data = new DoubleValue(valueArray[j]);
                list.addItem(data);
            }
            return list;
        }

        if (object instanceof long[]) {
            ListValue list = new ListValue();
            long[] valueArray = (long[]) object;
            for (int j = 0; j < valueArray.length; j++) {
                WfData data = new LongValue(valueArray[j]);
                list.addItem(data);
            }
            return list;
        }

        if (object instanceof int[]) {
            ListValue list = new ListValue();
            int[] valueArray = (int[]) object;
            for (int j = 0; j < valueArray.length; j++) {
                WfData data = new LongValue(valueArray[j]);
                list.addItem(data);
            }
            return list;
        }

        if (object instanceof String[]) {
            ListValue list = new ListValue();
            String[] valueArray = (String[]) object;
            for (int j = 0; j < valueArray.length; j++) {
                WfData data = new Text(valueArray[j]);
                list.addItem(data);
            }
            return list;
        }

        if (object instanceof JSONObject) {
            MapValue map = new MapValue();
            Iterator<String> iter = ((JSONObject) object).keys();
            while (iter.hasNext()) {
                String key = iter.next();
                try {
                    // A failing key is logged and skipped; the rest of the object still converts.
                    WfData value = toData(((JSONObject) object).get(key));
                    if (value != null)
                        map.putMember(key, value);
                } catch (Exception e) {
                    LogUtil.logErrorThrowable("EEE", "convertJSonObjToHashMap exception", e);
                }
            }
            return map;
        }

        if (object instanceof JSONArray) {
            ListValue list = new ListValue();
            if (((JSONArray) object).length() > 0) {
                for (int j = 0; j < ((JSONArray) object).length(); j++) {
                    try {
                        WfData data = toData(((JSONArray) object).get(j));
                        list.addItem(data);
                    } catch (Exception e) {

                    }
                }
            }
            return list;
        }

        return null;
    }

    /**
     * Sorts by order (50 ascending, 51 descending) or by priority (40 ascending, 41 descending).
     * Collections.sort is stable, and any other code compares every pair as equal, so the list
     * keeps its order. Exceptions are swallowed.
     */
    public static void sortFiles(List<WorkflowProperty> workflowNames, final int sortBy) {
        try {
            Collections.sort(workflowNames, new Comparator<WorkflowProperty>() {
                @Override
                public int compare(WorkflowProperty p1, WorkflowProperty p2) {
                    if (sortBy == 50) {
                        if (p1.order > p2.order) {
                            return 1;
                        } else if (p1.order == p2.order) {
                            return 0;
                        }
                        return -1;
                    } else if (sortBy == 51) {
                        if (p1.order > p2.order) {
                            return -1;
                        } else if (p1.order == p2.order) {
                            return 0;
                        }
                        return 1;
                    } else if (sortBy == 40) {
                        if (p1.priority > p2.priority) {
                            return 1;
                        } else if (p1.priority == p2.priority) {
                            return 0;
                        }
                        return -1;
                    } else if (sortBy == 41) {
                        if (p1.priority > p2.priority) {
                            return -1;
                        } else if (p1.priority == p2.priority) {
                            return 0;
                        }
                        return 1;
                    }
                    return 0;
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Scales flat x, y coordinates by the width and height ratios and truncates toward zero. From
     * 540x960 to 1080x1920, (100, 200) becomes (200, 400). Null or fewer than two values give
     * null, and an odd trailing value is dropped.
     */
    public static ArrayList<Integer> scalePoints(int oldScreenWidth, int oldScreenHeight, int[] points, int newScreenWidth, int newScreenHeight) {
        if (points == null || points.length < 2)
            return null;

        ArrayList<Integer> ret = new ArrayList<Integer>(points.length);

        // The old sizes are divisors here, so they must not be zero.
        float sizeRatio = (float) newScreenWidth / (float) oldScreenWidth;
        float sizeRatio2 = (float) newScreenHeight / (float) oldScreenHeight;
        for (int i = 2; i <= points.length; i += 2) {
            int x = points[i - 2];
            int y = points[i - 1];
            int rx = (int) (x * sizeRatio);
            int ry = (int) (y * sizeRatio2);
            ret.add(rx);
            ret.add(ry);
        }

        return ret;
    }

    /**
     * Sorts workflows by a code. 10 and 11 compare names with NaturalComparator built with true
     * and false. 20 puts auto-start workflows first, then those with MIME types, then newer
     * timestamps; 21 reverses the first two keys but still lists newer first. 40 and 41 order by
     * timestamp, ascending and descending. Any other code keeps the order, and exceptions are
     * swallowed.
     */
    public static void sortTasks(List<Workflow> workflowNames, final int sortBy) {
        try {
            Collections.sort(workflowNames, new Comparator<Workflow>() {
                NaturalComparator nc1 = new NaturalComparator(true);
                NaturalComparator nc2 = new NaturalComparator(false);

                @Override
                public int compare(Workflow p1, Workflow p2) {
                    if (sortBy == 10) {
                        return nc1.compareNatural(p1.name, p2.name);
                    } else if (sortBy == 11) {
                        return nc2.compareNatural(p1.name, p2.name);
                    } else if (sortBy == 20) {
                        // Equal auto-start flags fall through to the MIME type test and then to
                        // the timestamp.
                        if ((p1.autoStart && p2.autoStart) || (!p1.autoStart && !p2.autoStart)) {
                            boolean hasTypes1 = p1.mimeTypes != null && p1.mimeTypes.size() > 0;
                            boolean hasTypes2 = p2.mimeTypes != null && p2.mimeTypes.size() > 0;
                            if (hasTypes1 != hasTypes2) {
                                if (hasTypes1)
                                    return -1;
                                else
                                    return 1;
                            }

                            // Within a group the larger timestamp sorts first.
                            if (p1.timestamp > p2.timestamp) {
                                return -1;
                            }

                            if (p1.timestamp == p2.timestamp) {
                                return 0;
                            }

                        } else {
                            if (p1.autoStart)
                                return -1;
                            else
                                return 1;
                        }
                        return 1;
                    } else if (sortBy == 21) {
                        if ((p1.autoStart && p2.autoStart) || (!p1.autoStart && !p2.autoStart)) {
                            boolean hasTypes1 = p1.mimeTypes != null && p1.mimeTypes.size() > 0;
                            boolean hasTypes2 = p2.mimeTypes != null && p2.mimeTypes.size() > 0;
                            if (hasTypes1 != hasTypes2) {
                                if (hasTypes1)
                                    return 1;
                                else
                                    return -1;
                            }

                            if (p1.timestamp > p2.timestamp) {
                                return -1;
                            }

                            if (p1.timestamp == p2.timestamp) {
                                return 0;
                            }

                        } else {
                            if (p1.autoStart)
                                return 1;
                            else
                                return -1;
                        }
                        return 1;

                    } else if (sortBy == 40) {
                        if (p1.timestamp > p2.timestamp) {
                            return 1;
                        } else if (p1.timestamp == p2.timestamp) {
                            return 0;
                        }
                        return -1;
                    } else if (sortBy == 41) {
                        if (p1.timestamp > p2.timestamp) {
                            return -1;
                        } else if (p1.timestamp == p2.timestamp) {
                            return 0;
                        }
                        return 1;

                    }
                    return 0;
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Reads a number from a LongValue, a DoubleValue, or Text that Double.parseDouble accepts,
     * such as " 1e3 ", which gives 1000.0. Text that fails to parse gives null, as does every
     * other type.
     */
    public static Double toDoubleOrNull(WfData data) {
        if (data instanceof LongValue) {
            return (double) ((LongValue) data).value;
        }

        if (data instanceof DoubleValue) {
            return ((DoubleValue) data).value;
        }

        if (data instanceof Text) {
            try {
                return Double.parseDouble(((Text) data).text);
            } catch (Exception e) {
                return null;
            }
        }

        return null;
    }

    /**
     * Runs remapIdsIn without scanning Text for activity_N tokens.
     */
    public static boolean remapIds(WfData data, Workflow w, SparseIntArray oldToNewMap) {
        return remapIdsIn(data, w, oldToNewMap, false);
    }

    /**
     * Flattens a ListValue into one homogeneous ArrayList for Bundle storage, resolving each item
     * and skipping nulls. Only lists of all type 1 (Text), all type 22 (BoolItem) or numbers of
     * types 2 and 26 convert; any other type returns null. outputVal1[0] receives a sample value
     * of the element class. Numbers take the narrowest fit: int when every value is type 2 and
     * inside int range, long for other type 2 lists, float when decimals are involved and the
     * maximum is below Float.MAX_VALUE, and double otherwise.
     */
    public static Object toTypedList(ListValue list, ProcessInstance p, Object[] outputVal1) {
        if (list.itemCount() > 0) {
            final ArrayList<WfData> values = new ArrayList<>();
            boolean sameType = true;
            int type = -1;
            boolean isNumber = false;
            boolean maybeDouble = false;

            // max and min start at 0, so the tracked range always includes 0: [5, 7] gives max 7
            // and min 0. Since min is never above 0 and max never below it, the else-if below
            // never misses a bound.
            double max = 0, min = 0;
            for (int i = 0; i < list.itemCount(); i++) {
                WfData data = TaskUtils.resolveData(p, list.getItem(i), false);
                if (data == null)
                    continue;
                if (type == -1) {
                    type = data.type;
                    // The first non-null item fixes the list type; a type outside these four stops
                    // the scan.
                    if (type == 1 || type == 22 || type == 2 || type == 26) {
                        isNumber = isNumericType(type);
                    } else {
                        sameType = false;
                        break;
                    }
                } else if (data.type != type) {
                    if (!isNumber || !isNumericType(data.type)) {
                        sameType = false;
                        break;
                    }
                    // Mixing types 2 and 26 forces the decimal path.
                    maybeDouble = true;
                }
                values.add(data);

                if (isNumber) {
                    if (data instanceof LongValue) {
                        long l = ((LongValue) data).value;
                        if (l > max) {
                            max = l;
                        } else if (l < min)
                            min = l;
                    } else if (data instanceof DoubleValue) {
                        double d = ((DoubleValue) data).value;
                        if (d > max) {
                            max = d;
                        } else if (d < min)
                            min = d;
                    }
                }
            }
            if (sameType && values.size() > 0) {
                if (type == 1) {
                    ArrayList<String> retList = new ArrayList<>(values.size());
                    for (int i = 0; i < values.size(); i++) {
                        retList.add(((Text) values.get(i)).text);
                    }
                    outputVal1[0] = "";
                    return retList;
                } else if (type == 22) {
                    ArrayList<Boolean> retList = new ArrayList<>(values.size());
                    for (int i = 0; i < values.size(); i++) {
                        retList.add(((BoolItem) values.get(i)).value);
                    }
                    outputVal1[0] = true;
                    return retList;
                } else if (isNumber) {
                    boolean canBeInt = false, canBeFloat = false, useDecimal = true;
                    if (!maybeDouble && type != 26) {
                        // The bounds are strict, so a value of exactly Integer.MAX_VALUE makes the
                        // list long.
                        canBeInt = type == 2 && max < Integer.MAX_VALUE && min > Integer.MIN_VALUE;
                        useDecimal = false;
                    } else {
                        canBeFloat = max < Float.MAX_VALUE;
                    }

                    if (useDecimal) {
                        if (canBeFloat) {
                            ArrayList<Float> retList = new ArrayList<>(values.size());
                            for (int i = 0; i < values.size(); i++) {
                                WfData d = values.get(i);
                                float v = 0;
                                if (d instanceof LongValue)
                                    v = ((LongValue) d).value;
                                else if (d instanceof DoubleValue)
                                    v = (float) ((DoubleValue) d).value;
                                retList.add(v);
                            }
                            outputVal1[0] = (float) 0;
                            return retList;
                        }
                        ArrayList<Double> retList = new ArrayList<>(values.size());
                        for (int i = 0; i < values.size(); i++) {
                            WfData d = values.get(i);
                            retList.add(d instanceof LongValue ? (double) ((LongValue) d).value
                                    : d instanceof DoubleValue ? ((DoubleValue) d).value : 0.0);
                        }
                        outputVal1[0] = (double) 0;
                        return retList;
                    }
                    if (canBeInt) {
                        ArrayList<Integer> retList = new ArrayList<>(values.size());
                        for (int i = 0; i < values.size(); i++) {
                            retList.add((int) ((LongValue) values.get(i)).value);
                        }
                        outputVal1[0] = 0;
                        return retList;
                    } else {
                        ArrayList<Long> retList = new ArrayList<>(values.size());
                        for (int i = 0; i < values.size(); i++) {
                            retList.add(((LongValue) values.get(i)).value);
                        }
                        outputVal1[0] = (long) 0;
                        return retList;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Rewrites activity ids inside data after activities were renumbered. A DataRef is pointed at
     * workflow w, and its positive activityId is replaced by the mapped id. The call returns false
     * when a mapped id is below 0, and an unmapped id (0 from SparseIntArray) is kept. With
     * matchVarId, Text is scanned for activity_N tokens. Lists and map members go through
     * remapIds, so Text inside them is not scanned and the call returns true for them.
     * w.activityAttached is set whenever something changes or a negative mapping is hit.
     */
    public static boolean remapIdsIn(WfData data, Workflow w, SparseIntArray oldToNewMap, boolean matchVarId) {
        if (data instanceof ListValue) {
            for (int i = 0; i < ((ListValue) data).itemCount(); i++) {
                remapIds(((ListValue) data).getItem(i), w, oldToNewMap);
            }
        } else if (data instanceof MapValue) {
            if (((MapValue) data).members != null)
                for (String k : ((MapValue) data).members.keySet())
                    remapIds(((MapValue) data).getMember(k), w, oldToNewMap);

        } else if (data instanceof DataRef) {
            // References to another workflow name are moved to w.
            if (!((DataRef) data).wfName.equals(w.name)) {
                w.activityAttached = true;
                ((DataRef) data).wfName = w.name;
            }
            // Only positive ids are remapped; 0, the workflow input, and negative ids are left
            // alone.
            if (((DataRef) data).activityId > 0) {
                int oldId = ((DataRef) data).activityId;
                int newId = oldToNewMap.get(oldId);

                if (newId > 0) {
                    ((DataRef) data).activityId = newId;
                    w.activityAttached = true;
                } else if (newId < 0) {
                    w.activityAttached = true;
                    return false;
                }
            }
        } else if (matchVarId && data instanceof Text) {
            Text text = (Text) data;
            if (!AndroidUtils.isEmpty(text.text)) {
                final String var = text.text;
                int idx1 = var.indexOf("activity_", 0);
                StringBuilder sb = new StringBuilder();
                boolean anyChanged = false;
                int lastIdx = 0;
                while (idx1 >= 0) {
                    // Steps past the nine characters of "activity_" to where the digits begin.
                    idx1 += 9;
                    sb.append(var.substring(lastIdx, idx1));
                    int end = idx1;
                    while (end < var.length() && Character.isDigit(var.charAt(end)))
                        end++;
                    String numStr = var.substring(idx1, end);

                    if (!AndroidUtils.isEmpty(numStr)) {
                        int newId = oldToNewMap.get(Integer.parseInt(numStr));
                        if (newId > 0) {
                            anyChanged = true;
                            // New ids are padded to two digits: with 3 mapped to 7, "activity_3"
                            // becomes "activity_07", and with 3 mapped to 12 it becomes
                            // "activity_12".
                            sb.append(String.format("%02d", newId));
                            w.activityAttached = true;
                        } else if (newId < 0) {
                            w.activityAttached = true;
                            // A negative mapping returns before text.text is written, so the text
                            // stays unchanged.
                            return false;
                        } else {
                            // Unmapped ids are copied back as written, leading zeros included.
                            sb.append(numStr);
                        }
                    }

                    idx1 = var.indexOf("activity_", end);
                    lastIdx = end;
                }
                sb.append(var.substring(lastIdx));

                // The text is replaced only when at least one id changed.
                if (anyChanged) {
                    text.text = sb.toString();
                }
            }
        }

        return true;
    }

    /**
     * Returns the event that means the opposite of the given one. A location trigger flips its
     * first condition between op 1 and op 64, which compareByOp treats as each other's negation;
     * every other op becomes 1. Types 8 and 9, 10 and 11, and 12 and 13 swap. A null event and any
     * other type give event 17.
     */
    public static EventDesc negateCondition(EventDesc event) {
        if (event == null)
            return new EventDesc(17);

        if (event.type == 5) {
            EventDesc.Condition oldC = ((LocationTrigger) event).conditions.get(0);
            EventDesc.Condition newC = new EventDesc.Condition();
            newC.op = oldC.op == 1 ? 64 : 1;
            newC.accessor = oldC.accessor;
            newC.data = oldC.data;
            return new LocationTrigger(newC);
        }
        if (event.type == 8) {
            return new EventDesc(9);
        }
        if (event.type == 9) {
            return new EventDesc(8);
        }
        if (event.type == 10) {
            return new EventDesc(11);
        }
        if (event.type == 11) {
            return new EventDesc(10);
        }
        if (event.type == 12) {
            return new EventDesc(13);
        }
        if (event.type == 13) {
            return new EventDesc(12);
        }

        return new EventDesc(17);
    }

    /**
     * Polls once a second while the page loads, then waits until at least 3000 ms have passed
     * since the page finished: a page that finished 1200 ms ago gets up to 1800 ms more.
     */
    public static void waitForPageLoad(ProcessInstance p, FVWebWidget webWidget) {
        while (webWidget.isLoading()) {
            p.awaitSignal(p.getSignalCounter(), 1000);
        }
        long ctime = System.currentTimeMillis();
        if (ctime - webWidget.getPageFinishTime() < 3000) {
            p.awaitSignal(p.getSignalCounter(), 3000 - (ctime - webWidget.getPageFinishTime()));
        }
    }

    /**
     * Builds the inverse of a wait group under activityId: every event is negated and "and" and
     * "or" are swapped, following De Morgan's laws. Any code other than 16 becomes 16. A null
     * group or one without events gives null.
     */
    public static WaitActivity copyGroup(WaitActivity g, int activityId) {
        if (g == null || g.events == null || g.events.size() == 0)
            return null;
        WaitActivity waitActivity = new WaitActivity(activityId);
        waitActivity.events = new ArrayList<>();
        for (int i = 0; i < g.events.size(); i++) {
            waitActivity.events.add(negateCondition(g.events.get(i)));
        }
        waitActivity.eventOps = new ArrayList<>();
        if (g.eventOps != null) {
            for (int i = 0; i < g.eventOps.size(); i++) {
                int logicOp = (Integer) g.eventOps.get(i);
                // swap "and" (16) and "or" (32)
                if (logicOp == 16)
                    logicOp = 32;
                else
                    logicOp = 16;
                waitActivity.eventOps.add(logicOp);
            }
        }
        return waitActivity;
    }

    /**
     * Compares two operands by op: 1 tests canMerge, and two empty operands count as a match; 2, 4
     * and 8 test canSwap, canConnect and acceptsChild, and are false whenever either side is
     * empty. Op 64 is the negation of op 1: two empty operands give false, one empty operand gives
     * true. Any other op gives false.
     */
    public static boolean compareByOp(WfData arg1, WfData arg2, int op) {
        if (op == 1) {
            if (isEmpty(arg1) && isEmpty(arg2))
                return true;
            if (isEmpty(arg1) || isEmpty(arg2))
                return false;
            return arg1.canMerge(arg2);
        } else if (op == 2) {
            if (isEmpty(arg1) && isEmpty(arg2))
                return false;
            if (isEmpty(arg1) || isEmpty(arg2))
                return false;
            return arg1.canSwap(arg2);
        } else if (op == 4) {
            if (isEmpty(arg1) && isEmpty(arg2))
                return false;
            if (isEmpty(arg1) || isEmpty(arg2))
                return false;
            return arg1.canConnect(arg2);
        } else if (op == 8) {
            if (isEmpty(arg1) && isEmpty(arg2))
                return false;
            if (isEmpty(arg1) || isEmpty(arg2))
                return false;
            return arg1.acceptsChild(arg2);
        } else if (op == 64) {
            if (isEmpty(arg1) && isEmpty(arg2))
                return false;
            if (isEmpty(arg1) || isEmpty(arg2))
                return true;
            return !arg1.canMerge(arg2);
        }

        return false;
    }

    /**
     * Below API 28, location is toggled directly where the app may write secure settings; otherwise
     * location settings are opened and the switch is clicked.
     */
    public static void requireLocation(final ProcessInstance process, final int milliTimeout, final boolean alwaysGPS, String tips, boolean enable, final String nodeName) {
        // With the secure-settings permission before API 28, location is set directly and no wait
        // happens.
        if (PermissionUtils.hasWriteSecureSettings() && AndroidVersion.getSdkInt() < Build.VERSION_CODES.P) {
            SystemControl.setLocationEnabled(enable);
            return;
        }
        // The check polls SystemControl until location matches enable.
        toggleSetting(enable, Settings.ACTION_LOCATION_SOURCE_SETTINGS, new EnabledCheck() {
            @Override
            public boolean isEnabled() {
                return SystemControl.isLocationEnabled();
            }

        }, process, milliTimeout, tips, nodeName);
    }

    /**
     * Expands \n and \t escapes in Text into a newline and a tab, and \\ into one backslash.
     * Double backslashes are swapped for a placeholder first, so "\\n" ends up as a literal
     * backslash followed by n rather than a newline. A new Text is returned when anything changed;
     * otherwise the same object comes back.
     */
    public static WfData unescapeText(WfData item) {
        if (item instanceof Text) {
            Text text = (Text) item;
            if (AndroidUtils.isEmpty(text.text))
                return item;

            final String tmpStr = "fv_*#+_tmpstr";
            boolean hasTmpStr = false;
            if (text.text.contains("\\\\")) {
                // The regex matches two backslashes, and the placeholder keeps them from pairing
                // with a following n or t.
                text = new Text(text.text.replaceAll("\\\\\\\\", tmpStr));
                hasTmpStr = true;
            }
            if (text.text.contains("\\n"))
                text = new Text(text.text.replaceAll("\\\\n", "\n"));
            if (text.text.contains("\\t"))
                text = new Text(text.text.replaceAll("\\\\t", "\t"));
            // Each placeholder becomes a single backslash, which completes the \\ escape.
            if (hasTmpStr) {
                StringBuilder sb = new StringBuilder();
                int sIdx = 0;
                int idx = text.text.indexOf(tmpStr);
                while (idx >= 0) {
                    sb.append(text.text.substring(sIdx, idx));
                    sb.append("\\");
                    sIdx = idx + tmpStr.length();
                    idx = text.text.indexOf(tmpStr, sIdx);
                }
                sb.append(text.text.substring(sIdx));
                text = new Text(sb.toString());
            }
            return text;
        }

        return item;
    }

    /**
     * Lists the exported, enabled activities of the package in arg.defaultValue, which must be an
     * AppItem, below a first row that opens free text input. An activity pick is reported as Text
     * holding its class name, with textType 10. The first row reports whatever showTextInput
     * returns and then closes this list. Dismissal or any failure, such as an unknown package,
     * reports null.
     */
    public static void showActivityChooser(final String title, final WfData data, final ActivityArg arg, TaskContext ctx, final DataCallback callback) {
        try {
            final ChoiceDialog d = new ChoiceDialog(FooApp.context, title, ctx);
            d.setShowRadio(false);
            final List<String> names = new ArrayList<>();
            final List<String> activities = new ArrayList<>();
            final List<ChoiceDialog.ItemIconInfo> icons = new ArrayList<>();
            PackageManager pm = FooApp.context.getPackageManager();
            PackageInfo packageinfo = pm.getPackageInfo(((AppItem) arg.defaultValue).pkg, PackageManager.GET_ACTIVITIES);
            if (packageinfo == null || packageinfo.activities == null || packageinfo.activities.length == 0) {
                callback.onData(null, null);
                return;
            }
            // An empty entry keeps activities aligned with the rows, since row 0 is the input row.
            activities.add("");
            names.add(ResourceUtil.getString(StringResources.action_input));
            ChoiceDialog.ItemIconInfo inputInfo = new ChoiceDialog.ItemIconInfo();
            inputInfo.bitmap = ResourceUtil.getBitmap(R.drawable.foo_apps);
            inputInfo.bitmapFlag = ThemeColorMap.getThemeColor(R.drawable.foo_apps);
            icons.add(inputInfo);

            for (int j = 0; j < packageinfo.activities.length; j++) {
                try {
                    ActivityInfo activityInfo = packageinfo.activities[j];
                    // Activities that are not exported or not enabled get no row.
                    if (!activityInfo.exported || !activityInfo.enabled)
                        continue;

                    activities.add(activityInfo.name);
                    names.add(activityInfo.loadLabel(pm).toString() + "\n(" + activityInfo.name + ")");
                    ChoiceDialog.ItemIconInfo info = new ChoiceDialog.ItemIconInfo();
                    info.bitmap = AndroidUtils.drawableToBitmap(activityInfo.loadIcon(pm));
                    icons.add(info);

                } catch (Exception e) {
                }
            }

            if (names.size() == 0) {
                callback.onData(null, null);
                return;
            }

            d.setItemsWithSelection(-1, names, icons, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == 0) {
                        // This list stays open behind the text dialog and closes only when the
                        // text input reports.
                        showTextInput(title, data, arg, ctx, new DataCallback() {
                            @Override
                            public void onData(Object param, Object data) {
                                d.setDismissListener(null);
                                d.dismiss();
                                callback.onData(null, data);
                            }

                        });
                        return;
                    }

                    d.setDismissListener(null);
                    d.dismiss();
                    Text s = new Text(activities.get(which));
                    s.textType = 10;
                    callback.onData(null, s);
                }
            });

            d.setDismissListener(new DismissListener2() {

                @Override
                public void onDismiss() {
                    callback.onData(null, null);
                }

            });
            d.enableWrapContentHeight();
            d.show();
        } catch (Exception e) {
            callback.onData(null, null);
        }
    }

    /**
     * Looks up a name for an intent action. name is first compared with the array loaded into
     * intentNames, and the entry at the same index of the other array is returned. Then it is
     * compared with the values of user records from the user_input_broadcast preference, and the
     * record's name is returned. Matching ignores case, and no match gives null.
     */
    public static String resolveIntentName(String name) {
        String[] intentNames = ResourceUtil.getStringArray2(ResourceIds2.common_intent_values);
        String[] intentValues = ResourceUtil.getStringArray2(ResourceIds2.common_intent_names);
        List<String> names = new ArrayList<>();
        List<String> values = new ArrayList<>();

        String intents = AppSettings2.getInstance().getStringPref("user_input_broadcast", null);
        if (!AndroidUtils.isEmpty(intents)) {

            String[] items = intents.split("@@@");

            for (int i = 0; i < items.length; i++) {
                // The -1 limit keeps empty trailing fields, so "name###" splits into "name" and ""
                // and v[1] exists.
                String[] v = items[i].split("###", -1);

                names.add(v[0]);
                values.add(v[1]);
            }
        }

        for (int i = 0; i < intentValues.length; i++) {
            if (name.equalsIgnoreCase(intentNames[i]))
                return intentValues[i];
        }

        for (int i = 0; i < values.size(); i++) {
            if (name.equalsIgnoreCase(values.get(i)))
                return names.get(i);
        }

        return null;
    }

    /**
     * Builds the list of input sources in this order: setting default (arg.editable), task input
     * and action output (arg.locked), visible data types, ask at run time (arg.required) and none
     * (arg.showLabel). Data types are limited to those in arg.indices when it is set, otherwise to
     * the non-advanced ones. A single row opens its editor directly, and no rows reports data
     * unchanged. The current source is preselected.
     */
    public static void showOptionDialog(final String title, final WfData data, final WorkflowActivity activity, final ActivityArg arg, final Workflow w, final TaskContext ctx,
            final DataCallback callback) {
        final List<String> names = new ArrayList<>();

        // -1 leaves no row preselected.
        int selectedIdx = -1;
        final List<Integer> typeIcons = new ArrayList<>();
        if (arg != null && arg.editable) {
            names.add(SettingDefaultItem.instance.getName());
            typeIcons.add(0);
            if (data instanceof SettingDefaultItem)
                selectedIdx = names.size() - 1;
        }

        if (arg.locked) {
            names.add(ResourceUtil.getString(StringResources.task_input));
            names.add(ResourceUtil.getString(StringResources.task_action_output));
            typeIcons.add(0);
            typeIcons.add(0);
            if (data instanceof DataRef) {
                DataRef ref = (DataRef) data;
                // Activity id 0 selects the task input row; any other id selects the action output
                // row.
                if (ref.activityId == 0)
                    selectedIdx = names.size() - 2;
                else
                    selectedIdx = names.size() - 1;
            }
        }

        outer: for (int i = 0; i < WfData.dataTypes.size(); i++) {
            DataType dataType = (DataType) WfData.dataTypes.get(i);
            if (!dataType.visible)
                continue;
            // With arg.indices, only the listed type ids appear, in dataTypes order and whether
            // advanced or not; isTypeMatch lets a FileCondition match either the folder type or
            // the file type.
            if (arg.indices != null) {
                for (int j = 0; j < arg.indices.length; j++)
                    if (dataType.id == arg.indices[j]) {
                        names.add(dataType.name);
                        typeIcons.add(dataType.id);
                        if (data != null && isTypeMatch(data, dataType.id))
                            selectedIdx = names.size() - 1;
                        continue outer;
                    }

                continue;
            }
            if (dataType.advanced)
                continue;

            names.add(dataType.name);
            typeIcons.add(dataType.id);
            // Without indices, the current value is matched by its type id alone.
            if (data != null && data.type == dataType.id)
                selectedIdx = names.size() - 1;
        }

        if (arg.required) {
            names.add(ResourceUtil.getString(StringResources.ask_input_during_running));
            typeIcons.add(0);
        }

        // The none row is offered only when there is a value to clear.
        if (arg.showLabel && !TaskUtils.isEmpty(data)) {
            names.add(ResourceUtil.getString(StringResources.action_none));
            typeIcons.add(0);
            if (data == null || data instanceof EmptyValue)
                selectedIdx = names.size() - 1;
        }

        // A single source skips the chooser and opens its editor directly.
        if (names.size() == 1)
            showInputForType(title, data, activity, names.get(0), typeIcons.get(0), arg, w, ctx, callback);
        else if (names.size() == 0) {
            callback.onData(null, data);
        } else {

            final ChoiceDialog d = new ChoiceDialog(FooApp.context, ResourceUtil.getString(StringResources.action_input), ctx);
            d.setShowRadio(false);
            d.applyLargeStyle();
            d.setHighlightSelectedDesc(true);
            // typeIcons holds a type id for each data type row and 0 for the special rows, which
            // showInputForType recognises by name.
            d.setSingleChoiceItems(names, selectedIdx, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String typeName = names.get(which);
                    d.setDismissListener(null);
                    d.dismiss();
                    showInputForType(title, data, activity, typeName, typeIcons.get(which), arg, w, ctx, callback);
                }
            });
            d.setDismissListener(new DismissListener2() {
                @Override
                public void onDismiss() {
                    callback.onData(null, data);
                }
            });

            d.show();
        }
    }

}

/*
 * Runs one text operation inside a workflow, chosen by actionId: reading, replacing,
 * concatenating, splitting, taking a substring or measuring text; OCR on an image; voice
 * recognition; translation; reading, writing or clearing the clipboard; text-to-speech; and
 * passing text to the web widget helper. createController resolves the first argument against the
 * running process, usually turns it into Text through toTextValue, branches on actionId and stores
 * the result as the payload of a new StartNode. Asynchronous branches register a callback that
 * signals a process signal id, then block the calling thread in awaitSignal until that signal or a
 * timeout. The arguments live in arg, arg2, arg3 and, for concatenation, dynArgs; save/restore
 * persist them, while getItems, getFormat and getDataType describe slots and output from static
 * per-action caches shared by all instances.
 */
package app.workflow2;

import app.util2.AndroidVersion;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.widget.Toast;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.StoragePaths;
import com.galnono.android.clipboard.FVClipboardItem;
import com.galnono.android.galnono.service.ocrservice.OcrClient;
import com.galnono.android.widget.FVWebWidget;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import callback.DataCallback;
import app.item.FileItem2;
import app.search3.LoadCallback;
import app.search3.SearchManager;
import app.translate.TranslateEngine;
import app.translate.YoudaoTranslator;
import tts.TtsEngine;
import app.util2.AndroidUtils;
import app.util2.PathUtils2;
import app.util2.BinaryBundle;
import app.util2.FileTypes;
import app.util2.FileUtils;
import app.util2.ImageUtils;
import app.util2.LogUtil;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import app.util2.ThemeColorMap;
import app.util2.ToastUtils;
import app.webhandler.HtmlContentWebHandler;
import app.workflow3.Event;
import app.workflow3.EventEntry;
import app.workflow3.ProcessInstance;
import app.nodes.StartNode;
import workflow.TaskUtils;
import workflow2.Descriptor;
import workflow2.WfData;
import workflow2.Workflow;
import workflow2.WorkflowActivity;
import workflow3.FileCondition;
import workflow3.ListValue;
import workflow3.LongValue;
import workflow3.SettingDefaultItem;
import workflow3.Text;
import workflow3.WebPage;
import com.galnono.android.galnono.fvvideoplayer.R;

public class TextAction extends WorkflowActivity {

    /**
     * First input, resolved in createController. It starts as the SettingDefaultItem sentinel, and
     * remapArgs resets it to that sentinel; for the comment action, createArg reports null while
     * it still holds the sentinel.
     */
    public WfData arg = SettingDefaultItem.instance;
    /**
     * Second input, whose role depends on the action: replace pattern, second concatenated text,
     * translate engine name, split separator or substring start index.
     */
    public WfData arg2 = null;
    /**
     * Third input: replacement text for action 1 or substring length for action 7.
     */
    public WfData arg3 = null;
    /**
     * Selects the operation, using the same ids as buildActionName.
     */
    public int actionId;

    /**
     * Descriptors built lazily by getFormat, keyed by actionId and shared by every instance; only
     * actions 9, 3 and 6 ever get an entry.
     */
    static SparseArray infoCache;
    /**
     * Each static slot list is built on the first getItems call for its action and then shared by
     * all instances, so changing one list changes it for every TextAction.
     */
    private static List txtArgs = null;
    private static List chooseArgs = null;
    private static List replaceArgs = null;
    private static List concatArgs = null;
    private static List translateArgs = null;
    private static List splitArgs = null;
    private static List subStringArgs = null;
    private static List commentArgs = null;
    /**
     * Per-instance list made of concatArgs followed by one slot per dynamic argument; it is
     * rebuilt when its size stops matching dynArgs.size() + 2.
     */
    private List dynArgsCache;

    public TextAction(int id) {
        super(id, 7);
    }

    /**
     * Returns the same drawable for every id; the parameter is not used.
     */
    public static int getIconRes(int i) {
        return R.drawable.foo_text;
    }

    /**
     * Joins localized words with StoragePaths.separator, so id 2 yields the concatenate word, the
     * separator and the text word; id 9 is a single word. Ids outside 0..14 return null, and that
     * null reaches getLabel and createCache.
     */
    public static String buildActionName(int id) {
        if (id == 0) {
            return ResourceUtil.getString(StringResources.action_get) + StoragePaths.separator + ResourceUtil.getString(StringResources.txt);
        }
        if (id == 1) {
            return ResourceUtil.getString(StringResources.action_replace) + StoragePaths.separator + ResourceUtil.getString(StringResources.txt);
        }
        if (id == 2) {
            return ResourceUtil.getString(StringResources.action_concatenate) + StoragePaths.separator + ResourceUtil.getString(StringResources.txt);
        }
        if (id == 3) {
            return ResourceUtil.getString(StringResources.action_recognize) + StoragePaths.separator + ResourceUtil.getString(StringResources.picture_plugin_name);
        }
        if (id == 12) {
            return ResourceUtil.getString(StringResources.action_recognize) + StoragePaths.separator + ResourceUtil.getString(StringResources.voice);
        }
        if (id == 4) {
            return ResourceUtil.getString(StringResources.action_translate) + StoragePaths.separator + ResourceUtil.getString(StringResources.txt);
        }
        if (id == 5) {
            return ResourceUtil.getString(StringResources.action_get) + StoragePaths.separator + ResourceUtil.getString(StringResources.clipboard) + StoragePaths.separator + ResourceUtil.getString(StringResources.content);
        }
        if (id == 6) {
            return ResourceUtil.getString(StringResources.action_split) + StoragePaths.separator + ResourceUtil.getString(StringResources.txt);
        }
        if (id == 7) {
            return ResourceUtil.getString(StringResources.action_get) + StoragePaths.separator + ResourceUtil.getString(StringResources.sub_string);
        }
        if (id == 8) {
            return ResourceUtil.getString(StringResources.action_copy_to) + StoragePaths.separator + ResourceUtil.getString(StringResources.clipboard);
        }
        if (id == 9) {
            return ResourceUtil.getString(StringResources.action_comment);
        }
        if (id == 10) {
            return ResourceUtil.getString(StringResources.txt) + StoragePaths.separator + ResourceUtil.getString(StringResources.length);
        }
        if (id == 11) {
            return ResourceUtil.getString(StringResources.action_delete) + StoragePaths.separator + ResourceUtil.getString(StringResources.clipboard);
        }

        if (id == 13) {
            return ResourceUtil.getString(StringResources.setting_tts_engine);
        }

        if (id == 14) {
            return ResourceUtil.getString(StringResources.qrcode);

        }
        return null;
    }

    /**
     * Converts any workflow value to Text. A file is read only when its size is between 1 byte and
     * just under 5 * 1024 * 1024 = 5242880 bytes; a missing, empty, too large or unreadable file
     * gives null. Text is unescaped through TaskUtils, any other non-null value becomes its name,
     * and null stays null.
     */
    private Text toTextValue(WfData data) {
        if (data instanceof FileCondition) {
            FileItem2 item = FileItem2.create(((FileCondition)data).path);
            // The getSize() > 0 test means an empty file yields null rather than an empty Text, so
            // callers treat it like missing input.
            if (item != null && item.getSize() > 0 && item.getSize() < 5 * 1024 * 1024) {
                try {
                    // A read failure is swallowed here and control falls through to the final
                    // return null.
                    String text = FileUtils.readFileText(new File(((FileCondition)data).path));
                    return new Text(text);
                } catch (Exception e) {
                }
            }
        } else if (data instanceof Text) {
            // The cast relies on unescapeText handing back a Text when it is given a Text.
            return (Text) TaskUtils.unescapeText(data);
        } else if (data != null) {
            return new Text(data.getName());
        }
        return null;
    }

    /**
     * Returns null when the path is empty, is not an image type, does not exist, or the bitmap
     * cannot be decoded. Otherwise it always returns a Text, which is empty when recognition
     * failed, found nothing, timed out or was skipped because the bitmap was too small.
     */
    private WfData recognizeImage(ProcessInstance p, String path) {
        if (!AndroidUtils.isEmpty(path) && FileTypes.isImageFile(path)) {
            if (new File(path).exists()) {
                Bitmap bm = ImageUtils.decodeBitmap(path, 800, false);
                if (bm == null) {
                    return null;
                }
                // A one-element array lets the anonymous listener hand its result back to the
                // thread that waits below.
                String[] strResult = new String[1];
                OcrClient client = new OcrClient();
                // The signal id is taken before the listener is installed, so every callback path
                // signals the same id that awaitSignal waits on.
                int tid = p.getSignalCounter();

                client.setListener(new OcrClient.OcrResultListener() {
                    @Override
                    public void onError() {
                        strResult[0] = null;
                        p.signal(tid);
                    }

                    @Override
                    public void onResult(String result) {
                        strResult[0] = result;
                        p.signal(tid);
                    }

                    @Override
                    public void onEmpty() {
                        strResult[0] = null;
                        p.signal(tid);
                    }
                });

                // When the bitmap is too small, recognize is never called and there is no wait;
                // strResult stays null and becomes "" below.
                if (client.isBitmapLargeEnough(bm)) {
                    client.recognize(bm);
                    // Blocks for at most 60000 ms, which is 60 seconds; on timeout strResult may
                    // still be null.
                    p.awaitSignal(tid, 60000L);
                }

                try {
                    // The client is destroyed on every path, and any exception during destroy is
                    // ignored.
                    client.destroy();
                } catch (Exception e) {
                }
                if (strResult[0] == null) strResult[0] = "";
                return new Text(strResult[0]);
            }
        }
        return null;
    }

    /**
     * Returns null for empty text and the text unchanged when arg2 does not resolve. The pattern
     * is tried as a regular expression first: text "a.b" with pattern "." and replacement "-"
     * gives "---". When replaceAll throws, for example on pattern "(" or on a replacement that
     * refers to a missing group such as "$1", it falls back to a literal replace. A missing arg3
     * makes the target "", which deletes every match.
     */
    private WfData replaceText(ProcessInstance p, String text) {
        if (AndroidUtils.isEmpty(text)) return null;
        // Uses WfData.resolve here, while the other branches use TaskUtils.resolveData.
        WfData bf = WfData.resolve(p, arg2);
        if (bf == null) return new Text(text);

        String source = (bf instanceof Text) ? ((Text)bf).text : bf.getName();
        bf = WfData.resolve(p, arg3);
        String target = bf == null ? "" : ((bf instanceof Text) ? ((Text)bf).text : bf.getName());
        try {
            return new Text(text.replaceAll(source, target));
        } catch (Exception e) {
            return new Text(text.replace(source, target));
        }
    }

    @Override
    public void restore(BinaryBundle state) {
        super.restore(state);
        actionId = (int) state.get("wf_txt_action_id", 0);
        BinaryBundle bd = (BinaryBundle) state.get("wf_txt_action_arg", null);
        if (bd != null)
            arg = WfData.createFromData(bd);

        bd = (BinaryBundle) state.get("wf_txt_action_arg2", null);
        if (bd != null)
            arg2 = WfData.createFromData(bd);

        bd = (BinaryBundle) state.get("wf_txt_action_arg3", null);
        if (bd != null)
            arg3 = WfData.createFromData(bd);

        if (dynArgs == null) {
            BinaryBundle[] objs = (BinaryBundle[]) state.get("wf_text_action_dyn_args", null);
            if (objs != null && objs.length > 0) {
                dynArgs = new ArrayList<>();
                for (int i = 0; i < objs.length; i++) {
                    dynArgs.add(WfData.createFromData(objs[i]));
                }
            }
        }
    }

    @Override
    public void save(BinaryBundle state) {
        super.save(state);
        state.putInt("wf_txt_action_id", actionId);
        if (arg != null) {
            BinaryBundle bd = new BinaryBundle();
            arg.storeTo(bd);
            state.putObject("wf_txt_action_arg", bd);
        }

        if (arg2 != null) {
            BinaryBundle bd = new BinaryBundle();
            arg2.storeTo(bd);
            state.putObject("wf_txt_action_arg2", bd);
        }

        if (arg3 != null) {
            BinaryBundle bd = new BinaryBundle();
            arg3.storeTo(bd);
            state.putObject("wf_txt_action_arg3", bd);
        }
    }

    @Override
    public void setArg(int id, WfData arg) {
        if (id >= 2 && this.actionId == 2) {
            if (dynArgs == null) {
                dynArgs = new ArrayList<>();
            }
            int index = id - 2;
            if (index >= dynArgs.size()) {
                dynArgs.add(arg);
            } else {
                dynArgs.set(index, arg);
            }
        } else if (id == 0) {
            this.arg = arg;
        } else if (id == 1) {
            this.arg2 = arg;
        } else if (id == 2) {
            this.arg3 = arg;
        }
    }

    @Override
    public void remapArgs(Workflow node, SparseIntArray map) {
        if (!TaskUtils.remapIds(arg, node, map)) {
            arg = SettingDefaultItem.instance;
        }
        if (!TaskUtils.remapIds(arg2, node, map)) {
            arg2 = null;
        }

        if (!TaskUtils.remapIds(arg3, node, map)) {
            arg3 = null;
        }
        super.remapArgs(node, map);
    }

    @Override
    public void onPrepare(int id) {
        if (this.actionId == 2) {
            if (dynArgs == null) {
                dynArgs = new ArrayList<>();
            }
            dynArgs.add(null);
        }
    }

    @Override
    public boolean isRunnable() {
        return this.actionId == 2;
    }

    @Override
    public boolean accepts(int id) {
        return this.actionId == 2 && id >= 2;
    }

    @Override
    public Thumbnail createCache() {
        int res = getIconRes(this.actionId);
        Bitmap bm = AndroidUtils.drawableToBitmap(ResourceUtil.getDrawable(res));
        int color = (actionId == 9) ? Color.GRAY : ThemeColorMap.getThemeColor(res);

        Thumbnail t = new Thumbnail(buildActionName(actionId), bm, color);
        t.y = actionId;
        return t;
    }

    @Override
    public void onResult(int id) {
        if (this.actionId == 2 && id >= 2) {
            if (dynArgs != null) {
                int index = id - 2;
                if (index >= 0 && index < dynArgs.size()) {
                    dynArgs.remove(index);
                }
            }
        }
    }

    @Override
    public EventEntry createController(ProcessInstance process, Event token) {
        EventEntry entry = new StartNode();
        // Resolved once up front with the true flag; clipboard read, clipboard clear and voice
        // recognition never use it.
        WfData data = TaskUtils.resolveData(process, arg, true);

        Workflow parent = TaskUtils.getRootNode(process);
        if (parent.logActivity) {
            TaskUtils.appendLog(parent, "execute: " + buildActionName(this.actionId));
        }

        try {
            if (5 == this.actionId) {
                // Only a non-empty textOrUri from the latest clipboard item becomes the payload.
                FVClipboardItem item = AndroidUtils.getLatestClipboardItem();
                if (item != null && !AndroidUtils.isEmpty(item.textOrUri)) {
                    entry.payload = new Text(item.textOrUri);
                }
            } else if (11 == this.actionId) {
                // Deletes the latest clipboard item, then on API 28 (Build.VERSION_CODES.P) or
                // later also clears the system primary clip, since clearPrimaryClip exists only
                // from that level on. Exceptions are swallowed, and the payload stays null.
                try {
                    FVClipboardItem item = AndroidUtils.getLatestClipboardItem();
                    if (item != null) {
                        item.delete();
                    }

                    if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.P) {
                        ClipboardManager clipboard = (ClipboardManager)
                                FooApp.context.getSystemService(Context.CLIPBOARD_SERVICE);
                        if (clipboard != null && clipboard.hasPrimaryClip()) {
                            clipboard.clearPrimaryClip();
                        }
                    }
                } catch (Exception e) {}
            } else if (12 == this.actionId) {
                // Voice recognition waits up to 60 seconds for the widget callback; the payload is
                // set only when a non-empty string arrives.
                int tid = process.getSignalCounter();
                String[] result = new String[1];

                FooApp.WebWidgetHelper.onItemLongClick(new DataCallback() {
                    @Override
                    public void onData(Object tag, Object data) {
                        LogUtil.logError("EEE", "void recognize callback");
                        if (data instanceof String) {
                            result[0] = (String) data;
                        }
                        process.signal(tid);
                    }
                });
                process.awaitSignal(tid, 60000L);
                if (!AndroidUtils.isEmpty(result[0])) {
                    entry.payload = new Text(result[0]);
                }
            } else {
                // With no input, only the length action produces a value, namely 0; every other
                // action here leaves the payload null.
                if (data == null) {
                    if (this.actionId == 10) {
                        entry.payload = new LongValue(0L);
                    }
                } else if (this.actionId == 0) {
                    entry.payload = toTextValue(data);
                } else if (this.actionId == 10) {
                    // get text length
                    Text t = toTextValue(data);
                    if (Objects.nonNull(t)) {
                        // Counts UTF-16 chars via String.length: "hello" gives 5, and a character
                        // outside the basic plane counts as 2.
                        entry.payload = new LongValue(t.text != null ? t.text.length() : 0);
                    } else {
                        entry.payload = new LongValue(0L);
                    }
                } else if (this.actionId == 1) {
                    Text t = toTextValue(data);
                    if (t != null) {
                        entry.payload = replaceText(process, t.text);
                    }
                } else if (this.actionId == 3) { // image recognition
                    // The image path comes from a file condition, or else from the value's name.
                    String path = (data instanceof FileCondition) ? ((FileCondition)data).path : data.getName();
                    entry.payload = recognizeImage(process, path);
                } else if (this.actionId == 2) { // concatenate
                    // sb stays null when the first argument cannot be converted, so the payload is
                    // null even if later arguments exist. Later arguments that convert to null are
                    // skipped: "ab", missing, "cd" gives "abcd".
                    StringBuilder sb = null;
                    Text t = toTextValue(data);
                    if (t != null) {
                        sb = new StringBuilder();
                        sb.append(t.text);
                        // The second and dynamic arguments are resolved with the false flag,
                        // unlike the first argument.
                        t = toTextValue(TaskUtils.resolveData(process, arg2, false));
                        if (t != null) {
                            sb.append(t.text);
                        }

                        if (dynArgs != null) {
                            for (int i = 0; i < dynArgs.size(); i++) {
                                t = toTextValue(TaskUtils.resolveData(process, (WfData) dynArgs.get(i), false));
                                if (t != null) {
                                    sb.append(t.text);
                                }
                            }
                        }
                    }

                    if (sb != null) {
                        entry.payload = new Text(sb.toString());
                    }
                } else if (this.actionId == 4) {
                    Text t = toTextValue(data);
                    if (t != null) {
                        WfData bf = TaskUtils.resolveData(process, arg2, false);
                        // The engine is looked up by the name in arg2, or that value's name; a
                        // missing argument or unknown name falls back to the default engine.
                        TranslateEngine e = bf != null ? SearchManager.getInstance().getTranslateEngine((bf instanceof Text) ? ((Text)bf).text : bf.getName()) : null;
                        if (e == null) {
                            e = SearchManager.getInstance().getDefaultTranslateEngine();
                        }
                        String[] translation = new String[1];
                        // Both callbacks signal the same id; onComplete signals with no result. If
                        // there is no engine at all, nothing signals, and the wait below lasts the
                        // full 10 seconds.
                        int id = process.getSignalCounter();
                        if (e != null) {
                            e.requestTranslation(t.text, null, new LoadCallback() {
                                @Override
                                public void onComplete() {
                                    translation[0] = null;
                                    process.signal(id);
                                }

                                @Override
                                public void onResult(String s) {
                                    translation[0] = s;
                                    process.signal(id);
                                }
                            });
                        }
                        process.awaitSignal(id, 10000L);

                        final WebPage webPage;
                        final String translateResult = translation[0];
                        // A null result leaves no payload. A result that is not a URL is shown as
                        // HTML content in a blank page through HtmlContentWebHandler, with the
                        // translator base URL as its address; a URL result becomes a bare WebPage
                        // pointing at it.
                        if (translateResult != null) {
                            if (!PathUtils2.isUrl(translateResult)) {
                                webPage = TaskUtils.loadWebPageWithOptions(process, "about:blank", true, false);
                                FVWebWidget web = webPage.webWidget;
                                web.setWebWidgetHandler(new HtmlContentWebHandler(YoudaoTranslator.baseUrl, web, translateResult));
                                webPage.url = YoudaoTranslator.baseUrl;
                                // The load is posted to the main thread because Android web views
                                // must be driven from the UI thread.
                                FooApp.mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        webPage.webWidget.loadUrl(webPage.url);
                                    }
                                });
                            } else {
                                webPage = new WebPage();
                                webPage.url = translation[0];
                            }

                            entry.payload = webPage;
                        }

                    }

                } else if (this.actionId == 6) {
                    Text t = toTextValue(data);
                    if (t != null) {
                        String s = t.text;
                        WfData bf = TaskUtils.resolveData(process, arg2, false);
                        String separator = null;
                        // A separator is taken only when arg2 resolves to Text, and it passes
                        // through the same unescaping as other Text; any other type, or an empty
                        // separator, leaves the payload null.
                        if (bf instanceof Text) {
                            separator = toTextValue(bf).text;
                        }

                        if (!AndroidUtils.isEmpty(separator)) {
                            // Each piece returned by splitKeep becomes a Text item in the
                            // ListValue, kept in order.
                            List<String> list = AndroidUtils.splitKeep(s, separator);
                            ListValue listValue = new ListValue();
                            for (int k = 0; k < list.size(); k++) {
                                listValue.addItem(new Text(list.get(k)));
                            }
                            entry.payload = listValue;
                        }
                    }
                } else if (this.actionId == 7) {
                    // The start comes from arg2 when it is a LongValue, with negatives clamped to
                    // 0 and 0 used otherwise. The length comes from arg3, and a missing or
                    // negative length means "to the end". For "hello" (length 5): start 1 and
                    // length 3 gives 1 + 3 = 4 < 5, so "ell"; start 1 and length 4 gives 5 >= 5,
                    // so substring(1) = "ello"; start 7 gives "".
                    Text t = toTextValue(data);
                    if (t != null) {
                        String s = t.text;
                        if (!AndroidUtils.isEmpty(s)) {
                            WfData index1 = TaskUtils.resolveData(process, arg2, false);
                            WfData subStringLength = TaskUtils.resolveData(process, arg3, false);
                            int startIdx = 0;
                            if (index1 instanceof LongValue) {
                                // Casting the long to int keeps only its low 32 bits.
                                startIdx = (int) ((LongValue)index1).value;
                                if (startIdx < 0) {
                                    startIdx = 0;
                                }
                            }

                            int length = -1;
                            if (subStringLength instanceof LongValue) {
                                length = (int) ((LongValue)subStringLength).value;
                            }

                            if (startIdx >= s.length()) {
                                entry.payload = new Text("");
                            } else if (length < 0 || startIdx + length >= s.length()) {
                                entry.payload = new Text(s.substring(startIdx));
                            } else {
                                entry.payload = new Text(s.substring(startIdx, startIdx + length));
                            }
                        }
                    }
                } else if (this.actionId == 8) {
                    // copy to clipboard
                    int id = process.getSignalCounter();
                    // Copies the resolved value's name, not the result of toTextValue; the action
                    // waits at most 3 seconds and produces no payload.
                    String text = data.getName();
                    FooApp.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            boolean restoreRecord = false;
                            try {
                                ClipboardManager clipboard
                                        = (ClipboardManager) FooApp.context.getSystemService(Context.CLIPBOARD_SERVICE);
                                if (clipboard != null) {
                                    // When the "showclipboarddialog" setting is on, it is turned
                                    // off while the clip is set and turned back on 1000 ms later
                                    // by restoreClipboardTask. Removing the pending task first
                                    // stops an earlier restore from firing during this copy.
                                    restoreRecord = AppSettings2.getInstance().getBoolean("showclipboarddialog", true);
                                    if (restoreRecord) {
                                        FooApp.mainHandler.removeCallbacks(restoreClipboardTask);
                                        AppSettings2.getInstance().setBooleanPref("showclipboarddialog", false);
                                    }
                                    clipboard.setText(text);
                                    if (restoreRecord) {
                                        FooApp.mainHandler.postDelayed(restoreClipboardTask, 1000);
                                    }
                                }
                            } catch (Exception e) {
                            } finally {
                                // Signalling in finally wakes the waiting thread even when the
                                // clipboard call throws.
                                process.signal(id);
                            }
                        }
                    });
                    // wait for copy finished
                    process.awaitSignal(id, 3000L);
                } else if (this.actionId == 13) {
                    final Text t = toTextValue(data);
                    if (t != null) {
                        String s = t.text;
                        if (!AndroidUtils.isEmpty(s)) {
                            // Stops any speech in progress before replacing the listener, pauses
                            // 500 ms, then speaks. The wait has no time limit (-1), so it ends
                            // only when onStop or onError signals, after which the engine is
                            // released.
                            int tid = process.getSignalCounter();
                            TtsEngine tts = TtsEngine.getInstance();
                            if (tts != null) {
                                tts.stop();
                                tts.setListener(new TtsEngine.Listener() {
                                    @Override
                                    public void onStart() {

                                    }

                                    @Override
                                    public void onStop() {
                                        process.signal(tid);
                                    }

                                    @Override
                                    public void onError() {
                                        LogUtil.logError("EEE", "TTS OnError");
                                        ToastUtils.show(StringResources.task_fail, Toast.LENGTH_LONG);
                                        process.signal(tid);
                                    }
                                });
                                AndroidUtils.sleepMillis(500);
                                tts.speak(s, true);
                                process.awaitSignal(tid, -1L);
                                tts.release();
                            } else {
                                // No engine means only a toast is shown, and the payload stays
                                // null.
                                ToastUtils.show(StringResources.tts_not_exists, Toast.LENGTH_LONG);
                            }
                        }
                    }
                } else if (this.actionId == 14) {
                    Text t = toTextValue(data);
                    if (t != null) {
                        String s = t.text;
                        if (!AndroidUtils.isEmpty(s)) {
                            // Non-empty text is handed to the web widget helper; this action sets
                            // no payload.
                            FooApp.WebWidgetHelper.copyText(s);
                        }
                    }
                }
            }
        } finally {
            if (parent.logActivity) {
                // The end log records the payload's name, or "null" when there is none.
                TaskUtils.appendLog(parent, buildActionName(this.actionId) + " execution end, return:" + (entry.payload != null ? entry.payload.getName() : "null"));
            }
        }
        return entry;
    }

    /**
     * A single static task shared by every instance; it turns the clipboard dialog setting back on
     * after a copy.
     */
    static Runnable restoreClipboardTask = new Runnable() {
        @Override
        public void run() {
            AppSettings2.getInstance().setBooleanPref("showclipboarddialog", true);
        }
    };

    @Override
    public Descriptor getFormat() {
        if (infoCache == null) infoCache = new SparseArray();
        Descriptor info = (Descriptor) infoCache.get(this.actionId);
        if (info == null) {
            if (this.actionId == 9) {
                info = new Descriptor();
                info.label = ResourceUtil.getString(StringResources.task_cmt_func);
                infoCache.put(this.actionId, info);
            } else if (this.actionId == 3) {
                info = new Descriptor();
                info.label = ResourceUtil.getString(StringResources.ocr_cmt_func);
                info.items = new ArrayList<>();
                info.items.add(ResourceUtil.getString(StringResources.picture_plugin_name));
                info.value = ResourceUtil.getString(StringResources.txt);
                infoCache.put(this.actionId, info);
            } else if (this.actionId == 6) {
                info = new Descriptor();
                info.label = ResourceUtil.getString(StringResources.split_cmt_func);
                info.items = new ArrayList<>();
                info.items.add(ResourceUtil.getString(StringResources.txt));
                info.items.add(ResourceUtil.getString(StringResources.separator));
                info.value = ResourceUtil.getString(StringResources.txt) + StoragePaths.separator + ResourceUtil.getString(StringResources.task_data_list);
                infoCache.put(this.actionId, info);
            }
        }

        return info;
    }

    @Override
    public String getLabel() {
        if (this.label != null) return this.label;
        this.label = buildActionName(this.actionId);
        return super.getLabel();
    }

    @Override
    public int getDataType() {
        if (this.actionId == 4) { // translate
            return 13;
        } else if (this.actionId == 6) {
            return 11;
        } else if (this.actionId == 13 || this.actionId == 14) {
            return 0;
        } else {
            if (this.actionId == 9) {
                return 0;
            }
            return 1;
        }
    }

    @Override
    public WfData createArg(int id) {
        if (id >= 2 && this.actionId == 2) {
            if (dynArgs == null) return null;
            int index = id - 2;
            if (index >= dynArgs.size()) return null;

            return (WfData) dynArgs.get(index);
        } else if (id == 0) {
            if (this.actionId == 9) {
                if (this.arg == SettingDefaultItem.instance) return null;
                if (this.arg instanceof Text) {
                    ((Text)this.arg).textType = 9;
                }
            }
            return this.arg;
        } else if (id == 1) {
            return arg2;
        } else if (id == 2) {
            return arg3;
        }
        return null;
    }

    @Override
    public List getItems() {
        if (this.actionId == 0 || this.actionId == 8 || this.actionId == 10
                || this.actionId == 13 || this.actionId == 14) {
            if (txtArgs == null) {
                txtArgs = new ArrayList(1);
                ActivityArg arg = new ActivityArg();
                arg.indices = new int[]{1};
                arg.name = ResourceUtil.getString(StringResources.txt);
                txtArgs.add(arg);
            }
            return txtArgs;
        } else if (this.actionId == 3) {
            if (chooseArgs == null) {
                chooseArgs = new ArrayList(1);
                ActivityArg arg = new ActivityArg();
                arg.indices = new int[]{8};
                arg.name = ResourceUtil.getString(StringResources.action_choose) + StoragePaths.separator + ResourceUtil.getString(StringResources.picture_plugin_name);
                chooseArgs.add(arg);
            }
            return chooseArgs;
        } else if (this.actionId == 1) {
            if (replaceArgs == null) {
                replaceArgs = new ArrayList(3);
                ActivityArg arg = new ActivityArg();
                arg.indices = new int[]{1};
                arg.name = ResourceUtil.getString(StringResources.txt);
                replaceArgs.add(arg);
                arg = new ActivityArg();
                arg.indices = new int[]{1};
                arg.name = ResourceUtil.getString(StringResources.target);
                replaceArgs.add(arg);
                arg = new ActivityArg();
                arg.indices = new int[]{1};
                arg.name = ResourceUtil.getString(StringResources.action_replace);
                arg.fixed = true;
                replaceArgs.add(arg);
            }
            return replaceArgs;
        } else if (this.actionId == 2) {
            if (concatArgs == null) {
                concatArgs = new ArrayList(2);
                ActivityArg arg = new ActivityArg();
                arg.indices = new int[]{1};
                arg.name = ResourceUtil.getString(StringResources.txt);
                concatArgs.add(arg);

                arg = new ActivityArg();
                arg.indices = new int[]{1};
                arg.name = ResourceUtil.getString(StringResources.txt);
                arg.fixed = true;
                concatArgs.add(arg);
            }

            // Without dynamic arguments, the shared static concatArgs list is returned directly.
            if (dynArgs == null || dynArgs.size() == 0) return concatArgs;
            if (dynArgsCache == null) {
                dynArgsCache = new ArrayList();
            }

            // The cache is reused whenever its size matches, which is safe because every dynamic
            // slot gets an identical descriptor; three dynamic arguments give five entries.
            if (dynArgsCache.size() == dynArgs.size() + 2) {
                return dynArgsCache;
            }

            dynArgsCache.clear();
            dynArgsCache.addAll(concatArgs);
            for (int i = 0; i < dynArgs.size(); i++) {
                ActivityArg arg = new ActivityArg();
                arg.indices = new int[]{1};
                arg.name = ResourceUtil.getString(StringResources.txt);
                arg.fixed = true;
                dynArgsCache.add(arg);
            }
            return dynArgsCache;
        } else if (this.actionId == 4) {
            if (translateArgs == null) {
                translateArgs = new ArrayList(2);
                ActivityArg arg = new ActivityArg();
                arg.indices = new int[]{1};
                arg.name = ResourceUtil.getString(StringResources.txt);
                translateArgs.add(arg);
                arg = new ActivityArg();
                arg.indices = new int[]{15};
                arg.showLabel = false;
                arg.editable = false;
                arg.name = ResourceUtil.getString(StringResources.setting_translate_engine);
                translateArgs.add(arg);
            }
            return translateArgs;
        } else if (this.actionId == 6) {
            if (splitArgs == null) {
                splitArgs = new ArrayList(2);
                ActivityArg arg = new ActivityArg();
                arg.indices = new int[]{1};
                arg.name = ResourceUtil.getString(StringResources.txt);
                splitArgs.add(arg);
                arg = new ActivityArg();
                arg.indices = new int[]{1};
                arg.showLabel = false;
                arg.editable = false;
                arg.name = ResourceUtil.getString(StringResources.separator);
                splitArgs.add(arg);
            }
            return splitArgs;
        } else if (this.actionId == 7) {
            if (subStringArgs == null) {
                subStringArgs = new ArrayList(3);
                ActivityArg arg = new ActivityArg();
                arg.indices = new int[]{1};
                arg.name = ResourceUtil.getString(StringResources.txt);
                subStringArgs.add(arg);
                arg = new ActivityArg();
                arg.indices = new int[]{2};
                arg.name = ResourceUtil.getString(StringResources.screen_input_pos_index);
                subStringArgs.add(arg);
                arg = new ActivityArg();
                arg.indices = new int[]{2};
                arg.name = ResourceUtil.getString(StringResources.length);
                arg.fixed = true;
                subStringArgs.add(arg);
            }
            return subStringArgs;
        } else if (this.actionId == 9) {
            if (commentArgs == null) {
                commentArgs = new ArrayList(1);
                ActivityArg arg = new ActivityArg();
                arg.indices = new int[]{1};
                arg.position = 9;
                arg.fixed = false;
                arg.editable = false;
                arg.showLabel = false;
                arg.name = ResourceUtil.getString(StringResources.action_comment);
                commentArgs.add(arg);
            }
            return commentArgs;
        }
        return null;
    }
}

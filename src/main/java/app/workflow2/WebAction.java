/*
 * A workflow step that does one of seven web jobs, picked by actionId: show or load a page (0, 1),
 * read values from a page through a script call (2), open a search result page (3), run JavaScript
 * in a page or a blank page (4, 5), or send an HTTP request (6). createController resolves the
 * stored arguments against the running process, does the chosen job and hands the result on as the
 * payload of a StartNode. Arguments live in arg1..arg4, plus a dynArgs list for ids 4 and 5 that
 * onPrepare grows and onResult shrinks. setArg, createArg, accepts, onResult and getItems all map
 * editor positions onto dynArgs with the same offset: 3 for id 4 and 2 for id 5. save and restore
 * persist actionId and the fixed arguments, while static lists cache the editor parameter
 * descriptions and are shared by all instances.
 */
package app.workflow2;

import android.graphics.Bitmap;
import android.util.SparseArray;
import android.util.SparseIntArray;

import callback.DataCallback;

import com.galnono.android.FooApp;
import com.galnono.android.StoragePaths;
import com.galnono.android.widget.FVWebWidget;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import app.item.FileItem2;
import app.nodes.StartNode;
import app.search3.SearchEngine;
import app.search3.SearchManager;
import app.util2.AndroidUtils;
import app.util2.BinaryBundle;
import app.util2.FileUtils;
import app.util2.StreamUtils;
import app.util2.PathUtils2;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import app.util2.ThemeColorMap;
import app.workflow3.Event;
import app.workflow3.EventEntry;
import app.workflow3.ProcessInstance;
import workflow.TaskUtils;
import workflow2.Descriptor;
import workflow2.WfData;
import workflow2.Workflow;
import workflow2.WorkflowActivity;
import workflow3.BoolItem;
import workflow3.EmptyValue;
import workflow3.FileCondition;
import workflow3.ListValue;
import workflow3.LongValue;
import workflow3.MapValue;
import workflow3.PayloadItem;
import workflow3.SettingDefaultItem;
import workflow3.Text;
import workflow3.WebPage;
import com.galnono.android.galnono.fvvideoplayer.R;

public class WebAction extends WorkflowActivity {
    /**
     * Lazily filled by getFormat and keyed by actionId; only id 5 ever gets an entry, so lookups
     * for other ids stay null.
     */
    static SparseArray actionInfoCache;
    /**
     * Selects the behaviour in createController, getItems and the other per-action switches; the
     * code handles ids 0 to 6 only.
     */
    public int actionId;
    /**
     * The meaning of each fixed slot depends on actionId; for id 6, for example, arg1 is the
     * method, arg2 the URL, arg3 the header map and arg4 the body.
     */
    public WfData arg1 = null, arg2 = null, arg3 = null, arg4 = null;
    /**
     * Built once in getItems for id 6, and then swapped in as the fourth request parameter
     * according to the method held in arg1.
     */
    private static WorkflowActivity.ActivityArg bodyParam;
    private static WorkflowActivity.ActivityArg paramsParam;

    /**
     * Each list is built on first use by getItems and then reused. Because they are static, every
     * WebAction with the same actionId gets the same list object back.
     */
    private static List getParams = null;
    private static List showParams = null;
    private static List findParams = null;
    private static List searchParams = null;
    private static List executeJsParams = null;
    private static List runJsFuncParams = null;
    private static List requestParams = null;

    public WebAction(int id) {
        super(id, 10);
    }

    /**
     * Calls func with args on the page's widget and collects the returned strings. If the page has
     * no widget yet, it loads one (null if that fails). It then waits at most 3000 for an answer;
     * when none arrives it waits for the page to finish loading and asks once more. The result is
     * EmptyValue for no strings, one Text for a single string, or a ListValue for several.
     */
    private WfData runJsFunction(final ProcessInstance process, WebPage webpage, String func, String args) {
        if (webpage.webWidget == null) {
            WebPage wp = TaskUtils.loadWebPage(process, webpage.url, true);
            if (wp == null)
                return null;

            webpage.webWidget = wp.webWidget;
        }

        final FVWebWidget webWidget = webpage.webWidget;
        final ListValue items = new ListValue();
        // The counter is taken before the request, so the signal sent from the callback is matched
        // to this wait.
        final int counter = process.getSignalCounter();
        // A one-element array lets the anonymous callback see the flag. Once the retry starts, a
        // late answer to the first call is dropped so it cannot mix with the second call's
        // strings.
        final boolean[] retrying = new boolean[1];

        webWidget.getProperty(func, args, new DataCallback() {
            @Override
            public void onData(Object callTime, Object data) {
                // The callback can run on another thread while this thread reads the count, so
                // both sides lock items.
                synchronized (items) {
                    if (data != null && !retrying[0]) {
                        String[] strData = (String[]) data;
                        for (int i = 0; i < strData.length; i++) {
                            items.addItem(new Text(strData[i]));
                        }
                    }
                }

                process.signal(counter);
            }
        });

        // Returns once the callback signals or the 3000 limit passes, whichever comes first.
        process.awaitSignal(counter, 3000);
        synchronized (items) {
            // The retry decision is made under the same lock the first callback uses. A callback
            // that arrives after this point therefore sees retrying set and adds nothing.
            retrying[0] = items.itemCount() == 0;
        }
        if (retrying[0]) {
            // The second attempt only happens after the page has loaded, in case the first answer
            // came back empty because the page was still loading.
            TaskUtils.waitForPageLoad(process, webWidget);
            final int counter2 = process.getSignalCounter();

            webWidget.getProperty(func, args, new DataCallback() {
                @Override
                public void onData(Object callTime, Object data) {
                    synchronized (items) {
                        if (data != null) {
                            String[] strData = (String[]) data;
                            for (int i = 0; i < strData.length; i++) {
                                items.addItem(new Text(strData[i]));
                            }
                        }
                    }

                    process.signal(counter2);
                }
            });

            // The second wait has the same limit, so the whole method blocks for at most about
            // twice 3000 plus the page-load wait.
            process.awaitSignal(counter2, 3000);
        }


        // For example, an answer of {"a"} yields Text("a"), {"a","b"} yields a ListValue of two
        // Texts, and no answer at all yields EmptyValue.
        if (items.itemCount() == 0)
            return EmptyValue.instance;
        else if (items.itemCount() == 1)
            return items.getItem(0);
        else
            return items;
    }


    /**
     * Only id 5, the script-only action, gets its own icon; every other id, including unknown
     * ones, shares the web icon.
     */
    public static int getActionIcon(int id) {
        if (id == 5)
            return R.drawable.foo_task_java;
        else
            return R.drawable.home_web;
    }

    /**
     * Titles are localized words joined with StoragePaths.separator; ids 4 and 5 share one title,
     * and any id outside 0 to 6 gives null.
     */
    public static String getActionTitle(int id) {
        if (id == 0)
            return ResourceUtil.getString(StringResources.action_show) + StoragePaths.separator + ResourceUtil.getString(StringResources.web_page);
        else if (id == 1)
            return ResourceUtil.getString(StringResources.action_get) + StoragePaths.separator + ResourceUtil.getString(StringResources.web_page);
        else if (id == 2)
            return ResourceUtil.getString(StringResources.find_in_page);
        else if (id == 3)
            return ResourceUtil.getString(StringResources.action_search);
        else if (id == 4 || id == 5) {
            return ResourceUtil.getString(StringResources.permission_execute) + StoragePaths.separator + "JavaScript";
        } else if (id == 6) {
            return "HTTP" + StoragePaths.separator + ResourceUtil.getString(StringResources.request);
        }

        return null;
    }

    /**
     * Sends one request and returns the response as a Text when the Content-Type starts with
     * text/, or otherwise as a FileCondition pointing at a temporary file. Any exception,
     * including the IOException HttpURLConnection throws from getInputStream on an error status,
     * makes it return null.
     */
    private WfData sendHttpRequest(String method, String surl, HashMap headersData, WfData bodyData) {
        try {
            URL url = null;
            byte[] sentBytes = null;
            long sentSize = 0;
            FileItem2 sentFile = null;

            boolean isPost = method.equalsIgnoreCase("POST");
            if (!isPost && bodyData instanceof MapValue) {
                // add parameter to get url
                String urlData = TaskUtils.toUrlQuery((MapValue) bodyData);
                if (!AndroidUtils.isEmpty(urlData)) {
                    if (surl.contains("?")) {
                        surl = surl + "&" + urlData;
                    } else
                        surl += "?" + urlData;
                }
            }

            url = new URL(surl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            conn.setUseCaches(false);
            conn.setRequestMethod(method);
            conn.setRequestProperty("Connection", "Keep-Alive");

            // Each header value is taken from the WfData's getName; entries whose value is null or
            // whose name is empty are skipped.
            if (headersData != null && headersData.size() > 0) {
                // set request properties
                Iterator keys = headersData.keySet().iterator();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    if (headersData.get(key) == null)
                        continue;

                    String value = ((WfData) headersData.get(key)).getName();
                    if (!AndroidUtils.isEmpty(value))
                        conn.setRequestProperty(key, value);
                }
            }


            // A body is only written for POST, and its type sets the Content-type: a map is
            // form-encoded, a file is streamed as octet-stream, and non-empty text is sent as
            // text/plain. Any other body type, or an empty map or text, leaves sentSize at 0 and
            // nothing is sent.
            if (isPost && bodyData != null) {
                if (bodyData instanceof MapValue) {
                    conn.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
                    String data = TaskUtils.toUrlQuery((MapValue) bodyData);
                    if (AndroidUtils.isEmpty(data))
                        sentSize = 0;
                    else {
                        sentBytes = data.getBytes("UTF-8");
                        sentSize = sentBytes.length;
                    }
                } else if (bodyData instanceof FileCondition) {
                    conn.setRequestProperty("Content-type", "application/octet-stream");
                    sentFile = FileItem2.create(((FileCondition) bodyData).path);
                    sentSize = sentFile.getSize();
                } else if (bodyData instanceof Text) {
                    if (!AndroidUtils.isEmpty(((Text) bodyData).text)) {
                        conn.setRequestProperty("Content-type", "text/plain");
                        sentBytes = ((Text) bodyData).text.getBytes("UTF-8");
                        sentSize = sentBytes.length;
                    } else
                        sentSize = 0;
                } else
                    sentSize = 0;
            }

            // Fixed-length streaming and output must be set before connect(). They are skipped
            // when there is nothing to send, so an empty POST goes out with no body.
            if (sentSize > 0) {
                conn.setDoOutput(true);
                conn.setFixedLengthStreamingMode(sentSize);
            }

            conn.connect();
            if (sentSize > 0) {
                OutputStream output = conn.getOutputStream();
                // Either sentBytes (map or text body) or sentFile (file body) is set, never both,
                // so only one of these branches writes.
                if (sentBytes != null)
                    output.write(sentBytes);
                else if (sentFile != null) {
                    InputStream input = sentFile.openInputStream3(null);
                    StreamUtils.copy(input, output);
                    input.close();
                }
                output.close();
            }

            InputStream input = conn.getInputStream();
            String contentType = conn.getContentType();
            // Text responses are decoded using the charset named after "charset=" in the
            // Content-Type header, and default to UTF-8 if there is none. For example, "text/html;
            // charset=ISO-8859-1" is decoded as ISO-8859-1.
            if (!AndroidUtils.isEmpty(contentType) && contentType.toLowerCase().startsWith("text/")) {
                // get charset
                String defaultCharset = "UTF-8";

                String ctype = conn.getHeaderField("Content-Type");
                if (ctype != null) {
                    int charsetIdx = ctype.indexOf("charset=");
                    if (charsetIdx >= 0)
                        defaultCharset = ctype.substring(8 + charsetIdx);
                }

                String res = StreamUtils.toString(input, defaultCharset);

                return new Text(res);
            } else {
                // Any other response is saved raw to a file named by the current time in
                // milliseconds, such as tmpDir/1700000000000.bin. createController later tracks
                // this file so it can be deleted.
                String res = StoragePaths.tmpDir + "/" + System.currentTimeMillis() + ".bin";
                FileUtils.copyStreamToFileRaw(input, new java.io.File(res));
                return new FileCondition(res);
            }

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A null page or a page without a widget is ignored. Hiding is done by setting the view index
     * to -1 rather than detaching the view.
     */
    private void setWidgetVisible(ProcessInstance process, WebPage webPage, boolean visible) {
        if (webPage == null || webPage.webWidget == null)
            return;

        if (visible) {
            FooApp.WebWidgetHelper.attachView(webPage.webWidget);
        } else {
            FooApp.WebWidgetHelper.setViewIndex(webPage.webWidget, -1);
        }
    }

    @Override
    public void restore(BinaryBundle bundle) {
        super.restore(bundle);
        // A missing id falls back to 0, the show-page action.
        actionId = (Integer) bundle.get("wf_web_action_id", 0);

        // The first argument uses the key without a number suffix; the keys must stay identical to
        // the ones written by save.
        BinaryBundle argBundle = (BinaryBundle) bundle.get("wf_web_action_arg", null);
        if (argBundle != null) {
            // Arguments whose key is absent are left untouched, which keeps whatever the field
            // held before restore was called (null for a fresh instance).
            arg1 = WfData.createFromData(argBundle);
        }

        argBundle = (BinaryBundle) bundle.get("wf_web_action_arg2", null);
        if (argBundle != null) {
            arg2 = WfData.createFromData(argBundle);
        }

        argBundle = (BinaryBundle) bundle.get("wf_web_action_arg3", null);
        if (argBundle != null) {
            arg3 = WfData.createFromData(argBundle);
        }

        argBundle = (BinaryBundle) bundle.get("wf_web_action_arg4", null);
        if (argBundle != null) {
            arg4 = WfData.createFromData(argBundle);
        }
    }

    @Override
    public void save(BinaryBundle bundle) {
        super.save(bundle);
        // Only non-null arguments are written; each one is stored in its own nested bundle so
        // WfData.createFromData can rebuild it on restore.
        bundle.putInt("wf_web_action_id", actionId);

        if (arg1 != null) {
            BinaryBundle argBundle = new BinaryBundle();
            arg1.storeTo(argBundle);
            bundle.putObject("wf_web_action_arg", argBundle);
        }

        if (arg2 != null) {
            BinaryBundle argBundle = new BinaryBundle();
            arg2.storeTo(argBundle);
            bundle.putObject("wf_web_action_arg2", argBundle);
        }

        if (arg3 != null) {
            BinaryBundle argBundle = new BinaryBundle();
            arg3.storeTo(argBundle);
            bundle.putObject("wf_web_action_arg3", argBundle);
        }

        if (arg4 != null) {
            BinaryBundle argBundle = new BinaryBundle();
            arg4.storeTo(argBundle);
            bundle.putObject("wf_web_action_arg4", argBundle);
        }
    }

    @Override
    public void setArg(int idx, WfData data) {
        // Since && binds tighter than ||, this reads (idx > 2 and id 4) or (idx > 1 and id 5).
        // Such positions map into dynArgs; for example, id 5 with idx 3 writes dynArgs[1]. For id
        // 4, idx 3 therefore never reaches arg4.
        if (idx > 2 && actionId == 4 || idx > 1 && actionId == 5) {
            int dynIdx = idx - (actionId == 4 ? 3 : 2);

            // An index beyond the slots created by onPrepare is ignored rather than growing the
            // list.
            if (dynArgs == null || dynIdx >= dynArgs.size()) {
                return;
            }

            dynArgs.set(dynIdx, data);
        } else if (idx == 0) {
            arg1 = data;
        } else if (idx == 1) {
            arg2 = data;
        } else if (idx == 2) {
            arg3 = data;
        } else if (idx == 3) {
            arg4 = data;
        }
    }


    @Override
    public void remapArgs(Workflow parent, SparseIntArray map) {
        if (!TaskUtils.remapIds(arg1, parent, map))
            arg1 = SettingDefaultItem.instance;
        if (!TaskUtils.remapIds(arg2, parent, map))
            arg2 = null;
        if (!TaskUtils.remapIds(arg3, parent, map))
            arg3 = null;
        super.remapArgs(parent, map);
    }


    @Override
    public void onPrepare(int pos) {
        if (dynArgs == null) {
            dynArgs = new ArrayList<>();
        }

        dynArgs.add(null);
    }

    @Override
    public boolean isRunnable() {
        // Only the two JavaScript actions report as runnable.
        return actionId == 4 || actionId == 5;
    }

    @Override
    public boolean accepts(int pos) {
        // Accepts exactly the positions that setArg and createArg route into dynArgs: 3 and above
        // for id 4, 2 and above for id 5.
        if (pos >= 3 && actionId == 4 || pos >= 2 && actionId == 5)
            return true;

        return false;
    }

    @Override
    public Thumbnail createCache() {
        // The web icon is the default. Id 5 replaces it with its own icon, while the theme colour
        // is always looked up from getActionIcon, so both stay consistent.
        Bitmap icon = AndroidUtils.drawableToBitmap(ResourceUtil.getDrawable(R.drawable.home_web));
        if (actionId == 5) {
            icon = AndroidUtils.drawableToBitmap(ResourceUtil.getDrawable(getActionIcon(actionId)));
        }
        Thumbnail thumb = new Thumbnail(getActionTitle(actionId), icon, ThemeColorMap.getThemeColor(getActionIcon(actionId)));
        // The action id is carried in the thumbnail's y field.
        thumb.y = actionId;
        return thumb;
    }

    @Override
    public void onResult(int pos) {
        // Uses the same position-to-slot offset as setArg, and removes that dynamic slot so the
        // later slots shift down by one; out-of-range positions are ignored.
        if (pos > 2 && actionId == 4 || pos > 1 && actionId == 5) {
            int dynIdx = pos - (actionId == 4 ? 3 : 2);
            if (dynArgs == null || dynIdx >= dynArgs.size()) {
                return;
            }

            dynArgs.remove(dynIdx);
        }
    }

    @Override
    public EventEntry createController(final ProcessInstance process, Event event) {
        final StartNode startNode = new StartNode();
        // arg1 is resolved up front for every action. The final flag is false only for id 5, where
        // arg1 holds the script instead of a page or URL.
        WfData arg1Value = TaskUtils.resolveData(process, arg1, actionId != 5);
        Workflow parent = TaskUtils.getRootNode(process);
        // The start log is written here, and the end log is written in the finally block, so it
        // appears even when an action throws.
        if (parent.logActivity)
            TaskUtils.appendLog(parent, "execute: " + getActionTitle(actionId));

        try {
            if (actionId == 0) { // show web page
                if (arg1Value instanceof WebPage) {
                    if (((WebPage) arg1Value).webWidget == null) {
                        WebPage wp = TaskUtils.loadWebPage(process, ((WebPage) arg1Value).url, false);
                        if (wp != null)
                            ((WebPage) arg1Value).webWidget = wp.webWidget;
                    }

                    startNode.payload = arg1Value;
                } else {
                    String url = null;
                    if (arg1Value instanceof Text)
                        url = ((Text) arg1Value).text;
                    if (!AndroidUtils.isDomainLike(url))
                        url = null;

                    if (!AndroidUtils.isEmpty(url)) {
                        if (!PathUtils2.hasScheme(url))
                            url = "http://" + url;

                        startNode.payload = TaskUtils.loadWebPage(process, url, false);
                    }
                }

                // The page is shown unless arg2 resolves to a false BoolItem; any value that is
                // not a BoolItem, including null, counts as visible.
                WfData params = TaskUtils.resolveData(process, arg2, false);
                // The cast holds because the payload here is either arg1Value, which was checked
                // to be a WebPage, or the result of loadWebPage.
                if (startNode.payload != null)
                    setWidgetVisible(process, (WebPage) startNode.payload, params instanceof BoolItem ? ((BoolItem) params).value : true);
            } else if (actionId == 1) { // get web page
                // Follows the same page resolution as id 0, but loads with the flag set to true
                // and never changes visibility.
                if (arg1Value instanceof WebPage) {
                    if (((WebPage) arg1Value).webWidget == null) {
                        WebPage wp = TaskUtils.loadWebPage(process, ((WebPage) arg1Value).url, true);
                        if (wp != null)
                            ((WebPage) arg1Value).webWidget = wp.webWidget;
                    }

                    startNode.payload = arg1Value;
                } else {
                    String url = null;
                    if (arg1Value instanceof Text)
                        url = ((Text) arg1Value).text;
                    if (!AndroidUtils.isDomainLike(url))
                        url = null;

                    if (!AndroidUtils.isEmpty(url)) {
                        if (!PathUtils2.hasScheme(url))
                            url = "http://" + url;

                        startNode.payload = TaskUtils.loadWebPage(process, url, true);
                    }
                }

            } else if (actionId == 2) { // find in page
                // Resolves the page the same way as id 1, but keeps it local; the payload becomes
                // the script call's result rather than the page.
                WebPage webPage = null;
                if (arg1Value instanceof WebPage) {
                    if (((WebPage) arg1Value).webWidget == null) {
                        WebPage wp = TaskUtils.loadWebPage(process, ((WebPage) arg1Value).url, true);
                        if (wp != null)
                            ((WebPage) arg1Value).webWidget = wp.webWidget;
                    }

                    webPage = (WebPage) arg1Value;
                } else {
                    String url = null;
                    if (arg1Value instanceof Text)
                        url = ((Text) arg1Value).text;
                    if (!AndroidUtils.isDomainLike(url))
                        url = null;

                    if (!AndroidUtils.isEmpty(url)) {
                        if (!PathUtils2.hasScheme(url))
                            url = "http://" + url;

                        webPage = TaskUtils.loadWebPage(process, url, true);
                    }
                }

                // arg2 gives the function name and arg3 its argument, each taken from Text or from
                // getName. The call only runs when the page and both values resolve to non-null;
                // otherwise the payload stays null.
                if (webPage != null) {
                    WfData args = TaskUtils.resolveData(process, arg2, false);
                    if (args != null) {
                        String func = null;
                        if (args instanceof Text)
                            func = ((Text) args).text;
                        else
                            func = args.getName();

                        args = TaskUtils.resolveData(process, arg3, false);
                        String argStr = null;
                        if (args != null) {
                            if (args instanceof Text)
                                argStr = ((Text) args).text;
                            else
                                argStr = args.getName();

                            startNode.payload = runJsFunction(process, webPage, func, argStr);
                        }

                    }
                }
            } else if (actionId == 3) { // search web
                // A missing or non-text query becomes an empty search string.
                String searchContent = "";
                if (arg1Value instanceof Text)
                    searchContent = ((Text) arg1Value).text;

                // arg2 is read as stored, without resolveData, and is treated as an engine name.
                // An unknown name falls back to the default engine, and if there is no engine at
                // all the payload stays null.
                SearchEngine engine = null;
                if (arg2 instanceof Text)
                    engine = SearchManager.getInstance().getEngine(((Text) arg2).text);
                else // use default
                    engine = SearchManager.getInstance().getDefaultEngine();

                if (engine == null)
                    engine = SearchManager.getInstance().getDefaultEngine();

                if (engine != null) {
                    String url = engine.buildUrl(searchContent);
                    startNode.payload = TaskUtils.loadWebPage(process, url, true);
                }
            } else if (actionId == 4 || actionId == 5) { // run js
                WebPage webPage = null;
                // Id 5 always runs in a fresh blank page. Id 4 uses the given page or URL, and
                // falls back to a blank page when no usable URL is given.
                if (actionId == 5) { // create a empty page for java script
                    webPage = TaskUtils.loadWebPage(process, "about:blank", true);
                } else {
                    if (arg1Value instanceof WebPage) {
                        if (((WebPage) arg1Value).webWidget == null) {
                            WebPage wp = TaskUtils.loadWebPage(process, ((WebPage) arg1Value).url, true);
                            ((WebPage) arg1Value).webWidget = wp.webWidget;
                        }

                        webPage = (WebPage) arg1Value;
                    } else {
                        String url = null;
                        if (arg1Value instanceof Text)
                            url = ((Text) arg1Value).text;
                        if (!AndroidUtils.isDomainLike(url))
                            url = null;

                        if (!AndroidUtils.isEmpty(url)) {
                            if (!PathUtils2.hasScheme(url))
                                url = "http://" + url;

                            webPage = TaskUtils.loadWebPage(process, url, true);
                        } else
                            webPage = TaskUtils.loadWebPage(process, "about:blank", true);
                    }
                }
                // The page is set as the payload first, so if there is no script or it fails, the
                // page itself is passed on.
                startNode.payload = webPage;

                if (webPage != null) {
                    try {
                        if (actionId != 5) {
                            // For id 4 the script comes from arg2, while id 5 keeps the script
                            // already resolved from arg1.
                            arg1Value = TaskUtils.resolveData(process, arg2, false);
                        }
                        String js = null;
                        if (arg1Value instanceof FileCondition) {
                            File f = new File(((FileCondition) arg1Value).path);
                            // A script file is read only if it exists and is under 1024 * 1024 =
                            // 1048576 bytes; a missing or larger file leaves js null, and nothing
                            // is run.
                            if (f.exists() && f.length() < 1024 * 1024) {
                                js = FileUtils.readFileText(f);
                            }
                        } else if (arg1Value instanceof Text)
                            js = ((Text) arg1Value).text;

                        if (!AndroidUtils.isEmpty(js)) {
                            final int counter = process.getSignalCounter();


                            final WfData[] results = new WfData[1];
                            List<String> args = null;
                            // Dynamic arguments are passed as quoted source text, and empty slots
                            // become the literal null. For example, slots [Text, null] give two
                            // strings, the second being "null".
                            if (dynArgs != null && dynArgs.size() > 0) {
                                args = new ArrayList<>();
                                for (int i = 0; i < dynArgs.size(); i++) {
                                    if (dynArgs.get(i) == null) {
                                        args.add("null");
                                        continue;
                                    }
                                    args.add(((WfData) dynArgs.get(i)).toQuotedString(process));
                                }
                            }

                            // Popups are allowed only for the duration of this run and are turned
                            // off again after the wait.
                            webPage.webWidget.setAlwaysAllowPopup(true);
                            webPage.webWidget.injectJs(js, args, new DataCallback() {
                                @Override
                                public void onData(Object callTime, Object data) {
                                    if (data != null) {
                                        String[] strData = (String[]) data;
                                        if (strData.length > 0) {
                                            // Only the first returned string is used, parsed
                                            // together with the callTime value the widget passed
                                            // back.
                                            results[0] = TaskUtils.parseData((String) callTime, strData[0]);
                                        }
                                    }

                                    process.signal(counter);
                                }
                            });

                            // The timeout is in arg2 for id 5 and in arg3 for id 4, matching their
                            // editor layouts. Any value other than a LongValue passes 0 to
                            // awaitSignal.
                            WfData argSecond = TaskUtils.resolveData(process, (actionId == 5 ? arg2 : arg3), false);

                            process.awaitSignal(counter, argSecond instanceof LongValue ? (int) ((LongValue) argSecond).value : 0);
                            webPage.webWidget.setAlwaysAllowPopup(false);
                            // When the script returned nothing before the wait ended, the page
                            // payload is replaced by EmptyValue.
                            if (results[0] == null)
                                startNode.payload = EmptyValue.instance;
                            else
                                startNode.payload = results[0];
                        }
                    } catch (Exception e) {
                    }
                }
            } else if (actionId == 6) { // request
                arg1Value = TaskUtils.resolveData(process, arg2, false);
                String url = null;
                if (arg1Value instanceof Text)
                    url = ((Text) arg1Value).text;
                if (!AndroidUtils.isDomainLike(url))
                    url = null;

                if (!AndroidUtils.isEmpty(url)) {
                    if (!PathUtils2.hasScheme(url))
                        url = "http://" + url;

                    String method = "GET";
                    // The method, taken from arg1, and the header map, taken from arg3, are read
                    // as stored, without resolveData; only the body in arg4 is resolved. A method
                    // that is not Text defaults to GET.
                    if (arg1 instanceof Text)
                        method = ((Text) arg1).text;

                    startNode.payload = sendHttpRequest(method, url, (arg3 instanceof MapValue) ? ((MapValue) arg3).members : null, TaskUtils.resolveData(process, arg4, false));
                    // Only downloaded files are tracked. Any file already stored under
                    // "webTmpDownload" is deleted through its callback before the new one is
                    // registered, so each process keeps at most one such temporary download.
                    if (startNode.payload instanceof FileCondition) {
                        PayloadItem item = (PayloadItem) process.getNamedData("webTmpDownload");
                        if (item != null) {
                            item.callback.run();
                        }

                        final PayloadItem newItem = new PayloadItem(startNode.payload);
                        // The callback deletes the file and clears the named entry, so running it
                        // twice only repeats a quiet delete.
                        newItem.callback = new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    FileItem2.create(((FileCondition) newItem.payload).path).deleteQuietly();
                                    process.putNamedData("webTmpDownload", null);
                                } catch (Exception e) {
                                }
                            }
                        };

                        process.putNamedData("webTmpDownload", newItem);
                    }
                }
            }
        } finally {
            if (parent.logActivity)
                TaskUtils.appendLog(parent, getActionTitle(actionId) + " execution end, return:" + (startNode.payload != null ? startNode.payload.getName() : "null"));
        }

        return startNode;
    }

    @Override
    public Descriptor getFormat() {
        // Descriptors are built once per actionId and cached in a static array. Only id 5 has one,
        // so every other id returns null each time.
        if (actionInfoCache == null)
            actionInfoCache = new SparseArray();

        Descriptor info = (Descriptor) actionInfoCache.get(actionId);
        if (info == null) {
            if (actionId == 5) { // run java script function
                info = new Descriptor();

                info.label = ResourceUtil.getString(StringResources.run_js_cmt_func);
                info.items = new ArrayList<>();
                info.items.add("JavaScript");
                info.items.add(ResourceUtil.getString(StringResources.parameter) + StoragePaths.separator + ResourceUtil.getString(StringResources.value));
                info.value = ResourceUtil.getString(StringResources.run_js_cmt_output);

                actionInfoCache.put(actionId, info);
            }
        }

        return info;
    }

    @Override
    public String getName() {
        // Reports the script file path when the script argument (arg1 for id 5, arg2 for id 4) is
        // a file; in every other case it returns null.
        if (actionId == 5) {
            if (arg1 instanceof FileCondition)
                return ((FileCondition) arg1).path;
        } else if (actionId == 4) {
            if (arg2 instanceof FileCondition)
                return ((FileCondition) arg2).path;
        }

        return null;
    }

    @Override
    public String getLabel() {
        // An empty label is replaced by the action title and stored, so later calls return the
        // stored value.
        if (AndroidUtils.isEmpty(label))
            label = getActionTitle(actionId);
        return label;
    }

    @Override
    public int getDataType() {
        // Ids 0, 1, 3, 4 and 5 share one type code, and ids 2 and 6 another; any other id gives 0.
        if (actionId == 1 || actionId == 0 || actionId == 3 || actionId == 4 || actionId == 5) {
            return 13;
        }

        if (actionId == 2 || actionId == 6)
            return 1;

        return 0;
    }


    @Override
    public WfData createArg(int i) {
        // Dynamic positions use the same offsets as setArg; a position past the current slots
        // gives null rather than an error.
        if (i > 2 && actionId == 4 || i > 1 && actionId == 5) {
            if (dynArgs == null) return null;
            int index = i - (actionId == 4 ? 3 : 2);
            return index < dynArgs.size() ? (WfData) dynArgs.get(index) : null;
        } else if (i == 0) {
            // Reading slot 0 has a side effect: it fills in a default, Text("GET") for the request
            // action or the default-setting marker for every other id except 5, whose arg1 stays
            // null.
            if (arg1 == null && actionId == 6)
                arg1 = new Text("GET");
            if (arg1 == null && actionId != 5)
                arg1 = SettingDefaultItem.instance;
            return arg1;
        } else if (i == 1) {
            return arg2;
        } else if (i == 2)
            return arg3;
        else if (i == 3)
            return arg4;

        return null;
    }

    @Override
    public List getItems() {
        // startIdx stays 0, so the dynamic-parameter loop below always begins at the first slot.
        int startIdx = 0;
        if (actionId == 1) {
            if (getParams == null) {
                getParams = new ArrayList(1);
                WorkflowActivity.ActivityArg arg = new WorkflowActivity.ActivityArg();
                arg.indices = new int[]{1};
                arg.name = (ResourceUtil.getString(StringResources.url));
                getParams.add(arg);
            }

            return getParams;
        } else if (actionId == 0) {
            if (showParams == null) {
                showParams = new ArrayList(1);
                WorkflowActivity.ActivityArg arg = new WorkflowActivity.ActivityArg();
                arg.indices = new int[]{1};
                arg.name = (ResourceUtil.getString(StringResources.url));
                showParams.add(arg);

                arg = new WorkflowActivity.ActivityArg();
                // The second show parameter, in the arg2 slot, holds the visibility flag that
                // createController reads as a BoolItem.
                arg.indices = new int[]{22};
                arg.name = (ResourceUtil.getString(StringResources.menu_float));
                arg.editable = false;
                arg.fixed = false;
                arg.showLabel = false;
                arg.position = 1;
                showParams.add(arg);
            }

            return showParams;
        } else if (actionId == 2) {
            if (findParams == null) {
                findParams = new ArrayList(3);
                WorkflowActivity.ActivityArg arg = new WorkflowActivity.ActivityArg();
                arg.indices = new int[]{1};
                arg.name = (ResourceUtil.getString(StringResources.url));
                findParams.add(arg);

                arg = new WorkflowActivity.ActivityArg();
                arg.indices = new int[]{1};
                arg.name = (ResourceUtil.getString(StringResources.css_selector));
                findParams.add(arg);

                arg = new WorkflowActivity.ActivityArg();
                arg.indices = new int[]{1};
                arg.name = (ResourceUtil.getString(StringResources.property));
                findParams.add(arg);
            }
            // The find action also fills in a default arg1 here, as a side effect, when its list
            // is requested.
            if (arg1 == null)
                arg1 = SettingDefaultItem.instance;

            return findParams;
        } else if (actionId == 3) {
            if (searchParams == null) {
                searchParams = new ArrayList(2);
                WorkflowActivity.ActivityArg arg = new WorkflowActivity.ActivityArg();
                arg.indices = new int[]{1};
                arg.name = (ResourceUtil.getString(StringResources.content));
                searchParams.add(arg);

                arg = new WorkflowActivity.ActivityArg();
                arg.indices = new int[]{14};
                arg.editable = false;
                arg.showLabel = false;
                arg.name = (ResourceUtil.getString(StringResources.setting_search_engin));
                searchParams.add(arg);
            }

            return searchParams;
        } else if (actionId == 4 || actionId == 5) {
            boolean isJsFunc = actionId == 5;
            // The two JavaScript layouts differ only in the leading URL entry that id 4 has. That
            // is why dynamic parameters start at index 3 for id 4 and at 2 for id 5.
            if (executeJsParams == null && !isJsFunc) {
                executeJsParams = new ArrayList();
                WorkflowActivity.ActivityArg arg = new WorkflowActivity.ActivityArg();
                arg.indices = new int[]{1};
                arg.fixed = true;
                arg.name = (ResourceUtil.getString(StringResources.url));
                executeJsParams.add(arg);

                arg = new WorkflowActivity.ActivityArg();
                arg.indices = new int[]{1, 8};
                arg.editable = false;
                arg.showLabel = false;
                arg.position = 5;
                arg.name = ("JavaScript");
                executeJsParams.add(arg);

                arg = new WorkflowActivity.ActivityArg();
                arg.indices = new int[]{2};
                arg.editable = false;
                arg.showLabel = false;
                arg.name = (ResourceUtil.getString(StringResources.timeout) + "(" + ResourceUtil.getString(StringResources.time_unit_milliseconds) + ")");
                executeJsParams.add(arg);
            } else if (runJsFuncParams == null && isJsFunc) {
                runJsFuncParams = new ArrayList();
                WorkflowActivity.ActivityArg arg = new WorkflowActivity.ActivityArg();
                arg.indices = new int[]{1, 8};
                arg.editable = false;
                arg.showLabel = false;
                arg.position = 5;
                arg.name = ("JavaScript");
                runJsFuncParams.add(arg);

                arg = new WorkflowActivity.ActivityArg();
                arg.indices = new int[]{2};
                arg.editable = false;
                arg.showLabel = false;
                arg.name = (ResourceUtil.getString(StringResources.timeout) + "(" + ResourceUtil.getString(StringResources.time_unit_milliseconds) + ")");
                runJsFuncParams.add(arg);
            }
            int argStartIdx = 3;
            if (actionId == 5)
                argStartIdx = 2;

            List items = actionId == 5 ? runJsFuncParams : executeJsParams;
            // The shared list is resized only when its length no longer equals the fixed entries
            // plus the dynArgs slots. For example, id 5 with two slots gives four entries, the
            // last two named "(arg1)" and "(arg2)".
            if (items.size() != argStartIdx + (dynArgs == null ? 0 : dynArgs.size())) {
                int size = dynArgs == null ? 0 : dynArgs.size();
                for (int i = startIdx; i < size; i++) {
                    WorkflowActivity.ActivityArg arg = null;
                    int idx = i + argStartIdx;
                    if (idx < items.size())
                        arg = (WorkflowActivity.ActivityArg) items.get(idx);
                    else {
                        arg = new WorkflowActivity.ActivityArg();
                        arg.fixed = true;
                        items.add(arg);
                    }
                    arg.name = (ResourceUtil.getString(StringResources.parameter) + " - " + "(arg" + (i + 1) + ")");
                }

                // Extra trailing entries are removed when slots have been taken away, so the list
                // length again matches the dynArgs count.
                while (items.size() - argStartIdx > size) {
                    items.remove(items.size() - 1);
                }

            }

            return items;
        } else if (actionId == 6) { // request
            if (requestParams == null) {
                requestParams = new ArrayList(4);
                WorkflowActivity.ActivityArg arg = new WorkflowActivity.ActivityArg();
                arg.indices = new int[]{1};

                arg.position = 13;
                arg.editable = false;
                arg.fixed = false;
                arg.showLabel = false;
                requestParams.add(arg);

                // url
                arg = new WorkflowActivity.ActivityArg();
                arg.indices = new int[]{1};
                arg.name = (ResourceUtil.getString(StringResources.url));
                requestParams.add(arg);

                arg = new WorkflowActivity.ActivityArg();
                arg.indices = new int[]{10};
                arg.editable = false;
                arg.fixed = false;
                arg.showLabel = false;
                arg.name = ("HTTP Headers");
                requestParams.add(arg);

                bodyParam = new WorkflowActivity.ActivityArg();
                bodyParam.indices = new int[]{10, 1, 8};
                bodyParam.fixed = true;
                bodyParam.name = ("HTTP Body");

                paramsParam = new WorkflowActivity.ActivityArg();
                paramsParam.indices = new int[]{10};
                paramsParam.fixed = true;
                paramsParam.name = (ResourceUtil.getString(StringResources.request) + StoragePaths.separator + ResourceUtil.getString(StringResources.parameter));
            }

            // The first three request entries (method, URL, headers) are fixed. The fourth is
            // removed and chosen again on each call.
            while (requestParams.size() > 3) {
                requestParams.remove(requestParams.size() - 1);
            }
            // content of arg 1
            if (arg1 == null || !(arg1 instanceof Text) || ((Text) arg1).text.equalsIgnoreCase("GET"))
                requestParams.add(paramsParam);
            else
                requestParams.add(bodyParam);

            return requestParams;
        }

        return null;
    }

}

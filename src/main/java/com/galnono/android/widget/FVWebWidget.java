package com.galnono.android.widget;

import app.util2.AndroidVersion;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import callback.DataCallback;
import callback.DismissListener2;
import callback.WebViewCallback;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.BroadcastIntent;
import com.galnono.android.RectText;
import com.galnono.android.ShadowActivity;
import com.galnono.android.StoragePaths;
import com.galnono.android.dialog.ChoiceDialog;
import com.galnono.android.dialog.CheckboxDialog;
import com.galnono.android.dialog.DatePickerDialog;
import com.galnono.android.dialog.DateTimePickerDialog;
import com.galnono.android.dialog.MessageDialog;
import com.galnono.android.keywords.KeywordList;
import com.galnono.android.dialog.StandardDialog;
import com.galnono.android.dialog.UserPasswordDialog;
import com.galnono.android.dialog.WeekPickerDialog;
import com.galnono.android.fooclasses.CircleImageView;
import com.galnono.android.fooclasses.ObservableWebView;
import com.galnono.android.theme.nightmode.NightModeHelper;
import com.galnono.android.utils.NativeUtils;

import app.config.AdWhitelistRules;
import app.config.UserAgentStore;
import app.config.WebStartAppRule;
import app.config.WebUaRule;
import app.monitor.ActionHandler;
import app.model.FloatWindow;
import app.model.FloatWindowManager;
import app.item.FileItem2;
import app.search3.SearchManager;
import app.translate.TranslateEngine;
import app.theme.ThemeLayoutInflater;
import app.view.ExitListener;
import app.webhandler.WebViewHandler;
import adfilter.AdFilterManager;
import workflow3.DateItem;

import app.util2.AppCache;
import app.util2.AndroidUtils;
import app.util2.PathUtils2;
import app.util2.DeviceUtils;
import app.util2.FileTypes;
import app.util2.FileUtils;
import app.util2.LogUtil;
import app.util2.ResourceIds;
import app.util2.ResourceUtil;
import app.util2.ScreenUtils;
import app.util2.StringResources;
import app.util2.ToastUtils;
import app.util2.TypedMap;
import app.util2.UriUtils;
import app.util2.ViewDimens;
import app.util2.WebViewUtils;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import com.galnono.android.galnono.fvvideoplayer.R;

/**
 * One widget wraps one WebView; most of its state is package-visible so the ChromeClient created
 * in init(), which receives this instance, can read and set it.
 */
public class FVWebWidget extends FrameLayout {
    /**
     * getCachedIcon looks here for a PNG named by the page host's hash code, and clearIconCache
     * deletes the whole directory.
     */
    public static final String iconCacheDir = StoragePaths.pageIconsCacheDir;
    /**
     * Evaluated once when the class loads; clearWeb uses it to choose between loading about:blank
     * and the older clearView call.
     */
    private static boolean sdk18OrLater = AndroidVersion.getSdkInt() >= Build.VERSION_CODES.JELLY_BEAN_MR2;


    /**
     * Receives the page's accept type plus two ValueCallbacks, one for a single Uri and one for an
     * array of Uris; the listener is stored by setOnOpenFileChooserListener.
     */
    public interface OnOpenFileChooserListener {
        void onOpenFileChooser(String acceptType, ValueCallback<Uri> uriCallback, ValueCallback<Uri[]> uriCallback2);
    }

    /**
     * Set by init() so a second call returns at once; isReady combines it with !loading.
     */
    boolean initialized = false;

    ObservableWebView webView;
    ProgressBar progressBar;
    ValueCallback fileCallback;
    ValueCallback fileCallbackLegacy;
    ShadowActivity.ActivityResultListener resultListener;

    /**
     * Created by initHandler in the constructor, on the constructing thread's looper. Its
     * handleMessage understands only messages carrying a HitTestResult sent through
     * requestFocusNodeHref; every other use of it posts Runnables, mostly to move bridge calls off
     * the JavaScript thread.
     */
    Handler handler;

    /**
     * Tracks whether webView.onPause has been called, so pauseWeb and resumeWeb never pause or
     * resume the WebView twice in a row.
     */
    boolean paused = false;
    /**
     * Set before a back navigation; when the next finish is about:blank, onPageFinished keeps
     * going back instead of reloading. Cleared at the end of every non-blank onPageFinished.
     */
    boolean goingBack = false;
    /**
     * True during the 100 ms between stopLoading and the delayed reload in reloadWeb, so the
     * about:blank finish caused by stopping does not trigger its own reload or back step.
     */
    boolean reloadPending = false;
    /**
     * The normalized URL last requested through loadUrlWithData. onPageFinished copies it into
     * lastFinishedUrl and then clears it, unless a tap happened since the load began.
     */
    String loadingUrl = null;
    boolean webLoaded = false;
    /**
     * True from onPageStarted until onPageFinished; reloadWeb, loadUrlWithData, pauseWeb and
     * clearWeb defer or stop work while it is set.
     */
    boolean loading = false;
    long pageFinishTime = 0;
    /**
     * Host of the page being shown; the native ad matcher receives it as the page domain, and
     * needBlockUrl uses it for the same-domain flag.
     */
    String currentUrlKey = null;

    /**
     * Together with lastUrl, lets isDuplicateUrl drop a repeat request for the same URL made
     * within 2000 ms.
     */
    long lastUrlTime = 0;
    String lastUrl = null;
    /**
     * Cleared by every loadUrlWithData and set again by onPageFinished, so hasLoadedPage turns
     * false as soon as a new load is requested.
     */
    String lastFinishedUrl = null;
    String title = null;

    WebViewCallback webViewCallback;
    /**
     * The single bridge object added to the WebView under the name globalfooviewobject; the
     * injected scripts call its methods.
     */
    private MyJS jsBridge = new MyJS();
    private View hostView = null;
    TextView startAppConfirmText;
    ImageView startAppConfirmStart;
    ImageView startAppRemember;
    ImageView startAppConfirmCancel;
    Intent pendingStartAppIntent;
    /**
     * Three overlay buttons (fullscreen, float window, video lock), each with 32 dp square layout
     * params. dispatchTouchEvent positions them next to a tapped video, and hideButtonsRunnable
     * hides them.
     */
    CircleImageView fullscreenButton = new CircleImageView(FooApp.context);
    FrameLayout.LayoutParams fullscreenParams = new LayoutParams(ViewDimens.dpToPx(32), ViewDimens.dpToPx(32));
    CircleImageView floatButton = new CircleImageView(FooApp.context);
    FrameLayout.LayoutParams floatParams = new LayoutParams(ViewDimens.dpToPx(32), ViewDimens.dpToPx(32));
    CircleImageView videoLockButton = new CircleImageView(FooApp.context);
    FrameLayout.LayoutParams videoLockParams = new LayoutParams(ViewDimens.dpToPx(32), ViewDimens.dpToPx(32));
    /**
     * Values stored in dockMode; 0 means that no mode has been chosen yet.
     */
    private final int modeFullscreen = 1;
    private final int modeFloat = 2;
    /**
     * Set by findAllTexts and called once onGetRectText receives the end marker (state 2) from the
     * injected text walker.
     */
    private DataCallback findTextsCallback;
    /**
     * Raw screen coordinates of the primary pointer at the last ACTION_DOWN; tap detection,
     * direction locking and long-press cancelling all measure against them.
     */
    private int touchDownX;
    private int touchDownY;
    /**
     * Chosen on the first click of the fullscreen or float button and kept afterwards: pinned
     * windows choose float when the helper has a selection, unpinned windows choose float when the
     * window is refreshable.
     */
    int dockMode = 0;
    /**
     * When true, pauseWeb keeps the screen on, onSizeChanged resizes the main UI for the video,
     * and clearWeb tells the custom view callback that the view is hidden.
     */
    boolean videoMode = false;
    /**
     * Set by the float button's click handler; while true, dispatchTouchEvent no longer shows the
     * float button over a tapped video.
     */
    boolean floatWindowActive = false;
    boolean videoLocked = false;

    /**
     * When true, SSL errors proceed without asking the user.
     */
    boolean allowPermission = false;
    /**
     * Thumbnail loads get empty responses for audio and video files, proceed through SSL errors,
     * never launch or offer apps from handleUrl, and always load outside privacy mode.
     */
    boolean inThumbnailMode = false;
    boolean alwaysAllowPopup = false;
    OnOpenFileChooserListener onOpenFileChooser = null;
    private String defaultUserAgent = null;
    private String currentUserAgent = null;
    /**
     * Optional hook that sees page commits and finishes, chosen select values, and can take over a
     * load by returning true from shouldLoadUrl.
     */
    WebViewHandler webWidgetHandler = null;
    boolean hasDisallow = false;
    /**
     * Set by clearWeb just before it loads about:blank, so onPageFinished returns without
     * reloading or going back; loadUrlWithData resets it.
     */
    private boolean ignoreAboutBlank = false;
    /**
     * Toggled by the checkbox on the start-app bar; when set, the Start or Cancel click stores a
     * rule for the page so later launches follow it.
     */
    boolean rememberStartApp = false;
    /**
     * True while the start-app bar is attached to the float window; cancelStartApp and
     * dismissStartAppOnBack check it before touching the window.
     */
    boolean startAppShown = false;
    /**
     * Last value passed to the parent through setDisallowIntercept, which ignores repeat values.
     * dispatchTouchEvent sets this field to true directly before calling
     * setDisallowIntercept(false), so that the false value always reaches the parent.
     */
    boolean disallowIntercept = false;
    /**
     * Set once a Google 403 or an OAuth error has switched to the alternate agent, so the switch
     * and its reload happen only once per load; loadUrlWithData clears it.
     */
    boolean desktopUserAgent = false;
    String workflowName = null;
    /**
     * Filled by onGetRectText while the injected text walker runs: plain text rectangles, editable
     * inputs, and images. All coordinates are screen pixels.
     */
    private ArrayList<RectText> textRects = null;
    private ArrayList<RectText> textEditRects = null;
    private ArrayList<RectText> imageRects = null;
    /**
     * Screen position of the WebView, refreshed by getLocationOnScreen each time and added to
     * scaled page coordinates to produce screen coordinates.
     */
    int[] webLocation = new int[2];

    /**
     * Natural size and on-screen rectangle of the first video that findElementAt reports;
     * videoRectVisible says whether that rectangle overlaps the WebView vertically.
     */
    int videoWidth = 0;
    int videoHeight = 0;
    private Rect videoRect = new Rect(0, 0, 0, 0);
    private boolean videoRectVisible = false;

    /**
     * -1 until jQueryLoaded reports; afterwards it holds the reported state, with 1 read as
     * loaded.
     */
    public int jQueryState = -1;
    private DataCallback jQueryCallback = null;
    private DataCallback scriptCallback = null;

    /**
     * True when the "webPageWriteClipboard" preference is anything but 1. The value is reread on
     * init, load and reload, and returned to the page's execCommand wrapper through
     * disableWriteClipboard.
     */
    private boolean writeClipboardBlocked = AppSettings2.getInstance().getIntPref("webPageWriteClipboard", 1) != 1;
    FrameLayout.LayoutParams startAppConfirmParams;
    LinearLayout startAppConfirmView;
    /**
     * True when the WebView can darken pages itself (algorithmic darkening from API 33, force dark
     * before it); the injected dark-mode script is then skipped.
     */
    boolean darkModeFeature = false;
    /**
     * Static, so it is built once by the first init() and shared by all widgets: empty when the
     * WebView darkens pages itself, otherwise a raw resource script followed by a global
     * galnonoDarkMode instance.
     */
    public static String darkModeScript = null;
    /**
     * Defines two page functions. galnonoHideUrlElement base64-decodes a URL and hides each iframe
     * whose src or location equals it. checkUrlElementForHide asks the bridge's needBlockUrl about
     * every iframe, where a 0 return is falsy and 1 is truthy. Each iframe gets its own try
     * because reading the location of a cross-origin frame throws.
     */
    String hideUrlScript = "function galnonoHideUrlElement(input) {" +
            "    var url = atob(input);" +
            "    var iframes = document.getElementsByTagName('iframe');" +
            "    for(var i=0; i<iframes.length; i++) {" +
            "        try {" +
            "            if(url == iframes[i].src) {" +
            "                iframes[i].style.display = 'none';" +
            "                continue;" +
            "            }" +
            "            if(url == iframes[i].contentWindow.location.href) {" +
            "                iframes[i].style.display = 'none';" +
            "                continue;" +
            "            }" +
            "        }catch(e) {}" +
            "    }" +
            "};"+
                "function checkUrlElementForHide() {" +
            "    var iframes = document.getElementsByTagName('iframe');" +
            "    for(var i=0; i<iframes.length; i++) {" +
            "        try {" +
            "            if(window.globalfooviewobject.needBlockUrl(iframes[i].src)) {" +
            "                 iframes[i].style.display = 'none';" +
            "                 continue;" +
            "            }" +
            "            if(window.globalfooviewobject.needBlockUrl(iframes[i].contentWindow.location.href)) {" +
            "                iframes[i].style.display = 'none';" +
            "                continue;" +
            "            }" +
            "        }catch(e) {}" +
            "    }" +
            "}";

    // -----------SELECT--------------
    String overrideSelectScript = "var fooviewglobalallselects = null;" +
            "var fooviewglobalalldates = null;" +
            "var fooviewglobalalldatetimes = null;" +
            "var fooviewglobalallmonth = null;" +
            "var fooviewglobalallweek = null;" +
            "function galnoNoOverrideOneDocumentSelect(doc) {" +
            "    var selects = doc.getElementsByTagName('select');" +
            "    for(var i=0; i<selects.length; i++) {" +
            "        selects[i].onclick = function(e) {" +
            "            e.preventDefault();" +
            "            var o = e.target;" +
            "            var values='';" +
            "            var texts='';" +
            "            for(var j=0; j<o.options.length; j++) {" +
            "                texts += o.options[j].text+'######';" +
            "                values += o.options[j].value+'######';" +
            "            }" +
            "            console.log('HTLM elem reqFocus');" +
            "            o.focus();" +
            "            window.globalfooviewobject.showSelectValues(o.fooviewdocindex, o.fooviewindex, texts, values);" +
            "        };" +
            "        selects[i].onmousedown = function(e) {e.preventDefault();};" +
            "        selects[i].fooviewindex = i;" +
            "        selects[i].fooviewdocindex = fooviewglobalallselects.length;" +
            "        selects[i].fooviewdocref = doc;" +
            "    };" +
            "    if(selects && selects.length > 0) {" +
            "        fooviewglobalallselects.push(selects);" +
            "    }" +
            "};" +
            "function galnoNoOverrideOneDocumentDate(doc) {" +
            "    var dates = doc.querySelectorAll('input[type=\"date\"]');" +
            "    for(var i=0; i<dates.length; i++) {" +
            "        dates[i].onclick = function(e) {" +
            "            e.preventDefault();" +
            "            var o = e.target;" +
            "            o.focus();" +
            "            window.globalfooviewobject.showSelectDate(o.fooviewdocindex, o.fooviewindex, o.value);" +
            "        };" +
            "        dates[i].onmousedown = function(e) {e.preventDefault();};" +
            "        dates[i].fooviewindex = i;" +
            "        dates[i].fooviewdocindex = fooviewglobalalldates.length;" +
            "        dates[i].fooviewdocref = doc;" +
            "    };" +
            "    if(dates && dates.length > 0) {" +
            "        fooviewglobalalldates.push(dates);" +
            "    }" +
            "    dates = doc.querySelectorAll('input[type=\"datetime-local\"]');" +
            "    for(var i=0; i<dates.length; i++) {" +
            "        dates[i].onclick = function(e) {" +
            "            e.preventDefault();" +
            "            var o = e.target;" +
            "            o.focus();" +
            "            window.globalfooviewobject.showSelectDateTime(o.fooviewdocindex, o.fooviewindex, o.value);" +
            "        };" +
            "        dates[i].onmousedown = function(e) {e.preventDefault();};" +
            "        dates[i].fooviewindex = i;" +
            "        dates[i].fooviewdocindex = fooviewglobalalldatetimes.length;" +
            "        dates[i].fooviewdocref = doc;" +
            "    };" +
            "    if(dates && dates.length > 0) {" +
            "        fooviewglobalalldatetimes.push(dates);" +
            "    }" +
            "    dates = doc.querySelectorAll('input[type=\"month\"]');" +
            "    for(var i=0; i<dates.length; i++) {" +
            "        dates[i].onclick = function(e) {" +
            "            e.preventDefault();" +
            "            var o = e.target;" +
            "            o.focus();" +
            "            window.globalfooviewobject.showSelectDateMonth(o.fooviewdocindex, o.fooviewindex, o.value);" +
            "        };" +
            "        dates[i].onmousedown = function(e) {e.preventDefault();};" +
            "        dates[i].fooviewindex = i;" +
            "        dates[i].fooviewdocindex = fooviewglobalallmonth.length;" +
            "        dates[i].fooviewdocref = doc;" +
            "    };" +
            "    if(dates && dates.length > 0) {" +
            "        fooviewglobalallmonth.push(dates);" +
            "    }" +
            "    dates = doc.querySelectorAll('input[type=\"week\"]');" +
            "    for(var i=0; i<dates.length; i++) {" +
            "        dates[i].onclick = function(e) {" +
            "            e.preventDefault();" +
            "            var o = e.target;" +
            "            o.focus();" +
            "            window.globalfooviewobject.showSelectDateWeek(o.fooviewdocindex, o.fooviewindex, o.value);" +
            "        };" +
            "        dates[i].onmousedown = function(e) {e.preventDefault();};" +
            "        dates[i].fooviewindex = i;" +
            "        dates[i].fooviewdocindex = fooviewglobalallweek.length;" +
            "        dates[i].fooviewdocref = doc;" +
            "    };" +
            "    if(dates && dates.length > 0) {" +
            "        fooviewglobalallweek.push(dates);" +
            "    }" +
            "};" +
            "function galnoNoOverrideSelect(forceZoom) {" +
            "    fooviewglobalallselects = new Array();" +
            "    fooviewglobalalldates = new Array();" +
            "    fooviewglobalalldatetimes = new Array();" +
            "    fooviewglobalallmonth = new Array();" +
            "    fooviewglobalallweek = new Array();" +
            "    galnoNoOverrideOneDocumentSelect(document);" +
            "    galnoNoOverrideOneDocumentDate(document);" +
            "    var iframes = document.getElementsByTagName('iframe');" +
            "    for(var i=0; i<iframes.length; i++) {" +
            "        try{galnoNoOverrideOneDocumentSelect(iframes[i].contentWindow.document);}catch(e){console.log(e);};" +
            "    }" +
            "    if(forceZoom) {" +
            "var metas = document.getElementsByTagName('meta');" +
            "for (var i=0; i<metas.length; i++) {" +
            "    if (metas[i].getAttribute('name') && metas[i].getAttribute('name')==='viewport') {" +
            "       var content=metas[i].getAttribute('content');" +
            "       var newcontent=content.replace('maximum-scale=1', 'maximum-scale=5').replace('user-scalable=no', 'user-scalable=yes').replace('user-scalable=0', 'user-scalable=yes');" +
            "       if(newcontent != content) {" +
            "            metas[i].setAttribute('content', newcontent);" +
            "            var body=document.getElementsByTagName('body').item(0);" +
            "            var divItem = document.createElement('div');" +
            "            body.prepend(divItem);" +
            "       }" +
            "       break;" +
            "   }" +
            "}" +
            "    }" +
            "};" +
            "function galnoNoInjectCss(win, css) {" +
            "    var parent = win.document.getElementsByTagName('head').item(0);" +
            "    if(parent.galnonoInjectCss) return;" +
            "    parent.galnonoInjectCss = true;" +
            "    var style = win.document.createElement('style');" +
            "    style.type = 'text/css';" +
            "    style.innerHTML = win.atob(css);" +
            "    parent.appendChild(style);" +
            "};" +
            "function galnoNoSetSelect(docidx, childIdx, optionValue) {" +
            "    var selectObjs = fooviewglobalallselects[docidx];" +
            "    var selectObj = selectObjs[childIdx];" +
            "    if(selectObj) {" +
            "        for(var j=0; j<selectObj.options.length; j++) {" +
            "            if(selectObj.options[j].text == optionValue) {" +
            "                selectObj.options[j].setAttribute('selected', 'true');" +
            "                selectObj.options.selectedIndex = j;" +
            "                var event = selectObj.fooviewdocref.createEvent('HTMLEvents');" +
            "                event.initEvent('change', true, true);" +
            "                selectObj.dispatchEvent(event);" +
            "                return;" +
            "            }" +
            "        };" +
            "   }" +
            "};" +
            "function galnoNoSetDate(docidx, childIdx, dateStr) {" +
            "    var selectObjs = fooviewglobalalldates[docidx];" +
            "    var selectObj = selectObjs[childIdx];" +
            "    if(selectObj) {" +
            "        selectObj.value=dateStr;" +
            "    }" +
            "};" +
            "function galnoNoSetDateTime(docidx, childIdx, dateStr) {" +
            "    var selectObjs = fooviewglobalalldatetimes[docidx];" +
            "    var selectObj = selectObjs[childIdx];" +
            "    if(selectObj) {" +
            "        selectObj.value=dateStr;" +
            "    }" +
            "};" +
            "function galnoNoSetDateMonth(docidx, childIdx, dateStr) {" +
            "    var selectObjs = fooviewglobalallmonth[docidx];" +
            "    var selectObj = selectObjs[childIdx];" +
            "    if(selectObj) {" +
            "        selectObj.value=dateStr;" +
            "    }" +
            "};" +
            "function galnoNoSetDateWeek(docidx, childIdx, dateStr) {" +
            "    var selectObjs = fooviewglobalallweek[docidx];" +
            "    var selectObj = selectObjs[childIdx];" +
            "    if(selectObj) {" +
            "        selectObj.value=dateStr;" +
            "    }" +
            "};" +
            "function galnoNoGetTranslateY(trans) {" +
            "    if(!trans) return 0;" +
            "    var len = 11;" +
            "    var childIdx = trans.indexOf('translate3d');" +
            "    if(childIdx < 0) {" +
            "        childIdx = trans.indexOf('translateY');" +
            "        len = 10;" +
            "    }" +
            "    if(childIdx < 0) {" +
            "        childIdx = trans.indexOf('translate');" +
            "        len = 9;" +
            "    }" +
            "    if(childIdx < 0) {" +
            "        childIdx = trans.indexOf('matrix3d');" +
            "        len = 8;" +
            "    }" +
            "    if(childIdx < 0) {" +
            "        childIdx = trans.indexOf('matrix');" +
            "        len = 6;" +
            "    }" +
            "    if(childIdx >= 0) {" +
            "        trans = trans.substring(childIdx+len);" +
            "        var leftBrace = trans.indexOf('(');" +
            "        var rightBrace = trans.indexOf(')');" +
            "        var numbersStr = trans.substring(leftBrace+1, rightBrace);" +
            "        var ns = numbersStr.split(',');" +
            "        if(ns.length == 1) {" +// translateY
            "            return parseInt(ns[0]);" +
            "        } else if(ns.length > 1 && ns.length<=3) {" + // translate / translate3d
            "            return parseInt(ns[1]);" +
            "        } else if(ns.length == 6) {" + // matrix
            "            return parseInt(ns[5]);" +
            "        } else if(ns.length == 16) {" +// matrix3d

            "        }" +
            "        return 0;" +
            "    }" +
            "    return 0;" +
            "};";

    //-------------------ScrollUp Check-------------------
    String scrollScript = "var fooviewglobalscrollelement=null;" +
            "var fooviewglobalscrolldoc=null;" +
            "var fooviewglobalscrollwindow=null;" +
            "function galnonoEnterVideoFullscreenMode() {" +
            "    var el = document.documentElement;" +
            "    var fullFunc = el.requestFullscreen || el.webkitRequestFullScreen || el.mozRequestFullScreen || el.msRequestFullscreen;" +
            "    if(!fullFunc) {" +
            "        return;" +
            "    }" +
            "    var videos = document.getElementsByTagName('video');" +
            "    if (videos && videos.length > 0) {" +
            "        fullFunc.call(videos[0]);" +
            "    } else if(fooviewglobalscrollelement && fooviewglobalscrollelement.tagName.toLowerCase() == 'video') {" +
            "        var el = fooviewglobalscrolldoc.documentElement;" +
            "        var fullFunc = el.requestFullscreen || el.webkitRequestFullScreen || el.mozRequestFullScreen || el.msRequestFullscreen;" +
            "        fullFunc.call(fooviewglobalscrollelement);" +
            "    }" +
            "};" +
            "function galnoNoCheckVideosInDoc(doc, x, y, xOri, yOri) {" +
            "    var videos = doc.getElementsByTagName('video');" +
            "    console.log('EEE video number:'+videos.length);" +
            "    if (videos && videos.length > 0) {" +
            "        if(videos[0].videoWidth > 0 && videos[0].videoHeight > 0) {" +
            "            var rect = videos[0].getBoundingClientRect();" +
            "            window.globalfooviewobject.setCurrentVideoInfo(videos[0].videoWidth, videos[0].videoHeight, "+
                    "              window.innerWidth, window.innerHeight, "+
            "              rect.left+xOri, rect.top+yOri, rect.right+xOri, rect.bottom+yOri);" +
            "        }" +
            "        console.log('EEE check position:'+x+','+y);" +
            "        for (var i = 0; i < videos.length; i++) {" +
            "            var rect = videos[i].getBoundingClientRect();" +
            "            console.log('EEE video rect: ('+rect.left+','+rect.top+')x('+rect.right+','+rect.bottom);" +
            "            if (rect.top <= y && rect.bottom >= y && rect.left <= x && rect.right >= x) {" +
            "                window.globalfooviewobject.canScrollHorizontal(1, 1);" +
            "                return true;" +
            "            }" +
            "        }" +
            "    }" +
            "    return false;" +
            "};" +
            "function galnoNoFindElement(x, y, w, h) {" +
            "    fooviewglobalscrolldoc = document; fooviewglobalscrollwindow=window;" +
            "    x *= (fooviewglobalscrollwindow.innerWidth / w);" +
            "    y *= (fooviewglobalscrollwindow.innerHeight / h);" +
            "    if(galnoNoCheckVideosInDoc(document,x,y,0,0)) {" +
            "        return;" +
            "    }" +
            "    fooviewglobalscrollelement = fooviewglobalscrolldoc.elementFromPoint(x,y);" +
            "    var iframes = document.getElementsByTagName('iframe');" +
            "    for(var i=0; i<iframes.length; i++) {" +
            "        try {" +
            "            var rect = iframes[i].getBoundingClientRect();" +
            "            if(rect.x <= x && x <= (rect.x + rect.width) && rect.y <= y && y <= (rect.y + rect.height)) {" +
            "                fooviewglobalscrollelement = iframes[i];" +
            "                fooviewglobalscrollelement.setAttribute('allowFullScreen', 'true');" +
            "                fooviewglobalscrollwindow = fooviewglobalscrollelement.contentWindow;" +
            "                fooviewglobalscrolldoc = fooviewglobalscrollelement.contentWindow.document; " +
            "                 x-=rect.left; y-=rect.top;" +
            "                fooviewglobalscrollelement = fooviewglobalscrolldoc.elementFromPoint(x,y);" +
            "                if(galnoNoCheckVideosInDoc(fooviewglobalscrolldoc,x,y,rect.left,rect.top)) {" +
            "                   return;" +
            "                }" +
            "                break;" +
            "            }" +
            "        }catch(e) {" +
            "        }" +
            "    }" +
            "    galnoNoCanScrollHorizontal2();" +
            "};" +
            "function galnoNoCanScrollUp() {" +
            "    var elem = fooviewglobalscrollelement;" +
            "    var elemIsBody = false;" +
            "    while(elem && !elemIsBody) {" +
            "        if(elem == fooviewglobalscrolldoc.body) { elemIsBody=true;};" +
            "        var elemStyle = fooviewglobalscrollwindow.getComputedStyle(elem,null);" +
            "        if(elem.scrollTop > 0 || (('hidden' == elem.style.overflow || 'hidden' == elemStyle.overflow) "+
                        "                                  && elem.scrollHeight > elem.offsetHeight)) {" +
            "             window.globalfooviewobject.canScrollUp(1); "+
            "             return;"+
            "        } else {" +
            "           var tr = elemStyle.getPropertyValue('-webkit-transform') ||" +
            "                       elemStyle.getPropertyValue('-moz-transform') ||" +
            "                       elemStyle.getPropertyValue('-ms-transform') ||" +
            "                       elemStyle.getPropertyValue('-o-transform') ||" +
            "                       elemStyle.getPropertyValue('transform');" +
            "           var transY = galnoNoGetTranslateY(tr);" +
            "           if(transY<0) {" +
            "               window.globalfooviewobject.canScrollUp(1);" +
            "               return;" +
            "           }" +
            "        }" +
            "        elem = elem.parentElement;" +
            "    };" +
            "    window.globalfooviewobject.canScrollUp(0);" +
            "};" +
            "function galnoNoCanScrollHorizontal2() {" +
                "        var elem = fooviewglobalscrollelement;" +
                "        var toLeft = 0; var toRight = 0; var childLeft = 0, childWidth = 0; var idx=1;" +
                "        while(elem && elem != fooviewglobalscrolldoc.body) {" +
                "            if(elem.tagName && elem.tagName.toLowerCase() == 'svg') {" +
                "                console.log('    EEE elem is svg');" +
                "                toLeft = toRight = 1;" +
                "            }" +
                "            if(elem.scrollLeft > 5) {" +
                "                toRight = 1;" +
                "            }" +
                "            var elemViewRect = elem.getBoundingClientRect();" +
                "            if(elemViewRect.left < -5) {" +
                "                toRight = 1;" +
                "            }" +
                "            if(elemViewRect.right-5 > (window.innerWidth || document.documentElement.clientWidth)) {" +
                "                toLeft = 1;" +
                "            }" +
                "            if((elem.scrollWidth-elem.scrollLeft-(elem.offsetWidth || elem.clientWidth)) > (elem.offsetWidth || elem.clientWidth)/10) {" +
                "                toLeft = 1;" +
                "            }" +
                "            if(toLeft == 1 && toRight == 1) {" +
                "                break;" +
                "            }" +
                "            var parentElem = elem.parentElement;" +
                "            if(parentElem) {" +
                "                var elemStyle = fooviewglobalscrollwindow.getComputedStyle(elem,null);" +
                "                var left = parseInt(elemStyle.left);" +
                "                var rect = parentElem.getBoundingClientRect();" +
                "                if(left < -5) { " +
                "                     toRight = 1; " +
                "                 }" +
                "                if((rect.right-rect.left - left)+5 < elem.scrollWidth) {" +
                "                    toLeft = 1;" +
                "                }" +
                "            }" +
                "            if(toLeft == 1 && toRight == 1) {" +
                "                break;" +
                "            }" +
                "            elem = parentElem;" +
                "            idx++;" +
                "        };" +
                "        console.log('EEE toLeft:'+toLeft+', toRight:'+toRight); " +
                "        window.globalfooviewobject.canScrollHorizontal(toLeft, toRight); " +
                "    };";

    /*************FIND TEXT***********************************/
    String findTextsScript = "function galnonoIsElementsInViewport(el) {" +
            "    if(el.offsetParent === null) {return false;}" +
            "    var rect = el.getBoundingClientRect();" +
            "    var ret = (" +
            "        rect.top >= 0 && rect.left >= 0 &&" +
            "        rect.top <= (window.innerHeight || document.documentElement.clientHeight) && /*or $(window).height() */" +
            "        rect.left <= (window.innerWidth || document.documentElement.clientWidth) /*or $(window).width() */" +
            "    ) || (rect.right > 0 && rect.bottom > 0 &&" +
                     "           rect.bottom <= (window.innerHeight || document.documentElement.clientHeight) &&" +
                     "           rect.right <= (window.innerWidth || document.documentElement.clientWidth));" +
            "     if(ret) {el.galnonoClientRect = rect;}" +
            "    return ret;" +
            "};" +
            "var fooviewglobalalltextareas = null;" +
            "function galnonoFindAllTexts(findEditText) {" +
            "    var treeWalker = document.createTreeWalker(" +
            "        document.body," +
            "        NodeFilter.SHOW_ELEMENT," +
            "        {" +
            "            acceptNode: function (node) {" +
            "                if (['SCRIPT','STYLE'].indexOf(node.tagName) >= 0) {" +
            "                    return NodeFilter.FILTER_REJECT;" +
            "                }" +
            "                if(galnonoIsElementsInViewport(node)) {" +
            "                    var isEditText = (node.type == 'textarea' || node.tagName=='INPUT');" +
            "                    var isImgNode = node.tagName=='IMG';" +
            "                    if(!isEditText && (findEditText || ((!node.innerText || node.innerText.length == 0) && !isImgNode))) {" +
            "                         return NodeFilter.FILTER_SKIP;" +
            "                    }" +
            "                    node.galnonoIsEditText = isEditText;" +
            "                    node.galnonoIsImgNode = isImgNode;" +
            "                    return NodeFilter.FILTER_ACCEPT;" +
            "                } else {" +
            "                    return NodeFilter.FILTER_SKIP;" +
            "                }" +
            "            }" +
            "        }," +
            "        false);" +
            "    window.globalfooviewobject.onGetRectText(1,window.innerWidth, window.innerHeight,0,0,'a',findEditText?1:0, 0);" +
            "    fooviewglobalalltextareas = new Array();" +
            "    while (treeWalker.nextNode()) {" +
            "        var rect = treeWalker.currentNode.galnonoClientRect;" +
            "        var isEditText = treeWalker.currentNode.galnonoIsEditText;" +
            "        var isImgNode = treeWalker.currentNode.galnonoIsImgNode;" +
            "        if(isEditText) { " +
            "             fooviewglobalalltextareas.push(treeWalker.currentNode);" +
            "        }" +
            "        window.globalfooviewobject.onGetRectText(0, rect.left, rect.top, rect.right, rect.bottom, " +
            "                        (isEditText ? treeWalker.currentNode.value : (isImgNode ? '' : treeWalker.currentNode.innerText)), " +
            "                        findEditText?1:0, isEditText?1:(isImgNode? 2 : 0));" +
            "    }" +
            "    window.globalfooviewobject.onGetRectText(2,0,0,0,0,'a',findEditText?1:0, 0);" +
            "};" +
            "function galnonoSetTextAreaContent(childIdx, text) {" +
            "    if(!fooviewglobalalltextareas) return;" +
            "    if(childIdx < 0 || childIdx >= fooviewglobalalltextareas.length) return;" +
            "    var node = fooviewglobalalltextareas[childIdx];" +
            "    var startPosition = node.selectionStart;" +
            "    var endPosition = node.selectionEnd > startPosition ? node.selectionEnd:startPosition;" +
            "    if(startPosition >= 0) {" +
            "        node.value = node.value.substring(0,startPosition)+text+node.value.substring(endPosition);" +
            "        node.setSelectionRange(startPosition+text.length, startPosition+text.length);" +
            "    } else {" +
            "        node.value += text;" +
            "    }" +
            "};" +
            "function galnonoGetProperty(selector, propName) {" +
            "    var retStr='';" +
            "    try {" +
            "        var isInnerText = !propName || propName === 'innerText';" +
            "        var elems = document.querySelectorAll(selector);" +
            "        elems.forEach(function(elem) {" +
            "            var needSeparator = !(retStr === undefined || retStr === null || (typeof retStr == 'string' && retStr.length == 0));"+
            "            var attribute = isInnerText ? elem.innerText : elem.attributes[propName].value;" +
            "            if(attribute) {" +
            "                if(!needSeparator) retStr = (''+attribute);" +
            "                else retStr += ('#-f#-o#-o#'+attribute);" +
            "            }" +
            "        });" +
            "    } catch(e) {}" +
            "    window.globalfooviewobject.onGetProperty('string_'+retStr);" +
            "};";

    //--------disallow exe copy command----------------
    String execCmdScript = "var galnonoOriginExeCmdFuncs = new Array();" +
            "function galnonoExecCmdFunc(cmd,b,c) {" +
            "    if(cmd == 'copy' || cmd == 'COPY') {" +
            "         if(window.globalfooviewobject.disableWriteClipboard()) { return false; }" +
            "    }" +
            "    var idx = this.galnonoOriginExeCmdIndex;" +
            "    return galnonoOriginExeCmdFuncs[idx].call(this,cmd,b,c);" +
            "};" +
            "function galnonoOverrideExecCmd() {" +
            "    if(galnonoOriginExeCmdFuncs.length > 0) return;" +
            "    var iframes = document.getElementsByTagName('iframe');" +
            "    for(var i=0; i<iframes.length; i++) {" +
            "        try{" +
            "            iframes[i].contentWindow.document['galnonoOriginExeCmdIndex'] = i;" +
            "            galnonoOriginExeCmdFuncs.push(iframes[i].contentWindow.document.execCommand);" +
            "            iframes[i].contentWindow.document.execCommand = galnonoExecCmdFunc;" +
            "        }catch(e){" +
            "        }" +
            "    }" +
            "    document['galnonoOriginExeCmdIndex'] = iframes.length;" +
            "    galnonoOriginExeCmdFuncs.push(document.execCommand);" +
            "    document.execCommand = galnonoExecCmdFunc;" +
            "};";

    //------------------JS interface----------------------
    class MyJS {
        /**
         * Updated from the page by canScrollUp. dispatchTouchEvent sets it to true on each touch
         * down and onPageStarted sets it to false; canScrollUpWeb returns it.
         */
        public boolean canChildScrollUp = false;
        /**
         * Set from the page by canScrollHorizontal and reset to false on touch down, up and
         * cancel; dispatchTouchEvent reads them for horizontal drags, and canScrollHorizontally
         * also reads them.
         */
        public boolean canChildScrollToLeft = false;
        public boolean canChildScrollToRight = false;
        /**
         * Set at state 1 of onGetRectText from the page's viewport size. Example: a WebView 1080
         * px wide with innerWidth 360 gives xScale 3, so a rect left of 100 maps to 300 plus
         * webLocation[0].
         */
        float xScale = 0, yScale = 0;

        @JavascriptInterface
        public void showSelectValues(String docIndex, String index, String optionText, String optionValue) {
            final String callbackId = docIndex;
            final String callbackIndex = index;
            final String[] strList = optionText.split("######");
            final String[] valueList = optionValue.split("######");

            handler.post(new Runnable() {
                @Override
                public void run() {
                    FVWebWidget.this.showSelectPicker(callbackId, callbackIndex, strList, valueList);
                }
            });
        }

        /**
         * The date, datetime, month and week variants each post their picker to handler; docIndex
         * is the position of the element list in the page's global array and index is the position
         * within that list.
         */
        @JavascriptInterface
        public void showSelectDate(String docIndex, String index, String value) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    FVWebWidget.this.showDatePicker(docIndex, index, value);
                }
            });
        }

        @JavascriptInterface
        public void showSelectDateTime(String docIndex, String index, String value) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    FVWebWidget.this.showDateTimePicker(docIndex, index, value);
                }
            });
        }

        @JavascriptInterface
        public void showSelectDateMonth(String docIndex, String index, String value) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    FVWebWidget.this.showMonthPicker(docIndex, index, value);
                }
            });
        }

        @JavascriptInterface
        public void showSelectDateWeek(String docIndex, String index, String value) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    FVWebWidget.this.showWeekPicker(docIndex, index, value);
                }
            });
        }

        /**
         * The page reports the first video's natural size, the viewport size and its rect in CSS
         * pixels; each coordinate is scaled to view pixels. Example: WebView height 1920,
         * innerHeight 640 gives yScale 3, so top 100 becomes 300. The rect counts as visible when
         * its bottom is below 0 and its top is above the view height. The local xScale and yScale
         * hide the MyJS fields of the same names.
         */
        @JavascriptInterface
        public void setCurrentVideoInfo(int videoWidth, int videoHeight, int webWidth, int webHeight,
                                        int left, int top, int right, int bottom) {
            FVWebWidget.this.videoWidth = videoWidth;
            FVWebWidget.this.videoHeight = videoHeight;
            float xScale = (FVWebWidget.this.webView.getWidth()*1.0f)/(float)webWidth;
            float yScale = (FVWebWidget.this.webView.getHeight()*1.0f)/(float)webHeight;
            FVWebWidget.this.webView.getLocationOnScreen(FVWebWidget.this.webLocation);
            FVWebWidget.this.videoRect.set((int) (left*xScale), (int) (top*yScale),(int) (right*xScale), (int) (bottom*yScale));
            if(videoRect.bottom > 0 && videoRect.top < FVWebWidget.this.webView.getHeight()) {
                videoRectVisible = true;
            } else {
                videoRectVisible = false;
            }
            LogUtil.logError("EEE", "currentVideoRect:"+videoRect.toString());
        }

        @JavascriptInterface
        public int needBlockUrl(String url) {
            try {
                return NativeUtils.needBlock(url.getBytes("UTF-8"), null, -1, UriUtils.isSameDomain(url, currentUrlKey)?1:0);
            }catch (Exception e) {return 0;}
        }

        @JavascriptInterface
        @RequiresApi(api = 24)
        public void saveBase64Data2File(String base64Str) {
            int textBeforeIdx = base64Str.indexOf(";base64,");
            if(textBeforeIdx > 0) {
                int dataIdx = textBeforeIdx + 8;
                byte[] bDs = Base64.decode(base64Str.substring(dataIdx), Base64.DEFAULT);
                if(webViewCallback != null) {
                    webViewCallback.onDataReceived(bDs);
                }
            }
        }

        @JavascriptInterface
        public void onGetSelectedText(String txt) {
            LogUtil.logError("EEE", "onGetSelectedText: "+txt);
            if(selectTextCallback != null) {
                selectTextCallback.onData(null, txt);
                selectTextCallback = null;
            }
        }

        @JavascriptInterface
        public void onGetProperty(String val) {
            LogUtil.logError("EEE", "get property: "+val);
            if(val != null && val.startsWith("string_")) {
                val = val.replaceAll("\\\\\"", "\"");
            }

            if(scriptCallback != null) {
                DataCallback callback = scriptCallback;
                scriptCallback = null;
                String[] valueList = null;
                String type = "";
                if (val != null) {
                    int txtIdx = val.indexOf("_");
                    if(txtIdx > 0) {
                        type = val.substring(0, txtIdx);
                        val = val.substring(txtIdx + 1);
                    }
                    valueList = val.split("#-f#-o#-o#");
                }
                callback.onData(type, valueList);
            }
        }

        @JavascriptInterface
        public void onGetBingTranslateFromTo(String fromLang, String toLang) {
            LogUtil.logError("FVWebWidget", "onGetBingTranslateFromTo from "+fromLang+", to "+toLang);
        }

        @JavascriptInterface
        public void onWindowError() {
            if(scriptCallback != null) {
                DataCallback callback = scriptCallback;
                scriptCallback = null;
                callback.onData(null, null);
            }
        }

        @JavascriptInterface
        public void onGetRectText(int state, int left, int top, int right, int bottom, String text, int findEditText, int showMask) {
            if(state == 1) {
                if(textRects == null) {
                    textRects = new ArrayList<>();
                    textEditRects = new ArrayList<>();
                    imageRects = new ArrayList<>();
                } else {
                    textRects.clear();
                    textEditRects.clear();
                    imageRects.clear();
                }
                FVWebWidget.this.webView.getLocationOnScreen(FVWebWidget.this.webLocation);
                // Scale factors from CSS pixels to view pixels; a viewport of 0 here would make
                // them infinite, because no check is made.
                xScale = FVWebWidget.this.webView.getWidth() * 1.0f / left;
                yScale = FVWebWidget.this.webView.getHeight() * 1.0f / top;
            } else if(state == 0) {
                LogUtil.logError("EEE", "get web text:" + text);
                if(!AndroidUtils.isEmpty(text)) {
                    char firstChar = text.charAt(0);
                    // A text made of one space, tab or newline is not added to the text list,
                    // though an editable element with such a value still goes to the edit list.
                    boolean isNewLine = (text.length() == 1) && (firstChar == ' ' || firstChar == '\t' || firstChar == '\n');
                    RectText rt = new RectText((int)(left*xScale) + webLocation[0], (int)(top*yScale) + webLocation[1],
                            (int)(right*xScale) + webLocation[0], (int)(bottom*yScale) + webLocation[1], text,
                            -1L, true);
                    if(!isNewLine) {
                        if(firstChar == '\n') {
                            // Only one leading newline is removed; the rect keeps its original
                            // bounds.
                            rt.setText(rt.getText().substring(1));
                        }
                        textRects.add(rt);
                    }
                    if(showMask == 1) {
                        textEditRects.add(rt);
                    }
                }else {
                    if(showMask == 1) {
                        textEditRects.add (new RectText((int)(left*xScale) + webLocation[0], (int)(top*yScale) + webLocation[1],
                                (int)(right*xScale) + webLocation[0], (int)(bottom*yScale) + webLocation[1], "",
                                -1L, true));
                    }else if(showMask == 2) {
                        imageRects.add( new RectText((int)(left*xScale) + webLocation[0], (int)(top*yScale) + webLocation[1],
                                (int)(right*xScale) + webLocation[0], (int)(bottom*yScale) + webLocation[1], "",
                                -1L, true));
                    }
                }
            } else if(state == 2) {
                // The end of the pass is handled on the work thread. In edit mode only the edit
                // list is delivered. Otherwise text rects are merged, because an element's
                // innerText repeats its children's text: a rect with identical bounds is dropped,
                // a rect inside an existing one is inserted before it or replaces it when the
                // texts are equal, and a rect containing an existing rect of equal text is
                // dropped.
                FooApp.workHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        LogUtil.logError("EEE", "get webText:" + textRects.size()+", webEditText:"+textEditRects.size());
                        if(findEditText != 0) {
                            Object[] results = new Object[2];
                            results[0] = textEditRects;
                            results[1] = null;
                            findTextsCallback.onData(null, results);
                        } else {
                            ArrayList<RectText> rects = new ArrayList<RectText>();
                            for (int i = 0; i < textRects.size(); i++) {
                                RectText textRt = textRects.get(i);
                                boolean addRect = true;
                                boolean replace = false;
                                int insertIdx = -1;
                                for (int j = 0; j < rects.size(); j++) {
                                    RectText rt = rects.get(j);
                                    if (rt.sameBounds(textRt)) {
                                        addRect = false;
                                        break;
                                    } else if (textRt.isInside(rt)) {
                                        // a contained rect goes before its container, replacing it when the text is equal
                                        insertIdx = j;
                                        replace = rt.getText().equals(textRt.getText());
                                        break;
                                    }
                                    else if (rt.isInside(textRt) && rt.getText().equals(textRt.getText())) {
                                        addRect = false;
                                        break;
                                    }
                                }
                                if (addRect) {
                                    if (insertIdx == -1)
                                        rects.add(textRt);
                                    else if(replace)
                                        rects.set(insertIdx, textRt);
                                    else
                                        rects.add(insertIdx, textRt);
                                }
                            }

                            // textRects is cleared after merging, but textEditRects is handed to
                            // the callback without being cleared; state 1 of the next pass clears
                            // it.
                            textRects.clear();

                            // Nested image rectangles are reduced by RectText.removeContained
                            // before delivery; results[0] holds the edit rects and results[1] the
                            // image boxes.
                            List boxes = RectText.removeContained(imageRects);
                            imageRects.clear();
                            Object[] results = new Object[2];
                            results[0] = textEditRects;
                            results[1] = boxes;

                            findTextsCallback.onData(rects, results);
                        }
                        }

                });
            }
        }

        @JavascriptInterface
        public void jQueryLoaded(int state) {
            FVWebWidget.this.jQueryState = state;
            if(FVWebWidget.this.jQueryCallback != null) {
                FVWebWidget.this.jQueryCallback.onData(null, state==1?Boolean.TRUE:Boolean.FALSE);
                FVWebWidget.this.jQueryCallback = null;
            }
        }

        @JavascriptInterface
        public void bodyReady(int bodyExist) {
            LogUtil.logError("EEE", "bodyReady: "+bodyExist);
            if(bodyExist == 1) {
                FVWebWidget.this.refreshDarkMode();
            }else if(FVWebWidget.this.loading) {
                FVWebWidget.this.checkBodyReady();
            }
        }

        @JavascriptInterface
        public void canScrollHorizontal(int toLeft, int toRight) {
            canChildScrollToLeft = toLeft == 1;
            canChildScrollToRight = toRight == 1;
        }

        @JavascriptInterface
        public void canScrollUp(int canUp) {
            canChildScrollUp = canUp == 1;
        }

        @JavascriptInterface
        public boolean disableWriteClipboard() {
            LogUtil.logError("EEE", "call disableWriteClipboard:" + writeClipboardBlocked);
            return writeClipboardBlocked;
        }

        @JavascriptInterface
        public void saveHtml(String html) {
            try {
                if(htmlCallback != null) {
                    htmlCallback.onData(null, html);
                    return;
                }
                File bookFile = new File("/sdcard/test.html");
                FileUtils.writeStringFile(bookFile, html);
            }catch (Exception e) {}
        }
    }

    /**
     * The download listener calls it when the download URL equals the page URL, and then
     * attributes the download to refUrl instead of the page.
     */
    ExitListener exitListener = null;

    /**
     * While the action bar is being touched, canScrollHorizontally reports false so that bar's
     * gesture keeps priority.
     */
    FVActionBarWidget actionBarWidget = null;


    /**
     * Credentials entered in the HTTP auth dialog and the page they were entered for; the Play
     * menu item puts them into a video URL on the same host.
     */
    String authUrl;
    String authUser;
    String authPassword;
    Context context = FooApp.context;


    /**
     * One-shot receivers: selectTextCallback is cleared after use, htmlCallback is kept after use.
     */
    private DataCallback selectTextCallback;
    DataCallback htmlCallback = null;
    /**
     * Used by clearWeb to close a fullscreen custom view while videoMode is on.
     */
    WebChromeClient.CustomViewCallback customViewCallback = null;
    // Kept by ChromeClient for the page's dialogs and its fullscreen custom view.
    boolean skipJsDialogs, blockGeolocation, oauthErrorHandled, showModeChanged, orientationChanged, needRestore, pendingRefresh;
    int savedOrientation = -1;
    Object savedViewState;
    String geoMessage;

    /** Google's sign-in refuses this WebView's user agent: retry the page once as the desktop one. */
    /** The error code of the page being loaded, 0 while none was reported. */
    int loadErrorCode = 0;

    /**
     * Nonzero only when onReceivedError reported the URL held in pendingUrl; onPageStarted resets
     * it to 0 for each new page.
     */
    public boolean isLoadFailed() {
        return loadErrorCode != 0;
    }

    /**
     * lastFinishedUrl is cleared at each loadUrlWithData and set on onPageFinished, so this is
     * false from a new request until its first finish.
     */
    public boolean hasLoadedPage() {
        return lastFinishedUrl != null;
    }

    /** Set up and not loading a page. */
    public boolean isReady() {
        // A widget that has never run init() is not ready, whatever loading says.
        return initialized && !loading;
    }

    /** The current URL ends with '/' (normalizing the URL may drop it). */
    public boolean hasTrailingSlash() {
        // When the WebView has no URL yet, getCurrentUrl falls back to loadingUrl or
        // lastFinishedUrl, whose trailing slash it does not strip.
        String url = webView != null ? webView.getUrl() : null;
        if (AndroidUtils.isEmpty(url)) {
            url = getCurrentUrl();
        }
        return url != null && url.endsWith("/");
    }

    /** For the log: the loading state. */
    public String getLoadInfo() {
        // Gathers the three fields that describe the current load into one line for logging.
        return "loading " + loading + ", loadingUrl " + loadingUrl + ", error " + loadErrorCode;
    }

    /**
     * Switches to the alternate agent at most once per load, because desktopUserAgent stays set
     * until loadUrlWithData clears it; setDesktopUserAgent also reloads the page.
     */
    void handleOAuthError() {
        oauthErrorHandled = true;
        if (!desktopUserAgent) {
            setDesktopUserAgent();
        }
    }

    /**
     * When true, handleUrl consumes intent: URLs that some app could handle without launching or
     * offering it.
     */
    public boolean intentBlocked = false;

    /**
     * Hides all three video overlay buttons. It runs directly on movement, page start and resize,
     * and is posted 2000 ms after a tap shows them; any Throwable is swallowed so an early call
     * cannot fail.
     */
    Runnable hideButtonsRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                AndroidUtils.setVisibilitySafe(fullscreenButton, View.GONE);
                AndroidUtils.setVisibilitySafe(floatButton, View.GONE);
                AndroidUtils.setVisibilitySafe(videoLockButton, View.GONE);
            }catch (Throwable th) {}
        }
    };

    /**
     * Static, shared by every widget: the first intercepted request with ad filtering on applies
     * the enabled rules. If that throws, started stays true and ready stays false, so requests are
     * not filtered for the rest of the process.
     */
    private static boolean adFilterInitStarted = false;
    private static boolean adFilterReady = false;
    /**
     * URL of the navigation in progress, set by handleOverride, onPageStarted and loadUrlWithData
     * (normalized) and cleared on finish. interceptRequest never blocks it, and onReceivedError
     * records an error only for it.
     */
    private String pendingUrl = null;

    /**
     * Receives the HitTestResult posted by longPressRunnable after requestFocusNodeHref has filled
     * the message data with "url" (the link) and "src" (the image). Link items are offered only
     * for an http link that differs from the image URL; image items only when the extra or src
     * names an image file. Any exception drops the menu.
     */
    private void initHandler() {
        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {

                try {
                    String url = ((WebView.HitTestResult) msg.obj).getExtra();
                    String destUrl = (String) msg.getData().get("url");
                    if (AndroidUtils.isEmpty(url)) {
                        url = (String) msg.getData().get("src");
                    }

                    // A URL that FileTypes does not recognize as an image is discarded, so no
                    // image items are offered for it.
                    if (!FileTypes.isImageFile(url)) {
                        url = null;
                    }

                    ArrayList<String> menuList = new ArrayList<String>();
                    if (destUrl != null && !destUrl.equalsIgnoreCase(url) && PathUtils2.isHttpUrl(destUrl)) {
                        menuList.add(ResourceUtil.getString(StringResources.menu_open_in_new_window));
                        menuList.add(ResourceUtil.getString(StringResources.webview_menu_open_link_background));
                        menuList.add(ResourceUtil.getString(StringResources.webview_menu_copy_link));
                        if (FileTypes.isVideoFile(destUrl)) {
                            menuList.add(ResourceUtil.getString(StringResources.action_play));
                        }
                    }

                    if (!AndroidUtils.isEmpty(url)) {
                        menuList.add(ResourceUtil.getString(StringResources.webview_menu_save_pic));
                        menuList.add(ResourceUtil.getString(StringResources.webview_menu_share_img));
                    }

                    FVWebWidget.this.showContextMenu(menuList, destUrl, url);
                } catch (Exception e) {
                }

            }
        };
    }

    /**
     * Inflates the bar if needed and records the intent even when no window is found; in that
     * case, or when the widget is not attached, nothing is shown and startAppShown stays false.
     * The title gains the app label only when exactly one app matches.
     */
    private void showStartAppConfirm(final Intent intent, List appList) {
        initStartAppView();
        String title = ResourceUtil.getString(StringResources.setting_web_open_app);
        if (appList.size() == 1) {
            title += ": " + ((AppCache.AppItem) (appList.get(0))).label;
        }
        startAppConfirmText.setText(title);
        pendingStartAppIntent = intent;
        FloatWindow window = FloatWindowManager.getWindowOf(this);
        if(window == null || !FooApp.WebWidgetHelper.isViewAttached(this))
            return;
        window.addContentView(startAppConfirmView, startAppConfirmParams);
        startAppShown = true;
    }

    /**
     * Menu actions are matched by their localized label, not by position, so each label must stay
     * distinct. Returns at once when both the link and the image URL are empty.
     */
    private void showContextMenu(List menuList, String url, String imageUrl) {
        if(AndroidUtils.isEmpty(url) && AndroidUtils.isEmpty(imageUrl)) {
            return;
        }
        final ChoiceDialog dialog = new ChoiceDialog(FooApp.context, FloatWindowManager.getUICreatorOf(this));
        dialog.setShowRadio(false);
        dialog.setSingleChoiceItems(menuList, -1, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog2, int which) {
                dialog.dismiss();
                String selected = (String) menuList.get(which);
                if (selected.equals(ResourceUtil.getString(StringResources.menu_open_in_new_window))) {
                    TypedMap args = new TypedMap();
                    args.putValue("url", url);
                    FooApp.WebWidgetHelper.openPlugin("web", args);
                } else if (selected.equals(ResourceUtil.getString(StringResources.webview_menu_copy_link))) {
                    ClipboardManager cm = (ClipboardManager) FooApp.context.getSystemService(Context.CLIPBOARD_SERVICE);
                    LogUtil.logError("EEE", "copy url:"+url);
                    cm.setPrimaryClip(ClipData.newPlainText("url", url));
                } else if (selected.equals(ResourceUtil.getString(StringResources.webview_menu_save_pic))) {
                    FooApp.WebWidgetHelper.createShortcut(imageUrl, null, true, "web", webView == null ? null : webView.getSettings().getUserAgentString(), webView == null ? null : webView.getUrl());
                } else if (selected.equals(ResourceUtil.getString(StringResources.webview_menu_share_img))) {
                    FooApp.WebWidgetHelper.putPreference(imageUrl, "image/*");
                } else if (selected.equals(ResourceUtil.getString(StringResources.webview_menu_open_link_background))) {
                    TypedMap args = new TypedMap();
                    args.putValue("url", url);
                    args.putValue("openBackground", Boolean.TRUE);
                    FooApp.WebWidgetHelper.openPlugin("web", args);
                } else if (selected.equals(ResourceUtil.getString(StringResources.action_play))) {
                    String finalUrl = url;
                    if (!AndroidUtils.isEmpty(authUser) && !AndroidUtils.isEmpty(authPassword)) {
                        if (UriUtils.isSameHost(authUrl, finalUrl)) {
                            if (finalUrl.startsWith("http://")) {
                                finalUrl = "http://" + authUser + ":" + authPassword + "@" + finalUrl.substring(7);
                            } else if (finalUrl.startsWith("https://")) {
                                finalUrl = "https://" + authUser + ":" + authPassword + "@" + finalUrl.substring(8);
                            }
                        }
                    }
                    Intent intent = AndroidUtils.createViewIntent(finalUrl, FileTypes.getMimeType(url));
                    FooApp.WebWidgetHelper.startShare(intent, true, ResourceUtil.getString(StringResources.menu_open_with), null, false, null, null);
                }
            }
        });
        dialog.show();
    }

    /**
     * Inflates the bar once and reuses it. Each call resets rememberStartApp to false, while the
     * checkbox image shows the page's stored rule: checked when the mode is 0, the mode that
     * handleUrl treats as launching without asking.
     */
    private void initStartAppView() {
        if(startAppConfirmView == null) {
            startAppConfirmView = (LinearLayout) ThemeLayoutInflater.from(context).inflate(R.layout.web_start_app_confirm, null);
            startAppConfirmParams = new LayoutParams(LayoutParams.MATCH_PARENT, ViewDimens.dpToPx(64));
            startAppConfirmText = (TextView) startAppConfirmView.findViewById(R.id.web_start_app_confirm_txt);
            startAppConfirmStart = (ImageView) startAppConfirmView.findViewById(R.id.web_start_app_confirm_start);
            startAppRemember = (ImageView) startAppConfirmView.findViewById(R.id.web_start_app_remember);
            startAppConfirmView.findViewById(R.id.check_container).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    rememberStartApp = !rememberStartApp;
                    startAppRemember.setImageResource(rememberStartApp ? R.drawable.checkbox_selected : R.drawable.checkbox_unselected);
                }
            });
            startAppConfirmStart.setColorFilter(Color.WHITE);
            startAppConfirmStart.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Start launches the pending intent once, clears it, and, when remember is
                    // checked, stores mode 0 for the page; mode 0 makes later matches launch
                    // without the bar.
                    FloatWindow window = FloatWindowManager.getWindowOf(startAppConfirmView);
                    if (window == null)
                        return;
                    window.recycle();
                    startAppShown = false;
                    if (pendingStartAppIntent != null) {
                        AndroidUtils.startActivitySafe(context, pendingStartAppIntent);
                        pendingStartAppIntent = null;
                    }
                    if (rememberStartApp) {
                        WebStartAppRule.addRule(webView.getUrl(), 0);
                    }

                    if (FooApp.autoHide) {
                        FooApp.WebWidgetHelper.setAnimated(true, true);
                    }
                }
            });
            startAppConfirmCancel = (ImageView) startAppConfirmView.findViewById(R.id.web_start_app_confirm_cancel);
            startAppConfirmCancel.setColorFilter(Color.WHITE);
            startAppConfirmCancel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel only removes the bar; with remember checked it stores mode 2 for the
                    // page, and handleUrl then neither launches nor offers apps there.
                    FloatWindow window = FloatWindowManager.getWindowOf(startAppConfirmView);
                    if (window == null)
                        return;
                    window.recycle();

                    if (rememberStartApp) {
                        WebStartAppRule.addRule(webView.getUrl(), 2);
                    }
                    startAppShown = false;
                }
            });
        }
        boolean remember = WebStartAppRule.getModeFor(webView.getUrl()) == 0;
        startAppRemember.setImageResource(remember ? R.drawable.checkbox_selected : R.drawable.checkbox_unselected);
        rememberStartApp = false;
    }

    /**
     * Parses "yyyy-mm-dd". Any parse failure leaves year at 0, and then today's date is used. The
     * chosen date is formatted back the same way, e.g. 2024, 3, 5 becomes "2024-03-05", and sent
     * to galnoNoSetDate. The indices pass through toJsIndex, and its NumberFormatException is
     * swallowed by the try.
     */
    private void showDatePicker(final String callbackDataIndex, final String callbackViewIndex,final String startDate) {
        AndroidUtils.hideSoftInput(webView);
        int year = 0, month = 0, day = 0;
        if(!AndroidUtils.isEmpty(startDate)) {
            try {
                String[] dates = startDate.split("-");
                year = Integer.parseInt(dates[0]);
                month = Integer.parseInt(dates[1]);
                day = Integer.parseInt(dates[2]);
            }catch (Exception e) {}
        }
        if(year == 0) {
            DateItem dateItem = new DateItem();
            year = dateItem.year;
            month = dateItem.month;
            day = dateItem.day;
        }
        DatePickerDialog picker = new DatePickerDialog(context, null,
                year, month, day, FloatWindowManager.getUICreatorOf(this));
        picker.setTitleVisibility(View.GONE);
        picker.setSmallBottomBtnStyle();
        picker.setDefaultNegativeButton();
        picker.setPositiveButton(StringResources.button_confirm, new OnClickListener() {
            @Override
            public void onClick(View v) {
                String date = String.format("%04d-%02d-%02d", picker.getYear(), picker.getMonth(), picker.getDay());
                picker.dismiss();

                try {
                webView.loadUrl("javascript:galnoNoSetDate("+toJsIndex(callbackDataIndex)+","+toJsIndex(callbackViewIndex)+",'"+date+"');");
                }catch (Exception e) {}
            }
        });
        picker.show();
    }

    /**
     * A month input has the form "yyyy-mm". Example "2024-07": year and month parse, dates[2] then
     * throws and the catch keeps day at 1. The result is written back as "%04d-%02d".
     */
    private void showMonthPicker(final String callbackDataIndex, final String callbackViewIndex,final String startDate) {
        AndroidUtils.hideSoftInput(webView);
        int year = 0, month = 0, day = 1;
        if(!AndroidUtils.isEmpty(startDate)) {
            try {
                String[] dates = startDate.split("-");
                year = Integer.parseInt(dates[0]);
                month = Integer.parseInt(dates[1]);
                day = Integer.parseInt(dates[2]);
            }catch (Exception e) {}
        }
        if(year == 0) {
            DateItem dateItem = new DateItem();
            year = dateItem.year;
            month = dateItem.month;
            day = dateItem.day;
        }
        DatePickerDialog picker = new DatePickerDialog(context, null,
                year, month, day, FloatWindowManager.getUICreatorOf(this));
        picker.setTitleVisibility(View.GONE);
        picker.setSmallBottomBtnStyle();
        picker.setDefaultNegativeButton();
        picker.setPositiveButton(StringResources.button_confirm, new OnClickListener() {
            @Override
            public void onClick(View v) {
                String date = String.format("%04d-%02d", picker.getYear(), picker.getMonth());
                picker.dismiss();
                try {
                webView.loadUrl("javascript:galnoNoSetDateMonth("+toJsIndex(callbackDataIndex)+","+toJsIndex(callbackViewIndex)+",'"+date+"');");
                }catch (Exception e) {}
            }
        });
        picker.show();
    }

    /**
     * Expects "yyyy-mm-ddThh:mm". Without a "T" after position 0, date and time stay null and the
     * current date and time are used. An hour of 0, a midnight value included, is also replaced by
     * the current time. A null value throws inside the outer try and no picker is shown.
     */
    private void showDateTimePicker(final String callbackDataIndex, final String callbackViewIndex,final String startDate) {
        AndroidUtils.hideSoftInput(webView);

        int year = 0, month = 0, day = 0, hour = 0, minute = 0;
        try {
            int idx = startDate.indexOf("T");
            String date = null;
            String time = null;
            if(idx > 0) {
                date = startDate.substring(0,idx);
                time = startDate.substring(idx+1);
            }

            if(!AndroidUtils.isEmpty(date)) {
                try {
                    String[] dates = date.split("-");
                    year = Integer.parseInt(dates[0]);
                    month = Integer.parseInt(dates[1]);
                    day = Integer.parseInt(dates[2]);
                } catch (Exception e) {
                }
            }

            if(!AndroidUtils.isEmpty(time)) {
                try {
                    String[] times = time.split(":");
                    hour = Integer.parseInt(times[0]);
                    minute = Integer.parseInt(times[1]);
                } catch (Exception e) {
                }
            }

            if (year == 0) {
                DateItem dateItem = new DateItem();
                year = dateItem.year;
                month = dateItem.month;
                day = dateItem.day;
            }
            if(hour == 0) {
                DateItem dateItem = new DateItem();
                hour = dateItem.hour;
                minute = dateItem.minute;
            }
            DateTimePickerDialog picker = new DateTimePickerDialog(context, null,
                    year, month, day, hour, minute, FloatWindowManager.getUICreatorOf(this));
            picker.setTitleVisibility(View.GONE);
            picker.setSmallBottomBtnStyle();
            picker.setDefaultNegativeButton();
            picker.setPositiveButton(StringResources.button_confirm, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    String dateStr = String.format("%04d-%02d-%02dT%02d:%02d", picker.getYear(), picker.getMonth(), picker.getDay(),
                            picker.getHour(), picker.getMinute());
                    picker.dismiss();

                    try {
                        webView.loadUrl("javascript:galnoNoSetDateTime(" + toJsIndex(callbackDataIndex) + "," + toJsIndex(callbackViewIndex) + ",'" + dateStr + "');");
                    }catch (Exception e) {}
                }
            });
            picker.show();
        }catch (Exception e) {}
    }

    /**
     * Accepts "2024-W05" or "2024-05": the week part loses its leading 'W', so both give year 2024
     * and week 5. The answer is written as "%04d-W%02d".
     */
    private void showWeekPicker(final String callbackDataIndex, final String callbackViewIndex,final String startDate) {
        AndroidUtils.hideSoftInput(webView);
        int year = 0, week = 1;
        if(!AndroidUtils.isEmpty(startDate)) {
            try {
                String[] dates = startDate.split("-");
                year = Integer.parseInt(dates[0]);
                if(dates[1].charAt(0) == 'W') {
                    week = Integer.parseInt(dates[1].substring(1));
                }else {
                    week = Integer.parseInt(dates[1]);
                }

            }catch (Exception e) {}
        }
        if(year == 0) {
            DateItem dateItem = new DateItem();
            year = dateItem.year;
            week = dateItem.week;
        }

        WeekPickerDialog picker = new WeekPickerDialog(context,null, year, week, FloatWindowManager.getUICreatorOf(this));
        picker.setTitleVisibility(View.GONE);
        picker.setSmallBottomBtnStyle();
        picker.setDefaultNegativeButton();
        picker.setPositiveButton(StringResources.button_confirm, new OnClickListener() {
            @Override
            public void onClick(View v) {
                String date = String.format("%04d-W%02d", picker.getYear(), picker.getWeek());
                picker.dismiss();
                try {
                webView.loadUrl("javascript:galnoNoSetDateWeek("+toJsIndex(callbackDataIndex)+","+toJsIndex(callbackViewIndex)+",'"+date+"');");
                }catch (Exception e) {}
            }
        });
        picker.show();
    }

    /**
     * Clears the field only when the dialog was showing; the dismiss listener also clears it.
     */
    private void dismissChoiceDialog() {
        if(choiceDialog != null && choiceDialog.isShown()) {
            choiceDialog.dismiss();
            choiceDialog = null;
        }
    }

    /**
     * At most one select dialog exists. While one is open, later select taps only reshow it with
     * its original options; the dismiss listener sets this back to null.
     */
    private ChoiceDialog choiceDialog = null;
    private void showSelectPicker(final String callbackDataIndex, final String callbackViewIndex,
                                  final String[] strList, final String[] valueList) {
        AndroidUtils.hideSoftInput(webView);
        if(choiceDialog == null) {
            final List<String> items = Arrays.asList(strList);
            // Values are passed to webWidgetHandler only when there are as many values as texts;
            // otherwise values is null and the handler is not told.
            final List<String> values
                    = items.size() == Arrays.asList(valueList).size() ? Arrays.asList(valueList) : null;
            choiceDialog = new ChoiceDialog(context, FloatWindowManager.getUICreatorOf(this));
            choiceDialog.setShowRadio(false);
            choiceDialog.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismissChoiceDialog();

                    if(FVWebWidget.this.webWidgetHandler != null && values != null) {
                        FVWebWidget.this.webWidgetHandler.onSetup(callbackViewIndex, lastFinishedUrl, loadingUrl, values.get(which));
                    }

                    // The page matches the choice by option text (galnoNoSetSelect compares
                    // .text), so two options with the same text select the first.
                    setSelectValue(callbackDataIndex, callbackViewIndex, items.get(which));
                }
            });
            choiceDialog.setDismissListener(new DismissListener2() {
                @Override
                public void onDismiss() {
                    choiceDialog = null;
                }
            });
        }

        // Shown on a later turn of the handler; a dialog already showing is left alone.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(!choiceDialog.isShown()) {
                    choiceDialog.show();
                }
            }
        });

    }



    /**
     * Tries the finished page's URL first and the loading URL second, returning null when neither
     * matches an engine.
     */
    private TranslateEngine getTranslateEngine() {
        TranslateEngine engine = SearchManager.getInstance().findTranslateEngine(lastFinishedUrl);
        if(engine == null) {
            engine = SearchManager.getInstance().findTranslateEngine(loadingUrl);
        }
        return engine;
    }


    /**
     * Wraps jsStr as the body of a function with parameters arg1..argN and calls it at once,
     * pasting each paramList entry as JavaScript source, so string arguments must already be
     * quoted. Example: jsStr "return arg1+arg2" with ["1","2"] builds "var galnonoInjectJSReturn =
     * function(arg1,arg2){return arg1+arg2}(1,2);". The page then reports "number_3", and the
     * callback receives "number" and ["3"].
     */
    public void injectJs(String jsStr, List paramList, DataCallback callback) {
        try {
            StringBuilder retStr = new StringBuilder();
            retStr.append("var galnonoInjectJSReturn = ");
            retStr.append("function(");
            if(paramList != null && paramList.size() > 0) {
                for(int i=0; i<paramList.size(); i++) {
                    if(i!=0) {
                        retStr.append(",");
                    }
                    retStr.append("arg"+(i+1));
                }
            }
            retStr.append("){");
            retStr.append(jsStr);
            retStr.append("}(");
            if(paramList != null && paramList.size() > 0) {
                for(int i=0; i<paramList.size(); i++) {
                    if(i!=0) {
                        retStr.append(",");
                    }
                    retStr.append((String)paramList.get(i));
                }
            }

            retStr.append(");");
            retStr.append("window.globalfooviewobject.onGetProperty((typeof galnonoInjectJSReturn !== 'undefined' && galnonoInjectJSReturn !== null)?((typeof galnonoInjectJSReturn)+'_'+JSON.stringify(galnonoInjectJSReturn)):'');");
            final String paramStr = retStr.toString();

            // The callback is stored on the handler thread right before the scripts run, and
            // window.onerror is installed first so an uncaught error also completes the call. A
            // caught error resets the result to null and reports "", which the callback sees as
            // type "" with [""].
            handler.post(new Runnable() {
                @Override
                public void run() {
                    FVWebWidget.this.scriptCallback = callback;
                    try {
                        FVWebWidget.this.webView.loadUrl("javascript: window.onerror=function(e) {window.globalfooviewobject.onWindowError();}");
                        String jsStr = "javascript: try{"+
                                paramStr
                                +"}catch(e){console.log(e);"+
                                "galnonoInjectJSReturn=null;"+
                                "window.globalfooviewobject.onGetProperty((typeof galnonoInjectJSReturn !== 'undefined' && galnonoInjectJSReturn !== null)?((typeof galnonoInjectJSReturn)+'_'+JSON.stringify(galnonoInjectJSReturn)):'');}"+
                                ";";
                        LogUtil.logError("EEE", "injectJs:" + jsStr);
                        FVWebWidget.this.webView.loadUrl(jsStr);
                    } catch (Exception e) {
                        if(callback != null) {
                            callback.onData(null, null);
                        }
                        LogUtil.logErrorThrowable("EEE", "inject js exception", e);
                    }
                }
            });

        }catch (Exception e) {
            callback.onData(null, null);
        }
    }

    /**
     * A rule matching the URL selects a stored agent; with no rule the widget's current agent is
     * restored, so per-site agents do not carry over to other sites. Runs on each page start and
     * each load request.
     */
    private void updateUserAgent(String url) {
        int newMode = WebUaRule.matchMode(url);
        if(newMode > 0 ) {
            webView.getSettings().setUserAgentString(UserAgentStore.getAgent(newMode));
        } else {
            webView.getSettings().setUserAgentString(currentUserAgent);
        }
    }

    /**
     * Applies only on API 16 or on devices whose name starts with "vsun": a URL whose query
     * contains ';' is refused with a toast. A URL that fails to parse is allowed.
     */
    private boolean isUrlAllowed(String url) {
        if (AndroidVersion.getSdkInt() == Build.VERSION_CODES.JELLY_BEAN || AndroidVersion.device().toLowerCase().startsWith("vsun")) {
            try {
                URI uri = new URI(url);
                String query = uri.getQuery();
                if (query != null && query.contains(";")) {
                    ToastUtils.show(StringResources.url_invalid, Toast.LENGTH_SHORT);
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * The page function requests fullscreen on the first video of the top document or, when there
     * is none, on the video element last found under the finger inside a frame; it does nothing
     * when the browser offers no fullscreen call.
     */
    private void enterVideoFullscreen() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                FVWebWidget.this.webView.loadUrl("javascript:galnonoEnterVideoFullscreenMode();");
            }
        });
    }

    /**
     * Makes the password handlers installed by hackInputOnScript return early, so pages keep their
     * normal input once the option is off.
     */
    String hackInputOffScript = "var disableHackInput = true;";

    // replaces clicks on password inputs with a prompt dialog
    String hackInputOnScript = "var disableHackInput = false; \n"+
                    "var inputs = document.getElementsByTagName('input'); \n"+
                    "for(var i=0; i<inputs.length; i++) { \n"+
                        "\tvar input = inputs[i];\n"+
                        "\tif(input.getAttribute(\"type\") == \"password\"){\n"+
                        "\t\tinput.onmousedown = function(e) {\n"+
                        "\t\t\tif(disableHackInput) { return;} \n"+
                        "\t\t\te.preventDefault();\n"+
                        "\t\t};\n"+
                        "\t\tinput.onclick=function(e){\n"+
                        "\t\t\tif(disableHackInput) { return;} \n"+
                        "\t\t\te.preventDefault();\n" +
            "\t\t\tvar elem = e.target;\n" +
            "var focusEvent = document.createEvent('Event');\n" +
            "focusEvent.initEvent('focus', true, true);\n" +
            "elem.dispatchEvent(focusEvent);\n" +
                        "\t\t\tvar pwd = window.prompt(elem.getAttribute(\"placeholder\"),\"miuisecurekeyboard\");\n" +
            "\t\t\telem.value = '';\n" +
            "var inputEvent = document.createEvent('Event');\n" +
            "inputEvent.initEvent('input', true, true);\n" +
            "elem.dispatchEvent(inputEvent);\n" +
            "var keyupEvent = document.createEvent('Event');\n" +
            "keyupEvent.initEvent('keyup', true, true);\n" +
            "elem.dispatchEvent(keyupEvent);\n" +
            "try{\n"+
            "   elem.focus();\n"+
            "   document.execCommand('insertText', false, pwd); +\n"+
            "   elem.blur();\n"+
            "}catch(e){}\n"+
                        "\t\t};\n"+
                        "\t}\n"+
                    "}";

    /**
     * Defines the hide functions only when the page lacks them, then checks every iframe against
     * the ad matcher through the bridge.
     */
    private void hideUrlElements() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:if(typeof galnonoHideUrlElement != 'function'){"+
                        hideUrlScript+
                "};checkUrlElementForHide();");
            }
        });
    }

    /**
     * The blocked URL arrives base64-encoded, whose alphabet contains no quotes, so it cannot end
     * the single-quoted JavaScript literal early; the page decodes it with atob.
     */
    private void hideUrlElement(String encodedUrl) {
        final String encodedUrlF = encodedUrl;
        handler.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:if(typeof galnonoHideUrlElement != 'function'){"+
                        hideUrlScript+
                        "};galnonoHideUrlElement('"+encodedUrlF+"');");
            }
        });
    }



    /**
     * Runs after every non-blank page finish and on every touch down. The typeof guard defines the
     * helper functions once per document; the calls after it run every time, so the select, date
     * and execCommand handlers reach elements added since the last run.
     */
    private void injectJsFunctions() {
        LogUtil.logError("EEE", "inject JS functions");
        boolean isForceZoom = forceZoomEnabled;
        // Forced zooming is skipped for one specific host.
        if(isForceZoom && webView.getUrl()!=null && webView.getUrl().contains("www.moe.gov.cn")) {
            isForceZoom = false;
        }
        String darkScript = NightModeHelper.isNightModeOn() ?
                "galnonoGlobalDarkMode.enableDarkMode(true);" :
                "galnonoGlobalDarkMode.enableDarkMode(false);";

        // With native dark mode the per-page dark call is left out; darkModeScript is empty in
        // that case too.
        if(darkModeFeature) darkScript = "";

        // galnoNoOverrideSelect rebuilds the global element lists on each call, so each element's
        // fooviewdocindex (its list's position) and fooviewindex (its position in the list) match
        // what the pickers send back. Iframes get only select handling. With force zoom, a
        // viewport meta is rewritten (maximum-scale=1 to 5, user-scalable no or 0 to yes), and an
        // empty div is prepended to body when the content changed. galnonoOverrideExecCmd wraps
        // execCommand once per page. onbeforeunload is cleared so leaving a page cannot be held
        // up.
        webView.loadUrl("javascript:if(typeof galnoNoOverrideSelect != 'function'){"+
                        overrideSelectScript+
                        scrollScript+
                        findTextsScript+
                        execCmdScript+
                        darkModeScript+
                        darkScript+
                        "};galnoNoOverrideSelect("+(isForceZoom?1:0)+");"+
                        "galnonoOverrideExecCmd();"+
                        "window.onbeforeunload=null;"+

                        (DeviceUtils.isHuaweiOrNewMiui()&&!AppSettings2.getInstance().getBoolean("webUseSecurityKeyboard", false) ? hackInputOnScript : hackInputOffScript)
        );
    }

    /**
     * Any failure is ignored; the next getCachedIcon then simply finds no file.
     */
    public static void clearIconCache() {
        try {
            FileItem2.create(iconCacheDir).deleteQuietly();
        } catch (Exception e) {
        }
    }

    /**
     * Looks up "<iconCacheDir>/<host.hashCode()>.png". Any exception, a null host included,
     * returns null, as does a missing file.
     */
    public static Bitmap getCachedIcon(String url) {
        try {
            String key = PathUtils2.getHost(url);
            File iconFile = new File(iconCacheDir + "/" + key.hashCode()+".png");
            if (!iconFile.exists())
                return null;

            return BitmapFactory.decodeFile(iconCacheDir + "/" + key.hashCode()+".png");

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Maps the primary SSL error to a localized message; codes without their own text get the
     * generic invalid-certificate message.
     */
    private String sslErrorText(int errorCode) {
        if(errorCode == SslError.SSL_NOTYETVALID) {
            return context.getString(StringResources.web_ssl_not_yet_valid);
        } else if(errorCode == SslError.SSL_EXPIRED) {
            return context.getString(StringResources.web_ssl_expired);
        }else if(errorCode == SslError.SSL_IDMISMATCH) {
            return context.getString(StringResources.web_ssl_id_mismatch);
        }else if(errorCode == SslError.SSL_UNTRUSTED) {
            return context.getString(StringResources.web_ssl_untrusted);
        }else if(errorCode == SslError.SSL_DATE_INVALID) {
            return context.getString(StringResources.web_ssl_date_invalid);
        } else {
            return context.getString(StringResources.web_ssl_invalid);
        }
    }


    /**
     * Returns true when the URL is consumed here and must not load in the WebView. A null URL and
     * one fixed lens URL are consumed silently. For intent: URLs the fragment
     * ("Intent;scheme=...;package=...;end") is split on ';' and each part is cut after a fixed
     * prefix length: scheme 7, action 7, category 9, package 8, browser fallback 23, extras 23,
     * launch flags 12.
     */
    private boolean handleUrl(String url) {
        String telNumber = url;
        if(url == null) return true;
        if(url.equalsIgnoreCase("https://lens.google.com/")) {
            return true;
        }
        LogUtil.logError("EEE", "handle url:" + url);
        Uri uri = Uri.parse(url);
        String protocol = uri.getScheme();
        if ("intent".equalsIgnoreCase(protocol)) {
            Intent intent = new BroadcastIntent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            String fragment = uri.getFragment();
            String schemePrefix = "";
            String browserFallbackUrl = "";
            String pkg = "";
            String[] params;
            if (fragment != null && (params = fragment.split(";")) != null) {
                for (String parm : params) {
                    if (parm == null)
                        continue;
                    if (parm.contains("scheme=")) {
                        schemePrefix = parm.substring(7) + "://";
                    }
                    if (parm.contains("action=")) {
                        intent.setAction(parm.substring(7));
                    }
                    if (parm.contains("category=")) {
                        intent.addCategory(parm.substring(9));
                    }
                    if (parm.contains("package=")) {
                        pkg = parm.substring(8);
                    }
                    if (parm.contains("S.browser_fallback_url=")) {
                        browserFallbackUrl = parm.substring(23);
                    }
                    if (parm.startsWith("S.android.intent.extra.")) {
                        String extraStr = parm.substring(23);
                        int idx = extraStr.indexOf("=");
                        if (idx > 0) {
                            String extraKey = extraStr.substring(0, idx);
                            String extraValue = extraStr.substring(idx + 1);
                            LogUtil.logError("EEE", "set extra " + extraKey + ": " + extraValue);
                            intent.putExtra(extraKey, extraValue);
                        }
                    }
                    if (parm.startsWith("launchFlags=")) {
                        String flagStr = parm.substring(12);
                        try {
                            // launchFlags is parsed as hex without a "0x", e.g. "10000000" gives
                            // FLAG_ACTIVITY_NEW_TASK, and the URI-grant flags are masked out so
                            // the page cannot grant URI access. Invalid hex is ignored.
                            intent.setFlags(Integer.parseInt(flagStr, 16) & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                                    | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
                        }catch (Exception e) {}
                    }

                }
            }

            if(AndroidUtils.isNotBlank(schemePrefix)) {
                if (uri.getQuery() != null && uri.getQuery().startsWith("link=https://play.google.com/store/apps/details?id=")) {
                    try {
                        String marketPackage = uri.getQuery().substring("link=https://play.google.com/store/apps/details?id=".length());
                        int endIdx = marketPackage.indexOf("&");
                        if (endIdx > 0) {
                            marketPackage = marketPackage.substring(0, endIdx);
                        }
                        if (!AndroidUtils.isEmpty(marketPackage)) {
                            String marketUrl = "market://details?id=" + marketPackage;
                            Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                            marketIntent.setData(Uri.parse(marketUrl));
                            if (AppCache.queryIntent(context, marketIntent, 0).size() > 0) {
                                AndroidUtils.startActivitySafe(context, marketIntent);
                                exitIfNeeded();
                                return true;
                            }
                        }
                    } catch (Exception e) {
                    }
                }
                String dataUri;
                if(AndroidUtils.isEmpty(uri.getQuery())) {
                    dataUri = schemePrefix + uri.getAuthority() + uri.getPath();
                }else {
                    dataUri = schemePrefix + uri.getAuthority() + uri.getPath()+ "?" + uri.getQuery();
                }
                LogUtil.logError("EEE", "set intent dataUri:" + dataUri);
                intent.setData(Uri.parse(dataUri));
            }
            // When several apps match and the named package is installed, the intent is pinned to
            // that package's activity and the list shrinks to it, so the confirm bar names that
            // app alone.
            List<AppCache.AppItem> list = AppCache.queryIntent(context, intent, 0);

            if(list.size() > 1 && !AndroidUtils.isEmpty(pkg) && AppCache.hasPackage(pkg)) {
                for (int i = 0; i < list.size(); i++) {
                    AppCache.AppItem item = list.get(i);
                    if (item.packageName.equalsIgnoreCase(pkg)) {
                        LogUtil.logError("EEE", "set intent compent:" + item.activityName);
                        intent.setComponent(new ComponentName(item.packageName, item.activityName));
                        intent.setPackage(pkg);
                        list.clear();
                        list.add(item);
                        break;
                    }
                }
            }

            // Mode 0 launches at once unless restoreOpen is set, mode 1 shows the confirm bar,
            // other modes neither launch nor offer. Thumbnail mode never launches. When nothing is
            // launched or offered, a browser fallback URL is loaded; intent: URLs are consumed in
            // every case.
            int startAppMode = WebStartAppRule.getModeFor(webView.getUrl());
            boolean showStartApp = (startAppMode == 1 || startAppMode==0) && !inThumbnailMode;
            if(list.size() > 0 && showStartApp) {
                LogUtil.logError("EEE", "start intent for uri:" + intent.getDataString());
                if(intentBlocked) {
                    return true;
                }

                if(startAppMode == 0 && !restoreOpen) {
                    AndroidUtils.startActivitySafe(context, intent);
                    exitIfNeeded();
                }else {
                    showStartAppConfirm(intent, list);
                }

            } else if(!AndroidUtils.isBlank(browserFallbackUrl)) {
                LogUtil.logError("FVWebWidget", "direct ot  fallback url " + browserFallbackUrl);
                webView.loadUrl(browserFallbackUrl);
            }
            return true;
        }else if("tel".equalsIgnoreCase(protocol) || "wtai".equalsIgnoreCase(protocol)) {
            if(!"tel".equalsIgnoreCase(protocol)) {
                telNumber = null;
                if(url.startsWith("wtai://wp/mc") || url.startsWith("WTAI://WP/MC")) {
                    String[] strs = url.split(";");
                    if(strs != null && strs.length > 1 && AndroidUtils.isNotBlank(strs[1])) {
                        telNumber = "tel:"+strs[1];
                    }
                }
            }
            if(AndroidUtils.isNotBlank(telNumber)) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(telNumber));
                if (AppCache.queryIntent(context, intent, 0).size() > 0) {
                    AndroidUtils.startActivitySafe(context, intent);
                    exitIfNeeded();
                    return true;
                }
            }
        }else if("market".equalsIgnoreCase(protocol)){
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);
            List<AppCache.AppItem> apps = AppCache.queryIntent(context,intent,0);
            int mode = WebStartAppRule.getModeFor(webView.getUrl());
            boolean noBlock = (mode == 1 || mode==0) && !inThumbnailMode;
            if(apps.size()>0 && noBlock) {
                if(mode == 0 && !restoreOpen) {
                    AndroidUtils.startActivitySafe(context, intent);
                    exitIfNeeded();
                }else {
                    showStartAppConfirm(intent, apps);
                }
            }
            return true;
        } else if (!protocol.startsWith("http")) {
            if(protocol.equalsIgnoreCase("ftp")) {
                FooApp.workHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String downloadUrl = url;
                            final FileItem2 checkFile = FileItem2.create(downloadUrl);
                            if(checkFile != null) {
                                if(!checkFile.loadFromCache()) {
                                    ToastUtils.show(StringResources.file_no_exist, Toast.LENGTH_LONG);
                                }else {
                                    FooApp.mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if(checkFile.isDirectory2()) {
                                                FooApp.WebWidgetHelper.openPlugin(downloadUrl, null);
                                            } else {
                                                if(webViewCallback != null) {
                                                    webViewCallback.onDownloadStart(downloadUrl,null, null,null, checkFile.getSize(), null);
                                                }
                                            }
                                        }
                                    });
                                }
                            }
                        }catch (Exception e) {
                        }
                    }
                });
                return true;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            List<AppCache.AppItem> list = AppCache.queryIntent(context, intent, 0);
            LogUtil.logError("EEE", "app number:"+list.size()+" for uri:"+uri);
            int mode = WebStartAppRule.getModeFor(webView.getUrl());
            boolean noBlock = (mode == 1 || mode==0) && !inThumbnailMode;
            if(list.size() > 0 && noBlock) {
                if(mode == 0 && !restoreOpen) {
                    AndroidUtils.startActivitySafe(context, intent);
                    exitIfNeeded();
                }else {
                    showStartAppConfirm(intent, list);
                }
            }
            return true;

        }

        return false;
    }

    /**
     * Only when the helper reports a selection is the main UI animated away after an app launch.
     */
    private void exitIfNeeded() {
        if (FooApp.WebWidgetHelper.hasSelection()) {
            FooApp.WebWidgetHelper.setAnimated(true, true);
        }
    }

    /**
     * Set by pauseWeb when a refreshable window in video mode was kept awake, so resumeWeb
     * restores the main UI or window afterwards.
     */
    boolean restoreOnResume = false;
    Runnable pauseRunnable = null;
    /**
     * In video mode, closes the drawer when the window is pinned and the helper is showing, or
     * when the window is minimized; mainIconHideOption 1 ensures closeDrawer runs once until
     * something resets it. It always ends by hiding the overlay buttons.
     */
    Runnable resumeRunnable = new Runnable() {
        @Override
        public void run() {
            if(videoMode) {
                FloatWindow window = FloatWindowManager.getWindowOf(FVWebWidget.this);
                if(window == null) {
                    return;
                }
                window.setAdjustSizeIconVisibility(false);
                if (window.isPinned()) {
                    if(FooApp.WebWidgetHelper.isShowing()) {
                        if(mainIconHideOption != 1) {
                            mainIconHideOption = 1;
                            FooApp.WebWidgetHelper.closeDrawer();
                        }
                    }
                } else if(window.isMinimized()){
                    if(mainIconHideOption != 1) {
                        mainIconHideOption = 1;
                        FooApp.WebWidgetHelper.closeDrawer();
                    }
                }
            }
            hideButtonsRunnable.run();
        }
    };
    /**
     * While a page is loading, onPause is deferred: the runnable checks every 2000 ms and pauses
     * only once loading has ended, so a load in progress completes first. A second pause during
     * the wait does not schedule another check. In video mode a refreshable window keeps the
     * screen on and marks restoreOnResume.
     */
    public void pauseWeb() {
        try {
            dismissChoiceDialog();
            if(loading) {
                if(pauseRunnable == null) {
                pauseRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if(loading) {
                            handler.postDelayed(this, 2000);
                        } else {
                            if(!paused) {
                                webView.onPause();
                                paused = true;
                            }
                        }
                    }
                };
                handler.postDelayed(pauseRunnable, 2000);
                }
            } else if(!paused) {
                webView.onPause();
                paused = true;
            }

            if(videoMode) {
                FloatWindow window = FloatWindowManager.getWindowOf(this);
                if(window != null && window.isRefreshable()) {
                    if (window.isPinned()) {
                        FooApp.WebWidgetHelper.setKeepScreenOn(true);
                    } else {
                        window.setKeepScreenOn(true);
                    }
                    restoreOnResume = true;
                }
            }
        }catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Undoes the cache-only mode that goBack sets when "backNotRefreshWeb" is on; privacy mode
     * returns to no-cache instead of the default mode.
     */
    void clearCacheMode() {
        if(webView.getSettings().getCacheMode() == WebSettings.LOAD_CACHE_ONLY) {
            webView.getSettings().setCacheMode(privacyMode? WebSettings.LOAD_NO_CACHE:WebSettings.LOAD_DEFAULT);
        }
    }

    /**
     * Cancels a deferred pause first, so a pause that was still waiting for the load never happens
     * after the resume.
     */
    public void resumeWeb() {
        try {
        if(pauseRunnable != null) {
            this.handler.removeCallbacks(pauseRunnable);
            pauseRunnable = null;
        }
        if(paused) {
            paused = false;
            webView.onResume();
        }

        if(restoreOnResume) {
            restoreOnResume = false;

            FloatWindow window = FloatWindowManager.getWindowOf(this);
            if (window == null)
                return;

            if(window.isPinned()) {
                FooApp.WebWidgetHelper.restoreMainUI(false);
            }else {
                window.setWindowAnimation(false, true);
            }
        }
        }catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Walks back from the current entry and ignores about:blank and data: entries. Example: [A,
     * about:blank, B] at index 2 checks index 1 (blank, skipped) and then A, returning true. Any
     * failure answers false.
     */
    private boolean canGoBack(WebView webView) {
        try {
            WebBackForwardList history = webView.copyBackForwardList();
            if(history != null) {
                int now = history.getCurrentIndex();
                for (int i =now; i>0; i--) {
                    WebHistoryItem item = history.getItemAtIndex(i-1);
                    if(item != null && item.getUrl() != null
                            && !("about:blank".equalsIgnoreCase(item.getUrl()))
                        && !item.getUrl().startsWith("data:")) {
                        return true;
                    }
                }
            }
        }catch (Throwable th) {}
        return false;
    }

    /**
     * Mirror of canGoBack looking forward; blank and data: entries do not count as somewhere to
     * go.
     */
    private boolean canGoForward(WebView webView) {
        try {
            WebBackForwardList history = webView.copyBackForwardList();
            if(history != null) {
                int now = history.getCurrentIndex();
                for (int i =now; i<history.getSize()-1; i++) {
                    WebHistoryItem item = history.getItemAtIndex(i+1);
                    if(item != null && item.getUrl() != null
                            && !("about:blank".equalsIgnoreCase(item.getUrl()))
                            && !(item.getUrl().startsWith("data:"))) {
                        return true;
                    }
                }
            }
        }catch (Throwable th) {}
        return false;
    }

    public boolean canGoForwardNow() {
        return webView != null && canGoForward(webView);
    }

    /**
     * The callback fires exactly once: TRUE on grant, FALSE on deny, and FALSE when the dialog
     * closes without a button. Touching outside is disabled, so only a button or another dismissal
     * closes it.
     */
    final StandardDialog showPermissionDialog(final String path, final DataCallback callback, boolean showCheckbox) {
        final StandardDialog dialog;
        if(showCheckbox) {
            dialog = new CheckboxDialog(context, path, false, FloatWindowManager.getUICreatorOf(FVWebWidget.this));
        }else {
            dialog = new MessageDialog(context, path, FloatWindowManager.getUICreatorOf(FVWebWidget.this));
        }
        final boolean[] buttonClicked = {false};
        dialog.setPositiveButton(StringResources.button_grant, new OnClickListener() {

            @Override
            public void onClick(View v) {
                buttonClicked[0] = true;
                dialog.dismiss();
                callback.onData(null, Boolean.TRUE);
            }
        });
        dialog.setNegativeButton(StringResources.button_deny, new OnClickListener() {

            @Override
            public void onClick(View v) {
                buttonClicked[0] = true;
                dialog.dismiss();
                callback.onData(null, Boolean.FALSE);
            }
        });
        dialog.setDismissListener(new DismissListener2() {
            @Override
            public void onDismiss() {
                if (!buttonClicked[0]) {
                    callback.onData(null, Boolean.FALSE);
                }
            }
        });
        dialog.setEnableOutsideDismiss(false);
        dialog.show();
        return dialog;
    }

    public boolean isPrivacyMode() {
        return privacyMode;
    }

    /**
     * Asynchronous: the page walks from the touched element up to body and reports through
     * canScrollUp, so this always returns false and canScrollUpWeb reads the answer to the
     * previous check. An element counts as scrolled up when scrollTop > 0, when it hides overflow
     * with more content than height, or when its transform moves it up. Example: "matrix(1, 0, 0,
     * 1, 0, -120)" has six numbers, the sixth is -120, and that counts as scrolled.
     */
    private boolean scrollUpCheck(){
        webView.loadUrl("javascript:try{galnoNoCanScrollUp();}catch(e){console.log(e);};");
        return false;
    }


    /**
     * The page scales view coordinates to CSS pixels by innerWidth over the view width. Example: a
     * 1080 px WebView with innerWidth 360 maps x 540 to 180. Videos are checked first; a video
     * under the point reports its info and marks both horizontal directions scrollable. Otherwise
     * the element under the point is taken, descending into a same-origin iframe under it, before
     * horizontal scrollability is computed.
     */
    private void findElementAt(int x, int y) {

        webView.loadUrl("javascript:try{galnoNoFindElement(" + x + "," + y + "," +
                webView.getWidth() + "," + webView.getHeight() + ");}catch(e){console.log(e);};");
    }

    /**
     * Example: "a.com" requested twice within 2000 ms returns true the second time, ignoring case.
     * A repeat after the window is accepted and restarts the window from that time.
     */
    boolean isDuplicateUrl(String url) {
        long curTime = System.currentTimeMillis();
        if (curTime - lastUrlTime < 2000 && url.equalsIgnoreCase(lastUrl)) {
            return true;
        }
        lastUrl = url;
        lastUrlTime = curTime;
        return false;
    }

    /**
     * Only the message handler is created here; the WebView settings and clients are installed
     * later by init().
     */
    public FVWebWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        initHandler();
    }

    public boolean isFloatWindowActive() {
        return floatWindowActive;
    }

    public void onConfigChanged(Configuration newConfig) {
    }

    /**
     * The helper's tag object is added under "fooviewobject" only when the existing interfaces
     * could be removed; handleOverride removes it again when a link leads to another host.
     */
    public void addJsInterface() {
        Object object = FooApp.WebWidgetHelper.getTag();
        if(object != null && WebViewUtils.removeJavascriptInterfaces(webView)) {
            webView.addJavascriptInterface(object,"fooviewobject");
        }
    }

    public void setPrivacyAllowed(boolean allowed) {
        privacyAllowed = allowed;
    }

    /**
     * Acts only when the agent registered for the package differs from the current one and url is
     * on the same domain as the page shown. An empty stored agent falls back to the WebView's
     * default, the choice becomes currentUserAgent, and the page reloads.
     */
    public void updateUserAgentFor(String packageName, String url) {
        try {
            String ua = webView.getSettings().getUserAgentString();
            int oldIndex = UserAgentStore.indexOfAgent(ua);
            int newIndex = UserAgentStore.indexOfName(packageName);

            if(newIndex != oldIndex) {
                String currentDomain = UriUtils.extractDomain(webView.getUrl());
                String newDomain = UriUtils.extractDomain(url);
                if(AndroidUtils.equalsIgnoreCaseNullable(currentDomain, newDomain)) {
                    String newAgent = UserAgentStore.getAgent(newIndex);
                    if(AndroidUtils.isEmpty(newAgent)) {
                        newAgent = defaultUserAgent;
                    }
                    currentUserAgent = newAgent;
                    webView.getSettings().setUserAgentString(newAgent);
                    reloadWeb();
                }
            }
        }catch (Exception e) {}
    }

    /**
     * Returns false when nothing can be reloaded: no URL, or about:blank with no loading URL.
     * While a load is running it is stopped, and 100 ms later the WebView's URL, or else the
     * loading URL, is loaded again; when both are blank it goes back instead. Clearing restoreOpen
     * lets the reloaded page launch apps under normal rules.
     */
    public boolean reloadWeb() {
        try {
            restoreOpen = false;
            writeClipboardBlocked =
                    AppSettings2.getInstance().getIntPref("webPageWriteClipboard", 1) != 1;

            dismissChoiceDialog();
            resumeWeb();
            clearCacheMode();
            if (!loading) {
                if ("about:blank".equalsIgnoreCase(webView.getUrl())
                    || webView.getUrl() == null) {
                        return false;
                }
                webView.reload();
            } else {
                final String url = loadingUrl;
                if (url == null && (webView.getUrl() == null || "about:blank".equalsIgnoreCase(webView.getUrl())))
                    return false;

                reloadPending = true;
                webView.stopLoading();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            reloadPending = false;
                            String origin = webView.getUrl();
                            if(origin == null || origin.equalsIgnoreCase("about:blank")) {
                                origin = url;
                            }
                            loadingUrl = origin;
                            if (origin == null || origin.equalsIgnoreCase("about:blank")) {
                                if (canGoBack(webView)) {
                                    goBack();
                                }
                            } else
                                webView.loadUrl(origin);
                        }catch (Throwable th) {}
                    }
                }, 100);

            }

        } catch (Throwable th) {}
        return true;
    }

    /**
     * Reports false only when nested scrolling is on, the page is at its top, and the touch began
     * there (touchOnVideo is set under that same condition on touch down). The answer is the
     * page's reply to the previous check, not to the one just sent.
     */
    public synchronized boolean canScrollUpWeb() {
        try {
            if (nestedScrollEnabled && webView.getScrollY() <= 0) {
                if (touchOnVideo) {
                    scrollUpCheck();
                    return jsBridge.canChildScrollUp;
                }
            }
            return true;
        }catch (Throwable th) {
            return true;
        }
    }

    /**
     * The page's own horizontal scrollability extends the view's, but the answer is false while
     * the action bar is being touched.
     */
    @Override
    public boolean canScrollHorizontally(int direction) {
        boolean ret = (direction < 0 && jsBridge.canChildScrollToLeft)
                || (direction > 0 && jsBridge.canChildScrollToRight)
                || super.canScrollHorizontally(direction);

        if(ret && actionBarWidget != null && actionBarWidget.isTouching()) {
            ret =  false;
        }

        return ret;
    }

    /**
     * touchOnVideo records whether the last touch down happened with nested scrolling on at the
     * page top; lastRawY is the raw Y at which the overlay buttons were last hidden during a move.
     */
    int touchSlop = ViewDimens.getTouchSlop();
    private long touchDownTime = 0;
    private boolean touchOnVideo = false;
    private int lastRawY = -1;

    /**
     * Sets filterAdsEnabled and reloads so the new setting applies to every request of the page.
     */
    public void setPrivacyModeFlag(boolean enable) {
        filterAdsEnabled = enable;
        if (webView != null) {
            reloadWeb();
        }
    }

    /**
     * With native support, API 33+ toggles algorithmic darkening and API 29-32 toggles force dark;
     * nothing is injected. Otherwise the background is set to opaque 0xff121212 or transparent,
     * and the injected dark-mode object is switched on the handler thread.
     */
    public void setDarkMode(boolean on) {
            if(darkModeFeature && AndroidVersion.getSdkInt() >= Build.VERSION_CODES.Q) {
                if(AndroidVersion.getSdkInt() >= Build.VERSION_CODES.TIRAMISU) {
                    WebSettingsCompat.setAlgorithmicDarkeningAllowed(webView.getSettings(), on);
                }else {
                    WebSettingsCompat.setForceDark(webView.getSettings(), on ?
                            WebSettingsCompat.FORCE_DARK_ON : WebSettingsCompat.FORCE_DARK_OFF);
                }
                return;
            }

            final boolean darkModeOn = on;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    LogUtil.logError("EEE", "darkMode enable: "+darkModeOn);
                    if(darkModeOn) {
                        webView.setBackgroundColor(0xff121212);
                    } else {
                        webView.setBackgroundColor(0);
                    }
                    webView.loadUrl("javascript:galnonoGlobalDarkMode.enableDarkMode("+(darkModeOn ? "true" : "false")+");");
                }
            });
    }

    /**
     * On the script path the full dark-mode script is sent again before the call, so a page that
     * has not received it yet still gets the object.
     */
    public void refreshDarkMode() {
            if(darkModeFeature) {
                setDarkMode(NightModeHelper.isNightModeOn());
            } else
            FooApp.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    String darkScript = NightModeHelper.isNightModeOn() ?
                            "galnonoGlobalDarkMode.enableDarkMode(true);" :
                            "galnonoGlobalDarkMode.enableDarkMode(false);";

                    webView.loadUrl("javascript:"+
                            darkModeScript+
                            darkScript+
                            ";"
                    );
                }
            });
    }

    /**
     * Prefers the loading URL until a page has finished, falls back to getCurrentUrl, and removes
     * one trailing slash before showing the decoded URL.
     */
    public void showUrlDialog() {
        String url;
        if (lastFinishedUrl == null) {
            url = loadingUrl;
        } else {
            url = getCurrentUrl();
        }
        if (url == null) {
            url = getCurrentUrl();
        }
        if (url == null) {
            return;
        }
        String trimmed = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        new MessageDialog(context, getTitle(), Uri.decode(trimmed), FloatWindowManager.getUICreatorOf(this)).show();
    }

    /** Shows the keyword tags under which the current page is found in the keyword list. */
    public void showSearchKeywords() {
        // Shows nothing when the page has no URL or no tags; the dialog is posted to the main
        // handler.
        final String url = getCurrentUrl();
        if (url == null) {
            return;
        }
        KeywordList.getUrlTags(url, new DataCallback() {
            @Override
            public void onData(Object key, Object data) {
                final List tags = (List) data;
                if (tags == null || tags.isEmpty()) {
                    return;
                }
                FooApp.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        new MessageDialog(context, getTitle(), android.text.TextUtils.join("\n", tags), FloatWindowManager.getUICreatorOf(FVWebWidget.this)).show();
                    }
                });
            }
        });
    }

    /** Recorded for LocationDialog's map page, set before loadUrl; nothing here reads it yet. */
    public void setLoadEnabled(boolean enabled) {
        loadEnabled = enabled;
    }

    boolean loadEnabled = false;

    /** false drops downloads the page starts (the download listener returns at once). */
    public void setDownloadEnabled(boolean enabled) {
        downloadEnabled = enabled;
    }

    /**
     * privacyMode drives no-cache, no-cookie and DNT loads; restoreOpen makes handleUrl ask before
     * launching apps until the next touch or reload; requestHeaders is created on the first switch
     * into privacy mode.
     */
    boolean privacyMode = false;
    boolean privacyAllowed = false;
    boolean restoreOpen = false;
    Map requestHeaders = null;
    /**
     * -1 means the drawer was not hidden for video, 1 that it was; each change to 1 or back to -1
     * calls closeDrawer once.
     */
    int mainIconHideOption = -1;
    /**
     * Set when a video resize took over the main UI; onSizeChanged uses them to restore the dock
     * once, and to clean up when a video-sized layout ends.
     */
    boolean restoreDockOnSize = false;
    boolean wasVideoSized = false;
    boolean videoButtonEnabled = true;
    boolean downloadEnabled = true;
    /**
     * Stands in for the page URL as a download's origin when the page is blank or the download is
     * the page itself.
     */
    String refUrl = null;
    View.OnClickListener webClickListener = null;

    /**
     * When enabled, touches at the page top ask the page whether its inner element can scroll up,
     * and canScrollUpWeb reports the answer.
     */
    private boolean nestedScrollEnabled = false;
    public void setNestedScrollEnabled(boolean flag) {
        nestedScrollEnabled = flag;
    }

    public boolean isNestedScrollEnabled() {
        return nestedScrollEnabled;
    }

    public void setVideoButtonEnabled(boolean flag) {
        videoButtonEnabled = flag;
    }

    public void setForceZoom(boolean enable) {
        forceZoomEnabled = enable;
    }

    private boolean filterAdsEnabled = false;
    private boolean forceZoomEnabled = false;

    public void setPrivacyMode(boolean on) {
        if (privacyMode != on) {
            if(on && privacyAllowed) {
                privacyMode = true;
                setPrivacyMode(false);
            } else {
                privacyMode = on;

            // In privacy mode form data is not saved, the cache is skipped, cookies and
            // third-party cookies are refused, and a DNT header map is created for later GET
            // loads. Outside it, cookies follow the "web_save_cookie" preference.
            if (webView != null) {
                webView.getSettings().setSaveFormData(!on);
                webView.getSettings().setCacheMode(on ? WebSettings.LOAD_NO_CACHE : WebSettings.LOAD_DEFAULT);
                boolean acceptCookie = !on && AppSettings2.getInstance().getBoolean("web_save_cookie", true);
                CookieManager.getInstance().setAcceptCookie(acceptCookie);
                if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.LOLLIPOP) {
                    CookieManager.getInstance().setAcceptThirdPartyCookies(webView, acceptCookie);
                }
                if (requestHeaders == null && privacyMode) {
                    requestHeaders = new HashMap();
                    requestHeaders.put("DNT", "1");
                }
            }
        }
        }
    }

    /**
     * Runs once. It picks the dark-mode path, builds the static script, styles the overlay
     * buttons, configures the WebView, installs the clients, download listener and bridge, and
     * applies night mode. Before API 33 only force-dark support counts as native dark mode.
     */
    public void init() {
        if(initialized) return;
        darkModeFeature = WebViewFeature.isFeatureSupported("ALGORITHMIC_DARKENING");
        if(AndroidVersion.getSdkInt() < Build.VERSION_CODES.TIRAMISU) {
            darkModeFeature = WebViewFeature.isFeatureSupported("FORCE_DARK");
        }

        if (darkModeScript == null) {
            if (darkModeFeature) {
                darkModeScript = "";
            } else {
                byte[] bDs = AndroidUtils.readRawResource(ResourceIds.dkmd);
                darkModeScript = new String(bDs);
                darkModeScript += "var galnonoGlobalDarkMode = new galnonoDarkMode();";
            }
        }

        final FVWebWidget webWidget = this;
        initialized = true;
        fullscreenParams.gravity = Gravity.TOP | Gravity.LEFT;
        fullscreenButton.setImageResource(R.drawable.toolbar_fullscreen);
        fullscreenButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        fullscreenButton.setCircleBg(true, ResourceUtil.getColor2(R.color.black_80), true);
        fullscreenButton.setColorFilter(Color.WHITE);
        fullscreenButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ActionHandler handler = FooApp.actionHandler;
                if (handler != null) {
                    handler.performAction(75);
                }
                AndroidUtils.setVisibilitySafe(fullscreenButton, GONE);
                FloatWindow window = FloatWindowManager.getWindowOf(webWidget);
                if (window == null) {
                    return;
                }
                // The dock mode is chosen on the first click only and kept for later clicks.
                if (dockMode == 0) {
                    if (window.isPinned()) {
                        dockMode = FooApp.WebWidgetHelper.hasSelection() ? modeFloat : modeFullscreen;
                    } else {
                        dockMode = window.isRefreshable() ? modeFloat : modeFullscreen;
                    }
                }

                if(window.isPinned()) {
                    FooApp.WebWidgetHelper.setVideoSize(videoWidth, videoHeight);
                    FooApp.WebWidgetHelper.setDarkMode(true);
                } else {
                    window.setSize(videoWidth, videoHeight);
                    window.setWndShowMode(true);
                }
                if(!videoMode){
                    enterVideoFullscreen();
                }
            }
        });

        floatParams.gravity = Gravity.TOP | Gravity.LEFT;
        floatButton.setImageResource(R.drawable.toolbar_float_window);
        floatButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        floatButton.setCircleBg(true, ResourceUtil.getColor2(R.color.black_80), true);
        floatButton.setColorFilter(Color.WHITE);
        floatButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ActionHandler handler = FooApp.actionHandler;
                if (handler != null) {
                    handler.performAction(69);
                }
                AndroidUtils.setVisibilitySafe(floatButton, GONE);
                FloatWindow window = FloatWindowManager.getWindowOf(webWidget);
                if (window == null) {
                    return;
                }
                // Acts when no float window is active yet, or when the pinned window's helper is
                // showing, or when an unpinned window is minimized; otherwise the click only hides
                // the button.
                if(!floatWindowActive || (window.isPinned() && FooApp.WebWidgetHelper.isShowing())
                        || (!window.isPinned() && window.isMinimized())) {
                    floatWindowActive = true;
                    if (dockMode == 0) {
                        if (window.isPinned()) {
                            dockMode = FooApp.WebWidgetHelper.hasSelection() ? modeFloat : modeFullscreen;
                        } else {
                            dockMode = window.isRefreshable() ? modeFloat : modeFullscreen;
                        }
                    }

                    if(window.isPinned()) {
                        FooApp.WebWidgetHelper.setVideoSize(videoWidth, videoHeight);
                        FooApp.WebWidgetHelper.setDarkMode(false);
                    } else {
                        window.setSize(videoWidth, videoHeight);
                        window.setWndShowMode(false);
                    }
                    if(!videoMode){
                        enterVideoFullscreen();
                    }
                }
            }
        });

        videoLockParams.gravity = Gravity.TOP | Gravity.LEFT;
        videoLockButton.setImageResource(R.drawable.video_unlock);
        videoLockButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        videoLockButton.setCircleBg(true, ResourceUtil.getColor2(R.color.black_80), true);
        videoLockButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the lock flag and swaps the icon; no other effect is tied to the flag
                // here.
                videoLocked = !videoLocked;
                videoLockButton.setImageResource(videoLocked ? R.drawable.video_lock : R.drawable.video_unlock);
            }
        });

        // Requires the inflated layout to hold the web content and progress views with these ids;
        // the cast assumes the content view is an ObservableWebView.
        webView = (ObservableWebView) findViewById(R.id.foo_widget_web_content);
        setWebViewNestedScrollingEnabled(false);
        final WebSettings webSettings = webView.getSettings();
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);
        if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.HONEYCOMB) {
            webSettings.setDisplayZoomControls(false);
        }
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSaveFormData(AppSettings2.getInstance().getBoolean("web_save_form", true));
        webSettings.setTextZoom(100);
        // Captured before any agent override so it can serve as the fallback for empty stored
        // agents; a stored current agent then replaces the one in use.
        defaultUserAgent = webSettings.getUserAgentString();
        currentUserAgent = defaultUserAgent;
        String ua = UserAgentStore.getCurrentAgent();
        if(!AndroidUtils.isEmpty(ua)) {
            currentUserAgent = ua;
            webSettings.setUserAgentString(currentUserAgent);
        }
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDatabasePath(StoragePaths.internalDataDir + "/databases");
        webSettings.setDatabaseEnabled(true);
        webSettings.setGeolocationDatabasePath(StoragePaths.internalDataDir + "/databases");
        webSettings.setGeolocationEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setSavePassword(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportMultipleWindows(true);
        boolean acceptCookie = AppSettings2.getInstance().getBoolean("web_save_cookie", true);
        CookieManager.getInstance().setAcceptCookie(acceptCookie);
        if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop, mixed content always loads, and third-party cookies follow the same
            // preference as first-party ones.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, acceptCookie);
        }
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setWebViewClient(new WebViewClient() {
            // The last error code the main navigation reported, passed to
            // webViewCallback.onPageFinished; onPageStarted resets it.
            private int errorCode = 0;
            // Refused URLs and URLs handled by handleUrl stop the WebView load. A URL the WebView
            // will load becomes pendingUrl and its host the current key before the request reaches
            // interceptRequest.
            private boolean handleOverride(String url) {
                if (!isUrlAllowed(url)) {
                    return true;
                }
                boolean handled = handleUrl(url);
                if (handled == false) {
                    // The help pages' bridge (addJsInterface) stays with their site: from a link to
                    // another host on, pages load without it.
                    if (!AndroidUtils.equalsIgnoreCaseNullable(PathUtils2.getHost(url), PathUtils2.getHost(webView.getUrl())))
                        webView.removeJavascriptInterface("fooviewobject");
                    pendingUrl = url;
                    currentUrlKey = PathUtils2.getHost(url);
                }
                return handled;
            }

            // An empty response with no MIME type, encoding or data: the request is answered with
            // nothing, so a blocked resource never loads.
            WebResourceResponse blankResponse  = new WebResourceResponse(null,null,null);

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return handleOverride(request.getUrl().toString());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleOverride(url);
            }

            // resolves relative 301 redirects of page loads and reloads the target itself
            private boolean handleHeadRequest(WebResourceRequest request) {
                // Only GET page loads with an Accept header naming text/html are handled, and only
                // for a root path or one fixed URL. The request is replayed with the same headers
                // and the WebView's cookies, 3 s timeouts and no automatic redirects. A 301 with a
                // relative Location is resolved against the page origin and loaded on the UI
                // thread, and the original request gets an empty response.
                String method = request.getMethod();
                if (!method.equals("GET")) {
                     return false;
                }

                Uri uri = request.getUrl();
                try {
                    String url = uri.toString();
                    Map<String, String> headers = request.getRequestHeaders();
                    boolean hasAccepted = false;
                    for(Map.Entry<String, String> entry : headers.entrySet()) {
                        if (entry.getKey().equalsIgnoreCase("Accept") && entry.getValue().toLowerCase().contains("text/html")) {
                            hasAccepted = true;
                            break;
                        }
                    }
                    if(!hasAccepted) {
                        return false;
                    }

                    if(uri.getPath().equals("/") || url.startsWith("http://www.vendor.example/privay-policy-cn/")) {
                        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                        for(Map.Entry<String, String> entry : headers.entrySet()) {
                            connection.setRequestProperty(entry.getKey(), entry.getValue());
                        }
                        String cookieStr = CookieManager.getInstance().getCookie(url);
                        if(cookieStr != null) {
                            connection.setRequestProperty("Cookie", cookieStr);
                        }
                        connection.setRequestMethod(method);
                        connection.setReadTimeout(3000);
                        connection.setConnectTimeout(3000);
                        connection.setInstanceFollowRedirects(false);
                        connection.connect();
                        if(connection.getResponseCode() == 301) {
                            String newUrl = connection.getHeaderField("Location");
                            if (newUrl != null && !newUrl.contains("://")) {
                                String origin = PathUtils2.getOrigin(url);
                                String redirect = origin + newUrl;
                                // shouldInterceptRequest runs off the UI thread, so the load is
                                // posted; getHandler() is the attached view's handler.
                                getHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            loadUrl(redirect);
                                        } catch (Exception e) {e.printStackTrace();}
                                    }
                                });
                                connection.disconnect();
                                return true;
                            }
                        }
                        connection.disconnect();
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                    // When the replay of that one fixed URL fails, a fixed fallback page is loaded
                    // and the original request gets an empty response.
                    if(uri.toString().startsWith("http://www.vendor.example/privay-policy-cn/")) {
                        try {
                            getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        loadUrl("http://www.vendor.example/policy");
                                    } catch (Exception e) {e.printStackTrace();}
                                }
                            });
                            return true;
                        }catch (Exception e2) {
                            e2.printStackTrace();
                            return false;
                        }
                    }
                }
                return false;
            }

            // Checks in order: thumbnail media, the 301 replay, the navigation itself, whitelisted
            // pages, filter off, rule setup, CSS and data: URLs, then the native matcher.
            // Returning null lets the WebView fetch normally; only the matcher's verdict 1 blocks.
            private WebResourceResponse interceptRequest(String url, WebResourceRequest request, boolean useHead) {
                try {
                    if(inThumbnailMode &&  (FileTypes.isAudioFile(PathUtils2.getRelativePath(url))
                            || FileTypes.isVideoFile(PathUtils2.getRelativePath(url)))) {
                        return blankResponse;
                    }

                    if(useHead) {
                        if(handleHeadRequest(request)) {
                            return blankResponse;
                        }
                    }

                    if (url.equalsIgnoreCase(pendingUrl)) {
                        return null;
                    }

                    if(AdWhitelistRules.isWhitelisted(pendingUrl)
                            || AdWhitelistRules.isWhitelisted(lastFinishedUrl)) {
                        return null;
                    }

                    if(!filterAdsEnabled) {
                        return null;
                    }

                    if(!adFilterInitStarted) {
                        adFilterInitStarted = true;
                        try {
                            AdFilterManager.applyEnabledRules();
                            adFilterReady = true;
                        }catch (Exception e) {
                            return null;
                        }
                    }

                    if(!adFilterReady) {
                        return null;
                    }

                    // Stylesheets and data: URLs are never blocked; page-level ad CSS is injected
                    // separately after the page finishes.
                    if(url.endsWith(".css") || url.startsWith("data:")) {
                        return null;
                    }

                    byte[] subUrl = url.getBytes("UTF-8");
                    if (NativeUtils.needBlock(subUrl, currentUrlKey == null ? null : currentUrlKey.getBytes("UTF-8"),
                            -1, UriUtils.isSameDomain(url, currentUrlKey)?1:0) == 1) {
                        if (url.equalsIgnoreCase(pendingUrl)) {
                            return null;
                        }

                        // One script path is exempt even when the matcher flags it.
                        if(url.endsWith(".js") && url.contains(".bdstatic.com/??/tb/mobile/")) {
                            return null;
                        }

                        LogUtil.logError("EEE", "url blocked: " + url);
                        // A blocked document, one that is not an image, script or stylesheet,
                        // usually fills an iframe, so that frame is hidden as well as emptied.
                        if (!FileTypes.isImageFile(url) && !url.endsWith(".js") && !url.endsWith(".css")) {
                            String base64Str = Base64.encodeToString(url.getBytes("UTF-8"), Base64.NO_WRAP);
                            hideUrlElement(base64Str);
                        }
                        return blankResponse;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return interceptRequest(request.getUrl().toString(), request, true);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return interceptRequest(url, null, false);
            }

            // Tells the handler about each committed URL, reloads included, before the default
            // handling.
            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                LogUtil.logError("EEE", "update visited history:" + url + ", isReload:" + isReload);
                if (webWidgetHandler != null) {
                    webWidgetHandler.onPageCommitVisible(view, url);
                }
                super.doUpdateVisitedHistory(view, url, isReload);
            }

            // Clears loading and the progress bar. The first finish after a load request, when no
            // tap happened meanwhile, records the requested URL as finished and clears back
            // history on the handler.
            @Override
            public void onPageFinished(WebView view, String url) {
                loading = false;
                progressBar.setVisibility(GONE);
                progressBar.setProgress(0);
                lastFinishedUrl = url;
                super.onPageFinished(view, url);
                LogUtil.logError("EEE", "page finished:" + url + ",loadingUrl:" + loadingUrl);

                videoRectVisible = false;
                if (loadingUrl != null && !clickedOnce) {
                    // lastFinishedUrl holds the requested URL, not the one reached after
                    // redirects, unless the finish is about:blank.
                    lastFinishedUrl = url.equalsIgnoreCase("about:blank") ? url : loadingUrl;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            clearHistory();
                        }
                    });
                    loadingUrl = null;
                }
                pageFinishTime = System.currentTimeMillis();
                pendingUrl = null;
                // An about:blank finish returns early: it is ignored after clearWeb, continues a
                // back step in progress, reloads the real page when the WebView still holds one,
                // or else goes back. data: URLs get no injection or callbacks.
                if (url.equalsIgnoreCase("about:blank") || url.startsWith("data:")) {
                    if ("about:blank".equalsIgnoreCase(url)) {
                        if (ignoreAboutBlank)
                            return;

                        if (goingBack) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    goBack();
                                }
                            });
                        } else if (!reloadPending) {
                            String goUrl = webView.getUrl();
                            if (goUrl != null && !goUrl.equalsIgnoreCase("about:blank")) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        webView.reload();
                                    }
                                });
                            } else if (canGoBack(webView)) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        goingBack = true;
                                        goBack();
                                    }
                                });
                            }
                        }
                        return;
                    }
                } else {
                    // Only real pages receive the helper scripts and the ad CSS and iframe hiding;
                    // the CSS text comes from the native filter for the page host.
                    injectJsFunctions();

                    // Ad hiding is skipped when either the pending or the finished URL is
                    // whitelisted.
                    boolean isAdAllowed = !(AdWhitelistRules.isWhitelisted(pendingUrl)
                            || AdWhitelistRules.isWhitelisted(lastFinishedUrl));
                    if (filterAdsEnabled && isAdAllowed) {
                        try {
                            hideUrlElements();
                            String key = PathUtils2.getHost(url);
                            if (!AndroidUtils.isEmpty(key)) {
                                String cssStr = NativeUtils.getAdFilterCssText(key.getBytes("UTF-8"));
                                if (cssStr != null) {
                                    injectCss(cssStr);
                                }
                            }
                        } catch (Throwable th) {
                        }
                    }

                    if (webViewCallback != null) {
                        webViewCallback.onPageFinished(view, url, errorCode);
                    }
                }
                goingBack = false;
                if (webWidgetHandler != null) {
                    webWidgetHandler.onPageFinished(view, url);
                }
            }

            // The stored credentials are cleared before the dialog shows, so a cancelled prompt
            // leaves none. Confirm records the user, password and page URL and proceeds with them.
            @Override
            public void onReceivedHttpAuthRequest(final WebView view, final HttpAuthHandler handler,
                                                  final String host, final String realm) {
                final UserPasswordDialog dialog = new UserPasswordDialog(FooApp.context,
                        ResourceUtil.getString(StringResources.action_login), "", "",
                        FloatWindowManager.getUICreatorOf(FVWebWidget.this));
                dialog.setNegativeButton(StringResources.button_cancel, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        handler.cancel();
                    }
                });
                dialog.setPositiveButton(StringResources.button_confirm, new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        authUser = dialog.getAccount();
                        authPassword = dialog.getPassword();
                        authUrl = view.getUrl();
                        handler.proceed(authUser, authPassword);
                    }
                });
                authUrl = null;
                authPassword = null;
                authUser = null;
                dialog.setInfo(view.getUrl().toString());
                dialog.show();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if(pendingUrl != null && pendingUrl.equals(failingUrl)) {
                    this.errorCode = errorCode;
                    loadErrorCode = errorCode;
                }
                super.onReceivedError(view, errorCode, description, failingUrl);

            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                int statusCode = errorResponse.getStatusCode();
                LogUtil.logError("FVWebWidget", "#################onReceivedHttpError "+ statusCode);
                // A 403 while loading a google URL switches to the alternate user agent once and
                // reloads.
                if(statusCode == 403 && pendingUrl != null && pendingUrl.contains("google") && !desktopUserAgent) {
                    setDesktopUserAgent();
                }
            }

            @Override
            public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
                if (allowPermission || inThumbnailMode) {
                    handler.proceed();
                    return;
                }
                String vurl = view.getUrl();
                if (vurl != null && vurl.startsWith("https://update.vendor.example/")) {
                    handler.proceed();
                    return;
                }

                if(!AppSettings2.getInstance().getBoolean("web_show_sslerr", true)) {
                    handler.proceed();
                    return;
                }

                final MessageDialog dialog = new MessageDialog(context,
                        sslErrorText(error.getPrimaryError()), FloatWindowManager.getUICreatorOf(FVWebWidget.this));
                final boolean[] buttonClicked = {false};
                dialog.setPositiveButton(StringResources.button_continue, new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        buttonClicked[0] = true;
                        dialog.dismiss();
                        handler.proceed();
                    }
                });

                dialog.setNegativeButton(StringResources.button_cancel, new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        buttonClicked[0] = true;
                        dialog.dismiss();
                        handler.cancel();
                    }
                });

                dialog.setDismissListener(new DismissListener2() {
                    @Override
                    public void onDismiss() {
                        if(!buttonClicked[0]) {
                            handler.cancel();
                        }
                    }
                });
                dialog.setEnableOutsideDismiss(false);
                dialog.show();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                boolean hasImage = AppSettings2.getInstance().getBoolean("notShowWebImage", false) && !ScreenUtils.isWifiConnected() ? false : true;
                videoRectVisible = false;
                hideButtonsRunnable.run();
                if (webView.getSettings().getLoadsImagesAutomatically() != hasImage) {
                    webView.getSettings().setLoadsImagesAutomatically(hasImage);
                }
                updateUserAgent(url);

                // A tap that starts a new page removes the start-app bar, unless the URL looks
                // like an attachment: it contains "attname=", or its path has a three-letter
                // extension such as ".pdf".
                if (tappedLink) {
                    boolean isAttach = url.contains("attname=");
                    if (!isAttach) {
                        try {
                            String suffix = PathUtils2.getExtension(Uri.parse(url).getPath());
                            if (suffix.length() == 3) {
                                isAttach = true;
                            }
                        } catch (Exception e) {
                        }
                    }
                    if (!isAttach)
                        cancelStartApp();
                }
                tappedLink = false;
                pendingUrl = url;
                // Resetting the error codes here means isLoadFailed refers to this page only; the
                // scroll-up answer is cleared until the page reports again.
                errorCode = 0;
                loadErrorCode = 0;
                loading = true;

                jsBridge.canChildScrollUp = false;
                if(PathUtils2.isHttpUrl(url)) {
                    currentUrlKey = PathUtils2.getHost(url);
                }

                progressBar.setVisibility(VISIBLE);
                progressBar.setProgress(0);
                super.onPageStarted(view, url, favicon);
                if (webViewCallback != null && !url.equalsIgnoreCase("about:blank")) {
                    webViewCallback.onPageStarted(view, url, favicon);
                }
                LogUtil.logError("EEE", "###onPageStarted: " + url);
                // Without native dark mode, polling for a body starts so the dark script can run
                // as soon as content exists.
                if(!darkModeFeature) {
                    checkBodyReady();
                }
            }
        });

        progressBar = (ProgressBar) findViewById(R.id.foo_widget_web_progress);
        // The chrome client receives this widget and shares its state fields, such as videoMode,
        // customViewCallback and the dialog flags.
        ChromeClient chromeClient = new ChromeClient(this);
        webView.setWebChromeClient(chromeClient);

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                                        long contentLength) {
                // A download whose URL equals the page URL also triggers the exit listener, and
                // its origin then becomes refUrl, as it does when the page is blank. blob: URLs
                // only exist inside the page, so they are fetched there by saveBlobFile. Task
                // start and end notifications bracket each handled download.
                if (!downloadEnabled) {
                    return;
                }
                AndroidUtils.notifyTaskStart();
                String origin = webView.getUrl();
                if (exitListener != null && url != null
                        && url.equalsIgnoreCase(webView.getUrl())) {
                    exitListener.onExit();
                    origin = null;
                }

                if (origin == null || ("about:blank").equalsIgnoreCase(origin)) {
                    origin = refUrl;
                }
                if(url.startsWith("blob:")) {
                    saveBlobFile(url);
                    AndroidUtils.notifyTaskEnd();
                    return;
                }
                if (webViewCallback != null) {
                    webViewCallback.onDownloadStart(url, userAgent, contentDisposition, mimetype, contentLength, origin);
                }
                AndroidUtils.notifyTaskEnd();
            }
        });
        // The bridge is added only when existing interfaces could be removed; without it, none of
        // the injected scripts can report back.
        if(WebViewUtils.removeJavascriptInterfaces(webView)) {
            webView.addJavascriptInterface(jsBridge, "globalfooviewobject");
        }
        writeClipboardBlocked =
                AppSettings2.getInstance().getIntPref("webPageWriteClipboard", 1) != 1 ;
        // A page opened in night mode starts dark: natively, or on the script path with a dark
        // background until the script runs.
        if(NightModeHelper.isNightModeOn()) {
            if(darkModeFeature) {
                setDarkMode(true);
            } else {
                webView.setBackgroundColor(0xff121212);
            }
        }
    }

    /**
     * Fetches the blob inside the page, reads it as a data URL and hands that to
     * saveBase64Data2File; the URL is pasted between single quotes unescaped.
     */
    public void saveBlobFile(String url) {
        if (url.startsWith("blob")) {
            webView.loadUrl(
                    "javascript: var xhr = new XMLHttpRequest();" +
                            "xhr.open('GET', '" + url + "', true);"
                            + "xhr.setRequestHeader('Content-type','image/gif');"
                            + "xhr.responseType = 'blob';"
                            + "xhr.onload = function(e) {"
                            + "    if (this.status == 200) {"
                            + "        var blobFile = this.response;"
                            + "        var reader = new FileReader();"
                            + "        reader.readAsDataURL(blobFile);"
                            + "        reader.onloadend = function() {"
                            + "            base64data = reader.result;"
                            + "            window.globalfooviewobject.saveBase64Data2File(base64data);"
                            + "        }"
                            + "    }"
                            + "};xhr.send();");
        }
    }


    public void loadUrl(String url) {
        loadUrlWithData(url, null);
    }

    /**
     * Rereads the clipboard, privacy, ad and zoom settings for every load. Privacy mode is off in
     * thumbnail mode and for two fixed URLs. about:blank is not loaded; the callback only receives
     * a start and a finish with error 0. A repeat within 2000 ms is dropped after lastFinishedUrl
     * has been cleared.
     */
    public void loadUrlWithData(String url, String postData) {
        writeClipboardBlocked =
                AppSettings2.getInstance().getIntPref("webPageWriteClipboard", 1) != 1;
        FooApp.webUsed = true;
        desktopUserAgent = false;
        setPrivacyMode(inThumbnailMode || "https://pic.sogou.com/pic/index.jsp?v=5".equals(url) || "https://www.amazon.com/shopthelook".equals(url)
                ? false : AppSettings2.getInstance().getBoolean("webPrivacyMode", false));
        filterAdsEnabled = AppSettings2.getInstance().getBoolean("webFilterAd", false);
        forceZoomEnabled = AppSettings2.getInstance().getBoolean("webForceZoom", false);
        ignoreAboutBlank = false;
        clearCacheMode();
        updateUserAgent(url);

        try {
            lastFinishedUrl = null;
            if (isDuplicateUrl(url)) {
                return;
            }
            resumeWeb();
            if (url.equalsIgnoreCase("about:blank")) {
                if (webViewCallback != null) {
                    FooApp.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            webViewCallback.onPageStarted(webView, "about:blank", null);
                            webViewCallback.onPageFinished(webView, "about:blank", 0);
                        }
                    });
                }
                return;
            }
            if (url.length() == 0) {
                loadingUrl = null;
            } else if (url.startsWith("http\uff1a//")) {
                loadingUrl = "http://" + url.substring(7);
            } else if (url.startsWith("https\uff1a//")) {
                loadingUrl = "https://" + url.substring(8);
            } else if (!PathUtils2.isHttpUrl(url)) {
                loadingUrl = "http://" + url;
            } else {
                loadingUrl = url;
            }
            if (webWidgetHandler != null && webWidgetHandler.shouldLoadUrl(url)) {
                return;
            }
            // A running load is stopped and the new one starts 100 ms later, so the stop's own
            // finish cannot overwrite the new state.
            if (loading) {
                webView.stopLoading();
                final String newUrl = loadingUrl;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            LogUtil.logError("EEE", "in loadUrl clearHistory");
                            clearHistory();
                            loadingUrl = newUrl;
                            clickedOnce = false;
                            pendingUrl = UriUtils.normalizeUrl(loadingUrl);
                            if (privacyMode && requestHeaders != null && postData == null) {
                                webView.loadUrl(loadingUrl, requestHeaders);
                                return;
                            }
                            if (postData != null) {
                                webView.postUrl(loadingUrl, postData.getBytes("utf-8"));
                                return;
                            }
                            webView.loadUrl(loadingUrl);
                        } catch (Throwable th) {}
                    }
                }, 100);
                return;
            }
            clearHistory();
            clickedOnce = false;
            pendingUrl = UriUtils.normalizeUrl(loadingUrl);
            LogUtil.logError("EEE", "webLoadUrl:" + loadingUrl);
            // A privacy GET carries the DNT header map; POST data is sent as UTF-8 bytes; any
            // other load is plain.
            if (privacyMode && requestHeaders != null && postData == null) {
                webView.loadUrl(loadingUrl, requestHeaders);
                return;
            }
            if (postData != null) {
                webView.postUrl(loadingUrl, postData.getBytes("utf-8"));
                return;
            }
            webView.loadUrl(loadingUrl);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Removes the start-app bar and the select dialog, forgets the video rect, and marks goingBack
     * so an about:blank entry met on the way is passed through.
     */
    public boolean goBackIfPossible() {
        try {
            cancelStartApp();
            dismissChoiceDialog();

            if (canGoBack(webView)) {
                    LogUtil.logError("EEE", "web goback");
                    goingBack = true;
                    videoRectVisible = false;
                    videoRect.set(0, 0, 0, 0);
                    goBack();
                    return true;
            }
            return false;
        }catch (Throwable t){
            t.printStackTrace();
        }
        return false;
    }

    /**
     * With "backNotRefreshWeb" on, the previous page comes from the cache only; the next tap, load
     * or reload restores the normal mode through clearCacheMode.
     */
    public void goBack() {
        if (webView != null) {
            if(AppSettings2.getInstance().getBoolean("backNotRefreshWeb", false)) {
                webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ONLY);
            } else
            clearCacheMode();
            webView.goBack();
        }
    }

    public void goForward() {
        if (webView != null) {
            webView.goForward();
        }
    }

    public String getCurrentUrl() {
        try {
            String url = webView.getUrl();
            if (url != null && url.endsWith("/")) {
                url = url.substring(0, url.length() - 1);
            }
            if(AndroidUtils.isEmpty(url)) {
                if(loading) {
                    url = loadingUrl;
                } else {
                    url = lastFinishedUrl;
                }
            }
            return url;
        }catch (Throwable t) {
            t.printStackTrace();
        }

        return null;
    }

    public String getDefaultUserAgent() {
        return defaultUserAgent;
    }

    public String getLastFinishedUrl() { return lastFinishedUrl;}

    public int getMainIconHideOption() {
        return mainIconHideOption;
    }

    public long getPageFinishTime() {
        return pageFinishTime;
    }

    /**
     * Returns null when the WebView is missing or saving fails, so callers must handle a null
     * state.
     */
    public Bundle getState() {
        try {
            if(webView != null) {
                Bundle state = new Bundle();
                webView.saveState(state);
                return state;
            } else
                return null;
        } catch (Exception e) {
            return null;
        }
    }

    public String getTitle() {
        return title;
    }

    public String getUserAgent() {
        return webView.getSettings().getUserAgentString();
    }

    public int getWebScrollY() {
        if(webView == null) return 0;
        return webView.getScrollY();
    }

    public WebView getWebView() {
        return webView;
    }

    public void restoreState(Bundle state) {
        try {
            if (webView != null) {
                webView.restoreState(state);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Waits 20 ms, then asks the page whether its body has a first child; bodyReady keeps polling
     * until it does or loading ends.
     */
    public void checkBodyReady() {
        FooApp.mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                LogUtil.logError("EEE", "call checkBodyReady");
                webView.loadUrl("javascript:try{window.globalfooviewobject.bodyReady((document && document.body && document.body.firstChild) ? 1 : 0);}catch(e){window.globalfooviewobject.bodyReady(0);};");
            }
        }, 20);
    }

    public void findAll(String text, WebView.FindListener findListener) {
        if (webView != null) {
            webView.setFindListener(findListener);
            webView.findAllAsync(text);
        }
    }

    /**
     * The typeof guard defines the helpers when the page lacks them. The walker skips SCRIPT and
     * STYLE subtrees and hidden or off-screen elements. In edit mode it accepts only inputs and
     * textareas; otherwise it accepts those plus elements with innerText and images. The boolean
     * is pasted as "true" or "false".
     */
    public void findAllTexts(final DataCallback cb, final boolean receiveEmptyText) {
        findTextsCallback = cb;
        LogUtil.logError("EEE", "find web alltexts, findEditText:"+receiveEmptyText);
        handler.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:if(typeof galnonoFindAllTexts != 'function'){"+
                                overrideSelectScript+
                                scrollScript+
                                findTextsScript+
                                "};galnonoFindAllTexts(" + receiveEmptyText + ");");
            }
        });

    }

    /**
     * childIdx indexes the inputs found by the last text walk. The text replaces the selection and
     * the caret moves after it. Example: value "abcd", selection 1 to 3, text "X" gives "aXd" with
     * the caret at 2. The content is escaped before it is pasted.
     */
    public void setTextAreaContent(final int childIdx, final String content) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:if(typeof galnonoFindAllTexts != 'function'){"+
                        overrideSelectScript +
                        scrollScript+
                        findTextsScript+
                        "};galnonoSetTextAreaContent(" + childIdx + ",'" + escapeJsString(content) + "');");
            }
        });
    }

    /**
     * The callback stays set after use, so later saveHtml reports go to it as well.
     */
    public void getPageHtml(DataCallback cb) {
        htmlCallback = cb;
        handler.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:window.globalfooviewobject.saveHtml('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
            }
        });
    }

    /**
     * A pinned window without a selection, or an unpinned window that is not refreshable, ends the
     * video layout: the dock is restored once, or the helper is cleaned up after a video resize.
     * Otherwise, in video mode, the main UI is themed 2 for a landscape video (width > height) and
     * 1 otherwise, and the drawer is closed once.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        FloatWindow window = FloatWindowManager.getWindowOf(this);
        if (window != null) {
            if (window.isPinned() && !FooApp.WebWidgetHelper.hasSelection() || !window.isPinned() && !window.isRefreshable()) {
                if (restoreDockOnSize) {
                    if (window.isPinned()) {
                        FooApp.WebWidgetHelper.restoreMainUI(false);
                    } else {
                        window.setWindowAnimation(false, true);
                    }
                    restoreDockOnSize = false;
                } else {
                    if (wasVideoSized) {
                        FooApp.WebWidgetHelper.onDestroy();
                    }
                    wasVideoSized = false;
                    if (mainIconHideOption != -1) {
                        mainIconHideOption = -1;
                        FooApp.WebWidgetHelper.closeDrawer();
                    }
                }
            } else if (videoMode) {
                FooApp.WebWidgetHelper.setTheme(videoWidth > videoHeight ? 2 : 1);
                wasVideoSized = true;
                restoreDockOnSize = true;
                if (mainIconHideOption != 1) {
                    mainIconHideOption = 1;
                    FooApp.WebWidgetHelper.closeDrawer();
                }
            }
            hideButtonsRunnable.run();
        }
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * galnoNoInjectCss decodes the text with atob, so it must be base64; it adds the style at most
     * once per document head.
     */
    private void injectCss(final String css) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    webView.loadUrl("javascript:galnoNoInjectCss(window, '" + css + "');");
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Loads the page again under the fixed alternate agent; desktopUserAgent then stops the 403
     * and OAuth paths from repeating until the next loadUrlWithData.
     */
    final void setDesktopUserAgent() {
        String desktopPixel3 ="Mozilla/5.0 (Linux; Android 6.0; Nexus 5 Build/MRA58N) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/68.0.3440.106 Mobile Safari/537.36";
        setUserAgent(desktopPixel3);
        reloadWeb();
        desktopUserAgent = true;
    }

    /**
     * An empty agent keeps the current one. The choice becomes currentUserAgent, which
     * updateUserAgent restores on pages without a rule, and the page reloads.
     */
    public void setUserAgent(String userAgent) {
        try {
            webView.getSettings().getUserAgentString();
            WebSettings ws = webView.getSettings();
            if (AndroidUtils.isEmpty(userAgent)) {
                userAgent = currentUserAgent;
            }
            currentUserAgent = userAgent;
            ws.setUserAgentString(userAgent);
            reloadWeb();
        } catch (Exception e) {
        }
    }

    public void scrollToTop() {
        if(webView.getScrollY() != 0)
            webView.scrollTo(0,0);
    }

    /**
     * key is a CSS selector and prop an attribute name, both pasted between single quotes
     * unescaped. The page joins the innerText or attribute of every match with "#-f#-o#-o#".
     * Example: two h1 elements "A" and "B" give "string_A#-f#-o#-o#B", so the callback receives
     * "string" and ["A","B"].
     */
    public void getProperty(final String key, final String prop, final DataCallback cb) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                scriptCallback = cb;
                if(AndroidUtils.isEmpty(prop))
                webView.loadUrl("javascript:galnonoGetProperty('"+key+"');");
                else
                    webView.loadUrl("javascript:galnonoGetProperty('"+key+"','"+prop+"');");
            }
        });
    }

    /**
     * An index that does not parse as a number drops the call; the option text is escaped before
     * it is pasted.
     */
    public void setSelectValue(String dataIndex, String viewIndex, String value) {
        String script;
        try {
            script = "javascript:galnoNoSetSelect("+toJsIndex(dataIndex)+","+toJsIndex(viewIndex)+",'"+escapeJsString(value)+"');";
        } catch (NumberFormatException e) {
            return;
        }
        webView.loadUrl(script);
    }

    /**
     * Page indices may arrive as "3.0", so they are parsed as double and truncated to "3";
     * non-numeric text throws NumberFormatException.
     */
    private static String toJsIndex(String value) {
        return String.valueOf((int) Double.parseDouble(value.trim()));
    }

    private static String escapeJsString(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' || c == '\'' || c == '"') {
                sb.append('\\').append(c);
            } else if (c < 0x20 || c == '%' || c == '<' || c == '>' || c == '\u2028' || c == '\u2029') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public void setWebWidgetHandler(WebViewHandler webWidgetHandler) {
        this.webWidgetHandler = webWidgetHandler;
    }

    public void setActionBarWidget(FVActionBarWidget actionBarWidget) {
        this.actionBarWidget = actionBarWidget;
    }

    public void setAllowPermission(boolean allow) {
        allowPermission = allow;

    }

    public void setAlwaysAllowPopup(boolean alwaysAllowPopup) {
        this.alwaysAllowPopup = alwaysAllowPopup;
    }

    public void setInThumbnailMode(boolean inThumbnailMode) {
        this.inThumbnailMode = inThumbnailMode;
    }

    public void setRefUrl(String refUrl) {
        this.refUrl = refUrl;
    }

    /**
     * While true, handleUrl shows the confirm bar instead of launching apps directly; each touch
     * down and each reload clears it.
     */
    public void setRestoreOpen(boolean restoreOpen) {
        this.restoreOpen = restoreOpen;
    }

    public void setWebOnClickListener(View.OnClickListener listener) {
        webClickListener = listener;
    }

    public void findNext(boolean back) {
        if (webView != null) {
            webView.findNext(back);
        }
    }

    public void stopWebLoading() {
        webView.stopLoading();
    }

    /**
     * Any failure is ignored, so a destroyed WebView cannot fail the callers.
     */
    public void clearHistory() {
        LogUtil.logError("EEE", "clear history");
        try {
            webView.clearHistory();
        }catch (Throwable th) {
        }
    }


    /**
     * Cancels a deferred pause, closes the select dialog and a video custom view, then blanks the
     * page. On API 18+ it loads about:blank with ignoreAboutBlank set so onPageFinished leaves it
     * alone; older versions call clearView. While loading, the blanking waits 100 ms after the
     * stop and skips a destroyed WebView.
     */
    public void clearWeb() {
        if (pauseRunnable != null) {
            handler.removeCallbacks(pauseRunnable);
            pauseRunnable = null;
        }

        dismissChoiceDialog();

        if(videoMode && customViewCallback != null) {
            customViewCallback.onCustomViewHidden();
        }

        try {
            if(loading) {
                webView.stopLoading();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (!webView.isDestroyed()) {
                                LogUtil.logError("EEE", "in clear clearHistory");
                                clearHistory();
                                if (sdk18OrLater) {
                                    ignoreAboutBlank = true;
                                    webView.loadUrl("about:blank");
                                } else
                                    webView.clearView();
                            }
                        } catch (Throwable t) { t.printStackTrace();}
                    }
                },100);
            } else {
                LogUtil.logError("EEE", "in clear, clear history");
                clearHistory();
                if (sdk18OrLater) {
                    ignoreAboutBlank = true;
                    webView.loadUrl("about:blank");
                } else
                    webView.clearView();
            }
        }catch (Throwable th) {
        }
    }

    public boolean isLoading() {
        return this.loading;
    }

    public boolean isAtRoot() {
        try {
            return webView.getUrl().endsWith("/");
        } catch (Exception e) {
        }
        return false;
    }

    public void setOnExitListener(ExitListener listener) {
        exitListener = listener;
    }

    /**
     * The callback is stored on the main thread right before the query; a script failure reports
     * an empty string.
     */
    public void getSelectedText(final DataCallback callback) {
        FooApp.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    LogUtil.logError("EEE", "set selectTextCb");
                    selectTextCallback = callback;
                    webView.loadUrl("javascript:try{window.globalfooviewobject.onGetSelectedText(window.getSelection().toString());}catch(e){window.globalfooviewobject.onGetSelectedText('');};");
                }catch (Exception e) {
                }
            }
        });
    }

    /**
     * Simulates the Cancel click, so a checked remember box still stores mode 2; cancelStartApp
     * then removes the bar if the click found no window.
     */
    public void dismissStartAppOnBack() {
        if(startAppShown) {
            View v = startAppConfirmCancel;
            if(v != null) {
                v.callOnClick();
            }
        }
        cancelStartApp();
    }

    /**
     * Recycles this widget's float window, which holds the bar added by showStartAppConfirm.
     */
    private void cancelStartApp() {
        if (startAppShown) {
            FloatWindow window = FloatWindowManager.getWindowOf(this);
            if (window != null) {
                window.recycle();
            }
            startAppShown = false;
        }
    }

    /**
     * Repeat values are skipped, and super is called directly because this class's
     * requestDisallowInterceptTouchEvent does nothing.
     */
    public void setDisallowIntercept(boolean disallowIntercept2) {
        if (this.disallowIntercept == disallowIntercept2)
            return;

        this.disallowIntercept = disallowIntercept2;
        super.requestDisallowInterceptTouchEvent(disallowIntercept2);
    }

    /**
     * Posted on each primary touch down after the long-press timeout; movement past the touch slop
     * or a quick release removes it. Links get the link menu, with Play for http video links.
     * Images get the image menu, with copy only for non-data URLs. Other hits ask for the focused
     * node's href and src, and the handler builds the menu from those.
     */
    Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            clearCacheMode();
            WebView.HitTestResult hitTestResult = null;
            try {
                hitTestResult = webView.getHitTestResult();
            }catch (Exception e) {}
            if (hitTestResult != null) {
                int type = hitTestResult.getType();
                String extra = hitTestResult.getExtra();
                if (type == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
                    ArrayList<String> menuList = new ArrayList<String>();
                    menuList.add(ResourceUtil.getString(StringResources.menu_open_in_new_window));
                    menuList.add(ResourceUtil.getString(StringResources.webview_menu_open_link_background));
                    menuList.add(ResourceUtil.getString(StringResources.webview_menu_copy_link));
                    if (FileTypes.isVideoFile(extra) && PathUtils2.isHttpUrl(extra)) {
                        menuList.add(ResourceUtil.getString(StringResources.action_play));
                    }

                    showContextMenu(menuList, extra, null);
                } else if (type == WebView.HitTestResult.IMAGE_TYPE) {
                    ArrayList<String> menuList = new ArrayList<String>();
                    if (extra != null && !extra.startsWith("data:")) {
                        menuList.add(ResourceUtil.getString(StringResources.webview_menu_copy_link));
                    }
                    menuList.add(ResourceUtil.getString(StringResources.webview_menu_save_pic));
                    menuList.add(ResourceUtil.getString(StringResources.webview_menu_share_img));
                    showContextMenu(menuList, extra, extra);
                } else {
                    Message msg = handler.obtainMessage();
                    msg.obj = hitTestResult;
                    webView.requestFocusNodeHref(msg);
                }
            }
        }
    };

    /**
     * 0 while undecided, 1 once a move locked horizontal, 2 once locked vertical.
     */
    int scrollDirection = 0;
    /**
     * clickedOnce is set by the first tap and cleared by each load, so onPageFinished clears
     * history only for loads nobody has tapped into; tappedLink marks that the next page start
     * came from a tap.
     */
    private boolean clickedOnce = false;
    private boolean tappedLink = false;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        try {
            int x = (int) ev.getRawX();
            int y = (int) ev.getRawY();

            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                // The helpers are reinjected on every touch down so elements added since the last
                // finish get handlers, and findElementAt has its functions.
                injectJsFunctions();
                if (!webView.hasFocus() && webView.hasFocusable()) {
                    webView.requestFocus();
                }
                restoreOpen = false;
                // Scroll-up is assumed possible and horizontal scroll impossible until the page
                // answers the element lookup below.
                jsBridge.canChildScrollUp = true;
                jsBridge.canChildScrollToLeft = false;
                jsBridge.canChildScrollToRight = false;
                // Only the primary pointer records the down point and schedules the long press.
                if(ev.getActionIndex() == 0) {
                    touchDownX = x;
                    touchDownY = y;
                    touchDownTime = System.currentTimeMillis();
                    handler.removeCallbacks(longPressRunnable);
                    handler.postDelayed(longPressRunnable, ViewDimens.LONG_PRESS_TIMEOUT);
                }
                // Both branches look up the element under the finger; touchOnVideo is true only
                // when nested scrolling is on and the page is at its top.
                if (nestedScrollEnabled && webView.getScrollY() <= 0 ) {
                    findElementAt((int) ev.getX(), (int) ev.getY());
                    touchOnVideo = true;
                } else {
                    findElementAt((int) ev.getX(), (int) ev.getY());
                    touchOnVideo = false;
                }
                lastRawY = (int) ev.getRawY();
                // Setting the field to true first makes the following setDisallowIntercept(false)
                // differ from it, so the parent is always told to intercept again.
                disallowIntercept = true;
                if (FooApp.gestureMode) {
                    FooApp.WebWidgetHelper.setNavigation(true, false);
                } else {
                    setDisallowIntercept(false);
                }
                scrollDirection = 0;
            } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
                // The overlay buttons hide as soon as the finger moves vertically past the touch
                // slop.
                if(Math.abs(ev.getRawY() - lastRawY) > touchSlop) {
                    lastRawY = (int) ev.getRawY();
                    hideButtonsRunnable.run();
                }
                if (!FooApp.gestureMode) {
                    // Direction is judged against the down point once the distance passes the
                    // slop. Example: dx 30, dy 5 with slop 16 locks horizontal. Horizontal can
                    // still turn vertical later; vertical stays vertical.
                    if (scrollDirection == 0 || scrollDirection == 1) {
                        int diffHorizontal = Math.abs(x - touchDownX);
                        int diffVertical = Math.abs(y - touchDownY);
                        if (diffVertical > diffHorizontal && diffVertical > touchSlop) {
                            scrollDirection = 2;
                        } else if (diffVertical < diffHorizontal && diffHorizontal > touchSlop) {
                            scrollDirection = 1;
                        }
                    }
                    if (scrollDirection == 1) {

                        // During a horizontal drag the parent is kept out only when the page
                        // element can scroll in the drag's direction; otherwise the parent may
                        // take the swipe.
                        if (x > touchDownX) {
                            // left to right
                            if (jsBridge.canChildScrollToRight) {
                                setDisallowIntercept(true);
                            } else if (!jsBridge.canChildScrollToRight) {
                                setDisallowIntercept(false);
                            }
                        } else {
                            // right to left
                            if (jsBridge.canChildScrollToLeft) {
                                setDisallowIntercept(true);
                            } else if (!jsBridge.canChildScrollToLeft) {
                                setDisallowIntercept(false);
                            }
                        }
                    } else {
                        setDisallowIntercept(false);
                    }
                }
            } else if (ev.getAction() == MotionEvent.ACTION_UP) {
                if(ev.getActionIndex() == 0) {
                    // A tap is an up of the primary pointer within 500 ms and within the touch
                    // slop of the down point.
                    if (System.currentTimeMillis() - touchDownTime < 500 &&
                            Math.abs((int) ev.getRawX() - touchDownX) < touchSlop
                            && Math.abs((int) ev.getRawY() - touchDownY) < touchSlop) {
                        if (!clickedOnce) {
                            clickedOnce = true;
                        }
                        tappedLink = true;
                        clearCacheMode();
                        if(webViewCallback != null) {
                            webViewCallback.onTap();
                        }
                        // Tapping inside the visible video shows the buttons at its right edge, 10
                        // dp from it. Fullscreen sits 10 dp below the video's vertical center and
                        // float 42 dp above it. Example: top 200, height 600 put the center at
                        // 500. Both hide 2000 ms later.
                        if (videoRectVisible && videoButtonEnabled && videoRect.contains(x, y)) {
                            fullscreenParams.topMargin = videoRect.top + videoRect.height() / 2 + ViewDimens.dpToPx(10);
                            fullscreenParams.leftMargin = videoRect.right - ViewDimens.dpToPx(32) - ViewDimens.dpToPx(10);
                            if (fullscreenButton.getParent() != this) {
                                AndroidUtils.removeFromParent(fullscreenButton);
                                addView(fullscreenButton, fullscreenParams);
                            } else
                                updateViewLayout(fullscreenButton, fullscreenParams);
                            fullscreenButton.setVisibility(View.VISIBLE);

                            if (!floatWindowActive) {
                                floatParams.topMargin = videoRect.top + videoRect.height() / 2 - ViewDimens.dpToPx(32) - ViewDimens.dpToPx(10);
                                floatParams.leftMargin = videoRect.right - ViewDimens.dpToPx(32) - ViewDimens.dpToPx(10);
                                if (floatButton.getParent() != this) {
                                    AndroidUtils.removeFromParent(floatButton);
                                    addView(floatButton, floatParams);
                                } else
                                    updateViewLayout(floatButton, floatParams);
                                floatButton.setVisibility(View.VISIBLE);
                            }
                            FooApp.mainHandler.removeCallbacks(hideButtonsRunnable);
                            FooApp.mainHandler.postDelayed(hideButtonsRunnable, 2000);
                        }
                        if (webClickListener != null) {
                            webClickListener.onClick(this);
                        }
                    }
                }

                disallowIntercept = true;
                if (FooApp.gestureMode) {
                    FooApp.WebWidgetHelper.setNavigation(false, false);
                } else {
                    setDisallowIntercept(false);
                }
                // A release within 500 ms cancels the pending long press; later releases leave it,
                // since it has already run or is about to.
                if (System.currentTimeMillis() - touchDownTime < 500)
                    handler.removeCallbacks(longPressRunnable);
                jsBridge.canChildScrollToLeft = false;
                jsBridge.canChildScrollToRight = false;

            } else if (ev.getAction() == MotionEvent.ACTION_CANCEL) {
                disallowIntercept = true;
                if (FooApp.gestureMode) {
                    FooApp.WebWidgetHelper.setNavigation(false, false);
                } else {
                    setDisallowIntercept(false);
                }
                if (System.currentTimeMillis() - touchDownTime < 500)
                    handler.removeCallbacks(longPressRunnable);
                jsBridge.canChildScrollToLeft = false;
                jsBridge.canChildScrollToRight = false;
            }

            // Movement of at least the touch slop on any event cancels the long press.
            if (Math.abs(x-touchDownX) >= ViewDimens.getTouchSlop() || Math.abs(y-touchDownY) >= ViewDimens.getTouchSlop()) {
                handler.removeCallbacks(longPressRunnable);
            }
        }catch (Exception e) {}

        boolean ret = super.dispatchTouchEvent(ev);

        // With two or more pointers the event is always consumed and, outside gesture mode, the
        // parent is kept out, so a pinch reaches the WebView whole.
        if(ev.getPointerCount() >= 2) {
            if(!FooApp.gestureMode) {
                setDisallowIntercept(true);
            }
            return true;
        }
        return ret;
    }

    /**
     * No child, the WebView included, can change the parent's interception; only
     * setDisallowIntercept reaches the parent, through super.
     */
    @Override
    public void requestDisallowInterceptTouchEvent(boolean b) {
        // just disable this
    }

    public void setOnOpenFileChooserListener(OnOpenFileChooserListener listener) {
        onOpenFileChooser = listener;
    }

    public void setCallback(WebViewCallback cb) {
        webViewCallback = cb;
    }

    /**
     * Dereferences webView, so it must run after the lookup in init().
     */
    public void setWebViewNestedScrollingEnabled(boolean enable) {
        webView.setNestedScrollingEnabled(enable);
    }

    public void setWorkflowName(String workflowName) {
        this.workflowName = workflowName;
    }
}

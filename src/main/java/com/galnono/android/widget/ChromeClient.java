/*
 * Handles browser-level events for one FVWebWidget. JavaScript alert, confirm and prompt calls are
 * either answered at once or shown as app dialogs. Geolocation, camera and microphone requests are
 * settled from stored settings and Android runtime permissions. It also opens new windows as new
 * page views, routes file choosers, and enters and leaves fullscreen custom views. Most state
 * lives on the widget itself, so the order of field updates in each callback matters to later
 * callbacks. The open geolocation and media dialogs are kept here so the matching hide and cancel
 * callbacks can dismiss them.
 */
package com.galnono.android.widget;

import app.util2.AndroidVersion;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import callback.WebViewCallback;

import com.galnono.android.AppSettings2;
import com.galnono.android.FVWebviewActivity;
import com.galnono.android.FooApp;
import com.galnono.android.FooInternalUI;
import com.galnono.android.ShadowActivity;
import com.galnono.android.StoragePaths;
import com.galnono.android.dialog.BaseDialog;
import com.galnono.android.dialog.CheckboxDialog;
import com.galnono.android.dialog.EditTextDialog;
import com.galnono.android.dialog.MessageDialog;

import app.model.FloatWindow;
import app.model.FloatWindowManager;
import app.model.InputWindow;
import app.permission2.PermissionManager;
import app.util2.AndroidUtils;
import app.util2.PathUtils2;
import app.util2.ImageUtils;
import app.util2.StringResources;
import app.util2.TypedMap;

import java.io.File;
import java.util.ArrayList;

class ChromeClient extends WebChromeClient {

    final FVWebWidget webWidget;
    /**
     * The geolocation dialog currently shown; while it is non-null, new prompts are not opened.
     */
    CheckboxDialog geoPrompt = null;
    /**
     * The dialog shown for a camera or microphone request, dismissed if the WebView cancels that
     * request.
     */
    MessageDialog mediaDialog = null;
    /**
     * Emptied and dismissed when the fullscreen view is hidden.
     */
    FooInternalUI customViewContainer = null;
    /**
     * The first SurfaceView found inside the current fullscreen view, or null if it has none.
     */
    SurfaceView customView = null;

    ChromeClient(FVWebWidget fVWebWidget) {
        this.webWidget = fVWebWidget;
    }

    /**
     * Depth-first search in child order: a nested group is searched completely before its later
     * siblings, and the first SurfaceView found wins.
     */
    private SurfaceView findSurfaceView(ViewGroup viewGroup) {
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            SurfaceView f;
            if (child instanceof ViewGroup) {
                f = findSurfaceView((ViewGroup) child);
                if (f != null)
                    return f;
            } else if (child instanceof SurfaceView) {
                f = (SurfaceView) child;
                return f;
            }
        }
        return null;
    }

    /**
     * Depth-first like findSurfaceView, but each child is tested as a widget before being
     * descended into, so the outermost matching widget is returned.
     */
    FVWebWidget findWebWidget(ViewGroup viewGroup) {
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            if (child instanceof FVWebWidget)
                return (FVWebWidget) child;
            if (child instanceof ViewGroup) {
                FVWebWidget f = findWebWidget((ViewGroup) child);
                if (f != null)
                    return f;
            }
        }
        return null;
    }

    /**
     * Either legacy argument may be null; onShowFileChooser passes only the array callback. A
     * custom handler set on the widget takes the request entirely, and nothing else here runs.
     */
    protected void openFileChooser(String requestedType, ValueCallback<Uri> valueCallback, ValueCallback<Uri[]> valueCallback2) {
        try {
            if (webWidget.onOpenFileChooser != null) {
                webWidget.onOpenFileChooser.onOpenFileChooser(requestedType, valueCallback, valueCallback2);
                return;
            }
            // Any earlier pending callback receives null first, because WebView expects every
            // chooser callback to be answered exactly once before a new one is stored.
            if (webWidget.fileCallback != null) {
                webWidget.fileCallback.onReceiveValue(null);
            }
            webWidget.fileCallback = valueCallback;
            if (webWidget.fileCallbackLegacy != null) {
                webWidget.fileCallbackLegacy.onReceiveValue(null);
            }
            webWidget.fileCallbackLegacy = valueCallback2;
            String acceptType = requestedType;
            if (AndroidUtils.isBlank(acceptType))
                acceptType = "*/*";
            ShadowActivity.ActivityResultListener old = webWidget.resultListener;

            // Replaced before the web callback is asked, so the new listener is also in place on
            // the path where the callback takes over.
            webWidget.resultListener = new FileChooserResult(this);

            if (webWidget.webViewCallback != null) {
                // A true result means the callback will answer the page itself. The stored
                // callbacks are cleared so this widget never answers them a second time.
                if (webWidget.webViewCallback.onShowFileChooser(requestedType, valueCallback, valueCallback2)) {
                    webWidget.fileCallback = null;
                    webWidget.fileCallbackLegacy = null;
                    return;
                }
            }

            // With no activity instance, the activity is only started and no pick request is sent.
            if (FVWebviewActivity.getInstance() == null) {
                FVWebviewActivity.start(null);
            } else {
                FVWebviewActivity.getInstance().setResultCallback(webWidget.resultListener);
                FVWebviewActivity.getInstance().pickFile(acceptType);
            }
            FooApp.WebWidgetHelper.setAnimated(true, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View getVideoLoadingProgressView() {
        return super.getVideoLoadingProgressView();
    }

    @Override
    public boolean onCreateWindow(WebView webView, boolean isDialog, boolean isUserGesture, Message message) {
        // The new page starts blank and records the opener's URL; the transport then binds the
        // WebView that the page should load into.
        TypedMap typedMap = new TypedMap();
        typedMap.putValue("url", "about:blank");
        typedMap.putValue("webCallback", null);
        typedMap.putValue("webRefUrl", webView.getUrl());
        ViewGroup pageView = FooApp.WebWidgetHelper.createPageView("web", typedMap);
        WebView.WebViewTransport webTransport = (WebView.WebViewTransport) message.obj;
        FVWebWidget findWebWidget = findWebWidget(pageView);
        // Sending the message hands this WebView back to the engine, which then loads the popup's
        // content into it.
        webTransport.setWebView(findWebWidget.webView);
        message.sendToTarget();
        FloatWindow windowOf = FloatWindowManager.getWindowOf(webWidget);
        // A pinned window puts the new widget right after the opener (index + 1); an unpinned one
        // attaches it. With no float window, the page is created but not placed.
        if (windowOf != null) {
            if (windowOf.isPinned()) {
                int index = FooApp.WebWidgetHelper.getViewPosition(webWidget);
                FooApp.WebWidgetHelper.setViewIndex(findWebWidget, index + 1);
            } else {
                FooApp.WebWidgetHelper.attachView(findWebWidget);
            }
        }
        return true;
    }

    @Override
    public void onGeolocationPermissionsHidePrompt() {
        CheckboxDialog checkboxDialog = this.geoPrompt;
        if (checkboxDialog != null) {
            checkboxDialog.dismiss();
        }
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {

        // The location settings page stores 0 grant, 1 ask, 2 deny.
        int loc = AppSettings2.getInstance().getIntPref("web_location_mode", 1);
        // Only mode 2 is refused here; modes 0 and 1 both reach the prompt. Passing false as the
        // last argument keeps the refusal from being remembered for the origin.
        if (webWidget.inThumbnailMode || webWidget.blockGeolocation || loc == 2) {
            callback.invoke(origin, false, false);
            return;
        }

        // A second request arriving while a prompt is open returns without showing another dialog.
        if (this.geoPrompt != null)
            return;
        // The dialog text is the origin, a blank line, then the localized request text.
        StringBuilder sb = new StringBuilder();
        sb.append(origin);
        sb.append("\r\n\n");

        sb.append(webWidget.context.getString(StringResources.request_geo_permission));

        this.geoPrompt = (CheckboxDialog) webWidget.showPermissionDialog(sb.toString(), new GeoLocationPermission(this, callback, origin), true);
    }

    @Override
    public void onHideCustomView() {
        // Drops any pending resume task so it cannot run after leaving fullscreen.
        FooApp.mainHandler.removeCallbacks(webWidget.resumeRunnable);
        ViewGroup viewGroup = this.customViewContainer;
        if (viewGroup != null) {
            viewGroup.removeAllViews();
            this.customViewContainer.dismiss();
        }
        FloatWindow windowOf = FloatWindowManager.getWindowOf(webWidget);
        // Without a float window the method returns here, before the state resets below and before
        // super is called.
        if (windowOf == null) {
            return;
        }
        if (windowOf.isPinned()) {
            FooApp.WebWidgetHelper.refreshAll();
        } else {
            windowOf.bringToFront();
        }
        webWidget.videoMode = false;
        this.customView = null;
        webWidget.floatWindowActive = false;
        windowOf.setAdjustSizeIconVisibility(true);
        if (windowOf.isPinned()) {
            FooApp.WebWidgetHelper.setKeepScreenOn(true);
        } else if (!windowOf.isPinned()) {
            windowOf.setKeepScreenOn(true);
            windowOf.setAdjustSizeIconVisibility(true);
        }
        // A non-zero dockMode restores the saved mode: 2 passes true, and any other non-zero value
        // passes false.
        if (webWidget.dockMode != 0) {
            if (windowOf.isPinned()) {
                FooApp.WebWidgetHelper.setDarkMode(webWidget.dockMode == 2);
            } else {
                windowOf.setWndShowMode(webWidget.dockMode == 2);
            }
        }
        windowOf.saveState();
        webWidget.dockMode = 0;
        webWidget.showModeChanged = false;
        webWidget.orientationChanged = false;
        webWidget.savedViewState = null;
        // When a restore is flagged, onDestroy runs first, then onResume rebuilds the widgets.
        if (webWidget.needRestore) {
            FooApp.WebWidgetHelper.onDestroy();
        }
        webWidget.needRestore = false;
        webWidget.savedOrientation = -1;
        FooApp.WebWidgetHelper.onResume();
        super.onHideCustomView();
    }

    @Override
    public boolean onJsAlert(WebView webView, String url, String message, final JsResult jsResult) {
        // Returning true means the app handles the dialog, so every path must confirm or cancel
        // the result or the page stays blocked. alwaysAllowPopup overrides both suppression
        // checks.
        if (!webWidget.alwaysAllowPopup && (webWidget.skipJsDialogs || webWidget.inThumbnailMode)) {
            jsResult.confirm();
            return true;
        }
        // The deny setting defaults to true, so alerts are confirmed silently unless the setting
        // is off or the widget always allows popups.
        if (!webWidget.alwaysAllowPopup && AppSettings2.getInstance().getBoolean("web_deny_popup", true)) {
            jsResult.confirm();
            return true;
        }

        final MessageDialog messageDialog = new MessageDialog(webWidget.context, message, FloatWindowManager.getUICreatorOf(webWidget));
        // One-element array shared by the button listener and the dismiss listener, so both can
        // tell whether the button already answered.
        final boolean[] zArr = new boolean[]{false};

        messageDialog.setPositiveButton(StringResources.button_confirm, new AlertConfirmListener(this, zArr, messageDialog, jsResult));

        messageDialog.setDismissListener(new ConfirmDismissListener(this, zArr, jsResult));
        // Outside taps cannot close the dialog; it closes only through its buttons or an explicit
        // dismiss.
        messageDialog.setEnableOutsideDismiss(false);
        messageDialog.show();
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView webView, String url, String message, final JsResult jsResult) {
        // Same gating as onJsAlert. Auto-handling calls confirm(), so the page's confirm() sees
        // acceptance.
        if (!webWidget.alwaysAllowPopup && (webWidget.skipJsDialogs || webWidget.inThumbnailMode)) {
            jsResult.confirm();
            return true;
        }

        if (!webWidget.alwaysAllowPopup && AppSettings2.getInstance().getBoolean("web_deny_popup", true)) {
            jsResult.confirm();
            return true;
        }

        final MessageDialog messageDialog = new MessageDialog(webWidget.context, message, FloatWindowManager.getUICreatorOf(webView));
        final boolean[] jsAndroid = new boolean[]{false};
        messageDialog.setPositiveButton(StringResources.button_confirm, new AlertOkClick(this, jsAndroid, messageDialog, jsResult));
        messageDialog.setNegativeButton(StringResources.button_cancel, new AlertCancelClick(this, jsAndroid, messageDialog, jsResult));
        messageDialog.setDismissListener(new AlertCancelOnDismiss(this, jsAndroid, jsResult));
        messageDialog.setEnableOutsideDismiss(false);
        messageDialog.show();
        return true;
    }

    @Override
    public boolean onJsPrompt(WebView webView, String url, String message, String defaultValue, final JsPromptResult jsPromptResult) {
        if (!webWidget.alwaysAllowPopup && (webWidget.skipJsDialogs || webWidget.inThumbnailMode)) {
            // Skipped prompts return the page's own default value, as if the user had accepted it
            // unchanged.
            jsPromptResult.confirm(defaultValue);
            return true;
        }

        // This exact default value opens a password-mode input window instead, and it bypasses the
        // deny-popup setting.
        if ("miuisecurekeyboard".equals(defaultValue)) {
            InputWindow inputWindow = new InputWindow();
            inputWindow.setPasswordMode(true);
            inputWindow.setDataCallback(new PromptResultHandler(this, jsPromptResult));
            inputWindow.show();
        } else {
            if (!webWidget.alwaysAllowPopup && AppSettings2.getInstance().getBoolean("web_deny_popup", true)) {
                jsPromptResult.confirm(defaultValue);
                return true;
            }

            final EditTextDialog editTextDialog = new EditTextDialog(webWidget.context, message, defaultValue, null, FloatWindowManager.getUICreatorOf(webWidget));
            final boolean[] zArr = new boolean[]{false};
            editTextDialog.setPositiveButton(StringResources.button_confirm, new PromptOkClick(this, zArr, editTextDialog, jsPromptResult));

            editTextDialog.setNegativeButton(StringResources.button_cancel, new PromptCancelClick(this, zArr, editTextDialog, jsPromptResult));

            editTextDialog.setDismissListener(new PromptCancelListener(this, zArr, jsPromptResult));
            editTextDialog.setEnableOutsideDismiss(false);
            editTextDialog.show();
        }
        return true;
    }

    @Override
    public void onPermissionRequest(PermissionRequest permissionRequest) {
        // Example: resources [AUDIO, VIDEO], microphone status 2, camera status 0, both OS
        // permissions held. Then askAudio is true and allowList is [VIDEO]. Flow skips the first
        // branch, ungrantAudio is false, and the audio dialog opens with askVideo false.
        String[] resources = permissionRequest.getResources();
        AppSettings2 appSettings = AppSettings2.getInstance();
        int audioStatus = appSettings.getIntPref("web_allow_microphone", 2);
        int videoStatus = AppSettings2.getInstance().getIntPref("web_allow_camera", 2);

        // status 0 grants, 1 refuses, any other value (the default, 2) asks the user
        ArrayList<String> allowList = new ArrayList<>();
        boolean processAudio = false;
        boolean askAudio = false;
        boolean processVideo = false;
        boolean askVideo = false;
        // Audio and video are sorted by their stored status. Any other resource type is always
        // added to the grant list. A refused type (status 1) is neither granted nor asked about.
        for (int i = 0; i < resources.length; i++) {
            if (resources[i].equals("android.webkit.resource.AUDIO_CAPTURE")) {
                if (audioStatus == 0) {
                    allowList.add(resources[i]);
                    processAudio = true;
                } else if (audioStatus != 1) {
                    askAudio = true;
                }
            } else if (resources[i].equals("android.webkit.resource.VIDEO_CAPTURE")) {
                if (videoStatus == 0) {
                    allowList.add(resources[i]);
                    processVideo = true;
                } else if (videoStatus != 1) {
                    askVideo = true;
                }
            } else {
                allowList.add(resources[i]);
            }
        }
        // ungrant means the Android runtime permission is missing. Below API 23 it is treated as
        // held.
        boolean ungrantAudio = true;
        if (AndroidVersion.getSdkInt() < Build.VERSION_CODES.M || ((StoragePaths.appVersion >= 23 || AndroidVersion.getSdkInt() >= Build.VERSION_CODES.M) && PermissionManager.getInstance().hasPermission(FooApp.context, "android.permission.RECORD_AUDIO"))) {
            ungrantAudio = false;
        }
        boolean ungrantVideo = (AndroidVersion.getSdkInt() < Build.VERSION_CODES.M || ((StoragePaths.appVersion >= 23 || AndroidVersion.getSdkInt() >= Build.VERSION_CODES.M) && PermissionManager.getInstance().hasPermission(FooApp.context, "android.permission.CAMERA"))) ? false : true;
        // The request is granted directly only when nothing needs a question and every
        // auto-granted media type already has its OS permission. An empty list grants nothing.
        if (!askAudio && (!processAudio || !ungrantAudio)) {
            if (!askVideo && (!processVideo || !ungrantVideo)) {
                if (allowList.size() > 0) {
                    String[] vs = new String[allowList.size()];
                    for (int i = 0; i < allowList.size(); i++) {
                        vs[i] = allowList.get(i);
                    }
                    permissionRequest.grant(vs);
                }
                return;
            }
            // Video needs handling here: the OS camera permission is requested first if missing;
            // otherwise the user is asked through a dialog.
            if (ungrantVideo) {
                PermissionManager.getInstance().requestPermissions(new String[]{"android.permission.CAMERA"}, new CameraPermissionCallback(this, permissionRequest));
                return;
            }
            MessageDialog messageDialog = (MessageDialog) webWidget.showPermissionDialog(webWidget.context.getString(StringResources.request_video_permission), new VideoOnlyGrant(this, allowList, permissionRequest), false);
            this.mediaDialog = messageDialog;
            return;
        }
        // Reached when audio needs asking or lacks its OS permission; audio is settled first, and
        // askVideo is handed on to the dialog's listener.
        if (ungrantAudio) {
            PermissionManager.getInstance().requestPermissions(new String[]{"android.permission.RECORD_AUDIO"}, new AudioPermissionCallback(this, permissionRequest));
            return;
        }
        this.mediaDialog = (MessageDialog) webWidget.showPermissionDialog(webWidget.context.getString(StringResources.request_audio_permission), new MediaCapturePermission(this, allowList, askVideo, permissionRequest), false);
    }

    @Override
    public void onPermissionRequestCanceled(PermissionRequest permissionRequest) {
        BaseDialog baseDialog = this.mediaDialog;
        if (baseDialog != null) {
            baseDialog.dismiss();
        }
    }


    @Override
    public void onProgressChanged(WebView webView, int progress) {
        // The bar is updated before the page callback is notified.
        webWidget.progressBar.setProgress(progress);

        if (com.galnono.android.StoragePaths.debugMode) {
            Log.d("EEE", "###onprogress " + progress);
        }
        WebViewCallback webViewCallback = webWidget.webViewCallback;
        if (webViewCallback != null) {
            webViewCallback.onProgressChanged(webView, progress);
        }
        super.onProgressChanged(webView, progress);
    }

    @Override
    public void onReceivedIcon(WebView webView, Bitmap bitmap) {
        try {
            String iconDir = FVWebWidget.iconCacheDir;

            if (!new File(iconDir).exists())
                new File(iconDir).mkdirs();

            // Icons are cached per host as the host's hashCode plus ".png". Only the first icon
            // saved for a host is kept; later ones are skipped. Any error, such as a URL without a
            // host, is ignored, and the page callback is still notified.
            String domain = PathUtils2.getHost(webView.getUrl());
            String iconPathFix = iconDir + "/" + domain.hashCode() + ".png";
            if (!new File(iconPathFix).exists()) {
                ImageUtils.saveBitmap(bitmap, iconPathFix, Bitmap.CompressFormat.PNG, 90);
            }
        } catch (Throwable th) {
        }
        WebViewCallback webViewCallback = webWidget.webViewCallback;
        if (webViewCallback != null && bitmap != null) {
            webViewCallback.onReceivedIcon(webView, bitmap);
        }
    }

    @Override
    public void onReceivedTitle(WebView webView, String title) {
        if (title != null) {
            // An "about:blank" title is stored on the widget but not forwarded.
            if (!(webWidget.webViewCallback == null || title.equalsIgnoreCase("about:blank"))) {
                webWidget.webViewCallback.onReceivedTitle(webView, title);
            }
            webWidget.title = title;
            // The OAuth error check runs only below API 23, and only once, until oauthErrorHandled
            // is set.
            if (AndroidVersion.getSdkInt() < Build.VERSION_CODES.M && title.contains("OAuth2 Error") && !webWidget.oauthErrorHandled) {
                webWidget.handleOAuthError();
            }
        }
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback customViewCallback) {
        // customView is cleared first, so a view with no SurfaceView leaves it null rather than
        // holding the last fullscreen's surface.
        this.customView = null;
        if (view instanceof ViewGroup) {
            this.customView = findSurfaceView((ViewGroup) view);
        }
        // The display work is posted, so it runs on the main thread after this method and super
        // have returned.
        FooApp.mainHandler.post(new ShowCustomViewTask(this, customViewCallback, view));
        super.onShowCustomView(view, customViewCallback);
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> valueCallback, FileChooserParams fileChooserParams) {
        openFileChooser(null, null, valueCallback);
        return true;
    }
}

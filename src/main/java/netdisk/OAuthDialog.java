/*
 * Runs a netdisk OAuth sign-in inside a web view shown in a dialog. The constructor inflates the
 * layout and wires the web callback and the dismiss listener. show then picks the TokenStore for
 * the drive type, clears cookies if an account of that type is already saved, opens the dialog and
 * loads the provider's auth URL. Every page start is checked for an authorization code. Once one
 * appears, loading stops and fetchToken exchanges the code on a worker thread, records the server
 * path, tells the listener and dismisses the dialog. show has to run before any page starts
 * loading, because the page callback reads tokenStore, which only show assigns.
 */
package netdisk;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import callback.DismissListener2;
import callback.WebViewCallback;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.dialog.BaseDialog;
import com.galnono.android.widget.FVWebWidget;

import java.util.List;

import app.item.FileItem2;
import app.model.TaskContext;
import app.theme.ThemeLayoutInflater;
import app.util2.AndroidUtils;
import app.util2.LogUtil;
import app.util2.PathUtils2;
import app.util2.StringResources;
import app.util2.ToastUtils;
import com.galnono.android.galnono.fvvideoplayer.R;

public class OAuthDialog {
    private Context context;
    private String driveType;
    private String accountName;
    private Listener listener;
    private ProgressBar progressBar = null;
    private TextView loadingText = null;
    private Handler handler = null;
    private TokenStore tokenStore = null;
    private String authUrl = null;
    private boolean clearExisting = false;
    private String existingAccount = null;
    private View dialogView = null;
    private AuthDialog dialog = null;
    private FVWebWidget webWidget = null;

    public interface Listener {
        void onSuccess(FileItem2 item);

        void onFailed();

        void onDismiss();
    }

    public class AuthDialog extends BaseDialog {

        public AuthDialog(Context context, TaskContext taskContext) {
            super(context, taskContext);
        }

        @Override
        public View getDialogView() {
            return dialogView;
        }

    }

    /**
     * new Handler() needs a Looper on the calling thread, so the dialog has to be built on such a
     * thread; view updates from other threads are posted through that handler.
     */
    public OAuthDialog(Context context, String driveType, String accountName, Listener listener, TaskContext taskContext) {
        this.context = context;
        this.driveType = driveType;
        this.accountName = accountName;
        this.listener = listener;
        this.handler = new Handler();
        dialogView = ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.oauth_netdisk_dialog, null);
        webWidget = dialogView.findViewById(R.id.web_widget);
        webWidget.init();
        // Only the googleDrive type overrides the user agent, taking it from the
        // "gdrive_user_agent" preference with a built-in fallback.
        if (driveType.equals("googleDrive")) {
            webWidget.setUserAgent(AppSettings2.getInstance().getStringPref("gdrive_user_agent", "Mozilla/5.0 Google"));
        }
        webWidget.setCallback(new WebViewCallback() {
            @Override
            public void onReceivedTitle(WebView webView, String title) {
            }

            @Override
            public void onReceivedIcon(WebView webView, Bitmap bitmap) {
            }

            @Override
            public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
                // The progress bar change is posted to the handler's thread, while the code check
                // runs directly inside the callback.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                });
                // extractCode gives null for ordinary pages, so only a page URL carrying the code
                // stops loading and starts the token exchange.
                String code = tokenStore.extractCode(url);
                if (code != null) {
                    webWidget.stopWebLoading();
                    fetchToken(code);
                }
            }

            @Override
            public void onPageFinished(WebView webView, String str, int i) {
                showWebView();
            }

            @Override
            public void onDataReceived(byte[] bArr) {
            }

            @Override
            public void onDownloadStart(String str, String str2, String str3, String str4, long j, String contentDisposition) {
            }

            @Override
            public void onClose() {

            }

            @Override
            public void onProgressChanged(WebView webView, int progress) {

            }

        });
        loadingText = dialogView.findViewById(R.id.auth_page_load_text);
        progressBar = dialogView.findViewById(R.id.auth_page_load_progress);
        dialog = new AuthDialog(context, taskContext);
        // Any dismissal the dialog reports is forwarded to the listener's onDismiss when a
        // listener is set.
        dialog.setDismissListener(new DismissListener2() {
            @Override
            public void onDismiss() {
                if (listener != null) {
                    listener.onDismiss();
                }
            }
        });
    }

    /**
     * Compares case-insensitively each saved netdisk location against the path built for the
     * given drive type and that location's user. Any failure while reading the list counts as no
     * match.
     */
    private boolean hasAccount(String account) {
        try {
            for (FileItem2 item : (List<FileItem2>) AppSettings2.getInstance().getNetdiskItems()) {
                String acc = PathUtils2.getUser(item.getLocation());
                if (PathUtils2.buildPath(account, acc, "/").equalsIgnoreCase(item.getLocation())) return true;
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
        return false;
    }

    public void show() {
        // An unknown drive type gives no token store, so a failure toast is shown and the dialog
        // never opens.
        tokenStore = TokenStore.forType(driveType);
        if (tokenStore == null) {
            ToastUtils.show(StringResources.task_fail, Toast.LENGTH_LONG);
            return;
        }
        try {
            // When an account of this type is already saved, all cookies are removed and flushed
            // so the login page does not start from the existing session. A failure here is logged
            // and the flow continues.
            if (hasAccount(driveType)) {
                CookieManager.getInstance().removeAllCookies(null);
                CookieManager.getInstance().flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER;
        dialog.show(layoutParams, true);
        authUrl = tokenStore.getAuthUrl();
        webWidget.loadUrl(authUrl);
    }

    public void dismissDialog() {
        // Posting lets the worker thread in fetchToken dismiss the dialog on the handler's thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
            }
        });
    }

    /**
     * The exchange runs on a new thread, and fetchAccessToken returns the account name or null. On
     * success the server path is built from the drive type and that name, stored in settings under
     * the display name, wrapped in a FileItem2 and passed to onSuccess, all on the worker thread.
     * A null result calls onFailed instead. Both branches end by dismissing the dialog.
     */
    public void fetchToken(final String code) {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                String accoutHasled = tokenStore.fetchAccessToken(code);
                if (accoutHasled != null) {
                    String path = PathUtils2.buildPath(driveType, accoutHasled, "/");
                    // The old server path is removed only when clearExisting is set and
                    // existingAccount is known.
                    if (clearExisting && existingAccount != null) {
                        AppSettings2.getInstance().removeServerPath(existingAccount);
                    }
                    // An empty caller-supplied name falls back to the account returned by the
                    // exchange, and that value also becomes the item's title.
                    if (AndroidUtils.isEmpty(accountName)) {
                        accountName = accoutHasled;
                    }
                    AppSettings2.getInstance().addServerPath(path, accountName);
                    FileItem2 item = FileItem2.create(path);
                    item.setTitle(accountName);
                    if (listener != null) {
                        listener.onSuccess(item);
                    }
                    // Session cookies are cleared on the main thread after a success; the callback
                    // only logs whether removal happened.
                    FooApp.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            CookieManager.getInstance().removeSessionCookies(new ValueCallback<Boolean>() {
                                public void onCookieRemoved(Boolean aBoolean) {
                                    LogUtil.logError("NetDiskCreator", "remove cooke " + aBoolean);
                                }

                                @Override
                                public void onReceiveValue(Boolean value) {
                                    onCookieRemoved(value);
                                }
                            });
                        }
                    });
                } else {
                    if (listener != null) {
                        listener.onFailed();
                    }
                }
                dismissDialog();
            }
        })).start();
    }

    /**
     * Hides the loading progress and text and shows the web view with focus; it runs each time a
     * page finishes.
     */
    public void showWebView() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
                loadingText.setVisibility(View.GONE);
                webWidget.setVisibility(View.VISIBLE);
                webWidget.requestFocus(View.FOCUS_DOWN);
            }
        });
    }
}

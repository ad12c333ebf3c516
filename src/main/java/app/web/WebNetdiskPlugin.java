/*
 * Base for plugins that show a cloud drive site in an embedded web widget; each subclass supplies
 * a key, a name, an icon and a home URL. Static factories map string keys to subclasses. The
 * constructor builds one cached PluginItem through getItemInfo. ensureViewCreated wires the widget
 * once with a shared callback that caches titles per URL, runs queued work after loads, offers
 * download, play or copy for media downloads, and answers file-chooser requests through a path
 * picker. openWithArgs calls ensureViewCreated first and then posts the actual load to a Handler.
 */
package app.web;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Toast;

import callback.WebViewCallback;

import com.galnono.android.FooApp;
import com.galnono.android.AppSettings2;
import com.galnono.android.dialog.ChoiceDialog;
import com.galnono.android.dialog.MessageDialog;
import com.galnono.android.plugin.HomeViewPlugin;
import com.galnono.android.plugin.PluginBase;
import com.galnono.android.plugin.PluginBase.PluginItem;
import com.galnono.android.plugin.PluginContent;
import com.galnono.android.plugin.PluginMenuItem;
import com.galnono.android.widget.FVWebWidget;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.dialogs.PathPickerDialog;
import app.download.ui.DownloadHelper;
import app.item.FileItem2;
import app.model.FloatWindowManager;
import app.task.DownloadTask;

import app.util2.AndroidUtils;
import app.util2.FileTypes;
import app.util2.HttpDownloader;
import app.util2.LocaleUtils;
import app.util2.LogUtil;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import app.util2.ToastUtils;
import app.util2.TypedMap;

import app.talretro.StringIds;

public abstract class WebNetdiskPlugin extends WebPlugin {
    /**
     * Created on the first openWithArgs; new Handler() binds to the looper of the thread that
     * calls it.
     */
    Handler handler = null;
    /**
     * Looked up only on the first copy action.
     */
    private ClipboardManager clipboardManager = null;

    /**
     * Unknown keys return null, so callers must check the result.
     */
    public static WebNetdiskPlugin createPlugin(Context context, String key) {
        switch (key) {
            case "baidu_pan_web":
                return new BaiduNetdiskPlugin(context);
            case "hecaiyun":
                return new HecaiyunPlugin(context);
            case "xunlei":
                return new XunleiPlugin(context);
            case "tianyiyun":
                return new TianyiyunPlugin(context);
            default:
                return null;
        }
    }

    /**
     * Same mapping without the baidu key, which returns null here.
     */
    public static WebNetdiskPlugin createPluginWithoutBaidu(Context context, String key) {
        switch (key) {
            case "hecaiyun":
                return new HecaiyunPlugin(context);
            case "xunlei":
                return new XunleiPlugin(context);
            case "tianyiyun":
                return new TianyiyunPlugin(context);
            default:
                return null;
        }
    }

    private void removePluginItem() {
        FooApp.WebWidgetHelper.removeItem(pluginItem);
    }

    /**
     * Holds three plugins; the "xunlei" plugin can only be built through the factories.
     */
    public static List getAllPlugins(Context context) {
        List list = new ArrayList<>();
        list.add(new BaiduNetdiskPlugin(context));
        list.add(new HecaiyunPlugin(context));
        list.add(new TianyiyunPlugin(context));
        return list;
    }

    /**
     * In the China region every key passes; elsewhere only the two keys below are rejected, and
     * any other key, including an unknown one, passes.
     */
    public static boolean isSupportedOnDevice(String pluginKey) {
        if (LocaleUtils.isChinaRegion())
            return true;

        if ("hecaiyun".equals(pluginKey)
                || "tianyiyun".equals(pluginKey))
            return false;

        return true;
    }

    /**
     * Recognises the same four keys that createPlugin builds.
     */
    public static boolean isNetdiskKey(String key) {
        return "hecaiyun".equals(key)
                || "xunlei".equals(key)
                || "tianyiyun".equals(key)
                || "baidu_pan_web".equals(key);
    }

    /**
     * Used as the item's background colour in getItemInfo.
     */
    protected abstract int getIconId();

    protected abstract String getName();

    /**
     * Used as the item's icon resource in getItemInfo.
     */
    protected abstract int getNameResId();

    protected abstract String getPluginKey();

    /**
     * Loaded when no url is passed. It also backs NetdiskPluginItem.getUrl and serves as the
     * settings key for a custom label.
     */
    public abstract String getHomeUrl();

    /**
     * Set during construction; after that, getItemInfo only returns it.
     */
    private PluginItem pluginItem;

    public WebNetdiskPlugin(Context context) {
        super(context);
        // This runs before subclass field initialisers, so the overrides getItemInfo calls must
        // not depend on subclass fields.
        pluginItem = getItemInfo();
        pluginItem.favorite = true;
    }

    private void startWebDownload(String url, String fileName, long size, String extra) {
        // Every download goes through the shared helper under the "web" category, with size and
        // extra passed through.
        DownloadHelper.download(url, fileName, FloatWindowManager.getUICreatorOf(rootView), true, true, "web", size, extra);
    }

    /**
     * An inner class so it can read the plugin's started flag, title cache, title bar and widget.
     */
    public class WebPluginCallback implements WebViewCallback {
        @Override
        public void onProgressChanged(WebView view, int progress) {
            // Progress is forwarded only when a page listener is set.
            if (pageListener != null)
                pageListener.onPageProgress(view, progress);
        }

        @Override
        public void onReceivedIcon(WebView view, Bitmap icon) {
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        }

        @Override
        public void onPageFinished(WebView view, String url, int errorCode) {
            Uri uri = Uri.parse(url);
            // Work queued elsewhere runs once, on the next finished load, and is then dropped.
            if (pendingRunnable != null) {
                pendingRunnable.run();
                pendingRunnable = null;
            }
            // Title and stats updates happen only while the plugin is started.
            if (started) {
                // Uses the title that onReceivedTitle stored for this normalised url; with no
                // stored title the bar is left as is.
                String t = (String) pageTitles.get(normalizeUrl(url));
                if (!AndroidUtils.isEmpty(t)) {
                    titleBarWidget.setTitle(t);
                    pluginName = t;
                }
                // Loads that end with a network error are not counted.
                if (!AndroidUtils.isNetworkErrorCode(errorCode))
                    recordSearchStat();
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            // Titles that arrive before start are ignored, so the cache holds only titles seen
            // while started.
            if (!started)
                return;
            String url = view.getUrl();

            if (!AndroidUtils.isEmpty(url)) {
                // Normalised so that onPageFinished looks up the same key.
                url = normalizeUrl(url);
                LogUtil.logError("EEE", "receive title:" + title + ", webUrl:" + url);
                pageTitles.put(url, title);
                titleBarWidget.setTitle(title);
                pluginName = title;

                // In privacy mode the title is shown but the title and url pair is not saved.
                if (!webWidget.isPrivacyMode())
                    FooApp.WebWidgetHelper.saveSetting("web", title, url);
            }
        }

        @Override
        public void onClose() {

        }

        @Override
        public void onDownloadStart(final String url, String userAgent, String contentDisposition, String mimetype, final long contentLength, final String extra) {
            // A url that already has a download task gets only a toast, with no second task.
            if (DownloadTask.findByUrl(url) != null) {
                ToastUtils.show(ResourceUtil.getString(StringIds.action_download)+ResourceUtil.getString(StringIds.action_etc), Toast.LENGTH_LONG);
                return;
            }

            String fileName = HttpDownloader.parseFileName(url, contentDisposition);
            // Audio and video files get a choice menu; any other file downloads directly.
            if (FileTypes.isAudioOrVideoFile(fileName)) {
                ChoiceDialog choiceDialog = new ChoiceDialog(FooApp.context, FloatWindowManager.getUICreatorOf(webWidget));
                List<String> items = new ArrayList<>();
                items.add(ResourceUtil.getString(StringIds.action_download));
                items.add(ResourceUtil.getString(StringIds.action_play));
                items.add(ResourceUtil.getString(StringIds.action_copy));

                // Indices follow the order items were added: 0 download, 1 play, 2 copy; which ==
                // 1 falls through to the else branch, which plays the file.
                choiceDialog.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) { // 下载
                            startWebDownload(url, fileName, contentLength, extra);
                        } else if (which == 2) { // 复制链接
                            // If the service lookup returns null, the copy is skipped without
                            // notice.
                            if (clipboardManager == null)
                                clipboardManager = (ClipboardManager) (FooApp.context.getSystemService(Context.CLIPBOARD_SERVICE));
                            if (clipboardManager != null) {
                                clipboardManager.setText(url);
                            }
                        } else {
                            Intent intent = new Intent();
                            // The url goes in both as an extra and as typed data, with the MIME
                            // type taken from the file name.
                            intent.putExtra("url", url);
                            String type = FileTypes.getMimeType(fileName);
                            intent.setDataAndType(Uri.parse(url), type);
                            FooApp.WebWidgetHelper.sendIntent(intent, false, null, null);
                        }
                        choiceDialog.dismiss();
                    }
                });
                choiceDialog.setShowRadio(false);
                choiceDialog.show();
            } else {
                startWebDownload(url, fileName, contentLength, extra);
            }
        }

        @Override
        public void onDataReceived(byte[] data) {
        }
    }

    /**
     * The default callback, installed by ensureViewCreated; a subclass can replace it after
     * calling super.
     */
    WebPluginCallback callback2 = new WebPluginCallback();

    @Override
    public int openWithArgs(final TypedMap callerInfo) {
        // Must run first so webWidget exists before the posted tasks use it.
        ensureViewCreated();
        if (handler == null)
            handler = new Handler();

        // A url argument replaces the home page; the name is read now but used inside the posted
        // task.
        final String url = callerInfo.getStringOr("url", null);
        final String title = getName();
        if (!AndroidUtils.isEmpty(url)) {
            // Posted rather than run at once, so the load starts after the current message is
            // handled.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    dataPath = title;
                    webWidget.loadUrl(url);
                }
            });

        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The title is set only when the name is non-empty; with a url argument the
                    // bar title is left to onReceivedTitle.
                    if (title != null && title.length() > 0) {
                        pluginName = title;
                        dataPath = title;
                        titleBarWidget.setTitle(title);
                    }

                    webWidget.loadUrl(getHomeUrl());
                }
            });
        }
        return 0;
    }

    @Override
    public PluginContent createPluginView(ViewGroup parentView) {
        final HomeViewPlugin view = new HomeViewPlugin();
        view.setParentView(parentView);

        view.setListener(new HomeViewPlugin.ItemListener() {

            @Override
            public void updateData(TypedMap itemInfo) {
                view.setTitle(pluginItem.label);
            }

            @Override
            public List getSubItems() {
                List ret = new ArrayList();
                ret.add(new PluginMenuItem(ResourceUtil.getString(StringIds.action_delete), new PluginMenuItem.ActionCallback() {
                    @Override
                    public void onAction(View view, String action) {
                        // After confirmation the item is removed and the helper gets item data 201
                        // with null.
                        PluginBase.showDeleteConfirm(FloatWindowManager.getUICreatorOf(view), pluginItem.label, new Runnable() {
                            @Override
                            public void run() {
                                removePluginItem();
                                FooApp.WebWidgetHelper.setItemData(201, null);
                            }
                        });
                    }
                }));
                return ret;
            }

            @Override
            public void refreshItems() {

            }
        });
        return view;
    }

    @Override
    public PluginItem getItemInfo() {
        // Once built, the item is returned as is, so the label and settings are read only on the
        // first call.
        if (pluginItem != null)
            return pluginItem;

        // E-ink mode with a Chinese locale uses view type 3; any other combination uses 2.
        int viewType = AppSettings2.getInstance().isEInkMode() && LocaleUtils.isChineseLocale() ? 3 : 2;
        pluginItem = new NetdiskPluginItem(this, viewType);
        pluginItem.id = getPluginKey();
        pluginItem.hidden = true;
        pluginItem.iconRes = getNameResId();
        pluginItem.bgColor = getIconId();
        pluginItem.pinnedOnTop = true;
        // A server-path setting keyed by the home URL overrides the label; an empty value falls
        // back to getName().
        pluginItem.label = AppSettings2.getInstance().getServerPathValue(getHomeUrl());
        if (TextUtils.isEmpty(pluginItem.label))
            pluginItem.label = getName();
        return pluginItem;
    }

    @Override
    public List getExtraList() {
        List ret = super.getExtraList();
        // Confirming this entry removes the item and then refreshes the helper.
        ret.add(new PluginMenuItem(ResourceUtil.getString(StringIds.action_delete), new PluginMenuItem.ActionCallback() {
            @Override
            public void onAction(View view, String action) {
                final MessageDialog dialog = new MessageDialog(FooApp.context, ResourceUtil.getString(StringResources.action_delete),
                        ResourceUtil.getString(StringResources.delete_confirm) + "\n" + pluginItem.label, FloatWindowManager.getUICreatorOf(view));
                dialog.setPositiveButton(StringResources.button_confirm, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        removePluginItem();
                        FooApp.WebWidgetHelper.refresh();
                    }
                });
                dialog.setDefaultNegativeButton();
                dialog.show();
            }
        }));
        return ret;
    }

    /**
     * Resolves its URL through the owning plugin, so it always follows that plugin's getHomeUrl.
     */
    public static class NetdiskPluginItem extends PluginItem {
        private WebNetdiskPlugin ownerPlugin;
        public NetdiskPluginItem(WebNetdiskPlugin plugin, int viewType) {
            super(viewType);
            ownerPlugin = plugin;
        }

        public String getUrl() {
            return ownerPlugin.getHomeUrl();
        }
    }


    @Override
    protected void ensureViewCreated() {
        // Only the first call wires the widget, so listeners are never added twice.
        if (rootView == null) {
            super.ensureViewCreated();
            // Set after super so this callback replaces whatever the superclass installed.
            webWidget.setCallback(callback2);
            webWidget.setDownloadEnabled(true);

            webWidget.setOnOpenFileChooserListener(new FVWebWidget.OnOpenFileChooserListener() {
                @Override
                public void onOpenFileChooser(String acceptType, final ValueCallback uploadFile, final ValueCallback uploadFiles) {
                    final PathPickerDialog pathPickerDialog = new PathPickerDialog(FooApp.context, FloatWindowManager.getUICreatorOf(webWidget));
                    pathPickerDialog.setTitle(ResourceUtil.getString(StringIds.pick_and_return_file_title));
                    // Answers the single-file callback when it is present, otherwise the
                    // multi-file one with a one-element array; failures are only logged.
                    pathPickerDialog.setSelectListener(new PathPickerDialog.PathSelectValidator() {
                        @Override
                        public boolean accept(FileItem2 path) {
                            try {
                                Uri uri = Uri.fromFile(new File(path.getIdentifier()));
                                if (uploadFile != null) {
                                    uploadFile.onReceiveValue(uri);
                                } else if (uploadFiles != null) {
                                    uploadFiles.onReceiveValue(uri == null ? null : new Uri[]{uri});
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Returning true accepts any chosen path.
                            return true;
                        }
                    });
                    // Cancel still answers with null, because WebView expects every chooser
                    // request to get a reply.
                    pathPickerDialog.setNegativeButton(StringIds.button_cancel, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                if (uploadFile != null) {
                                    uploadFile.onReceiveValue(null);
                                } else if (uploadFiles != null) {
                                    uploadFiles.onReceiveValue(null);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            pathPickerDialog.dismiss();
                        }
                    });
                    pathPickerDialog.show();
                }
            });
        }
    }
}

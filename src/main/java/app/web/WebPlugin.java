/*
 * Shows a web page inside the app's plugin framework. ensureViewCreated inflates the layout once,
 * wires the title bar and the FVWebWidget, and installs webCallback, which passes each page event
 * to an optional outer callback before updating titles, the keyword, thumbnails and downloads.
 * openWithArgs reads a TypedMap of options, picks the start URL and title, and loads the page.
 * Static helpers load a URL in a detached widget to capture home-screen thumbnails into a
 * PluginEntry, guarded by entry.flag. Menu actions from getExtraList often send setItemData events
 * that return here through onEvent.
 */
package app.web;

import app.util2.AndroidVersion;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import callback.DataCallback;
import callback.DismissListener2;
import callback.PluginView;
import callback.WebViewCallback;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.StoragePaths;
import com.galnono.android.clipboard.ClipboardMgr;
import com.galnono.android.dialog.AdFilterDialog;
import com.galnono.android.dialog.ChoiceDialog;
import com.galnono.android.dialog.DoubleTimePickerDialog;
import com.galnono.android.dialog.EditTextDialog;
import com.galnono.android.dialog.MessageDialog;
import com.galnono.android.dialog.NewTagUrlDialog;
import com.galnono.android.fooclasses.ObservableWebView;
import com.galnono.android.fooclasses.nestedscroll.NestedScrollParentLayout;
import com.galnono.android.keywords.KeywordList;
import com.galnono.android.plugin.CheckablePluginItem;
import com.galnono.android.plugin.PluginBase;
import com.galnono.android.plugin.PluginContent;
import com.galnono.android.plugin.PluginMenuItem;
import com.galnono.android.task.BaseTask;
import com.galnono.android.task.TaskStatusListener;
import com.galnono.android.theme.nightmode.NightModeHelper;
import com.galnono.android.widget.FVActionBarWidget;
import com.galnono.android.widget.FVWebWidget;
import com.galnono.android.widget.RegionCropView;

import app.talretro.ActionBarPresenter;
import app.talretro.TalreTroViewHelper;
import app.talretro.StringIds;

import app.config.UserAgentDialog;
import app.config.UserAgentStore;
import app.config.WebUaRule;

import app.theme.ThemeLayoutInflater;

import app.translate.GoogleTranslateEngine;

import app.search3.SearchEngine;
import app.search3.SearchManager;

import app.model.FloatWindowManager;
import app.model.TaskContext;

import app.view.ExitListener;
import app.view.PageView;

import app.item.DataUriItem;
import app.item.FileItem2;

import app.task.CopyTask;
import app.download.ui.DownloadHelper;
import app.webhandler.AmazonShopTheLookHandler;
import app.webhandler.HtmlContentWebHandler;
import app.webhandler.SogouUploadWebHandler;
import app.webhandler.TinEyeUploadWebHandler;

import app.torririx.LuckyWebPlugin;
import app.util2.AndroidUtils;
import app.util2.PathUtils2;
import app.util2.AppCache;
import app.util2.DefaultBrowserHelper;
import app.util2.HttpDownloader;
import app.util2.LocaleUtils;
import app.util2.LogUtil;
import app.util2.ResourceUtil;
import app.util2.ScreenUtils;
import app.util2.ShareUtils;
import app.util2.ThemeColorMap;
import app.util2.ToastUtils;
import app.util2.TypedMap;
import app.util2.UriUtils;
import app.util2.ViewDimens;
import app.util2.ImageUtils;
import app.util2.NetworkUtil;
import app.util2.WeChatShare;

import plugin.weather.WeatherPlugin;

import bookmark.BookmarkManager;

import honor.HonorManager;

import keyword.dialog.KeywordPlugin;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import news.NewsPlugin;
import com.galnono.android.galnono.fvvideoplayer.R;

/**
 * Behaviour depends on the runtime type: instanceof checks against KeywordPlugin, WeatherPlugin,
 * NewsPlugin and LuckyWebPlugin turn on thumbnail features or choose the statistic that is
 * counted.
 */
public class WebPlugin extends PluginBase {
   /**
    * Optional observer set through setPageListener. webCallback forwards each progress change to
    * it after the outer callback.
    */
   public interface PageListener {
      void onPageProgress(WebView view, int progress);
   }

   /**
    * Shared by all instances. getPluginInfo creates it once and reassigns its label on every call,
    * so getItemInfo on any WebPlugin returns this same object and entry.
    */
   private static PluginBase.PluginItem sDefaultPluginInfo;
   protected View rootView;
   protected FVActionBarWidget titleBar;
   protected ActionBarPresenter titleBarWidget;
   private DefaultBrowserHelper defaultBrowserHelper;
   PageListener pageListener;
   protected FVWebWidget webWidget = null;
   /**
    * Maps a normalized URL (one trailing slash removed, then UriUtils-normalized) to the last
    * title received for it. onPageFinished uses it to restore the title for a page that loads
    * without a fresh onReceivedTitle. Cleared in onDestroy.
    */
   protected HashMap pageTitles = new HashMap<>();
   /**
    * Time in milliseconds at which the last keyword was stored in dataPath. getSearchDelay returns
    * it.
    */
   protected long keywordTime = 0L;
   /**
    * Latest icon from onReceivedIcon, reset on each page start. Share actions pass it as the
    * preview image.
    */
   public Bitmap thumbnailBitmap = null;
   /**
    * One-shot gate reopened by openWithArgs. The first icon that arrives saves the engine icon and
    * calls onThumbnailCaptured. onIconUnavailable closes the gate without doing either.
    */
   boolean needThumbnail = true;
   /**
    * Outer callback taken from the webCallback argument of openWithArgs. Every webCallback method
    * notifies it first. For onDataReceived it replaces the default saving.
    */
   WebViewCallback callback = null;
   /**
    * Installed on the widget only by ensureViewCreated. Each method forwards to callback when one
    * is set, then applies this plugin's own handling.
    */
   WebViewCallback webCallback = new WebViewCallback() {
      @Override
      public void onProgressChanged(WebView view, int progress) {
         WebViewCallback outer = WebPlugin.this.callback;
         if (outer != null) {
            outer.onProgressChanged(view, progress);
         }

         PageListener listener = WebPlugin.this.pageListener;
         if (listener != null) {
            listener.onPageProgress(view, progress);
         }
      }

      @Override
      public void onReceivedTitle(WebView view, String title) {
         WebViewCallback outer = WebPlugin.this.callback;
         if (outer != null) {
            outer.onReceivedTitle(view, title);
         }

         // started is set by onResume or applyArgs and cleared by onDestroy. Titles that arrive
         // outside that window do not touch the title bar or the saved settings.
         if (WebPlugin.this.started) {
            String url = view.getUrl();
            if (!AndroidUtils.isEmpty(url)) {
               // The slash is read before normalizeUrl strips it. The page is then keyed without
               // the slash, but the saved setting gets the slash added back, so it keeps the
               // page's own form.
               boolean endsWithSlash = url.endsWith("/");
               String webUrl = WebPlugin.this.normalizeUrl(url);
               LogUtil.logError("EEE", "receive title:" + title + ", webUrl:" + webUrl);
               WebPlugin.this.pageTitles.put(webUrl, title);
               WebPlugin.this.titleBarWidget.setTitle(title);
               WebPlugin.this.pluginName = title;
               if (!WebPlugin.this.webWidget.isPrivacyMode() && !webUrl.startsWith("about://")) {
                  FooApp.WebWidgetHelper.saveSetting("web", title, endsWithSlash ? webUrl + "/" : webUrl);
               }
            }
         }
      }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
         WebViewCallback outer = WebPlugin.this.callback;
         if (outer != null) {
            outer.onPageStarted(view, url, favicon);
         }

         // A new page makes the old icon invalid. The close icon shown next serves as a stop
         // button until onPageFinished, or a tap on it, hides it again.
         WebPlugin.this.thumbnailBitmap = null;
         // Called at both page start and page finish, so a search-result URL updates dataPath
         // whether it was entered directly or reached by redirect.
         WebPlugin.this.setKeywordFromUrl(url);
         ImageView icon = WebPlugin.this.closeIcon;
         if (icon != null) {
            icon.setVisibility(View.VISIBLE);
         }
      }

      @Override
      public void onPageFinished(WebView view, String url, int errorCode) {
         WebViewCallback outer = WebPlugin.this.callback;
         if (outer != null) {
            outer.onPageFinished(view, url, errorCode);
         }

         // A runnable left by post() during a reload runs once the page finishes, then is cleared
         // so onPause or onDestroy cannot run it a second time.
         Runnable pending = WebPlugin.this.pendingRunnable;
         if (pending != null) {
            pending.run();
            WebPlugin.this.pendingRunnable = null;
         }

         ImageView icon = WebPlugin.this.closeIcon;
         if (icon != null) {
            icon.setVisibility(View.GONE);
         }

         if (WebPlugin.this.started) {
            // Uses the same normalized key as onReceivedTitle, so a finished page whose title was
            // seen earlier gets that title back in the title bar.
            String title = (String) WebPlugin.this.pageTitles.get(WebPlugin.this.normalizeUrl(url));
            if (!AndroidUtils.isEmpty(title)) {
               WebPlugin.this.titleBarWidget.setTitle(title);
               WebPlugin.this.pluginName = title;
            }

            // Statistics count only loads without a network error code. recordSearchStat itself
            // records at most once per openWithArgs.
            if (!AndroidUtils.isNetworkErrorCode(errorCode)) {
               WebPlugin.this.recordSearchStat();
            }
         }

         WebPlugin.this.setKeywordFromUrl(url);
         // Proceeds only for keyword plugins that have an entry and a real finished URL;
         // updateThumbnailAsync checks this.
         WebPlugin.this.updateThumbnailAsync();
      }

      @Override
      public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength, String extra) {
         TaskContext defaultContext = FooApp.uiCreator;
         // Dialogs and downloads attach to the web helper's task context while it is visible.
         // Otherwise they attach to the app-wide FooApp.uiCreator.
         final TaskContext taskContext = FooApp.WebWidgetHelper.isVisible() ? FooApp.WebWidgetHelper.getTaskContext() : defaultContext;
         WebViewCallback outer = WebPlugin.this.callback;
         if (outer != null) {
            outer.onDownloadStart(url, userAgent, contentDisposition, mimeType, contentLength, extra);
         }

         // URLs that are not HTTP, such as data URIs that FileItem2 turns into a DataUriItem, are
         // not sent to the downloader. After a confirmation they are copied into the Download
         // folder with a CopyTask.
         if (!url.startsWith("http://") && !url.startsWith("https://")) {
            final FileItem2 sourceItem = FileItem2.create(url);
            // A data URI has no path to take a name from, so the item title is used. Other schemes
            // get a name parsed from the URL and Content-Disposition.
            final String fileName = sourceItem instanceof DataUriItem ? sourceItem.getTitle2() : HttpDownloader.parseFileName(url, contentDisposition);
            FooApp.mainHandler.post(new Runnable() {
               @Override
               public void run() {
                  final MessageDialog dialog = new MessageDialog(FooApp.context, ResourceUtil.getString(StringIds.action_download), ResourceUtil.getString(StringIds.msg_download_confirm) + "\n\n" + fileName, taskContext);
                  dialog.setDefaultNegativeButton();
                  dialog.setPositiveButton(StringIds.button_confirm, new View.OnClickListener() {
                     @Override
                     public void onClick(View view) {
                        try {
                           FileItem2 targetDir = FileItem2.create(StoragePaths.sdcardPath + "/Download");
                           // If either item could not be created, nothing is copied. Exceptions
                           // are swallowed. In every case the dialog is dismissed afterwards.
                           if (sourceItem != null && targetDir != null) {
                              BaseTask task = new CopyTask(sourceItem, targetDir, fileName, FloatWindowManager.getUICreatorOf(WebPlugin.this.rootView));
                              task.addTaskStatusChangeListener(new TaskStatusListener() {
                                 @Override
                                 public void onTaskStatusChanged(BaseTask changedTask, int oldStatus, int newStatus) {
                                    // Only the change to status 4 is reported: a toast says either
                                    // completed or cancelled, depending on isSucceed.
                                    if (newStatus == 4) {
                                       if (changedTask.isSucceed()) {
                                          ToastUtils.show(ResourceUtil.getString(StringIds.action_download) + "-" + ResourceUtil.getString(StringIds.task_success), Toast.LENGTH_LONG);
                                          return;
                                       }
                                       ToastUtils.show(ResourceUtil.getString(StringIds.task_cancel), Toast.LENGTH_LONG);
                                    }
                                 }
                              });
                              task.start();
                           }
                        } catch (Exception e) {
                        }

                        dialog.dismiss();
                     }
                  });
                  dialog.setDismissListener(new DismissListener2() {
                     @Override
                     public void onDismiss() {
                        AndroidUtils.notifyTaskEnd();
                     }
                  });
                  // notifyTaskStart before show is paired with notifyTaskEnd in the dismiss
                  // listener. Every way of dismissing the dialog therefore balances it.
                  AndroidUtils.notifyTaskStart();
                  dialog.show();
               }
            });
            return;
         }

         String fileName = HttpDownloader.parseFileName(url, contentDisposition);
         // With no Content-Disposition header and no dot in the parsed name, the name is not
         // trusted and null is passed, so DownloadHelper decides the file name.
         if (TextUtils.isEmpty(contentDisposition) && fileName.indexOf(".") < 0) {
            DownloadHelper.download(url, null, taskContext, true, true, "web", contentLength, extra);
            return;
         }

         DownloadHelper.download(url, fileName, taskContext, true, true, "web", contentLength, extra);
      }

      @Override
      public void onReceivedIcon(WebView view, final Bitmap icon) {
         WebViewCallback outer = WebPlugin.this.callback;
         if (outer != null) {
            outer.onReceivedIcon(view, icon);
         }

         // Every icon becomes the share preview. Only the first icon after openWithArgs saves the
         // engine icon and triggers onThumbnailCaptured.
         WebPlugin.this.thumbnailBitmap = icon;
         if (WebPlugin.this.needThumbnail) {
            WebPlugin.this.needThumbnail = false;
            // searchEngineKey is copied into a final local for the posted runnable and then
            // cleared. The engine's icon file is therefore saved at most once per open.
            if (!AndroidUtils.isEmpty(WebPlugin.this.searchEngineKey)) {
               final String engineKey = WebPlugin.this.searchEngineKey;
               WebPlugin.this.searchEngineKey = null;
               // Saving is posted to FooApp.mainHandler instead of running inside the callback.
               FooApp.mainHandler.post(new Runnable() {
                  @Override
                  public void run() {
                     SearchManager.getInstance().saveIconFile(engineKey, icon);
                  }
               });
            }

            // Hook for subclasses. The base implementation is empty.
            WebPlugin.this.onThumbnailCaptured(icon);
         }
      }

      @Override
      public void onDataReceived(byte[] data) {
         WebViewCallback outer = WebPlugin.this.callback;
         if (outer != null) {
            // With an outer callback the data goes only to that callback. saveContent runs only
            // when no callback was supplied.
            outer.onDataReceived(data);
            return;
         }

         FooApp.WebWidgetHelper.saveContent(data);
      }

      @Override
      public void onIconUnavailable() {
         WebViewCallback outer = WebPlugin.this.callback;
         if (outer != null) {
            outer.onIconUnavailable();
         }

         // Closes the one-shot gate, so a later icon on this page does not save an engine icon or
         // call onThumbnailCaptured.
         WebPlugin.this.needThumbnail = false;
      }
   };
   /**
    * Title-bar icon reused as a stop-loading button. It is shown on page start and hidden on page
    * finish or when tapped.
    */
   ImageView closeIcon = null;
   /**
    * True when openWithArgs received a non-empty keyword. recordSearchStat consumes it to count
    * one SEARCH step.
    */
   private boolean hasKeyword = false;
   /**
    * Reset by each openWithArgs, so at most one statistic is recorded for each opened page.
    */
   private boolean recordedSearch = false;
   /**
    * Image-search engine key from the open arguments. It selects the upload page and handler in
    * openWithArgs and is consumed when the first icon arrives.
    */
   String searchEngineKey = null;
   /**
    * Gates title and statistics handling in webCallback. Set by onResume (only when a widget
    * exists) and by applyArgs; cleared by onDestroy.
    */
   boolean started = false;
   ExitListener exitListener = null;
   /**
    * Runnable waiting for a reload started by post(). Whichever comes first of onPageFinished,
    * onPause and onDestroy runs it and clears it.
    */
   protected Runnable pendingRunnable = null;
   /**
    * While true, title-bar text drives find-in-page instead of URL entry.
    */
   private boolean inFindMode = false;
   /**
    * Overlay for choosing the thumbnail crop region. Back handling in isViewerActive removes it
    * first, and onDestroy removes it too.
    */
   private RegionCropView findView = null;
   protected Context context;

   public WebPlugin(Context context) {
      this.context = context;
   }

   /**
    * Reads the stored start and end times (defaults 23:00 and 05:00), shows them in a two-time
    * picker, and on confirm stores the new times and runs onConfirm. The negative button runs
    * nothing here, so mode and times stay unchanged.
    */
   final void showNightModeTimePicker(TaskContext taskContext, final Runnable onConfirm) {
      String startTime = AppSettings2.getInstance().getStringPref("web_night_m_s_time", "23:00");
      String endTime = AppSettings2.getInstance().getStringPref("web_night_m_e_time", "05:00");
      // Splitting on the colon gives hour then minute, so 23:00 becomes 23 and 0.
      String[] startParts = startTime.split(":");
      String[] endParts = endTime.split(":");
      int startHour = Integer.parseInt(startParts[0]);
      int startMinute = Integer.parseInt(startParts[1]);
      int endHour = Integer.parseInt(endParts[0]);
      int endMinute = Integer.parseInt(endParts[1]);
      final DoubleTimePickerDialog dialog = new DoubleTimePickerDialog(FooApp.context, ResourceUtil.getString(StringIds.mode_auto_start), startHour, startMinute, endHour, endMinute, true, taskContext);
      dialog.setDefaultNegativeButton();
      dialog.setPositiveButton(ResourceUtil.getString(StringIds.button_confirm), new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            int newStartHour = dialog.getStartHour();
            int newStartMinute = dialog.getStartMinute();
            int newStopHour = dialog.getStopHour();
            int newStopMinute = dialog.getStopMinute();
            // Times are written without zero padding, so 7:05 is stored as 7:5. Integer.parseInt
            // reads both forms back to the same numbers.
            AppSettings2.getInstance().setStringPref("web_night_m_s_time", newStartHour + ":" + newStartMinute);
            AppSettings2.getInstance().setStringPref("web_night_m_e_time", newStopHour + ":" + newStopMinute);
            dialog.dismiss();
            // onConfirm runs after both times are saved, so its dark-mode check already sees the
            // new schedule.
            onConfirm.run();
         }
      });
      dialog.show();
   }

   /**
    * Posts createThumbnail to the main handler for keyword plugins whose entry exists and whose
    * widget finished a real page. When capture succeeds and the helper exists, it calls
    * setSelectable(false, true).
    */
   final void updateThumbnailAsync() {
      final PluginBase.PluginEntry entry = this.getItemInfo().entry;
      if (this instanceof KeywordPlugin && entry != null && isPageLoaded(entry, this.webWidget)) {
         FooApp.mainHandler.post(new Runnable() {
            @Override
            public void run() {
               try {
                  LogUtil.logError("FooWebPlugin", "updateThumbnail:" + entry.url);
                  if (WebPlugin.createThumbnail(WebPlugin.this.webWidget, entry.url, entry) && FooApp.WebWidgetHelper != null) {
                     FooApp.WebWidgetHelper.setSelectable(false, true);
                  }
               } catch (Exception e) {
                  e.printStackTrace();
               }
            }
         });
      }
   }

   /**
    * A page counts as loaded when some URL has finished and that URL is not about:blank (compared
    * ignoring case). The widget must be non-null.
    */
   static boolean isPageLoaded(PluginBase.PluginEntry entry, FVWebWidget widget) {
      return entry != null && widget.getLastFinishedUrl() != null && !"about:blank".equalsIgnoreCase(widget.getLastFinishedUrl());
   }

   /**
    * On Android 10 and later, while this app is not the default browser, counts opens in
    * browser_open_time and prompts on the second open only. Stored 0 becomes 1 with no prompt, 1
    * becomes 2 with the prompt, and from 2 the count reaches 3, which is never stored, so the
    * prompt never returns.
    */
   private void checkDefaultBrowser() {
      try {
         if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.Q && !DefaultBrowserHelper.isGalnonoDefaultBrowser()) {
            int openTimes = AppSettings2.getInstance().getIntPref("browser_open_time", 0) + 1;
            if (openTimes < 3) {
               AppSettings2.getInstance().setIntPref("browser_open_time", openTimes);
               if (openTimes == 2) {
                  final MessageDialog dialog = new MessageDialog(FooApp.context, ResourceUtil.getString(StringIds.action_hint), ResourceUtil.getString(StringIds.setting_web_default_browser) + ResourceUtil.getString(StringIds.mark_question), FooApp.WebWidgetHelper.getTaskContext());
                  dialog.setDefaultNegativeButton();
                  // The helper is kept in a field so onStart can unregister it when the user comes
                  // back. Its callback shows a success toast only if this app has become the
                  // default.
                  dialog.setPositiveButton(StringIds.menu_setting, view -> {
                     (this.defaultBrowserHelper = new DefaultBrowserHelper(() -> {
                        LogUtil.logError("FooWebPlugin", "checkDefaultBrowser browser changed");
                        if (DefaultBrowserHelper.isGalnonoDefaultBrowser()) {
                           ToastUtils.show(StringIds.task_success, Toast.LENGTH_LONG);
                        }
                     })).requestSetDefault();
                     dialog.dismiss();
                  });
                  dialog.show();
               }
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Builds a home-screen card whose page view shows entry.icon in the given ImageView, or an
    * "empty" label when there is no icon. The container and its two children are created lazily by
    * getView.
    */
   public static PluginContent createThumbnailWidget(ViewGroup group, final ImageView image, final PluginBase.PluginEntry entry, String title) {
      return new TalreTroViewHelper(FooApp.context, group, null, title) {
         @Override
         protected TalreTroViewHelper.PluginPageView createPageView() {
            return new TalreTroViewHelper.PluginPageView() {
               private int lastHash = 0;
               private FrameLayout container = new FrameLayout(FooApp.context);
               private TextView emptyText = new TextView(FooApp.context);

               @Override
               public void hide() {
               }

               @Override
               public void setBottomInset(int state) {
               }

               @Override
               public void load(TypedMap data) {
                  if (entry != null && entry.icon != null) {
                     // The bitmap is set again only when the icon's hashCode differs from the last
                     // one applied.
                     if (this.lastHash != entry.icon.hashCode()) {
                        image.setImageBitmap(entry.icon);
                        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        this.lastHash = entry.icon.hashCode();
                        image.invalidate();
                        this.emptyText.setVisibility(View.INVISIBLE);
                     }

                  } else {
                     // The switch back to the empty label happens once. lastHash 0 marks the empty
                     // state.
                     if (this.lastHash != 0) {
                        image.setImageDrawable(null);
                        image.invalidate();
                        this.emptyText.setVisibility(View.VISIBLE);
                     }

                     this.lastHash = 0;
                  }
               }

               @Override
               public LinearLayout.LayoutParams getLayoutParams() {
                  // Height is StoragePaths.maxWidth, with 10dp margins at each side and 16dp
                  // below.
                  LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, StoragePaths.maxWidth);
                  params.gravity = Gravity.CENTER;
                  params.leftMargin = params.rightMargin = ViewDimens.dpToPx(10);
                  params.bottomMargin = ViewDimens.dpToPx(16);
                  return params;
               }

               @Override
               public View getView() {
                  // Children are added only on the first call. The image is layered over the
                  // label, and the label's visibility is toggled by load.
                  if (this.container.getChildCount() == 0) {
                     this.emptyText.setGravity(Gravity.CENTER);
                     this.emptyText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0F);
                     this.emptyText.setTextColor(ResourceUtil.getColor2(R.color.plugin_text_right_color));
                     this.emptyText.setText(StringIds.empty);
                     this.container.addView(this.emptyText, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                     this.container.addView(image, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                  }

                  return this.container;
               }
            };
         }
      }.getPluginView();
   }

   /**
    * Draws the widget into an RGB_565 bitmap and crops it using the helper window size and
    * entry.sortOrder as offset. It saves the crop as PNG at entry.dataPath and updates and
    * persists the entry. Returns true only if all of that succeeded; a null entry or failed
    * capture returns false.
    */
   public static boolean createThumbnail(FVWebWidget widget, String url, PluginBase.PluginEntry entry) {
      if (entry == null) {
         return false;
      }
      try {
         Point windowSize = FooApp.WebWidgetHelper.getPosition();
         Bitmap viewBitmap = ImageUtils.createViewBitmap(widget, Bitmap.Config.RGB_565);
         if (viewBitmap == null) {
            return false;
         }
         boolean created = false;

         try {
            // getPosition supplies the window size that sets the crop. sortOrder is the offset
            // picked with the thumbnail-position menu item.
            Bitmap thumbnail = ImageUtils.cropToRatioWithOffset(viewBitmap, windowSize.x, windowSize.y, entry.sortOrder);
            // File, icon, timestamp and URL change together while the entry's monitor is held, so
            // other code that synchronizes on the entry sees them as one update.
            synchronized (entry) {
               ImageUtils.saveAsPng(thumbnail, entry.dataPath);
               entry.icon = thumbnail;
               // lastModified is in seconds, matching the now and timeout arithmetic in
               // refreshThumbnail.
               entry.lastModified = System.currentTimeMillis() / 1000L;
               entry.url = url;
               PluginBase.saveInfo(entry);
               created = true;
            }
         } catch (Exception e) {
            LogUtil.logError("EEE", "create thumbnail failed 2");
            e.printStackTrace();
         }

         // The full capture is recycled whether or not cropping and saving succeeded.
         viewBitmap.recycle();
         return created;
      } catch (Exception e) {
         LogUtil.logError("EEE", "Exception when create thumbnail");
         e.printStackTrace();
         return false;
      }
   }

   /**
    * Creates a detached FVWebWidget whose only active callback is onPageFinished. After a delay it
    * captures a thumbnail if a real page loaded and the view is still alive, then clears and
    * destroys the view. The delayed task always resets entry.flag.
    */
   static FVWebWidget createThumbnailWebWidget(final PluginBase.PluginEntry entry, final String url, String name, final PluginContent content, final boolean force) {
      final FVWebWidget widget = (FVWebWidget) ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.web_widget, null);
      widget.setAllowPermission(true);
      widget.init();
      widget.setCallback(new WebViewCallback() {
         @Override
         public void onProgressChanged(WebView view, int progress) {
         }

         @Override
         public void onReceivedTitle(WebView view, String title) {
         }

         @Override
         public void onPageStarted(WebView view, String startedUrl, Bitmap favicon) {
         }

         @Override
         public void onPageFinished(final WebView view, String finishedUrl, int errorCode) {
            // On a network error the view is destroyed at once with no capture. entry.flag is then
            // left to the one-minute release that refreshThumbnail schedules.
            if (AndroidUtils.isNetworkErrorCode(errorCode)) {
               widget.clearWeb();
               try {
                  view.destroy();
               } catch (Exception e) {
                  e.printStackTrace();
               }
               return;
            }
            Runnable task = new Runnable() {
               @Override
               public void run() {
                  try {
                     boolean destroyed;
                     // Every onPageFinished posts its own delayed task. A later task can find the
                     // view already destroyed by an earlier one, and then it neither captures nor
                     // destroys it again.
                     if (view instanceof ObservableWebView && ((ObservableWebView) view).isDestroyed()) {
                        destroyed = true;
                     } else {
                        destroyed = false;
                     }
                     LogUtil.logError("FooWebPlugin", "createThumbnailWebWidget onPageFinished destroyed " + destroyed + ", " + widget.getLastFinishedUrl() + ", " + widget.getLoadInfo());
                     if (WebPlugin.isPageLoaded(entry, widget) && !destroyed) {
                        LogUtil.logError("EEE", "create thumbnail ret:" + WebPlugin.createThumbnail(widget, url, entry) + ", " + url);
                        // A supplied card content is told to update its data. Without one, the
                        // global helper is notified instead.
                        if (content != null) {
                           content.updateData(null);
                        } else if (FooApp.WebWidgetHelper != null) {
                           FooApp.WebWidgetHelper.setSelectable(false, true);
                        }

                        widget.clearWeb();
                        if (!destroyed) {
                           try {
                              view.destroy();
                           } catch (Exception e) {
                              e.printStackTrace();
                           }
                        }
                        return;
                     }

                     if (!destroyed) {
                        try {
                           view.destroy();
                        } catch (Exception e) {
                           e.printStackTrace();
                        }
                     }

                     LogUtil.logError("FooWebPlugin", " can not createThumbnailWebWidget");
                  } finally {
                     // Runs on every path of the task, so refreshThumbnail can start another
                     // refresh for this entry.
                     entry.flag = false;
                  }
               }
            };
            // The page gets 2 seconds to settle when the refresh was forced and 20 seconds
            // otherwise before capture.
            int delay = force ? 2000 : 20000;
            FooApp.mainHandler.postDelayed(task, delay);
         }

         @Override
         public void onDownloadStart(String downloadUrl, String userAgent, String contentDisposition, String mimeType, long contentLength, String extra) {
         }

         @Override
         public void onReceivedIcon(WebView view, Bitmap icon) {
         }

         @Override
         public void onDataReceived(byte[] data) {
         }

         @Override
         public void onIconUnavailable() {
         }
      });
      Point screenSize = FooApp.WebWidgetHelper.getScreenSize(true);
      // The detached widget is given the full screen size so
      // the WebView lays out and draws without being attached to a window.
      widget.measure(View.MeasureSpec.makeMeasureSpec(screenSize.x, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(screenSize.y, View.MeasureSpec.EXACTLY));
      widget.layout(0, 0, screenSize.x, screenSize.y);
      widget.setInThumbnailMode(true);
      return widget;
   }

   /**
    * Creates the shared hidden, disabled item with id web on first use. The label is read from
    * resources again on every call.
    */
   public static PluginBase.PluginItem getPluginInfo(Context context) {
      if (sDefaultPluginInfo == null) {
         PluginBase.PluginItem item = new PluginBase.PluginItem();
         sDefaultPluginInfo = item;
         item.id = "web";
         item.hidden = true;
         int iconRes = item.iconRes = R.drawable.home_web;
         item.enabled = false;
         item.bgColor = ThemeColorMap.getThemeColor(iconRes);
      }

      sDefaultPluginInfo.label = ResourceUtil.getString(StringIds.web_page);
      return sDefaultPluginInfo;
   }

   /**
    * If the URL belongs to a known search engine other than the one whose raw name is YouTube, the
    * engine's query parameter becomes dataPath and keywordTime is stamped. Other URLs, and engines
    * that yield an empty query, leave the previous keyword in place.
    */
   final void setKeywordFromUrl(String url) {
      if (PathUtils2.isUrl(url)) {
         SearchEngine engine = SearchManager.getInstance().getEngineByUrl(url);
         if (engine != null && !engine.getRawName().equals("YouTube")) {
            String keyword = engine.getParam(url);
            if (!AndroidUtils.isEmpty(keyword)) {
               this.keywordTime = System.currentTimeMillis();
               this.dataPath = keyword;
            }
         }
      }
   }

   /**
    * Decodes the saved PNG into entry.icon when the file exists and lastModified is positive, then
    * notifies the content or helper on the main handler. A lastModified of 0, set when the crop
    * position changes, instead drops any in-memory icon.
    */
   public static void loadThumbnail(String name, final PluginBase.PluginEntry entry, final PluginContent content) {
      if (entry != null && new File(entry.dataPath).exists()) {
         if (entry.lastModified > 0L) {
            entry.icon = BitmapFactory.decodeFile(entry.dataPath);
            FooApp.mainHandler.post(new Runnable() {
               @Override
               public void run() {
                  if (content != null) {
                     content.updateData(null);
                     return;
                  }
                  if (FooApp.WebWidgetHelper != null) {
                     FooApp.WebWidgetHelper.setSelectable(false, true);
                  }
               }
            });
            return;
         }
         try {
            if (entry.icon != null) {
               entry.icon = null;
            }
         } catch (Exception e) {
         }
      }
   }

   /**
    * Schedules an offscreen load of url to rebuild the entry's thumbnail, and returns true if it
    * did. It refuses when the entry is null, already locked by flag, url is null or empty, or
    * timeout is 0. It also refuses when the URL matches and the image is fresh, unless forced
    * without skipIfFresh, and for unforced enabled entries without Wi-Fi.
    */
   public static boolean refreshThumbnail(final String name, final String url, final PluginBase.PluginEntry entry, final PluginContent content, final boolean force, boolean skipIfFresh) {
      if (entry != null && !entry.flag && url != null && entry.timeout != 0L) {
         long now = System.currentTimeMillis() / 1000L;
         // An icon missing from memory is loaded from disk first, so the card has something to
         // show whether or not a refresh follows.
         if (entry.icon == null) {
            loadThumbnail(name, entry, content);
         }

         if (url.length() == 0) {
            return false;
         }

         // With timeout 3600, lastModified 1000 and now 4000 the age is 3000, which is not
         // expired, so a matching URL is skipped unless forced without skipIfFresh.
         boolean expired = now - entry.lastModified >= entry.timeout;
         if (url.equalsIgnoreCase(entry.url) && !expired && (!force || force && skipIfFresh && !expired)) {
            return false;
         }

         // Unforced refreshes of enabled entries wait until ScreenUtils reports Wi-Fi.
         if (!force && !ScreenUtils.isWifiConnected() && entry.enabled) {
            return false;
         }

         LogUtil.logError("EEE", name + " refresh thumbnail");
         // flag is the per-entry lock. It is released by the capture task's finally block or by
         // the one-minute timer below; both may run.
         entry.flag = true;
         // Balanced by the notifyTaskEnd in the one-minute timer, not by the capture task.
         AndroidUtils.notifyTaskStart();
         FooApp.mainHandler.post(new Runnable() {
            @Override
            public void run() {
               try {
                  // release the refresh lock after one minute in any case
                  FooApp.mainHandler.postDelayed(new Runnable() {
                     @Override
                     public void run() {
                        entry.flag = false;
                        LogUtil.logError("EEE", "unlock process");
                        AndroidUtils.notifyTaskEnd();
                     }
                  }, 60000L);
                  WebPlugin.createThumbnailWebWidget(entry, url, name, content, force).loadUrl(url);
               } catch (Throwable e) {
               }
            }
         });
         return true;
      }
      return false;
   }

   /**
    * When shown, the widget sits below the toolbar through a top margin, with nested scrolling off
    * and translation reset. When hidden, the margin is 0, the widget is shifted down by the
    * toolbar height with translationY, and the nested-scroll parent receives that height.
    */
   private void setStatusBarShown(boolean shown) {
      int toolbarHeight = (int) ResourceUtil.getDimension2(R.dimen.toolbar_top_height);
      this.webWidget.setWebViewNestedScrollingEnabled(!shown);
      NestedScrollParentLayout layout = (NestedScrollParentLayout) this.rootView.findViewById(R.id.v_nested_parent);
      if (!shown) {
         FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) this.webWidget.getLayoutParams();
         // Layout is requested only when the margin actually changes.
         if (params.topMargin != 0) {
            params.topMargin = 0;
            this.webWidget.requestLayout();
         }

         this.webWidget.setTranslationY(toolbarHeight);
         layout.setToolbarHeight(toolbarHeight);
         return;
      }

      FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) this.webWidget.getLayoutParams();
      if (params.topMargin != toolbarHeight) {
         params.topMargin = toolbarHeight;
         this.webWidget.requestLayout();
      }

      this.webWidget.setTranslationY(0.0F);
      layout.resetScroll();
   }

   /**
    * Offers four modes whose row positions equal the stored web_night_m values 0 to 3 (default 2).
    * Only the schedule row gets a description, the formatted start and end times.
    * NightModeClickListener receives the checked index and the shift flag to map taps back.
    */
   public void showNightModeDialog() {
      TaskContext defaultContext = FooApp.uiCreator;
      TaskContext taskContext = FooApp.WebWidgetHelper.isVisible() ? FooApp.WebWidgetHelper.getTaskContext() : defaultContext;
      ChoiceDialog dialog = new ChoiceDialog(FooApp.context, taskContext);
      List items = new ArrayList<>();
      int mode = AppSettings2.getInstance().getIntPref("web_night_m", 2);
      items.add(new StringBuilder().append(ResourceUtil.getString(StringIds.system)).append(LocaleUtils.isNoSpaceLanguage() ? "" : " ").append(ResourceUtil.getString(StringIds.auto)).toString());
      items.add(ResourceUtil.getString(StringIds.action_open));
      items.add(ResourceUtil.getString(StringIds.action_close));
      items.add(ResourceUtil.getString(StringIds.mode_auto_start));
      List descriptions = new ArrayList<>();
      descriptions.add("");
      descriptions.add("");
      descriptions.add("");
      String startTime = AppSettings2.getInstance().getStringPref("web_night_m_s_time", "23:00");
      String endTime = AppSettings2.getInstance().getStringPref("web_night_m_e_time", "05:00");
      String[] startParts = startTime.split(":");
      String[] endParts = endTime.split(":");
      boolean shifted = false;
      descriptions.add(NightModeHelper.formatSchedule(Integer.parseInt(startParts[0]), Integer.parseInt(startParts[1]), Integer.parseInt(endParts[0]), Integer.parseInt(endParts[1])));
      // the "system" option only exists from Android 10 on
      if (AndroidVersion.getSdkInt() < Build.VERSION_CODES.Q) {
         items.remove(0);
         descriptions.remove(0);
         // On the shortened list, stored mode 2 is checked as row 1.
         mode--;
         shifted = true;
      }

      dialog.setItemsWithIcons(mode, items, descriptions, null, new NightModeClickListener(this, mode, shifted, dialog, taskContext));
      dialog.show();
   }

   /**
    * Back handling. It first closes the crop-region overlay, then lets the title-bar presenter
    * consume the event, then goes back in page history. Returns false only when none of these
    * applied.
    */
   @Override
   public boolean isViewerActive() {
      RegionCropView regionView = this.findView;
      if (regionView != null) {
         AndroidUtils.removeFromParent(regionView);
         this.findView = null;
         return true;
      }
      if (this.getActionHandler().handleBack()) {
         return true;
      }
      FVWebWidget widget = this.webWidget;
      if (widget == null) {
         return false;
      }
      return widget.goBackIfPossible();
   }

   /**
    * Enabling puts the title bar into input mode with the search-next arrows, so typed text goes
    * to findAll. Disabling hides the arrows and calls setEntry with this title bar's window.
    */
   public void setFindInPageMode(boolean enabled) {
      if (enabled) {
         this.inFindMode = true;
         this.titleBar.setSearchNextVisible(true);
         this.titleBar.setInputMode(true, true);
         return;
      }
      this.inFindMode = false;
      this.titleBar.setSearchNextVisible(false);
      FooApp.WebWidgetHelper.setEntry(FloatWindowManager.getWindowOf(this.titleBar));
   }

   @Override
   public void onConfigurationChanged(Configuration configuration) {
      FVWebWidget widget = this.webWidget;
      if (widget != null) {
         widget.onConfigChanged(configuration);
      }

      super.onConfigurationChanged(configuration);
   }

   /**
    * Reapplies dark mode on each start so a schedule or setting change takes effect. Unregisters
    * any default-browser helper left by checkDefaultBrowser.
    */
   @Override
   public void onStart() {
      FVWebWidget widget = this.webWidget;
      if (widget != null) {
         widget.refreshDarkMode();
      }

      DefaultBrowserHelper helper = this.defaultBrowserHelper;
      if (helper != null) {
         helper.unregister();
         this.defaultBrowserHelper = null;
      }
   }

   /**
    * Handles item-data events that this class's menus send. Type 5 with a settingKey re-reads that
    * setting, type 6 applies a chosen user agent for a URL, and type 700 updates the window-size
    * icon after the incognito toggle.
    */
   @Override
   public void onEvent(int type, TypedMap data) {
      super.onEvent(type, data);
      if (type == 5 && data != null) {
         String key = data.getStringOr("settingKey", null);
         if ("show_status_bar".equals(key)) {
            // show_status_bar is applied and returns. The other two keys update the widget only if
            // it exists.
            this.setStatusBarShown(AppSettings2.getInstance().getBoolean("show_status_bar", false));
            return;
         }
         if ("webFilterAd".equals(key)) {
            FVWebWidget widget = this.webWidget;
            if (widget != null) {
               widget.setPrivacyModeFlag(AppSettings2.getInstance().getBoolean(key, false));
            }
         } else if ("webForceZoom".equals(key)) {
            FVWebWidget widget = this.webWidget;
            if (widget != null) {
               widget.setForceZoom(AppSettings2.getInstance().getBoolean(key, false));
            }
         }
      } else if (type == 6) {
         if (data != null) {
            // Instances of the subclass checked here ignore user-agent events.
            if (this instanceof BaiduNetdiskPlugin) {
               return;
            }

            String userAgentName = data.getString("userAgentName");
            String url = data.getString("url");
            FVWebWidget widget = this.webWidget;
            if (widget != null && userAgentName != null) {
               widget.updateUserAgentFor(userAgentName, url);
            }
         }
      } else if (type == 700) {
         if (AppSettings2.getInstance().getBoolean("webPrivacyMode", false)) {
            this.titleBar.setWindowSizeBackground(R.drawable.toolbar_window_hide);
            return;
         }
         this.titleBar.setWindowSizeBackground(R.drawable.toolbar_window);
      }
   }

   /**
    * A pending runnable is run now instead of waiting for onPageFinished, then the web view is
    * paused.
    */
   @Override
   public void onPause() {
      super.onPause();
      if (this.webWidget != null) {
         Runnable pending = this.pendingRunnable;
         if (pending != null) {
            pending.run();
            this.pendingRunnable = null;
         }

         this.webWidget.pauseWeb();
      }
   }

   @Override
   public void onResume() {
      super.onResume();
      FVWebWidget widget = this.webWidget;
      if (widget != null) {
         this.started = true;
         widget.resumeWeb();
      }
   }

   /**
    * Marks the plugin started and sets both the global FooApp.lockMode and the title-bar lock icon
    * from webLockMode.
    */
   @Override
   public void applyArgs(TypedMap data) {
      super.applyArgs(data);
      this.started = true;
      boolean locked = FooApp.lockMode = AppSettings2.getInstance().getBoolean("webLockMode", false);
      this.titleBar.setPluginLocked(locked);
   }

   /**
    * Stops title handling, drops cached titles, flushes the pending runnable, removes the crop
    * overlay and clears the widget. rootView is kept, so a later ensureViewCreated does not
    * inflate again.
    */
   @Override
   public void onDestroy() {
      this.started = false;
      this.pageTitles.clear();
      Runnable pending = this.pendingRunnable;
      if (pending != null) {
         pending.run();
         this.pendingRunnable = null;
      }

      RegionCropView regionView = this.findView;
      if (regionView != null) {
         AndroidUtils.removeFromParent(regionView);
         this.findView = null;
      }

      FVWebWidget widget = this.webWidget;
      if (widget != null) {
         widget.clearWeb();
      }
   }

   /**
    * Creates the view first so the listener reaches the widget as well as the field. The close
    * menu item calls the listener directly.
    */
   @Override
   public void setExitListener(ExitListener listener) {
      this.ensureViewCreated();
      this.exitListener = listener;
      FVWebWidget widget = this.webWidget;
      if (widget != null) {
         widget.setOnExitListener(listener);
      }
   }

   /**
    * Reads optional settings from data, where null means defaults for all, and configures the
    * widget. It picks the start URL and title, then restores saved state or loads the URL, with
    * POST data when given. Ends with the default-browser check and returns 0.
    */
   @Override
   public int openWithArgs(TypedMap data) {
      this.ensureViewCreated();
      String keyword = null;
      // A missing webCallback argument clears any callback left from an earlier open.
      this.callback = data == null ? null : (WebViewCallback) data.get("webCallback");
      boolean inThumbMode = data == null ? false : data.getBooleanOr("webInThumbMode", false);
      boolean allowPermission = data == null ? false : data.getBooleanOr("webAllowPerm", false);
      String workflowName = data == null ? null : data.getStringOr("workflowName", null);
      this.webWidget.setInThumbnailMode(inThumbMode);
      this.webWidget.setAllowPermission(allowPermission);
      this.webWidget.setWorkflowName(workflowName);
      this.searchEngineKey = data == null ? null : data.getStringOr("searchEningeKey", null);
      this.recordedSearch = false;
      String url = "http://www.google.com/";
      if (data != null) {
         url = data.getStringOr("url", "http://www.google.com/");
      }

      String refUrl = data != null ? data.getStringOr("webRefUrl", null) : null;
      if (url.endsWith("//")) {
         url = url.substring(0, url.length() - 1);
      }

      String title;
      if (data != null) {
         title = data.getStringOr("title", null);
      } else {
         title = null;
      }

      Bundle state;
      if (data == null) {
         state = null;
      } else {
         state = (Bundle) data.get("contentState");
      }

      boolean restore = data == null ? false : data.getBooleanOr("pluginRestore", false);
      // The handler from an earlier open is removed before a new one may be installed below.
      this.webWidget.setWebWidgetHandler(null);
      this.webWidget.setRefUrl(refUrl);
      String engineKey = this.searchEngineKey;
      if (engineKey != null) {
         // Three image-engine keys keep the given URL but force the widget's default user agent.
         // Five others replace the URL with a fixed upload page and install a handler built with
         // the original URL. Any other key changes neither.
         if (!engineKey.equals("BaiduImage") && !this.searchEngineKey.equals("SoImage") && !this.searchEngineKey.equals("YandexImage")) {
            if (this.searchEngineKey.equals("TinEyeImage")) {
               FVWebWidget widget = this.webWidget;
               widget.setWebWidgetHandler(new TinEyeUploadWebHandler(widget, url));
               url = "https://www.tineye.com";
            } else if (this.searchEngineKey.equals("SogouImage")) {
               FVWebWidget widget = this.webWidget;
               widget.setWebWidgetHandler(new SogouUploadWebHandler(widget, url));
               url = "https://pic.sogou.com/pic/index.jsp?v=5";
            } else if (this.searchEngineKey.equals("AmazonImage")) {
               FVWebWidget widget = this.webWidget;
               widget.setWebWidgetHandler(new AmazonShopTheLookHandler(widget, url));
               url = "https://www.amazon.com/shopthelook";
            } else if (this.searchEngineKey.equals("IqdbImage")) {
               FVWebWidget widget = this.webWidget;
               widget.setWebWidgetHandler(new HtmlContentWebHandler("http://www.iqdb.org", widget, url));
               url = "http://www.iqdb.org";
            } else if (this.searchEngineKey.equals("SauceNaoImage")) {
               FVWebWidget widget = this.webWidget;
               widget.setWebWidgetHandler(new HtmlContentWebHandler("https://saucenao.com/", widget, url));
               url = "https://saucenao.com/";
            }
         } else {
            FVWebWidget widget = this.webWidget;
            widget.setUserAgent(widget.getDefaultUserAgent());
         }
      }

      // Pages opened as FAQ get the widget's JavaScript interface.
      if (data != null && data.getBooleanOr("web_is_faq", false)) {
         this.webWidget.addJsInterface();
      }

      this.hasKeyword = data != null && !TextUtils.isEmpty(data.getString("keyword"));
      if (title != null && title.length() > 0) {
         this.titleBarWidget.setTitle(title);
         this.pluginName = title;
      } else if (url != null && url.length() > 0) {
         String host = url.toLowerCase();
         if (host.startsWith("http://")) {
            host = host.substring(7);
         } else if (host.startsWith("https://")) {
            host = host.substring(8);
         }

         int slashIndex = host.indexOf("/");
         if (slashIndex > 0) {
            host = host.substring(0, slashIndex);
         }

         this.titleBarWidget.setTitle(host);
         this.pluginName = host;
      }

      // Reopens the one-shot icon handling for the new page.
      this.needThumbnail = true;
      this.webWidget.setRestoreOpen(restore);
      // Saved state takes precedence over the URL and POST data, so a restored plugin returns to
      // its own history.
      if (state != null) {
         this.webWidget.restoreState(state);
      } else {
         String postData;
         if (data == null) {
            postData = null;
         } else {
            postData = data.getStringOr("post_data", null);
         }

         if (postData != null) {
            this.webWidget.loadUrlWithData(url, postData);
         } else {
            this.webWidget.loadUrl(url);
         }
      }

      if (data != null) {
         keyword = data.getString("keyword");
      }

      // An explicit keyword overwrites whatever setKeywordFromUrl derived while starting the load.
      if (!TextUtils.isEmpty(keyword)) {
         this.keywordTime = System.currentTimeMillis();
         this.dataPath = keyword;
      }

      this.checkDefaultBrowser();
      return 0;
   }

   @Override
   public boolean isRunning() {
      // Requires the view to exist, because webWidget is used without a null check.
      return this.webWidget.isLoading();
   }

   /**
    * When reloadWeb reports that a reload started, runnable waits for onPageFinished (or
    * onPause/onDestroy). Otherwise it runs at once. A second call during a reload replaces the
    * waiting runnable. Nothing happens before the widget exists.
    */
   @Override
   public void post(Runnable runnable) {
      FVWebWidget widget = this.webWidget;
      if (widget != null) {
         if (widget.reloadWeb()) {
            this.pendingRunnable = runnable;
            return;
         }
         if (runnable != null) {
            runnable.run();
         }
      }
   }

   /**
    * Treated as ready when no widget has been created yet.
    */
   @Override
   public boolean isReady() {
      FVWebWidget widget = this.webWidget;
      if (widget != null) {
         return widget.isReady();
      }
      return true;
   }

   @Override
   public String getCurrentPath() {
      String path = this.normalizeUrl(this.webWidget.getCurrentUrl());
      return path != null && this.webWidget.hasTrailingSlash() && !path.endsWith("/") ? path + "/" : path;
   }

   @Override
   public ExitListener getExitListener() {
      return this.exitListener;
   }

   @Override
   public PageView getActionHandler() {
      return this.titleBarWidget;
   }

   @Override
   public PluginBase.PluginItem getItemInfo() {
      return getPluginInfo(FooApp.context);
   }

   /**
    * -1 when no widget has been created.
    */
   @Override
   public int getIconHideOption() {
      FVWebWidget widget = this.webWidget;
      if (widget == null) {
         return -1;
      }
      return widget.getMainIconHideOption();
   }

   /**
    * Builds the menu again on each call. Items capture the current URL and user-agent label when
    * built, and the share item's icon is resolved later on a background thread.
    */
   @Override
   public List getExtraList() {
      List list = new ArrayList<>();
      list.add(new PluginMenuItem(ResourceUtil.getString(StringIds.action_forward), ResourceUtil.getDrawable(R.drawable.toolbar_arrow), new PluginMenuItem.ActionCallback() {
         @Override
         public void onAction(View view, String value) {
            WebPlugin.this.webWidget.goForward();
         }
      }) {
         // Whether forward is possible is checked each time the menu asks.
         @Override
         public boolean isMenuItemEnabled() {
            return WebPlugin.this.webWidget.canGoForwardNow();
         }
      }.setPinned(true));
      list.add(new PluginMenuItem(ResourceUtil.getString(StringIds.action_refresh), ResourceUtil.getDrawable(R.drawable.toolbar_refresh), new PluginMenuItem.ActionCallback() {
         @Override
         public void onAction(View view, String value) {
            // A plain reload with nothing deferred.
            WebPlugin.this.post(null);
         }
      }).setPinned(true));
      list.add(new PluginMenuItem(ResourceUtil.getString(StringIds.favorite), ResourceUtil.getDrawable(R.drawable.toolbar_favorite), new PluginMenuItem.ActionCallback() {
         @Override
         public void onAction(View view, String value) {
            String path = WebPlugin.this.getCurrentPath();
            if (path != null) {
               BookmarkManager.getInstance().addFavorite(FloatWindowManager.getUICreatorOf(view), "web", WebPlugin.this.webWidget.getTitle(), path);
            }
         }
      }).setPinned(true));
      list.add(new PluginMenuItem(ResourceUtil.getString(StringIds.action_close), ResourceUtil.getDrawable(R.drawable.toolbar_close), new PluginMenuItem.ActionCallback() {
         @Override
         public void onAction(View view, String value) {
            WebPlugin.this.exitListener.onExit();
         }
      }).setPinned(true).setDivider());
      list.add(new CheckablePluginItem(ResourceUtil.getString(StringIds.incognito_mode), AppSettings2.getInstance().getBoolean("webPrivacyMode", false), new PluginMenuItem.ActionCallback() {
         @Override
         public void onAction(View view, String value) {
            // Flips the stored incognito flag, applies it to the widget, and sends event 700 so
            // onEvent updates the window-size icon.
            boolean privacyMode = !AppSettings2.getInstance().getBoolean("webPrivacyMode", false);
            AppSettings2.getInstance().setBooleanPref("webPrivacyMode", privacyMode);
            WebPlugin.this.webWidget.setPrivacyMode(privacyMode);
            FooApp.WebWidgetHelper.setItemData(700, null);
         }
      }));
      list.add(new CheckablePluginItem(ResourceUtil.getString(StringIds.action_lock), AppSettings2.getInstance().getBoolean("webLockMode", false), new PluginMenuItem.ActionCallback() {
         @Override
         public void onAction(View view, String value) {
            // Lock mode is kept in both the preference and FooApp.lockMode, matching applyArgs.
            boolean lockMode = !AppSettings2.getInstance().getBoolean("webLockMode", false);
            AppSettings2.getInstance().setBooleanPref("webLockMode", lockMode);
            FooApp.lockMode = lockMode;
            WebPlugin.this.titleBar.setPluginLocked(lockMode);
         }
      }));
      list.add(new PluginMenuItem(ResourceUtil.getString(StringIds.menu_dark_mode), new PluginMenuItem.ActionCallback() {
         @Override
         public void onAction(View view, String value) {
            WebPlugin.this.showNightModeDialog();
         }
      }).setDesc(NightModeHelper.getNightModeLabel()));
      list.add(new PluginMenuItem(ResourceUtil.getString(StringIds.favorite), new PluginMenuItem.ActionCallback() {
         @Override
         public void onAction(View view, String value) {
            FooApp.WebWidgetHelper.openPlugin("BOOKMARK", null);
         }
      }));
      list.add(new PluginMenuItem(ResourceUtil.getString(StringIds.history), new PluginMenuItem.ActionCallback() {
         @Override
         public void onAction(View view, String value) {
            FooApp.WebWidgetHelper.openPlugin("HISTORY", null);
         }
      }));
      list.add(new PluginMenuItem(ResourceUtil.getString(StringIds.download_manager), new PluginMenuItem.ActionCallback() {
         @Override
         public void onAction(View view, String value) {
            FooApp.WebWidgetHelper.openPlugin("DOWNLOAD_MGR", null);
         }
      }));
      list.add(new PluginMenuItem(ResourceUtil.getString(StringIds.translate_plugin_name), new PluginMenuItem.ActionCallback() {
         @Override
         public void onAction(View view, String value) {
            // The internet check completes asynchronously, so both outcomes post to the main
            // handler before touching any UI.
            NetworkUtil.checkInternetAsync(new NetworkUtil.ResultCallback2() {
               @Override
               public void onResult(boolean reachable) {
                  if (reachable) {
                     onSuccess();
                  } else {
                     onFailed();
                  }
               }

               public void onFailed() {
                  FooApp.mainHandler.post(new Runnable() {
                     @Override
                     public void run() {
                        final MessageDialog dialog = new MessageDialog(FooApp.context, ResourceUtil.getString(StringIds.action_hint), ResourceUtil.getString(StringIds.msg_access_google_services), FloatWindowManager.getUICreatorOf(WebPlugin.this.webWidget));
                        dialog.setPositiveButton(StringIds.button_confirm, new View.OnClickListener() {
                           @Override
                           public void onClick(View button) {
                              dialog.dismiss();
                           }
                        });
                        dialog.show();
                     }
                  });
               }

               public void onSuccess() {
                  FooApp.mainHandler.post(new Runnable() {
                     @Override
                     public void run() {
                        // Opens the translated address as a new web plugin; this page is not
                        // navigated.
                        String translateUrl = GoogleTranslateEngine.buildTranslateUrl(WebPlugin.this.webWidget.getCurrentUrl(), AppSettings2.getInstance().getOcrTranslateTo());
                        TypedMap params = new TypedMap();
                        params.putValue("url", translateUrl);
                        params.putValue("startByActivity", Boolean.FALSE);
                        FooApp.WebWidgetHelper.openPlugin("web", params);
                     }
                  });
               }
            });
         }
      }));
      // Default share action: shares the current path, a title cut to 16 characters plus "...",
      // and the page icon. The background lookup below may replace it with a direct share target.
      final PluginMenuItem shareItem = new PluginMenuItem(ResourceUtil.getString(StringIds.action_share), new PluginMenuItem.ActionCallback() {
         @Override
         public void onAction(View view, String value) {
            try {
               String path = WebPlugin.this.getCurrentPath();
               String title = WebPlugin.this.getPluginName();
               // A 20-character title keeps its first 16 characters followed by "...".
               if (title.length() > 16) {
                  title = title.substring(0, 16) + "...";
               }

               if (!AndroidUtils.isEmpty(path)) {
                  ShareUtils.shareContent(WebPlugin.this.buildShareUrl(path, title), WebPlugin.this.getPluginName(), "text/plain", true, false, WebPlugin.this.thumbnailBitmap, null);
                  return;
               }
            } catch (Exception e) {
               e.printStackTrace();
            }
         }
      });
      // Read on the calling thread, before the background lookup starts.
      final String currentPath = this.getCurrentPath();
      // look up the preferred share target in the background and show it as the item's icon
      new Thread() {
         @Override
         public void run() {
            try {
               final String title = WebPlugin.this.getPluginName();
               String shareText = WebPlugin.this.buildShareUrl(currentPath, title);
               Drawable icon = null;
               final Intent intent = ShareUtils.buildTextIntent(shareText, null);
               // When getAppIcon finds an icon, the package and class come from the stored
               // preference entry for this intent. Otherwise they come from the first activity
               // that queryIntent returns, with its activity icon if the class name is not empty.
               Bitmap appIcon = ShareUtils.getAppIcon(intent);
               String packageName;
               String className;
               if (appIcon == null) {
                  List apps = AppCache.queryIntent(FooApp.context, intent, 7);
                  if (apps != null && apps.size() > 0) {
                     PackageManager packageManager = FooApp.context.getPackageManager();
                     packageName = ((AppCache.AppItem) apps.get(0)).packageName;
                     className = ((AppCache.AppItem) apps.get(0)).activityName;
                     try {
                        if (!AndroidUtils.isEmpty(className)) {
                           icon = packageManager.getActivityIcon(new ComponentName(packageName, className));
                        }
                     } catch (Exception e) {
                     }
                  } else {
                     className = null;
                     packageName = null;
                  }
               } else {
                  AppCache.PreferEntry prefer = AppCache.getPref(FooApp.context, AppCache.getPreferKey(intent, null));
                  BitmapDrawable bitmapDrawable = new BitmapDrawable(FooApp.context.getResources(), appIcon);
                  packageName = prefer.pkg;
                  className = prefer.cls;
                  icon = bitmapDrawable;
               }

               final String targetPackage = packageName;
               final String targetClass = className;
               // The item is rewired only when both a package and an icon were found. Otherwise
               // the default share action stays.
               if (targetPackage != null && icon != null) {
                  shareItem.setIcon(icon);
                  shareItem.setActionCallback(new PluginMenuItem.ActionCallback() {
                     @Override
                     public void onAction(View view, String value) {
                        intent.setComponent(new ComponentName(targetPackage, targetClass));
                        if (!targetPackage.equalsIgnoreCase(FooApp.context.getPackageName())) {
                           FooApp.WebWidgetHelper.clearCache();
                        }

                        boolean shared = false;
                        // One specific package goes through WeChatShare first. If that returns
                        // false, and for every other package, the intent is started normally.
                        if (targetPackage.equals("com.tencent.mm")) {
                           if (!AndroidUtils.isEmpty(title)) {
                              intent.putExtra("android.intent.extra.SUBJECT", title);
                           }

                           shared = WeChatShare.shareFromIntent(intent, FooApp.mainUiVisible, WebPlugin.this.thumbnailBitmap, targetClass, false);
                        }

                        if (!shared) {
                           AndroidUtils.startActivitySafe(FooApp.context, intent);
                        }
                     }
                  });
                  // Invalidation is posted to the main handler because this code runs on the
                  // background thread.
                  if (shareItem.getItemView() != null) {
                     FooApp.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                           shareItem.getItemView().invalidate();
                        }
                     });
                  }
               }
            } catch (Throwable e) {
            }
         }
      }.start();
      list.add(shareItem);
      list.add(new PluginMenuItem(ResourceUtil.getString(StringIds.find_in_page), new PluginMenuItem.ActionCallback() {
         @Override
         public void onAction(View view, String value) {
            WebPlugin.this.setFindInPageMode(true);
         }
      }));
      list.add(new PluginMenuItem(ResourceUtil.getString(StringIds.add_to_homepage), new PluginMenuItem.ActionCallback() {
         @Override
         public void onAction(View view, String value) {
            // The homepage dialog starts filled with the current URL and title.
            final NewTagUrlDialog dialog = new NewTagUrlDialog(FooApp.context, null, WebPlugin.this.webWidget.getCurrentUrl(), WebPlugin.this.webWidget.getTitle(), true, false, FloatWindowManager.getUICreatorOf(WebPlugin.this.webWidget));
            dialog.setDefaultNegativeButton();
            dialog.setPositiveButton(StringIds.action_new, new View.OnClickListener() {
               @Override
               public void onClick(View button) {
                  // Returns without closing on invalid input. Otherwise the lower-cased keyword is
                  // mapped to the address, the keyword is stored, and its plugin item is enabled
                  // and made current.
                  if (!dialog.validInput()) {
                     return;
                  }
                  dialog.getTitle();
                  String address = dialog.getAddress();
                  String keyword = dialog.getKeyword();
                  new ArrayList<>().add(keyword.toLowerCase());
                  KeywordList.setDefaultKeyUrlMapping(keyword.toLowerCase(), address);
                  dialog.dismiss();
                  AppSettings2.addKeyword(keyword);
                  PluginBase.PluginItem item = KeywordPlugin.getOrCreatePlugin(keyword);
                  item.setEnabled(true);
                  FooApp.WebWidgetHelper.setCurrentInfo(item);
               }
            });
            dialog.show();
         }
      }));
      list.add(new PluginMenuItem(ResourceUtil.getString(StringIds.ad_filter), new PluginMenuItem.ActionCallback() {
         @Override
         public void onAction(View view, String value) {
            // When the dialog reports a change, event 5 with settingKey webFilterAd makes onEvent
            // apply the setting to the widget.
            final AdFilterDialog dialog = new AdFilterDialog(FooApp.context, WebPlugin.this.webWidget.getCurrentUrl(), FloatWindowManager.getUICreatorOf(WebPlugin.this.webWidget));
            dialog.setDismissListener(new DismissListener2() {
               @Override
               public void onDismiss() {
                  if (dialog.isChanged()) {
                     TypedMap params = new TypedMap();
                     params.putValue("settingKey", "webFilterAd");
                     FooApp.WebWidgetHelper.setItemData(5, params);
                  }
               }
            });
            dialog.show();
         }
      }));
      // Only keyword plugins with a home-screen entry can choose the thumbnail crop position.
      if (this instanceof KeywordPlugin && this.getItemInfo().entry != null) {
         list.add(new PluginMenuItem(ResourceUtil.getString(StringIds.choose_thumbnail_pos), new PluginMenuItem.ActionCallback() {
            @Override
            public void onAction(View view, String value) {
               try {
                  // Ignored while the overlay is already showing.
                  if (WebPlugin.this.findView == null || !WebPlugin.this.findView.isShown()) {
                     WebPlugin.this.webWidget.scrollToTop();
                     final PluginBase.PluginEntry entry = WebPlugin.this.getItemInfo().entry;
                     Point windowSize = FooApp.WebWidgetHelper.getPosition();
                     WebPlugin.this.findView = new RegionCropView(FooApp.context) {
                        @Override
                        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                           super.onSizeChanged(w, h, oldw, oldh);
                           // A real resize, meaning an old dimension that was non-zero and differs
                           // from the new one, closes the overlay because its region was computed
                           // for the old size.
                           if (oldw != 0 && oldw != w || oldh != 0 && oldh != h) {
                              AndroidUtils.removeFromParent(WebPlugin.this.findView);
                              WebPlugin.this.findView = null;
                           }
                        }
                     };
                     FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                     // The initial region is as wide as the widget, has the window's aspect ratio,
                     // and starts sortOrder pixels down. For a 1080-wide widget, a 720x1280 window
                     // and sortOrder 0 it spans 0 to 1920.
                     WebPlugin.this.findView.setRegion(new Point(WebPlugin.this.webWidget.getWidth(), WebPlugin.this.webWidget.getHeight()), new Rect(0, entry.sortOrder, WebPlugin.this.webWidget.getWidth(), windowSize.y * WebPlugin.this.webWidget.getWidth() / windowSize.x + entry.sortOrder), false, null, false);
                     AndroidUtils.removeFromParent(WebPlugin.this.findView);
                     WebPlugin.this.findView.setRegionSelected(new DataCallback() {
                        @Override
                        public void onData(Object source, Object result) {
                           RectF region = (RectF) result;
                           AndroidUtils.removeFromParent(WebPlugin.this.findView);
                           WebPlugin.this.findView = null;
                           if (region != null) {
                              // A new top offset is saved and lastModified is set to 0, so
                              // loadThumbnail treats the old PNG as stale. The plugin is then
                              // restarted through the helper.
                              if (entry.sortOrder != (int) region.top) {
                                 entry.sortOrder = (int) region.top;
                                 entry.lastModified = 0L;
                                 PluginBase.saveInfo(entry);
                                 FooApp.WebWidgetHelper.startPlugin(WebPlugin.this.getItemInfo().id, true);
                              }
                           }
                        }
                     });
                     WebPlugin.this.webWidget.addView(WebPlugin.this.findView, params);
                  }
               } catch (Exception e) {
                  e.printStackTrace();
               }
            }
         }));
      }

      // Added only in debug mode.
      if (StoragePaths.debugMode) {
         list.add(new PluginMenuItem("save html", new PluginMenuItem.ActionCallback() {
            @Override
            public void onAction(View view, String value) {
               try {
                  WebPlugin.this.webWidget.getPageHtml(null);
               } catch (Exception e) {
                  e.printStackTrace();
               }
            }
         }));
      }

      list.add(new PluginMenuItem(ResourceUtil.getString(StringIds.search_keywords), new PluginMenuItem.ActionCallback() {
         @Override
         public void onAction(View view, String value) {
            FVWebWidget widget = WebPlugin.this.webWidget;
            if (widget != null) {
               widget.showSearchKeywords();
            }
         }
      }));
      FVWebWidget widget = this.webWidget;
      // A matching per-URL rule chooses the user-agent label. -1 means no rule, so the current
      // global name is shown.
      int uaMode = WebUaRule.matchMode(widget == null ? null : widget.getCurrentUrl());
      String userAgentName;
      if (uaMode == -1) {
         userAgentName = UserAgentStore.getCurrentName();
      } else {
         userAgentName = UserAgentStore.getName(uaMode);
      }

      final String currentUserAgent = userAgentName;
      list.add(new PluginMenuItem(ResourceUtil.getString(StringIds.setting_web_user_agent), new PluginMenuItem.ActionCallback() {
         @Override
         public void onAction(View view, String value) {
            new UserAgentDialog(FloatWindowManager.getUICreatorOf(WebPlugin.this.webWidget), false, currentUserAgent).show(new UserAgentDialog.UserAgentListener() {
               @Override
               public void onSelected(String name, String userAgent, int index) {
                  TypedMap params = new TypedMap();
                  params.putValue("userAgentName", name);
                  FVWebWidget webWidget = WebPlugin.this.webWidget;
                  String url;
                  if (webWidget == null) {
                     url = null;
                  } else {
                     url = webWidget.getCurrentUrl();
                  }

                  // A rule is stored for the current URL when there is one. Event 6 then carries
                  // the name, and the URL if any, to onEvent.
                  if (!AndroidUtils.isEmpty(url)) {
                     params.putValue("url", url);
                     WebUaRule.addRule(url, index);
                  }

                  FooApp.WebWidgetHelper.setItemData(6, params);
               }

               @Override
               public void onRemoved(String name, String userAgent, int index) {
                  // If the removed agent was the selected default, the selection falls back to
                  // index 1. shiftModes then adjusts stored per-URL rules for the removed index.
                  if (AppSettings2.getInstance().getIntPref("webUserAgentIdx", 1) == index) {
                     AppSettings2.getInstance().setIntPref("webUserAgentIdx", 1);
                  }

                  WebUaRule.shiftModes(index);
               }

               @Override
               public void onAdded(String name, String userAgent, int index) {
               }
            });
         }
      }).setDesc(userAgentName));
      return list;
   }

   /**
    * Removes one trailing slash, then applies UriUtils.normalizeUrl. If that throws, the
    * slash-stripped string is kept. Null passes through.
    */
   protected String normalizeUrl(String url) {
      if (url != null) {
         if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
         }

         try {
            url = UriUtils.normalizeUrl(url);
         } catch (Exception e) {
         }
      }

      return url;
   }

   /**
    * Does nothing until the widget exists.
    */
   public void captureContent(DataCallback callback, boolean fullPage) {
      FVWebWidget widget = this.webWidget;
      if (widget == null) {
         return;
      }
      widget.findAllTexts(callback, fullPage);
   }

   @Override
   public Bundle getExtras() {
      FVWebWidget widget = this.webWidget;
      if (widget != null) {
         return widget.getState();
      }
      return null;
   }

   public Bitmap getThumbnail() {
      return this.thumbnailBitmap;
   }

   /**
    * Reports 100 when there is no WebView, so callers treat the page as finished.
    */
   public int getLoadProgress() {
      FVWebWidget widget = this.webWidget;
      if (widget != null && widget.getWebView() != null) {
         return this.webWidget.getWebView().getProgress();
      }
      return 100;
   }

   /**
    * The search delay given to the framework is the timestamp of the last keyword, in
    * milliseconds.
    */
   @Override
   public long getSearchDelay() {
      return this.keywordTime;
   }

   public String buildShareUrl(String url, String title) {
      return AndroidUtils.buildShareUrl(UriUtils.toFilePath(url), title);
   }

   /**
    * Supports only view types 0 and 1; type 1 hides the title bar. The base class's viewInfo
    * object is updated in place and returned.
    */
   @Override
   public PluginBase.ViewInfo getViewInfo(int viewType) {
      this.ensureViewCreated();
      if (viewType != 0 && viewType != 1) {
         return null;
      }
      PluginBase.ViewInfo info = this.viewInfo;
      info.viewType = viewType;
      info.view = this.rootView;
      info.layoutParams = null;
      if (viewType == 1) {
         this.titleBar.setVisibility(View.GONE);
      }
      return this.viewInfo;
   }

   /**
    * Inflates and wires the view only while rootView is null. Every call, first or repeat, sets
    * the window-size icon for privacy mode. Must run before any method that uses titleBar or
    * webWidget.
    */
   protected void ensureViewCreated() {
      if (this.rootView == null) {
         this.rootView = ThemeLayoutInflater.from(this.context).inflate(R.layout.foo_web, null);
         this.titleBar = (FVActionBarWidget) this.rootView.findViewById(R.id.title_bar);
         ImageView stopIcon = (ImageView) this.rootView.findViewById(R.id.title_right_icon2);
         this.closeIcon = stopIcon;
         // The second right icon becomes the stop button described at the closeIcon field.
         if (stopIcon != null) {
            stopIcon.setImageResource(R.drawable.toolbar_close);
            this.closeIcon.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View view) {
                  FVWebWidget widget = WebPlugin.this.webWidget;
                  if (widget != null) {
                     widget.stopWebLoading();
                  }

                  WebPlugin.this.closeIcon.setVisibility(View.GONE);
               }
            });
         }

         ImageView propertyIcon = (ImageView) this.rootView.findViewById(R.id.title_right_icon);
         if (propertyIcon != null) {
            propertyIcon.setImageResource(R.drawable.toolbar_property);
            propertyIcon.setVisibility(View.VISIBLE);
            propertyIcon.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View view) {
                  // The edit dialog starts with the current URL. Opening sends it to a new web
                  // plugin, and the title icons share or copy the edited text.
                  final EditTextDialog dialog = new EditTextDialog(FooApp.context, ResourceUtil.getString(StringIds.edit_url), WebPlugin.this.getCurrentPath(), FloatWindowManager.getUICreatorOf(view));
                  dialog.setDefaultNegativeButton();
                  dialog.setPositiveButton(StringIds.action_open, new View.OnClickListener() {
                     @Override
                     public void onClick(View button) {
                        String url = dialog.getText();
                        if (!TextUtils.isEmpty(url)) {
                           TypedMap params = new TypedMap();
                           params.putValue("url", url);
                           FooApp.WebWidgetHelper.openPlugin("web", params);
                           dialog.dismiss();
                        }
                     }
                  });
                  dialog.setTitleActionIcon(R.drawable.toolbar_share, ResourceUtil.getString(StringIds.action_share), new View.OnClickListener() {
                     @Override
                     public void onClick(View button) {
                        try {
                           dialog.dismiss();
                           String url = dialog.getText();
                           if (!AndroidUtils.isEmpty(url)) {
                              String title = WebPlugin.this.getPluginName();
                              if (title.length() > 16) {
                                 title = title.substring(0, 16) + "...";
                              }

                              if (!AndroidUtils.isEmpty(url)) {
                                 ShareUtils.shareContent(WebPlugin.this.buildShareUrl(url, title), WebPlugin.this.getPluginName(), "text/plain", true, false, WebPlugin.this.thumbnailBitmap, null);
                                 return;
                              }
                           }
                        } catch (Exception e) {
                           e.printStackTrace();
                        }
                     }
                  });
                  dialog.setTitleActionIcon2(R.drawable.toolbar_copy, ResourceUtil.getString(StringIds.action_copy), new View.OnClickListener() {
                     @Override
                     public void onClick(View button) {
                        dialog.dismiss();
                        String url = dialog.getText();
                        if (AndroidUtils.isEmpty(url)) {
                           return;
                        }
                        // From Android 10 on, the text is also added to the app's clipboard
                        // manager before the system clip is set.
                        if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.Q) {
                           ClipboardMgr.addTextClipAndGet(url);
                        }

                        ((ClipboardManager) FooApp.context.getSystemService("clipboard")).setPrimaryClip(ClipData.newPlainText(null, url == null ? "" : url));
                        ToastUtils.show(ResourceUtil.getString(StringIds.copy_to_clipboard), Toast.LENGTH_LONG);
                     }
                  });
                  dialog.setMaxLines(8);
                  dialog.show();
               }
            });
         }

         this.titleBar.setAccessIconAndText(R.drawable.toolbar_access, ResourceUtil.getString(StringIds.sidebar));
         this.titleBar.setMenuBtnVisibility(true);
         this.titleBarWidget = new ActionBarPresenter(FooApp.context, this.titleBar);
         final PluginView viewHolder = FooApp.WebWidgetHelper.createViewHolder(this);
         // Title-bar events: find and URL input are handled here, and the remaining buttons are
         // passed to the helper's view holder.
         this.titleBar.setTitleBarCallback(new PluginView() {
            // Used only so that the no-result toast is skipped for an empty query.
            String lastFindText = null;
            WebView.FindListener findListener = new WebView.FindListener() {
               @Override
               public void onFindResultReceived(int activeMatchOrdinal, int numberOfMatches, boolean isDoneCounting) {
                  if (numberOfMatches == 0 && !AndroidUtils.isEmpty(lastFindText)) {
                     ToastUtils.show(StringIds.no_result, Toast.LENGTH_LONG);
                  }
               }
            };

            @Override
            public void onInputTextChanged(String text) {
               if (WebPlugin.this.inFindMode) {
                  this.lastFindText = text;
                  WebPlugin.this.webWidget.findAll(text, this.findListener);
               }
            }

            @Override
            public void onAccessClick() {
               viewHolder.onAccessClick();
            }

            @Override
            public void onAddClick() {
               viewHolder.onAddClick();
            }

            @Override
            public void onInputAction(View view) {
               if (!WebPlugin.this.inFindMode) {
                  // The ideographic full stop U+3002 is turned into "." so input typed with a CJK
                  // keyboard still parses as a URL or domain.
                  String input = WebPlugin.this.titleBar.getTitleBarInputText().trim().replace("\u3002", ".");
                  if (!TextUtils.isEmpty(input)) {
                     if (PathUtils2.isUrl(input)) {
                        WebPlugin.this.webWidget.loadUrl(input);
                     } else if (PathUtils2.isDomain(input)) {
                        WebPlugin.this.webWidget.loadUrl("http://" + input);
                     } else {
                        String searchUrl = SearchManager.getInstance().getDefaultEngine().buildUrl(input);
                        WebPlugin.this.webWidget.loadUrl(searchUrl);
                     }
                  }

                  WebPlugin.this.titleBar.switchInputMode(false);
                  AndroidUtils.hideSoftInput(view);
               }
            }

            @Override
            public void onInputModeChanged(boolean editing, String text) {
               // Leaving input mode clears the field. Entering it outside find mode fills the
               // field with the current URL, selected so typing replaces it.
               if (!editing) {
                  WebPlugin.this.titleBar.setInputTextAndFocus("", false);
                  return;
               }
               if (!WebPlugin.this.inFindMode) {
                  WebPlugin.this.titleBar.setTitleBarInputText(WebPlugin.this.getCurrentPath());
                  WebPlugin.this.titleBar.selectAllInput();
               }
            }

            @Override
            public boolean hasSearchOptions() {
               return true;
            }

            @Override
            public void onMenuClick(View view) {
               viewHolder.onMenuClick(view);
            }

            @Override
            public boolean isWindowLocked() {
               return false;
            }

            @Override
            public void onWindowSizeClick() {
               viewHolder.onWindowSizeClick();
            }

            @Override
            public void onSearchNext(boolean forward) {
               // Search-next is ignored while the query field is empty.
               if (AndroidUtils.isEmpty(WebPlugin.this.titleBar.getTitleBarInputText().toString())) {
                  return;
               }
               WebPlugin.this.webWidget.findNext(forward);
            }

            @Override
            public void onAccessLongClick() {
            }

            @Override
            public void onSearchClick(boolean cancelled) {
               WebPlugin.this.setFindInPageMode(false);
            }

            @Override
            public void onSearchLongClick(View view) {
               viewHolder.onSearchLongClick(view);
            }

            @Override
            public void onWindowSizeLongClick(View view) {
               viewHolder.onWindowSizeLongClick(view);
            }
         });
         this.webWidget = (FVWebWidget) this.rootView.findViewById(R.id.web_widget);
         this.webWidget.init();
         // webCallback is installed only here, so page events reach it once the view exists.
         this.webWidget.setCallback(this.webCallback);
         this.webWidget.setActionBarWidget(this.titleBar);
         // Runs last because setStatusBarShown needs both rootView and webWidget.
         this.setStatusBarShown(AppSettings2.getInstance().getBoolean("show_status_bar", false));
      }

      if (AppSettings2.getInstance().getBoolean("webPrivacyMode", false)) {
         this.titleBar.setWindowSizeBackground(R.drawable.toolbar_window_hide);
         return;
      }
      this.titleBar.setWindowSizeBackground(R.drawable.toolbar_window);
   }

   public boolean hasLoadedPage() {
      FVWebWidget widget = this.webWidget;
      return widget != null && widget.hasLoadedPage();
   }

   public void onThumbnailCaptured(Bitmap bitmap) {
   }

   /**
    * Counts one honor step for each opened page. Weather, news and the random plugin each count
    * their own category. Other pages count SEARCH only when opened with a keyword, and hasKeyword
    * is consumed.
    */
   protected void recordSearchStat() {
      if (!this.recordedSearch) {
         if (this instanceof WeatherPlugin) {
            HonorManager.getInstance().addHonorProgress("WEATHER", 1);
         } else if (this instanceof NewsPlugin) {
            HonorManager.getInstance().addHonorProgress("NEWS", 1);
         } else if (this instanceof LuckyWebPlugin) {
            HonorManager.getInstance().addHonorProgress("RANDOM", 1);
         } else if (this.hasKeyword) {
            this.hasKeyword = false;
            HonorManager.getInstance().addHonorProgress("SEARCH", 1);
         }

         this.recordedSearch = true;
      }
   }

   /**
    * Locked whenever getDataPath is non-empty, which keyword handling sets from arguments or
    * search URLs.
    */
   @Override
   public boolean isLocked() {
      return !TextUtils.isEmpty(this.getDataPath());
   }

   public void setPageListener(PageListener listener) {
      this.pageListener = listener;
   }

   /**
    * Forwards to setTextAreaContent and is ignored before the widget exists.
    */
   public void setWebSetting(int setting, String value) {
      FVWebWidget widget = this.webWidget;
      if (widget == null) {
         return;
      }
      widget.setTextAreaContent(setting, value);
   }
}

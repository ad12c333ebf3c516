/*
 * Builds the main settings page as a scrollable list of rows. Each row is a switch bound to an
 * AppSettings2 preference, a row that opens a dialog, or a row that inflates a sub-page and
 * attaches it to the float window holding this view. A caller inflates the page with
 * createSettingView and must then call initViews once; that call wires every row and hides rows by
 * SDK level, device, eInk or lite build, then sets up the default-browser row and the ad area.
 * Many switches also send a TypedMap with a settingKey to FooApp.WebWidgetHelper under item 5
 * after storing. The static create methods let other screens open the same sub-pages in any
 * FloatWindow, and dismiss updates ads and stops the browser check.
 */
package com.galnono.android.galnono.settings;

import app.util2.AndroidVersion;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.FooInternalUI;
import com.galnono.android.StoragePaths;
import com.galnono.android.dialog.ChoiceDialog;
import com.galnono.android.dialog.EditTextDialog;
import com.galnono.android.fooclasses.MenuImageView;
import com.galnono.android.galnono.GalnoNoMainUI;
import com.galnono.android.galnono.ShowTextUI;
import com.galnono.android.galnono.ShowWebUI;
import com.galnono.android.galnono.TapToShowDialog;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.galnono.guide.PermissionSettingsActivity;
import com.galnono.android.galnono.recommend.RecommendUI;
import com.galnono.android.galnono.settings.mediascan.FooSettingMediaScan;
import com.galnono.android.galnono.ui.FooPluginWndUI;
import com.galnono.android.keywords.KeywordList;
import com.galnono.android.widget.FVPrefItem;

import ads.AdConfigListener;
import galnono.ads.AdConfigManager;

import callback.DismissListener2;

import app.config.UserAgentStore;

import app.dialogs.PathPickerDialog2;

import app.model.FloatWindow;
import app.model.FloatWindowManager;

import app.product.GalnonoProduct;
import app.product.RecommendCheck;

import app.search3.SearchEngine;
import app.search3.SearchManager;

import app.picker.LoadStateHolder;

import app.theme.ThemeLayoutInflater;

import app.util2.AndroidUtils;
import app.util2.PathUtils2;
import app.util2.ArrayUtils;
import app.util2.DefaultBrowserHelper;
import app.util2.DeviceUtils;
import app.util2.LocalVideoPreview;
import app.util2.LocaleUtils;
import app.util2.NetworkUtil;
import app.util2.PackageUtils;
import app.util2.ResourceUtil;
import app.util2.ToastUtils;
import app.util2.TypedMap;
import app.util2.ViewDimens;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FooSetting extends AccessibilityWarningView {
    /**
     * The scrollTo methods scroll this view. It is assigned in initViews, so those methods need
     * initViews to have run first.
     */
    private ScrollView scrollView;
    /**
     * refresh fades this row while permission is missing. It stays null until initViews assigns
     * it.
     */
    private FVPrefItem customGesturePref;
    private FVPrefItem recommendPref;
    private FVPrefItem defaultSearchPref;
    private FVPrefItem imageSearchPref;
    private FVPrefItem subtitlePref;
    private FVPrefItem webDirectPref;
    private FVPrefItem permsPref;
    private FVPrefItem rtSearchPref;
    private FVPrefItem openWithPref;
    private FVPrefItem sensitivityPref;
    private FVPrefItem showAllModulesPref;
    private FVPrefItem webShowImagePref;
    private FVPrefItem remoteThumbnailPref;
    private FVPrefItem videoSlidePref;
    private FVPrefItem startupPref;
    private FVPrefItem voiceEnginePref;
    private FVPrefItem aiEnginePref;
    private FVPrefItem translatePref;
    private FVPrefItem defaultBrowserPref;
    private FVPrefItem clearDefaultAppPref;
    private FVPrefItem diskUsagePref;
    /**
     * This is assigned only in debug mode, and only then does its row get the click listener that
     * leads to showUrlNumberDialog, which writes to it.
     */
    private FVPrefItem urlNumberPref;
    private FVPrefItem userAgentPref;
    /**
     * The version row creates this on its first tap and then reuses it for later taps.
     */
    private TapToShowDialog aboutDialog;

    /**
     * Guards initViews so the rows are wired only once. A second pass would stack listeners and
     * inflate the recommend page again.
     */
    private boolean initialized = false;
    /**
     * The ad views are created only by initAdView, which runs for the lite or eInk build, and they
     * stay null in other builds.
     */
    private View marginView;
    private ViewGroup adLayout;
    private ViewGroup adContent;

    /**
     * Shared click handler for rows whose action lives in this class. It dispatches on the tapped
     * view's id, so it only acts for rows registered with it in initViews; any other id falls to
     * the default branch and does nothing.
     */
    View.OnClickListener mainClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.title_bar_back:
                    dismiss();
                    break;
                case R.id.v_privacy_statement:
                    FooInternalUI ui;
                    // With a network, the statement is shown as a web page chosen by locale.
                    // Without one, a bundled asset text is shown instead, so the row still works
                    // offline.
                    if (NetworkUtil.isNetworkConnected(getContext())) {
                        ui = (ShowWebUI)ThemeLayoutInflater.from(context).inflate(R.layout.foo_webui, null);
                        // Chinese locales get a fixed page. Other locales pass the default
                        // language code, for example fr, as the lang query value.
                        if (LocaleUtils.isChineseLocale())
                            ((ShowWebUI)ui).showWeb(ResourceUtil.getString(R.string.setting_privacy_statement), "http://www.app-site.example/privay-policy-cn/");
                        else
                            ((ShowWebUI)ui).showWeb(ResourceUtil.getString(R.string.setting_privacy_statement),
                                    "http://www.app-site.example/policy?lang=" + Locale.getDefault().getLanguage());                            
                    } else {
                        ui = (ShowTextUI)ThemeLayoutInflater.from(context).inflate(R.layout.activity_text, null);
                        // The offline fallback uses the same locale test as the online branch to
                        // pick the Chinese or English policy file from assets.
                        String fileName = LocaleUtils.isChineseLocale() ? "privacy_policy_cn.txt" : "privacy_policy_en.txt";
                        ((ShowTextUI)ui).showText(ResourceUtil.getString(R.string.setting_privacy_statement), ArrayUtils.readAssetText(context, fileName));
                    }
                    openSubSetting(ui, v);
                    break;
                case R.id.v_ad_block:
                    // The ad-filter, voice and instant-search pages each inflate their own layout,
                    // run their own setup call, and then open through openSubSetting like the
                    // other sub-pages.
                    ui = (FooWebAdFilterSetting)ThemeLayoutInflater.from(context).inflate(R.layout.foo_setting_web_adfilter, null);
                    ((FooWebAdFilterSetting)ui).setupViews();
                    openSubSetting(ui, v);
                    break;
                case R.id.v_def_voice_engine:
                    ui = (FooSettingVoice)ThemeLayoutInflater.from(context).inflate(R.layout.foo_setting_voice, null);
                    ((FooSettingVoice)ui).initViews();
                    openSubSetting(ui, v);
                    break;
                case R.id.v_def_ai_engine:
                    // The AI and translate pages open in the window that holds the tapped row.
                    // That window must be a FooPluginWndUI for the cast to succeed.
                    createAiSetting((FooPluginWndUI)FloatWindowManager.getWindowOf(v), v);
                    break;
                case R.id.v_def_translate_engine:
                    createTranslateSetting((FooPluginWndUI)FloatWindowManager.getWindowOf(v), v);
                    break;
                case R.id.v_def_search_engine:
                    // The two engine rows open selection dialogs instead of sub-pages. Both
                    // methods update the row's description themselves.
                    chooseDefaultSearchEngine();
                    break;
                case R.id.v_def_image_search_engine:
                    chooseDefaultImageEngine();
                    break;
                case R.id.v_setting_rt_search:
                    ui = (FooSettingInstantSearch)ThemeLayoutInflater.from(context).inflate(R.layout.foo_setting_instant_search, null);
                    ((FooSettingInstantSearch)ui).initViews();
                    openSubSetting(ui, v);
                    break;
                case R.id.v_privacy_settings:
                    ui = (FooWebSetting)ThemeLayoutInflater.from(context).inflate(R.layout.foo_web_security_setting, null);
                    ((FooWebSetting)ui).bindViews();
                    openSubSetting(ui, v);
                    break;
                case R.id.v_startup_settings:
                    // The startup and URL-number rows also open dialogs. The URL-number row only
                    // reaches this switch in debug mode, because only then is the listener set.
                    showStartupDialog();
                    break;
                case R.id.v_set_url_number:
                    showUrlNumberDialog();
                    break;
                case R.id.v_set_custom_gesture:
                    // granted is inherited permission state. Without it the gesture page is not
                    // opened; requestPermission is called instead, and refresh keeps the row
                    // faded.
                    if (granted)
                        createGestureSetting(FloatWindowManager.getWindowOf(v), v);
                    else {
                        requestPermission();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Every static create method follows one pattern. It inflates its layout with the application
     * context, runs that page's own init call, attaches the page to the given window anchored at
     * v, and returns the page so callers can keep a handle.
     */
    public static FooInternalUI createThemeSetting(FloatWindow ui, View v) {
        FooSettingTheme subUI = (FooSettingTheme) ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.foo_setting_theme, null);
        subUI.initViews();
        ui.attachInternalUI(subUI, v);
        return subUI;
    }

    /**
     * initViews reaches this only through mainClickListener, after the granted check. Callers
     * outside this class do not get that check.
     */
    public static FooInternalUI createGestureSetting(FloatWindow ui, View v) {
        FooGestureSetting subUI = (FooGestureSetting) ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.foo_gesture_setting, null);
        subUI.initSettingItems();
        ui.attachInternalUI(subUI, v);
        return subUI;
    }

    public static FooInternalUI createWatermarkSetting(FloatWindow ui, View v) {
        FooSettingImageWatermark subUI = (FooSettingImageWatermark) ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.foo_setting_image_watermark, null);
        subUI.init();
        ui.attachInternalUI(subUI, v);
        return subUI;
    }

    public static FooInternalUI createGifSetting(FloatWindow ui, View v) {
        FooSettingGif subUI = (FooSettingGif) ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.foo_setting_gif, null);
        subUI.init();
        ui.attachInternalUI(subUI, v);
        return subUI;
    }

    public static FooInternalUI createQrCodeSetting(FloatWindow ui, View v) {
        FooSettingQRCode subUI = (FooSettingQRCode) ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.foo_setting_qrcode, null);
        subUI.initViews();
        ui.attachInternalUI(subUI, v);
        return subUI;
    }

    public static FooInternalUI createScreenRecordingSetting(FloatWindow ui, View v) {
        FooSettingScreenRecording subUI = (FooSettingScreenRecording) ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.foo_setting_screen_recording, null);
        subUI.setup();
        ui.attachInternalUI(subUI, v);
        return subUI;
    }

    public static FooInternalUI createScreenCaptureSetting(FloatWindow ui, View v) {
        FooSettingScreenCapture subUI = (FooSettingScreenCapture) ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.foo_setting_screen_capture, null);
        subUI.initViews();
        ui.attachInternalUI(subUI, v);
        return subUI;
    }

    public static FooInternalUI createClipboardSetting(FloatWindow ui, View v) {
        FooSettingClipboard subUI = (FooSettingClipboard) ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.foo_setting_clipboard, null);
        subUI.initViews();
        ui.attachInternalUI(subUI, v);
        return subUI;
    }

    public static FooInternalUI createAppSwitcherSetting(FloatWindow ui, View v) {
        FooSettingAppSwitcher subUI = (FooSettingAppSwitcher) ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.foo_setting_app_switcher, null);
        subUI.initViews();
        ui.attachInternalUI(subUI, v);
        return subUI;
    }

    /**
     * Besides setupViews, the subtitle page receives useForegroundWindow through updatePathItem.
     * The subtitle row in initViews passes false.
     */
    public static FooInternalUI createSubtitleSetting(boolean useForegroundWindow, FloatWindow ui, View v) {
        FooSettingSubtitle subUI = (FooSettingSubtitle) ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.foo_setting_subtitle, null);
        subUI.setupViews();
        subUI.updatePathItem(useForegroundWindow);
        ui.attachInternalUI(subUI, v);
        return subUI;
    }

    public static FooInternalUI createTranslateSetting(FloatWindow ui, View v) {
        FooSettingTranslate subUI = (FooSettingTranslate) ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.foo_setting_translate, null);
        subUI.setup();
        ui.attachInternalUI(subUI, v);
        return subUI;
    }

    public static FooInternalUI createAiSetting(FloatWindow ui, View v) {
        FooSettingAI subUI = (FooSettingAI) ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.foo_setting_ai, null);
        subUI.initUi();
        ui.attachInternalUI(subUI, v);
        return subUI;
    }

    public static FooInternalUI createInstantSearchSetting(FloatWindow ui, View v) {
        FooSettingInstantSearch subUI = (FooSettingInstantSearch) ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.foo_setting_instant_search, null);
        subUI.initViews();
        ui.attachInternalUI(subUI, v);
        return subUI;
    }

    public static FooInternalUI createMediaScanSetting(FloatWindow ui, View v) {
        FooSettingMediaScan subUI = (FooSettingMediaScan) ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.foo_setting_media_scan, null);
        subUI.initView();
        ui.attachInternalUI(subUI, v);
        return subUI;
    }

    public static FooInternalUI createTextSetting(FloatWindow ui, View v) {
        FooSettingText subUI = (FooSettingText) ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.foo_setting_text, null);
        subUI.initViews();
        ui.attachInternalUI(subUI, v);
        return subUI;
    }

    public static FooInternalUI createDiskUsageSetting(FloatWindow ui, View v) {
        FooSettingDiskUsage subUI = (FooSettingDiskUsage) ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.foo_setting_diskusage, null);
        subUI.initViews();
        ui.attachInternalUI(subUI, v);
        return subUI;
    }

    /**
     * This is the same page that the privacy-settings row in mainClickListener opens with
     * bindViews. Here it is opened in a caller-given window.
     */
    public static FooInternalUI createWebSetting(FloatWindow ui, View v) {
        FooWebSetting subUI = (FooWebSetting) ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.foo_web_security_setting, null);
        subUI.bindViews();
        ui.attachInternalUI(subUI, v);
        return subUI;
    }

    public static FooInternalUI createMainIconSetting(FloatWindow ui, View v) {
        FooSettingMainIcon subUI = (FooSettingMainIcon) ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.foo_setting_main_icon, null);
        subUI.initViews();
        ui.attachInternalUI(subUI, v);
        return subUI;
    }

    public static FooInternalUI createThemeBgSetting(FloatWindow ui, View v) {
        FooSettingThemeBg subUI = (FooSettingThemeBg) ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.foo_setting_theme_bg, null);
        subUI.initViews();
        ui.attachInternalUI(subUI, v);
        return subUI;
    }

    public static FooInternalUI createAuthorizedListSetting(FloatWindow ui, View v) {
        FooSettingAuthorizedList subUI = (FooSettingAuthorizedList) ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.foo_setting_authorized_list, null);
        subUI.initViews();
        ui.attachInternalUI(subUI, v);
        return subUI;
    }

    /**
     * Attaches a sub-page to whichever float window contains this settings view.
     * BackupClickListener and BackupRunnable open the backup page through this method too, which
     * is why it is package-visible.
     */
    void openSubSetting(FooInternalUI ui, View v) {
        // The window is looked up from this view on each call, not stored, so pages open in the
        // window the settings view is in at that moment.
        FloatWindowManager.getWindowOf(this).attachInternalUI(ui, v);
    }

    /**
     * Lets the user pick the default web search engine. Any exception while building or showing
     * the dialog is logged and ends in a task_fail toast, and the row keeps its old text.
     */
    private void chooseDefaultSearchEngine() {
        try {
            SearchManager.EngineSelectListener engineSelectListener = new SearchManager.EngineSelectListener() {
                @Override
                public void onEngineSelected(SearchEngine engine) {
                    // The raw name is what gets stored, while the display name from getName is
                    // what the row shows.
                    AppSettings2.getInstance().setSearchEngine(engine.getRawName());
                    defaultSearchPref.setDescText(getFormattedString(R.string.setting_current, engine.getName()));
                    TypedMap params = new TypedMap();
                    params.putValue("settingKey","def_search_engine");
                    // Notifies the widget helper under item 5 with settingKey def_search_engine so
                    // other parts can pick up the new engine.
                    FooApp.WebWidgetHelper.setItemData(5, params);
                }
            };

            DismissListener2 listener2 = new DismissListener2() {
                @Override
                public void onDismiss() {
                    // On dismiss, the row re-reads the default engine from SearchManager. Its text
                    // therefore matches the stored engine even when the dialog closes without a
                    // choice.
                    defaultSearchPref.setDescText(getFormattedString(R.string.setting_current, SearchManager.getInstance().getDefaultEngine().getName()));
                }
            };
            SearchManager.getInstance().showListSelectDialog(context,
                            ResourceUtil.getString(R.string.menu_open_always_with),
                            engineSelectListener, FloatWindowManager.getUICreatorOf(this))
                    .setDismissListener(listener2);
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.show(R.string.task_fail, Toast.LENGTH_LONG);
        }
    }

    /**
     * The image engine is stored and shown the same way as the web engine. This method has no try
     * block, no dismiss refresh and no widget notification.
     */
    private void chooseDefaultImageEngine() {
        SearchManager.getInstance().showSelectDialog(context,
                        ResourceUtil.getString(R.string.menu_open_always_with),
                        new SearchManager.EngineSelectListener() {
                            @Override
                            public void onEngineSelected(SearchEngine engine) {
                                AppSettings2.getInstance().setImageSearchEngine(engine.getRawName());
                                imageSearchPref.setDescText(getFormattedString(R.string.setting_current, engine.getName()));
                            }
                        }, FloatWindowManager.getUICreatorOf(this));
    }

    /**
     * Formats a resource string through this view's context. For example, setting_current with an
     * engine name gives the current-engine line shown under a row.
     */
    private String getFormattedString(int resId, Object... formatArgs) {
        return context.getResources().getString(resId, formatArgs);
    }

    /**
     * The startup page dialog uses items and values as parallel lists, so picking position i
     * stores values.get(i). Here those values are 0 to 4 in order.
     */
    public void showStartupDialog() {
        ChoiceDialog dialog = new ChoiceDialog(FooApp.context, ResourceUtil.getString(R.string.setting_title_startup), FloatWindowManager.getUICreatorOf(this));
        List<String> items = new ArrayList<>();
        items.add(ResourceUtil.getString(R.string.action_none));
        items.add(ResourceUtil.getString(R.string.guideline_plugin_name));
        items.add(ResourceUtil.getString(R.string.main_window));
        items.add(ResourceUtil.getString(R.string.menu_setting));
        items.add(ResourceUtil.getString(R.string.perms_settings));
        List<Integer> values = new ArrayList<>();
        values.add(0);
        values.add(1);
        values.add(2);
        values.add(3);
        values.add(4);
        // The stored startup_page, default 2, becomes a list position. A stored value outside 0 to
        // 4 makes indexOf return -1, so no listed value matches it.
        int index = values.indexOf(AppSettings2.getInstance().getIntPref("startup_page", 2));

        dialog.setSingleChoiceItems(items, index,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // values.get(i) maps the tapped position back to the stored number.
                        // Changing the item order therefore needs the same change in values.
                        AppSettings2.getInstance().setIntPref("startup_page", values.get(i));
                        // show_start_page_setting is cleared only when the stored galnonoVersion
                        // is below 120.
                        if (AppSettings2.getInstance().getIntPref("galnonoVersion", 0) < 120) {
                            AppSettings2.getInstance().setBooleanPref("show_start_page_setting", false);
                        }

                        // The dialog closes only after the preferences are written.
                        dialog.dismiss();
                    }
                });

        dialog.show();
    }

    /**
     * Inflates the settings layout. Its root must be a FooSetting for the cast to work, and the
     * caller still has to call initViews before the page is usable.
     */
    public static FooSetting createSettingView(Context context) {
        return (FooSetting) ThemeLayoutInflater.from(context).inflate(R.layout.foo_setting, null);
    }

    /**
     * Layout-inflation constructor. No rows are wired here; that happens in initViews.
     */
    public FooSetting(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void refresh() {
        super.refresh();
        if (customGesturePref != null) {
            customGesturePref.setAlpha(granted ? 1f : 0.4f);
        }
    }

    @Override
    public boolean isBackHandled() {
        return false;
    }

    /**
     * Asks how many URLs to show. Text that fails to parse leaves value at 0, so only 1 to 1000 is
     * accepted. For example, 250 is stored, passed to KeywordList and shown on the row, while abc
     * or 1001 shows region_error and keeps the dialog open.
     */
    private void showUrlNumberDialog() {
        EditTextDialog dialog = new EditTextDialog(context, context.getString(R.string.setting_set_url_number), FloatWindowManager.getUICreatorOf(this));
        dialog.setPositiveButton(R.string.button_confirm, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int value = 0;
                try {
                    value = Integer.parseInt(dialog.getText());
                } catch (Exception e) { }
                if (value > 0 && value <= 1000) {
                    AppSettings2.getInstance().setIntPref("showUrlNumber", value);
                    KeywordList.updateUrlNumber(value);
                    urlNumberPref.setDescText(context.getString(R.string.setting_current, "" + value));
                    dialog.dismiss();
                } else {
                    ToastUtils.show(R.string.region_error, Toast.LENGTH_LONG);
                }
            }
        });
        dialog.setNegativeButton(R.string.button_cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Below Android Q the default-browser row is hidden and browserChecker stays null, which is
     * why stopBrowserCheck checks for null.
     */
    private void initDefaultBrowserPref() {
        defaultBrowserPref = findViewById(R.id.v_setting_web_default_browser);
        if (AndroidVersion.getSdkInt() < Build.VERSION_CODES.Q) {
            defaultBrowserPref.setVisibility(GONE);
            return;
        }
        // The helper receives updateDefaultBrowser as its callback, and the row is filled once
        // right away. Tapping the row asks the helper to request the default.
        browserChecker = new DefaultBrowserHelper(()->updateDefaultBrowser());
        updateDefaultBrowser();
        defaultBrowserPref.setOnClickListener(v->{
            browserChecker.requestSetDefault();
        });
    }

    /**
     * Shows or removes the ad card at the bottom of the page. Nothing happens when ads are
     * disabled app-wide.
     */
    private void updateAdVisibility(boolean alwaysVisible) {
        if (!FooApp.adsEnabled) return;

        // With false, the card, its contents, the margin view and the ad listener are all removed.
        // initViews and the close icon both use this path.
        if (!alwaysVisible) {
            removeView(adLayout);
            marginView.setVisibility(GONE);
            adContent.removeAllViews();
            AdConfigManager.getInstance().removeListener(adListener);
            return;
        }

        // With true, nothing happens until the current time reaches the manager's last time for
        // item 5. After that, a card is added when an app ad exists; otherwise only updateAdSize
        // is called.
        long lastTime = AdConfigManager.getInstance().getLastTime(5);
        if (System.currentTimeMillis() >= lastTime) {
            if (AdConfigManager.getInstance().hasAdFor(AdConfigManager.TYPE_APP, 5)) {
                // The card is pinned to the bottom of this layout with 8 dp left, right and bottom
                // margins, converted to pixels.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.BOTTOM;
                params.leftMargin = ViewDimens.dpToPx(8);
                params.rightMargin = ViewDimens.dpToPx(8);
                params.bottomMargin = ViewDimens.dpToPx(8);

                // marginView is shown together with the card and hidden again when the card is
                // removed.
                marginView.setVisibility(VISIBLE);
                // The ad is placed into adContent before adLayout is added to this view, and the
                // listener is registered so it can be removed on hide.
                AdConfigManager.getInstance().showAdAt(adContent, AdConfigManager.TYPE_APP, 5);
                AdConfigManager.getInstance().addListener(adListener);
                addView(adLayout, params);
            } else {
                AdConfigManager.getInstance().updateAdSize(AdConfigManager.TYPE_APP, 5);
            }
        }
    }

    /**
     * Builds the ad card only in the lite or eInk build; in other builds this returns before
     * assigning anything.
     */
    private void initAdView() {
        if (!FooApp.isFvLite && !FooApp.eInk) return;

        marginView = findViewById(R.id.margin_view);
        adLayout = (ViewGroup) ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.ad_native_layout, null);
        adContent = adLayout.findViewById(R.id.ad_content);
        // Closing the card records the hint for item 5 as shown, tells the user with a toast, and
        // removes the card.
        adLayout.findViewById(R.id.close_icon).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AdConfigManager.getInstance().markHintShown(5);
                ToastUtils.show(R.string.not_show_msg, Toast.LENGTH_LONG);
                updateAdVisibility(false);
            }
        });
    }

    /**
     * Wires the whole page once, and later calls return at once. It must run after inflation and
     * before any scrollTo method.
     */
    public void initViews() {
        if (initialized)
            return;
        initialized = true;
        // Android's setOnClickListener marks the view clickable even for a null listener, so the
        // page root consumes taps on its empty areas.
        setOnClickListener(null);
        scrollView = findViewById(R.id.v_scroll_view);

        MenuImageView exitBack = findViewById(R.id.title_bar_back);
        exitBack.setOnClickListener(mainClickListener);

        // In the eInk build the e-book row switches eInk mode and swaps the theme. In other builds
        // the row is hidden.
        if (FooApp.eInk) {
            FVPrefItem eBookItem = findViewById(R.id.v_setting_e_book);
            eBookItem.setChecked(AppSettings2.getInstance().isEInkMode());
            eBookItem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // oldTheme is read before the mode changes so it can be saved or compared
                    // below.
                    String oldTheme = AppSettings2.getInstance().getThemePackage();
                    AppSettings2.getInstance().setEInkMode(isChecked);

                    // Turning the mode on saves the current theme in saved_theme_pkg, then sets
                    // theme_pkg to eink and notifies with open_setting_page. This is skipped if
                    // theme_pkg already holds eink. Example: with theme blue, checking stores
                    // saved blue and theme eink.
                    if (isChecked) {
                        AppSettings2.getInstance().setStringPref("saved_theme_pkg", oldTheme);
                        if (AppSettings2.getInstance().hasKey("theme_pkg") && "eink".equals(oldTheme)) {
                            return;
                        }
                        AppSettings2.getInstance().setStringPref("theme_pkg", "eink");
                        TypedMap map = new TypedMap();
                        map.putValue("settingKey", "theme_pkg");
                        map.putValue("open_setting_page", true);
                        FooApp.WebWidgetHelper.setItemData(5, map);
                    } else {
                        // Turning the mode off restores saved_theme_pkg, default "default", when
                        // theme_pkg is missing or still eink. Unchecking after the example above
                        // sets theme_pkg back to blue, while a non-eink theme chosen in between is
                        // kept.
                        if (!AppSettings2.getInstance().hasKey("theme_pkg") || "eink".equals(oldTheme)) {
                            AppSettings2.getInstance().setStringPref("theme_pkg", AppSettings2.getInstance().getStringPref("saved_theme_pkg", "default"));
                            TypedMap map = new TypedMap();
                            map.putValue("settingKey", "theme_pkg");
                            map.putValue("open_setting_page", true);
                            FooApp.WebWidgetHelper.setItemData(5, map);
                        }
                    }
                }
            });

            eBookItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row click only sets the switch to the opposite of the stored mode. The
                    // checked-change listener does the actual switching.
                    eBookItem.setChecked(!AppSettings2.getInstance().isEInkMode());
                }
            });
        } else {
            View eBookItem = findViewById(R.id.v_setting_e_book);
            eBookItem.setVisibility(GONE);
        }

        // The rows here open sub-pages in the window containing this view through openSubSetting.
        // Rows further down use the static create methods with the tapped view's window.
        findViewById(R.id.v_setting_main_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FooSettingMainIcon subUI = (FooSettingMainIcon) ThemeLayoutInflater.from(context).inflate(R.layout.foo_setting_main_icon, null);
                subUI.initViews();
                openSubSetting(subUI, v);
            }
        });

        findViewById(R.id.v_setting_float_window).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FooSettingFloatWindow subUI = (FooSettingFloatWindow) ThemeLayoutInflater.from(context).inflate(R.layout.foo_setting_float_window, null);
                subUI.initViews();
                openSubSetting(subUI, v);
            }
        });

        findViewById(R.id.v_setting_app_switcher).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FooSettingAppSwitcher subUI = (FooSettingAppSwitcher) ThemeLayoutInflater.from(context).inflate(R.layout.foo_setting_app_switcher, null);
                subUI.initViews();
                openSubSetting(subUI, v);
            }
        });

        // The gesture row shares mainClickListener. Its opacity follows the permission state
        // through refresh.
        customGesturePref = findViewById(R.id.v_set_custom_gesture);
        customGesturePref.setOnClickListener(mainClickListener);

        // A RecommendUI is inflated up front only to pick a random product. The row is made
        // visible only when a product exists, RecommendCheck asks for it, and the store name is
        // not the one excluded here.
        recommendPref = findViewById(R.id.v_setting_recommend);
        RecommendUI recommendUI = (RecommendUI) ThemeLayoutInflater.from(context).inflate(R.layout.recommend, null);
        GalnonoProduct product = recommendUI.getRandomProduct();
        if (product != null && RecommendCheck.needsCheck() && !FooApp.storeName.equalsIgnoreCase("vivo")) {
            recommendPref.setVisibility(VISIBLE);
            recommendPref.setIcon(product.icon);
            recommendPref.setDescText(product.getName());
            recommendPref.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The same RecommendUI instance is attached on every tap.
                    FloatWindowManager.getWindowOf(v).attachInternalUI(recommendUI, v);
                }
            });
        }

        findViewById(R.id.v_screen_capture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createScreenCaptureSetting(FloatWindowManager.getWindowOf(v), v);
            }
        });

        findViewById(R.id.v_qrcode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createQrCodeSetting(FloatWindowManager.getWindowOf(v), v);
            }
        });

        findViewById(R.id.v_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createTextSetting(FloatWindowManager.getWindowOf(v), v);
            }
        });

        findViewById(R.id.v_theme).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createThemeSetting(FloatWindowManager.getWindowOf(v), v);
            }
        });

        findViewById(R.id.v_screen_recording).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createScreenRecordingSetting(FloatWindowManager.getWindowOf(v), v);
            }
        });

        findViewById(R.id.v_clipboard).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createClipboardSetting(FloatWindowManager.getWindowOf(v), v);
            }
        });


        // The lock-screen row exists only below Android O.
        if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.O)
            findViewById(R.id.v_lock_screen).setVisibility(GONE);
        else {
            findViewById(R.id.v_lock_screen).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FooInternalUI ui = (FooSettingLockScreen) ThemeLayoutInflater.from(context).inflate(R.layout.foo_setting_lockscreen, null);
                    ((FooSettingLockScreen) ui).initViews();
                    openSubSetting(ui, v);
                }
            });
        }

        // Backup goes through BackupClickListener, which may ask for storage access before opening
        // the page.
        findViewById(R.id.v_backup).setOnClickListener(new BackupClickListener(this));

        findViewById(R.id.v_clean).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FooSettingClean subUI = (FooSettingClean) ThemeLayoutInflater.from(context).inflate(R.layout.foo_setting_clean, null);
                subUI.initViews();
                openSubSetting(subUI, v);
            }
        });

        findViewById(R.id.v_advanced_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FooSettingAdvanced subUI = (FooSettingAdvanced) ThemeLayoutInflater.from(context).inflate(R.layout.foo_setting_advanced, null);
                subUI.setupItems();
                openSubSetting(subUI, v);
            }
        });

        findViewById(R.id.v_shortcut_group).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FooSettingShortcutGroup subUI = (FooSettingShortcutGroup) ThemeLayoutInflater.from(context).inflate(R.layout.foo_setting_shortcut_group, null);
                subUI.init();
                openSubSetting(subUI, v);
            }
        });

        // These rows share mainClickListener. The fields kept for the engine rows let the dialogs
        // update their descriptions later.
        findViewById(R.id.v_ad_block).setOnClickListener(mainClickListener);
        defaultSearchPref = findViewById(R.id.v_def_search_engine);
        defaultSearchPref.setOnClickListener(mainClickListener);
        imageSearchPref = findViewById(R.id.v_def_image_search_engine);
        imageSearchPref.setOnClickListener(mainClickListener);
        translatePref = findViewById(R.id.v_def_translate_engine);
        translatePref.setOnClickListener(mainClickListener);
        voiceEnginePref = findViewById(R.id.v_def_voice_engine);
        voiceEnginePref.setOnClickListener(mainClickListener);
        aiEnginePref = findViewById(R.id.v_def_ai_engine);
        aiEnginePref.setOnClickListener(mainClickListener);
        findViewById(R.id.v_privacy_statement).setOnClickListener(mainClickListener);
        permsPref = findViewById(R.id.v_perms_setting);
        // Starts the permission screen with extras saying it came from the main settings and
        // should reopen the main UI. The new-task flag is needed because context need not be an
        // Activity.
        permsPref.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, PermissionSettingsActivity.class);
                intent.putExtra("show_safeguard_galnono", false);
                intent.putExtra("from_main_setting", true);
                intent.putExtra("reopen_main_ui", true);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                AndroidUtils.startActivitySafe(context, intent);
                // requestMainUi is called right after starting the activity, on the same tap.
                GalnoNoMainUI.getInstance().requestMainUi(true, true);
            }
        });

        // If reading the default search engine fails, the row is left without a description. The
        // image engine line below has no such guard.
        try {
            defaultSearchPref.setDescText(getFormattedString(R.string.setting_current, SearchManager.getInstance().getDefaultEngine().getName()));
        } catch (Exception e) {
        }
        imageSearchPref.setDescText(getFormattedString(R.string.setting_current, SearchManager.getInstance().getDefaultImageEngine().getName()));

        findViewById(R.id.v_privacy_settings).setOnClickListener(mainClickListener);
        webShowImagePref = findViewById(R.id.v_setting_web_show_image);
        // Checked means the stored notShowWebImage flag is true.
        webShowImagePref.setChecked(AppSettings2.getInstance().getBoolean("notShowWebImage", false));
        webShowImagePref.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppSettings2.getInstance().setBooleanPref("notShowWebImage", isChecked);
            }
        });
        // Switch rows here use a two-listener pattern. The click listener only sets the row to the
        // opposite of the stored value, and the checked-change listener writes the preference and
        // any notification, so both paths store the same way.
        webShowImagePref.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean checked = !AppSettings2.getInstance().getBoolean("notShowWebImage", false);
                webShowImagePref.setChecked(checked);
            }
        });

        FVPrefItem webBackReloadPref = findViewById(R.id.v_back_not_refresh);
        // backNotRefreshWeb is stored only and sends no widget notification.
        webBackReloadPref.setChecked(AppSettings2.getInstance().getBoolean("backNotRefreshWeb", false));
        webBackReloadPref.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppSettings2.getInstance().setBooleanPref("backNotRefreshWeb", isChecked);
            }
        });

        webBackReloadPref.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean checked = !AppSettings2.getInstance().getBoolean("backNotRefreshWeb", false);
                webBackReloadPref.setChecked(checked);
            }
        });

        rtSearchPref = findViewById(R.id.v_setting_rt_search);
        rtSearchPref.setOnClickListener(mainClickListener);
        // The instant-search row keeps its listener but is hidden right away, so it can only be
        // reached through createInstantSearchSetting.
        rtSearchPref.setVisibility(GONE);
        webDirectPref = findViewById(R.id.v_setting_web_direct);
        webDirectPref.setChecked(AppSettings2.getInstance().getBoolean("webSearchDirect", false));
        // Switches that other parts react to also send a TypedMap with their settingKey to
        // WebWidgetHelper item 5 after storing. Plain switches such as the image one only store.
        webDirectPref.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppSettings2.getInstance().setBooleanPref("webSearchDirect", isChecked);
                TypedMap params = new TypedMap();
                params.putValue("settingKey","webSearchDirect");
                FooApp.WebWidgetHelper.setItemData(5, params);
            }
        });

        webDirectPref.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean checked = !AppSettings2.getInstance().getBoolean("webSearchDirect", false);
                webDirectPref.setChecked(checked);
            }
        });

        openWithPref = findViewById(R.id.v_setting_open_with);
        updateOpenWithDesc();
        openWithPref.setOnClickListener(new View.OnClickListener() {
            // The dialog is kept in a field of this listener so the choice callback can dismiss
            // it. A new dialog is built on each tap.
            ChoiceDialog dialog;
            @Override
            public void onClick(View v) {
                dialog = new ChoiceDialog(context, FloatWindowManager.getUICreatorOf(v));
                List<String> items = new ArrayList<>();
                items.add(ResourceUtil.getString(R.string.app_plugin_name) + StoragePaths.separator + ResourceUtil.getString(R.string.first));
                items.add(ResourceUtil.getString(R.string.web_plugin_name) + StoragePaths.separator + ResourceUtil.getString(R.string.first));
                // search_open_with holds the chosen position: 0 for the app plugin item and 1 for
                // the web plugin item. updateOpenWithDesc reads it back.
                int index = AppSettings2.getInstance().getIntPref("search_open_with", 0);
                dialog.setSingleChoiceItems(items, index, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialog.dismiss();
                        AppSettings2.getInstance().setIntPref("search_open_with", i);
                        updateOpenWithDesc();
                    }
                });
                dialog.show();
            }
        });

        FVPrefItem showStatusBarPref = findViewById(R.id.v_always_show_title_bar);
        showStatusBarPref.setChecked(AppSettings2.getInstance().getBoolean("show_status_bar", false));
        // show_status_bar follows the same store-then-notify pattern as the web-direct switch.
        showStatusBarPref.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppSettings2.getInstance().setBooleanPref("show_status_bar", isChecked);
                TypedMap params = new TypedMap();
                params.putValue("settingKey","show_status_bar");
                FooApp.WebWidgetHelper.setItemData(5, params);
            }
        });

        showStatusBarPref.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean checked = !AppSettings2.getInstance().getBoolean("show_status_bar",false);
                showStatusBarPref.setChecked(checked);
            }
        });

        userAgentPref = findViewById(R.id.v_setting_web_user_agent);
        // An empty user-agent name falls back to a description string. The same rule is applied
        // again when the user-agent page is dismissed.
        String userAgent = UserAgentStore.getCurrentName();
        if (AndroidUtils.isEmpty(userAgent))
            userAgentPref.setDescText(ResourceUtil.getString(R.string.setting_web_user_agent_desc));
        else
            userAgentPref.setDescText(userAgent);
        userAgentPref.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The user-agent page is built by adding an inflated layout to a new
                // UserAgentSettingPage before initView. Its dismiss listener refreshes this row's
                // text.
                UserAgentSettingPage uaSetting = new UserAgentSettingPage(context);
                uaSetting.addView(ThemeLayoutInflater.from(context).inflate(R.layout.foo_web_app_setting, null));
                uaSetting.initView();
                uaSetting.addDismissListener(new DismissListener2() {
                    @Override
                    public void onDismiss() {
                        String uaName = UserAgentStore.getCurrentName();
                        if (AndroidUtils.isEmpty(uaName))
                            userAgentPref.setDescText(ResourceUtil.getString(R.string.setting_web_user_agent_desc));
                        else
                            userAgentPref.setDescText(uaName);
                    }
                });
                openSubSetting(uaSetting, v);
            }
        });

        FVPrefItem webForceZoomPref = findViewById(R.id.v_force_zoom_page);
        // Force zoom is offered only from Lollipop on. Below that the row is hidden and gets no
        // listeners.
        if (AndroidVersion.getSdkInt() < Build.VERSION_CODES.LOLLIPOP) {
            webForceZoomPref.setVisibility(GONE);
        } else {
            webForceZoomPref.setChecked(AppSettings2.getInstance().getBoolean("webForceZoom", false));
            webForceZoomPref.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    AppSettings2.getInstance().setBooleanPref("webForceZoom", isChecked);
                    TypedMap params = new TypedMap();
                    params.putValue("settingKey","webForceZoom");
                    FooApp.WebWidgetHelper.setItemData(5, params);
                }
            });
            webForceZoomPref.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean checked = !AppSettings2.getInstance().getBoolean("webForceZoom", false);
                    webForceZoomPref.setChecked(checked);
                }
            });
        }

        FVPrefItem webSecurityKeyboardPref = findViewById(R.id.v_system_security_keyboard);
        // The secure-keyboard switch appears only when the device check passes.
        if (!DeviceUtils.isHuaweiOrNewMiui())
            webSecurityKeyboardPref.setVisibility(GONE);
        else {
            webSecurityKeyboardPref.setChecked(AppSettings2.getInstance().getBoolean("webUseSecurityKeyboard", false));
            webSecurityKeyboardPref.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    AppSettings2.getInstance().setBooleanPref("webUseSecurityKeyboard", isChecked);
                    TypedMap params = new TypedMap();
                    params.putValue("settingKey", "webUseSecurityKeyboard");
                    FooApp.WebWidgetHelper.setItemData(5, params);
                }
            });
            webSecurityKeyboardPref.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean checked = !AppSettings2.getInstance().getBoolean("webUseSecurityKeyboard", false);
                    webSecurityKeyboardPref.setChecked(checked);
                }
            });
        }

        LinearLayout advedSettingGroup = findViewById(R.id.setting_advaced_setting_group);
        // The debug group's rows (all modules, sensitivity and URL number) are wired only in debug
        // mode. Otherwise the whole group is hidden and their fields stay null.
        if (!StoragePaths.debugMode) {
            advedSettingGroup.setVisibility(GONE);
        } else {
            showAllModulesPref = findViewById(R.id.v_show_all_module);
            showAllModulesPref.setChecked(AppSettings2.getInstance().getBoolean( "showAllModules", false));
            showAllModulesPref.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    AppSettings2.getInstance().setBooleanPref( "showAllModules", isChecked);
                    // The home screen is rebuilt at once so the module set follows the switch.
                    GalnoNoMainUI.getInstance().updateHome();
                }
            });
            showAllModulesPref.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean checked = !AppSettings2.getInstance().getBoolean("showAllModules", false);
                    showAllModulesPref.setChecked(checked);
                }
            });
            sensitivityPref = findViewById(R.id.v_setting_show_sensitivity);
            sensitivityPref.setChecked(AppSettings2.getInstance().getBoolean("showSensitivity", false));
            sensitivityPref.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    AppSettings2.getInstance().setBooleanPref("showSensitivity", isChecked);
                    // KeywordList is updated right away, in addition to storing the flag.
                    KeywordList.showSensitiveWebsites(isChecked);
                }
            });

            sensitivityPref.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean checked = !AppSettings2.getInstance().getBoolean("showSensitivity", false);
                    sensitivityPref.setChecked(checked);
                }
            });

            // The URL-number description starts from the stored showUrlNumber, which defaults to
            // 100.
            int oldValue = AppSettings2.getInstance().getIntPref("showUrlNumber", 100);
            urlNumberPref = findViewById(R.id.v_set_url_number);
            urlNumberPref.setOnClickListener(mainClickListener);
            urlNumberPref.setDescText(context.getString(R.string.setting_current, "" + oldValue));
        }

        // alwaysShowRemoteThumbnail is stored only; nothing else is told here.
        remoteThumbnailPref = findViewById(R.id.v_set_remote_thumbnail);
        remoteThumbnailPref.setChecked(AppSettings2.getInstance().getBoolean("alwaysShowRemoteThumbnail", false));
        remoteThumbnailPref.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppSettings2.getInstance().setBooleanPref("alwaysShowRemoteThumbnail", isChecked);
            }
        });
        remoteThumbnailPref.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean checked = !AppSettings2.getInstance().getBoolean("alwaysShowRemoteThumbnail", false);
                remoteThumbnailPref.setChecked(checked);
            }
        });


        videoSlidePref = findViewById(R.id.v_video_thumbnail_slide);
        // show_video_slide defaults to true, unlike most switches here, and the click listener
        // negates with the same default.
        videoSlidePref.setChecked(AppSettings2.getInstance().getBoolean("show_video_slide", true));
        videoSlidePref.setChecked(AppSettings2.getInstance().getBoolean("show_video_slide", true));
        videoSlidePref.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppSettings2.getInstance().setBooleanPref("show_video_slide", isChecked);
                // The static showVideoSlide copy is updated together with the preference, so code
                // reading that field sees the change at once.
                LocalVideoPreview.showVideoSlide = isChecked;
                TypedMap params = new TypedMap();
                params.putValue("settingKey","show_video_slide");
                FooApp.WebWidgetHelper.setItemData(5, params);
            }
        });
        videoSlidePref.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean checked = !AppSettings2.getInstance().getBoolean("show_video_slide", true);
                videoSlidePref.setChecked(checked);
            }
        });

        FVPrefItem useTextPreviewPref = findViewById(R.id.v_text_preview_unrecognized_file);
        // use_text_preview is another store-only switch, defaulting to false.
        useTextPreviewPref.setChecked(AppSettings2.getInstance().getBoolean("use_text_preview", false));
        useTextPreviewPref.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppSettings2.getInstance().setBooleanPref("use_text_preview", isChecked);
            }
        });
        useTextPreviewPref.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean checked = !AppSettings2.getInstance().getBoolean("use_text_preview", false);
                useTextPreviewPref.setChecked(checked);
            }
        });

        // Both save-location rows show "current: path" and open a path picker starting at the
        // current value.
        FVPrefItem appBackupLocationPref = findViewById(R.id.v_app_backup_save_location);
        appBackupLocationPref.setTitleText(ResourceUtil.getString(R.string.setting_def_save_location) + " (" + ResourceUtil.getString(R.string.app_backuped) + ")");
        appBackupLocationPref.setDescText(ResourceUtil.getString(R.string.current) + ": " + AppSettings2.getInstance().getBackupLocation());
        appBackupLocationPref.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // oldLocation is captured when the picker opens and compared in the callback.
                String oldLocation = AppSettings2.getInstance().getBackupLocation();
                PathPickerDialog2.openDialog(ResourceUtil.getString(R.string.setting_def_save_location), oldLocation, new PathPickerDialog2.PathResultCallback() {
                    @Override
                    public void onResult(String pathStr) {
                        // The picked path is normalized before comparing. A pick equal to the
                        // current location after normalizing writes nothing and leaves the row as
                        // is.
                        pathStr = PathUtils2.normalizePath(pathStr);
                        if (!oldLocation.equals(pathStr)) {
                            AppSettings2.getInstance().setStringPref("app_backup_location", pathStr);
                            appBackupLocationPref.setDescText(ResourceUtil.getString(R.string.current) + ": " + pathStr);
                        }
                    }
                }, false, FloatWindowManager.getUICreatorOf(FooSetting.this));
            }
        });

        FVPrefItem downloadSaveLocationPref = findViewById(R.id.v_download_save_location);
        downloadSaveLocationPref.setTitleText(ResourceUtil.getString(R.string.setting_def_save_location) + " (" + ResourceUtil.getString(R.string.action_download) + ")");
        downloadSaveLocationPref.setDescText(ResourceUtil.getString(R.string.current) + ": " + AppSettings2.getInstance().getDownloadLocation());
        downloadSaveLocationPref.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This row works the same as the backup location but stores dl_save_location.
                String oldLocation = AppSettings2.getInstance().getDownloadLocation();

                PathPickerDialog2.openDialog(ResourceUtil.getString(R.string.setting_def_save_location), oldLocation, new PathPickerDialog2.PathResultCallback() {
                    @Override
                    public void onResult(String pathStr) {
                        pathStr = PathUtils2.normalizePath(pathStr);
                        if (!oldLocation.equals(pathStr)) {
                            AppSettings2.getInstance().setStringPref("dl_save_location", pathStr);
                            downloadSaveLocationPref.setDescText(ResourceUtil.getString(R.string.current) + ": " + pathStr);
                        }
                    }
                }, false, FloatWindowManager.getUICreatorOf(FooSetting.this));
            }
        });

        FVPrefItem downloadMTPref = findViewById(R.id.v_enable_multi_thread_download);
        FVPrefItem downloadThreadPref = findViewById(R.id.v_download_thread);
        // The thread-count row is enabled only while multi-thread download is on (enable_mt_d,
        // default true). This holds both at start and on every toggle.
        boolean enabled = AppSettings2.getInstance().getBoolean("enable_mt_d", true);
        downloadMTPref.setChecked(enabled);
        downloadThreadPref.setEnabled(enabled);
        downloadMTPref.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppSettings2.getInstance().setBooleanPref( "enable_mt_d", isChecked);
                downloadThreadPref.setEnabled(isChecked);
            }
        });
        downloadMTPref.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean checked = !AppSettings2.getInstance().getBoolean("enable_mt_d", true);
                downloadMTPref.setChecked(checked);
            }
        });

        // The thread count defaults to 5 when unset.
        downloadThreadPref.setDescText(ResourceUtil.getString(R.string.current) + ": " + AppSettings2.getInstance().getIntPref("download_thread_count", 5));
        downloadThreadPref.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog prefills the current count, and its title shows the accepted range of
                // 2 to 32.
                EditTextDialog dlg1 = new EditTextDialog(FooApp.context, ResourceUtil.getString(R.string.download_thread) + "(2 - 32)",
                        "" + AppSettings2.getInstance().getIntPref("download_thread_count", 5), FloatWindowManager.getUICreatorOf(FooSetting.this));
                dlg1.setDefaultNegativeButton();
                dlg1.setPositiveButton(R.string.action_save, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String res = dlg1.getText();
                        // Empty input saves the default 5. Other text must parse to a value from 2
                        // to 32: for example, 8 is stored, while 1, 40 or x shows region_error and
                        // the dialog stays open.
                        if (TextUtils.isEmpty(res))
                            res = "5";

                        try {
                            int count = Integer.parseInt(res);
                            if (count < 2 || count > 32) {
                                ToastUtils.show(R.string.region_error, Toast.LENGTH_LONG);
                                return;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            ToastUtils.show(R.string.region_error, Toast.LENGTH_LONG);
                            return;
                        }

                        // Parsing again here cannot fail, because the block above returns on any
                        // input that does not parse into range.
                        AppSettings2.getInstance().setIntPref("download_thread_count", Integer.parseInt(res));
                        // The description is read back from settings, so it shows the value that
                        // was actually stored.
                        downloadThreadPref.setDescText(ResourceUtil.getString(R.string.current) + ": " + AppSettings2.getInstance().getIntPref("download_thread_count", 5));
                        dlg1.dismiss();
                    }
                });
                dlg1.show();

            }
        });

        
        findViewById(R.id.v_ignore_list).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FooSettingIgnoreList subUI = (FooSettingIgnoreList) ThemeLayoutInflater.from(context).inflate(R.layout.foo_setting_ignore_list, null);
                subUI.init();
                openSubSetting(subUI, v);
            }
        });

        FVPrefItem authAppDataPref = findViewById(R.id.v_authorized_list);
        authAppDataPref.setTitleText(ResourceUtil.getString(R.string.action_authorize) + StoragePaths.separator + "Android/data");
        // The Android/data authorization row is shown only from API level S_V2 on.
        authAppDataPref.setVisibility(AndroidVersion.getSdkInt() >= Build.VERSION_CODES.S_V2 ? VISIBLE : GONE);
        authAppDataPref.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FooInternalUI subUi = (FooSettingAuthorizedList) ThemeLayoutInflater.from(context).inflate(R.layout.foo_setting_authorized_list, null);
                ((FooSettingAuthorizedList)subUi).initViews();
                openSubSetting(subUi, v);
            }
        });

        findViewById(R.id.v_media_scan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createMediaScanSetting(FloatWindowManager.getWindowOf(v), v);
            }
        });

        clearDefaultAppPref = findViewById(R.id.v_clear_default_app);
        clearDefaultAppPref.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The default-app list page is opened through openSubSetting in the window
                // containing this view.
                FooInternalUI subUI = (DefaultAppListUI) ThemeLayoutInflater.from(context).inflate(R.layout.default_app_list, null);
                ((DefaultAppListUI) subUI).init();
                openSubSetting(subUI, v);
            }
        });

        subtitlePref = findViewById(R.id.v_video_subtitle);
        subtitlePref.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // From settings, the subtitle page is opened with useForegroundWindow set to
                // false.
                createSubtitleSetting(false, FloatWindowManager.getWindowOf(v), v);
            }
        });

        diskUsagePref = findViewById(R.id.v_disk_usage);
        diskUsagePref.setOnClickListener((v)-> createDiskUsageSetting(FloatWindowManager.getWindowOf(v), v));

        startupPref = findViewById(R.id.v_startup_settings);
        startupPref.setOnClickListener(mainClickListener);

        FVPrefItem version = findViewById(R.id.v_version_name);
        FooSetting setting = this;
        // aboutDialog is created on the first tap and reused, so any state onTap keeps carries
        // over between taps.
        version.setOnClickListener(v->{
            if (setting.aboutDialog == null)
                setting.aboutDialog = new TapToShowDialog(setting.context, FloatWindowManager.getUICreatorOf(setting));
            setting.aboutDialog.onTap();
        });

        version.setDescText("1.6.4");

        // refresh runs after customGesturePref is assigned so the gesture row gets its opacity.
        refresh();

        // In the eInk build, feature rows it does not offer are hidden after wiring. Their
        // listeners exist, but the rows cannot be tapped.
        if (FooApp.eInk) {
            findViewById(R.id.v_setting_main_icon).setVisibility(GONE);
            findViewById(R.id.v_setting_float_window).setVisibility(GONE);
            findViewById(R.id.v_set_custom_gesture).setVisibility(GONE);
            findViewById(R.id.v_screen_capture).setVisibility(GONE);
            findViewById(R.id.v_screen_recording).setVisibility(GONE);
            findViewById(R.id.v_shortcut_group).setVisibility(GONE);
            findViewById(R.id.v_qrcode).setVisibility(GONE);
            findViewById(R.id.v_def_image_search_engine).setVisibility(GONE);
            findViewById(R.id.v_def_translate_engine).setVisibility(GONE);
            findViewById(R.id.v_def_voice_engine).setVisibility(GONE);
            findViewById(R.id.v_setting_rt_search).setVisibility(GONE);
            findViewById(R.id.v_setting_app_switcher).setVisibility(GONE);
            findViewById(R.id.v_perms_setting).setVisibility(GONE);
            findViewById(R.id.v_startup_settings).setVisibility(GONE);
        }

        // The lite build hides every id in hiddenViewIds. Each id must exist in this layout,
        // because the lookup result is used without a null check.
        if (FooApp.isFvLite) {
            for (int id : hiddenViewIds) {
                findViewById(id).setVisibility(GONE);
            }
        }

        // Order matters here. initAdView must run before updateAdVisibility, which uses the ad
        // views it creates, and the page starts without an ad card.
        initDefaultBrowserPref();
        initAdView();
        updateAdVisibility(false);
    }

    private DefaultBrowserHelper browserChecker;
    /**
     * Package of the resolved default link handler, set by updateDefaultBrowser.
     */
    private String defaultBrowserPackage = null;

    /**
     * Finds the app that opens an http link by default, using resolveActivity with
     * MATCH_DEFAULT_ONLY, and shows its icon and name. With no match the name is empty and the
     * icon is left unchanged, and any exception is only logged.
     */
    private void updateDefaultBrowser() {
        try {
            PackageManager pm = FooApp.context.getPackageManager();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("http://www.google.com"));
            ResolveInfo ri = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            String appName = "";
            if (ri != null) {
                defaultBrowserPackage = ri.activityInfo.packageName;
                appName = PackageUtils.getAppName(defaultBrowserPackage);
                Drawable icon = PackageUtils.getAppIcon(FooApp.context, ri.activityInfo.packageName, null);
                defaultBrowserPref.setIcon(AndroidUtils.drawableToBitmap(icon));
            }
            defaultBrowserPref.setDescText(appName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unregisters the default-browser helper. The helper is null before Android Q or before
     * initViews.
     */
    private void stopBrowserCheck() {
        if (browserChecker != null)
            browserChecker.unregister();
    }

    /**
     * Any stored value other than 0 shows the web plugin name, so only 0 selects the app plugin
     * text.
     */
    private void updateOpenWithDesc() {
        String name;
        if (AppSettings2.getInstance().getIntPref("search_open_with", 0) == 0) {
            name = ResourceUtil.getString(R.string.app_plugin_name);
        } else {
            name = ResourceUtil.getString(R.string.web_plugin_name);
        }
        openWithPref.setDescText(name + StoragePaths.separator + ResourceUtil.getString(R.string.first));
    }

    /**
     * Listener registered while an ad card is shown and removed when the card is removed.
     */
    final AdConfigListener adListener = new AdConfigListener() {
    };

    // Items hidden in the lite build
    int[] hiddenViewIds = {
        R.id.v_screen_recording,
        R.id.v_shortcut_group,
        R.id.v_clipboard,
        R.id.v_qrcode,
        R.id.search_group_title,
        R.id.v_def_search_engine,
        R.id.v_def_image_search_engine,
        R.id.v_def_translate_engine,
        R.id.v_def_voice_engine,
        R.id.v_setting_web_direct,
        R.id.v_web_title,
        R.id.v_setting_web_show_image,
        R.id.v_setting_web_user_agent,
        R.id.v_setting_web_open_app,
        R.id.v_always_show_title_bar,
        R.id.v_privacy_settings,
        R.id.v_ad_block,
        R.id.v_force_zoom_page,
        R.id.v_file_title,
        R.id.v_set_remote_thumbnail,
        R.id.v_video_thumbnail_slide,
        R.id.v_text_preview_unrecognized_file,
        R.id.v_ignore_list,
        R.id.v_clear_default_app,
        R.id.v_video_subtitle,
        R.id.v_app_backup_save_location,
        R.id.v_download_title,
        R.id.v_download_save_location,
        R.id.v_enable_multi_thread_download,
        R.id.v_download_thread,
        R.id.v_lock_screen,
        R.id.v_clean,
        R.id.v_startup_settings,
        R.id.v_advanced_settings,
        R.id.setting_advaced_setting_group,
        R.id.line_of_search_group,
        R.id.line_of_web_group,
        R.id.line_of_file_group,
        R.id.line_of_download_group,
        R.id.line_of_adv_group,
        R.id.v_backup,
        R.id.v_text,
        };

    /**
     * Each scrollTo method fills a Rect with the visible part of one row, in that row's own
     * coordinates. It then passes the top as the vertical scroll offset and keeps the horizontal
     * offset at 0.
     */
    public void scrollToTheme() {
        Rect r = new Rect();
        findViewById(R.id.v_theme).getLocalVisibleRect(r);
        scrollView.scrollTo(0, r.top);
    }

    public void scrollToPermissions() {
        Rect r = new Rect();
        findViewById(R.id.v_perms_setting).getLocalVisibleRect(r);
        scrollView.scrollTo(0, r.top);
    }

    public void scrollToGestures() {
        Rect r = new Rect();
        findViewById(R.id.v_set_custom_gesture).getLocalVisibleRect(r);
        scrollView.scrollTo(0, r.top);
    }

    /** The help rows: privacy statement and version (about). */
    public void scrollToHelp() {
        Rect r = new Rect();
        findViewById(R.id.v_privacy_statement).getLocalVisibleRect(r);
        scrollView.scrollTo(0, r.top);
    }

    public void scrollToAppTitle() {
        Rect r = new Rect();
        findViewById(R.id.v_app_title).getLocalVisibleRect(r);
        scrollView.scrollTo(0, r.top);
    }

    public void scrollToWebTitle() {
        Rect r = new Rect();
        findViewById(R.id.v_web_title).getLocalVisibleRect(r);
        scrollView.scrollTo(0, r.top);
    }

    public void scrollToFileTitle() {
        Rect r = new Rect();
        findViewById(R.id.v_file_title).getLocalVisibleRect(r);
        scrollView.scrollTo(0, r.top);
    }

    public void scrollToDownloadTitle() {
        Rect r = new Rect();
        findViewById(R.id.v_download_title).getLocalVisibleRect(r);
        scrollView.scrollTo(0, r.top);
    }

    @Override
    public void dismiss() {
        super.dismiss();

        if (LoadStateHolder.getInstance().isReady() && AdConfigManager.getInstance().hasAdFor(AdConfigManager.TYPE_LUCK_MAIN, 5)) {
            AdConfigManager.getInstance().showAdAt(null, AdConfigManager.TYPE_LUCK_MAIN, 5);
            ToastUtils.show(R.string.setting_take_effect_msg, Toast.LENGTH_LONG);
        }
        AdConfigManager.getInstance().updateAdSize(AdConfigManager.TYPE_APP, 5);
        stopBrowserCheck();
    }
}

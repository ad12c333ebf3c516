/*
 * Builds the top-level player settings page. initialize() wires each row once, and most rows
 * inflate a sub-page with ThemeLayoutInflater and hand it to the host window. The thumbnail-slide
 * switch stores its value as a preference, mirrors it into a static field and sends a change
 * notice. The privacy row shows bundled text when offline and a web page when online. initialize()
 * must be called with the host before any row is tapped, since the handlers use the stored host.
 */
package com.galnono.android.galnono.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.FooInternalUI;
import com.galnono.android.galnono.ShowTextUI;
import com.galnono.android.galnono.ShowWebUI;
import com.galnono.android.galnono.TapToShowDialog;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.galnono.settings.mediascan.FooSettingMediaScan;
import com.galnono.android.galnono.ui.FooFloatWndUI;
import com.galnono.android.widget.FVPrefItem;

import app.theme.ThemeLayoutInflater;
import app.util2.ArrayUtils;
import app.util2.LocalVideoPreview;
import app.util2.LocaleUtils;
import app.util2.NetworkUtil;
import app.util2.ResourceUtil;
import app.util2.TypedMap;

import java.util.Locale;

public class FooSettingVideoPlayer extends FooInternalUI {

    private FVPrefItem subtitleItem;
    private FVPrefItem themeItem;
    private FVPrefItem mediaScanItem;
    private FVPrefItem ignoreListItem;
    private FVPrefItem thumbnailSlideItem;
    private TapToShowDialog aboutDialog;
    /**
     * Host window that displays every sub-page; set on the first initialize() call and captured by
     * the row handlers.
     */
    private FooFloatWndUI uiHost;

    public FooSettingVideoPlayer(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

    }


    private boolean initialized = false;

    /**
     * Only the first call takes effect; later calls, even with a different host, are ignored.
     */
    public void initialize(FooFloatWndUI uiHost) {
        if (initialized) {
            return;
        }
        this.uiHost = uiHost;
        initialized = true;

        // Setting even a null listener makes the root clickable, so taps on empty areas stay on
        // this page.
        setOnClickListener(null);

        findViewById(R.id.title_bar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        themeItem = (FVPrefItem) findViewById(R.id.setting_theme);
        themeItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FooSettingTheme theme = (FooSettingTheme) ThemeLayoutInflater.from(getContext()).inflate(R.layout.foo_setting_theme, null);
                theme.initViews();
                // Unlike the other rows, the theme page is passed to showInternalUI without the
                // tapped view.
                uiHost.showInternalUI(theme);
            }
        });

        thumbnailSlideItem = (FVPrefItem) findViewById(R.id.setting_video_thumbnail_slide);
        // The preference defaults to true, so a fresh install starts with thumbnail slides shown.
        thumbnailSlideItem.setChecked(AppSettings2.getInstance().getBoolean("show_video_slide", true));
        thumbnailSlideItem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppSettings2.getInstance().setBooleanPref("show_video_slide", isChecked);
                // Besides persisting the value, the static preview flag is updated so running code
                // sees it at once, and a notice keyed by the setting name is sent.
                LocalVideoPreview.showVideoSlide = isChecked;
                TypedMap param = new TypedMap();
                param.putValue("settingKey", "show_video_slide");
                FooApp.WebWidgetHelper.setItemData(5, param);
            }
        });
        thumbnailSlideItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the stored value rather than the visible check; the check listener then
                // persists it.
                boolean check = !AppSettings2.getInstance().getBoolean("show_video_slide", true);
                thumbnailSlideItem.setChecked(check);
            }
        });

        mediaScanItem = (FVPrefItem) findViewById(R.id.setting_media_scan);
        mediaScanItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FooSettingMediaScan mediaScan = (FooSettingMediaScan) ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.foo_setting_media_scan, null);
                mediaScan.initView();
                // The tapped row is passed along with the sub-page, as for the other
                // attachInternalUI calls below.
                uiHost.attachInternalUI(mediaScan, v);
            }
        });

        ignoreListItem = (FVPrefItem) findViewById(R.id.setting_ignore_list);
        ignoreListItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FooSettingIgnoreList ignoreList = (FooSettingIgnoreList) ThemeLayoutInflater.from(context).inflate(R.layout.foo_setting_ignore_list, null);
                ignoreList.init();
                uiHost.attachInternalUI(ignoreList, v);
            }
        });

        subtitleItem = (FVPrefItem) findViewById(R.id.setting_subtitle);
        subtitleItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FooSettingSubtitle layout = (FooSettingSubtitle) ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.foo_setting_subtitle, null);
                layout.setupViews();
                // The sub-page needs both setup calls before it is attached.
                layout.updatePathItem(false);
                uiHost.attachInternalUI(layout, view);
            }
        });

        FVPrefItem policyStatement = (FVPrefItem) findViewById(R.id.setting_privacy_statement);
        policyStatement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Offline, the policy comes from a bundled asset chosen by region. Online, region
                // picks the page, and outside the China region the default locale's language code
                // is added to the address.
                if (!NetworkUtil.isNetworkConnected(getContext())) {
                    ShowTextUI stext = (ShowTextUI) ThemeLayoutInflater.from(context).inflate(R.layout.activity_text, null);
                    String file = LocaleUtils.isChinaRegion() ? "privacy_policy_cn.txt" : "privacy_policy_en.txt";
                    stext.showText(ResourceUtil.getString(R.string.setting_privacy_statement), ArrayUtils.readAssetText(context, file));
                    uiHost.attachInternalUI(stext, view);
                } else {
                    ShowWebUI webPage = (ShowWebUI) ThemeLayoutInflater.from(context).inflate(R.layout.foo_webui, null);
                    if (LocaleUtils.isChinaRegion()) {
                        webPage.showWeb(ResourceUtil.getString(R.string.setting_privacy_statement), "http://www.videoapp.example/privay-policy-cn/");
                    } else {
                        webPage.showWeb(ResourceUtil.getString(R.string.setting_privacy_statement), "http://www.videoapp.example/policy?lang=" + Locale.getDefault().getLanguage());
                    }
                    uiHost.attachInternalUI(webPage, view);
                }
            }
        });

        FVPrefItem vName = findViewById(R.id.v_version_name);
        vName.setOnClickListener(v -> {
            // Created lazily and then reused, so every tap on the version row reaches the same
            // dialog instance.
            if (aboutDialog == null) {
                aboutDialog = new TapToShowDialog(context, uiHost.getUICreator());
            }
            aboutDialog.onTap();
        });
        vName.setDescText("1.6.4");
    }
}

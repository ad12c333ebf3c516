/*
 * Builds the translation settings page, which chooses between instant translation and a default
 * search-engine translator. It also picks the engine and the target language. The instant switch,
 * the engine row and the target-language row share one rule: when instant translation is on,
 * TranslateEngine.chooseEngine() decides the engine and its priority (0, 1 or 2); when it is off,
 * SearchManager's default translate engine decides. updateItemStates() re-applies that rule after
 * every change. Turning instant translation on can first require accepting a privacy dialog, whose
 * result is stored as a per-priority boolean preference. setup() must run once, after inflation,
 * before any row is used.
 */
package com.galnono.android.galnono.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.dialog.ChoiceDialog;
import com.galnono.android.dialog.MessageDialog;
import com.galnono.android.galnono.ShowWebClickListener;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.widget.FVPrefItem;

import app.model.FloatWindowManager;
import app.translate2.BaiduTranslator;
import app.translate2.ChatGptTranslator;
import app.translate2.GoogleTranslator;
import app.translate2.TranslateEngine;
import util.ClickableLinkSpan;
import app.util2.LocaleUtils;
import app.util2.ResourceUtil;

import app.search3.SearchEngine;
import app.search3.SearchManager;

import java.util.List;

public class FooSettingTranslate extends AccessibilityWarningView {

    private FVPrefItem engineItem;
    private FVPrefItem instantTranslateItem;
    private FVPrefItem translateToItem;
    /**
     * Kept as a field so the switch listener can tell whether the dialog is already on screen, and
     * so the link and both buttons can close it.
     */
    private MessageDialog privacyDialog;

    public FooSettingTranslate(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Lets the user pick a target language from the list of whichever engine is active, then
     * stores it on that engine and shows it on the row.
     */
    private void showTargetLanguageDialog() {
        ChoiceDialog cd = new ChoiceDialog(context, FloatWindowManager.getUICreatorOf(this));
        TranslateEngine engine;
        // Instant mode uses the engine chosen by priority; otherwise the default engine's raw name
        // is mapped to a translator, and any name other than the two matched ones falls back to
        // the remaining translator.
        if (instantTranslateItem.isChecked()) {
            engine = TranslateEngine.chooseEngine();
        } else {
            String curName = SearchManager.getInstance().getDefaultTranslateEngine().getRawName();
            if (curName.equalsIgnoreCase("GoogleTranslate")) {
                engine = GoogleTranslator.getInstance();
            } else if (curName.equalsIgnoreCase("ChatGptTranslate")) {
                engine = ChatGptTranslator.getInstance();
            } else {
                engine = BaiduTranslator.getInstance();
            }
        }

        List<String> items = engine.getLanguageNames();

        // The current target language is preselected by its position in the engine's own name
        // list, so the name must match a list entry exactly.
        cd.setSingleChoiceItems(items, items.indexOf(engine.getTargetLanguageName()), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cd.dismiss();
                String selected = items.get(which);
                engine.setLanguage(selected);
                translateToItem.setDescText(selected);
            }
        });

        cd.show();
    }

    /**
     * Shows a notice naming the service, with a trailing clickable link to its policy; confirming
     * records acceptance and turns instant translation on.
     */
    private void showPrivacyDialog(String serviceName, String policyUrl) {
        String p1 = ResourceUtil.getString(R.string.txt);
        String s1 = ResourceUtil.getFormattedString(R.string.msg_service_access, serviceName, p1, serviceName, serviceName);
        String s2 = ResourceUtil.getString(R.string.setting_privacy_statement);
        String full = s1 + " " + s2;
        SpannableString spannableString = new SpannableString(s1 + " " + s2);
        ClickableLinkSpan link = new ShowWebClickListener(policyUrl);
        link.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                privacyDialog.dismiss();
            }
        });
        // The span runs from the end of s1 to the end of the whole text, so the joining space and
        // all of s2 are clickable. For example, with s1 of 40 chars and s2 of 10, the span covers
        // [40, 51).
        spannableString.setSpan(link, s1.length(), full.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        privacyDialog = new MessageDialog(getContext(), ResourceUtil.getString(R.string.action_hint), null, FloatWindowManager.getUICreatorOf(this));
        privacyDialog.setMessage(spannableString);
        privacyDialog.setMessageMovementMethod(LinkMovementMethod.getInstance());
        privacyDialog.setNegativeButton(R.string.button_cancel, new OnClickListener() {
            @Override
            public void onClick(View v) {
                privacyDialog.dismiss();
            }
        });
        privacyDialog.setPositiveButton(R.string.button_confirm, new OnClickListener() {
            @Override
            public void onClick(View v) {
                TranslateEngine.chooseEngine().getPriority();
                // Maps priority 1, 2 and anything else to the same three keys the switch listener
                // checks, so acceptance is remembered for the engine in use.
                String prefName = TranslateEngine.chooseEngine().getPriority() == 1 ? "translate_policy_shown_b"
                        : TranslateEngine.chooseEngine().getPriority() == 2 ? "translate_policy_shown_c" : "translate_policy_shown_g";

                AppSettings2.getInstance().setBooleanPref(prefName, true);
                // Until the switch is accepted, the stored instant flag is still false, so this
                // re-checks the switch and runs its listener again. The dialog is still shown at
                // that point, so the listener skips the dialog branch and enables the mode. That
                // is why dismiss() must come after this call.
                boolean enable = !TranslateEngine.isOcrTranslateInstance();
                instantTranslateItem.setChecked(enable);
                privacyDialog.dismiss();
            }
        });
        privacyDialog.show();
    }

    /**
     * Lets the user pick the default translate engine. It saves the engine's raw name and updates
     * the rows; the target-language row is shown only for the three translator raw names.
     */
    private void showEngineChooser() {
        SearchManager.getInstance().showEngineList(context, ResourceUtil.getString(R.string.menu_open_always_with), new SearchManager.EngineSelectListener() {
            @Override
            public void onEngineSelected(SearchEngine engine) {
                AppSettings2.getInstance().setTranslateEngine(engine.getRawName());
                engineItem.setDescText(ResourceUtil.getFormattedString(R.string.setting_current, engine.getName()));
                if ("GoogleTranslate".equalsIgnoreCase(engine.getRawName()) || "BaiduTranslate".equalsIgnoreCase(engine.getRawName()) || "ChatGptTranslate".equalsIgnoreCase(engine.getRawName())) {
                    translateToItem.setVisibility(View.VISIBLE);
                } else {
                    translateToItem.setVisibility(View.GONE);
                }
                updateInstantDesc();
            }
        }, FloatWindowManager.getUICreatorOf(this), false);
    }

    /**
     * Syncs the rows with the current mode. In instant mode the engine row is disabled and shows a
     * name picked by priority: 1 and 2 have their own names, and any other value shows the first
     * one. Otherwise the row is enabled and shows the default engine.
     */
    private void updateItemStates() {
        if (instantTranslateItem.isChecked()) {
            translateToItem.setVisibility(View.VISIBLE);
            translateToItem.setDescText(TranslateEngine.chooseEngine().getTargetLanguageName());
            engineItem.setEnabled(false);

            int priority = TranslateEngine.chooseEngine().getPriority();
            String name = ResourceUtil.getString(R.string.search_engine_google);
            if (priority == 1) {
                name = ResourceUtil.getString(R.string.search_engine_baidu);
            } else if (priority == 2) {
                name = "AI";
            }
            engineItem.setDescText(name);
        } else {
            engineItem.setDescText(ResourceUtil.getFormattedString(R.string.setting_current, SearchManager.getInstance().getDefaultTranslateEngine().getName()));
            engineItem.setEnabled(true);
            String curName = SearchManager.getInstance().getDefaultTranslateEngine().getRawName();
            boolean isTranslateEngine = curName.equalsIgnoreCase("GoogleTranslate")
                    || curName.equalsIgnoreCase("BaiduTranslate") || curName.equalsIgnoreCase("ChatGptTranslate");
            if (isTranslateEngine) {
                translateToItem.setVisibility(View.VISIBLE);
                // The first translator's language is the default, replaced only when the raw name
                // matches one of the other two.
                String langName = GoogleTranslator.getInstance().getTargetLanguageName();
                if (curName.equalsIgnoreCase("BaiduTranslate")) {
                    langName = BaiduTranslator.getInstance().getTargetLanguageName();
                } else if (curName.equalsIgnoreCase("ChatGptTranslate")) {
                    langName = ChatGptTranslator.getInstance().getTargetLanguageName();
                }

                translateToItem.setDescText(langName);
            } else {
                translateToItem.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the instant switch's description from the chosen engine's priority: 0 and 2 each get
     * their own text, and any other value gets the text set first.
     */
    private void updateInstantDesc() {
        int priority = TranslateEngine.chooseEngine().getPriority();
        String serviceName = ResourceUtil.getString(R.string.msg_access_baidu_services);
        if (priority == 0) {
            serviceName = ResourceUtil.getString(R.string.msg_access_google_services);
        } else if (priority == 2) {
            serviceName = "";
        }
        instantTranslateItem.setDescText(ResourceUtil.getFormattedString(R.string.setting_instant_translate_desc, serviceName));
    }

    private boolean isInited = false;

    /**
     * Safe to call more than once; only the first call attaches listeners and reads the stored
     * state.
     */
    public void setup() {
        if (isInited) {
            return;
        }
        isInited = true;

        // Setting even a null listener makes the root clickable, so taps on empty areas are
        // consumed here instead of reaching views behind the page.
        setOnClickListener(null);

        findViewById(R.id.title_bar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        refresh();

        engineItem = findViewById(R.id.set_translate_engine);
        engineItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEngineChooser();
            }
        });
        engineItem.setDescText(ResourceUtil.getFormattedString(R.string.setting_current, SearchManager.getInstance().getDefaultTranslateEngine().getName()));

        instantTranslateItem = findViewById(R.id.instant_translate);
        updateInstantDesc();
        // The stored state is applied before the listener is attached, so restoring it does not
        // trigger the privacy check.
        instantTranslateItem.setChecked(TranslateEngine.isOcrTranslateInstance());
        instantTranslateItem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    int priority = TranslateEngine.chooseEngine().getPriority();
                    // 仅使用谷歌服务
                    boolean isGoogleService = priority == 0;
                    // 仅使用百度服务
                    boolean isBaiduService = priority == 1;
                    boolean isAI = priority == 2;
                    String policyKey = isBaiduService ? "translate_policy_shown_b" : isAI ? "translate_policy_shown_c" : "translate_policy_shown_g";

                    // The dialog is never required for priority 2. For other priorities it is
                    // needed when that priority's key is unset, and every time for priority 0
                    // under a Chinese locale.
                    if (!isAI && (!AppSettings2.getInstance().getBoolean(policyKey, false) || (LocaleUtils.isChineseLocale() && isGoogleService))) {
                        // When the dialog is already showing (during its own confirm), the code
                        // skips this block and falls through to enable the mode.
                        if (privacyDialog == null || !privacyDialog.isShown()) {
                            String serviceName = ResourceUtil.getString(R.string.search_engine_google);
                            String url = "https://www.google.com/intl/en/policies/privacy/";
                            if (isBaiduService) {
                                serviceName = ResourceUtil.getString(R.string.search_engine_baidu);
                                url = "https://www.baidu.com/duty/yinsiquan-policy.html";
                            } else if (isAI) {
                                serviceName = "ChatGPT";
                                url = "https://openai.com/policies/privacy-policy";
                            }
                            showPrivacyDialog(serviceName, url);

                            // The uncheck is posted so it runs after this callback returns, which
                            // leaves the switch off until the user confirms in the dialog.
                            FooApp.mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    instantTranslateItem.setChecked(false);
                                }
                            });
                            return;
                        }
                    }
                }

                // Reached when the switch is turned off, or turned on with no dialog required. The
                // new state is stored, then the dependent rows are refreshed.
                TranslateEngine.setOcrTranslateInstance(isChecked);
                updateItemStates();
            }
        });
        instantTranslateItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Row taps flip the stored flag rather than the visible check state. They go
                // through setChecked, so the switch listener and its privacy check still apply.
                boolean enable = !TranslateEngine.isOcrTranslateInstance();
                instantTranslateItem.setChecked(enable);
            }
        });

        translateToItem = findViewById(R.id.translate_to);
        translateToItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showTargetLanguageDialog();
            }
        });

        // Runs last because it reads all three rows, and translateToItem is only assigned just
        // above.
        updateItemStates();
    }
}

/*
 * Builds the web ad filter settings panel: a master switch stored as the "webFilterAd" preference,
 * an auto-update switch, a rules list and a whitelist entry. setupViews reads the stored flags,
 * wires every row and disables the three dependent rows while the master switch is off. Turning
 * the switch on enables the rows at once when the general filter was downloaded or the manager is
 * busy; otherwise it first asks to download the rules. The rules dialog toggles single rules,
 * saves each choice under a key built from the rule's local path, and pushes the change to the
 * native filter while filtering is on. With no rules known yet, it fetches them on a worker thread
 * and reopens itself on the main handler.
 */
package com.galnono.android.galnono.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;

import adfilter.AdFilterManager;
import adfilter.AdFilterManager.AdFilterRule;

import app.model.FloatWindowManager;
import app.theme.ThemeLayoutInflater;
import app.util2.ResourceUtil;
import app.util2.TypedMap;

import callback.DataChangedListener;
import callback.DismissListener2;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.FooInternalUI;
import com.galnono.android.dialog.ChoiceDialog;
import com.galnono.android.dialog.MessageDialog;
import com.galnono.android.dialog.ProgressMultiChoiceDialog;
import com.galnono.android.galnono.GalnoNoMainUI;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.utils.NativeUtils;
import com.galnono.android.widget.FVPrefItem;

import java.util.List;

public class FooWebAdFilterSetting extends FooInternalUI {
    FVPrefItem adBlockPref;
    FVPrefItem adRulesPref;
    FVPrefItem autoUpdatePref;
    /**
     * This is the notice shown while rules are missing. It is reset to null when dismissed, so a
     * later call can build a new one.
     */
    MessageDialog rulesDialog = null;
    /**
     * Keeps a second fetch thread from starting while one is running. It is set on the UI thread
     * and cleared on the worker thread.
     */
    private boolean rulesLoading = false;
    FVPrefItem whitelistPref;

    public FooWebAdFilterSetting(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    private void showAdRulesDialog() {
        // The method has two modes, chosen by whether AdFilterManager holds any rules yet.
        if (AdFilterManager.getRules().size() == 0) {
            // No rules yet: show a notice and fetch them in the background, then reopen.
            if (this.rulesDialog == null || !this.rulesDialog.isShown()) {
                // The notice is built only when none is showing, so repeated taps do not stack
                // notices.
                this.rulesDialog = new MessageDialog(FooApp.context, ResourceUtil.getString(R.string.ad_rules) + " " + ResourceUtil.getString(R.string.action_download) + ResourceUtil.getString(R.string.action_etc), FloatWindowManager.getUICreatorOf(this));
                this.rulesDialog.setPositiveButton(R.string.button_confirm, new OnClickListener() {
                    public void onClick(View view) {
                        rulesDialog.dismiss();
                    }
                });
                this.rulesDialog.setDismissListener(new DismissListener2() {
                    public void onDismiss() {
                        rulesDialog = null;
                    }
                });
                this.rulesDialog.show();
                // Only one fetch runs at a time. A tap during a fetch shows the notice but starts
                // nothing new.
                if (!this.rulesLoading) {
                    this.rulesLoading = true;
                    new Thread() {
                        public void run() {
                            // The flag is cleared after the fetch whether or not any rules
                            // arrived.
                            AdFilterManager.fetchUrls();
                            rulesLoading = false;
                            if (AdFilterManager.getRules().size() > 0) {
                                // The dialog is reopened on the main handler only if the fetch
                                // produced rules. Otherwise the notice stays, and a tap after it
                                // is dismissed starts a new fetch.
                                FooApp.mainHandler.post(new Runnable() {
                                    public void run() {
                                        showAdRulesDialog();
                                    }
                                });
                            }
                        }
                    }.start();
                    return;
                }
                return;
            }
            return;
        }
        // Closes any download notice that is still open before the list is shown.
        if (this.rulesDialog != null) {
            this.rulesDialog.dismiss();
        }
        final ProgressMultiChoiceDialog progressMultiChoiceDialog = new ProgressMultiChoiceDialog(FooApp.context, ResourceUtil.getString(R.string.ad_rules), FloatWindowManager.getUICreatorOf(this));
        final List rules = AdFilterManager.getRules();
        progressMultiChoiceDialog.setItems2(rules);
        progressMultiChoiceDialog.setItemClickInterceptor(new ChoiceDialog.ItemClickInterceptor() {
            // Returns false for every case it handles itself, and true only for a rule whose state
            // is neither download nor normal.
            public boolean canSelect(int i, Object item) {
                AdFilterRule adFilterRule = (AdFilterRule) rules.get(i);
                if (adFilterRule.getState() == ProgressMultiChoiceDialog.ProgressItem.STATE_DOWNLOAD) {
                    // A tap on a rule in the download state starts its download and redraws the
                    // row to show it.
                    adFilterRule.download(false);
                    progressMultiChoiceDialog.refreshItem(i);
                    return false;
                } else if (adFilterRule.getState() != ProgressMultiChoiceDialog.ProgressItem.STATE_NORMAL) {
                    return true;
                } else {
                    // The first rule cannot be toggled.
                    if (i == 0) {
                        return false;
                    }
                    adFilterRule.checked = !adFilterRule.checked;
                    // The preference key appends the hashCode of the rule's local path, so each
                    // path gets its own flag.
                    AppSettings2.getInstance().setBooleanPref("webFilterAd_" + adFilterRule.localPath.hashCode(), adFilterRule.checked);
                    try {
                        // Changes reach the native filter only while the master switch is on, and
                        // the path is passed as UTF-8 bytes. An exception skips the native call,
                        // but the saved flag stays changed.
                        if (AppSettings2.getInstance().getBoolean("webFilterAd", false)) {
                            if (adFilterRule.checked) {
                                NativeUtils.loadAdFilterRules(adFilterRule.localPath.getBytes("UTF-8"));
                            } else {
                                NativeUtils.disableFilterRules(adFilterRule.localPath.getBytes("UTF-8"));
                            }
                        }
                    } catch (Exception e) {
                    }
                    progressMultiChoiceDialog.refreshItem(i);
                    return false;
                }
            }
        });
        progressMultiChoiceDialog.setPositiveButton(R.string.button_confirm, new OnClickListener() {
            public void onClick(View view) {
                progressMultiChoiceDialog.dismiss();
            }
        });
        // Updates arrive keyed by rule title. While the dialog is shown, only the first row with
        // that title is redrawn.
        AdFilterManager.setListener(new DataChangedListener() {
            public void onDataChanged(Object key, Object arg1, Object arg2) {
                String str = (String) key;
                if (progressMultiChoiceDialog.isShown()) {
                    for (int i = 0; i < rules.size(); i++) {
                        if (((AdFilterRule) rules.get(i)).title.equals(str)) {
                            progressMultiChoiceDialog.refreshItem(i);
                            return;
                        }
                    }
                }
            }
        });
        progressMultiChoiceDialog.setDismissListener(new DismissListener2() {
            public void onDismiss() {
                // The manager holds a single listener, so it is cleared on dismissal, and opening
                // another rules dialog replaces it.
                AdFilterManager.setListener(null);
            }
        });
        progressMultiChoiceDialog.show();
    }

    public void setupViews() {
        setOnClickListener(null);
        findViewById(R.id.title_bar_back).setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                dismiss();
            }
        });
        this.adBlockPref = (FVPrefItem) findViewById(R.id.v_ad_block);
        boolean filterEnabled = AppSettings2.getInstance().getBoolean("webFilterAd", false);
        // This value is captured once here and is not checked again when the switch is turned on
        // later.
        final boolean generalFilterDownloaded = AdFilterManager.isGeneralFilterDownloaded();
        this.adBlockPref.setChecked(filterEnabled);
        // Every path except the download prompt ends by sending event 5 to the main UI with
        // settingKey "webFilterAd". On the prompt path, only confirming sends it.
        this.adBlockPref.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (!isChecked) {
                    AppSettings2.getInstance().setBooleanPref("webFilterAd", false);
                    autoUpdatePref.setEnabled(false);
                    adRulesPref.setEnabled(false);
                    whitelistPref.setEnabled(false);
                } else if (generalFilterDownloaded || AdFilterManager.isBusy()) {
                    autoUpdatePref.setEnabled(true);
                    adRulesPref.setEnabled(true);
                    whitelistPref.setEnabled(true);
                    AppSettings2.getInstance().setBooleanPref("webFilterAd", true);
                } else {
                    // Rules are missing: ask before downloading them.
                    final String downloadText = ResourceUtil.getString(R.string.action_download);
                    final MessageDialog messageDialog = new MessageDialog(FooApp.context, downloadText, ResourceUtil.getString(R.string.action_download) + " \"" + ResourceUtil.getString(R.string.ad_rules) + "\"" + ResourceUtil.getString(R.string.mark_question), FloatWindowManager.getUICreatorOf(FooWebAdFilterSetting.this));
                    // Confirming enables the rows, saves the flag, starts a background update and
                    // sends the same event as the other paths.
                    messageDialog.setPositiveButton(downloadText, new OnClickListener() {
                        public void onClick(View view) {
                            messageDialog.dismiss();
                            autoUpdatePref.setEnabled(true);
                            adRulesPref.setEnabled(true);
                            whitelistPref.setEnabled(true);
                            AppSettings2.getInstance().setBooleanPref("webFilterAd", true);
                            AdFilterManager.updateInBackground();
                            TypedMap typedMap = new TypedMap();
                            typedMap.putValue("settingKey", "webFilterAd");
                            GalnoNoMainUI.getInstance().onEvent(5, typedMap);
                        }
                    });
                    messageDialog.setNegativeButton(ResourceUtil.getString(R.string.button_cancel), new OnClickListener() {
                        public void onClick(View view) {
                            // Cancelling unchecks the switch again; the flag was never saved on
                            // this path.
                            adBlockPref.setChecked(false);
                            messageDialog.dismiss();
                        }
                    });
                    messageDialog.show();
                    return;
                }
                TypedMap typedMap = new TypedMap();
                typedMap.putValue("settingKey", "webFilterAd");
                GalnoNoMainUI.getInstance().onEvent(5, typedMap);
            }
        });
        this.adBlockPref.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                // A tap on the row sets the switch to the opposite of the stored flag, not of the
                // switch's shown state.
                boolean checked = !AppSettings2.getInstance().getBoolean("webFilterAd", false);
                adBlockPref.setChecked(checked);
            }
        });
        this.autoUpdatePref = (FVPrefItem) findViewById(R.id.v_ad_block_auto_update);
        boolean autoUpdate = AppSettings2.getInstance().getBoolean("webFilterAdAutoUpdate", false);
        this.autoUpdatePref.setChecked(autoUpdate);
        this.autoUpdatePref.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // The value is saved at once with no other effect.
                AppSettings2.getInstance().setBooleanPref("webFilterAdAutoUpdate", isChecked);
            }
        });
        this.autoUpdatePref.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                boolean checked = !AppSettings2.getInstance().getBoolean("webFilterAdAutoUpdate", false);
                autoUpdatePref.setChecked(checked);
            }
        });
        this.adRulesPref = (FVPrefItem) findViewById(R.id.v_ad_block_rules);
        this.adRulesPref.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                showAdRulesDialog();
            }
        });
        this.whitelistPref = (FVPrefItem) findViewById(R.id.v_ad_block_whitelist);
        this.whitelistPref.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                // A new whitelist screen is inflated on each tap, initialized, then attached to
                // this panel's window along with the tapped view.
                FooAdWhitelistSetting fooAdWhitelistSetting = (FooAdWhitelistSetting) ThemeLayoutInflater.from(context).inflate(R.layout.foo_ad_whitelist_setting, null);
                fooAdWhitelistSetting.init();
                FloatWindowManager.getWindowOf(FooWebAdFilterSetting.this).attachInternalUI(fooAdWhitelistSetting, view);
            }
        });
        // The dependent rows start disabled when the stored flag is off, matching the unchecked
        // branch of the switch listener.
        if (!filterEnabled) {
            this.autoUpdatePref.setEnabled(false);
            this.adRulesPref.setEnabled(false);
            this.whitelistPref.setEnabled(false);
        }
    }
}

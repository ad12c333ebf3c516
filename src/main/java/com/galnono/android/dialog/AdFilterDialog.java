/*
 * Shows a settings panel for the web ad filter tied to one page URL: a switch that reads and
 * writes the "webFilterAd" preference and an entry that adds a host to the ad whitelist. Listeners
 * wired in init keep the switch, the stored preference and the whitelist in step, and the
 * constructor runs init only after storing the URL. Turning the filter on while general rules are
 * not downloaded first asks whether to download them. After the dialog closes, callers can use
 * isChanged to learn whether the filter setting or the whitelist changed in a way that matters.
 */
package com.galnono.android.dialog;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.widget.FVPrefItem;

import adfilter.AdFilterManager;
import app.config.AdWhitelistRules;
import app.model.TaskContext;
import app.theme.ThemeLayoutInflater;
import app.util2.AndroidUtils;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import app.util2.ToastUtils;
import com.galnono.android.galnono.fvvideoplayer.R;

public class AdFilterDialog extends StandardDialog {
    /**
     * Preference value captured when init ran; isChanged compares the current preference against
     * it.
     */
    boolean initialFilterState = false;
    /**
     * Set only when a new rule was actually added, not when the entered host was already
     * whitelisted.
     */
    boolean whitelistChanged = false;
    /**
     * Page address the whitelist entry is prefilled from; the host is taken from it only when the
     * add entry is clicked, so a later change to this field is picked up.
     */
    public String url;

    public AdFilterDialog(Context context, String url, TaskContext uiCreator) {
        super(context, (String) null, uiCreator);
        this.url = url;
        init(context);
    }

    private void init(Context context) {
        View contentView = ThemeLayoutInflater.from(context).inflate(R.layout.ad_filter_setting_dlg, null);
        setBodyView(contentView);
        setTitlebarContainerVisible(false);

        final FVPrefItem adFilterItem = contentView.findViewById(R.id.v_setting_ad_filter);
        final boolean enableAdFilter = AppSettings2.getInstance().getBoolean("webFilterAd", false);
        initialFilterState = enableAdFilter;
        // Read once here, so a download that finishes while the dialog is open is not seen by the
        // switch listener.
        final boolean isRuleDownloaded = AdFilterManager.isGeneralFilterDownloaded();
        adFilterItem.setChecked(enableAdFilter);

        adFilterItem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning the switch off writes false at once, with no confirmation.
                if (!isChecked) {
                    AppSettings2.getInstance().setBooleanPref("webFilterAd", false);
                } else {
                    // A busy manager is treated like downloaded rules, so no download prompt
                    // appears while an update is already running.
                    if (isRuleDownloaded || AdFilterManager.isBusy()) {
                        AppSettings2.getInstance().setBooleanPref("webFilterAd", true);
                    } else {
                        final String dlgTitle = ResourceUtil.getString(StringResources.action_download);
                        final MessageDialog dialog = new MessageDialog(FooApp.context, dlgTitle, ResourceUtil.getString(StringResources.action_download) + " \"" + ResourceUtil.getString(StringResources.ad_rules) + "\"" + ResourceUtil.getString(StringResources.mark_question), uiCreator);
                        dialog.setPositiveButton(dlgTitle, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                // The preference is written before the background update starts,
                                // so the filter counts as enabled even while the rules are still
                                // downloading.
                                AppSettings2.getInstance().setBooleanPref("webFilterAd", true);
                                AdFilterManager.updateInBackground();
                            }
                        });
                        dialog.setNegativeButton(ResourceUtil.getString(StringResources.button_cancel), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Declining the download puts the switch back to off, matching the
                                // preference, which was never set to true on this path.
                                adFilterItem.setChecked(false);
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                    }
                }
            }
        });

        adFilterItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The new state is the inverse of the stored preference rather than of the widget,
                // so each click flips what is saved.
                boolean enableAdFilter = !AppSettings2.getInstance().getBoolean("webFilterAd", false);
                adFilterItem.setChecked(enableAdFilter);
            }
        });

        View whitelistItem = contentView.findViewById(R.id.v_setting_add_whitelist);
        whitelistItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = ResourceUtil.getString(StringResources.action_add);
                // The edit field starts with the host taken from the page URL; the user may change
                // it before confirming.
                String host = AdWhitelistRules.extractHost(AdFilterDialog.this.url);
                final EditTextDialog editDialog = new EditTextDialog(FooApp.context, title, host, uiCreator);
                editDialog.setDefaultNegativeButton();
                editDialog.setPositiveButton(StringResources.button_confirm, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Empty input only shows a toast and leaves the edit dialog open for
                        // another try.
                        if (AndroidUtils.isEmpty(editDialog.getText())) {
                            ToastUtils.show(StringResources.can_not_be_null, Toast.LENGTH_LONG);
                        } else {
                            // A host that is already whitelisted is not added twice and does not
                            // mark the whitelist as changed.
                            if (!AdWhitelistRules.isWhitelisted(editDialog.getText())) {
                                AdWhitelistRules.addRule(editDialog.getText());
                                whitelistChanged = true;
                            }

                            // The toast shows the host extracted from the typed text, not the raw
                            // text.
                            String hint = ResourceUtil.getString(StringResources.adfilter_add_into_white_list) + ":" +
                                    AdWhitelistRules.extractHost(editDialog.getText());
                            ToastUtils.show(hint, Toast.LENGTH_LONG);
                            editDialog.dismiss();
                            // Confirming closes both the edit dialog and this settings dialog.
                            AdFilterDialog.this.dismiss();
                        }
                    }
                });
                editDialog.show();
            }
        });
    }

    /**
     * True when the filter's on/off state differs from the initial one, or when the filter is on
     * and a whitelist rule was added. For example, started off, still off, one host added gives
     * false, because whitelist changes count only while filtering is enabled.
     */
    public boolean isChanged() {
        boolean nowEnabled = AppSettings2.getInstance().getBoolean("webFilterAd", false);
        return nowEnabled != initialFilterState || (nowEnabled && whitelistChanged);
    }
}

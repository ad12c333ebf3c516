/*
 * Builds the web settings screen by binding four on/off switches and four permission items to
 * values stored in AppSettings2. It also adds actions that clear WebView form data, cookies and
 * saved location grants. bindViews must run once the layout is in place: it loads stored values
 * into each item, attaches clickListener and checkListener, and sets appModeItem. Every click goes
 * through clickListener, which routes by view id to a confirmation dialog, to a
 * WebPermissionSettingPage, or, through indexOfId over the parallel id and key arrays, to a switch
 * toggle or a grant/deny/ask ChoiceDialog. Switch state reaches storage through checkListener,
 * which maps each switch's tag back to its key.
 */
package com.galnono.android.galnono.settings;

import app.util2.AndroidVersion;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebViewDatabase;
import android.widget.CompoundButton;
import android.widget.Toast;

import callback.DismissListener2;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooInternalUI;
import com.galnono.android.dialog.ChoiceDialog;
import com.galnono.android.dialog.MessageDialog;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.widget.FVPrefItem;

import java.util.ArrayList;
import java.util.List;

import app.config.WebStartAppRule;
import app.theme.ThemeLayoutInflater;

import app.util2.PathUtils2;
import app.util2.ResourceUtil;
import app.util2.ToastUtils;

import app.model.FloatWindowManager;

public class FooWebSetting extends FooInternalUI {
    /**
     * Parallel to switchPrefKeys: the item at switchIds[i] is stored under switchPrefKeys[i], so
     * both arrays must keep the same order and length.
     */
    int[] switchIds = new int[]{R.id.v_setting_web_save_formdata, R.id.v_setting_web_save_cookies, R.id.v_setting_web_allow_perm_showsslerror,
            R.id.v_setting_web_disallow_perm_popupwnd};
    String[] switchPrefKeys = new String[]{"web_save_form", "web_save_cookie", "web_show_sslerr",
            "web_deny_popup"};

    /**
     * Parallel to permPrefKeys and permDefaults. The location entry's click is caught by its own
     * case, so only its first summary in bindViews goes through this table.
     */
    int[] permIds = new int[]{R.id.v_setting_web_allow_perm_location, R.id.v_setting_web_allow_perm_camera, R.id.v_setting_web_allow_perm_microphone,
            R.id.v_setting_web_allow_perm_clipboard};
    String[] permPrefKeys = new String[]{"web_allow_location", "web_allow_camera", "web_allow_microphone",
            "webPageWriteClipboard"};
    // Each key's default, parallel to permPrefKeys.
    int[] permDefaults = new int[]{0, 2, 2, 1};
    /**
     * Set in bindViews. updateAppModeText dereferences it, so nothing may call that method before
     * bindViews.
     */
    FVPrefItem appModeItem;

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Explicit cases are matched before default, so the location item, although listed in
            // permIds, never reaches the permission ChoiceDialog below.
            switch (v.getId()) {
                case R.id.title_bar_back:
                    dismiss();
                    break;
                case R.id.v_setting_web_allow_perm_location: {
                    // Location permission opens its own settings page instead of the choice dialog
                    WebPermissionSettingPage page = new WebPermissionSettingPage(context, 2);
                    View view = ThemeLayoutInflater.from(context).inflate(R.layout.foo_web_app_setting, null);
                    page.addView(view);
                    page.initView();
                    // The page may change "web_location_mode", so the location summary is re-read
                    // when it closes.
                    page.addDismissListener(new DismissListener2() {
                        @Override
                        public void onDismiss() {
                            updateLocationText();
                        }
                    });
                    FloatWindowManager.getWindowOf(FooWebSetting.this).attachInternalUI(page, v);
                    break;
                }
                case R.id.v_setting_web_clear_formdata:
                    // Nothing is cleared until the confirm button is pressed; the default negative
                    // button only closes the dialog.
                    MessageDialog dialog = new MessageDialog(context, ResourceUtil.getString(R.string.action_hint), ResourceUtil.getString(R.string.setting_web_clear_formdata) + "?", FloatWindowManager.getUICreatorOf(FooWebSetting.this));
                    dialog.setPositiveButton(R.string.button_confirm, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            WebViewDatabase db = WebViewDatabase.getInstance(getContext());
                            db.clearFormData();
                            ToastUtils.show(R.string.setting_web_clear_formdata_succ, Toast.LENGTH_LONG);
                        }
                    });
                    dialog.setDefaultNegativeButton();
                    dialog.show();
                    break;
                case R.id.v_setting_web_open_app: {
                    // Same page class and layout as the location page, but built with 1 instead of
                    // 2. When it closes, the app-open summary is re-read from web_start_app_mode.
                    WebPermissionSettingPage page = new WebPermissionSettingPage(context, 1);
                    View view = ThemeLayoutInflater.from(context).inflate(R.layout.foo_web_app_setting, null);
                    page.addView(view);
                    page.initView();
                    page.addDismissListener(new DismissListener2() {
                        @Override
                        public void onDismiss() {
                            updateAppModeText();
                        }
                    });
                    FloatWindowManager.getWindowOf(FooWebSetting.this).attachInternalUI(page, v);
                    break;
                }
                case R.id.v_setting_web_clear_cookie:
                    MessageDialog dialog2 = new MessageDialog(context, ResourceUtil.getString(R.string.action_hint), ResourceUtil.getString(R.string.setting_web_clear_cookie) + "?", FloatWindowManager.getUICreatorOf(FooWebSetting.this));
                    dialog2.setPositiveButton(R.string.button_confirm, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog2.dismiss();
                            // removeAllCookies exists only from API 21, and its null callback
                            // means the toast does not wait for completion. Older versions use the
                            // synchronous removeAllCookie.
                            if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.LOLLIPOP)
                                CookieManager.getInstance().removeAllCookies(null);
                            else CookieManager.getInstance().removeAllCookie();
                            ToastUtils.show(R.string.setting_web_clear_cookie_succ, Toast.LENGTH_LONG);
                        }
                    });
                    dialog2.setDefaultNegativeButton();
                    dialog2.show();
                    break;
                case R.id.v_setting_web_clear_perm_location:
                    MessageDialog dialog3 = new MessageDialog(context, ResourceUtil.getString(R.string.action_hint), ResourceUtil.getString(R.string.setting_web_clear_perm_location) + "?", FloatWindowManager.getUICreatorOf(FooWebSetting.this));
                    dialog3.setPositiveButton(R.string.button_confirm, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog3.dismiss();
                            // Clears the origin geolocation grants WebView has stored. It does not
                            // touch the web_location_mode preference shown on the location item.
                            GeolocationPermissions.getInstance().clearAll();
                            ToastUtils.show(R.string.setting_web_clear_perm_location_succ, Toast.LENGTH_LONG);
                        }
                    });
                    dialog3.setDefaultNegativeButton();
                    dialog3.show();
                    break;
                default:
                    // A negative index means the view is not a switch. The permission lookup below
                    // then gets its turn.
                    final int index = indexOfId(v.getId(), switchIds);
                    if (index >= 0) {
                        final FVPrefItem item = (FVPrefItem) v;
                        // Reads the stored value (default true, as in bindViews) and shows its
                        // opposite. This branch writes no preference; checkListener, which
                        // bindViews attaches to the item, does that.
                        boolean checked = AppSettings2.getInstance().getBoolean(switchPrefKeys[index], true);
                        item.setChecked(!checked);
                        // Only the cookie switch acts on WebView at once; the other three are only
                        // stored.
                        if (v.getId() == R.id.v_setting_web_save_cookies) {
                            CookieManager.getInstance().setAcceptCookie(!checked);
                        }
                    }
                    final int permIndex = indexOfId(v.getId(), permIds);
                    if (permIndex >= 0) {
                        final FVPrefItem descItem = (FVPrefItem) v;
                        ChoiceDialog dialog4 = new ChoiceDialog(getContext(), FloatWindowManager.getUICreatorOf(FooWebSetting.this));
                        List<String> options = new ArrayList<>();
                        options.add(getOptionText(0));
                        options.add(getOptionText(1));
                        // Clipboard offers only grant and deny, so its stored value stays 0 or 1.
                        // The other items also get ask at index 2.
                        if (v.getId() != R.id.v_setting_web_allow_perm_clipboard)
                            options.add(getOptionText(2));
                        // Clipboard defaults to deny (1), camera and microphone to ask (2), the
                        // others to grant (0). bindViews uses the same defaults so the summary
                        // matches the dialog.
                        int checked = AppSettings2.getInstance().getIntPref(permPrefKeys[permIndex], permDefaults[permIndex]);
                        dialog4.setSingleChoiceItems(options, checked, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog4.dismiss();
                                // Choosing the option that is already selected writes nothing, so
                                // a key still on its default stays unset. For example, unset
                                // clipboard reads 1, and picking deny (1) returns here.
                                if (checked == which)
                                    return;
                                AppSettings2.getInstance().setIntPref(permPrefKeys[permIndex], which);
                                descItem.setDescText(getOptionText(which));
                            }
                        });
                        dialog4.show();
                    }
                    break;
            }
        }
    };

    /**
     * Maps a choice index to its label in dialog order: 0 grant, 1 deny, anything else ask. A
     * stored 2 and an out-of-range value both show ask.
     */
    private String getOptionText(int which) {
        if (which == 0)
            return getContext().getString(R.string.button_grant);
        else if (which == 1)
            return getContext().getString(R.string.button_deny);
        else return getContext().getString(R.string.button_ask);
    }

    CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            try {
                // bindViews tags each switch view with its item's id, because the CompoundButton's
                // own id is not in switchIds. An untagged button is ignored.
                Object tag = buttonView.getTag();
                if (tag != null) {
                    int index = indexOfId((Integer) tag, switchIds);
                    if (index >= 0) {
                        AppSettings2.getInstance().setBooleanPref(switchPrefKeys[index], isChecked);
                    }
                }
            } catch (Exception e) {

            }
        }
    };

    public FooWebSetting(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void updateLocationText() {
        // The location page stores its choice under "web_location_mode", in its own order: 0 grant,
        // 1 ask, 2 deny.
        ((FVPrefItem) findViewById(R.id.v_setting_web_allow_perm_location)).setDescText(WebStartAppRule.getModeText(AppSettings2.getInstance().getIntPref("web_location_mode", 1)));
    }

    private void updateAppModeText() {
        // Codes here are 0 grant, 1 ask, anything else deny, with ask as the default.
        // getOptionText differs: there, 1 means deny.
        int mode = AppSettings2.getInstance().getIntPref("web_start_app_mode", 1);
        if (mode == 0) {
            appModeItem.setDescText(ResourceUtil.getString(R.string.button_grant));
        } else if (mode == 1) {
            appModeItem.setDescText(ResourceUtil.getString(R.string.button_ask));
        } else {
            appModeItem.setDescText(ResourceUtil.getString(R.string.button_deny));
        }
    }

    /**
     * Linear search that returns the first position of id, or -1 when it is absent. Callers use
     * that result to tell switch items and permission items apart.
     */
    int indexOfId(int id, int[] arr) {
        for (int i = 0; i < arr.length; i++) {
            if (arr[i] == id)
                return i;
        }
        return -1;
    }

    public void bindViews() {
        // Clears any click listener on this root view, so only the child items handle clicks.
        setOnClickListener(null);
        findViewById(R.id.title_bar_back).setOnClickListener(this.clickListener);
        for (int i = 0; i < switchIds.length; i++) {
            final FVPrefItem item = (FVPrefItem) findViewById(switchIds[i]);
            item.setOnClickListener(this.clickListener);
            // The saved value is applied before checkListener is attached below, so loading it
            // cannot reach checkListener and rewrite the preference.
            item.setChecked(AppSettings2.getInstance().getBoolean(switchPrefKeys[i], true));
            item.setOnCheckedChangeListener(checkListener);
            // Boxed item id that checkListener reads back to find the key for this switch.
            item.getSwitchView().setTag(Integer.valueOf(item.getId()));
        }

        for (int i = 0; i < permIds.length; i++) {
            final FVPrefItem item = (FVPrefItem) findViewById(permIds[i]);
            item.setOnClickListener(this.clickListener);
            // Uses the same defaults as the dialog, so an unset key shows the option the dialog
            // will preselect.
            item.setDescText(getOptionText(AppSettings2.getInstance().getIntPref(permPrefKeys[i], permDefaults[i])));
        }
        // Runs after the loop so the location summary, set above from web_allow_location, is
        // replaced by the web_location_mode text.
        updateLocationText();

        findViewById(R.id.v_setting_web_clear_formdata).setOnClickListener(this.clickListener);
        findViewById(R.id.v_setting_web_clear_cookie).setOnClickListener(this.clickListener);
        findViewById(R.id.v_setting_web_clear_perm_location).setOnClickListener(this.clickListener);
        // Assigned before updateAppModeText and before the click listener, since that method and
        // the page's dismiss callback both dereference it.
        appModeItem = (FVPrefItem) findViewById(R.id.v_setting_web_open_app);
        updateAppModeText();
        appModeItem.setOnClickListener(this.clickListener);
    }

}

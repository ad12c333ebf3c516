/*
 * Builds the body of a permission guide dialog. The constructor inflates one layout, chooses a
 * title, icon, usage count and feature summary from the guide mode, and writes them into the child
 * views. Callers then take the root view from getView and wire the cancel and confirm buttons
 * through the setters. Each setter looks the button up again in that same inflated view.
 */
package com.galnono.android.galnono.guide;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnono.android.galnono.fvvideoplayer.R;

import app.accessibility.PermissionUtils;
import app.theme.ThemeLayoutInflater;
import app.util2.ResourceUtil;
import app.util2.AndroidUtils;

public class PermissionGuideView {

    View rootView;
    TextView titleView;
    TextView permissionNameView;
    ImageView iconView;
    TextView usedForView;
    TextView featuresView;

    /**
     * Modes 1 to 4 fill the view. Any other value leaves title null and usedFor empty, so the name
     * view is cleared, the hint is formatted with an empty count and the default icon stays.
     * bDetail is only read in mode 1.
     */
    public PermissionGuideView(Context context, int guideMode, boolean bFvDialog, boolean bDetail){
        LayoutInflater from = ThemeLayoutInflater.from(context);
        // Default icon, kept by mode 1 and by unknown modes; modes 2 to 4 replace it.
        int iconId = R.drawable.foo_icon;
        String title, usedFor;
        // Inflated without a parent, so the caller must attach the returned view, for example as
        // dialog content.
        rootView = from.inflate(R.layout.permission_settings_dialog, null);
        StringBuilder featuresContent = new StringBuilder();
        // 1: floating window, 2: accessibility, 3: notification, 4: device admin
        if (guideMode == 1) {
            String floatingPermName = AndroidUtils.getPermissionLabel("android.permission.SYSTEM_ALERT_WINDOW").toString();
            // The system label is appended after a dash only when it is non-empty; otherwise the
            // title is just the localized string.
            if (!TextUtils.isEmpty(floatingPermName)) {
                title = ResourceUtil.getString(R.string.authorize_floating_windows_permission) + " - " +
                        floatingPermName;
            } else {
                title = ResourceUtil.getString(R.string.authorize_floating_windows_permission);
            }
            if (bDetail) {
                // When the lookup returns an array, its first two entries are joined with a dash
                // and put on a second title line, so a non-null result must hold at least two
                // entries.
                String[] temp = PermissionUtils.getMiuiBackgroundStartLabels(context);
                if (temp != null) {
                    title = title + "\n" + temp[0] + " - " + temp[1];
                }
            }

            featuresContent.append(ResourceUtil.getFormattedString(R.string.perms_all_fv_features, ResourceUtil.getString(R.string.app_name)));
            // usedFor is display text fed into the perms_used_for_hint format; for example, mode 2
            // passes "21".
            usedFor = "100+";
        } else if (guideMode == 2) {
            title = ResourceUtil.getString(R.string.authorize_accessibility_permission);
            // The features are joined with ";" and followed by "..." to show that the list goes
            // on.
            featuresContent.append(ResourceUtil.getString(R.string.custom_gesture)).append(";").append(ResourceUtil.getString(R.string.app_switcher)).append("...");
            iconId = R.drawable.guideline_accessibility;
            usedFor = "21";
        } else if (guideMode == 3) {
            title = ResourceUtil.getString(R.string.authorize_notification_permission);
            featuresContent.append(ResourceUtil.getString(R.string.show_last_notification)).append(";").append(ResourceUtil.getString(R.string.setting_notification_icon_desc)).append("...");
            iconId = R.drawable.guideline_notification;
            usedFor = "3";
        } else if (guideMode == 4) {
            title = ResourceUtil.getString(R.string.device_admin);
            featuresContent.append(ResourceUtil.getString(R.string.lock_screen));
            iconId = R.drawable.guideline_phone_lock;
            usedFor = "1";
        } else {
            title = null;
            usedFor = "";
        }

        titleView = rootView.findViewById(R.id.tv_title);
        iconView = (ImageView)rootView.findViewById(R.id.v_icon);
        permissionNameView = (TextView)rootView.findViewById(R.id.tv_permission_name);
        usedForView = (TextView)rootView.findViewById(R.id.tv_used_for);
        featuresView = (TextView)rootView.findViewById(R.id.tv_features_text);

        iconView.setImageResource(iconId);
        permissionNameView.setText(title);
        usedForView.setText(ResourceUtil.getFormattedString(R.string.perms_used_for_hint, usedFor));
        featuresView.setText(featuresContent);

        // The title and divider are only made visible here; without bFvDialog they keep whatever
        // visibility the layout declares.
        if (bFvDialog) {
            titleView.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.v_line).setVisibility(View.VISIBLE);
        }
    }

    public View getView() {
        return rootView;
    }

    public void setCancelButton(boolean show, View.OnClickListener listener) {
        // Hiding uses GONE, so the button takes no space. The listener is set either way, even
        // while the button is hidden.
        rootView.findViewById(R.id.tv_cancel).setVisibility(show ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.tv_cancel).setOnClickListener(listener);
    }

    public void setConfirmButton(boolean show, View.OnClickListener listener) {
        rootView.findViewById(R.id.tv_confirm).setVisibility(show ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.tv_confirm).setOnClickListener(listener);
    }

    /**
     * Assumes tv_confirm in the layout is a TextView, or the cast fails.
     */
    public void setConfirmText(String text) {
        ((TextView)rootView.findViewById(R.id.tv_confirm)).setText(text);
    }
}

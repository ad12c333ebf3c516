/*
 * Builds a hint dialog whose body holds a switch row that closes the dialog and opens the system
 * notification-listener settings screen, plus a hint line joined from two strings. On every show
 * the permission section is made visible only when the platform supports notification listeners
 * and the app's listener is not yet enabled; otherwise it is hidden. The constructor runs init, so
 * permissionPart is set before show reads it.
 */
package com.galnono.android.galnono;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.FooApp;
import com.galnono.android.dialog.StandardDialog;
import com.galnono.android.widget.FVPrefItemImgSwitch;

import app.accessibility.PermissionUtils;
import app.model.TaskContext;
import app.theme.ThemeLayoutInflater;
import app.util2.AndroidUtils;
import app.util2.ResourceUtil;
import app.util2.ViewDimens;

public class CloseHideNotifyDialog extends StandardDialog {
    /**
     * Stays null until init looks it up; it is changed only through setVisibilitySafe.
     */
    View permissionPart = null;

    public CloseHideNotifyDialog(Context context, TaskContext owner) {
        super(context, ResourceUtil.getString(R.string.action_hint), owner);
        init(context);
    }

    private void init(Context context) {
        View v = ThemeLayoutInflater.from(context).inflate(R.layout.close_hide_notify_dlg, null);
        setBodyView(v);
        permissionPart = v.findViewById(R.id.close_hide_notify_perm_part);

        FVPrefItemImgSwitch jumpNotifySetting = v.findViewById(R.id.close_hide_notify_jump_notify_setting);
        jumpNotifySetting.setHorizontalPadding(0, 0);
        jumpNotifySetting.setVerticalPadding(ViewDimens.dpToPx(12), ViewDimens.dpToPx(4));
        jumpNotifySetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the settings screen is launched.
                dismiss();
                // setAnimated(true, true) is called only while the main UI is visible, and always
                // before the settings activity starts.
                if (FooApp.mainUiVisible) {
                    FooApp.WebWidgetHelper.setAnimated(true, true);

                }
                // The intent is started from the application context rather than the dialog's
                // context.
                AndroidUtils.startActivitySafe(FooApp.context, new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
            }
        });

        TextView openPermHint = v.findViewById(R.id.close_hide_notify_open_perm_hint);
        // The two strings are joined with a comma and a space, so strings "A" and "B" show as "A,
        // B".
        openPermHint.setText(ResourceUtil.getString(R.string.authorize_notification_permission) + ", " + ResourceUtil.getString(R.string.setting_notification_icon_desc));
    }

    @Override
    public void show() {
        // Three cases: listener unsupported leads to hidden; supported but not enabled leads to
        // visible; supported and enabled leads to hidden.
        if (PermissionUtils.isNotificationListenerSupported()) {
            if (!PermissionUtils.isNotificationListenerEnabled(FooApp.context)) {
                AndroidUtils.setVisibilitySafe(permissionPart, View.VISIBLE);
            } else {
                AndroidUtils.setVisibilitySafe(permissionPart, View.GONE);
            }
        } else {
            AndroidUtils.setVisibilitySafe(permissionPart, View.GONE);
        }
        // Visibility is settled before super.show(), so the dialog opens with the section already
        // in its final state.
        super.show();
    }
}

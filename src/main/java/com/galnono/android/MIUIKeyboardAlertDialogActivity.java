/*
 * Shows a message dialog's view as the whole activity content. Its set button opens the system
 * settings screen and then finishes the activity. The static instance tracks the live activity and
 * is cleared when it pauses while finishing.
 */
package com.galnono.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.util2.AndroidUtils;
import app.util2.StringResources;
import com.galnono.android.dialog.MessageDialog;
import com.galnono.android.dialog.StandardDialog;
import com.galnono.android.fooclasses.BaseActivity;

public class MIUIKeyboardAlertDialogActivity extends BaseActivity {
    public static MIUIKeyboardAlertDialogActivity instance = null;

    @Override
    protected void onCreate(Bundle arg0) {
        // Assigned before super.onCreate, so instance is non-null already during the base class
        // setup.
        instance = MIUIKeyboardAlertDialogActivity.this;
        super.onCreate(arg0);

        final StandardDialog dlg = new MessageDialog(this, this.getString(StringResources.action_hint),
                "MIUI安全键盘移除了所有悬浮窗，可能造成fooView浏览器不能正常使用，可以暂时关闭安全键盘功能重启手机后继续使用。", null);
        dlg.setPositiveButton(StringResources.action_set, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent("android.settings.SETTINGS");
                // The generic settings screen is opened from the application context through
                // startActivitySafe.
                AndroidUtils.startActivitySafe(FooApp.context, intent);
                MIUIKeyboardAlertDialogActivity.this.finish();

            }
        });

        dlg.setDefaultNegativeButton();
        setContentView(dlg.getDialogView());

    }

    @Override
    protected void onPause() {
        super.onPause();
        // An ordinary pause keeps instance; it is cleared only when finishing.
        if (!isFinishing())
            return;

        instance = null;

    }
}

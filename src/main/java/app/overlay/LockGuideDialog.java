package app.overlay;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnono.android.dialog.MessageDialog;
import com.galnono.android.galnono.fvvideoplayer.R;

import app.model.TaskContext;
import app.theme.ThemeLayoutInflater;
import app.util2.ResourceUtil;

public class LockGuideDialog extends MessageDialog {
    public LockGuideDialog(Context context, String title, String msg, TaskContext taskContext) {
        super(context, title, msg, taskContext);
        LayoutInflater layoutInflater = ThemeLayoutInflater.from(context);
        // Inflated without a parent, so the layout params given to addContentView below set its
        // size: full width, wrapped height.
        View view = layoutInflater.inflate(R.layout.guide_lock, null);
        TextView t = view.findViewById(R.id.tv_desc);
        // The text is the lock permission string formatted with the app name, then ", ", then the
        // notification icon description.
        t.setText(ResourceUtil.getFormattedString(R.string.permission_lock, ResourceUtil.getString(R.string.app_name)) + ", "  + ResourceUtil.getString(R.string.setting_notification_icon_desc));

        this.addContentView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        this.setPositiveButton(R.string.button_confirm, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

}

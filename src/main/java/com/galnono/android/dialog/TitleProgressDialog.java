/*
 * Dialog layout with a title bar that can show a spinner, plus a centred spinner over a list area,
 * built lazily from confirm_dialog_4_listview. getDialogView inflates that layout once and caches
 * references to the title and progress views that the setters then use. Any body view passed to
 * setBodyView is ignored.
 */
package com.galnono.android.dialog;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.model.TaskContext;
import app.theme.ThemeLayoutInflater;
import com.galnono.android.galnono.fvvideoplayer.R;

public abstract class TitleProgressDialog extends StandardDialog {

    private TextView titleText;
    private ProgressBar titleProgress;
    protected LinearLayout titleContainer;
    private ProgressBar centerProgress;

    public TitleProgressDialog(Context context, String title, TaskContext taskContext) {
        super(context, title, taskContext);
    }

    @Override
    public View getDialogView() {
        // Inflates only on the first call; later calls return the cached view and references.
        if (dialogView == null) {
            dialogView = ThemeLayoutInflater.from(mContext).inflate(R.layout.confirm_dialog_4_listview, null);
            titleContainer = (LinearLayout) dialogView
                    .findViewById(R.id.dialog_title_container);

            titleText = (TextView) dialogView.findViewById(R.id.dialog_title_text);
            titleProgress = (ProgressBar) dialogView
                    .findViewById(R.id.dialog_title_process_indicator);

            centerProgress = (ProgressBar) dialogView.findViewById(R.id.list_center_progress);
        }
        return dialogView;
    }

    @Override
    public void setBodyView(View v) {
    }

    public void setCenterProgressVisible(boolean visble) {
        // Does nothing until getDialogView has run, because the progress view reference is still
        // null before then.
        if (centerProgress == null)
            return;
        if (visble) {
            centerProgress.setVisibility(View.VISIBLE);
        } else
            centerProgress.setVisibility(View.GONE);
    }

    public void setTitleProgressVisible(boolean visble) {
        if (titleProgress == null)
            return;

        if (visble) {
            titleProgress.setVisibility(View.VISIBLE);
        } else
            titleProgress.setVisibility(View.GONE);
    }

    @Override
    public void setTitle(String title) {
        // A null title hides the whole title container; this needs getDialogView to have run,
        // since titleContainer is used without a null check.
        if (title == null) {
            titleContainer.setVisibility(View.GONE);
        } else {
            titleContainer.setVisibility(View.VISIBLE);
            titleText.setText(title);
        }
    }
}

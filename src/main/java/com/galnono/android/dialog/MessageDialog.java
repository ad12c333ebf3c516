/*
 * Shows a message text in an inflated layout. The layout also has an inner linear layout where
 * callers can append extra views, and a progress bar whose visibility they control. setExtLink
 * turns on an optional clickable line, looked up through the dialog's own view. The two-argument
 * constructor delegates with a null title to the full one, which does all of the inflation.
 */
package com.galnono.android.dialog;

import android.content.Context;
import android.graphics.Paint;
import android.text.method.MovementMethod;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.util2.AndroidUtils;
import app.theme.ThemeLayoutInflater;
import app.model.TaskContext;
import com.galnono.android.galnono.fvvideoplayer.R;

public class MessageDialog extends StandardDialog {

    private TextView msgText;
    private FrameLayout contentView;
    private LinearLayout contentLayout;
    private ProgressBar progressBar;

    public MessageDialog(Context context, String message, TaskContext taskContext) {
        this(context, null, message, taskContext);
    }

    public void addContentView(View v, LinearLayout.LayoutParams params) {
        // Views are appended to ll_content in the order of the calls.
        contentLayout.addView(v, params);
    }
    
    // A color of -1 keeps the default text color.
    public void setExtLink(String text, int color, boolean underline, View.OnClickListener listener) {
        // Found through getDialogView, not through contentView, so this view belongs to the whole
        // dialog's layout.
        TextView extView = (TextView) getDialogView().findViewById(R.id.tv_ext_link);
        extView.setVisibility(View.VISIBLE);
        if (underline)
            extView.setPaintFlags(extView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        extView.setText(text);
        if (color != -1)
            extView.setTextColor(color);
        extView.setOnClickListener(listener);
    }
    
    public void setUnderlinedExtLink(String text, View.OnClickListener listener) {
        // Shorthand for an underlined link with the default color (-1).
        setExtLink(text, -1, true, listener);
    }
    
    public void setMessage(CharSequence charSequence) {
        // Takes a CharSequence, so styled or spannable text keeps its spans. Pair it with
        // setMessageMovementMethod, for example to make links clickable.
        msgText.setText(charSequence);
    }

    public void setMessageText(String msg) {
        msgText.setText(msg);
    }

    public void setMessageMovementMethod(MovementMethod method) {
        msgText.setMovementMethod(method);
    }

    public void showProgress(boolean show) {
        // GONE also frees the space the bar takes, unlike INVISIBLE.
        AndroidUtils.setVisibilitySafe(progressBar, show ? View.VISIBLE : View.GONE);
    }

    public MessageDialog(Context context, String title, CharSequence message, TaskContext taskContext) {
        super(context, title, taskContext);
        contentView = (FrameLayout) ThemeLayoutInflater.from(context).inflate(R.layout.view_dlg_msg, null);
        contentLayout = (LinearLayout) contentView.findViewById(R.id.ll_content);
        msgText = (TextView) contentView.findViewById(R.id.tv_msg);
        progressBar = (ProgressBar) contentView.findViewById(R.id.progressbar);
        msgText.setText(message);
        setBodyView(contentView);
    }

}

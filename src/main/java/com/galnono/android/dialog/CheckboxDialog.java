/*
 * Shows a message dialog with a checkbox row under the text. The checked field holds the state,
 * and the checkbox image only mirrors it. Tapping anywhere in the row container flips the state,
 * and callers read isChecked once the dialog is done.
 */
package com.galnono.android.dialog;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.theme.ThemeLayoutInflater;
import app.model.TaskContext;
import com.galnono.android.galnono.fvvideoplayer.R;

public class CheckboxDialog extends StandardDialog {

    private TextView msgText;
    ImageView checkImage;
    LinearLayout checkContainer;
    /**
     * This is the only state that isChecked reports; the image is redrawn from it.
     */
    boolean checked;
    private TextView checkboxText;
    
    public boolean isChecked() {
        return checked;
    }

    /**
     * The label view sits inside the checkbox row, separate from the message text.
     */
    public void setCheckboxText(String msg) {
        checkboxText.setText(msg);
    }

    // Updates the checked field and the checkbox image.
    public void setChecked(boolean s) {
        checked = s;
        if (s) {
            checkImage.setImageResource(R.drawable.checkbox_selected);
        } else {
            checkImage.setImageResource(R.drawable.checkbox_unselected);
        }
    }

    public CheckboxDialog(Context context, String msg, boolean checked, TaskContext taskContext) {
        // The short form passes a null title to the full constructor.
        this(context, null, msg, checked, taskContext);
    }

    public CheckboxDialog(Context context, String title, String msg, boolean checked, TaskContext taskContext) {
        super(context, title, taskContext);
        this.checked = checked;
        View view = ThemeLayoutInflater.from(context).inflate(R.layout.view_dlg_msg_checkbox, null);
        msgText = (TextView) view.findViewById(R.id.tv_msg);
        msgText.setText(msg);
        checkContainer = (LinearLayout) view.findViewById(R.id.check_container);
        checkImage = (ImageView) checkContainer.findViewById(R.id.img_set_default);
        checkboxText = (TextView) checkContainer.findViewById(R.id.tv_checkbox_msg);
        // The starting image is set here directly from the constructor argument, so the state and
        // the image agree before the first tap.
        if (this.checked) {
            checkImage.setImageResource(R.drawable.checkbox_selected);
        } else {
            checkImage.setImageResource(R.drawable.checkbox_unselected);
        }

        checkContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Flip the field, then let setChecked store it and swap the image.
                CheckboxDialog.this.checked = !CheckboxDialog.this.checked;
                setChecked(CheckboxDialog.this.checked);
            }
        });

        // The body view is attached only after every child is found and the click handler is set.
        setBodyView(view);
    }

}

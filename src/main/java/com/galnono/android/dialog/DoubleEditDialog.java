/*
 * A dialog holding two labelled FVEditInput fields and a progress bar, all built from one layout.
 * Callers reach the fields through getFirstInput and getSecondInput to read or configure them.
 */
package com.galnono.android.dialog;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;

import app.model.TaskContext;
import app.theme.ThemeLayoutInflater;
import com.galnono.android.dialog.input.FVEditInput;
import com.galnono.android.galnono.fvvideoplayer.R;

public class DoubleEditDialog extends StandardDialog {
    private FVEditInput input1 = null;
    private FVEditInput input2 = null;

    private android.widget.ProgressBar progressBar = null;

    public DoubleEditDialog(Context context, String title, String inputName, String inputName2, TaskContext uiCreator) {
        super(context, title, uiCreator);
        // Also stores the context in the inherited mContext field before inflating.
        this.mContext = context;
        View v = ThemeLayoutInflater.from(context).inflate(R.layout.double_edit_dialog, null);
        setBodyView(v);

        input1 = (FVEditInput) v.findViewById(R.id.input_1);
        input2 = (FVEditInput) v.findViewById(R.id.input_2);
        progressBar = (ProgressBar) v.findViewById(R.id.progress);
        input1.setInputName(inputName);
        input2.setInputName(inputName2);
    }

    public FVEditInput getFirstInput() {
        return input1;
    }

    public FVEditInput getSecondInput() {
        return input2;
    }
}

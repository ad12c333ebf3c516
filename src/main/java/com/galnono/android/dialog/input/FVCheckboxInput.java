/*
 * A checkbox view with a label, built from XML attributes. The starting label and checked state
 * come from the FVDialogInput styleable. The layout is inflated into the view itself, and a tap on
 * it toggles the state. setChecked is the single path for every change: it stores the state, swaps
 * the image and notifies the listener.
 */
package com.galnono.android.dialog.input;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import callback.DataChangedListener;

import app.theme.ThemeLayoutInflater;
import com.galnono.android.galnono.fvvideoplayer.R;


public class FVCheckboxInput extends FrameLayout {
    private String inputName;
    private boolean checked;
    DataChangedListener checkListener = null;
    private TextView label;
    private ImageView checkImage;

    public FVCheckboxInput(Context context, AttributeSet attr) {
        super(context, attr);
        readAttributes(context, attr);
        initViews();
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        // inputName is still null when the constructor calls this, so the attributes are always
        // read once.
        if (inputName != null)
            return;

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FVDialogInput);
        inputName = a.getString(R.styleable.FVDialogInput_fvInputName);
        // A missing label attribute becomes an empty string, so the label is never given null.
        if (inputName == null)
            inputName = "";

        checked = a.getBoolean(R.styleable.FVDialogInput_fvInputChecked, false);

        // The TypedArray is recycled only after every attribute has been read from it.
        a.recycle();
    }

    private void initViews() {
        View view = ThemeLayoutInflater.from(getContext()).inflate(R.layout.dlg_checkbox_input, this);

        label = (TextView) view.findViewById(R.id.dlg_checkbox_input_text);
        checkImage = (ImageView) view.findViewById(R.id.dlg_checkbox_input_checkbox);
        setText(inputName);
        // No listener can be set yet during construction, so this first call notifies nobody.
        setChecked(checked);

        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every tap goes through setChecked, so each tap fires the listener.
                setChecked(!checked);
            }
        });
    }

    public boolean isChecked() {
        return checked;
    }

    /**
     * Notifies on every call without comparing to the old state. For example, calling
     * setChecked(true) twice reports false to true both times.
     */
    public void setChecked(boolean checked) {
        this.checked = checked;
        if (checked) {
            checkImage.setImageResource(R.drawable.checkbox_selected);
        } else {
            checkImage.setImageResource(R.drawable.checkbox_unselected);
        }

        // The previous state is reported as the opposite of the new one
        if (this.checkListener != null) {
            this.checkListener.onDataChanged(this, !this.checked, this.checked);
        }
    }

    public void setOnCheckListener(DataChangedListener listener) {
        this.checkListener = listener;
    }

    public void setText(String s) {
        inputName = s;
        // A null label is stored and shown as an empty string.
        if (inputName == null)
            inputName = "";
        label.setText(inputName);
    }

    public void setTextColor(int color) {
        label.setTextColor(color);
    }
}

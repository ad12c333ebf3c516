/*
 * A dialog around one EditText with an optional message, description, progress bar and check row.
 * Ticking the check row fills the field with checkedValue, and editing the text away from that
 * value unticks it, so the tick tracks whether the field still holds it. Focus changes show or
 * hide the soft keyboard, and dismiss hides it before closing. The remaining methods pass settings
 * on to the EditText.
 */
package com.galnono.android.dialog;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.model.TaskContext;
import app.theme.ThemeLayoutInflater;
import app.util2.AndroidUtils;
import com.galnono.android.FooApp;
import com.galnono.android.galnono.fvvideoplayer.R;

public class EditTextDialog extends StandardDialog {

    private EditText editText;
    private ProgressBar progressBar = null;
    private View contentView;
    private TextView descView;
    private View checkContainer;
    private ImageView checkIcon;
    /**
     * Tick state; updateCheckIcon keeps the icon in step with it.
     */
    private boolean checked;
    private String checkedValue;

    private void updateCheckIcon() {
        if(checked) checkIcon.setImageResource(R.drawable.checkbox_selected);
        else checkIcon.setImageResource(R.drawable.checkbox_unselected);
    }

    public EditTextDialog(Context context, String title, TaskContext uiCreator) {
        this(context, title, null, uiCreator);
    }

    public EditTextDialog(Context context, String title, String text, TaskContext uiCreator) {
        this(context, title, text, null, uiCreator);
    }

    /**
     * text pre-fills the field when it is non-null; a null or empty msg hides the message line.
     */
    public EditTextDialog(final Context context, String title, String text, String msg,  TaskContext uiCreator) {
        super(context, title, uiCreator);

        View v = ThemeLayoutInflater.from(context).inflate(R.layout.view_dlg_edittext, null);

        contentView = v;
        progressBar = (ProgressBar) v.findViewById(R.id.progress);
        editText = (EditText) v.findViewById(R.id.et_text);
        if (text != null)
            editText.setText(text);
        TextView tv = (TextView) v.findViewById(R.id.tv_msg);
        if (AndroidUtils.isEmpty(msg)) {
            tv.setVisibility(View.GONE);
        } else {
            tv.setVisibility(View.VISIBLE);
            tv.setText(msg);
        }

        setBodyView(v);

        // Shows the keyboard when the field gains focus and hides it when focus is lost; both
        // steps are skipped when the service is unavailable.
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(context.INPUT_METHOD_SERVICE);
                if (hasFocus) {
                    if (imm != null) {
                        imm.showSoftInput(editText, 0);
                    }
                } else {
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(editText.getWindowToken(), 2);
                    }
                }
            }
        });

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Acts only while ticked with a value: any edit that leaves the text not exactly
                // equal to checkedValue clears the tick.
                if(checked && checkedValue != null){
                    if(!checkedValue.equals(getText())){
                        checked = false;
                        updateCheckIcon();
                    }
                }
            }
        });

        descView = v.findViewById(R.id.tv_desc);
        checkContainer = v.findViewById(R.id.check_container);
        checkIcon = (ImageView) v.findViewById(R.id.iv_check);

        checkContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles first, so the text change below sees checked as true; the text then
                // equals checkedValue and the tick survives. Unticking leaves the text as it is.
                checked = !checked;
                updateCheckIcon();
                if(checked){
                    editText.setText(checkedValue);
                }
            }
        });
    }

    @Override
    public void dismiss(){
        try {
            // Any error while hiding the keyboard is ignored, so super.dismiss() still runs.
            android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager) FooApp.context.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 2);
            }
        }catch (Throwable ignored){}
        super.dismiss();
    }

    public String getText() {
        return editText.getText().toString();
    }

    public EditText getEditText() {
        return editText;
    }

    /**
     * A null value hides the row. A non-null value shows it and ticks it when the current text
     * matches ignoring case, e.g. value "Hello" with text "hello"; on a mismatch the previous tick
     * stays. The watcher compares exactly, so after a case-only match any further edit unticks.
     */
    public void setCheckValue(String value) {
        checkedValue = value;
        if (value != null) {
            contentView.findViewById(R.id.check_container).setVisibility(View.VISIBLE);
            if(checkedValue!=null && checkedValue.equalsIgnoreCase(getText())){
                checked = true;
            }
            updateCheckIcon();
        } else {
            contentView.findViewById(R.id.check_container).setVisibility(View.GONE);
        }
    }

    /**
     * Null leaves the description untouched; once shown, it is not hidden again here.
     */
    public void setDesc(String desc){
        if(desc == null)
            return;

        descView.setVisibility(View.VISIBLE);
        descView.setText(desc);
    }

    public void setMinHeight(int height) {
        editText.setMinHeight(height);
    }

    /**
     * Focusing the field runs the focus listener, which shows the keyboard.
     */
    @Override
    public void requestFocus() {
        editText.requestFocus();
    }

    public void setHint(String hint) {
        editText.setHint(hint);
    }

    public void showProgress(boolean show) {
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void selectAll() {
        editText.selectAll();
    }

    public void setInputType(int type) {
        editText.setInputType(type);
    }

    /**
     * Switches to single-line mode only when lines is 1.
     */
    public void setMaxLines(int lines) {
        editText.setSingleLine(lines == 1);
        editText.setMaxLines(lines);
    }

    /**
     * Replaces any existing input filters with this single length limit.
     */
    public void setMaxLength(int length) {
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(length)});
    }

    public void setGravity(int gravity) {
        editText.setGravity(gravity);
    }

    public void showKeyboard() {
        // The request runs 200 ms after this call on FooApp.mainHandler. Any exception it throws is
        // swallowed.
        FooApp.mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    InputMethodManager imm = (InputMethodManager) FooApp.context.getSystemService(FooApp.context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.showSoftInput(editText, 0);
                    }
                } catch (Throwable e) {
                }
            }
        }, 200);

    }
}

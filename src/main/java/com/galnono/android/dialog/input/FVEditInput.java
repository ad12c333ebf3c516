/*
 * A labelled text field built from an inflated layout holding a label, an edit box, a message line
 * and an underline. The constructor reads the label, value and hint from XML attributes before
 * building the views, because initViews applies them. Focus changes recolor the label and redraw
 * the underline, and every edit clears the message before forwarding afterTextChanged to an
 * outside watcher. Warning and positive messages both go through showMessage, which sets the
 * message's visibility and color and then redraws the underline. The underline state is shared
 * through errorView's visibility, isRightText and focus.
 */
package com.galnono.android.dialog.input;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.theme.ThemeLayoutInflater;

import app.util2.ResourceUtil;
import app.util2.StringResources;
import com.galnono.android.galnono.fvvideoplayer.R;

public class FVEditInput extends FrameLayout {
    private String labelText;
    private String valueText;
    private String hintText;
    private EditText inputView;
    private TextView labelView;
    private TextView errorView;
    private View lineView;
    private boolean errorDisabled = false;
    private boolean keepErrorSpace = true;
    private int labelColor = ResourceUtil.getColor2(R.color.text_edit_text_title);
    private final int focusedLabelColor = ResourceUtil.getColor2(R.color.text_edit_text_title_focused);
    private int lineColorResId = R.drawable.dialog_input_bg;
    View rootView;

    boolean isRightText = false;
    TextWatcher textWatcher = null;
    OnFocusChangeListener focusChangeListener = null;

    /**
     * Picks the underline in priority order: a visible message first, then focus, then the default
     * resource. A positive message gets the same drawable as focus, and a warning gets the error
     * one. Only the last case reads lineColorResId.
     */
    private void updateLineBackground() {
        if (errorView.getVisibility() == View.VISIBLE) {
            if (isRightText) {
                lineView.setBackgroundResource(R.drawable.dialog_input_bg_click);
            } else {
                lineView.setBackgroundResource(R.drawable.dialog_input_bg_error);
            }
        } else if (inputView.hasFocus()) {
            lineView.setBackgroundResource(R.drawable.dialog_input_bg_click);
        } else {
            lineView.setBackgroundResource(lineColorResId);
        }
    }

    /**
     * The listener gets this widget as its view, not the inner EditText.
     */
    public void setFocusChangeListener(OnFocusChangeListener listener) {
        focusChangeListener = listener;
    }

    /**
     * Only afterTextChanged is forwarded to this watcher; the other two callbacks are not passed
     * on.
     */
    public void setTextWatcher(TextWatcher watcher) {
        textWatcher = watcher;
    }

    public View getEditText() {
        return inputView;
    }

    // INVISIBLE keeps the space of the message line, GONE collapses it
    public void setErrorSpaceVisible(boolean visible) {
        if (visible) {
            errorView.setVisibility(View.INVISIBLE);
        } else {
            errorView.setVisibility(View.GONE);
        }
    }

    public FVEditInput(Context context, AttributeSet attrSet) {
        this(context, attrSet, 0);
    }

    public FVEditInput(Context context, AttributeSet attrSet, int defStyleAttr) {
        super(context, attrSet, defStyleAttr);
        // Missing attributes leave the fields null, and a null hint is replaced by a string
        // resource below.
        TypedArray array = context.obtainStyledAttributes(attrSet, R.styleable.FVDialogInput);
        if (array != null) {
            labelText = array.getString(R.styleable.FVDialogInput_fvInputName);
            valueText = array.getString(R.styleable.FVDialogInput_fvInputValue);
            hintText = array.getString(R.styleable.FVDialogInput_fvInputValueHint);
        }
        array.recycle();
        if (hintText == null)
            hintText = ResourceUtil.getString(StringResources.action_none);
        initViews();
    }

    public void initViews() {
        // Inflated without a parent and then added to fill this frame. rootView is kept so
        // setEditMinHeight can change its layout params later.
        View view = ThemeLayoutInflater.from(getContext()).inflate(R.layout.widget_fv_text_input, null);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(view, params);
        rootView = view;

        this.labelView = view.findViewById(R.id.tv_label);
        this.labelView.setText(labelText);
        this.labelView.setTextColor(labelColor);

        this.errorView = view.findViewById(R.id.tv_error);
        this.inputView = view.findViewById(R.id.et_input);
        // The initial value is set before the text listener is attached. Because of that, it
        // neither clears a message nor reaches the outside watcher.
        setInputValue(valueText);
        this.inputView.setHint(hintText);

        lineView = view.findViewById(R.id.v_input_line);
        if (errorDisabled) {
            this.errorView.setVisibility(View.GONE);
        }

        inputView.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    labelView.setTextColor(focusedLabelColor);
                } else {
                    // The labelColor field is read each time, so a color set with setLabelColor is
                    // restored after focus is lost.
                    labelView.setTextColor(labelColor);
                }

                updateLineBackground();

                if (focusChangeListener != null) {
                    focusChangeListener.onFocusChange(FVEditInput.this, hasFocus);
                }
            }
        });

        inputView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any change clears the current message, whether warning or positive. This
                // includes values set later with setInputValue.
                setErrorText(null);
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (textWatcher != null) {
                    textWatcher.afterTextChanged(s);
                }
            }
        });
    }

    public void requestInputFocus() {
        inputView.requestFocus();
    }

    protected void showMessage(CharSequence text, boolean right) {
        // When messages are disabled, nothing changes, including isRightText and the underline.
        if (errorDisabled) {
            return;
        }
        isRightText = right;
        errorView.setText(text);
        // An empty or null message hides the line. With keepErrorSpace it is INVISIBLE, so the row
        // keeps its height; otherwise it is GONE and the layout collapses.
        if (TextUtils.isEmpty(text)) {
            if (keepErrorSpace)
                errorView.setVisibility(View.INVISIBLE);
            else
                errorView.setVisibility(View.GONE);
        } else {
            errorView.setVisibility(View.VISIBLE);
        }

        if (right) {
            errorView.setTextColor(focusedLabelColor);
        } else {
            errorView.setTextColor(ResourceUtil.getColor2(R.color.text_warning));
        }
        // Runs last because it reads the visibility and isRightText set above.
        updateLineBackground();
    }

    public void setInputTextSize(int unit, int size) {
        inputView.setTextSize(unit, size);
    }

    public void setEditMinHeight(int minHeight) {
        inputView.setMinHeight(minHeight);
        // The cast assumes the edit box sits in a LinearLayout in the inflated layout. The root's
        // params are FrameLayout params because it was added to this frame.
        LinearLayout.LayoutParams inputViewParams = (LinearLayout.LayoutParams) inputView.getLayoutParams();
        inputViewParams.height = minHeight;
        inputView.setLayoutParams(inputViewParams);

        FrameLayout.LayoutParams rootViewParams = (FrameLayout.LayoutParams) rootView.getLayoutParams();
        // Switching the root from MATCH_PARENT to WRAP_CONTENT lets the widget's height follow the
        // new edit height.
        rootViewParams.height = LayoutParams.WRAP_CONTENT;
        rootView.setLayoutParams(rootViewParams);
    }

    @Override
    public void setEnabled(boolean enabled) {
        inputView.setEnabled(enabled);

        if (enabled) {
            inputView.setTextColor(ResourceUtil.getColor2(R.color.text_choice_value));
        } else {
            inputView.setTextColor(ResourceUtil.getColor2(R.color.text_choice_value_disable));
        }

        // The inner EditText and its text color are updated first, then the frame's own enabled
        // state.
        super.setEnabled(enabled);
    }

    public void setErrorText(CharSequence text) {
        showMessage(text, false);
    }

    public void setHint(CharSequence text) {
        inputView.setHint(text);
    }

    public void setInputName(String name) {
        labelView.setText(name);
    }

    public void setInputType(int type) {
        inputView.setInputType(type);
    }

    public void setInputValue(CharSequence value) {
        inputView.setText(value);
    }

    public void setLabelColor(int color) {
        labelColor = color;
        labelView.setTextColor(color);
    }

    public void setLineColorDefResourceId(int resId) {
        lineColorResId = resId;
        // Applied at once, even if a message or focus is showing. Later redraws use it only in the
        // idle case.
        lineView.setBackgroundResource(resId);
    }

    public void setMaxLines(int count) {
        // Single-line mode would cap the field at one line, so it is turned off before the limit
        // is set.
        inputView.setSingleLine(false);
        inputView.setMaxLines(count);
    }

    public void setRightText(CharSequence text) {
        showMessage(text, true);
    }

    public void setTextGravity(int gravity) {
        inputView.setGravity(gravity);
    }

    public String getInputValue() {
        return inputView.getText().toString();
    }
}

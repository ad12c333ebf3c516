/*
 * Backs a settings panel for turning video into GIF: an editable field sets the maximum frame
 * count, and two buttons step the delay between frames. Both values are loaded from and saved to
 * AppSettings2 under "video_to_gif_max_frame" and "video_to_gif_delay". initViews must run first,
 * because every view field stays null until it does. Typing runs validateInput, which keeps
 * inputValid and maxFrames current and recolors the hint and the underline, while focus changes
 * recolor the label. Callers check isValid and then call saveSettings.
 */
package com.galnono.android.modules.fs.ui;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnono.android.AppSettings2;

import java.text.DecimalFormat;

import app.talretro.StringIds;
import app.util2.ResourceUtil;
import com.galnono.android.galnono.fvvideoplayer.R;

public class GifConfigLayout extends FrameLayout {


    private ImageView speedUpView;
    private ImageView speedDownView;
    private TextView delayValueView;
    private View inputLineView;
    private TextView labelView;

    /**
     * Gap between GIF frames in milliseconds; initSpeedControls overwrites it with the stored
     * value.
     */
    private int delayMs = 500;
    /**
     * Holds the last frame count that passed validation. saveSettings writes this value, so
     * invalid text leaves the previous valid count in place.
     */
    private int maxFrames = 0;

    private EditText inputEdit;
    private TextView errorView;
    private View rootView;

    private final int normalTextColor = ResourceUtil.getColor2(R.color.text_ff888888);
    private final int focusTextColor = ResourceUtil.getColor2(R.color.color_ff0288d1);
    /**
     * Starts true because the text set during initViews is applied before the TextWatcher is
     * attached, so the stored value is never validated.
     */
    boolean inputValid = true;

    public GifConfigLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GifConfigLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * While the field has focus, the underline shows the click style or the error style. Without
     * focus it returns to the plain style, whatever the validity.
     */
    private void refreshInputLineBg() {
        if (inputEdit.hasFocus()) {
            inputLineView.setBackgroundResource(
                    inputValid ? R.drawable.dialog_input_bg_click : R.drawable.dialog_input_bg_error);
        } else {
            inputLineView.setBackgroundResource(R.drawable.dialog_input_bg);
        }
    }

    /**
     * Accepts 4 to 200 inclusive. Empty or non-numeric text throws NumberFormatException, which is
     * caught and marks the input invalid. For example, "3" or "201" is invalid and leaves
     * maxFrames unchanged, while "50" sets it to 50.
     */
    private void validateInput(CharSequence s) {
        try {
            int value = Integer.parseInt(s.toString());
            if (value < 4 || value > 200) {
                inputValid = false;
            } else {
                //内容有效
                inputValid = true;
                maxFrames = value;
            }

        } catch (Exception e) {
            e.printStackTrace();
            inputValid = false;
        }
        if (inputValid) {
            errorView.setTextColor(normalTextColor);
        } else {
            errorView.setTextColor(ResourceUtil.getColor2(R.color.text_warning));
        }
        refreshInputLineBg();
    }

    private void initSpeedControls() {

        delayMs = AppSettings2.getInstance().getIntPref("video_to_gif_delay", 500);


        delayValueView = rootView.findViewById(R.id.delay_value);

        speedDownView = rootView.findViewById(R.id.speed_down);
        speedDownView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Lowers the delay by 100 ms only while it is above 100, so starting from 500 the
                // smallest reachable value is 100.
                if (delayMs > 100) {
                    delayMs -= 100;
                    updateDelayText();
                }
            }
        });

        speedUpView = rootView.findViewById(R.id.speed_up);
        speedUpView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Raises the delay by 100 ms only while it is below 2000, so starting from 500 the
                // largest reachable value is 2000.
                if (delayMs < 2000) {
                    delayMs += 100;
                    updateDelayText();
                }
            }
        });

        updateDelayText();
    }

    /**
     * Shows the delay in seconds with one decimal. For example, 500 ms becomes 0.5f and formats as
     * "0.5", and 1500 gives "1.5".
     */
    private void updateDelayText() {
        DecimalFormat decimalFormat = new DecimalFormat("0.0");
        delayValueView.setText(ResourceUtil.getFormattedString(StringIds.time_seconds, decimalFormat.format(delayMs / 1000f)));
    }

    public String getInputValue() {
        return inputEdit.getText().toString();
    }

    public void initViews() {
        // The panel holds its own children, so lookups run on this view itself.
        rootView = this;
        labelView = rootView.findViewById(R.id.tv_label);
        labelView.setText(StringIds.max_total_frames);
        labelView.setTextColor(normalTextColor);

        errorView = rootView.findViewById(R.id.tv_error);
        maxFrames = AppSettings2.getInstance().getIntPref("video_to_gif_max_frame", 200);
        errorView.setText(ResourceUtil.getString(StringIds.number_region_setting) + "4-200");

        inputEdit = rootView.findViewById(R.id.et_input);
        // This text is set before the watcher below is added, so it does not trigger
        // validateInput. That order matters: inputLineView is still null here, and
        // refreshInputLineBg needs it.
        setInputValue("" + maxFrames);

        inputLineView = findViewById(R.id.v_input_line);
        inputEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    labelView.setTextColor(focusTextColor);
                } else {
                    labelView.setTextColor(normalTextColor);
                }
                refreshInputLineBg();
            }
        });

        // Validation runs after each edit, and saveSettings relies on maxFrames being refreshed
        // here.
        inputEdit.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                validateInput(s);
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }
        });

        // The delay controls load their own stored value and render the initial text.
        initSpeedControls();
    }

    public boolean isValid() {
        return inputValid;
    }

    /**
     * Writes delayMs and the last valid maxFrames. Call isValid first if the text currently in the
     * field must be honored.
     */
    public void saveSettings() {
        AppSettings2.getInstance().setIntPref("video_to_gif_delay", delayMs);
        AppSettings2.getInstance().setIntPref("video_to_gif_max_frame", maxFrames);
    }

    public void setInputValue(CharSequence chars) {
        inputEdit.setText(chars);
    }

}

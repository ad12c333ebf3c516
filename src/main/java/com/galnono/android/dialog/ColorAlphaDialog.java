/*
 * Lets the user pick an ARGB colour. A colour picker supplies the RGB part and, in alpha mode, a
 * seek bar limited to alpha 0x33..0xCC supplies the top byte. Both listeners write the combined
 * value into color and paint coverView with it as a live preview. setColor seeds the picker,
 * preview and bar, and callers read getColor and isChanged afterwards. setAlphaMode(false) hides
 * the bar and lets picker colours replace the whole value, alpha included.
 */
package com.galnono.android.dialog;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.model.TaskContext;
import app.theme.ThemeLayoutInflater;
import com.galnono.android.fooclasses.ColorPickerView;
import com.galnono.android.fooclasses.ShowNumberSeekBar;
import com.galnono.android.galnono.fvvideoplayer.R;

public class ColorAlphaDialog extends StandardDialog {

    ColorPickerView colorPicker;
    FrameLayout demoContainer;
    TextView demoText;
    View coverView;
    ShowNumberSeekBar alphaSeekBar;
    /**
     * Starts as opaque black; the top byte is the alpha that the seek bar edits.
     */
    private int color = 0xff000000;
    private int alpha = 0x3c;
    /**
     * Bounds for alpha: the bar's max is 0xCC - 0x33 = 153, so progress p maps to alpha p + 51.
     */
    int alphaMin = 0x33;
    int alphaMax = 0xcc;
    /**
     * Set only by the colour picker listener; moving the alpha bar alone leaves it false.
     */
    private boolean changed = false;
    private boolean alphaMode = true;

    public ColorAlphaDialog(Context context, String title, TaskContext uiCreator) {
        super(context, title, uiCreator);
        init(context);
    }

    /**
     * Inflates the body and wires both listeners; every other method relies on the views found
     * here.
     */
    public void init(Context context) {
        View v = ThemeLayoutInflater.from(context).inflate(R.layout.color_alpha_dialog, null);
        setBodyView(v);

        alphaSeekBar = (ShowNumberSeekBar) dialogView.findViewById(R.id.color_alpha_picker);
        alphaSeekBar.setMax(alphaMax - alphaMin);
        colorPicker = (ColorPickerView) dialogView.findViewById(R.id.color_size_color_picker);

        demoContainer = (FrameLayout) dialogView.findViewById(R.id.color_size_demo_container);
        demoText = (TextView) dialogView.findViewById(R.id.color_size_demo_text);
        coverView = dialogView.findViewById(R.id.v_color_cover);


        colorPicker.setOnColorChangeListener(new ColorPickerView.OnColorChangeListener() {
            @Override
            public void onColorChanged(int color) {
                changed = true;
                if (alphaMode) {
                    // Keeps the current alpha byte and takes RGB from the picker: current
                    // 0x80000000 and picked 0xFF3366CC give 0x803366CC.
                    ColorAlphaDialog.this.color = color & 0x00ffffff | ColorAlphaDialog.this.color & 0xff000000;
                } else {
                    ColorAlphaDialog.this.color = color;
                }
                coverView.setBackgroundColor(ColorAlphaDialog.this.color);
            }
        });
        demoText.setVisibility(View.VISIBLE);



        alphaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (alphaMode) {
                    int toAlpha = progress + alphaMin;
                    // Skips the update when alpha already matches, as when setColor has just
                    // stored the alpha and then moved the bar to it.
                    if(toAlpha!=alpha){
                        alpha = toAlpha;

                        // Percent of 255, truncated: alpha 0x80 (128) shows 50%, 0x33 shows 20%,
                        // 0xCC shows 80%.
                        alphaSeekBar.setShownString((alpha * 100 / 255) + "%");
                        color = (color & 0x00ffffff) | (alpha << 24);
                        coverView.setBackgroundColor(color);
                    }

                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    public int getColor() {
        return color;
    }

    public boolean isChanged() {
        return changed;
    }

    /**
     * The alpha argument is stored only when alpha mode is turned off.
     */
    public void setAlphaMode(boolean on, int alpha) {
        alphaMode = on;
        if (on) {
            alphaSeekBar.setVisibility(View.VISIBLE);
        } else {
            alphaSeekBar.setVisibility(View.GONE);
            this.alpha = alpha;
        }
    }

    public void setColor(int color) {
        this.color = color;
        colorPicker.setColor(color);
        coverView.setBackgroundColor(this.color);
        if (alphaMode) {
            // Progress is alpha minus 51; an incoming alpha of 0x80 puts the bar at 77.
            alpha = Color.alpha(this.color);
            alphaSeekBar.setProgress(alpha - alphaMin);
            alphaSeekBar.setShownString((alpha * 100 / 255) + "%");
        }
    }

    public void setDemoText(String text) {
        demoText.setText(text);
    }
}

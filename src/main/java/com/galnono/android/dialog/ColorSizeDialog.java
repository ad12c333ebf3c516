/*
 * A dialog for choosing a colour, an opacity and either a text size or a line width, with a live
 * demo of the result. The colour comes from a picker and a hex field that feed each other, the
 * opacity from a 0–100 transparency bar kept separately in alpha, and the size from a bar whose
 * range depends on the mode. applyMode (or setTextMode) picks the text or line demo, the setters
 * store values, and show() pushes the stored size, colour and opacity into the widgets before
 * displaying. Callers then read getColorWithAlpha, getTextSize or getLineWidth.
 */
package com.galnono.android.dialog;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import app.model.TaskContext;
import app.theme.ThemeLayoutInflater;
import app.util2.AndroidUtils;
import app.util2.ViewDimens;
import com.galnono.android.FooApp;
import com.galnono.android.fooclasses.ColorPickerView;
import com.galnono.android.fooclasses.ShowNumberSeekBar;
import com.galnono.android.galnono.fvvideoplayer.R;

public class ColorSizeDialog extends StandardDialog {
    ImageView outsizeButton;
    ColorPickerView colorPicker;
    FrameLayout demoContainer;
    TextView demoText;
    EditText colorValueInput;
    ShowNumberSeekBar sizeSeekBar, transparentSeekBar;
    /**
     * Text size range in dip: in text mode the bar's max becomes 48, and progress p gives size 12
     * + p.
     */
    int minTextSize = 12;
    int maxTextSize = 60;

    /**
     * Line width range: in line mode the bar's max becomes 98, and progress p gives width 1 + p.
     */
    int minLineSize = 1;
    int maxLineSize = 99;

    private String text = null;
    private int textSize = 14;

    /**
     * Holds the RGB as an opaque colour; opacity lives separately in alpha (0–255).
     */
    private int color = Color.BLACK;
    private int alpha = 255;
    private int lineWidth = 2;
    /**
     * Created the first time applyMode picks line mode and null until then, hence the null checks
     * before each use.
     */
    private android.view.View demoLine = null;
    private android.widget.FrameLayout.LayoutParams demoParams;
    Paint paint = null;
    boolean textMode = false;

    public ColorSizeDialog(Context context, String title, TaskContext uiCreator) {
        super(context, title, uiCreator);

        init(context);
    }

    /**
     * Only stores the size; show() applies it to the bar and the demo.
     */
    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public void setDemoVisible(boolean visible) {
        demoContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setSeekBarsVisible(boolean visible) {
        sizeSeekBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        transparentSeekBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void init(Context context) {
        View v = ThemeLayoutInflater.from(context).inflate(R.layout.color_size_dialog, null);
        setBodyView(v);

        transparentSeekBar = (ShowNumberSeekBar) dialogView.findViewById(R.id.color_size_transparent_picker);
        sizeSeekBar = (ShowNumberSeekBar) dialogView.findViewById(R.id.color_size_size_picker);
        colorPicker = (ColorPickerView) dialogView.findViewById(R.id.color_size_color_picker);
        demoContainer = (FrameLayout) dialogView.findViewById(R.id.color_size_demo_container);

        demoText = (TextView) dialogView.findViewById(R.id.color_size_demo_text);
        outsizeButton = (ImageView) dialogView.findViewById(R.id.color_size_color_outsize_picker);

        colorValueInput = (EditText) dialogView.findViewById(R.id.color_size_color_value);
        colorValueInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Partial or malformed input is ignored until it is '#' plus eight hex digits.
                if (!isColorValid())
                    return;
                int color = Color.parseColor(s.toString());
                // The picker is left alone when it already holds the parsed value. The demo's
                // opacity still comes from the alpha field, not from the typed alpha byte.
                if (colorPicker.getCurrentColor() != color) {
                    colorPicker.setColor(color);
                }
                if (textMode) {
                    demoText.setTextColor(color);
                    demoText.setAlpha(alpha / 255f);
                } else {
                    if (demoLine != null) {
                        demoLine.invalidate();
                    }
                }
            }
        });
        outsizeButton.setVisibility(View.GONE);

        textSize = 14;
        colorPicker.setOnColorChangeListener(new ColorPickerView.OnColorChangeListener() {
            @Override
            public void onColorChanged(int color) {
                if (textMode) {
                    demoText.setTextColor(color);
                    demoText.setAlpha(alpha / 255f);
                } else {
                    if (demoLine != null) {
                        demoLine.invalidate();
                    }
                }
                // Writes the picker's RGB with the current alpha back as #AARRGGBB, which in turn
                // runs the field's afterTextChanged.
                colorValueInput.setText(String.format("#%08X", getColorWithAlpha()));
            }
        });
        demoText.setVisibility(View.VISIBLE);
        sizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Ignores programmatic changes such as those made by show(), which sets the bar
                // and its label itself.
                if (!fromUser)
                    return;

                if (textMode) {
                    // Example: progress 10 gives 22 dip, which is shown on the bar and used as the
                    // demo text when no text was set.
                    sizeSeekBar.setShownNumber(minTextSize + progress);
                    setTextSize(minTextSize + progress);
                    demoText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, minTextSize + progress);
                    if (text == null) {
                        demoText.setText("" + (progress + minTextSize));
                    } else {
                        demoText.setText(text);
                    }
                } else {
                    // Width in pixels, used directly as the stroke width: progress 1 gives 2.
                    lineWidth = progress + minLineSize;
                    sizeSeekBar.setShownNumber(minLineSize + progress);
                    if (demoParams != null) {
                        // The demo view's height in px is the width plus dpToPx(10), leaving room
                        // around the stroke drawn at its vertical middle.
                        demoParams.height = progress + minLineSize + ViewDimens.dpToPx(10);
                        demoLine.setLayoutParams(demoParams);
                        demoLine.invalidate();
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

        // Progress is a transparency percent: 0 is opaque, 100 is fully transparent.
        transparentSeekBar.setMax(100);
        transparentSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser)
                    return;

                // Converts transparency to alpha, truncated: 0 gives 255, 50 gives 127 (127.5),
                // 100 gives 0.
                ColorSizeDialog.this.alpha = (int) ((100 - progress) * 2.55f);
                transparentSeekBar.setShownNumber(progress);
                if (textMode) {
                    demoText.setAlpha(alpha / 255f);
                } else if (demoLine != null) {
                    demoLine.invalidate();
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

    /**
     * Accepts only '#' followed by exactly eight hex digits, the #AARRGGBB form passed to
     * Color.parseColor; '#FF0000' with six digits is rejected.
     */
    public boolean isColorValid() {
        String val = colorValueInput.getText().toString();

        if (val == null || !val.startsWith("#"))
            return false;

        if (val.length() != 1 + 8)
            return false;

        for (int i = 1; i < val.length(); ++i) {
            if (Character.digit(val.charAt(i), 16) == -1)
                return false;
        }

        return true;
    }

    /**
     * Combines the picker's RGB with alpha: picker 0xFF336699 with alpha 0x80 gives 0x80336699.
     */
    public int getColorWithAlpha() {
        return colorPicker.getCurrentColor() & 0x00ffffff | (alpha << 24);
    }

    public int getLineWidth() {
        return lineWidth;
    }

    /**
     * Applies the stored mode, size, colour and opacity to the widgets before displaying, so the
     * setters and applyMode must be called before this.
     */
    @Override
    public void show() {
        if (textMode) {
            sizeSeekBar.setMax(maxTextSize - minTextSize);
            sizeSeekBar.setShownNumber(textSize);
            sizeSeekBar.setProgress(textSize - minTextSize);

            if (!AndroidUtils.isEmpty(text)) {
                demoText.setText(text);
            } else {
                demoText.setText("" + textSize);
            }
            demoText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
            demoText.setAlpha(alpha / 255f);
        } else {
            sizeSeekBar.setMax(maxLineSize - minLineSize);
            sizeSeekBar.setShownNumber(lineWidth);
            sizeSeekBar.setProgress(lineWidth - minLineSize);
            if (demoParams != null) {
                demoParams.height = lineWidth + ViewDimens.dpToPx(10);
                demoLine.setLayoutParams(demoParams);
            }
        }

        colorPicker.setColor(color);
        // color is kept opaque (setColor forces the top byte to FF), so the text combines it with alpha.
        colorValueInput.setText(String.format("#%08X", getColorWithAlpha()));

        // Inverse of the transparency bar's mapping, truncated: alpha 127 gives 50, alpha 255
        // gives 0.
        int progress = (int) ((255 - alpha) / 2.55f);
        transparentSeekBar.setShownNumber(progress);
        transparentSeekBar.setProgress(progress);

        super.show();
    }

    public int getTextSize() {
        return textSize;
    }

    public void setColor(int color) {
        // Splits an ARGB value: 0x80FF0000 stores colour 0xFFFF0000 and alpha 128.
        this.color = color | 0xff000000;
        alpha = Color.alpha(color);
        colorPicker.setColor(this.color);
        colorValueInput.setText(String.format("#%08X", getColorWithAlpha()));
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setLineWidth(int size) {
        this.lineWidth = size;
    }

    /**
     * Reveals the button that init hides and attaches the handler.
     */
    public void setOutsizeClickListener(View.OnClickListener listener) {
        outsizeButton.setVisibility(View.VISIBLE);
        outsizeButton.setOnClickListener(listener);
    }

    public void setTextMode(boolean textMode) {
        applyMode(textMode, false);
    }

    /**
     * Line mode builds the demo line once and reuses it afterwards. Text mode hides the line, and
     * isSimple then hides the size bar. The transparency bar is shown in both modes.
     */
    public void applyMode(boolean textMode, boolean isSimple) {
        this.textMode = textMode;
        if (!textMode) {
            demoText.setVisibility(View.GONE);
            if (demoLine == null) {
                paint = new Paint();
                paint.setStyle(Paint.Style.STROKE);
                demoLine = new View(FooApp.context) {
                    @Override
                    protected void onDraw(Canvas canvas) {
                        // onDraw reads the picker colour, alpha and lineWidth on every draw, so
                        // the listeners only need invalidate(). setAlpha comes after setColor
                        // because setColor replaces the paint's alpha byte.
                        paint.setColor(colorPicker.getCurrentColor());
                        paint.setAlpha(alpha);
                        paint.setStrokeWidth(lineWidth);
                        // The stroke is centred on the view's vertical middle: height 12 draws at y 6.
                        canvas.drawLine(0, getHeight() / 2f, getWidth(), getHeight() / 2f, paint);
                    }
                };
                // The initial height is 10dp plus the current width, with 60dp margins on each
                // side, centred in the demo container.
                demoParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewDimens.dpToPx(10) + lineWidth);
                demoParams.leftMargin = demoParams.rightMargin = ViewDimens.dpToPx(60);
                demoParams.gravity = Gravity.CENTER;
                demoContainer.addView(demoLine, demoParams);
            }

            demoLine.setVisibility(View.VISIBLE);
            sizeSeekBar.setVisibility(View.VISIBLE);
        } else {
            if (demoLine != null)
                demoLine.setVisibility(View.GONE);
            demoText.setVisibility(View.VISIBLE);
            sizeSeekBar.setVisibility(isSimple ? View.GONE : View.VISIBLE);
        }
        transparentSeekBar.setVisibility(View.VISIBLE);
    }
}

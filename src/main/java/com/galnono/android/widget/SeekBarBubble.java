/*
 * Shows a value picker as an overlay on a caller-supplied FrameLayout: the constructor inflates a
 * layout holding a SeekBar, show() adds it to the parent at a given y, and hide()/dismiss() remove
 * it again. The `showing` flag guards both directions, so repeated show or hide calls have no
 * effect. The SeekBar works in offsets from minValue, and every progress change made through
 * setProgress also redraws the thumb as a round bitmap showing the current number.
 */
package com.galnono.android.widget;

import app.util2.ViewDimens;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galnono.android.FooApp;
import com.galnono.android.StoragePaths;
import app.theme.ThemeLayoutInflater;
import app.util2.AndroidUtils;
import com.galnono.android.galnono.fvvideoplayer.R;

public class SeekBarBubble {
    private Context context = null;
    private int maxValue;
    private int minValue;
    private SeekBar seekBar = null;
    private View popupView = null;
    private View seekBarLayout = null;
    private FrameLayout parentLayout;
    private boolean showing = false;
    private SeekBar.OnSeekBarChangeListener seekListener = null;
    private ViewGroup.LayoutParams layoutParams;
    private TextView bubbleText = null;

    public SeekBarBubble(FrameLayout parent, int maxValue2, int minValue2) {
        this(parent, maxValue2, minValue2, -1);
    }

    /**
     * A width of -1 (the value of MATCH_PARENT, passed by the three-argument constructor)
     * stretches the seek bar panel across the overlay. The cast on the panel's layout params
     * requires it to sit directly inside a FrameLayout in the inflated layout.
     */
    public SeekBarBubble(FrameLayout parent, int maxValue2, int minValue2, int width) {
        this.context = FooApp.context;
        this.parentLayout = parent;
        this.maxValue = maxValue2;
        this.minValue = minValue2;
        this.popupView = ThemeLayoutInflater.from(this.context).inflate(R.layout.text_size_progress, null);
        this.seekBarLayout = this.popupView.findViewById(R.id.seekbar_layout);
        this.seekBarLayout.setTag(StoragePaths.marker);
        ((FrameLayout.LayoutParams) this.seekBarLayout.getLayoutParams()).width = width;
        this.layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        this.seekBarLayout = this.popupView.findViewById(R.id.seekbar_layout);
        this.seekBar = (SeekBar) this.popupView.findViewById(R.id.seekbar);
        // The bar's range is 0..(max - min); for example, min 10 and max 40 give a max of 30.
        this.seekBar.setMax(maxValue2 - minValue2);
        this.popupView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // A press outside the seek bar panel dismisses the overlay. Returning false leaves
                // the event unconsumed.
                if (event.getAction() == MotionEvent.ACTION_DOWN && !AndroidUtils.isPointInView((int) event.getRawX(), (int) event.getRawY(), SeekBarBubble.this.seekBarLayout)) {
                    SeekBarBubble.this.dismiss();
                }
                return false;
            }
        });
    }

    /**
     * Renders the thumb image from a single reusable TextView that is never attached to a window,
     * returning null if anything throws.
     */
    public Bitmap renderBubble(int value) {
        try {
            if (this.bubbleText == null) {
                this.bubbleText = new TextView(FooApp.context);
                int size = ViewDimens.toPixels(FooApp.context, 32);
                this.bubbleText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                this.bubbleText.setBackgroundResource(R.drawable.oval_bg_32dp);
                this.bubbleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f);
                this.bubbleText.setGravity(Gravity.CENTER);
                this.bubbleText.setTextColor(-16777216);
                this.bubbleText.setWidth(size);
                this.bubbleText.setHeight(size);
                // A detached view gets no layout pass, so it is measured exactly at the 32dp
                // square and laid out once by hand; otherwise the drawing cache would have no
                // size.
                this.bubbleText.measure(View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY));
                TextView textView = this.bubbleText;
                textView.layout(0, 0, textView.getMeasuredWidth(), this.bubbleText.getMeasuredHeight());
            }
            // The view is created once; later calls only change the text and rebuild the cache.
            this.bubbleText.setText("" + value);
            this.bubbleText.buildDrawingCache();
            return this.bubbleText.getDrawingCache();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void dismiss() {
        hide();
    }

    public void hide() {
        if (this.showing) {
            this.parentLayout.removeView(this.popupView);
            this.showing = false;
        }
    }

    public boolean isShowing() {
        return this.showing;
    }

    public void onConfigurationChanged(Configuration newConfig) {
        hide();
    }

    public void setSeekListener(SeekBar.OnSeekBarChangeListener listener) {
        this.seekListener = listener;
        this.seekBar.setOnSeekBarChangeListener(listener);
    }

    /**
     * Adding the popup view while it already has a parent would throw, which the showing check
     * prevents.
     */
    public void show(float y, int currentValue) {
        if (!this.showing) {
            // Places the panel 16dp above the requested y.
            this.seekBarLayout.setY(y - ((float) ViewDimens.dpToPx(16)));
            int h = this.parentLayout.getHeight();
            // Uses the parent's measured height when it is laid out, and MATCH_PARENT when the
            // height is still 0.
            if (h > 0) {
                this.layoutParams.height = h;
            } else {
                this.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            }
            this.parentLayout.addView(this.popupView, this.layoutParams);
            this.showing = true;
            // Progress is set after the view is added, so the thumb is drawn for the value being
            // shown.
            setProgress(currentValue);
        }
    }

    /**
     * Converts a real value into a bar offset; with min 10, a value of 25 becomes progress 15.
     */
    public void setProgress(int value) {
        this.seekBar.setProgress(value - this.minValue);
        updateThumb(value);
    }

    /**
     * If rendering fails and returns null, the previous thumb is kept.
     */
    public void updateThumb(int value) {
        try {
            Bitmap bitmap = renderBubble(value);
            if (bitmap != null) {
                BitmapDrawable d = new BitmapDrawable(FooApp.context.getResources(), bitmap);
                this.seekBar.setThumb(d);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}

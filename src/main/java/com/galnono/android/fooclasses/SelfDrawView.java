/*
 * Custom view that draws one of three things depending on mode: a colored circle with a number or
 * label, a style preview thumbnail with a name strip, or a toolbar shape icon. The setters store
 * state, and most of them invalidate. setImage switches to preview mode and sizes resultBitmap to
 * match the image. When the style has changed, onDraw copies the image pixels into a static direct
 * buffer under a static lock, runs a native or OpenCV style on them, and copies them back into
 * resultBitmap. selectionColor and textColor are static, so setSelectionColors changes them for
 * every instance. A corner triangle can be drawn on top in any mode.
 */
package com.galnono.android.fooclasses;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.galnono.android.utils.NativeUtils;
import com.galnono.android.utils.OpenCV;

import java.nio.ByteBuffer;

import app.model.FloatWindowManager;
import app.util2.AndroidUtils;
import app.util2.GraphicsUtils;
import app.util2.ResourceUtil;
import app.util2.ViewDimens;
import com.galnono.android.galnono.fvvideoplayer.R;

public class SelfDrawView extends View {
    /**
     * Fill color of the circle in color mode.
     */
    int circleColor;
    int number;
    boolean straightMode;
    ColorFilter unselectedColorFilter;
    private int shapeIndex;
    private int shapeParam;
    int mode = 1; // 1:show color 2: show image 3: show draw shape
    String text = null;
    int textSize = ViewDimens.dpToPx(16);
    Rect textRect = new Rect();


    /**
     * styleId is the style of the current image and lastStyleId is the style already rendered into
     * resultBitmap. onDraw restyles whenever the two differ, and both start at -1.
     */
    int styleId = -1;
    int lastStyleId = -1;
    Bitmap image = null;
    Bitmap resultBitmap = null;
    /**
     * Outcome of the last styling pass. When it is false, a dark overlay covers the preview.
     */
    private boolean styleSupported = true;
    int padding = 0;


    private boolean showBorder = false;
    private int labelHeight = 0;

    /**
     * Static and shared by every instance; setSelectionColors overwrites it.
     */
    static private int selectionColor = ResourceUtil.getColor2(R.color.color_ff0288d1);
    static private int textColor = ResourceUtil.getColor2(R.color.black_b2);
    static private int whiteColor = ResourceUtil.getColor2(R.color.white_b2);
    static private int borderStrokeWidth = ViewDimens.dpToPx(1);
    /**
     * Guards pixelBuffer, which is one direct buffer shared by all instances and grown to fit the
     * largest image seen, at four bytes per pixel.
     */
    static private Object lock = new Object();
    static private ByteBuffer pixelBuffer = null;

    ColorFilter selectedColorFilter = null;

    Paint paint = null;
    RectF rect = new RectF();
    Rect spareRect = new Rect();
    private Path path = null;

    public SelfDrawView(Context context) {
        super(context);
    }

    /**
     * A positive selection shows its own number as the label, while zero or less shows the given
     * text instead. For example, selection 3 gives "3", and selection 0 with text "A" gives "A".
     */
    public void setValues(int color, int selection, String text) {
        circleColor = color;
        number = selection;
        this.text = "" + selection;
        if (selection<=0)
            this.text = text;
        invalidate();
    }

    /**
     * Switches to shape mode and creates the path on the first call; shapeParam is only stored
     * here.
     */
    public void setShape(int shapeId, boolean isStraight, int shapeParam) {
        this.straightMode = isStraight;
        shapeIndex = shapeId;
        mode = 3;
        this.shapeParam = shapeParam;
        if (path == null) {
            path = new Path();
        }
        invalidate();
    }

    /**
     * Does not invalidate. resultBitmap is reallocated only when the image size changes, and it
     * takes the image's config. Styled pixels are recomputed in onDraw only when styleId differs
     * from the previous one or resultBitmap was reallocated, so a new bitmap of the same size with
     * the same styleId keeps the old result.
     */
    public void setImage(int styleId, Bitmap bm, int padding, boolean border, int labelHeight) {
        mode = 2;
        lastStyleId = this.styleId;
        this.styleId = styleId;
        image = bm;
        if (resultBitmap == null || resultBitmap.getWidth() != image.getWidth() || resultBitmap.getHeight() != image.getHeight()) {
            resultBitmap = Bitmap.createBitmap(image.getWidth(), image.getHeight(), image.getConfig());
            // Any value other than styleId works here, because it forces the next draw to fill the
            // new bitmap.
            lastStyleId = styleId + 1;
        }
        this.padding = padding;
        showBorder = border;
        this.labelHeight = labelHeight;
    }

    boolean showCorner = false;
    int cornerColor = 0;
    public void setCornerMark(boolean shown, int color) {
        showCorner = shown;
        cornerColor = color;
        invalidate();
    }

    /**
     * A color of 0 leaves the selection color as it is. A nonzero color with a zero alpha byte
     * clears both the color and the selected filter. For example, 0x000288d1 clears them, while
     * 0xff0288d1 builds an SRC_IN filter that tints selected shape icons.
     */
    public void setSelectionColors(boolean selected, int color, int textColor) {
        showBorder = selected;
        if (color != 0) {
            int alpha = 0xff000000 & color;
            if (alpha != 0) {
                selectionColor = color;
                selectedColorFilter = new PorterDuffColorFilter(selectionColor, PorterDuff.Mode.SRC_IN);
            } else {
                selectionColor = 0;
                selectedColorFilter = null;
            }
        }
        if (textColor != 0)
            SelfDrawView.textColor = textColor;
        invalidate();
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        // The paint is created on first use and shared across all modes, so each branch sets the
        // style, color and filter it depends on.
        if (paint == null) {
            paint = new Paint();
            paint.setAntiAlias(true);
        }

        if (mode == 1) {

            paint.setColor(circleColor);
            paint.setStrokeWidth(2);
            paint.setStyle(Paint.Style.FILL);
            int width = getWidth();
            int height = getHeight();
            int cx = 0, cy = 0, radius = 0;

            // The radius is half the shorter side, capped at 12dp. For example, with 1dp = 2, a
            // 100x60 view gives 30, which the cap cuts to 24.
            if (width < height) {
                radius = width / 2;
            } else {
                radius = height / 2;
            }
            boolean lightBk = false;
            if (radius > ViewDimens.dpToPx(12)) {
                radius = ViewDimens.dpToPx(12);
            }

            // The RGB channels are averaged, and an average above 200 counts as a light
            // background, which selects black text and a gray outline. For example, 0xffe0e0e0
            // averages 224 and counts as light.
            if ((Color.red(circleColor) + Color.green(circleColor)
                    + Color.blue(circleColor)) / 3 > 200) {

                lightBk = true;
            } else {
                lightBk = false;
            }

            cx = width / 2;
            cy = height / 2;

            canvas.drawCircle(cx, cy, radius, paint);
            if (!AndroidUtils.isEmpty(text)) {
                paint.setColor(lightBk ? Color.BLACK : Color.WHITE);
                paint.setTextSize(textSize);
                paint.setTextAlign(Paint.Align.CENTER);
                paint.getTextBounds(text, 0, text.length(), textRect);
                // Placing the baseline at half of the height plus the text height centers the
                // glyph bounds. For example, height 48 and text height 12 give 30.
                canvas.drawText(text, cx, (height + textRect.height()) / 2,
                        paint);

            }

            if (lightBk) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(0xffd8d8d8);
                canvas.drawCircle(cx, cy, radius, paint);
            }
        } else if (resultBitmap!=null && image!=null && mode == 2) {
            // When no restyle happens on this draw, result keeps the stored support flag, so the
            // overlay persists from one draw to the next.
            boolean result = styleSupported;
            // Restyling runs only when the style has changed since the last draw or the result
            // bitmap was reallocated. The lock covers
            // copy-in, processing and copy-out because the buffer is shared.
            if (lastStyleId != styleId) {
                lastStyleId = styleId;
                result = true;
                synchronized (lock) {
                    // The buffer is reallocated when it is missing or too small; for example, a
                    // 100x80 image needs 32000 bytes. The mark at position 0 lets reset rewind to
                    // the start before each copy in and out.
                    if (pixelBuffer == null || pixelBuffer.capacity() < image.getWidth() * image.getHeight() * 4) {
                        pixelBuffer = ByteBuffer.allocateDirect(image.getWidth() * image.getHeight() * 4);
                        pixelBuffer.mark();
                    }
                    pixelBuffer.reset();
                    image.copyPixelsToBuffer(pixelBuffer);

                    // styleId 0 passes the pixels through unchanged. Ids 1 and 2 use the native
                    // routine. Any other id runs OpenCV and then checks that the library loads and
                    // that its version covers the style, marking the result unsupported if either
                    // check fails.
                    if (styleId != 0) {
                        if (styleId == 1 || styleId == 2 ) {
                            NativeUtils.applyImgStyle(pixelBuffer, resultBitmap.getWidth(), resultBitmap.getHeight(), styleId, GraphicsUtils.getConfigCode(resultBitmap.getConfig()));
                        } else {
                            OpenCV.stylize(pixelBuffer, resultBitmap.getWidth(), resultBitmap.getHeight(), 0, 0, resultBitmap.getWidth(), resultBitmap.getHeight(), styleId, GraphicsUtils.getConfigCode(resultBitmap.getConfig()));
                            boolean supporLib = OpenCV.loadLibrary(false, false, null, FloatWindowManager.getUICreatorOf(this)) && GraphicsUtils.getStyleValue(styleId) <= OpenCV.libVersion;
                            if (!supporLib) {
                                result = false;
                            }
                        }
                    }

                    pixelBuffer.reset();
                    resultBitmap.copyPixelsFromBuffer(pixelBuffer);
                    styleSupported = result;
                }
            }

            // The preview is scaled into the view, inset by padding on every side.
            rect.set(padding, padding, getWidth() - padding, getHeight() - padding);
            canvas.drawBitmap(resultBitmap, null, rect, null);

            paint.setStrokeWidth(1);
            paint.setStyle(Paint.Style.FILL);

            if (!result) {
                rect.set(0, 0, getWidth(), getHeight());
                paint.setColor(ResourceUtil.getColor2(R.color.black_80));
                canvas.drawRect(rect, paint);
            }

            String name = GraphicsUtils.getImgStyleName(styleId);
            paint.setTextSize(ViewDimens.dpToPx(10));
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setAntiAlias(true);
            paint.getTextBounds(name, 0, name.length(), textRect);
            // The name sits in a white strip labelHeight tall along the bottom edge.
            rect.set(0, getHeight() - labelHeight, getWidth(), getHeight());
            paint.setColor(whiteColor);
            canvas.drawRect(rect, paint);
            paint.setColor(Color.BLACK);
            // Centers the name in the bottom strip. For example, height 100, labelHeight 20, text
            // height 10 and 1dp = 2 give a baseline of 100 - 10 + (10 + 2) / 2 = 96.
            canvas.drawText(name, getWidth() / 2, getHeight() - labelHeight / 2 + (textRect.height() + ViewDimens.dpToPx(1)) / 2, paint);

            if (showBorder) {
                paint.setColor(selectionColor);
                paint.setStrokeWidth(borderStrokeWidth);
                paint.setStyle(Paint.Style.STROKE);
                // The rectangle is inset by the stroke width so the stroke, which is centered on
                // the edge, stays inside the view.
                rect.set(borderStrokeWidth, borderStrokeWidth, getWidth()-borderStrokeWidth, getHeight()-borderStrokeWidth);
                canvas.drawRect(rect, paint);
            }

        } else if (3 == mode) {
            // The icon bitmap is rebuilt from its drawable on every draw. Any index combination
            // not listed leaves bm null, and nothing is drawn.
            Bitmap bm = null;
            // In straight mode, index 1 selects the straight icon and 0 the curve; otherwise
            // indexes 0 to 7 select the shape icons.
            if (straightMode) {
                if (shapeIndex == 1)
                    bm = AndroidUtils.drawableToBitmap(ResourceUtil.getDrawable(R.drawable.toolbar_straight));
                else if (shapeIndex == 0)
                    bm = AndroidUtils.drawableToBitmap(ResourceUtil.getDrawable(R.drawable.toolbar_curve));
            } else {
                if (shapeIndex == 0)
                    bm = AndroidUtils.drawableToBitmap(ResourceUtil.getDrawable(R.drawable.toolbar_rectangle));
                else if (shapeIndex == 1)
                    bm = AndroidUtils.drawableToBitmap(ResourceUtil.getDrawable(R.drawable.toolbar_oval));
                else if (shapeIndex == 2)
                    bm = AndroidUtils.drawableToBitmap(ResourceUtil.getDrawable(R.drawable.toolbar_square));
                else if (shapeIndex == 3)
                    bm = AndroidUtils.drawableToBitmap(ResourceUtil.getDrawable(R.drawable.toolbar_circular));
                else if (shapeIndex == 4)
                    bm = AndroidUtils.drawableToBitmap(ResourceUtil.getDrawable(R.drawable.toolbar_sharp));
                else if (shapeIndex == 5)
                    bm = AndroidUtils.drawableToBitmap(ResourceUtil.getDrawable(R.drawable.toolbar_star));
                else if (shapeIndex == 6)
                    bm = AndroidUtils.drawableToBitmap(ResourceUtil.getDrawable(R.drawable.toolbar_heart));
                else if (shapeIndex == 7)
                    bm = AndroidUtils.drawableToBitmap(ResourceUtil.getDrawable(R.drawable.toolbar_arrow));
            }

            if (bm != null) {
                // Selected shapes use the selection tint and other shapes use the filter from
                // setUnselectedColorFilter. The filter is cleared after drawing so the corner mark
                // is drawn untinted.
                paint.setColorFilter(showBorder ? selectedColorFilter : unselectedColorFilter);
                // The icon is drawn as a square centered in the middle half of the view. For
                // example, a 200x100 view gives a 100x50 box at (50,25), which is squared to 50x50
                // at (75,25).
                int wp = getWidth() / 2;
                int hp = getHeight() / 2;

                int offsetX = (getWidth() - wp) / 2;
                int offsetY = (getHeight() - hp) / 2;

                if (wp > hp) {
                    rect.set(offsetX + (wp - hp) / 2, offsetY, offsetX + (wp + hp) / 2, offsetY + hp);
                } else {
                    rect.set(offsetX, offsetY + (hp - wp) / 2, offsetX + wp, offsetY + (hp + wp) / 2);
                }

                canvas.drawBitmap(bm, null, rect, paint);
                paint.setColorFilter(null);
            }
        }

        if (showCorner) {
            // small triangle mark near the bottom-right corner
            int width = getWidth();
            int height = getHeight();
            paint.setColor(cornerColor);
            paint.setStrokeWidth(1);
            paint.setStyle(Paint.Style.FILL);
            paint.setColorFilter(null);
            // The right angle sits at 85% of each side, and each leg is a tenth of the width long.
            // For example, a 100x80 view puts the vertex at (85,68) with legs of 10.
            int x = width * 17 / 20;
            int y = height * 17 / 20;

            // The path can still be null here when setShape was never called.
            if (path == null) {
                path = new Path();
            }
            path.reset();
            path.moveTo(x, y);
            path.lineTo(x, y - width / 10);
            path.lineTo(x - width / 10, y);
            path.close();
            canvas.drawPath(path, paint);
        }
    }

    /**
     * Does not invalidate. This filter is applied in shape mode when the view is not selected.
     */
    public void setUnselectedColorFilter(ColorFilter filter) {
        unselectedColorFilter = filter;
    }


    public SelfDrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

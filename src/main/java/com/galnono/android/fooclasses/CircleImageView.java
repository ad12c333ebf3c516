/*
 * An ImageView that can draw its image inside a filled or outlined circle, a themed circle bitmap
 * or a rounded rectangle. It can add a badge number, corner and centre overlay bitmaps, a colour
 * tint, and a red dot when checked. Setters store state and most of them request a redraw; onDraw
 * chooses a path from circleMode, imageMargin and the bitmap field. The bitmap field mirrors the
 * image given to setImageBitmap or setImageDrawable, and custom drawing uses it, falling back to
 * stock ImageView drawing when no custom path applies.
 */
package com.galnono.android.fooclasses;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import app.theme.ThemeManager2;
import app.util2.AndroidUtils;
import app.util2.ImageUtils;
import app.util2.ResourceUtil;
import app.util2.ViewDimens;

import com.galnono.android.widget.CheckedChangeListener;

public class CircleImageView extends ImageView implements CheckedChangeListener {
    private boolean circleMode = false;
    private int borderColor = 0;
    private Bitmap bitmap = null;
    private Rect bounds = new Rect();
    boolean fill = true;
    boolean borderEnabled = false;

    Bitmap circleBitmap = null;
    private boolean roundRect;
    private int roundRectColor = 0;
    private int roundRectRadius = 0;
    /**
     * Negative means no margin; zero or more shrinks the circle and turns off the pale-colour
     * ring.
     */
    private int imageMargin = -1;
    private int roundRectImageMargin = -1;
    private boolean showOverlay;

    private boolean bmpInside = true;
    private Path clipPath = new Path();

    private int filterColor = 0;
    Paint filterPaint = null;

    /**
     * The badge is drawn only when positive and no image bitmap is set; -1 hides it.
     */
    private int badgeNumber = -1;
    private int badgeColor = 0;
    private boolean needsTextSize = false;
    Paint paint;

    /**
     * Shared by all instances; it turns on anti-aliasing and bitmap filtering for the canvas in
     * the circle path.
     */
    private static PaintFlagsDrawFilter drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);

    /**
     * Style is reset from fill on every call, so code that changes the style must call this again
     * before reuse; outline mode uses a 1px stroke.
     */
    private Paint getPaint() {
        if (paint == null) {
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
        }
        if (fill)
            paint.setStyle(Paint.Style.FILL);
        else {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1);
        }

        return paint;
    }

    @Override
    public void onCheckedChange(boolean checked) {
        showOverlay = checked;
        invalidate();
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleImageView(Context context) {
        super(context);
    }


    public void setBgByTheme(boolean circleMode, int color) {
        // The theme bitmap is used only when enabled, when a non-default theme is active and when
        // the theme maps the colour to a resource; otherwise a filled circle of that colour is
        // drawn.
        if (themeBgEnabled && !ThemeManager2.getInstance().isDefaultTheme()) {
            int res = ThemeManager2.getInstance().getResIdForColor(color);
            if (res != 0) {
                setCircleBitmap(circleMode, ResourceUtil.getBitmap(res));
                postInvalidate();
                return;
            }
        }
        setCircleBg(circleMode, color, true);
    }

    public void setCircleBg(boolean circleMode, int color, boolean fill) {
        setCircleStyle(circleMode, color, fill, false);
    }

    public void setCircleStyle(boolean circleMode, int borderColor, boolean fill, boolean border) {
        this.circleMode = circleMode;
        this.borderColor = borderColor;
        // The background is cleared so only the drawn circle shows; leaving circle mode drops the
        // stored image bitmap, so stock drawing is used until a new image is set.
        if (circleMode)
            setBackgroundColor(0);
        else
            bitmap = null;
        this.fill = fill;
        this.borderEnabled = border;
        circleBitmap = null;
        postInvalidate();
    }

    /**
     * No redraw is requested here; setBgByTheme posts one after calling it.
     */
    public void setCircleBitmap(boolean circleMode, Bitmap b) {
        this.circleMode = circleMode;
        circleBitmap = b;
        this.fill = false;
        this.borderEnabled = false;
    }

    public void setRoundRect(boolean enable, int color, int radius) {
        roundRect = enable;
        roundRectColor = color;
        roundRectRadius = radius;
        invalidate();
    }

    public void setBadge(int number, int color) {
        badgeNumber = number;
        badgeColor = color;
        needsTextSize = true;
        postInvalidate();
    }

    public int getImageMargin() {
        return imageMargin;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The custom circle path runs in circle mode, or outside it when a margin is set and a
        // bitmap is present; otherwise the rounded rectangle or stock drawing is used.
        if ((!circleMode && (imageMargin < 0 || bitmap == null))) {
            if (roundRect) {
                int w = getWidth(), h = getHeight();
                int c;
                if (w > h)
                    c = h / 2;
                else
                    c = w / 2;

                // c is half the shorter side; e.g. 120x80 gives c=40 and an image radius of 26, or
                // 30 with a rounded-rect image margin of 10.
                int imageRadius = c * 2 / 3;
                if (roundRectImageMargin > 0)
                    imageRadius = c - roundRectImageMargin;
                int ccW = w / 2;
                int ccH = h / 2;

                paint = getPaint();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(roundRectColor);
                RectF r = new RectF(0, 0, w, h);
                canvas.drawRoundRect(r, roundRectRadius, roundRectRadius, paint);
                if (bitmap != null) {
                    bounds.set(ccW - imageRadius, ccH - imageRadius, ccW + imageRadius, ccH + imageRadius);
                    canvas.drawBitmap(bitmap, null, bounds, filterPaint);

                    if (rightCornerBitmap != null) {
                        // The corner bitmap fills the bottom-right square of side c that starts at
                        // the centre.
                        bounds.set(ccW, ccH, ccW + c, ccH + c);
                        canvas.drawBitmap(rightCornerBitmap, null, bounds, filterPaint);
                    }
                } else
                    super.onDraw(canvas);
            } else
                super.onDraw(canvas);
        } else {
            int w = getWidth(), h = getHeight();
            int c;
            if (w > h)
                c = h / 2;
            else
                c = w / 2;

            // Outline mode shrinks the radius by 1dp so the stroke is not cut off at the view
            // edge.
            if (!fill)
                c -= ViewDimens.dpToPx(1);
            int ccW = w / 2;
            int ccH = h / 2;

            if (imageMargin >= 0)
                c -= imageMargin;

            // By default the image spans two thirds of the radius; with bmpInside false it spans
            // the full radius.
            int imageRadius = c * 2 / 3;
            if (!bmpInside)
                imageRadius = c;


            paint = getPaint();
            paint.setColor(borderColor);
            paint.setPathEffect(null);

            canvas.setDrawFilter(drawFilter);

            if (circleMode ) {
                if (circleBitmap != null) {
                    if (w > h)
                        bounds.set((w - h) / 2, 0, (w + h) / 2, h);
                    else
                        bounds.set(0, (h - w) / 2, w, (h + w) / 2);
                    canvas.drawBitmap(circleBitmap, null, bounds, null);
                    // Saved so the restore after drawing stays balanced, as in the clip branch
                    // below.
                    canvas.save();
                } else {
                    canvas.drawCircle(ccW, ccH, c, paint);

                    // The ring is drawn when borders are enabled, or for a filled circle in white
                    // or the listed light grey, so a pale circle stays visible; white gets a
                    // darker grey ring.
                    if (imageMargin < 0 && (borderEnabled || (fill && (borderColor == 0xffe4e4e4 || borderColor == 0xffffffff)))) {
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setStrokeWidth(1);
                        if (borderColor == 0xffffffff)
                            paint.setColor(0xff888888);
                        else
                            paint.setColor(0xffd8d8d8);
                        canvas.drawCircle(ccW, ccH, c - 1, paint);
                        paint.setStyle(Paint.Style.FILL);

                    }
                    // Clipping to the circle keeps the image, badge and stock drawing inside it
                    // until the restore below.
                    clipPath.reset();
                    clipPath.addCircle(ccW, ccH, c, Path.Direction.CCW);
                    canvas.save();
                    canvas.clipPath(clipPath);
                }
            }


            if (bitmap != null) {
                bounds.set(ccW - imageRadius, ccH - imageRadius, ccW + imageRadius, ccH + imageRadius);
                canvas.drawBitmap(bitmap, null, bounds, filterPaint);

                if (rightCornerBitmap != null) {
                    // Dividing by √2 places the square's far corner exactly on the circle.
                    float r = c / 1.414F;
                    bounds.set(ccW, ccH, (int) (ccW + r), (int) (ccH + r));
                    canvas.drawBitmap(rightCornerBitmap, null, bounds, filterPaint);
                }
                if (centerSmallBitmap != null) {
                    // The centre image extends a third of the image radius on each side of the
                    // centre.
                    int r = (imageRadius / 3);
                    bounds.set(ccW - r, ccH - r, ccW + r, ccH + r);
                    canvas.drawBitmap(centerSmallBitmap, null, bounds, filterPaint);
                }
            } else {
                if (badgeNumber > 0) {
                    // Numbers below 10 get a leading zero, e.g. 5 shows as 05.
                    String text = (badgeNumber < 10 ? "0" : "") + badgeNumber;
                    Rect rect = new Rect();

                    // Text size is fitted only once after setBadge: it starts at 30dp and steps
                    // down 2dp at a time until the text is no wider than 1.2 times the radius;
                    // later draws reuse the size kept in the shared paint.
                    if (needsTextSize) {
                        needsTextSize = false;
                        paint.setTextAlign(Paint.Align.CENTER);
                        int textSize = 30;
                        do {
                            paint.setTextSize(ViewDimens.dpToPx(textSize));
                            paint.getTextBounds(text, 0, text.length(), rect);
                            textSize -= 2;
                        } while (rect.width() > (int) (c * 1.2));
                    }
                    paint.getTextBounds(text, 0, text.length(), rect);
                    paint.setColor(badgeColor);
                    // The baseline is based on the view centre ccH.
                    canvas.drawText(text, 0, text.length(), ccW, ccH + rect.height() / 2 - ViewDimens.dpToPx(1), paint);
                } else {
                    super.onDraw(canvas);
                }
            }
            if (circleMode) {
                canvas.restore();
            }
        }
        if (showOverlay)
            ImageUtils.drawRedDot(canvas);
    }

    public void setBmpInside(boolean inside) {
        bmpInside = inside;
    }

    private Bitmap rightCornerBitmap = null;
    private Bitmap centerSmallBitmap = null;
    public void setCenterSmallImage(Bitmap b) {
        centerSmallBitmap = b;
    }

    private boolean themeBgEnabled = true;
    public void setEnableThemeBitmapBg(boolean b) {
        themeBgEnabled = b;
    }

    public void setFilterColor(int c) {
        filterColor = c;
        if (c != 0) {
            if (filterPaint == null) {
                filterPaint = new Paint();
            }
            // SRC_ATOP tints only the opaque pixels of bitmaps drawn with filterPaint; colour 0
            // removes the tint by dropping that paint.
            filterPaint.setColorFilter(new PorterDuffColorFilter(c, PorterDuff.Mode.SRC_ATOP));
        } else
            filterPaint = null;
        postInvalidate();
    }

    @Override
    public void setImageBitmap(Bitmap b) {
        bitmap = b;
        super.setImageBitmap(b);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // Only bitmap and vector drawables are converted into the bitmap used by custom drawing;
        // other drawables leave it unchanged.
        if (drawable instanceof  BitmapDrawable || AndroidUtils.isVectorDrawable(drawable))
            bitmap = AndroidUtils.drawableToBitmap(drawable);
        super.setImageDrawable(drawable);
    }

    public void setImageMargin(int margin) {
        imageMargin = margin;
    }

    public void setRightCornerImage(Bitmap bitmap) {
        rightCornerBitmap = bitmap;
    }

    public void setRoundRectImageMargin(int margin) {
        roundRectImageMargin = margin;
    }

}

/*
 * Wraps an app icon in a frame that dims it and overlays one state badge. Callers set flags
 * through the setters, and the next dispatchDraw reads them: it sets the icon alpha from canStart,
 * draws the children, then paints one badge at the icon's bottom-right corner. Badge bitmaps are
 * loaded on first use into static fields shared by every instance. The setters do not invalidate
 * the view, so a redraw has to be requested separately for a change to show.
 */
package com.galnono.android.modules.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.util2.ResourceUtil;
import app.util2.ViewDimens;
import com.galnono.android.galnono.fvvideoplayer.R;


public class AppItemUI extends FrameLayout {
    boolean pinned = false;
    boolean hidden = false;
    boolean frozen = false;
    boolean sleeping = false;
    static Bitmap pinBitmap;
    static Bitmap visibilityOffBitmap;
    static Bitmap disabledBitmap;

    /**
     * Edge length of the square badge, converted from 24dp to pixels when the view is constructed.
     */
    int badgeSize = ViewDimens.dpToPx(24);

    /**
     * When false, the icon is drawn at half opacity.
     */
    boolean canStart = true;

    public AppItemUI(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Assigned in onFinishInflate and dereferenced on every draw, so the inflated layout must
     * contain an ImageView with id item_img.
     */
    ImageView iconView;

    // Draws a state badge at the bottom-right corner of the icon.
    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Alpha is set before super.dispatchDraw so that the icon is drawn with it in this same
        // pass.
        if (!this.canStart) {
            this.iconView.setAlpha(0.5f);
        } else {
            this.iconView.setAlpha(1);
        }
        super.dispatchDraw(canvas);
        // Only one badge is drawn, in the order pinned, frozen, hidden. For example, an app that
        // is both pinned and hidden shows only the pin.
        if (this.pinned) {
            try {
                // If the resource gives null, drawing stops here and loading is tried again on the
                // next draw.
                if (pinBitmap == null) {
                    pinBitmap = ResourceUtil.getBitmap(R.drawable.app_pin_state);
                    if (pinBitmap == null) {
                        return;
                    }
                }
                Rect r = new Rect();
                this.iconView.getDrawingRect(r);
                // The icon's bounds start in the icon's own coordinates and are shifted into this
                // frame's coordinates, so the badge follows the icon wherever it sits.
                offsetDescendantRectToMyCoords(this.iconView, r);
                // Scales the whole bitmap into the badge square at the icon's bottom-right. For
                // example, with badgeSize 72px and icon right=200, bottom=200, the badge covers
                // 128 to 200 on both axes.
                canvas.drawBitmap(pinBitmap, new Rect(0, 0, pinBitmap.getWidth(), pinBitmap.getHeight()),
                        new Rect(r.right - this.badgeSize, r.bottom - this.badgeSize, r.right, r.bottom),
                        null);
            } catch (Exception e2) {
            }
        } else if (this.frozen) {
            // Uses the same steps as the pin badge with the disabled bitmap. Any exception is
            // swallowed, so the item is drawn without a badge instead of failing.
            try {
                if (disabledBitmap == null) {
                    disabledBitmap = ResourceUtil.getBitmap(R.drawable.app_disabled);
                    if (disabledBitmap == null) {
                        return;
                    }
                }
                Rect r = new Rect();
                iconView.getDrawingRect(r);
                offsetDescendantRectToMyCoords(this.iconView, r);
                canvas.drawBitmap(disabledBitmap, new Rect(0, 0, disabledBitmap.getWidth(), disabledBitmap.getHeight()),
                        new Rect(r.right - this.badgeSize, r.bottom - this.badgeSize, r.right, r.bottom),
                        null);
            } catch (Exception e) {
            }
        } else if (this.hidden) {
            try {
                if (visibilityOffBitmap == null) {
                    visibilityOffBitmap = ResourceUtil.getBitmap(R.drawable.app_visibility_off);
                    if (visibilityOffBitmap == null) {
                        return;
                    }
                }
                Rect r = new Rect();
                iconView.getDrawingRect(r);
                offsetDescendantRectToMyCoords(this.iconView, r);
                canvas.drawBitmap(visibilityOffBitmap,
                        new Rect(0, 0, visibilityOffBitmap.getWidth(), visibilityOffBitmap.getHeight()),
                        new Rect(r.right - this.badgeSize, r.bottom - this.badgeSize, r.right, r.bottom), null);
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Looked up only after inflation, because children declared in XML do not exist yet in the
        // constructor.
        iconView = (ImageView) this.findViewById(R.id.item_img);
    }

    public void setCanStartFlag(boolean b) {
        canStart = b;
    }

    public void setFrozenState(boolean s) {
        frozen = s;
    }

    public void setHideState(boolean s) {
        hidden = s;
    }

    public void setPinState(boolean s) {
        pinned = s;
    }

    public void setSleepState(boolean s2) {
        sleeping = s2;
    }
}

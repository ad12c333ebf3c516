/*
 * Draws a stroked rectangle outline in a full-screen overlay window that lets touches pass
 * through, so a region of the screen can be marked. A caller adds the view with showAt, which
 * attaches it using the layout params held by this view and sets the rectangle. updateRect then
 * moves the outline, and each change triggers a redraw. dispatchDraw paints the current rectangle
 * with a paint that it builds the first time it draws. Flags added through addWindowFlags go into
 * the same params object that showAt hands to the window manager.
 */
package com.galnono.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.View;
import android.view.WindowManager;

import app.util2.AndroidUtils;
import app.util2.ResourceUtil;
import app.util2.ViewDimens;
import com.galnono.android.galnono.fvvideoplayer.R;

public class HighlightView extends View {
    /**
     * -1, -1 fill the screen. FLAG_NOT_FOCUSABLE and FLAG_NOT_TOUCHABLE let touches pass through.
     */
    WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR),
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSPARENT);
    /**
     * Created on the first draw rather than in the constructor, and stays null until then.
     */
    Paint paint = null;
    /**
     * Stored by reference, not copied, so the clamping in dispatchDraw also changes the caller's
     * Rect object. Null means no outline is drawn.
     */
    private Rect highlightRect = null;

    public HighlightView(Context context) {
        super(context);
    }

    /**
     * ORs the flags into the params, adding to the pass-through flags set at construction. Flags
     * are never cleared here.
     */
    public void addWindowFlags(int flags) {
        this.layoutParams.flags |= flags;
    }

    public WindowManager.LayoutParams getDrawerParams() {
        return this.layoutParams;
    }

    /**
     * Removes this view from the given window manager through the helper; nothing is added.
     */
    public void attachTo(WindowManager wm) {
        AndroidUtils.removeViewImmediateSafe(wm, this);
    }

    /**
     * The view is added before the rectangle is stored, and invalidate then schedules a draw that
     * reads highlightRect.
     */
    public void showAt(WindowManager windowManager, Rect rect) {
        AndroidUtils.addViewToWindow(windowManager, this, this.layoutParams);
        this.highlightRect = rect;
        invalidate();
    }

    /**
     * Replaces the rectangle on a view that is already shown and requests a redraw. It does not
     * add the view to any window.
     */
    public void updateRect(Rect rect) {
        this.highlightRect = rect;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children draw first, so the outline ends up on top of them.
        super.dispatchDraw(canvas);
        if (this.paint == null) {
            this.paint = new Paint();
            // The stroke is 4 dp converted to pixels and the style is STROKE, so only the border
            // of the rectangle is painted, not its interior.
            this.paint.setColor(ResourceUtil.getColor2(R.color.color_ff0288d1));
            this.paint.setStrokeWidth(ViewDimens.dpToPx(4));
            this.paint.setStyle(Paint.Style.STROKE);
        }
        // Right and bottom are clamped to the view size. For example, a width of 1080 turns
        // right=1200 into 1080, so the outline ends at the view edge.
        if (this.highlightRect != null) {
            if (this.highlightRect.right > getWidth()) {
                this.highlightRect.right = getWidth();
            }
            if (this.highlightRect.bottom > getHeight()) {
                this.highlightRect.bottom = getHeight();
            }
            canvas.drawRect(this.highlightRect, this.paint);
        }
    }
}

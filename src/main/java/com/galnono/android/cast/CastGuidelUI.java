/*
 * Full-screen guide overlay that darkens everything except a circular hole around an anchor view
 * and shows a hint text. showFor records the anchor and fades the overlay in; every draw
 * recomputes the anchor's position so the hole follows it. A tap anywhere, or a configuration
 * change after a short delay, dismisses it.
 */
package com.galnono.android.cast;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnono.android.FooApp;
import com.galnono.android.FooInternalUI;

import app.theme.ThemeLayoutInflater;

import app.util2.AndroidUtils;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import app.util2.ViewDimens;
import com.galnono.android.galnono.fvvideoplayer.R;

public class CastGuidelUI extends FooInternalUI {

    private View guideView;
    private TextView hintText;
    private ImageView centerImage;
    private View anchorView;

    /**
     * Radius of the unshaded hole, 24dp converted to pixels.
     */
    private int radius = ViewDimens.dpToPx(24);

    private boolean inited = false;
    Rect anchorRect = null;

    private Context context3;

    public CastGuidelUI(Context context, AttributeSet attrs) {
        super(context, attrs);
        context3 = context;
    }

    public static CastGuidelUI inflate4(Context c) {
        return (CastGuidelUI) ThemeLayoutInflater.from(c).inflate(R.layout.cast_guide, null);
    }

    private void initViews() {
        if (inited)
            return;

        inited = true;

        guideView = findViewById(R.id.v_guide_view);
        hintText = (TextView) findViewById(R.id.tv_text);
        centerImage = (ImageView) findViewById(R.id.v_center_image);
    }

    private void dismissSelf() {
        this.dismiss();
    }

    /**
     * Reports the back key as not handled by this overlay.
     */
    @Override
    public boolean isBackHandled() {
        return false;
    }


    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        try {
            // The anchor's visible rect is taken in screen coordinates, shifted up by the current
            // scroll position and used as the hole's centre; any failure here, such as no anchor
            // yet, skips the shade but still draws children.
            anchorRect = new Rect();
            anchorView.getGlobalVisibleRect(anchorRect);
            anchorRect.offset(0, -FooApp.WebWidgetHelper.getScrollPosition());

            Paint paint = new Paint();
            paint.setColor(ResourceUtil.getColor2(R.color.black_b2));
            if (anchorRect != null) {
                // 绘制空心园
                Path path0 = new Path();
                path0.addRect(0, 0, canvas.getWidth(), canvas.getHeight(), Path.Direction.CCW);

                Path pathCircle = new Path();
                pathCircle.addCircle(anchorRect.centerX(), anchorRect.centerY(), radius, Path.Direction.CCW);

                // XOR of the full-canvas rectangle with the enclosed circle leaves the rectangle
                // minus the circle, so the shade covers everything but the anchor area.
                path0.op(pathCircle, Path.Op.XOR);

                canvas.drawPath(path0, paint);
            }
        } catch (Exception e) {

        }
        super.dispatchDraw(canvas);
    }

    @Override
    public void onConfigChanged(final Configuration newConfig) {
        super.onConfigChanged(newConfig);
        // Closes the guide 260 ms after any configuration change, such as a rotation.
        AndroidUtils.postToMainDelayed(new Runnable() {
            @Override
            public void run() {
                dismissSelf();
            }
        }, 260);

    }

    /**
     * Errors during setup, such as a null anchor, are swallowed and the overlay is then not faded
     * in.
     */
    public void showFor(final View anchorView) {
        try {
            this.anchorView = anchorView;
            anchorRect = new Rect();
            anchorView.getGlobalVisibleRect(anchorRect);
            anchorRect.offset(0, -FooApp.WebWidgetHelper.getScrollPosition());

            hintText.setText(StringResources.chromecast_hint);
            setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            fadeIn();
        } catch (Exception e) {

        }
    }


    private void fadeIn() {
        // Animates alpha from 0 to 1 over 400 ms.
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "alpha", 0f, 1f);
        animator.setDuration(400);
        animator.start();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initViews();
    }
}

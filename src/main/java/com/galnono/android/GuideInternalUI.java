/*
 * Draws a full-screen guide overlay that dims everything except one highlighted rectangle and
 * places a hint text box or image near it. Three boolean modes (anchor, swipe, switch preview)
 * pick where that rectangle comes from; resetState clears all three before a guide is shown.
 * dispatchDraw re-measures the rectangle on every frame in anchor and swipe modes, paints the dim
 * layer, then draws the children on top. Anchor mode moves to the search (swipe) guide on a tap or
 * on back, and a tap on the search guide dismisses it. The view lookups happen in onFinishInflate,
 * so instances should come from inflate2 before any show method is called.
 */
package com.galnono.android;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.theme.ThemeLayoutInflater;
import app.util2.AndroidUtils;
import app.util2.ImageUtils;
import app.util2.LocaleUtils;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import app.util2.ViewDimens;
import com.galnono.android.galnono.fvvideoplayer.R;

public class GuideInternalUI extends FooInternalUI {
    private View guideView;
    private TextView guideText;
    private ImageView centerImage;
    private boolean initialized = false;
    private boolean anchorMode = false;
    private boolean swipeMode = false;
    private boolean switchPreviewMode = false;
    /**
     * Hint box width in pixels, used only by showSwitchGuide to center the box under its
     * rectangle.
     */
    private int guideWidth = ViewDimens.dpToPx(160);
    int smallPadding = ViewDimens.dpToPx(6);
    int largePadding = ViewDimens.dpToPx(14);
    /**
     * Area left undimmed; when null, dispatchDraw paints no dim path and only the children are
     * drawn.
     */
    Rect targetRect = null;
    /**
     * Kept so that dispatchDraw and refresh can measure the anchor again after it moves.
     */
    private View anchorView;
    Context context2;

    public GuideInternalUI(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        context2 = context;
    }

    public static GuideInternalUI inflate2(Context context) {
        // The cast requires the layout's root to be this class; inflation then triggers
        // onFinishInflate, which runs initViews.
        return (GuideInternalUI) ThemeLayoutInflater.from(context).inflate(R.layout.foo_guide_internal, null);

    }

    private void initViews() {

        // The flag makes the view lookups run at most once, even if onFinishInflate is called
        // again.
        if (initialized) {
            return;
        }
        initialized = true;
        guideView = findViewById(R.id.v_guide_view);
        guideText = (TextView) findViewById(R.id.tv_text);
        centerImage = (ImageView) this.findViewById(R.id.v_center_image);

    }


    /**
     * Anchor mode is rebuilt from the stored anchorView so its position is measured again.
     * Switch-preview mode is dismissed because only a fixed Rect is held for it. Swipe mode needs
     * nothing here because dispatchDraw measures the swipe icon on every frame.
     */
    private void refresh() {
        if (anchorMode) {
            showAnchorGuide(anchorView);
        } else if (switchPreviewMode) {
            dismiss();

        }
    }

    private void resetState() {
        anchorMode = false;
        swipeMode = false;
        switchPreviewMode = false;
    }

    private void showImage(int imageId) {
        try {

            // Clearing targetRect stops dispatchDraw from cutting a hole, so only the image and
            // its tap-to-dismiss remain.
            targetRect = null;
            resetState();
            centerImage.setImageResource(imageId);
            guideView.setVisibility(View.INVISIBLE);
            setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

        } catch (Exception e) {

        }
    };

    private void fadeIn() {
        // Animates this view's alpha from fully transparent to opaque over 400 ms.
        ObjectAnimator anim = ObjectAnimator.ofFloat(this, "alpha", 0.0f, 1.0f);
        anim.setDuration(400);
        anim.start();

    }

    @Override
    public boolean isBackHandled() {

        // In anchor mode, back moves on to the search guide and is consumed. Otherwise the flags
        // are cleared and false is returned so the caller handles back; swipeMode is left as it
        // is.
        if (anchorMode) {
            showSearchGuide();
            return true;
        } else {
            switchPreviewMode = false;
            anchorMode = false;
            return false;
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {

        try {
            if (anchorMode) {
                // A new Rect on each frame picks up any movement of the anchor since the last
                // draw.
                targetRect = new Rect();
                anchorView.getGlobalVisibleRect(targetRect);
                // The global rect is shifted up by the scroll position, e.g. a global top of 500
                // with a scroll of 120 gives a top of 380.
                targetRect.offset(0, -FooApp.WebWidgetHelper.getScrollPosition());
            } else if (swipeMode) {
                targetRect = new Rect();
                ImageView imageView = findViewById(R.id.iv_guide_swipe);
                imageView.getGlobalVisibleRect(targetRect);
                // Top set to 0 turns the cutout into a strip from the top of the screen down to
                // the bottom of the swipe icon, as wide as the icon.
                targetRect.top = 0;
            }

            Paint paint = new Paint();
            int color = ResourceUtil.getColor2(R.color.black_b2);
            paint.setColor(color);

            if (targetRect != null) {

                // dim the whole view except the target rect
                Path path1 = new Path();
                path1.addRect(0, 0, canvas.getWidth(), canvas.getHeight(), Path.Direction.CCW);

                Path path2 = new Path();
                path2.addRect(new RectF(targetRect), Path.Direction.CCW);

                // XOR of the full-canvas rect with a rect lying inside it leaves the canvas minus
                // the target, so only the target stays clear.
                path1.op(path2, Path.Op.XOR);
                canvas.drawPath(path1, paint);

                // Only anchor and switch-preview targets get a white 1 dp dashed border, with 8 dp
                // dashes and 3 dp gaps.
                if (!swipeMode) {
                    Paint paint2 = new Paint();
                    paint2.setStyle(Paint.Style.STROKE);
                    paint2.setAntiAlias(true);
                    paint2.setStrokeWidth(ViewDimens.dpToPx(1));
                    paint2.setColor(ResourceUtil.getColor2(R.color.white));
                    float intervals[] = {ViewDimens.dpToPx(8), ViewDimens.dpToPx(3)};
                    PathEffect effects = new DashPathEffect(intervals, 0);
                    paint2.setPathEffect(effects);
                    canvas.drawRect(targetRect, paint2);
                }

            }
        } catch (Exception e) {

        }

        // Called after the dim layer so the hint text and images are drawn over it.
        super.dispatchDraw(canvas);
    }

    @Override
    public void onConfigChanged(Configuration configuration) {

        super.onConfigChanged(configuration);
        // refresh runs 260 ms later on the main thread instead of inside this callback, so the
        // anchor is measured after the delay.
        AndroidUtils.postToMainDelayed(new Runnable() {

            @Override
            public void run() {
                refresh();
            }
        }, 260);

    }

    public void showSwitchGuide(Rect rect) {
        try {

            resetState();
            switchPreviewMode = true;
            // targetRect is the caller's Rect object itself, so the offset below also changes the
            // caller's rect.
            targetRect = rect;
            targetRect.offset(0, -FooApp.WebWidgetHelper.getScrollPosition());
            guideText.setText(ResourceUtil.getString(StringResources.guide_switch_preview));
            guideView.setBackgroundResource(R.drawable.shape_dash_line);
            // The cast requires guideView's parent to be a FrameLayout.
            ViewGroup.MarginLayoutParams layoutParams = (FrameLayout.LayoutParams) guideView.getLayoutParams();
            // This uses the rect after the offset. Example: left 100, right 500 and a guideWidth
            // of 480 px give (400 - 480) / 2 + 100 = 60, so the box overhangs by an equal amount
            // on each side.
            int centerX = (rect.right - rect.left - guideWidth) / 2 + rect.left;
            layoutParams.setMargins(centerX, rect.bottom + ViewDimens.dpToPx(10), 0, 0);
            setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    dismiss();
                    switchPreviewMode = false;
                }
            });
            fadeIn();

        } catch (Exception e) {

        }
    };

    public void showAnchorGuide(View anchorView) {

        try {
            // When the mode setting is 1, the anchor step is skipped and the search guide is shown
            // at once.
            if (AppSettings2.getInstance().getGalnonoMode() == 1) {
                showSearchGuide();
                return;
            }
            resetState();
            this.anchorView = anchorView;
            targetRect = new Rect();
            anchorView.getGlobalVisibleRect(targetRect);
            targetRect.offset(0, -FooApp.WebWidgetHelper.getScrollPosition());
            guideText.setText(StringResources.guide_toggle_window);
            guideView.setBackgroundResource(R.drawable.shape_dash_line);
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) guideView.getLayoutParams();
            layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
            // The box is pinned to the top-right, 10 dp below the target and 40 dp from the right
            // edge.
            layoutParams.setMargins(0, targetRect.bottom + ViewDimens.dpToPx(10), ViewDimens.dpToPx(40), 0);

            setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    showSearchGuide();
                }
            });
            fadeIn();
            // Set after everything else, so if an earlier step throws, anchorMode stays false
            // because resetState cleared it.
            anchorMode = true;

        } catch (Exception e) {

        }
    };

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initViews();
    }


    /**
     * Switches to swipe mode. The hint box sits vertically centered on the end side, 30 dp from
     * that edge.
     */
    public void showSearchGuide() {
        try {


            resetState();
            ImageView swipeIcon = findViewById(R.id.iv_guide_swipe);
            anchorMode = false;
            guideText.setText(ResourceUtil.getString(StringResources.guide_open_search));
            guideView.setBackgroundResource(R.drawable.shape_dash_line);
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) guideView.getLayoutParams();
            layoutParams.gravity = Gravity.END | Gravity.CENTER;

            // In RTL layouts the end side is the left, so the margin goes on the left and the back
            // icon is flipped to point the other way.
            if (LocaleUtils.isRtl) {
                layoutParams.setMargins(ViewDimens.dpToPx(30), 0, 0, 0);
                Bitmap bitmap = ImageUtils.flip(((BitmapDrawable) ResourceUtil.getDrawable(R.drawable.toolbar_back)).getBitmap(), 1);
                swipeIcon.setImageBitmap(bitmap);
            } else {
                layoutParams.setMargins(0, 0, ViewDimens.dpToPx(30), 0);

            }
            swipeIcon.setVisibility(View.VISIBLE);
            guideView.requestLayout();

            // This makes dispatchDraw measure iv_guide_swipe on each frame and skip the dashed
            // border.
            swipeMode = true;
            setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    dismiss();
                    swipeMode = false;
                }
            });
        } catch (Exception e) {

        }
    };

    public void showImageGuide() {

        try {
            // showImage clears targetRect, so instead of a cutout the whole view gets a solid dim
            // background, with a full-height image 230 dp wide scaled to fit.
            resetState();
            showImage(R.drawable.guideline_20);
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) centerImage.getLayoutParams();
            layoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
            layoutParams.width = ViewDimens.dpToPx(230);
            centerImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            centerImage.requestLayout();
            setBackgroundColor(ResourceUtil.getColor2(R.color.black_b2));

        } catch (Exception e) {

        }
    };
}

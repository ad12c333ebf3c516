/*
 * Slides a floating window's content view in and out with translate animations and switches the
 * window's visibility around them. Both animations are built once in the constructor and reused.
 * hide() and show() choose between an instant visibility change and an animated one, and toggle()
 * picks the direction from view.isBusy(). The animating flag is set only when a hide animation
 * actually starts, and that animation's end listener clears it and sets the window to GONE.
 */
package com.galnono.android.galnono;

import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.galnono.android.LocalSocketService;
import com.galnono.android.galnono.ui.FooFloatWndUI;

public class FloatWndAnimator {
    private FooFloatWndUI view; 
    /**
     * True from the start of a hide animation until its end callback; isRunning() exposes it.
     */
    private boolean animating = false;
    private Animation hideAnimation = null;;
    private Animation showAnimation = null;
    private void initHideAnimation() {
        // Moves the content from its own position to one full own height upward (Y delta 0 to -1.0
        // relative to self), so it slides out over the top.
        hideAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1.0f);
        Animation.AnimationListener animationListener =  new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
                
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                // The window goes GONE only after the slide has finished, so the content stays
                // visible while it moves.
                view.setVisibility(View.GONE);
                animating = false;
            }
        };
        hideAnimation.setDuration(300); 
        hideAnimation.setInterpolator(new AccelerateInterpolator());
        hideAnimation.setAnimationListener(animationListener);
    }

    private void initShowAnimation() {
        // Starts one full own height below its resting place (Y delta 1.0) and ends at 0, so the
        // content slides up into view.
        showAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0);
        Animation.AnimationListener animationListener =  new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
                
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                
            }
        };
        showAnimation.setDuration(300); 
        showAnimation.setInterpolator(new AccelerateInterpolator());
        showAnimation.setAnimationListener(animationListener);

    }

    public FloatWndAnimator(FooFloatWndUI view) {
        this.view = view;
        initHideAnimation();
        initShowAnimation();
    }

    private void startHideAnimation() {
        if (view.getContentView() instanceof View) { 
            animating = true;
            ((View)view.getContentView()).startAnimation(hideAnimation);
        }
    }

    private void startShowAnimation() {
        // Visibility is set before the animation starts so the content is drawn during the
        // slide-in.
        view.setVisibility(View.VISIBLE);
        if(view.getContentView() instanceof View) {
            ((View)view.getContentView()).startAnimation(showAnimation);
        }
    }

    /**
     * Does nothing unless view.isBusy() is true. A quick hide skips the animation and hides at
     * once, without touching animating.
     */
    public void hide(boolean quick) {
        if (!view.isBusy())
            return;
        
        if (quick)
            view.setVisibility(View.GONE);
        else 
            startHideAnimation();
    }

    /**
     * Mirror of hide: acts only when view.isBusy() is false.
     */
    public void show(boolean quick) {
        if (view.isBusy())
            return;

        if (quick)
            view.setVisibility(View.VISIBLE); 
        else 
            startShowAnimation();
    }
    
    public boolean isRunning() {
        return animating;
    }

    /**
     * Returns false when it starts hiding. When it starts showing, returns whether
     * LocalSocketService reports an instance ready.
     */
    public boolean toggle() {
        if (view.isBusy()) {
            startHideAnimation();
            return false;
        } else {
            startShowAnimation();
            if (LocalSocketService.isInstanceReady())
                return true;
            else 
                return false; 
        }
    }
}

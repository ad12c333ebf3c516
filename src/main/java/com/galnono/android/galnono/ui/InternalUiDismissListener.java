/*
 * Removes an internal UI from its owner's internal UI container on dismiss, together with its tag
 * listener. When animate is true, removal is immediate and the container is hidden. Otherwise, an
 * on-screen view whose top lies inside the container first collapses, and DismissAnimationListener
 * removes it once that ends. Any other case removes it at once without hiding the container.
 */
package com.galnono.android.galnono.ui;

import android.graphics.Rect;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;

import com.galnono.android.FooInternalUI;

import callback.DismissListener2;
import app.util2.LogUtil;

class InternalUiDismissListener implements DismissListener2 {
    final boolean animate;
    final FooInternalUI internalUi;
    final FooFloatWndUI owner;

    InternalUiDismissListener(FooFloatWndUI owner, boolean animate, FooInternalUI internalUi) {
        this.owner = owner;
        this.animate = animate;
        this.internalUi = internalUi;
    }

    @Override
    public void onDismiss() {
        if (animate) {
            FooFloatWndUI.getInternalUiContainer(owner).removeView(internalUi);
            FooFloatWndUI.removeTagListener(owner, internalUi);
            FooFloatWndUI.getInternalUiContainer(owner).setVisibility(View.GONE);
        } else {
            if (internalUi.view != null && internalUi.view.isShown()) {
                Rect displayRect = new Rect();
                internalUi.view.getGlobalVisibleRect(displayRect);

                // Animates only when the view's top is below the screen top edge and within the
                // container's height.
                if (displayRect.top > 0 && displayRect.top < FooFloatWndUI.getInternalUiContainer(owner).getHeight()) {
                    try {
                        AnimationSet animationSet = new AnimationSet(true);
                        animationSet.setAnimationListener(new DismissAnimationListener(this));
                        // Shrinks vertically from full height to the view's share of the
                        // container, pivoting at the view's top, with the width left unchanged. A
                        // 400 px view in a 1600 px container ends at scale 0.25.
                        Animation scaleAnim = new ScaleAnimation(1, 1, 1, displayRect.height() * 1.0f / FooFloatWndUI.getInternalUiContainer(owner).getHeight(),
                                Animation.ABSOLUTE, 0, Animation.ABSOLUTE, displayRect.top);
                        animationSet.addAnimation(scaleAnim);

                        Animation alphaAnimation = new AlphaAnimation(1f, 0.3f);
                        animationSet.addAnimation(alphaAnimation);
                        animationSet.setDuration(150);
                        animationSet.setInterpolator(new DecelerateInterpolator(1f));

                        internalUi.startAnimation(animationSet);
                        // Removal is left to DismissAnimationListener; view is cleared at once.
                        internalUi.view = null;
                        return;
                    } catch (Exception e) {
                        // A failure while setting up the animation falls through to immediate
                        // removal.
                        LogUtil.logErrorForceThrowable("FooFloatWndUI", e.getMessage(), e);
                    }
                }
            }

            internalUi.view = null;
            FooFloatWndUI.getInternalUiContainer(owner).removeView(internalUi);
            FooFloatWndUI.removeTagListener(owner, internalUi);
        }
    }
}

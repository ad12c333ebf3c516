/*
 * Finishes the collapse animation that InternalUiDismissListener starts. When the animation ends,
 * it removes the internal UI from the owner's container and drops its tag listener; animation
 * start and repeat do nothing.
 */
package com.galnono.android.galnono.ui;

import android.view.animation.Animation;

class DismissAnimationListener implements Animation.AnimationListener {
    final InternalUiDismissListener parent;

    DismissAnimationListener(InternalUiDismissListener parent) {
        this.parent = parent;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        FooFloatWndUI.getInternalUiContainer(parent.owner).removeView(parent.internalUi);
        FooFloatWndUI.removeTagListener(parent.owner, parent.internalUi);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}

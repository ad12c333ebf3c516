/*
 * Performs one tick of the gesture trace for GestureCircleGuide. Each run draws the trail up to
 * the current pair, moves the hand onto that pair and reposts itself after stepDelay. Once the
 * index passes the end, it shows the end state and then calls pause, which starts a new pass.
 */
package com.galnono.android.galnono.guide.newstyle;

import android.view.View;

import com.galnono.android.galnono.guide.GuideGestureView;

class GestureStepRunnable implements Runnable {
    final GestureCircleGuide guide;

    GestureStepRunnable(GestureCircleGuide guide) {
        this.guide = guide;
    }

    @Override
    public void run() {
        // Runs only while a full x,y pair exists at the current index. If the last step
        // overshoots, the last points are never visited.
        if (guide.pathIndex + 2 <= guide.pathPoints.length) {
            GuideGestureView gestureView = GestureCircleGuide.getGestureView(guide);
            // The count includes the current pair, so the trail ends under the hand. For example,
            // at pathIndex 10 it draws 12 floats, which is 6 pairs.
            gestureView.setPoints(guide.pathPoints, guide.pathIndex + 2);
            guide.handView.setTranslationX(guide.pathPoints[guide.pathIndex] - guide.offsetX);
            guide.handView.setTranslationY(guide.pathPoints[guide.pathIndex + 1] - guide.offsetY);
            guide.rootLayout.postDelayed(guide.stepRunnable, guide.stepDelay);
        } else {
            // finish, switch bg to final
            guide.rootLayout.postDelayed(() -> {
                guide.bgImage.setImageDrawable(guide.endDrawable);
                GuideGestureView gestureView = GestureCircleGuide.getGestureView(guide);
                gestureView.setPoints(guide.pathPoints, 0);
                GestureCircleGuide.getHandImage(guide).setVisibility(View.GONE);
                guide.setSubTitleVisible(false);
                guide.handView.setTranslationX(guide.pathPoints[0] - guide.offsetX);
                guide.handView.setTranslationY(guide.pathPoints[1] - guide.offsetY);
                guide.rootLayout.postDelayed(() -> guide.pause(), 1500);
            }, 500);
        }
        // This runs in both branches, so the index keeps growing past the end; pause resets it to
        // 0.
        guide.pathIndex += guide.stepSize * 2;
    }
}

/*
 * Changes ViewPager paging through reflection on its private fields. setMinimumVelocity writes
 * mMinimumVelocity. installDurationScroller builds a DurationScroller and swaps it in as mScroller
 * through setScroller, so every page scroll runs for a fixed time. When a field cannot be found or
 * set, the failure shows only in the boolean results, and not at all for setMinimumVelocity.
 */
package app.util2;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

public abstract class ViewPagerHelper {

    public static final void setMinimumVelocity(ViewPager p,int minimumV){
        try {
            Field f = ViewPager.class.getDeclaredField("mMinimumVelocity");

            f.setAccessible(true);
            f.set(p, minimumV);

        } catch (Exception e) {
            return;
        }
    }

    public static boolean setScroller(ViewPager p,DurationScroller vs){
        try {
            Field f = ViewPager.class.getDeclaredField("mScroller");

            f.setAccessible(true);
            f.set(p, vs);

        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * A Scroller whose startScroll calls ignore any requested duration and use nDuration instead,
     * 1500 ms unless it is changed.
     */
    public static class DurationScroller extends Scroller {

        private int nDuration = 1500;

        public DurationScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        public int getScrollDuration() {
            return nDuration;
        }

        public void setScrollDuration(int duration) {
            nDuration = duration;
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            super.startScroll(startX, startY, dx, dy, getScrollDuration());
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            super.startScroll(startX, startY, dx, dy, getScrollDuration());
        }
    }

    public static boolean installDurationScroller(Context ctx ,ViewPager p, int nDuration,Interpolator interpolator){
        try {
            if(interpolator==null){
                // The default is a quintic ease-out, (t-1)^5 + 1: t=0 gives 0, t=0.5 gives 0.96875
                // and t=1 gives 1, so most of the movement happens early.
                interpolator=new Interpolator() {
                    @Override
                    public float getInterpolation(float t) {
                        t -= 1.0f;
                        return t * t * t * t * t + 1.0f;
                    }
                };
            }
            DurationScroller durationScroller = new DurationScroller(ctx,interpolator);
            durationScroller.setScrollDuration(nDuration);

            // A false result from the field swap is passed straight back, and the pager keeps its
            // existing scroller.
            if (!setScroller(p,durationScroller)) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }
}

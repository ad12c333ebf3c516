/*
 * Item animator that sets add, move and remove animations to zero length in e-ink mode and
 * otherwise keeps DefaultItemAnimator's durations.
 */
package com.galnono.android.modules.fs.ui.widget;

import androidx.recyclerview.widget.DefaultItemAnimator;

import com.galnono.android.AppSettings2;

public class FooRecyclerViewItemAnimator extends DefaultItemAnimator {

    @Override
    public long getAddDuration() {
        // The setting is read on each call, so switching the mode takes effect without recreating
        // the animator.
        if (AppSettings2.getInstance().isEInkMode()) {
            return 0;
        }
        return super.getAddDuration();
    }

    @Override
    public long getMoveDuration() {
        if (AppSettings2.getInstance().isEInkMode()) {
            return 0;
        }
        return super.getMoveDuration();
    }

    @Override
    public long getRemoveDuration() {
        if (AppSettings2.getInstance().isEInkMode()) {
            return 0;
        }
        return super.getRemoveDuration();
    }
}

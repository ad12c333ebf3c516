/*
 * Marks an indicator view as a listener for ViewPager page changes.
 */
package com.galnono.android.galnono.pageindicator;

import androidx.viewpager.widget.ViewPager;

public interface PageIndicator extends ViewPager.OnPageChangeListener {
}

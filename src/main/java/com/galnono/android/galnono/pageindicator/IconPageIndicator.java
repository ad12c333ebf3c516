/*
 * Shows a horizontally scrolling row of icon cells, one for each page of a bound ViewPager, and
 * keeps the checked cell and the scroll position in step with paging. setViewPager takes the
 * pager's adapter as an ItemIconProvider, registers this view as the page-change listener and
 * calls updateItems. updateItems adds or removes cells to match the adapter count and loads their
 * icons. initLayout must run first, because updateItems, setCurrentItem and the scroll steps all
 * use the inner row it creates. Scroll callbacks move checked progress between neighbouring cells,
 * and a selection scrolls the chosen cell to the centre.
 */
package com.galnono.android.galnono.pageindicator;

import app.util2.AndroidVersion;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;

import app.util2.PathUtils2;
import app.util2.ResourceUtil;
import app.util2.ViewDimens;

import app.ui.CheckIndicatorView;
import app.ui.ItemIconProvider;

public class IconPageIndicator extends HorizontalScrollView implements PageIndicator {
    /**
     * Square cell size in pixels, used for each cell's layout params and for the centring padding.
     */
    int itemSize;
    int iconSize;
    ItemIconProvider adapter;
    private LinearLayout layout;
    /**
     * The pending centring scroll, kept so a newer request cancels an older one and a re-attach
     * can post it again.
     */
    private Runnable scrollRunnable;
    private ViewPager viewPager;
    /**
     * Last selected index; updateItems clamps it when the item count shrinks.
     */
    private int currentItem;

    public IconPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        iconSize =  ViewDimens.dpToPx(12);
        itemSize =  ViewDimens.dpToPx(20);
    }

    private void scrollToItem(int i) {
        final View child = layout.getChildAt(i);
        if (scrollRunnable != null) {
            this.removeCallbacks(scrollRunnable);
        }

        scrollRunnable = new Runnable() {
            @Override
            public void run() {
                // Offset that centres the child: for a 300px view and a 20px child at left 140, sx
                // = 140 - (300 - 20) / 2 = 0.
                int sx = child.getLeft() - (getWidth() - child.getWidth()) / 2;
                // Only a non-negative offset scrolls; a negative one leaves the position
                // unchanged.
                if (sx >= 0) {
                    if (AppSettings2.getInstance().isEInkMode()) scrollTo(sx, 0);
                    else smoothScrollTo(sx, 0);
                }
                scrollRunnable = null;
            }
        };
        // In e-ink mode the scroll runs at once and without animation; otherwise it is posted and
        // so reads child positions later.
        if (AppSettings2.getInstance().isEInkMode())
            scrollRunnable.run();
        else
            post(scrollRunnable);
    }

    private void updateIcon(CheckIndicatorView view, int id) {
        if (view == null) return;
        // Both -1 and 0 mean no icon; the tag is cleared so that any later real id loads its
        // bitmap again.
        if (id == -1 || id == 0) {
            view.setTag(null);
            view.setDrawBitmap(null);
            return;
        }
        // The tag caches the loaded resource id, so the bitmap is fetched only when the id
        // changes.
        int curId = view.getTag() == null ? -1 : (Integer) view.getTag();
        if (curId != id) {
            view.setTag(id);
            view.setDrawBitmap(ResourceUtil.getBitmap(id));
        }
    }

    public void initLayout() {
        if (layout == null) {
            setHorizontalScrollBarEnabled(false);
            layout = new LinearLayout(getContext());
            if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                layout.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            }
            layout.setOrientation(LinearLayout.HORIZONTAL);
            Point p = FooApp.WebWidgetHelper.getScreenSize(false);
            // Padding of half the screen less half a cell on each side lets the first and last
            // cells reach the centre: a 1080px screen with 60px cells gives 510px on each side.
            layout.setPadding((p.x - itemSize) / 2, 0, (p.x - itemSize) / 2, 0);
            addView(layout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    public void updateItems() {
        int count = adapter.getCount();
        int curCount = layout.getChildCount();
        // A positive offset appends new cells and a negative one removes cells from the end, so
        // existing cells keep their indices.
        int offset = count - curCount;

        if (offset > 0) {
            for (int i = 0; i < offset; i++) {
                final CheckIndicatorView view = new CheckIndicatorView(getContext());
                view.setIconSize(iconSize);
                layout.addView(view, new ViewGroup.LayoutParams(itemSize, itemSize));
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The index is looked up at click time, so it matches the cell's current
                        // position in the row.
                        int i = layout.indexOfChild(v);
                        if (i != viewPager.getCurrentItem()) viewPager.setCurrentItem(i);
                    }
                });
            }
        } else if (offset < 0) {
            for (int i = 0; i > offset; i--) {
                layout.removeViewAt(layout.getChildCount() - 1);
            }
        }
        for (int i = 0; i < count; i++) {
            CheckIndicatorView view = (CheckIndicatorView) layout.getChildAt(i);
            updateIcon(view, adapter.getIconResource(i));
        }

        // If the selection falls outside the new count, the last page is chosen, or 0 when empty:
        // 5 pages with 4 selected, shrinking to 3, selects 2.
        if (currentItem >= count) currentItem = Math.max(count - 1, 0);
        setCurrentItem(currentItem);
        requestLayout();
    }

    public void updateItem(int i) {
        CheckIndicatorView view = (CheckIndicatorView) layout.getChildAt(i);
        updateIcon(view, adapter.getIconResource(i));
    }

    public void handleConfigChange(Configuration newConfig) {
        // The padding update is posted to the main handler instead of running inside the
        // configuration callback.
        FooApp.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                updatePadding();
            }
        });
    }

    public void updatePadding() {
        Point p = FooApp.WebWidgetHelper.getScreenSize(false);
        layout.setPadding((p.x - itemSize) / 2, 0, (p.x - itemSize) / 2, 0);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A scroll still pending at detach is posted again once the view is back in a window.
        if (scrollRunnable != null) {
            post(scrollRunnable);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrollRunnable != null) {
            this.removeCallbacks(scrollRunnable);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        try {
            final int tabCount = layout.getChildCount();
            for (int i = 0; i < tabCount; i++) {
                final CheckIndicatorView tabView = (CheckIndicatorView) layout.getChildAt(i);

                // The cell at position gets progress positionOffset and the next cell gets
                // positionOffset - 1 (0.3 gives -0.7); every other cell is cleared.
                if (position == i) {
                    tabView.setCheckedProgress(true, positionOffset);
                } else {
                    if (i - 1 == position && positionOffset != 0) {
                        tabView.setCheckedProgress(true, positionOffset - 1);
                    } else
                        tabView.setCheckedProgress(false, 0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPageSelected(int position) {
        setCurrentItem(position);
    }

    public void setCurrentItem(int item) {
        if (viewPager == null) {
            throw new IllegalStateException("ViewPager has not been bound.");
        }
        currentItem = item;
        // Every cell resets its progress to 0; an index outside the row leaves no cell checked and
        // causes no scroll.
        int cnt = layout.getChildCount();
        for (int i = 0; i < cnt; i++) {
            View v = layout.getChildAt(i);
            if (v != null) {
                boolean isSelected = (i == item);
                CheckIndicatorView indicatorView = (CheckIndicatorView) v;
                indicatorView.setCheckedProgress(isSelected, 0);
                if (isSelected) {
                    scrollToItem(item);
                }
            }
        }
    }

    public void setViewPager(ViewPager viewPager) {
        // Rebinding the same pager does nothing; a different earlier pager is unhooked so it no
        // longer drives this view.
        if (this.viewPager == viewPager) {
            return;
        }
        if (this.viewPager != null) {
            this.viewPager.removeOnPageChangeListener(this);
        }
        // The cast fails unless the adapter implements ItemIconProvider; a null adapter passes the
        // cast and is caught by the check below.
        adapter = (ItemIconProvider) viewPager.getAdapter();
        if (adapter == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
        this.viewPager = viewPager;
        this.viewPager.addOnPageChangeListener(this);
        updateItems();
    }
}

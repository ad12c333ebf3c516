/*
 * Linear layout manager that, when at least one dimension is not EXACTLY, measures items itself so
 * the list can wrap its content. onMeasure adds up item sizes along the orientation and stops once
 * a bounded size is reached. Across-axis size comes from the first item. measureChildAt writes
 * each result into the shared childSize array. When an item can't be measured, the last sizes
 * stored there are counted again. setOrientation clears that cache. Before and after each child
 * measure, reflection marks the child's layout params so decoration insets get recalculated, and
 * the first reflection failure turns this off.
 */
package com.galnono.android.gesture;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Field;

import app.ocr2.OcrPaths;

import app.util2.LogUtil;

/**
 * A {@link LinearLayoutManager} that measures its children
 * so it can wrap its content when not measured exactly.
 */

public class FVLinearLayoutManager extends LinearLayoutManager {

    /**
     * Static, so one reflection failure turns insets marking off for every instance for the life
     * of the process.
     */
    private static boolean reflectionEnabled = true;

    /**
     * Looked up once and cached for all later calls.
     */
    private static Field insetsDirtyField;
    /**
     * Holds {width, height} of the last measured item. It is both measureChildAt's output and the
     * fallback size for items that aren't measured.
     */
    private final int[] childSize = new int[2];
    private final Rect decorRect = new Rect();
    private final RecyclerView recyclerView = null;
    /**
     * Main-axis size assumed for items before any has been measured.
     */
    private int defaultSize = 100;
    /**
     * When true, every item is counted with the cached childSize and none is measured.
     */
    private boolean skipChildMeasure;
    private int overScrollMode = View.OVER_SCROLL_ALWAYS;

    public FVLinearLayoutManager(Context context) {
        super(context);
    }

    /**
     * Seeds the cache only when both entries are zero, that is on first use or after an
     * orientation change. Vertically it takes the parent width and defaultSize height, for example
     * {widthSize, 100}.
     */
    private void cacheChildSize(int measuredWidth, int measuredHeight, boolean vertical) {
        if (childSize[0] == 0 && childSize[1] == 0) {
            if (vertical) {
                childSize[0] = measuredWidth;
                childSize[1] = defaultSize;
            } else {
                childSize[0] = defaultSize;
                childSize[1] = measuredHeight;
            }
        }
    }

    private void logMeasureFailure(int position) {
        if (OcrPaths.debugEnabled) {
            Log.w("LinearLayoutManager", "Can't measure child #" + position + ", previously used dimensions will be reused." +
                    "To remove this message either use #setChildSize() method or don't run RecyclerView animations");
        }
    }

    private static void setInsetsDirty(RecyclerView.LayoutParams lp) {
        if (reflectionEnabled) {
            try {
                if (insetsDirtyField == null) {
                    insetsDirtyField = RecyclerView.LayoutParams.class.getDeclaredField("mInsetsDirty");
                    insetsDirtyField.setAccessible(true);
                }

                insetsDirtyField.set(lp, true);
            } catch (NoSuchFieldException | IllegalAccessException e) {
                disableInsetsDirty();
            }
        }
    }

    private static void disableInsetsDirty() {
        reflectionEnabled = false;

        if (OcrPaths.debugEnabled) {
            Log.w("LinearLayoutManager", "Can't make LayoutParams insets dirty, decorations measurements might be incorrect");
        }
    }


    public static int unspecifiedSpec() {
        return View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    }

    /**
     * On IndexOutOfBoundsException it returns without touching measured, so the caller reuses the
     * previous item's sizes.
     */
    private void measureChildAt(RecyclerView.Recycler recycler, int position, int widthSpec, int heightSpec, int[] measured) {
        final View view;
        try {
            view = recycler.getViewForPosition(position);
        } catch (IndexOutOfBoundsException e) {
            if (OcrPaths.debugEnabled) {
                Log.w("LinearLayoutManager", "LinearLayoutManager doesn't work well with animations. Consider switching them off", e);
            }

            return;
        }

        final RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
        final int hPadding = getPaddingLeft() + getPaddingRight();
        final int vPadding = getPaddingTop() + getPaddingBottom();
        final int hMargin = lp.leftMargin + lp.rightMargin;
        final int vMargin = lp.topMargin + lp.bottomMargin;

        // Marking insets dirty makes calculateItemDecorationsForChild recompute decorations rather
        // than reuse stale ones.
        setInsetsDirty(lp);
        calculateItemDecorationsForChild(view, decorRect);

        int hDecoration = getRightDecorationWidth(view) + getLeftDecorationWidth(view);
        int vDecoration = getTopDecorationHeight(view) + getBottomDecorationHeight(view);

        // Padding, margins and decorations are taken from the available space before the child
        // spec is built, and the scroll axis is passed so it is measured without the parent's
        // bound.
        final int childWidth = getChildMeasureSpec(widthSpec, hPadding + hMargin + hDecoration, lp.width, canScrollHorizontally());
        final int childHeight = getChildMeasureSpec(heightSpec, vPadding + vMargin + vDecoration, lp.height, canScrollVertically());

        view.measure(childWidth, childHeight);

        // Margins are added so the sums in onMeasure include the space between items.
        measured[0] = getDecoratedMeasuredWidth(view) + lp.leftMargin + lp.rightMargin;
        measured[1] = getDecoratedMeasuredHeight(view) + lp.bottomMargin + lp.topMargin;

        // Marked dirty again so the real layout pass recalculates the insets too.
        setInsetsDirty(lp);

        // Returning the view lets the layout pass reuse it.
        recycler.recycleView(view);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // An IndexOutOfBoundsException during layout is logged and dropped rather than crashing,
        // so that pass may lay out only part of the items.
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            LogUtil.logErrorForce("Error", "IndexOutOfBoundsException in RecyclerView happens");
        }
    }

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        final int widthMode = View.MeasureSpec.getMode(widthSpec);
        final int heightMode = View.MeasureSpec.getMode(heightSpec);
        final int widthSize = View.MeasureSpec.getSize(widthSpec);
        final int heightSize = View.MeasureSpec.getSize(heightSpec);
        // "wrap" here means a bound exists (AT_MOST or EXACTLY), so the loop may stop early on
        // that axis.
        final boolean wrapWidth = widthMode != View.MeasureSpec.UNSPECIFIED;
        final boolean wrapHeight = heightMode != View.MeasureSpec.UNSPECIFIED;
        final boolean exactWidth = widthMode == View.MeasureSpec.EXACTLY;
        final boolean exactHeight = heightMode == View.MeasureSpec.EXACTLY;
        final int unspecified = unspecifiedSpec();

        if (exactWidth && exactHeight) {
            // both sizes exact: the default measuring is enough
            super.onMeasure(recycler, state, widthSpec, heightSpec);

            return;
        }

        final boolean vertical = getOrientation() == VERTICAL;

        cacheChildSize(widthSize, heightSize, vertical);
        // Clearing the recycler drops scrapped and cached views before items are fetched for
        // measuring.
        recycler.clear();

        final int stateItemCount = state.getItemCount();
        final int adapterItemCount = getItemCount();
        int width = 0;
        int height = 0;

        // Example, vertical with heightSize 300 AT_MOST and items 80 tall: the sums are 80, 160,
        // 240, 320, and the loop breaks at 320. Padding is added and the result is clamped to 300.
        for (int i = 0; i < adapterItemCount; i++) {
            if (vertical) {
                if (!skipChildMeasure) {
                    // Items past the state's count are not measured; the cached childSize is
                    // counted for them.
                    if (i < stateItemCount) {
                        measureChildAt(recycler, i, widthSize, unspecified, childSize);
                    } else {
                        logMeasureFailure(i);
                    }
                }

                height += childSize[1];

                if (i == 0) {
                    width = childSize[0];
                }

                if (wrapHeight) {
                    if (height >= heightSize) {
                        break;
                    }
                }
            } else {
                if (!skipChildMeasure) {
                    if (i < stateItemCount) {
                        measureChildAt(recycler, i, unspecified, heightSize, childSize);
                    } else {
                        logMeasureFailure(i);
                    }
                }

                width += childSize[0];

                if (i == 0) {
                    height = childSize[1];
                }

                if (wrapWidth) {
                    if (width >= widthSize) {
                        break;
                    }
                }
            }
        }

        // An exact dimension takes the spec size. Otherwise padding is added, and the value is
        // clamped to the bound if there is one.
        if (exactWidth) {
            width = widthSize;
        } else {
            width += getPaddingLeft() + getPaddingRight();

            if (wrapWidth) {
                width = Math.min(width, widthSize);
            }
        }

        if (exactHeight) {
            height = heightSize;
        } else {
            height += getPaddingTop() + getPaddingBottom();

            if (wrapHeight) {
                height = Math.min(height, heightSize);
            }
        }

        setMeasuredDimension(width, height);

        if (recyclerView != null && overScrollMode == View.OVER_SCROLL_IF_CONTENT_SCROLLS) {
            boolean notScrollable = (vertical && (!wrapHeight || height < heightSize)) || (!vertical && (!wrapWidth || width < widthSize));
            ViewCompat.setOverScrollMode(recyclerView, notScrollable ? View.OVER_SCROLL_NEVER : View.OVER_SCROLL_ALWAYS);
        }
    }

    @Override
    public void setOrientation(int orientation) {
        // The LinearLayoutManager constructor calls setOrientation before this class's fields are
        // initialised, so childSize can still be null here. A real orientation change clears the
        // cache, so cacheChildSize seeds it again for the new axis.
        if (childSize != null) {
            if (getOrientation() != orientation) {
                childSize[0] = 0;
                childSize[1] = 0;
            }
        }

        super.setOrientation(orientation);
    }

}

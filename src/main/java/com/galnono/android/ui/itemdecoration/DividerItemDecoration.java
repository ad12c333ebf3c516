/*
 * Draws solid dividers between the items of a linear RecyclerView and reserves room for them.
 * getItemOffsets adds dividerSize on each item's trailing side: the bottom when vertical, the
 * right when horizontal. It can also add the same space before the first item. onDraw then paints
 * a rectangle of that size just past each attached child's trailing edge. Margins from setMargins
 * only shorten the divider across the list. A color whose alpha byte is zero leaves paint null, so
 * space is still reserved but nothing is painted.
 */
package com.galnono.android.ui.itemdecoration;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * Null when the color is fully transparent; both draw methods check this and return early.
     */
    private Paint paint;
    private int dividerSize = 1;
    private boolean includeEdge = false;
    int marginLeft = 0;
    int marginTop = 0;
    int marginRight = 0;
    int marginBottom = 0;
    /**
     * Either LinearLayout.VERTICAL or LinearLayout.HORIZONTAL; it selects both the offset side and
     * the draw method.
     */
    private int orientation;

    /**
     * Constructor
     *
     * @param orientation 当前RecyclerView的方向，水平or垂直
     * @param size        The size
     * @param color       分割线的颜色
     */
    public DividerItemDecoration(int orientation, int size, int color) {
        this.orientation = orientation;
        // Any other orientation value is rejected, so later code only has to tell these two apart.
        if (orientation != LinearLayout.VERTICAL && orientation != LinearLayout.HORIZONTAL) {
            throw new IllegalArgumentException("error IllegalArgumentException ");
        }
        this.dividerSize = size;
        // Alpha is the top byte of an ARGB int, so a zero there means nothing would be visible.
        if ((color & 0xff000000) == 0) {
            paint = null;
        } else {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(color);
            paint.setStyle(Paint.Style.FILL);
        }
    }

    private void drawHorizontal(Canvas canvas, RecyclerView parent) {
        if (paint == null)
            return;
        // The divider spans the parent's height inside its padding, shortened further by the top
        // and bottom margins.
        final int top = parent.getPaddingTop() + marginTop;
        final int bottom = parent.getMeasuredHeight() - parent.getPaddingBottom() - marginBottom;
        final int childSize = parent.getChildCount();
        for (int i = 0; i < childSize; i++) {
            //获取子view
            final View child = parent.getChildAt(i);
            //获取子view的布局参数
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) child
                    .getLayoutParams();
            //根据子view的位置以及分割线的宽度，给它画上矩形的分割线
            final int left = child.getRight() + layoutParams.rightMargin;
            // Example: a child whose right edge is 200 with no right margin and dividerSize 2
            // gives a rectangle from x=200 to x=202, inside the right offset that getItemOffsets
            // reserved.
            final int right = left + dividerSize;
            //画上矩形的分割线
            canvas.drawRect(left, top, right, bottom, paint);
        }
    }

    private void drawVertical(Canvas canvas, RecyclerView parent) {
        if (paint == null)
            return;

        final int left = parent.getPaddingLeft() + marginLeft;
        // The right edge is measured back from the parent's width, so marginRight insets the
        // divider from the right padding.
        final int right = parent.getMeasuredWidth() - parent.getPaddingRight() - marginRight;
        final int childSize = parent.getChildCount();
        for (int i = 0; i < childSize; i++) {
            //获取子view
            final View child = parent.getChildAt(i);
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) child
                    .getLayoutParams();
            //根据子view的位置以及分割线的宽度，给它画上矩形的分割线
            final int top = child.getBottom() + layoutParams.bottomMargin;
            final int bottom = top + dividerSize;
            //画上矩形的分割线
            canvas.drawRect(left, top, right, bottom, paint);
        }
    }

    /**
     * Margins change only where the divider is painted, not the offsets; returns this so calls can
     * be chained.
     */
    public DividerItemDecoration setMargins(int left, int top, int right, int bottom) {
        marginLeft = left;
        marginTop = top;
        marginRight = right;
        marginBottom = bottom;
        return this;
    }

    /**
     * Affects only getItemOffsets: it adds leading space before the first item and keeps trailing
     * space after the last.
     */
    public DividerItemDecoration setIncludeEdge(boolean include) {
        includeEdge = include;
        return this;
    }

    /**
     * 设置分割线的宽、高（矩形），以及上、下左、右的偏移量（例如上一个分割线的高、下一个分割线的高）
     *
     * @param outRect 上、下左、右的偏移量
     */
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayout.VERTICAL) {
            // This position is compared against the adapter's item count to find the first and
            // last items.
            int pos = parent.getChildAdapterPosition(view);
            int total = parent.getAdapter().getItemCount();

            int top = 0;
            int bottom = dividerSize;
            if (total > 0) {
                if (pos == 0 && includeEdge)
                    top = dividerSize;
                // Example: with 5 items and includeEdge false, position 4 gets bottom 0, so no gap
                // follows the last item; with includeEdge true it keeps its bottom gap and
                // position 0 also gets a top gap.
                if (pos == total - 1 && !includeEdge) {
                    //最后一个，不用绘制
                    bottom = 0;
                }
            }
            outRect.set(0, top, 0, bottom);
            //将下方撑开，用来绘制分割线
        } else {
            // Mirrors the vertical branch, with left and right in place of top and bottom.
            int pos = parent.getChildAdapterPosition(view);
            int total = parent.getAdapter().getItemCount();

            int left = 0;
            int right = dividerSize;
            if (total > 0) {
                if (pos == 0 && includeEdge)
                    left = dividerSize;
                if (pos == total - 1 && !includeEdge) {
                    //最后一个，不用绘制
                    right = 0;
                }
            }
            outRect.set(left, 0, right, 0);
            //将右面撑开，用来绘制分割线
        }
    }

    /**
     * ItemDecoration.onDraw runs before the item views are drawn, so the dividers lie beneath the
     * children.
     */
    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        //多条分割线
        if (orientation == LinearLayout.VERTICAL) {
            drawVertical(c, parent);
        } else {
            drawHorizontal(c, parent);
        }
    }
}

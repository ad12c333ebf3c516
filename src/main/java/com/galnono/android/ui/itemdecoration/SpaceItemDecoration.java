/*
 * Spaces out RecyclerView items using half of the configured spacing per side. In a multi-column
 * GridLayoutManager, an item spanning one column gets half spacing on all four sides, so
 * neighbours end up a full spacing apart. Other items, and every item under a non-grid layout
 * manager, get vertical half spacing only.
 */
package com.galnono.android.ui.itemdecoration;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class SpaceItemDecoration extends RecyclerView.ItemDecoration {

    private int spacing;
    private int halfSpacing;

    public SpaceItemDecoration(int spacing) {
        setSpacing(spacing);
    }

    public int getSpacing() {
        return spacing;
    }

    public void setSpacing(int spacing) {
        this.spacing = spacing;
        // Integer division rounds down: a spacing of 5 gives 2 per side, so neighbours end up 4
        // pixels apart.
        this.halfSpacing = spacing / 2;
    }


    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int spanCount = 1;
        int spanSize = 1;

        // 获取 RecyclerView 的 LayoutManager
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        // Without a grid, spanCount and spanSize stay 1 and the else branch applies.
        if (layoutManager instanceof GridLayoutManager) {
            GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
            spanCount = gridLayoutManager.getSpanCount();

            // 获取当前项的位置和跨度
            int position = parent.getChildLayoutPosition(view);
            GridLayoutManager.SpanSizeLookup spanSizeLookup = gridLayoutManager.getSpanSizeLookup();
            spanSize = spanSizeLookup.getSpanSize(position);
        }
        // Example: in a 3-column grid, a one-span item gets halfSpacing on every side, while an
        // item spanning all 3 columns gets only top and bottom space.
        if (spanCount > 1 && spanSize == 1) {
            outRect.set(halfSpacing, halfSpacing, halfSpacing, halfSpacing);
        } else {
            outRect.set(0, halfSpacing, 0, halfSpacing);
        }
    }
}

/*
 * Lays out the images of a multi-capture list in a two-column grid when the base widget calls
 * setupRecycler. It swaps in MulCapMediaItemAdapter as the adapter and adds 12dp of spacing
 * between cells.
 */
package com.galnono.android.galnono.ocr.OCRImage;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;

import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.galnono.gif.image.ImageListWidget;
import com.galnono.android.ui.itemdecoration.SpaceItemDecoration;

import app.util2.ViewDimens;

public class MulCapImageListWidget extends ImageListWidget {

    public MulCapImageListWidget(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void setupRecycler(boolean canScroll) {
        recyclerView = findViewById(R.id.image_list);
        // Vertical scrolling is allowed only when canScroll was passed as true and the grid itself
        // could scroll, so with canScroll false the grid never scrolls.
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 2) {
            @Override
            public boolean canScrollVertically() {
                return canScroll && super.canScrollVertically();
            }
        };

        recyclerView.setLayoutManager(layoutManager);

        adapter = new MulCapMediaItemAdapter(getContext(), recyclerView);
        recyclerView.setAdapter(adapter);

        int spacing = ViewDimens.dpToPx(12);
        spaceDecoration = new SpaceItemDecoration(spacing);
        recyclerView.addItemDecoration(spaceDecoration);
    }

}

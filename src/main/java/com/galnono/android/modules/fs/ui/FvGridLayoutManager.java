/*
 * A GridLayoutManager that also satisfies the OffsetScrollTarget interface. It adds no behavior of
 * its own and passes both constructors straight to GridLayoutManager.
 */
package com.galnono.android.modules.fs.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.GridLayoutManager;

import app.browser.OffsetScrollTarget;

public class FvGridLayoutManager extends GridLayoutManager implements OffsetScrollTarget {
    public FvGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public FvGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }
}

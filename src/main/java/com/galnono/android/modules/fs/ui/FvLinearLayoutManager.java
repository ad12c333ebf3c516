/*
 * A LinearLayoutManager that also satisfies the OffsetScrollTarget interface. It adds no behavior
 * of its own and passes both constructors straight to LinearLayoutManager.
 */
package com.galnono.android.modules.fs.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;

import app.browser.OffsetScrollTarget;

public class FvLinearLayoutManager extends LinearLayoutManager implements OffsetScrollTarget{
    public FvLinearLayoutManager(Context context) {
        super(context);
    }

    public FvLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}

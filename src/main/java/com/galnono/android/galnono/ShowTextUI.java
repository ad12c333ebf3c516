/*
 * Fills a FooInternalUI panel with a title and plain text, and wires the back button in its title
 * bar to dismiss it.
 */
package com.galnono.android.galnono;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.galnono.android.FooInternalUI;
import com.galnono.android.galnono.fvvideoplayer.R;

public class ShowTextUI extends FooInternalUI {
    public ShowTextUI(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The back listener is set on each call, so showText should be called after the layout is
     * inflated.
     */
    public void showText(String title, String text) {
        findViewById(R.id.title_bar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        ((TextView) findViewById(R.id.tv_title)).setText(title);
        ((TextView) findViewById(R.id.tv_text)).setText(text);
    }
}

/*
 * Shows a web page in a FooInternalUI panel, setting the title and a back button that dismisses
 * the panel.
 */
package com.galnono.android.galnono;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.galnono.android.FooInternalUI;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.widget.FVWebWidget;

public class ShowWebUI extends FooInternalUI {

    private FVWebWidget webWidget;

    public ShowWebUI(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The web widget is looked up and init() is called on each showWeb call before loading url.
     */
    public void showWeb(String title, String url) {
        findViewById(R.id.title_bar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        ((TextView) findViewById(R.id.tv_title)).setText(title);
        webWidget = (FVWebWidget) findViewById(R.id.web_widget);
        webWidget.init();
        webWidget.loadUrl(url);
    }
}

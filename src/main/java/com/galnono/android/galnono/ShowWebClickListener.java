/*
 * Link span that, on click, inflates a web page UI, loads the span's URL in it and shows it inside
 * the floating window that holds the clicked view. If the view belongs to no floating window, the
 * page is loaded but never shown. The inherited clickListener, when set, runs afterwards.
 */
package com.galnono.android.galnono;

import android.view.View;

import com.galnono.android.FooApp;
import com.galnono.android.galnono.fvvideoplayer.R;

import app.model.FloatWindow;
import app.model.FloatWindowManager;
import app.theme.ThemeLayoutInflater;
import util.ClickableLinkSpan;

public class ShowWebClickListener extends ClickableLinkSpan {

    public ShowWebClickListener(String url) {
        super(url);
    }

    @Override
    public void onClick(View v) {

        ShowWebUI webUI = (ShowWebUI) ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.foo_webui, null);
        webUI.showWeb(null, getURL());
        FloatWindow fw = FloatWindowManager.getWindowOf(v);
        if (fw != null)
            fw.showInternalUI(webUI);
        if(clickListener!=null)
            clickListener.onClick(v);
    }
}

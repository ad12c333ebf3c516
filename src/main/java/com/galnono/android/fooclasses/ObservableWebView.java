/*
 * A nested-scrolling web view that remembers whether destroy has run and drops password-save
 * calls. On each size change it records its size and a 20dp edge size.
 */
package com.galnono.android.fooclasses;

import android.content.Context;
import android.util.AttributeSet;

import com.galnono.android.fooclasses.nestedscroll.NestedScrollWebView;

import app.util2.LogUtil;
import app.util2.ViewDimens;

public class ObservableWebView extends NestedScrollWebView {
    int edgeSize;
    
    public interface ScrollChangedCallback {
    }

    public void setOnScrollChangedCallback(
            final ScrollChangedCallback callback) {
    }
    
    public ScrollChangedCallback getOnScrollChangedCallback() {
        return null;
    }
    
    public ObservableWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    /**
     * Set only after super.destroy returns, so isDestroyed stays false if destroy throws.
     */
    private boolean destroyed;

    /**
     * The empty override keeps the call from reaching WebView.
     */
    @Override
    public void savePassword(String host, String username, String password) {
        // ignore
    }

    @Override
    public void destroy() {
        super.destroy();
        destroyed = true;
        LogUtil.logError("ObservableWebView", "destroy");
    }

    int viewWidth, viewHeight;
    
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        viewWidth = w;
        viewHeight = h;
        // edgeSize is recomputed from dp on each size change, alongside the new width and height.
        edgeSize = ViewDimens.dpToPx(20);
    }
}

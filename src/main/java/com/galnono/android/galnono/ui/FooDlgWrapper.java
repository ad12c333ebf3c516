/*
 * Implements DialogHost by placing a given view inside a FooDlgContainer instead of opening a
 * separate window. The show methods add the view to the container with layout params, dismiss
 * removes it, and a shown flag tracks which state it is in. Cancelable, outside dismissal, the
 * dismiss listener and the click listener are only stored here and exposed through getters. Back
 * handling is passed to the delegate host. A progress layer can be laid over the whole container,
 * and setting a screen orientation throws.
 */
package com.galnono.android.galnono.ui;

import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ProgressBar;

import com.galnono.android.FooApp;

import app.model.DeviceInfo;
import app.model.DialogHost;
import app.util2.ViewDimens;

import callback.DismissListener2;

public class FooDlgWrapper implements DialogHost {
    private View view;
    private DialogHost delegate;
    private FooDlgContainer container;
    private boolean shown = false;

    public FooDlgWrapper(FooDlgContainer container, View view, DialogHost delegate) {
        this.view = view;
        this.delegate = delegate;
        this.container = container;
        // Field initializers such as internalClickListener run before this body, so the listener
        // installed here is not null; it forwards to whatever clickListener is set later.
        view.setOnClickListener(internalClickListener);
    }

    public boolean isCancelable() {
        return cancelable;
    }

    public DismissListener2 getDismissListener() {
        return dismissListener;
    }

    public View getView() {
        return view;
    }

    @Override
    public void dismiss() {
        // Removes the view through the container and clears shown; the dismiss listener is not
        // called here but in dismissInternal.
        container.removeDialog(this);
        shown = false;
    }

    public void dismissInternal() {
        // Notifies the dismiss listener and clears shown without removing the view from the
        // container.
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
        shown = false;
    }

    public boolean isOutsideDismissEnabled() {
        return outsideDismissEnabled;
    }

    @Override
    public void forceTransparentBg(boolean forceTransparent) {
        transparentBg = forceTransparent;
    }

    public void showInternal(LayoutParams lp, boolean isOverlay, boolean hasBackground) {
        // Without params, the view is centered with wrapped height and a width of the smaller of
        // the minimum screen size and the root width once the root has a width above 0; a root
        // 1200 wide with a minimum screen size of 1080 gives 1080, and a root width of 0 also
        // gives 1080.
        if (lp == null) {
            int w = container.getRootView().getWidth();
            int dw = w > 0 ? Math.min(DeviceInfo.getMinScreenSize(), w) : DeviceInfo.getMinScreenSize();
            lp = new LayoutParams(dw, LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER;
        }

        container.addDialog(this, lp);
        shown = true;
    }

    @Override
    public boolean handleBack() {
        return delegate.handleBack();
    }

    @Override
    public boolean isShown() {
        return shown;
    }

    @Override
    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    @Override
    public void setDismissListener(DismissListener2 l) {
        dismissListener = l;
    }

    @Override
    public void setEnableOutsideDismiss(boolean enable) {
        outsideDismissEnabled = enable;
    }

    @Override
    public void setForceScreenOrientation(int orientation) {
        // Orientation cannot be set and always throws.
        throw new RuntimeException("Unsupport in FooDlgWrapper! Orientation must be same as root view");
    }

    private FrameLayout progressLayer;
    private boolean progressCancelable;

    @Override
    public void showProgress(boolean isShow, boolean cancelable) {
        if (isShow) {
            // The layer is built once and reused; removing it before adding keeps it from being
            // added twice and places it on top, and making it clickable stops touches from
            // reaching the views beneath.
            if (progressLayer == null) {
                progressLayer = new FrameLayout(FooApp.context);
                ProgressBar pb = new ProgressBar(FooApp.context);
                FrameLayout.LayoutParams pbLp = new LayoutParams(ViewDimens.dpToPx(32), ViewDimens.dpToPx(32));
                pbLp.gravity = Gravity.CENTER;
                progressLayer.addView(pb, pbLp); 
            }
            progressCancelable = cancelable;
            container.removeView(progressLayer);
            container.addView(progressLayer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            progressLayer.setClickable(true);
        } else {
            if (progressLayer != null) {
                container.removeView(progressLayer);
            }
        }
    }

    /**
     * Defaults are cancelable, outside dismissal enabled and no listeners.
     */
    private boolean cancelable = true;
    public boolean transparentBg = false;
    private OnClickListener clickListener = null;
    private OnClickListener internalClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                clickListener.onClick(v);
            }
        }

    };
    private DismissListener2 dismissListener = null;
    private boolean outsideDismissEnabled = true;

    @Override
    public void setOnclickListener(OnClickListener l) {
        clickListener = l;
    }

    @Override
    public void show(LayoutParams lp) {
        // show() leads to show(null), then to show(null, false) and finally to showInternal with
        // hasBackground true, where the null params are replaced by defaults.
        show(lp, false);
    }

    @Override
    public void show(LayoutParams lp, boolean isOverlay) {
        showInternal(lp, isOverlay, true);
    }

    @Override
    public void show() {
        show(null);
    }
}

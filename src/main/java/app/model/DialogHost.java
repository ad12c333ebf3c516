/*
 * Contract for a dialog-like host that is shown with optional layout params or fullscreen,
 * dismissed, and configured for cancelling, outside taps, back handling, a progress indicator and
 * a dismiss listener.
 */
package app.model;

import android.view.View;
import android.widget.FrameLayout;

import callback.DismissListener2;

public interface DialogHost {
    void show(FrameLayout.LayoutParams lp);
    void show(FrameLayout.LayoutParams lp, boolean fullscreen);
    void show();
    void dismiss();
    void setOnclickListener(View.OnClickListener onclickListener);
    boolean isShown();
    void forceTransparentBg(boolean forceTransBg);
    void setForceScreenOrientation(int forceScreenOrientation);
    boolean handleBack();
    void showProgress(boolean show, boolean allowCancel);
    void setCancelable(boolean cancelable);
    void setEnableOutsideDismiss(boolean enable);
    void setDismissListener(DismissListener2 listener);
}

/*
 * Wraps a subclass-supplied content view in a dialog host and forwards the DialogHost calls to
 * that host. The constructor builds the content view through getDialogView and then picks the host
 * from the context type and the FooApp flags: one made by uiCreator, or a WindowDialog that may be
 * raised to an overlay window type. It then installs a dismiss wrapper and a touch listener on the
 * content view. The outsideDismiss flag is kept in step with the host by setEnableOutsideDismiss
 * and read by the touch listener. For a WindowDialog host, show attaches the content on every
 * call, adding a night mode wrapper outside activities.
 */
package com.galnono.android.dialog;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout.LayoutParams;

import callback.DismissListener2;

import app.model.DialogHost;
import app.model.TaskContext;
import app.model.ViewFactory;
import app.util2.AndroidUtils;

import com.galnono.android.FooApp;
import com.galnono.android.StoragePaths;
import com.galnono.android.theme.nightmode.NightModeHelper;
import com.galnono.android.theme.nightmode.NightModeView;

public abstract class BaseDialog implements DialogHost {
    protected Context mContext;
    /**
     * Optional; when it is null, either constructor branch falls back to a WindowDialog host.
     */
    public TaskContext uiCreator;
    /**
     * Host that does the actual showing; every branch of the constructor assigns it, and most
     * methods below forward to it.
     */
    protected DialogHost fvDialog = null;
    protected View dialogView = null;

    /**
     * Caller's listener, run by the wrapper installed on fvDialog after the keyboard is hidden;
     * keeping it here means replacing it never replaces that wrapper.
     */
    private DismissListener2 onDismissListener;
    /**
     * Mirrors the host's outside-dismiss setting for the touch listener, and is updated only
     * through setEnableOutsideDismiss.
     */
    private boolean outsideDismiss = true;

    public BaseDialog(Context context, TaskContext uiCreator) {
        mContext = context;
        this.uiCreator = uiCreator;
        if (uiCreator != null && FooApp.WebWidgetHelper != null && !FooApp.WebWidgetHelper.isVisible())
            FooApp.WebWidgetHelper.getColumnCount(true);

        // Runs inside BaseDialog's constructor, before any subclass field initializers, so an
        // override may rely only on fields set in this class, such as mContext and dialogView.
        dialogView = getDialogView();
        dialogView.setTag(StoragePaths.marker);

        // An activity gets its own window dialog unless one of these modes is combined with split mode
        if ((context instanceof Activity) && ((FooApp.lockEnabled || FooApp.floatingEnabled || FooApp.tabletEnabled) && FooApp.splitEnabled) || !(context instanceof Activity)) {
            if (uiCreator != null) {
                fvDialog = uiCreator.createDialog(mContext, dialogView, this);
            } else {
                WindowDialog windowDialog = new WindowDialog(context, this);
                if (FooApp.useSystemAlert || FooApp.useSystemOverlay) {
                    // In system alert or overlay mode the standalone window gets a window type
                    // that AndroidUtils derives from TYPE_SYSTEM_ERROR.
                    windowDialog.getWindow().setType(AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR));
                }
                fvDialog = windowDialog;
            }
        } else
            fvDialog = new WindowDialog(context, this);

        // The host's listener is this wrapper. It hides the soft keyboard for the content view's
        // window, then calls onDismissListener; any exception from the keyboard step, including a
        // missing service, is swallowed so the listener still runs.
        fvDialog.setDismissListener(new DismissListener2() {
            @Override
            public void onDismiss() {
                try {
                    InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(dialogView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                } catch (Exception ignored) {
                }
                if (onDismissListener != null) {
                    onDismissListener.onDismiss();
                }
            }
        });
        // Sets both the host and the outsideDismiss field, so the two start in agreement.
        setEnableOutsideDismiss(true);
        // A tap that starts and ends in the padding around the content dismisses the dialog
        dialogView.setOnTouchListener(new View.OnTouchListener() {
            boolean pressedOutside = false;

            // True when the point lies in the padding band: with width 400 and 20 padding on each
            // side, x of 10 or 390 is outside and x of 200 is inside.
            private boolean isOutside(View view, float x, float y) {
                return x < view.getPaddingLeft() || x > (view.getWidth() - view.getPaddingRight()) || y < view.getPaddingTop()
                        || y > (view.getHeight() - view.getPaddingBottom());
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (outsideDismiss) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // Only the press position is tested; the release that follows dismisses
                        // whenever the press landed in the padding.
                        pressedOutside = isOutside(v, event.getX(), event.getY());
                    } else if (event.getAction() == MotionEvent.ACTION_UP && pressedOutside) {
                        dismiss();
                    }
                    // While outside dismissal is on, every touch that reaches the content view is
                    // consumed; returning false otherwise lets it propagate normally.
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void dismiss() {
        fvDialog.dismiss();
    }

    @Override
    public boolean handleBack() {
        return false;
    }

    @Override
    public void forceTransparentBg(boolean b) {
        if (fvDialog != null) {
            fvDialog.forceTransparentBg(b);
        }
    }

    public abstract View getDialogView();

    public ViewFactory getMenuCreator() {
        // A non-WindowDialog host only comes from uiCreator.createDialog, so in that case the
        // creator that built it is returned.
        if (fvDialog instanceof WindowDialog)
            return ((WindowDialog) fvDialog).getMenuHolder();
        return uiCreator;
    }

    @Override
    public boolean isShown() {
        return fvDialog.isShown();
    }

    protected void requestFocus() {
        dialogView.requestFocus();
    }

    @Override
    public void setCancelable(boolean b) {
        // Turning cancel off also turns off outside dismissal; turning cancel on leaves outside
        // dismissal as it was.
        fvDialog.setCancelable(b);
        if (!b)
            setEnableOutsideDismiss(false);
    }

    @Override
    public void setDismissListener(DismissListener2 listener) {
        onDismissListener = listener;
    }

    @Override
    public void setEnableOutsideDismiss(boolean b) {
        fvDialog.setEnableOutsideDismiss(b);
        outsideDismiss = b;
    }

    @Override
    public void setForceScreenOrientation(int orientation) {
        fvDialog.setForceScreenOrientation(orientation);
    }

    @Override
    public void setOnclickListener(View.OnClickListener listener) {
        fvDialog.setOnclickListener(listener);
    }

    @Override
    public void show() {
        show(null);
    }

    @Override
    public void showProgress(boolean show, boolean canCancel) {
        if (fvDialog == null)
            return;
        fvDialog.showProgress(show, canCancel);
    }

    @Override
    public void show(LayoutParams lp) {
        show(lp, false);
    }

    @Override
    public void show(LayoutParams lp, boolean ignoreLockScreenStyle) {
        show(lp, ignoreLockScreenStyle, true);
    }

    /**
     * The shorter overloads arrive here with lp null, ignoreLockScreenStyle false and request true
     * unless they pass their own values.
     */
    public void show(LayoutParams lp, boolean ignoreLockScreenStyle, boolean request) {

        // A WindowDialog host gets its content set on every show; another host received dialogView
        // at creation and is passed the lock screen flag instead.
        if (fvDialog instanceof WindowDialog) {
            if (mContext instanceof Activity) {
                ((WindowDialog) fvDialog).setContentView(dialogView);
            } else {
                // Outside an activity the content is wrapped to apply the night mode color
                NightModeHelper nightModeHelper = new NightModeHelper();
                nightModeHelper.updateNightMode(false, false);
                int color = nightModeHelper.getOrder();
                // A color of 0 means no wrapping; any other value is drawn by a NightModeView
                // placed around the content.
                if (color != 0) {
                    NightModeView nightModeView = new NightModeView(mContext) {
                        @Override
                        protected boolean isDirectColorMode() {
                            return false;
                        }

                        @Override
                        protected int getCurrentNightModeColor() {
                            return color;
                        }
                    };
                    nightModeView.addView(dialogView);
                    ((WindowDialog) fvDialog).setContentView(nightModeView);
                } else {
                    ((WindowDialog) fvDialog).setContentView(dialogView);
                }
            }
            // A failed show is logged and swallowed, and focus is still requested below.
            try {
                fvDialog.show(lp);
            } catch (Exception e) {
                Log.e("EEE", "show dialog exception", e);
            }
        } else
            fvDialog.show(lp, ignoreLockScreenStyle);
        if (request)
            requestFocus();
    }
}

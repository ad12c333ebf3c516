/*
 * Adapts a platform Dialog to the DialogHost interface so code written against that interface can
 * run in its own window. Every show overload ends in showWithParams, which applies any forced
 * orientation and sizes the window before showing it. Back presses are handled in order: a visible
 * menu overlay from getMenuHolder is hidden first, then the host given to the constructor may
 * consume the press, and only then does the dialog's default back handling run.
 */
package com.galnono.android.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.galnono.android.FooApp;
import com.galnono.android.plugin.MainInterface;

import callback.DismissListener2;
import app.model.DeviceInfo;
import app.model.DialogHost;
import app.model.ListPopup;
import app.model.ViewFactory;
import app.theme.ThemeLayoutInflater;
import com.galnono.android.galnono.fvvideoplayer.R;

public class WindowDialog extends Dialog implements DialogHost {
    private DialogHost dialogHost;

    public WindowDialog(Context context, DialogHost backHandler) {
        super(context, R.style.dialog_activity);
        // Must be non-null whenever a back press gets past the menu check.
        dialogHost = backHandler;
    }

    @Override
    public void show(FrameLayout.LayoutParams lp) {
        show(lp, false);
    }

    @Override
    public void setCancelable(boolean cancelable) {
        super.setCancelable(cancelable);
    }

    @Override
    public void setDismissListener(final DismissListener2 dismissListener) {
        super.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (dismissListener != null)
                    dismissListener.onDismiss();
            }
        });
    }

    @Override
    public void setEnableOutsideDismiss(boolean enable) {
        super.setCanceledOnTouchOutside(enable);
    }

    public void showWithParams(FrameLayout.LayoutParams lp, boolean transparentBg, boolean dim) {
        // The window's attribute object is changed directly before showing.
        WindowManager.LayoutParams wl = getWindow().getAttributes();
        if (forcedOrientation != -1)
            wl.screenOrientation = forcedOrientation;
        // Width is always the smaller screen dimension; height comes from lp only when one is
        // given.
        wl.width = DeviceInfo.getMinScreenSize();
        if (lp != null)
            wl.height = lp.height;
        try {
            // Failures while showing are printed and swallowed, so callers get no exception.
            super.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean handleBack() {
        // Never consumes a back press.
        return false;
    }

    @Override
    public void show(FrameLayout.LayoutParams lp, boolean transparentBg) {
        showWithParams(lp, transparentBg, true);
    }

    @Override
    public boolean isShown() {
        return super.isShowing();
    }

    @Override
    public void showProgress(boolean show, boolean cancelable) {
        // Progress display is not supported and throws for any arguments.
        throw new RuntimeException("not support yet");
    }

    /**
     * -1 means no forced orientation; any other value is copied into the window attributes at show
     * time.
     */
    int forcedOrientation = -1;

    @Override
    public void setForceScreenOrientation(int orientation) {
        forcedOrientation = orientation;
    }

    /**
     * Created once by getMenuHolder and then reused; menuContainer stays null until then, and
     * onBackPressed checks for that.
     */
    ViewFactory menuHolder;
    View menuContainer;

    /**
     * Built lazily on first call. The menu container is inflated once, added hidden over the whole
     * window, and the same factory is returned afterwards. create returns null while
     * FooApp.WebWidgetHelper is null.
     */
    public ViewFactory getMenuHolder() {
        if (menuHolder == null) {
            Window window = getWindow();
            menuContainer = ThemeLayoutInflater.from(getContext()).inflate(R.layout.block_menu_container, null);
            menuContainer.setVisibility(View.GONE);
            window.addContentView(menuContainer, new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));

            menuHolder = new ViewFactory() {
                @Override
                public ListPopup create(Context context) {
                    MainInterface mi = FooApp.WebWidgetHelper;
                    if (mi != null)
                        return mi.getPopupMenu(menuContainer);
                    return null;
                }
            };
        }
        return menuHolder;
    }

    @Override
    public void onBackPressed() {
        //检查menu是否可见
        if (menuContainer != null && menuContainer.isShown()) {
            // Hides the overlay with INVISIBLE and consumes the press, so the dialog stays open.
            menuContainer.setVisibility(View.INVISIBLE);
        } else if (dialogHost.handleBack()) {
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void setOnclickListener(final View.OnClickListener clickListener) {
        // Clicks are bridged from cancel events, and the listener is called with a null view; a
        // plain dismiss does not call it.
        super.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (clickListener != null)
                    clickListener.onClick(null);
            }
        });
    }

    @Override
    public void show() {
        // Same as show(null): width from the screen, default height.
        show(null);
    }

    @Override
    public void forceTransparentBg(boolean trans) {

    }
}

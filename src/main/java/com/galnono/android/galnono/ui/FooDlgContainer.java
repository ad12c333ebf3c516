/*
 * Hosts a stack of dialog wrappers as children of a FrameLayout, with the newest at index 0 of
 * dialogs. addDialog shows the container when its first dialog arrives. Removing the last child
 * hides the container again, with a matching window-style change on the creator's dialog
 * container. The back key, a click outside the top dialog and touch interception all act on that
 * top entry. Depending on whether a main UI or the app-wide uiCreator is set, addDialog wraps the
 * dialog's dismiss listener so the host can switch back to icon mode or close once the stack
 * empties.
 */
package com.galnono.android.galnono.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.galnono.FVMainUIService;
import com.galnono.android.galnono.GalnoNoMainUI;
import com.galnono.android.galnono.fvvideoplayer.R;

import java.util.LinkedList;

import app.model.DeviceInfo;
import app.model.TaskContext;
import app.util2.AndroidUtils;
import app.util2.LogUtil;
import app.util2.ResourceUtil;
import app.util2.TypedMap;

public class FooDlgContainer extends FrameLayout {

  /**
   * Base for dismiss listeners that add behaviour around a dialog's own listener. Subclasses do
   * their work first, then super.onDismiss forwards to the wrapped listener when it is not null.
   * As an inner class it needs an enclosing container instance.
   */
  abstract  class WrappedDismissListener implements callback.DismissListener2 {

      callback.DismissListener2 listener;

      public WrappedDismissListener(callback.DismissListener2 l) {
          listener = l;
      }

      @Override
      public void onDismiss() {
          if (listener != null) {
              listener.onDismiss();
          }
      }
  }

    private TaskContext uiCreator;
    /**
     * Open dialogs, newest first; addDialog always inserts at index 0.
     */
    private LinkedList<FooDlgWrapper> dialogs = new LinkedList<>();
    private GalnoNoMainUI mainUI = null;
    private Context context;

    public FooDlgContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initClickListener();
    }

    static LinkedList<FooDlgWrapper> getDialogs(FooDlgContainer container) {
        return container.dialogs;
    }

    static TaskContext getUiCreator(FooDlgContainer container) {
        return container.uiCreator;
    }

    /**
     * Returns true whenever any dialog is open, so the key counts as handled even if the top
     * dialog stays. From the navigation bar the top dialog is always removed. Otherwise it must be
     * cancelable and its own handleBack must return false; handleBack is asked only when the
     * dialog is cancelable.
     */
    private boolean handleBackKey(boolean fromNavBar) {
        if (dialogs.isEmpty()) {
            return false;
        }

        FooDlgWrapper dlg = dialogs.get(0);
        if (fromNavBar || dlg.isCancelable() && !dlg.handleBack()) {
            removeDialog(dlg);
        }

        return true;
    }

    /**
     * Outside-click path: removes the top dialog only when it allows both outside dismissal and
     * cancel.
     */
    private void removeTopIfDone() {
        if (!dialogs.isEmpty()) {
            FooDlgWrapper dlg = dialogs.get(0);
            if (dlg.isOutsideDismissEnabled() && dlg.isCancelable()) {
                removeDialog(dlg);
            }
        }
    }


    private void initClickListener() {
        // Clicks on the container itself arrive here. onInterceptTouchEvent routes a press outside
        // the top dialog to the container, so such a press can dismiss that dialog.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                removeTopIfDone();
            }
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // While the container is hidden, keys are left unhandled so they reach other views.
        if (View.GONE == this.getVisibility()) {
            return false;
        }

        // 4 is the back key
        if (KeyEvent.KEYCODE_BACK == event.getKeyCode()) {
            // Acting only on key down makes one press remove one dialog; the matching key up is
            // swallowed as well.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                handleBackKey(false);
            }
            return true;
        } else {
            // Other keys go to the children but are always reported as handled.
            super.dispatchKeyEvent(event);
            return true;
        }
    }

    public boolean handleBack(boolean fromNavBar) {
        return handleBackKey(fromNavBar);
    }

    /**
     * Runs later on the main handler. Each width becomes min(DeviceInfo.getMinScreenSize(), root
     * width), e.g. 720 and 1080 give 720. Before the root is measured (width 0) the first value is
     * used on its own. Layout params are set only on a change, to avoid extra relayouts.
     */
    public void updateDialogWidths() {
        FooApp.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < dialogs.size(); i++) {
                    View view = dialogs.get(i).getView();
                    FrameLayout.LayoutParams frameLayoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
                    // Skips views whose layout params are not set yet.
                    if (frameLayoutParams == null) {
                        continue;
                    }
                    
                    int containerW = FooDlgContainer.this.getRootView().getWidth();
                    int dw = containerW > 0 ? Math.min(DeviceInfo.getMinScreenSize(), containerW) : DeviceInfo.getMinScreenSize();
                    if (frameLayoutParams.width != dw) {
                        frameLayoutParams.width = dw;
                        view.setLayoutParams(frameLayoutParams);
                    }
                }
            }
        });
    }

    /**
     * Dialogs are matched by reference, and only the first match is removed. With a non-empty
     * list, dismissInternal runs even when dlg is not in it; with an empty list, only the view is
     * detached.
     */
    public void removeDialog(FooDlgWrapper dlg) {
        if (dlg == null) {
            return;
        }
        if (!dialogs.isEmpty()) {
            for (int i = 0; i < dialogs.size(); i++) {
                if (dialogs.get(i) == dlg) {
                    dialogs.remove(i);
                    break;
                }
            }
            dlg.dismissInternal();
            // A failing removeView is logged so the rest of the cleanup still runs.
            try {
                super.removeView(dlg.getView());
            } catch (Exception e) {
                LogUtil.logErrorThrowable(FooDlgContainer.class.getName(), "removeDialog -> removeView1 " + e.getMessage(), e);
            }
            // When the last child is gone, the container hides itself and resets the dialog
            // container's window style, undoing the style applied when a dialog first showed.
            // uiCreator must be set by then, as it is read without a null check.
            if (getChildCount() == 0) {
                setVisibility(GONE);
                if (uiCreator.getDlgContainer() != null) {
                    uiCreator.getDlgContainer().applyWindowStyle(false, true, false, 1f);
                }
            }
        } else {
            try {
                super.removeView(dlg.getView());
            } catch (Exception e) {
                LogUtil.logErrorThrowable(FooDlgContainer.class.getName(), "removeDialog -> removeView2 " + e.getMessage(), e);
            }
        }

        if (FooApp.WebWidgetHelper != null) {
            FooApp.WebWidgetHelper.closeDrawer();
        }
    }

    /**
     * Shows dlg through one of three paths. If mainUI is set, the listener is wrapped in
     * MainUiDismissListener and the display runnable runs now if the main UI is visible, or is
     * handed to switchToMain otherwise. If uiCreator is the app-wide one, its dialog container is
     * shown and the listener wrapped in UiCreatorDismissListener. Otherwise the runnable runs with
     * the listener unchanged.
     */
    public void addDialog(final FooDlgWrapper dlg, final FrameLayout.LayoutParams params) {
        boolean enableBlur = AppSettings2.getInstance().getBoolean("blur_enable", false);
        final boolean fEnableBlur = enableBlur;
        Runnable r = new Runnable() {
            @Override
            public void run() {
                View view = dlg.getView();
                // Taking dlg out of the list and its view out of any parent first lets a shown
                // dialog move to the top instead of being listed twice.
                dialogs.remove(dlg);
                AndroidUtils.removeFromParent(view);
                FooDlgContainer.this.addView(view, params);
                dialogs.addFirst(dlg);
                Animation animation = new AlphaAnimation(0, 1);
                animation.setDuration(250);
                // When the container appears, it takes focus for key events. Unless the dialog has
                // a transparent background, the container fades in itself, and that fade is not
                // repeated on the dialog view.
                if (FooDlgContainer.this.getVisibility() == GONE) {
                    FooDlgContainer.this.setVisibility(VISIBLE);
                    if (fEnableBlur && uiCreator.getDlgContainer() != null) {
                        uiCreator.getDlgContainer().applyWindowStyle(true, true, false, 1f);
                    }
                    FooDlgContainer.this.requestFocus();
                    if (!dlg.transparentBg) {
                        FooDlgContainer.this.startAnimation(animation);
                        animation = null;
                    }
                }

                if (FooApp.WebWidgetHelper != null) {
                    FooApp.WebWidgetHelper.closeDrawer();
                }

                AnimationSet animationSet = new AnimationSet(false);
                if (animation != null) {
                    animationSet.addAnimation(animation);
                }
                // Each dialog grows from 85% to full size about its centre over 250 ms. The fade
                // is added only when the container did not already take it.
                Animation scaleAnimation = new ScaleAnimation(0.85f, 1.0f, 0.85f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                scaleAnimation.setDuration(250);

                scaleAnimation.setInterpolator(new DecelerateInterpolator(1f));
                animationSet.addAnimation(scaleAnimation);
                view.startAnimation(animationSet);
            }
        };

        // The background is dimmed only when the main UI is visible, the helper is locked, the
        // dialog is opaque, mainUI is set and blur is off; every other case is transparent.
        if (FooApp.mainUiVisible && FooApp.WebWidgetHelper != null && FooApp.WebWidgetHelper.isLocked()) {
            if (!dlg.transparentBg && mainUI != null && !enableBlur) {
                setBackgroundColor(ResourceUtil.getColor2(R.color.black_80));
            } else {
                setBackgroundColor(Color.TRANSPARENT);
            }
        } else {
            setBackgroundColor(Color.TRANSPARENT);
        }

        if (mainUI != null) {
            final TypedMap extra = new TypedMap();
            // Action code 4 and the display runnable travel to switchToMain inside extra.
            extra.putValue("action", 4);
            extra.putValue("actionRunnable", r);


            final callback.DismissListener2 oldListener = dlg.getDismissListener();

            if (FooApp.WebWidgetHelper != null) {
                FooApp.WebWidgetHelper.hasSelection();
            }

            // unwrap a listener set by an earlier call so wrappers do not nest
            final callback.DismissListener2 oldListener2;
            if (oldListener instanceof WrappedDismissListener){
                oldListener2 = ((WrappedDismissListener)oldListener).listener;
            }else{
                oldListener2 = oldListener;
            }

            dlg.setDismissListener(new MainUiDismissListener(this, oldListener2));

            if (FooApp.mainUiVisible) {
                r.run();
            } else {
                FVMainUIService.getInstance().switchToMain(false, true, extra);
            }
        } else if (uiCreator == FooApp.uiCreator) {
            if (!uiCreator.getDlgContainer().isShown()) {
                uiCreator.getDlgContainer().show();
            }
            final callback.DismissListener2 oldListener = dlg.getDismissListener();

            // This path wraps whatever listener is set, without unwrapping an earlier wrapper.
            dlg.setDismissListener(new UiCreatorDismissListener(this, oldListener));

            r.run();
        } else {
            r.run();
        }

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Only a first-pointer press outside the top dialog is intercepted, so the container takes
        // it as its own touch; presses inside go to the dialog as usual.
        if (ev.getActionIndex() == 0) {
            if (ev.getAction() == MotionEvent.ACTION_DOWN && !dialogs.isEmpty()) {
                FooDlgWrapper dlg = dialogs.get(0);
                if (dlg != null) {
                    int touchX = (int)ev.getRawX();
                    int touchY = (int)ev.getRawY();
                    if (!AndroidUtils.isPointInView(touchX, touchY, dlg.getView())) {
                        return true;
                    }
                }
            }
        }

        return super.onInterceptTouchEvent(ev);
    }

    public void setMainUI(GalnoNoMainUI ui) {
        mainUI = ui;
    }

    public void setUiCreator(TaskContext ui) {
        uiCreator = ui;
    }
}

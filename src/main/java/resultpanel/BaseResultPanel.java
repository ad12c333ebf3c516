/*
 * Base class for result panels shown in a floating window. The constructor creates the window and
 * asks the subclass for its content view, action bar and container. show() picks one of two
 * layouts from the pin state. A pinned panel is a centered, draggable board with an action bar
 * holding confirm and expand or collapse buttons. An unpinned panel fills the window, uses a
 * dialog background, and calls handleBack on a touch outside the container.
 */
package resultpanel;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import callback.DismissListener2;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.actionmode.FVActionMode;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.galnono.ui.FooFloatWndUI;
import com.galnono.android.widget.FVBaseActionBarWidget;

import app.model.DeviceInfo;
import app.model.TaskContext;
import app.model.WindowContent;
import app.util2.AndroidUtils;
import app.util2.LogUtil;
import app.util2.ResourceUtil;

public abstract class BaseResultPanel implements WindowContent {
    protected FooFloatWndUI floatWnd;
    protected TaskContext uiCreator = null;
    protected Context context;
    /**
     * When this is false, updatePinState leaves pinned as it is, which is false unless a subclass
     * sets it.
     */
    protected boolean pinEnabled = true;
    protected LinearLayout containerView;
    protected FrameLayout contentView = null;
    protected FVBaseActionBarWidget actionBar;
    protected boolean pinned = false;
    /**
     * When pinning is enabled, this overrides the stored setting and always pins.
     */
    private boolean forcePinned = false;
    private boolean hideTitle = false;
    private TextView toggleView;
    DismissListener2 dismissListener = null;

    public void setHideTitle(boolean hideTitle) {
        this.hideTitle = hideTitle;
    }

    protected abstract boolean isExpanded();

    protected abstract View[] createViews();

    protected void setPinEnabled(boolean pinEnabled) {
        this.pinEnabled = pinEnabled;
    }

    /**
     * createViews runs before subclass field initializers, so it must not depend on them. It must
     * return the content FrameLayout, the FVBaseActionBarWidget and the container LinearLayout at
     * indexes 0, 1 and 2, or the casts fail.
     */
    public BaseResultPanel(Context context) {
        this.context = context;
        this.floatWnd = (FooFloatWndUI) FooApp.floatWindowManager.createWindow(context);
        uiCreator = floatWnd.getUICreator();
        View[] vs = createViews();
        contentView = (FrameLayout) vs[0];
        actionBar = (FVBaseActionBarWidget) vs[1];
        actionBar.hideMark();
        containerView = (LinearLayout) vs[2];
    }

    public void setForcePinned(boolean forcePinned) {
        this.forcePinned = forcePinned;
    }

    public void onConfirm(boolean replace) {

    }

    public boolean isShown() {
        return floatWnd != null && floatWnd.isShown();
    }

    @Override
    public View getView() {
        return contentView;
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onConfigurationChanged2(Configuration newConfig, boolean fullscreen) {
        // After a 500 ms delay, the panel re-checks the pin and fullscreen state and calls show()
        // again if both conditions still hold. This re-centers the panel with the new screen size.
        if (pinned && !floatWnd.isFullScreen()) {
            FooApp.mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (pinned && !floatWnd.isFullScreen()) {
                        show();
                    }
                }
            }, 500);
        }
    }

    /**
     * toggleView is assigned only in the pinned branch of show, so this method must not run before
     * a pinned show.
     */
    protected void updateExpandState(boolean expand) {
        if (expand) {
            actionBar.findViewById(R.id.v_line).setVisibility(View.VISIBLE);
            toggleView.setText(R.string.action_collapse);
        } else {
            actionBar.findViewById(R.id.v_line).setVisibility(View.INVISIBLE);
            toggleView.setText(R.string.action_expand);
        }
    }

    public void setDismissListener(DismissListener2 listener) {
        this.dismissListener = listener;
    }

    public void setActionModeListener(FVActionMode.ActionListener listener) {
        this.floatWnd.setFVActionModeListener(listener);
    }

    protected void show() {
        if (floatWnd.isShown()) {
            floatWnd.setLocked(true);
        }

        // The wrapper reads dismissListener when the dismiss happens, so calling
        // setDismissListener after show still takes effect.
        floatWnd.setOnDismissListener(new DismissListener2() {
            @Override
            public void onDismiss() {
                if (dismissListener != null) {
                    dismissListener.onDismiss();
                }
            }
        });

        // This must run before the branch below, because it decides which of the two layouts is
        // used.
        updatePinState();

        // In both layouts the panel width is the smaller screen dimension.
        int width = DeviceInfo.getMinScreenSize();
        if (pinned) {
            contentView.setOnTouchListener(null);
            containerView.setBackground(null);
            containerView.setPadding(0, 0, 0, 0);
            floatWnd.setContentContainerBg(ResourceUtil.getDrawable(R.drawable.board_bg));
            actionBar.setVisibility(hideTitle ? View.GONE : View.VISIBLE);
            actionBar.setEnableTitleDragMove(true);

            Point point = FooApp.WebWidgetHelper.getScreenSize(true);

            // A height spec of 0 equals MeasureSpec UNSPECIFIED, so the content is measured at the
            // exact width with unbounded height to get its natural height for centering.
            contentView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    0);
            LogUtil.logError("BaseResultPanel", "measure width ：" + contentView.getMeasuredWidth()
                    + ", height " + contentView.getMeasuredHeight());
            floatWnd.setContentView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            floatWnd.getWndParams().width = width;
            // For example, on a 1080x1920 screen with width 1080 and a measured height of 800, x
            // is 0 and y is (1920 - 800) / 2 = 560.
            floatWnd.getWndParams().x = (point.x - width) / 2;
            floatWnd.getWndParams().y = (point.y - contentView.getMeasuredHeight()) / 2;
            floatWnd.getWndParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            LogUtil.logError("BaseResultPanel", "measure x ：" + floatWnd.getWndParams().x + ", y "
                    + floatWnd.getWndParams().y);
            floatWnd.getWndParams().windowAnimations = 0;
            floatWnd.getWndParams().layoutAnimationParameters = null;
            floatWnd.showWindow(View.GONE);
            // The click handlers are set again on every pinned show. toggleView is also captured
            // here for updateExpandState.
            actionBar.findViewById(R.id.tv_confirm).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onConfirm(true);
                }
            });
            toggleView = actionBar.findViewById(R.id.tv_cancel);
            toggleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The new state is the opposite of what the subclass reports from isExpanded.
                    if (isExpanded()) {
                        updateExpandState(false);
                    } else {
                        updateExpandState(true);
                    }

                }
            });
            // Returning here skips the unpinned setup below, which would otherwise replace the
            // touch listener and hide the action bar.
            return;
        }

        // Touching outside the container closes the panel
        contentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Only ACTION_DOWN is checked, and false is returned so the event still reaches
                // the child views.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    if (!AndroidUtils.isPointInView((int) motionEvent.getRawX(),
                            (int) motionEvent.getRawY(), containerView)) {
                        handleBack();
                    }
                }
                return false;
            }
        });
        containerView.getLayoutParams().width = width;
        containerView.setBackground(ResourceUtil.getDrawable(R.drawable.dialog_bg));

        floatWnd.setContentContainerBg(null);
        actionBar.setVisibility(View.GONE);
        // Here the content fills the whole window, which is what lets touches outside the
        // container be caught.
        floatWnd.setContentView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        floatWnd.attachToWindow();
        floatWnd.showWindow(View.VISIBLE);
    }

    /**
     * The order of checks is: pinEnabled first, then forcePinned, then the stored
     * select_ret_window_pinned setting, which falls back to the app default.
     */
    protected void updatePinState() {
        if (pinEnabled) {
            if (forcePinned) {
                pinned = true;
                return;
            }
            boolean defaultValue = FooApp.defaultPinned;
            pinned = AppSettings2.getInstance().getBoolean("select_ret_window_pinned", defaultValue);
        }
    }

    @Override
    public abstract boolean handleBack();
}

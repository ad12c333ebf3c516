/*
 * Shows a system app widget inside a floating window with a draggable title bar. The constructor
 * inflates the layout, configures the title bar with its add slot restyled as a minimise button,
 * and registers with WidgetWatcher. loadWidget then creates the host view and keeps its size in
 * step with the container. onDestroy undoes the registration and releases the bound widget.
 * Touch-downs in the container mark the widget as watched, and when WidgetWatcher reports a
 * package start the window's auto-dismiss is turned off.
 */
package homewidget;

import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import callback.PluginView;

import com.galnono.android.FooApp;
import com.galnono.android.fooclasses.DispatchTouchListenableFrameLayout;
import com.galnono.android.fooclasses.MenuImageView;
import com.galnono.android.widget.FVActionBarWidget;

import app.talretro.ActionBarPresenter;
import app.talretro.StringIds;
import app.model.FloatWindow;
import app.model.FloatWindowManager;
import app.theme.ThemeLayoutInflater;
import app.util2.LogUtil;
import app.util2.ResourceUtil;
import app.util2.ToastUtils;
import app.view.PageView;
import app.widget.SysWidgetManager;
import app.widget.WidgetSizeRatio;
import app.widget.WidgetWatcher;
import com.galnono.android.galnono.fvvideoplayer.R;

public class SystemWidgetWnd implements WidgetWatcher.PackageStartListener{
    private DispatchTouchListenableFrameLayout widgetContainer;
    private FVActionBarWidget titleBar;
    private TextView titleText;
    private View rootView;
    private ActionBarPresenter widgetHost;

    private WidgetSizeRatio widgetHolder;

    private int widgetId;
    private SysWidgetPlugin parentView;

    public SystemWidgetWnd(int widgetId, SysWidgetPlugin parentView) {
        this.widgetId = widgetId;
        this.parentView = parentView;
        widgetHolder = new WidgetSizeRatio(widgetId);
        // Inflated with no parent; getRootView hands it to whatever places the window.
        rootView = ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.foo_system_widget, null);

        titleBar = rootView.findViewById(R.id.titlebar);
        titleBar.setEnableTitleDragMove(true);
        titleBar.setMenuBtnVisibility(false);
        // The add slot is reused: it is made visible and given the minimise image and text.
        MenuImageView miv = titleBar.findViewById(R.id.title_bar_add);
        miv.setVisibility(View.VISIBLE);
        miv.setImageResource(R.drawable.toolbar_window_minimize);
        miv.setDrawText(ResourceUtil.getString(StringIds.minimum));

        titleBar.setTitleBarCallback(new PluginView.TitleBarCallback() {
            @Override
            public void onAccessClick() {
                // A pinned window is closed through WebWidgetHelper; an unpinned one is dismissed
                // directly.
                if (FloatWindowManager.getWindowOf(titleBar).isPinned())
                    FooApp.WebWidgetHelper.closePinnedWindow();
                else
                    FloatWindowManager.getWindowOf(titleBar).dismiss();
            }

            @Override
            public void onMenuClick(View menuView) {
                FooApp.WebWidgetHelper.showMenu(menuView);
            }

            @Override
            public void onAddClick() {
                // This is the restyled add slot from above, and it clears WebWidgetHelper's cache.
                FooApp.WebWidgetHelper.clearCache();
            }

            @Override
            public void onWindowSizeClick() {
                // Resizing is ignored while the window is pinned.
                if (FloatWindowManager.getWindowOf(titleBar).isPinned())
                    return;

                FloatWindowManager.getWindowOf(titleBar).updateLayout();
            }
        });

        titleBar.setSearchVisible(false, true);

        titleText = rootView.findViewById(R.id.tv_title);

        widgetContainer = rootView.findViewById(R.id.widget_container);
        widgetContainer.setOnDispatchTouchEventListener(new DispatchTouchListenableFrameLayout.OnDispatchTouchEventListener() {
            @Override
            public void dispatchTouchEvent(MotionEvent event) {
                // Only ACTION_DOWN counts, so each gesture marks the widget once.
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    WidgetWatcher.getInstance().watchWidget(widgetId);
            }
        });

        // The registration lasts until onDestroy removes it; until then the watcher keeps a
        // reference to this window.
        WidgetWatcher.getInstance().addListener(this);
    }

    @Override
    public void onPackageStart(String packageName) {
        // The window is looked up from the title bar on each callback, so a window that is missing
        // or not shown is left alone.
        FloatWindow wnd = FloatWindowManager.getWindowOf(titleBar);
        if (wnd != null && wnd.isShown()) {
            wnd.setAutoDismiss(false);
        }
    }

    public PageView getHost() {
        // Created on first use and reused afterwards.
        if (widgetHost == null)
            widgetHost = new SystemWidgetActionBar(FooApp.context, titleBar);
        return widgetHost;
    }

    public View getRootView() {
        return rootView;
    }

    public class SystemWidgetActionBar extends ActionBarPresenter {
        public SystemWidgetActionBar(Context c, FVActionBarWidget actionBar) {
            super(c, actionBar);
        }

        @Override
        public void setActions(int bitMask, View.OnClickListener clickListener, View.OnClickListener imageViewListener, View.OnLongClickListener longListener) {
            super.setActions(bitMask, clickListener, imageViewListener, longListener);
            // The add slot is visible only when the mask is exactly 2; for example, a mask of 3 or
            // 0 hides it.
            titleBar.setAddBtnVisible(bitMask == 2);
        }
    }

    public void onDestroy() {
        LogUtil.logError("FVSystemWidgetWnd", "onDestroy");
        // Must run when the window closes: it stops package-start callbacks and releases the
        // widget id from SysWidgetManager.
        WidgetWatcher.getInstance().removeListener(this);
        SysWidgetManager.getInstance().removeBoundWidget(widgetId);
    }

    public void loadWidget() {
        // Meant to be called once after construction, because each call creates another host view
        // and adds another layout listener.
        AppWidgetHostView hostView = SysWidgetManager.getInstance().createHostView(widgetId);

        AppWidgetProviderInfo appWidgetProviderInfo = SysWidgetManager.getInstance().getWidgetInfo(widgetId);
        // Without provider info, a failure toast is shown and nothing is added to the container.
        if (appWidgetProviderInfo == null) {
            ToastUtils.show(StringIds.task_fail, Toast.LENGTH_LONG);
            return;
        }

        final int hostWidth = appWidgetProviderInfo.minWidth + 100;
        final int hostHeight = appWidgetProviderInfo.minHeight + 150;

        titleText.setText(SysWidgetManager.getInstance().getWidgetLabel(appWidgetProviderInfo));
        LogUtil.logDebug("FVSystemWidgetWnd", "minWidth "+hostWidth+",minHeight "+hostHeight);
        // The host fills the container, and its minimum height is the provider's minHeight.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.CENTER;
        hostView.setMinimumHeight(appWidgetProviderInfo.minHeight);
        widgetContainer.addView(hostView, lp);
        widgetContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                LogUtil.logError("FVSystemWidgetWnd", "#########mWidgetContainer onLayoutChange ");
                // Skips layouts that leave the container's bounds unchanged. Because the listener
                // itself calls requestLayout, this check is what stops the resize from repeating
                // on every pass.
                if(left==oldLeft && top==oldTop && right==oldRight && bottom==oldBottom){
                    return;
                }
                FrameLayout.LayoutParams llp = (FrameLayout.LayoutParams) hostView.getLayoutParams();
                // Forces the host height to the container's current height and reports the new
                // size range to the provider; requestLayout then makes the changed params take
                // effect.
                llp.height = widgetContainer.getHeight();
                hostView.updateAppWidgetSize(null, appWidgetProviderInfo.minWidth, appWidgetProviderInfo.minHeight, widgetContainer.getWidth(), widgetContainer.getHeight());
                hostView.requestLayout();
            }
        });
    }

}

/*
 * Adapts the PageView interface onto an FVActionBarWidget by forwarding each call to a widget
 * method. Several calls map to a differently named action: setVisible toggles title dragging,
 * setKeepScreenOn toggles the window size button, and getTitle returns the input text. The widget
 * and context are fixed at construction. setFocusable and setActions share one rule for whether
 * the title bar may drag its floating window.
 */
package app.talretro;

import android.content.Context;
import android.os.IBinder;
import android.view.View;

import com.galnono.android.widget.FVActionBarWidget;

import app.model.FloatWindow;
import app.model.FloatWindowManager;
import app.util2.ResourceUtil;
import app.view.PageView;
import com.galnono.android.galnono.fvvideoplayer.R;

public class ActionBarPresenter implements PageView {
    protected FVActionBarWidget actionBar;
    protected Context context;

    public void setTitle(String title) {
        actionBar.setCenterText(title);
    }

    public void setMenuVisible2(boolean visible) {
        actionBar.setMenuBtnVisibility(visible);
    }

    public void setCloseVisible(boolean visible) {
        actionBar.setSearchVisible(visible, false);
    }

    public void setInputVisible(boolean visible) {
        actionBar.switchInputMode(visible);
    }

    @Override
    public String getTitle() {
        return actionBar.getTitleBarInputText();
    }

    @Override
    public void setVisible(boolean visible) {
        actionBar.setEnableTitleDragMove(visible);
    }

    @Override
    public void setFocusable(boolean focusable) {
        actionBar.updateAccessIcon(focusable);
        if(focusable){
            actionBar.setEnableTitleDragMove(true);
        }else {
            // When unfocused, dragging is enabled only if the widget belongs to a floating window
            // that is not refreshable. With no window, w is null, enableMove is true, and dragging
            // is disabled.
            FloatWindow w = FloatWindowManager.getWindowOf(actionBar);
            boolean enableMove = (w == null||w.isRefreshable());
            actionBar.setEnableTitleDragMove(!enableMove);
        }
    }

    @Override
    public void setOrientation(int orientation) {
        actionBar.setWindowListSize(orientation);
    }

    @Override
    public boolean handleBack() {
        // Back is consumed only while the bar is visible and in input mode. It then leaves input
        // mode, clears the text without taking focus, and returns true. Otherwise false lets the
        // caller handle back.
        if (getVisibility() == View.VISIBLE) {
            if (actionBar.isInputMode()) {
                actionBar.switchInputMode(false);
                actionBar.setInputTextAndFocus(null, false);
                return true;
            }
        }
        return false;
    }

    @Override
    public void setActions(int mode, final View.OnClickListener listListener, View.OnClickListener backListener, View.OnLongClickListener settingsListener) {
        // Mode 2 wires the list and settings listeners and always allows dragging. Any other mode
        // removes both listeners, resets the access button to the sidebar icon and text, and
        // applies the same drag rule as setFocusable.
        if(mode == 2){
            actionBar.setAccessBtnClickListener(listListener);
            actionBar.setWindowSizeBtnLongClickListener(settingsListener);
            actionBar.setEnableTitleDragMove(true);
        }else{
            actionBar.setAccessBtnClickListener(null);
            actionBar.setAccessIconAndText(R.drawable.toolbar_access,ResourceUtil.getString(StringIds.sidebar));
            actionBar.setWindowSizeBtnLongClickListener(null);
            FloatWindow w = FloatWindowManager.getWindowOf(actionBar);
            boolean enableMove = (w == null||w.isRefreshable());
            actionBar.setEnableTitleDragMove(!enableMove);
        }
    }

    public ActionBarPresenter(Context context, FVActionBarWidget actionBar) {
        this.actionBar = actionBar;
        this.context = context;
    }

    @Override
    public IBinder getWindowToken() {
        return actionBar.getInputTextWindowToken();
    }


    @Override
    public void setKeepScreenOn(boolean isKeepOn) {
        actionBar.setWindowSizeBtnVisibility(isKeepOn);
    }

    public boolean isTitleBarOpen() {
        return actionBar.isTitleProgressEnabled();
    }

    public void setBackVisible(boolean visible) {
        actionBar.setAddBtnVisible(visible);
    }

    public void setSearchBarVisible(boolean visible) {
        actionBar.setTitleProgressEnabled(visible);
    }

    public void setHeaderEnabled(boolean enabled) {
        // do nothing
    }

    public void setProgressVisible(boolean isVisible) {
        actionBar.setProgressVisible(isVisible);
    }

    public void setSubtitle(String subtitle, boolean focus) {
        actionBar.setInputTextAndFocus(subtitle, focus);
    }

    public void setTitleProgressVisible(boolean visible) {
        actionBar.setTitleProgressVisible(visible);
    }


    @Override
    public FVActionBarWidget getContentView() {
        return actionBar;
    }

    public Context getContext() {
        return context;
    }


    /**
     * Returns one of the View visibility constants, which handleBack compares against VISIBLE.
     */
    protected int getVisibility() {
        return actionBar.getVisibility();
    }
}

/*
 * Shows one shortcut group as a full-screen floating window holding a grid widget inside a scroll
 * view. The scroll view is sized from the column count and the widget's computed height, centred
 * vertically on centerY and pinned to the left or right edge. Tapping around the panel, pressing
 * back, or picking an item dismisses the window. If the widget reports the group as changed, a
 * save is posted to the main handler, and the data-changed listener is told when it succeeds. A
 * pick is then forwarded to the item-selected listener. Group changes reach a GroupChangeListener
 * that holds this panel, and show() must be called to display the window.
 */
package com.galnono.android.galnono;

import android.content.res.Configuration;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import app.config.ShortcutGroupCache;
import app.model.WindowContent;
import app.theme.ThemeLayoutInflater;
import app.util2.ViewDimens;

import callback.DataCallback;
import callback.DataChangedListener;
import callback.DismissListener2;

import com.galnono.android.FooApp;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.galnono.ui.FooFloatWndUI;

public class ShortcutGroupPanel {

    /**
     * A nested scroll parent that accepts every nested scroll. On upward drags it scrolls itself
     * first until a title of titleHeight pixels is hidden, leaving the remainder to the child.
     */
    public static class TitleNestScrollView extends NestedScrollView {

        protected TitleNestScrollView() {
            super(null);
        }

        /**
         * While this is 0, scrollY is never below it, so onNestedPreScroll consumes nothing.
         */
        int titleHeight;

        @Override
        public boolean onStartNestedScroll(View child, View target, int axes) {
            return true;
        }

        @Override
        public void setNestedScrollingEnabled(boolean enabled) {
            super.setNestedScrollingEnabled(enabled);
        }

        public void setTitleHeight(int h) {
            titleHeight = h;
        }

        /**
         * Example: with titleHeight 120, scrollY 100 and dy 50, it scrolls 20 and reports 20
         * consumed, so the child scrolls the remaining 30.
         */
        @Override
        public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
            // 1. 获取当前滚动位置
            int scrollY = getScrollY();

            // 2. 判断：如果是向上滑动 (dy > 0) 且 标题未完全隐藏
            if (dy > 0 && scrollY < titleHeight) {
                // 计算本次最多滚动多少距离才能隐藏完标题
                int contentNeed = titleHeight - scrollY;
                // 实际处理距离：取 (标题剩余高度 和 滑动动量dy) 的最小值
                int actualDy = Math.min(contentNeed, dy);

                // 3. 执行滚动
                scrollBy(0, actualDy);

                // 4. 核心：将消耗量回传给 RecyclerView
                // 告诉 RecyclerView 我们只消耗了这么多，剩下的它可以自己滚
                consumed[1] = actualDy;
            } else {
                // 其他情况不消耗，让 RecyclerView 处理
                consumed[1] = 0;
            }

            // consumed[0] 是 X 轴（通常不管）
            consumed[0] = 0;
        }
    }

    FooFloatWndUI floatWnd;
    /**
     * Passed with its own name to widget.saveGroup on each dismissal path that finds changes.
     */
    ShortcutGroupCache.Group groupData;
    public FrameLayout rootView;
    TextView titleView;
    ImageView titleAction;
    LinearLayout titleBar;

    /**
     * Optional listeners; each is null-checked before use, so any of them may stay unset.
     */
    DataCallback itemSelectedListener = null;
    DismissListener2 dismissListener = null;
    DataChangedListener dataChangedListener = null;
    ScrollView scrollView;
    ShortcutGroupWidget widget;
    /**
     * Handed to the float window; it supplies rootView and handles back with the same
     * save-then-dismiss steps as a tap on rootView, always consuming the event.
     */
    WindowContent panelCallback = new WindowContent() {

        @Override
        public View getView() {
            return rootView;
        }

        @Override
        public void onDestroy() {

        }

        @Override
        public void onConfigurationChanged2(Configuration newConfig, boolean onTop) {

        }

        @Override
        public boolean handleBack() {
            if (widget.getGroup().changed) {
                // The save is queued on the main handler, so the window is dismissed and the
                // dismiss listener runs before the save does.
                FooApp.mainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (widget.saveGroup(groupData, groupData.name)) {
                            if (dataChangedListener != null) {
                                dataChangedListener.onDataChanged(null, null, null);
                            }
                        }
                    }
                });
            }
            floatWnd.dismiss();
            if (dismissListener != null)
                dismissListener.onDismiss();

            return true;
        }
    };

    public ShortcutGroupPanel(ShortcutGroupCache.Group group, int maxRows, int columns, boolean showAtleft,
            int centerY) {
        groupData = group;

        floatWnd = (FooFloatWndUI) FooApp.floatWindowManager.createWindowWith(FooApp.context, false);
        floatWnd.setFlags(0);
        // Filling the screen lets rootView cover everything, so its click listener catches taps
        // around the panel.
        floatWnd.wndParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        floatWnd.wndParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        rootView = (FrameLayout) ThemeLayoutInflater.from(FooApp.context)
                .inflate(R.layout.shortcut_group_panel, null);
        titleView = rootView.findViewById(R.id.shortcut_group_panel_title);
        titleView.setText(group.name);
        titleAction = rootView.findViewById(R.id.shortcut_group_panel_title_action);
        titleAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                widget.subscribeData();
            }
        });
        titleBar = rootView.findViewById(R.id.shortcut_group_panel_titlebar);

        scrollView = rootView.findViewById(R.id.shortcut_group_panel_scrollview);
        widget = rootView.findViewById(R.id.shortcut_group_panel_widget);
        widget.setup(group, maxRows, columns);
        // A pick counts only when v2 is non-null. The window is then dismissed and any change
        // saved before both values are forwarded.
        widget.setOnGroupItemSelectedListener(new DataCallback() {

            @Override
            public void onData(Object v1, Object v2) {
                if (v2 != null) {
                    floatWnd.dismiss();
                    if (widget.getGroup().changed) {
                        FooApp.mainHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                if (widget.saveGroup(groupData, groupData.name)) {
                                    if (dataChangedListener != null) {
                                        dataChangedListener.onDataChanged(null, null, null);
                                    }
                                }
                            }
                        });
                    }
                    if (dismissListener != null)
                        dismissListener.onDismiss();

                    if (itemSelectedListener != null) {
                        itemSelectedListener.onData(v1, v2);
                    }
                }
            }

        });

        int vpadding = ViewDimens.dpToPx(10);
        int hpadding = ViewDimens.dpToPx(10);

        // Example: with 4 columns, itemSize 100 and 10 dp = 30 px, the width is 460. A content
        // height of 400 gives a height of 430, and centerY 800 gives a topMargin of 585.
        int contentHeight = widget.computeHeight();
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) scrollView.getLayoutParams();
        lp.width = columns * ShortcutGroupWidget.itemSize + hpadding * 2;
        lp.height = contentHeight + vpadding;
        lp.gravity = Gravity.TOP | (showAtleft ? Gravity.LEFT : Gravity.RIGHT);
        // The margin goes negative when centerY is less than half the height.
        lp.topMargin = centerY - lp.height / 2;
        scrollView.setLayoutParams(lp);

        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (widget.getGroup().changed) {
                    FooApp.mainHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            if (widget.saveGroup(groupData, groupData.name)) {
                                if (dataChangedListener != null) {
                                    dataChangedListener.onDataChanged(null, null, null);
                                }
                            }
                        }
                    });
                }
                floatWnd.dismiss();
                if (dismissListener != null)
                    dismissListener.onDismiss();
            }
        });

        // The vpadding added to lp.height matches this top padding, and the two hpadding in
        // lp.width match the recycler's side padding.
        widget.setPadding(0, vpadding, 0, 0);
        widget.recyclerView.setPadding(hpadding, 0, hpadding, 0);
        widget.recyclerView.setNestedScrollingEnabled(true);

        // Group changes post a refresh that carries this panel and the layout values used above.
        widget.setGroupChangeListener(new GroupChangeListener(this, vpadding, centerY, maxRows, columns));

        floatWnd.setContentView(panelCallback, null);
    }

    /**
     * Unlike the other dismissal paths, this skips the change check and the save.
     */
    public void close() {
        floatWnd.dismiss();
        if (dismissListener != null)
            dismissListener.onDismiss();
    }

    public int getColumns() {
        // Returns 0 when the layout held no widget.
        if (widget == null)
            return 0;
        return widget.columnCount;
    }

    public ShortcutGroupCache.Group getGroup() {
        return groupData;
    }

    public void setColumns(int columns) {
        if (widget != null) {
            widget.setColumns(columns);
        }
    }

    public void setDataChangedListener(DataChangedListener l) {
        dataChangedListener = l;
    }

    public void setDismissListener(DismissListener2 dResultListener) {
        dismissListener = dResultListener;
    }

    public void setItemSelectedListener(DataCallback itemSelectedListener) {
        this.itemSelectedListener = itemSelectedListener;
    }

    /**
     * Recentres on a new centerY and reapplies the params only when the margin really changes; for
     * example, a height of 430 and centerY 900 give 685.
     */
    public void updateTopMargin(int centerY) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) scrollView.getLayoutParams();
        if (lp == null)
            return;
        if (lp.topMargin != centerY - lp.height / 2) {
            lp.topMargin = centerY - lp.height / 2;
            scrollView.setLayoutParams(lp);
        }
    }

    public void show() {
        floatWnd.show();
        // Posted so the scroll runs after show(). Scrolling by the title bar's layout height opens
        // the panel with the title scrolled out of view.
        FooApp.mainHandler.post(new Runnable() {

            @Override
            public void run() {
                scrollView.scrollTo(0, titleBar.getLayoutParams().height);
            }
        });
    }
}

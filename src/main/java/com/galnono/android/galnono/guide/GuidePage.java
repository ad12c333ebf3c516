package com.galnono.android.galnono.guide;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * One page of a guide. It supplies its order, title and view, and can be reset or paused.
 */
public interface GuidePage {

    /**
     * 获取该页面的显示顺序
     */
    public int getOrder();

    /**
     * 获取页面标题
     */
    public String getTitle();

    /**
     * 创建并返回页面视图
     *
     * @param context       上下文环境
     * @param parent        父视图
     * @param attachToRoot  是否将视图附加到父视图树
     * @return 添加完毕的视图
     */
    public View createView(Context context, ViewGroup parent, boolean attachToRoot);

    /**
     * No return value. The page is expected to return to its starting state.
     */
    public void reset();

    /**
     * 暂停引导页面中的任务
     */
    public void pause();
}

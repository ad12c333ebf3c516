/*
 * Adds a folder-name area to the file toolbar. The constructor inflates a centre block into the
 * action bar, forwards taps on the name to the action bar's title click, and sends taps on its
 * more button to showMoreMenuForPath with the list's current path. It also offers a checkable item
 * that turns the display of ignored files on and off.
 */
package com.galnono.android.modules.fs.ui.widget;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.talretro.StringIds;
import app.theme.ThemeLayoutInflater;
import app.util2.ResourceUtil;
import app.util2.ViewDimens;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.plugin.CheckablePluginItem;
import com.galnono.android.plugin.PluginMenuItem;
import com.galnono.android.widget.FVActionBarWidget;
import com.galnono.android.galnono.fvvideoplayer.R;

/**
 * 文件夹相关窗口里面的toolbar
 * <p>组成部分：</p>
 * <ul>
 *     <li>toolbar中间显示文件夹名称</li>
 *     <li>可创建忽略文件设置菜单项</li>
 * </ul>
 */
public abstract class FolderTitleWidget extends FileToolbarWidget {

    protected TextView folderNameView = null;
    protected View titleBarView = null;
    protected View folderView = null;

    /**
     * The superclass constructor, including initTitleBar, completes before the centre block is
     * inflated. The block is laid out full width, 32dp tall and vertically centred.
     */
    public FolderTitleWidget(FVActionBarWidget actionBar, MultiTitleLayout multiTitleBar) {
        super(actionBar, multiTitleBar);
        titleBarView = ThemeLayoutInflater.from(getContext()).inflate(R.layout.block_titlebar_center, null);
        this.actionBar.setMainContent(titleBarView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, ViewDimens.dpToPx(32), Gravity.CENTER_VERTICAL));
        folderNameView = titleBarView.findViewById(R.id.tv_folder_name);
        View folderNameViewContainer = titleBarView.findViewById(R.id.v_folder_name);
        folderNameViewContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FolderTitleWidget.this.actionBar.onTitleClick(true);
            }
        });
        folderView = titleBarView.findViewById(R.id.v_folder);

        titleBarView.findViewById(R.id.v_toolbar_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // selectHandler must already be set, since each tap reads the current path from
                // it.
                showMoreMenuForPath(selectHandler.getCurrentPath());
            }
        });
    }

    /**
     * The check state is read when the item is built; a tap negates the global setting and then
     * starts action 122.
     */
    protected PluginMenuItem createIgnoreFileItem() {
        return new CheckablePluginItem(ResourceUtil.getString(StringIds.setting_ignore_file_title), AppSettings2.getInstance().isShowIgnoreFile(), new PluginMenuItem.ActionCallback() {
            @Override
            public void onAction(View plugin, String itemName) {
                boolean show = !AppSettings2.getInstance().isShowIgnoreFile();
                AppSettings2.getInstance().setShowIgnoreFile(show);
                FooApp.WebWidgetHelper.startAction(122, null, null, false, null);
            }
        });
    }

    protected abstract void showMoreMenuForPath(String path);
}

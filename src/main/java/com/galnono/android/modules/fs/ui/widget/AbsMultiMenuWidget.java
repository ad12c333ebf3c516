/*
 * Drives a row of MenuImageView buttons in the inherited menuLayout from a list of selected items.
 * Subclasses supply buildMenuItems, which turns the selection into MenuItem2 entries. updateMenus
 * and applyMenus pair entry i with slot i, set its icon, label, enabled alpha and click handlers,
 * then hide the slots left over. refreshMenus reruns applyMenus on the selection of the
 * FileListView given to setMenuModel, and modelListener refreshes that same view. The hidden flag
 * lets setMenuVisible keep the bar gone even when asked to show it.
 */
package com.galnono.android.modules.fs.ui.widget;

import android.view.View;
import android.widget.ImageView;

import callback.ResultCallback2;

import com.galnono.android.fooclasses.MenuImageView;

import fileview.FileListListener;
import fileview.FileListView;


import app.item.ExtraItem;

import java.util.List;

import menu.MenuItem;
import menu.MultiMenuProvider;

import app.util2.ImageUtils;
import app.util2.AppCache;
import com.galnono.android.galnono.fvvideoplayer.R;

public abstract class AbsMultiMenuWidget extends MultiMenuProvider implements SelectableListController.MenuActionListener {

    protected FileListListener menuHolder;
    /**
     * Source of the selection for refreshMenus and the view modelListener refreshes; while it is
     * null, both do nothing.
     */
    protected FileListView menuModel;
    /**
     * Ignores the PreferEntry it receives and only asks the attached list view to refresh.
     */
    protected ResultCallback2 modelListener = new ResultCallback2<AppCache.PreferEntry>(){
        @Override
        public void onResult(AppCache.PreferEntry obj) {
            if (menuModel != null) {
                menuModel.refresh();
            }
        }
    };
    /**
     * While true, setMenuVisible(true) still leaves the menu layout GONE.
     */
    public boolean hidden = false;

    /**
     * Describes one button with a fixed icon resource, label and optional click and long-click
     * handlers; the getters ignore the list argument, so an icon or text that depends on the
     * selection needs an override.
     */
    public abstract class MenuItem2 implements MenuItem {
        int iconRes;
        View.OnClickListener clickListener;
        private String text;
        View.OnLongClickListener longClickListener;

        /**
         * Passes a null long-click handler, which makes updateMenus mark the button as not
         * long-clickable.
         */
        public MenuItem2(int iconRes, String text, View.OnClickListener listener) {
            this(iconRes, text, listener, null);
        }

        public MenuItem2(int iconRes, String text, View.OnClickListener listener, View.OnLongClickListener longClickListener) {
            this.iconRes = iconRes;
            this.text = text;
            this.clickListener = listener;
            this.longClickListener = longClickListener;
        }

        public int getIconRes(List menuItems) {
            return iconRes;
        }

        public View.OnClickListener getClickListener() {
            return clickListener;
        }

        public View.OnLongClickListener getLongClickListener() {
            return longClickListener;
        }

        public String getText(List menuItems) {
            return text;
        }

        /**
         * Only applyMenus reads this, storing it on the slot as the key_is_more_btn tag.
         */
        public boolean isMoreButton() {
            return false;
        }

        /**
         * updateMenus calls this only for enabled items, after the icon and text are set.
         */
        public void bindView(MenuImageView view, List menuItems) {
        }
    }

    @Override
    public List getMenus2() {
        // Always throws, so menus must come from the selection-based update methods instead.
        throw new RuntimeException("please call getMenus(List<? extends FVData> list) in AbsMultiMenuProvider class");
    }

    @Override
    public void refreshMenus() {
        if (menuModel != null) {
            applyMenus(menuModel.getSelectedItems());
        }
    }

    @Override
    public void handleItemClick(Object menuData) {
        // The cast is unchecked; an argument that is not an ExtraItem throws ClassCastException.
        ExtraItem item = (ExtraItem) menuData;
        onItemClick(item);
    }

    @Override
    public boolean isSelectable(Object itemInfo) {
        return canSelect((ExtraItem) itemInfo);
    }

    /**
     * Overriding this changes what isSelectable reports for each item.
     */
    public boolean canSelect(ExtraItem selection) {
        return true;
    }

    public void onItemClick(ExtraItem extraItem) {

    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    public abstract List buildMenuItems(List menuData);

    public void setMenuHolder(FileListListener listener) {
        this.menuHolder = listener;
    }

    /**
     * 根据选中项更新菜单显示状态
     */
    @Override
    public void updateMenus(List menuData, int showNum, int type, int index) {
        // Without a layout there are no slots to fill.
        if(menuLayout == null) return;
        int i;
        List<? extends MenuItem2> menuItems = buildMenuItems(menuData);
        // Stops at the shorter list: 3 items and 5 slots fill slots 0 to 2 and hide 3 and 4 below;
        // 6 items and 5 slots leave the sixth item without a button.
        for (i = 0; i < menuItems.size() && i < menuLayout.menuItems.size(); i++) {
            MenuImageView menuImageView = (MenuImageView) menuLayout.menuItems.get(i);
            menuImageView.setVisibility(View.VISIBLE);
            MenuItem2 menuItem = menuItems.get(i);
            boolean enabled = menuItem.isAvailable(menuData);
            ImageUtils.setEnabledAlpha(menuImageView, enabled);
            int iconRes = menuItem.getIconRes(menuData);
            // Skips setImageResource when the slot already shows this icon, so repeated updates do
            // not reload the drawable.
            if(menuImageView.getMyImageResourceId() != iconRes) {
                menuImageView.setImageResource(iconRes);
            }
            menuImageView.setDrawText(menuItem.getText(menuData));

            // setEnabledAlpha only dims a disabled button, so the else branch drops its click
            // handler, long-press and corner bitmap to stop it reacting.
            if(enabled) {
                menuItem.bindView(menuImageView, menuData);
                View.OnLongClickListener consumed = menuItem.getLongClickListener();
                // Long press is turned on only when the item supplies a handler.
                menuImageView.setLongClickable(consumed != null);
                menuImageView.setOnLongClickListener(consumed);
                menuImageView.setOnClickListener(menuItem.getClickListener());
            }else {
                menuImageView.setLongClickable(false);
                menuImageView.setOnClickListener(null);
                menuImageView.setCornerBitmap(null);
            }
        }
        // i resumes where the first loop stopped, hiding every slot that got no item.
        for(; i < menuLayout.menuItems.size(); i ++) {
            MenuImageView menuImageView = (MenuImageView) menuLayout.menuItems.get(i);
            menuImageView.setVisibility(View.GONE);
        }
    }
    /**
     * 根据选中项更新菜单显示状态
     */
    public void applyMenus(List menuData) {
        if (menuLayout != null) {
            int i;
            List<? extends MenuItem2> menuItems = buildMenuItems(menuData);
            // Unlike updateMenus, this always sets the image resource and click listener, even for
            // unavailable items, which are only dimmed, and it does not call bindView or change
            // long-click state.
            for (i = 0; i < menuItems.size() && i < menuLayout.menuItems.size(); i++) {
                ((MenuImageView) menuLayout.menuItems.get(i)).setVisibility(View.VISIBLE);
                ((MenuImageView) menuLayout.menuItems.get(i)).setTag(R.id.key_is_more_btn, menuItems.get(i).isMoreButton());
                ((MenuImageView) menuLayout.menuItems.get(i)).setImageResource(menuItems.get(i).getIconRes(menuData));
                ((MenuImageView) menuLayout.menuItems.get(i)).setDrawText(menuItems.get(i).getText(menuData));
                ImageUtils.setEnabledAlpha((ImageView) menuLayout.menuItems.get(i), menuItems.get(i).isAvailable(menuData));
                ((MenuImageView) menuLayout.menuItems.get(i)).setOnClickListener(menuItems.get(i).getClickListener());
            }
            for (; i < menuLayout.menuItems.size(); i++) {
                ((MenuImageView) menuLayout.menuItems.get(i)).setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void setMenuVisible(boolean visible) {
        if (menuLayout != null) {
            if (visible) {
                // A request to show still yields GONE while hidden is true.
                menuLayout.setVisibility(hidden ? View.GONE : View.VISIBLE);
            } else {
                menuLayout.setVisibility(View.GONE);
            }
        }
    }

    public void setMenuModel(FileListView list) {
        this.menuModel = list;
    }
}

/*
 * Menu entry holding a title, icon, description, callbacks and display flags; its setters return
 * this so calls can be chained. After enableMinimize, getCallback, getIcon and getTitle return a
 * minimize action, icon and title instead of the stored ones, but only when the app is neither
 * locked nor full-screen locked and the given window exists and is not pinned. The constructor
 * callback is kept in defaultCallback and returned by getCallback, while setActionCallback fills a
 * separate field that only getActionCallback returns.
 */
package com.galnono.android.plugin;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.galnono.android.FooApp;
import com.galnono.android.fooclasses.MenuImageView;

import app.util2.ResourceUtil;
import app.util2.StringResources;
import app.model.FloatWindow;
import app.model.ListPopup;
import com.galnono.android.galnono.fvvideoplayer.R;

public class PluginMenuItem {
    String desc;

    String title = null;
    ListPopup popup;
    Drawable icon = null;
    ActionCallback actionCallback = null;
    /**
     * Set only by the constructors and returned by getCallback when the minimize case does not
     * apply.
     */
    ActionCallback defaultCallback = null;
    MenuItemLongClickListener longClickListener = null;
    boolean selectable = false;
    boolean stayOpen = false;
    boolean pinned = false;
    boolean enabled = true;
    boolean divider = false;
    boolean iconOnly = false;
    /**
     * Set by bindView and returned by getItemView.
     */
    MenuImageView itemView;
    protected boolean minimizeEnabled;

    public PluginMenuItem(String title, ActionCallback actionCallback) {
        this.title = title;
        this.defaultCallback = actionCallback;
    }

    /**
     * All five conditions must hold, and a null window always gives false.
     */
    private boolean shouldMinimize(final FloatWindow window) {
        return !FooApp.isLocked && !FooApp.isFullScreenLocked
                && window != null && !window.isPinned() && minimizeEnabled;
    }

    public String getDesc() {
        return desc;
    }

    public ActionCallback getActionCallback() {
        return actionCallback;
    }

    /**
     * In the minimize case it returns a new callback each time, and that callback only calls
     * window.updateLayout.
     */
    public ActionCallback getCallback(final FloatWindow window) {
        if (shouldMinimize(window)) {
            return new ActionCallback() {
                @Override
                public void onAction(View v, String fvInfo) {
                    window.updateLayout();
                }
            };
        }

        return defaultCallback;
    }

    public interface ActionCallback {
        void onAction(View v, String fvInfo);
    }

    public interface MenuItemLongClickListener {
        void onLongClick(View v, String fvInfo);
    }

    /**
     * Same as the two-argument constructor, but also sets the icon that getIcon returns outside
     * the minimize case.
     */
    public PluginMenuItem(String title, Drawable icon, ActionCallback actionCallback) {
        this.title = title;
        this.defaultCallback = actionCallback;
        this.icon = icon;
    }

    public boolean isClickable() {
        return true;
    }

    public boolean isSelectable() {
        return selectable;
    }

    public boolean isPinned() {
        return pinned;
    }

    public boolean isMenuItemEnabled() {
        return enabled;
    }

    public PluginMenuItem setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    /** A divider is drawn below the item. */
    public boolean isSeparator() {
        return divider;
    }

    public PluginMenuItem setDivider(boolean divider) {
        this.divider = divider;
        return this;
    }

    public PluginMenuItem setDivider() {
        return setDivider(true);
    }

    /** The icon alone, centred, without the title. */
    public boolean isCenterImage() {
        return iconOnly;
    }

    public PluginMenuItem setIconOnly(boolean iconOnly) {
        this.iconOnly = iconOnly;
        return this;
    }

    public boolean isStayOpen() {
        return stayOpen;
    }

    public PluginMenuItem setDesc(String desc) {
        this.desc = desc;
        return this;
    }

    public PluginMenuItem setSelectable(boolean selectable) {
        this.selectable = selectable;
        return this;
    }

    public PluginMenuItem setPinned(boolean pinned) {
        this.pinned = pinned;
        return this;
    }

    /**
     * No setter turns this back off, so the minimize behaviour stays on for this item once
     * enabled.
     */
    public PluginMenuItem enableMinimize() {
        minimizeEnabled = true;
        return this;
    }

    public ListPopup getPopup() {
        return popup;
    }

    public void setPopup(ListPopup popup) {
        this.popup = popup;
    }

    public void bindView(MenuImageView view) {
        itemView = view;
    }

    public MenuImageView getItemView() {
        return itemView;
    }

    public PluginMenuItem setIcon(Drawable ico) {
        icon = ico;
        return this;
    }

    /**
     * In the minimize case it returns the shared minimize drawable and the stored icon is ignored.
     */
    public Drawable getIcon(FloatWindow window) {
        if (shouldMinimize(window)) {
            return ResourceUtil.getDrawable(R.drawable.toolbar_window_minimize);
        }

        return icon;
    }

    /**
     * In the minimize case it returns the minimize string resource in place of the stored title.
     */
    public String getTitle(FloatWindow window) {
        if (shouldMinimize(window)) {
            return ResourceUtil.getString(StringResources.minimum);
        }

        return title;
    }

    public PluginMenuItem setActionCallback(ActionCallback action) {
        actionCallback = action;
        return this;
    }

    public PluginMenuItem setLongClickListener(MenuItemLongClickListener listener) {
        longClickListener = listener;
        return this;
    }

    public PluginMenuItem setStayOpen(boolean open) {
        stayOpen = open;
        return this;
    }

    public MenuItemLongClickListener getLongClickListener() {
        return longClickListener;
    }
}

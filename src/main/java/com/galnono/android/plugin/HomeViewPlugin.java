/*
 * Shows one plugin item as an inflated FVHomeViewWidget card with a title, an icon, a menu icon,
 * an optional second icon and a right-hand slot. getContentView inflates the widget once and
 * caches it in homeView. On every call it reapplies the title, lock state, icon and menu handlers
 * from info and the stored fields, then asks the ItemListener to refresh. setInfo, and
 * setParentView if a parent is wanted, must come before the first getContentView, because that
 * call reads info.label and inflates against parentView. setMenuIcon and setIcon2 store their
 * values so a later getContentView applies them, while setDesc, setTitle, addToIconLayout,
 * addToRightLayout, setRightText and setRightWidth act on homeView and so must follow
 * getContentView.
 */
package com.galnono.android.plugin;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnono.android.FooApp;
import com.galnono.android.ui.view.FVFrameLayout;
import com.galnono.android.widget.FVHomeViewWidget;

import java.util.ArrayList;
import java.util.List;

import app.model.FloatWindowManager;
import app.model.ListPopup;
import app.theme.ThemeLayoutInflater;
import app.util2.AndroidUtils;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import app.util2.TypedMap;
import app.util2.ViewDimens;
import com.galnono.android.galnono.fvvideoplayer.R;

public class HomeViewPlugin implements PluginContent {

    /**
     * Null until the first getContentView, so the null checks in the setters below turn them into
     * no-ops before that point.
     */
    private FVHomeViewWidget homeView;
    /**
     * Optional; when set, it supplies the menu's sub-items, gets refreshItems on every
     * getContentView and receives updateData calls, and an ExpandableItemListener also adds an
     * expand or collapse entry.
     */
    ItemListener listener;
    ViewGroup parentView;
    PluginBase.PluginItem info;
    /**
     * A custom menu is used only when both menuDrawable and menuClickListener are non-null;
     * otherwise getContentView installs the default popup menu.
     */
    Drawable menuDrawable;
    View.OnClickListener menuClickListener;
    
    /**
     * menuIcon2 is made visible only when both icon2Drawable and icon2ClickListener are set, and
     * nothing here hides it again.
     */
    Drawable icon2Drawable;
    View.OnClickListener icon2ClickListener;
    
    /**
     * Created on the first default-menu click and reused for later clicks.
     */
    private ListPopup popupMenu = null;
    private ImageView menuIcon;
    private ImageView menuIcon2;
    /**
     * Created by the first setRightText call; later calls only change its text.
     */
    private TextView descView;
    
    /**
     * Returns null until getContentView has inflated the widget.
     */
    public FVFrameLayout getIconLayout() {
        if (homeView != null)
            return homeView.getIconLayout();
        
        return null;
    }
    
    public PluginBase.PluginItem getInfo() {
        return this.info;
    }
    
    /**
     * Calls homeView directly, so it must come after getContentView.
     */
    public void setDesc(String desc) {
        homeView.setDesc(desc);
    }
    
    /**
     * getSubItems may return null; the menu then adds no sub-items.
     */
    public interface ItemListener {
        List getSubItems();
        void refreshItems();
        void updateData(TypedMap data);
    }
    
    /**
     * isExpandable is checked each time the default menu opens; the menu ignores the booleans
     * returned by collapse and expand.
     */
    public static abstract class ExpandableItemListener implements ItemListener {
        public abstract boolean isExpandable();
        public abstract boolean collapse();
        public abstract boolean expand();
    }

    @Override
    public View getContentView() {
        if (homeView == null) {
            // attachToRoot is false, so parentView only supplies layout parameters and the caller
            // adds the returned view itself.
            homeView = (FVHomeViewWidget) ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.general_home_view, parentView, false);
            homeView.ensureInit();
            menuIcon = (ImageView) homeView.findViewById(R.id.iv_menu);
            menuIcon2 = (ImageView) homeView.findViewById(R.id.iv_menu2);
            
            // Installed once, at inflation: a click on the title area unlocks info and shows the
            // title. A later setIconClickListener call replaces it.
            setIconClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PluginBase.PluginItem i = getInfo();
                    i.setLocked(false);
                    setTitleVisible(true);
                }
            });
            
        }
        
        homeView.setTitle(info.label);
        // The title stays hidden while info is locked.
        homeView.setTitleVisibility(!info.isLocked());

        // If info.icon is null, the drawable from info.iconRes is converted to a bitmap instead.
        if (info.icon != null) {
            homeView.setIcon(info.icon);
        } else {
            homeView.setIcon(AndroidUtils.drawableToBitmap(ResourceUtil.getDrawable(info.iconRes)));
        }
        // Runs on every getContentView call, not only the first.
        if (listener != null)
            listener.refreshItems();

        if (menuDrawable != null && menuClickListener != null) {
            menuIcon.setImageDrawable(menuDrawable);
            menuIcon.setOnClickListener(menuClickListener);
        } else {
            menuIcon.setImageResource(R.drawable.toolbar_menu);
            // A new default handler replaces the previous one each time getContentView runs
            // without a complete custom menu.
            menuIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Rebuilt on each click so it reflects the current sub-items and info state.
                    // For example, 2 sub-items, showInLauncher true and an expandable listener
                    // with info visible give 5 entries: 2 sub-items, shortcut, collapse and hide.
                    List list = new ArrayList<>();
                    if (popupMenu == null) {
                        // The popup is created from the clicked view's UI creator, and only the
                        // first time.
                        popupMenu = FloatWindowManager.getUICreatorOf(v).create(FooApp.context);
                    }
                    if (listener != null) {
                        List subItems = listener.getSubItems();
                        if (subItems != null)
                            list.addAll(subItems);
                    }

                    if (info.showInLauncher) {
                        list.add(new PluginMenuItem(ResourceUtil.getString(StringResources.shortcut), new PluginMenuItem.ActionCallback() {
                            @Override
                            public void onAction(View v, String str) {
                                // Hands this card's PluginItem to the host through setCurrentInfo.
                                FooApp.WebWidgetHelper.setCurrentInfo(info);
                            }
                        }));
                    }

                    if (listener != null && listener instanceof ExpandableItemListener
                    && ((ExpandableItemListener) listener).isExpandable()
                    ) {
                        // A visible item gets a collapse entry and a hidden one an expand entry;
                        // each action calls the listener, then flips info's visibility to match.
                        if (info.isVisible()) {
                            list.add(new PluginMenuItem(ResourceUtil.getString(StringResources.action_collapse), new PluginMenuItem.ActionCallback() {
                                @Override
                                public void onAction(View v, String str) {
                                    ((ExpandableItemListener) listener).collapse();
                                    info.setVisible(false);
                                }
                            }));
                        } else {
                            list.add(new PluginMenuItem(ResourceUtil.getString(StringResources.action_expand), new PluginMenuItem.ActionCallback() {
                                @Override
                                public void onAction(View v, String str) {
                                    ((ExpandableItemListener) listener).expand();
                                    info.setVisible(true);
                                }
                            }));
                        }
                        
                    }

                    // Always the last entry: it disables info, then calls setItemData with action
                    // 201 and no data.
                    list.add(new PluginMenuItem(ResourceUtil.getString(StringResources.action_hide), new PluginMenuItem.ActionCallback() {
                        @Override
                        public void onAction(View v, String str) {
                            info.setEnabled(false);
                            FooApp.WebWidgetHelper.setItemData(201, null);
                        }
                    }));
                    
                    popupMenu.setItems(list);
                    popupMenu.setLayout(-2, ViewDimens.dpToPx(120), -1);
                    popupMenu.showAt(v, null);
                }
            });
        }

        // Both values must be set; otherwise menuIcon2 is left as the layout defines it.
        if (icon2Drawable != null && icon2ClickListener != null) {
            menuIcon2.setVisibility(View.VISIBLE);
            menuIcon2.setImageDrawable(icon2Drawable);
            menuIcon2.setOnClickListener(icon2ClickListener);
        }
        
        return homeView;
    }

    public void setParentView(ViewGroup view) {
        parentView = view;
    }

    public void setListener(ItemListener listener) {
        this.listener = listener;
    }

    public void addToIconLayout(View view, LinearLayout.LayoutParams params) {
        // Needs homeView, so it must follow getContentView.
        homeView.addContentView(view, params);
    }

    public void addToRightLayout(View view, FrameLayout.LayoutParams params) {
        // Needs homeView; it replaces whatever right view is set, including one made by
        // setRightText.
        homeView.setRightView(view, params);
    }

    /**
     * Applies at once if the icon view exists; otherwise getContentView applies it later, but only
     * when both arguments are non-null.
     */
    public void setIcon2(Drawable icon, View.OnClickListener listener) {
        icon2Drawable = icon;
        icon2ClickListener = listener;
        if (menuIcon2 != null) {
            menuIcon2.setVisibility(View.VISIBLE);
            menuIcon2.setImageDrawable(icon2Drawable);
            menuIcon2.setOnClickListener(icon2ClickListener);
        }
    }

    /**
     * Applied at once even if either argument is null, but the next getContentView keeps it only
     * when both are non-null; otherwise the default menu replaces it.
     */
    public void setMenuIcon(Drawable icon, View.OnClickListener listener) {
        this.menuDrawable = icon;
        menuClickListener = listener;
        if (menuIcon != null) {
            menuIcon.setImageDrawable(icon);
            menuIcon.setOnClickListener(listener);
        }
    }

    public void setRightText(String text) {
        if (descView == null) {
            descView = new TextView(FooApp.context);
            descView.setTextColor(ResourceUtil.getColor2(R.color.plugin_text_right_color));
            descView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            descView.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            descView.setMaxLines(2);
            descView.setEllipsize(TextUtils.TruncateAt.END);
            descView.setIncludeFontPadding(false);
            // MATCH_PARENT in both directions makes the text fill the right container, whose width
            // setRightWidth controls.
            homeView.setRightView(descView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }

        descView.setText(text);
    }

    public void setRightWidth(int width) {
        homeView.setRightContainerWidth(width);
    }

    public void setTitle(String title) {
        homeView.setTitle(title);
    }

    /**
     * Sets the listener on the widget's titleBlank view, and does nothing before inflation. That
     * is why getContentView calls it only after assigning homeView.
     */
    public void setIconClickListener(View.OnClickListener listener) {
        if (homeView != null) {
            homeView.titleBlank.setOnClickListener(listener);
        }
    }

    public void setIndicatorVisible(boolean b) {
        if (homeView != null) {
            homeView.setTitleIndicatorVisibility3S(b);
        }
    }

    public void setTitleVisible(boolean b) {
        if (homeView != null)
            homeView.setTitleVisibility(b);
    }

    @Override
    public void setIconBackground(Bitmap bitmap) {
        if (homeView != null)
            homeView.setIconBgBmp(bitmap);
    }

    @Override
    public void setColor(int pathColor) {
        if (homeView != null) {
            homeView.setColor(pathColor);
        }
    }

    @Override
    public void release() {

    }

    @Override
    public void updateData(TypedMap data) {
        // Dropped silently when no listener is set.
        if (listener != null)
            listener.updateData(data);
    }

    @Override
    public void setInfo(PluginBase.PluginItem item) {
        info = item;
    }

    @Override
    public void setIcon(Bitmap bitmap) {
        // The braceless outer if guards the whole if-else, so nothing happens before inflation.
        // Inside it, a null bitmap falls back to the info.iconRes drawable.
        if (homeView != null)
        if (bitmap == null) {
            homeView.setIcon(AndroidUtils.drawableToBitmap(ResourceUtil.getDrawable(info.iconRes)));
        } else {
            homeView.setIcon(bitmap);
        }
    }
}

/*
 * Window UI for a plugin page, adding an end drawer and a title icon that follows the current
 * plugin to the floating-window base. findViews builds the drawer controller and a drawer listener
 * that switches scrim color and window style by the blur setting; the drawer methods rely on it
 * having run, since endDrawer stays null until then. updateLayout picks the plugin's icon, using a
 * web page thumbnail or widget icon when present, shows web loading progress on it and installs
 * the icon's click handling. The back key goes to the drawer before the base class.
 */
package com.galnono.android.galnono.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;

import androidx.drawerlayout.widget.DrawerLayout;

import callback.ActionListener;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.galnono.ContainerPagerManager;
import com.galnono.android.galnono.EndDrawerController;
import com.galnono.android.galnono.GalnoNoMainUI;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.plugin.PluginBase;

import app.util2.ResourceUtil;
import app.util2.TypedMap;
import app.web.WebPlugin;
import homewidget.SysWidgetPlugin;

public class FooPluginWndUI extends FooFloatWndUI {
    private DrawerLayout drawerLayout = null;
    public EndDrawerController endDrawer = null;

    public FooPluginWndUI(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void updateLayout() {
        // Does nothing without a current plugin that has item info; otherwise the base layout is
        // updated first.
        PluginBase plugin = this.getCurrentWindowPlugin();
        if (plugin != null) {
            PluginBase.PluginItem item = plugin.getItemInfo();
            if (item != null) {
                super.updateLayout();
                final boolean floatable = ContainerPagerManager.isFloatablePlugin(item.id);
                plugin.onPause();
                // The resource icon is the default; a web plugin's thumbnail or a widget plugin's
                // own icon replaces it when one exists.
                Drawable drawable = ResourceUtil.getDrawable(item.iconRes);
                if (plugin instanceof WebPlugin) {
                    WebPlugin webPlugin = (WebPlugin) plugin;
                    Bitmap bitmap = webPlugin.getThumbnail();
                    if (bitmap != null) {
                        drawable = new BitmapDrawable(getResources(), bitmap);
                    }
                    // While a page is still loading, its progress is mirrored on the icon, and the
                    // listener removes itself once progress reaches 100.
                    if (webPlugin.getLoadProgress() < 100) {
                        webPlugin.setPageListener(new WebPlugin.PageListener() {
                            @Override
                            public void onPageProgress(WebView ex, int progress) {
                                progressIcon.setProgress(progress);
                                if (progress >= 100) {
                                    webPlugin.setPageListener(null);
                                }
                            }
                        });
                    }
                } else if (plugin instanceof SysWidgetPlugin && plugin.getItemInfo().icon != null) {
                    drawable = new BitmapDrawable(getResources(), plugin.getItemInfo().icon);
                }

                progressIcon.setImageDrawable(drawable);
                progressIcon.setEnableThemeBitmapBg(true);
                progressIcon.setBgByTheme(true, item.bgColor);

                // A single tap on a non-floatable plugin's icon goes to WebWidgetHelper with index
                // -1 and sets it loading if it is not showing; for a floatable one it shows the
                // status bar. A double tap hides the status bar.
                iconClickListener = new ActionListener() {
                    @Override
                    public void onSingleClick(View v) {
                        if (!floatable) {
                            FooApp.WebWidgetHelper.setViewIndex(v, -1);
                            if (!FooApp.WebWidgetHelper.isShowing()) {
                                FooApp.WebWidgetHelper.setLoading(true);
                            }
                        } else {
                            setStatusBarVisible(true);
                        }
                    }

                    @Override
                    public void onDoubleClick() {
                        setStatusBarVisible(false);
                    }
                };
            }
        }
    }

    @Override
    public boolean isTaskWindow() {
        return true;
    }

    public void hideEndDrawer() {
        endDrawer.hide(null, false);
    }

    public void openSearchQuery(String query) {
        if (isPinned()) {
            GalnoNoMainUI.getInstance().openSearch(query);
        } else {
            FooApp.WebWidgetHelper.openItem(null, query, true);
        }
    }

    public boolean isEndDrawerOpen() {
        return endDrawer.isOpen();
    }

    /**
     * The search button of a plugin's title bar opens this window's search drawer.
     */
    public void activate() {
        endDrawer.openDrawer();
    }

    public void setEndDrawerLocked(boolean locked) {
        endDrawer.setDrawerEnabled(!locked);
    }

    public void reloadPlugin() {
        PluginBase plugin = getCurrentWindowPlugin();
        if (plugin != null) {
            plugin.onPause();
        }
    }

    public void resumePlugin() {
        PluginBase plugin = getCurrentWindowPlugin();
        if (plugin != null) {
            plugin.onResume();
        }
    }

    public void refreshEndDrawer() {
        endDrawer.refresh();
    }

    @Override
    protected boolean handleContentBack() {
        // Back goes to the drawer first; the base window handles it only when the drawer does not.
        if (endDrawer.handleBack()) {
            return true;
        }
        return super.handleContentBack();
    }

    @Override
    public void showPage(int tab, TypedMap params) {
        super.showPage(tab, params);
        // For tab 5, only changes to the search engine or direct search settings refresh the
        // drawer's search engine list.
        if (tab == 5) {
            if (params != null) {
                String key = params.getStringOr("settingKey", null);
                if ("def_search_engine".equals(key) || "webSearchDirect".equals(key)) {
                    endDrawer.refreshSearchEngine();
                }
            }
        }
    }

    @Override
    public void findViews() {
        super.findViews();
        drawerLayout = findViewById(R.id.drawer_layout);
        // endDrawer is created here, so hideEndDrawer, isEndDrawerOpen, activate and the other
        // drawer methods must not run before findViews.
        endDrawer = new EndDrawerController(getContext(), this, drawerLayout, findViewById(R.id.end_drawer));

        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            boolean blurEnabled = false;
            // The default scrim is translucent black; with blur on, a transparent scrim is used
            // instead.
            private final int defaultScrim = 0x99000000;
            private final int blurScrim = ResourceUtil.getColor2(R.color.transparent);
            int currentScrim = defaultScrim;
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // With blur on, the window style is switched as soon as the drawer is open at all,
                // and switched back when it slides fully shut.
                if (blurEnabled) {
                    if (slideOffset > 0) {
                        applyWindowStyle(true, false, true, 1f);
                    } else {
                        applyWindowStyle(false, false, true, 1f);
                    }
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                // Closing resets the style even when blur is off.
                applyWindowStyle(false, false, true, 1f);
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                // The setting is reread on every state change, which comes before sliding, so
                // blurEnabled is current; currentScrim avoids setting the same color again.
                if ((blurEnabled = AppSettings2.getInstance().getBoolean( "blur_enable", false))) {
                    if (currentScrim != blurScrim) {
                        currentScrim = blurScrim;
                        drawerLayout.setScrimColor(blurScrim);
                    }
                } else {
                    if (currentScrim != defaultScrim) {
                        currentScrim = defaultScrim;
                        drawerLayout.setScrimColor(defaultScrim);
                    }
                }
            }
        });

    }
}

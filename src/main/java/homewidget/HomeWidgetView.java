/*
 * Builds the home-screen card that shows the system app widgets from
 * QuickAccessManager.sysWidgetItems, laid out in a table of four-column rows. Its popup menu can
 * hide the title, edit, collapse, expand or hide the card. Visibility, title lock and enabled
 * state live on the shared settings item from SysWidgetSettingsPlugin, so the constructor and the
 * menu actions read and write the same object. refreshWidgets runs once when the view is built and
 * again on every updateData call, and it rebuilds the table only when the set of shortcuts differs
 * from the last one shown. Each widget is wrapped in a touch-observing frame that records touches
 * and, for whitelisted providers, keeps the enclosing list from taking over the gesture.
 */
package homewidget;

import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;

import androidx.recyclerview.widget.RecyclerView;

import com.galnono.android.FooApp;
import com.galnono.android.StoragePaths;
import com.galnono.android.fooclasses.DispatchTouchListenableFrameLayout;
import com.galnono.android.plugin.PluginBase;
import com.galnono.android.plugin.PluginContent;
import com.galnono.android.plugin.PluginMenuItem;
import com.galnono.android.widget.FVHomeViewWidget;

import app.config.QuickAccessManager;
import app.talretro.StringIds;
import app.items.WidgetShortcut;
import app.model.FloatWindowManager;
import app.model.ListPopup;
import app.model.TaskContext;
import app.theme.ThemeLayoutInflater;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import app.util2.ThemeColorMap;
import app.util2.TypedMap;
import app.util2.ViewDimens;
import app.widget.SysWidgetManager;
import app.widget.WidgetSizeRatio;
import app.widget.WidgetWatcher;

import java.util.ArrayList;
import java.util.List;
import com.galnono.android.galnono.fvvideoplayer.R;

public class HomeWidgetView implements PluginContent {
    /**
     * Root view inflated from general_home_view; the title, menu button and widget container are
     * looked up inside it.
     */
    private FVHomeViewWidget homeView;

    /**
     * Holds the widget table; it is shown or gone in step with the settings item's visible flag.
     */
    private FrameLayout widgetContainer;
    /**
     * Shortcuts the table was last built from; it is null until the first refresh, which therefore
     * always rebuilds.
     */
    private List widgets;
    private List spareList = null;
    /**
     * Same object as homeView; addWidgetToRow uses its parent as the list that receives touch
     * events.
     */
    private FVHomeViewWidget contentView;


    public HomeWidgetView(ViewGroup parent) {
        homeView = (FVHomeViewWidget) ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.general_home_view, parent, false);

        homeView.setTitle(ResourceUtil.getString(StringIds.widget));
        int iconRes = R.drawable.home_widget;
        homeView.setIcon(iconRes);
        widgetContainer = homeView.findViewById(R.id.widget_container);
        // The header colour is derived from the icon resource, so icon and colour stay matched.
        homeView.setColor(ThemeColorMap.getThemeColor(iconRes));
        contentView = homeView;

        // The settings item is a shared singleton, so the flags read here are the same ones the
        // menu actions below change.
        final PluginBase.PluginItem settings = SysWidgetSettingsPlugin.getSettingsItem();
        if (settings.isVisible()) {
            widgetContainer.setVisibility(View.VISIBLE);
        } else {
            widgetContainer.setVisibility(View.GONE);
        }

        // Builds the table right away; widgets is still null at this point, so the list counts as
        // changed.
        refreshWidgets();

        // Tapping the blank title area unlocks the title and shows it again, which undoes the
        // hide-title menu action.
        homeView.titleBlank.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settings.setLocked(false);
                homeView.setTitleVisibility(true);
            }
        });

        ImageView menuButton = homeView.findViewById(R.id.iv_menu);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is created through the UI creator of the window that holds the tapped
                // view.
                TaskContext creator = FloatWindowManager.getUICreatorOf(v);
                ListPopup listPopup = creator.create(FooApp.context);
                List<PluginMenuItem> list = new ArrayList<PluginMenuItem>();
                // The hide-title label joins the hide string and the title string with the storage
                // path separator.
                PluginMenuItem hidePos = new PluginMenuItem(ResourceUtil.getString(StringIds.action_hide) + StoragePaths.separator + ResourceUtil.getString(StringIds.tag_title), new PluginMenuItem.ActionCallback() {
                    @Override
                    public void onAction(View v, String item) {
                        // Locks the title hidden. If the card was collapsed, the container is
                        // expanded first, so hiding the title never leaves the widgets collapsed
                        // as well.
                        settings.setLocked(true);
                        if (!settings.isVisible()) {
                            settings.setVisible(true);
                            widgetContainer.setVisibility(View.VISIBLE);
                        }
                        contentView.setTitleVisibility(false);
                        contentView.setTitleIndicatorVisibility3S(true);
                    }
                });

                // The hide-title entry is offered only while the widgets are expanded.
                if (widgetContainer != null) {
                    if (settings.isVisible()) {
                        list.add(hidePos);
                    }
                }
                PluginMenuItem editWidget = new PluginMenuItem(ResourceUtil.getString(StringResources.action_edit),
                        new PluginMenuItem.ActionCallback() {
                            @Override
                            public void onAction(View v, String item) {
                                FooApp.WebWidgetHelper.applyTheme(false, false, true, false, FloatWindowManager.getUICreatorOf(v));
                            }
                        });
                list.add(editWidget);

                // Only one of collapse or expand is offered, chosen from the current visible flag;
                // both actions keep the flag and the container visibility in step.
                if (settings.isVisible()) {

                    PluginMenuItem collapseWidget = new PluginMenuItem(ResourceUtil.getString(StringResources.action_collapse),
                            new PluginMenuItem.ActionCallback() {
                                @Override
                                public void onAction(View v, String item) {
                                    settings.setVisible(false);
                                    widgetContainer.setVisibility(View.GONE);
                                }
                            });
                    list.add(collapseWidget);
                } else {
                    PluginMenuItem expandWidget = new PluginMenuItem(ResourceUtil.getString(StringResources.action_expand),
                            new PluginMenuItem.ActionCallback() {
                                @Override
                                public void onAction(View v, String item) {
                                    settings.setVisible(true);
                                    widgetContainer.setVisibility(View.VISIBLE);
                                }
                            });
                    list.add(expandWidget);

                }

                PluginMenuItem hideWidget = new PluginMenuItem(ResourceUtil.getString(StringResources.action_hide),
                        new PluginMenuItem.ActionCallback() {
                            @Override
                            public void onAction(View v, String item) {
                                // Hiding the card disables the shared settings item and passes
                                // null item data for 201.
                                SysWidgetSettingsPlugin.getSettingsItem().setEnabled(false);
                                FooApp.WebWidgetHelper.setItemData(201, null);
                            }
                        });
                list.add(hideWidget);
                listPopup.setItems(list);
                // The popup gets a wrap-content value and a 120dp value for its layout, then it is
                // anchored to the menu button.
                listPopup.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewDimens.dpToPx(120), -1);
                listPopup.showAt(v, null);
            }
        });

        // An empty listener still makes the title layout clickable, so taps on it are consumed and
        // do nothing.
        View titleLayout = homeView.findViewById(R.id.title_layout);
        titleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    /**
     * Copies the current shortcut list and, when it differs from the last one, rebuilds the
     * container as a single TableLayout with stretched columns. A one- or two-column widget joins
     * the current row if it fits in the spare columns, and a wider widget always gets a row of its
     * own spanning all four. Example with widths 1, 2, 1, 3: the 1 opens a row (spare 3), the 2
     * fits (spare 1), the 1 fits (spare 0), and the 3 opens a full row (spare 0).
     */
    private void refreshWidgets() {
        ArrayList<WidgetShortcut> items = new ArrayList<>();
        for (int i = 0; i < QuickAccessManager.sysWidgetItems.size(); i++) {
            items.add((WidgetShortcut) QuickAccessManager.sysWidgetItems.get(i));
        }
        if (isListChanged(items)) {
            widgets = items;
            // Old widget views are dropped before the new table is added, so the container never
            // holds two tables.
            widgetContainer.removeAllViews();
            if (widgets.size() > 0) {
                TableLayout table = new TableLayout(FooApp.context);
                table.setStretchAllColumns(true);
                FrameLayout.LayoutParams glp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                widgetContainer.addView(table, glp);
                // row is only null while spare is 0, and a spare of 0 sends any widget at least
                // one column wide to the new-row branch, so the else branch has a row to add to.
                TableRow row = null;
                int spare = 0;
                for (int i = 0; i < widgets.size(); i++) {
                    WidgetShortcut w = (WidgetShortcut) widgets.get(i);
                    WidgetSizeRatio ratio = new WidgetSizeRatio(w.widgetId);
                    // start a new row when the widget does not fit into the spare columns
                    if (ratio.cellColumns > spare || ratio.cellColumns > 2) {
                        row = new TableRow(FooApp.context);
                        row.setBackgroundResource(R.drawable.widget_bg);
                        TableLayout.LayoutParams trp = new TableLayout.LayoutParams();
                        trp.bottomMargin = ViewDimens.dpToPx(8);
                        // The row is filled before it is attached. If the widget cannot be added,
                        // the empty row is never attached and spare is reset, so the next widget
                        // starts a new row.
                        if (addWidgetToRow(row, w.widgetId, ratio)) {
                            // A one- or two-column widget leaves 4 minus its width spare, so a
                            // width of 2 leaves 2; a wider widget fills the row and leaves 0.
                            spare = ratio.cellColumns <= 2 ? 4 - ratio.cellColumns : 0;
                        } else {
                            spare = 0;
                            continue;
                        }
                        table.addView(row, trp);
                    } else {
                        if (addWidgetToRow(row, w.widgetId, ratio)) {
                            // A widget that fails to add here takes no columns, so spare is left
                            // unchanged.
                            spare -= ratio.cellColumns;
                        }
                    }

                }
            }
        }
    }

    /**
     * Creates the host view for widgetId, wraps it in a touch-observing frame and adds the frame
     * to row with a span taken from the size ratio. Returns true once the frame is in the row, and
     * false when the provider info is missing or any step throws.
     */
    private boolean addWidgetToRow(TableRow row, int widgetId, WidgetSizeRatio widgetSizeRatio) {
        try {
            // A 1dp width lets the stretched table columns decide the real width.
            TableRow.LayoutParams lp = new TableRow.LayoutParams(ViewDimens.dpToPx(1), TableRow.LayoutParams.WRAP_CONTENT);
            AppWidgetHostView widget = SysWidgetManager.getInstance().createHostView(widgetId);
            AppWidgetProviderInfo providerInfo = SysWidgetManager.getInstance().getWidgetInfo(widgetId);
            if (providerInfo == null) {
                return false;
            }
            DispatchTouchListenableFrameLayout fl = new DispatchTouchListenableFrameLayout(FooApp.context);
            // Whitelisted providers get the gesture handling below and a minimum height.
            boolean isTouchConfilict = WidgetProviderWhitelist.isWhitelisted(providerInfo.provider.getPackageName(), providerInfo.provider.getShortClassName());
            fl.setOnDispatchTouchEventListener(new DispatchTouchListenableFrameLayout.OnDispatchTouchEventListener() {
                // Per-widget flag, reset on each ACTION_DOWN, that limits forwarding to one end
                // event per gesture.
                private boolean dispatched = false;

                @Override
                public void dispatchTouchEvent(MotionEvent event) {
                    int action = event.getAction();
                    if (action == MotionEvent.ACTION_DOWN) {
                        // Every touch-down reports the widget to the watcher, whether or not the
                        // provider is whitelisted.
                        WidgetWatcher.getInstance().watchWidget(widgetId);
                    }

                    if (isTouchConfilict) {
                        if (action == MotionEvent.ACTION_DOWN) {
                            dispatched = false;
                            // Stops the enclosing list from intercepting, so the widget keeps the
                            // whole gesture from the first touch.
                            contentView.getParent().requestDisallowInterceptTouchEvent(true);
                        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                            // On release or cancel, interception is allowed again and the end
                            // event is passed to the list; the cast requires contentView's parent
                            // to be a RecyclerView.
                            contentView.getParent().requestDisallowInterceptTouchEvent(false);
                            if (!dispatched) {
                                // hand the end of the gesture to the list only once
                                dispatched = true;
                                ((RecyclerView) contentView.getParent()).dispatchTouchEvent(event);
                            }
                        }
                    }
                }
            });
            widget.setPadding(0, 0, 0, 0);
            lp.gravity = Gravity.CENTER;
            lp.bottomMargin = ViewDimens.dpToPx(4);
            lp.topMargin = ViewDimens.dpToPx(4);
            int height = FrameLayout.LayoutParams.WRAP_CONTENT;

            // Narrow widgets span their own column count. The layout listener copies the widget's
            // current height into its frame params and reports the provider's minimum size, with
            // the container size as the maximum.
            if (widgetSizeRatio.cellColumns <= 2) {
                lp.span = widgetSizeRatio.cellColumns;
                widget.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        ((FrameLayout.LayoutParams) widget.getLayoutParams()).height = widget.getHeight();
                        widget.updateAppWidgetSize(null, providerInfo.minWidth, providerInfo.minHeight, widgetContainer.getWidth(), widgetContainer.getHeight());
                    }
                });
            } else {
                // Wide widgets span all four columns at match-parent width, and the row's layout
                // listener also copies the row width into the widget params.
                lp.span = 4;
                lp.width = TableRow.LayoutParams.MATCH_PARENT;
                row.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        // The cast holds because the widget is added to its frame with FrameLayout
                        // params below, before any layout can run.
                        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) widget.getLayoutParams();
                        layoutParams.height = widget.getHeight();
                        layoutParams.width = v.getWidth();
                        widget.updateAppWidgetSize(null, providerInfo.minWidth, providerInfo.minHeight, widgetContainer.getWidth(), widgetContainer.getHeight());
                    }
                });

            }
            int width = FrameLayout.LayoutParams.WRAP_CONTENT;
            // Square ratios use one side length for both width and height; other ratios wrap their
            // content.
            if (widgetSizeRatio.isSquare()) {
                height = widgetSizeRatio.getSideLength();
                width = height;
            }

            if (isTouchConfilict) {
                // Whitelisted widgets are given at least the provider's minimum height.
                widget.setMinimumHeight(providerInfo.minHeight);
            }

            fl.addView(widget, new FrameLayout.LayoutParams(width, height));
            row.addView(fl, lp);
            return true;
        } catch (Exception e) {
            // Any exception is logged and reported as false, which the caller treats as a skipped
            // widget.
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Compares the lists as collections of equal shortcuts: a size change, or any old shortcut
     * missing from the new list, counts as a change. A pure reordering does not, so [A, B] after
     * [B, A] keeps the current table.
     */
    private boolean isListChanged(List<WidgetShortcut> items) {
        if (widgets == null || widgets.size() != items.size()) {
            return true;
        }
        for (WidgetShortcut w : (List<WidgetShortcut>) widgets) {
            if (!items.contains(w)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The card ignores the info, colour and icon setters; its look is set in the constructor.
     */
    @Override
    public void setInfo(PluginBase.PluginItem info) {

    }

    @Override
    public void setColor(int color) {

    }

    @Override
    public void setIcon(Bitmap b) {

    }

    @Override
    public void setIconBackground(Bitmap b) {

    }

    @Override
    public void updateData(TypedMap data) {
        // Rebuilds only if the shortcut list changed since the last build.
        refreshWidgets();
    }

    @Override
    public View getContentView() {
        return contentView;
    }

    @Override
    public void release() {

    }
}

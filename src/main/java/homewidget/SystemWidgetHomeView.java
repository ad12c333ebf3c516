/*
 * Builds a home-screen card that hosts one system app widget, picked by its widget id, inside the
 * themed general home view. The constructor creates the host view through SysWidgetManager and
 * sizes it from WidgetSizeRatio. It then wires touch routing, a title tap, a blank-title tap and
 * an overflow menu. The widget's PluginItem is the shared state: its locked flag decides whether
 * the title bar shows, and its visible flag whether the widget container shows, both at
 * construction and in every menu action. Apart from getContentView, the PluginContent methods do
 * nothing.
 */
package homewidget;

import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.galnono.android.FooApp;
import com.galnono.android.StoragePaths;
import com.galnono.android.plugin.PluginBase.PluginItem;
import com.galnono.android.plugin.PluginContent;
import com.galnono.android.plugin.PluginMenuItem;
import com.galnono.android.widget.FVHomeViewWidget;

import app.talretro.StringIds;
import app.model.FloatWindowManager;
import app.model.ListPopup;
import app.theme.ThemeLayoutInflater;
import app.util2.DisplayUtil;
import app.util2.LogUtil;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import app.util2.TypedMap;
import app.util2.ViewDimens;
import app.widget.SysWidgetManager;
import app.widget.WidgetIdStore;
import app.widget.WidgetSizeRatio;
import app.widget.WidgetWatcher;

import java.util.ArrayList;
import java.util.List;
import com.galnono.android.galnono.fvvideoplayer.R;

public class SystemWidgetHomeView implements PluginContent {
    private FVHomeViewWidget mHomeView;
    private FrameLayout mWidgetContainer;
    private View mTitleView;
    /**
     * Set once in the constructor from the provider's package and short class name. When true, the
     * touch listener takes over the parent's interception for gestures that start outside the
     * title.
     */
    private boolean isWhiteListWidget;

    public SystemWidgetHomeView(ViewGroup parent, int widgetId){

        // Inflated against the parent so it gets layout params, but not attached; callers add the
        // view returned by getContentView.
        mHomeView  = (FVHomeViewWidget) ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.general_home_view, parent, false);
        AppWidgetHostView hostView = SysWidgetManager.getInstance().createHostView(widgetId);
        // The widget id must resolve to provider info, because the lines below read its fields
        // directly.
        AppWidgetProviderInfo appWidgetProviderInfo = SysWidgetManager.getInstance().getWidgetInfo(widgetId);
        mWidgetContainer = mHomeView.findViewById(R.id.widget_container);
        mTitleView = mHomeView.findViewById(R.id.title_layout);
        mWidgetContainer.setVisibility(View.VISIBLE);
        DisplayUtil.DisplayInfo di = DisplayUtil.getDisplayInfo(FooApp.context);
        isWhiteListWidget = WidgetProviderWhitelist.isWhitelisted(appWidgetProviderInfo.provider.getPackageName(), appWidgetProviderInfo.provider.getShortClassName());
        LogUtil.logError("SysWidgetHomeView", "#######"+SysWidgetManager.getInstance().getWidgetLabel(appWidgetProviderInfo)+", mode "+ appWidgetProviderInfo.resizeMode+", " + appWidgetProviderInfo.minWidth +", " + appWidgetProviderInfo.minHeight +", "+ appWidgetProviderInfo.minResizeWidth +", "+ appWidgetProviderInfo.minResizeHeight+", "+ appWidgetProviderInfo.provider.getPackageName()+", "+ appWidgetProviderInfo.provider.getClassName()+", "+ appWidgetProviderInfo.provider.getShortClassName());

        FrameLayout.LayoutParams lp = null;
        WidgetSizeRatio widgetRatio = new WidgetSizeRatio(widgetId);
        // A square ratio gives a fixed side-length box centred in the container with a 5 px inset.
        // Otherwise the host spans the container width, wraps its height and is held to at least
        // the provider's minHeight.
        if(widgetRatio.isSquare()){
            lp = new FrameLayout.LayoutParams(widgetRatio.getSideLength(), widgetRatio.getSideLength());
            lp.gravity = Gravity.CENTER;
            hostView.setPadding(5,5,5,5);
        }else {
            lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER;
            hostView.setMinimumHeight(appWidgetProviderInfo.minHeight );
            hostView.setPadding(0,0,0,0);
        }

        mHomeView.setNestedScrollingEnabled(true);
        // Runs after each host layout: it copies the laid-out height into the host's layout
        // params, caps it, and reports the size to the widget provider.
        hostView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) hostView.getLayoutParams();
                //装小部件的lp
                int height = lp.height = hostView.getHeight();
                // Caps the stored height at half the display height. For example, with a 2400 px
                // display a host laid out at 1500 px gets 1200 in its params, while one at 900 px
                // keeps 900.
                if( height > di.height/2){
                    lp.height = di.height/2;
                }
                // Passes the provider's minimum width and height, plus the container's current
                // width and height as the upper bound, with no extra options bundle.
                hostView.updateAppWidgetSize(null, appWidgetProviderInfo.minWidth, appWidgetProviderInfo.minHeight, mWidgetContainer.getWidth(), mWidgetContainer.getHeight() );
            }
        });
        mWidgetContainer.setBackgroundResource(R.drawable.widget_bg);
        // Added only after lp is chosen above, so the host enters the container with either the
        // square params or the full-width params.
        mWidgetContainer.addView(hostView, lp);

        // Every listener below captures this PluginItem, so its locked and visible flags are read
        // at click time rather than fixed here.
        final PluginItem item = SysWidgetPlugin.getWidgetItem(widgetId);
        mHomeView.setTitle(SysWidgetManager.getInstance().getWidgetLabel(appWidgetProviderInfo));
        mHomeView.setIcon(item.icon);
        mHomeView.setColor(item.bgColor);
        // updateData is empty, so this call has no effect; the title, icon and colour are set
        // directly just above.
        updateData(null);
        mHomeView.setOnDispatchTouchEventListener(new FVHomeViewWidget.TouchListener() {
            // Per-listener flag that lets an UP or CANCEL be forwarded to the list only once per
            // gesture; each DOWN clears it.
            private boolean needDispatch = false;
            @Override
            public void onDispatchTouchEvent(MotionEvent event) {
                // Local to each call and computed only on ACTION_DOWN, so it stays false for every
                // later event of the gesture.
                boolean isTouchTitle = false;
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Each touch-down tells WidgetWatcher that this widget is in use.
                    WidgetWatcher.getInstance().watchWidget(widgetId);
                    int[] locations = new int[2];
                    mTitleView.getLocationOnScreen(locations);
                    // The title's bounds are built in screen coordinates so they can be compared
                    // with the event's raw coordinates, which do not depend on the view that
                    // received the event.
                    Rect titleRect = new Rect(locations[0], locations[1], locations[0] + mTitleView.getWidth(), locations[1] + mTitleView.getHeight());
                    isTouchTitle = titleRect.contains((int)event.getRawX(), (int)event.getRawY());
                    LogUtil.logError("SysWidgetHomeView", "touch title "+ isTouchTitle);

                }

                // For whitelisted widgets, a gesture that does not start on the title keeps the
                // parent list from intercepting until the gesture ends, so the widget itself
                // receives the moves.
                if(isWhiteListWidget && !isTouchTitle) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            // The gesture is over, so the parent may intercept again, and the end
                            // event is sent once to the parent list so it also sees the gesture
                            // finish.
                            mHomeView.getParent().requestDisallowInterceptTouchEvent(false);
                            if(!needDispatch) {
                                // Set before the re-dispatch, so if the same event reaches this
                                // listener again during that call it is not forwarded a second
                                // time. The cast requires the home view's parent to be a
                                // RecyclerView.
                                needDispatch = true;
                                ((RecyclerView)mHomeView.getParent()).dispatchTouchEvent(event);
                            }
                            break;
                        case MotionEvent.ACTION_DOWN:
                            // At gesture start the list is told not to intercept, and the one-time
                            // forwarding is re-armed.
                            mHomeView.getParent().requestDisallowInterceptTouchEvent(true);
                            needDispatch = false;
                            break;
                        default:
                            break;
                    }
                }
            }
        });
        // A locked item hides the title bar; an unlocked one shows it.
        if(!item.isLocked()){
            mHomeView.setTitleVisibility(true);
        }else{
            mHomeView.setTitleVisibility(false);
        }
        if(item.isVisible()){
            mWidgetContainer.setVisibility(View.VISIBLE);
        }else{
            mWidgetContainer.setVisibility(View.GONE);
        }
        // Tapping titleBlank unlocks the item and shows the title again; it undoes the hide-title
        // menu action below.
        mHomeView.titleBlank.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                item.setLocked(false);
                mHomeView.setTitleVisibility(true);
            }
        });
        ImageView moreView =  mHomeView.findViewById(R.id.iv_menu);
        moreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu is rebuilt on every tap, so its entries follow the item's current
                // visible and showInLauncher flags.
                ListPopup menu = FloatWindowManager.getUICreatorOf(v).create(FooApp.context);
                List items = new ArrayList();
                // Hide-title action: locks the item, re-expands the container if it is collapsed,
                // hides the title, then calls setTitleIndicatorVisibility3S.
                PluginMenuItem m1 = new PluginMenuItem(ResourceUtil.getString(StringIds.action_hide)+ StoragePaths.separator+ ResourceUtil.getString(StringIds.tag_title) ,
                        new PluginMenuItem.ActionCallback() {
                            @Override
                            public void onAction(View view, String name) {
                                item.setLocked(true);
                                if(!item.isVisible()){
                                    item.setVisible(true);
                                    mWidgetContainer.setVisibility(View.VISIBLE);
                                }
                                mHomeView.setTitleVisibility(false);
                                mHomeView.setTitleIndicatorVisibility3S(true);
                            }
                        }
                );
                // Offered only while the item is marked visible.
                if(mWidgetContainer!=null && item.isVisible())
                    items.add(m1);
                // The shortcut entry appears only for items with showInLauncher set, and it
                // removes the item through WebWidgetHelper.
                if(item.showInLauncher){
                    PluginMenuItem shortCutItem = new PluginMenuItem(ResourceUtil.getString(StringResources.shortcut) ,
                            new PluginMenuItem.ActionCallback() {
                                @Override
                                public void onAction(View view, String name) {
                                    FooApp.WebWidgetHelper.removeItem(item);
                                }
                            }
                    );
                    items.add(shortCutItem);
                }
                // Exactly one of collapse or expand is offered, chosen by the current visible
                // flag. Each updates the flag and the container visibility together so the two
                // stay in step.
                if(item.isVisible()){
                    PluginMenuItem collapseItem = new  PluginMenuItem(ResourceUtil.getString(StringResources.action_collapse) ,
                    new PluginMenuItem.ActionCallback() {
                        @Override
                        public void onAction(View view, String name) {
                            item.setVisible(false);
                            mWidgetContainer.setVisibility(View.GONE);
                        }
                    }
                    );
                    items.add(collapseItem);
                }else{
                    PluginMenuItem expandItem = new PluginMenuItem(ResourceUtil.getString(StringResources.action_expand) ,
                            new PluginMenuItem.ActionCallback() {
                                @Override
                                public void onAction(View view, String name) {
                                    item.setVisible(true);
                                    mWidgetContainer.setVisibility(View.VISIBLE);
                                }
                            }
                    );
                    items.add(expandItem);
                }
                // Always offered: removes the widget id from the home through WidgetIdStore,
                // disables its PluginItem, then calls setItemData with code 201.
                PluginMenuItem hideItem = new PluginMenuItem(ResourceUtil.getString(StringResources.action_hide) ,
                        new PluginMenuItem.ActionCallback() {
                            @Override
                            public void onAction(View view, String name) {
                                WidgetIdStore.removeFromHome(widgetId);
                                SysWidgetPlugin.getWidgetItem(widgetId).setEnabled(false);
                                FooApp.WebWidgetHelper.setItemData(201, null);
                            }
                        }
                );
                items.add(hideItem);
                menu.setItems(items);
                menu.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewDimens.dpToPx(120), ViewGroup.LayoutParams.MATCH_PARENT);
                menu.showAt(v, null);

            }
        });
        mHomeView.findViewById(R.id.title_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SysWidgetManager.getInstance().activate(widgetId);
            }
        });
    }

    @Override
    public View getContentView() {
        return mHomeView;
    }

    /**
     * Empty, because colour, icon and title come from the PluginItem in the constructor; these
     * setters, release and updateData change nothing.
     */
    @Override
    public void setColor(int color) {

    }

    @Override
    public void setIcon(Bitmap bitmap) {

    }

    @Override
    public void setIconBackground(Bitmap bitmap) {

    }

    @Override
    public void release() {

    }

    @Override
    public void updateData(TypedMap data) {

    }

    @Override
    public void setInfo(PluginItem info) {

    }
}

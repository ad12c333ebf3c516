/*
 * Lays out a popup menu with a row of up to five pinned icon buttons above a scrolling list of the
 * other items, with a dividing line when both are present. setMenuItems has to be called first: it
 * looks the child views up once, keeps the presenter and splits the items by isPinned into the top
 * row and the list. showMenu then binds the top buttons and shows or hides each section, while
 * MyAdapter binds list rows from the list items. Item clicks, long clicks, the back key and taps
 * outside the panel all end in the presenter's dismiss, subject to its flags.
 */
package com.galnono.android.galnono.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galnono.android.FooApp;
import com.galnono.android.StoragePaths;
import com.galnono.android.fooclasses.MenuImageView;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.plugin.CheckablePluginItem;
import com.galnono.android.plugin.PluginMenuItem;

import java.util.ArrayList;
import java.util.List;

import app.model.FloatWindowManager;
import app.theme.ThemeLayoutInflater;
import app.util2.ResourceUtil;
import app.util2.AndroidUtils;
import app.util2.ViewDimens;

public class FooMenuContainer extends FrameLayout {

    View menuListContainer = null;
    RecyclerView menuList = null;

    View menuLine;
    /**
     * Holds the five top buttons in layout order; spaceViews holds the four gaps, where gap i-1
     * sits before button i.
     */
    List<MenuImageView> topMenuViews = new ArrayList<>();
    List<View> spaceViews = new ArrayList<>();

    View topMenuContainer;

    private MyAdapter adapter;
    private FooMenuPresenter presenter = null;
    /**
     * Non-pinned items shown as list rows; topMenuItems holds the pinned ones, and setMenuItems
     * refills both.
     */
    private List<PluginMenuItem> pluginMenuItems = new ArrayList<>();
    private List<PluginMenuItem> topMenuItems = new ArrayList<>();
    private boolean alwaysWrapContent = false;

    public FooMenuContainer(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns true whenever the menu is visible, even if the presenter is not cancelable and
     * nothing is dismissed, so callers treat the event as handled.
     */
    private boolean tryDismiss() {
        if (getVisibility() != View.VISIBLE) {
            return false;
        }
        if (presenter.isCancelable()) {
            presenter.dismiss();
        }
        return true;
    }

    private void initViews() {
        // A non-null menuList means the views were already found; without this guard each call
        // would append another five buttons and four gaps to the lists.
        if (menuList != null) {
            return;
        }

        menuListContainer = findViewById(R.id.v_menu_list_container);
        // Making the panel clickable keeps taps inside it from reaching this container's own click
        // listener, which dismisses the menu.
        menuListContainer.setClickable(true);
        menuList = findViewById(R.id.menu_list);
        menuList.setTag(StoragePaths.marker);
        menuList.setHasFixedSize(true);
        LinearLayoutManager layouManager = new LinearLayoutManager(getContext());
        menuList.setLayoutManager(layouManager);

        adapter = new MyAdapter();
        menuList.setAdapter(adapter);

        topMenuViews.add((MenuImageView) findViewById(R.id.tv_top_menu_1));
        topMenuViews.add((MenuImageView) findViewById(R.id.tv_top_menu_2));
        topMenuViews.add((MenuImageView) findViewById(R.id.tv_top_menu_3));
        topMenuViews.add((MenuImageView) findViewById(R.id.tv_top_menu_4));
        topMenuViews.add((MenuImageView) findViewById(R.id.tv_top_menu_5));

        spaceViews.add(findViewById(R.id.v_space_2));
        spaceViews.add(findViewById(R.id.v_space_3));
        spaceViews.add(findViewById(R.id.v_space_4));
        spaceViews.add(findViewById(R.id.v_space_5));

        topMenuContainer = findViewById(R.id.v_top_menu_container);

        menuLine = findViewById(R.id.v_menu_line);

        // Taps on the area around the panel dismiss only when the presenter allows both
        // auto-dismiss and cancel.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissIfShowing();
            }
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // When gone, keys are left to other views. Back is consumed on both down and up but
        // dismisses only on down, so one press dismisses once; other keys go to the children and
        // are still reported as handled.
        if (getVisibility() == View.GONE) {
            return false;
        }
        if (KeyEvent.KEYCODE_BACK == event.getKeyCode()) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) this.tryDismiss();
            return true;
        }
        super.dispatchKeyEvent(event);
        return true;
    }

    public int getMenuHeight() {
        int menuCount = this.pluginMenuItems != null ? pluginMenuItems.size() : 0;
        // List rows count 48 dp each plus 18 dp of padding, so 4 rows give 210 dp before
        // ViewDimens.toPixels; the pinned row adds its dimension plus 1 pixel only when there are
        // pinned items.
        return ViewDimens.toPixels(FooApp.context, 48 * menuCount + 18)
                + (topMenuItems.size() > 0 ? (int) ResourceUtil.getDimension2(R.dimen.rt_top_icon_menu_height) + 1 : 0);
    }

    public int getWidestView() {
        ViewGroup root = new FrameLayout(getContext());
        int widestView = 0;
        // Inflates and binds a throwaway row for each list item and measures it with a zero spec,
        // which means unspecified, so each row reports its natural width.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            MenuViewHolder vh = (MenuViewHolder) adapter.createViewHolder(root, 0);
            adapter.bindMenuItem(vh, i);
            vh.rootView.measure(0, 0);
            int w = vh.rootView.getMeasuredWidth();
            if (w > widestView) {
                widestView = w;
            }
        }
        if (topMenuItems.size() > 0) {
            // The pinned row needs one icon width per item plus 16 dp; with three icons 40 px wide
            // that is 120 px plus 16 dp, and the larger of this and the widest row wins.
            return (int) Math.max(ResourceUtil.getDimension2(R.dimen.pop_menu_icon_width) * topMenuItems.size() + ViewDimens.dpToPx(16), widestView);
        }
        return widestView;
    }

    public boolean dismissMenu() {
        return tryDismiss();
    }

    public boolean isAlwaysWrapContent() {
        return alwaysWrapContent;
    }

    public void refreshMenu() {
        adapter.notifyDataSetChanged();
    }

    protected void setMenuItems(FooMenuPresenter presenter, List<PluginMenuItem> menuItems) {
        initViews();
        this.presenter = presenter;

        // Clears both lists before refilling so repeated calls do not pile up items; every item,
        // pinned or not, gets the presenter through setPopup.
        pluginMenuItems.clear();
        topMenuItems.clear();
        for (PluginMenuItem item : menuItems) {
            item.setPopup(presenter);
            if (item.isPinned()) {
                topMenuItems.add(item);
            } else {
                pluginMenuItems.add(item);
            }
        }
    }

    public void showMenu() {
        // Rebinding the list first makes it reflect the items from the last setMenuItems call.
        adapter.notifyDataSetChanged();
        setVisibility(VISIBLE);
        // With no pinned items the five slots are left as they were; the whole top row is hidden
        // further down instead.
        if (topMenuItems.size() > 0) {
            // Walks all five slots: with three pinned items, buttons 0 to 2 and gaps 0 and 1 are
            // shown, while buttons 3 and 4 with gaps 2 and 3 are hidden. Pinned items past the
            // fifth are not shown.
            for (int i = 0; i < 5; i++) {
                if (i < topMenuItems.size()) {
                    final MenuImageView button = topMenuViews.get(i);
                    final PluginMenuItem menuItem = topMenuItems.get(i);
                    button.setVisibility(VISIBLE);
                    button.setDrawText(menuItem.getTitle(FloatWindowManager.getWindowOf(this)));
                    button.setImageDrawable(menuItem.getIcon(FloatWindowManager.getWindowOf(this)));

                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Runs the item's action first, then dismisses only when the presenter
                            // is clickable and the item does not ask to stay open.
                            menuItem.getCallback(FloatWindowManager.getWindowOf(v)).onAction(v, menuItem.getTitle(FloatWindowManager.getWindowOf(v)));
                            if (presenter.isClickable() && !menuItem.isStayOpen()) {
                                presenter.dismiss();
                            }
                        }
                    });

                    button.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            // Only items with a long-click listener act and dismiss; returning
                            // true in every case keeps a long press from also firing the click.
                            if (menuItem.getLongClickListener() != null) {
                                menuItem.getLongClickListener().onLongClick(v, menuItem.getTitle(FloatWindowManager.getWindowOf(v)));
                                presenter.dismiss();
                            }
                            return true;
                        }
                    });
                    button.clearCorner();
                    menuItem.bindView(button);
                    AndroidUtils.setImageEnabled(button, menuItem.isMenuItemEnabled());
                    if (i > 0) {
                        spaceViews.get(i - 1).setVisibility(View.VISIBLE);
                    }
                } else {
                    topMenuViews.get(i).setVisibility(GONE);
                    if (i > 0) {
                        spaceViews.get(i - 1).setVisibility(View.GONE);
                    }
                }
            }
        }
        topMenuContainer.setVisibility(topMenuItems.size() > 0 ? View.VISIBLE : View.GONE);
        menuList.setVisibility(pluginMenuItems.size() > 0 ? View.VISIBLE : View.GONE);
        // The dividing line shows only when both the pinned row and the list have items.
        menuLine.setVisibility(pluginMenuItems.size() > 0 && topMenuItems.size() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Used for outside taps; unlike tryDismiss it needs auto-dismiss as well as cancelable.
     */
    private void dismissIfShowing() {
        if (presenter.isAutoDismiss() && presenter.isCancelable()) {
            presenter.dismiss();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    public void setMenuListHeightAlwaysWrapContent(boolean alwaysWrapContent) {
        this.alwaysWrapContent = alwaysWrapContent;
    }

    /**
     * Keeps a list row's child views; rootView is the whole row, used for measuring in
     * getWidestView and for row clicks.
     */
    class MenuViewHolder extends RecyclerView.ViewHolder {
        TextView titleView = null;
        TextView descView = null;
        ImageView iconView = null;
        CheckBox checkBox = null;
        View dividerView = null;
        View rootView = null;
        View textImageLayout;
        ImageView centerImageView;

        public MenuViewHolder(View v) {
            super(v);
            titleView = v.findViewById(androidx.media.R.id.text);
            descView = v.findViewById(R.id.text_desc);
            iconView = v.findViewById(R.id.iv_icon);
            checkBox = v.findViewById(androidx.appcompat.R.id.checkbox);
            dividerView = v.findViewById(R.id.v_divider);
            rootView = v;
            textImageLayout = v.findViewById(R.id.text_img_layout);
            centerImageView = v.findViewById(R.id.center_image);
        }
    }

    class MyAdapter extends RecyclerView.Adapter {

        public void bindMenuItem(final MenuViewHolder vh, int pos) {
            // Reads pluginMenuItems by position, so pos must be below getItemCount.
            final PluginMenuItem item = pluginMenuItems.get(pos);
            vh.titleView.setText(item.getTitle(FloatWindowManager.getWindowOf(FooMenuContainer.this)));
            // Selectable items get the link color, others the normal menu text color.
            vh.titleView.setTextColor(ResourceUtil.getColor2(item.isSelectable() ? R.color.text_link : R.color.text_pop_menu));
            AndroidUtils.setViewEnabled(vh.rootView, item.isMenuItemEnabled());

            Drawable icon = item.getIcon(FloatWindowManager.getWindowOf(FooMenuContainer.this));
            // A center-image item shows only its icon in the middle and hides the text and icon
            // layout.
            if (item.isCenterImage()) {
                vh.centerImageView.setVisibility(View.VISIBLE);
                vh.centerImageView.setImageDrawable(icon);
                vh.textImageLayout.setVisibility(GONE);
            } else {
                vh.centerImageView.setVisibility(View.GONE);
                vh.textImageLayout.setVisibility(VISIBLE);
            }

            // The checkbox appears only for checkable items and mirrors their current state.
            if (item instanceof CheckablePluginItem) {
                vh.checkBox.setVisibility(VISIBLE);
                vh.checkBox.setChecked(((CheckablePluginItem) item).isChecked());
            } else {
                vh.checkBox.setVisibility(View.GONE);
            }

            if (icon != null) {
                vh.iconView.setImageDrawable(icon);
                vh.iconView.setVisibility(VISIBLE);
                // An action callback makes the icon a separate tap target; otherwise the listener
                // is removed and clickable reset, since a listener set on an earlier bind left a
                // recycled icon clickable.
                if (item.getActionCallback() != null) {
                    vh.iconView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            item.getActionCallback().onAction(vh.iconView, item.getTitle(FloatWindowManager.getWindowOf(FooMenuContainer.this)));
                        }
                    });
                } else {
                    vh.iconView.setOnClickListener(null);
                    vh.iconView.setClickable(false);
                }
            } else {
                vh.iconView.setVisibility(View.GONE);
            }

            if (item.isSeparator()) {
                vh.dividerView.setVisibility(VISIBLE);
            } else {
                vh.dividerView.setVisibility(View.GONE);
            }

            presenter.getAnimator();
            // An empty or null description hides the second line.
            if (TextUtils.isEmpty(item.getDesc())) {
                vh.descView.setVisibility(View.GONE);
            } else {
                vh.descView.setVisibility(View.VISIBLE);
                vh.descView.setText(item.getDesc());
            }

            vh.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Checkable items flip their state after the callback, and the whole list is
                    // rebound so the checkbox shows the new state.
                    item.getCallback(FloatWindowManager.getWindowOf(FooMenuContainer.this)).onAction(view, item.getTitle(FloatWindowManager.getWindowOf(FooMenuContainer.this)));
                    if (item instanceof CheckablePluginItem) {
                        ((CheckablePluginItem) item).setChecked(!((CheckablePluginItem) item).isChecked());
                        adapter.notifyDataSetChanged();
                    }
                    if (presenter.isClickable() && !item.isStayOpen()) {
                        presenter.dismiss();
                    }
                }
            });

            // Same long-press rule as the top buttons: act and dismiss only with a listener, and
            // always consume.
            vh.rootView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (item.getLongClickListener() != null) {
                        item.getLongClickListener().onLongClick(view, item.getTitle(FloatWindowManager.getWindowOf(FooMenuContainer.this)));
                        presenter.dismiss();
                    }
                    return true;
                }
            });
        }

        // Create new views (invoked by the layout manager)
        @Override
        public MenuViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // Create a new view.
            View v = ThemeLayoutInflater.from(getContext()).inflate(R.layout.menu_item, viewGroup, false);

            return new MenuViewHolder(v);
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
            bindMenuItem((MenuViewHolder) viewHolder, position);
        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            // Only non-pinned items become list rows.
            return pluginMenuItems.size();
        }
    }
}

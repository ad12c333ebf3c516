/*
 * Shows a settings-style screen listing related apps in fixed, always-expanded groups on a
 * RecyclerView, and lets the user launch or install them. setupViews runs once after inflation and
 * does the work in order: it builds the group title list and a title-to-list map, fills the lists
 * first from OnlineProductManager and then from hard-coded entries, drops empty groups, and wires
 * the adapter and listeners. ExpandableListAdapter reads groupTitles and productsByGroup directly,
 * so both must be filled before the adapter is attached. Listeners registered in setupViews are
 * removed in dismiss. getHomeViewProducts and getRandomProduct expose the same product data to
 * outside callers.
 */
package com.galnono.android.galnono.recommend;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import callback.ItemList;
import callback.ReceiverCallback;

import com.galnono.android.FooActionReceiver;
import com.galnono.android.FooApp;
import com.galnono.android.FooInternalUI;
import com.galnono.android.dialog.MessageDialog;
import com.galnono.android.fooclasses.CircleImageView;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.ui.itemdecoration.SpaceItemDecoration;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemViewHolder;

import app.product.GalnonoProduct;
import app.product.OnlineProductManager;
import app.theme.ThemeLayoutInflater;
import app.util2.AndroidUtils;
import app.util2.AppCache;
import app.util2.CenteredImageSpan;
import app.util2.LogUtil;
import app.util2.PackageUtils;
import app.util2.ResourceUtil;
import app.util2.ViewDimens;

import ads.AdConfigListener;
import galnono.ads.AdConfigManager;

import honor.BaseHonor;
import honor.HonorManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager;

public class RecommendUI extends FooInternalUI implements ItemList {

    protected RecyclerViewExpandableItemManager expandableManager;
    /**
     * Display order of the groups and the keys into productsByGroup; empty game and other groups
     * are removed from this list during setup, but their map entries stay.
     */
    private List groupTitles;
    /**
     * Maps each group title to its List of GalnonoProduct; every title gets an empty ArrayList in
     * setupViews before any product is added, so addProduct only finds a null list for unknown
     * titles.
     */
    protected HashMap productsByGroup;
    private String galnonoGroupTitle = ResourceUtil.getString(R.string.galnono_app);
    private String themeGroupTitle = ResourceUtil.getString(R.string.galnono_theme);
    private String gameGroupTitle = ResourceUtil.getString(R.string.galnono_game);
    private String otherGroupTitle = ResourceUtil.getString(R.string.setting_other);
    /**
     * When true, child rows of unavailable non-family products get a marked icon; the first click
     * on such a product clears it for every row.
     */
    private boolean showHint;
    protected RecyclerView recyclerView;
    protected ExpandableListAdapter adapter;
    /**
     * Selects a 5-column grid layout instead of a vertical list; it is never set true in the code
     * shown.
     */
    private boolean gridMode = false;
    /**
     * Registered under action id 6 in setupViews and removed in dismiss; rebinding every row
     * re-reads each product's installed and compatible state.
     */
    private ReceiverCallback refreshReceiver = new ReceiverCallback() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    };

    private View honorImage;
    private TextView honorText;

    /**
     * Serves group and child rows straight from the outer groupTitles and productsByGroup, so
     * changes to them take effect on the next notifyDataSetChanged.
     */
    protected class ExpandableListAdapter extends AbstractExpandableItemAdapter<GroupViewHolder, ItemViewHolder> {

        private Context context;

        public ExpandableListAdapter(Context context) {
            this.context = context;

            // The expandable adapter requires stable IDs (see getGroupId()/getChildId()).
            setHasStableIds(true);
        }

        @Override
        public int getGroupCount() {
            // Counts only groups still in groupTitles, so a removed empty group is never shown.
            return groupTitles.size();
        }

        @Override
        public int getChildCount(int groupPosition) {
            // Looks up the child list by title; the list exists for every title because setupViews
            // creates one per title.
            return ((List) productsByGroup.get(groupTitles.get(groupPosition))).size();
        }

        @Override
        public GroupViewHolder onCreateGroupViewHolder(ViewGroup parent, int viewType) {
            final View v = ThemeLayoutInflater.from(context).inflate(R.layout.recommend_group_item, parent, false);
            return new GroupViewHolder(v);
        }

        @Override
        public ItemViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
            // Delegates to the outer public method, so a subclass can supply its own child layout.
            return createItemViewHolder(parent, viewType);
        }

        @Override
        public void onBindGroupViewHolder(GroupViewHolder holder, int groupPosition, int viewType) {
            holder.titleText.setText((CharSequence) groupTitles.get(groupPosition));
        }

        @Override
        public void onBindChildViewHolder(final ItemViewHolder holder, final int groupPosition, int childPosition, int viewType) {
            // Same lookup as getChildCount; childPosition is within range because the library only
            // asks for positions below that count.
            final GalnonoProduct product = (GalnonoProduct) ((List) productsByGroup.get(groupTitles.get(groupPosition))).get(childPosition);

            // fvFamily products carry the official badge; INVISIBLE rather than GONE keeps the row
            // layout the same for both kinds.
            holder.hintIcon.setVisibility(product.fvFamily ? View.VISIBLE : View.INVISIBLE);
            // The icon is marked only for a non-family product that is unavailable while showHint
            // is on.
            holder.iconImage.onCheckedChange(!product.fvFamily && product.isUnavailable() && showHint);
            // Three states for family products: not installed shows the download icon, installed
            // and compatible shows the installed label, installed but incompatible switches to the
            // update icon. The download image is set again each time because a recycled holder may
            // still hold the update image.
            if (product.fvFamily) {
                boolean isInstalled = product.isInstalled();
                holder.actionIcon.setVisibility(isInstalled ? View.GONE : View.VISIBLE);
                holder.progressText.setVisibility(isInstalled ? View.VISIBLE : View.GONE);
                holder.actionIcon.setImageResource(R.drawable.toolbar_download);
                if (isInstalled && !product.isCompatible()) {
                    holder.actionIcon.setVisibility(View.VISIBLE);
                    holder.progressText.setVisibility(View.GONE);
                    holder.actionIcon.setImageResource(R.drawable.toolbar_update);
                }
            } else {
                // Non-family rows show neither the action icon nor the installed label.
                holder.actionIcon.setVisibility(View.GONE);
                holder.progressText.setVisibility(View.GONE);
            }
            final String name = product.getName();

            holder.titleText.setText(name);
            holder.iconImage.setImageBitmap(product.icon);
            // The row for the running app's own package is dimmed to half opacity and disabled;
            // the else branch resets both because holders are recycled between rows.
            if (product.packageName != null && product.packageName.equals(FooApp.context.getPackageName())) {
                holder.itemRoot.setAlpha(0.5f);
                holder.itemRoot.setEnabled(false);
            } else {
                holder.itemRoot.setAlpha(1f);
                holder.itemRoot.setEnabled(true);
            }
            // A new listener is bound on every bind, capturing this row's product.
            holder.itemRoot.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    product.launch();
                    // Clears the hint once for the whole list and rebinds all rows so every marked
                    // icon resets, not just this one.
                    if (product.isUnavailable() && showHint) {
                        showHint = false;
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }

        @Override
        public long getGroupId(int groupPosition) {
            // The position serves as the stable ID; the group list does not change once the
            // adapter is set up.
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            GalnonoProduct product = (GalnonoProduct) ((List) productsByGroup.get(groupTitles.get(groupPosition))).get(childPosition);
            // The divisor is 134217727. For example, group 1 holding a product whose hashCode is
            // 10 gives ID 11. Java's % keeps the sign of the left side, so a negative hashCode
            // gives a negative ID.
            return (groupPosition + product.hashCode()) % (1024 * 1024 * 128 - 1);
        }

        @Override
        public boolean onCheckCanExpandOrCollapseGroup(GroupViewHolder holder, int groupPosition, int x, int y, boolean expand) {
            // Always refusing means groups cannot be toggled by touch and stay in their default
            // expanded state.
            return false;
        }
    }

    /**
     * Header holder; only the title text is bound.
     */
    public class GroupViewHolder extends AbstractExpandableItemViewHolder {
        public TextView titleText;

        public GroupViewHolder(View v) {
            super(v);
            // Removes any click listener on the header view.
            v.setOnClickListener(null);
            titleText = v.findViewById(R.id.item_title);
        }
    }

    /**
     * Child row holder; the constructor fills in the default images and label text, and
     * onBindChildViewHolder only switches visibility and the action image.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        public ImageView hintIcon;
        public CircleImageView iconImage;
        public TextView titleText;
        public TextView progressText;
        public ImageView actionIcon;
        public View itemRoot;

        public ItemViewHolder(View v) {
            super(v);
            hintIcon = v.findViewById(R.id.iv_hint);
            // Every row starts with the badge image; binding only decides whether it is visible.
            hintIcon.setImageResource(R.drawable.icon_official);

            iconImage = v.findViewById(R.id.item_img);
            iconImage.setEnableThemeBitmapBg(true);
            titleText = v.findViewById(R.id.common_dialog_item_text);
            progressText = v.findViewById(R.id.common_dialog_item_progress_text);
            // The label always reads "installed" and is set disabled; binding only shows or hides
            // it.
            progressText.setText(ResourceUtil.getString(R.string.installed));
            AndroidUtils.setViewEnabled(progressText, false);
            actionIcon = v.findViewById(R.id.common_dialog_item_img);
            actionIcon.setImageResource(R.drawable.toolbar_download);
            // Kept so the bind step can dim, disable and attach the click listener to the whole
            // row.
            itemRoot = v;
        }
    }

    /**
     * Construction does no setup; setupViews runs later from onFinishInflate, once child views
     * exist.
     */
    public RecommendUI(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Silently ignores titles with no list and products whose package is already in that group.
     * Because online products are loaded first, an online entry wins over a hard-coded one for the
     * same package.
     */
    private void addProduct(String groupTitle, GalnonoProduct product) {
        List productList = (List) productsByGroup.get(groupTitle);
        if (productList != null && !containsPackage(productList, product)) {
            productList.add(product);
        }
    }

    /**
     * Compares package names case-insensitively. A product whose packageName is null never counts
     * as a duplicate, so several such products can sit in one group.
     */
    private boolean containsPackage(List productList, GalnonoProduct newone) {
        Iterator it = productList.iterator();
        while (it.hasNext()) {
            String pkg = ((GalnonoProduct) it.next()).packageName;
            if (pkg != null && pkg.equalsIgnoreCase(newone.packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies products in order, skipping the running app; a null list on either side makes this a
     * no-op.
     */
    private void addProductsExceptSelf(List<GalnonoProduct> result, List<GalnonoProduct> products) {
        if (products == null || result == null) {
            return;
        }
        for (GalnonoProduct product : products) {
            if (!isOwnApp(product)) {
                result.add(product);
            }
        }
    }

    /**
     * Returns a new list. If the online catalogue has entries, the result is those entries minus
     * the running app and any of type "theme" or "other"; otherwise it falls back to the game
     * group followed by the app group from productsByGroup, again without the running app.
     */
    public List<GalnonoProduct> getHomeViewProducts() {
        List<GalnonoProduct> online = OnlineProductManager.getProducts();
        List<GalnonoProduct> result = new ArrayList();
        // Returning here means the hard-coded fallback is used only when the online list is empty.
        if (online.size() > 0) {
            LogUtil.logError("RecommendUI", "onlineProducts size " + online.size());
            for (GalnonoProduct product : online) {
                if (!isOwnApp(product)
                        && !product.type.equalsIgnoreCase("theme")
                        && !product.type.equalsIgnoreCase("other")) {
                    result.add(product);
                }
            }
            return result;
        }
        // Games come first in the fallback result, then the app group.
        addProductsExceptSelf(result, (List) productsByGroup.get(gameGroupTitle));
        addProductsExceptSelf(result, (List) productsByGroup.get(galnonoGroupTitle));
        return result;
    }

    /**
     * Types are matched case-insensitively. Any type other than "theme", "galnonoGroup" and
     * "galnonoGame" lands in the other group.
     */
    private void loadProducts() {
        // Runs before the hard-coded products are added, so an online entry for a package shadows
        // the built-in entry with the same package.
        List<GalnonoProduct> products = OnlineProductManager.getProducts();
        for (GalnonoProduct product : products) {
            String groupName = otherGroupTitle;
            if ("theme".equalsIgnoreCase(product.type)) {
                groupName = themeGroupTitle;
            } else if ("galnonoGroup".equalsIgnoreCase(product.type)) {
                groupName = galnonoGroupTitle;
            } else if ("galnonoGame".equalsIgnoreCase(product.type)) {
                groupName = gameGroupTitle;
            }
            // Goes through addProduct, so a second online product with an already-listed package
            // in the same group is dropped.
            addProduct(groupName, product);
        }
    }

    /**
     * True when the product's package equals the running app's package name; a null product or
     * null packageName gives false.
     */
    private boolean isOwnApp(GalnonoProduct product) {
        if (product == null) {
            return false;
        }
        return FooApp.context.getPackageName().equals(product.packageName);
    }

    /**
     * Called once from onFinishInflate; the steps depend on each other in order: lists and map,
     * products, pruning of empty groups, then adapter and listeners.
     */
    private void setupViews() {

        setOnClickListener(null);
        // Insertion order here sets the on-screen group order: apps, themes, games, other.
        groupTitles = new ArrayList();
        productsByGroup = new HashMap();
        groupTitles.add(galnonoGroupTitle);
        groupTitles.add(themeGroupTitle);
        groupTitles.add(gameGroupTitle);
        groupTitles.add(otherGroupTitle);
        // Every title gets its own empty list, which addProduct needs to accept products for that
        // group.
        Iterator it = groupTitles.iterator();
        while (it.hasNext()) {
            productsByGroup.put((String) it.next(), new ArrayList());
        }
        // Online products go in before the hard-coded ones below; see addProduct for why this
        // order matters.
        loadProducts();

        // Hard-coded family apps and themes are always offered; the last argument of each
        // constructor call is passed through unchanged.
        addProduct(galnonoGroupTitle, new GalnonoProduct(ResourceUtil.getString(R.string.app_name_fv), "com.galnono.android.galnono", AndroidUtils.getMarketUrl("com.galnono.android.galnono"), ResourceUtil.getBitmap(R.drawable.foo_main_fv), true, 152));
        addProduct(galnonoGroupTitle, new GalnonoProduct(ResourceUtil.getString(R.string.app_name_fvfile), "com.galnono.android.galnono.fvfile", AndroidUtils.getMarketUrl("com.galnono.android.galnono.fvfile"), ResourceUtil.getBitmap(R.drawable.foo_main_fvfile), true, 152));
        addProduct(galnonoGroupTitle, new GalnonoProduct(ResourceUtil.getString(R.string.app_name_fvvideoplayer), "com.galnono.android.galnono.fvvideoplayer", AndroidUtils.getMarketUrl("com.galnono.android.galnono.fvvideoplayer"), ResourceUtil.getBitmap(R.drawable.foo_main_fvvideoplayer), true, 152));

        addProduct(themeGroupTitle, new GalnonoProduct(ResourceUtil.getString(R.string.app_name_theme_blue), "com.galnono.android.galnono.theme.blue", AndroidUtils.getMarketUrl("com.galnono.android.galnono.theme.blue"), ResourceUtil.getBitmap(R.drawable.theme_icon_blue), true, 152));
        addProduct(themeGroupTitle, new GalnonoProduct(ResourceUtil.getString(R.string.app_name_theme_blackgolden), "com.galnono.android.galnono.theme.blackgolden", AndroidUtils.getMarketUrl("com.galnono.android.galnono.theme.blackgolden"), ResourceUtil.getBitmap(R.drawable.theme_icon_golden), true, 152));
        addProduct(themeGroupTitle, new GalnonoProduct(ResourceUtil.getString(R.string.app_name_theme_plasticine), "com.galnono.android.galnono.theme.plasticine", AndroidUtils.getMarketUrl("com.galnono.android.galnono.theme.plasticine"), ResourceUtil.getBitmap(R.drawable.theme_icon_plasticine), true, 152));
        addProduct(themeGroupTitle, new GalnonoProduct(ResourceUtil.getString(R.string.app_name_theme_es), "com.galnono.android.galnono.theme.es", AndroidUtils.getMarketUrl("com.galnono.android.galnono.theme.es"), ResourceUtil.getBitmap(R.drawable.theme_icon_es), true, 152));

        // The game entries are added only once the current time has reached the parsed cutoff; a
        // ParseException skips them and is only printed.
        try {
            Date d = new SimpleDateFormat("yyyyMMdd").parse("20200105");
            // Before the cutoff the game group may still hold online game products, so it is not
            // necessarily empty.
            if (System.currentTimeMillis() < d.getTime()) {
                // do nothing
            } else {
                addProduct(gameGroupTitle, new GalnonoProduct(ResourceUtil.getString(R.string.app_name_sudoku), "com.galnono.android.game.sudoku", AndroidUtils.getMarketUrl("com.galnono.android.game.sudoku"), ResourceUtil.getBitmap(R.drawable.sudoku_logo), true, 27));
                addProduct(gameGroupTitle, new GalnonoProduct(ResourceUtil.getString(R.string.app_name_color_lines), "com.galnono.android.game.colorlines", AndroidUtils.getMarketUrl("com.galnono.android.game.colorlines"), ResourceUtil.getBitmap(R.drawable.color_lines_logo), true, 24));
                addProduct(gameGroupTitle, new GalnonoProduct(ResourceUtil.getString(R.string.app_name_checkers), "com.galnono.android.game.checkers", AndroidUtils.getMarketUrl("com.galnono.android.game.checkers"), ResourceUtil.getBitmap(R.drawable.checkers_logo), true, 22));
                addProduct(gameGroupTitle, new GalnonoProduct(ResourceUtil.getString(R.string.app_name_reversi), "com.galnono.android.game.reversi", AndroidUtils.getMarketUrl("com.galnono.android.game.reversi"), ResourceUtil.getBitmap(R.drawable.reversi_logo), true, 13));
                addProduct(gameGroupTitle, new GalnonoProduct(ResourceUtil.getString(R.string.app_name_mahjong), "com.galnono.android.game.mahjong", AndroidUtils.getMarketUrl("com.galnono.android.game.mahjong"), ResourceUtil.getBitmap(R.drawable.mahjong_logo), true, 9));
                addProduct(gameGroupTitle, new GalnonoProduct(ResourceUtil.getString(R.string.app_name_link), "com.galnono.android.game.link", AndroidUtils.getMarketUrl("com.galnono.android.game.link"), ResourceUtil.getBitmap(R.drawable.link_logo), true, 10));
                addProduct(gameGroupTitle, new GalnonoProduct(ResourceUtil.getString(R.string.app_name_four), "com.galnono.android.game.four", AndroidUtils.getMarketUrl("com.galnono.android.game.four"), ResourceUtil.getBitmap(R.drawable.four_logo), true, 15));
                addProduct(gameGroupTitle, new GalnonoProduct(ResourceUtil.getString(R.string.app_name_chess), "com.galnono.android.game.chess", AndroidUtils.getMarketUrl("com.galnono.android.game.chess"), ResourceUtil.getBitmap(R.drawable.chess_logo), true, 9));
                addProduct(gameGroupTitle, new GalnonoProduct(ResourceUtil.getString(R.string.app_name_minesweeper), "com.galnono.android.game.minesweeper", AndroidUtils.getMarketUrl("com.galnono.android.game.minesweeper"), ResourceUtil.getBitmap(R.drawable.minesweeper_logo), true, 4));
                addProduct(gameGroupTitle, new GalnonoProduct(ResourceUtil.getString(R.string.app_name_solitaire), "com.galnono.android.game.solitaire", AndroidUtils.getMarketUrl("com.galnono.android.game.solitaire"), ResourceUtil.getBitmap(R.drawable.solitaire_logo), true, 9));
                addProduct(gameGroupTitle, new GalnonoProduct(ResourceUtil.getString(R.string.app_name_number), "com.galnono.android.game.puzzle.number", AndroidUtils.getMarketUrl("com.galnono.android.game.puzzle.number"), ResourceUtil.getBitmap(R.drawable.number_logo), true, 2));
                addProduct(gameGroupTitle, new GalnonoProduct(ResourceUtil.getString(R.string.app_name_guess), "com.galnono.android.game.guess", AndroidUtils.getMarketUrl("com.galnono.android.game.guess"), ResourceUtil.getBitmap(R.drawable.guess_logo), true, 1));
                addProduct(gameGroupTitle, new GalnonoProduct(ResourceUtil.getString(R.string.app_name_chessint), "com.galnono.android.game.chess.inter", AndroidUtils.getMarketUrl("com.galnono.android.game.chess.inter"), ResourceUtil.getBitmap(R.drawable.chessint_logo), true, 1));
                addProduct(gameGroupTitle, new GalnonoProduct(ResourceUtil.getString(R.string.app_name_puzzle_collection), "com.galnono.android.game.puzzle.collection", AndroidUtils.getMarketUrl("com.galnono.android.game.puzzle.collection"), ResourceUtil.getBitmap(R.drawable.puzzle_collection_logo), true, 1));
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // When the honor feature is on and AdConfigManager reports no ad for TYPE_LUCK_MAIN with
        // argument 3, it is asked to update that ad size.
        if (FooApp.honorEnabled && !AdConfigManager.getInstance().hasAdFor(AdConfigManager.TYPE_LUCK_MAIN, 3)) {
            AdConfigManager.getInstance().updateAdSize(AdConfigManager.TYPE_LUCK_MAIN, 3);
        }

        // Only the game and other groups can be pruned; the app and theme groups always hold their
        // hard-coded entries. The containsKey check always passes because every title got a list
        // above.
        if (!productsByGroup.containsKey(gameGroupTitle)
                || ((List) productsByGroup.get(gameGroupTitle)).isEmpty()) {
            groupTitles.remove(gameGroupTitle);
        }

        if (!productsByGroup.containsKey(otherGroupTitle)
                || ((List) productsByGroup.get(otherGroupTitle)).isEmpty()) {
            groupTitles.remove(otherGroupTitle);
        }


        // The title bar back button closes the screen through dismiss, which also unregisters the
        // listeners.
        findViewById(R.id.title_bar_back).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Setup expandable feature and RecyclerView
        adapter = new ExpandableListAdapter(FooApp.context);
        // The application context, not the view's own, is passed to the adapter and layout
        // managers.
        recyclerView = ((RecyclerView) findViewById(R.id.id_recyclerview));
        recyclerView.setHasFixedSize(true);

        // Groups default to expanded, and together with onCheckCanExpandOrCollapseGroup returning
        // false they stay open.
        expandableManager = new RecyclerViewExpandableItemManager(null);
        expandableManager.setDefaultGroupsExpandedState(true);
        recyclerView.addItemDecoration(new SpaceItemDecoration(ViewDimens.dpToPx(2)));

        // wrap for expanding
        RecyclerView.Adapter wrappedAdapter = expandableManager.createWrappedAdapter(adapter);
        // The RecyclerView gets the wrapped adapter, not the raw one, so group and child positions
        // are translated by the manager.
        expandableManager.attachRecyclerView(recyclerView);

        LinearLayoutManager layoutManager = null;
        if (gridMode) {
            // Grid mode uses 5 columns: each child takes one column and each header takes the
            // whole row.
            GridLayoutManager gm = new GridLayoutManager(FooApp.context, 5);
            gm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // A child position of -1 marks a group header, which spans the whole row
                    int childPosition = RecyclerViewExpandableItemManager.getPackedPositionChild(expandableManager.getExpandablePosition(position));
                    // Uses gm.getSpanCount(), so the header width follows the column count if it
                    // changes.
                    return childPosition == -1 ? gm.getSpanCount() : 1;
                }
            });
        } else {
            layoutManager = new LinearLayoutManager(FooApp.context);
        }

        // Setup RecyclerView
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(wrappedAdapter);

        // The honor counter and image stay in their layout state unless the feature is on.
        honorText = (TextView) findViewById(R.id.honor_text);
        honorImage = findViewById(R.id.honor_image);
        if (FooApp.honorEnabled) {
            honorText.setVisibility(VISIBLE);
            honorImage.setVisibility(VISIBLE);
            updateHonorText();
            // productsListener is added only when the feature is on, but dismiss removes it in
            // every case.
            AdConfigManager.getInstance().addListener(productsListener);
        }
        // Action id 6 must match the id passed to removeListener in dismiss, or the receiver keeps
        // a reference after the screen closes.
        FooActionReceiver.addListener(6, refreshReceiver);
        // Registers this view for onSelect callbacks, which refresh the clear-default icon.
        GalnonoProduct.setChooserListener(this);

        // Runs last, after the views it reads from are inflated.
        updateClearDefault();
    }

    /**
     * Public and called through the adapter, so the child row layout can be replaced by overriding
     * here.
     */
    public ItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View v = ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.recommend_item, parent, false);
        return new ItemViewHolder(v);
    }

    /**
     * Holds no overrides; its only use is being added to and removed from AdConfigManager.
     */
    private AdConfigListener productsListener = new AdConfigListener() {
    };

    /**
     * Shows the clear icon only when the stored "galnonoProduct" preference exists and its type is
     * "y" (any case); it is called again after clearing so the icon hides. Any exception is
     * printed and the icon is left as it was.
     */
    private void updateClearDefault() {
        try {
            ImageView clearDefault = (ImageView) findViewById(R.id.iv_clear_default);
            // Read once here and captured by the click listener, so the dialog shows the package
            // that was stored when this method last ran.
            final AppCache.PreferEntry pref = AppCache.getPref(FooApp.context, "galnonoProduct");
            if (pref != null && pref.type.equalsIgnoreCase("y")) {
                clearDefault.setVisibility(VISIBLE);
            } else {
                clearDefault.setVisibility(GONE);
            }
            // The listener is set even when the icon is GONE; a hidden view gets no clicks.
            clearDefault.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        final MessageDialog dialog = new MessageDialog(getContext(), ResourceUtil.getString(R.string.action_hint), null, AndroidUtils.getActiveController());
                        // The two spaces before "?" leave room for the app icon. For a label of 5
                        // characters the text is 8 long, and the span from 5 to 6 covers the first
                        // space, so the icon sits between the label and " ?".
                        String text = ResourceUtil.getString(R.string.setting_clear_default_app) + "  ?";
                        SpannableString ss = new SpannableString(text);
                        Drawable drawable = PackageUtils.getAppIcon(FooApp.context, pref.pkg, null);
                        drawable.setBounds(0, 0, ViewDimens.dpToPx(20), ViewDimens.dpToPx(20));
                        CenteredImageSpan span = new CenteredImageSpan(drawable);
                        // The icon is drawn at 20dp square, set by setBounds above, so the span
                        // has a size to lay out.
                        ss.setSpan(span, text.length() - 3, text.length() - 2, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                        dialog.setMessage(ss);
                        dialog.setDefaultNegativeButton();
                        dialog.setPositiveButton(R.string.setting_clear, new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Clearing the preference and calling updateClearDefault again
                                // hides the icon before the dialog closes.
                                AppCache.setPref(FooApp.context, "galnonoProduct", null);
                                updateClearDefault();
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateHonorText() {
        // Does nothing when HonorManager has no honor under "RECOMMEND", so the text keeps its
        // layout value.
        BaseHonor honor = HonorManager.getInstance().getHonor("RECOMMEND");
        if (honor == null) {
            return;
        }

        // Shown as progress over target, for example 3 of 10 gives "3/10".
        String text = "" + honor.getProgress() + "/" + honor.getTarget();
        honorText.setText(text);
    }

    /**
     * Called back via the listener set with GalnonoProduct.setChooserListener; a new choice may
     * have stored or changed the preference, so the icon is refreshed.
     */
    @Override
    public void onSelect(String action, AppCache.PreferEntry pref) {
        updateClearDefault();
    }

    /**
     * Undoes the registrations made in setupViews after the base class closes the screen.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        FooActionReceiver.removeListener(6, refreshReceiver);
        AdConfigManager.getInstance().removeListener(productsListener);
    }

    /**
     * setupViews needs the inflated children for findViewById, so it runs here rather than in the
     * constructor.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setupViews();
    }

    /**
     * Picks uniformly among products in the visible groups that have a package name and are not
     * installed; with 4 such products nextInt(4) gives an index from 0 to 3. Returns null when
     * none qualify or any exception is thrown, for example if called before setupViews.
     */
    public GalnonoProduct getRandomProduct() {
        try {
            List products = new ArrayList();
            // Walks groupTitles rather than the map, so pruned groups are never picked.
            Iterator it = groupTitles.iterator();
            while (it.hasNext()) {
                Iterator ti = ((List) productsByGroup.get((String) it.next())).iterator();
                while (ti.hasNext()) {
                    GalnonoProduct item = (GalnonoProduct) ti.next();
                    // A product listed in two groups can be collected twice, which doubles its
                    // chance of being picked.
                    if (item.packageName != null && !PackageUtils.isPackageInstalled(FooApp.context, item.packageName)) {
                        products.add(item);
                    }

                }
            }
            if (products.size() > 0) {
                return (GalnonoProduct) products.get(new Random().nextInt(products.size()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Only stored; it takes effect on the next bind or notifyDataSetChanged.
     */
    public void setShowHint(boolean showHint) {
        this.showHint = showHint;
    }
}

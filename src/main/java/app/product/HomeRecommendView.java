/*
 * Builds an expandable home-screen panel of five slots: slot 0 opens a feedback email, and slots 1
 * to 4 show shuffled recommended products that launch on tap. The constructor inflates the panel,
 * binds each slot's container, image and label, reads the product list from a temporary
 * RecommendUI, and fills the slots. An ExpandableItemListener then attaches the panel to the icon
 * layout on refresh or expand, hides it on collapse, and refills the slots on data updates.
 * getContentView also adds a title row with a web link and a store link.
 */
package app.product;

import app.util2.ViewDimens;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnono.android.FooApp;
import com.galnono.android.fooclasses.CircleImageView;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.galnono.recommend.RecommendUI;
import com.galnono.android.plugin.HomeViewPlugin;

import app.theme.ThemeLayoutInflater;
import app.util2.AndroidUtils;
import app.util2.EmailUtils;
import app.util2.PackageUtils;
import app.util2.ResourceUtil;
import app.util2.ThemeColorMap;
import app.util2.TypedMap;

import java.util.Collections;
import java.util.List;

public class HomeRecommendView extends HomeViewPlugin {
    /**
     * Set to the most recently constructed view; each new instance overwrites it.
     */
    public static HomeRecommendView instance ;
    private View expandView;
    /**
     * Only indexes 0 to 4 are bound in the constructor and used by fillItems; the remaining
     * entries stay null.
     */
    private View[] itemViews = new View[15];
    private CircleImageView[] itemImages = new CircleImageView[15];
    private TextView[] itemTexts = new TextView[15];
    /**
     * Holds GalnonoProduct elements; fillItems casts each element it reads.
     */
    private List products;
    public HomeRecommendView() {
        instance = this;

        expandView = ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.home_abs_expand_view, null);
        itemViews[0] = expandView.findViewById(R.id.v_item1);
        itemViews[1] = expandView.findViewById(R.id.v_item2);
        itemViews[2] = expandView.findViewById(R.id.v_item3);
        itemViews[3] = expandView.findViewById(R.id.v_item4);
        itemViews[4] = expandView.findViewById(R.id.v_item5);
        itemImages[0] = expandView.findViewById(R.id.detail_item_img1);
        itemImages[1] = expandView.findViewById(R.id.detail_item_img2);
        itemImages[2] = expandView.findViewById(R.id.detail_item_img3);
        itemImages[3] = expandView.findViewById(R.id.detail_item_img4);
        itemImages[4] = expandView.findViewById(R.id.detail_item_img5);
        itemTexts[0] = expandView.findViewById(R.id.tv_item1);
        itemTexts[1] = expandView.findViewById(R.id.tv_item2);
        itemTexts[2] = expandView.findViewById(R.id.tv_item3);
        itemTexts[3] = expandView.findViewById(R.id.tv_item4);
        itemTexts[4] = expandView.findViewById(R.id.tv_item5);

        // The RecommendUI is inflated only to obtain its product list and is dismissed right after
        // the list is read.
        RecommendUI ui = (RecommendUI) ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.recommend, null);
        products = ui.getHomeViewProducts();
        // Shuffling changes which products reach slots 1 to 4 each time the view is built.
        Collections.shuffle(products);
        ui.dismiss();

        // The first slot is always the feedback entry
        itemImages[0].setBgByTheme(true, ThemeColorMap.getThemeColor(R.drawable.home_email));
        itemImages[0].setImageDrawable(ResourceUtil.getDrawable(R.drawable.home_email));
        itemTexts[0].setText(R.string.menu_feedback);
        itemViews[0].setOnClickListener(view -> EmailUtils.sendFeedback(FooApp.context));

        fillItems();

        setListener(new ExpandableItemListener() {

            @Override
            public void refreshItems() {
                // The panel is attached only while it has no parent, so repeated refresh or expand
                // calls add it once.
                if (expandView.getParent() == null) {
                    addToIconLayout(expandView, null);
                }
            }

            @Override
            public boolean isExpandable() {
                return true;
            }

            @Override
            public boolean expand() {
                if (expandView.getParent() == null) {
                    addToIconLayout(expandView, null);
                }
                expandView.setVisibility(View.VISIBLE);
                return true;
            }


            @Override
            public List getSubItems() {
                return null;
            }

            @Override
            public boolean collapse() {
                // Collapsing hides the panel with GONE but leaves it attached, so expand only has
                // to make it visible again.
                expandView.setVisibility(View.GONE);
                return true;
            }


            @Override
            public void updateData(TypedMap typedMap) {
                // Data updates re-run fillItems, which rebinds images, labels and click handlers
                // for slots 1 to 4.
                fillItems();
            }
        });
    }

    private void fillItems() {
        // Slot i shows product i-1 and is filled only while i-1 < products.size(). With three
        // products, slots 1 to 3 show products 0 to 2, and slot 4 is hidden.
        for (int i = 1; i < 5; i++) {
            if (i - 1 < products.size()) {
                GalnonoProduct product = (GalnonoProduct) products.get(i-1);
                itemImages[i].setImageBitmap(product.icon);
                itemImages[i].setRoundRectImageMargin(ViewDimens.dpToPx(2));
                itemImages[i].setRoundRect(true, 0, 0);

                // The corner badge is cleared in the else branch because the same image views are
                // reused each time fillItems runs.
                if (!product.isCompatible()) {
                    itemImages[i].setRightCornerImage(ResourceUtil.getBitmap(R.drawable.app_update));
                } else {
                    itemImages[i].setRightCornerImage(null);
                }

                itemTexts[i].setText(product.getName());
                // The lambda captures this iteration's product, so each slot passes its own
                // package name to action 85 and then launches that product.
                itemViews[i].setOnClickListener(v -> {
                    Bundle data = new Bundle();
                    data.putString("packageName", product.packageName);
                    FooApp.actionHandler.performActionWithArgs(85, data);
                    product.launch();
                });
            } else {
                // Slots past the product count are hidden.
                itemViews[i].setVisibility(View.GONE);
            }
        }
    }

    public void addTitleView() {
        LinearLayout titleView = (LinearLayout) ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.recommend_home_title, null);
        titleView.findViewById(R.id.layout_view_1).setOnClickListener(v -> {
            TypedMap map = new TypedMap();
            map.putValue("url", "www.vendor.example");
            FooApp.WebWidgetHelper.openPlugin("web", map);
        });

        // The store link stays in the layout but is hidden when the store app is absent; its click
        // handler is attached either way.
        View gpView = titleView.findViewById(R.id.layout_view_2);
        if (!PackageUtils.isGooglePlayInstalled(FooApp.context))
            gpView.setVisibility(View.GONE);

        gpView.setOnClickListener(v -> {
            FooApp.WebWidgetHelper.setAnimated(true, true);

            // The intent is limited to the store app package and is started through
            // startActivitySafe.
            Intent viewIntent = new Intent("android.intent.action.VIEW");
            viewIntent.setPackage("com.android.vending");
            viewIntent.setData(Uri.parse("https://play.google.com/store/apps/dev?id=DEVELOPER_ID"));
            AndroidUtils.startActivitySafe(FooApp.context, viewIntent);
        });
        addToRightLayout(titleView, null);
    }

    @Override
    public View getContentView() {
        View v = super.getContentView();
        // A new title row is inflated and added to the right layout on every call.
        addTitleView();
        return v;
    }
}

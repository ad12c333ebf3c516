/*
 * Lets the user tick apps from the app cache in a multi-choice list, starting with the given
 * packages already checked. allItems and selectedItems are parallel lists: row i shows the label
 * of app i, and that shared index is how icons are bound and how checked rows are mapped back to
 * apps when confirm is pressed.
 */
package com.galnono.android.dialog;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.galnono.android.fooclasses.CircleImageView;

import image.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import app.model.TaskContext;
import app.util2.AndroidUtils;
import app.util2.AppCache;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import app.util2.ThemeColorMap;
import com.galnono.android.galnono.fvvideoplayer.R;

public class AppChoiceDialog extends MultiChoiceDialog {
    /**
     * App entries from loadAllItems; their order sets the row order.
     */
    final List allItems;
    /**
     * One ChoiceItem per app, at the same index as in allItems.
     */
    private List selectedItems = null;
    private boolean allOnly = false;

    public AppChoiceDialog(Context context, String title, final List checkedPackages, TaskContext uiCreator) {
        super(context, title, uiCreator);
        allItems = loadAllItems();
        selectedItems = new ArrayList();

        for (int i = 0; i < allItems.size(); i++) {
            AppCache.AppItem ai = (AppCache.AppItem) allItems.get(i);
            // A null checkedPackages leaves every row unchecked.
            selectedItems.add(new ChoiceItem(ai.label, checkedPackages != null && checkedPackages.contains(ai.packageName)));
        }
        setItems2(selectedItems);

        setCheckable(true, new ItemBinder() {
            @Override
            public void bind(ImageView iconView, int index, ChoiceItem item) {
                // A leading entry whose package is "all" gets a fixed bundled icon on a themed
                // background instead of a loaded app icon.
                if (index == 0 && ((AppCache.AppItem) allItems.get(0)).packageName.equals("all")) {
                    iconView.setImageBitmap(ResourceUtil.getBitmap(R.drawable.foo_apps));
                    if (iconView instanceof CircleImageView)
                        ((CircleImageView) iconView).setBgByTheme(true, ThemeColorMap.getThemeColor(R.drawable.foo_apps));
                    return;
                } else if (iconView instanceof CircleImageView) {
                    // Clears the bitmap and themed background left from any earlier binding before
                    // the app icon is requested.
                    iconView.setImageBitmap(null);
                    ((CircleImageView) iconView).setBgByTheme(false, 0);
                }
                AppCache.AppItem appItem = (AppCache.AppItem) allItems.get(index);
                ImageLoader.displayImageWithOptions("app://" + AndroidUtils.joinWithComma(appItem.packageName, appItem.activityName), iconView, ImageLoader.getDisplayOptions());
            }
        });
        setPositiveButton(StringResources.button_confirm, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<ChoiceItem> list = AppChoiceDialog.this.getCheckedItems();
                List<AppCache.AppItem> selected = new ArrayList();
                for (ChoiceItem item : list) {
                    // With allOnly set, only the first row passes this filter.
                    if (allOnly && item != selectedItems.get(0))
                        continue;
                    // Maps a checked row back to its app through the row's position in
                    // selectedItems.
                    selected.add((AppCache.AppItem) allItems.get(selectedItems.indexOf(item)));
                }

                dismiss();
            }
        });
        setNegativeButton(StringResources.button_cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Protected so subclasses can supply another list; it is called from the constructor, so an
     * override runs before the subclass's own field initializers.
     */
    protected List loadAllItems() {
        return AppCache.search(null, true, null, true, false, false, false);
    }
}

/*
 * Applies one loaded item list to the tiles of a HomeExpandView on the main thread, after
 * ListLoader posts it. It shows the rows needed for the item count, fills the used slots with
 * titles, thumbnails and handlers, hides unused slots, and shows the empty view when there are no
 * items. Favorites mode also resizes the panel to match the number of saved entries.
 */
package app.talretro;

import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import java.util.List;

import app.item.AppEntry;
import app.item.FileItem2;
import app.util2.FileTypes;
import app.util2.ResourceUtil;
import app.util2.ViewDimens;
import com.galnono.android.galnono.fvvideoplayer.R;

class ListBinder implements Runnable {
    final int count;
    final List items;
    final ListLoader loader;
    final boolean appMode;

    ListBinder(ListLoader listLoader, int count, List list, boolean appMode) {
        loader = listLoader;
        this.count = count;
        this.items = list;
        this.appMode = appMode;
    }

    public void run() {

        // Rows appear at fixed counts: row2 from 5 items and row3 from 10. For 7 items, row2 is
        // shown, row3 is gone, slots 0–6 are visible and slots 7–14 are invisible.
        if (loader.homeView.row3 != null) {
            loader.homeView.row3.setVisibility(count >= 10 ? View.VISIBLE : View.GONE);
            loader.homeView.row2.setVisibility(count >= 5 ? View.VISIBLE : View.GONE);
        }


        if (count > 0) {
            loader.homeView.listView.setVisibility(View.VISIBLE);
            loader.homeView.emptyView.setVisibility(View.INVISIBLE);
            // Only five slots exist without the extra rows, and items past the last slot are not
            // shown.
            for (int i = 0; i < (loader.homeView.row3 == null ? 5 : loader.homeView.itemViews.length); i++) {
                if (i < count) {
                    loader.homeView.itemViews[i].setVisibility(View.VISIBLE);
                    if (count > 0) {
                        FileItem2 item = (FileItem2) items.get(i);
                        String path = item.getIdentifier();
                        // Title, thumbnail and click handler are rebuilt only when this slot's
                        // identifier has changed, so a refresh with the same items doesn't reload
                        // images.
                        if (!path.equals(loader.homeView.boundPaths[i])) {
                            loader.homeView.boundPaths[i] = path;
                            loader.homeView.titleViews[i].setText(TextUtils.isEmpty(item.getTitle2()) ? item.getLocation() : item.getTitle2());
                            loader.homeView.loadThumbnail(loader.homeView.iconViews[i], item);

                            loader.homeView.itemViews[i].setOnClickListener(new ItemClickListener(this, item));
                        }
                        if (appMode) { //for app  mode
                            // The colour is reset to the default first because views are reused;
                            // status 1 and status 2 then select the backed-up and warning colours.
                            loader.homeView.titleViews[i].setTextColor(ResourceUtil.getColor2(R.color.text_file_item));
                            int status = item instanceof AppEntry ? ((AppEntry) item).getStatus() : 0;
                            if (status == 1)
                                loader.homeView.titleViews[i].setTextColor(ResourceUtil.getColor2(R.color.text_app_backuped));
                            else if (status == 2)
                                loader.homeView.titleViews[i].setTextColor(ResourceUtil.getColor2(R.color.text_app_backuped_warning));
                        } else {    //for  bookmark mode
                            if (loader.homeView.mode == 12 || loader.homeView.mode == 11) {
                                loader.homeView.itemViews[i].setTag(item);
                                // reset clears the previous item's tags before the new ones are
                                // bound. Video paths also get a 28 dp play badge on the bookmark
                                // icon.
                                loader.homeView.folderViews[i].reset();
                                loader.homeView.folderViews[i].bindTags(loader.homeView.itemViews[i], item);
                                if (FileTypes.isVideoFile(path)) {
                                    loader.homeView.folderViews[i].bookmarkIcon.getLayoutParams().width = loader.homeView.folderViews[i].bookmarkIcon.getLayoutParams().height = ViewDimens.dpToPx(28);
                                    loader.homeView.folderViews[i].bookmarkIcon.setVisibility(View.VISIBLE);
                                    loader.homeView.folderViews[i].bookmarkIcon.setImageResource(R.drawable.preview_play);
                                }
                            }
                        }
                        // The long-click handler is replaced on every bind, even when the
                        // identifier is unchanged, so it always carries the current item and slot.
                        loader.homeView.itemViews[i].setOnLongClickListener(new ItemLongClickListener(this, item, i));
                    }
                } else {
                    // INVISIBLE keeps the slot's space, so the remaining tiles keep their grid
                    // positions.
                    loader.homeView.itemViews[i].setVisibility(View.INVISIBLE);
                }
            }
        } else {
            loader.homeView.listView.setVisibility(View.INVISIBLE);
            loader.homeView.emptyView.setVisibility(View.VISIBLE);
        }
        // Favorites change the panel height only when it differs from the computed height, and
        // nothing happens before the root has layout params.
        if (loader.homeView.mode == 12) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) loader.homeView.rootView.getLayoutParams();
            if (layoutParams != null && layoutParams.height != loader.homeView.getRowHeight()) {
                layoutParams.height = loader.homeView.getRowHeight();
                loader.homeView.rootView.setLayoutParams(layoutParams);
            }
        }
    }
}

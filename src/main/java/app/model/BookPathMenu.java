package app.model;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import app.album.BucketItem;
import app.item.FileItem2;
import app.util2.FileUtils;
import app.util2.LogUtil;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.plugin.PluginMenuItem;

public class BookPathMenu {

    private ListPopup popup = null;
    private PicturePathMenu.OnEntrySelectedListener listener;

    /**
     * Row callbacks index into this list, so its order must match the rows handed to the popup.
     */
    private List<FileItem2> items = new LinkedList<>();

    public BookPathMenu(ViewFactory viewFactory) {
        popup = viewFactory.create(FooApp.context);
    }

    /**
     * Sums the child_count and child_size extras of each non-null item that has both, returning
     * {count, size}; the casts expect an Integer count and a Long size. With no such items both
     * totals are 0.
     */
    private long[] computeTotals() {
        long totalCount = 0;
        long totalSize = 0;
        if (items != null) {
            for (FileItem2 fi : items) {
                if (fi == null) {
                    continue;
                }

                Object countObj = fi.getExtra("child_count");
                Object sizeObj  = fi.getExtra("child_size");
                if (countObj != null && sizeObj != null) {
                    totalCount += (int) countObj;
                    totalSize += (long) sizeObj;
                }
            }
        }
        return new long[]{totalCount, totalSize};
    }

    protected void onItemClicked(FileItem2 item) {
        if (this.listener != null)
            this.listener.onEntrySelected(item);

        popup.dismiss();
    }

    public void setListener(PicturePathMenu.OnEntrySelectedListener listener) {
        this.listener = listener;
    }

    public void show(View anchor, View parent, String path) {
        List<String> pathList = new ArrayList<>();
        List<String> titleList = new ArrayList<>();

        // Drops the previous call's entries so items, pathList and titleList stay aligned by
        // index.
        items.clear();

        String rootUri;
        if (AppSettings2.getInstance().getBoolean("show_folder_book", false)) {
            rootUri = BucketItem.topUri();
        } else {
            rootUri = "book://";
        }

        items.add(FileItem2.create(rootUri));
        pathList.add(rootUri);
        titleList.add(ResourceUtil.getString(StringResources.document_plugin_name));

        try {
            List<? extends FileItem2> buckets = BucketItem.fromPath("album://book/buckets/").listAll();
            for (FileItem2 fi : buckets) {
                pathList.add(fi.getLocation());
                titleList.add("/" + fi.getTitle2());
            }

            items.addAll(buckets);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.logErrorThrowable("FVBookPathMenu", "show", e);
            return;
        }

        // Moves the current path's entry to the front; idx 0 means it is already first and -1
        // means no match, and both leave the order alone. Example: a match at index 3 moves to 0
        // and the root shifts to 1.
        int idx = pathList.indexOf(path);
        if (idx > 0) {
            FileItem2 fi = items.remove(idx);
            String pathItem = pathList.remove(idx);
            String titleItem = titleList.remove(idx);

            items.add(0, fi);
            pathList.add(0, pathItem);
            titleList.add(0, titleItem);
        }

        // Looked up after the reorder, since the root may no longer be at index 0.
        int topIdx = pathList.indexOf(rootUri);
        long[] totalInfo = computeTotals();

        List<PluginMenuItem> itemList = new ArrayList<>();

        for (int i = 0; i < items.size(); ++i) {
            // Effectively final copy of i so the callback fetches this row's item when tapped.
            int index = i;

            String subTitle = null;
            if (i == topIdx) {
                subTitle = FileUtils.formatSize(totalInfo[1]) + " (" + totalInfo[0] + ")";
            } else {
                Object countObj = items.get(i).getExtra("child_count");
                Object sizeObj = items.get(i).getExtra("child_size");
                if (countObj != null && sizeObj != null) {
                    subTitle = FileUtils.formatSize((long) sizeObj) + " (" + countObj + ")";
                }
            }

            PluginMenuItem pItem = new PluginMenuItem(titleList.get(i),
                    new PluginMenuItem.ActionCallback() {
                        @Override
                        public void onAction(View v, String action) {
                            onItemClicked(items.get(index));
                        }
                    });

            // Only the first row, the current path, is set selectable.
            boolean selected = i == 0;
            pItem.setSelectable(selected);
            pItem.setDesc(subTitle);

            itemList.add(pItem);
        }

        popup.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, anchor.getWidth(), 1);
        popup.setItems(itemList);
        popup.showAt(anchor, parent);
    }
}

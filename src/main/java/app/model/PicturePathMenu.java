/*
 * Shows a popup of the picture root plus each local album bucket, each described by total size and
 * item count, and passes the chosen FileItem2 to the listener. show refills three parallel lists
 * (entries, paths, titles), moves the entry matching currentUri to the top, then builds one menu
 * item per entry. Click callbacks look up the entries field by position, so it must stay unchanged
 * while the popup is open.
 */
package app.model;

import android.view.View;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.plugin.PluginMenuItem;
import com.galnono.android.plugin.PluginMenuItem.ActionCallback;
import app.util2.FileUtils;
import app.util2.LogUtil;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import app.item.FileItem2;
import app.album.LocalAlbumFile;

public class PicturePathMenu {

    public interface OnEntrySelectedListener {
        void onEntrySelected(FileItem2 fileItem2);
    }

    private ListPopup popup = null;
    private OnEntrySelectedListener listener;

    /**
     * Shared by show, sumChildStats and the click callbacks, and cleared at the start of each
     * show.
     */
    private List<FileItem2> entries = new LinkedList<>();

    public PicturePathMenu(ViewFactory viewMaker) {
        popup = viewMaker.create(FooApp.context);
    }

    /**
     * Adds up the "child_count" (Integer) and "child_size" (Long) extras over all entries,
     * skipping any entry missing either. Example: buckets with 3 items of 100 bytes and 2 items of
     * 50 bytes give {5, 150}.
     */
    private long[] sumChildStats() {
        long childCount = 0;
        long childSize = 0;
        if (entries != null) {
            for (FileItem2 item : entries) {
                Object c = item.getExtra("child_count");
                Object c2 = item.getExtra("child_size");
                if (!(c == null || c2 == null)) {
                    childCount += (Integer) c;
                    childSize += (Long) c2;
                }
            }
        }
        return new long[]{childCount, childSize};
    }

    protected void selectEntry(FileItem2 path) {
        if (this.listener != null) {
            this.listener.onEntrySelected(path);
        }
        this.popup.dismiss();
    }

    public void setOnEntrySelectedListener(OnEntrySelectedListener listener) {
        this.listener = listener;
    }

    public void show(View v, View parent, String currentUri) {
        List<String> entryPaths = new ArrayList<>();
        List<String> entryTitles = new ArrayList<>();
        entries.clear();
        String rootPath;
        if (AppSettings2.getInstance().getBoolean("show_folder_pic", false)) {
            rootPath = LocalAlbumFile.topAlbumUri();
        } else {
            rootPath = "pic://";
        }
        entries.add(FileItem2.create(rootPath));
        entryPaths.add(rootPath);
        entryTitles.add(ResourceUtil.getString(StringResources.picture_plugin_name));
        try {
            List<FileItem2> buckets = LocalAlbumFile.fromPath("album://local/buckets/").listAll();
            for (FileItem2 bucket : buckets) {
                entryPaths.add(bucket.getLocation());
                entryTitles.add("/" + bucket.getTitle2());
            }
            entries.addAll(buckets);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.logErrorThrowable("FVPicturePathMenu", "show", e);
            return;
        }
        // move the current entry to the top
        int selectedIdx = entryPaths.indexOf(currentUri);
        // Index 0 is already on top and -1 means no match, so only a later match moves. All three
        // lists move together to stay aligned.
        if (selectedIdx > 0) {
            FileItem2 rootEntry = entries.remove(selectedIdx);
            String rootPathEntry = entryPaths.remove(selectedIdx);
            String rootTitleEntry = entryTitles.remove(selectedIdx);
            entries.add(0, rootEntry);
            entryPaths.add(0, rootPathEntry);
            entryTitles.add(0, rootTitleEntry);
        }
        // Looked up after the move, so the summed totals stay on the root row wherever it ends up.
        int topIdx = entryPaths.indexOf(rootPath);
        long[] rootStats = sumChildStats();
        List items = new ArrayList<>();
        for (int i = 0; i < entries.size(); i++) {
            String infoMsg = null;
            if (i == topIdx) {
                infoMsg = FileUtils.formatSize(rootStats[1]) + " (" + rootStats[0] + ")";
            } else {
                Object c = entries.get(i).getExtra("child_count");
                Object c2 = entries.get(i).getExtra("child_size");
                if (!(c == null || c2 == null)) {
                    infoMsg = FileUtils.formatSize((Long) c2) + " (" + c + ")";
                }
            }
            final int fi = i;
            items.add(new PluginMenuItem(entryTitles.get(i), new ActionCallback() {
                @Override
                public void onAction(View view, String identifier) {
                    PicturePathMenu.this.selectEntry(entries.get(fi));
                }
            }).setDivider(i == 0).setDesc(infoMsg));
        }
        // The popup width follows the anchor view's width.
        this.popup.setLayout(-2, v.getWidth(), 1);
        this.popup.setItems(items);
        this.popup.showAt(v, parent);
    }
}

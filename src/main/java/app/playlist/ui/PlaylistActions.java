/*
 * Supplies the two toolbar actions for selected playlist entries, delete and open-in-folder, as
 * one fixed list built in the constructor. buildMenuItems returns that same list for any
 * selection, and each action's isAvailable decides whether it applies to the current files. Both
 * click handlers read the selection from menuModel and refresh it afterwards. The open action also
 * asks the panel to refresh and then calls onActionDone, which subclasses implement.
 */
package app.playlist.ui;

import android.content.Context;
import android.view.View;

import com.galnono.android.FooApp;
import com.galnono.android.file.fv.playlist.PlaylistItem;
import com.galnono.android.modules.fs.ui.widget.AbsMultiMenuWidget;

import java.util.ArrayList;
import java.util.List;

import app.talretro.StringIds;
import app.util2.PathUtils2;
import app.util2.ResourceUtil;
import app.util2.TypedMap;
import com.galnono.android.galnono.fvvideoplayer.R;

public abstract class PlaylistActions extends AbsMultiMenuWidget {
    /**
     * Built once per widget and returned unchanged by buildMenuItems, so the two actions and their
     * listeners live as long as the widget.
     */
    List actions;

    public PlaylistActions(Context context, PlaylistPanel panel) {
        actions = new ArrayList();
        actions.add(new DeleteAction(R.drawable.toolbar_delete, ResourceUtil.getString(StringIds.action_delete),
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        List<PlaylistItem> items = menuModel.getSelectedItems();
                        for (PlaylistItem item : items) {
                            // Only entries with a positive playlist id are deleted; an entry with
                            // id zero passes DeleteAction.isAvailable but is skipped here.
                            if (item.playListId > 0) {
                                item.delete();
                            }
                        }
                        menuModel.refresh(true);
                    }
                }));

        actions.add(new OpenAction(R.drawable.toolbar_openfolder, ResourceUtil.getString(StringIds.action_open_folder),
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        List<PlaylistItem> items = menuModel.getSelectedItems();
                        // OpenAction is only offered when exactly one item is selected, so index 0
                        // is that item.
                        PlaylistItem item = items.get(0);
                        // not a file-backed list entry: open the music or video view at this item
                        if (item.playListId == -2) {
                            TypedMap p = new TypedMap();
                            // A panel list type of 1 opens the music view; any other list type
                            // opens the video view.
                            boolean isAudio = panel.listType == 1;
                            p.putValue("url", isAudio ? "music://" : "video://");
                            p.putValue("url_pos_file", item.data);
                            FooApp.WebWidgetHelper.openPlugin(isAudio ? "music" : "video", p);
                        } else {
                            TypedMap p = new TypedMap();
                            // File-backed entries open the file browser on the entry's parent
                            // directory, positioned on the entry's own path.
                            p.putValue("url", PathUtils2.getParentPath(item.data));
                            p.putValue("url_pos_file", item.data);
                            FooApp.WebWidgetHelper.openPlugin("file", p);
                        }

                        menuModel.refresh();
                        panel.requestRefresh();
                        onActionDone();
                    }
                }));
    }

    @Override
    public List buildMenuItems(List files) {
        return actions;
    }

    /**
     * Subclass hook called last by the open action, after the plugin request and both refreshes;
     * the delete action does not call it.
     */
    public abstract void onActionDone();

    class OpenAction extends MenuItem2 {
        OpenAction(int icon, String text, View.OnClickListener l) {
            super(icon, text, l);
        }

        @Override
        public boolean isAvailable(List files) {
            return files != null && files.size() == 1;
        }
    }

    class DeleteAction extends MenuItem2 {

        DeleteAction(int icon, String text, View.OnClickListener l) {
            super(icon, text, l);
        }

        @Override
        public boolean isAvailable(List files) {
            // Offered only for a non-empty selection in which every entry has a playlist id of
            // zero or more; one negative id, such as the -2 entries handled by the open action,
            // hides delete.
            if (files != null && files.size() > 0) {
                for (PlaylistItem item : (List<PlaylistItem>) files) {
                    if (item.playListId < 0) {
                        return false;
                    }
                }
                return true;
            }
            return false;
        }
    }

}

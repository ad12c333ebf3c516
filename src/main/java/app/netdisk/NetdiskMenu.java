/*
 * Extends the file list's extra menu for netdisk paths. It drops the disk usage entry, then
 * appends rename and logout for user netdisks or edit for other disks, followed by delete, all
 * wired to the callback set through setMenuListener. Without setFileInfo the parent's items pass
 * through unchanged.
 */
package app.netdisk;

import com.galnono.android.modules.fs.ui.widget.FileContentWidget;
import com.galnono.android.modules.fs.ui.widget.MultiTitleLayout;
import com.galnono.android.plugin.PluginMenuItem;
import com.galnono.android.widget.FVActionBarWidget;

import app.file.ui.FileListWidget;

import java.util.List;

import app.talretro.StringIds;
import app.util2.PathUtils2;
import app.util2.ResourceUtil;

public class NetdiskMenu extends FileListWidget {

    public NetdiskMenu(FVActionBarWidget bar, MultiTitleLayout titleLayout) {
        super(bar, titleLayout);
    }

    private PluginMenuItem.ActionCallback menuListener = null;
    private FileContentWidget fileInfo = null;

    public void setFileInfo(FileContentWidget info) {
        fileInfo = info;
    }

    public void setMenuListener(PluginMenuItem.ActionCallback menuListener) {
        this.menuListener = menuListener;
    }

    @Override
    protected List createExtraMenuItems() {
        List mis = super.createExtraMenuItems();
        if (fileInfo != null && PathUtils2.isNetdiskPath(fileInfo.getCurrentPath2())) {
            for (PluginMenuItem mi : (List<PluginMenuItem>) mis) {
                // Items are matched by their localized title, and only the first match is removed;
                // the break leaves the for-each loop before the changed list's iterator is used
                // again.
                if (mi.getTitle(null).equals(ResourceUtil.getString(StringIds.disk_usage))) {
                    mis.remove(mi);
                    break;
                }
            }
            if (PathUtils2.isUserNetdisk(fileInfo.getCurrentPath2())) {
                // Each added item shares menuListener, which is null until setMenuListener is
                // called.
                mis.add(new PluginMenuItem(ResourceUtil.getString(StringIds.action_rename), menuListener));
                mis.add(new PluginMenuItem(ResourceUtil.getString(StringIds.netdisk_logout), menuListener));
            } else {
                mis.add(new PluginMenuItem(ResourceUtil.getString(StringIds.action_edit), menuListener));
            }
            mis.add(new PluginMenuItem(ResourceUtil.getString(StringIds.action_delete), menuListener));
        }
        return mis;
    }

}

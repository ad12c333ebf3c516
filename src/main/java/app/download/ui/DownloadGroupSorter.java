/*
 * Splits a list of download items into two localized groups: a completed group (status 3) and an
 * in-progress group (every other status). The ascending flag only decides which group comes first.
 * A group with no items is left out, so the result holds zero, one or two groups.
 */
package app.download.ui;

import app.grouping.Grouper;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import com.galnono.android.modules.downloadmgr.DownloadItem;

import java.util.ArrayList;
import java.util.List;

public class DownloadGroupSorter implements Grouper {
    boolean completedFirst = false;

    public DownloadGroupSorter(boolean completedFirst) {
        this.completedFirst = completedFirst;
    }

    @Override
    public boolean isAscending() {
        return completedFirst;
    }

    @Override
    public void setAscending(boolean ascending) {
        completedFirst = ascending;
    }

    @Override
    public List group(List items) {
        Group complete = new Group();
        complete.label = ResourceUtil.getString(StringResources.title_complete);
        Group progress = new Group();
        progress.label = ResourceUtil.getString(StringResources.progress_ongoing);

        // The raw list is cast without a check, so every element must be a DownloadItem or the
        // loop throws ClassCastException.
        for (DownloadItem dItem : (List<DownloadItem>) items) {
            // status 3: completed
            if (dItem.status != 3) {
                progress.items.add(dItem);
            } else {
                complete.items.add(dItem);
            }
        }


       List<Group> groups = new ArrayList<>();
        // Example: two completed items, no ongoing ones and ascending false give a list holding
        // only the completed group.
        if (isAscending()) {
            if (complete.items.size() > 0) {
                groups.add(complete);
            }

            if (progress.items.size() > 0) {
                groups.add(progress);
            }
        } else {
            if (progress.items.size() > 0) {
                groups.add(progress);
            }
            if (complete.items.size() > 0) {
                groups.add(complete);
            }
        }



        return groups;

    }
}

/*
 * Decides whether a plugin item may appear in quick access and whether a shortcut may be pinned.
 * Both checks apply the same gates in the same order: a non-null item, AndroidVersion.isSupported,
 * a test on the item's kind, and DocumentRWUtil.isRestricted returning false.
 */
package app.util2;

import app.document.DocumentRWUtil;
import app.items.AppItem;
import app.items.PathItem;
import app.items.Shortcut;
import app.items.ShortcutItem;

import com.galnono.android.plugin.PluginBase;

public abstract class ItemPolicy {
    public static boolean isQuickAccessItem(PluginBase.PluginItem item) {
        if (item == null)
            return false;

        if (!AndroidVersion.isSupported())
            return false;

        // The id list is fixed and matched case-sensitively, so "HISTORY" passes while "history"
        // fails.
        if (!"file".equals(item.id)
                && !"HISTORY".equals(item.id)
                && !"BOOKMARK".equals(item.id)
                && !"clipboard".equals(item.id)
                && !"note".equals(item.id)
                && !"disk_usage".equals(item.id)
                && !"app".equals(item.id))
            return false;

        if (DocumentRWUtil.isRestricted()) {
            return false;
        }

        return true;
    }

    /**
     * Path items always pass the kind test, app items pass only for a HISTORY or BOOKMARK
     * activity, and shortcut items pass for one of five action codes; any other Shortcut keeps
     * action 0, which is not listed, and fails.
     */
    public static boolean isPinnableItem(Shortcut item) {
        if (item == null)
            return false;

        if (!AndroidVersion.isSupported())
            return false;

        int action = 0;
        boolean isHistoryBookmark = false;

        if (item instanceof ShortcutItem) {
            ShortcutItem sItem = (ShortcutItem) item;
            action = sItem.action;
        } else if (item instanceof AppItem) {
            AppItem aItem = (AppItem) item;

            if ("HISTORY".equals(aItem.activity) || "BOOKMARK".equals(aItem.activity)) {
                isHistoryBookmark = true;
            }
        }

        if (!(item instanceof PathItem)
                && !isHistoryBookmark
                && action != 22
                && action != 21
                && action != 13
                && action != 39
                && action != 1
        ) {
            return false;
        }

        if (DocumentRWUtil.isRestricted()) {
            return false;
        }

        return true;
    }
}

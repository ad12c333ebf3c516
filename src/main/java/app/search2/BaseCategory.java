/*
 * Base for search result categories. A subclass supplies a key, a label, cacheability and a search
 * over a keyword with a cancel checker. The base stores the group id and exposes a GroupItem title
 * provider that forwards to the subclass. Categories are selectable and not filterable unless a
 * subclass overrides this.
 */
package app.search2;

import com.galnono.android.modules.fs.ui.widget.AbsMultiMenuWidget;

import java.util.List;

import app.task.CancelChecker;
import app.sort.GroupItem;
import app.util2.LocaleUtils;

public abstract class BaseCategory {
    /**
     * Delegates label and id back to this category, so a subclass's getLabel override changes the
     * header text.
     */
    GroupItem titleProvider = new GroupItem() {
        @Override
        public String getLabel(int totalCount) {
            return BaseCategory.this.getLabel(totalCount);
        }

        @Override
        public long getGroupId() {
            return BaseCategory.this.getGroupId3();
        }
    };
    private int groupId;
    protected AbsMultiMenuWidget menu;

    public BaseCategory(int groupId) {
        this.groupId = groupId;
    }

    /**
     * A count of exactly 100 is shown as "99+"; any other count, including one above 100, is
     * formatted as it is. Example: 100 gives "99+" and 42 gives "42".
     */
    protected String formatCount(int count) {
        if (count == 100) {
            return LocaleUtils.formatNumber(99) + "+";
        }
        return "" + LocaleUtils.formatNumber(count);
    }

    public final long getGroupId3() {
        return this.groupId;
    }

    public abstract String getKey();

    public abstract String getLabel(int i);

    public abstract boolean isCacheable();

    public abstract List search(String keyword, CancelChecker cancelChecker);

    public AbsMultiMenuWidget getMenu() {
        return this.menu;
    }

    public GroupItem getTitleProvider() {
        return this.titleProvider;
    }

    public boolean isSelectable() {
        return true;
    }

    public boolean isFilterable() {
        return false;
    }
}

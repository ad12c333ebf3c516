/*
 * Keeps NaturalComparator's folder-first natural ordering, but groups the results with a
 * PathGrouper instead of by initial letter.
 */
package sort;

import app.grouping.Grouper;
import app.grouping.PathGrouper;

public class DefaultNaturalComparator extends NaturalComparator {
    public DefaultNaturalComparator(boolean ascending) {
        super(ascending);
    }

    @Override
    public Grouper createGrouper() {
        return new PathGrouper(isAscending());
    }
}

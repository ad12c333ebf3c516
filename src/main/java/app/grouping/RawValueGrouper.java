/*
 * Buckets items by FileItem2 modified time through LongKeyGrouper; items of any other type get 0.
 */
package app.grouping;

import app.item.ExtraItem;
import app.item.FileItem2;

public class RawValueGrouper extends LongKeyGrouper {
	public RawValueGrouper(boolean asc) {
		super(asc);
	}

	@Override
	long sortKey(ExtraItem f) {
		if (f instanceof FileItem2) {
			return ((FileItem2) f).getModifiedTime();
		}
		return 0;
	}
}

/*
 * Buckets items through LongKeyGrouper by a value checked in this order: the count for Countable
 * items, then the FileItem2 timestamp, then the last-modified time.
 */
package app.grouping;

import app.item.ExtraItem;
import app.item.FileItem2;
import app.sort.Countable;

public class TimestampGrouper extends LongKeyGrouper {
	public TimestampGrouper(boolean asc) {
		super(asc);
	}

	@Override
	long sortKey(ExtraItem f) {
		if (f instanceof Countable) {
			return ((Countable) f).getCount();
		}
		if (f instanceof FileItem2) {
			return ((FileItem2) f).getTimestamp();
		}
		return f.getLastModified();
	}
}

/*
 * Groups files by the parent path of their identifier and shows each group label in the display
 * form from toDisplayPath, which StringKeyGrouper also applies when comparing labels.
 */
package app.grouping;

import app.item.ExtraItem;
import app.item.FileItem2;
import app.util2.PathUtils2;

public class PathGrouper extends StringKeyGrouper {
	public PathGrouper(boolean asc) {
		super(asc);
	}

	@Override
	protected String normalizeKey(String key) {
		return PathUtils2.toDisplayPath(key);
	}

	@Override
	protected String labelOf(ExtraItem f) {
		return pathOf((FileItem2) f);
	}
	
	protected String pathOf(FileItem2 f) {
		return PathUtils2.getParentPath(f.getIdentifier());
	}
}

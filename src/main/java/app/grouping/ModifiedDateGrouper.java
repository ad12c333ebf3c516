/*
 * Groups items by last-modified time through LongKeyGrouper; when directoriesFirst is on,
 * FileItem2 directories are marked as folders, so they form their own groups sorted ahead of
 * files.
 */
package app.grouping;

import app.item.ExtraItem;
import app.item.FileItem2;

public class ModifiedDateGrouper extends LongKeyGrouper implements Grouper.DirectoryFirstAware {
	boolean directoriesFirst = false;

	public ModifiedDateGrouper(boolean asc) {
		super(asc);
	}

    @Override
    public void setDirectoriesFirst(boolean value) {
        directoriesFirst = value;
    }

	@Override
	long sortKey(ExtraItem f) {
		return f.getLastModified();
	}

	@Override
	protected boolean isFolder(ExtraItem tl) {
		// When enabled, folders are grouped separately and displayed first,
		// regardless of sort direction.
		if (directoriesFirst && tl instanceof FileItem2) {
			return ((FileItem2) tl).isDirectory2();
		}
		return super.isFolder(tl);
	}
}

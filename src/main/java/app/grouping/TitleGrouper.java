/*
 * Groups music files by album name. A null or empty album, and any non-music item, go under the
 * other label, and StringKeyGrouper sets the order.
 */
package app.grouping;

import android.text.TextUtils;

import app.item.ExtraItem;
import app.item.FileItem2;
import app.item.MusicFile;

public class TitleGrouper extends StringKeyGrouper {
	public TitleGrouper(boolean asc) {
		super(asc);
	}

	protected String labelOf(ExtraItem f) {
		return titleOf((FileItem2) f);
	}

	protected String titleOf(FileItem2 f) {
		String key = null;
		if (f instanceof MusicFile) {
			if (!TextUtils.isEmpty(((MusicFile) f).album)) {
				key = ((MusicFile) f).album;
			}
		}

		if (key == null) {
			key = otherLabel;
		}
		return key;
	}
}

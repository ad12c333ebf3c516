/*
 * Groups music files by artist. Files with an empty or null artist, and every non-music item, go
 * under the other label, which StringKeyGrouper ranks after ordinary labels when ascending.
 */
package app.grouping;

import android.text.TextUtils;

import app.item.ExtraItem;
import app.item.FileItem2;
import app.item.MusicFile;

public class SubtitleGrouper extends StringKeyGrouper {
	public SubtitleGrouper(boolean asc) {
		super(asc);
	}
	
	protected String labelOf(ExtraItem f) {
		return subtitleOf((FileItem2) f);
	}
	
	protected String subtitleOf(FileItem2 f) {
		String key= null;
		if (f instanceof MusicFile) {
			if (!TextUtils.isEmpty(((MusicFile) f).artist)) {
				key = ((MusicFile) f).artist;
			}
		}
		
		if (key == null) {
			key = otherLabel;
		}
		return key;
	}
}

/*
 * Groups files by the lower-cased extension of getTitle2. Directories go to the folder label, and
 * files with no title or no extension go to the other label; StringKeyGrouper sets the order.
 */
package app.grouping;

import android.text.TextUtils;

import app.item.ExtraItem;
import app.item.FileItem2;
import app.util2.PathUtils2;

public class NameGrouper extends StringKeyGrouper {
	public NameGrouper(boolean asc) {
		super(asc);
	}
	
	protected String labelOf(ExtraItem f) {
		return nameOf((FileItem2) f);
	}
	
	protected String nameOf(FileItem2 f) {
		if (f.isDirectory2())
			return folderLabel;
		
		String name = f.getTitle2();
		if (name == null)
			return otherLabel;
		
		name = PathUtils2.getExtension(name);
		if (TextUtils.isEmpty(name))
			return otherLabel;
		else
			return name.toLowerCase();
	}
}

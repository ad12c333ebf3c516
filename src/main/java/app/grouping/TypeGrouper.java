/*
 * Sorts clipboard items into three groups: items whose order text ArrayUtils.isNumber accepts,
 * file items, and the remaining text items. The number test runs before the file test, so a file
 * item with numeric text lands in the first group. Ascending lists the number, text and file
 * groups in that order, and descending reverses it; empty groups are dropped.
 */
package app.grouping;

import app.item.ExtraItem;
import app.util2.ArrayUtils;
import app.util2.ResourceUtil;
import app.util2.StringResources;

import com.galnono.android.clipboard.FVClipboardItem;

import java.util.ArrayList;
import java.util.List;

public class TypeGrouper implements Grouper {
	boolean ascending;
	public TypeGrouper(boolean asc) {
		ascending = asc;
	}
	
	@Override
	public boolean isAscending() {
		return ascending;
	}
	
	@Override
	public void setAscending(boolean ascending) {
		this.ascending = ascending;
	} 

	@Override
	public List<Group> group(List<?> list) {
		Group plugins = new Group();
		plugins.label = ResourceUtil.getString(StringResources.number_plugin_name);		
		Group text = new Group();
		text.label = ResourceUtil.getString(StringResources.txt);
		Group file = new Group();
		file.label = ResourceUtil.getString(StringResources.file);
		
		for (ExtraItem f : (List<ExtraItem>) list) {
			// Every element is cast to FVClipboardItem, so the list must hold only clipboard
			// items.
			FVClipboardItem clipboardItem = (FVClipboardItem) f;
			if(ArrayUtils.isNumber(f.getTextForOrder())) {
				plugins.items.add(f);
			} else if(clipboardItem.isFile()) {
				file.items.add(f);
			} else {
				text.items.add(f);
			}
		}

		List<Group> groups = new ArrayList<Group>();
		if (isAscending()) {
			if (plugins.items.size() > 0)
				groups.add(plugins);
			if (text.items.size() > 0)
				groups.add(text);
			if (file.items.size() > 0)
				groups.add(file);
		} else {
			if (file.items.size() > 0)
				groups.add(file);
			if (text.items.size() > 0)
				groups.add(text);
			if (plugins.items.size() > 0)
				groups.add(plugins);
		}

		return groups;		
	}	
}

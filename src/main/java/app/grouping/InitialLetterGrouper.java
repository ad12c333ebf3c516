/*
 * Groups items by the upper-cased first character of their order text, and orders the groups with
 * a primary-strength Collator. initialOf prefers an app's stored pinyin, converts multi-byte first
 * characters through toPinyin, and, when directoriesFirst is on, marks folders with a folder
 * prefix. group collects items into a TreeMap keyed by that initial, whose comparator puts
 * prefixed folder keys ahead of plain ones and applies the ascending flag within each kind.
 */
package app.grouping;

import android.text.TextUtils;

import app.item.AppEntry;
import app.item.ExtraItem;
import app.item.FileItem2;
import app.util2.OnOpenFileChooserListener;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class InitialLetterGrouper implements Grouper, Grouper.DirectoryFirstAware {
	boolean ascending;
    boolean directoriesFirst = false;

	protected final Collator collator = Collator.getInstance();

	public InitialLetterGrouper(boolean asc) {
		ascending = asc;
		collator.setStrength(Collator.PRIMARY);
	}
	
	private String initialOf(ExtraItem f) {
		if (f instanceof AppEntry) {
			AppEntry appEntry = (AppEntry) f;
			if (!TextUtils.isEmpty(appEntry.getAppInfo().pinyin)) {
				return appEntry.getAppInfo().pinyin.substring(0, 1);
			}
		}

		String key = f.getTextForOrder().trim();
		String s;
		// A blank or empty order text falls back to a single space as its initial.
		if (key.length() >= 1)
			s = key.substring(0, 1);
		else 
			s = " ";

		// Only characters that take two or more bytes in the platform default charset go through
		// toPinyin; a failed or empty conversion keeps the original character.
		if (s.getBytes().length >= 2) {
			try {
				OnOpenFileChooserListener.PinyinResult result = OnOpenFileChooserListener.toPinyin(s);
				if (!TextUtils.isEmpty(result.pinyin)) {
					s = result.pinyin.substring(0, 1);
				}
			} catch (Exception e) {
			}
		}

        // When directories are kept apart, folders get a small folder icon
        // so they are easy to identify at a glance.
        if (directoriesFirst && f instanceof FileItem2 && ((FileItem2) f).isDirectory2()) {
            s = "📁 " + s;
        }

		return s;

	}

	@Override
	public boolean isAscending() {
		return ascending;
	}

    @Override
    public void setDirectoriesFirst(boolean value) {
        directoriesFirst = value;
    }

	@Override
	public void setAscending(boolean ascending) {
		this.ascending = ascending;
	}

	@Override
	public List<Group> group(List<?> list) {
		List<Group> groups = new ArrayList<Group>();

		// The TreeMap treats collator-equal keys as one, so initials that differ only by accent,
		// such as É and E, share one group labelled with the first key seen.
		Map<String, Group> groupMap = new TreeMap<String, Group>(new Comparator<String>() {
			@Override
			public int compare(String lhs, String rhs) {
                if (directoriesFirst) {
                    boolean lDir = lhs.startsWith("📁 ");
                    if (lDir == rhs.startsWith("📁 ")) {
                        return collator.compare(lhs, rhs) * (ascending ? 1 : -1);
                    }
                    // Prefixed folder keys sort first whatever the direction, ahead of plain
                    // initials.
                    return lDir ? -1 : 1;
                }
				return collator.compare(lhs, rhs) * (ascending ? 1 : -1);
			}
		});

		for (ExtraItem f : (List<ExtraItem>) list) {
			// Upper-casing makes a and A share one key.
			String key = initialOf(f).toUpperCase();

			Group group = groupMap.get(key);
			if (group == null) {
				group = new Group();
				groupMap.put(key, group);

				group.label = key;
			}

			group.items.add(f);
		}
		groups.addAll(groupMap.values());
		return groups;

	}
}

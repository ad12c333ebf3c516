/*
 * Splits items into two groups by how many days have passed since the app's last recorded use: up
 * to seven days, and the rest. lastAccessOf reads the usage time from AppCache only for AppEntry
 * items; other items, and apps with no usage record, get 0 as their time. Empty groups are
 * dropped, and ascending puts the older group first.
 */
package app.grouping;

import app.item.AppEntry;
import app.item.FileItem2;
import app.util2.AppCache;
import app.util2.DateUtils;
import app.util2.ResourceUtil;
import app.util2.StringResources;

import java.util.ArrayList;
import java.util.List;

public class DateGrouper implements Grouper {
	/**
	 * No constructor sets this, so it starts false, which lists the recent group first until
	 * setAscending is called.
	 */
	boolean ascending ;
	
	private long lastAccessOf(FileItem2 f) {
        long last = 0;
        if (f instanceof AppEntry) {
            AppCache.UsageStat u = AppCache.getUsage(((AppEntry) f).getAppInfo().packageName, 0);
            if (u != null) last = u.time;
        }
		return last;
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
		Group lessThan7Days = new Group();
		lessThan7Days.label = ResourceUtil.getString(StringResources.date_in_1week);
		Group moreThan7Days = new Group();
		moreThan7Days.label = ResourceUtil.getString(StringResources.setting_other);

		for (FileItem2 f : (List<FileItem2>) list) {
			long last = lastAccessOf(f);
			// A gap of exactly 7 days still counts as recent, because the test below is <= 7.
			long days = DateUtils.daysBetween(last, System.currentTimeMillis());
			if (days <= 7) {
				lessThan7Days.items.add(f);
			} else if (days > 7) {
				moreThan7Days.items.add(f);
			}
		}

		List<Group> groups = new ArrayList<Group>();
		if (isAscending()) {
			if (moreThan7Days.items.size() > 0)
				groups.add(moreThan7Days);
			if (lessThan7Days.items.size() > 0)
				groups.add(lessThan7Days);
		} else {
			if (lessThan7Days.items.size() > 0)
				groups.add(lessThan7Days);
			if (moreThan7Days.items.size() > 0)
				groups.add(moreThan7Days);
		}

		return groups;
	}
}

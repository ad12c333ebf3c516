/*
 * Sorts files into six size ranges measured in binary units and puts every directory into a single
 * folder group. Size buckets are gathered smallest first, empty ones are dropped, and the list is
 * reversed when not ascending. The folder group, if it is not empty, goes first in either
 * direction.
 */
package app.grouping;

import app.item.FileItem2;
import app.util2.ResourceUtil;
import app.util2.StringResources;

import java.util.ArrayList;
import java.util.List;

public class SizeBucketGrouper implements Grouper {
	boolean ascending;

	public SizeBucketGrouper(boolean asc) {
		ascending = asc;
	}

	@Override
	public boolean isAscending() {
		return ascending;
	}

	@Override
	public void setAscending(boolean asc) {
		ascending = asc;
	}

	@Override
	public List<Group> group(List<?> list) {
		Group folder = new Group();
		folder.label = ResourceUtil.getString(StringResources.folder);

		Group g10KB = new Group();
		g10KB.label = "0-10KB";
		Group g100KB = new Group();
		g100KB.label = "10-100KB";
		Group g1MB = new Group();
		g1MB.label = "100KB-1MB";
		Group g16MB = new Group();
		g16MB.label = "1-16MB";
		Group g128MB = new Group();
		g128MB.label = "16-128MB";
		Group gMore = new Group();
		gMore.label = "128MB+";

		for (FileItem2 f : (List<FileItem2>) list) {
			if (f.isDirectory2()) {
				folder.items.add(f);
				continue;
			}
			long size = f.getSize();
			// Each threshold is an exclusive upper bound: a file of exactly 10 240 bytes goes to
			// 10-100KB, and one of 1 048 576 bytes goes to 1-16MB.
			if (size < 10L * 1024) {
				g10KB.items.add(f);
			} else if (size < 100L * 1024) {
				g100KB.items.add(f);
			} else if (size < 1024L * 1024) {
				g1MB.items.add(f);
			} else if (size < 16L * 1024 * 1024) {
				g16MB.items.add(f);
			} else if (size < 128L * 1024 * 1024) {
				g128MB.items.add(f);
			} else {
				gMore.items.add(f);
			}
		}

		List<Group> groups = new ArrayList<Group>();
		if (g10KB.items.size() > 0)
			groups.add(g10KB);
		if (g100KB.items.size() > 0)
			groups.add(g100KB);
		if (g1MB.items.size() > 0)
			groups.add(g1MB);
		if (g16MB.items.size() > 0)
			groups.add(g16MB);
		if (g128MB.items.size() > 0)
			groups.add(g128MB);
		if (gMore.items.size() > 0)
			groups.add(gMore);

		if (!ascending) {
			// The reversal builds a new list instead of reversing in place, and the folder group
			// is inserted at its front afterwards.
			List<Group> descendingGroups = new ArrayList<Group>();
			for (int i = groups.size() - 1; i >= 0; i--) {
				descendingGroups.add(groups.get(i));
			}
			if (folder.items.size() > 0)
				descendingGroups.add(0, folder);
			return descendingGroups;
		}

		if (folder.items.size() > 0)
			groups.add(0, folder);
		return groups;
	}
}

/*
 * Buckets timed media into duration ranges, choosing the bucket set from the type of the first
 * element: five ranges for videos and video albums, two for music and media albums. Durations are
 * in milliseconds and are tested from the longest bound downward, so each item lands in exactly
 * one range. Groups are built short to long, empty ones are dropped, and the list is reversed when
 * not ascending. An empty list, or one whose first element is neither kind, yields no groups.
 */
package app.grouping;

import app.album.MediaAlbumFile;
import app.album.VideoAlbum;
import app.item.FileItem2;
import app.item.MusicFile;
import app.item.VideoItem;
import app.sort.Timed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DurationGrouper implements Grouper {
	boolean ascending;
	public DurationGrouper(boolean asc) {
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
		List<Group> groups = new ArrayList<Group>();

		if (list.size() > 0) {
			if (list.get(0) instanceof VideoItem || list.get(0) instanceof VideoAlbum) {
				Group lessthan15s = new Group();
				lessthan15s.label = "0-15s";
				Group lessthan1m = new Group();
				lessthan1m.label = "15s-1m";
				Group lessthan5m = new Group();
				lessthan5m.label = "1m-5m";
				Group lessthan30m = new Group();
				lessthan30m.label = "5m-30m";
				Group morethan30m = new Group();
				morethan30m.label = ">30m";

				for (FileItem2 f : (List<FileItem2>) list) {
					long duration = 0;
					// Video items that do not implement Timed keep a duration of 0 and go to the
					// 0-15s group.
					if (f instanceof Timed)
						duration = ((Timed) f).getDuration();
						
					// Example: 90 000 ms fails the 30 and 5 minute tests and passes 60 000, so it
					// goes to 1m-5m.
					if (duration >= 30 * 60 * 1000) {
						morethan30m.items.add(f);
					} else if (duration >= 5 * 60 * 1000) {
						lessthan30m.items.add(f);
					} else if (duration >= 60 * 1000) {
						lessthan5m.items.add(f);
					} else if (duration >= 15 * 1000) {
						lessthan1m.items.add(f);
					} else {
						lessthan15s.items.add(f);
					}
				}

				if (lessthan15s.items.size() > 0)
					groups.add(lessthan15s);
				if (lessthan1m.items.size() > 0)
					groups.add(lessthan1m);
				if (lessthan5m.items.size() > 0)
					groups.add(lessthan5m);
				if (lessthan30m.items.size() > 0)
					groups.add(lessthan30m);
				if (morethan30m.items.size() > 0)
					groups.add(morethan30m);
			} else if (list.get(0) instanceof MusicFile || list.get(0) instanceof MediaAlbumFile) {
				Group lessthan30s = new Group();
				lessthan30s.label = "0-30s";
				Group morethan30m = new Group();
				morethan30m.label = ">30s";

				for (FileItem2 f : (List<FileItem2>) list) {
					// Here every element is cast to Timed directly, so this branch expects each
					// item in the list to provide a duration.
					long duration = ((Timed) f).getDuration();
					// Exactly 30 000 ms counts toward the longer group.
					if (duration >= 30 * 1000)
						morethan30m.items.add(f);
					else
						lessthan30s.items.add(f);
				}

				if (lessthan30s.items.size() > 0)
					groups.add(lessthan30s);
				if (morethan30m.items.size() > 0)
					groups.add(morethan30m);
			}

			if (!ascending)
				Collections.reverse(groups);

		}

		return groups;
	}
}

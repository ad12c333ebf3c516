/*
 * Defines the grouping contract: a grouper splits a list into labelled Group buckets and keeps an
 * ascending flag that sets the order of the groups it returns.
 */
package app.grouping;

import java.util.ArrayList;
import java.util.List;

public interface Grouper {
	public static class Group{
		public List<Object> items = new ArrayList<Object>();
		public String label ;
		public String key ;
		public boolean directory = false;
		
		/**
		 * Calling this while label is null throws NullPointerException.
		 */
		public long hashKey()
		{
			return label.hashCode();
		}
	}
	
	boolean isAscending();
	void setAscending(boolean ascending);
	List<Group> group(List<?> list);

	/**
	 * Implemented by groupers that can keep directories apart from other items.
	 */
	public interface DirectoryFirstAware {
		void setDirectoriesFirst(boolean directoriesFirst);
	}
}

/*
 * Abstract contract for a grouped list, addressed by flat index for top-level items and by group
 * and child pairs for children, with per-child selection, membership test, title, emptiness check
 * and reset.
 */
package app.client.base;

import app.sort.ChildItem;
import app.sort.GroupItem;

import java.util.List;

public abstract class GroupListSource {
	public abstract int getItemCount();

	public abstract void setSelected(boolean selected, int group, int child);

	public abstract GroupItem getItemAt(int index);

	public abstract int getItemType(int index);

	public abstract ChildItem getItem(int group, int child);

	public abstract List getItems();

	public abstract boolean contains(ChildItem item);

	public abstract boolean isSelected(int group, int child);

	public abstract String getTitle();

    public abstract boolean isEmpty() ;

	public abstract void reset() ;
}

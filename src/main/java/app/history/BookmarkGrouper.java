/*
 * Splits bookmark items into sections by parent group for a grouped list, then sorts the sections
 * by label in natural order. Root items share one section with a localized default label. Items in
 * a nested group are labelled with that group's full path from BookmarkManager.
 */
package app.history;

import app.grouping.Grouper;

import app.item.BookmarkItem;
import app.item.BookmarkRecord;

import app.sort.ViewSortUtil;

import app.util2.ResourceUtil;
import app.util2.StringResources;

import bookmark.BookmarkManager;

import sort.NaturalComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class BookmarkGrouper implements Grouper {
   NaturalComparator sortSetting = (NaturalComparator)ViewSortUtil.createSort(10);
   Comparator groupComparator = new Comparator() {
      public int compareGroups(BookmarkGrouper.GroupItem lhs, BookmarkGrouper.GroupItem rhs) {
         return sortSetting.compareNatural(lhs.label, rhs.label);
      }

      @Override
      public int compare(Object lhs, Object rhs) {
         return this.compareGroups((BookmarkGrouper.GroupItem)lhs, (BookmarkGrouper.GroupItem)rhs);
      }
   };

   /**
    * Sections are keyed by parent title, or by the default label at the root. Groups with the same
    * title therefore share a section, and the first item seen sets its order from extraId.
    */
   private Grouper.Group getOrCreateGroup(HashMap<String, Grouper.Group> groups, BookmarkItem item) {
      String groupName = item.parentTitle;
      if (item.parentId == 0L) {
         groupName = ResourceUtil.getString(StringResources.setting_default);
      }

      if (groups.containsKey(groupName)) {
         return groups.get(groupName);
      } else {
         BookmarkGrouper.GroupItem i = new BookmarkGrouper.GroupItem();
         i.label = groupName;
         BookmarkRecord parentNode = BookmarkManager.getInstance().getNode(item.parentId);
         // A group directly under the root keeps its plain title. Deeper groups show their path.
         if (parentNode != null && parentNode.parentId != 0L) {
            i.label = BookmarkManager.getInstance().getPath(parentNode);
         }

         i.order = item.extraId;
         groups.put(groupName, i);
         return i;
      }
   }

   @Override
   public boolean isAscending() {
      return false;
   }

   @Override
   public void setAscending(boolean ascending) {
   }

   @Override
   public List group(List data) {
      HashMap<String, Grouper.Group> temp = new HashMap<>();

      for (BookmarkItem item : (List<BookmarkItem>) data) {
         Grouper.Group gi = this.getOrCreateGroup(temp, item);
         gi.items.add(item);
      }

      List<Grouper.Group> groups = new ArrayList<>(temp.values());
      // Sorted only by label through the natural comparator. The order field does not take part.
      Collections.sort(groups, this.groupComparator);
      return groups;
   }

   class GroupItem extends Grouper.Group {
      long order;
   }
}

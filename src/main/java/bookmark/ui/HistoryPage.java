package bookmark.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import app.backup.FileActions;
import app.browser.FileListWidgetAdapter;
import app.browser.PathActionListener;
import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager;
import app.file.ui.FileBrowserView;
import app.filetype.BookmarkToolbar;
import app.filetype.TypeLabelResolver;
import app.grouping.Grouper;
import app.grouping.ModifiedDateGrouper;
import app.item.BookmarkItem;
import app.item.ExtraItem;
import app.item.FileItem2;
import app.item.HistoryFile;
import app.sort.ViewSortUtil;
import app.util2.ArrayUtils;
import app.util2.TypedMap;
import com.galnono.android.modules.filemgr.FileDetailViewHolder;
import com.galnono.android.modules.filemgr.FileViewHolder;
import com.galnono.android.modules.fs.ui.BaseViewHolder;
import com.galnono.android.modules.fs.ui.widget.AbsMultiMenuWidget;
import com.galnono.android.modules.fs.ui.widget.FileContentWidget;
import com.galnono.android.modules.fs.ui.widget.FileToolbarWidget;
import com.galnono.android.modules.fs.ui.widget.MultiTitleLayout;
import com.galnono.android.modules.fs.ui.widget.PinnedSectionWidget;
import com.galnono.android.modules.fs.ui.widget.SelectableListController;
import com.galnono.android.plugin.PluginBase;
import com.galnono.android.widget.FVActionBarWidget;
import com.galnono.android.widget.FVWebWidget;

import file.filter.KeywordFilter;

import fileview.FileListView;
import fileview.adapter.DetailItemAdapter;

import java.util.List;

import sort.BaseComparator;
import sort.ExtensionComparator;
import sort.ModifiedTimeComparator;
import sort.NaturalComparator;

import workflow.WorkflowManager2;
import com.galnono.android.galnono.fvvideoplayer.R;

public class HistoryPage extends FileBrowserView {
   /**
    * Returns the type for HistoryFile or BookmarkItem entries. Any other item gets null, which
    * matches none of the type checks below.
    */
   public static String getItemType(FileItem2 item) {
      String type = null;
      if (item instanceof HistoryFile) {
         type = ((HistoryFile)item).getType();
      } else if (item instanceof BookmarkItem) {
         type = ((BookmarkItem)item).getType();
      }

      return type;
   }

   private boolean initialized = false;

   public HistoryPage(Context context) {
      super(context);
   }

   @Override
   protected AbsMultiMenuWidget createMenuProvider() {
      return new BookmarkToolbar(getContext(), this);
   }

   @Override
   protected void initViews() {
      // Both plugin entry points call initViews. The flag makes the base setup and the grouped
      // mode run only once.
      if (!initialized) {
         initialized = true;
         super.initViews();
         contentWidget.setViewMode(2);
         ((PinnedSectionWidget)contentWidget).setGroupMode(true);
      }
   }

   /**
    * Chooses a grouper from the class of the saved history comparator. Extension sort groups by
    * type label, modified-time sort by date, and natural sort uses the comparator's own grouper.
    * Anything else groups by date, descending.
    */
   protected Grouper getSortSetting() {
      BaseComparator sortSetting = ViewSortUtil.createSortByKey("VIEW_SORT_HISTORY");
      Grouper grouper;
      if (sortSetting instanceof ExtensionComparator) {
         grouper = new TypeLabelResolver(sortSetting.isAscending());
      } else if (sortSetting instanceof ModifiedTimeComparator) {
         grouper = new ModifiedDateGrouper(sortSetting.isAscending());
      } else if (sortSetting instanceof NaturalComparator) {
         grouper = sortSetting.createGrouper();
      } else {
         grouper = new ModifiedDateGrouper(false);
      }

      return grouper;
   }

   protected String getHomeUrl() {
      return "history://";
   }

   /**
    * Only view index 0 is served. It hands out the root view, and any other index gets null.
    */
   public PluginBase.ViewInfo fillPluginResult(int viewIndex, PluginBase.ViewInfo viewInfo) {
      PluginBase.ViewInfo newViewInfo = null;
      if (viewIndex == 0) {
         initViews();
         viewInfo.viewType = viewIndex;
         viewInfo.view = rootView;
         viewInfo.layoutParams = null;
         newViewInfo = viewInfo;
      }

      return newViewInfo;
   }

   /**
    * Items are cast to HistoryFile before being opened.
    */
   protected void openItem(FileItem2 item) {
      FileActions.openBookmarkItem((HistoryFile)item);
   }

   public int handlePluginAction(TypedMap params) {
      initViews();
      fileWidget.setTitleVisible(true);
      fileWidget.showMenuButton(true);
      if (params != null) {
         final int action = params.getIntOr("pluginAction", 0);
         final String keyword = params.getStringOr("keyword", null);
         // Action 2 applies the given keyword as a filter once the list has loaded
         if (keyword != null && keyword.length() > 0 && action == 2) {
            // The listener removes itself after its first call, so the search starts once, after
            // the first load completes.
            contentWidget.addLoadListener(new PathActionListener() {
               public void handleSelection(String path, FileItem2 selectedFile, List sameLayerItems) {
                  fileWidget.startSearch(keyword, true);
                  contentWidget.removeLoadListener(this);
               }

               @Override
               public void onEntryAction(String path, int action) {
               }

               @Override
               public void onEntryDeleted(String path) {
               }

               @Override
               public void onEntriesSelected(String currentPath, ExtraItem selectedFile, List sameLayerItems) {
                  this.handleSelection(currentPath, (FileItem2)selectedFile, sameLayerItems);
               }
            });
         }
      }

      ((PinnedSectionWidget)contentWidget).setHeaderListener(getSortSetting());
      // The "url" parameter is used when present. No params or no url fall back to the home URL.
      String path = null;
      if (params == null) {
         path = this.getHomeUrl();
      } else {
         path = params.getStringOr("url", null);
      }

      if (path == null) {
         path = this.getHomeUrl();
      }

      this.contentWidget.navigateTo(path);
      return 0;
   }

   @Override
   protected FileToolbarWidget createFileWidget() {
      return new HistoryActionBar((FVActionBarWidget)this.rootView.findViewById(R.id.title_bar), (MultiTitleLayout)this.rootView.findViewById(R.id.multi_title));
   }

   @Override
   protected FileContentWidget createContentWidget() {
      return new HistoryWidget(this.context, this);
   }

   @Override
   protected FileListView createNavigator() {
      // On a sort change the header grouper is rebuilt to match. The list reloads only when the
      // change flag is set.
      return new FileListWidgetAdapter(contentWidget) {
         @Override
         public void setSortMode(BaseComparator sortSetting, boolean changed) {
            ((PinnedSectionWidget) widget).setHeaderListener(getSortSetting());
            if (changed) {
               widget.refreshList(true);
            }

         }
      };
   }

   public static class HistoryWidget extends PinnedSectionWidget {
      HistoryPage owner;

      public HistoryWidget(Context context, HistoryPage owner) {
         super(context);
         this.owner = owner;
         // Web entries match the keyword in either title or location. Every other type matches on
         // title only.
         this.keywordFilter = new KeywordFilter() {
            @Override
            public boolean accept(ExtraItem item) {
               return this.matches((FileItem2)item);
            }

            public boolean matches(FileItem2 item) {
               if ("web".equals(getItemType(item))) {
                  return ArrayUtils.contains(item.getTitle2(), keyword, true) || ArrayUtils.contains(item.getLocation(), keyword, true);
               } else {
                  return ArrayUtils.contains(item.getTitle2(), keyword, true);
               }
            }
         };
      }

      @Override
      protected void configureAdapter(SelectableListController controller) {
         controller.setAdapter(new DetailItemAdapter(context) {
            @Override
            public void bindViewHolder(BaseViewHolder holder, Object item) {
               this.bindItem((FileViewHolder) holder, (FileItem2) item);
            }

            @Override
            protected boolean canShowThumbnail(FileItem2 fileItem) {
               return fileItem.isDirectory2();
            }

            @Override
            public void bindItem(FileViewHolder holder, FileItem2 data) {
               super.bindItem(holder, data);
               FileDetailViewHolder detailHolder = (FileDetailViewHolder)holder;
               // Size, count and time are hidden, and the size line is reused below for the
               // location.
               detailHolder.suffixView.setVisibility(View.GONE);
               detailHolder.countText.setVisibility(View.GONE);
               detailHolder.timeText.setVisibility(View.GONE);
               String type = getItemType(data);
               Bitmap bm;
               // Web icons come from the bookmark's stored icon first, then the web widget's
               // cache, then a default drawable.
               if ("web".equals(type)) {
                  String location = data.getLocation();
                  bm = null;
                  if (data instanceof BookmarkItem) {
                     bm = BookmarkItem.getWebIcon(location);
                  }

                  if (bm == null) {
                     bm = FVWebWidget.getCachedIcon(location);
                  }

                  if (bm != null) {
                     detailHolder.imageView.setImageBitmap(bm);
                  } else {
                     detailHolder.imageView.setImageResource(R.drawable.ic_history_web);
                  }
               }

               // Web locations go through the formatter when one is set. Other entries show the
               // raw location.
               if (formatter != null && "web".equals(type)) {
                  detailHolder.sizeText.setText(formatter.format(data.getLocation(), data));
               } else {
                  detailHolder.sizeText.setText(data.getLocation());
               }

               // The divider line is hidden for app and workflow entries and shown for the rest.
               if (detailHolder.lineView != null) {
                  if ("app".equals(type)) {
                     detailHolder.lineView.setVisibility(View.GONE);
                  } else {
                     detailHolder.lineView.setVisibility(View.VISIBLE);
                  }
               }

               // Workflow entries replace the icon with the one loaded by title.
               if ("workflow".equals(type)) {
                  bm = WorkflowManager2.loadIcon(data.getTitle2());
                  detailHolder.imageView.setImageBitmap(bm);

                  if (detailHolder.lineView != null) {
                     detailHolder.lineView.setVisibility(View.GONE);
                  }
               }

            }
         });
         controller.getSelectionState().setItemClickListener(this.keywordHighlight);
      }

      @Override
      protected void dispatchItemClick(ExtraItem file) {
         this.openHistoryItem((FileItem2)file);
      }

      @Override
      protected void resetSelection(RecyclerViewExpandableItemManager selectionController) {
         // Expands the first section, except on BookmarkListPage pages.
         if (this.owner != null && !(this.owner instanceof BookmarkListPage) && selectionController.getGroupCount() > 0) {
            selectionController.expandGroup(0);
         }

      }

      @Override
      protected void attachGroupAdapter() {
         super.attachGroupAdapter();
         // Selection is turned off except on BookmarkListPage pages.
         if (this.owner != null && !(this.owner instanceof BookmarkListPage)) {
            getAdapter().setSelectable(false);
         }

      }

      /**
       * With no owner, a click does nothing.
       */
      protected void openHistoryItem(FileItem2 item) {
         if (this.owner != null) {
            this.owner.openItem(item);
         }

      }
   }
}

/*
 * File browser view for audio files. A one-time initViews wires the content list (view mode,
 * grouping, per-type adapters, a duration column), the title bar and a bottom media widget
 * controller. handlePluginAction runs on each open: it sets the audio filter, search listener,
 * sort and starting path, then refreshes the media widget. dispatchEvent passes every event to the
 * float controller before the base class, which is how the posted event 501 refreshes the widget
 * again after the open finishes. MusicPlugin here is the imported playlist class, whose static
 * instance supplies the current media item.
 */
package music;

import android.content.Context;

import app.album.MediaAlbumFile;
import app.backup.FileSelectionPlugin;
import app.browser.AdapterProvider;
import app.browser.ItemViewFactory;
import app.browser.PathActionListener;
import app.file.ui.FileBrowserView;
import app.item.ExtraItem;
import app.item.FileItem2;
import app.item.MusicFile;
import app.playlist.ui.MusicPlugin;
import app.sort.ViewSortUtil;
import app.util2.ArrayUtils;
import app.util2.DurationFormatter;
import app.util2.TypedMap;
import app.util2.ViewDimens;
import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.modules.filemgr.FileDetailViewHolder;
import com.galnono.android.modules.filemgr.FileViewHolder;
import com.galnono.android.modules.fs.ui.BaseViewHolder;
import com.galnono.android.modules.fs.ui.widget.AbsMultiMenuWidget;
import com.galnono.android.modules.fs.ui.widget.FileContentWidget;
import com.galnono.android.modules.fs.ui.widget.FileToolbarWidget;
import com.galnono.android.modules.fs.ui.widget.ImageFileModeItemViewFactory;
import com.galnono.android.modules.fs.ui.widget.MultiTitleLayout;
import com.galnono.android.modules.fs.ui.widget.PinnedSectionWidget;
import com.galnono.android.modules.fs.ui.widget.PreviewWidget;
import com.galnono.android.plugin.PluginBase;
import com.galnono.android.widget.FVActionBarWidget;
import com.galnono.android.widget.FVMediaFloatWidget;
import file.filter.FileFilter;
import file.filter.KeywordFilter;
import fileview.adapter.DetailItemAdapter;
import fileview.adapter.ListItemAdapter;

import java.util.List;
import com.galnono.android.galnono.fvvideoplayer.R;

public class MusicPluginView extends FileBrowserView {

	/**
	 * Makes initViews run only once, because both fillPluginInfo and handlePluginAction call it.
	 */
	private boolean initialized = false;
	/**
	 * Only one search listener stays registered. Each open removes the previous one before adding
	 * a new one.
	 */
	private SearchListener searchListener;
	/**
	 * Null until initViews has run, which is why dispatchEvent checks it.
	 */
	MediaFloatController floatController;

	public MusicPluginView(Context context) {
		super(context);
	}

	private void setupFloatController() {
		floatController = new MediaFloatController(contentContainer) {
			@Override
			public boolean shouldShow() {
				try {
					// The widget shows only when the imported plugin's instance and its
					// musicWidget exist and the list has items. Any exception, such as a missing
					// adapter, counts as not showing.
					return MusicPlugin.instance != null
						&& MusicPlugin.instance.musicWidget != null
						&& contentWidget.getAdapter().getItemCount() != 0;
				} catch (Exception e) {
					e.printStackTrace();
				}
				return false;
			}

			@Override
			public FVMediaFloatWidget.MediaInfo2 getWidgetInfo() {
				// refresh calls this only while the widget exists, which updateVisibility allows
				// only right after shouldShow returned true, so instance and musicWidget were
				// non-null at that check.
				return buildWidgetInfo(MusicPlugin.instance.musicWidget);
			}

			@Override
			public void onWidgetAdded(FVMediaFloatWidget widget) {
				int height = ViewDimens.dpToPx(48);
				// Matches the 48dp widget height set in showWidget, so the list can scroll its
				// last rows above the widget.
				contentWidget.setBottomPadding(height);
			}

			@Override
			public void onWidgetRemoved(FVMediaFloatWidget widget) {
				contentWidget.setBottomPadding(0);
			}
		};
	}

	@Override
	protected AbsMultiMenuWidget createMenuProvider() {
		return new FileSelectionPlugin(getContext(), 2);
	}

	@Override
	protected void initViews() {
		if (initialized)
			return;
		initialized = true;
		super.initViews();

		((PreviewWidget) contentWidget).setPendingShow(true);
		contentWidget.addLoadListener((MusicActionBarWidget) fileWidget);
		contentWidget.setViewMode(ViewSortUtil.getViewType("VIEW_VIEW_MUSIC"));
		((PinnedSectionWidget) contentWidget).setGroupMode(
			ViewSortUtil.getBoolSetting("VIEW_GROUP_DISPLAY_MUSIC", true));

		contentWidget.setDataListener(new ItemViewFactory.ViewHolderBinder() {
			@Override
			public void bind(BaseViewHolder holder, Object data) {
				bindFileViewHolder((FileViewHolder) holder, (FileItem2) data);
			}

			public void bindFileViewHolder(FileViewHolder viewHolder, FileItem2 item) {
				// Only detail rows have the count column. It shows the duration for a MusicFile
				// and is emptied for other items, so a reused holder keeps no old text.
				if (viewHolder instanceof FileDetailViewHolder) {
					if (item instanceof MusicFile) {
						((FileDetailViewHolder) viewHolder).countText.setText(
							new DurationFormatter().format(((MusicFile) item).getDuration()));
					} else {
						((FileDetailViewHolder) viewHolder).countText.setText("");
					}
				}
			}
		});
		contentWidget.setItemFactory(new AdapterProvider() {
			@Override
			public ItemViewFactory getAdapter(int fileViewType) {
				// View type 1 uses the list adapter and 3 uses the image-mode factory. Every other
				// value gets the detail adapter.
				if (fileViewType == 1)
					return new ListItemAdapter(getContext());
				else if (fileViewType == 3)
					return new ImageFileModeItemViewFactory(getContext());
				return new DetailItemAdapter(getContext());
			}
		});
		// Runs after super.initViews so that contentContainer and contentWidget already exist for
		// the controller and its callbacks.
		setupFloatController();

		fileWidget.initCastTitle();
	}

	@Override
	public boolean onBackPressed() {
		return super.onBackPressed();
	}

	@Override
	public void dispatchEvent(int eventCode, TypedMap extras) {
		if (floatController != null) {
			// The controller sees every event first. It acts only on 501 and 502, and all events
			// then continue to the base class.
			floatController.onPluginAction(eventCode, extras);
		}
		super.dispatchEvent(eventCode, extras);
	}

	@Override
	public void onShow() {
		super.onShow();
		fileWidget.resetCast();
	}

	public PluginBase.ViewInfo fillPluginInfo(int viewType, PluginBase.ViewInfo viewInfo) {
		if (viewType == 0) {
			// initViews must run before rootView is handed out.
			initViews();
			viewInfo.viewType = viewType;
			viewInfo.view = rootView;
			viewInfo.layoutParams = null;
			return viewInfo;
		}
		// Only view type 0 yields a view. Any other type gets null.
		return null;

	}

	public int handlePluginAction(TypedMap extras) {
		initViews();
		fileWidget.setTitleVisible(true);
		fileWidget.setSearchVisible(true);

		int action = 0;
		String keyword = null;
		if (extras != null) {
			action = extras.getIntOr("pluginAction", 0);
			keyword = extras.getStringOr("keyword", null);
		}

		if (searchListener != null)
			contentWidget.removeLoadListener(searchListener);
		searchListener = new SearchListener(action, keyword);

		// Audio filter and saved sort are applied before navigation, so the first load is already
		// filtered and ordered.
		contentWidget.applyFilter(FileFilter.AUDIO_FILES);
		contentWidget.addLoadListener(searchListener);
		contentWidget.setComparator(ViewSortUtil.createSortByKey("VIEW_SORT_MUSIC"), false);
		String initPath = extras != null ? extras.getStringOr("url_pos_file", null) : null;
		if (initPath != null && (contentWidget instanceof PreviewWidget)) {
			((PreviewWidget) contentWidget).setPendingPreview(true, initPath);
		}
		String rootPath = initPath == null
				&& AppSettings2.getInstance().getBoolean("show_folder_music", false) ? MediaAlbumFile.topAlbumPath()
						: "music://";
		contentWidget.navigateTo(rootPath);

		// Posted to the main handler, so event 501 is dispatched after this method returns and
		// refreshes the widget once more after navigation has begun.
		FooApp.mainHandler.post(new Runnable() {
			@Override
			public void run() {
				dispatchEvent(501, null);
			}
		});
		// Safe to call here because initViews above has created floatController.
		floatController.refresh();
		fileWidget.resetCast();

		return 0;
	}

	@Override
	protected FileToolbarWidget createFileWidget() {
		return new MusicActionBarWidget((FVActionBarWidget) rootView.findViewById(R.id.title_bar),
				(MultiTitleLayout) rootView.findViewById(R.id.multi_title));
	}

	@Override
	protected FileContentWidget createContentWidget() {
		return new MusicListWidget(context);
	}

	/**
	 * Content list whose keyword filter matches on the item's display title first. A MusicFile can
	 * also match on its song title, album or artist, and a MediaAlbumFile on its title, album or
	 * artist. Any other item matches only through its display title.
	 */
	class MusicListWidget extends PreviewWidget {
		public MusicListWidget(Context context) {
			super(context);
			keywordFilter = new KeywordFilter() {
				@Override
				public boolean accept(ExtraItem f) {
					return matches((FileItem2) f);
				}

				public boolean matches(FileItem2 file) {
					if (ArrayUtils.contains(file.getTitle2(), keyword, true))
						return true;
					if (file instanceof MusicFile) {
						return ArrayUtils.contains(((MusicFile) file).songTitle, keyword, true)
								|| ArrayUtils.contains(((MusicFile) file).album, keyword, true)
								|| ArrayUtils.contains(((MusicFile) file).artist, keyword, true);
					}
					if (file instanceof MediaAlbumFile) {
						return ArrayUtils.contains(((MediaAlbumFile) file).title, keyword, true)
								|| ArrayUtils.contains(((MediaAlbumFile) file).album, keyword, true)
								|| ArrayUtils.contains(((MediaAlbumFile) file).artist, keyword, true);
					}
					return false;
				}
			};
		}

		@Override
		protected String previewSettingKey() {
			// Key under which the preview setting for this list is stored.
			return "music_preview";
		}
	}

	private class SearchListener implements PathActionListener {
		/**
		 * Holds the pluginAction value of the open that created this listener, not a sort mode.
		 * The value 2 together with a non-empty keyword turns on the search.
		 */
		public int sortType;
		public String keyword;

		public SearchListener(int sort, String keyword) {
			sortType = sort;
			this.keyword = keyword;
		}

		@Override
		public void onEntryAction(String oldPath, int action) {
		}

		public void onContentLoaded(String path, FileItem2 pathFile, List list) {
			// Runs on every load while the listener stays registered, so the search is started
			// again after each navigation.
			if (keyword != null && keyword.length() > 0 && sortType == 2)
				fileWidget.startSearch(keyword, true);
			// For the album's "others" item, its children are cleared once the content has loaded.
			if (pathFile instanceof MediaAlbumFile && ((MediaAlbumFile) pathFile).isOthersItem())
				((MediaAlbumFile) pathFile).clearChildren();
		}

		@Override
		public void onEntryDeleted(String path) {
		}

		@Override
		public void onEntriesSelected(String path, ExtraItem selected, List selectedList) {
			// A selection event is handled the same way as a finished load.
			onContentLoaded(path, (FileItem2) selected, selectedList);
		}
	}
}

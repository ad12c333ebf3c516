/*
 * Title bar for the music browser. It shows the music plugin name or the current folder title, and
 * builds the overflow menu that switches view, sort, filtering and grouping settings. Most menu
 * actions store a preference and then reload or renavigate through the shared selectHandler. The
 * path menu and the media-scan dialog both run through the float window that owns this bar.
 */
package music;

import app.util2.AndroidVersion;
import android.os.Build;
import android.view.View;

import app.album.MediaAlbumFile;
import app.browser.PathActionListener;
import app.dialogs.SortChoiceDialog;
import app.talretro.StringIds;
import app.item.ExtraItem;
import app.item.FileItem2;
import app.model.FloatWindow;
import app.model.FloatWindowManager;
import app.model.MusicPathMenu;
import app.model.PicturePathMenu;
import app.sort.ViewSortUtil;
import app.util2.PathUtils2;
import app.util2.ResourceUtil;
import callback.DismissListener2;
import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.StoragePaths;
import com.galnono.android.modules.fs.ui.widget.FolderTitleWidget;
import com.galnono.android.modules.fs.ui.widget.MultiTitleLayout;
import com.galnono.android.plugin.CheckablePluginItem;
import com.galnono.android.plugin.PluginMenuItem;
import com.galnono.android.widget.FVActionBarWidget;

import java.util.ArrayList;
import java.util.List;
import com.galnono.android.galnono.fvvideoplayer.R;

public class MusicActionBarWidget extends FolderTitleWidget implements PathActionListener {
	public MusicActionBarWidget(FVActionBarWidget t, MultiTitleLayout mw) {
		super(t, mw);

		folderNameView.setText(ResourceUtil.getString(StringIds.music_plugin_name));
		// Below Android Q the toolbar "more" button is hidden.
		if (AndroidVersion.getSdkInt() < Build.VERSION_CODES.Q)
			titleBarView.findViewById(R.id.v_toolbar_more).setVisibility(View.GONE);
	}

	@Override
	protected List createExtraMenuItems() {
		List list = new ArrayList<>();

		list.add(createViewStyleItem("VIEW_VIEW_MUSIC"));
		list.add(createScrollToItem());
		list.add(new PluginMenuItem(ResourceUtil.getString(StringIds.menu_sort),
				ResourceUtil.getDrawable(R.drawable.toolbar_sort), new PluginMenuItem.ActionCallback() {
					@Override
					public void onAction(View view, String action) {
						SortChoiceDialog sortChoiceDialog = SortChoiceDialog.createMusicSort(getContext(),
								new SortChoiceDialog.OnSortSelectedListener() {
									@Override
									public void onSortSelected(int sort) {
										// The choice is saved under VIEW_SORT_MUSIC, and the
										// comparator is rebuilt from that same key, so the stored
										// order and the applied order stay the same.
										ViewSortUtil.setIntSetting("VIEW_SORT_MUSIC", sort);
										selectHandler.setSortMode(ViewSortUtil.createSortByKey("VIEW_SORT_MUSIC"), true);
									}
								}, FloatWindowManager.getUICreatorOf(getContentView()));
						sortChoiceDialog.show();
					}
				}).setEnabled(true));
		list.add(new CheckablePluginItem(ResourceUtil.getString(StringIds.hide_short_duration_music),
				AppSettings2.getInstance().getBoolean("hide_short_music", false), new PluginMenuItem.ActionCallback() {
					@Override
					public void onAction(View view, String action) {
						// The current value is read fresh from settings, inverted and saved, then
						// the list is reloaded. The checked state passed in at creation is only
						// the starting display.
						boolean b = AppSettings2.getInstance().getBoolean("hide_short_music", false);
						b = !b;
						AppSettings2.getInstance().setBooleanPref("hide_short_music", b);
						selectHandler.refresh(true);
					}
				}));

		list.add(createGroupDisplayItem("VIEW_GROUP_DISPLAY_MUSIC", true));
		list.add(new CheckablePluginItem(
				ResourceUtil.getString(StringIds.setting_display) + StoragePaths.separator + ResourceUtil.getString(StringIds.folder),
				AppSettings2.getInstance().getBoolean("show_folder_music", false), new PluginMenuItem.ActionCallback() {
					@Override
					public void onAction(View view, String action) {
						boolean b = AppSettings2.getInstance().getBoolean("show_folder_music", false);
						AppSettings2.getInstance().setBooleanPref("show_folder_music", !b);
						String path = b ? "music://" : MediaAlbumFile.topAlbumPath();
						selectHandler.clearSelection();
						selectHandler.openItem(FileItem2.create(path));
					}
				}));

		list.add(new PluginMenuItem(ResourceUtil.getString(StringIds.media_scan), new PluginMenuItem.ActionCallback() {
			@Override
			public void onAction(View view, String action) {
				FloatWindow floatWinodw = FloatWindowManager.getWindowOf(actionBar);
				// Without an owning float window the scan dialog is not shown at all.
				if (floatWinodw == null) {
					return;
				}
				FooApp.WebWidgetHelper.showDialogFor(800,
						new DismissListener2() {
							@Override
							public void onDismiss() {
								// When the dialog is dismissed the list reloads so scan results
								// appear.
								selectHandler.refresh(true);
							}
						}, floatWinodw);
			}
		}));
		list.add(createScrollThumbItem());

		return list;
	}

	@Override
	public void initTitleBar() {
		super.initTitleBar();
		actionBar.setCenterText(ResourceUtil.getString(StringIds.music_plugin_name));
	}

	/**
	 * Entry actions need no title change here.
	 */
	@Override
	public void onEntryAction(String path, int action) {

	}

	@Override
	protected void onTitleBarToggle(boolean show) {
		// Hands the bar's float window to WebWidgetHelper each time the title bar is toggled,
		// whatever the value of show.
		FooApp.WebWidgetHelper.setEntry(FloatWindowManager.getWindowOf(actionBar));
	}

	@Override
	public void onEntriesSelected(String path, ExtraItem selectedItem, List list) {
		updateTitle(path, (FileItem2) selectedItem, list);
	}

	@Override
	protected void showMoreMenuForPath(String path) {
		MusicPathMenu more = new MusicPathMenu(FloatWindowManager.getUICreatorOf(getContentView()));
		// The menu reports picks through the PicturePathMenu listener type, and each pick is
		// opened as the new location.
		more.setListener(new PicturePathMenu.OnEntrySelectedListener() {
			@Override
			public void onEntrySelected(FileItem2 entry) {
				selectHandler.openItem(entry);
			}
		});
		more.show(titleBarView, null, path);
	}

	/**
	 * Deletions need no title change here.
	 */
	@Override
	public void onEntryDeleted(String path) {

	}

	public void updateTitle(String path, FileItem2 selectedItem, List list) {
		if ("video://".equals(path)) {
			folderNameView.setText(ResourceUtil.getString(StringIds.video_plugin_name));
		} else if (MediaAlbumFile.isTopAlbum(path))
			folderNameView.setText(ResourceUtil.getString(StringIds.music_plugin_name));
		else
			folderNameView.setText(selectedItem.getTitle2());

	}

}

/*
 * Toolbar for the zip viewer: it derives the title from an archive path and builds the extra menu
 * items for charset choice, extraction, view style and default sort. The charset and extract
 * actions cast selectHandler to ZipActions and delegate to it, so the page must be paired with
 * that navigator, as ZipFileView pairs them. Multi-select, sort and the header are switched off
 * for this toolbar.
 */
package app.archive;

import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;

import app.file.ui.FileListWidget;
import app.talretro.StringIds;
import app.item.FileItem2;
import app.item.ExtraItem;
import app.item.ZipEntry2;
import app.model.FloatWindowManager;
import app.util2.AndroidUtils;
import app.util2.PathUtils2;
import app.util2.ResourceUtil;

import com.galnono.android.FooApp;
import com.galnono.android.dialog.ChoiceDialog;
import com.galnono.android.modules.fs.ui.widget.MultiTitleLayout;
import com.galnono.android.plugin.PluginMenuItem;
import com.galnono.android.widget.FVActionBarWidget;

import java.util.ArrayList;
import java.util.List;

public class ZipPathPage extends FileListWidget {

	public ZipPathPage(FVActionBarWidget parentView, MultiTitleLayout titleView) {
		super(parentView, titleView);
	}

	/**
	 * The first 6 characters are skipped both when searching for a slash and when decoding. If no
	 * slash follows them, or the only one is the last character, the title is the decoded,
	 * normalized remainder; otherwise it is the normalized full path. For example, 6 characters
	 * followed by a%20b.zip give the normalized form of a b.zip. An empty path gives an empty
	 * title.
	 */
	private String parsePath(String path) {
		if (AndroidUtils.isEmpty(path)) {
			return "";
		}

		String titlePath;
		String normalPath = PathUtils2.normalizePath(path);
		int index = path.indexOf("/", 6);
		if (index == -1 || index == path.length() - 1) {
			titlePath = PathUtils2.normalizePath(Uri.decode(path.substring(6)));
		} else {
			titlePath = normalPath;
		}
		return titlePath;
	}

	private void showEncodingDialog() {

		// Row 0 is the auto entry, so charset i appears at row i + 1. The current charset is
		// matched ignoring case; for example, a match with charsets[2] preselects row 3, and no
		// match keeps row 0.
		String[] charsets = ZipEntry2.getCharsets();
		String currentCharset = ((ZipActions) selectHandler).getCurrentCharset();
		int selectIndex = 0;
		List<String> list = new ArrayList<>();
		list.add(ResourceUtil.getString(StringIds.auto));
		for (int i = 0; i < charsets.length; i++) {
			if (charsets[i].equalsIgnoreCase(currentCharset)) {
				selectIndex = i + 1;
			}
			list.add(charsets[i]);
		}
		final ChoiceDialog choiceDialog = new ChoiceDialog(FooApp.context, FloatWindowManager.getUICreatorOf(getContentView()));
		final int FselectIndex = selectIndex;
		choiceDialog.setSingleChoiceItems(list, selectIndex, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				choiceDialog.dismiss();
				// Picking the already selected row changes nothing. Otherwise row 0 stores "auto"
				// and any other row stores its charset name.
				if (which == FselectIndex) {
					return;
				}

				((ZipActions) selectHandler).setCurrentCharset(which == 0 ? "auto" : list.get(which));
			}
		});
		choiceDialog.show();
	}

	@Override
	protected String getTitleFor(String path) {
		return parsePath(path);
	}

	@Override
	protected boolean isMultiSelectEnabled() {
		return false;
	}

	@Override
	protected boolean isSortEnabled() {
		return false;
	}

	@Override
	protected boolean isHeaderVisible() {
		return false;
	}

	@Override
	protected void onPathSelected(String selectedPath, String name) {
		selectHandler.setPath(selectedPath);
	}

	@Override
	public void updateTitle(String currentPath, FileItem2 currentEntry, List selectedPaths) {
		folderNameView.setText(parsePath(currentPath));
	}

	@Override
	protected List createExtraMenuItems() {
		List<PluginMenuItem> pluginMenuItems = new ArrayList<>();

		String[] charsets = ZipEntry2.getCharsets();
		// The charset item appears only when ZipEntry2 lists at least one charset. Extract, view
		// style and sort are always added, in that order.
		if (charsets != null && charsets.length > 0) {
			pluginMenuItems.add(new PluginMenuItem(ResourceUtil.getString(StringIds.charset), new PluginMenuItem.ActionCallback() {
				@Override
				public void onAction(View v, String selectionInfo) {
					showEncodingDialog();
				}
			}));
		}

		pluginMenuItems.add(new PluginMenuItem(ResourceUtil.getString(StringIds.extract), new PluginMenuItem.ActionCallback() {
			@Override
			public void onAction(View v, String selectionInfo) {
				((ZipActions) selectHandler).extractArchive();
			}
		}));

		pluginMenuItems.add(createViewStyleItem("VIEW_VIEW_ZIP"));
		pluginMenuItems.add(createDefaultSortItem("VIEW_SORT_FILE"));
		return pluginMenuItems;
	}

	@Override
	public void onEntriesSelected(String selectedPath, ExtraItem lastSelectedEntry, List selectedEntries) {
		// A selection change only refreshes the title from the selected path.
		updateTitle(selectedPath, (FileItem2) lastSelectedEntry, selectedEntries);
	}
}

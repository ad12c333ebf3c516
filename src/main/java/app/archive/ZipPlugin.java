/*
 * Plugin wrapper that creates one ZipFileView on demand and forwards lifecycle, configuration and
 * open calls to it. setExitListener, openWithArgs and getViewInfo(0) create the view if needed;
 * the other forwarding methods skip a null view, except getCurrentPath. onDestroy hides the view
 * and drops it, so the next creating call builds a new one. Plugin metadata is one static object
 * shared by all instances.
 */
package app.archive;

import android.content.Context;
import android.content.res.Configuration;

import app.file.ui.FileBrowserView;
import app.file.ui.FilePluginBase;
import app.talretro.StringIds;
import app.item.FileItem2;
import app.util2.PathUtils2;
import app.util2.ThemeColorMap;
import app.util2.TypedMap;
import app.view.ExitListener;

import com.galnono.android.StoragePaths;
import com.galnono.android.plugin.PluginBase;

import java.util.List;
import com.galnono.android.galnono.fvvideoplayer.R;

public class ZipPlugin extends FilePluginBase {
	private ZipFileView fileView = null;
	private Context context;
	/**
	 * Created once with fixed settings; each getPluginInfo call resets only the label, from the
	 * context it is given.
	 */
	private static PluginBase.PluginItem pluginInfo;
	ExitListener source;

	public ZipPlugin(Context context) {
		this.context = context;
	}

	private void ensureFileView() {
		if (fileView == null) {
			fileView = new ZipFileView(context);
		}
	}

	public static PluginBase.PluginItem getPluginInfo(Context context) {
		if (pluginInfo == null) {
			pluginInfo = new PluginBase.PluginItem();
			pluginInfo.id = "zipfile";
			pluginInfo.hidden = false;
			pluginInfo.iconRes = R.drawable.home_file;
			pluginInfo.bgColor = ThemeColorMap.getThemeColor(pluginInfo.iconRes);
			pluginInfo.enabled = false;
		}

		pluginInfo.label = context.getString(StringIds.file_plugin_name);
		return pluginInfo;
	}

	@Override
	public boolean isViewerActive() {
		if (fileView == null) {
			return false;
		}

		// The view's onBackPressed result is returned, so this call also passes a back press to
		// the view.
		return fileView.onBackPressed();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (fileView != null) {
			fileView.onConfigurationChanged(newConfig);
		}
	}

	@Override
	public void onStart() {
		// Any still-open archive is closed first. A background thread then deletes the temp
		// directory entries whose file name starts with zip_tmp_.
		if (fileView != null) {
			fileView.releaseZipFile();
		}
		Thread th = new Thread() {
			@Override
			public void run() {
				try {
					FileItem2 tmpDir = FileItem2.create(StoragePaths.tmpDir);
					List<FileItem2> files = tmpDir.listAll();
					for (FileItem2 file : files) {
						// An error on one file is skipped and the loop moves on to the next; an
						// error listing the directory ends the sweep silently.
						try {
							String normalPath = PathUtils2.normalizePath(file.getIdentifier());
							// The name is the part after the last slash of the normalized
							// identifier. Without a slash, lastIndexOf gives -1 and the whole path
							// is used.
							if (normalPath.substring(normalPath.lastIndexOf('/') + 1).startsWith("zip_tmp_")) {
								file.deleteQuietly();
							}
						} catch (Exception e) {
						}
					}
				} catch (Exception e) {
				}
			}
		};
		th.start();
	}

	@Override
	public void onPause() {
		if (fileView != null) {
			fileView.onPause();
		}
	}

	@Override
	public void onResume() {
		if (fileView != null) {
			fileView.onShow();
		}
	}

	@Override
	public void onDestroy() {
		if (fileView != null) {
			fileView.onHide();
			fileView = null;
		}
	}

	@Override
	public void setExitListener(ExitListener exitListener) {
		ensureFileView();
		source = exitListener;
		fileView.setCallback(exitListener);
	}

	@Override
	public int openWithArgs(TypedMap params) {
		ensureFileView();
		return fileView.openFromParams(params);
	}

	@Override
	public FileBrowserView getContentView() {
		return fileView;
	}

	@Override
	public String getCurrentPath() {
		return fileView.getCurrentPath();
	}

	@Override
	public ExitListener getExitListener() {
		return source;
	}

	@Override
	public PluginBase.PluginItem getItemInfo() {
		return getPluginInfo(context);
	}

	@Override
	public PluginBase.ViewInfo getViewInfo(int index) {
		// Only index 0 has a view; any other index returns null and does not create one.
		if (index == 0) {
			ensureFileView();
			return fileView.fillPluginInfo(index, viewInfo);
		}
		return null;
	}
}

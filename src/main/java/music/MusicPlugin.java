/*
 * Plugin entry point for music. It lazily creates a MusicPluginView, forwards lifecycle events to
 * it, and passes open arguments to it. openWithArgs is the main route. Action 1 stops playback
 * without touching the view, and every other action creates the view if needed and lets it handle
 * the arguments. onDestroy discards the view, so the next call that needs it builds a new one.
 */
package music;

import android.content.Context;
import android.content.res.Configuration;
import android.view.ViewGroup;

import app.file.ui.FileBrowserView;
import app.file.ui.FilePluginBase;
import app.talretro.TalreTroViewHelper;
import app.talretro.StringIds;
import app.util2.ThemeColorMap;
import app.util2.TypedMap;
import app.view.ExitListener;
import com.galnono.android.FooApp;
import com.galnono.android.plugin.PluginBase;
import com.galnono.android.plugin.PluginContent;
import honor.HonorManager;
import com.galnono.android.galnono.fvvideoplayer.R;

public class MusicPlugin extends FilePluginBase {

	private Context context;
	/**
	 * Static, so all instances share one item. Its fields are set only once, while the label is
	 * re-read from resources on every getPluginInfo call.
	 */
	private static PluginBase.PluginItem pluginInfo;
	MusicPluginView controller = null;
	private int mode = 0;
	ExitListener host;

	public MusicPlugin(Context context) {
		this.context = context;
	}

	private void ensureController() {
		if (controller == null)
			controller = new MusicPluginView(context);
	}

	public static PluginBase.PluginItem getPluginInfo(Context context) {
		if (pluginInfo == null) {
			pluginInfo = new PluginBase.PluginItem();
			// In the lite build the item is replaced by a PluginItem(3) before the common fields
			// are filled in.
			if (FooApp.isFvLite)
				pluginInfo = new PluginBase.PluginItem(3);
			pluginInfo.id = "music";
			pluginInfo.hidden = true;
			pluginInfo.iconRes = R.drawable.home_music;
			pluginInfo.sortOrder = 3;
			pluginInfo.bgColor = ThemeColorMap.getThemeColor(pluginInfo.iconRes);
		}
		pluginInfo.label = context.getString(StringIds.music_plugin_name);
		return pluginInfo;

	}
	
	@Override
	public boolean isViewerActive() {
		// Without a view this returns false. Otherwise it returns whatever the view's
		// onBackPressed returns.
		if (controller == null)
			return false;
		return controller.onBackPressed();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (controller != null) {
			controller.onConfigurationChanged(newConfig);
		}
	}

	@Override
	public void onPause() {
		if (controller != null) {
			controller.onPause();
		}
	}

	@Override
	public void onResume() {
		if (controller != null) {
			controller.onShow();
		}

	}

	@Override
	public void onDestroy() {
		if (controller != null) {
			controller.onHide();
			// Dropping the view means a later ensureController call creates a fresh
			// MusicPluginView.
			controller = null;
		}
	}

	@Override
	public void setExitListener(ExitListener h) {
		ensureController();
		host = h;
		controller.setCallback(h);
	}

	@Override
	public int openWithArgs(TypedMap bundle) {
		// A null bundle counts as action 0.
		int action = bundle != null ? bundle.getIntOr("pluginAction", 0) : 0;
		// Action 1 runs app action 14, stops the "fvmusicplayer" service and returns 2. No view is
		// created for it.
		if (action == 1) {
			if (FooApp.actionHandler != null) {
				FooApp.actionHandler.performAction(14);
			}

			FooApp.WebWidgetHelper.stopPlayerService("fvmusicplayer", null);
			return 2;
		}

		ensureController();
		dataPath = context.getString(StringIds.music_plugin_keyword);
		// Every open other than action 1 adds one point of "FILE" honor progress.
		HonorManager.getInstance().addHonorProgress("FILE", 1);
		return controller.handlePluginAction(bundle);

	}

	@Override
	public FileBrowserView getContentView() {
		// Returns null until something has caused the view to be created.
		return controller;
	}

	@Override
	public PluginContent createPluginView(ViewGroup parent) {
		TalreTroViewHelper helper = new TalreTroViewHelper(FooApp.context, parent);
		helper.setPluginType(2);
		return helper.getPluginView();
	}

	@Override
	public ExitListener getExitListener() {
		return host;
	}

	@Override
	public PluginBase.PluginItem getItemInfo() {
		return getPluginInfo(context);
	}

	@Override
	public PluginBase.ViewInfo getViewInfo(int viewType) {
		// View type 2 returns null without creating the view. Other types go to fillPluginInfo,
		// which fills only type 0.
		if (viewType == 2)
			return null;
		ensureController();
		return controller.fillPluginInfo(viewType, viewInfo);
	}

}

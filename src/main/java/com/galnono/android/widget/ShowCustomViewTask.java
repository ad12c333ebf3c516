/*
 * Runs when the page enters custom-view (video) mode. It sets the lock icon and moves the page's
 * view into the shared FullscreenTouchView container. The window state is saved and the container
 * is shown as the floating window's internal UI. A refreshable window gets a theme that matches
 * the video's orientation and has its refresh and restore flags set; a small window closes the
 * drawer.
 */
package com.galnono.android.widget;

import android.content.res.Configuration;
import android.graphics.Color;

import app.util2.AndroidUtils;

class ShowCustomViewTask implements Runnable {
	final ChromeClient chromeClient;
	final android.webkit.WebChromeClient.CustomViewCallback callback;
	final android.view.View view;
	ShowCustomViewTask(ChromeClient chromeClient, android.webkit.WebChromeClient.CustomViewCallback callback, android.view.View view) {
		this.chromeClient = chromeClient;
		this.callback = callback;
		this.view = view;
	}

	@Override
	public void run() {
		chromeClient.webWidget.videoLockButton.setImageResource(chromeClient.webWidget.videoLocked ? com.galnono.android.galnono.fvvideoplayer.R.drawable.video_lock : com.galnono.android.galnono.fvvideoplayer.R.drawable.video_unlock);
		app.model.FloatWindow floatWindow = app.model.FloatWindowManager.getWindowOf(chromeClient.webWidget);
		// With no floating window for this widget, nothing is shown.
		if (floatWindow == null) {
			return;
		} else {
			if (floatWindow.isPinned()) {
				com.galnono.android.FooApp.WebWidgetHelper.restoreMainUI(false);
			} else {
				floatWindow.setWindowAnimation(false, true);
			}

			//put the custom view into a fullscreen container
			if (chromeClient.customViewContainer == null) {
				// The container is created once and reused, and it keeps the task it was built
				// with; isBackHandled uses that task's callback.
				chromeClient.customViewContainer = new FullscreenTouchView(this, com.galnono.android.FooApp.context, floatWindow);
				chromeClient.customViewContainer.setBackgroundColor(Color.BLACK);
			}

			// The container is detached from any earlier parent before it goes to showInternalUI.
			AndroidUtils.removeFromParent(chromeClient.customViewContainer);
			chromeClient.customViewContainer.addView(view);
			chromeClient.webWidget.customViewCallback = callback;

			floatWindow.saveState();
			floatWindow.setAdjustSizeIconVisibility(false);
			floatWindow.showInternalUI(chromeClient.customViewContainer);
			chromeClient.webWidget.videoMode = true;

			if (floatWindow.isRefreshable()) {
				// A video wider than tall selects landscape; equal sizes select portrait.
				if (chromeClient.webWidget.videoWidth >  chromeClient.webWidget.videoHeight)
					com.galnono.android.FooApp.WebWidgetHelper.setTheme(Configuration.ORIENTATION_LANDSCAPE);
				else
					com.galnono.android.FooApp.WebWidgetHelper.setTheme(Configuration.ORIENTATION_PORTRAIT);
				chromeClient.webWidget.pendingRefresh = true;
				chromeClient.webWidget.needRestore = true;
			}

			// Uses the same small-window test as FullscreenTouchView, with hide option 1 here
			// versus 0 on a tap.
			if ((floatWindow.isPinned() && com.galnono.android.FooApp.WebWidgetHelper.isShowing())
					|| (!floatWindow.isPinned() && floatWindow.isMinimized())) {
				chromeClient.webWidget.mainIconHideOption = 1;
				com.galnono.android.FooApp.WebWidgetHelper.closeDrawer();
			}
		}
	}
}

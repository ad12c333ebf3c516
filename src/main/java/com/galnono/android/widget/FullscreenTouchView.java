/*
 * Full-screen container for a page's custom (video) view inside a floating window.
 * dispatchTouchEvent follows the primary pointer. A down records the start point, the time and the
 * window position; a move drags the window when dragging was allowed at the down. An up counts as
 * a tap when it is quick and still: the tap lays out the float, fullscreen and lock buttons over
 * the video and restarts their auto-hide timer. Any other up ends the drag. While the video is
 * locked, every event is consumed here, and taps on visible buttons click them directly.
 */
package com.galnono.android.widget;

import app.util2.ViewDimens;

import android.view.View;
import android.view.MotionEvent;

import app.util2.AndroidUtils;

class FullscreenTouchView extends com.galnono.android.FooInternalUI {
	/**
	 * Decided at ACTION_DOWN and read by the move and up events of the same gesture.
	 */
	private boolean dragging;
	private int downY;
	private long downTime = 0;
	private int downX;
	/**
	 * Window position at ACTION_DOWN. Each move adds the total pointer offset to it, so every move
	 * is measured from where the gesture started.
	 */
	private android.graphics.Rect startPosition;
	final ShowCustomViewTask task;
	final app.model.FloatWindow floatWindow;
	FullscreenTouchView(ShowCustomViewTask task, android.content.Context context, app.model.FloatWindow floatWindow) {
		super(context);
		this.dragging = false;
		this.task = task;
		this.floatWindow = floatWindow;
	}

	/**
	 * Tells the page's custom-view callback that the view is hidden, then reports the back press
	 * as not handled.
	 */
	@Override
	public boolean isBackHandled() {
		task.callback.onCustomViewHidden();
		return false;
	}

	@Override
	public boolean dispatchTouchEvent(android.view.MotionEvent motionEvent) {
		// Only events with action index 0 drive taps and drags; other pointer events go straight
		// to the lock check.
		if (motionEvent.getActionIndex() == 0) {
			if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
				downX = (int) motionEvent.getRawX();
				downY = (int) motionEvent.getRawY();
				downTime = System.currentTimeMillis();
				// A drag is allowed only for a pinned window while the helper UI is not showing,
				// or for an unpinned window that is not minimized. The touch must also be more
				// than 40dp above the bottom edge: with a height of 800px at 1x density, a touch
				// at y 770 is 30px from the bottom, so no drag.
				dragging = ((floatWindow.isPinned() && !com.galnono.android.FooApp.WebWidgetHelper.isShowing()) || (!floatWindow.isPinned() && !floatWindow.isMinimized())) && getHeight() - motionEvent.getY() > ViewDimens.dpToPx(40);
				startPosition = app.model.FloatWindowManager.getWindowOf(task.chromeClient.webWidget).getPositionInfo();
			} else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
				// a short tap shows the overlay buttons, otherwise a drag moves the window
				if (System.currentTimeMillis() - downTime < 500 && Math.abs((int) motionEvent.getRawX() - downX) < task.chromeClient.webWidget.touchSlop && Math.abs((int) motionEvent.getRawY() - downY) < task.chromeClient.webWidget.touchSlop) {
					// The pending hide is cancelled and reposted below, so the buttons disappear
					// 2000ms after the latest tap.
					com.galnono.android.FooApp.mainHandler.removeCallbacks(task.chromeClient.webWidget.hideButtonsRunnable);
					floatWindow.setAdjustSizeIconVisibility(true);

					// A tap on a small window closes the drawer with hide option 0, while
					// ShowCustomViewTask sets option 1 for the same state.
					if (floatWindow.isPinned()) {
						if (com.galnono.android.FooApp.WebWidgetHelper.isShowing()) {
							task.chromeClient.webWidget.mainIconHideOption = 0;
							com.galnono.android.FooApp.WebWidgetHelper.closeDrawer();
						}
					} else if (floatWindow.isMinimized()) {
						task.chromeClient.webWidget.mainIconHideOption = 0;
						com.galnono.android.FooApp.WebWidgetHelper.closeDrawer();
					}

					com.galnono.android.FooApp.mainHandler.postDelayed(task.chromeClient.webWidget.hideButtonsRunnable, 2000);

					try {
						// A window is small when it is pinned with the helper showing, or unpinned
						// and minimized. The float button needs a small window or no active float
						// window; the fullscreen button needs a window that is not small. Both
						// also need video buttons to be enabled.
						boolean isWindowSmall = (floatWindow.isPinned() && com.galnono.android.FooApp.WebWidgetHelper.isShowing()) || (!floatWindow.isPinned() && floatWindow.isMinimized());
						boolean showTopView = (task.chromeClient.webWidget.videoButtonEnabled && (isWindowSmall || !task.chromeClient.webWidget.floatWindowActive));
						boolean showBottomView = (task.chromeClient.webWidget.videoButtonEnabled && !isWindowSmall);
						boolean showSeparateButton = showTopView && showBottomView;

						if (showTopView) {
							// While the video is locked, a tap on the visible float button clicks
							// it and consumes the event instead of moving the buttons.
							if (task.chromeClient.webWidget.videoLocked && task.chromeClient.webWidget.floatButton.isShown() && AndroidUtils.isPointInView(downX, downY, task.chromeClient.webWidget.floatButton)) {
								task.chromeClient.webWidget.floatButton.callOnClick();
								return true;
							} else {
								// When both buttons show, they sit on either side of the centre.
								// For a 600px container at 1x density, this button gets
								// 300−32−10=258 and the fullscreen button 300+10=310, which leaves
								// 20px after a 32px button. A lone button gets 300−16=284.
								if (showSeparateButton)
									task.chromeClient.webWidget.floatParams.topMargin = task.chromeClient.customViewContainer.getHeight() / 2 - ViewDimens.dpToPx(32) - ViewDimens.dpToPx(10);
								else
									task.chromeClient.webWidget.floatParams.topMargin = task.chromeClient.customViewContainer.getHeight() / 2 - ViewDimens.dpToPx(16);
								// The button's left margin is the container width minus 32dp and
								// 50dp, which mirrors the lock button's 50dp left margin.
								task.chromeClient.webWidget.floatParams.leftMargin = task.chromeClient.customViewContainer.getWidth() - ViewDimens.dpToPx(32) - ViewDimens.dpToPx(50);
								android.view.ViewParent parent = task.chromeClient.webWidget.floatButton.getParent();
								// A button may still sit in another parent, so it is moved into
								// this container; if it is already a child, only its layout params
								// are updated.
								if (parent != task.chromeClient.customViewContainer) {
									AndroidUtils.removeFromParent(task.chromeClient.webWidget.floatButton);
									task.chromeClient.customViewContainer.addView(task.chromeClient.webWidget.floatButton, task.chromeClient.webWidget.floatParams);
								} else {
									task.chromeClient.customViewContainer.updateViewLayout(task.chromeClient.webWidget.floatButton, task.chromeClient.webWidget.floatParams);
								}
								AndroidUtils.setVisibilitySafe(task.chromeClient.webWidget.floatButton,  View.VISIBLE);
							}
						} else {
							AndroidUtils.setVisibilitySafe(task.chromeClient.webWidget.floatButton,  View.GONE);
						}

						if (showBottomView) {
							// While the video is locked, a tap on the visible fullscreen button
							// clicks it and consumes the event.
							if (task.chromeClient.webWidget.videoLocked && task.chromeClient.webWidget.fullscreenButton.isShown() && AndroidUtils.isPointInView(downX, downY, task.chromeClient.webWidget.fullscreenButton)) {
								task.chromeClient.webWidget.fullscreenButton.callOnClick();
								return true;
							} else {
								if (showSeparateButton)
									task.chromeClient.webWidget.fullscreenParams.topMargin = task.chromeClient.customViewContainer.getHeight() / 2 + ViewDimens.dpToPx(10);
								else
									task.chromeClient.webWidget.fullscreenParams.topMargin = task.chromeClient.customViewContainer.getHeight() / 2 - ViewDimens.dpToPx(16);
								task.chromeClient.webWidget.fullscreenParams.leftMargin = task.chromeClient.customViewContainer.getWidth() - ViewDimens.dpToPx(32) - ViewDimens.dpToPx(50);
								android.view.ViewParent parent = task.chromeClient.webWidget.fullscreenButton.getParent();
								if (parent != task.chromeClient.customViewContainer) {
									AndroidUtils.removeFromParent(task.chromeClient.webWidget.fullscreenButton);
									task.chromeClient.customViewContainer.addView(task.chromeClient.webWidget.fullscreenButton, task.chromeClient.webWidget.fullscreenParams);
								} else {
									task.chromeClient.customViewContainer.updateViewLayout(task.chromeClient.webWidget.fullscreenButton, task.chromeClient.webWidget.fullscreenParams);
								}
								AndroidUtils.setVisibilitySafe(task.chromeClient.webWidget.fullscreenButton,  View.VISIBLE);
							}
						} else {
							AndroidUtils.setVisibilitySafe(task.chromeClient.webWidget.fullscreenButton,  View.GONE);
						}

						// The lock button is placed and shown on every tap that gets this far: on
						// the left, vertically centred like a lone button, unless a locked tap
						// lands on it.
						if (task.chromeClient.webWidget.videoLocked && task.chromeClient.webWidget.videoLockButton.isShown() && AndroidUtils.isPointInView(downX, downY, task.chromeClient.webWidget.videoLockButton)) {
							task.chromeClient.webWidget.videoLockButton.callOnClick();
							return true;
						} else {
							task.chromeClient.webWidget.videoLockParams.topMargin = task.chromeClient.customViewContainer.getHeight() / 2 - ViewDimens.dpToPx(16);
							task.chromeClient.webWidget.videoLockParams.leftMargin = ViewDimens.dpToPx(50);
							android.view.ViewParent parent = task.chromeClient.webWidget.videoLockButton.getParent();
							if (parent != task.chromeClient.customViewContainer) {
								AndroidUtils.removeFromParent(task.chromeClient.webWidget.videoLockButton);
								task.chromeClient.customViewContainer.addView(task.chromeClient.webWidget.videoLockButton, task.chromeClient.webWidget.videoLockParams);
							} else {
								task.chromeClient.customViewContainer.updateViewLayout(task.chromeClient.webWidget.videoLockButton, task.chromeClient.webWidget.videoLockParams);
							}
							AndroidUtils.setVisibilitySafe(task.chromeClient.webWidget.videoLockButton,  View.VISIBLE);
						}
					} catch (Throwable e) {
					}
				} else if (dragging) {
					// End of a drag. For example, a down at raw (100,200) with the window at
					// (50,80) and an up at (130,260) moves the window to (80,140). The up passes
					// true as the last argument, while moves pass false.
					int dx = (int) motionEvent.getRawX() - downX;
					int dy = (int) motionEvent.getRawY() - downY;
					app.model.FloatWindow w = app.model.FloatWindowManager.getWindowOf(task.chromeClient.webWidget);
					w.moveTo(startPosition.left + dx, startPosition.top + dy, true);
				}
			} else if (dragging && motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
				int dx = (int) motionEvent.getRawX() - downX;
				int dy = (int) motionEvent.getRawY() - downY;
				app.model.FloatWindow w = app.model.FloatWindowManager.getWindowOf(task.chromeClient.webWidget);
				w.moveTo(startPosition.left + dx, startPosition.top + dy, false);
			}
		}

		// A locked video consumes all events here, so the custom view receives no touches.
		if (task.chromeClient.webWidget.videoLocked) {
			return true;
		}
		return super.dispatchTouchEvent(motionEvent);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		try {
			if (task.chromeClient.customView != null) {
				// The surface holder takes its size from the layout again after every resize of
				// this container; any failure is ignored.
				task.chromeClient.customView.getHolder().setSizeFromLayout();
			}
		} catch (Throwable e) {
		}
		super.onSizeChanged(w, h, oldw, oldh);
	}
}

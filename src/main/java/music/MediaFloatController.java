/*
 * Keeps a single media widget pinned to the bottom of a FrameLayout and lets subclasses decide
 * whether it shows, what it shows, and how the surrounding layout reacts when it is added or
 * removed. refresh is the main entry point: it shows or removes the widget according to
 * shouldShow, then binds fresh info. Plugin actions 501 and 502 trigger a refresh. The widget's
 * body, close and pause controls send broadcast intents chosen by media type, where 0 means video
 * and any other value means music.
 */
package music;

import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import app.httpserver.FileStreamServer;
import app.theme.ThemeLayoutInflater;
import app.util2.PathUtils2;
import app.util2.ResourceUtil;
import app.util2.TypedMap;
import app.util2.ViewDimens;
import com.galnono.android.FooApp;
import com.galnono.android.BroadcastIntent;
import com.galnono.android.widget.FVMediaFloatWidget;
import com.galnono.android.widget.MediaItem;
import com.galnono.android.galnono.fvvideoplayer.R;

public abstract class MediaFloatController {
	private FrameLayout container;
	/**
	 * Null while hidden. showWidget creates and adds it once, and it is reused until removeWidget
	 * drops it.
	 */
	private FVMediaFloatWidget widget;
	/**
	 * Read only when the widget is created, so it must be set before the first showWidget to take
	 * effect.
	 */
	private View.OnClickListener clickListener;

	public MediaFloatController(FrameLayout container) {
		this.container = container;
	}

	public abstract boolean shouldShow();

	public abstract FVMediaFloatWidget.MediaInfo2 getWidgetInfo();

	public abstract void onWidgetAdded(FVMediaFloatWidget widget);

	public abstract void onWidgetRemoved(FVMediaFloatWidget widget);

	/**
	 * Returns null for a null item. A remote path is replaced by the local path FileStreamServer
	 * resolves for it, and is kept as is when that lookup returns null.
	 */
	public static FVMediaFloatWidget.MediaInfo2 buildWidgetInfo(MediaItem mediaItem) {
		if (mediaItem == null)
			return null;
		String path = mediaItem.getCurrentPath();
		if (PathUtils2.isRemotePath(path)) {
			String local = FileStreamServer.resolvePath(path);
			if (local != null)
				path = local;
		}
		return new FVMediaFloatWidget.MediaInfo2(
			mediaItem.getType(), path, mediaItem.getTitle(), mediaItem.isPlaying());
	}

	private void updateVisibility() {
		if (shouldShow())
			showWidget();
		else
			removeWidget();
	}

	private void removeWidget() {
		if (widget != null) {
			container.removeView(widget);
			// The callback runs before the field is cleared, so the subclass still receives the
			// removed instance.
			onWidgetRemoved(widget);
			widget = null;
		}
	}

	public void onPluginAction(int action, TypedMap extras) {
		// Only these two action codes refresh. An exception from the refresh is printed and
		// swallowed.
		if (action == 501 || action == 502) {
			try {
				refresh();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void setClickListener(View.OnClickListener clickListener) {
		this.clickListener = clickListener;
	}

	public void showWidget() {
		try {
			int widgetHeight = ViewDimens.dpToPx(48);
			// Returns without doing anything while a widget already exists, so repeated calls add
			// at most one view.
			if (widget == null) {
				widget = (FVMediaFloatWidget) ThemeLayoutInflater.from(FooApp.context)
					.inflate(R.layout.music_float_widget, null);
				widget.setLineVisible(true);

				Drawable bg = ResourceUtil.getDrawable(R.drawable.cb_music_content_bg);
				widget.setBackground(bg);
				FrameLayout.LayoutParams wlp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, widgetHeight);
				wlp.gravity = Gravity.BOTTOM;
				// The layout gives the full width and a 48dp height, anchored to the bottom of the
				// container.
				container.addView(widget, wlp);
				// The subclass hook runs right after the view is added, before the click listeners
				// are wired.
				onWidgetAdded(widget);
				if (clickListener != null) {
					widget.setOnClickListener(clickListener);
				} else {
					widget.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							String intentName = widget.getMediaType() == 0
								? "com.galnono.android.intent.OPEN_VIDEO" : "com.galnono.android.intent.OPEN_MUSIC";
							FooApp.context.sendBroadcast(new BroadcastIntent(intentName));
						}
					});
				}
				widget.getCloseView().setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String intentName = widget.getMediaType() == 0
							? "com.galnono.android.intent.STOP_VIDEO" : "com.galnono.android.intent.STOP_MUSIC";
						FooApp.context.sendBroadcast(new BroadcastIntent(intentName));
						// Besides the stop broadcast, the widget is removed at once instead of
						// waiting for the next refresh.
						removeWidget();
					}
				});
				widget.getPauseView().setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String intentName = widget.getMediaType() == 0
							? "com.galnono.android.intent.TOGGLE_VIDEO" : "com.galnono.android.intent.TOGGLE_MUSIC";
						FooApp.context.sendBroadcast(new BroadcastIntent(intentName));
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void refresh() {
		updateVisibility();
		// When updateVisibility has just removed the widget, no bind happens, and getWidgetInfo is
		// not called.
		if (widget != null)
			widget.bind(getWidgetInfo());
	}
}

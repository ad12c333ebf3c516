/*
 * Loads the frames of a GIF in two phases on a fixed thread pool. Decode tasks read each frame's
 * bitmap, downsampled by screen height. When the last decode ends, scale tasks fit every frame
 * onto a white canvas of the largest capped frame size and can add a watermark. The atomic
 * loadCount tracks decodes still running and pendingCount tracks scales still running; the last
 * scale reports the common size through onFinish. An OutOfMemoryError in any task resets state,
 * cancels the pool and reports onError.
 */
package app.gif;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.widget.Toast;

import com.galnono.android.galnono.fvvideoplayer.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import app.media3.ScreenSize;
import app.util2.ImageUtils;
import app.util2.DisplayItem;
import app.util2.LogUtil;
import app.util2.AndroidUtils;
import app.util2.ToastUtils;
import app.util2.WatermarkHelper;

public class GifImageLoader {
	private ExecutorService executor;
	private ScreenSize sizeLimit;
	private boolean cancelled = false;

	/**
	 * Decodes one frame's bitmap; the task that drops loadCount to zero starts scaling for all
	 * frames.
	 */
	private class ImageDecodeTask implements Runnable {
		private DisplayItem item;

		public ImageDecodeTask(DisplayItem item) {
			this.item = item;
		}

		@Override
		public void run() {
			Bitmap bitmap = null;

			try {
				if (item.file != null) {
					String fullpath = item.file.getIdentifier();
					// The bounds-only pass reads just the dimensions, so inSampleSize is chosen
					// before any pixels are allocated.
					BitmapFactory.Options option = new BitmapFactory.Options();
					option.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(fullpath, option);

					option.inSampleSize = ImageUtils.calcInSampleSize(option.outWidth, option.outHeight, sizeLimit.height);
					option.inJustDecodeBounds = false;

					InputStream is = item.file.openInputStream3(null);

					if (is != null) {
						try {
							// The decoded bitmap is turned to match the file's EXIF orientation;
							// the finally closes the stream even if decoding throws.
							bitmap = ImageUtils.rotateByExif(BitmapFactory.decodeStream(is, new Rect(), option), fullpath);
						} finally {
							is.close();
						}
					}

					item.bitmap = bitmap;
				} else {
					// Items without a file use their thumbnail as the frame.
					item.bitmap = item.thumbnail;
				}

				if (callback != null) {
					callback.onImageDecoded(item);
				}
			} catch (OutOfMemoryError e) {
				showLowMemoryWarning();
				handleError();
				e.printStackTrace();
				return;
			} catch (Throwable e) {
				LogUtil.logErrorThrowable("GifImageLoader", "setImage exception " + e.getMessage(), e);
			}

			if (loadCount.decrementAndGet() == 0) {
				scaleAndSubmit(frames);
			}

			LogUtil.logError("GifImageLoader", "############load " + (item.file != null ? item.file.getIdentifier() : null) + ", load count " + loadCount.get());
		}
	}

	/**
	 * Fits one decoded frame onto the common size from scaleAndSubmit and passes it to
	 * onImageReady.
	 */
	private class ImageScaleTask implements Runnable {
		private DisplayItem item;
		private int targetWidth;
		private int targetHeight;

		public ImageScaleTask(DisplayItem item, int w, int h) {
			this.item = item;
			targetWidth = w;
			targetHeight = h;
		}

		@Override
		public void run() {
			try {

				// center the frame on a white canvas of the common size
				if (item.bitmap.getHeight() != targetHeight || item.bitmap.getWidth() != targetWidth) {
					Bitmap newBitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.RGB_565);
					Bitmap scaled = ImageUtils.scaleToFit(item.bitmap, targetWidth, targetHeight);
					Canvas canvas = new Canvas(newBitmap);
					// Example: target 800x600 and scaled 600x600 give x = 400 - 300 = 100 and y =
					// 0; negative offsets are clamped to the top-left corner.
					int x = targetWidth / 2 - scaled.getWidth() / 2;
					int y = targetHeight / 2 - scaled.getHeight() / 2;
					if (x < 0)
						x = 0;
					if (y < 0)
						y = 0;
					canvas.drawColor(Color.WHITE);
					canvas.drawBitmap(scaled, x, y, new Paint());
					item.bitmap = newBitmap;
				}

				// Watermarking applies to every frame, whether or not it needed resizing.
				if (forceLoad) {
					item.bitmap = WatermarkHelper.getInstance().addImageWatermark(item.bitmap);
				}

				if (callback != null) {
					callback.onImageReady(item);
				}

			} catch (OutOfMemoryError e) {
				showLowMemoryWarning();
				handleError();
				e.printStackTrace();
				return;
			} catch (Throwable e) {
				// A frame with a null bitmap fails on getHeight and ends here, but the counter
				// below still drops, so the load does not stall.
				e.printStackTrace();
			}

			int remaining = pendingCount.decrementAndGet();

			// Finishing needs both counters at zero: no decodes left and this was the last scale.
			if (loadCount.get() == 0 && remaining == 0) {
				handleFinish();
			}

		}
	}

	private LoadCallback callback = null;

	private AtomicInteger loadCount = new AtomicInteger(0);
	private AtomicInteger pendingCount = new AtomicInteger(0);

	/**
	 * Items build up across load calls and are cleared only on finish or error.
	 */
	private List frames = new ArrayList();
	private boolean loading = false;
	private int maxWidth = 0;
	private int maxHeight = 0;
	private boolean lowMemoryWarned = false;
	/**
	 * Set from the GIF watermark setting; when true, load re-decodes every frame and each scale
	 * task adds a watermark.
	 */
	private boolean forceLoad = false;
	private boolean dirty = true;// re-read the watermark setting on the next load

	private void handleError() {
		LogUtil.logError("GifImageLoader", "###########onError is called");
		loading = false;
		maxHeight = 0;
		maxWidth = 0;
		frames.clear();
		// Called only after an OutOfMemoryError, so a collection is forced before the caller is
		// notified.
		AndroidUtils.forceGc();

		// cancel() clears the callback, so keep it for the notification below
		LoadCallback errorCallback = callback;
		cancel();
		if (errorCallback != null)
			errorCallback.onError();
	}

	/**
	 * Reports the common size first, then resets sizes and frames so the next load starts from
	 * zero.
	 */
	private synchronized void handleFinish() {
		LogUtil.logError("GifImageLoader", "###########onFinish is called");

		if (callback != null)
			callback.onFinish(maxWidth, maxHeight);
		loading = false;
		maxHeight = 0;
		maxWidth = 0;
		frames.clear();
	}

	/**
	 * Example: limit 1080x1920 and a 2160x1000 frame give scale min(0.5, 1.92) = 0.5, so the frame
	 * counts as 1080x500. Frames with no bitmap are left out of sizing but still get a scale task.
	 */
	private synchronized void scaleAndSubmit(List items) {
		// find the largest frame size within the screen limits
		for (Iterator it = items.iterator(); it.hasNext(); ) {
			DisplayItem item = (DisplayItem) it.next();
			if (item.bitmap != null) {
				int targetWidth = item.bitmap.getWidth();
				int targetHeight = item.bitmap.getHeight();
				if (item.bitmap.getWidth() > sizeLimit.width || item.bitmap.getHeight() > sizeLimit.height) {
					float scale = Math.min((float) sizeLimit.width / (float) item.bitmap.getWidth(), (float) sizeLimit.height / (float) item.bitmap.getHeight());
					targetWidth = (int) (targetWidth * scale);
					targetHeight = (int) (targetHeight * scale);
				}

				if (targetWidth > maxWidth)
					maxWidth = targetWidth;
				if (targetHeight > maxHeight)
					maxHeight = targetHeight;
			}
		}

		// The counter is raised by the full count before any submission, so an early task cannot
		// see zero too soon.
		pendingCount.addAndGet(items.size());
		for (Iterator it = items.iterator(); it.hasNext(); ) {
			DisplayItem item = (DisplayItem) it.next();

			executor.submit(new ImageScaleTask(item, maxWidth, maxHeight));
		}
	}

	private void showLowMemoryWarning() {
		// The toast is shown at most once per loader.
		if (!lowMemoryWarned) {
			ToastUtils.show(R.string.low_memory, Toast.LENGTH_LONG);
			lowMemoryWarned = true;
		}
	}

	public interface LoadCallback {
		void onStart();

		void onImageReady(DisplayItem item);

		void onImageDecoded(DisplayItem item);

		void onError();

		void onFinish(int maxWidth, int maxHeight);
	}


    public GifImageLoader(LoadCallback callback) {
        this(callback, 5);
    }

	public GifImageLoader(LoadCallback callback, int maxThreadCount) {
		executor = Executors.newFixedThreadPool(maxThreadCount);
		this.callback = callback;
		// Captured once; its height sets inSampleSize, and width and height cap the common frame
		// size.
		sizeLimit = ScreenSize.currentSize();

	}

	public void cancel() {
        callback = null;
        if (executor != null) {
            // shutdownNow interrupts tasks that are running and drops those still queued.
            executor.shutdownNow();
            executor = null;
        }
        loading = false;
        cancelled = true;
	}

	public void setDirty(boolean dirty) {
	    this.dirty = dirty;
    }

	public synchronized void load(List items) {
		// Calls made while a load is running are ignored.
		if (loading)
			return;
		// The watermark setting is read again only while dirty is set; otherwise the earlier
		// forceLoad value is kept.
		if (dirty) {
			forceLoad = WatermarkHelper.isImageGifEnabled();
		}
		WatermarkHelper.getInstance().clearCache();


		// The decode counter holds one extra count while tasks are submitted and is raised before
		// each submission. The scale counter starts at zero.
		loadCount.set(1);
		pendingCount.set(0);
		if (callback != null)
			callback.onStart();


		loading = true;
		Iterator it = items.iterator();

		while (it.hasNext()) {
			DisplayItem item = (DisplayItem) it.next();
			if (!frames.contains(item))
				frames.add(item);

			// decode frames without a bitmap, or every frame when the watermark is applied
			if (item.bitmap == null && item.file != null || forceLoad) {
				// Example: two frames need decoding, so the count goes 1 to 3; the release below
				// brings it to 2, and the second decode to finish brings it to 0.
				loadCount.incrementAndGet();

				executor.submit(new ImageDecodeTask(item));
			}
		}

		// Releasing the extra count starts scaling here when no decode task is left to start it.
		if (loadCount.decrementAndGet() == 0) {
			scaleAndSubmit(frames);
		}
	}

}

package image;

import app.util2.AndroidVersion;
import android.app.Application;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import app.util2.PathUtils2;
import com.galnono.android.StoragePaths;

import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;
import java.io.IOException;
import com.galnono.android.galnono.fvvideoplayer.R;

public abstract class ImageLoader {

	/**
	 * Filled by getDisplayOptions on first use and shared from then on.
	 */
	private static DisplayImageOptions plainOptions = null;
	/**
	 * Filled by getDefaultOptions on first use. These are the options that displayImage and
	 * loadImage apply when the caller passes none.
	 */
	private static DisplayImageOptions diskCacheOptions = null;
	/**
	 * These are defaults until init picks 280, 200 or 140 from the screen width.
	 */
	public static int thumbWidth = 280;
	public static int thumbHeight = 280;

	public static void cancelDisplay(ImageView imageView) {
		com.nostra13.universalimageloader.core.ImageLoader.getInstance().cancelDisplayTask(imageView);
	}

	public static void stopLoading() {
		com.nostra13.universalimageloader.core.ImageLoader.getInstance().stop();
	}
	public static void displayImage(String path, ImageView imageView) {
		displayImageInternal(path, imageView, getDefaultOptions(), null, null);
	}

	public static void displayImageWithOptions(String path, ImageView imageView, DisplayImageOptions options) {
		displayImageInternal(path, imageView, options, null, null);
	}

	/**
	 * A null path returns without starting a task. Any exception thrown while starting the display
	 * is printed and swallowed, so the caller sees no failure.
	 */
	public static void displayImageInternal(String path, ImageView imageView, DisplayImageOptions options, ImageLoadingListener listener, ImageLoadingProgressListener progressListener) {
		if (path == null)
			return;
		
		try {
			// absolute paths are loaded as file URIs
			String pathToLoad = path.startsWith("/") ? "file://" + path : path;	
			com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(pathToLoad, imageView, options, listener, progressListener);
		
		}catch(Exception e){
			e.printStackTrace();
		}

	}

	public static void loadImage(String path, ImageAware callback) {
		loadImageInternal(path, callback, getDefaultOptions(), null, null);
	}

	public static void loadImageWithOptions(String path, ImageAware callback, DisplayImageOptions options) {
		loadImageInternal(path, callback, options, null, null);
	}

	/**
	 * Unlike displayImageInternal, this has no try/catch, so an exception from the library reaches
	 * the caller.
	 */
	public static void loadImageInternal(String path, ImageAware callback, DisplayImageOptions options, ImageLoadingListener listener, ImageLoadingProgressListener progressListener) {
		if (path == null)
			return;
		
		String pathToLoad = path.startsWith("/") ? "file://" + path : path;
		
		com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(pathToLoad, callback, options, listener, progressListener);
	}

	/**
	 * Built on the first call and shared afterwards. It differs from the default options only in
	 * passing false to considerExifParams() and in setting a file_format_app drawable.
	 */
	public static DisplayImageOptions getDisplayOptions() {
		if (plainOptions == null) {
			plainOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
					.considerExifParams(false).bitmapConfig(Bitmap.Config.RGB_565).showImageOnFail(R.drawable.file_format_app).build();
		}
		return plainOptions;
	}

	private static DisplayImageOptions getDefaultOptions() {
		if (diskCacheOptions == null) {
			diskCacheOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
					.considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
		}
		return diskCacheOptions;
	}

	/**
	 * Returns a byte budget for the LruMemoryCache from the memory class and SDK level. Examples:
	 * 128 on SDK 17 or later gives 5,000,000. 128 on SDK 15 fails the first branch and gets
	 * 3,000,000. 70 gives 2,000,000. Anything below 24 keeps 1,000,000.
	 */
	private static int computeMemoryCacheSize() {
		final int memoryClass = AndroidVersion.getMemoryClass();
		int size = 1000000;
		if (memoryClass >= 24) {
			if (memoryClass >= 120 && AndroidVersion.getSdkInt() >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				size = 5000000;
			} else if (memoryClass >= 90 && AndroidVersion.getSdkInt() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				size = 3000000;
			} else if (memoryClass >= 60) {
				size = 2000000;
			}
		}
		return size;
	}

	public static boolean isDiskCached(String path) {
		if (path == null)
			return false;
		
		File f = null;
		try {
			f = com.nostra13.universalimageloader.core.ImageLoader.getInstance().getDiskCache().get(path);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		return f != null;
	}

	public static void init(Application appContext) {

		// Used when display metrics cannot be read. With 1024 the largest thumbnail bucket is
		// chosen.
		int width = 1024;
		try {
			DisplayMetrics dm = appContext.getResources().getDisplayMetrics();
			width = dm.widthPixels;
		} catch (Exception e) {

		}
		// Example: a 720 px wide screen falls into the second bucket and gets 200 × 200
		// thumbnails.
		if (width >= 1000) {
			thumbWidth = 280;
			thumbHeight = 280;
		} else if (width >= 700) {
			thumbWidth = 200;
			thumbHeight = 200;
		} else {
			thumbWidth = 140;
			thumbHeight = 140;
		}

		ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(appContext);
		// Three worker threads run tasks in FIFO order. The disk cache is limited to 100 MB with
		// hashed file names. diskCacheExtraOptions makes images stored on disk be scaled to at
		// most the thumbnail size chosen above, so that size has to be set before this builder
		// runs.
		config.threadPriority(3).threadPoolSize(3)
				.diskCacheFileNameGenerator(new HashCodeFileNameGenerator()).diskCacheSize(100 * 1024 * 1024)
				.memoryCache(new LruMemoryCache(computeMemoryCacheSize()))
				.tasksProcessingOrder(QueueProcessingType.FIFO).imageDownloader(new ThumbnailImageDownloader(appContext, 5 * 1000, 30 * 1000))
				.diskCacheExtraOptions(thumbWidth, thumbHeight, null);
		if (StoragePaths.debugMode)
			config.writeDebugLogs();
		com.nostra13.universalimageloader.core.ImageLoader.getInstance().init(config.build());

	}

	/**
	 * Loads asynchronously at the requested size and reports the result only through the listener.
	 * Nothing is bound to a view.
	 */
	public static void loadImageSized(String path, ImageSize imageSize, DisplayImageOptions options, ImageLoadingListener listener) {
		if (path == null)
			return;
		String pathToLoad = path.startsWith("/") ? "file://" + path : path;
		com.nostra13.universalimageloader.core.ImageLoader.getInstance().loadImage(pathToLoad, imageSize, options, listener);
	}

	/**
	 * Blocks the calling thread until the bitmap is decoded. Returns null for a null path.
	 */
	public static Bitmap loadBitmapSync(String path, ImageSize imageSize) {
		if (path == null)
			return null;
		
		String pathToLoad = path.startsWith("/") ? "file://" + path : path;
		return com.nostra13.universalimageloader.core.ImageLoader.getInstance().loadImageSync(pathToLoad, imageSize);
	}

	/**
	 * Writes the bitmap to the disk cache under the unprefixed path. An IOException is printed and
	 * the call returns normally.
	 */
	public static void cacheBitmap(String path, Bitmap bmp) {
		if (path == null || bmp == null)
			return;
		
		try {
			com.nostra13.universalimageloader.core.ImageLoader.getInstance().getDiskCache().save(path, bmp);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes only to the memory cache. The key is built with MemoryCacheUtils.generateKey for the
	 * given size, which is the key format the library uses for a URI loaded at that size.
	 */
	public static void cacheBitmapSized(String path, Bitmap bmp, int width, int height){
		String pathToLoad = MemoryCacheUtils.generateKey(path, new ImageSize(width, height));
		com.nostra13.universalimageloader.core.ImageLoader.getInstance().getMemoryCache().put(pathToLoad, bmp);
	}
	
}

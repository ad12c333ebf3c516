package image;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import app.util2.AndroidVersion;
import com.galnono.android.StoragePaths;

import java.io.File;
import java.io.IOException;
import com.galnono.android.galnono.fvvideoplayer.R;

public abstract class ImageLoader {

	private static i8.c_2 plainOptions = null;
	private static i8.c_2 diskCacheOptions = null;
	/**
	 * The thumbnail size defaults to 280x280 and is reset by init() from the screen width.
	 */
	public static int thumbWidth = 280;
	public static int thumbHeight = 280;

	public static void cancelDisplay(ImageView imageView) {
		i8.d_2.i().a(imageView);
	}

	public static void stopLoading() {
		i8.d_2.i().c();
	}
	public static void displayImage(String path, ImageView imageView) {
		displayImageInternal(path, imageView, getDefaultOptions(), null, null);
	}

	public static void displayImageWithOptions(String path, ImageView imageView, i8.c_2 options) {
		displayImageInternal(path, imageView, options, null, null);
	}

	/**
	 * A null path returns without doing anything, and any exception is printed and swallowed.
	 */
	public static void displayImageInternal(String path, ImageView imageView, i8.c_2 options, p8.a_2 listener, p8.b_2 progressListener) {
		if (path == null)
			return;
		
		try {
			// absolute paths are loaded as file URIs
			String pathToLoad = path.startsWith("/") ? "file://" + path : path;	
			i8.d_2.i().e(pathToLoad, imageView, options, listener, progressListener);
		
		}catch(Exception e){
			e.printStackTrace();
		}

	}

	public static void loadImage(String path, o8.b_2 callback) {
		loadImageInternal(path, callback, getDefaultOptions(), null, null);
	}

	public static void loadImageWithOptions(String path, o8.b_2 callback, i8.c_2 options) {
		loadImageInternal(path, callback, options, null, null);
	}

	/**
	 * Unlike displayImageInternal, exceptions here reach the caller.
	 */
	public static void loadImageInternal(String path, o8.b_2 callback, i8.c_2 options, p8.a_2 listener, p8.b_2 progressListener) {
		if (path == null)
			return;
		
		String pathToLoad = path.startsWith("/") ? "file://" + path : path;
		
		i8.d_2.i().g(pathToLoad, callback, options, listener, progressListener);
	}

	/**
	 * Built on the first call and shared afterwards. It differs from the default options only in
	 * passing false to y() and in setting a file_format_app drawable.
	 */
	public static i8.c_2 getDisplayOptions() {
		if (plainOptions == null) {
			plainOptions = new i8.c_2.b_2().v(true).w(true)
					.y(false).t(Bitmap.Config.RGB_565).B(R.drawable.file_format_app).u();
		}
		return plainOptions;
	}

	private static i8.c_2 getDefaultOptions() {
		if (diskCacheOptions == null) {
			diskCacheOptions = new i8.c_2.b_2().v(true).w(true)
					.y(true).t(Bitmap.Config.RGB_565).u();
		}
		return diskCacheOptions;
	}

	/**
	 * Tiers by memory class. Below 24 it stays at 1,000,000. A memory class of 128 gives 5,000,000
	 * on API 17 or later, but falls to 3,000,000 on API 14-16.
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
			f = i8.d_2.i().h().get(path);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		return f != null;
	}

	public static void init(Application appContext) {

		// 1024 is the fallback if the display metrics can't be read, which gives the 280 tier.
		int width = 1024;
		try {
			DisplayMetrics dm = appContext.getResources().getDisplayMetrics();
			width = dm.widthPixels;
		} catch (Exception e) {

		}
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

		// The thumb sizes must be set above, before this builder reads them. 100 * 1024 * 1024 =
		// 104,857,600.
		i8.e_2.b_2 config = new i8.e_2.b_2(appContext);
		config.C(3).B(3)
				.v(new e8.b_2()).w(100 * 1024 * 1024)
				.z(new h8.a_2(computeMemoryCacheSize()))
				.A(j8.g_2.FIFO).x(new ThumbnailImageDownloader(appContext, 5 * 1000, 30 * 1000))
				.u(thumbWidth, thumbHeight, null);
		// Called only in debug mode.
		if (StoragePaths.debugMode)
			config.D();
		i8.d_2.i().k(config.t());

	}

	public static void loadImageSized(String path, j8.e_2 imageSize, i8.c_2 options, p8.a_2 listener) {
		if (path == null)
			return;
		String pathToLoad = path.startsWith("/") ? "file://" + path : path;
		i8.d_2.i().l(pathToLoad, imageSize, options, listener);
	}

	public static Bitmap loadBitmapSync(String path, j8.e_2 imageSize) {
		if (path == null)
			return null;
		
		String pathToLoad = path.startsWith("/") ? "file://" + path : path;
		return i8.d_2.i().o(pathToLoad, imageSize);
	}

	public static void cacheBitmap(String path, Bitmap bmp) {
		if (path == null || bmp == null)
			return;
		
		try {
			i8.d_2.i().h().a(path, bmp);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static void cacheBitmapSized(String path, Bitmap bmp, int width, int height){
		String pathToLoad = r8.d_2.b(path, new j8.e_2(width, height));
		i8.d_2.i().j().a(pathToLoad, bmp);
	}
	
}

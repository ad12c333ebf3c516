/*
 * Manages a Tesseract OCR engine on Android. Static methods fetch the native libraries and
 * per-language traineddata files on background threads, track progress in shared static flags, and
 * report to local CaptureCallback listeners and to remote ILangDownloadCallback binders. Each
 * instance wraps a TessBaseAPI and a HydrogenTextDetector for one "+"-joined language set and runs
 * recognition. The usual order is: init(context) saves bundled resources and starts the library
 * load; loadData or loadAll fetches missing languages; isReady reports both done; getInstance or
 * createEngine then builds an engine. A JSON version file holds data_version and lib_version, and
 * any value other than 4001 makes the cached data or libraries count as stale. The static lock
 * guards the language queues and also serializes engine init and recognition across all instances.
 */
package app.ocr2;

import app.util2.AndroidVersion;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.StoragePaths;
import com.galnono.android.galnono.service.ocrservice.ILangDownloadCallback;
import com.galnono.android.gesture.OcrLanguages;
import com.googlecode.eyesfree.textdetect.HydrogenTextDetector;
import com.googlecode.leptonica.android.Pix;
import com.googlecode.leptonica.android.Pixa;
import com.googlecode.leptonica.android.ReadFile;
import com.googlecode.leptonica.android.WriteFile;
import com.googlecode.tesseract.android.ResultIterator;
import com.googlecode.tesseract.android.TessBaseAPI;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import app.capture.CaptureCallback;
import app.capture.CircleOverlayView;

import app.document.DocumentRWUtil;

import app.ocr3.OcrEngine;

import app.util2.PathUtils2;
import app.util2.BinaryBundle;
import app.util2.ImageUtils;
import app.util2.FileLogger;
import app.util2.FileUtils;
import app.util2.HttpUtils;
import app.util2.KeepAwakeManager;
import app.util2.LogUtil;
import app.util2.NetworkUtil;
import app.util2.OcrUtils;
import app.util2.ResourceIds;
import app.util2.StreamUtils;
import app.util2.AndroidUtils;
import app.util2.UriUtils;
import app.util2.ViewDimens;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class TessOcr {
	/**
	 * Shared engine built lazily by getInstance with the bundled "galnono" language and
	 * synchronous init.
	 */
	public static TessOcr instance;
	private static boolean initialized;
	/**
	 * True once the ready state has been stored in AppSettings2. It is cleared whenever data or
	 * libraries turn out to be missing, so the next success stores it again.
	 */
	private static boolean readyNotified;
	/**
	 * dataDownloading and libDownloading stop a second load from starting while one runs.
	 * dataLoadError and libDownloadError record the last failure, and isDownloading reports the
	 * two errors together.
	 */
	private static boolean dataLoaded = false;
	private static boolean dataLoadError = false;
	private static boolean dataDownloading = false;
	private static boolean libLoaded = false;
	private static boolean libDownloading = false;
	private static boolean libDownloadError = false;

	public static final String TAG = "f";
	public static final boolean DEBUG = OcrPaths.debugEnabled;
	/**
	 * Remote callbacks that receive per-language progress, success and error. callbackMap holds
	 * the same callbacks keyed by binder, and is used here only for its size in log lines.
	 */
	private static RemoteCallbackList<ILangDownloadCallback> langCallbacks = new RemoteCallbackList<>();
	private static HashMap<IBinder, ILangDownloadCallback> callbackMap = new HashMap<>();
	/**
	 * Guards pendingLangs, downloadingLangs and currentDownloader. Its monitor is also what the
	 * init thread holds and notifies, and what recognize holds for a whole recognition pass.
	 * versionLock only serializes writes to the version file.
	 */
	private static Object lock = new Object();
	private static Object versionLock = new Object();

	/**
	 * Destination of the bundled traineddata resource. init writes it, and getMissingLangs writes
	 * it again after a version reset clears the data directory.
	 */
	private static String galnonoLangFile = OcrPaths.tessDataDir + "/" + "galnono.traineddata";

	/**
	 * Downloader for the language currently being fetched, kept so cancelLangDownload can reach
	 * it. It is null between download batches.
	 */
	private static OcrDownloader currentDownloader = null;
	/**
	 * Language names, without the .traineddata suffix, of the batch being downloaded. Each name is
	 * removed once its file arrives, and any name left at the end of downloadLangDatas gets an
	 * error broadcast.
	 */
	private static ArrayList<String> downloadingLangs = new ArrayList<>();

	private static final String baseDir = StoragePaths.ocrDataDir;
	/**
	 * langDir holds local zips for languages listed in installedLangs. The arm and x86 zips are
	 * chosen by CPU type. ocrDataDir is passed to OcrDownloader for the library download, and
	 * checkLibsExist unzips it into libDir when the native libraries are absent.
	 */
	private static final String langDir = baseDir + "/lang";
	private static final String x86Dir = baseDir + "/x86";
	private static final String armDir = baseDir + "/arm";
	private static final String x86LibZip = x86Dir + "/tesslibs.zip";
	private static final String armLibZip = armDir + "/tesslibs.zip";
	private static final String ocrDataDir = OcrPaths.backupDir + "/" + "ocrData";
	public static final String libDir = StoragePaths.libsDir;
	private static ArrayList<CaptureCallback> listeners = new ArrayList<>();
	/**
	 * Language names queued by setPendingLangs. loadData prefers them over the selected languages,
	 * and the download thread drains any that arrive while it is running.
	 */
	private static String[] pendingLangs = null;
	private TessBaseAPI tessApi;
	private HydrogenTextDetector textDetector;
	private String lang = null;
	private static int dataVersion = 0;
	/**
	 * Default for getInstance; createEngine passes mode 11 instead.
	 */
	private int pageSegMode = TessBaseAPI.PageSegMode.PSM_SINGLE_CHAR;
	/**
	 * Set by stopRecognition. While it is set, the progress notifier keeps stopping tessApi, and
	 * recognize drops the text it read.
	 */
	private boolean stopped = false;
	/**
	 * Cleared when tessApi.init fails. After that, recognize and recognizeWords skip OCR entirely.
	 */
	private boolean enabled = true;
	/**
	 * Mirrors the result_line_seperator chosen at init: empty for the CJK-style languages and a
	 * space otherwise. recognize passes it to OcrUtils.mergeLines.
	 */
	private String lineSeparator = "\n";
	/**
	 * Refreshed at the start of each data download. Languages in this list are fetched from a
	 * local zip, and all others from the server prefix.
	 */
	private static List installedLangs = null;
	/**
	 * Server data prefix, cached only when the server returned a valid URL. The fallback is not
	 * cached, so the server is asked again on the next call.
	 */
	private static String dataUrl = null;

	/**
	 * Horizontal distance, 20dp in pixels, within which two text-line boxes count as left- or
	 * right-aligned in isValidString.
	 */
	private static int alignTolerance = ViewDimens.dpToPx(20);

	boolean initializing = false;
	/**
	 * Matches a string made up only of ASCII and full-width punctuation. isValidLine rejects any
	 * such line after removing spaces.
	 */
	private Pattern invalidLinePattern = Pattern.compile("^[`" +
			" ~!@#$%^&*()+=|{}':;',\\\\[\\\\].<>/?~！@#￥%……（）——+|{}【】‘；：”“’。，、？|-]++$");

	/**
	 * The library load always allows mobile data here, while the data load follows the caller's
	 * flag. Both return at once when their work moves to a background thread.
	 */
	public static void reloadAll(Context context, boolean needLibrary) {
		loadLibrary(context, true);
		loadData(context, needLibrary);
	}


	/**
	 * Returns false only when downloadLangsAsync refuses for network or storage reasons. It
	 * returns true when a load is already running, when the overlay check fails, when nothing is
	 * missing, or when a download thread was started.
	 */
	public static boolean loadData(final Context context, boolean needLibrary) {
		if (dataDownloading) {
			LogUtil.logErrorForce(TAG, "load data is downloading");
			return true;
		}

		if (!CircleOverlayView.isAvailable())
			return true;

		String[] langs;
		// Taken under the lock because the download thread rewrites pendingLangs. Queued languages
		// replace the selected ones for this check.
		synchronized (lock) {
			if (pendingLangs != null)
				langs = toDataFileNames(pendingLangs);
			else
				langs = getAllLangFiles();
		}
		// May wipe all data and report every file as missing if the stored data version is not
		// 4001.
		String[] unreadyLangDatas = getMissingLangs(langs);
		LogUtil.logError(TAG, "loadData unreadyLangDatas " + unreadyLangDatas.length);
		if (unreadyLangDatas.length > 0) {
			boolean ret = downloadLangsAsync(context, unreadyLangDatas, needLibrary);
			// Clearing the persisted flag and readyNotified lets notifyListeners store readiness
			// again once this download succeeds.
			AppSettings2.getInstance().setTessOcrLibDataReady(false);
			readyNotified = false;
			return ret;
		} else {
			dataLoaded = true;
		}

		return true;
	}

	/**
	 * Checking and setting dataDownloading inside one lock block keeps two callers from both
	 * starting a thread. For example, with needLibrary false and only a cellular connection,
	 * isWifiOrEthernetConnected fails, each listener gets onRelease and false is returned.
	 */
	private static boolean downloadLangsAsync(final Context context, final String[] langs, final boolean needLibrary) {
		synchronized (lock) {
			if (dataDownloading) {
				LogUtil.logErrorForce(TAG, "load data is downloading");
				return true;
			}

			if (!NetworkUtil.isNetworkConnected(context) || (!needLibrary && !NetworkUtil.isWifiOrEthernetConnected())
					|| (AndroidVersion.isScopedStorage() && !DocumentRWUtil.hasFullStorageAccess())) {
				dataLoadError = true;
				notifyDataFailed(true);
				LogUtil.logError(TAG, "load data error");
				return false;
			}

			dataDownloading = true;
			dataLoadError = false;
		}
		final String _TAG = TAG;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					KeepAwakeManager.acquireAll();
					// downloadLangDatas reads this list to decide between a local zip and a server
					// download, so it must be filled before that call.
					installedLangs = OcrLanguages.getInstance().getOcrOnlyLanguages();
					File tempDir = new File(OcrPaths.langTempDir);
					if (!tempDir.exists())
						tempDir.mkdirs();

					// Writes only when the cached dataVersion differs, and saveVersion keeps any
					// lib_version already in the file.
					setDataVersion(4001);
					if (!downloadLangDatas(langs)) {
						LogUtil.logErrorForce(_TAG, "TessOCR loadData Error");
						dataLoadError = true;
						return;
					}

					LogUtil.logError(TAG, "######before updatePendingLangs pendingLangs size " + (pendingLangs == null ? 0 : pendingLangs.length));
					// Drops the languages just fetched from the queue, so the loop below only sees
					// languages added during that download.
					removeFromPending(langs);
					// Repeats for as long as setPendingLangs keeps adding languages during each
					// download. pendingLangList is a snapshot of the queue taken at the start of
					// each pass.
					while (pendingLangs != null && pendingLangs.length > 0) {
						ArrayList<String> pendingLangList = new ArrayList<>();
						for (int i = 0; i < pendingLangs.length; ++i)
							pendingLangList.add(pendingLangs[i]);

						String[] pendingLangDatas = null;
						synchronized (TessOcr.lock) {
							pendingLangDatas = getMissingLangs(toDataFileNames(pendingLangs));
						}
						// Every queued language is already on disk, so the queue is emptied and no
						// download is needed.
						if (pendingLangDatas == null || pendingLangDatas.length == 0) {
							synchronized (TessOcr.lock) {
								pendingLangs = null;
							}
							break;
						}

						LogUtil.logError(_TAG, "####download pending data");

						if (!downloadLangDatas(pendingLangDatas)) {
							LogUtil.logErrorForce(_TAG, "TessOCR loadData Error");
							dataLoadError = true;
							return;
						}

						removeFromPending(pendingLangDatas);
						// Removes still-queued names from the snapshot. An empty snapshot means
						// none of the languages from this pass left the queue, so the run is
						// marked as failed instead of downloading the same batch again. For
						// example, with snapshot [deu] and queue [ita] afterwards, the snapshot
						// keeps deu and the loop continues.
						if (pendingLangs != null && pendingLangs.length > 0) {
							for (int i = 0; i < pendingLangs.length; ++i)
								pendingLangList.remove(pendingLangs[i]);

							if (pendingLangList.size() == 0) {
								dataLoadError = true;
								return;
							}
						}
					}

					// The temp directory is removed only after a fully successful run; the early
					// returns leave it in place.
					FileUtils.deleteRecursive(tempDir);
					dataLoaded = true;
					notifyDataLoaded();
					if (DEBUG)
						Log.d(_TAG, "######load data complete");
				} catch (Exception e) {
					e.printStackTrace();
					notifyDataFailed(true);
					dataLoadError = true;
				} finally {
					KeepAwakeManager.releaseAll();
					// Whether the run succeeded or failed, every language still queued gets an
					// error broadcast and the queue is emptied. dataDownloading is cleared last so
					// that a new load can start.
					synchronized (lock) {
						if (pendingLangs != null && pendingLangs.length > 0) {
							for (String l : pendingLangs)
								broadcastLangState(l, false);
							pendingLangs = null;
						}
					}
					dataDownloading = false;
				}
			}
		}).start();

		return true;
	}

	/**
	 * When needsLibraryLoad returns false, the native code is loaded synchronously on the caller's
	 * thread. Otherwise a thread downloads and unpacks the archive first.
	 */
	public static void loadLibrary(Context context, boolean needLibrary) {
		final String _TAG = TAG;
		if (libDownloading) {
			LogUtil.logErrorForce(_TAG, "library is downloading");
			return;
		}

		if (!needsLibraryLoad()) {
			libLoaded = true;
			TessBaseAPI.loadLibrary();
			return;
		}

		// Mobile data is allowed only when needLibrary is true. Without a usable connection the
		// call just records an error and returns.
		boolean canDownload = NetworkUtil.isNetworkConnected(context) && (needLibrary || NetworkUtil.isWifiOrEthernetConnected());
		if (canDownload) {
			libDownloading = true;
			libDownloadError = false;
		} else {
			libDownloadError = true;
			return;
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					KeepAwakeManager.acquireAll();

					File backup = new File(OcrPaths.backupDir);
					// File.delete removes a directory only when it is empty; mkdirs then makes
					// sure the directory exists.
					if (backup.exists())
						backup.delete();
					backup.mkdirs();

					String libZip = armLibZip;
					// CPU type 2 selects the x86 archive, and any other value selects the ARM one.
					if (AndroidUtils.getCpuType() == 2)
						libZip = x86LibZip;

					String nativePath = libDir;

					OcrDownloader downloader = new OcrDownloader(libZip, ocrDataDir, nativePath, true);
					if (!downloader.downloadLibrary()) {
						LogUtil.logErrorForce(_TAG, "TessOCR loadData Error");
						libDownloadError = true;
					} else {
						libLoaded = true;
						TessBaseAPI.loadLibrary();
						notifyLibLoaded();
						// Recorded only after a successful load, so needsLibraryLoad on a later
						// start finds 4001 and skips the download.
						setLibVersion(4001);
						if (DEBUG)
							Log.d(_TAG, "######load library complete");
					}
				} catch (Exception e) {
					e.printStackTrace();
					libDownloadError = true;
					// An exception gives each listener onFinish; a plain download failure only
					// sets the error flag.
					notifyListeners(true);
				} finally {
					KeepAwakeManager.releaseAll();
					libDownloading = false;
				}
			}
		}).start();
	}

	private static void notifyDataLoaded() {
		notifyListeners(false);
	}

	/**
	 * With error true, each listener gets only onRelease. With false, each gets onFailure and
	 * readiness may be stored.
	 */
	private static void notifyDataFailed(boolean error) {
		for (CaptureCallback c : listeners) {
			if (error) {
				c.onRelease();
				continue;
			}
			c.onFailure();
			if (!readyNotified && isReady()) {
				AppSettings2.getInstance().setTessOcrLibDataReady(true);
				readyNotified = true;
			}
		}
	}

	private static void notifyLibLoaded() {
		notifyListeners(false);
	}

	public static void addListener(CaptureCallback listener) {
		listeners.add(listener);
	}

	/**
	 * With error true, each listener gets onFinish. Otherwise each gets onStart, and the first
	 * time isReady holds, readiness is persisted once. With no listeners registered, readiness is
	 * not persisted either.
	 */
	private static void notifyListeners(boolean error) {
		for (CaptureCallback c : listeners) {
			if (error) {
				c.onFinish();
				continue;
			}
			c.onStart();
			if (!readyNotified && isReady()) {
				AppSettings2.getInstance().setTessOcrLibDataReady(true);
				readyNotified = true;
			}
		}
	}

	/**
	 * Stops and clears the previous image and results, then clears stopped so the next call is not
	 * cut short.
	 */
	private void resetTess() {
		if (tessApi != null) {
			tessApi.stop();
			tessApi.clear();
		}
		stopped = false;
	}

	/**
	 * Counts occurrences by how much the string shrinks when every occurrence is removed. For
	 * "abab" and "ab", (4 - 0) / 2 = 2, so the result is false. An empty word divides by zero and
	 * throws ArithmeticException.
	 */
	private boolean containsOnce(String s, String word) {
		return ((s.length() - s.replace(word, "").length()) / word.length()) == 1;
	}

	/**
	 * Iterates the broadcast items between the paired begin and finish broadcast calls. A
	 * RemoteException stops the remaining callbacks from being notified.
	 */
	private static void broadcastLangState(String lang, boolean success) {
		// Called with success true after each language file arrives, and with false for languages
		// left unfinished or still queued when a run ends.
		int n = langCallbacks.beginBroadcast();
		try {
			for (int i = 0; i < n; ++i) {
				if (success)
					langCallbacks.getBroadcastItem(i).onLangSuccess(lang);
				else langCallbacks.getBroadcastItem(i).onLangError(lang);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		} finally {
			langCallbacks.finishBroadcast();
		}
	}

	/**
	 * True when UriUtils finds at least one URL in the text. recognize uses this to keep text that
	 * fails the layout checks.
	 */
	private boolean matchesDictionary(String ret) {
		// parse url.
		return UriUtils.extractUrls(ret, null).size() > 0;
	}

	/**
	 * Forwards downloader byte counts for one language to every remote callback, with the same
	 * paired begin/finish calls and the same RemoteException behaviour as broadcastLangState.
	 */
	private static void broadcastProgress(String lang, long done, long total) {
		int n = langCallbacks.beginBroadcast();
		try {
			for (int i = 0; i < n; ++i)
				langCallbacks.getBroadcastItem(i).onLangProgress(lang, done, total);
		} catch (RemoteException e) {
			e.printStackTrace();
		} finally {
			langCallbacks.finishBroadcast();
		}
	}

	/**
	 * A substring test on the "+"-joined language string, so "eng+jpn" counts, and Thai is
	 * included in the list.
	 */
	private boolean containsCjkLang(String lang) {
		if (lang.contains("chi_sim") || lang.contains("chi_tra")
				|| lang.contains("jpn") || lang.contains("kor")
				|| lang.contains("tha")) {
			LogUtil.logDebug(TAG, "#containsCJKLangs true");
			return true;
		}

		return false;
	}

	/**
	 * Null callbacks are ignored. The callback is registered with RemoteCallbackList and also
	 * stored by binder in callbackMap.
	 */
	public static void registerLangCallback(ILangDownloadCallback cb) {
		if (cb != null && !downloadingLangs.contains(cb)) {
			langCallbacks.register(cb);
			callbackMap.put(cb.asBinder(), cb);
		} else {
			return;
		}

		LogUtil.logError(TAG, "#######registerLangDownloadCallback " + callbackMap.size());
	}

	/**
	 * Builds the engine only once per instance, and only if the native library is already loaded.
	 * Otherwise tessApi stays null and the constructor clears initializing. With sync true, the
	 * caller waits on the lock until the init thread clears initializing. Because the thread calls
	 * notifyAll and clears the flag inside the same monitor, the woken waiter always sees false.
	 */
	private void initTess(boolean sync) {
		if (tessApi == null && TessBaseAPI.isLibraryLoaded()) {
			// The progress notifier is how stopRecognition interrupts a running recognition: each
			// progress report stops the API again while stopped is set.
			tessApi = new TessBaseAPI(new TessBaseAPI.ProgressNotifier() {
				@Override
				public void onProgressValues(TessBaseAPI.ProgressValues progressValues) {
					if (DEBUG)
						Log.d(TAG, "############progressValues " + progressValues.getPercent());
					if (stopped)
						tessApi.stop();
				}
			});

			textDetector = new HydrogenTextDetector();
			HydrogenTextDetector.Parameters params = textDetector.getParameters();

			// Detector tuning: 64-pixel edge tiles, skew correction off, and most minimum
			// thresholds set to zero.
			params.edge_tile_x = 64;
			params.edge_tile_y = 64;

            /* Hysteresis parameters */
			params.edge_thresh = 32;
			params.edge_avg_thresh = 1;

            /* Line skew */
			params.skew_enabled = false;

            /* Blob clustering */
			params.single_min_aspect = 0.0f;

			params.single_max_aspect = 40.0f;
			params.single_min_area = 0;
			params.single_min_density = 0.00f;

			params.pair_h_ratio = 100.0f;
			params.pair_d_ratio = 100.0f;
			params.pair_h_dist_ratio = 4.0f;
			params.pair_v_dist_ratio = 0.25f;

			params.pair_h_shared = 0.0f;

			params.cluster_width_spacing = 1;
			params.cluster_shared_edge = 0.5f;

			params.cluster_h_ratio = 1.00f;
			params.cluster_min_blobs = 0;
			params.cluster_min_aspect = 0.0f;
			params.cluster_min_fdr = 0.0f;

            /* Bounding */
			params.cluster_min_edge = 0;
			params.cluster_min_edge_avg = 0;

			textDetector.setParameters(params);

			Thread initThread = new Thread(new Runnable() {
				public void run() {
					// The whole tessApi.init runs under the static lock, so recognize on any
					// instance blocks until it finishes.
					synchronized (lock) {
						try {
							LogUtil.logDebug(TAG, "#### lang " + lang);
							boolean ret = tessApi.init(OcrPaths.tessDataDir, lang, 1);
							LogUtil.logError(TAG, "#@############tesst init ret  " + ret);
							// On failure the engine is disabled, and the data file of each listed
							// language that exists is deleted, so the next loadData downloads it
							// again.
							if (!ret) {
								FileLogger.log("tess init failed " + lang);
								enabled = false;
								LogUtil.logError(TAG, "tess init failed " + lang);
								deleteCorruptLangs(lang);
							} else {
								tessApi.setPageSegMode(pageSegMode);
								tessApi.setVariable("save_blob_choices", "T");

								// Languages in the CJK-style list read the cjk_config file saved
								// by init, and their lines are joined without a separator.
								if (containsCjkLang(lang)) {
									tessApi.readConfigFile("cjk_config");
									tessApi.setVariable("result_line_seperator", "");
									lineSeparator = "";
								} else {
									tessApi.setVariable("result_line_seperator", " ");
									lineSeparator = " ";
								}

								tessApi.setVariable("dotproduct", "neon");
							}
						} catch (Throwable e) {
							e.printStackTrace();
						}

						lock.notifyAll();
						initializing = false;
					}
				}
			});
			initThread.setPriority(Thread.MAX_PRIORITY);
			initThread.start();
			if (sync) {
				synchronized (lock) {
					try {
						while (initializing)
							lock.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Splits a "+"-joined language string such as "eng+deu" and deletes the data of each language
	 * that is installed. Any error is swallowed.
	 */
	private void deleteCorruptLangs(String lang) {
		try {
			String[] langs = lang.split("\\+");
			for (String s : langs) {
				if (isLangInstalled(s))
					deleteLangData(s);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Downloads the given .traineddata names one after another. It returns true only if every file
	 * arrives. On a download failure it clears dataDownloading itself and notifies listeners with
	 * onRelease. The finally block sends an error broadcast for each language that did not finish.
	 */
	private static boolean downloadLangDatas(final String[] unreadyTessData) {
		try {
			synchronized (lock) {
				downloadingLangs = toLangNames(unreadyTessData);
			}

			for (final String langName : unreadyTessData) {
				boolean fromServer = false;
				String dataUrl = langDir + "/" + langName + ".zip";
				String saveZip = OcrPaths.langTempDir + "/" + langName;
				String saveFolder = OcrPaths.tessDataDir + "/" + langName;

				// For example, "deu.traineddata" gives "deu". If deu is not in installedLangs, the
				// file is fetched from the server prefix plus "/deu.traineddata" without
				// unzipping. Otherwise it comes from langDir/deu.traineddata.zip.
				final String fName = toLangName(langName);
				if (!installedLangs.contains(fName)) {
					String prefix = getDataUrl();
					if (prefix == null) {
						dataDownloading = false;
						notifyDataFailed(true);
						return false;
					}

					fromServer = true;
					dataUrl = prefix + "/" + langName;
				}

				synchronized (lock) {
					currentDownloader = new OcrDownloader(dataUrl, saveZip, saveFolder);
					currentDownloader.setTag(langName);
					if (fromServer)
						currentDownloader.setZip(false);
				}
				currentDownloader.setListener(new OcrDownloader.ProgressCallback() {
					@Override
					public void onError(String url) {

					}

					@Override
					public void onStart(String url) {

					}

					@Override
					public void onDone(String url) {

					}

					@Override
					public void onProgress(String url, long size, long total) {
						broadcastProgress(fName, size, total);
					}
				});
				LogUtil.logError(TAG, "downloadLangDatas download " + dataUrl);
				if (!currentDownloader.downloadLangs()) {
					LogUtil.logErrorForce(TAG, "OCR downloadLangDatas Error");
					dataDownloading = false;
					notifyDataFailed(true);
					return false;
				}

				synchronized (lock) {
					downloadingLangs.remove(fName);
				}
				broadcastLangState(fName, true);
				// The data version is recorded after each language, so languages that finished
				// before a later failure keep a valid version stamp.
				setDataVersion(4001);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			synchronized (lock) {
				currentDownloader = null;
				if (downloadingLangs.size() > 0) {
					for (String v : downloadingLangs)
						broadcastLangState(v, false);
				}
				downloadingLangs.clear();
			}
		}
		return false;
	}

	/**
	 * Takes a bare language name such as "deu" and deletes tessDataDir/deu.traineddata.
	 */
	public static void deleteLangData(String lang) {
		String langFile = toDataFileName(lang);
		String filePath = OcrPaths.tessDataDir + "/" + langFile;
		new File(filePath).delete();
	}

	/**
	 * Splits on runs of CR and LF, so blank lines and a trailing newline disappear. Line i is
	 * paired with the i-th ocr_carea block from parseInvalidWords. A low-confidence word is
	 * removed only when it occurs exactly once in that line. For example, "Hello wor1d" with the
	 * invalid word "wor1d" becomes "Hello ".
	 */
	private String removeInvalidWords(String ret, Map<Integer, List<String>> invalids) {
		if (TextUtils.isEmpty(ret) || invalids == null || invalids.size() == 0)
			return ret;

		String[] strs = ret.split("[\\r\\n]+");
		String newRet = "";
		for (int i = 0; i < strs.length; ++i) {
			String s = strs[i];
			if (invalids.containsKey(i)) {
				List<String> words = invalids.get(i);
				for (String w : words) {
					if (containsOnce(s, w)) {
						s = s.replace(w, "");
						LogUtil.logError(TAG, "replace the invalid word " + w);
					}
				}
			}

			newRet += s;

			if (i < strs.length - 1)
				newRet += "\n";
		}

		return newRet;
	}

	/**
	 * Compares against the cached dataVersion, which readDataVersion refreshes, so repeated calls
	 * with the same value do not touch the file.
	 */
	private static void setDataVersion(int version) {
		if (dataVersion != version)
			saveVersion("data_version", version);
	}

	private static int readDataVersion() {
		dataVersion = readJsonInt("data_version");
		return dataVersion;
	}

	private static void setLibVersion(int version) {
		saveVersion("lib_version", version);
	}

	private static String[] getAllLangFiles() {
		final String[] codes = OcrLanguages.getInstance().getSelectedLanguageCodes();
		return toDataFileNames(codes);
	}

	/**
	 * Copies a raw resource to a file. A failed save or any exception gives false, and the stream
	 * is closed in every case.
	 */
	private static boolean saveRawResource(Context context, String file, int resourceId) {
		InputStream cfgIs = null;
		boolean bRet;
		try {
			cfgIs = context.getResources().openRawResource(resourceId);
			final int size = FileUtils.getRawResourceSize(context, resourceId);
			bRet = FileUtils.saveStream(cfgIs, file, size, null);
			if (!bRet)
				return false;
		} catch (Exception e) {
			return false;
		} finally {
			StreamUtils.closeQuietly(cfgIs);
		}
		return true;
	}

	/**
	 * Returns null when no data download is running or when any exception occurs. Otherwise it
	 * returns the languages being downloaded followed by queued languages that are not already
	 * listed.
	 */
	public static String[] getLangsInProgress() {
		try {
			if (dataDownloading) {
				ArrayList<String> langs = new ArrayList<>();
				langs.addAll(downloadingLangs);
				if (pendingLangs != null) {
					for (String s : pendingLangs) {
						if (!langs.contains(s))
							langs.add(s);
					}
				}

				return langs.toArray(new String[0]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Read-modify-write, so data_version and lib_version live side by side. For example, a file
	 * holding {"lib_version":4001} gains "data_version" without losing the other key. If the
	 * existing contents do not parse, nothing is written.
	 */
	private static void saveVersion(String key, int version) {
		synchronized (versionLock) {
			try {
				File versionFile = new File(OcrPaths.tessVersionFile);
				File parent = versionFile.getParentFile();
				if (parent != null)
					parent.mkdirs();

				JSONObject jsonObject;
				if (versionFile.exists()) {
					String fileContents = FileUtils.readFileText(versionFile);
					jsonObject = new JSONObject(fileContents);
				} else {
					jsonObject = new JSONObject();
				}

				jsonObject.put(key, version);
				FileUtils.writeStringWithCharsetName(versionFile, jsonObject.toString(), "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private TessOcr(boolean sync) {
		this("galnono", TessBaseAPI.PageSegMode.PSM_SINGLE_CHAR, sync);
	}

	/**
	 * The first call blocks until the engine's init thread finishes, because this constructor
	 * passes sync true.
	 */
	public static TessOcr getInstance() {
		if (instance == null)
			instance = new TessOcr(true);
		return instance;
	}

	/**
	 * filterInstalled keeps only languages whose data file is missing. Append mode merges them
	 * into the queue, skipping names already queued or currently downloading; otherwise the queue
	 * is replaced. For example, queue [deu] plus missing [deu, fra] gives [deu, fra].
	 */
	public static void setPendingLangs(String[] langs, boolean append) {
		synchronized (lock) {
			langs = filterInstalled(langs);
			if (append) {
				ArrayList<String> newLangs = new ArrayList<>();
				if (pendingLangs != null)
					newLangs.addAll(Arrays.asList(pendingLangs));
				for (String l : langs) {
					if (!newLangs.contains(l) && !downloadingLangs.contains(l))
						newLangs.add(l);
				}
				pendingLangs = newLangs.toArray(new String[0]);
				LogUtil.logError(TAG, "setPendingLangs is called size " + pendingLangs.length);
			} else {
				pendingLangs = langs;
			}
		}
	}

	/**
	 * Collects low-confidence words per ocr_carea block from hOCR. A word counts when the last
	 * space-separated token of its title is below 55. For example, "bbox 1 2 3 4; x_wconf 42"
	 * gives 42, so that word is kept for removal. The block index advances on every closing div
	 * once a block has begun. A parse error returns whatever was collected up to that point.
	 */
	private Map<Integer, List<String>> parseInvalidWords(String hocr) {
		Map<Integer, List<String>> invalids = new HashMap<>();
		try {
			if (!TextUtils.isEmpty(hocr)) {
				InputStream stream = new ByteArrayInputStream(hocr.getBytes());
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				XmlPullParser parser = factory.newPullParser();
				parser.setInput(stream, "UTF-8");
				int eventType = parser.getEventType();
				int index = 0;
				List<String> invalidW = null;
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
						case XmlPullParser.END_TAG:
							String tagName = parser.getName();
							if ("div".equals(tagName) && invalidW != null) {
								if (invalidW.size() > 0)
									invalids.put(index, invalidW);
								index++;
							}
							break;
						case XmlPullParser.START_TAG:
							tagName = parser.getName();
							if ("div".equals(tagName)) {
								String className = parser.getAttributeValue(null, "class");
								if ("ocr_carea".equals(className))
									invalidW = new ArrayList<>();
							}
							else if ("span".equals(tagName)) {
								String className = parser.getAttributeValue(null, "class");
								if ("ocrx_word".equals(className)) {
									String prop = parser.getAttributeValue(null, "title");
									if (prop != null) {
										String[] ps = prop.split(" ");
										int score = Integer.parseInt(ps[ps.length - 1]);
										LogUtil.logError(TAG, "###find conf " + score);
										if (score < 55 && invalidW != null) {
											String text = parser.nextText();
											LogUtil.logError(TAG, "###find invalid text " + text);
											invalidW.add(text);
										}
									}
								}
							}
							break;
					}
					eventType = parser.next();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return invalids;
	}

	private static String toDataFileName(String lang) {
		return lang + ".traineddata";
	}

	/**
	 * Has an effect only while a data download is running and a downloader is active.
	 */
	public static void cancelLangDownload() {
		synchronized (lock) {
			if (dataDownloading && currentDownloader != null)
				currentDownloader.cancel();
		}
	}

	private static String[] toDataFileNames(String[] langs) {
		String[] datas = new String[langs.length];
		for (int i = 0; i < langs.length; ++i)
			datas[i] = toDataFileName(langs[i]);
		return datas;
	}

	public static void unregisterLangCallback(ILangDownloadCallback cb) {
		if (cb != null) {
			langCallbacks.unregister(cb);
			callbackMap.remove(cb.asBinder());
		} else
			return;

		LogUtil.logError(TAG, "#######unregisterLangDownloadCallback " + callbackMap.size());
	}

	/**
	 * Looks the language up by its first column in OcrLanguages.ocrLanguages and parses the third
	 * column as its size. It returns -1 when the language is not listed.
	 */
	private static long getLangSize(String lang) {
		String name = toLangName(lang);
		for (String[] s : OcrLanguages.ocrLanguages) {
			if (name.equals(s[0])) {
				return Integer.parseInt(s[2]);
			}
		}
		return -1;
	}

	/**
	 * Converts .traineddata names to language names and removes them from the queue. An emptied
	 * queue becomes null. For example, queue [deu, fra] minus "deu.traineddata" leaves [fra].
	 */
	private static void removeFromPending(String[] unreadyTessData) {
		try {
			synchronized (lock) {
				if (pendingLangs == null || pendingLangs.length == 0 || unreadyTessData == null || unreadyTessData.length == 0)
					return;

				ArrayList<String> datas = toLangNames(unreadyTessData);
				ArrayList<String> pengdLangs = new ArrayList<>();
				pengdLangs.addAll(Arrays.asList(pendingLangs));
				for (String m : datas) {
					LogUtil.logError(TAG, "######updatePendingLangs " + m);
					if (pengdLangs.contains(m)) {
						pengdLangs.remove(m);
						LogUtil.logError(TAG, "######updatePendingLangs remove " + m);
					}
				}
				pendingLangs = pengdLangs.isEmpty() ? null : pengdLangs.toArray(new String[0]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * When all requested languages are installed (result 0), they are used as given. Otherwise the
	 * languages are either cut down to the installed ones or the call gives up, depending on
	 * installedLangOnly. For example, ["eng","deu"] with deu missing and installedLangOnly true
	 * builds "eng" with mode 11. An empty result returns null.
	 */
	public static TessOcr createEngine(String[] langs, boolean installedLangOnly) {
		try {
			String allLangs = "";
			int ret = TessOcr.compareLangs(langs);
			switch (ret) {
				case 0:
					break;
				case -1:
				case 1:
				default:
					if (installedLangOnly)
						langs = TessOcr.filterNotInstalled(langs);
					else
						langs = null;
			}
			if (langs != null) {
				for (int i = 0; i < langs.length; ++i) {
					allLangs += langs[i];
					if (i == langs.length - 1)
						break;
					allLangs += "+";
				}

				if (AndroidUtils.isEmpty(allLangs))
					return null;

				return newInstance(allLangs, 11);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Strips the .traineddata suffix. Names without the suffix give null, and toLangNames skips
	 * them.
	 */
	private static String toLangName(String langFileName) {
		if (langFileName != null && langFileName.endsWith(".traineddata")) {
			String lang = langFileName.substring(0, langFileName.length() - ".traineddata".length());
			return lang;
		}
		return null;
	}

	private static ArrayList<String> toLangNames(String[] langFileNames) {
		ArrayList<String> langNames = new ArrayList<>();
		for (String s : langFileNames) {
			final String lName = toLangName(s);
			if (lName != null)
				langNames.add(lName);
		}
		return langNames;
	}

	private static int readLibVersion() {
		int version = readJsonInt("lib_version");
		return version;
	}

	/**
	 * Starts the engine's init without waiting; recognize polls initializing until the engine is
	 * ready.
	 */
	public static TessOcr newInstance(String lang, int pageSegmentMode) {
		return new TessOcr(lang, pageSegmentMode, false);
	}

	/**
	 * Posts device info, version 4001 and the action name to the check URL to get a data prefix. A
	 * valid answer is cached; otherwise a fixed public repository address is returned. This is a
	 * network call on the caller's thread.
	 */
	private static String getDataUrl() {
		if (dataUrl != null)
			return dataUrl;

		BinaryBundle param = new BinaryBundle();
		AndroidUtils.fillDeviceInfo(param);
		param.putInt("version", 4001);
		param.putString("action", "getocrdataurl");
		String url = HttpUtils.postForString(StoragePaths.checkUrl, param.toBytes());
		if (url != null && PathUtils2.isValidUrl(url)) {
			dataUrl = url;
			return url;
		}

		return "https://github.com/tesseract-ocr/tessdata/raw/590567f20dc044f6948a8e2c61afc714c360ad0e";
	}

	/**
	 * Returns the languages whose data file exists, in their original order. For example,
	 * ["eng","deu"] with deu missing gives ["eng"], and null gives an empty array.
	 */
	public static String[] filterNotInstalled(String[] langs) {
		if (langs == null)
			return new String[0];

		String[] unreadyLangs = getMissingLangs(toDataFileNames(langs));
		ArrayList<String> inst = new ArrayList<>();
		for (String s : langs) {
			int i = 0;
			for (; i < unreadyLangs.length; ++i) {
				if (toDataFileName(s).equals(unreadyLangs[i]))
					break;
			}

			if (i == unreadyLangs.length)
				inst.add(s);
		}

		return inst.toArray(new String[0]);
	}

	/**
	 * Reads the recognition alternatives at the iterator's current position, in order. It then
	 * appends look-alike strings that OcrEngine.similarChars lists for the first choice, skipping
	 * any already present.
	 */
	private void collectChoices(ResultIterator it, int pageIterLevel, ArrayList<String> choices) {
		ArrayList<Pair<String, Double>> pairList = it.getChoicesAndConfidence(pageIterLevel);

		for (Pair<String, Double> p : pairList) {
			if (DEBUG)
				Log.d(TAG, "####level " + pageIterLevel + ", " + p.first + ", " + p.second);
			choices.add(p.first);
		}

		if (choices.size() > 0) {
			String strings[] = (String[]) OcrEngine.similarChars.get(choices.get(0));
			if (strings != null) {
				for (String key : strings) {
					if (!choices.contains(key))
						choices.add(key);
				}
			}
		}
	}

	/**
	 * Returns the languages whose data file is missing, in their original order. A null or empty
	 * array, or a blank first entry, gives an empty array.
	 */
	public static String[] filterInstalled(String[] langs) {
		if (langs == null || langs.length == 0 || langs[0].equals(""))
			return new String[0];

		String[] unreadyLangs = getMissingLangs(toDataFileNames(langs));
		ArrayList<String> inst = new ArrayList<>();
		for (String s : langs) {
			String langFile = toDataFileName(s);
			boolean readyLang = false;
			for (String unrLang : unreadyLangs) {
				if (langFile.equals(unrLang)) {
					readyLang = true;
					break;
				}
			}

			if (readyLang)
				inst.add(s);
		}

		return inst.toArray(new String[0]);
	}

	/**
	 * A file counts as missing when it is absent or empty. Side effect: if the stored data version
	 * is not 4001, the data and temp directories are cleared, every requested file is reported
	 * missing, the version is rewritten and the CJK config and the bundled language file are saved
	 * again.
	 */
	private static String[] getMissingLangs(String[] dataTessFiles) {
		ArrayList<String> unreadyTessData = new ArrayList<>();
		for (String dataFile : dataTessFiles)
			if (!langFileExists(dataFile))
				unreadyTessData.add(dataFile);
		// The version check runs after the existence check, so a version mismatch overrides the
		// per-file result.
		try {
			int version = readDataVersion();
			if (4001 != version) {
				FileLogger.logLine("TesseractData version is invalid : " + version + ", should be 4001", true);
				// clear all data.
				FileUtils.clearDirectory(new File(OcrPaths.tessDataDir));
				FileUtils.clearDirectory(new File(OcrPaths.langTempDir));
				unreadyTessData.clear();
				unreadyTessData.addAll(Arrays.asList(dataTessFiles));

				setDataVersion(4001);
				// Both files are written again because clearDirectory just removed them from the
				// data directory.
				if (!saveRawResource(FooApp.context, OcrPaths.cjkConfigFile, ResourceIds.cjk_config))
					LogUtil.logErrorForce(TAG, "save cjk config error");
				if (!saveRawResource(FooApp.context, galnonoLangFile, ResourceIds.fv_traineddata))
					LogUtil.logErrorForce(TAG, "save galnono lang error");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return unreadyTessData.toArray(new String[0]);
	}

	/**
	 * Returns 0 when the file or key is missing. On a parse error, the file is deleted and 0 is
	 * returned, which version checks treat as a mismatch.
	 */
	private static int readJsonInt(String key) {
		File versionFile = new File(OcrPaths.tessVersionFile);
		if (versionFile.exists()) {
			try {
				String fileContents = FileUtils.readFileText(new File(OcrPaths.tessVersionFile));
				JSONObject jsonObject = new JSONObject(fileContents);
				if (jsonObject.has(key))
					return jsonObject.getInt(key);
			} catch (Exception e) {
				FileLogger.logStackTrace(e, true);
				e.printStackTrace();
				versionFile.delete();
			}
		}
		return 0;
	}

	/**
	 * Runs once per process. Bundled resources are saved before the library load starts, and
	 * readyNotified is taken from the persisted flag, so a ready state from an earlier run is not
	 * stored again.
	 */
	public static void init(Context context) {
		if (initialized)
			return;

		File cfgDir = new File(OcrPaths.configsDir);
		if (!cfgDir.exists())
			cfgDir.mkdirs();

		if (!saveRawResource(context, galnonoLangFile, ResourceIds.fv_traineddata))
			LogUtil.logErrorForce(TAG, "save galnono lang error");

		if (!saveRawResource(context, OcrPaths.cjkConfigFile, ResourceIds.cjk_config))
			LogUtil.logErrorForce(TAG, "save cjk config error");

		readyNotified = AppSettings2.getInstance().isTessOcrLibDataReady();
		loadLibrary(context, true);
		initialized = true;
	}

	public static boolean isLoading() {
		return dataDownloading || libDownloading;
	}

	/**
	 * Returns 0 when no file is missing, -1 when every file is missing and 1 when only some are.
	 * For example, ["eng","deu"] with deu missing gives 1, and an empty array gives 0.
	 */
	public static int compareLangs(String[] lang) {
		String[] unreadyLangDatas = getMissingLangs(toDataFileNames(lang));
		if (unreadyLangDatas != null && unreadyLangDatas.length > 0) {
			if (unreadyLangDatas.length == lang.length)
				return -1;
			return 1;
		}

		return 0;
	}

	/**
	 * Takes a bare language name; the file must exist and be non-empty.
	 */
	public static boolean isLangInstalled(String lang) {
		return langFileExists(toDataFileName(lang));
	}

	/**
	 * The temp directory is created at the start of each data download and removed only after a
	 * fully successful one.
	 */
	public static boolean dataDirExists() {
		File tempData = new File(OcrPaths.langTempDir);
		return tempData.exists();
	}

	/**
	 * Native libraries that are already loaded skip every check. Otherwise a reload is needed when
	 * lib_version is absent (0) or is not 4001, or when checkLibsExist fails. In that case the
	 * backup directory is cleared and the ready flag is reset.
	 */
	public static boolean needsLibraryLoad() {
		if (TessBaseAPI.nativeLibsLoaded)
			return false;

		int version = readLibVersion();
		if (version == 0 || version != 4001 || !checkLibsExist()) {
			File libDir = new File(OcrPaths.backupDir);
			if (libDir.exists())
				FileUtils.clearDirectory(libDir);
			AppSettings2.getInstance().setTessOcrLibDataReady(false);
			readyNotified = false;
			return true;
		}

		return false;
	}

	public static boolean isLibLoaded() {
		return libLoaded;
	}

	/**
	 * Checks four .so names in libDir. If any is absent, it tries to restore them by unzipping the
	 * ocrDataDir archive into libDir, and returns the result of that unzip.
	 */
	public static boolean checkLibsExist() {
		if (TessBaseAPI.nativeLibsLoaded)
			return true;
		String[] libs = {libDir + "/" + "libpngt.so",
				libDir + "/" + "libtess.so",
				libDir + "/" + "libhydrogen.so",
				libDir + "/" + "liblept.so"
		};

		boolean ret = true;
		for (String l : libs) {
			if (!(new File(l)).exists()) {
				ret = false;
				LogUtil.logErrorForce(TAG, "isLibsExist false");
			}
		}

		if (!ret) {
			String libZip = ocrDataDir;
			if (FileUtils.fileExists(libZip)) {
				ret = OcrDownloader.unzipLib(libZip, libDir);
			}
		}

		LogUtil.logDebug(TAG, "isLibsExist " + ret);
		return ret;
	}

	public static boolean isReady() {
		return libLoaded && dataLoaded;
	}

	/**
	 * Only presence and a non-zero length are checked.
	 */
	private static boolean langFileExists(String langFile) {
		String langPath = OcrPaths.tessDataDir + "/" + langFile;
		final long size = getLangSize(langFile);
		File file = new File(langPath);
		return file.exists() && file.length() > 0;
	}

	/**
	 * Spaces are removed first. A line is invalid when it consists entirely of punctuation, or
	 * when it contains three punctuation characters in a row. For example, "ab..!c" fails at '!',
	 * while "a.b.c" passes because each letter resets the counter. An empty line passes.
	 */
	private boolean isValidLine(String line) {
		String noSpace = line.replaceAll(" ", "");
		String invalidString = "[`" +
				" ~!@#$%^&*()+=|{}':;',\\\\[\\\\].<>/?~！@#￥%……（）——+|{}【】‘；：”“’。，、？|-]+";
		if (invalidLinePattern.matcher(noSpace).matches()) {
			LogUtil.logError(TAG, "#######isValidLine invalid line " + noSpace);
			return false;
		}

		int invalid = 0;
		for (int pos = 0; pos < noSpace.length(); ++pos) {
			if (invalidString.indexOf(noSpace.charAt(pos)) >= 0) {
				invalid++;
				if (invalid >= 3) {
					LogUtil.logError(TAG, "#######isValidLine invalid chat count  " + noSpace);
					return false;
				}
			} else {
				invalid = 0;
			}
		}
		return true;
	}

	/**
	 * Combines text-line box geometry with a line-by-line text check. An exception returns true.
	 */
	private boolean isValidString(Pixa pa, String ret) {
		if (pa == null || ret == null)
			return false;

		try {
			ArrayList<Rect> boxes = pa.getBoxRects();
			ArrayList<Rect> clonedBoxes = new ArrayList<>(boxes);
			String[] strs = ret.split("[\\r\\n]+");

			int i, j;
			int leftEqCount = 0;
			int rightEqCount = 0;
			// For each box, any remaining box whose left edge lies within alignTolerance is
			// counted and removed, and then the same is done for right edges. A box removed in an
			// earlier pass is never counted again.
			for (i = 0; i < boxes.size(); ++i) {
				Rect r = boxes.get(i);
				Iterator<Rect> iterator = clonedBoxes.iterator();
				while (iterator.hasNext()) {
					Rect rr = iterator.next();
					if (rr == r)
						iterator.remove();
					else {
						if (Math.abs(r.left - rr.left) < alignTolerance) {
							leftEqCount++;
							iterator.remove();
						}
					}
				}

				iterator = clonedBoxes.iterator();
				while (iterator.hasNext()) {
					Rect rr = iterator.next();
					if (rr == r)
						iterator.remove();
					else {
						if (Math.abs(r.right - rr.right) < alignTolerance) {
							rightEqCount++;
							iterator.remove();
						}
					}
				}
			}

			int invalidCount = 0;
			for (j = 0; j < strs.length; ++j) {
				final String sl = strs[j];
				if (!isValidLine(sl))
					invalidCount++;
			}

			// With three boxes or fewer, the text is valid if no line is invalid or if there is
			// only one box. With more boxes, three invalid lines reject it. From five boxes up, at
			// most one left match and at most one right match also reject it. For example, six
			// scattered boxes with counts 0 and 1 give false.
			if (boxes.size() <= 3) {
				if (invalidCount <= 0 || boxes.size() == 1)
					return true;
				else {
					LogUtil.logError(TAG, "#######isValideString ret invalidLines  " + invalidCount);
					return false;
				}
			} else {
				if (invalidCount < 3) {
					if (boxes.size() >= 5 && leftEqCount <= 1 && rightEqCount <= 1) {
						LogUtil.logError(TAG, "#######isValideString ret invalid region");
						return false;
					}
				} else {  // >= 3
					LogUtil.logError(TAG, "#######isValideString ret too much invalidLines " + invalidCount);
					return false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return true;
	}

	/**
	 * Reads the detector's current source image, so setSourceImage must be called with the same
	 * image first.
	 */
	private boolean isWhiteText(Pix img) {
		return textDetector.isWhiteText();
	}

	/**
	 * True when the last data or library load failed. Each flag is cleared when a new attempt of
	 * its kind starts.
	 */
	public static boolean isDownloading() {
		return dataLoadError || libDownloadError;
	}

	/**
	 * Data may download only over Wi-Fi or Ethernet, while the library load still allows mobile
	 * data.
	 */
	public static void loadAll(Context context) {
		reloadAll(context, false);
	}

	/**
	 * Releases the native engine. It does not clear the static instance that getInstance returns.
	 */
	public void destroy() {
		if (tessApi != null) {
			LogUtil.logError(TAG, "onDestroy ###");
			tessApi.clear();
			tessApi.end();
		}
	}

	/**
	 * Stops at once and sets the flag, so later progress callbacks keep stopping the engine and
	 * recognize discards its text.
	 */
	public void stopRecognition() {
		if (tessApi != null) {
			tessApi.stop();
			stopped = true;
		}
	}

	/**
	 * Runs OCR on the bitmap and returns the alternatives for the first recognised symbol. It
	 * returns an empty list when the engine is missing or disabled, or when no text is found.
	 * Unlike recognize, it does not take the lock.
	 */
	public ArrayList<String> recognizeWords(Bitmap bitmap) {
		stopped = false;
		ArrayList<String> results = new ArrayList<>();
		if (tessApi != null && bitmap != null && enabled) {
			try {
				tessApi.setImage(bitmap);
				String ret = tessApi.getUTF8Text();
				if (ret != null && ret.length() > 0) {
					ResultIterator it = tessApi.getResultIterator();
					collectChoices(it, TessBaseAPI.PageIteratorLevel.RIL_SYMBOL, results);
					it.delete();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			resetTess();
		}
		return results;
	}

	/**
	 * Returns "" when the engine is missing or disabled, and null when an exception escapes. The
	 * steps are: poll until init ends, then under the lock optionally binarize white text, get
	 * hOCR and plain text, drop low-confidence words, apply the layout check, collapse spaces,
	 * merge lines and apply the English fix.
	 */
	public String recognize(Bitmap bitmap) {
		try {
			stopped = false;
			while (initializing) {
				if (initializing) {
					try {
						Thread.sleep(100);
					} catch (Exception ee) {
						ee.printStackTrace();
					}
				}
			}

			if (DEBUG)
				Log.d(TAG, "####getOCRStringResult mode " + pageSegMode);

			synchronized (lock) {
				String ret = "";
				if (tessApi != null && bitmap != null && enabled) {
					long t1 = System.currentTimeMillis();
					Pix img = ReadFile.readBitmap(bitmap);
					LogUtil.logError(TAG, "######read pix " + img.getDepth());
					textDetector.setSourceImage(img);
					// Light text on a dark background is binarized from the bitmap and read again,
					// and the first Pix is recycled.
					if (isWhiteText(img)) {
						Pix srcImg = img;
						img = ReadFile.readBitmap(ImageUtils.binarize(bitmap));
						srcImg.recycle();
					}

					long t2 = System.currentTimeMillis();
					if (DEBUG)
						Log.d(TAG, "##getOCRStringResult t1 " + (t2 - t1));

					if (img != null) {
						if (DEBUG) {
							try {
								File file = new File("/sdcard/myscreen3.png");
								WriteFile.writeImpliedFormat(img, file);
							} catch (Exception e) {
								e.printStackTrace();
							}

							Log.d(TAG, "##getOCRStringResult t2 " + (System.currentTimeMillis() - t2) + ", ret ");
						}

						Log.d(TAG, "##getOCRStringResult t2 " + (System.currentTimeMillis() - t2) + ", ret ");
					}

					tessApi.setImage(img);
					long t3 = System.currentTimeMillis();
					String hocrStr = tessApi.getHOCRText(0);
					String middleRet = tessApi.getUTF8Text();
					LogUtil.logError(TAG, "#######get middle ret " + middleRet + ", " + (System.currentTimeMillis() - t3));

					// Text read after stopRecognition is dropped, so ret stays blank and the
					// clean-up steps below are skipped.
					if (!stopped)
						ret += middleRet;

					if (!AndroidUtils.isBlank(ret)) {
						Pixa pa = tessApi.getTextlines();
						if (pa != null) {
							try {
								ArrayList<Rect> rects = pa.getBoxRects();
								// Low-confidence words are removed only when there are fewer than
								// 6 text lines.
								if (rects.size() < 6) {
									Map<Integer, List<String>> invalids = parseInvalidWords(hocrStr);
									ret = removeInvalidWords(ret, invalids);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						// Text that fails the layout check is still kept when it contains a URL.
						if (pa != null && !isValidString(pa, ret)) {
							LogUtil.logError(TAG, "#######@@@@@@@@@@@invalid ret " + ret);
							if (!matchesDictionary(ret))
								ret = "";
						}

						if (!AndroidUtils.isBlank(ret)) {
							ret = ret.replaceAll(" {2,}", " ");
						}

						if (pa != null) {
							// OcrUtils.mergeLines rejoins the lines using the bitmap width and the
							// line boxes, so it needs the boxes before pa is recycled.
							ret = OcrUtils.mergeLines(bitmap.getWidth(), pa.getBoxRects(), ret, lineSeparator);
							pa.recycle();
						}

						try {
							// A substring test, so "eng+deu" also swaps every '|' for 'I'.
							if (lang.contains("eng")) {
								if (ret.contains("|"))
									ret = ret.replace('|', 'I');
							}
						} catch (Exception e) {

						}
					}

					LogUtil.logError(TAG, "#######get final ret " + ret + ",  time " + (System.currentTimeMillis() - t1));
					// Both native images are released and the detector is cleared before
					// returning, so each call starts from a fresh image.
					if (img != null)
						img.recycle();
					textDetector.clear();
					tessApi.stop();
					return ret;
				}
				return "";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Order-insensitive comparison with this engine's "+"-joined languages. The counts must match
	 * and each given name must appear in the list. For example, "eng+deu" matches ["deu","eng"].
	 */
	public boolean hasSameLangs(String[] _lang) {
		String[] myLang = lang.split("\\+");
		if (myLang.length != _lang.length)
			return false;

		for (String s1 : _lang) {
			int i = 0;
			for (; i < myLang.length; ++i) {
				if (s1.equals(myLang[i]))
					break;
			}

			if ((i == myLang.length))
				i = 0;
			else
				i = 1;

			if (i == 0) {
				LogUtil.logError(TAG, "TessOCR is different langs");
				return false;
			}
		}

		return true;
	}

	/**
	 * initializing is set before initTess and is cleared by the init thread, or at once when no
	 * init thread starts; recognize waits on it.
	 */
	private TessOcr(String language, int pageSegMode, boolean sync) {
		try {
			lang = language;
			this.pageSegMode = pageSegMode;
			initializing = true;
			initTess(sync);
			if (tessApi == null)
				initializing = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

/*
 * Shows a zip archive as a browsable file page and holds the open archive handle in zipFile.
 * openFromParams reads the url and optional password, tries to open the archive and hands it to
 * the content widget. Some error codes instead post a password prompt or a compression library
 * download; both retry the open and display the archive, and other failures end in the exit
 * listener. The handle is closed on hide, on release and before each new open. The create methods
 * give the base page the zip-specific toolbar, content widget and navigator.
 */
package app.archive;

import app.util2.AndroidVersion;
import android.content.Context;
import android.os.Build;
import android.text.InputType;
import android.view.View;
import android.widget.Toast;

import app.file.ui.FileBrowsePage;
import app.talretro.StringIds;
import app.item.ZipEntry2;
import app.model.FloatWindowManager;
import app.sort.ViewSortUtil;
import app.util2.AndroidUtils;
import app.util2.PathUtils2;
import app.util2.DeviceUtils;
import app.util2.LogUtil;
import app.util2.PluginLibManager;
import app.util2.ResourceUtil;
import app.util2.ToastUtils;
import app.util2.TypedMap;
import app.view.ExitListener;

import callback.DataCallback;
import callback.DismissListener2;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.dialog.EditTextDialog;
import com.galnono.android.modules.fs.ui.widget.AbsMultiMenuWidget;
import com.galnono.android.modules.fs.ui.widget.FileContentWidget;
import com.galnono.android.modules.fs.ui.widget.FileToolbarWidget;
import com.galnono.android.utils.NativeUtils;
import com.galnono.android.widget.FVActionBarWidget;
import com.galnono.android.modules.fs.ui.widget.MultiTitleLayout;

import fileview.FileListView;
import com.galnono.android.galnono.fvvideoplayer.R;

public class ZipFileView extends FileBrowsePage {
	/**
	 * Open archive handle; it is null before a successful open and after it is closed.
	 */
	private ZipEntry2 zipFile = null;
	/**
	 * Password from the params or the prompt. The prompt's dismiss listener reads a blank value
	 * here as giving up.
	 */
	private String password = null;
	/**
	 * Archive url from the last openFromParams, reused by the password prompt and the library
	 * download retries.
	 */
	private String zipPath = null;
	/**
	 * Prompts for a password and retries the open. openFromParams and the library task post it
	 * after an open fails with code -2 or -3.
	 */
	private Runnable passwordTask = new Runnable() {
		@Override
		public void run() {
			// Cleared so that pressing cancel before any confirm leaves it blank, and the dismiss
			// listener then exits the viewer.
			password = null;

			final EditTextDialog dialog = new EditTextDialog(FooApp.context, ResourceUtil.getString(StringIds.password), FloatWindowManager.getUICreatorOf(rootView));
			if (!DeviceUtils.isMiui10Plus()) {
				dialog.getEditText().setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
			}
			dialog.setPositiveButton(StringIds.button_confirm, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					password = dialog.getText();
					// An empty entry keeps the dialog open and shows the wrong-password toast.
					if (AndroidUtils.isEmpty(password)) {
						ToastUtils.show(StringIds.wrong_password, Toast.LENGTH_LONG);
						return;
					}
					try {
						ZipEntry2 zipEntry = ZipEntry2.open(zipPath, password, null);
						zipFile = zipEntry;
						// The dialog is dismissed only after a successful open, with a non-blank
						// password, so the dismiss listener does not exit.
						dialog.dismiss();
						// The sort comparator is set before openItem, as in the other two open
						// paths, so the first listing already uses the file sort key.
						contentWidget.setComparator(ViewSortUtil.createSortByKey("VIEW_SORT_FILE"), false);
						contentWidget.openItem(zipFile);
					} catch (Exception e) {
						try {
							// A non-numeric message throws here and is handled like any other
							// failure.
							int errorCode = Integer.parseInt(e.getMessage());
							if (errorCode == -2 || errorCode == -3) { // wrong password
								ToastUtils.show(StringIds.wrong_password, Toast.LENGTH_LONG);
							} else {
								// Other errors close the dialog with a blank password, so the
								// viewer exits.
								ToastUtils.show(StringIds.can_not_open_file, Toast.LENGTH_LONG);
								password = null;
								dialog.dismiss();
							}
						} catch (Exception ex) {
							ToastUtils.show(StringIds.can_not_open_file, Toast.LENGTH_LONG);
							password = null;
							dialog.dismiss();
						}
					}
				}
			});
			dialog.setNegativeButton(StringIds.button_cancel, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			dialog.setDismissListener(new DismissListener2() {
				@Override
				public void onDismiss() {
					// The viewer exits only when the password is blank at dismissal, such as after
					// a cancel before any confirm, or after a non-password error cleared it.
					if (AndroidUtils.isBlank(password)) {
						if (listener != null) {
							listener.onExit();
						}
					}
				}
			});
			dialog.show();
		}
	};

	/**
	 * Downloads the compression library, then retries the open; openFromParams posts it when the
	 * open fails with code -5. A false result from the download exits the viewer, and a true one
	 * goes on to check the library version.
	 */
	private Runnable loadLibraryTask = new Runnable() {
		@Override
		public void run() {
			PluginLibManager.downloadLib("zipLib", false, false, new DataCallback() {
				@Override
				public void onData(Object tag, Object res) {
					if ((Boolean) res) {
						int version = NativeUtils.getCompressLibVersion();
						// A version of zero or less counts as a failed load: the stored version
						// becomes -1 and the library files are deleted. A Boolean true tag reposts
						// this task for another download; any other tag shows the load error toast
						// and exits.
						if (version <= 0) {
							AppSettings2.getInstance().setIntPref("zipLibVersion", -1);
							PluginLibManager.deleteLibFiles("zipLib");
							if (tag instanceof Boolean && (Boolean) tag) {
								FooApp.mainHandler.post(loadLibraryTask);
							} else {
								ToastUtils.show(StringIds.load_error, Toast.LENGTH_LONG);
								if (listener != null) {
									FooApp.mainHandler.post(new Runnable() {
										@Override
										public void run() {
											listener.onExit();
										}
									});
								}
							}
						} else {
							// The working version is stored before the retry. The error handling
							// then matches openFromParams, except that code -5 is not checked
							// again.
							AppSettings2.getInstance().setIntPref("zipLibVersion", version);

							ZipEntry2 zipFileTmp = null;
							try {
								zipFileTmp = ZipEntry2.open(zipPath, password, null);
							} catch (Exception e) {
								try {
									int errorCode = Integer.parseInt(e.getMessage());
									if (errorCode == -2 || errorCode == -3) { // wrong password
										// A wrong-password code hands over to the prompt, which
										// completes the open itself.
										FooApp.mainHandler.post(passwordTask);
										return;
									}
								} catch (Exception ex) {
								}
							}

							// Any other failure leaves zipFileTmp null and exits the viewer.
							if (zipFileTmp == null) {
								ToastUtils.show(StringIds.can_not_open_file, Toast.LENGTH_LONG);
								if (listener != null) {
									FooApp.mainHandler.post(new Runnable() {
										@Override
										public void run() {
											listener.onExit();
										}
									});
								}
							} else {
								zipFile = zipFileTmp;
								FooApp.mainHandler.post(new Runnable() {
									@Override
									public void run() {
										contentWidget.setComparator(ViewSortUtil.createSortByKey("VIEW_SORT_FILE"), false);
										contentWidget.openItem(zipFile);
									}
								});
							}
						}
					} else {
						if (listener != null) {
							FooApp.mainHandler.post(new Runnable() {
								@Override
								public void run() {
									listener.onExit();
								}
							});
						}
					}
				}
			}, FloatWindowManager.getUICreatorOf(rootView));
		}
	};

	/**
	 * Exit callback set through setCallback. Each exit path checks it for null before calling
	 * onExit.
	 */
	ExitListener listener = null;

	public ZipFileView(Context context) {
		super(context);
	}

	@Override
	protected AbsMultiMenuWidget createMenuProvider() {
		return new UnarchiveMenu(getContext());
	}

	@Override
	public void onHide() {
		super.onHide();
		// The handle is closed and set to null, so a later hide, release or open does not close it
		// again.
		if (zipFile != null) {
			zipFile.close();
			zipFile = null;
		}
		LogUtil.logError("EEE", "zip file ui onStop");

	}

	@Override
	public void setCallback(ExitListener callback) {
		listener = callback;
		super.setCallback(callback);
	}

	@Override
	protected int getTitleId() {
		return ViewSortUtil.getViewType("VIEW_VIEW_ZIP");
	}

	@Override
	public int openFromParams(TypedMap params) {
		// An archive from a previous open is closed before the new parameters are read.
		if (zipFile != null) {
			zipFile.close();
			zipFile = null;
		}

		// A null params map is handled like a missing url.
		String url = params == null ? null : params.getStringOr("url", null);
		password = params == null ? null : params.getStringOr("password", null);

		// Without a url, the no-more toast is shown and 2 is returned. All other paths return 0,
		// including failures, which are reported by toast and the exit listener.
		if (url == null) {
			ToastUtils.show(StringIds.no_more, Toast.LENGTH_LONG);
			return 2;
		}

		zipPath = url;

		initViews();

		ZipEntry2 zipFileTmp = null;
		try {
			zipFileTmp = ZipEntry2.open(zipPath, password, null);
		} catch (Exception e) {
			// A numeric exception message is read as an error code. -5 posts the library task and
			// -2 or -3 post the password prompt; both return 0 and finish the open later.
			// Non-numeric messages and other codes fall through with zipFileTmp still null.
			try {
				int errorCode = Integer.parseInt(e.getMessage());
				if (errorCode == -5) {
					FooApp.mainHandler.post(loadLibraryTask);
					return 0;
				} else if (errorCode == -2 || errorCode == -3) { // wrong password
					FooApp.mainHandler.post(passwordTask);
					return 0;
				}
			} catch (Exception ex) {
			}
		}

		if (zipFileTmp == null) {
			String basePath = ZipEntry2.getZipPath(zipPath);
			// From API level R (Android 11) on, a path under /Android/data/ gets the
			// permission-denied toast instead of the generic one.
			if (basePath != null && AndroidVersion.getSdkInt() >= Build.VERSION_CODES.R && basePath.contains("/Android/data/")) {
				ToastUtils.show(StringIds.permission_denied, Toast.LENGTH_LONG);
			} else {
				ToastUtils.show(StringIds.can_not_open_file, Toast.LENGTH_LONG);
			}
			FooApp.mainHandler.post(new Runnable() {
				@Override
				public void run() {
					if (listener != null) {
						listener.onExit();
					}
				}
			});
			return 0;
		}

		zipFile = zipFileTmp;

		contentWidget.setComparator(ViewSortUtil.createSortByKey("VIEW_SORT_FILE"), false);
		contentWidget.openItem(zipFile);

		return 0;
	}

	@Override
	protected boolean supportsGroupDisplay() {
		return false;
	}

	/**
	 * Same close as in onHide; ZipPlugin.onStart calls it before its temp-file cleanup.
	 */
	public void releaseZipFile() {
		if (zipFile != null) {
			zipFile.close();
			zipFile = null;
		}
		LogUtil.logError("EEE", "zip file ui onDestroy");
	}

	@Override
	protected FileToolbarWidget createFileWidget() {
		// Built from the title bar and multi-title views found in rootView.
		return new ZipPathPage((FVActionBarWidget) rootView.findViewById(R.id.title_bar), (MultiTitleLayout) rootView.findViewById(R.id.multi_title));
	}

	@Override
	protected FileContentWidget createContentWidget() {
		return new ZipExtractAction(context);
	}

	@Override
	protected FileListView createNavigator() {
		return new ZipActions(contentWidget);
	}
}

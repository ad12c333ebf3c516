/*
 * Extracts entries of the browsed zip archive after a confirm dialog, and reads or sets the
 * charset of the widget's current item. extractArchive collects the entry paths to extract and
 * asks ZipExtractDialog for a target path and charset. It then runs a DecompressTask on an archive
 * descriptor and shows a toast once the task finishes. Every method casts the current item to
 * ZipEntry2, so the widget's items must be of that type.
 */
package app.archive;

import android.view.View;
import android.widget.Toast;

import app.archive2.ZipExtractDialog;
import app.browser.FileListWidgetAdapter;
import app.talretro.StringIds;
import app.item.ZipEntry2;
import app.model.FloatWindowManager;
import app.util2.ResourceUtil;
import app.util2.ToastUtils;

import com.galnono.android.FooApp;
import com.galnono.android.modules.fs.ui.widget.FileContentWidget;
import com.galnono.android.task.BaseTask;
import com.galnono.android.task.TaskStatusListener;
import com.galnono.android.utils.NativeUtils;

import java.util.ArrayList;
import java.util.List;

import task.archive.DecompressTask;

public class ZipActions extends FileListWidgetAdapter {

	public ZipActions(FileContentWidget widget) {
		super(widget);
	}

	public void extractArchive() {
		// Without a current item there is no archive to extract from, so no dialog is shown.
		final ZipEntry2 zipEntry = (ZipEntry2) widget.getCurrentItem();
		if (zipEntry == null) {
			return;
		}

		// In multi-select mode only the checked entries are extracted; otherwise every entry of
		// the current list is.
		List<ZipEntry2> files = widget.getAdapter().isMultiSelect() ? getSelectedItems() : widget.getDataList();

		zipEntry.getZipFile().getName();
		final ZipExtractDialog zipExtractDialog = new ZipExtractDialog(FooApp.context, ResourceUtil.getString(StringIds.extract), zipEntry.getZipFile().getAbsolutePath(),
				zipEntry.getCharset(), FloatWindowManager.getUICreatorOf(widget.getContentView()));
		final List<ZipEntry2> FFiles = files;
		zipExtractDialog.setPositiveButton(StringIds.button_confirm, new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				zipExtractDialog.dismiss();
				final String targetPath = zipExtractDialog.getSelectedTargetPath();
				// The value from getCharset is stored as the entry's charset before reopening.
				final String charset = zipExtractDialog.getCharset();
				zipEntry.setCharset(charset);
				// Entries go to the task as entry paths, in list order.
				final ArrayList<String> entryList = new ArrayList<>();
				for (int i = 0; i < FFiles.size(); i++) {
					entryList.add(FFiles.get(i).getEntryPath());
				}

				try {
					ZipEntry2 zipEntry2 = zipEntry;
					// From compression library version 5 on, the archive is reopened with the
					// newly chosen charset as a separate handle. If reopening throws, the browsed
					// entry's handle is used instead.
					if (NativeUtils.getCompressLibVersion() >= 5) {
						try {
							// reopen zipEntry2;
							zipEntry2 = ZipEntry2.open(ZipEntry2.toZipUri(zipEntry.getZipFile().getAbsolutePath()), zipEntry.getPassword(), zipEntry.getCharset());
						} catch (Exception e) {
							zipEntry2 = zipEntry;
						}
					}

					final ZipEntry2 fzipEntry = zipEntry2;
					// supportHide is true only when a separate handle was opened. In that case the
					// task can be hidden, and that handle is closed once the task finishes, which
					// leaves the browsed handle open.
					final boolean supportHide = fzipEntry.getFd() != zipEntry.getFd();
					BaseTask task = new DecompressTask(fzipEntry.getFd(), targetPath, entryList, FloatWindowManager.getUICreatorOf(v)) {
						@Override
						public boolean supportHide() {
							if (supportHide) {
								return true;
							}
							return false;
						}
					};
					task.addTaskStatusChangeListener(new TaskStatusListener() {
						@Override
						public void onTaskStatusChanged(BaseTask task, int taskOldStatus, int taskStatus) {
							// Only the finished status is handled: a nonzero result code shows the
							// failure toast and zero shows the success toast.
							if (taskStatus == BaseTask.TASK_STATUS_FINISH) {
								if (supportHide) {
									fzipEntry.close();
								}
								if (task.getTaskResult().code != 0) {
									ToastUtils.show(StringIds.task_fail, Toast.LENGTH_LONG);
								} else {
									ToastUtils.show(StringIds.task_success, Toast.LENGTH_LONG);
								}
							}
						}
					});
					refresh();
					task.start();
				} catch (Exception e) {
					ToastUtils.show(StringIds.task_fail, Toast.LENGTH_LONG);
				}
			}
		});

		zipExtractDialog.setNegativeButton(StringIds.button_cancel, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				zipExtractDialog.dismiss();
			}
		});
		zipExtractDialog.show();
	}

	/**
	 * Returns the current item's charset, or null without a current item.
	 */
	public String getCurrentCharset() {
		ZipEntry2 current = (ZipEntry2) widget.getCurrentItem();
		if (current != null) {
			return current.getCharset();
		}
		return null;
	}

	/**
	 * Stores the value as the current item's charset and always enables multi-select, even
	 * without a current item.
	 */
	public void setCurrentCharset(String charset) {
		ZipEntry2 current = (ZipEntry2) widget.getCurrentItem();
		if (current != null) {
			current.setCharset(charset);
		}
		refresh(true);
	}
}

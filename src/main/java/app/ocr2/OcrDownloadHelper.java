/*
 * Decides before an OCR task whether to run onReady now, ask the user, or skip. onReady runs at
 * once when the shared engine already covers the languages, when nothing needs installing, or when
 * Wi-Fi or Ethernet is up. With no network the call returns false, with a toast unless silent. On
 * other connections it either shows a checkbox dialog whose buttons post onReady or onSkipped, or
 * follows a saved preference; the static downloadDialog keeps one dialog visible and backs
 * isDialogShowing.
 */
package app.ocr2;

import android.view.View;
import android.widget.Toast;

import app.model.TaskContext;
import app.ocr3.OcrEngine;
import app.util2.NetworkUtil;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import app.util2.ToastUtils;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.dialog.CheckboxDialog;

public abstract class OcrDownloadHelper {
    /**
     * Last dialog shown and never reset, so isShown(), not nullness, tells whether it is still up.
     */
    private static CheckboxDialog downloadDialog;

    /**
     * 确保 OCR 数据已下载，如果未下载则显示确认对话框
     */
    public static boolean ensureDataReady(final String[] languages, final Runnable onReady, final Runnable onSkipped, boolean silentMode, TaskContext viewContext) {
        // True means a callback already ran synchronously; false means failure or a pending dialog
        // that will call back later.
        OcrEngine engine = OcrEngine.getSharedEngine();
        if (onReady != null && engine != null && engine.supportsAll(languages)) {
            onReady.run();
            return true;
        }

        if (onReady == null) {
            return false;
        }

        String[] missingLanguages = TessOcr.filterInstalled(languages);
        boolean libDownloaded = TessOcr.needsLibraryLoad();

        // A null or empty list means nothing to fetch, but needsLibraryLoad returning true still
        // sends the call on to the network checks.
        if ((missingLanguages == null || missingLanguages.length == 0) && !libDownloaded) {
            onReady.run();
            return true;
        }

        if (!NetworkUtil.isNetworkConnected(FooApp.context)) {
            if (!silentMode) {
                ToastUtils.show(ResourceUtil.getString(StringResources.network_error) + " " + ResourceUtil.getString(StringResources.try_later), Toast.LENGTH_LONG);
            }
            return false;
        }

        if (NetworkUtil.isWifiOrEthernetConnected()) {
            onReady.run();
            return true;
        }

        if (!AppSettings2.getInstance().isOcrDownloadNoWifi()) {
            // A second call while the dialog is up returns false and runs neither callback.
            if (downloadDialog != null && downloadDialog.isShown()) {
                return false;
            }

            final CheckboxDialog dialog = new CheckboxDialog(
                    FooApp.context,
                    FooApp.context.getString(StringResources.action_hint),
                    FooApp.context.getString(StringResources.ocr_no_wifi_data_download),
                    false,
                    viewContext);

            dialog.setNegativeButton(StringResources.button_cancel, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // Posted 100 ms later on the main handler, so onSkipped runs after this click
                    // handler and the dismiss have finished.
                    FooApp.mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (onSkipped != null) {
                                onSkipped.run();
                            }
                        }
                    }, 100);

                    // A checked box on Cancel stores false, so later calls on a metered connection
                    // still show this dialog.
                    if (dialog.isChecked()) {
                        AppSettings2.getInstance().setOcrDownloadNoWifi(false);
                    }
                }
            });

            dialog.setPositiveButton(StringResources.button_continue, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    FooApp.mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (onReady != null) {
                                onReady.run();
                            }
                        }
                    }, 100);

                    // A checked box on Continue stores true, so later calls on a metered
                    // connection skip the dialog and use the preference branch below.
                    if (dialog.isChecked()) {
                        AppSettings2.getInstance().setOcrDownloadNoWifi(true);
                    }
                }
            });

            dialog.show();
            // Stored after show() so the duplicate check above sees it; the call then returns
            // false while the user decides.
            downloadDialog = dialog;
        } else {
            // 根据保存的偏好设置决定是下载还是跳过
            if (AppSettings2.getInstance().isOcrDownloadNoWifiPref()) {
                onReady.run();
                return true;
            } else {
                // With no onSkipped this path falls through to return false.
                if (onSkipped != null) {
                    onSkipped.run();
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * 确保 OCR 数据就绪或跳过
     *
     * @param languages  语言列表
     * @param onReady    准备就绪回调
     * @param silentMode 静默模式
     * @return 是否已就绪
     */
    public static boolean ensureDataReadyOrSkip(final String[] languages,
                                                final Runnable onReady, boolean silentMode, TaskContext viewContext) {
        // Null onSkipped means Cancel only dismisses, and a declined saved preference returns
        // false with no callback.
        return ensureDataReady(languages, onReady, null, silentMode, viewContext);
    }

    /**
     * 检查下载对话框是否正在显示
     */
    public static boolean isDialogShowing() {
        return downloadDialog != null && downloadDialog.isShown();
    }
}

/*
 * A lazily created singleton that owns one TessOcrClient and gates a task behind OCR data
 * readiness. runWhenReady runs the task at once if the download dialog is already showing.
 * Otherwise it binds the client when needed and then asks OcrDownloadHelper to ensure data for the
 * configured languages, handing over hideTask and the task.
 */
package app.ocr3;

import com.galnono.android.AppSettings2;
import com.galnono.android.galnono.service.ocrservice.TessOcrClient;

import app.model.TaskContext;
import app.ocr2.OcrDownloadHelper;

public class OcrServiceManager {

    private static OcrServiceManager instance;

    private TessOcrClient handler = null;
    private OcrServiceManager() {
        handler = new TessOcrClient();
    }

    public static OcrServiceManager getInstance() {
        if (instance == null) {
            instance = new OcrServiceManager();
        }
        return instance;
    }

    /**
     * Passed to ensureDataReady as a callback; it reloads languages on the client.
     */
    private Runnable hideTask = new Runnable() {
        @Override
        public void run() {
            if (handler != null) {
                handler.loadLanguages(false, true);
            }
        }
    };

    public void runWhenReady(final Runnable task, final TaskContext configManager) {
        if (OcrDownloadHelper.isDialogShowing()) {
            if (task != null) {
                task.run();
            }
            return;
        }
        final String[] languages = AppSettings2.getInstance().getTessOcrLangs();
        // When the client is not bound, the readiness check runs inside the callback given to
        // bind, and this method returns at once.
        if (!handler.isBound()) {
            handler.bind(new Runnable() {
                @Override
                public void run() {
                    if (!handler.isRecognizing()) {
                        OcrDownloadHelper.ensureDataReady(languages, hideTask, task, true, configManager);
                    }
                }
            });
            return;
        }
        // While the client is recognizing, nothing happens here and the task is not run.
        if (!handler.isRecognizing()) {
            OcrDownloadHelper.ensureDataReady(languages, hideTask, task, true, configManager);
        }
    }
}

package com.galnono.android.galnono.ocr.ocrresult;

import android.widget.Toast;
import com.galnono.android.galnono.fvvideoplayer.R;

import app.util2.ResourceUtil;
import app.util2.ToastUtils;

class CopiedRunnable implements Runnable {
    final TextSelectPanelListener textSelectPanelListener;

    CopiedRunnable(TextSelectPanelListener textResultDialog) {
        this.textSelectPanelListener = textResultDialog;
    }

    @Override // java.lang.Runnable
    public void run() {
        ToastUtils.show(ResourceUtil.getString(R.string.copy_to_clipboard), Toast.LENGTH_LONG);
        // The main window is closed only when not standalone and actually open; loading is cleared
        // last either way.
        if (!this.textSelectPanelListener.dialog.standalone && this.textSelectPanelListener.dialog.mainService.isReady()) {
            this.textSelectPanelListener.dialog.mainService.switchToIcon(true);
        }
        this.textSelectPanelListener.dialog.setLoading(false);
    }
}

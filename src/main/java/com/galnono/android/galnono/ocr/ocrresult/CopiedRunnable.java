package com.galnono.android.galnono.ocr.ocrresult;

import android.widget.Toast;
import com.galnono.android.galnono.fvvideoplayer.R;

import app.util2.ResourceUtil;
import app.util2.ToastUtils;

class CopiedRunnable implements Runnable {
    final TextSelectPanelListener this$1;

    CopiedRunnable(TextSelectPanelListener textResultDialog) {
        this.this$1 = textResultDialog;
    }

    @Override // java.lang.Runnable
    public void run() {
        ToastUtils.show(ResourceUtil.getString(R.string.copy_to_clipboard), Toast.LENGTH_LONG);
        // The main window is closed only when not standalone and actually open; loading is cleared
        // last either way.
        if (!this.this$1.dialog.standalone && this.this$1.dialog.mainService.isReady()) {
            this.this$1.dialog.mainService.switchToIcon(true);
        }
        this.this$1.dialog.setLoading(false);
    }
}

package com.galnono.android.galnono;

import android.graphics.Bitmap;

import app.capture.ImageCandidate;

import com.galnono.android.galnono.ocr.ocrresult.CompactOcrResultPanel;
import com.galnono.android.galnono.ocr.ocrresult.OcrResultPanel;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the compact OCR result panel for one bitmap, wrapped as the only image candidate.
 */
class OcrPanelTask implements Runnable {
    final MainUiCallback mainUiCallback;
    final Bitmap bm;

    OcrPanelTask(MainUiCallback mainUiCallback, Bitmap bitmap) {
        this.mainUiCallback = mainUiCallback;
        this.bm = bitmap;
    }

    @Override
    public void run() {
        // A new panel every run; nothing is kept between runs, unlike the voice panel.
        OcrResultPanel compactOcrResultPanel = new CompactOcrResultPanel(FVMainUIService.getInstance());
        ImageCandidate imageCandidate = new ImageCandidate(this.bm, null);
        List arrayList = new ArrayList();
        arrayList.add(imageCandidate);
        compactOcrResultPanel.showResult(arrayList, null, null);
    }
}

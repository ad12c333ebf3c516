/*
 * A collapsed variant of the OCR result panel: it starts unexpanded and hides the image panel's
 * toolbar.
 */
package com.galnono.android.galnono.ocr.ocrresult;

import com.galnono.android.galnono.FVMainUIService;

public class CompactOcrResultPanel extends OcrResultPanel {
    public CompactOcrResultPanel(FVMainUIService service) {
        super(service);
        setExpanded(false);
        imagePanel.setToolbarVisible(false);
    }
}

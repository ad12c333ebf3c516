package app.capture;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.HashMap;

import com.galnono.android.galnono.service.ocrservice.TessOcrClient;

/**
 * Contract for one capture strategy. Implementations assign ocrService themselves.
 */
public abstract class CaptureHandler {
    protected TessOcrClient ocrService = null;
    public abstract void release();
    public abstract void setEnabled(boolean enabled);
    public abstract void onEvent(String event);

    public abstract void onForeground();

    public abstract void resume();

    public abstract void onAccessibilityTexts(ArrayList<String> texts);
    public abstract void onTextRegions(HashMap<Rect, String> texts);

    public abstract void setOverlayListener(CaptureListener captureListener);

    public abstract void setListener(RecoListener l);
    /**
     * A null region captures without OCR in BaseCaptureHandler.
     */
    public abstract void startCapture(Rect region);

    public abstract void stopCapture();
}

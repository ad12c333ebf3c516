/*
 * Runs after a torch toggle to read back whether the flash is actually on, stores that in the
 * listener and tints the flash button to match.
 */
package camera;

import app.util2.ResourceUtil;
import com.galnono.android.galnono.fvvideoplayer.R;


class FlashStateUpdater implements Runnable {
    final FlashToggleListener listener;

    FlashStateUpdater(FlashToggleListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.flashOn = listener.owner.cameraWidget.isFlashFired();
        if (listener.flashOn) {
            // A colour tint marks the flash as on, and a filter colour of 0 clears the tint when
            // off.
            listener.owner.flashButton.setFilterColor(ResourceUtil.getColor2(R.color.color_ff0288d1));
        } else {
            listener.owner.flashButton.setFilterColor(0);
        }
    }
}

/*
 * Handles flash button clicks: requests the torch state opposite to the last known one, then
 * checks the real state after a short delay.
 */
package camera;

import android.view.View;

import com.galnono.android.FooApp;
import com.galnono.android.widget.FVCameraWidget;

class FlashToggleListener implements View.OnClickListener {
    final CameraPlugin owner;
    boolean flashOn = false;

    FlashToggleListener(CameraPlugin plugin) {
        owner = plugin;
    }

    @Override
    public void onClick(View view) {
        FVCameraWidget cameraWidget = owner.cameraWidget;
        cameraWidget.setFlashTorch(!flashOn);
        
        // The 400 ms delay gives the camera time to switch before FlashStateUpdater reads the real
        // state back.
        FooApp.workHandler.postDelayed(new FlashStateUpdater(this), 400L);
    }
}

/*
 * Drawing mode, id 1, for the OCR image view. attach takes the sketchpad from the host, shows the
 * button and installs a touch interceptor on the zoom container that feeds events to the
 * sketchpad. While a stroke is down, the interceptor hides the button and title and resets the
 * zoom helper. Tapping the button switches the host to mode 0, and detach removes only the
 * interceptor.
 */
package ocr.zoom;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.gesture.circleReco.ImageZoomContainer;

public class FloatingButtonMode extends EditMode {
    private OCRImageZoomView host;
    private ImageView button = null;
    private ImageZoomContainer zoomContainer;
    private Sketchpad sketchpad = null;
    private int state;

    public FloatingButtonMode(OCRImageZoomView host) {
        this.host = host;
        this.zoomContainer = this.host.getZoomContainer();
        this.button = this.host.getFloatButton();
    }

    /**
     * State 0 shows the button, plus the title once something has been drawn; state 1 hides both
     * and resets the zoom helper. Other values are only stored.
     */
    private void applyState(int newState) {
        this.state = newState;
        if (newState != 0) {
            if (newState == 1) {
                hideButton();
                this.host.setTitleVisible(false);
                this.host.getZoomHelper().reset();
                return;
            }
            return;
        }
        showButton();
        Sketchpad sketchpad2 = this.sketchpad;
        if (sketchpad2 != null && sketchpad2.isDrawn()) {
            this.host.setTitleVisible(true);
        }
    }

    private void hideButton() {
        this.button.setVisibility(View.GONE);
    }

    private void showButton() {
        this.button.setVisibility(View.VISIBLE);
    }

    @Override
    public void detach() {
        // Only the interceptor is cleared; the button keeps this mode's click listener until the
        // next mode replaces it.
        this.zoomContainer.setOnDispatchTouchEvent(null);
    }

    @Override
    public void attach() {
        // This runs after the sketchpad is fetched, so the title is shown if something was drawn.
        this.sketchpad = this.host.getZoomHelper();
        applyState(0);
        this.zoomContainer.setOnDispatchTouchEvent(new ImageZoomContainer.TouchInterceptor() {
            @Override
            public boolean intercept(MotionEvent motionEvent) {
                // When the host reports it can scroll up at this y, false is returned before any
                // state change, so the sketchpad never sees the event and the button stays as it
                // was.
                if (FloatingButtonMode.this.host.canScrollUp(motionEvent.getY())) {
                    return false;
                }
                // Down (0) hides the button during a stroke and up (1) or cancel (3) shows it again. The
                // sketchpad's result decides whether the event is consumed.
                int action = motionEvent.getAction();
                if (action == 0) {
                    FloatingButtonMode.this.applyState(1);
                } else if (action == 1 || action == 3) {
                    FloatingButtonMode.this.applyState(0);
                }
                return FloatingButtonMode.this.sketchpad.onTouch(motionEvent);
            }
        });
        // The host's shared button is restyled with the editing icon and background, replacing the
        // look FocusMode gives it.
        this.button.setImageResource(R.drawable.float_editing);
        this.button.setBackgroundResource(R.drawable.image_editing_floating_action_bg);
        this.button.setOnTouchListener(null);
        this.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Mode 0 is the id FocusMode returns.
                FloatingButtonMode.this.host.setMode(0);
            }
        });
    }

    @Override
    public int getModeId() {
        return 1;
    }
}

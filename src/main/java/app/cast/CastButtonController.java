package app.cast;

import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.galnono.android.FooApp;
import com.galnono.android.dialog.ChoiceDialog;

import java.util.ArrayList;
import java.util.List;

import app.model.FloatWindowManager;
import app.util2.ResourceUtil;
import app.util2.ToastUtils;
import app.util2.TypedMap;
import com.galnono.android.galnono.fvvideoplayer.R;

/**
 * The cast button of a media page's action bar. It shows while cast devices are found or one is
 * connected (then selected); a tap lists the devices to cast to, or, while connected, offers to
 * stop casting.
 */
public class CastButtonController {
    private final ImageView button;
    private CastCallback callback;
    private boolean stopping = false;

    private final CastStateListener stateListener = new CastStateListener() {
        @Override
        public void onConnecting() {
        }

        @Override
        public void onConnected() {
            refresh();
            if (callback != null)
                callback.onCastConnected();
        }

        @Override
        public void onDisconnected() {
            refresh();
            // A disconnect asked for from this button is a stop; any other one is a lost connection.
            boolean stopped = stopping;
            stopping = false;
            if (callback != null) {
                if (stopped)
                    callback.onCastStopped();
                else
                    callback.onCastDisconnected();
            }
        }
    };

    public CastButtonController(ImageView button) {
        this.button = button;
        button.setImageResource(R.drawable.home_cast);
        button.setOnClickListener(v -> showMenu());
        CastManager2.getInstance().addConnectListener(stateListener);
        refresh();
    }

    public void setCallback(CastCallback callback) {
        this.callback = callback;
    }

    /** Shows or hides the button for the devices found now. */
    public void checkDevices() {
        refresh();
    }

    /** Media events 501 (playback started or stopped) and 502 (playback state) refresh the button. */
    public void onMediaEvent(int event, TypedMap data) {
        if (event == 501 || event == 502)
            refresh();
    }

    /** Detaches the button from the cast session. */
    public void reset() {
        CastManager2.getInstance().removeConnectListener(stateListener);
        callback = null;
        button.setSelected(false);
        button.setVisibility(View.GONE);
    }

    private void refresh() {
        FooApp.mainHandler.post(() -> {
            CastManager2 cm = CastManager2.getInstance();
            boolean connected = cm.isDeviceConnected();
            List devices = cm.getQueue();
            button.setSelected(connected);
            button.setVisibility(connected || (devices != null && !devices.isEmpty()) ? View.VISIBLE : View.GONE);
        });
    }

    private void showMenu() {
        final CastManager2 cm = CastManager2.getInstance();
        final ChoiceDialog dialog = new ChoiceDialog(button.getContext(), FloatWindowManager.getUICreatorOf(button));
        final List<String> names = new ArrayList<>();
        if (cm.isDeviceConnected()) {
            CastDeviceInfo device = cm.getMediaStatus();
            dialog.setTitle(device != null ? ResourceUtil.getFormattedString(R.string.cast_casting_to_device, device.getName()) : ResourceUtil.getString(R.string.cast_title));
            names.add(ResourceUtil.getString(R.string.cast_disconnect));
            dialog.setSingleChoiceItems(names, -1, (d, which) -> {
                dialog.dismiss();
                stopping = true;
                cm.stopAndDisconnect();
            });
        } else {
            final List devices = cm.getQueue();
            if (devices == null || devices.isEmpty()) {
                ToastUtils.show(R.string.cast_no_device, Toast.LENGTH_SHORT);
                return;
            }
            for (Object device : devices)
                names.add(((CastDeviceInfo) device).getName());
            dialog.setTitle(ResourceUtil.getString(R.string.cast_title));
            dialog.setSingleChoiceItems(names, -1, (d, which) -> {
                dialog.dismiss();
                cm.setMediaStatus((CastDeviceInfo) devices.get(which));
            });
        }
        dialog.show();
    }
}

package com.galnono.android.galnono;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.Toast;

import com.galnono.android.FooApp;
import com.galnono.android.StoragePaths;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.widget.PositionPicker;

import app.theme.ThemeLayoutInflater;
import app.util2.AndroidUtils;
import app.util2.LogUtil;
import app.util2.ResourceUtil;
import app.util2.ToastUtils;

import callback.DataCallback;

import workflow3.FileCondition;

/**
 * Receives the screenshot result and lets the user pick a pixel colour from it. A confirmed pick
 * is copied to the clipboard.
 */
class ScreenshotPickerCallback implements DataCallback {
    final MainUiStub mainUiStub;

    ScreenshotPickerCallback(MainUiStub stub) {
        this.mainUiStub = stub;
    }

    @Override
    public void onData(Object tag, Object data) {
        try {
            LogUtil.logError("PICKER", "screenshot returned");
            if (data != null && (data instanceof FileCondition)) {
                // A cached bitmap for this path is taken out of the cache. When there is none, the
                // file is decoded from disk instead.
                Bitmap origin = (Bitmap) this.mainUiStub.bitmapCache.remove(((FileCondition) data).path);
                if (origin == null) {
                    origin = BitmapFactory.decodeFile(((FileCondition) data).path);
                }
                if (origin != null) {
                    Bitmap picked = origin;
                    // The picker is inflated and shown on FooApp.mainHandler, not on the thread that
                    // delivered the data.
                    FooApp.mainHandler.post(() -> {
                        mainUiStub.positionPicker = (PositionPicker) ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.widget_position_picker, null);
                        mainUiStub.positionPicker.setLocationChgListener((px, py) -> {
                            // mode holds the picked pixel as an ARGB int and is updated on every
                            // move.
                            mainUiStub.mode = picked.getPixel(px, py);
                            MainUiStub stub = mainUiStub;
                            stub.positionPicker.showColor(stub.mode);
                        });
                        mainUiStub.positionPicker.show(null, null, 1, true);
                        mainUiStub.positionPicker.setDismissListener(() -> {
                            if (mainUiStub.positionPicker.confirmed) {

                                // %08X keeps leading zeros, e.g. 0x0A0B0C0D gives "#0A0B0C0D".
                                String colorString = "#" + String.format("%08X", mainUiStub.mode);

                                ClipboardManager cm = mainUiStub.mainService.clipboardManager;
                                ClipData clipData = ClipData.newPlainText(null, colorString);
                                cm.setPrimaryClip(clipData);
                                ToastUtils.show(ResourceUtil.getString(R.string.color) + ":" + colorString + StoragePaths.separator + ResourceUtil.getString(R.string.copy_to_clipboard), Toast.LENGTH_LONG);
                            }
                            // The picker is cleared on every dismissal, confirmed or not, so it
                            // and the bitmap its listener holds can be collected.
                            mainUiStub.positionPicker = null;
                            AndroidUtils.forceGc();
                        });
                    });
                }
            }
        } catch (Exception e) {
        }
    }
}

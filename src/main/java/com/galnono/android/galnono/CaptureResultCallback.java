/*
 * Receives the item chosen in the action picker that ShowFloatWndTask opened and closes that
 * temporary float window. A chosen shortcut is then serialized into a BinaryBundle and sent to the
 * remote service as the new icon.
 */
package com.galnono.android.galnono;

import android.graphics.Bitmap;

import app.items.LinkShortcut;
import app.items.Shortcut;
import app.util2.AndroidUtils;
import app.util2.BinaryBundle;
import app.util2.ImageUtils;

import callback.DataCallback;

import com.galnono.android.StoragePaths;

class CaptureResultCallback implements DataCallback {

    final ShowFloatWndTask task;

    CaptureResultCallback(ShowFloatWndTask task) {
        this.task = task;
    }

    @Override
    public void onData(Object key, Object data) {
        try {
            // The window is dismissed and the field cleared even when data is null, so a cancelled
            // pick still closes it and ShowFloatWndTask's next run finds nothing to dismiss.
            task.stub.mainService.tempFloatWindow.dismiss();
            task.stub.mainService.tempFloatWindow = null;
            if (data != null) {
                // A link without an icon path gets its bitmap saved to a temp file first
                if (data instanceof LinkShortcut && AndroidUtils.isEmpty(((LinkShortcut) data).icon) && ((LinkShortcut) data).bitmap != null) {
                    AndroidUtils.ensureDataDir();
                    ((LinkShortcut) data).icon = StoragePaths.tmpDir + "/" + System.currentTimeMillis();
                    ImageUtils.saveBitmap(((LinkShortcut) data).bitmap, ((LinkShortcut) data).icon, Bitmap.CompressFormat.PNG, 90);
                }
                BinaryBundle bundle = new BinaryBundle();
                ((Shortcut) data).writeTo(bundle);
                byte[] bytes = bundle.toBytes();
                task.stub.mainService.getRemoteService().updateIcon(bytes);
            }
        } catch (Exception ignored) {
        }
    }
}

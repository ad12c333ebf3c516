/*
 * Opens an export dialog with the image's size and path. When the dialog reports a scale other
 * than 1, a scaled copy is saved through the edit controller, which picks JPEG or PNG writing from
 * library readiness and the widget's useAltSave flag. The save result goes to
 * ExportResultCallback. After every dialog report, whether or not a save ran, the overlay renderer
 * is dropped and the overlay and image view are redrawn.
 */
package com.galnono.android.widget.imgwidget;

import android.view.View;
import android.widget.Toast;

import callback.DataCallback;
import app.model.FloatWindowManager;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import app.util2.ToastUtils;

import com.galnono.android.FooApp;
import com.galnono.android.utils.FVJpgWriter;
import com.galnono.android.utils.FVPngWriter;

class ExportClickListener implements View.OnClickListener {
    final FVImageWidget owner;
    ExportClickListener(FVImageWidget widget) {
        owner = widget;
    }

    public void onClick(View view) {
        FooApp.WebWidgetHelper.openDialog(owner.getContext(), FloatWindowManager.getUICreatorOf(view), owner.imageView.imageWidth, owner.imageView.imageHeight, owner.imageView.getImagePath(), new DataCallback() {
            public void onData(Object value1, Object value2) {
                final ExportResultCallback exportCallback = new ExportResultCallback(ExportClickListener.this);
                try {
                    // value2 is cast and unboxed to a float. A null or non-Float value throws, and
                    // the catch below only prints it.
                    float scale = (float) value2;

                    // A scale of exactly 1.0 skips saving, but the overlay reset below still runs.
                    if (scale != 1.0f) {
                        boolean jpgReady = FVJpgWriter.load(FloatWindowManager.getUICreatorOf(view));
                        boolean pngReady = FVPngWriter.load(FloatWindowManager.getUICreatorOf(view));
                        // Worked cases: with useAltSave on and PNG ready, it takes the PNG path.
                        // With JPEG not ready and PNG ready, it also takes the PNG path. With
                        // neither ready, only a toast is shown. Every other case saves with true
                        // as the first argument.
                        if ((owner.useAltSave && pngReady) || !jpgReady) {
                            if (pngReady) {
                                owner.editController.doSave(false, null, null, exportCallback, true, scale);
                            } else {
                                ToastUtils.show(ResourceUtil.getString(StringResources.msg_lib_not_ready), Toast.LENGTH_LONG);
                            }
                        } else {
                            owner.editController.doSave(true, null, null, exportCallback, true, scale);
                        }
                    }
                    owner.overlayRenderer = null;
                    owner.refreshOverlay();
                    owner.imageView.invalidate();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}

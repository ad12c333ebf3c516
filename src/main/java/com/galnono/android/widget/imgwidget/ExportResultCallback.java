/*
 * Receives a save or export result, with value1 as a success Boolean and value2 as the saved path,
 * and applies it on the main thread through FooApp.mainHandler. On success it disables the save
 * button. If a path is given, it reloads the image from that path before clearing edits and
 * disabling undo and redo. Otherwise it clears them at once. In all cases it then ends the image
 * view's saving and exporting state, zeroes the progress, and requests a redraw.
 */
package com.galnono.android.widget.imgwidget;

import callback.DataCallback;
import app.util2.AndroidUtils;
import app.util2.PathUtils2;

import com.galnono.android.FooApp;

class ExportResultCallback implements DataCallback {
    final ExportClickListener listener;
    ExportResultCallback(ExportClickListener exportClickListener) {
        listener = exportClickListener;
    }

    @Override
    public void onData(final Object value1, final Object value2) {
        FooApp.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // value1 is unboxed here, so a null result throws inside the posted runnable.
                if (((Boolean) value1)) {
                    AndroidUtils.setImageEnabled(listener.owner.saveButton, false);
                    if (!AndroidUtils.isEmpty((String) value2)) {
                        // Edits, filename and buttons are reset only in the reload callback, so
                        // they change after the new image is in place.
                        listener.owner.imageView.reloadImage(((String) value2), new Runnable() {
                            @Override
                            public void run() {
                                listener.owner.editController.clearEdits();
                                // A non-empty displayName takes precedence over the file name
                                // taken from the saved path.
                                if (AndroidUtils.isEmpty(listener.owner.displayName))
                                    listener.owner.filenameView.setText(PathUtils2.getName(((String) value2)));
                                else
                                    listener.owner.filenameView.setText(listener.owner.displayName);

                                listener.owner.refreshOverlay();
                                AndroidUtils.setImageEnabled(listener.owner.undoButton, false);
                                AndroidUtils.setImageEnabled(listener.owner.redoButton, false);
                            }
                        });
                    } else {
                        listener.owner.editController.clearEdits();

                        AndroidUtils.setImageEnabled(listener.owner.undoButton, false);
                        AndroidUtils.setImageEnabled(listener.owner.redoButton, false);
                    }
                }
                // These resets run for success and failure alike, so the saving indicator always
                // ends.
                listener.owner.imageView.isSaving = false;
                listener.owner.imageView.isExporting = false;
                listener.owner.imageView.saveProgress = 0;
                listener.owner.imageView.postInvalidate();
            }
        });
    }
}

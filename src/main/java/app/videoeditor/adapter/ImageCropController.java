/*
 * Adapts a crop module to the clip edit adapter calls: activation, touch, drawing and attaching
 * are all forwarded to the module passed to the constructor. The superclass gets null arguments,
 * and the thumbnail is shown with the handles hidden.
 */
package app.videoeditor.adapter;

import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import com.galnono.android.widget.imgwidget.FVImageEditCropModule;

import editor.CropEditor;

public class ImageCropController extends ClipEditAdapter {

    private FVImageEditCropModule cropModule;

    public ImageCropController(FVImageEditCropModule cropModule) {
        super(null, null);
        setShowThumbnail(true);
        setHandlesVisible(false);
        this.cropModule = cropModule;
    }

    public void setCropMode(boolean isCropMode) {
        this.cropModule.setCropEnabled(isCropMode);
    }

    public boolean isCropAvailable() {
        return this.cropModule.hasShape();
    }

    public void setPathSelectedListener(FVImageEditCropModule.OnPathSelectedListener l) {
        this.cropModule.setOnPathSelectedListener(l);
    }

    @Override
    public boolean setActive(boolean active, Runnable onAnimEnd) {
        if (active) {
            cropModule.setVisibility(View.VISIBLE);
        } else {
            cropModule.setVisibility(View.GONE);
        }
        cropModule.setActive(active, onAnimEnd);
        return super.setActive(active, onAnimEnd);
    }

    @Override
    public boolean onEditTouch(MotionEvent event) {
        return cropModule.onEditTouch(event);
    }

    @Override
    public void attach(CropEditor cropEditor) {
        // The editor must be attached before initView is called on the module.
        this.cropModule.attach(cropEditor);
        cropModule.initView();
    }

    @Override
    public void onDrawOver(Canvas canvas) {
        cropModule.onDrawOver(canvas);
    }
}

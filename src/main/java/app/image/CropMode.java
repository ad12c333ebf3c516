/*
 * Classifies an ImageView's scale type: the four FIT types and CENTER_INSIDE give FIT_INSIDE, and
 * every other type gives CROP.
 */
package app.image;

import android.widget.ImageView;

public enum CropMode {
    FIT_INSIDE,
    CROP;

    public static CropMode forView(ImageView imageView){
        switch((imageView).getScaleType()) {
            case FIT_CENTER:
            case FIT_XY:
            case FIT_START:
            case FIT_END:
            case CENTER_INSIDE:
                return CropMode.FIT_INSIDE;
            default:
                return CropMode.CROP;
        }
    }
}

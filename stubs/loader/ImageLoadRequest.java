// Stand-in for the image loader's ImageView target of a fixed size (the served universal-image-loader
// has none): the load is sized to the given width and height instead of the view's measured size.
package loader;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

public class ImageLoadRequest extends ImageViewAware {
    private final int width, height;

    public ImageLoadRequest(ImageView view, int width, int height) {
        super(view);
        this.width = width;
        this.height = height;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }
}

/*
 * Creates a GIF from a prepared list of frames. Each frame's delay comes from GifImageItem.index,
 * and its bitmap is reused when one is already decoded. Otherwise the frame file is decoded at the
 * screen height captured at construction.
 */
package app.gif;

import android.graphics.Bitmap;

import com.galnono.android.galnono.ui.FooUiCreator;

import java.util.List;

import app.media3.ScreenSize;
import app.util2.DisplayItem;
import app.util2.ImageUtils;

public class GifPlayTask extends GifCreateTask {
    private ScreenSize screenInfo;

    public GifPlayTask(List fileList, int frameSkip, int quality, FooUiCreator uiContext) {
        super(fileList, 100, frameSkip, quality, uiContext);
        screenInfo = ScreenSize.currentSize();
    }

    @Override
    protected long getFrameDelay(DisplayItem item) {
        if (item instanceof GifImageItem) {
            GifImageItem gifItem = (GifImageItem) item;
            return gifItem.index;
        }
        return super.getFrameDelay(item);
    }

    @Override
    protected Bitmap getFrameBitmap(DisplayItem item) {
        if (item.bitmap != null) return item.bitmap;
        return ImageUtils.decodeBitmap(item.file.getIdentifier(), screenInfo.height, false);
    }

    public void setRunning(boolean running) {
        encoder.setRunning(running);
    }

}

/*
 * Freehand drawing layer over an image. A mutable copy of the source bitmap is shown in the
 * FVImageWidget, and touch positions are mapped into bitmap pixels through the widget's latest
 * matrix rectangle and a lazily computed scale. Each move draws a segment onto that copy and
 * extends a Path. As a PathShape it accepts an external path, which applyClip uses to clear
 * everything outside it. toImageX needs matrixRect, which only the matrix listener assigns.
 */
package ocr.zoom;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Region;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.widget.imgwidget.FVImageWidget;

import app.clip.PathShape;
import app.util2.LogUtil;

public class Sketchpad implements PathShape {

    private Bitmap drawBitmap = null;
    private FVImageWidget imageWidget = null;
    private ImageView contentView = null;
    private int width = 0;
    private int height = 0;
    private RectF matrixRect = null;
    private int penColor = -65536;
    private float lastX = 0.0f;
    private float lastY = 0.0f;
    private float curX = 0.0f;
    private float curY = 0.0f;
    private Paint paint = new Paint();
    private Path path;
    private boolean drawn = false;
    private Bitmap source;
    private Canvas canvas = null;
    /**
     * Zero means the scale has to be recomputed; every matrix change resets it.
     */
    private float scale = 0.0f;
    /**
     * Set while a gesture has more than one pointer, so later non-down events return false without
     * drawing.
     */
    private boolean multiTouch = false;

    public Path getClipPath() {
        return this.externalPath;
    }

    private Path externalPath = null;

    @Override
    public float toScreenX(float x) {
        // toImageY uses the scale that toImageX computes after a matrix change.
        toImageX(0.0f);
        return toImageY(x);
    }

    @Override
    public float toScreenY(float y) {
        return toImageX(y);
    }

    @Override
    public void applyToPath(Path path) {
        this.externalPath = path;
    }

    /**
     * The external path becomes a region bounded by the bitmap. The canvas is clipped to
     * everything outside that region and cleared to transparent, so only pixels inside the path
     * survive. Without a path the bitmap is returned unchanged.
     */
    public Bitmap applyClip() {
        if (this.externalPath != null) {
            Region region = new Region();
            Region bounds = new Region();
            bounds.set(0, 0, this.drawBitmap.getWidth(), this.drawBitmap.getHeight());
            region.setPath(this.externalPath, bounds);
            this.canvas.clipPath(region.getBoundaryPath(), Region.Op.DIFFERENCE);
            this.canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        }
        return this.drawBitmap;
    }

    @Override
    public float fromPixelSize(float size) {
        return size;
    }

    @Override
    public float toPixelSize(float size) {
        return size;
    }

    public void reset() {
    }

    /**
     * The matrix listener is registered before initBitmap calls setBitmap, so any matrix change
     * that call reports reaches this sketchpad.
     */
    public Sketchpad(FVImageWidget fVImageWidget, Bitmap bitmap) {
        this.imageWidget = fVImageWidget;
        fVImageWidget.setOnMatrixChangedListener(new FVImageWidget.MatrixChangeListener() {
            @Override
            public void onMatrixChanged(RectF rectF) {
                Sketchpad.this.matrixRect = rectF;
                Sketchpad.this.scale = 0.0f;
            }
        });
        this.contentView = (ImageView) this.imageWidget.findViewById(R.id.foo_widget_image_content);
        this.source = bitmap;
        this.width = bitmap.getWidth();
        this.height = bitmap.getHeight();
        this.paint.setAntiAlias(true);
        this.paint.setColor(this.penColor);
        this.paint.setStrokeWidth(3.0f);
        this.paint.setStyle(Paint.Style.STROKE);
        initBitmap();
        this.path = new Path();
    }

    /**
     * A recycled source is replaced by a blank bitmap of the same size and config; otherwise a
     * mutable copy is taken, so strokes never touch the source.
     */
    private void initBitmap() {
        if (this.source.isRecycled()) {
            this.drawBitmap = Bitmap.createBitmap(this.width, this.height, this.source.getConfig());
        } else {
            this.drawBitmap = this.source.copy(this.source.getConfig(), true);
        }
        this.imageWidget.setBitmap(this.drawBitmap);
        this.canvas = new Canvas(this.drawBitmap);
    }

    @Override
    public int[] getKeyPoints() {
        return getSize();
    }

    public Paint getPaint() {
        return this.paint;
    }

    public Path getPath() {
        return this.path;
    }

    public int[] getSize() {
        return new int[]{this.width, this.height};
    }

    /**
     * The scale is the larger of the two source-to-screen ratios. For example, a 1000×500 source
     * in a 500×400 rectangle gives ratios of 2 and 1.25, so the scale is 2, and screen x 300 with
     * left 100 maps to (300 − 100) × 2 = 400.
     */
    public float toImageX(float x) {
        if (this.scale == 0.0f) {
            float widthScale = this.source.getWidth() / this.matrixRect.width();
            float heightScale = this.source.getHeight() / this.matrixRect.height();
            if (widthScale > heightScale) {
                heightScale = widthScale;
            }
            this.scale = heightScale;
        }
        return (x - this.matrixRect.left) * this.scale;
    }

    /**
     * Uses the scale set by toImageX without recomputing it, which is why X is always converted
     * before Y.
     */
    public float toImageY(float y) {
        return (y - this.matrixRect.top) * this.scale;
    }

    public boolean isDrawn() {
        return this.drawn;
    }

    public boolean onTouch(MotionEvent motionEvent) {
        int action = motionEvent.getAction();
        LogUtil.logError("Sketchpad", "########sketchpad onTouch " + action + ", " + motionEvent.getPointerCount());
        // A down, or any action with the 1 and 4 bits set such as pointer down (5), starts a new
        // subpath at the converted point and returns false so the event is not consumed.
        if (action == 0 || (action & 5) == 5) {
            this.lastX = toImageX(motionEvent.getX());
            float imageY = toImageY(motionEvent.getY());
            this.lastY = imageY;
            this.path.moveTo(this.lastX, imageY);
            return false;
        } else if (action == 1) {
            this.multiTouch = false;
            if (motionEvent.getPointerCount() > 1) {
                this.multiTouch = true;
                return false;
            }
            this.lastX = 0.0f;
            this.lastY = 0.0f;
            return true;
        } else if (this.multiTouch) {
            return false;
        } else {
            if (motionEvent.getPointerCount() > 1) {
                if (!this.multiTouch) {
                    this.multiTouch = true;
                }
                return false;
            } else if (action != 2) {
                return true;
            } else {
                // After an up zeroes the last point, the first move seeds it from the current
                // position, so the new stroke does not start from the origin.
                if (this.lastX == 0.0f || this.lastY == 0.0f) {
                    this.lastX = toImageX(motionEvent.getX());
                    this.lastY = toImageY(motionEvent.getY());
                }
                this.curX = toImageX(motionEvent.getX());
                this.curY = toImageY(motionEvent.getY());
                // The segment is drawn onto the bitmap copy and the view is invalidated, while the
                // same segment is appended to path.
                this.canvas.drawLine(this.lastX, this.lastY, this.curX, this.curY, this.paint);
                this.contentView.invalidate();
                this.path.lineTo(this.curX, this.curY);
                this.lastX = this.curX;
                this.lastY = this.curY;
                this.drawn = true;
                return true;
            }
        }
    }
}

/*
 * A layout overlay for freehand region selection that keeps two copies of the same shape: drawPath
 * in view pixels for display, and clipPath in the coordinate space of the PathShape mapper.
 * initialize must run before touches or drawing, since it creates the paints, matrices and bounds.
 * Touch handling decides from hitTestHandle whether to draw a new curve, grab the edge or drag the
 * region, and applies each step to both paths. translateBy and scaleBy also keep both paths in
 * step, and clipPath is passed to the mapper through applyToPath. onDraw shades outside the region
 * when redrawState or invertMode asks for it, and otherwise draws only the outline.
 */
package com.galnono.android.regionclip;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import app.util2.LogUtil;
import app.util2.ViewDimens;

import app.clip.PathShape;

public class FreeRegionClipLayout extends FrameLayout {
	private PathShape coordMapper;
	/**
	 * Key points taken from the mapper; indexes 0 and 1 bound the clip-space area that
	 * rebuildPaths clips to.
	 */
	private int[] bounds;
	private Paint strokePaint;
	private Paint fillPaint;
	private float downX = 0;
	private float downY = 0;
	private float moveX = 0;
	private float moveY = 0;
	private boolean initialized = false;
	private boolean clippable = false;

	private Path clipPath = new Path();
	private Path drawPath = new Path();
	private Matrix clipMatrix;
	private Matrix drawMatrix;
	/**
	 * 1 asks the next onDraw for a full shaded redraw, after which it returns to 0.
	 */
	private int redrawState = 0;

	private int invertMode = 0;
	/**
	 * 0 means no action, 1 means freehand drawing, 2 means the edge was hit, and 3 means dragging
	 * the region.
	 */
	private int toolMode = 1;
	private boolean freehandEnabled = true;
	private boolean showOutline = true;

	private static final int strokeWidth = ViewDimens.dpToPx(1);
	private static final int touchRadius = ViewDimens.dpToPx(20);

	public FreeRegionClipLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void initialize(PathShape pathShape) {
		// Later calls are ignored, so the first PathShape passed in stays in use.
		if (initialized)
			return;

		// Software layer, so that the Region and path-fill operations draw in the same way every
		// time.
		setLayerType(LAYER_TYPE_SOFTWARE, null);

		strokePaint = new Paint();
		strokePaint.setAntiAlias(true);
		strokePaint.setColor(0x35ffffff);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeJoin(Paint.Join.ROUND);
		strokePaint.setStrokeCap(Paint.Cap.ROUND);
		strokePaint.setStrokeWidth(strokeWidth);

		fillPaint = new Paint();
		fillPaint.setAntiAlias(true);
		fillPaint.setDither(true);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(0xb2000000);

		coordMapper = pathShape;

		initialized = true;

		setWillNotDraw(false);

		bounds = coordMapper.getKeyPoints();
		drawMatrix = new Matrix();
		clipMatrix = new Matrix();
	}

	private float toClipX(float x) {
		return coordMapper.toScreenY(x);
	}

	private float toClipY(float y) {
		return coordMapper.toScreenX(y);
	}

	// 1: inside the drawn region, 0: on its edge, 2: outside
	private int hitTestHandle(int x, int y) {
		// Touch area around the point, shifted towards the upper left
		Region touchArea = new Region(
				x - touchRadius * 2 / 3,
				y - touchRadius * 2 / 3,
				x + touchRadius / 3,
				y + touchRadius / 3);
				
		RectF bounds = new RectF();
		drawPath.computeBounds(bounds, false);
		
		Rect iRect = new Rect();
		bounds.round(iRect);
		Region forthArea = new Region(iRect);
		Region drawShape = new Region();
		// Converts the drawn path into a region limited to its own rounded bounds, so that area
		// tests can be run against it.
		drawShape.setPath(drawPath, forthArea);
		
		if (drawShape.quickContains(touchArea.getBounds())) {
			return 1;
		} 
		
		if (touchArea.op(drawShape, Region.Op.INTERSECT)) {

			// An overlap that covers the full touch size in both directions still counts as
			// inside; a smaller overlap counts as the edge.
			if (touchArea.getBounds().width() >= touchRadius && touchArea.getBounds().height() >= touchRadius)				
				return 1;
			else 
				return 0;
			
		}
		
		return 2;
	}

	private void rebuildPaths() {
		if (getWidth() <= 0 || getHeight() <= 0)
			return;

		// Turning each path into a region and back into its boundary path closes an open freehand
		// stroke and trims it: clipPath to the key-point area, drawPath to the view size.
		Region clipArea = new Region();
		Region buildArea = new Region();
		buildArea.set(0, 0, bounds[0], bounds[1]);
		clipArea.setPath(clipPath, buildArea);
		clipPath = clipArea.getBoundaryPath();

		clipArea.setEmpty();
		buildArea.setEmpty();
		buildArea.set(0, 0, getWidth(), getHeight());

		clipArea.setPath(drawPath, buildArea);
		drawPath = clipArea.getBoundaryPath();
	}

	public void invalidateView() {
		invalidate();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Touches are never passed to super, so child views get no touch events through this
		// layout; when clipping is off, no touch is consumed.
		if (!clippable)
			return false;

		int action = event.getAction();
		// Masking with ACTION_POINTER_DOWN also catches secondary pointer downs that carry a
		// pointer index in the higher bits.
		if (action == MotionEvent.ACTION_DOWN || (action & MotionEvent.ACTION_POINTER_DOWN) == MotionEvent.ACTION_POINTER_DOWN) {
			downX = event.getX();
			downY = event.getY();
			// Test the handle at first
			int res = hitTestHandle((int) downX, (int) downY);

			if (res == 2) {
				// Outside the drawn region: start a freehand path if enabled
				if (freehandEnabled) {
					clipPath.moveTo(toClipX(downX), toClipY(downY));
					drawPath.moveTo(downX, downY);
					toolMode = 1;
				} else {
					toolMode = 0;
				}
			} else if (res == 0) {
				// On the edge of the drawn region
				toolMode = 2;
			} else if (res == 1) {
				// In the inner region, translate the drawing
				toolMode = 3;
			}
		} else {
			// Once a second finger is down, moves and ups are ignored, so a multi-touch gesture
			// cannot extend or close the path.
			if (event.getPointerCount() > 1) {
				return false;
			}
			if (action == MotionEvent.ACTION_MOVE) {
				// A zero down position means the gesture began without a down here, for example
				// after an earlier ACTION_UP reset, so this move becomes the start point.
				if (downX == 0 || downY == 0) {
					downX = event.getX();
					downY = event.getY();
				}
				moveX = event.getX();
				moveY = event.getY();
				float prevDx = Math.abs(moveX - downX);
				float prevDy = Math.abs(moveY - downY);

				if (toolMode == 1) {
					// Moves of less than 3 px on both axes add no curve. Each curve uses the
					// previous point as its control point and ends at the midpoint, so from
					// (100,100) to (110,104) the curve ends at (105,102).
					if (prevDx >= 3 || prevDy >= 3) {
						clipPath.quadTo(toClipX(downX), toClipY(downY),
								toClipX((moveX + downX) / 2), toClipY((moveY + downY) / 2));
						drawPath.quadTo(downX, downY,
								(moveX + downX) / 2, (moveY + downY) / 2);
						
						invalidate();
					}
				} else if (toolMode == 2) {				
				} else if (toolMode == 3) {
					LogUtil.logError("ImageFreeRegionClipLayout",
							"######### on move " + moveX + " " + downX + " " + moveY + " " + downY
							+ " " + toClipX(moveX) + " " + toClipX(downX) + " " + toClipY(moveY) + " " + toClipY(downY));
					if (downX != moveX || downY != moveY) {					
						// Translating the drawing region
						drawMatrix.reset();
						clipMatrix.reset();

						drawMatrix.postTranslate(moveX - downX, moveY - downY);
						drawPath.transform(drawMatrix);
						
						// The clip path moves by the mapped difference of the two points, not the
						// raw pixel delta, so that both paths stay aligned.
						clipMatrix.postTranslate(toClipX(moveX) - toClipX(downX), toClipY(moveY) - toClipY(downY));
						clipPath.transform(clipMatrix);
						
						invalidate();
					}
				}
				// The start point advances on every move, so each move translates or draws by the
				// step since the last event only.
				downX = moveX;
				downY = moveY;
			} else if (action == MotionEvent.ACTION_UP) {
				downX = 0f;
				downY = 0f;

				// An empty clip path means nothing was drawn in this gesture, so no rebuild or
				// shaded redraw happens.
				if (!clipPath.isEmpty()) {
					// Closing the shape forcefully
					rebuildPaths();
					redrawState = 1;

					coordMapper.applyToPath(clipPath);
					invalidate();
				}
			}
		}
		return true;
	}

	public void translateBy(float dx, float dy) {
		drawMatrix.reset();
		clipMatrix.reset();
		drawMatrix.setTranslate(dx, dy);
		drawPath.transform(drawMatrix);		
		// The delta is mapped by subtracting the mapped origin, so any offset in the coordinate
		// mapping cancels and only the displacement remains.
		clipMatrix.setTranslate(toClipX(dx) - toClipX(0), toClipY(dy) - toClipY(0));
		clipPath.transform(clipMatrix);

		redrawState = 1;
		
		coordMapper.applyToPath(clipPath);
		
		invalidate();
	}
	
	public Path getClipPath() {
		return clipPath;
	}
	
	public RectF getDrawPathRect() {
		RectF bounds = new RectF();
		drawPath.computeBounds(bounds, true);
		return bounds;
	}

	public void scaleBy(float sx, float sy) {
		drawMatrix.reset();
		clipMatrix.reset();
		drawMatrix.setScale(sx, sy);
		drawPath.transform(drawMatrix);		
		// Scale factors go through fromPixelSize before being applied to clipPath, while drawPath
		// uses them directly.
		clipMatrix.setScale(coordMapper.fromPixelSize(sx), coordMapper.fromPixelSize(sy));
		clipPath.transform(clipMatrix);

		redrawState = 1;
		
		coordMapper.applyToPath(clipPath);
		
		invalidate();
	}

	public interface ClipTouchListener {
	}

	public void setOnClipTouchListener(ClipTouchListener l) {
	}

	/**
	 * Copies both paths, so later changes by the caller do not reach this view.
	 */
	public void setPaths(Path curve, Path path) {
		drawPath = new Path(curve);
		clipPath = new Path(path);

		redrawState = 1;
		invalidate();
	}

	public void setInverted() {
		invertMode = 1;
	}

	public void setShowOutline(boolean show) {
		showOutline = show;

		redrawState = 1;
		invalidate();
	}

	public void markDirty() {
		redrawState = 1;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// State 2 only clears to transparent; nothing in this class sets it.
		if (redrawState == 2) {
			canvas.drawColor(Color.TRANSPARENT);
			redrawState = 0;
		} else if (invertMode == 1 || redrawState == 1) {
			// Turns off anti-aliasing and bitmap filtering for this canvas while the shaded fill
			// is drawn.
			canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
			// An inverse fill shades everything outside the region. WINDING is set back right
			// after the fill.
			drawPath.setFillType(Path.FillType.INVERSE_EVEN_ODD);
			canvas.drawPath(drawPath, fillPaint);
			drawPath.setFillType(Path.FillType.WINDING);

			if (showOutline) {
				canvas.drawPath(drawPath, strokePaint);
			}

			redrawState = 0;
		} else {
			// Between full redraws only the outline is drawn, for example while a curve is being
			// drawn.
			canvas.drawPath(drawPath, strokePaint);
		}
	}

	public void setClippable(boolean clippable) {
		// Redraws when clipping is switched on.
		if (clippable) {
			invalidateView();
		}
		this.clippable = clippable;
	}

}

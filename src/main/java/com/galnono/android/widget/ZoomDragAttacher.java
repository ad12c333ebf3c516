/*
 * Extends the PhotoView attacher with touch-state tracking, a no-fling mode and cooperation with
 * scrolling parents. The two-argument constructor reflectively reads the base class's private
 * gesture detector, base matrix and supplementary matrix. onDrag and onScale consult these fields
 * together with touching and multiTouch, which onTouch updates on every event before calling the
 * superclass. The one-argument constructor also re-registers the attacher as a global layout
 * listener whenever the image view is attached. cleanup() unhooks that attach listener and the
 * callbacks before the base cleanup runs.
 */
package com.galnono.android.widget;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import com.galnono.android.FooApp;
import uk.co.senab.photoview.PhotoViewAttacher;
import uk.co.senab.photoview.gestures.GestureDetector;

public class ZoomDragAttacher extends PhotoViewAttacher {
    private int lastBottom;
    private int lastLeft;
    private int lastRight;
    private int lastTop;
    Matrix suppMatrix = null;
    Matrix baseMatrix = null;
    Matrix displayMatrix = new Matrix();
    Matrix tempMatrix = new Matrix();
    RectF displayRect = new RectF();
    boolean flingEnabled = true;
    Method checkMatrixMethod = null;
    private boolean interceptParent = false;
    private boolean multiTouch = false;
    private boolean touching = false;

    public boolean getFlingEnabled() {
        return this.flingEnabled;
    }

    public void setFlingEnabled(boolean flingEnabled) {
        this.flingEnabled = flingEnabled;
    }

    public void setInterceptParent(boolean interceptParent2) {
        this.interceptParent = interceptParent2;
    }

    private GestureDetector scaleDragDetector;
    private View attachStateView;
    private View.OnAttachStateChangeListener attachStateListener;

    /**
     * The attach listener removes the attacher from the observer before adding it, so reattaching
     * does not register it twice. Detaching unregisters it.
     */
    public ZoomDragAttacher(ImageView imageView) {
        this(imageView, true);
        this.attachStateView = imageView;
        this.attachStateListener = new View.OnAttachStateChangeListener() {
            public void onViewAttachedToWindow(View view) {
                ViewTreeObserver observer = imageView.getViewTreeObserver();
                if (observer != null) {
                    observer.removeOnGlobalLayoutListener(ZoomDragAttacher.this);
                    observer.addOnGlobalLayoutListener(ZoomDragAttacher.this);
                }
            }

            public void onViewDetachedFromWindow(View view) {
                ViewTreeObserver observer = imageView.getViewTreeObserver();
                if (observer != null) {
                    observer.removeOnGlobalLayoutListener(ZoomDragAttacher.this);
                }
            }
        };
        imageView.addOnAttachStateChangeListener(this.attachStateListener);
    }

    /**
     * Any reflection failure is swallowed and leaves the fields null. onDrag then falls back to
     * the base drag, or does nothing when fling is disabled.
     */
    public ZoomDragAttacher(ImageView imageView, boolean zoomable) {
        super(imageView, zoomable);
        try {
            if (this.scaleDragDetector == null) {
                Field detectorField = PhotoViewAttacher.class.getDeclaredField("mScaleDragDetector");
                detectorField.setAccessible(true);
                this.scaleDragDetector = (GestureDetector) detectorField.get(this);
                Field baseMatrixField = PhotoViewAttacher.class.getDeclaredField("mBaseMatrix");
                baseMatrixField.setAccessible(true);
                this.baseMatrix = (Matrix) baseMatrixField.get(this);
                Field suppMatrixField = PhotoViewAttacher.class.getDeclaredField("mSuppMatrix");
                suppMatrixField.setAccessible(true);
                this.suppMatrix = (Matrix) suppMatrixField.get(this);
            }
        } catch (Exception e) {
        }
    }

    public void cleanup() {
        setOnScaleChangeListener(null);
        setOnDoubleTapListener(null);
        setOnLongClickListener(null);
        if (this.attachStateView != null && this.attachStateListener != null) {
            this.attachStateView.removeOnAttachStateChangeListener(this.attachStateListener);
        }
        this.attachStateListener = null;
        this.attachStateView = null;
        super.cleanup();
    }

    /**
     * With fling disabled, one-finger drags are ignored. Multi-finger drags translate the
     * supplementary matrix directly and re-run the base class's matrix check through reflection.
     * With parent interception on, the drag is dropped while a scale gesture is in progress.
     */
    public void onDrag(float x, float y) {
        boolean intercept = false;
        if (!this.flingEnabled) {
            if (!this.multiTouch) {
                return;
            }
            try {
                if (this.checkMatrixMethod == null) {
                    try {
                        // The method lookup is done once and cached. If the lookup fails, the
                        // translation is applied without the base class's bounds check.
                        this.checkMatrixMethod = getClass().getSuperclass().getDeclaredMethod("checkAndDisplayMatrix", null);
                        this.checkMatrixMethod.setAccessible(true);
                    } catch (Exception e) {
                    }
                }
                this.suppMatrix.postTranslate(x, y);
                if (this.checkMatrixMethod != null) {
                    this.checkMatrixMethod.invoke(this, null);
                }
            } catch (Exception e2) {
            }
        } else if (!this.interceptParent || this.scaleDragDetector == null) {
            super.onDrag(x, y);
        } else if (!this.scaleDragDetector.isScaling()) {
            // Builds the matrix the image would have after this drag (base times translated
            // supplementary) and checks where the drawable would land vertically.
            this.displayMatrix.set(this.suppMatrix);
            this.displayMatrix.postTranslate(x, y);
            this.tempMatrix.set(this.baseMatrix);
            this.tempMatrix.postConcat(this.displayMatrix);
            ImageView imageView = getImageView();
            if (imageView != null) {
                Drawable d = imageView.getDrawable();
                if (d == null) {
                    intercept = false;
                } else {
                    this.displayRect.set(0.0f, 0.0f, (float) d.getIntrinsicWidth(), (float) d.getIntrinsicHeight());
                    this.tempMatrix.mapRect(this.displayRect);
                    float height = this.displayRect.height();
                    // Uses the content height inside the padding; for example, a 1000 px view with
                    // 20 px padding top and bottom gives 960, so a drawable mapped to 800 px high
                    // fits and the parent may intercept.
                    float viewHeight = (float) ((imageView.getHeight() - imageView.getPaddingTop()) - imageView.getPaddingBottom());
                    // let the parent scroll when the image fits vertically or an edge is already visible
                    intercept = height <= viewHeight || this.displayRect.top > 0.0f || this.displayRect.bottom < viewHeight;
                }
            }
            // The base drag runs first, and the parent-intercept request is then adjusted.
            super.onDrag(x, y);
            if (intercept) {
                ViewParent vp = imageView.getParent();
                if (vp != null) {
                    vp.requestDisallowInterceptTouchEvent(false);
                }
            } else if (this.interceptParent && imageView != null && Math.abs(x) < Math.abs(y)) {
                ViewParent vp2 = imageView.getParent();
                if (vp2 != null) {
                    vp2.requestDisallowInterceptTouchEvent(true);
                }
            }
        }
    }

    /**
     * Flings are dropped entirely when fling is disabled.
     */
    public void onFling(float startX, float startY, float velocityX, float velocityY) {
        if (this.flingEnabled) {
            super.onFling(startX, startY, velocityX, velocityY);
        }
    }

    /**
     * Some layout passes are skipped so the base class does not re-fit the image.
     */
    public void onGlobalLayout() {
        if (canZoom()) {
            ImageView imageView = getImageView();
            if (imageView != null) {
                int top = imageView.getTop();
                int right = imageView.getRight();
                int bottom = imageView.getBottom();
                int left = imageView.getLeft();
                // The pass is skipped only when left and top are both 0 and unchanged, right is
                // unchanged, bottom has shrunk, and bottom lies within 10 px of the y of
                // FooApp.WebWidgetHelper.getScreenSize(true). In every other case the bounds are
                // recorded and the base layout runs.
                if (right != this.lastRight || this.lastLeft != left || left != 0 || top != this.lastTop || top != 0 || this.lastBottom <= bottom || Math.abs(bottom - FooApp.WebWidgetHelper.getScreenSize(true).y) >= 10) {
                    this.lastTop = top;
                    this.lastRight = right;
                    this.lastBottom = bottom;
                    this.lastLeft = left;
                } else {
                    return;
                }
            }
        }
        super.onGlobalLayout();
    }

    /**
     * Scaling goes through only while several pointers are down or no finger is touching, so a
     * single held finger cannot trigger it.
     */
    public void onScale(float scaleFactor, float focusX, float focusY) {
        if (this.multiTouch || !this.touching) {
            super.onScale(scaleFactor, focusX, focusY);
        }
    }

    public boolean onTouch(View v, MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            this.touching = true;
        }
        if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            this.touching = false;
        }
        // multiTouch is set on masked action 5 and cleared on a pointer lifting, on up or on
        // cancel, before the base class handles the event.
        if ((ev.getAction() & 255) == 5) {
            this.multiTouch = true;
        } else if ((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP || ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            this.multiTouch = false;
        }
        return super.onTouch(v, ev);
    }
}

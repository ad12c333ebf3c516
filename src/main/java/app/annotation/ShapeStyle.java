/*
 * Mutable style record for one shape: color, stroke width, rotation in degrees, scale,
 * translation, hidden and filled flags, plus a level that tags snapshots on BaseShape's stack. The
 * copy constructor starts from defaults (black, 3 dp stroke, scale 1, level -1) and overlays the
 * source if one is given. The apply methods pre-concatenate translate and scale onto a caller's
 * matrix, and isSameAs decides whether a new snapshot is needed.
 */
package app.annotation;

import android.graphics.Color;
import android.graphics.Matrix;

import app.util2.ViewDimens;

public class ShapeStyle {

    protected int rotation = 0;
    protected float scale = 1;
    protected int translateX = 0;
    protected int translateY = 0;
    protected boolean hidden = false;
    /**
     * -1 marks a style never placed on the stack; copyFrom leaves it as is, so only the caller
     * sets it.
     */
    protected int level = -1;
    protected int color = Color.BLACK;
    protected float strokeWidth = ViewDimens.dpToPx(3);
    protected boolean filled = false;

    public ShapeStyle(ShapeStyle source) {
        copyFrom(source);
    }

    /**
     * Pre-concatenated, so the scale about the pivot (pivotX, pivotY) acts before any earlier translate.
     * Scales within 1e-4 of 1 are skipped as no-ops.
     */
    public Matrix applyScale(Matrix matrix, float pivotX, float pivotY) {
        if (Math.abs(this.scale - 1) > 1.0E-4) {
            matrix.preScale(this.scale, this.scale, pivotX, pivotY);
        }
        return matrix;
    }

    /**
     * Pre-concatenated, so the translation acts after any transform pre-concatenated later, such
     * as applyScale.
     */
    public Matrix applyTranslate(Matrix matrix) {
        if (this.translateX != 0 || this.translateY != 0) {
            matrix.preTranslate(this.translateX, this.translateY);
        }
        return matrix;
    }

    /**
     * Copies every field except level; a null source leaves this style unchanged.
     */
    public void copyFrom(ShapeStyle source) {
        if (source == null) {
            return;
        }
        this.color = source.color;
        this.strokeWidth = source.strokeWidth;
        this.rotation = source.rotation;
        this.hidden = source.hidden;
        this.scale = source.scale;
        this.translateX = source.translateX;
        this.translateY = source.translateY;
        this.filled = source.filled;
    }

    public int getTranslateX() {
        return this.translateX;
    }

    public int getTranslateY() {
        return this.translateY;
    }

    public float getStrokeWidth() {
        return this.strokeWidth;
    }

    public int getRotation() {
        return this.rotation;
    }

    public float getScale() {
        return this.scale;
    }

    public int getLevel() {
        return this.level;
    }

    protected void hide() {
        this.hidden = true;
    }

    protected void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    protected void setRotation(int n) {
        this.rotation = n;
    }

    public boolean isHidden() {
        return this.hidden;
    }

    public boolean isFilled() {
        return filled;
    }

    protected void setColor(int n) {
        this.color = n;
    }

    protected void toggleFilled() {
        this.filled = !this.filled;
    }

    /**
     * Compares every field except level, with stroke width and scale equal within 1e-4; null is
     * never the same.
     */
    public boolean isSameAs(ShapeStyle shapeStyle) {
        if (shapeStyle == null) {
            return false;
        }
        if (this.color != shapeStyle.color) {
            return false;
        }
        if (!(Math.abs(this.strokeWidth - shapeStyle.strokeWidth) < 1.0E-4f)) {
            return false;
        }
        if (this.rotation != shapeStyle.rotation) {
            return false;
        }
        if (this.hidden != shapeStyle.hidden) {
            return false;
        }
        if (!(Math.abs(this.scale - shapeStyle.scale) < 1.0E-4f)) {
            return false;
        }
        if (this.translateX != shapeStyle.translateX) {
            return false;
        }
        if (this.translateY != shapeStyle.translateY) {
            return false;
        }
        // False when exactly one of the two is filled, so the filled flags must match.
        return ((shapeStyle.filled || this.filled) && !(shapeStyle.filled && this.filled)) ? false : true;
    }
}

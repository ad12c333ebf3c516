package accessibility.input;

import android.graphics.Rect;

import app.util2.AndroidUtils;

/**
 * Screen rect of a node plus the same edges as fractions of screen width and height, so bounds
 * recorded on one screen size compare on another. normalize must run after bounds is set and
 * before any comparison.
 */
public class NodeBounds {
    public int displayId;
    int screenHeight;
    int screenWidth;
    public Rect bounds = new Rect();

    float relBottom;
    float relRight;
    float relTop;
    float relLeft;

    public int overlapArea(NodeBounds other) {
        if (!this.intersects(other)) {
            return 0;
        }
        Rect r1 = new Rect();
        r1.set(this.bounds);
        if (this.screenWidth != other.screenWidth) {
            // Rescales this rect into other's pixel space. For example, going from 1080 to 1440
            // wide gives a ratio of 1.333, so left 300 becomes 400. Only a width change triggers
            // the rescale.
            float ratioWidth = (other.screenWidth * 1.0f) / this.screenWidth;
            float ratioHeight = (other.screenHeight * 1.0f) / this.screenHeight;
            r1.left = (int) (((float) r1.left) * ratioWidth);
            r1.right = (int) (((float) r1.right) * ratioWidth);
            r1.top = (int) (((float) r1.top) * ratioHeight);
            r1.bottom = (int) (((float) r1.bottom) * ratioHeight);
        }
        if (r1.intersect(other.bounds)) {
            return r1.width() * r1.height();
        }
        return 0;
    }

    public boolean intersects(NodeBounds other) {
        // The fractional rects count as intersecting unless separated by more than 0.001, so
        // touching edges intersect.
        if (!(this.relLeft - other.relRight > 0.001d) && !(this.relTop - other.relBottom > 0.001d) && !(other.relLeft - this.relRight > 0.001d) && !(other.relTop - this.relBottom > 0.001d)) {
            return true;
        }
        return false;
    }

    public boolean sizeMatches(NodeBounds other, boolean exact) {
        if (!exact && (Math.abs(this.relLeft - other.relLeft) > 0.1f || Math.abs(this.relTop - other.relTop) > 0.1f)) {
            return false;
        }
        // Width and height are scaled by the displayId ratio and must each land within 0.9 to 1.1
        // of the other's.
        int w = this.displayId == other.displayId ? this.bounds.width() : (int) ((((float) (this.bounds.width() * other.displayId)) * 1.0f) / ((float) this.displayId));
        int h = this.displayId == other.displayId ? this.bounds.height() : (int) ((((float) (this.bounds.height() * other.displayId)) * 1.0f) / ((float) this.displayId));
        if (!AndroidUtils.isRatioBetween(w, other.bounds.width(), 0.9f, 1.1f) || !AndroidUtils.isRatioBetween(h, other.bounds.height(), 0.9f, 1.1f)) {
            return false;
        }
        return true;
    }

    public void normalize(int screenWidth2, int screenHeight2, int displayId2) {
        this.relLeft = (((float) this.bounds.left) * 1.0f) / ((float) screenWidth2);
        this.relTop = (((float) this.bounds.top) * 1.0f) / ((float) screenHeight2);
        this.relRight = (((float) this.bounds.right) * 1.0f) / ((float) screenWidth2);
        this.relBottom = (((float) this.bounds.bottom) * 1.0f) / ((float) screenHeight2);
        this.displayId = displayId2;
        this.screenWidth = screenWidth2;
        this.screenHeight = screenHeight2;
    }
}

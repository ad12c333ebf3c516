// Stand-in for the SVG path library's shape (not served): the outline of an SVG image's paths and the
// image's size.
package w4;

import android.graphics.Matrix;
import android.graphics.Path;

public class PathIcon {
    private final Path path;
    private final float width, height;

    PathIcon(Path path, float width, float height) {
        this.path = path;
        this.width = width;
        this.height = height;
    }

    public Path getPath() {
        return path;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    /** Writes the outline, transformed by the matrix, into dst. */
    public void transformInto(Matrix matrix, Path dst) {
        path.transform(matrix, dst);
    }
}

/*
 * Supplies PathShape with the outline from ShapePaths.createHeart at factor 1.0, used for bounds
 * and for each redraw.
 */
package app.annotation;

import android.graphics.Path;
import android.graphics.Rect;

import app.clip.ShapePaths;
import editor.CropEditor;

public class EllipseShape extends PathShape {

    public EllipseShape(CropEditor editor, Rect rect) {
        super(editor, rect);
    }

    @Override
    public Path createPath(Rect rect) {
        return ShapePaths.getInstance().createHeart(rect, 1.0f);
    }
}

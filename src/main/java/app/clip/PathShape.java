/*
 * Contract for a shape that writes its outline into a Path and converts sizes and coordinates.
 */
package app.clip;

import android.graphics.Path;

public interface PathShape {

    void applyToPath(Path path);

    int[] getKeyPoints();

    float fromPixelSize(float pix_size);

    float toPixelSize(float ratio_size);

    float toScreenX(float x);

    float toScreenY(float y);
}

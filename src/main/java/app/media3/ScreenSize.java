/*
 * Holds the fixed list of screen sizes offered for GIF output and picks the one matching the
 * stored GIF resolution, which is kept as a pixel count rather than as width and height.
 */
package app.media3;

import com.galnono.android.AppSettings2;

import java.util.ArrayList;
import java.util.List;

public class ScreenSize {
    public int height;
    public String label;
    public int width;

    public ScreenSize(int width, int height, String label) {
        this.width = width;
        this.height = height;
        this.label = label;
    }

    public static List sizes = null;

    /**
     * The list is built on the first call and cached in sizes, so later calls return that same
     * list.
     */
    public static List allSizes() {
        if (sizes != null) {
            return sizes;
        }
        sizes = new ArrayList();
        sizes.add(new ScreenSize(240, 320, "240x320"));
        sizes.add(new ScreenSize(480, 854, "480x854"));
        sizes.add(new ScreenSize(720, 1080, "720x1080"));
        sizes.add(new ScreenSize(1080, 1920, "1080x1920"));
        return sizes;
    }

    // Size whose pixel count matches the stored GIF resolution, else the first one
    public static ScreenSize currentSize() {
        List allSizes = allSizes();
        int gifResolution = AppSettings2.getInstance().getGifResolution();
        ScreenSize screenSize = (ScreenSize) allSizes.get(0);
        for (ScreenSize size : (List<ScreenSize>) allSizes) {
            // Sizes are matched by area: a stored 409920 selects 480x854. A value matching none of
            // them falls back to the first entry, 240x320.
            if (gifResolution == size.width * size.height) {
                return size;
            }
        }
        return screenSize;
    }

    public static ScreenSize DEFAULT = new ScreenSize(480, 854, "480x854");
}

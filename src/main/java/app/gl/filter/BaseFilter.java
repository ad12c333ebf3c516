package app.gl.filter;

import app.media2.TextureRenderer;

/**
 * The video editor's colour filters (R.array.video_filter_names): 0 original, 1 black and white,
 * 2 sepia, 3 negative, 4 warm, 5 cool. Each is a colour matrix on the rendered frame.
 */
public class BaseFilter extends TextureRenderer {
    private final int type;

    private BaseFilter(int type) {
        this.type = type;
    }

    public static TextureRenderer create(int type) {
        return new BaseFilter(type);
    }

    public int getType() {
        return type;
    }

    /** Column-major 4x4 on rgba: column i is what input channel i adds to r, g, b, a. */
    @Override
    protected float[] getColorMatrix() {
        switch (type) {
            case 1:
                return new float[]{0.299f, 0.299f, 0.299f, 0f, 0.587f, 0.587f, 0.587f, 0f, 0.114f, 0.114f, 0.114f, 0f, 0f, 0f, 0f, 1f};
            case 2:
                return new float[]{0.393f, 0.349f, 0.272f, 0f, 0.769f, 0.686f, 0.534f, 0f, 0.189f, 0.168f, 0.131f, 0f, 0f, 0f, 0f, 1f};
            case 3:
                return new float[]{-1f, 0f, 0f, 0f, 0f, -1f, 0f, 0f, 0f, 0f, -1f, 0f, 0f, 0f, 0f, 1f};
            case 4:
                return new float[]{1.1f, 0f, 0f, 0f, 0f, 1.0f, 0f, 0f, 0f, 0f, 0.85f, 0f, 0f, 0f, 0f, 1f};
            case 5:
                return new float[]{0.85f, 0f, 0f, 0f, 0f, 1.0f, 0f, 0f, 0f, 0f, 1.15f, 0f, 0f, 0f, 0f, 1f};
            default:
                return null;
        }
    }

    @Override
    protected float[] getColorOffset() {
        return type == 3 ? new float[]{1f, 1f, 1f, 0f} : new float[]{0f, 0f, 0f, 0f};
    }
}

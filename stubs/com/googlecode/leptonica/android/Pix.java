// Stand-in for the tess-two API that runs on tess4j: an image as 32-bit ARGB pixels, row by row, that the
// tess4j engine (TessBaseAPI.setImage) and the text detector read.
package com.googlecode.leptonica.android;

public class Pix {
    private int[] pixels;
    private final int width, height, depth;

    Pix(int[] pixels, int width, int height, int depth) {
        this.pixels = pixels;
        this.width = width;
        this.height = height;
        this.depth = depth;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** Bits per pixel of the source: 8 for an alpha-only bitmap, else 32. */
    public int getDepth() {
        return depth;
    }

    public int[] getPixels() {
        return pixels;
    }

    public void recycle() {
        pixels = null;
    }
}

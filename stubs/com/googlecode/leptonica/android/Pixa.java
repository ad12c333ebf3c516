// Stand-in for the tess-two API that runs on tess4j: the boxes of a set of image regions (text lines).
package com.googlecode.leptonica.android;

import android.graphics.Rect;

import java.util.ArrayList;

public class Pixa {
    private final ArrayList<Rect> boxes;

    public Pixa(ArrayList<Rect> boxes) {
        this.boxes = boxes;
    }

    public ArrayList<Rect> getBoxRects() {
        return boxes;
    }

    public void recycle() {
        boxes.clear();
    }
}

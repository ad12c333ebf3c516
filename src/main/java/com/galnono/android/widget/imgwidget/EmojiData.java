/*
 * Persisted sticker record: a drawable resource id, or when resId is 0 an image file path with
 * optional width and height. The decoded bitmap is cached in bmp, which is marked with
 * IgnoreMarker.
 */
package com.galnono.android.widget.imgwidget;

import android.graphics.Bitmap;

import com.galnono.android.simpleorm.IgnoreMarker;
import com.galnono.android.simpleorm.OrmEntity;

public class EmojiData extends OrmEntity {
    public String iconPath = null;
    public int resId = 0;
    public int width = 0;
    public int height = 0;
    @IgnoreMarker
    public Bitmap bmp = null;

    public EmojiData() {}

    public EmojiData(String iconPath, int resId) {
        this.iconPath = iconPath;
        this.resId = resId;
    }
}

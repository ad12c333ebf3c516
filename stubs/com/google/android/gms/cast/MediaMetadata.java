// Stand-in for the Cast media metadata (Play services themselves do not run on this host): a media type, text fields and
// images.
package com.google.android.gms.cast;

import android.os.Bundle;

import com.google.android.gms.common.images.WebImage;

import java.util.ArrayList;
import java.util.List;

public class MediaMetadata {
    private final int mediaType;
    private final Bundle fields = new Bundle();
    private final List<WebImage> images = new ArrayList<>();

    public MediaMetadata(int mediaType) {
        this.mediaType = mediaType;
    }

    public void putString(String key, String value) {
        fields.putString(key, value);
    }

    public void addImage(WebImage image) {
        images.add(image);
    }
}

// Stand-in for the Play services web image (Play services themselves do not run on this host): an image by its URL.
package com.google.android.gms.common.images;

import android.net.Uri;

public class WebImage {
    private final Uri url;

    public WebImage(Uri url) {
        this.url = url;
    }
}

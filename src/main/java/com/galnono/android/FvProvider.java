package com.galnono.android;

/**
 * The app's own content provider (galnono.FvFileProvider) as URIs: content://<authority>/<id>.
 */
public final class FvProvider {
    public static final String authority = FooApp.sysProviderAuthority;
    public static final String providerUri = "content://" + authority;
    public static final String contentUriPrefix = providerUri + "/";

    private FvProvider() {
    }
}

/*
 * Matches when the running app's version code is at least the version parsed from a string; an
 * empty, unparseable or non-positive string never matches.
 */
package app.search3;

import android.text.TextUtils;

public class VersionGate implements Checker {

    private int version;

    public VersionGate(String verStr) {
        try {
            if (!TextUtils.isEmpty(verStr)) {
                version = Integer.parseInt(verStr);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean matches() {
        return version > 0 && com.galnono.android.FooApp.versionCode >= version;
    }
}

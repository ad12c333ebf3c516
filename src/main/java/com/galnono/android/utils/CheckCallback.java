/*
 * Shows a long toast with the piracy notice string whenever onFake is called.
 */
package com.galnono.android.utils;

import android.widget.Toast;
import app.util2.StringResources;
import app.util2.ToastUtils;

public class CheckCallback {
    public static void onFake() {
        ToastUtils.show(StringResources.piracy_notify, Toast.LENGTH_LONG);
    }
}

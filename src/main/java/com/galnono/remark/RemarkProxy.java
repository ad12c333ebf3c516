package com.galnono.remark;

import android.app.Activity;
import android.content.Context;

/**
 * A store's in-app review flow: get ready, then show it over an activity.
 */
public interface RemarkProxy {
    void checkReady(Context context);

    void remark(Activity activity);

    void setRemarkListener(RemarkListener listener);
}

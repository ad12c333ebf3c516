/*
 * Contract for a guide step: content view, next-step check and listener, lifecycle callbacks, and
 * back-key handling.
 */
package com.galnono.android.galnono.guide;

import android.view.View;

public interface GuideStep {

    public boolean hasNext() ;

    public View getContentView() ;

    public void setOnNextClickListener(View.OnClickListener listener) ;
    public void onStop();
    public void onResume();
    public void onDestroy();
    public boolean handleBack();

}

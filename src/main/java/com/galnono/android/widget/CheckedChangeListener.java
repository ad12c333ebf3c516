/*
 * Callback interface that receives a new checked state as one boolean.
 */
package com.galnono.android.widget;

public interface CheckedChangeListener {

    void onCheckedChange(boolean isChecked);
}

/*
 * Lets an object be told to run its teardown through one onDestroy call.
 */
package com.galnono.android.widget;

public interface Destroyable {
    void onDestroy();
}

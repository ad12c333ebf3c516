/*
 * Callback contract for applying a single filter color to an implementer's icon and text.
 */
package com.galnono.android.fooclasses;

public interface IconTextFilterListener {
    public void setIconAndTextFilterColor(int color);
}
